/*
 * Runs a word lookup dialog. The constructor inflates and styles the layout, and getView resets it
 * for display. Pressing Enter in the input calls submitSearch, which starts fetchMeaning on a
 * background thread. That thread posts the word and the current game's dictionary to a remote
 * search endpoint and collects each non-empty description into a vector. It then hands off to
 * showResult, which on the UI thread shows a valid or invalid icon and one bullet line per
 * meaning. Editing the text clears the shown result.
 */
package com.garnera.dranenix;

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

import com.dranenix.models.ListTagHandler;

import app.core.constants.AppConstants;
import app.core.network.ApiClient;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DictionaryActivity implements View.OnKeyListener {
    /**
     * Verdict of the latest rendered lookup, written by showResult on the UI thread.
     */
    boolean valid;
    private RelativeLayout headingLayout = null;
    private RelativeLayout userNameLayout = null;
    private ImageView logoIcon = null;
    private LinearLayout meaningHolder = null;
    private LinearLayout descriptionHolder = null;
    private TextView titleView = null;
    private EditText inputField = null;
    private MainActivity mainActivity = null;
    View dialogView = null;
    private String searchWord = null;
    /**
     * Request body of the lookup in flight; built inside the worker thread and set back to null
     * once that thread finishes.
     */
    JSONObject requestParams = null;
    /**
     * Replaced with a fresh vector by submitSearch for each search; volatile so a worker thread
     * reads the newest reference when it checks whether its results are still current.
     */
    private volatile Vector<String> descriptions = new Vector<String>();
    /**
     * Toggled by onKey so that one Enter press submits only once.
     */
    private boolean canSubmit = true;
    LinearLayout adTab;

    /**
     * Inflates the dialog once per instance and wires the key listener and text watcher before
     * styling; getView then reuses this same view.
     */
    public DictionaryActivity(MainActivity robolexActivity) {
        mainActivity = robolexActivity;
        dialogView = View.inflate(mainActivity, R.layout.dictionary_live_dialog, null);
        RelativeLayout container = (RelativeLayout) dialogView.findViewById(R.id.activityRoot);
        container.setPadding(mainActivity.scaleSize(5), mainActivity.scaleSize(120), mainActivity.scaleSize(5), 0);
        headingLayout = (RelativeLayout) dialogView.findViewById(R.id.rlnewheading);
        logoIcon = (ImageView) dialogView.findViewById(R.id.ivLogo_icon);
        userNameLayout = (RelativeLayout) dialogView.findViewById(R.id.llUserName);
        inputField = (EditText) dialogView.findViewById(R.id.edField);
        inputField.setOnKeyListener(this);
        inputField.addTextChangedListener(new WordTextWatcher());
        titleView = (TextView) dialogView.findViewById(R.id.tvTitle);
        meaningHolder = (LinearLayout) dialogView.findViewById(R.id.llMeaningHolder);
        descriptionHolder = (LinearLayout) dialogView.findViewById(R.id.llDescription);
        adTab = (LinearLayout) dialogView.findViewById(R.id.llGameBoardAdTab);
        styleViews();
    }

    /**
     * Runs the lookup off the UI thread. Meanings are appended to the descriptions vector current
     * at call time, which submitSearch replaces before every call, so results from an earlier word never mix in.
     */
    private void fetchMeaning(final String word) {
        // Captured before the thread starts; comparing it with the field later tells whether a
        // newer search has replaced the vector.
        final Vector<String> target = descriptions;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean status = false;
                mainActivity.showProgress();
                try {
                    requestParams = new JSONObject();
                    requestParams.put("mobile", "y");
                    requestParams.put("meaning", "y");
                    // The lookup uses the dictionary of the current game, so the same word can get
                    // different answers in different games.
                    requestParams.put("dic", mainActivity.gameData.getGame().dictionary);
                    requestParams.put("word", word);
                    JSONObject result = null;
                    int count = 0;
                    try {
                        // up to three attempts until a response arrives
                        do {
                            result = ApiClient.post(false, "https://api.wordgame.example/wordgame/engine/dictionary_search_v1.php", requestParams);
                            count++;
                        } while ((count < 3) && (result == null));
                        // A null result after three attempts takes the else branch: error sound
                        // and network alert, and no result is shown.
                        if (result != null) {
                            String error = result.optString("err");
                            if (error.equalsIgnoreCase("0")) {
                                JSONArray meanings;
                                // Meanings sit under an object keyed by the searched word itself.
                                // For example, {"err":"0","meaning":{"cat":[{"description":"a
                                // small pet"}]}} yields one description for cat.
                                if (result.optJSONObject("meaning") != null && (meanings = result.optJSONObject("meaning").optJSONArray(word)) != null && meanings.length() >= 1) {
                                    String meaning;
                                    JSONObject entry;
                                    for (int i = 0; i < meanings.length(); i++) {
                                        entry = meanings.optJSONObject(i);
                                        meaning = entry.optString("description");
                                        // Entries without description text are skipped, so the
                                        // vector can stay empty even when err is 0.
                                        if (meaning.length() > 0) target.add(meaning);
                                    }
                                }
                            } else if (!error.equalsIgnoreCase("1")) {
                                mainActivity.soundPlayer.play(AppConstants.ACTION_ERROR);
                                mainActivity.showAlert(R.string.d_oops, mainActivity.getResources().getString(R.string.network_err_msg));
                            }
                            // Only an err that parses to 0 counts as a valid word.
                            status = (Integer.parseInt(error) == 0);
                            if (target == descriptions) showResult(status);
                        } else {
                            mainActivity.soundPlayer.play(AppConstants.ACTION_ERROR);
                            mainActivity.showAlert(R.string.d_oops, mainActivity.getResources().getString(R.string.network_err_msg));
                        }
                    } catch (Exception e) {
                        MainActivity.logException(e);
                    }
                    // Progress is hidden on this path even when the inner catch logged an error;
                    // the outer catch covers failures while building the request.
                    requestParams = null;
                    mainActivity.hideProgress();
                } catch (Exception e) {
                    mainActivity.hideProgress();
                    MainActivity.logException(e);
                }
            }
        }).start();
    }

    private void styleViews() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleTextSize(16));
        titleView.setTypeface(mainActivity.gameData.getFonts().bold);
        headingLayout.getLayoutParams().height = mainActivity.scaleHeight(35);
        userNameLayout.setPadding(mainActivity.scaleSize(10), mainActivity.scaleSize(10), mainActivity.scaleSize(10), mainActivity.scaleSize(10));
        inputField.setPadding(mainActivity.scaleSize(10), 0, 0, 0);
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleHeight(14));
        inputField.setTypeface(mainActivity.gameData.getFonts().bold);
        inputField.setHint(mainActivity.getString(R.string.type_word_here));
        inputField.setTypeface(mainActivity.gameData.getFonts().regular);
        logoIcon.getLayoutParams().width = mainActivity.scaleSize(80);
        logoIcon.getLayoutParams().height = mainActivity.scaleSize(26);
        meaningHolder.setPadding(mainActivity.scaleSize(16), mainActivity.scaleSize(16), mainActivity.scaleSize(16), mainActivity.scaleSize(16));
    }

    /**
     * Must run on the UI thread because it adds views. It reads the current descriptions field,
     * which fetchMeaning has checked to be the vector it filled.
     */
    private void showResult(final boolean isValid) {
        mainActivity.runOnUiThread(new Thread() {
            public void run() {
                valid = isValid;
                meaningHolder.setVisibility(View.VISIBLE);
                logoIcon.setVisibility(View.VISIBLE);
                if (isValid) {
                    logoIcon.setBackgroundResource(R.drawable.is_valid);
                } else {
                    logoIcon.setBackgroundResource(R.drawable.not_valid);
                }
                // With an empty vector only the verdict icon appears.
                for (int i = 0; i < descriptions.size(); i++) {
                    TextView description = new TextView(mainActivity);
                    description.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleHeight(12));
                    description.setTypeface(mainActivity.gameData.getFonts().regular);
                    description.setTextColor(Color.parseColor("#6d6d72"));
                    // Each meaning is wrapped in list markup and parsed with ListTagHandler,
                    // giving one bulleted TextView per meaning.
                    description.setText(Html.fromHtml("<ul><li>" + descriptions.get(i) + "</li></ul>", null, new ListTagHandler()));
                    descriptionHolder.addView(description);
                }
            }
        });
    }

    /**
     * Resets the reused dialog so a previous word and its meanings are not shown again. A failure
     * during the reset is logged, and the view is still returned, tagged with the dictionary
     * screen name.
     */
    public View getView() {
        try {
            inputField.setText("");
            logoIcon.setVisibility(View.GONE);
            descriptionHolder.removeAllViews();
            inputField.requestFocus();
            mainActivity.showKeyboard();
        } catch (Exception e) {
            MainActivity.logException(e);
        }
        dialogView.setTag(AppConstants.Screen.DICTIONARY.name());
        return dialogView;
    }

    /**
     * Clears old output and swaps in a new vector before fetching, so a still-running older
     * request finds its vector replaced and does not render. Blank or whitespace-only input sends
     * no request, and exceptions here are swallowed.
     */
    public void submitSearch() {
        try {
            meaningHolder.setVisibility(View.GONE);
            descriptionHolder.removeAllViews();
            descriptions = new Vector<String>();
            searchWord = inputField.getText().toString().trim();
            if (searchWord != null && searchWord.length() > 0) {
                fetchMeaning(searchWord);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any non-Enter key event, or the second Enter event, re-arms canSubmit. Returning false
     * leaves the event to the EditText's own handling.
     */
    @Override
    public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
        // Enter fires twice (down and up); only the first one submits
        if (canSubmit && keyCode == KeyEvent.KEYCODE_ENTER) {
            mainActivity.soundPlayer.play(AppConstants.ACTION_TAP);
            submitSearch();
            canSubmit = false;
        } else {
            canSubmit = true;
        }
        return false;
    }

    private class WordTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Any edit hides the verdict icon and removes the listed meanings so they never sit beside
         * a different word.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            logoIcon.setVisibility(View.GONE);
            descriptionHolder.removeAllViews();
        }
    }
}
