/*
 * Callback contract for network and file work: results, error codes, progress and status updates,
 * JSON replies, lifecycle events and exceptions. MergeCallback reports a merge choice, or a
 * cancellation, as a MergeType.
 */
package app.model;

import android.widget.ProgressBar;

import org.json.JSONObject;

public interface ResultListener {
	enum MergeType {
		NONE,
		GLOBAL_ID,
		ASSOCIATION,
		MERGE
	}
	  
	void onResult(String url, String filePath, String error);
	void onErrorCode(int errCode, String errMsg);
	void onUpdate(String url, String filePath, String status);
	void onNotify(String url, String filePath, String status);
	void onReset();
	void onJsonResponse(JSONObject json);
	void hideProgress(ProgressBar progress2);
	void showProgress(ProgressBar progress2);
	void onRetry();
	void onPause2();
	void onResume2();
	void onStart2();
	void onFinish2();
	void onEmpty();
	void onClose2();
	void onException(Exception e);

	interface MergeCallback {
		void onMergeChoice(boolean cancel, MergeType mergeWith);
	}

}
