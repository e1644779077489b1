/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(org.json.JSONArray objects, GraphResponse response);
    }

    private final Callback callback;
    private final GraphJSONArrayCallback arrayCallback;

    private GraphRequest(Callback callback, GraphJSONArrayCallback arrayCallback) {
        this.callback = callback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback) {
        return new GraphRequest(callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(null, callback);
    }

    public void setParameters(Bundle parameters) { }

    /** Completes with an empty answer. */
    void complete() {
        if (callback != null) callback.onCompleted(new GraphResponse());
        if (arrayCallback != null) arrayCallback.onCompleted(null, new GraphResponse());
    }
}
