/*
 * Shows the splash screen and then decides which screen comes next. init runs its setup only on
 * its first call. That setup sizes the layout and, when PushRegistrar reports no support, syncs
 * the notification state held in the session and database. It then logs an analytics event, fills
 * GameSettings.uuid and guid from accountManager, and either opens the games list or reveals the
 * sign-in button and skip link. Every exit starts the next activity with CLEAR_TOP, NEW_TASK and
 * NO_ANIMATION and then calls finish, and cleanupBeforeExit closes the database and drops the view
 * references.
 */
package com.garnera.dranenix;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.data.ServiceDatabaseHelper;
import app.model.NetworkChecker;
import app.model.PushRegistrar;
import app.model.ResultListener;

@SuppressLint("InlinedApi")
public class SplashActivity extends MainActivity {
    private ImageView splashImage = null, loadingImage = null;
    private LinearLayout splashContainer = null;
    public InterstitialManager interstitialManager = null;
    private TextView skipText = null;
    private Button signInButton = null;
    /**
     * Set to false at the end of every init call, so later calls only reload the session.
     */
    private boolean firstRun = true;
    private PushRegistrar startupChecker = null;
    private NetworkChecker sessionStore = null;
    /**
     * The cursor and values are cleared after each use, while the database helper stays in the
     * field so cleanupBeforeExit can close it.
     */
    private ContentValues moveCountValues = null;
    private Cursor moveCountCursor = null;
    private ServiceDatabaseHelper database = null;

    private void applySplashLayout() {
        // The Thread object is used only as a Runnable for runOnUiThread and is never started, so
        // the view changes always run on the UI thread.
        runOnUiThread(new Thread() {
            public void run() {
                splashContainer.setPadding(0, 0, 0, scaleHeight(5));
                loadingImage.setPadding(0, 0, 0, scaleHeight(12));
                splashImage.getLayoutParams().width = scaleWidth(120);
                // Height is scaled by screen width, like the width, so the image keeps its 120 by
                // 25 proportions on every screen.
                splashImage.getLayoutParams().height = scaleWidth(25);
                // Fresh wrap-content params replace the button's own, so only the top and bottom
                // margins set here apply.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, scaleWidth(7), 0, scaleWidth(2));
                signInButton.setLayoutParams(params);
                signInButton.setPadding(scaleWidth(20), scaleWidth(10), scaleWidth(20), scaleWidth(10));
                signInButton.setTypeface(appStorage.getFonts().primaryFont);
                signInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
                skipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
                skipText.setTypeface(appStorage.getFonts().secondaryFont);
                // underline only
                skipText.setPaintFlags(8);
                skipText.setPadding(scaleWidth(10), scaleWidth(5), scaleWidth(10), scaleWidth(5));
            }
        });
    }

    // Clears the stored move count and its pending notification.
    @SuppressLint("NewApi")
    private void resetMoveCountNotification() {
        // A new helper is opened on each call, and the field holds it for cleanupBeforeExit to
        // close.
        database = new ServiceDatabaseHelper(this, true);
        moveCountCursor = database.query("SELECT * FROM move_count_info where id=1");
        if (moveCountCursor != null) {
            // Reading lastcount relies on the row with id 1 being present.
            moveCountCursor.moveToFirst();
            // Only a positive count is written back as 0 and has its notification cancelled, so a
            // count of 0 causes no database write.
            if (moveCountCursor.getInt(moveCountCursor.getColumnIndex("lastcount")) > 0) {
                moveCountValues = new ContentValues();
                moveCountValues.put("lastcount", "0");
                database.update("move_count_info", moveCountValues, "id=1");
                moveCountValues = null;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getString(R.string.NOTIFICATION_TICKER), 0);
            }
            moveCountCursor.close();
            moveCountCursor = null;
        }
    }

    private void openGameListScreen() {
        // Posted to the UI thread because it is reached from the registerUser callback as well as
        // from click handlers and init.
        runOnUiThread(new Thread() {
            public void run() {
                try {
                    // Removes this screen from accountManager before leaving, as each exit path in
                    // this class does.
                    accountManager.removeActivityManager(SplashActivity.class.getSimpleName());
                    GameSettings.gamesListClass = GamesListActivity.class;
                    launchIntent = new Intent(SplashActivity.this, GameSettings.gamesListClass);
                    launchIntent.putExtra("direction", "splashtogamelist");
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(launchIntent);
                    overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                    // Finishing right after the launch keeps the splash from being returned to
                    // with back.
                    finish();
                } catch (Exception e) {
                    logError(e);
                }
            }
        });
    }

    /**
     * Same launch sequence as openGameListScreen, but it opens ProfileEditorActivity with
     * from_splash set to true. It runs directly because its only caller is a click handler, which
     * is already on the UI thread.
     */
    private void openProfileEditor() {
        try {
            accountManager.removeActivityManager(getClass().getSimpleName());
            launchIntent = new Intent(this, ProfileEditorActivity.class);
            launchIntent.putExtra("from_splash", true);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(launchIntent);
            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
            finish();
        } catch (Exception e) {
            logError(e);
        }
    }

    // Resets the notify state when the notify service is not running.
    private void checkNotifyServiceRunning() {
        // Runs on a background thread. Finding NotifyService by class name sets
        // GameSettings.swapAllowed, and if the flag is still false afterwards the session notify
        // state is set to 0. This method only ever sets the flag, so a true value left from
        // elsewhere also skips the reset.
        new Thread() {
            public void run() {
                try {
                    // Integer.MAX_VALUE is passed so the list of running services is not capped.
                    for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                        if ("com.garnera.dranenix.NotifyService".equals(service.service.getClassName())) {
                            GameSettings.swapAllowed = true;
                            break;
                        }
                    }
                    if (!GameSettings.swapAllowed) {
                        session.setNotifyState(0);
                    }
                } catch (Exception e) {
                    logError(e);
                }
            }
        }.start();
    }

    @Override
    public void onGameKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitIfAllowed();
        }
    }

    public void exitIfAllowed() {
        // Back leaves the splash only while accountManager reports a connection; otherwise the key
        // is ignored.
        if (accountManager.isConnected()) {
            accountManager.removeActivityManager(getClass().getSimpleName());
            finish();
        }
    }

    @Override
    public void onDictionaryReady() {
        // Sets the sync target to STC_ROBOT_MAIN and opens GameBoardActivity through
        // GameSettings.gameChatClass, using the same flags and finish as the other exits.
        runOnUiThread(new Thread() {
            public void run() {
                appStorage.setSyncTarget(GameSettings.SyncTarget.STC_ROBOT_MAIN);
                GameSettings.gameChatClass = GameBoardActivity.class;
                launchIntent = new Intent(SplashActivity.this, GameSettings.gameChatClass);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(launchIntent);
                overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                finish();
            }
        });
    }

    @Override
    public void cleanupBeforeExit() {
        // Of these fields, only the database needs closing; the rest are just set to null.
        splashContainer = null;
        splashImage = null;
        sessionStore = null;
        startupChecker = null;
        if (database != null) {
            database.closeDatabase();
            database = null;
        }
        moveCountCursor = null;
        moveCountValues = null;
        signInButton = null;
        skipText = null;
    }

    @Override
    public void init() {
        // Runs on every call, unlike the first-run block below.
        session.reload();
        if (firstRun) {
            applySplashLayout();
            startupChecker = new PushRegistrar(this);
            // Notification state is synced only when PushRegistrar reports no support. For
            // example, a notify start time of 0 with a move count of 0 sets the notify state to 1
            // and enables the service. A move count of 3 instead zeroes the stored count and
            // checks whether the service is running. A nonzero start time with a count of 0 does
            // nothing.
            if (!startupChecker.isSupported()) {
                if (session.getNotifyStartTime() == 0 && session.getMoveCount() <= 0) {
                    session.setNotifyState(1);
                    toggleNotifyService(true);
                } else if (session.getMoveCount() > 0) {
                    resetMoveCountNotification();
                    checkNotifyServiceRunning();
                }
            }
            logFirebaseEvent(AnalyticsSection.SPLASH_SECTION.name(), AnalyticsEvent.SPLASH_SCREEN.name());
            // uuid and guid are fetched only when GameSettings does not already hold them, so
            // earlier values are kept.
            if (GameSettings.uuid == null) {
                GameSettings.uuid = accountManager.getUuid();
            }
            if (GameSettings.guid == null) {
                GameSettings.guid = accountManager.getGuid();
            }
            // Registration happens only when the device is connected and neither id is known;
            // offline, or with either id present, the games list opens at once.
            if (accountManager.isConnected()) {
                if (GameSettings.uuid == null && GameSettings.guid == null) {
                    accountManager.registerUser(new ResultListener.MergeCallback() {
                        @Override
                        public void onMergeChoice(boolean usedime, ResultListener.MergeType type) {
                            // After registration, the games list opens if the user is signed in
                            // with Google, logged into the session, or skipped sign-in earlier.
                            // Otherwise the sign-in controls are shown and navigation waits for a
                            // click.
                            if (accountManager.isGoogleSignedIn() || accountManager.getSession().isLoggedIn()
                                    || accountManager.hasSkippedSignIn()) {
                                openGameListScreen();
                            } else {
                                signInButton.setVisibility(View.VISIBLE);
                                skipText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    openGameListScreen();
                }
            } else {
                openGameListScreen();
            }
            onAccountLinked(ScreenIds.SPLASH_SCREEN.name());
        }
        firstRun = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps a single interstitial manager per activity, built with the server
        // address taken from GameSettings.
        if (interstitialManager == null) {
            interstitialManager = InterstitialManager.getInstanceWithUrl(this, GameSettings.serverUrl("https://www.publisher.example/index.php"));
        }
        setContentView(R.layout.splash);
        splashImage = (ImageView) findViewById(R.id.ivSplashImage);
        loadingImage = (ImageView) findViewById(R.id.ivSplashLoading);
        splashContainer = (LinearLayout) findViewById(R.id.ivllSplashContainer);
        signInButton = (Button) findViewById(R.id.btn_SignIn);
        skipText = (TextView) findViewById(R.id.tv_Skip);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in proceeds only while accountManager reports a connection; otherwise the
                // tap does nothing.
                if (accountManager.isConnected()) {
                    openProfileEditor();
                    logFirebaseEvent(AnalyticsSection.SPLASH_SECTION.name(), AnalyticsEvent.SIGN_IN.name());
                }
            }
        });
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording the skip makes the hasSkippedSignIn check in init's registration
                // callback pass on a later run.
                accountManager.setSkippedSignIn(true);
                openGameListScreen();
                logFirebaseEvent(AnalyticsSection.SPLASH_SECTION.name(), AnalyticsEvent.SKIP.name());
            }
        });
    }
}
