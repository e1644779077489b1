/*
 * Loads the signed-in user's profile picture into the shared picture map in appStorage, keyed FB
 * plus the account id. loadIntoCache decides whether a fetch is needed. fetchBitmap tries the
 * on-disk FileCache first and downloads into that cache file only on a miss. A fetched bitmap
 * either fills an existing PictureEntry, which updates its waiting views, or goes into a new
 * entry. doInBackground runs this for the session's own user, and loadFacebookPicture does it on
 * the calling thread for any user and optional image URL.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.garnera.dranenix.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.codec2.GameSettings;
import app.codec2.StreamUtils;

public class ProfileImageLoader extends AsyncTask<String, Void, Void> {
		
	private MainActivity activity = null;
	private FileCache fileCache;
	private GameSettings.FacebookDataType sessionType = GameSettings.FacebookDataType.FB_SESSIONS;

	public ProfileImageLoader(MainActivity activity, GameSettings.FacebookDataType sessionType) {
		this.sessionType = sessionType;
		this.activity = activity;
		this.fileCache = new FileCache(activity, true);
	}

	private String cacheKey = null;
	private String pictureUrl = null;
	private boolean active = true;

	private void loadIntoCache(String accountId, String imageUrl) {
		try {
			if (activity.accountManager.isConnected() && activity.accountManager.getSession().isLoggedIn()
					&& accountId != null && !accountId.startsWith("t")) {
				if (activity.appStorage != null && activity.appStorage.getItemMap() != null) {
					cacheKey = "FB" + accountId;
					if (imageUrl != null && imageUrl.length() > 0) {
						pictureUrl = imageUrl;
					} else {
						// Without a given URL, the square profile picture address is built from
						// the account id.
						pictureUrl = "https://graph.facebook.com/v8.0/" + accountId + "/picture?type=square";
					}
					if (activity.appStorage.getItemMap().containsKey(cacheKey)) {
						PictureEntry entry = activity.appStorage.getItemMap().get(cacheKey);
						// An entry that already holds a bitmap needs no fetch.
						if (entry.getBitmap() == null) {
							Bitmap bp = fetchBitmap(cacheKey, pictureUrl);
							if (bp != null) {
								if (activity.appStorage != null && activity.appStorage.getItemMap() != null) {
									entry = activity.appStorage.getItemMap().get(cacheKey);
									entry.setBitmap(bp);
								}
							}
						}
					} else {
						Bitmap bp = fetchBitmap(cacheKey, pictureUrl);
						if (bp != null) {
							// An entry is added only if none appeared during the fetch, so an
							// existing entry and its waiting views are not replaced.
							if (!activity.appStorage.getItemMap().containsKey(cacheKey)) {
								if (activity.appStorage != null && activity.appStorage.getItemMap() != null) {
									activity.appStorage.getItemMap().put(cacheKey, new PictureEntry(activity, cacheKey, sessionType));
									PictureEntry pe = activity.appStorage.getItemMap().get(cacheKey);
									pe.setBitmap(bp);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		} finally {
			// cacheKey and pictureUrl are fields, cleared on every exit so no value carries into
			// the next call.
			pictureUrl = null;
			cacheKey = null;
		}
	}

    public Bitmap decodeFile(File f) {
		try {
			FileInputStream fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis);
			fis.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			String accountId = activity.accountManager.getSession().getUserId2();
			loadIntoCache(accountId, null);
			switch (sessionType) {
				case FB_SESSIONS:
					break;
			}
		}  catch (Exception e) {
			MainActivity.logError(e);
		}
		return null;
	}

	public void loadFacebookPicture(String userId, String imageUrl) {
		sessionType = GameSettings.FacebookDataType.FB_SESSIONS;
		loadIntoCache(userId, imageUrl);
	}

	public Bitmap fetchBitmap(String identifier, String url) {
		File f = fileCache.fileFor(url);
		// A cached file that fails to decode falls through to a fresh download over it.
		if (f != null && f.isFile()) {
			Bitmap b = decodeFile(f);
			if (b != null) {
				return b;
			}
		}
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			// 30-second connect and read timeouts apply; any network or file error yields null.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			StreamUtils.copy(is, os);
			os.close();
			conn.disconnect();
			return decodeFile(f);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onCancelled() {
		active = false;
		super.onCancelled();
	}
}
