/*
 * Loads the player's friends and shows them in a RecyclerView it creates inside the given
 * container. The constructor posts creation of the RecyclerView to the UI thread and starts a
 * background load. That load clears displayedFriends and viewCache and appends sorted local
 * friends, then, when connected and mode is not 1, sorted social lists; populateAdapter then binds
 * an adapter on the UI thread. refreshPending lets callers request a rebuild later through
 * markRefreshPending and refreshIfPending. inviteFriend adds a friend entry directly or, for a
 * pending friend, after a Facebook login and a server lookup of the friend's code.
 */
package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.model.Friend;
import app.model.FriendNameComparator;
import app.model.PictureEntry;
import app.model.ResultListener;

import com.facebook.CallbackManager;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.MyFriendsActivity;
import com.garnera.dranenix.R;

import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.HttpClient;

public class FriendsManager {
    private MainActivity activity = null;
    private RelativeLayout container = null;
    /**
     * Set by markRefreshPending and cleared only at the end of populateAdapter, so calling
     * refreshIfPending twice before a load finishes starts two loads.
     */
    public boolean refreshPending = false;
    public Vector<Friend> allFriends = new Vector<Friend>();
    /**
     * Mode 1 leaves out social friends. Any mode other than 0 makes populateAdapter call
     * rowAdapter, so setElementAdapter must be called before the first load ends.
     */
    private int mode = 0;
    private Thread loadThread = null;
    private int pageCount = 0;
    private int retryCount = 0;
    private Friend selectedFriend = null;
    private boolean enabled = true;
    public FriendsAdapter friendAdapter = null;
    private FriendAdapter tutorialAdapter = null;
    private FriendsListener rowAdapter = null;
    public boolean hasExtraFriends = false;
    public Vector<Friend> displayedFriends = new Vector<Friend>();
    /**
     * Row views built by FriendAdapter, appended in build order. They are emptied together with
     * displayedFriends at the start of each load.
     */
    public Vector<View> viewCache = new Vector<View>();
    public RecyclerView recyclerView = null;
    CallbackManager callbackManager;

    public FriendsManager(MainActivity activity, RelativeLayout container,
                          int mode, CallbackManager callbackManager) {
        this.activity = activity;
        this.mode = mode;
        this.container = container;
        this.callbackManager = callbackManager;
        createRecyclerView();
        loadFriendsAsync();
    }

    private void addLocalFriends() {
        if (activity.appStorage.getFriends().size() > 0) {
            // Sorts the stored list in place, so the storage order changes too, then appends it
            // after anything already in displayedFriends.
            Collections.sort(activity.appStorage.getFriends(), new FriendNameComparator());
            displayedFriends.addAll(activity.appStorage.getFriends());
        }
    }

    private void addSocialFriends() {
        if (activity.accountManager.isConnected()) {
            // The primary and secondary lists are sorted separately and appended one after the
            // other. The final list is local friends, then primary, then secondary, each block
            // sorted only within itself.
            final int fbCount = activity.appStorage.getPrimaryItems().size();
            final int remoteCount = activity.appStorage.getSecondaryItems().size();
            if (fbCount > 0) {
                Collections.sort(activity.appStorage.getPrimaryItems(), new FriendNameComparator());
                displayedFriends.addAll(activity.appStorage.getPrimaryItems());
            }
            if (remoteCount > 0) {
                Collections.sort(activity.appStorage.getSecondaryItems(), new FriendNameComparator());
                displayedFriends.addAll(activity.appStorage.getSecondaryItems());
            }
        }
    }

    private void loadFriendsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. clearLists leaves displayedFriends and viewCache null,
                // so a load must not start after it.
                activity.showLoadingDialog();
                displayedFriends.removeAllElements();
                viewCache.removeAllElements();
                addLocalFriends();
                if (activity.accountManager.isConnected() && mode != 1) {
                    hasExtraFriends = true;
                    addSocialFriends();
                }
                populateAdapter();
                activity.dismissLoadingDialogOnUi();
            }
        }).start();
    }

    private void createRecyclerView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing every child first makes the new RecyclerView child 0, which
                // populateAdapter later fetches with getChildAt(0).
                container.removeAllViews();
                recyclerView = new RecyclerView(activity);
                container.addView(recyclerView);
            }
        });
    }

    /**
     * Builds the adapter for the loaded friends on the UI thread.
     **/
    private void populateAdapter() {
        // Expects createRecyclerView's runnable to have run already, since it uses both
        // recyclerView and the container's first child.
        activity.runOnUiThread(new Thread() {
            @Override
            public void run() {
                if (activity.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
                    // In tutorial sync the adapter is only created here, and this method gives it
                    // to no view.
                    tutorialAdapter = new FriendAdapter(activity, R.layout.friendelement, displayedFriends, FriendsManager.this);
                } else {
                    // allFriends keeps its own copy of the loaded list, while the adapter gets
                    // displayedFriends itself, so later edits to displayedFriends are not
                    // reflected in allFriends.
                    allFriends.clear();
                    allFriends.addAll(displayedFriends);
                    friendAdapter = new FriendsAdapter(activity, R.layout.friendelement, displayedFriends, FriendsManager.this);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
                    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    // This local shadows the container field and is the RecyclerView added by
                    // createRecyclerView.
                    RecyclerView container = (RecyclerView) FriendsManager.this.container.getChildAt(0);
                    container.setAdapter(friendAdapter);
                    friendAdapter.notifyDataSetChanged();
                }
                refreshPending = false;
                if (mode != 0) {
                    rowAdapter.onFriendsReady();
                }
            }
        });
    }

    private void queryFacebookUser(final Friend item, final ProgressBar progress, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startProgressTimer(progress);
                    // Up to three attempts, repeated only while post returns null. Three null
                    // results leave the count at 3 and result null, and the rest is skipped.
                    byte retryCount = 0;
                    JSONArray ids = new JSONArray();
                    ids.put(item.getGuid());
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("action", "getguid");
                    requestObj.put("channel", "wdsr");
                    requestObj.put("uuid", GameSettings.uuid);
                    requestObj.put("guid", GameSettings.guid);
                    requestObj.put("fb", ids);
                    JSONObject result = null;
                    do {
                        result = HttpClient.post(GameSettings.serverUrl("https://api.boardgame.example/api/user?"), requestObj);
                        retryCount++;
                    } while (retryCount < 3 && result == null);
                    // A friend entry is added only when the check is SUCCESS and data.fb holds a
                    // non-empty code under the friend's guid. Otherwise the progress is simply
                    // finished.
                    if (result != null && result.optString("check").equalsIgnoreCase("SUCCESS")) {
                        final JSONObject data = result.optJSONObject("data");
                        if (data != null) {
                            final JSONObject fb = data.optJSONObject("fb");
                            if (fb != null) {
                                final String code = fb.optString(item.getGuid());
                                if (code.length() > 0) {
                                    if (activity instanceof MyFriendsActivity) {
                                        ((MyFriendsActivity) activity).addFriendEntry(code, item, position, false);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    MainActivity.logError(ex);
                }
                // Outside the try, so the progress indicator is finished whether the request
                // succeeded, failed or threw.
                activity.finishProgress(progress);
            }
        }).start();
    }

    public interface FriendsListener {
        void onFriendsReady();
    }

    public void clearLists() {
        if (displayedFriends != null) {
            displayedFriends.removeAllElements();
            displayedFriends = null;
        }
        if (viewCache != null) {
            viewCache.removeAllElements();
            viewCache = null;
        }
    }

    public void refreshIfPending() {
        activity.runOnUiThread(new Thread() {
            @Override
            public void run() {
                // Recreating the RecyclerView drops the old one and its adapter before the reload
                // fills a new one.
                if (refreshPending) {
                    createRecyclerView();
                    loadFriendsAsync();
                }
            }
        });
    }

    public void setElementAdapter(FriendsListener adapter) {
        this.rowAdapter = adapter;
    }

    public void markRefreshPending() {
        refreshPending = true;
    }

    public void inviteFriend(final Friend item, final ProgressBar progress, final int position) {
        try {
            // A non-pending friend is added at once using its own guid. A pending one needs a
            // Facebook login first.
            if (!item.isPending()) {
                if (activity instanceof MyFriendsActivity) {
                    ((MyFriendsActivity) activity).addFriendEntry(item.getGuid(), item, position, false);
                }
            } else {
                activity.accountManager.loginWithFacebook(new ResultListener.MergeCallback() {
                    @Override
                    public void onMergeChoice(boolean merged, ResultListener.MergeType type) {
                        if (merged) {
                            // A merged account goes to the games list and skips the lookup.
                            activity.openGamesList();
                        } else {
                            // The cached picture entry keyed by FB plus the guid, when present, is
                            // switched to the sessions type before the server lookup.
                            final String key = "FB" + item.getGuid();
                            if (activity.appStorage.getItemMap() != null && activity.appStorage.getItemMap().containsKey(key)) {
                                final PictureEntry pe = (PictureEntry) activity.appStorage.getItemMap().get(key);
                                pe.setSessionType(GameSettings.FacebookDataType.FB_SESSIONS);
                            }
                            queryFacebookUser(item, progress, position);
                            activity.logFirebaseEvent(AnalyticsSection.FACEBOOK_SECTION.name(), AnalyticsEvent.FACEBOOK_FRIEND_GAMESTART_TAB.name());
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

}
