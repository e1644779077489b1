package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.garnera.dranenix.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.codec2.GameSettings;
import app.codec2.StreamUtils;

/**
 * Loads chat images into ImageViews off the UI thread. A value without "://" is a chat image
 * name, fetched from the server's chatimages folder. Downloads are kept in the file cache, and
 * decoded thumbnails also in memory. When a view is handed a newer image before an older one
 * arrives, the older one is dropped.
 */
public class ImageLoader {

	private static LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(40);
	private FileCache fileCache;
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService = Executors.newFixedThreadPool(5);

	public ImageLoader(Context context) {
		fileCache = new FileCache(context, false);
	}

	/**
	 * Shows the image in view, decoded down to about requiredSize pixels. Thumbnails are kept in
	 * memory as well.
	 */
	public void displayImage(String urlOrName, final ImageView view, final int requiredSize, final boolean thumbnail) {
		final String url = urlOrName.contains("://") ? urlOrName
				: GameSettings.serverUrl("https://api.chatgame.example/chatimages/" + urlOrName);
		imageViews.put(view, url);
		Bitmap cached = thumbnail ? thumbnails.get(url + "@" + requiredSize) : null;
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		executorService.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetchBitmap(url, requiredSize);
				if (bitmap == null) return;
				if (thumbnail) {
					thumbnails.put(url + "@" + requiredSize, bitmap);
				}
				view.post(new Runnable() {
					public void run() {
						if (url.equals(imageViews.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * The cached file is decoded first; on a miss or an undecodable file the image is downloaded
	 * over it. Any failure returns null.
	 */
	private Bitmap fetchBitmap(String url, int requiredSize) {
		File f = fileCache.fileFor(url);
		Bitmap b = decodeFile(f, requiredSize);
		if (b != null) {
			return b;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			StreamUtils.copy(is, os);
			os.close();
			is.close();
			conn.disconnect();
			return decodeFile(f, requiredSize);
		} catch (Exception e) {
			MainActivity.logError(e);
			return null;
		}
	}

	/**
	 * Halves the size while both sides stay at least requiredSize, e.g. 1024x768 at 256 is read
	 * as 512x384. Returns null when the file is missing or cannot be decoded.
	 */
	private Bitmap decodeFile(File f, int requiredSize) {
		if (!f.isFile()) return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, bounds);
			fis.close();
			int width = bounds.outWidth, height = bounds.outHeight;
			int scale = 1;
			while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			return b;
		} catch (Exception e) {
			MainActivity.logError(e);
			return null;
		}
	}
}
