/*
 * Builds a feedback screen with email and message inputs, checks them, and posts the message with
 * device details to a server on a background thread. createView must run before anything else
 * because it inflates the layout and assigns emailField and messageField, which loadSavedEmail and
 * submitFeedback read. A tap on Send, or a Done or Next action on the email field, runs
 * submitFeedback, which validates and then calls sendFeedbackAsync. A response whose "check" is
 * "success" stores the email in the preferences opened by the constructor and fires the close
 * listener. The Close button fires that listener directly.
 */
package com.garnera.playlive;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.Base64Codec;
import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import org.json.JSONObject;

import app.net.HttpClient;

public class FeedbackForm implements View.OnClickListener, TextView.OnEditorActionListener {

    public interface FeedbackCloseListener {
        void onClose();
    }

    /**
     * Used for inflating the layout, size scaling, fonts, hiding the keyboard, the loading dialog
     * and the device ID.
     */
    private MainActivity activity = null;
    /**
     * May be null; every call site checks it before calling onClose.
     */
    private FeedbackCloseListener closeListener;
    /**
     * Private preference file named after PLAY_LIVE_SETTINGS, opened in the constructor; it holds
     * the last email that was sent successfully.
     */
    SharedPreferences prefs;
    /**
     * Both stay null until createView assigns them, so methods that read them need createView to
     * have run.
     */
    EditText emailField = null, messageField = null;

    public FeedbackForm(MainActivity activity, FeedbackCloseListener closeListener) {
        this.activity = activity;
        this.closeListener = closeListener;
        prefs = activity.getSharedPreferences(GameSettings.PreferenceKey.PLAY_LIVE_SETTINGS.name(), Context.MODE_PRIVATE);
    }

    /**
     * Prefills the email field from preferences. The default is an empty string, so when no email
     * was saved the field is left as the layout set it.
     */
    private void loadSavedEmail() {
        if (prefs == null) {
            return;
        }
        String savedEmail = prefs.getString(GameSettings.PreferenceKey.PLAY_LIVE_EMAIL.name(), "");
        prefs.getString(GameSettings.PreferenceKey.PLAY_LIVE_MESSAGE.name(), "");

        if (savedEmail.length() > 0) {
            emailField.setText(savedEmail);
        }
    }

    public static boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Writes the email on a new thread with apply(). Any exception is swallowed, so a failed save
     * never affects the send that already succeeded.
     */
    private void saveEmail(final String email, String subject) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(GameSettings.PreferenceKey.PLAY_LIVE_EMAIL.name(), email);
                        editor.apply();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Both inputs are trimmed before checking. The email is checked first, so when both are bad
     * only the email error shows. Focus moves to the field that failed so the user can correct it
     * there.
     */
    private void submitFeedback() {
        try {
            String email = emailField.getText().toString().trim();
            String message = messageField.getText().toString().trim();
            if (!isValidEmail(email)) {
                messageField.clearFocus();
                emailField.requestFocus();
                emailField.setError("Please enter your email");
                return;
            } else if (message.length() == 0) {
                emailField.clearFocus();
                messageField.requestFocus();
                messageField.setError("Please enter your message");
                return;
            }
            // The keyboard is hidden only after both checks pass, just before the network send
            // starts.
            activity.hideKeyboard(messageField);
            sendFeedbackAsync(email, message);
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }

    /**
     * Returns the inflated feedback view with every size scaled through the activity's helpers,
     * click and editor listeners attached, and the saved email filled in.
     */
    public View createView() {
        View v = View.inflate(activity, R.layout.feedback_live, null);
        RelativeLayout mainLayout = (RelativeLayout) v.findViewById(R.id.rlMainLayout);
        mainLayout.setPadding(activity.scaleWidth(5), activity.scaleWidth(120), activity.scaleWidth(5), 0);

        RelativeLayout parent = (RelativeLayout) v.findViewById(R.id.rlnewheading);
        parent.getLayoutParams().height = activity.scaleHeight(35);


        TextView tvTitle = (TextView) v.findViewById(R.id.ivLexulous);
        tvTitle.setTypeface(activity.appStorage.getFonts().regular);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the scaled float is used as a raw pixel size.
        // The same applies to every setTextSize call below.
        tvTitle.setTextSize(0, activity.scaleWidthFloat(16));

        activity.appStorage.getFonts().reload();

        TextView tvEmail = (TextView) v.findViewById(R.id.tvEmail);
        TextView tvComments = (TextView) v.findViewById(R.id.tvComments);
        TextView tvSend = (TextView) v.findViewById(R.id.tvSend);
        TextView tvClose = (TextView) v.findViewById(R.id.tvClose);

        emailField = ((EditText) v.findViewById(R.id.etEmail));
        // Only the email field gets the editor listener, so the keyboard action on that field
        // submits the form.
        emailField.setOnEditorActionListener(this);
        messageField = ((EditText) v.findViewById(R.id.etComments));

        LinearLayout llClose = (LinearLayout) v.findViewById(R.id.llClose);
        LinearLayout llSend = (LinearLayout) v.findViewById(R.id.llSend);
        // The whole LinearLayout containers take the taps; onClick tells them apart by view id.
        llClose.setOnClickListener(this);
        llSend.setOnClickListener(this);

        tvEmail.setTextSize(0, activity.scaleWidthFloat(12));
        tvEmail.setTypeface(activity.appStorage.getFonts().regular);

        tvComments.setTextSize(0, activity.scaleWidthFloat(12));
        tvComments.setTypeface(activity.appStorage.getFonts().regular);

        tvClose.setTextSize(0, activity.scaleWidthFloat(12));
        tvClose.setTypeface(activity.appStorage.getFonts().regular);

        tvSend.setTextSize(0, activity.scaleWidthFloat(12));
        tvSend.setTypeface(activity.appStorage.getFonts().regular);

        emailField.setTextSize(0, activity.scaleWidthFloat(12));
        messageField.setTextSize(0, activity.scaleWidthFloat(12));

        llClose.getLayoutParams().width = activity.scaleWidth(50);
        llClose.getLayoutParams().height = activity.scaleWidth(30);

        llSend.getLayoutParams().width = activity.scaleWidth(50);
        llSend.getLayoutParams().height = activity.scaleWidth(30);

        // Must come after emailField is assigned above, because loadSavedEmail writes into it.
        loadSavedEmail();
        // The tag marks the view as the FEEDBACK dialog for code that inspects the view's tag.
        v.setTag(GameSettings.DialogType.FEEDBACK.name());
        return v;
    }


    /**
     * Runs on a new thread. subject carries the user's message text, and GUID, purchase flag and
     * device ID lines are appended to it before the whole body is Base64 encoded.
     */
    public void sendFeedbackAsync(final String email, final String subject) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.showLoadingDialog();
                    String details = "";
                    details += "\n GUID: " + GameSettings.guid;
                    details += "\n Ad purchase: " + (GameSettings.autoTilePlacement ? "ACTIVE" : "INACTIVE");
                    details += "\n Device ID: " + activity.getDeviceId();
                    // details already starts with a newline, so the body reads "text", a blank
                    // line, then " GUID: …".
                    String msg = Base64Codec.encodeString(subject + "\n" + details);

                    JSONObject json = new JSONObject();
                    json.put("action", LiveSocketClient.LiveCommand.FEEDBACK.getCommand());
                    json.put("channel", "wdsr");
                    json.put("useremail", email);
                    json.put("subject", "Dranenix Android Support Request");
                    json.put("msg", msg);

                    // Up to three attempts until a response arrives
                    byte nRetry = 0;
                    JSONObject jsonResponse = null;
                    // Only a null result, meaning no response, causes a retry. A response that
                    // reports failure ends the loop on the first try, and the user's input stays
                    // on screen.
                    while (nRetry < 3) {
                        jsonResponse = HttpClient.post(GameSettings.serverUrl("https://api.wordgames.example/api/feedback?"), json);
                        nRetry++;
                        if (jsonResponse != null) {
                            break;
                        }
                    }
                    // Only a case-insensitive "success" saves the email and closes the form; any
                    // other reply leaves the form open.
                    if (jsonResponse != null) {
                        String response = jsonResponse.optString("check");
                        if (response.equalsIgnoreCase("success")) {
                            saveEmail(email, subject);
                            if (closeListener != null) {
                                closeListener.onClose();
                            }
                        }
                    }
                    // The loading dialog is dismissed on both the normal path and the exception
                    // path.
                    activity.dismissLoadingDialogOnUi();
                } catch (Exception e) {
                    activity.dismissLoadingDialogOnUi();
                    MainActivity.logError(e);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llSend: {
                submitFeedback();
            }
            break;
            case R.id.llClose: {
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
            break;
        }
    }

    /**
     * Returns true for every action, so the keyboard event is always consumed, but only Done and
     * Next submit.
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            submitFeedback();
        }
        return true;
    }
}
