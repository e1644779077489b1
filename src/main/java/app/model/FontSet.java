package app.model;

import android.graphics.Typeface;

import com.garnera.dranenix.MainActivity;

/**
 * Holds system default typefaces. base is the same object as regular, and no custom fonts are
 * loaded.
 */
public class FontSet {

	MainActivity activity = null;

	public Typeface regular = null;
	public Typeface base = null;
	public Typeface italic = null;
	public Typeface bold = null;

	public FontSet(MainActivity activity) {
		this.activity = activity;
		loadTypefaces();
	}

	private void loadTypefaces() {
		this.regular = Typeface.defaultFromStyle(Typeface.NORMAL);
		this.base = this.regular;
		this.italic = Typeface.defaultFromStyle(Typeface.ITALIC);
		this.bold = Typeface.defaultFromStyle(Typeface.BOLD);
	}
}
