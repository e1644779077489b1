/*
 * Declares the account operations the panels use: Facebook and Google sign-in, registering a user,
 * logging out and resetting, the ActivitySyncManager instances, and the profile fields. The
 * Facebook login and registration calls each take a ResultListener.MergeCallback. A callback can
 * also be parked with setPendingCallback and read back with getPendingCallback. Getters and
 * setters for the stored profile values fill the rest of the contract.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;

import org.json.JSONObject;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Account contract the panels call into. Login entry points report back through
 * ResultListener.MergeCallback. Profile fields are exposed as plain getter/setter pairs.
 */
public interface AccountManager {

    ActivitySyncManager getActivityManager();

    boolean isConnected();

    boolean hasAccountsConflict();

    boolean isGoogleSignedIn();

    void loginWithFacebook(ResultListener.MergeCallback callback);

    void logout();

    void reset();

    void clearActivityManagers();

    void setPendingCallback(ResultListener.MergeCallback callback);

    void registerUser(ResultListener.MergeCallback callback);

    void signOutGoogle();

    void updateProfile(String[] nameAndAvatar, ProgressBar progressBar);

    /**
     * Takes the raw sign-in Intent together with a callback, while onGoogleSignInResult takes an
     * already-built GoogleSignInResult and no callback.
     */
    void handleGoogleSignIn(Intent intent, ResultListener.MergeCallback callback);

    FacebookHelper getSession();

    void init(Context activity, ResultListener listener);

    /**
     * Exposed so list components can route the SDK's activity results back into its login flow.
     */
    CallbackManager getCallbackManager();

    void clearCache();

    void parseProfile(JSONObject jobj);

    ResultListener.MergeCallback getPendingCallback();

    String getAvatarId();

    String getGoogleUserId();

    String getGoogleUserName();

    boolean hasSkippedSignIn();

    void setSkippedSignIn(boolean skipped);

    String getUuid();

    String getAssociationMedium();

    String getLastName();

    String getGoogleToken();

    String getFirstName();

    void setAppId(String appId);

    String getGuid();

    void associateFacebook(String facebookId);

    void associateProvider(String provider);

    void onGoogleSignInResult(GoogleSignInResult result);

    void replacePremiumGuid(String[] premiumGuidAndJson);

    /**
     * These setters take no callback and return nothing, so they report no failure to the caller.
     */
    public void setEmail(String email);
    public void setProfileUrl(String profileUrl);
    public void keepActivityManager(String screenName);
    public void removeActivityManager(String screenName);
    public void setUserName(String userName);
    public void setToken(String token);
    public void setSessionKey(String sessionKey);
}
