package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

import com.garnera.dranenix.R;

import app.codec2.GameSettings;
import app.codec2.GameSettings.PreferenceKey;

/**  This class manages the preferences for the game. 
 */
public class GameSession {
	private Context context		=	null;

	private boolean soundsEnabled			    =	true;
	private boolean wordOfDayEnabled		    =	true;
	private boolean numBoardEnabled 		    =	true;
	private boolean autoTilePlace           	=	true;  
	private boolean preMoveValidation       	=	true;
	private boolean autoZoom                	=	true;
	private boolean firstTimePlayed         	=	true;
	private boolean firstTimeNoActiveGames		=	true;
	private boolean unusedFlag					=	false;
	private boolean firstScrollTooltip	    	=	true;
	private boolean gcmEnabled               	=	false;
	private boolean notifySounds				=	true;
	private boolean quickBoard					=	true;
	private boolean referrerFlag            	=	true;
	private boolean wordMeaning    				=	true;
	private boolean askToPlaySubmit             =   false;
	private boolean largeDevice                 =   false;
	private boolean firstTimeStatScreen			=	true;
	private boolean firstTimeMovePlayed			=	true;
	private boolean facebookFriendListPermission =   true;
	private boolean hideGameboardButtonText	     =   false;
	private boolean boardReviewShown         	 =   false;
	private boolean archiveList                  =	 true;

	private String hostGameDetails              =   null;
	private String dictionary					=   new String("twl");
	private String quickPlayData                =   null;
	private String gameChatInfo					=	new String("*,0");
	private String newsFeedInfo					=   "0";
	private String friendFinder					=	null;
	/**
	 * Eight bar-separated entries, matching the eight-entry default array below.
	 */
	private String scrollDownTip				=	"T|T|T|T|T|T|T|T";

	private long reviewReminder             	 =  0;	
	private long videoAdReminder            	 =  0;
	private long facebookImageDeleteReminder  =  0;
	private long googleAppReminder             =  0;
	private long nudgeReminder                 =  0;	
	private long reviewRewardEarnTime   		 =  0;
	
	private int serviceInfo						=	0;
	private int previousVersionCode				= 0;
	private int firstTimeHostScreen             =   0;
	private int sendMoveCount                 =    0;
	/**
	 * Used as is when no stored tip string is present; otherwise it is replaced by the split of
	 * scrollDownTip.
	 */
	private String[] scrollDownTips				=   {"T","T","T","T","T","T","T","T"};
	private int offlinePlayedCount              =   0;
	private int offlineWonCount                 =   0;
	private int offlineLostCount                =   0;
	private int offlineDrawnCount               =   0;
	private boolean dictionaryChooserDisabled    =   false;
	private String inviteSenderGuid				= null;
	private int appRunCount                     =   0;
	private long notifyStartTime                =   0;
	private int moveCount                       =   0;
	private String savedWords                   =   null;
	private boolean friendsSynced               =   false;
	
	private SharedPreferences prefs = null;
	
	/** Constructor for new Game Settings.
	 * @param context Context used to open the user settings preference file and load the sounds
	 */
	public GameSession(Context context){
		// Must be set before loadSounds runs, because both sound loading and playSound use this
		// context.
		this.context = context;
		reload();
		// Runs during construction, so every new GameSession also rebuilds the global sound pool.
		loadSounds();
	}

	/** Re-read every preference from the user settings file.
	 */
	public void reload(){
		// The file name is the enum constant's name. MODE_PRIVATE keeps the file to this app.
		prefs = context.getSharedPreferences(PreferenceKey.USER_SETTINGS_FILE_NAME.name(),Context.MODE_PRIVATE);

		// Each read passes the field's initial value as the default, so a key missing from the
		// file keeps the value declared above.
		soundsEnabled 		  = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_BTN_SOUNDS.name(), soundsEnabled);
		wordOfDayEnabled 	  = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_BTN_WORDOFDAY.name(), wordOfDayEnabled);
		numBoardEnabled       = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_NUM_BRD.name(), numBoardEnabled);
		autoTilePlace         = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_AUTO_TILE_PLACE.name(), autoTilePlace);
		preMoveValidation	   = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_ENABLE_PRE_MOVE_VALIDATION.name(), preMoveValidation);
		autoZoom			   = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_AUTO_ZOOM.name(), autoZoom);
		dictionary			   = prefs.getString(PreferenceKey.LEXPRO_FLG_DICTIONARY.name(), dictionary);
		archiveList			   = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_ARCHIVE_LIST.name(), archiveList);
		firstTimeStatScreen  = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_FIRST_TIME_STAT_SCREEN.name(), firstTimeStatScreen);
		firstTimeMovePlayed   = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_FIRST_TIME_MOVE_PLAYED.name(), firstTimeMovePlayed);
		facebookFriendListPermission = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_FACEBOOK_FRIENDLIST_PREMISSION.name(), facebookFriendListPermission);		
		
		quickPlayData		   = prefs.getString(PreferenceKey.LEXPRO_QUICK_PLAY_GAME_DATA.name(), quickPlayData);
		gameChatInfo		   = prefs.getString(PreferenceKey.LEXPRO_GAME_CHAT_INFO.name(), gameChatInfo);
		sendMoveCount		 = prefs.getInt(PreferenceKey.LEXPRO_FLG_SEND_MOVE_COUNT.name(), sendMoveCount);
		reviewReminder      = prefs.getLong(PreferenceKey.LEXPRO_REVIW_REMINDER.name(), reviewReminder);
		videoAdReminder     = prefs.getLong(PreferenceKey.LEXPRO_VIDEO_AD_REMINDER.name(), videoAdReminder);
		googleAppReminder   = prefs.getLong(PreferenceKey.LEXPRO_GOOGLE_APP_REMINDER.name(), googleAppReminder);
		nudgeReminder       = prefs.getLong(PreferenceKey.LEXPRO_NUDGE_REMINDER.name(), nudgeReminder);
		facebookImageDeleteReminder       = prefs.getLong(PreferenceKey.LEXPRO_FACEBOOK_IMAGE_DELETE_REMINDER.name(), facebookImageDeleteReminder);
		firstTimeHostScreen  = prefs.getInt(PreferenceKey.LEXPRO_FLG_FIRST_TIME_HOST_SCREEN.name(), firstTimeHostScreen);
		serviceInfo  	  = prefs.getInt(PreferenceKey.LEXPRO_SERVICE_INFO.name(), serviceInfo);
		newsFeedInfo  = prefs.getString(PreferenceKey.LEXPRO_NEWS_FEED_INFO.name(),newsFeedInfo);
		firstTimePlayed     = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_FIRST_TIME_PLAYED.name(), firstTimePlayed);
		firstTimeNoActiveGames = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_FIRST_TIME_NO_ACTIVE_GAMES.name(),firstTimeNoActiveGames);
		firstScrollTooltip	 = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_FIRST_SCROLL_TOOLTIP.name(),firstScrollTooltip);
		gcmEnabled            = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_GCM.name(),gcmEnabled);
		notifySounds          = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name(),notifySounds);
		// The default here is the literal true rather than the field, but both are true.
		referrerFlag			= prefs.getBoolean(PreferenceKey.LEXPRO_FLG_REFFERER.name(),true);
		friendFinder		 = prefs.getString(PreferenceKey.LEXPRO_FRIENDFINDER.name(), friendFinder);
		previousVersionCode  = prefs.getInt(PreferenceKey.PREVIOUS_VERSION_CODE.name(), previousVersionCode);
		quickBoard          = prefs.getBoolean(PreferenceKey.LEXPRO_QUICK_BOARD.name(),quickBoard);
		wordMeaning         = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_WORDMEANING.name(),wordMeaning);
		largeDevice           = prefs.getBoolean(PreferenceKey.LEXPRO_LARGE_DEVICE.name(), largeDevice);
		askToPlaySubmit           = prefs.getBoolean(PreferenceKey.LEXPRO_FLG_ASK_TO_PLAY_SUBMIT.name(), askToPlaySubmit);
		scrollDownTip           = prefs.getString(PreferenceKey.LEXPRO_SCROLL_DOWN_TIP.name(),scrollDownTip);
		if(scrollDownTip!=null && scrollDownTip.length()>0) {
			// split takes a regular expression, so the bar must be escaped. The default
			// "T|T|T|T|T|T|T|T" gives eight entries. Trailing empty pieces are dropped, so "T||"
			// gives a one-entry array. A null or empty stored value leaves the eight-entry default
			// array in place.
			String[] data = scrollDownTip.split("\\|");
			scrollDownTips = data;
		}
		hideGameboardButtonText = prefs.getBoolean(PreferenceKey.HIDE_GAMEBOARD_BUTTON_TEXT.name(), hideGameboardButtonText);

		// These keys are plain literals rather than PreferenceKey names, and each must match the
		// literal in its setter exactly, or the stored count is never read back.
		offlinePlayedCount	= prefs.getInt("offline_game_played_count_vs_computer", offlinePlayedCount);
		offlineWonCount	= prefs.getInt("offline_game_won_count_vs_computer", offlineWonCount);
		offlineLostCount	= prefs.getInt("offline_game_lost_count_vs_computer", offlineLostCount);
		offlineDrawnCount	= prefs.getInt("offline_game_drawn_count_vs_computer", offlineDrawnCount);
		dictionaryChooserDisabled = prefs.getBoolean("dictionary_chooser_disabled",dictionaryChooserDisabled);
		inviteSenderGuid = prefs.getString("invite_sender_guid", inviteSenderGuid);
		hostGameDetails = prefs.getString("host_game_details", hostGameDetails);		
		appRunCount = prefs.getInt(PreferenceKey.APP_RUN_COUNT.name(), appRunCount);
		boardReviewShown    = prefs.getBoolean(PreferenceKey.BOARD_REVIEW_SHOW.name(),boardReviewShown);
		reviewRewardEarnTime      = prefs.getLong(PreferenceKey.REVIEW_REWARD_EARN_TIME.name(), reviewRewardEarnTime);
		notifyStartTime = prefs.getLong("notify_start_time", notifyStartTime);
		moveCount = prefs.getInt("move_count", moveCount);
		savedWords = prefs.getString("saved_words", savedWords);
	}
	
	/** Create the shared sound pool and load the game sounds into it.
	 */
	private void loadSounds(){
		// Each construction replaces the global pool and reloads every sound. At most two streams
		// play at once. Loading is asynchronous, so a play call made right after construction may
		// be silent.
		GameSettings.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		GameSettings.soundShuffle  		= GameSettings.soundPool.load(context, R.raw.shuffle, 1);
		// The clear sound is loaded with priority 3; every other sound uses 1.
		GameSettings.soundClear  		= GameSettings.soundPool.load(context, R.raw.clear, 3);
		GameSettings.soundError  		= GameSettings.soundPool.load(context, R.raw.error, 1);
		GameSettings.soundInvalidWord 		= GameSettings.soundPool.load(context, R.raw.invalid_word, 1);
		GameSettings.soundPlaceTile  		= GameSettings.soundPool.load(context, R.raw.place_tile, 1);
		GameSettings.soundTilePlacing  		= GameSettings.soundPool.load(context, R.raw.tile_placing, 1);
		GameSettings.soundButtonTouch 		= GameSettings.soundPool.load(context, R.raw.button_touch, 1);
		GameSettings.soundWordSuccess 	= GameSettings.soundPool.load(context, R.raw.word_success, 1);
		GameSettings.soundBingo 	= GameSettings.soundPool.load(context, R.raw.bingo, 1);
		GameSettings.soundGameStart = GameSettings.soundPool.load(context, R.raw.game_start, 1);
		GameSettings.soundNewMessage	 = GameSettings.soundPool.load(context, R.raw.new_message, 1);
	}
	/** Get method for the Hide game board button text property
	 * @return flag - boolean.
	 */
	public boolean isHideButtonTextEnabled(){
		return hideGameboardButtonText;
	}		
	
	/** Get method for the dictionary chooser disabled property
	 * @return dictionaryChooserDisabled - boolean
	 */
	public boolean isDictionaryChooserDisabled(){
		return dictionaryChooserDisabled;
	}
	/** Get method for the archiveList property
	 * @return archiveList - boolean
	 */
	public boolean isArchiveListEnabled(){
		return archiveList;
	}
	public boolean isFacebookFriendListPermitted(){
		return facebookFriendListPermission;
	}
	
	/** Check if this is the first time the host screen is being shown.
	 * @return boolean
	 */
	public boolean isHostHintPending(){
		// True while the counter is still below 1, which means clearHostHint has
		// never run for this preference file.
		return firstTimeHostScreen < 1 ? true : false;
	}
	
	/** Get method for flag indicating the first time the all letters move is played.
	 *
	 * @return boolean
	 */
	public boolean isNewUser(){
		return firstTimeMovePlayed;
	}
	
	/** Check if quick board is enabled in the settings.
	 *
	 * @return boolean
	 */
	public boolean isQuickBoard(){
		return quickBoard;
	}
	
	/** Check if fewer than three moves have been sent.
	 *
	 */
	public boolean isFewMovesSent(){
		// True for 0, 1 or 2 sent moves; from the third call to incrementSendMoveCount onward it
		// is false.
		return sendMoveCount < 3 ? true : false;
	}
	
	/** Get method for the flag which indicates if large device is supported or not.
	 *  @return flag as boolean
	 */
	public boolean isLargeDevice(){
		return largeDevice;
	}
	
	/** Play the given sound when sounds are enabled and the ringer is in normal mode.
	 * The button touch sound is never played.
	 * @param soundId
	 */
	public void playSound(int soundId){
		// The button touch sound is filtered out before any other check, so it never plays through
		// this method. The null pool check covers calls made after releaseSoundPool.
		if(context!=null && soundId!=GameSettings.soundButtonTouch && GameSettings.soundPool != null) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Only the normal ringer mode plays sounds; silent and vibrate modes suppress them
			// even when sounds are enabled.
			if(soundsEnabled && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
				SoundPool soundPool = GameSettings.soundPool;
				// Full volume on both channels, priority 3, no loop (0) and normal rate (1.0f). A
				// zero sound id is skipped.
				if(soundPool != null && (soundId!=0)) soundPool.play(soundId, 1.0f, 1.0f,3, 0, 1.0f);
			}
		}
	}
	
	/** Release sound pool resource.
	 *
	 */
	public void releaseSoundPool(){
		// Clearing the global reference after release makes playSound a no-op. Only constructing a
		// new GameSession creates a pool again.
		SoundPool soundPool = GameSettings.soundPool;
		if(soundPool!=null) {
			soundPool.release();
			GameSettings.soundPool = null;
		}
	}
	
	/** Set the dictionary to be used.
	 * @param key  String key for this preference
	 * @param data
	 */
	public void setDictionaryPreference(String key,String data){
		// Only the dictionary key is acted on. Any other key leaves the dictionary unchanged and
		// commits an empty edit. A null key throws.
		SharedPreferences.Editor editor = prefs.edit();
		if(key.equals(PreferenceKey.LEXPRO_FLG_DICTIONARY.name())){
			dictionary = data;
			editor.putString(PreferenceKey.LEXPRO_FLG_DICTIONARY.name(), dictionary);
		}
		// commit writes synchronously on the calling thread. Its success result is not checked
		// here or in the other setters.
		editor.commit();
	}
	
	/** Set a boolean type for a specific preference key as used in writing to the preference file.
	 *
	 * @param key
	 * @param flag
	 */
	public void setFlag(String key,boolean flag){
		// Only the keys listed below are handled. Any other key changes nothing, although an empty
		// commit still runs. A null key throws before anything is written.
		SharedPreferences.Editor editor = prefs.edit();
		if(key.equals(PreferenceKey.LEXPRO_FLG_AUTO_TILE_PLACE.name())){
			autoTilePlace = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_AUTO_TILE_PLACE.name(), flag);
		}
		else if(key.equals(PreferenceKey.LEXPRO_FLG_ENABLE_PRE_MOVE_VALIDATION.name())){
			preMoveValidation = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_ENABLE_PRE_MOVE_VALIDATION.name(), flag);
		}else if(key.equals(PreferenceKey.LEXPRO_FLG_ASK_TO_PLAY_SUBMIT.name())){
			askToPlaySubmit = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_ASK_TO_PLAY_SUBMIT.name(), flag);
		}
		else if(key.equals(PreferenceKey.LEXPRO_FLG_NUM_BRD.name())){
			numBoardEnabled = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_NUM_BRD.name(), flag);
		}
		else if(key.equals(PreferenceKey.LEXPRO_FLG_AUTO_ZOOM.name())){
			autoZoom = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_AUTO_ZOOM.name(), autoZoom);
		}
		else if(key.equals(PreferenceKey.LEXPRO_FLG_BTN_SOUNDS.name())){
			soundsEnabled = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_BTN_SOUNDS.name(), soundsEnabled);
		}else if(key.equals(PreferenceKey.LEXPRO_FLG_ARCHIVE_LIST.name())){
			archiveList = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_ARCHIVE_LIST.name(), archiveList);
		}
		else if(key.equals(PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name())){
			notifySounds = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name(), notifySounds);
		}else if(key.equals(PreferenceKey.LEXPRO_FLG_WORDMEANING.name())){
			wordMeaning = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_WORDMEANING.name(), wordMeaning);
		}
		else if(key.equals(PreferenceKey.LEXPRO_FLG_BTN_WORDOFDAY.name())){
			wordOfDayEnabled = flag;
			editor.putBoolean(PreferenceKey.LEXPRO_FLG_BTN_WORDOFDAY.name(), wordOfDayEnabled);
		}
		else if(key.equals(PreferenceKey.HIDE_GAMEBOARD_BUTTON_TEXT.name())){
			hideGameboardButtonText = flag;
			editor.putBoolean(PreferenceKey.HIDE_GAMEBOARD_BUTTON_TEXT.name(), hideGameboardButtonText);
		}
		editor.commit();
	}
	
	/** Increment the application run count, unless it is already 11 or 12.
	 *
	 */
	public void incrementAppRunCount(){
		// Only 11 and 12 stop the count. Counting up from 0, runs climb to 11 and then stay there,
		// while 12 is reached only through updateReviewState. Either value keeps this method
		// from writing again.
		if(appRunCount!=12 && appRunCount != 11){
			++appRunCount;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PreferenceKey.APP_RUN_COUNT.name(), appRunCount);
			editor.commit();
		}
	}
	
/** Set the app run count to 12, which stops it from being incremented.
	 *
	 */
	public void updateReviewState(){
		// 12 is one of the two values that incrementAppRunCount refuses to move past.
		appRunCount = 12;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PreferenceKey.APP_RUN_COUNT.name(), appRunCount);
		editor.commit();
		
	}
	
/** Flag indicating if a board review has been shown.
	 *
	 */
	public void onReviewPromptShown(){
		boardReviewShown = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.BOARD_REVIEW_SHOW.name(), boardReviewShown);
		editor.commit();
	}
	
	/** Set or reset the Facebook friend list permission flag.
	 * @param flag
	 */
	public void setFriendsPermission(boolean flag) {
		this.facebookFriendListPermission = flag;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_FLG_FACEBOOK_FRIENDLIST_PREMISSION.name(), this.facebookFriendListPermission);
		editor.commit();
	}
	
	/** Schedule the Facebook image delete reminder two days from now.
	 *
	 */
	public void scheduleFacebookImageDeleteReminder(){
		// 86400000 ms is one day, so the reminder lands 172,800,000 ms (48 hours) after the
		// current wall-clock time, in epoch milliseconds.
		facebookImageDeleteReminder = System.currentTimeMillis() + (86400000L * 2L);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PreferenceKey.LEXPRO_FACEBOOK_IMAGE_DELETE_REMINDER.name(), facebookImageDeleteReminder);
		editor.commit();
	}
	
	/** Set the flag which indicates that the screen scroll tooltip was shown.
	 *
	 */
	public void dismissScrollTooltip(){
		firstScrollTooltip = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_FLG_FIRST_SCROLL_TOOLTIP.name(), firstScrollTooltip);
		editor.commit();
	}
	
	/** Increment the count of the times the first time host screen has been shown.
	 *
	 */
	public void clearHostHint(){
		++firstTimeHostScreen;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PreferenceKey.LEXPRO_FLG_FIRST_TIME_HOST_SCREEN.name(), firstTimeHostScreen);
		editor.commit();
	}
	
	/** Flag the fact that the first all letters move has been played.
	 *
	 */
	public void clearNewUser(){
		firstTimeMovePlayed = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_FLG_FIRST_TIME_MOVE_PLAYED.name(), firstTimeMovePlayed);
		editor.commit();
	}
	
	/** Clear the flag for the first time there are no active games.
	 *
	 */
	public void markFirstTimeNoActiveGames(){
		firstTimeNoActiveGames = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_FLG_FIRST_TIME_NO_ACTIVE_GAMES.name(),firstTimeNoActiveGames);
		editor.commit();
	}
	
	public void markFirstTimePlayed(){
		firstTimePlayed = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_FLG_FIRST_TIME_PLAYED.name(), firstTimePlayed);
		editor.commit();
	}
	
	/**
	 * Writes whatever setGameChatInfo last stored in memory. setGameChatInfo alone does not
	 * persist anything.
	 */
	public void saveGameChatInfo(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PreferenceKey.LEXPRO_GAME_CHAT_INFO.name(),gameChatInfo);
		editor.commit();
	}
	
	public void enableGcm(){
		gcmEnabled = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_FLG_GCM.name(), gcmEnabled);
		editor.commit();
	}
	
	/** Return the count of the number of times the app has been run.
	 *
	 * @return int
	 */
	public int getAppRunCount(){
		return appRunCount;
	}
	
	/** Save the last host game's details as a comma delimited string.
	 */
	public void hostGame(String dic,String mode,String speed,int min,int max,String note){
		// Fields are joined with commas in this fixed order. For example ("a","b","w",3,4,"t") is
		// stored as "a,b,w,3,4,t", and a null argument is written as the text "null".
		hostGameDetails = dic + "," + mode +"," + speed + "," + min + "," + max + "," + note;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("host_game_details", hostGameDetails);
		editor.commit();
	}
 
	public boolean isConfirmMoveEnabled(){
		return askToPlaySubmit;
	}
	
	/**
	 * Persists the value last given to setSavedGame, which by itself only changes the
	 * field.
	 */
	public void savePreferences(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PreferenceKey.LEXPRO_QUICK_PLAY_GAME_DATA.name(), quickPlayData);
		editor.commit();
	}
	
	public boolean isAutoTilePlaceEnabled(){
		return autoTilePlace;
	}

	public void saveReviewRewardTime(){
		// Stored as epoch milliseconds of the moment this is called.
		reviewRewardEarnTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PreferenceKey.REVIEW_REWARD_EARN_TIME.name() ,reviewRewardEarnTime);
		editor.commit();
	}

	public boolean isRated(){
		return boardReviewShown;
	}
	
	public void incrementSendMoveCount(){
		++sendMoveCount;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PreferenceKey.LEXPRO_FLG_SEND_MOVE_COUNT.name(), sendMoveCount);
		editor.commit();
	}
	
	/** Get the currently selected dictionary type
	 * @return dictionary type
	 */
	public String getDictionary(){
		return dictionary;
	}
	
	/**
	 * The field and the file are updated together, so getNotificationIndex returns this value either
	 * way.
	 */
	public void setNotifyState(int info){
		SharedPreferences.Editor editor = prefs.edit();
		serviceInfo = info;
		editor.putInt(PreferenceKey.LEXPRO_SERVICE_INFO.name(),serviceInfo);
		editor.commit();
	}
	
	/** Check if pre-move validation is enabled or not.
	 * @return boolean
	 */
	public boolean isPreMoveValidation(){
		return preMoveValidation;
	}
	
	public void setAppVersion(int code){
		previousVersionCode = code; 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PreferenceKey.PREVIOUS_VERSION_CODE.name(),previousVersionCode );
		editor.commit();
	}
	
	public long getFacebookImageDeleteReminder(){
		return facebookImageDeleteReminder;
	}
	
	public void setWordMeaning(boolean flag) {
		this.wordMeaning = flag;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_FLG_WORDMEANING.name(), this.wordMeaning);
		editor.commit();
	}
	
	public boolean isFirstScrollTooltip(){
		return firstScrollTooltip;
	} 
	
	
	public void setDictionary(String dictionary){
		this.dictionary = dictionary;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PreferenceKey.LEXPRO_FLG_DICTIONARY.name(), this.dictionary);
		editor.commit();
	} 
	
	public boolean isFirstTimeNoActiveGames(){
		return firstTimeNoActiveGames;
	}
	
	public void disableDictionaryChooser(){
		dictionaryChooserDisabled = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dictionary_chooser_disabled", dictionaryChooserDisabled);
		editor.commit();
	}
	
	public boolean isFirstTimePlayed(){
		return firstTimePlayed;
	}
	
	/**
	 * Memory only; call saveGameChatInfo to keep the value across runs.
	 */
	public void setGameChatInfo(String info){
		gameChatInfo = info;
	}
	
	public String getGameChatInfo(){
		return gameChatInfo;
	}
	
	public void setLargeDevice(boolean flag) {
		this.largeDevice = flag;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_LARGE_DEVICE.name(), this.largeDevice);
		editor.commit();
	}
	
	
	public boolean isSoundEnabled(){
	    return soundsEnabled;	
	}
	
	public void setDrawCount(int data){
		offlineDrawnCount = data;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("offline_game_drawn_count_vs_computer", offlineDrawnCount);
		editor.commit();
	}
	
	public String getLastHostSettings(){
		return hostGameDetails;
	}
	
	public void setLossCount(int data){
		offlineLostCount = data;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("offline_game_lost_count_vs_computer", offlineLostCount);
		editor.commit();
	}
	
	public boolean isNotificationSoundEnabled(){
		return notifySounds;	
	}
	
	public void setGameCount(int data){
		offlinePlayedCount = data;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("offline_game_played_count_vs_computer", offlinePlayedCount);
		editor.commit();
	}
	
	
	public int getDrawCount(){
		return offlineDrawnCount;	
	}

	
	public void setWinCount(int data){
		offlineWonCount = data;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("offline_game_won_count_vs_computer", offlineWonCount);
		editor.commit();
	}
	
	public int getLossCount(){
		return offlineLostCount;	
	}
	
	public void disableQuickBoard(){
		quickBoard = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PreferenceKey.LEXPRO_QUICK_BOARD.name(), quickBoard);
		editor.commit();
	}
	
	public int getGameCount(){
		return offlinePlayedCount;
	}
	
	/**
	 * Memory only; savePreferences writes it to the preference file.
	 */
	public void setSavedGame(String data){
		quickPlayData = data;	
	}
	
	public int getWinCount(){
		return offlineWonCount;
	}
	
	public boolean isNumberedBoardEnabled(){
		return numBoardEnabled;	
	}

	
	public long getReviewReminder(){
		return reviewReminder;	
	}

	public long getReviewRewardTime(){
		return reviewRewardEarnTime;
	}

	/** Read the service info straight from the preference file.
	 */
	public int getNotificationIndex(){
	  // Reads the file rather than the field, so a value written through another GameSession on
	  // the same file is seen here. The field is only the fallback when the key is absent.
	  return prefs.getInt(PreferenceKey.LEXPRO_SERVICE_INFO.name(),serviceInfo);	
	}
	
	public int getPreviousVersionCode(){
	  return previousVersionCode;
	}

	public boolean isWordMeaningEnabled(){
		return wordMeaning;
	}
	
	public boolean isWordOfDayEnabled(){
		return wordOfDayEnabled;
	}
	
	public String getSavedGame(){
		return quickPlayData;
	}
	
	public boolean isAutoZoomEnabled(){
		return autoZoom;	
	}
	
	public long getNotifyStartTime(){
		return notifyStartTime;
	}

	public int getMoveCount(){
		return moveCount;
	}

	/** In memory only: the friend list was synced in this process.
	 */
	public boolean isFriendsSynced(){
		return friendsSynced;
	}

	public void setFriendsSynced(boolean flag){
		friendsSynced = flag;
	}

	/** Word meanings feature switch; there is no stored key for it.
	 */
	public boolean hasWordMeanings(){
		return true;
	}

	/** Saved word meanings as "word,meaning|…".
	 */
	public String getSavedWords(){
		return savedWords;
	}

	public boolean isBingoAlertEnabled(){
		return true;
	}
}
