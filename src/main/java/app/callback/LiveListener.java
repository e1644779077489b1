/*
 * Callback contract for a live game session. The hooks with empty bodies are optional overrides.
 * The abstract ones, for messages, board updates, results, closing, retry, readiness, cancel,
 * finish and navigation, must be implemented by every listener.
 */
package app.callback;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LiveListener {
    public void onStart() {};

    public void onStop() {};

    public void onPause() {};

    public void onDataReceived(final JSONObject data) {};

    public void onListReceived(final JSONArray data) {};

    public void onReset() {};

    public void onError(final String err) {};

    public void onHistory(JSONArray data) {};

    public void onRanking(JSONArray data) {};

    public abstract void onMessage(String msgString);

    public abstract void onBoard(JSONArray boardObj);

    public abstract void onClose();

    public abstract void onRetry();

    public abstract void onReady();

    public abstract void onResult(String reason, String player, boolean winner);

    public abstract void onCancel();

    public abstract void onFinish();

    public abstract void onNavigate(boolean showPaging, Class<?> storyIntent);
}
