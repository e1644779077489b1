/*
 * Shows a screen where the user picks one of four dictionaries, and marks the current choice with
 * a single visible flag icon. setupViews sizes the header and the rows, and registers every row,
 * label and flag with onClick. onClick writes an index from 0 to 3 into the shared static
 * SettingsActivity.selectedDictionary, refreshes the flags through updateFlagVisibility and stores
 * a matching code through session. The back key and the header arrow both call goBack, which sends
 * "goPreviousScreen" to the interstitial manager. onSystemMessage handles that name by
 * unregistering the activity and finishing it.
 */
package com.garnera.dranenix;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import ads.InterstitialManager;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;

public class DictionarySelectionActivity extends MainActivity {

    /**
     * Set in onCreate; goBack sends the back request through this manager instead of finishing the
     * activity itself.
     */
    InterstitialManager navigator;

    /**
     * Flag icons of the four rows. They stay null until the setupViews runnable assigns them, and
     * updateFlagVisibility dereferences all four.
     */
    private ImageView usButton = null;
    private ImageView ukButton = null;
    private ImageView frButton = null;
    private ImageView itButton = null;

    /**
     * Starts true and is cleared only in onRestart, so init builds the views and reports the
     * screen id only before a restart.
     */
    private boolean initPending = true;

    /**
     * Setup the layout elements.
     */
    private void setupViews() {

        // Enforce final UI changes must by on UI thread.
        runOnUiThread (new Runnable() {
            public void run() {
                // The header height goes through scaleHeight and its right padding through
                // scaleWidth. The rows below split height and padding the same way.
                RelativeLayout rlnewheading = findViewById(R.id.rlnewheading);
                rlnewheading.getLayoutParams().height = scaleHeight(44);
                rlnewheading.setPadding(0, 0, scaleWidth(16), 0);

                // Create layout for body elements.
                RelativeLayout.LayoutParams rlBodyLayoutParams = new RelativeLayout.LayoutParams (
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // A fresh LayoutParams object replaces whatever ll_body had. Only match-parent
                // width, wrap-content height and this top margin remain, and positioning rules
                // from the layout file are not carried over.
                rlBodyLayoutParams.setMargins(0, scaleWidth (8), 0, 0);
                findViewById(R.id.ll_body).setLayoutParams(rlBodyLayoutParams);

                ImageView ivDranenix = findViewById(R.id.ivDranenix);
                ivDranenix.getLayoutParams().width = scaleWidth(136);
                ivDranenix.getLayoutParams().height = scaleWidth(28);

                LinearLayout llbackborder = findViewById(R.id.backborder);
                llbackborder.setPadding(scaleWidth(16), 0, 0, 0);
                // Width and height both use scaleWidth(44), so the back touch area stays square on
                // any screen. Both this border and the arrow inside it take clicks.
                llbackborder.getLayoutParams().height = scaleWidth(44);
                llbackborder.getLayoutParams().width = scaleWidth(44);
                llbackborder.setOnClickListener(DictionarySelectionActivity.this);

                ImageView ivBack = findViewById(R.id.ivBack);
                ivBack.getLayoutParams().width = scaleWidth(12);
                ivBack.getLayoutParams().height = scaleWidth(20);
                ivBack.setOnClickListener(DictionarySelectionActivity.this);

                // Each dictionary row, its label and its flag all use this activity as click
                // listener, so a tap anywhere on the row reaches the same onClick case. The uk, it
                // and fr rows repeat this pattern.
                RelativeLayout rlUsBody = findViewById(R.id.rl_us_body);
                rlUsBody.setOnClickListener(DictionarySelectionActivity.this);
                rlUsBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
                rlUsBody.getLayoutParams().height = scaleHeight(44);

                TextView txtUs = findViewById(R.id.txt_us);
                // COMPLEX_UNIT_PX counts the float as raw pixels, so the value from
                // scaleWidthFloat is applied with no further density scaling.
                txtUs.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
                txtUs.setTypeface(appStorage.getFonts().primary);
                txtUs.setOnClickListener(DictionarySelectionActivity.this);

                usButton = findViewById(R.id.iv_us_btn);
                // Both flag sides come from scaleWidth, which keeps the 15 by 12 proportion on
                // every screen.
                usButton.getLayoutParams().width = scaleWidth(15);
                usButton.getLayoutParams().height = scaleWidth(12);
                usButton.setOnClickListener(DictionarySelectionActivity.this);

                RelativeLayout rlUkBody = findViewById(R.id.rl_uk_body);
                rlUkBody.setOnClickListener(DictionarySelectionActivity.this);
                rlUkBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
                rlUkBody.getLayoutParams().height = scaleHeight(44);

                TextView txtUk = findViewById(R.id.txt_uk);
                txtUk.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
                txtUk.setTypeface(appStorage.getFonts().primary);
                txtUk.setOnClickListener(DictionarySelectionActivity.this);

                ukButton = findViewById(R.id.iv_uk_btn);
                ukButton.getLayoutParams().width = scaleWidth(15);
                ukButton.getLayoutParams().height = scaleWidth(12);
                ukButton.setOnClickListener(DictionarySelectionActivity.this);

                RelativeLayout rlItBody = findViewById(R.id.rl_it_body);
                rlItBody.setOnClickListener(DictionarySelectionActivity.this);
                rlItBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
                rlItBody.getLayoutParams().height = scaleHeight(44);

                TextView txtIt = findViewById(R.id.txt_it);
                txtIt.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
                txtIt.setTypeface(appStorage.getFonts().primary);
                txtIt.setOnClickListener(DictionarySelectionActivity.this);

                itButton = findViewById(R.id.iv_it_btn);
                itButton.getLayoutParams().width = scaleWidth(15);
                itButton.getLayoutParams().height = scaleWidth(12);
                itButton.setOnClickListener(DictionarySelectionActivity.this);

                RelativeLayout rlFrBody = findViewById(R.id.rl_fr_body);
                rlFrBody.setOnClickListener(DictionarySelectionActivity.this);
                rlFrBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
                rlFrBody.getLayoutParams().height = scaleHeight(44);

                TextView txtFr = findViewById(R.id.txt_fr);
                txtFr.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
                txtFr.setTypeface(appStorage.getFonts().primary);
                txtFr.setOnClickListener(DictionarySelectionActivity.this);

                frButton = findViewById(R.id.iv_fr_btn);
                frButton.getLayoutParams().width = scaleWidth(15);
                frButton.getLayoutParams().height = scaleWidth(12);
                frButton.setOnClickListener(DictionarySelectionActivity.this);

                // Called last, after all four flag fields are assigned, so the first display
                // already shows only the saved choice. This runnable is already on the UI thread,
                // so the nested runOnUiThread runs its action at once.
                updateFlagVisibility ();

            }
        });
    }

    /**
     * Update the current dictionary flag visibility.
     */
    private void updateFlagVisibility () {

        runOnUiThread (new Runnable() {
            public void run() {

                // Each known index makes exactly one flag visible: 0 us, 1 uk, 2 fr, 3 it. Any
                // other value matches no case, and the flags keep the visibility they already had,
                // such as the layout defaults on first display.
                switch (SettingsActivity.selectedDictionary) {

                    case 1 : {
                        usButton.setVisibility(View.GONE);
                        ukButton.setVisibility(View.VISIBLE);
                        frButton.setVisibility(View.GONE);
                        itButton.setVisibility(View.GONE);
                        break;
                    }

                    case 2 : {
                        usButton.setVisibility(View.GONE);
                        ukButton.setVisibility(View.GONE);
                        frButton.setVisibility(View.VISIBLE);
                        itButton.setVisibility(View.GONE);
                        break;
                    }

                    case 3 : {
                        usButton.setVisibility(View.GONE);
                        ukButton.setVisibility(View.GONE);
                        frButton.setVisibility(View.GONE);
                        itButton.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 0 : {
                        usButton.setVisibility(View.VISIBLE);
                        ukButton.setVisibility(View.GONE);
                        frButton.setVisibility(View.GONE);
                        itButton.setVisibility(View.GONE);
                        break;
                    }

                }
            }
        });
    }

    /**
     * Handle key presses; the back key returns to the previous screen.
     * @param key the key code
     * @param event the key event
     */
    @Override
    public void onGameKey (int key, KeyEvent event) {

        // If (physical) Back button pressed as on a standard android device.
        if (key == KeyEvent.KEYCODE_BACK) {
            // The physical back key takes the same path as the on-screen back arrow. Other key
            // codes are ignored.
            goBack();
        }
    }

    /**
     * User requested to go back to the previous activity.
     */
    public void goBack () {

        if (navigator != null) {
            navigator = InterstitialManager.getInstance(this);
        }

        // Ask the manager to go to the previous activity.
        if (navigator != null) {
            // The name passed here is the one onSystemMessage handles below, where the activity is
            // actually closed.
            navigator.showInterstitial("goPreviousScreen");
        }
    }

    /**
     * Process system messages.
     * @param message the message name
     */
    @Override
    public void onSystemMessage(String message) {

        switch (message) {

            case "goPreviousScreen": {

                // Unregisters under the simple class name, "DictionarySelectionActivity", before
                // the activity finishes.
                accountManager.removeActivityManager(this.getClass().getSimpleName());

                finish();
                // Called right after finish, so the closing screen slides out to the right while
                // the previous one slides in from the left.
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
            }

            // This screen ignores any other message.
            default : break;
        }
    }

    /**
     * Initialise the page.
     */
    @Override
    public void init () {

        if (initPending) {
            setupViews();

            // Reports the screen by the enum constant name of DICTIONARY_SCREEN, after the views
            // are set up.
            onAccountLinked(ScreenIds.DICTIONARY_SCREEN.name());
        }
    }

    /**
     * On click listener.
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {

        // The touch sound plays for every click, including views that fall through to the default
        // case.
        session.playSound(GameSettings.soundButtonTouch);

        switch (view.getId()) {

            case R.id.iv_us_btn:
            case R.id.txt_us:
            case R.id.rl_us_body: {

                // The index set here must match the case in updateFlagVisibility, and the
                // dictionary value below must stay paired with it.
                SettingsActivity.selectedDictionary = 0;
                updateFlagVisibility ();
                // The static index is set before the flags are refreshed because
                // updateFlagVisibility reads it. The dictionary code is stored last, under the
                // name of the LEXPRO_FLG_DICTIONARY constant.
                session.setDictionaryPreference (GameSettings.PreferenceKey.LEXPRO_FLG_DICTIONARY.name(), "twl");
                break;
            }

            case R.id.iv_uk_btn:
            case R.id.txt_uk:
            case R.id.rl_uk_body: {

                SettingsActivity.selectedDictionary= 1;
                updateFlagVisibility ();
                // For example, a tap on the uk label sets index 1, leaves only ukButton visible
                // and stores "sow".
                session.setDictionaryPreference (GameSettings.PreferenceKey.LEXPRO_FLG_DICTIONARY.name(), "sow");
                break;
            }

            case R.id.iv_fr_btn:
            case R.id.txt_fr:
            case R.id.rl_fr_body: {

                SettingsActivity.selectedDictionary = 2;
                updateFlagVisibility ();
                session.setDictionaryPreference (GameSettings.PreferenceKey.LEXPRO_FLG_DICTIONARY.name(), "fr");
                break;
            }

            case R.id.iv_it_btn:
            case R.id.txt_it:
            case R.id.rl_it_body: {

                SettingsActivity.selectedDictionary = 3;
                updateFlagVisibility ();
                session.setDictionaryPreference (GameSettings.PreferenceKey.LEXPRO_FLG_DICTIONARY.name(), "it");
                break;
            }

            // The square back border and the arrow inside it both lead to goBack, the same path as
            // the physical back key.
            case R.id.backborder:
            case R.id.ivBack :{

                // Return to previous screen.
                goBack();
                break;
            }

            default: break;

        }
    }

    /**
     * [Override] See parent method description.
     * @param savedInstanceState : If the activity is being re-initialized after previously being
     * shut down then this Bundle contains the data it most recently
     * supplied in onSaveInstanceState((Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupViews finds every view in this layout by id, so this content view must be set
        // before init builds the page.
        setContentView(R.layout.dictionaryselection);
        // Fetched once here with the activity as context; goBack uses this instance later.
        navigator = InterstitialManager.getInstance(this);
    }

    /**
     * [Override] See parent method description.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when a stopped activity comes back. Clearing the flag makes later init calls skip
        // setupViews and onAccountLinked, so the views and listeners from the first setup stay in
        // place.
        initPending = false;
    }

}
