/*
 * Keeps the player's global account (guid, uuid, name, avatar) and its links to Facebook and
 * Google sign-in, writing each field to a private SharedPreferences file as it changes so the
 * state survives restarts. init() must run before anything else: it binds the context and
 * listener, loads the preferences once, and sets up the Facebook helper and the per-screen
 * ActivitySyncManager. Sign-in handlers compare the new provider id with the last one stored and,
 * when it differs, start AssociateProviderTask. Depending on the server's reply, that task adopts
 * returned ids, flags a merge or conflict, runs MergeAccountsTask, or logs the provider out.
 * RegisterGlobalUserTask obtains a new guid and then chains into association for a provider that
 * is still signed in. UI progress and errors go to the listener, and pendingCallback receives the
 * final outcome through onMergeChoice.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.garnera.playlive.LiveSocketClient;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.PremiumGuidActivity;

import com.google.android.gms.auth.api.Auth;
import app.codec2.Base64Codec;
import app.codec2.GameSettings;
import app.codec2.GameSettings.PreferenceKey;
import app.net.HttpClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps the global account (guid / uuid, profile) and its
 * Facebook and Google associations, persisted in shared preferences.
 */
public class GlobalAccountManager  implements AccountManager {

	/******************* constants ******************/
	
	public enum LoginProvider { 
		
		/**
		 * The constant names are also the provider strings used across the class. name() is stored
		 * as the association medium and matched against the literal case labels "Facebook" and
		 * "Google" in every provider switch, so renaming a constant would break those matches.
		 */
		Facebook,
		
		Google
	}
	

	/**
	 * The listener gets the name() of a constant as the first argument of onUpdate. GET_GLOBAL_ID
	 * or CONFLICT_HANDLING is sent for registration failures, ASSOCIATION when an association
	 * request gets no reply, and MERGE when a merge request gets no reply.
	 */
	public enum AccountErrorType {
		
		ASSOCIATION ("ASSOCIATION"), 
		
		MERGE ("MERGE"), 
		
		CONFLICT_HANDLING ("CONFLICT_HANDLING"), 
		
		GET_GLOBAL_ID ("GET_GLOBAL_ID");
	
		public String label;

		private AccountErrorType(String label) {
			this.label = label;
		}
	}
	

	
	/***************** instance variables ********************/
	

	private Context context = null;
	
	/**
	 * Created on the first getInstance() call and reused afterwards. Each screen rebinds it
	 * through init().
	 */
	private static GlobalAccountManager instance;

	/**
	 * Set by init(). Most methods and every task callback call it directly, so init() must have
	 * run first.
	 */
	private ResultListener listener = null;
	
	/**
	 * Opened once by initPreferences(). Every private setter writes one key here and commits it at
	 * once.
	 */
	private SharedPreferences prefs = null;
	
	/**
	 * Stored copy of the uuid. The tasks keep it equal to GameSettings.uuid, which is what request
	 * bodies actually read.
	 */
	private String uuid = null;
	
	/**
	 * Stored copy of the guid, kept equal to GameSettings.guid by the same steps that change the
	 * uuid.
	 */
	private String guid = null;
	
	private String firstName = null;
	
	private String lastName = null;

	/**
	 * The three condition flags are persisted. hasAccountsConflict() returns accountsConflict, and
	 * isConnected() needs all three false.
	 */
	private boolean accountsMerge = false;
	
	private boolean accountsConflict = false;

	/**
	 * Name of the provider whose association is pending, or ended in a merge or conflict. reset()
	 * acts only when this is Facebook, and logout() only when it is Google.
	 */
	private String associationMedium = null;
	
	private String avatarId = null;
	
	/**
	 * Set true when a sign-in shows a new id. Any reply to AssociateProviderTask clears it, and a
	 * missing reply sets it again. While it is true, isConnected() is false.
	 */
	private boolean pendingAssociation = false;
	
	/**
	 * Facebook id seen at the previous association check. It is nulled whenever this class logs
	 * Facebook out, so the next Facebook sign-in counts as different.
	 */
	private String lastFacebookId = null;
	
	/**
	 * Google counterpart of lastFacebookId, nulled whenever this class signs Google out.
	 */
	private String lastGoogleId = null;
	
	/**
	 * Result of the last Facebook id comparison. A missing previous id also counts as different.
	 */
	private boolean differentFacebookId = false;
	
	private boolean differentGoogleId = false;

	/**
	 * Id token from the Google sign-in account. Together with googleUserId it decides
	 * isGoogleSignedIn().
	 */
	private String googleUserToken = null;
	
	private String googleUserId = null;
	
	private String googleUserName = null;
	
	/**
	 * Restored from preferences, where saveGoogleCredentials stores the id and token joined by a
	 * bar.
	 */
	private String serviceGoogleUserToken = null;
	
	/**
	 * Set when the user takes the splash screen's skip link instead of signing in. Persisted.
	 */
	private boolean skippedSignIn = false;
	
	/**
	 * Logout callbacks finished during disconnectOtherProviders. When this equals
	 * pendingProviders.size(), the new registration starts.
	 */
	private int completedCount = 0;
	
	private ArrayList<String> pendingProviders = null;
	
	/**
	 * Same role as completedCount, but for associateLinkedProviders, counted against providers.
	 */
	private int processedCount = 0;
	
	private ArrayList<String> providers = null;
	
	/**
	 * Created once and shared with FacebookHelper. It is exposed through getCallbackManager().
	 */
	private CallbackManager callbackManager = null;
	
	private FacebookHelper facebookManager = null;
	
	/**
	 * The ActivitySyncManager for the current context, taken from activityManagers by the
	 * context's simple class name. Every Google sign-out goes through it.
	 */
	private ActivitySyncManager activityManager = null;
	
	private HashMap<String,ActivitySyncManager> activityManagers = new HashMap<>();
	
	/**
	 * Set by signOutGoogle() and cleared by logout(). A deferred sign-out fires on connect only
	 * while this is still set.
	 */
	private boolean googleWaiting = false;
	
	/**
	 * Receives the outcome of a sign-in, registration or association through onMergeChoice, and is
	 * nulled right after that call. Error paths null it without calling it.
	 */
	private ResultListener.MergeCallback pendingCallback = null;
	
	/**
	 * True while logout callbacks are still outstanding. reset() and logout() skip
	 * listener.onReset() then, because the last callback calls it.
	 */
	private boolean busy = false;



	
	/******************* private methods *********************/
	


	private void restorePreferences(){
		
		// Each read uses the field's current value as the default, so a missing key leaves the
		// field as it was: null or false on a fresh instance.
		uuid = prefs.getString("uuid", uuid);
		
		guid = prefs.getString("guid", guid);
		
		firstName = prefs.getString("global_first_name", firstName);
		
		lastName = prefs.getString("global_last_name", lastName);
		
		avatarId = prefs.getString("global_avatar_id", avatarId);
		
		accountsMerge = prefs.getBoolean("accounts_merge_condition", accountsMerge);
		
		accountsConflict = prefs.getBoolean("accounts_conflict_condition", accountsConflict);
		
		differentFacebookId = prefs.getBoolean("different_facebook_log_in_id_from_previous", differentFacebookId);
		
		associationMedium = prefs.getString("account_association_medium", associationMedium);
		
		differentGoogleId = prefs.getBoolean("different_google_log_in_id_from_previous",differentGoogleId);
		
		lastFacebookId = prefs.getString("last_facebook_log_in_id",lastFacebookId);
		
		lastGoogleId = prefs.getString("last_google_log_in_id",lastGoogleId);
		
		pendingAssociation = prefs.getBoolean("pending_association",pendingAssociation);
		
		googleUserId = prefs.getString(PreferenceKey.LEXPRO_GOOGLE_USER_ID.name(), googleUserId);
		
		googleUserToken = prefs.getString(PreferenceKey.LEXPRO_GOOGLE_USER_TOKEN.name(), googleUserToken);
		
		googleUserName = prefs.getString(PreferenceKey.LEXPRO_GOOGLE_USER_NAME.name(), googleUserName);
		
		serviceGoogleUserToken = prefs.getString(PreferenceKey.LEXPRO_SERVICE_GOOGLE_USER_TOKEN.name(), serviceGoogleUserToken);
		
		skippedSignIn = prefs.getBoolean("skipped_sign_in", skippedSignIn);
	}
	
	
	
	/**
	 * These anonymous defaults match the fallbacks in getFirstName(), getLastName() and
	 * getAvatarId(). Failures go to listener, so init() must have run.
	 */
	private void clearSession(){
		
		try {
			
			// The GameSettings copies are cleared as well, so requests built from here on carry no
			// old ids until registration sets new ones.
			GameSettings.guid = null;
			
			GameSettings.uuid = null;
			
			setGuid(null);
			
			setUuid(null);
			
			setFirstName("Anonymous");
			
			setLastName("User");
			
			setAvatarId("1");
			
			setAssociationMedium(null);
			
			setPendingAssociation(false);
			
			setAccountsMerge(false);
			
			setAccountsConflict(false);
			
			setDifferentFacebookId(false);
			
			setDifferentGoogleId(false);
			
			setLastFacebookId(null);
			
			setLastGoogleId(null);
			
		} catch (Exception e) {
			
			listener.onException(e);
		}
	}
	
	
	/**
	 * Logs out of every logged in provider other than the given one, then registers a new global user.
	 * @param provider
	 */
	private void disconnectOtherProviders(final String provider) {
		
		// The counter and list restart on each call. Only providers other than the one being kept,
		// and currently signed in, are queued. For example, keeping Google while Facebook is
		// signed in queues one entry, so the first Facebook logout callback starts registration.
		completedCount = 0;
		
		pendingProviders = new ArrayList<String>();
		
		if(!provider.equals(LoginProvider.Facebook.name()) && facebookManager.isLoggedIn())
			pendingProviders.add(LoginProvider.Facebook.name());
		
		if(!provider.equals(LoginProvider.Google.name()) && isGoogleSignedIn())
			pendingProviders.add(LoginProvider.Google.name());
		
		// With nothing to log out, registration starts at once on the conflict-handling path.
		if (pendingProviders.size() > 0) {
			
			listener.onPause2();
			
			// busy stays true until the last logout callback, so reset() and logout() leave the
			// paused UI as it is.
			busy = true;
			
			for (int i = 0; i < pendingProviders.size(); i++) {
				
				switch (pendingProviders.get(i)) {
				
					case ("Facebook"): {
						
						// Clearing the stored id makes the next Facebook sign-in count as
						// different and ask for association again.
						setLastFacebookId(null);
						
						if (facebookManager.isLoggedIn()){
						
							facebookManager.setPostLogoutCallback(new FacebookHelper.PostLogoutCallback(){

								@Override
								public void onOtherLoginActive() {
									
									completedCount ++;
									
									if(completedCount == pendingProviders.size()) {
										
										busy = false;
										
										listener.onReset();
										
										// GameSettings.handlingConflict marks the conflict-handling path
										// for RegisterGlobalUserTask. While set, the task resets
										// the profile to the anonymous defaults, and on success it
										// clears the conflict flag. Failures on this path are
										// reported as CONFLICT_HANDLING.
										GameSettings.handlingConflict = true;
										
										new RegisterGlobalUserTask().execute();
									}
									
									// The callback unregisters itself after running, so a later
									// Facebook logout started elsewhere does not add to
									// completedCount.
									facebookManager.setPostLogoutCallback(null);
								}
							});
							
							facebookManager.logout();
						}
						
						break;
					}

					case ("Google"): {
						
						// Same treatment for Google: its stored id is cleared before the sign-out.
						setLastGoogleId(null);
						
						if (isGoogleSignedIn()){
						
							// The callback must be in place before signOutGoogle() starts the
							// Google sign-out, or its completion would go unseen.
							activityManager.setConnectCallback(new ActivitySyncManager.ConnectCallback(){

								@Override
								public void onConnected() {
									
									completedCount ++;
									
									if(completedCount == pendingProviders.size()) {
										
										busy = false;
										
										listener.onReset();
										
										GameSettings.handlingConflict = true;
										
										new RegisterGlobalUserTask().execute();
									}
									
									activityManager.setConnectCallback(null);
								}
							});
							
							signOutGoogle();
						}
						
						break;
					}
				}
			}
		} else {
			
			GameSettings.handlingConflict = true;
			
			new RegisterGlobalUserTask().execute();
		}
	}

	
	
	/**
	 * Returns the shared instance typed as the AccountManager interface. It cannot do its work
	 * until init() has supplied a context and a listener.
	 */
	public static AccountManager getInstance(){
		
		if(instance == null)
			
			instance = new GlobalAccountManager();
		
		return instance;
	}
	

    /**
     * A null token clears both token keys, while id and name are stored as given, nulls included.
     * isGoogleSignedIn() needs both id and token, so saving nulls makes it false.
     */
    private void saveGoogleCredentials(String googleUserId, String googleUserToken, String userName) {
    	
        this.googleUserId = googleUserId;
        
        this.googleUserToken = googleUserToken;
        
        googleUserName = userName;

        Editor editor = prefs.edit();
        
        if(this.googleUserToken == null) {
        	
            editor.putString(PreferenceKey.LEXPRO_SERVICE_GOOGLE_USER_TOKEN.name(), null);
            
            editor.putString(PreferenceKey.LEXPRO_GOOGLE_USER_TOKEN.name(), null);
            
        } else{
        	
            // For id 42 and token t, the service key holds "42|t".
            editor.putString(PreferenceKey.LEXPRO_SERVICE_GOOGLE_USER_TOKEN.name(), googleUserId + "|" + googleUserToken);
            
            editor.putString(PreferenceKey.LEXPRO_GOOGLE_USER_TOKEN.name(), this.googleUserToken);
        }
        
        editor.putString(PreferenceKey.LEXPRO_GOOGLE_USER_ID.name(), googleUserId);
        
        editor.putString(PreferenceKey.LEXPRO_GOOGLE_USER_NAME.name(), googleUserName);
        
        // commit() writes to disk before returning, so the credentials are stored before the
        // caller continues.
        editor.commit();
    }
	

	/**
	 * Like each private setter below, this updates the field and then commits that single key, so
	 * memory and storage agree after every call.
	 */
	private void setAssociationMedium(String associationMedium){
		
		this.associationMedium = associationMedium;
		
		Editor editor = prefs.edit();
		
		editor.putString("account_association_medium", this.associationMedium);
		
		editor.commit();
	}
	
	
	
	private void setAccountsConflict(boolean accountsConflict){
		
		this.accountsConflict = accountsConflict;
		
		Editor editor = prefs.edit();
		
		editor.putBoolean("accounts_conflict_condition", this.accountsConflict);
		
		editor.commit();
	}
	

	
	
	private void setAccountsMerge(boolean accountsMerge){
		
		this.accountsMerge = accountsMerge;
		
		Editor editor = prefs.edit();
		
		editor.putBoolean("accounts_merge_condition", this.accountsMerge);
		
		editor.commit();
	}

	
	
	
	private void setDifferentFacebookId(boolean differentFacebookId){
		
		this.differentFacebookId = differentFacebookId;
		
		Editor editor = prefs.edit();
		
		editor.putBoolean("different_facebook_log_in_id_from_previous", this.differentFacebookId);
		
		editor.commit();
	}
	
	private void setDifferentGoogleId(boolean differentGoogleId){
		
		this.differentGoogleId = differentGoogleId;
		
		Editor editor = prefs.edit();
		
		editor.putBoolean("different_google_log_in_id_from_previous", this.differentGoogleId);
		
		editor.commit();
	}
	

	private void setGuid(String guid){
		
		this.guid = guid;
		
		Editor editor = prefs.edit();
		
		editor.putString("guid", this.guid);
		
		editor.commit();
	}
	

	private void setAvatarId(String avatarId){
		
		this.avatarId = avatarId;
		
		Editor editor = prefs.edit();
		
		editor.putString("global_avatar_id", this.avatarId);
		
		editor.commit();
	}
	
	private void setFirstName(String firstName){
		
		this.firstName = firstName;
		
		Editor editor = prefs.edit();
		
		editor.putString("global_first_name", this.firstName);
		
		editor.commit();
	}
	
	private void setLastName(String lastName){
		
		this.lastName = lastName;
		
		Editor editor = prefs.edit();
		
		editor.putString("global_last_name", this.lastName);
		
		editor.commit();
	}
	
	

	/**
	 * Compares the new Google id with the last stored one. A match clears the different flag and
	 * the pending association. A mismatch, or no earlier id, leaves the association pending with
	 * differentGoogleId true, which makes handleGoogleSignIn start association. For example, last
	 * id A and new id B give true.
	 */
	private void onGoogleSignedIn(String googleUserId){
		
        //mark Google as the medium of a pending association
		setAssociationMedium(LoginProvider.Google.name());
        
		setPendingAssociation(true);
		
    	if(getLastGoogleId() != null) {
    		
    		//ids are the same so no need to do anything
    		if(getLastGoogleId().equals(googleUserId)){
    				
        		setDifferentGoogleId(false);
        		
        		setPendingAssociation(false);
        		
        	} else{
        		//Ids are different so we need to prompt user to merge
        		setDifferentGoogleId(true);
        	}
        } else {
        	//no previous id, treat it as a different one
        	setDifferentGoogleId(true);
        }
    	
    	// Stored in every case, so the next sign-in is compared with this one.
    	setLastGoogleId(googleUserId);
	}

	
	private void setLastFacebookId(String lastFacebookId){
		
		this.lastFacebookId = lastFacebookId;
		
		Editor editor = prefs.edit();
		
		editor.putString("last_facebook_log_in_id", this.lastFacebookId);
		
		editor.commit();
	}
	
	
	private void setLastGoogleId(String lastGoogleId){
		
		this.lastGoogleId = lastGoogleId;
		
		Editor editor = prefs.edit();
		
		editor.putString("last_google_log_in_id", this.lastGoogleId);
		
		editor.commit();
	}
	
	
	private void setPendingAssociation(boolean pendingAssociation){
		
		this.pendingAssociation = pendingAssociation;
		
		Editor editor = prefs.edit();
		
		editor.putBoolean("pending_association", this.pendingAssociation);
		
		editor.commit();
	}
	
	
	private void setUuid(String uuid){
		
		this.uuid = uuid;
		
		Editor editor = prefs.edit();
		
		editor.putString("uuid", this.uuid);
		
		editor.commit();
	}

	
	
	
	
	private String getLastFacebookId(){
		
		return this.lastFacebookId;
	}
	
	
	private String getLastGoogleId(){
		
		return this.lastGoogleId;
	}
	
	
	

	private boolean isDifferentFacebookId(){
		
		return this.differentFacebookId;
	}
	
	
	private boolean isDifferentGoogleId(){
		
		return this.differentGoogleId;
	}
	

	
	/**
	 * Registers a global user with the server. On success it stores the new ids, then chains into
	 * association for Facebook if logged in, otherwise for Google if signed in. The
	 * conflict-handling path is chosen by GameSettings.handlingConflict.
	 */
	private class RegisterGlobalUserTask extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected void onPreExecute(){

			super.onPreExecute();
			
			// Pauses the UI here; onPostExecute calls onReset before any of its branches.
			listener.onPause2();
		}
		
		
		@Override
		protected JSONObject doInBackground(String... args) {

			JSONObject data, json, response = null;
			
			try {
				
				// A new random uuid is made per request. On success it becomes both the stored
				// uuid and GameSettings.uuid.
				String txnId = UUID.randomUUID().toString();
				
				//reset the profile to the anonymous defaults when flagged
				if(GameSettings.handlingConflict) {
					
					setFirstName("Anonymous");
					
					setLastName("User");
					
					setAvatarId("1");
				}
				
				json = new JSONObject();
				
				json.put("action", "registerglobaluser");
				
				json.put("uuid",txnId);
				
				json.put("channel","wdsr");

				// Facebook credentials win when both providers are signed in. With neither, the
				// request goes out as platform temp with empty credential fields.
				if(facebookManager.isLoggedIn()){
					
					json.put("platform", "fb");
			        json.put("fb_sig_user", facebookManager.getUserId2());
			        json.put("fb_sig_session_key", facebookManager.getAccessToken());
				} else if(isGoogleSignedIn()) {
					
					json.put("platform", "google");
				    json.put("google_sig_user", getGoogleUserId());
				    json.put("google_sig_session_key", getGoogleToken());
				} else{
					
					json.put("platform", "temp");
			        json.put("fb_sig_user", "");
			        json.put("fb_sig_session_key", "");
				}
				
				// Up to three attempts. Only a null response, meaning no reply, causes a retry. A
				// failure reply from the server ends the loop.
				for(int x=0; x<3; x++){
					
					response = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"),json);
					
					if(response != null) break;
				}
				
				if(response != null && response.optString("check").equalsIgnoreCase("success")){
					
					data = response.optJSONObject("data");
					
					if(data != null){
						
						String guid = data.optString("guid");
						
						if(guid != null) {
							
							GameSettings.guid = guid;
								
							GameSettings.uuid = txnId;
							
							setUuid(txnId);
							
							setGuid(GameSettings.guid);
							
							//push the default game settings in the background
							sendUserSettings();
						}
					}
				}
				
			} catch (JSONException e) {
				
				listener.onException(e);
			}
		
			// The raw response, a failure reply included, is handed to onPostExecute, which checks
			// check again to choose its branch.
			return response;
		}

		
		@Override
		protected void onPostExecute(JSONObject json) {
			
			super.onPostExecute(json);
			
			listener.onReset();
			
			if(json != null){
				
				if(json.optString("check").equalsIgnoreCase("success")){
					
					// onFinish2 and then onStart2 run only once a guid is known.
					if(GameSettings.guid != null){
						
						listener.onFinish2();
						
						listener.onStart2();
					} 
					
					//after the other providers were disconnected
					if(GameSettings.handlingConflict) {
						
						GameSettings.handlingConflict = false;
						
						setAccountsConflict(false);
						
						listener.onResume2();
						
						listener.onClose2();
					} 
							
					// Association chains from here. When no provider is signed in, the pending
					// callback gets false with GLOBAL_ID instead.
					if(facebookManager.isLoggedIn()){
					
							new AssociateProviderTask().execute(LoginProvider.Facebook.name());
							
					} else if(isGoogleSignedIn()){
					
							new AssociateProviderTask().execute(LoginProvider.Google.name());
							
					} else{ 
					
							// account syncing is completed
					
							if(pendingCallback != null){
								
								pendingCallback.onMergeChoice(false, ResultListener.MergeType.GLOBAL_ID);
								
								pendingCallback = null;
							}
					}
					
				} else{
		
					AccountErrorType global = AccountErrorType.GET_GLOBAL_ID;
					
					// handlingConflict stays set after a failure, so a retry takes the conflict-handling
					// path again.
					if(GameSettings.handlingConflict) {
						
						global = AccountErrorType.CONFLICT_HANDLING;
						
						listener.onUpdate(global.name(), null, json.optString("msg",""));
						
					} else{
						
						listener.onUpdate(global.name(), null, json.optString("msg",""));
					}
				}
				
			} else{
		
				AccountErrorType global = AccountErrorType.GET_GLOBAL_ID;
				
				if(GameSettings.handlingConflict) {
					
					global = AccountErrorType.CONFLICT_HANDLING;
					
					listener.onUpdate(global.name(), null, null);
					
				} else{
					
					listener.onUpdate(global.name(), null, null);
				}
			}
		}
	}

	
	
	
	/**
	 * Posts an association request that ties one provider's credentials to the current uuid and
	 * guid; the provider name is the single argument. onPostExecute branches on the reply's check,
	 * message and messageCode.
	 */
	private class AssociateProviderTask extends AsyncTask<String, Integer, JSONObject> {

		String provider = null;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			listener.onPause2();
		}
		
		
		@Override
		protected JSONObject doInBackground(String... args) {

			JSONObject json, userJSON, response = null;
			
			// An empty argument leaves provider null. The switch below then throws
			// NullPointerException, which the catch passes to listener.onException, and the result
			// is null.
			if(args != null && args[0].length()>0)
				
				provider = args[0];

			try {
				
				json = new JSONObject();
				
				userJSON = new JSONObject();
				
				json.put("uuid",GameSettings.uuid );
				
				json.put("guid", GameSettings.guid);
				
				json.put("action", "association");

				// Credentials go under "fb" or "gglid". Any other provider name sends none.
				switch(provider){
				
				case("Facebook"):
					
					userJSON.put("fb_sig_user", facebookManager.getUserId2());
					
					userJSON.put("fb_sig_session_key", facebookManager.getAccessToken());
				
					json.put("fb",userJSON);
					
					break;
					
				case("Google"):
					
					userJSON.put("google_sig_user", getGoogleUserId());
					
					userJSON.put("google_sig_session_key", getGoogleToken());
				
					json.put("gglid",userJSON);
					
				    break;
				    
				default:
					
					break;
				}
				
				json.put("channel","wdsr");

				// Same retry rule as registration: up to three tries, retried only while no reply
				// arrives.
				for(int x=0; x<3; x++){
					
					response = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"),json);
					
					if(response != null) break;
				}
				
			} catch (Exception e) {
				
				listener.onException(e);
			}

			return response;
		}

		
		@Override
		protected void onPostExecute(JSONObject json) {
			
			super.onPostExecute(json);
			
			if(json != null){
				
				JSONObject data = json.optJSONObject("data");
				
				// Any reply ends the pending association. Only a missing reply, handled in the
				// last branch, sets it again.
				setPendingAssociation(false);
				
				// This branch runs for a success reply with data, or for any non-success reply. A
				// success reply without data does nothing past clearing the pending flag.
				if(data != null || !json.optString("check").equalsIgnoreCase("Success")){
					
					if(json.optString("check").equalsIgnoreCase("Success")){
						
						// On a "Switch" message the other provider is signed out. If the reply
						// holds both guid and uuid, they replace the stored ids, with the profile
						// falling back to Anonymous, User and 1.
						if(data.optString("message").equalsIgnoreCase("Switch")){
							
							//log out of the other provider
							
							boolean holdUI = false;
							
							switch(provider){
							
								case "Facebook" : {
									
									setLastGoogleId(null);
									
									if(isGoogleSignedIn()) {
										
										holdUI = true;
										
										listener.onPause2();
										
										signOutGoogle();
									}
									
									break;
								}
									
								case "Google" : {
									
									setLastFacebookId(null);
									
									if(facebookManager.isLoggedIn()){
									
										holdUI = true;
										
										listener.onPause2();
										
										facebookManager.logout();
									}
								}
							}
							
							listener.onClose2();
							
							String guid= data.optString("guid",null);
							
							String uuid = data.optString("uuid",null);
							
							if(guid != null && uuid != null){
								
								GameSettings.guid = guid;
								
								GameSettings.uuid =  uuid;
								
								setGuid(GameSettings.guid);
								
								setUuid(GameSettings.uuid);
								
								setFirstName(data.optString("first_name","Anonymous"));
								
								setLastName(data.optString("last_name","User"));
								
								setAvatarId(data.optString("pic_id","1"));
								
								listener.onFinish2();
							} 
							
							// Merge and conflict flags clear whether or not new ids were returned.
							setAccountsMerge(false);
							
							setAccountsConflict(false);
							
							if(!holdUI){
								
								listener.onReset();
							} 
							
							listener.onResume2();
							
							if(pendingCallback != null){
								
								pendingCallback.onMergeChoice(true, ResultListener.MergeType.ASSOCIATION);
								
								pendingCallback = null;
							} 
							
							facebookManager.setResultCallback(null);
						
								// The live socket is disconnected after the account switch, with
								// the Facebook result callback cleared just before.
								LiveSocketClient.getInstance(context).disconnect();
						
						} else if(data.optString("messageCode").equals("10")){
							
							// Code 10 records a merge condition. A continue value of 1 runs
							// MergeAccountsTask at once; any other value shows the title and
							// message through onResult and resets the UI.
							setAccountsMerge(true);
							
							if(provider != null)
								
								setAssociationMedium(provider);
							
							if(Integer.parseInt(data.optString("continue")) == 1){
							
								new MergeAccountsTask().execute(provider);
							
							} else{
								
								listener.onResult(provider, data.optString("title"), data.optString("message"));
								
								listener.onReset();
							}
							
						} else if(data.optString("messageCode").equals("11")){
							
							// The persisted conflict flag is what hasAccountsConflict() returns, and
							// reset() or logout() clear it for their own medium.
							setAccountsConflict(true);
							
							if(provider != null)
								
								setAssociationMedium(provider);
							
							// Code 11 reaches the user through onNotify, with the title and
							// message as sent.
							listener.onNotify(provider, data.optString("title"), data.optString("message"));
							
							listener.onReset();

						} else if(data.optString("messageCode").equals("16")){
							
							// Codes 16 and 17 are handled alike. The provider just used is logged
							// out and its stored id cleared, the message goes to onErrorCode, and
							// the pending callback is dropped without being called.
							listener.onPause2();
							
							String msg = data.optString("message");
							
							switch(provider){
							
							  case "Facebook" : {
									
									setLastFacebookId(null);
									
									facebookManager.logout();
									
									break;
								}
								
								case "Google" : {
									
									setLastGoogleId(null);
									
									signOutGoogle();
									
									break;
								}
							}
							
							listener.onErrorCode(0,msg);
							
							if(pendingCallback != null)
								
								pendingCallback = null;
							
							facebookManager.setResultCallback(null);
						
						} else if(data.optString("messageCode").equals("17")){
							
							listener.onPause2();
							
							String msg = data.optString("message");
							
							switch(provider){
							
								case "Facebook" : {
									
									setLastFacebookId(null);
									
									facebookManager.logout();
									
									break;
								}
								
								case "Google" : {
									
									setLastGoogleId(null);
									
									signOutGoogle();
									
									break;
								}
							}
							
							listener.onErrorCode(0,msg);
							
							if(pendingCallback != null)
								
								pendingCallback = null; 
							
							facebookManager.setResultCallback(null);
						
					 // Other cases
							
						} else{
							
							//adopt the ids returned by the backend
								
							String guid = data.optString("guid",null);
							
							String uuid = data.optString("uuid",null);
							
							if(guid != null && uuid != null){
								
								GameSettings.guid = guid;
								
								GameSettings.uuid = uuid;
								
								setGuid(GameSettings.guid);
								
								setUuid(GameSettings.uuid);
								
								setFirstName(data.optString("first_name","Anonymous"));
								
								setLastName(data.optString("last_name","User"));
								
								setAvatarId(data.optString("pic_id","1"));
								
								listener.onFinish2();
							} 
							
							// Any other message code counts as a plain association. Both
							// conditions clear, the UI is reset and resumed, and the callback gets
							// true with ASSOCIATION.
							setAccountsMerge(false);
							
							setAccountsConflict(false);

							listener.onReset();

							listener.onResume2();

							if(pendingCallback != null){
								
								pendingCallback.onMergeChoice(true, ResultListener.MergeType.ASSOCIATION);
								
								pendingCallback = null;
							} 
							
							facebookManager.setResultCallback(null);
						
								LiveSocketClient.getInstance(context).disconnect();
						}
						
					} else{
						
						// A non-success reply logs out the provider just used and reports the
						// reply's msg text through onErrorCode.
						listener.onPause2();
						
						String msg = json.optString("msg");
						
						switch(provider){
						
								case "Facebook" : {
									
									setLastFacebookId(null);
									
									facebookManager.logout();
									
									break;
								}
								
								case "Google" : {
									
									setLastGoogleId(null);
									
									signOutGoogle();
									
									break;
								}
						}
						
						listener.onErrorCode(0, msg);
						
						if(pendingCallback != null)
							
							pendingCallback = null; 
						
						facebookManager.setResultCallback(null);
					}
				}
			} else{
				
				// No reply at all keeps the association pending and records the medium, so
				// isConnected() stays false. onUpdate then gets ASSOCIATION and the provider.
				setPendingAssociation(true);

				if(provider != null)
					
					setAssociationMedium(provider);
				
				listener.onReset();

				listener.onUpdate(AccountErrorType.ASSOCIATION.name(), provider, null);
			}
		}
		
	}

	
	
	/**
	 * Sends the same association request as AssociateProviderTask, plus domerge y. On success it
	 * adopts the returned ids only when the guid changed.
	 */
	private class MergeAccountsTask extends AsyncTask<String, Integer, JSONObject> {

		String provider = null;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			listener.onPause2();
		}
		
		
		@Override
		protected JSONObject doInBackground(String... args) {

			JSONObject json, userJSON, response = null;
			
			try {
				
				if(args != null && args[0].length()>0)
					
					provider = args[0];

				json = new JSONObject();
				
				userJSON = new JSONObject();
				
				json.put("uuid",GameSettings.uuid );
				
				json.put("guid", GameSettings.guid);
				
				json.put("action", "association");
				
				json.put("domerge", "y");

				switch(provider){
				
				    case("Facebook"):
					
					    userJSON.put("fb_sig_user", facebookManager.getUserId2());
					
					    userJSON.put("fb_sig_session_key", facebookManager.getAccessToken());
				
					    json.put("fb",userJSON);
					    break;
				    
					case("Google"):
					
						userJSON.put("google_sig_user", getGoogleUserId());
						
						userJSON.put("google_sig_session_key", getGoogleToken());
						
					    json.put("gglid",userJSON);
					    break;
				    
					default:
						break;
				}
				
				json.put("channel","wdsr");

				for(int x=0; x<3; x++){
					
					response = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"),json);
					
					if(response != null) break;
				}
				
			} catch (Exception e) {
				
				listener.onException(e);
			}

			return response;
		}

		
		@Override
		protected void onPostExecute(JSONObject json) {
			
			super.onPostExecute(json);
			
			// The UI is reset before any branch, so failure branches that call onPause2 leave it
			// paused again.
			listener.onReset();
			
			if(json != null){
				
				if(json.optString("check").equalsIgnoreCase("Success")){
					
					JSONObject data = json.optJSONObject("data");
					
					// A success reply without data does nothing beyond the onReset above, and the
					// merge flag stays set.
					if(data != null){
						
						String guid= data.optString("guid",null);
						
						String uuid = data.optString("uuid",null);
						
						// Ids are replaced only when the returned guid differs from the current
						// one. GameSettings.guid must be non-null here, or equals() throws.
						if(guid != null && uuid != null && !GameSettings.guid.equals(guid)){
							
							GameSettings.guid = guid;
							
							GameSettings.uuid = uuid;
							
							setGuid(GameSettings.guid);
							
							setUuid(GameSettings.uuid);
							
							setFirstName(data.optString("first_name","Anonymous"));
						
							setLastName(data.optString("last_name","User"));
							
							setAvatarId(data.optString("pic_id", "1"));
							
							listener.onFinish2();
						} 
						
						// The merge flag clears even when the guid is unchanged. The conflict flag
						// is not touched here.
						setAccountsMerge(false);
						
						listener.onResume2();
						
						listener.onClose2();
				
						if(pendingCallback != null){
							
							pendingCallback.onMergeChoice(true, ResultListener.MergeType.ASSOCIATION);
							
							pendingCallback = null;
						} 
						
						facebookManager.setResultCallback(null);
					
							LiveSocketClient.getInstance(context).disconnect();
					}  
					
				} else{
					
					// A failure reply logs out the provider that was being merged and reports msg,
					// or an empty string when it is missing.
					listener.onPause2();
					
					switch(provider){
					
					case "Facebook" : {
						
						setLastFacebookId(null);
						
						facebookManager.logout();
						
						break;
					}
					
					case "Google" : {
						
						setLastGoogleId(null);
						
						signOutGoogle();
						
						break;
					}
				}
					
					listener.onErrorCode(0, json.optString("msg",""));
					
					if(pendingCallback != null)
						
						pendingCallback = null;
					
					facebookManager.setResultCallback(null);
				}
				
			} else{
				
				// No reply reports MERGE with the provider through onUpdate. The merge flag stays
				// set.
				listener.onUpdate(AccountErrorType.MERGE.name(),provider,null);
			}
		}
		
	}
	
	
	/**
	 * Sends a new display name and avatar in a single request with no retry. args[0] is the name,
	 * Base64-encoded before sending, and args[1] is the picture id.
	 */
	private class UpdateProfileTask extends AsyncTask<String, Integer, JSONObject> {

		ProgressBar bar;
		
		UpdateProfileTask(ProgressBar bar){
		
			this.bar = bar;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// hideProgress here and showProgress at the end of doInBackground bracket the request.
			listener.hideProgress(bar);
		}
		
		
		@Override
		protected JSONObject doInBackground(String... args) {

			JSONObject json = null;
			
			try {

				JSONObject request = new JSONObject();
				
				request.put("action", "updateprofile");
				
				request.put("uuid",GameSettings.uuid);
				
				request.put("guid",GameSettings.guid);
				
				request.put("name", Base64Codec.encodeString(args[0]));
				
				request.put("pic_id",args[1]);
				
				request.put("channel","wdsr");
				
				json = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"), request);
				
				if(json != null && json.optString("check").equalsIgnoreCase("success")){
					
					JSONObject data = json.optJSONObject("data");
					
					if(data != null){
						
						// On a success reply, the stored profile takes the server's firstName,
						// lastName and pic_id values.
						setFirstName(data.optString("firstName"));
						
						setLastName(data.optString("lastName"));
						
						setAvatarId(data.optString("pic_id"));
					}
				}
				
			} catch (Exception e) {
				
				// Errors are only printed. onPostExecute still passes json on, which may be null.
				e.printStackTrace();
			}

			listener.showProgress(bar);
			
			return json;
		}

		
		@Override
		protected void onPostExecute(JSONObject json) {
			
			super.onPostExecute(json);
			
			listener.onJsonResponse(json);
		}
		
	}
	
	
	/**
	 * args[0] is a pair: index 0 is the premium guid, and index 1 a JSON string that becomes the
	 * base of the request body. parseProfile then adds the current provider credentials.
	 */
	private class ReplacePremiumGuidTask extends AsyncTask<String[], Integer, JSONObject> {

	
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			listener.onPause2();
		}
		
		
		@Override
		protected JSONObject doInBackground(String[]... args) {

			JSONObject json, response = null;
			
			try {
				
				// A malformed JSON string throws here and is reported through onException. The
				// null result then makes onPostExecute report "Error occurred".
				json = new JSONObject(args[0][1]);
				
				json.put("uuid",GameSettings.uuid);
				
				json.put("guid",GameSettings.guid);
			
				json.put("premiumguid", args[0][0]);
				
				json.put("action", "replaceByPremiumGuid");
				
				parseProfile(json);
				
				for(int x=0; x<3; x++){
					
					response = HttpClient.postJson(false,GameSettings.serverUrl("https://engine.wordgame.example/game/engine/mob_game_v12.php"), json);
					
					if(response != null) break;
				}
				
				return response;
				
			} catch (Exception e) {
				
				listener.onException(e);
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			
			super.onPostExecute(json);
			
			listener.onReset();
			
			if(json != null){
				
				if(json.optString("check").equalsIgnoreCase("Success")) {
					
					String guid = json.optString("newguid", null);
					
					// Only a returned guid that differs from the current one is stored. The uuid
					// is kept as it is.
					if(guid != null && !GameSettings.guid.equals(guid)) {
						
						GameSettings.guid = guid;
						
						setGuid(guid);
						
						listener.onFinish2();
					}
					
					listener.onClose2();
				
					// PremiumGuidActivity is created directly just to call onChangeSuccess with
					// this context.
					new PremiumGuidActivity().onChangeSuccess(context,true);
					
				
				} else{
			
					listener.onErrorCode(0, json.optString("message", ""));
				}
				
			} else{
				
				listener.onErrorCode(0, "Error occurred");
			}
		}
		
	}
	
	
	private void sendUserSettings() {
		 
		// Runs on its own thread, so registration does not wait for it. It sends the ids
		// GameSettings holds at that moment, and errors go only to MainActivity.logError.
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				try {
					
					JSONObject json = new JSONObject();

					json.put("action", "setusersettings");
					
					json.put("uuid", GameSettings.uuid);
				
					json.put("guid", GameSettings.guid);
					
					json.put("channel", "wdsr");

					JSONObject us_gameplay = new JSONObject();
					
					us_gameplay.put("gp_gametheme", "1-1");
					
					JSONObject settings = new JSONObject();
					
					settings.put("us_gameplay", us_gameplay);

					json.put("settings", settings);
					
					for(int x=0; x<3; x++){
						
						// Up to three tries, stopping at the first non-null reply. The reply's
						// content is not examined.
						if(HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"), json) != null) break;
					}
					
				} catch (Exception e) { MainActivity.logError(e); } 
			}
			
		}).start();
		
	}
	
	/**
	 * Updates only the token key. The service key, which holds id and token together, keeps its
	 * earlier value.
	 */
	private void setGoogleUserToken(String googleUserToken){
		
        this.googleUserToken = googleUserToken;

        Editor editor = prefs.edit();
       
        editor.putString(PreferenceKey.LEXPRO_GOOGLE_USER_TOKEN.name(), this.googleUserToken);
        
        editor.commit();
    }
	
	
	/*************** public interface methods ********************/


	@Override
	public void reset() {
		
		// Acts only when Facebook is the medium. A pending merge is cleared first, otherwise a
		// conflict, and either one also clears lastFacebookId so the next Facebook sign-in counts
		// as different. onRetry always runs, while onReset waits while busy.
		if (LoginProvider.Facebook.name().equals(getAssociationMedium())) {
			
			if (accountsMerge) {
				
				setLastFacebookId(null);
				
				setAccountsMerge(false);
				
			} else if (hasAccountsConflict()) {
					
				setLastFacebookId(null);
				
				setAccountsConflict(false);
			}
			
			setPendingAssociation(false);
		}
		
		listener.onRetry();
		
		if (!busy)
			
			listener.onReset();
	}


	@Override
	public String getGuid() {
		
		return guid;
	}


	@Override
	public void handleGoogleSignIn(Intent intent, ResultListener.MergeCallback callback) {
		
		// A failed result does nothing: no callback runs, and pendingCallback keeps its earlier
		// value.
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
		
		if (result.isSuccess()) {
			
			GoogleSignInAccount account = result.getSignInAccount();
			
			String token = account.getIdToken();
			
			String userId = account.getId();
			
			// Credentials are saved before onGoogleSignedIn, so isGoogleSignedIn() is already true when the
			// association request is built.
			saveGoogleCredentials(userId, token, account.getDisplayName());

			onGoogleSignedIn(userId);
			
			pendingCallback = callback;
			
			// A different id goes to association, and the stored callback receives that result.
			// The same id answers at once with false and NONE.
			if(isDifferentGoogleId()){
	
				associateProvider(LoginProvider.Google.name());

			} else{
				
				pendingCallback.onMergeChoice(false, ResultListener.MergeType.NONE);
				
				pendingCallback = null;
			}
		}
	}
	

	@Override
	public String getGoogleUserId() {
		
		return googleUserId;
	}


	@Override
	public String getGoogleUserName() {
		
		return googleUserName;
	}


	@Override
	public boolean hasSkippedSignIn() {
		
		return skippedSignIn;
	}


	@Override
	public void setSkippedSignIn(boolean skipped) {
		
		this.skippedSignIn = skipped;
		
		Editor editor = prefs.edit();
		
		editor.putBoolean("skipped_sign_in", this.skippedSignIn);
		
		editor.commit();
	}


	@Override
	public void replacePremiumGuid(String[] array) {
		
		// Wrapped in a one-element array because the task takes String[] varargs. array[0] is the
		// premium guid and array[1] the JSON body.
		new ReplacePremiumGuidTask().execute(new String[][]{array});
	}


	@Override
	public void loginWithFacebook(final ResultListener.MergeCallback callback) {
		
		// The result callback is registered before login starts. On success, association runs only
		// when associateFacebook has marked a different id as pending and Facebook is the medium.
		// Every other case answers false with NONE and unregisters the callback.
		facebookManager.setResultCallback(new FacebookHelper.ResultCallback(){

			@Override
			public void onSuccess() {
	
					pendingCallback = callback;
					
					if(isDifferentFacebookId() && pendingAssociation){
						
						if(LoginProvider.Facebook.name().equals(getAssociationMedium())){
							
							associateProvider(LoginProvider.Facebook.name());
							
						} else{
							
							listener.onReset();
							
							pendingCallback.onMergeChoice(false, ResultListener.MergeType.NONE);
							
							pendingCallback = null;
							
							facebookManager.setResultCallback(null);
						}
						
					} else{
						
						listener.onReset();
						
						pendingCallback.onMergeChoice(false, ResultListener.MergeType.NONE);
						
						pendingCallback = null;
						
						facebookManager.setResultCallback(null);
					}
			}

			@Override
			public void onFailure() {
				
				listener.onReset();
				
				facebookManager.setResultCallback(null);
			}
		});
		
		listener.onPause2();
		
		// instance.getSession() returns this object's facebookManager. The UI is paused first, and
		// onFailure or the callback paths reset it.
		instance.getSession().login(true, false);
	}


	@Override
	public void logout() {
		
		// Clearing the Google credentials first makes isGoogleSignedIn() false for everything that follows.
		saveGoogleCredentials(null, null, null);

        // Mirror of reset() for Google: a merge is cleared before a conflict, and either one
        // clears lastGoogleId.
        if (LoginProvider.Google.name().equals(getAssociationMedium())) {
           
        	if (accountsMerge) {
            	
        		setLastGoogleId(null);
        		
        		setAccountsMerge(false);
        		
            } else if (hasAccountsConflict()) {
            	
            	setLastGoogleId(null);
        		
        		setAccountsConflict(false);
            }
            
        	setPendingAssociation(false);
        }

        // Clearing googleWaiting cancels a sign-out that signOutGoogle() deferred and has not yet
        // run.
        googleWaiting = false;
		
		listener.onEmpty();

		if(!busy)
			
			listener.onReset();
	}


	@Override
	public boolean hasAccountsConflict() {
	   
		return accountsConflict;
	}


	@Override
	public void removeActivityManager(String screenName) {
		
		activityManagers.remove(screenName);
	}


	@Override
	public FacebookHelper getSession() {
		
		return facebookManager;
	}


	@Override
	public String getFirstName() {

		// A null name is replaced and persisted on read, so this getter never returns null.
		// getAvatarId and getLastName do the same.
		if(firstName == null)
			
			setFirstName("Anonymous");
		
		return firstName;
	}


	@Override
	public String getAvatarId() {

		if(avatarId == null)
			
			setAvatarId("1");
		
		return avatarId;
	}


	@Override
	public void onGoogleSignInResult(GoogleSignInResult result) {
		
        if (result != null) {
        	
            GoogleSignInAccount account = result.getSignInAccount();
            
            if (account != null) {
            	
                String userId = account.getId();
                
                String idToken = account.getIdToken();
                
                // Only refreshes the stored token, and only when the result's account id equals
                // the stored Google id and a token is present. Any other result is ignored.
                if (getGoogleUserId() != null && userId != null) {
                	
                    if (idToken != null) {
                    	
                        if(getGoogleUserId().equals(userId)){
                        	
                            setGoogleUserToken(idToken);
                        }
                    } 
                } 
            } 
        } 
    }


	/**
	 * Logs out one provider and drops the pending callbacks. onPause2 runs even for a null or
	 * unknown provider, and no onReset follows here.
	 */
	void disconnectProvider(final String provider){
		
		listener.onPause2();
		
			if(provider != null){
				
				switch(provider){
				
					case ("Facebook"): {
						
						setLastFacebookId(null);
						
						facebookManager.logout();
						
						break;
					}

					case ("Google"): {
						
						setLastGoogleId(null);
						
						signOutGoogle();
						
						break;
					}
				}
			}
        
        if(pendingCallback != null)
        	
        	pendingCallback = null;
        
        facebookManager.setResultCallback(null);
	}


	@Override
	public void associateFacebook(String token) {
		
        //mark Facebook as the medium of a pending association
		setAssociationMedium(GlobalAccountManager.LoginProvider.Facebook.name());
        
		setPendingAssociation(true);
		
    	// token is treated as the Facebook id. Matching the last id clears the pending
    	// association; a different id, or no earlier id, marks it as different.
    	if(getLastFacebookId() != null) {
    		
    		//they are the same so no need to do anything
    		if(getLastFacebookId().equals(token)){
    				
        		setDifferentFacebookId(false);
        		
        		setPendingAssociation(false);
        		
        	} else{
        		//They are different so we need to prompt user to merge
        		setDifferentFacebookId(true);
        	}
        } else{
        	//no previous id, treat it as a different one
        	setDifferentFacebookId(true);
        }
    	
    	setLastFacebookId(token);
	}

	
	@Override
	public void setUserName(String provider) {

		// Passes its argument on as a provider name to disconnectProvider, as setAppId and
		// setToken also do.
		disconnectProvider(provider);
	}


	@Override
	public void updateProfile(String[] imageData, ProgressBar bar) {

		new UpdateProfileTask(bar).execute(imageData);
	}


	@Override
	public void clearCache() {
		
		// Signs out every provider, clears the session and registers a new user.
		associateLinkedProviders();
	}

	/**
	 * Binds the manager to a context and a listener and initializes its helpers.
	 * @param context
	 * @param callback
	 */
	@Override
	public void init(Context context, final ResultListener callback) {
		
		// The context and listener are replaced on every call. Preferences load only the first
		// time, so later calls keep the in-memory state.
		this.context = context;
		
		this.listener = callback;
		
		initPreferences();

		initFacebookManager();
		
		initActivityManager();
	}

	/**
	 * @return the Facebook CallbackManager
	 */
	@Override
	public CallbackManager getCallbackManager() {
		
		return this.callbackManager;
	}


	private void initFacebookManager(){

		// One CallbackManager serves the life of the instance. An existing FacebookHelper only
		// gets the new context.
		if(callbackManager == null)
			
			callbackManager =CallbackManager.Factory.create();
		
		if(this.facebookManager == null)
			
			this.facebookManager = new FacebookHelper(context,callbackManager);
		else
			
			this.facebookManager.setContext(context);
	}
	
	private void initActivityManager(){
		
		// Keyed by the context's simple class name. A screen's first visit creates and initializes
		// a manager; later visits reuse it without calling initialize() again.
		if(activityManagers.get(context.getClass().getSimpleName()) == null){
			
			activityManager =new ActivitySyncManager(context);
			
			activityManagers.put(context.getClass().getSimpleName(), activityManager);
			
			activityManager.initialize();
		
		} else{
			
			activityManager =activityManagers.get(context.getClass().getSimpleName());
		}
	}
	
	
	private void initPreferences() {

		if(prefs == null){
			
			prefs = context.getSharedPreferences(PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), Context.MODE_PRIVATE);
			
			restorePreferences();
		}
	}

	
	/**
	 * Logs out of all logged in providers, clears the session and registers a new global user.
	 */
	private void associateLinkedProviders() {
		
		try {
			
			// Unlike disconnectOtherProviders, this signs out every provider and wipes the whole
			// session before registering, without setting handlingConflict.
			processedCount = 0;
			
			providers = new ArrayList<>();
			
			if(facebookManager.isLoggedIn())
			
				providers.add(LoginProvider.Facebook.name());
			
			if(isGoogleSignedIn())
			
				providers.add(LoginProvider.Google.name());
			
			if(providers.size() > 0){
				
				busy = true;
				
				listener.onPause2();
				
				for(int i=0; i<providers.size(); i++){
					
					switch(providers.get(i)){
					
						case ("Google") : {
							
							setLastGoogleId(null);
							
							if(isGoogleSignedIn()){
								
								activityManager.setProviderCallback(new ActivitySyncManager.ProviderCallback(){

									@Override
									public void onComplete() {
										
										processedCount++;
										
										if(processedCount == providers.size()) {
											
											busy = false;
										
											listener.onReset();
												
											// clearSession runs after onReset and before
											// onFinish2, so the listener sees the anonymous
											// profile before registration starts.
											clearSession();
											
											listener.onFinish2();
											
											new RegisterGlobalUserTask().execute();
										}
										
										activityManager.setProviderCallback(null);
									}
								});

								signOutGoogle();
							}
							
							break;
						}
							
							
						case ("Facebook") : {
							
							setLastFacebookId(null);
							
							if(facebookManager.isLoggedIn()){
								
								facebookManager.setLogoutCallback(new FacebookHelper.LogoutCallback(){

									@Override
									public void onLoggedOut() {
										
										processedCount++;
										
										if(processedCount == providers.size()) {
											
											busy = false;
										
											listener.onReset();
												
											clearSession();
											
											listener.onFinish2();
											
											new RegisterGlobalUserTask().execute();
										}
										
										facebookManager.setLogoutCallback(null);
									}
								});

								facebookManager.logout();
							}
							
							break;
						}
					}
				}
				
			} else{
				
				// With no provider signed in, the session is cleared and registration starts at
				// once.
				clearSession();
				
				listener.onFinish2();
						
				new RegisterGlobalUserTask().execute();
			}
			
		} catch (Exception e) {
			
			listener.onException(e);
		} 
	}


	@Override
	public void setEmail(String email) {

		// Passes its argument on as the provider name to MergeAccountsTask, as setSessionKey also
		// does.
		new MergeAccountsTask().execute(email);
	}


	@Override
	public void setProfileUrl(String url) {
		
		// The argument is the provider to keep while all others are logged out.
		disconnectOtherProviders(url);
	}

	
	@Override
	public String getLastName() {
		
		if(lastName == null)
			
			setLastName("User");
		
		return lastName;
	}


	@Override
	public void setAppId(String appId) {

		disconnectProvider(appId);
	}


	@Override
	public void clearActivityManagers() {

		activityManagers.clear();
	}


	@Override
	public boolean isConnected() {
		
		return !pendingAssociation && !accountsMerge && !hasAccountsConflict();
	}


	@Override
	public void setPendingCallback(ResultListener.MergeCallback callback) {

		pendingCallback = callback;
	}


	@Override
	public ActivitySyncManager getActivityManager() {

		return activityManager;
	}


	@Override
	public String getGoogleToken() {

		return googleUserToken;
	}


	@Override
	public void setSessionKey(String socketId_GUID_PlayerId) {
		
		new MergeAccountsTask().execute(socketId_GUID_PlayerId);
	}


	@Override
	public void registerUser(ResultListener.MergeCallback callback) {
		
		pendingCallback = callback;
		
		new RegisterGlobalUserTask().execute();
	}


	/**
	 * Signs out of Google, connecting the client first when needed.
	 */
	@Override
	public void signOutGoogle() {
		
		// googleWaiting is set first so logout() can cancel a deferred sign-out. A connected
		// client signs out at once; otherwise a one-shot sync callback signs out after connect()
		// completes.
		googleWaiting = true;
		
		if(activityManager.client.isConnected())
			
			activityManager.signOut();
		
		else{
			
			activityManager.setSyncCallback(new ActivitySyncManager.SyncCallback() {
				
				@Override
				public void onSynced() {
					
					if(googleWaiting)
						
						activityManager.signOut();
					
					activityManager.setSyncCallback(null);
				}
			});
		
			activityManager.client.connect();
		}
	}


	@Override
	public void associateProvider(String provider) {
	
		new AssociateProviderTask().execute(provider);
	}


	@Override
	public ResultListener.MergeCallback getPendingCallback() {
		
		return pendingCallback;
	}


	@Override
	public void setToken(String token) {

		disconnectProvider(token);
	}


	@Override
	public String getAssociationMedium() {
		
		return associationMedium;
	}


	@Override
	public void keepActivityManager(String screenName) {
		
		// Applies only when screenName matches the current context's class name. All other managers
		// are then dropped and only that one kept.
		if(screenName.equalsIgnoreCase(context.getClass().getSimpleName())){
			
			ActivitySyncManager manager = activityManagers.get(screenName);
			
			activityManagers.clear();
			
			if(manager != null)
				
				activityManagers.put(context.getClass().getSimpleName(),manager);
		}
	}
	
	
	@Override
	public String getUuid() {
		
		return uuid;
	}


	@Override
	public void parseProfile(JSONObject json) {

		try {
			
			// With both providers signed in, both credential sets are sent under platform fb. The
			// fields are added to the given object in place.
			if(facebookManager.isLoggedIn() && isGoogleSignedIn()){
				
				json.put("platform", "fb");
			    json.put("fb_sig_user", facebookManager.getUserId2());
			    json.put("fb_sig_session_key", facebookManager.getAccessToken());
			    json.put("google_sig_user", getGoogleUserId());
			    json.put("google_sig_session_key", getGoogleToken());
				
			} else if(facebookManager.isLoggedIn()) {
				
				json.put("platform", "fb");
			    json.put("fb_sig_user", facebookManager.getUserId2());
			    json.put("fb_sig_session_key", facebookManager.getAccessToken());
				
			} else if(isGoogleSignedIn()) {
							
				json.put("platform", "google");
				json.put("google_sig_user", getGoogleUserId());
				json.put("google_sig_session_key", getGoogleToken());
						
			} else{
					
				json.put("platform", "temp");
				json.put("fb_sig_user", "");
				json.put("fb_sig_session_key", "");
			}
			
		} catch (Exception e) {
			
			listener.onException(e);
		}
	}


	@Override
	public boolean isGoogleSignedIn() {
		
		// Depends only on the stored credentials, not on the live Google client, so it stays true
		// until saveGoogleCredentials stores nulls.
		return ((googleUserToken!= null) && (googleUserId != null));
	}
	

}
