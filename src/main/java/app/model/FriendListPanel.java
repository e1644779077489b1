/*
 * Builds a single shared friends panel and keeps its login prompt, invite and search controls and
 * friend list in step with the login state. createView inflates the layout once, then binds views,
 * scales their sizes and chooses which section to show. It relies on the static activity set by
 * getInstance, so getInstance must run before createView. Tapping the login button starts a
 * Facebook login, then a friend-list fetch that refreshes the panel and a block-list fetch. Text
 * typed in the search field filters the FriendsManager's displayed friends by name prefix.
 */
package app.model;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.ui.FriendsManager;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class FriendListPanel implements View.OnClickListener {

    // Singleton instance
    public static FriendListPanel instance = null;

    // Application context
    static Context appContext = null;

    /**
     * Cast from the context passed to getInstance and used by every method here, so a context that
     * is not a MainActivity fails in that cast.
     */
    static MainActivity activity = null;

    private LinearLayout friendListLayout = null;
    private boolean firstShow = true;

    private RelativeLayout friendHeadingLayout = null;
    private RelativeLayout mainBodyLayout = null;
    private RelativeLayout inviteTagLayout = null;
    private RelativeLayout listHolderLayout = null;

    private ImageView fbIconView = null;
    private ImageView bannerIconView = null;
    private AdapterFactory friendAdapterHolder = null;

    private LinearLayout globalGameLayout = null;
    private LinearLayout bannerAdLayout = null;

    private LinearLayout fbLoginSection = null;
    private LinearLayout fbLoginExtraSection = null;
    private LinearLayout fbLoginLayout = null;
    private LinearLayout fbLoginButtonLayout = null;

    private TextView fbHeaderText = null;
    private TextView fbLoginButtonText = null;
    private TextView fbSubHeaderText = null;

    private ImageView fbLoginIcon = null;

    /**
     * Created on the first updateListVisibility call and reused afterwards; filterFriends does
     * nothing while it is still null.
     */
    private FriendsManager friendListHolder = null;

    private LinearLayout inviteAndSearchMain = null;
    private LinearLayout inviteAndSearchLayout = null;
    private LinearLayout inviteLayout = null;
    private LinearLayout searchLayout = null;

    private ImageView inviteIcon = null;

    private TextView inviteMsgText = null;

    private EditText searchField = null;
    private ImageButton searchButton = null;

    /**
     * Cached inflated layout, so createView inflates only on its first call or after clear().
     */
    private View rootView = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private FriendListPanel() {
        // Default private constructor
    }

    /**
     * Checks connectivity first and shows a network error dialog when offline. After the login's
     * merge callback it starts the friend-list action and then the block-list action, whatever
     * merge and type values arrive. Only the friend-list action has a completion callback, which
     * refreshes the sections and logs the sign-in event.
     */
    private void requestFacebookLogin() {
        NetworkChecker nc = new NetworkChecker();
        if (nc.isOnline(activity)) {
            activity.accountManager.loginWithFacebook(new ResultListener.MergeCallback() {
                @Override
                public void onMergeChoice(boolean merge, ResultListener.MergeType type) {
                    FriendManager friendManager = new FriendManager(activity);
                    friendManager.runFriendAction(FriendManager.FriendAction.FRIENDLIST, null, new FriendManager.FriendActionCallback() {
                        @Override
                        public void onDone() {
                            updateListVisibility();
                            activity.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.FB_SIGN_IN.name());
                        }
                    });
                    // No callback is given, so finishing the block-list fetch does not refresh the
                    // panel.
                    friendManager.runFriendAction(FriendManager.FriendAction.BLOCKLIST, null, null);
                }
            });
        } else {
            activity.showErrorDialog(R.string.d_oops, activity.getString(R.string.network_err_msg));
        }
    }

    /**
     * Runs on the UI thread and sizes every dimension with scaleWidth, so the proportions follow
     * the screen width. It hides the heading, shows the friend list and sets fonts and texts for
     * the login prompt.
     */
    private void applyLayoutSizes() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inviteAndSearchLayout.getLayoutParams().height = activity.scaleWidth(100);
                inviteLayout.getLayoutParams().height = activity.scaleWidth(50);
                searchLayout.getLayoutParams().height = activity.scaleWidth(50);
                inviteLayout.setPadding(activity.scaleWidth(15), 0, activity.scaleWidth(15), 0);
                inviteIcon.getLayoutParams().width = activity.scaleWidth(25);
                inviteIcon.getLayoutParams().height = activity.scaleWidth(25);
                inviteMsgText.setPadding(activity.scaleWidth(20),0,0,0);
                searchButton.setPadding(activity.scaleWidth(20),0,activity.scaleWidth(20),0);
                friendHeadingLayout.setVisibility(View.GONE);
                // New params replace the layout's own, so the only rule left on the main body is
                // to sit below the global game row.
                RelativeLayout.LayoutParams mainBody = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mainBody.addRule(RelativeLayout.BELOW, R.id.ll_globalGame);
                mainBodyLayout.setLayoutParams(mainBody);
                friendListLayout.setVisibility(View.VISIBLE);
                globalGameLayout.setPadding(activity.scaleWidth(10),activity.scaleWidth(15),activity.scaleWidth(10),activity.scaleWidth(17));
                fbLoginSection.setPadding(0,activity.scaleWidth(15),0,0);
                LinearLayout.LayoutParams fbLoginButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                fbLoginButton.setMargins(activity.scaleWidth(10), activity.scaleWidth(17),
                        activity.scaleWidth(10), activity.scaleWidth(17));
                fbLoginButtonLayout.setLayoutParams(fbLoginButton);
                fbLoginButtonLayout.setPadding(activity.scaleWidth(20),activity.scaleWidth(10),activity.scaleWidth(20),activity.scaleWidth(10));
                fbLoginIcon.getLayoutParams().width = activity.scaleWidth(25);
                fbLoginIcon.getLayoutParams().height = activity.scaleWidth(25);
                fbLoginButtonText.setTypeface(activity.appStorage.getFonts().primary);
                // Pixel units are used because scaleWidthFloat already returns screen-scaled
                // pixels.
                fbLoginButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
                fbLoginButtonText.setPadding(activity.scaleWidth(10),0,0,0);
                fbHeaderText.setTypeface(activity.appStorage.getFonts().primary);
                fbHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
                fbHeaderText.setText(activity.getString(R.string.fb_login_header));
                fbHeaderText.setPadding(activity.scaleWidth(10),0,activity.scaleWidth(10),0);
                fbSubHeaderText.setTypeface(activity.appStorage.getFonts().secondary);
                fbSubHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
                fbSubHeaderText.setText(activity.getString(R.string.fb_login_sub_header));
                fbSubHeaderText.setPadding(activity.scaleWidth(10),activity.scaleWidth(2),activity.scaleWidth(10),0);
            }
        });
    }

    /**
     * Overwrites appContext and activity on every call, even when the instance already exists, so
     * the panel always works with the latest caller's activity.
     */
    public static FriendListPanel getInstance(Context iContext) {
        appContext = iContext;
        activity = (MainActivity) iContext;
        if (instance == null) {
            instance = new FriendListPanel();
        }
        return instance;
    }

    /**
     * Looks up every view the other methods use. It hides the invite tag, banner ad and global
     * game row. It registers this panel as click listener on the login text, icon and button
     * layout and on the invite layout. It also makes each search edit call filterFriends.
     */
    private void bindViews(View rootView) {

        friendHeadingLayout = (RelativeLayout) rootView.findViewById(R.id.friendHeading);

        mainBodyLayout = (RelativeLayout) rootView.findViewById(R.id.rlMainBodyTag);

        listHolderLayout = (RelativeLayout) rootView.findViewById(R.id.rllistHolder);

        friendListLayout = (LinearLayout) rootView.findViewById(R.id.llFacebookFriendList);

        inviteTagLayout = (RelativeLayout) rootView.findViewById(R.id.rlInviteTag);
        inviteTagLayout.setVisibility(View.GONE);

        fbLoginSection = (LinearLayout) rootView.findViewById(R.id.ll_FacebookLoginSection);

        bannerAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_BannerAd);
        bannerAdLayout.setVisibility(View.GONE);

        globalGameLayout = (LinearLayout) rootView.findViewById(R.id.ll_globalGame);

        globalGameLayout.setVisibility(View.GONE);

        fbHeaderText = (TextView) rootView.findViewById(R.id.tv_FBLoginHeader);
        fbSubHeaderText = (TextView) rootView.findViewById(R.id.tv_FBLoginSubHeader);
        fbLoginButtonText = (TextView) rootView.findViewById(R.id.tv_FBLoginButton);
        fbLoginButtonText.setOnClickListener(this);

        fbLoginButtonLayout = (LinearLayout) rootView.findViewById(R.id.ll_FBLoginButton);
        fbLoginButtonLayout.setOnClickListener(this);

        fbLoginIcon = (ImageView) rootView.findViewById(R.id.iv_FBLoginButton);
        fbLoginIcon.setOnClickListener(this);

        inviteAndSearchMain = (LinearLayout) rootView.findViewById(R.id.llInviteAndSearchMain);
        inviteAndSearchLayout = (LinearLayout) rootView.findViewById(R.id.ll_InviteAndSearch);
        inviteLayout = (LinearLayout) rootView.findViewById(R.id.ll_Invite);
        inviteLayout.setOnClickListener(this);

        searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_Search);

        inviteIcon = (ImageView) rootView.findViewById(R.id.iv_Invite);
        inviteMsgText = (TextView) rootView.findViewById(R.id.tv_InviteMsg);

        searchField = (EditText) rootView.findViewById(R.id.et_SearchFriend);
        searchButton = (ImageButton) rootView.findViewById(R.id.ib_SearchFriend);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including refreshView's setText(""), which restores the
                // full list.
                filterFriends(s.toString());
            }
        });
    }

    /**
     * Shows the invite and search section when logged in and the login prompt otherwise. The view
     * changes are posted with runOnUiThread so they run on the UI thread whichever thread calls
     * this. It then builds the FriendsManager on the first call, or marks it for refresh and
     * refreshes it on later calls.
     */
    private void updateListVisibility() {

        if (activity.accountManager.getSession().isLoggedIn()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    fbLoginSection.setVisibility(View.GONE);
                    inviteAndSearchMain.setVisibility(View.VISIBLE);
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    inviteAndSearchMain.setVisibility(View.GONE);
                    fbLoginSection.setVisibility(View.VISIBLE);
                }
            });

        }

        if (friendListHolder == null) {
            friendListHolder = new FriendsManager(activity, listHolderLayout, 0, activity.accountManager.getCallbackManager());
        } else {
            friendListHolder.markRefreshPending();
            friendListHolder.refreshIfPending();
        }

        // A listener with an empty onFriendsReady is set on every call.
        friendListHolder.setElementAdapter(new FriendsManager.FriendListener() {

            @Override
            public void onFriendsReady() {
            }
        });

    }

    /**
     * When logged in, clears the search text first, which re-runs filterFriends with an empty
     * query before the sections and list are refreshed.
     */
    public void refreshView() {

        if (activity.accountManager.getSession().isLoggedIn()){
            searchField.setText("");
        }
        updateListVisibility();
    }


    /**
     * Plays the touch sound for every click, even for ids not handled below. Login starts only
     * when the account manager reports a connection. Invite logs its event whenever connected but
     * shows the game request only when the session is logged in.
     */
    @Override
    public void onClick(View v) {
        activity.session.playSound(GameSettings.soundButtonTouch);
        switch (v.getId()) {

            case R.id.tv_FBLoginButton:
            case R.id.ll_FBLoginButton:
            case R.id.iv_FBLoginButton:
                if(activity.accountManager.isConnected()) {
                    requestFacebookLogin();
                }
                break;
            case R.id.tv_InviteMsg:
            case R.id.ll_Invite:
            case R.id.iv_Invite:
                if(activity.accountManager.isConnected()) {
                    if(activity.accountManager.getSession().isLoggedIn())
                        activity.accountManager.getSession().showGameRequest();
                    activity.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.INVITE_AND_PLAY_TAB.name());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the cached view and the shared instance; the static activity and context stay set
     * until the next getInstance.
     */
    public void clear() {
        rootView = null;
        instance = null;
    }

    /**
     * Rebuilds the displayed friends from all friends by a case-insensitive prefix match on the
     * name. For example, the query "Jo" becomes "jo" and keeps "John" and "joanna" but not "Ajo".
     * An empty query copies every friend. It then clears the cached row views and notifies the
     * adapter, if one exists, so the list redraws from the new contents.
     */
    void filterFriends(String query) {

        if (friendListHolder != null) {

            query = query.toLowerCase();
            friendListHolder.displayedFriends.clear();

            if (query.length() == 0) {

                friendListHolder.displayedFriends.addAll(friendListHolder.allFriends);

            } else {

                for (Friend friend : friendListHolder.allFriends) {

                    if (friend.getName().toLowerCase().startsWith(query)) {
                        friendListHolder.displayedFriends.add(friend);
                    }

                }

            }

            friendListHolder.viewCache.clear();

            if (friendListHolder.friendAdapter != null) {
                friendListHolder.friendAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Inflates with attachToRoot false, so the caller must add the returned view to bg itself.
     * bindViews must run first because the sizing and visibility steps use the fields it sets.
     */
    public View createView(RelativeLayout bg) {

        if (rootView == null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            rootView = layoutInflater.inflate(R.layout.friendlist_layout, bg, false);
            bindViews(rootView);
            applyLayoutSizes();
            updateListVisibility();
        }
        return rootView;
    }
}
