/*
 * Runs the friend screen. onCreate looks up the views and wires click handlers. init then runs
 * once while initPending is true: it sizes everything through layoutViews, chooses between the
 * friend list and the Facebook login section, installs the opponent id formatting listeners and
 * attaches the banner ad. onClick handles going back, starting a Facebook login, starting a game
 * from a 14-character id, or opening the game request dialog. onDictionaryReady opens the game
 * board with request code 10005, and onActivityResult finishes this screen when that request
 * returns while connected. cleanupBeforeExit cancels the image loader, drops view references and
 * deletes cached pictures of other Facebook users.
 */
package com.garnera.dranenix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dranenix.part.CustomEditText;

import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ads.BannerManager;
import ads.InterstitialManager;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.model.NetworkChecker;
import app.model.PictureEntry;
import app.model.ProfileImageLoader;
import app.model.ResultListener;
import app.ui.FriendsManager;

/**
 * FriendActivity.java - Friend screen.
 * <p>
 * Shows the Facebook friend list when connected, otherwise a Facebook login
 * section, plus a field for starting a game with an opponent id.
 */
public class FriendActivity extends MainActivity {

    /** Router for interstitial ads on back navigation. */
    InterstitialManager screenRouter;

    private LinearLayout fbFriendListLayout = null;  // list layout for facebook friends
    /**
     * Guards init so its one-time setup runs only while true. onRestart sets it to false, so an
     * activity brought back from the stopped state does not lay out views or add listeners a
     * second time.
     */
    private boolean initPending = true;
    private RelativeLayout headingLayout = null;     // heading layout
    private RelativeLayout mainBodyLayout = null;    // layout below heading
    private RelativeLayout inviteTagLayout = null;
    private RelativeLayout listHolder = null;
    private ImageView dranenixImage = null;
    private ImageView backImage = null;
    private TextView fbFriendPlaceholder = null;
    /**
     * Picture loader that cleanupBeforeExit cancels and clears; null means there is nothing to
     * cancel.
     */
    private ProfileImageLoader loadTask = null;
    /**
     * Read from the "isEmailFrdList" intent extra in onCreate. When true, the invite bar is hidden
     * and updateFriendSection builds FriendsManager with mode 1 instead of 2.
     */
    private boolean isEmailFrdList = false;
    private LinearLayout firstLozengeBar = null;   // start game button
    private TextView sendButtonLabel = null;
    private LinearLayout globalGameLayout = null;
    private LinearLayout bannerAdLayout = null;
    private LinearLayout bannerHolder = null;
    private LinearLayout bannerPadding = null;
    private LinearLayout fBLoginQuest = null;
    private LinearLayout fBLoginButton = null;
    private CustomEditText opponentGuidInput = null;
    private TextView lozengeLabel = null;
    private TextView textFbDirectionBold = null;
    private TextView textFacebookLoginBtn = null;
    private TextView lozengeSubtitle = null;
    private TextView textFbDirection = null;
    private ImageView fBLoginIcon = null;

    /**
     * Created by updateFriendSection only when the Facebook session is logged in;
     * cleanupBeforeExit clears its lists and drops it.
     */
    private FriendsManager    friendsRenderer    = null;
    /**
     * Emptied and set to null in cleanupBeforeExit; the null check there keeps a second cleanup
     * call from failing.
     */
    private Vector<View>      views              = new Vector<View>();
    private int               counter            = 0;
    /**
     * Set by setupBannerAd only when GameSettings.autoTilePlacement is false; cleanupBeforeExit
     * drops the reference.
     */
    private BannerManager     bannerAdController = null;


    /** Prompt Facebook login and refresh the UI. */
    private void startFacebookLogin() {
        // Connectivity is checked first; when offline, no login is attempted and an error dialog
        // is shown instead.
        NetworkChecker ap = new NetworkChecker();
        if( ap.isOnline( this ) ) {
            // The merge callback refreshes the friend section, so after login the login panel is
            // swapped for the friend list. The keepLocal and mergeType arguments are ignored here.
            accountManager.loginWithFacebook(new ResultListener.MergeCallback() {
                @Override
                public void onMergeChoice(boolean keepLocal, ResultListener.MergeType mergeType) {
                    updateFriendSection();
                }
            });
        } else {
            showErrorDialog( R.string.d_oops, getString( R.string.network_err_msg ) );
        }
    }

    /**
     * Apply responsive layout adjustments: header, invite bar, global game
     * section and FB login section.
     */
    private void layoutViews() {
        // Every size goes through scaleWidth or scaleHeight, so design values such as the 44-unit
        // header follow the screen size detected in onCreate. The work is posted to the UI thread
        // because it changes views.
        Runnable applySizes = new Thread() {

            @Override
            public void run() {
                headingLayout.getLayoutParams().height = scaleHeight( 44 );

                dranenixImage.getLayoutParams().width = scaleWidth( 136 );
                dranenixImage.getLayoutParams().height = scaleWidth(28);

                /* Main body fills remaining space, pinned below the global game section */
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
                // The BELOW rule pins the main body under ll_globalGame, keeping the opponent id
                // section above the friend list and login panel.
                layoutParams.addRule( RelativeLayout.BELOW, R.id.ll_globalGame );
                mainBodyLayout.setLayoutParams(layoutParams);

                /* Back arrow: 44x44 touch target, 16 left inset */
                LinearLayout bCont = (LinearLayout) findViewById(R.id.backborder);
                // The back border is found here rather than in onCreate, and its click listener is
                // set here too. Taps on the border therefore only go back after init has laid out
                // the views.
                bCont.setPadding(scaleWidth(16), 0, 0, 0);
                bCont.getLayoutParams().height = scaleWidth( 44 );
                bCont.getLayoutParams().width = scaleWidth( 44 );
                bCont.setOnClickListener(FriendActivity.this);

                backImage.getLayoutParams().width = scaleWidth( 12 );
                backImage.getLayoutParams().height = scaleWidth( 20 );

                // Made visible here; updateFriendSection, called right after in init, hides it
                // again when the Facebook session is not logged in.
                fbFriendListLayout.setVisibility(View.VISIBLE);

                /* Invite bar sits above the banner ad */
                RelativeLayout.LayoutParams inviteParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, scaleHeight(25));
                // The ABOVE rule keeps the 25-unit invite bar directly above the banner area.
                inviteParams.addRule(RelativeLayout.ABOVE, R.id.ll_BannerAd);
                inviteTagLayout.setLayoutParams(inviteParams);
                inviteTagLayout.setPadding(scaleWidth(5), 0, scaleWidth(5), 0);

                fbFriendPlaceholder.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                fbFriendPlaceholder.setTypeface(appStorage.getFonts().regular);
                // The invitation text depends on whether anything is stored: a combined count of
                // friends and secondary items of at least one picks the "not miss fun" string, and
                // zero picks the "have fun together" string.
                if( appStorage.getFriends().size()+appStorage.getSecondaryItems().size()>0 ) {
                    fbFriendPlaceholder .setText( getString( R.string.invite_friends_not_miss_fun ) );
                } else {
                    fbFriendPlaceholder .setText( getString( R.string.invite_friends_have_fun_together ) );
                }

                globalGameLayout.setPadding(scaleWidth(10), scaleWidth(15), scaleWidth(10), scaleWidth(17));

                lozengeLabel        .setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
                lozengeLabel        .setTypeface(appStorage.getFonts().regular);
                lozengeLabel        .setText(getString(R.string.start_global_game_header));
                lozengeSubtitle     .setPadding(0, scaleWidth(2), 0, 0);
                lozengeSubtitle     .setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                lozengeSubtitle     .setTypeface(appStorage.getFonts().bold);
                lozengeSubtitle     .setText(getString(R.string.start_global_game_sub_header));
                sendButtonLabel     .setTypeface(appStorage.getFonts().regular);
                sendButtonLabel     .setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));

                /* Opponent id field */
                ViewGroup.MarginLayoutParams mp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mp.setMargins(0, scaleWidth(12), 0, scaleWidth(15));
                // New layout params make the id field full width with 12 units above and 15 below.
                // The red color marks an incomplete id until the text watcher turns it green at 14
                // characters.
                opponentGuidInput.setLayoutParams(mp);
                opponentGuidInput.setTypeface(appStorage.getFonts().regular);
                opponentGuidInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(30));
                opponentGuidInput.setTextColor(getResources().getColor(R.color.red_text_col));
                opponentGuidInput.setLetterSpacing(0.1f);

                firstLozengeBar.getLayoutParams().width = scaleWidth(110);
                firstLozengeBar.setPadding(scaleWidth(10), scaleWidth(15), scaleWidth(10), scaleWidth(15));

                fBLoginQuest.setPadding(0, scaleWidth(15), 0, 0);

                /* "Login with Facebook" button and its contents */
                ViewGroup.MarginLayoutParams bp = new LinearLayout.LayoutParams(
                        scaleWidth(110), LinearLayout.LayoutParams.WRAP_CONTENT);
                // The login button is fixed at 110 scaled units wide, the same width given to the
                // start game bar.
                bp.setMargins(scaleWidth(10), scaleWidth(17), scaleWidth(10), scaleWidth(17));
                fBLoginButton.setLayoutParams(bp);
                fBLoginButton.setPadding(scaleWidth(8), scaleWidth(8), scaleWidth(8), scaleWidth(8));

                fBLoginIcon.getLayoutParams().width = scaleWidth(25);
                fBLoginIcon.getLayoutParams().height = scaleWidth(25);

                textFacebookLoginBtn.setTypeface(appStorage.getFonts().regular);
                textFacebookLoginBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
                textFacebookLoginBtn.setPadding(scaleWidth(10), 0, 0, 0);
                textFbDirectionBold  .setTypeface(appStorage.getFonts().regular);
                textFbDirectionBold  .setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
                textFbDirectionBold  .setText(getString(R.string.fb_login_header));
                textFbDirectionBold  .setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
                textFbDirection  .setTypeface(appStorage.getFonts().bold);
                textFbDirection  .setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
                textFbDirection  .setText(getString(R.string.fb_login_sub_header));
                textFbDirection  .setPadding(scaleWidth(10), scaleWidth(2), scaleWidth(10), 0);
            }
        };

        runOnUiThread( applySizes );
    }

    /** Clear view references during cleanup to aid garbage collection. */
    private void clearViews() {
        // Only these six references are cleared; the other view fields keep their views.
        fbFriendListLayout = null;
        headingLayout    = null;
        mainBodyLayout   = null;
        dranenixImage   = null;
        backImage        = null;
        inviteTagLayout  = null;
    }

    /** Create the banner ad holder and attach the banner ad into the bottom banner container. */
    private void setupBannerAd() {
        // The whole banner is skipped when GameSettings.autoTilePlacement is true, which leaves
        // bannerAdController null.
        if( !GameSettings.autoTilePlacement ) {
            // bannerPadding is the inner container the ad is attached to. bannerHolder wraps it
            // with the icon_border background and is added to ll_BannerAd only when that layout
            // was found.
            bannerPadding = new LinearLayout( this );
            LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            bannerHolder = new LinearLayout( this );
            bannerHolder.setLayoutParams( box );
            bannerHolder.setOrientation( LinearLayout.VERTICAL );
            bannerHolder.setBackground( ContextCompat.getDrawable( this, R.drawable.icon_border ) );
            bannerHolder.addView( bannerPadding );
            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            if( bannerAdLayout != null ) {
                bannerAdLayout.addView( bannerHolder, adParams );
            }
            if( !GameSettings.autoTilePlacement ) {
                // The holder is made visible only when hasMinSdk returns true; the ad is attached
                // to bannerPadding either way.
                if( hasMinSdk() ) { bannerHolder.setVisibility( View.VISIBLE ); }
                bannerAdController = BannerManager.getInstance( this );
                bannerAdController.attachTo( bannerPadding, null );
            }
        }
    }

    /** Show the friend list when Facebook is connected, otherwise the Facebook login section. */
    private void updateFriendSection() {
        // The choice rests on the session's logged-in state at call time. init calls this once,
        // and the Facebook login callback calls it again after a login.
        if( accountManager.getSession().isLoggedIn() ) {
            // Visibility changes are posted to the UI thread, while the FriendsManager below is
            // built on whichever thread called this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fBLoginQuest.setVisibility(View.GONE);
                    fbFriendListLayout.setVisibility(View.VISIBLE);
                    inviteTagLayout.setVisibility(View.VISIBLE);
                }
            });
            // Each logged-in call builds a new FriendsManager on listHolder, replacing any earlier
            // one. The mode is 1 for the email friend list and 2 otherwise, and the ready callback
            // does nothing.
            friendsRenderer = new FriendsManager(this, listHolder, isEmailFrdList ? 1 : 2, accountManager.getCallbackManager());
            friendsRenderer.setElementAdapter(new FriendsManager.FriendsListener() {
                @Override
                public void onFriendsReady() {
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Logged out: the list and invite bar are hidden and only the Facebook login
                    // section shows.
                    fbFriendListLayout.setVisibility(View.GONE);
                    inviteTagLayout.setVisibility(View.GONE);
                    fBLoginQuest.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /** Handle hardware back key: navigate to previous screen on KEYCODE_BACK. */
    @Override
    public void onGameKey( int keyCode, KeyEvent event ) {

        // Keys other than BACK are ignored here.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {

            goBack();

        }
    }

    /** Open the game board screen. */
    @Override
    public void onDictionaryReady() {
        Runnable createAndShowScreen = new Thread() {
            @SuppressLint("NewApi") @Override
            public void run() {
                // The board class is stored in GameSettings.gameChatClass before the intent is
                // built from it.
                GameSettings.gameChatClass = GameBoardActivity.class;
                launchIntent = new Intent( FriendActivity.this, GameSettings.gameChatClass );
                // REORDER_TO_FRONT brings an existing game board activity forward instead of
                // stacking a new one. Request code 10005 is what onActivityResult matches to
                // finish this screen once the board returns.
                launchIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                startActivityForResult( launchIntent, 10005 );
                overridePendingTransition( R.anim.slideinfromright, R.anim.slideouttoleft );
            }
        };

        runOnUiThread( createAndShowScreen );
    }

    /** Leave this screen when "goPreviousScreen" arrives. */
    @Override
    public void onSystemMessage(String event) {
        // Any event string other than "goPreviousScreen" is ignored.
        switch (event) {
            case "goPreviousScreen":
                // Unregisters this screen under its simple class name before finishing, then plays
                // the slide-back animation.
                accountManager.removeActivityManager(this.getClass().getSimpleName());
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
        }
    }

    /** Override this to clean up and release any objects before exit.  Called from UIThread */
    @Override
    public void cleanupBeforeExit() {

        if( loadTask != null ){
            // cancel(true) asks the loader to stop even while it is running; the reference is then
            // dropped.
            loadTask.cancel( true );
            loadTask = null;
        }

        if( views != null ) {
            views.removeAllElements();
            views = null;
        }

        clearViews();

        if( bannerAdController != null ) {
            bannerAdController = null;
        }

        // Pictures of other Facebook users are removed from the shared item map and their files
        // deleted. Entries of any other session type stay.
        if( appStorage.getItemMap() != null && appStorage.getItemMap().size() > 0 ) {
            // Keys are collected first and removed after the loop, so the map is not changed while
            // its entry set is being iterated.
            Vector<String> keyList = new Vector<String>();
            Set<Map.Entry<String,PictureEntry>> set = appStorage.getItemMap().entrySet();

            for( Map.Entry<String,PictureEntry> en : set ) {
                PictureEntry ent = en.getValue();
                if( ent != null && ent.getSessionType() == GameSettings.FacebookDataType.FB_OTHERS ) {
                    keyList.add( en.getKey() );
                    ent.deleteFile();
                }
            }

            /* Remove un-used entries */
            for( int i=0; i<keyList.size(); i++ ) {
                appStorage.getItemMap().remove(keyList.get( i ) );
            }

            keyList.clear();
        }

        // The friend lists are cleared last, after the cached pictures are gone.
        if( friendsRenderer != null ) {
            friendsRenderer.clearLists();
            friendsRenderer = null;
        }

    }

    /**
     * Navigate back to the previous screen through the interstitial router.
     * Called from back arrow click and BACK key event.
     */
    public void goBack() {

        // When connected, the interstitial router is asked to show an ad tagged
        // "goPreviousScreen". When not connected, the screen leaves at once through
        // onSystemMessage.
        if( accountManager.isConnected() ) {

            if( screenRouter != null ) {
                screenRouter = InterstitialManager.getInstance( this );
            }
            if( screenRouter != null ) {
                screenRouter.showInterstitial("goPreviousScreen");
            }
        } else {
            onSystemMessage("goPreviousScreen");
        }

    }

    /** One-time initialization: layout views, set up the opponent id field listeners, and start the ad. */
    @Override
    public void init() {
        if( initPending ) {
            layoutViews();
            updateFriendSection();
            onAccountLinked(ScreenIds.FRIEND_SCREEN.name());

            // A long press shows a two-item Copy/Paste popup. The item is matched by its title
            // text, so renaming a menu entry means changing the matching case as well.
            opponentGuidInput.setOnLongClickListener( new View.OnLongClickListener() {
                @Override
                public boolean onLongClick( View v) {
                    PopupMenu popup = new PopupMenu( FriendActivity.this, opponentGuidInput);
                    popup.getMenu().add( "Copy" );
                    popup.getMenu().add( "Paste" );
                    popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick( MenuItem menuItem ) {
                            switch(menuItem.getTitle().toString()) {
                                case "Copy":
                                    copyIdToClipboard( opponentGuidInput );
                                    break;
                                case "Paste":
                                    pasteIdFromClipboard( opponentGuidInput );
                                    break;
                            }
                            // Returning false reports the item as not consumed; the copy or paste
                            // has already run.
                            return false;
                        }
                    });
                    popup.show();
                    return true;
                }
            });

            // The cursor stays hidden until the first touch is released on the field. The touch is
            // not consumed, so normal focus and keyboard handling continue.
            opponentGuidInput.setCursorVisible(false);
            opponentGuidInput.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch( View v, MotionEvent event ) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        opponentGuidInput.setCursorVisible(true);
                    }
                    return false;
                }
            });
            /* Format the id as XXXX-XXXX-XXXX and color it green once complete */
            opponentGuidInput   .addTextChangedListener( new TextWatcher () {

                @Override
                public void afterTextChanged(final Editable s) {
                    // Example: typing 1234 gives length 4. The next non-delete key appends a
                    // hyphen to make 1234-, and typing continues until 1234-5678-9012, which is 14
                    // characters and turns the text green.
                    if( s.length() > 0 ) {
                        // A hyphen is kept only as the 5th or 10th character, that is at lengths 5
                        // and 10. One typed anywhere else, as in 12-, is removed at once.
                        if( (s.charAt( s.length() - 1 ) == '-') && (s.length() != 5) && (s.length() != 10) ) {
                            s.replace( s.length() - 1, s.length(), "" );
                        }
                        // A new key listener replaces the previous one on every non-empty change,
                        // and it edits the Editable captured from that change.
                        opponentGuidInput.setOnKeyListener( new View.OnKeyListener() {
                            @Override
                            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                                // For delete, a hyphen at the end of the text is removed. For any
                                // other key at length 4 or 9, a hyphen is appended before the view
                                // enters the new character.
                                if( keyCode == KeyEvent.KEYCODE_DEL ) {
                                    if( s.length() > 0 && s.charAt( s.length() - 1) == '-' ) {
                                        s.replace( s.length() - 1, s.length(),"" );
                                    }
                                } else if( s.length() == 4 || s.length() == 9 ) {
                                    s.append( "-" );
                                }
                                // Returning false lets the EditText still handle the key itself.
                                return false;
                            }
                        });

                        // Length 14 is three groups of four characters plus two hyphens, the same
                        // length onClick requires before starting a game.
                        if( s.length() == 14 ) {
                            opponentGuidInput.setTextColor(getResources().getColor(R.color.green_text_col));
                        } else {
                            opponentGuidInput.setTextColor(getResources().getColor(R.color.red_text_col));
                        }
                    }
                    // The cursor moves to the end after every change, including the hyphen edits
                    // above, so typing always continues at the end.
                    opponentGuidInput.setSelection(opponentGuidInput.getText().length());
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

                }

                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {

                }


            });

            // onCreateActionMode returns false, so the system text-selection action mode never
            // starts; copy and paste are offered only through the long-press popup.
            opponentGuidInput.setCustomSelectionActionModeCallback( new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked( ActionMode mode, MenuItem item ) {
                    return false;
                }

                @Override
                public void onDestroyActionMode( ActionMode mode ) {

                }
            });

            setupBannerAd();
        }
    }

    /** Finish after the game board returns; pass other results to the Facebook session. */
    @Override
    protected void onActivityResult( int requestCode, int responseCode, Intent data ) {

        super.onActivityResult( requestCode, responseCode, data );

        switch( requestCode ) {

            // 10005 is the game board request from onDictionaryReady. When connected, this screen
            // is unregistered and finished, so returning from the board does not land here.
            case 10005:
                if (accountManager.isConnected()) {
                    accountManager.removeActivityManager(this.getClass().getSimpleName());
                    finish();
                }
                break;

            case 30015:
            // Results with these two codes go to the account manager's callback manager, the same
            // one handed to FriendsManager.
            case 64206:
                accountManager.getCallbackManager()
                        .onActivityResult(requestCode, responseCode, data);
                break;

        }
    }

    /** Handle clicks for back arrow, FB login, start game and invite bar. */
    @Override
    public void onClick( View view ) {
        // Every click plays the click sound before dispatch.
        session.playSound( GameSettings.soundButtonTouch );

        int id = view.getId();
        switch(id) {

            /* Back arrow click and Backborder click — navigate back */
            case R.id.backborder:
            case R.id.ivFBFriendContainerBack:
                goBack();
                break;

            /* FB login button click — prompt login and refresh the UI */
            case R.id.iv_FBLoginButton:
            case R.id.ll_FBLoginButton:
            case R.id.tv_FBLoginButton:
                // The login starts only when accountManager reports connected; otherwise the tap
                // just plays the click sound.
                if( accountManager.isConnected() ) {
                    startFacebookLogin();
                }
                break;

            case R.id.ll_StartGame:
            case R.id.tv_StartGame:

                // A game starts only when connected and both GameSettings.uuid and guid are set.
                // Any id length other than 14 makes the click do nothing.
                if( accountManager.isConnected() && GameSettings.uuid != null && GameSettings.guid != null) {
                    String guid = opponentGuidInput.getText().toString();
                    if( guid.length() == 14 ) {
                        // Strips hyphens and round-trips through long, so leading zeros are
                        // dropped: "0012-3456-7890" becomes "1234567890". Long.parseLong expects
                        // the remaining 12 characters to be digits; any other code starts nothing.
                        String opponentId;
                        try {
                            opponentId = Long.toString( Long.parseLong( guid.replace( "-", "") ) );
                        } catch (NumberFormatException error) {
                            break;
                        }
                        startNewGame( opponentId, false, null, session.getDictionary(), null);
                    }
                }
                break;

            case R.id.rlInviteTag:
                // The game request dialog needs both a connection and a logged-in Facebook
                // session.
                if( accountManager.isConnected() && accountManager.getSession().isLoggedIn() ) {
                    accountManager.getSession().showGameRequest();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friendlist_layout);

        /* Detect current screen size in pixels */
        updateScreenSize();

        // Read before the views are found, so the invite bar can be hidden right after lookup.
        isEmailFrdList = getIntent().getBooleanExtra( "isEmailFrdList", false );

        /* Collect all the layout views that need sizing or click handling */
        headingLayout   = (RelativeLayout) findViewById(R.id.friendHeading );
        dranenixImage = (ImageView) findViewById(R.id.ivDranenix);

        mainBodyLayout = (RelativeLayout) findViewById(R.id.rlMainBodyTag);
        listHolder     = (RelativeLayout) findViewById(R.id.rllistHolder);

        backImage            = (ImageView) findViewById(R.id.ivFBFriendContainerBack );
        // These click listeners all point at this activity's onClick; the back border gets its
        // listener later, in layoutViews.
        backImage          .setOnClickListener( this );
        fbFriendListLayout      = (LinearLayout) findViewById(R.id.llFacebookFriendList );

        fbFriendPlaceholder     = (TextView) findViewById(R.id.inviteFriendtext );
        inviteTagLayout      = (RelativeLayout) findViewById(R.id.rlInviteTag );
        inviteTagLayout.setOnClickListener(this);

        if( isEmailFrdList ) {
            inviteTagLayout.setVisibility( View.GONE );
        }

        /* Ads Interstial settings */
        screenRouter = InterstitialManager.getInstance(this);

        fBLoginQuest        = (LinearLayout) findViewById(R.id.ll_FacebookLoginSection );
        bannerAdLayout      = (LinearLayout) findViewById(R.id.ll_BannerAd);
        globalGameLayout    = (LinearLayout) findViewById(R.id.ll_globalGame );
        // The id field and these views are looked up only here. layoutViews and the listeners
        // added in init use them, so init must run after onCreate.
        opponentGuidInput   = (CustomEditText) findViewById(R.id.et_opponentGuidPart1);
        lozengeLabel        = (TextView) findViewById(R.id.tv_startGameHeader );
        lozengeSubtitle     = (TextView) findViewById(R.id.tv_startGameSubHeader );
        firstLozengeBar     = (LinearLayout) findViewById(R.id.ll_StartGame );
        firstLozengeBar     .setOnClickListener(this);
        sendButtonLabel     = (TextView) findViewById( R.id.tv_StartGame );
        sendButtonLabel    .setOnClickListener(this);
        textFbDirectionBold     = (TextView) findViewById(R.id.tv_FBLoginHeader);
        textFbDirection         = (TextView) findViewById(R.id.tv_FBLoginSubHeader);
        textFacebookLoginBtn    = (TextView) findViewById(R.id.tv_FBLoginButton);
        textFacebookLoginBtn    .setOnClickListener(this);
        fBLoginButton           = (LinearLayout) findViewById(R.id.ll_FBLoginButton);
        fBLoginButton           .setOnClickListener(this);
        fBLoginIcon             = (ImageView) findViewById(R.id.iv_FBLoginButton);
        fBLoginIcon             .setOnClickListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Cleared after super.onRestart, so a restarted activity keeps its existing views and
        // listeners and init skips its setup.
        initPending = false;
    }

}
