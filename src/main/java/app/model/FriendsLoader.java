package app.model;

import com.facebook.CallbackManager;
import com.garnera.dranenix.MainActivity;

/**
 * Loads the friends for the new-game screen: the Facebook friends when logged in to Facebook,
 * then the server friend list. Both requests run off the UI thread; the callback hears the
 * outcome on the UI thread.
 */
public class FriendsLoader {

	public interface LoadCallback {
		void onLoaded(boolean connected);
		void onFailed();
	}

	private MainActivity activity = null;
	private LoadCallback callback = null;

	/**
	 * callbackManager is the account manager's, which its Facebook session already uses.
	 */
	public FriendsLoader(MainActivity activity, CallbackManager callbackManager) {
		this.activity = activity;
	}

	public void setCallback(LoadCallback callback) {
		this.callback = callback;
	}

	public void load() {
		try {
			final FacebookHelper facebook = activity.accountManager.getSession();
			final boolean connected = facebook.isLoggedIn();
			if (connected) {
				facebook.refreshFriends();
			}
			new FriendManager(activity).runFriendAction(FriendManager.FriendAction.FRIENDLIST, null,
					new FriendManager.FriendActionCallback() {
						public void onDone() {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (callback != null) {
										callback.onLoaded(connected);
									}
								}
							});
						}
					});
		} catch (Exception e) {
			MainActivity.logError(e);
			if (callback != null) {
				callback.onFailed();
			}
		}
	}
}
