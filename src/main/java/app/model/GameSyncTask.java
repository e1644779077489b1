package app.model;

import android.os.AsyncTask;

import com.garnera.dranenix.MainActivity;

/**
 * Loads the user's games, then the server friend list. execute must be called on the UI thread;
 * the callback hears onLoaded there with the session's validity, and onRefreshNeeded once the
 * friend list has changed.
 */
public class GameSyncTask extends AsyncTask<Void, Void, Boolean> {

	public interface Callback {
		void onLoaded(boolean success);
		void onRefreshNeeded();
	}

	/** No loading dialog while true. */
	public boolean silent = false;
	private MainActivity activity = null;
	private GameListManager gameListManager = null;
	private Callback callback = null;

	public GameSyncTask(MainActivity activity, GameListManager gameListManager) {
		this.activity = activity;
		this.gameListManager = gameListManager;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (!silent) {
			activity.showLoadingDialog();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		gameListManager.loadGames();
		new FriendManager(activity).runFriendAction(FriendManager.FriendAction.FRIENDLIST, null,
				new FriendManager.FriendActionCallback() {
					public void onDone() {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.onRefreshNeeded();
								}
							}
						});
					}
				});
		return gameListManager.validSession;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (!silent) {
			activity.dismissLoadingDialogOnUi();
		}
		if (callback != null) {
			callback.onLoaded(success);
		}
	}
}
