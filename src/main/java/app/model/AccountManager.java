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

    ActivitySyncManager getFriendList();

    boolean isConnected();

    boolean isLoggedIn();

    boolean isReady();

    void loginWithCallback(ResultListener.MergeCallback callback);

    void logout();

    void reset();

    void refresh();

    void fetchFriends(ResultListener.MergeCallback listener);

    void fetchProfile(ResultListener.MergeCallback callback);

    void hideProgress();

    void loadImages(String[] friendsPic, ProgressBar progressBar);

    void startLogin(Intent intent, ResultListener.MergeCallback callback);

    FacebookHelper getSession();

    void init(Context activity, ResultListener listener);

    /**
     * Exposed so list components can route the SDK's activity results back into its login flow.
     */
    CallbackManager getCallbackManager();

    void clearCache();

    void parseProfile(JSONObject jobj);

    ResultListener.MergeCallback getCallback();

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

    void setAccessToken(String token);

    void setLocale(String locale);

    void setListener(GoogleSignInResult listener);

    void requestPermissions(String[] permissions);

    public void setEmail(String email);
    public void setProfileUrl(String profileUrl);
    public void setStatus(String status);
    public void setUserId(String userId);
    public void setUserName(String userName);
    public void setToken(String token);
    public void setSessionKey(String sessionKey);
}
