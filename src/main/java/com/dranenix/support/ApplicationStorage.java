/*
 * Holds the process-wide game state that screens and other components share, through an Android
 * Application subclass with getters and setters. attachBaseContext installs MultiDex first.
 * onCreate then starts the Facebook SDK and allocates the shared collections. onTerminate drops
 * the references, resets the three enum states to their NULL constants and clears the static class
 * references on GameSettings. Some getters build an empty object when the field is null, while the
 * others hand back the field as it is. Those others return null until the matching setter runs,
 * and again after onTerminate.
 */
package com.dranenix.support;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.garnera.dranenix.GamesListActivity;

import java.util.HashMap;
import java.util.Vector;

import app.callback.BoardView;
import app.callback.LiveListener;

import app.codec2.GameSettings;

import app.model.Board;
import app.model.BoardController;
import app.model.FontSet;
import app.model.Friend;
import app.model.Game;
import app.model.GameData;
import app.model.GameHost;
import app.model.GameListManager;
import app.model.GameSession;
import app.model.GameMode;
import app.model.GameState;
import app.model.PushRegistrar;
import app.model.GameStats;
import app.model.ItemConfig;
import app.model.ListenerHolder;
import app.model.PictureEntry;
import app.model.PlayedWordList;
import app.model.TileLayout;
import app.model.UnusedModel;

import app.billing.BillingManager;

public class ApplicationStorage extends Application {


    // ---------------- [ Game Modules ] -----------------
    private boolean ready = false;
    private GameSession session = null;
    /**
     * Starts at STC_NULL and goes back to it in onTerminate, so getSyncTarget returns an enum
     * constant and never null.
     */
    private GameSettings.SyncTarget stcState = GameSettings.SyncTarget.STC_NULL;
    private GameListManager account = null;
    private TileLayout progress = null;
    private GameState settings = null;

    /**
     * Shared lists of Friend objects. getPrimaryItems and getSecondaryItems rebuild an empty
     * Vector when the field is null, while getFriends and getBlocked do not.
     */
    private Vector<Friend> primaryItems = null;
    private Vector<Friend> secondaryItems = null;
    /**
     * Returned by getFriends.
     */
    private Vector<Friend> tertiaryItems = null;
    private Vector<Friend> staleItems = null;

    private GameMode cachedRecord = null;
    private BoardController pendingRecord = null;
    private GameStats profileInfo = null;
    private String savedToken = null;
    private boolean offlineMode = false; //application is offline

    /**
     * Public and also returned by getItemMap, so code reaching the field directly and code going
     * through the getter work on the same map instance.
     */
    public HashMap<String, PictureEntry> itemMap = null; // media image map
    private GameSettings.DictionaryType dictionaryState = GameSettings.DictionaryType.DICTIONARY_NULL; //used for dictionary management
    private String lastPath = null;

    /**
     * Returned by getLastMoves. onTerminate nulls it without clearing it, so callers still holding
     * the map keep its entries.
     */
    public HashMap<String, ItemConfig> gameMap = null;
    public HashMap<String, String> labels = null;
    public Vector<Game> historyList = null;

    private GameSettings.RefreshScope rfcState = GameSettings.RefreshScope.RFC_NULL;
    private Game selectedItem = null;
    /**
     * Returned by getPossibleMoves. It is allocated in onCreate and set to null in onTerminate.
     */
    private Vector<PlayedWordList> pendingTasks = null;
    private GameData currentStage = null;
    private boolean paused = false; // application is paused
    private FontSet currentUser = null;
    private GamesListActivity gamesListScreen = null;  // gameslistscreen reference
    private BillingManager dataProvider = null;
    private Board wallet = null;
    private ListenerHolder trackerInfo = null;
    private HashMap<String, GameStats> profiles = null;
    private int loadCount = 0;
    private GameHost activeCourse = null;
    private com.garnera.playlive.GameState liveGame = null;
    private BoardView billingManager = null;
    private LiveListener analyticsTracker = null;
    private PushRegistrar pushRegistrar = null;
    /**
     * Allocated here at construction, unlike the other maps. onTerminate neither clears nor nulls
     * it, so it keeps its entries for the life of this object.
     */
    public HashMap<String, String> wordMeanings = new HashMap<String, String>();

    /**
     * Returns game pendingRecord
     */
    public BoardController getPendingRecord() {
        return pendingRecord;
    }

    /**
     * Builds an empty GameStats on first use. After setProfileInfo(null), the next call returns a
     * fresh empty instance instead of null.
     */
    public GameStats getProfileInfo() {
        if (profileInfo == null)
            profileInfo = new GameStats();
        return profileInfo;
    }

    /**
     * Lazily creates the String-keyed map. Every caller gets the same instance until onTerminate
     * sets it back to null, and the next call after that makes a new empty map.
     */
    public HashMap<String, GameStats> getProfiles() {
        if (profiles == null)
            profiles = new HashMap<String, GameStats>();
        return profiles;
    }

    public FontSet getFonts() {
        return currentUser;
    }

    public Board getLetterSet() {
        return wallet;
    }

    public com.garnera.playlive.GameState getLiveGame() {
        return liveGame;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * False until setReady(true) is called, and set back to false in onTerminate.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Setters and Getters
     */
    public void setTrackerInfo(ListenerHolder newTrackerInfo) {
        trackerInfo = newTrackerInfo;
    }

    public void setBillingManager(BillingManager newDataProvider) {
        dataProvider = newDataProvider;
    }

    public void setSession(GameSession newSession) {
        session = newSession;
    }

    public void setGameData(GameData newCurrentStage) {
        this.currentStage = newCurrentStage;
    }

    public void setOfflineMode(boolean newOfflineMode) {
        this.offlineMode = newOfflineMode;
    }

    public void setAccount(GameListManager newAccount) {
        this.account = newAccount;
    }

    public void setTileLayout(TileLayout newProgress) {
        this.progress = newProgress;
    }

    /**
     * Stores a BoardView, which getBoard hands back. It is not cleared in onTerminate.
     */
    public void setBoard(BoardView newBillingManager) {
        this.billingManager = newBillingManager;
    }

    public void setGameState(GameState newSettings) {
        this.settings = newSettings;
    }

    public void setAnalyticsTracker(LiveListener newAnalyticsTracker) {
        this.analyticsTracker = newAnalyticsTracker;
    }

    public void setGamesListScreen(GamesListActivity newGamesListScreen) {
        this.gamesListScreen = newGamesListScreen;
    }

    public void setGameHost(GameHost newActiveCourse) {
        this.activeCourse = newActiveCourse;
    }

    public void setDictionaryState(GameSettings.DictionaryType newDictionaryState) {
        this.dictionaryState = newDictionaryState;
    }

    public void setRfcState(GameSettings.RefreshScope newRfcState) {
        this.rfcState = newRfcState;
    }

    public void setSyncTarget(GameSettings.SyncTarget newStcState) {
        this.stcState = newStcState;
    }

    public void setCachedRecord(GameMode newCachedRecord) {
        this.cachedRecord = newCachedRecord;
    }

    public void setPendingRecord(BoardController newPendingRecord) {
        this.pendingRecord = newPendingRecord;
    }

    public ListenerHolder getTrackerInfo() {
        return trackerInfo;
    }

    public void setProfileInfo(GameStats newProfileInfo) {
        this.profileInfo = newProfileInfo;
    }

    /**
     * Attaches base context
     */
    @Override
    protected void attachBaseContext(Context base) {
        // super.attachBaseContext must run before MultiDex.install so the base context exists for
        // the install.
        super.attachBaseContext(base);
        // Installing here, before onCreate, makes classes in secondary dex files loadable before
        // any of them is first referenced.
        MultiDex.install(this);
    }

    /**
     * Returns the shared Vector itself. Changes a caller makes are seen by every other reader.
     */
    public Vector<PlayedWordList> getPossibleMoves() {
        return pendingTasks;
    }

    public void setFonts(FontSet newCurrentUser) {

        this.currentUser = newCurrentUser;
    }

    public BillingManager getBillingManager() {
        return dataProvider;
    }

    public void setLetterSet(Board newWallet) {
        this.wallet = newWallet;
    }

    public GameSession getSession() {
        return this.session;
    }

    public void setLiveGame(com.garnera.playlive.GameState newLiveGame) {
        this.liveGame = newLiveGame;
    }

    public GameData getGameData() {
        return currentStage;
    }

    /**
     * Setters and Getters
     */
    public void setReady(boolean newReady) {

        this.ready = newReady;
    }

    /**
     * Returns the field with no lazy creation. It is non-null from onCreate until onTerminate and
     * null afterwards, so callers outside that window must check.
     */
    public Vector<Friend> getFriends() {
        return tertiaryItems;
    }

    /**
     * Same as getFriends, so null is possible here and callers must check.
     */
    public Vector<Friend> getBlocked() {
        return staleItems;
    }

    public Vector<Friend> getSecondaryItems() {
        if (secondaryItems == null)
            secondaryItems = new Vector<>();
        return secondaryItems;
    }

    /**
     * Recreates the Vector if onTerminate or anything else left it null. A reference obtained
     * before that point then points to a different, emptied list.
     */
    public Vector<Friend> getPrimaryItems() {
        if (primaryItems == null)
            primaryItems = new Vector<>();

        return primaryItems;
    }

    public HashMap<String, PictureEntry> getItemMap() {
        return itemMap;
    }

    public GameListManager getAccount() {
        return account;
    }

    public TileLayout getTileLayout() {
        return progress;
    }

    public BoardView getBoard() {
        return billingManager;
    }

    public HashMap<String, String> getLabels() {
        return labels;
    }

    public GameState getGameState() {
        return this.settings;
    }

    /**
     * Oncreate
     */
    @Override
    public void onCreate() {
        // The base Application setup runs before this class allocates its own state.
        super.onCreate();

        // Initialises the Facebook SDK with the application context, which outlives any single
        // activity. This happens before any screen can call into the SDK.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // Allocates the shared containers so that their plain getters return non-null from here
        // until onTerminate.
        itemMap = new HashMap<String, PictureEntry>();
        primaryItems = new Vector<>();
        secondaryItems = new Vector<>();
        tertiaryItems = new Vector<>();
        staleItems = new Vector<>();
        gameMap = new HashMap<String, ItemConfig>();
        historyList = new Vector<>();
        labels = new HashMap<String, String>();
        pendingTasks = new Vector<>();
    }

    /**
     * Onterminates
     */
    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices. This cleanup therefore runs
        // only in emulated process environments and cannot be counted on at ordinary shutdown.
        ready = false;
        account = null;
        settings = null;
        progress = null;

        // removeAllElements empties the list before the field is dropped. Any component still
        // holding a reference to the Vector then sees it empty and not stale.
        if (primaryItems != null) primaryItems.removeAllElements();
        primaryItems = null;

        if (secondaryItems != null) secondaryItems.removeAllElements();
        secondaryItems = null;

        if (tertiaryItems != null) tertiaryItems.removeAllElements();
        tertiaryItems = null;

        if (staleItems != null) staleItems.removeAllElements();
        staleItems = null;

        cachedRecord = null;
        pendingRecord = null;
        profileInfo = null;
        savedToken = null;
        offlineMode = false; //application is offline
        // historyList and gameMap are dropped without being emptied first, unlike the Friend
        // lists, itemMap and labels.
        historyList = null;
        gameMap = null;

        // itemMap is cleared before it is nulled, so outside holders of the map see no entries.
        if (itemMap != null) {
            itemMap.clear();
            itemMap = null;
        }
        session = null;
        // The enum states are reset to their NULL constants, not to Java null, which matches their
        // initial values.
        stcState = GameSettings.SyncTarget.STC_NULL;
        dictionaryState = GameSettings.DictionaryType.DICTIONARY_NULL; //used for dictionary management
        lastPath = null;
        rfcState = GameSettings.RefreshScope.RFC_NULL;
        selectedItem = null;

        if (labels != null) {
            labels.clear();
            labels = null;
        }
        currentUser = null;
        currentStage = null;
        pendingTasks = null;
        analyticsTracker = null;
        // Release the static references held by GameSettings
        GameSettings.archiveListClass = null;
        // These static fields on GameSettings would otherwise outlive this instance, so each one
        // is set to null.
        GameSettings.gameBoardClass = null;
        GameSettings.gameChatClass = null;
        GameSettings.homeActivityClass = null;
        GameSettings.tutorialClass = null;
        GameSettings.gamesListClass = null;

        GameSettings.statsClass = null;
        GameSettings.hostActivityClass = null;
        GameSettings.profileClass = null;
        GameSettings.loginClass = null;
        GameSettings.chatClass = null;
        GameSettings.friendFinderClass = null;
        GameSettings.moveListClass = null;
        GameSettings.robotClass = null;
        GameSettings.notificationClass = null;
        GameSettings.friendListClass = null;
        GameSettings.shareClass = null;

        GameSettings.quickPlayClass = null;
        GameSettings.serviceClass = null;
        GameSettings.searchClass = null;


        // super.onTerminate runs only after all local and static state has been released.
        super.onTerminate();
    }

    public LiveListener getAnalyticsTracker() {
        return analyticsTracker;
    }


    public GamesListActivity getGamesListScreen() {
        return gamesListScreen;
    }

    /**
     * Returns the gameMap field of ItemConfig values. It is null after onTerminate.
     */
    public HashMap<String, ItemConfig> getLastMoves() {
        return gameMap;
    }

    public Vector<Game> getHistoryList() {
        return historyList;
    }

    public GameHost getGameHost() {
        return activeCourse;
    }

    /**
     * Starts at DICTIONARY_NULL and is reset to it in onTerminate.
     */
    public GameSettings.DictionaryType getDictionaryState() {
        return dictionaryState;
    }

    public UnusedModel getFallbackSlot() {
        // Not backed by any field; always null
        return null;
    }

    /**
     * Starts at RFC_NULL and is reset to it in onTerminate, so callers get a constant and never
     * null.
     */
    public GameSettings.RefreshScope getRfcState() {
        return rfcState;
    }

    public GameSettings.SyncTarget getSyncTarget() {
        return stcState;
    }

    public GameMode getCachedRecord() {
        return cachedRecord;
    }

    /**
     * Null until setPushRegistrar runs. onTerminate leaves this reference untouched.
     */
    public PushRegistrar getPushRegistrar() {
        return pushRegistrar;
    }

    public void setPushRegistrar(PushRegistrar newPushRegistrar) {
        this.pushRegistrar = newPushRegistrar;
    }
}
