/*
 * Holds one cached picture under a key together with the image views waiting for it. setBitmap
 * hands the bitmap to every waiting view on the UI thread and then empties the list, so a view
 * added later is filled only by the next notifyViews. With a null bitmap, the waiting views are
 * dropped unfilled. deleteFile forgets the bitmap and removes <key>.png from the app's files
 * directory.
 */
package app.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garnera.dranenix.MainActivity;

import java.io.File;
import java.util.Vector;

import app.codec2.GameSettings;

public class PictureEntry {

	private MainActivity activity = null;
	private Vector<ImageView> views = new Vector<ImageView>();
	private String cacheKey = null;
	private Bitmap bitmap = null;
	private File file = null;
	private GameSettings.FacebookDataType sessionType = GameSettings.FacebookDataType.FB_SESSIONS;

	public PictureEntry(MainActivity activity, String key, GameSettings.FacebookDataType sess) {
		this.sessionType = sess;
		this.activity = activity;
		this.cacheKey = key;
	}

	public void addView(ImageView view) {
		views.add(view);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public GameSettings.FacebookDataType getSessionType() {
		return sessionType;
	}

	public void setBitmap(Bitmap bmp) {
		bitmap = bmp;
		notifyViews();
	}

	public void notifyViews() {
		if (views.size() > 0) {
			if (bitmap != null) {
				// The Thread is used only as a Runnable and is never started.
				activity.runOnUiThread(new Thread() {
					public void run() {
						for (int i = 0; i < views.size(); i++) {
							((ImageView) views.get(i)).setImageBitmap(bitmap);
						}
						views.removeAllElements();
					}
				});
			} else {
				views.removeAllElements();
			}
		}
	}

	public void deleteFile() {
		bitmap = null;
		try {
			file = new File(activity.getFilesDir().toString(), cacheKey + ".png");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		} finally {
			file = null;
		}
	}
	
	public void setSessionType(GameSettings.FacebookDataType sess) {
		sessionType = sess;
	}
}
