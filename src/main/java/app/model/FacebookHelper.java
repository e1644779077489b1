/*
 * Wraps the Facebook SDK for MainActivity to handle login, friend loading, link sharing, game
 * requests and logout. login and refreshFriends call fetchFriends only when both friend vectors in
 * activity.appStorage are empty. fetchFriends fills the secondary vector with invitable friends
 * and, when the token grants user_friends, fills the primary vector from a second request in the
 * same batch. Results reach callers through optional callback interfaces installed by setters. The
 * flags friendsLoaded and sharePending choose which callbacks fire when a batch completes, and
 * they are reset afterwards.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.codec2.GameSettings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {

	private MainActivity activity = null;

	private boolean pendingFetch = false;
	/**
	 * Public flag. The batch callback reads it to pick callbacks and clears it when done.
	 */
	public boolean friendsLoaded = false;
	/**
	 * Public flag read and cleared by the batch callback, like friendsLoaded.
	 */
	public boolean sharePending = false;
	private CallbackManager callbackManager;
	/**
	 * Read permissions requested at login. fetchFriends checks the granted set for "user_friends".
	 */
	private List<String> permissions = Arrays.asList("public_profile","user_friends");
	private LoginManager loginManager = null;
	SharedPreferences preferences = null;
	public ShareDialog shareDialog;
	GameRequestDialog gameRequestDialog;
	public String userId = null;
	public String userName = null;
	/**
	 * Holds the PostLogoutCallback set by setPostLogoutCallback. It is distinct from
	 * sessionCallback, which holds the LogoutCallback.
	 */
	private PostLogoutCallback logoutCallback = null;
	AccessTokenTracker accessTokenTracker;
	ProfileTracker profileTracker;
	/**
	 * Cleared at the start of each fetch. If it is true when the batch completes, the failure
	 * branch runs instead of the success branch.
	 */
	private boolean fetchQueued = false;

	private ResultCallback resultCallback = null;

	private ShareLinkBuilder shareContent = null;
	private LogoutCallback sessionCallback = null;
	private LoginCallback loginCallback = null;
	private InviteCallback inviteCallback = null;

	/**
	 * Static and written by showGameRequest, so every instance sees the same values.
	 */
	static String shareUrl;
	static String shareImageUrl;

	public FacebookHelper(Context context, CallbackManager callbackManager) {
		super();
		// The cast throws ClassCastException unless the context is a MainActivity.
		activity = (MainActivity) context;
		friendsLoaded = false;
		sharePending = false;
		this.callbackManager = callbackManager;
		// Each tracker pushes the new value into the SDK's current token or profile and then stops
		// itself, so it reacts to one change only.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {

				AccessToken.setCurrentAccessToken(newAccessToken);
                accessTokenTracker.stopTracking();
			}
		};
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				Profile.setCurrentProfile(currentProfile);
            	profileTracker.stopTracking();
			}
		};
	}
	
	
	
	/**
	 * Sends one batch that loads invitable friends and, when permitted, regular friends into
	 * activity.appStorage. One batch callback then reports the outcome.
	 */
	private void fetchFriends() {
    	
		AccessToken token = AccessToken.getCurrentAccessToken();
		fetchQueued = false;
		GraphRequestBatch batch = new GraphRequestBatch();
		GraphRequest request = GraphRequest.newGraphPathRequest(token,"/me/invitable_friends",new GraphRequest.Callback() {
							@Override
					        public void onCompleted(GraphResponse response) {
					        	JSONObject jResponse = response.getJSONObject();
					        	// A missing response body or "data" array adds nothing, but the
					        	// batch callback still runs.
					        	JSONArray friends = jResponse!=null?jResponse.optJSONArray("data"):null;
					        	if (friends != null && friends.length() > 0) {
					        		for (int n = 0; n < friends.length(); n++) {
					        			try {
					        				// An entry lacking picture.data throws inside the
					        				// chained calls. The catch skips only that entry, so
					        				// the loop continues.
					        				if (activity != null && activity.appStorage != null &&
					        						activity.appStorage.getSecondaryItems() != null ) {
					        					activity.appStorage.getSecondaryItems().add(new Friend(
							        					friends.optJSONObject(n).optString("id"),
							        					friends.optJSONObject(n).optString("name"), false,
							        					friends.optJSONObject(n).optJSONObject("picture").optJSONObject("data").optString("url"), null));
					        				}
					        			}
					        			catch (Exception e) {
					        			}
					        			
					        		}
					        	}
					        	
					        	
					        }
						});
				Bundle params = new Bundle();
				params.putString("fields","id,first_name,picture,name");
				params.putString("limit", "1000");
				request.setParameters(params);
				batch.add(request);
				// The friends request joins the batch only when "user_friends" was granted. The
				// session flag records which case applied.
				if (token.getPermissions().contains("user_friends")) { 
					activity.session.setFriendsPermission(true);
		          GraphRequest friendsReq =
					          GraphRequest.newMyFriendsRequest(token,new GraphRequest.GraphJSONArrayCallback() {
					            @Override
					            public void onCompleted(JSONArray friendsAry, GraphResponse result) {
					            	if (friendsAry != null) {
						            	for (int n = 0; n < friendsAry.length(); n++) {
						            		try {
						            			if (activity != null && activity.appStorage != null &&
						            					activity.appStorage.getPrimaryItems() != null ) {
						            				// Entries from this request are stored with the
						            				// boolean true, and invitable ones with false.
						            				activity.appStorage.getPrimaryItems().add(new Friend(
						            					friendsAry.getJSONObject(n).optString("id"),
						            					friendsAry.getJSONObject(n).optString("name"), true,
						            					friendsAry.getJSONObject(n).optJSONObject("picture").optJSONObject("data").optString("url"), null));
						            			}
												
											} catch (Exception e) {
											}
						            	}
					            	}
					            }
					            
					        });
					
					    Bundle friendsParams = new Bundle();
					    friendsParams.putString("fields","name,first_name,last_name,picture");
					    friendsParams.putString("limit", "500");
					    friendsReq.setParameters(friendsParams);
					    batch.add(friendsReq);
					}
		else
			activity.session.setFriendsPermission(false);
			    
			    // Runs once after all batch requests finish. Example: with fetchQueued,
			    // friendsLoaded and sharePending all false, resultCallback and loginCallback
			    // succeed, and onFriendsFound follows if any primary friend was stored. With
			    // sharePending true and no primary friends, resultCallback.onSuccess fires twice
			    // and loginCallback.onSuccess fires once.
			    batch.addCallback(new GraphRequestBatch.Callback() {
							@Override
							public void onBatchCompleted(GraphRequestBatch batch) {
								if (fetchQueued) {
									if (friendsLoaded == false) {
										if (resultCallback != null) resultCallback.onFailure();
										if (loginCallback != null) loginCallback.onFailure();
									}
								}
								else {
									if (friendsLoaded == false && sharePending == false) {
										if (resultCallback != null) resultCallback.onSuccess();
										if (loginCallback != null) loginCallback.onSuccess();
									}
									else if (friendsLoaded == false && sharePending == true) {
										if (resultCallback != null) resultCallback.onSuccess();
									}
									
									if (activity.appStorage != null && activity.appStorage.getPrimaryItems().size() > 0) {
										if (inviteCallback != null) inviteCallback.onFriendsFound();
									}
									else if (sharePending) {
										if (resultCallback != null) resultCallback.onSuccess();
										if (loginCallback != null) loginCallback.onSuccess();
									}
								}
								
								// Resets both flags so the next batch starts from false.
								friendsLoaded = false;
								sharePending = false;
							}
						});
					    
					    // Returns before any response arrives; results come only through the
					    // callbacks above.
					    batch.executeAsync();
	}
	
	/**
	 * Does nothing unless logged in and the dialog can show link content. Only the bundle's
	 * "description" (as the quote) and "link" (as the URL) are read.
	 */
	private void shareFeed(Bundle parameters) {
		if (isLoggedIn()) {
		    ShareDialog shareDialog = new ShareDialog(activity);
		    
		    if (ShareDialog.canShow(ShareLinkContent.class)) {
		    	ShareLinkContent linkContent = new ShareLinkContent.Builder()
		    		    .setQuote(parameters.getString("description"))
		    		    .setContentUrl(Uri.parse(parameters.getString("link")))
		    		    .build();
		    	shareDialog.show(linkContent, ShareDialog.Mode.FEED);
		    }
		}
	}
	
	/**
	 * Shows the app request dialog filtered to people who do not use the app. Success and cancel
	 * do nothing, SDK errors are logged, and any exception thrown here is swallowed.
	 */
	public void showGameRequest() {
    	try {
			shareUrl = "https://www.wordgame.example";
			shareImageUrl = "http://cdn.wordgame.example/images/inviteapp.jpg";
            if (GameRequestDialog.canShow()) {
                gameRequestDialog = new GameRequestDialog(activity);
                gameRequestDialog.registerCallback(
                        callbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            @Override
                            public void onSuccess(GameRequestDialog.Result result) {
                            	
                            }
                            @Override
                            public void onCancel() {
                            	
                            }
                            @Override
                            public void onError(FacebookException error) {
                            	MainActivity.logError(error);
                            }
                        });
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage(activity.getString(R.string.app_request))
                        .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                        .build();
                gameRequestDialog.show(content);
            }
    	}
        catch (Exception e) {
        }
	}
	
    public void login(boolean storing, boolean autoLogin) {
		preferences = activity.getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), 0);
		// When already logged in, friends are fetched only if both vectors are empty; otherwise
		// resultCallback succeeds at once. loginCallback.onSuccess fires right away in either
		// case, so after a fetch it can fire again from the batch callback.
		if (isLoggedIn() == true) {
			try {
				if (activity != null && activity.appStorage != null && 
						activity.appStorage.getPrimaryItems() != null &&
						activity.appStorage.getPrimaryItems().size() == 0 &&
						activity.appStorage.getSecondaryItems() != null &&
						activity.appStorage.getSecondaryItems().size() == 0) fetchFriends();
				else if(resultCallback != null) resultCallback.onSuccess();
				
			}
			catch (Exception e) {
			}

			if (loginCallback != null) loginCallback.onSuccess();
		}
		else {
			// The outcome arrives later through callbackManager, so registering the callback just
			// after starting the login still receives it.
			loginManager = LoginManager.getInstance();
			loginManager.logInWithReadPermissions(activity, permissions);
            loginManager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                        	
                        	// Links the Facebook user id to the account manager before any friend
                        	// fetch.
                        	activity.accountManager.associateFacebook(loginResult.getAccessToken().getUserId());
							if (activity != null && activity.appStorage != null && 
									activity.appStorage.getPrimaryItems() != null &&
									activity.appStorage.getPrimaryItems().size() == 0 &&
									activity.appStorage.getSecondaryItems() != null &&
									activity.appStorage.getSecondaryItems().size() == 0) fetchFriends();
                        }
        
                        @Override
                        public void onCancel() {
                        	// loginCallback is told of the failure only when resultCallback is
                        	// also set.
                        	if (resultCallback != null && loginCallback != null) loginCallback.onFailure();
                        	if (resultCallback != null) resultCallback.onFailure();
                        }
        
                        @Override
                        public void onError(FacebookException exception) {
                        	if (resultCallback != null && loginCallback != null) loginCallback.onFailure();
                        	if (resultCallback != null) resultCallback.onFailure();
                        }
                    });
        }
    }
    
	/**
	 * The argument becomes the shared link's content URL. Unlike shareFeed, no login check is
	 * made.
	 */
	public void shareLink(final String shareImage) {
    	try {
    		if (ShareDialog.canShow(ShareLinkContent.class)) {
        		shareDialog = new ShareDialog(activity);
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareImage))
            		.build();
            	shareDialog.show(linkContent);
        	}
    	}
    	catch (Exception e) {
    		
    	}
	}
	
	/**
	 * Only "description" and "link" reach the dialog, because shareFeed reads just those keys. Any
	 * exception, including a missing login, is swallowed.
	 */
	public void shareBingo(String word, String challengerName) {
		try {
			shareContent = new ShareLinkBuilder(false, true, getUserId2(),false);
			Bundle params = new Bundle();

			params.putString("to", getUserId2());
			params.putString("name", activity.getString(R.string.Lexulous_Crossword_Game));
			params.putString("caption", activity.getString(R.string.I_have_played_a_bingo_));
			params.putString("description", 
				activity.getString(R.string.share_bingo,word,challengerName) + " " + activity.getString(R.string.phone_challenge));
			params.putString("link", shareContent.buildWebsiteLink());
			params.putString("picture", "http://cdn.wordgame.example/images/bingo.png");
			shareFeed(params);
			
		}
		catch (Exception e) {
		}
	}
    
	/**
	 * Builds the same kind of bundle as shareBingo. Again only description and link are used by
	 * shareFeed.
	 */
	public void shareApp() {
    	try {
	    	shareContent = new ShareLinkBuilder(false, true, getUserId2(),false);
	        Bundle params = new Bundle();
	
	        params.putString("from", getUserId2());
	        params.putString("name", activity.getString(R.string.Lexulous_Crossword_Game_for_Android));
	        params.putString("caption", activity.getString(R.string.high_scoring_word_game));
	        params.putString("description", activity.getString(R.string.world_famous_crossword_game));
	        params.putString("link", shareContent.buildWebsiteLink());
	        params.putString("picture", "http://cdn.wordgame.example/images/inviteapp.jpg");
	        shareFeed(params);
    	}
    	catch (Exception e) {
    	}
    }
	
	public void logout() {
		
		try {

	        // Order: end the SDK session, reset the friends-permission flag to true, empty both
	        // friend vectors, sync game data, then reset the account manager before checking for
	        // another login.
	        LoginManager.getInstance().logOut();
	        activity.session.setFriendsPermission(true);
	        activity.appStorage.getSecondaryItems().removeAllElements();
	        activity.appStorage.getPrimaryItems().removeAllElements();
	        activity.syncGameData();
	        activity.accountManager.reset();
	        // Fires only when the association medium is not Facebook, an account conflict exists
	        // and a post-logout callback is set.
	        if (!GlobalAccountManager.LoginProvider.Facebook.name().equals(activity.accountManager.getAssociationMedium()) 
	        		&& activity.accountManager.hasAccountsConflict() && logoutCallback != null) 
	        	logoutCallback.onOtherLoginActive();
	        
	        if (sessionCallback != null) sessionCallback.onLoggedOut();
		}
		catch (Exception e) {
			// The logout listener is still told when any earlier step throws.
			if (sessionCallback != null) sessionCallback.onLoggedOut();
		}
	}
    
    /**
     * Returns null when no access token is present.
     */
    public String getUserId2() {
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	return (accessToken != null ? accessToken.getUserId(): null);
    }
    
    public String getUserName() {
    	Profile profile = Profile.getCurrentProfile();
		return (profile != null ? profile.getName(): null);
    }

	public String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return (accessToken != null ? accessToken.getToken(): null);
	}

	/**
	 * Needs a current token that has not expired; a stored but expired token counts as logged out.
	 */
	public boolean isLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return (accessToken != null && !accessToken.isExpired());
	}

	/**
	 * Fetches only when logged in and both friend vectors exist and are empty.
	 * loginCallback.onSuccess fires even when not logged in.
	 */
	public void refreshFriends() {
    	
		try {
			boolean fetch = isLoggedIn();
			if (fetch) {
				if (activity != null && activity.appStorage != null && 
						activity.appStorage.getPrimaryItems() != null) {
					if(activity.appStorage.getPrimaryItems().size() == 0 &&
							activity.appStorage.getSecondaryItems() != null &&
							activity.appStorage.getSecondaryItems().size() == 0) fetchFriends();
				}
			}
			if (loginCallback!= null) loginCallback.onSuccess();
		}
		catch (Exception e) {
			MainActivity.logError(e);
		}
	}

    public void setLoginCallback(LoginCallback callback) {
		this.loginCallback = callback;
	}

	public void setResultCallback(ResultCallback callback) {
		resultCallback = callback;
	}
	
	public void setLogoutCallback(LogoutCallback callback) {
		this.sessionCallback = callback;
	}
	
	public void setPostLogoutCallback(PostLogoutCallback callback) {
		this.logoutCallback = callback;
	}
	
	public void setInviteCallback(InviteCallback callback) {
		this.inviteCallback = callback;
	}
	
	/**
	 * Told of login outcome, both on the login path and from the batch callback.
	 */
	public interface LoginCallback {
		public void onSuccess();
		public void onFailure();
	}
	
	/**
	 * Told of fetch or login outcome; on cancel or error it always gets onFailure.
	 */
	public interface ResultCallback {
		public void onSuccess();
		public void onFailure();
	}
	
	public interface LogoutCallback {
		public void onLoggedOut();
	}
	
    public interface PostLogoutCallback {
        public void onOtherLoginActive();
    }
    
	public interface InviteCallback {
		public void onFriendsFound();
	}

	/**
	 * Replaces the activity used by all later calls. A non-MainActivity context throws
	 * ClassCastException.
	 */
	public void setContext(Context aContext) {
    	activity = (MainActivity) aContext;
    }
}
