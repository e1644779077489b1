/*
 * Word-lookup dialog: the user types a word, and Enter triggers search, which clears the previous
 * result and starts fetchMeaning on a background thread. That thread posts the word and the chosen
 * dictionary as JSON, collects each non-empty description, and hands off to showResult, which
 * builds the result views on the UI thread. The meanings vector is shared between these threads.
 * search swaps in a fresh vector for every query, which is how replies to an older query are
 * recognised and not displayed. Any edit to the field clears the shown meanings.
 */
package app.callback;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.codec2.GameSettings;
import app.model.ListTagHandler;
import app.network.HttpClient;

public class DictionaryDialog implements View.OnKeyListener {
    private RelativeLayout headingLayout = null;
    private RelativeLayout userNameLayout = null;
    private ImageView logoIcon = null;
    private LinearLayout meaningHolder = null;
    private LinearLayout descriptionHolder = null;
    private TextView titleView = null;
    private EditText wordField = null;
    LinearLayout adTab = null;
    private MainActivity activity = null;
    View rootView = null;
    private String lastWord = null;
    boolean valid = false;
    /**
     * Built by the worker thread for each request and set back to null once the request finishes
     * without an exception.
     */
    JSONObject requestParams = null;
    /**
     * Replaced rather than cleared by each search; volatile so the worker thread sees the latest
     * reference when it compares it with the one it captured.
     */
    private volatile Vector<String> meanings = new Vector<>();
    /**
     * Lets only one of the events an Enter press delivers start a search; see onKey.
     */
    private boolean enterArmed = true;
    int count = 0;

    public DictionaryDialog(MainActivity activity) {
        this.activity = activity;
        // Every view is looked up from this inflated layout before applyStyles runs, because
        // applyStyles dereferences all of them.
        rootView = View.inflate(this.activity, R.layout.dictionary_live_dialog, null);
        RelativeLayout activityRoot = rootView.findViewById(R.id.activityRoot);
        // set padding for root view
        activityRoot.setPadding(this.activity.scaleWidth(5), this.activity.scaleWidth(120), this.activity.scaleWidth(5), 0);
        headingLayout = rootView.findViewById(R.id.rlnewheading);
        logoIcon = rootView.findViewById(R.id.ivLogo_icon);
        userNameLayout = rootView.findViewById(R.id.llUserName);
        wordField = rootView.findViewById(R.id.edField);
        wordField.setOnKeyListener(this);
        wordField.addTextChangedListener(new SearchTextWatcher());
        titleView = rootView.findViewById(R.id.tvTitle);
        meaningHolder = rootView.findViewById(R.id.llMeaningHolder);
        descriptionHolder = rootView.findViewById(R.id.llDescription);
        adTab = rootView.findViewById(R.id.llGameBoardAdTab);
        applyStyles();
    }

    private void fetchMeaning(final String data) {
        // Captured before the thread starts: if a newer search replaces meanings meanwhile, this
        // request still fills its own vector but no longer shows a result.
        final Vector<String> target = meanings;
        Thread thread = new Thread(() -> {

            // show loading dialog
            activity.showLoadingDialog();

            try {
                requestParams = new JSONObject();
                requestParams.put("mobile", "y");
                requestParams.put("meaning", "y");
                requestParams.put("dic", activity.appStorage.getSettings().dictionary);
                requestParams.put("word", data);

                JSONObject result = null;
                byte rcount = 0;

                try {
                    // Retries only while the reply is null, at most three attempts, so a reply
                    // carrying an error code is not retried.
                    do { // read from URL
                        result = HttpClient.postJson(false, "https://dictionary.example/engine/dictionary_search_v1.php", requestParams);
                        rcount++;
                    } while (rcount < 3 && result == null);

                    if (result != null) {
                        String err = result.optString("err");
                        // err "0" means success, and the meanings are read from meaning[word], an
                        // array of objects with a description. err "1" raises no dialog and ends
                        // up shown as not valid. Any other code also plays the error sound and
                        // shows the network error dialog.
                        if (err.equalsIgnoreCase("0")) {
                            JSONObject options = result.optJSONObject("meaning");
                            if (options != null) {
                                JSONArray array = options.optJSONArray(data);
                                if (array != null && array.length() >= 1) {
                                    for (int index = 0; index < array.length(); index++) {
                                        String word = array.optJSONObject(index).optString("description");
                                        if (word.length() > 0) target.add(word);
                                    }
                                }
                            }
                        } else if (!err.equalsIgnoreCase("1")) {
                            activity.session.playSound(GameSettings.soundError);
                            activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.network_err_msg));
                        }
                        // A missing err arrives as "" from optString, so parseInt throws. The
                        // catch below logs it, and no result is shown beyond the error dialog
                        // already raised.
                        int errCode = Integer.parseInt(err);
                        // Reference comparison: only the reply to the latest search updates the
                        // dialog.
                        if (target == meanings) showResult(errCode == 0);
                    } else {
                        activity.session.playSound(GameSettings.soundError);
                        activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.network_err_msg));
                    }
                } catch (Exception e) {
                    MainActivity.logError(e);
                }
                // Also reached after the inner catch, so the loading dialog is dismissed whether
                // or not the lookup succeeded. The outer catch covers failures while building the
                // request.
                requestParams = null;
                activity.dismissLoadingDialogOnUi();
            } catch (Exception e) {
                activity.dismissLoadingDialogOnUi();
                // log error
                MainActivity.logError(e);
            }
        });
        thread.start();
    }

    private void applyStyles() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
        titleView.setTypeface(activity.appStorage.getFonts().primary);
        headingLayout.getLayoutParams().height = activity.scaleHeight(35);
        userNameLayout.setPadding(activity.scaleWidth(10), activity.scaleWidth(10), activity.scaleWidth(10), activity.scaleWidth(10));
        // set word field style
        wordField.setPadding(activity.scaleWidth(10), 0, 0, 0);
        wordField.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleHeight(14));
        wordField.setTypeface(activity.appStorage.getFonts().primary);
        wordField.setHint(activity.getString(R.string.type_word_here));
        // This second call replaces the primary typeface set above, so the field ends up with the
        // secondary font.
        wordField.setTypeface(activity.appStorage.getFonts().secondary);
        // set width and height
        logoIcon.getLayoutParams().width = activity.scaleWidth(80);
        logoIcon.getLayoutParams().height = activity.scaleWidth(26);
        // set padding
        meaningHolder.setPadding(activity.scaleWidth(16), activity.scaleWidth(16), activity.scaleWidth(16), activity.scaleWidth(16));
    }

    private void showResult(boolean valid) {
        // Posted to the UI thread because fetchMeaning calls this from its worker thread and it
        // changes views. Each meaning becomes one TextView, rendered as an HTML list item through
        // ListTagHandler.
        activity.runOnUiThread(new Thread() {
            @Override
            public void run() {
                DictionaryDialog.this.valid = valid;
                meaningHolder.setVisibility(View.VISIBLE);
                logoIcon.setVisibility(View.VISIBLE);
                if (valid)
                    logoIcon.setBackgroundResource(R.drawable.is_valid);
                else
                    logoIcon.setBackgroundResource(R.drawable.not_valid);
                // add meanings
                for (int index = 0; index < meanings.size(); index++) {
                    TextView view = new TextView(activity);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleHeight(12));
                    view.setTypeface(activity.appStorage.getFonts().secondary);
                    view.setTextColor(Color.parseColor("#6d6d72"));
                    view.setText(Html.fromHtml("<ul><li>" + meanings.get(index) + "</li></ul>", null, new ListTagHandler()));
                    descriptionHolder.addView(view);
                }
            }
        });
    }

    /**
     * Resets the dialog for reuse each time it is shown: clearing the field also fires the text
     * watcher, the verdict icon and old meanings are hidden, and the field gets focus and the
     * keyboard. A failure here is logged and the root view is still returned. The tag marks the
     * view as the dictionary dialog.
     */
    public View getView() {
        try {
            wordField.setText("");
            logoIcon.setVisibility(View.GONE);
            descriptionHolder.removeAllViews();
            wordField.requestFocus();
            activity.toggleKeyboard();
        } catch (Exception e) {
            MainActivity.logError(e);
        }
        rootView.setTag(GameSettings.DialogType.DICTIONARY.name());
        return rootView;
    }

    /**
     * The word is trimmed, and an empty word only clears the display without sending a request.
     * Any exception here is swallowed.
     */
    public void search() {
        try {
            meaningHolder.setVisibility(View.GONE);
            descriptionHolder.removeAllViews();
            // A new vector, not clear(), so a still-running older request sees that it is stale.
            meanings = new Vector<>();
            lastWord = wordField.getText().toString().trim();
            if (lastWord != null && lastWord.length() > 0) fetchMeaning(lastWord);
        } catch (Exception events) {
            // ignore
        }
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including the reset in getView, and hides the verdict icon and
            // the listed meanings.
            logoIcon.setVisibility(View.GONE);
            descriptionHolder.removeAllViews();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Android delivers both a down and an up event for each Enter press. The first starts a search
     * and disarms, and the second only re-arms, so each press searches once. Any other key also
     * re-arms. Returning false leaves the event to the field's own handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // check enter track
        if (enterArmed && keyCode == KeyEvent.KEYCODE_ENTER) {
            activity.session.playSound(GameSettings.soundButtonTouch);
            search();
            enterArmed = false;
        } else {
            enterArmed = true;
        }
        return false;
    }
}
