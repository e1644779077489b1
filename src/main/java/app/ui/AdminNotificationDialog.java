/*
 * Fetches an admin notification from a server on a background thread, then shows it as an alert
 * dialog whose buttons run actions named in the reply. fetchNotification posts the id and passes
 * the JSON reply to handleResponse, which moves to the UI thread, checks for a "Success" status,
 * reads the heading, subheading and button list, and calls show. show clears the stored
 * notification id, builds the dialog with a "do not receive" checkbox, and wires each button to
 * handleAction. handleAction runs the chosen action and always dismisses the dialog, and the
 * dismiss listener saves the checkbox state. The context is cast to MainActivity throughout, so it
 * must be one.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.CallbackManager;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.codec2.GameSettings;
import app.model.NetworkChecker;
import app.model.ResultListener;
import app.net.HttpClient;

/***
 * Show a dialog notification to the user
 *
 */
public class AdminNotificationDialog {

	/**
	 * Created by show and dismissed by handleAction, so handleAction may only run from a button of
	 * a dialog that show has built.
	 */
	AlertDialog dialog = null;
	/**
	 * Read by the dismiss listener; set in show together with the editor it writes through.
	 */
	CheckBox doNotShowCheckBox = null;
	View dialogView = null;
	/**
	 * Cast to MainActivity and Activity in several methods; show replaces it with its own
	 * argument.
	 */
	Context context = null;
	SharedPreferences prefs = null;
	/**
	 * Kept from show so the dismiss listener can reuse the same editor to store the stop flag.
	 */
	SharedPreferences.Editor prefsEditor = null;
	CallbackManager callbackManager = null;

	/***
	 * Creates a construct dialog to display an admin notification
	 * @param ctx
	 * @param callbackManager
	 */
	public AdminNotificationDialog(Context ctx, CallbackManager callbackManager) {
		this.context = ctx;
		this.callbackManager = callbackManager;
	}

	/***
	 * Handle the action based on the given parameters
	 * @param action
	 * @param data
	 */
	private void handleAction(String action, String data){

		// A null action or data skips every action but still falls through to the dismiss at the
		// end, so any button closes the dialog.
		if (action != null && data != null) {

			// Action and data are compared ignoring case, so "OPN_SCRN" with "Game_Brd" opens the
			// game mode dialog; unknown data values do nothing.
			if(action.equalsIgnoreCase("opn_scrn")){

				if (data.equalsIgnoreCase("game_brd")) {
					((MainActivity)context).showGameModeDialog();
				}
				else if (data.equalsIgnoreCase("contact_us")) {

					String guid = "feedback@mail.example";
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.setData(Uri.parse("mailto:"));
					// The message/rfc822 type narrows the chooser to email apps.
					emailIntent.setType("message/rfc822");
					emailIntent
					.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { guid });
					emailIntent
					.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"Dranenix Android Feedback " );

					// With no matching app the exception is only logged and the dialog is still
					// dismissed below.
					try {
						((MainActivity)context).startActivity(Intent.createChooser(emailIntent,
								"Send mail..."));
					} catch (ActivityNotFoundException ex) {
						MainActivity.logError(ex);
					}
				}

			}
			else if(action.equalsIgnoreCase("share")){
				// Empty data is ignored here and for links, so the button just closes the dialog.
				if (data.length() > 0) {
					shareGame(data);
				}
			}
			else if(action.equalsIgnoreCase("opn_link")){
				if (data.length() > 0) {
					// The data string is parsed as a URI and handed to whatever app handles
					// ACTION_VIEW for it.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(data));
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						MainActivity.logError(ex);
					}
				}
			}
		}
		// Runs for every button, which fires the dismiss listener set in show.
		dialog.dismiss();
	}

	/***
	 * Share a game
	 * @param gameId
	 */
	private void shareGame(final String gameId){
		// Shares at once when already logged in; otherwise it logs in first and shares from the
		// callback, but only when the callback reports false.
		if(((MainActivity)context).accountManager.getShareHelper().isLoggedIn()){
			((MainActivity)context).accountManager.getShareHelper().share(gameId);
		}
		else {
			((MainActivity)context).accountManager.login(new ResultListener.MergeCallback() {
				@Override
				public void onMergeChoice(boolean b, ResultListener.MergeType mergeType) {
					if (!b) {
						((MainActivity)context).accountManager.getShareHelper().share(gameId);
					}
				}
			});
		}
	}

	// on separe thread to check notification
	public void fetchNotification(final String id) {
		// The network check and HTTP request stay off the UI thread; any exception, including a
		// JSON error, is logged and no dialog appears.
		new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					NetworkChecker checker = new NetworkChecker();
					MainActivity mainActivity = (MainActivity)context;
					// When offline no request is sent and nothing is shown.
					if(checker.isOnline(mainActivity)){

						JSONObject jo = new JSONObject();
						jo.put("id", id);
						JSONObject jobj = HttpClient.sendRequest(false, "https://192.168.100.1/public/notify/test.php", jo);
						handleResponse(jobj);
					}
				}
				catch(Exception ex){
					MainActivity.logError(ex);
				}
			}
		}).start();
	}

	/**
	 * Null replies, or a "check" value other than "Success" in any case, show nothing; a missing
	 * "button" array throws JSONException, which is caught and printed.
	 */
	public void handleResponse(final JSONObject jobj) {
		((Activity)context).runOnUiThread(new Thread() {
			@Override
			public void run() {
				try {

					if (jobj != null) {
						String checkOld = jobj.optString("check");
						if(checkOld.equalsIgnoreCase("Success")){
							String headingValue = jobj.optString("heading");
							String subheading = jobj.optString("subheading");
							JSONArray jsonArray = jobj.getJSONArray("button");

							int count = jsonArray.length();
							// one button gives a neutral button, otherwise a positive and a negative button are shown
							String[] buttonText = new String[count];

							String[] buttonAction = new String[count];

							String[] buttonData = new String[count];

							// Each button object fills the same index in all three arrays;
							// optString yields an empty string for a missing key, so a button
							// without an action matches none in handleAction.
							for (int i = 0; i < count; i++) {
								JSONObject tmpJo = jsonArray.getJSONObject(i);

								// button text
								buttonText[i] = tmpJo.optString("text");

								// action
								buttonAction[i] = tmpJo.optString("action");

								// data
								buttonData[i] = tmpJo.optString("data");
							}

							show(context,headingValue,subheading,count,buttonText, buttonAction,buttonData);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Create a dialog box with configurable text and actions
	public  void show(Context context,String headingValue,String bodyText,int count,String[] buttonText, final String[] buttonAction,final String[] buttonData) {

		this.context = context;
		AlertDialog.Builder builder = null;

		prefs = context.getSharedPreferences(
				GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(),
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();


		// The stored notification id is cleared and committed synchronously before the dialog is
		// built.
		prefsEditor.putString(GameSettings.PreferenceKey.LEXPRO_ADMIN_NOTIFICATION_ID.name(),"");
		prefsEditor.commit();

		dialogView = View.inflate(context, R.layout.checkbox, null);
		doNotShowCheckBox = (CheckBox) dialogView.findViewById(com.facebook.R.id.checkbox);
		doNotShowCheckBox.setText(context.getString(R.string.do_not_receive));

		builder = new AlertDialog.Builder(context);
		builder.setTitle(headingValue);
		builder.setMessage(bodyText);
		builder.setView(dialogView);

		// With two or more buttons only indices 0 and 1 are used, so a reply with three buttons
		// shows just the first two.
		if (count == 1) {
			builder.setNeutralButton(buttonText[0], new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					handleAction(buttonAction[0], buttonData[0]);
				}
			});
		}
		else {
			builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					handleAction(buttonAction[0], buttonData[0]);
				}
			});
			builder.setNegativeButton(buttonText[1], new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					handleAction(buttonAction[1], buttonData[1]);
				}
			});
		}

		dialog = builder.create();
		// The stop flag is set to true only when the box is checked; this listener never clears
		// it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (doNotShowCheckBox.isChecked()) {
					prefsEditor
					.putBoolean(
							GameSettings.PreferenceKey.LEXPRO_ADMIN_NOTIFICATION_STOP.name(),true);
					prefsEditor.commit();
				}
			}
		});
		dialog.show();
	}
}
