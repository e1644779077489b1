/*
 * Holds process-wide settings and state as mutable static fields: identity and token strings,
 * sound ids, preference flags, activity class references and board layout sizes, all shared by any
 * code that reads or writes them. Nested enums name screen modes, sync targets, preference keys,
 * dialogs and end reasons, and some carry a label, code or drawable id behind a getter. Two
 * helpers, serverUrl and serverHost, rewrite server addresses only when a JVM system property
 * supplies a replacement scheme and host; otherwise they return their input unchanged.
 */
package app.codec2;

import android.media.SoundPool;

import com.garnera.dranenix.R;

/**
 * Has no instance state: every field is static, so a value set anywhere in the process is the one
 * all other code sees.
 */
public final class GameSettings {
    // The app's version name, sent as "version"
    public static String appVersion = "0";

    public static boolean onlineGame;

    public static int soundWordSuccess;

    // The user's global id, sent as "guid"
    public static String guid;

    // The push token, sent as "pin"
    public static String pushToken;

    public static boolean offlineMode;

    public static int soundShuffle;

    public static int soundPlaceTile;

    public static int soundTilePlacing;

    // the button-touch sound's id
    public static int soundButtonTouch;

    // the invalid-word sound's id
    public static int soundInvalidWord;

    // the clear (recall) sound's id
    public static int soundClear;

    // sound ids (error, game start, new message)
    public static int soundError;
    public static int soundGameStart;
    public static int soundNewMessage;

    // NotifyService is running
    public static boolean swapAllowed;

    // Drawable ids, index 0 is the no-photo placeholder
    public static final int[] avatarDrawables = {
            R.drawable.no_photo,
            R.drawable.a1,
            R.drawable.a2,
            R.drawable.a3,
            R.drawable.a4,
            R.drawable.a5,
            R.drawable.a6,
            R.drawable.a7,
            R.drawable.a8,
            R.drawable.a9,
            R.drawable.a10,
            R.drawable.a11,
            R.drawable.a12,
            R.drawable.a13,
            R.drawable.a14,
            R.drawable.a15,
            R.drawable.a16,
            R.drawable.a17,
            R.drawable.a18,
            R.drawable.a19,
            R.drawable.a20,
            R.drawable.a21,
            R.drawable.a22,
            R.drawable.a23,
            R.drawable.a24,
            R.drawable.a25,
            R.drawable.a26,
            R.drawable.a27,
            R.drawable.a28,
            R.drawable.a29,
            R.drawable.a30,
            R.drawable.a31,
            R.drawable.a32,
            R.drawable.a33,
            R.drawable.a34,
            R.drawable.a35,
            R.drawable.a36,
            R.drawable.a37,
            R.drawable.a38,
            R.drawable.a39,
            R.drawable.a40,
            R.drawable.a41,
            R.drawable.a42,
            R.drawable.a43,
            R.drawable.a44,
            R.drawable.a45,
            R.drawable.a46,
            R.drawable.a47,
            R.drawable.a48,
            R.drawable.a49,
            R.drawable.a50,
            R.drawable.a51,
            R.drawable.a52,
            R.drawable.a53,
            R.drawable.a54,
            R.drawable.a55,
            R.drawable.a56,
            R.drawable.a57,
            R.drawable.a58,
            R.drawable.a59,
            R.drawable.a60,
            R.drawable.a61,
            R.drawable.a62,
            R.drawable.a63,
            R.drawable.a64,
            R.drawable.a65,
            R.drawable.a66,
            R.drawable.a67,
            R.drawable.a68,
            R.drawable.a69,
            R.drawable.a70,
            R.drawable.a71,
            R.drawable.a72,
            R.drawable.a73,
            R.drawable.a74,
            R.drawable.a75,
            R.drawable.a76,
            R.drawable.a77,
            R.drawable.a78,
            R.drawable.a79,
            R.drawable.a80,
            R.drawable.a81,
            R.drawable.a82,
            R.drawable.a83,
            R.drawable.a84,
            R.drawable.a85,
            R.drawable.a86,
            R.drawable.a87,
            R.drawable.a88,
            R.drawable.a89,
            R.drawable.a90,
            R.drawable.a91,
            R.drawable.a92,
            R.drawable.a93,
            R.drawable.a94,
            R.drawable.a95,
            R.drawable.a96,
            R.drawable.a97,
            R.drawable.a98,
            R.drawable.a99,
            R.drawable.a100,
            R.drawable.a101,
            R.drawable.a102,
            R.drawable.a103,
            R.drawable.a104,
            R.drawable.a105,
            R.drawable.a106,
            R.drawable.a107
    };

    // sound loaders for the game
    public static SoundPool soundPool;
    /**
     * The pushes not yet seen (moves, chat, word of the day) and soundErrorId, a sound in
     * soundPool above; all stay 0 until assigned.
     */
    public static int movePushCount;
    public static int chatPushCount;
    public static int soundErrorId;
    public static int wordOfDayPushCount;

    // Class references
    public static Class<?> moveListClass;
    /**
     * Each of these Class references is null until assigned.
     */
    public static Class<?> archiveListClass;
    public static Class<?> hostActivityClass;
    public static Class<?> loginClass;
    public static Class<?> gameBoardClass;
    public static Class<?> profileClass;
    public static Class<?> gameChatClass;
    public static Class<?> serviceClass;
    public static Class<?> chatClass;
    public static Class<?> friendFinderClass;
    public static Class<?> quickPlayClass;
    public static Class<?> shareClass;
    public static Class<?> robotClass;
    public static Class<?> gameStatsClass;
    public static Class<?> statsClass;
    public static Class<?> homeActivityClass;
    public static Class<?> notificationClass;
    public static Class<?> fbFriendsClass;
    public static Class<?> tutorialClass;
    public static Class<?> gamesListClass;
    public static Class<?> searchClass;
    public static Class<?> friendListClass;
    public static Class<?> settingsActivityClass;

    // Preferences
    public static boolean proVersion;
    public static boolean zoomImageShowing;
    public static boolean preMoveValidation;
    public static boolean handlingConflict;
    public static boolean autoZoomEnabled;
    public static boolean dictionaryLoaded;
    /**
     * soundsEnabled and vibrationEnabled start true; every other flag in this group starts false,
     * and uuid starts null.
     */
    public static boolean soundsEnabled = true;
    public static boolean autoTilePlacement;
    public static String uuid;
    public static boolean wordOfDayEnabled;
    public static boolean tutorialShown;
    public static boolean largeDevice;
    public static boolean notificationsEnabled;
    public static boolean highPriorityNotifications;
    public static boolean vibrationEnabled = true;
    public static boolean reviewShown;

    // GCM Pin
    public static String gcmPin;

    public static String playerToken;
    public static boolean sessionInvalid;

    public enum DictionaryType {
        DICTIONARY_SOW, DICTIONARY_FR, DICTIONARY_IT, DICTIONARY_TWL, DICTIONARY_NULL
    }

    // Enum for play screen in different mode
    public enum ScreenMode {
        M_FACEBOOK, M_LEXULOUS, M_GOOGLE, M_PLAY_OFFLINE, M_NULL, M_ARCHIVE_LIST, M_MATCH_FRIENDS
    }

    /**
     * A lone semicolon in a class body is an empty declaration with no effect; the same holds for
     * the ones after the enums below.
     */
    ;

    // Enum for updating data
    public enum SyncTarget {
        STC_NULL, STC_FB, STC_ROBOT_MAIN, STC_TUTORIAL, STC_ROBOT_LIST, STC_GLOBAL
    }

    ;

    // Enum for updating data
    public enum RefreshScope {
        RFC_NULL, RFC_AR, RFC_GLOBAL
    }

    ;

    // Enum for saving game
    public enum SaveMode {
        MODE_SAVE, MODE_DELETE;
    }

    ;

    // Enum for play screen tile move mode
    public enum MoveMode {
        MODE_PLACE_ON_BOARD, MODE_PLACE_ON_RACK, MODE_PASS;
    }

    // Enum for facebook data type
    public enum FacebookDataType {
        FB_SESSIONS, FB_OTHERS, FB_NULL;
    }

    public enum RobotLevel {
        ROBOT_NEWBIE, ROBOT_AMATEUR, ROBOT_INTERMEDIATE, ROBOT_EXPERT, ROBOT_CHAMPION, ROBOT_NULL;
    }

    ;

    // Enum for db key
    public enum PreferenceKey {
        /**
         * Renaming or reordering constants changes their name() or ordinal(), so any stored value
         * built from either would stop matching.
         */
        USER_SETTINGS_FILE_NAME,
        GLOBAL_ID_SETTINGS_FILE,
        LEXPRO_FLG_BTN_SOUNDS, // sound settings
        LEXPRO_FLG_BTN_WORDOFDAY,
        LEXPRO_FLG_NUM_BRD,
        LEXPRO_FLG_AUTO_TILE_PLACE, // Automatic Tile Placement
        LEXPRO_FLG_ENABLE_PRE_MOVE_VALIDATION, // Enable Pre-Move Validation
        LEXPRO_FLG_AUTO_ZOOM, // Auto Zoom
        LEXPRO_FLG_ARCHIVE_LIST, // Show Recent Games
        LEXPRO_FLG_FIRST_TIME_STAT_SCREEN,
        LEXPRO_FLG_FIRST_TIME_MOVE_PLAYED,
        LEXPRO_FLG_FACEBOOK_FRIENDLIST_PREMISSION,
        LEXPRO_FLG_FIRST_TIME_HOST_SCREEN,
        LEXPRO_FLG_DICTIONARY, // Default dictionary
        LEXPRO_FLG_NOTFY_SOUNDS, // Notification Sound or vibration
        LEXPRO_FLG_WORDMEANING,
        LEXPRO_FLG_ASK_TO_PLAY_SUBMIT, // Confirm Move Before Sending
        LEXPRO_LARGE_DEVICE,
        LEXPRO_FLG_REFFERER,
        INSTALL_REFERRER_CHECK,
        LEXPRO_FB_USER_ID, // current fb user's facebook ID
        LEXPRO_GOOGLE_USER_ID,
        LEXPRO_FB_USER_NAME,
        LEXPRO_GOOGLE_USER_NAME,
        LEXPRO_FB_USER_TOKEN, // current fb user's Facebook auth token
        LEXPRO_GOOGLE_USER_TOKEN,
        LEXPRO_SERVICE_FB_USER_TOKEN,
        LEXPRO_SERVICE_GOOGLE_USER_TOKEN,
        LEXPRO_FRIENDFINDER,
        LEXPRO_FB_USER_TOKEN_EXPIRE_TIME,
        LEXPRO_QUICK_PLAY_GAME_DATA,
        LEXPRO_GAME_CHAT_INFO,
        LEXPRO_REVIW_REMINDER,
        LEXPRO_VIDEO_AD_REMINDER,
        LEXPRO_FACEBOOK_IMAGE_DELETE_REMINDER,
        LEXPRO_SERVICE_INFO,
        LEXPRO_NEWS_FEED_INFO,
        LEXPRO_GOOGLE_APP_REMINDER,
        LEXPRO_NUDGE_REMINDER,
        LEXPRO_FLG_FIRST_TIME_PLAYED,
        LEXPRO_FLG_FIRST_TIME_NO_ACTIVE_GAMES,
        LEXPRO_FLG_FIRST_SCROLL_TOOLTIP,
        LEXPRO_FLG_GCM, // GCM Reg ID
        LEXPRO_GCM_PIN,
        LEXPRO_QUICK_BOARD,
        PREVIOUS_VERSION_CODE,
        LEXPRO_SCROLL_DOWN_TIP,
        LEXPRO_FLG_SEND_MOVE_COUNT,
        LEXPRO_ADMIN_NOTIFICATION_ID,
        LEXPRO_ADMIN_NOTIFICATION_STOP,
        APP_RUN_COUNT,
        BOARD_REVIEW_SHOW,
        REVIEW_REWARD_EARN_TIME,
        PLAY_LIVE_SETTINGS,
        PLAY_LIVE_EMAIL,
        PLAY_LIVE_MESSAGE,
        PLAY_LIVE_USERNAME,
        HIDE_GAMEBOARD_BUTTON_TEXT;
    }

    ;

    // Enum for dictionary code
    public enum DictionaryCode {
        /**
         * Lower-case constants make name() return exactly "twl", "sow", "fr" and "it".
         */
        twl, sow, fr, it;
    }

    // Enum for shared preference update
    public enum SettingOption {
        // Pro version
        GO_PRO_REMOVE_ADS("GO_PRO_REMOVE_ADS"),
        // Default dictionary
        DEFAULT_DICTIONARY("Default Dictionary"),
        // sound settings
        SOUNDS("Sounds"),
        /**
         * Labels mix display text such as "Default Dictionary" with copies of the constant name,
         * so getLabel can differ from name().
         */
        NOTIFICATIONS("Notifications"),
        MOVE_NOTIFICATION_SOUNDS("MOVE_NOTIFICATION_SOUNDS"),
        // Annotated board
        ANNOTATED_BOARD("Annotated Board"),
        // Auto zoom
        AUTO_ZOOM("Auto Zoom"),
        // Display mode
        DISPLAY_MODE("Display_Mode"),
        // show Recent games
        SHOW_RECENT_GAMES("Show Recent Games"),
        // auto confirtm
        CONFIRM_MOVE_SUBMISSION("Confirm Move Before Sending"),
        WORD_OF_THE_DAY("WORD_OF_THE_DAY"),
        // AUTO Tile placement
        AUTOMATIC_TILE_PLACEMENT("Automatic Tile Placement"),
        // Enable Pre-Move Validation
        ENABLE_PRE_MOVE_VALIDATION("Enable Pre-Move Validation"),
        // Enable high priority notifications
        ENABLE_HIGH_PRIORITY_NOTIFICATIONS("Enable High Priority Notifications"),
        // Show word meanings
        SHOW_WORD_MEANINGS("SHOW_WORD_MEANINGS"),
        HIDE_GAME_BUTTON_TEXT("HIDE_GAME_BUTTON_TEXT");


        /**
         * Set once by the constructor and read back through getLabel.
         */
        String label;

        SettingOption(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    ;

    // Enum for tile color
    public enum TileColor {
        /**
         * Each color carries the drawable resource id of its tile image, returned by
         * getDrawableId.
         */
        TILE_GRAY(R.drawable.rack_tile), // Rack area
        TILE_YELLOW(R.drawable.board_tile), // shown all played tile in board
        TILE_BLUE(R.drawable.board_new_tile),
        TILE_ARCHIVE_BLUE(R.drawable.board_tile_blue), // Used in archive list
        TILE_RED(R.drawable.board_tile_red_r);

        private final int drawableId;

        TileColor(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }

    ;

    // Enum for tile area
    public enum TileArea {
        RACK, BOARD, GAMEBOARD
    }

    ;

    // Enum for notification type
    public enum NotificationType {
        /**
         * The trailing numbers are the ordinal() values; adding or moving a constant shifts every
         * later one.
         */
        GAME_BOARD, // 0
        GAME_CHAT, // 1
        PROGRESS_COMPLETE, // 2
        DIRECT, // 3
        VIA_EMAIL; // 4
    }

    ;

    // Enum for dialog type
    public enum DialogType {
        START_NEW_GAME_WITH_OPPONENT,
        JOIN_HOST_GAME,
        TILE_BAG,
        CHAT,
        SWAP,
        TWO_LETTER_WORDS,
        DICTIONARY,
        FEEDBACK,
        AVATAR,
        STATS,
        QR_SCAN,
        OFFLINE_GAME_DIALOG;
    }

    ;

    // Enum for status
    public enum GameOverReason {
        /**
         * Labels are free text, not the constant names; ZERO_SCORE_MOVES here reads "3
         * passes/swaps in a row", while the GameEndReason constant of the same name reads "3
         * passes in a row".
         */
        NO_REASON("No reason"),
        RESIGN("Resign"),
        NORMAL("Continuous move"),
        ZERO_SCORE_MOVES("3 passes/swaps in a row");

        String label;

        GameOverReason(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    ;

    // Enum for reason message
    public enum GameEndReason {
        /**
         * Unlike GameOverReason there is no NO_REASON, and CONTINUOUS_PASS carries a packed
         * upper-case word as its label rather than prose.
         */
        RESIGN("Resign"),
        NORMAL("Continuous move"),
        ZERO_SCORE_MOVES("3 passes in a row"),
        CONTINUOUS_PASS("CONTINUOUSPASS");

        String label;

        GameEndReason(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    ;

    // Enum for error message result
    public enum ErrorCode {
        /**
         * The codes are held as digit strings rather than ints, and getCode returns that string.
         */
        VERSION_UPDATE("1208"),
        INVALID_GAME("1039"),
        INVALID_WORD("1050");

        String code;

        ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public enum DictionaryState {
        DIC_NULL, DIC_LOADING, DIC_LOADED;
    }

    ;


    /**
     * animationsEnabled starts true; the touch scales, screenDensity and tileSizePixels stay 0
     * until assigned, while the other sizes have fixed defaults: tiles 20, rack tiles 12, spacing
     * 35, board 240 by 320.
     */
    public static boolean animationsEnabled = true;
    public static boolean autoPlaceTwoLetterWords;
    public static float touchScaleX = 0;
    public static float touchScaleY = 0;
    public static int screenDensity;
    public static int tileSizePixels;
    public static int tileSizeDp = 20;
    public static int rackTileSizeDp = 12;
    public static int tileSpacing = 35;
    public static int boardWidthPixels = 240;
    public static int boardHeightPixels = 320;
    // the bingo sound's id
    public static int soundBingo;
    // Board columns
    public static int boardColumnCount;

    // Server setting: scheme+host (e.g. http://127.0.0.1:8080) replacing those of every server address; null = addresses as written
    public static String serverBase = System.getProperty("dranenix.serverBase");

    public static String serverUrl(String address) {
        if (serverBase == null) return address;
        // rest is the text from the first '/' after "://"; an address with no "://", or no slash
        // after it, keeps none of its own text, so the result is just the base.
        int start = address.indexOf("://");
        // Searching from start + 3 skips the slashes of "://", so the first slash found begins the
        // path.
        int slash = start < 0 ? -1 : address.indexOf('/', start + 3);
        String rest = slash < 0 ? "" : address.substring(slash);
        int baseStart = serverBase.indexOf("://");
        int baseSlash = serverBase.indexOf('/', baseStart + 3);
        String base = baseSlash < 0 ? serverBase : serverBase.substring(0, baseSlash);
        if (address.startsWith("ws")) base = "ws" + base.substring(baseStart);
        return base + rest;
    }

    public static String serverHost(String host) {
        if (serverBase == null) return host;
        int baseStart = serverBase.indexOf("://") + 3;
        int end = baseStart;
        while (end < serverBase.length() && serverBase.charAt(end) != ':' && serverBase.charAt(end) != '/') end++;
        return serverBase.substring(baseStart, end);
    }
}
