/*
 * Gets the Firebase messaging token and registers it with, or removes it from, the game server.
 * registerToken stores the token in GameSettings.pushToken and then calls
 * sendRegistrationInBackground. That method starts a thread that calls sendRegistration, which
 * starts another thread to build the JSON request, post it, set the session notify state and
 * report to the listener. requestJson and responseJson are fields shared by those threads and are
 * nulled when each run ends.
 */
package app.model;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garnera.dranenix.MainActivity;

import app.codec2.GameSettings;
import app.net.HttpClient;

import org.json.JSONObject;

public class PushRegistrar {

	private MainActivity activity;
	private boolean enabled = false;
	private JSONObject requestJson = null;
	private JSONObject responseJson = null;
	private RegistrationCallback listener = null;
	
	public PushRegistrar(MainActivity activity) {
		this.activity = activity;
	}
	
	public void registerToken(final boolean storing, final boolean acknowledge) {
		FirebaseMessaging.getInstance().getToken()
			      .addOnCompleteListener(new OnCompleteListener<String>() {
			        @Override
			        public void onComplete(Task<String> task) {
			          if (!task.isSuccessful()) {
			            return;
			          }
			          // The token is stored before the check below, even when registration is then
			          // skipped.
			          GameSettings.pushToken = task.getResult();
			          activity.session.setAppVersion(activity.getAppVersionCode());
			          // Skips sending only when enabled or storing is true and the token is null
			          // or empty. With both false, a null token is still sent.
			          if ((enabled ||
				   storing) && (GameSettings.pushToken  == null ||
					   GameSettings.pushToken.length() == 0)) return;
			          // storing becomes the register flag: true sends updatepin, false sends
			          // deletepin.
			          sendRegistrationInBackground(storing, acknowledge);
			        }
			      });
	}
	
	public boolean isSupported() {
		return true;
	}
	
	public void sendRegistrationInBackground(final boolean register, final boolean acknowledge){
		// Returns at once. The outer thread only starts sendRegistration, which spawns the thread
		// doing the network work.
		new Thread() {
			@Override
			public void run() {
				sendRegistration(register, acknowledge);
			}
		}.start();
	}
	
	public void setListener(RegistrationCallback aListener) {
		listener = aListener;
	}
	
	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void sendRegistration(final boolean register, final boolean acknowledge) {
		
		new Thread(new Runnable() {

			@Override
			public void run() {
                requestJson = new JSONObject();
                int attempt = 0;
                try {
                	// Registering adds version, priority and an optional ack to the fields below.
                	// Deleting sends only the action plus identity and token fields.
                	if (register) {
                		requestJson.put("action", "updatepin");
                		requestJson.put("ver", "1.0.80");
                		requestJson.put("priority","h");
                		if (acknowledge) requestJson.put("ack", "y");
                	}
                	else requestJson.put("action", "deletepin");
                	requestJson.put("uuid", GameSettings.uuid);
                	requestJson.put("guid", GameSettings.guid);
                	requestJson.put("device","AP");
                	requestJson.put("pin", GameSettings.pushToken);
                	requestJson.put("channel","wdsr");
                	requestJson.put("platform","lexcom");
                	
                	// Up to three attempts until a response arrives
                	do {
                		responseJson = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"), requestJson);
					}
					while (++attempt < 3 && responseJson == null);
					if (responseJson != null) {
						// A missing "check" key yields an empty string, which counts as failure.
						if (responseJson.optString("check").equalsIgnoreCase("SUCCESS")) {
							// Notify state becomes 1 after a registration and 0 after a deletion.
							if (register) activity.session.setNotifyState(1);
    						else activity.session.setNotifyState(0);
							if (listener != null) listener.onRegistered();
						}
						else if (listener != null) listener.onFailure();
					}
					else if (listener != null) listener.onFailure();
				}
				catch (Exception e) {
					// An exception while building or posting is only logged, and the listener
					// hears nothing.
					MainActivity.logError(e);
				}
				finally {
					// Clears the shared fields so a later run starts empty.
					requestJson = null;
					responseJson = null;
				}
			}
		}).start();
	}
	
	/**
	 * Methods run on the worker thread, not the main thread.
	 */
	public interface RegistrationCallback {
		void onRegistered();
		
		void onFailure();
	}
}
