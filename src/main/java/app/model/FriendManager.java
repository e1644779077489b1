/*
 * Sends friend and block requests to the game server on a background thread, and mirrors
 * successful results into the friend and blocked lists held in activity.appStorage. showFriendMenu
 * offers add and block choices, and each choice calls runFriendAction. isFriend and isBlocked scan
 * the same lists by guid, ignoring case. runFriendAction builds a JSON body of identity fields
 * plus an action code, and for single-player actions the other player's guid. It updates the
 * stored lists only when the reply's check field is SUCCESS, and the optional callback runs on the
 * worker thread after each attempt, including one that threw.
 */
package app.model;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.codec2.GameSettings;
import app.net.HttpClient;

import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendManager {

	/**
	 * Notified when a request thread finishes, whatever the result.
	 */
	public static interface FriendActionCallback {
		void onDone();
	}
	/**
	 * ADD_SAFELIST puts no action field in the request, and its success branch changes nothing
	 * locally.
	 */
	public enum FriendAction {
		ADD_FRIEND,
		CANCEL_FRIEND,
		REMOVE_FRIEND,
		FRIENDLIST,
		BLOCK,
		UNBLOCK,
		BLOCKLIST,
		ADD_SAFELIST
	}

	private MainActivity activity = null;

	public FriendManager(MainActivity a) {
		activity = a;
	}

	/**
	 * Scans the stored friends linearly. Any exception, such as an entry with a null guid, is
	 * logged and counts as not found.
	 */
	public boolean isFriend(String guid) {
		boolean isFriend = false;
		try {
			for (int i = 0; i < activity.appStorage.getFriends().size(); i++) {
				Friend buddy = (Friend) activity.appStorage.getFriends().get(i);
				if (buddy != null) {
					if (buddy.getGuid().equalsIgnoreCase(guid)) {
						isFriend = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}

		return isFriend;
	}

	/**
	 * Same scan as isFriend, but over the blocked list.
	 */
	public boolean isBlocked(String guid) {
		boolean isBlocked = false;
		try {
			for (int i = 0; i < activity.appStorage.getBlocked().size(); i++) {
				Friend buddy = (Friend) activity.appStorage.getBlocked().get(i);
				if (buddy != null) {
					if (buddy.getGuid().equalsIgnoreCase(guid)) {
						isBlocked = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			MainActivity.logError(e);
		}
		return isBlocked;
	}

	/**
	 * Item positions map to cases in the click switch: 0 adds a friend and 1 blocks. Reordering
	 * the labels means reordering the cases.
	 */
	public void showFriendMenu(final Friend buddy) {
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		final Vector<CharSequence> bud = new Vector<CharSequence>();
		bud.addElement(activity.getString(R.string.add_friend));
		bud.addElement(activity.getString(R.string.block));
		ab.setItems(bud.toArray(new CharSequence[bud.size()]), new DialogInterface.OnClickListener(){
			@Override public void onClick(DialogInterface dialog, int which){

				switch(which) {
				case 0:
					runFriendAction(FriendAction.ADD_FRIEND, buddy, null);
					break;
				case 1:
					runFriendAction(FriendAction.BLOCK, buddy, null);
					break;
				}
			}
		});
		Dialog dialog = ab.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				bud.removeAllElements();
				dialog.cancel();
			}
		});
		// Skips showing the dialog once the activity is finishing, because its window may already
		// be gone.
		if (!activity.isFinishing()) dialog.show();
	}

	public void runFriendAction(final FriendAction act, final Friend buddy, final FriendActionCallback callback) {
		// Each call gets its own thread, so the stored lists are edited off the UI thread and
		// concurrent calls run in no fixed order.
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				JSONObject data = new JSONObject();

					data.put("uuid", GameSettings.uuid);
					data.put("guid", GameSettings.guid);
					data.put("channel", "wdsr");
					data.put("platform", "glbl");
					data.put("version", GameSettings.appVersion);

					// FRIENDLIST and BLOCKLIST never read buddy, so they can be called with null.
					// The other single-player actions dereference it.
					switch (act) {
					case ADD_FRIEND:
						data.put("action", "mkrequest");
						data.put("other", buddy.getGuid());
						break;
					case CANCEL_FRIEND:
						data.put("action", "cancelrequest");
						data.put("other", buddy.getGuid());
						break;
					case REMOVE_FRIEND:
						data.put("action", "rmfriend");
						data.put("other", buddy.getGuid());
						break;
					case FRIENDLIST:
						data.put("action", "lstbuddy");
						break;
					case BLOCK:
						data.put("action", "censor");
						data.put("other", buddy.getGuid());
						break;
					case UNBLOCK:
						data.put("action", "uncensor");
						data.put("other", buddy.getGuid());
						break;
					case BLOCKLIST:
						data.put("action", "lstcensor");
						break;
					}

					JSONObject response = HttpClient.post(GameSettings.serverUrl("https://api.game.example/api/friend?"), data);

					// optString returns an empty string for a missing key, so a reply without
					// check counts as a failure instead of throwing.
					if ((response != null) && response.optString("check").equalsIgnoreCase("SUCCESS")) {
						switch(act) {
						case ADD_FRIEND: {
							// Re-sorts after each insert so the list stays ordered by
							// FriendNameComparator.
							activity.appStorage.getFriends().add(buddy);
							Collections.sort(activity.appStorage.getFriends(), new FriendNameComparator());
							break;
						}
						case CANCEL_FRIEND:
						case REMOVE_FRIEND: {
							// Removes only the first entry whose guid matches.
							for (int i = 0; i < activity.appStorage.getFriends().size(); i++) {
								Friend b = (Friend) activity.appStorage.getFriends().get(i);

								if ((b != null) && (b.getGuid().equalsIgnoreCase(buddy.getGuid()))) {
									activity.appStorage.getFriends().remove(i);
									break;
								}
							}
							break;
						}
						case FRIENDLIST: {
							if (activity != null &&
									activity.appStorage != null &&
											activity.appStorage.getFriends() != null)
											{
							// Empties the list, then rebuilds it from the reqsent array inside the
							// data object. If data or reqsent is absent, the null result throws,
							// and the catch below logs it after the list has already been cleared.
							activity.appStorage.getFriends().removeAllElements();
							JSONObject dobj = response.optJSONObject("data");
							JSONArray f = dobj.optJSONArray("reqsent");
							for (int i = 0; i < f.length(); i++) {
								JSONObject o = f.optJSONObject(i);
								if (o != null) {
									String name = o.optString("name");
									String guid = o.optString("guid");
									String avtr = o.optString("avtar");
									String uid = o.optString("fb");
									String token = o.optString("googleid");
									// Entries built here use the five-argument constructor, so
									// hasDetails stays false.
									Friend b = new Friend(guid, name, false, null, avtr);
									activity.appStorage.getFriends().add(b);
								}
							}
							Collections.sort(activity.appStorage.getFriends(), new FriendNameComparator());
							}
							break;
						}
						case BLOCK: {
							activity.appStorage.getBlocked().add(buddy);
							Collections.sort(activity.appStorage.getBlocked(), new FriendNameComparator());
							break;
						}
						case UNBLOCK: {
							for (int i = 0; i < activity.appStorage.getBlocked().size(); i++) {
								Friend b = (Friend) activity.appStorage.getBlocked().get(i);

								if ((b != null) && (b.getGuid().equalsIgnoreCase(buddy.getGuid()))) {
									activity.appStorage.getBlocked().remove(i);
								}
							}
							break;
						}
						case BLOCKLIST: {
							if (activity != null &&
									activity.appStorage != null &&
											activity.appStorage.getBlocked() != null)
											{
							activity.appStorage.getBlocked().removeAllElements();
							// Here data is read directly as an array, whereas the friend list
							// reads an object that holds reqsent.
							JSONArray f = response.optJSONArray("data");
							for (int i = 0; i < f.length(); i++) {
								JSONObject o = f.optJSONObject(i);
								if (o != null) {
									String name = o.optString("name");
									String guid = o.optString("guid");
									String avtr = o.optString("avtar");
									String uid = o.optString("fb");
									String token = o.optString("googleid");
									Friend b = new Friend(guid, name, false, null, avtr);
									activity.appStorage.getBlocked().add(b);
								}
							}
							Collections.sort(activity.appStorage.getBlocked(), new FriendNameComparator());
							}
							break;
						}
						case ADD_SAFELIST: {
							break;
						}
						}

					} else {
						// A failed cancel falls back to a remove request instead of showing the
						// error dialog.
						if (act == FriendAction.CANCEL_FRIEND) {
							// The fallback gets the same callback, so on this path onDone runs
							// once from this thread and again from the fallback's thread.
							runFriendAction(FriendAction.REMOVE_FRIEND, buddy, callback);
						} else {
							// Every other failure plays the error sound and opens the network
							// error dialog, and both calls are made from this worker thread.
							activity.session.playSound(GameSettings.soundError);
							activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.network_err_msg));
						}
					}
				} catch (Exception e) {
					MainActivity.logError(e);

				}
				if (callback != null) {
					callback.onDone();
				}
			}
		});
		requestThread.start();
	}
}
