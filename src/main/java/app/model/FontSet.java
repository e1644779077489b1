/*
 * Supplies the app's typefaces, all taken from the platform default family in normal, italic and
 * bold styles. getInstance keeps one FontSet in appStorage and builds it on the first call; reload
 * reassigns every field from the defaults again.
 */
package app.model;

import android.graphics.Typeface;

import com.garnera.dranenix.MainActivity;

public class FontSet {

	MainActivity activity = null;

	public Typeface regular = null;
	public Typeface base = null;
	public Typeface italic = null;
	public Typeface bold = null;

	// Role-named typefaces read by the screens: regular weight
	public Typeface primary, typeface, primaryTypeface, regularFont, bodyTypeface, secondaryTypeface, secondary, textTypeface,
			labelTypeface, rowTypeface, primaryFont, noteTypeface, secondaryFont, subHeadingFont;
	// bold
	public Typeface boldFont, titleTypeface, headerTypeface, headingTypeface, buttonTypeface, headingFont, headerFont;

	public FontSet(MainActivity activity) {
		this.activity = activity;
		loadTypefaces();
	}

	/** The application's font set, created on first use. */
	public static FontSet getInstance(MainActivity activity) {
		if (activity.appStorage.getFonts() == null) {
			activity.appStorage.setFonts(new FontSet(activity));
		}
		return activity.appStorage.getFonts();
	}

	public void reload() {
		loadTypefaces();
	}

	private void loadTypefaces() {
		this.regular = Typeface.defaultFromStyle(Typeface.NORMAL);
		this.base = this.regular;
		this.italic = Typeface.defaultFromStyle(Typeface.ITALIC);
		this.bold = Typeface.defaultFromStyle(Typeface.BOLD);
		// The role-named fields hold no typefaces of their own: this group shares the regular
		// object and the next line's group shares bold, so every screen gets one of two looks.
		primary = typeface = primaryTypeface = regularFont = bodyTypeface = secondaryTypeface = secondary = textTypeface =
				labelTypeface = rowTypeface = primaryFont = noteTypeface = secondaryFont = subHeadingFont = regular;
		boldFont = titleTypeface = headerTypeface = headingTypeface = buttonTypeface = headingFont = headerFont = bold;
	}
}
