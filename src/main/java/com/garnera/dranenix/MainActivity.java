/*
 * Shared base for the app's screens: subclasses override the empty hooks such as
 * onDictionaryReady, onGameKey, onSwipeLeft, onLiveGameEnd and onStatsRefreshed, while this class
 * supplies the dialogs, requests and animated panels they use. onStart has to run before the rest,
 * because it binds appStorage, session and accountManager, performs the application's one-time
 * set-up and then calls init. Network and dictionary work runs on threads started here and returns
 * to the screen through helpers that post to the UI thread, such as showLoadingDialog,
 * showErrorDialog and finishProgress. Shared state lives in appStorage and the static GameSettings
 * fields, and one Timer with progressValue animates whichever ProgressBar was passed in last.
 */
package com.garnera.dranenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnera.playlive.GameBoardLiveActivity;
import com.garnera.playlive.LiveSocketClient;
import com.dranenix.support.ApplicationStorage;

import ads.BannerManager;
import ads.ConsentManager;
import ads.InterstitialManager;

import app.callback.LiveListener;

import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.GameSettings.DictionaryType;
import app.codec2.GameSettings.FacebookDataType;
import app.codec2.GameSettings.RobotLevel;

import app.model.GameSession;

import app.dictionary.Dictionary;

import app.model.AccountManager;
import app.model.DictionaryDownloader;
import app.model.FileCache;
import app.model.FontSet;
import app.model.Game;
import app.model.PuzzleState;
import app.model.GameListManager;
import app.model.GameMode;
import app.model.GameState;
import app.model.GameStats;
import app.model.GlobalAccountManager;
import app.model.GlobalAccountManager.AccountErrorType;
import app.model.NetworkChecker;
import app.model.PictureEntry;
import app.model.ResultListener;
import app.model.WordEntry;

import app.net.HttpClient;

import app.model.PushRegistrar;

import app.ui.HostGameJoinView;
import app.ui.LoadingDialog;
import app.ui.PushNotifier;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base activity with shared dialogs, dictionary loading, stats requests and live game helpers.
 */
public class MainActivity extends AppCompatActivity implements
    View.OnClickListener, OnConnectionFailedListener, ResultListener {
	/**
	 * Static, so shared by every instance of this activity and its subclasses; written only
	 * through setStatsLoaded.
	 */
	static boolean fbStatsLoaded;
	static boolean h2hStatsLoaded;
	public GestureDetector gestureDetector;
	public Intent launchIntent = null;
	public ApplicationStorage appStorage = null;
	public GameSession session = null;
	private LoadingDialog loadingDialog = null;
	private InterstitialManager helper = null;
	public boolean needsRefresh = false;
	public AccountManager accountManager = null;
	/**
	 * When true, closing a dialog from showErrorDialog clears it and calls the onSignInComplete
	 * hook.
	 */
	private boolean isDestroyed = false;
	public RelativeLayout contentLayout = null;
	// time increment sent with new live games
	public String timeIncrement = "0";
	// blocks all touch events once the activity is being destroyed
	private boolean touchBlocked = false;
	private InputMethodManager inputMethodManager = null;
	// current dialog instance created via Builder
	private AlertDialog.Builder activeDialogBuilder = null;
	/**
	 * Cleared when the resume prompt is answered or the mode dialog is reached, and set again once
	 * a choice is made in showGameModeDialog.
	 */
	public boolean canStartNewGame = true;
	// resume game dialog builder instance
	public AlertDialog.Builder resumeDialogBuilder = null;
	/**
	 * Bar animated by applyDictionaryChange's built-in loads; the progress helpers skip a null
	 * bar.
	 */
	ProgressBar progressBar = null;
	/**
	 * Item labels of the option dialogs, rebuilt each time a dialog opens and emptied and dropped
	 * when it is dismissed.
	 */
	private Vector<String> modeOptions = null, levelOptions = null,
	dictionaryOptions = null;
	private AlertDialog.Builder optionsDialogBuilder = null;
	private AlertDialog optionsDialog = null;
	private NetworkChecker networkChecker = new NetworkChecker();
	private DictionaryDownloader downloadTask = null;
	private AlertDialog.Builder confirmDialogBuilder = null;
	private Intent serviceIntent = null;
	private Vector<String> extraOptions = null;
	public boolean pendingRefresh = false;
	/**
	 * Read by GameLoadTask to choose between the rematch panel and the live board;
	 * sendRematchAccept clears it and GameLoadTask sets it back.
	 */
	public boolean rematchAvailable = true;
	/**
	 * Rematch panel built by GameLoadTask; the live listener's onRetry ends its countdown.
	 */
	HostGameJoinView liveGame = null;
	/**
	 * messageDialog holds the single dialog that showUpdateNotice keeps open.
	 */
	AlertDialog messageDialog = null, secondaryDialog = null;
	/**
	 * Tags of panels whose slide-in (entered) or slide-out (exited) animation has already played;
	 * a later show or hide of the same tag skips the animation.
	 */
	public ArrayList<String> enteredViewTags = new ArrayList<String>();
	public ArrayList<String> exitedViewTags = new ArrayList<String>();
	/**
	 * State of the one shared progress animation: the running Timer, the lock each tick holds
	 * while posting, and the value ProgressUpdateTask steps from 1 to 99 and back to 0.
	 */
	Timer progressTimer = null;
	Object progressLock = new Object();
	int progressValue = 0;

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Once touchBlocked is set the method returns true, reporting every event as consumed
		// without passing it to any view.
		if (!touchBlocked) {
			return super.dispatchTouchEvent(event);
		}
		return touchBlocked;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys keep the default handling; any other key goes only to the onGameKey hook and
		// is reported as unhandled by returning false.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return super.onKeyDown(keyCode, event);
		} else {
			this.onGameKey(keyCode, event);
		}

		return false;
	}

	/**
	 * Pastes an id from the first clipboard item: non-digits are stripped and the rest regrouped,
	 * so "id 1234 5678 9012 x" becomes "1234-5678-9012". No clip, no text or no digits leaves the
	 * field unchanged.
	 */
	void pasteIdFromClipboard(EditText mEditText) {
		ClipboardManager clipboard = null;
		ClipData.Item item;
		String clipText;
		ClipData cData;

		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		cData = clipboard.getPrimaryClip();
		if (cData == null || cData.getItemCount() == 0) {
			return;
		}
		item = cData.getItemAt(0);

		if (item.getText() != null) {
			clipText = item.getText().toString();
			// remove other characters beside numbers
			clipText = clipText.replaceAll("[^0-9]", "");
			clipText = formatIdWithDashes(clipText);

			if (!clipText.equals("")) {
				// Clearing first and then inserting at 0 replaces the whole content with the
				// formatted id.
				mEditText.setText("");
				mEditText.getText().insert(0, clipText);
			}
		}
	}

	// groups the digits of an id in blocks of four separated by dashes
	String formatIdWithDashes(String id) {
		// At most twelve digits are kept, and a dash follows each full block: "12345678901234"
		// gives "1234-5678-9012", "123456" gives "1234-56", "12345678" gives "1234-5678-", and
		// anything shorter than four comes back unchanged.
		if (id.length() >= 4) {
			String formatted = id.substring(0, 4) + "-";
			if (id.length() >= 8) {
				formatted += id.substring(4, 8) + "-";
				if (id.length() >= 12) {
					formatted += id.substring(8, 12);
				} else {
					formatted += id.substring(8, id.length());
				}
			} else {
				formatted += id.substring(4, id.length());
			}
			id = formatted;
		}
		return id;
	}

	/**
	 * Copies the field's text as it is under a fixed clip label; an empty field leaves the
	 * clipboard alone.
	 */
	void copyIdToClipboard(EditText mEditText) {
		String clipText;

		clipText = mEditText.getText().toString();
		if (clipText != null && !clipText.equals("")) {
			ClipboardManager clipboard = null;
			ClipData cData;

			clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cData = ClipData.newPlainText("Dranenix ID", clipText);
			clipboard.setPrimaryClip(cData);
		}
	}

	/**
	 * Keeps the downloader in downloadTask, shows its progress dialog and then runs it with the
	 * URL; len is the same expected length that loadDictionaryFile receives for that language.
	 */
	private void startDictionaryDownload(final String rurl, final String fileLabel, final int len) {
		downloadTask = new DictionaryDownloader(this, fileLabel, len);
		downloadTask.createProgressDialog();
		downloadTask.execute(rurl);
	}

	/**
	 * Looks only in the app's internal files directory; true when the named file exists there.
	 */
	private boolean hasLocalFile(String filename) {
		boolean result = true;
		File file;
		file = new File(getFilesDir(), filename);
		if (!file.exists()) {
			result = false;
		}
		return result;
	}

	/**
	 * Treats the input as seconds since the epoch and formats it in GMT with the given pattern:
	 * "90" with "mm:ss" gives "01:30". A null input leaves sdf null and the call throws
	 * NullPointerException; a non-numeric one throws NumberFormatException.
	 */
	public static String formatUnixTime(String unixSeconds, String dateFormat) {
		long mls = 0;
		SimpleDateFormat sdf = null;

		if (unixSeconds != null) {
			mls = Long.parseLong(unixSeconds) * 1000;
			sdf = new SimpleDateFormat(dateFormat);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		return sdf.format(mls);
	}

	/**
	 * Shows the loading dialog, then for GET_GLOBAL_ID or CONFLICT_HANDLING re-runs registerUser
	 * with the callback accountManager holds pending; any other type only shows the loading
	 * dialog.
	 */
	private void addRetryButton(AlertDialog.Builder builder, final AccountErrorType errorType) {
		builder.setPositiveButton("Tap To Try Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showLoadingDialog();
				switch (errorType) {
					case GET_GLOBAL_ID:
						accountManager.registerUser(accountManager.getPendingCallback());
						break;
					case CONFLICT_HANDLING:
						accountManager.registerUser(accountManager.getPendingCallback());
						break;
				}
			}
		});
	}

	/**
	 * Yes shows the loading dialog, then calls associateProvider for ASSOCIATION or setEmail for MERGE; No
	 * calls setAppId for either without a loading dialog. Other types get buttons that do nothing.
	 */
	private void addYesNoButtons(AlertDialog.Builder builder, final AccountErrorType errorType, final String medium) {
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showLoadingDialog();
				switch (errorType) {
					case ASSOCIATION:
						accountManager.associateProvider(medium);
						break;
					case MERGE:
						accountManager.setEmail(medium);
						break;
				}
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (errorType) {
					case ASSOCIATION:
						accountManager.setAppId(medium);
						break;
					case MERGE:
						accountManager.setAppId(medium);
						break;
				}
			}
		});
	}

	/**
	 * Joins appStorage's labels into one string of key,value pairs separated by "|" in the map's
	 * iteration order, e.g. {a=1, b=2} gives "a,1|b,2", and saves it as the session's chat info.
	 */
	private void saveStoredPreferences() {
		String data;

		try {
			data = "";
			for (Map.Entry<?, ?> entry : appStorage.getLabels().entrySet()) {
				if (data.length() > 0) {
					data += "|";
				}
				data += entry.getKey().toString() + ",";
				data += entry.getValue().toString();
			}
			session.setGameChatInfo(data);
			session.saveGameChatInfo();
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Stores versionName in GameSettings.appVersion, with "0" when the package lookup fails.
	 */
	private void loadAppVersion() {
		PackageInfo pinfo = null;

		try {
			pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			GameSettings.appVersion = pinfo.versionName;
		} catch (Exception ex) {
			GameSettings.appVersion = "0"; // default value
		}
	}

	// resolves the server host in the background
	private void pingServer() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// The returned addresses and any lookup failure are both discarded.
					InetAddress.getAllByName(GameSettings.serverHost("aws.gameserver.example"));
				} catch (Exception ex) {
				}
			}
		});
		t.start();
	}

	/**
	 * Prints the stack trace and records the throwable as a non-fatal report in Firebase
	 * Crashlytics; the catch blocks throughout these classes call it.
	 */
	public static void logError(Throwable ex) {
		ex.printStackTrace();
		FirebaseCrashlytics.getInstance().recordException(ex);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onJsonReceived(JSONObject jsonObject) {
	}

	public void onGameKey(int keyCode, KeyEvent msg) {
	}

	/**
	 * Hides the keyboard from whichever view holds focus rather than from the given field, and
	 * does nothing when no view has focus.
	 */
	public void hideKeyboard(EditText editText) {
		if (inputMethodManager == null) {
			inputMethodManager =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	/**
	 * Writes a new GameMode into appStorage's cached record, which the dictionary dialogs later
	 * extend with a dictionary code. "PASS_N_PLAY" gets two players, "LEX Robot" gets the level,
	 * and any other id, e.g. "SOLITAIRE", gets only the player type. The session's saved game is
	 * cleared.
	 */
	public void startRobotGame(String robotId, RobotLevel robotLevel) {
		GameMode currentStage;

		currentStage = new GameMode();
		currentStage.setPlayerType(robotId);
		if (robotId.equalsIgnoreCase("PASS_N_PLAY")) {
			currentStage.setPlayerCount(String.valueOf(2));//default for two players
		} else if (robotId.equalsIgnoreCase("LEX Robot")) {
			currentStage.setRobotLevel(robotLevel);
		}
		appStorage.setCachedRecord(currentStage);
		session.setSavedGame(null);
	}

	public boolean isChromeOsDevice() {
		if (getApplicationContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasMinSdk() {
		// Parses the legacy string SDK field; true from API level 8 upward.
		return (Integer.parseInt(android.os.Build.VERSION.SDK) >= 8);
	}

	public void onConnectivityChanged(boolean isConnected, boolean showMessage) {
	}

	public void init() {
	}

	/**
	 * Loading runs on a new thread between showing and dismissing the loading dialog, and
	 * onDictionaryReady is called on that worker thread. Callers set the dictionary state right
	 * after starting this, before the file has finished loading.
	 */
	public void loadDictionaryFile(String trieFileName, int dicLength) {
		Thread thdMy = new Thread(new Runnable() {
			public void run() {
				try {
					showLoadingDialog();
					Dictionary.loadDictionaryFile(trieFileName, dicLength, MainActivity.this);
					onDictionaryReady();
					dismissLoadingDialogOnUi();
				} catch (Exception e) {
					dismissLoadingDialogOnUi();
					logError(e);
				}
			}
		});
		thdMy.start();
	}

	/**
	 * With a saved game it asks whether to resume: yes reloads that game's dictionary through
	 * applyDictionaryChange(false), and no opens the mode dialog. Without a saved game the mode
	 * dialog opens at once. A failure building the prompt is ignored.
	 */
	public void offerResumeGame() {
		if (session.getSavedGame() != null) {
			try {
				resumeDialogBuilder = new AlertDialog.Builder(this);
				resumeDialogBuilder.setMessage(getString(R.string.game_in_progress)).setCancelable(
					true).setPositiveButton(getString(R.string.yes_resume_game),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							canStartNewGame = false;
							applyDictionaryChange(false);
							dialog.cancel();
							resumeDialogBuilder = null;
						}
					}).setNegativeButton(getString(R.string.no_thanks),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							canStartNewGame = false;
							showGameModeDialog();
							dialog.cancel();
							resumeDialogBuilder = null;
						}
					});
				AlertDialog alert = resumeDialogBuilder.create();
				alert.show();
			} catch (Exception ex) {
			}
		} else {
			canStartNewGame = false;
			showGameModeDialog();
		}
	}

	public void onDictionaryReady() {
	}

	/**
	 * Runs on its own thread. With update set, the code the caller chose in the cached record is
	 * loaded: "sow" loads SOW, any other code TWL. Without it, the saved game's dictionary is loaded
	 * unless already active.
	 */
	public void applyDictionaryChange(final Boolean update) {
		Thread thdMy = new Thread(new Runnable() {
			public void run() {
				try {
					String sgd;

					if (update) {
						// Callers pass true only when the chosen dictionary is not already active,
						// so a "twl" record takes the first branch and a "sow" record the second.
						if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_TWL
								&& !"sow".equals(appStorage.getCachedRecord().getDictionary())) {
							startProgressTimer(progressBar);
							Dictionary.loadDictionary((byte) 1,MainActivity.this);
							// The state is recorded only after loadDictionary returns, so an
							// exception leaves the previous state in place and skips
							// onDictionaryReady.
							appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_TWL);
							onDictionaryReady();
							finishProgress(progressBar);
						} else if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_SOW) {
							startProgressTimer(progressBar);
							Dictionary.loadDictionary((byte) 0,MainActivity.this);
							appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_SOW);
							onDictionaryReady();
							finishProgress(progressBar);
						}
					} else {
						sgd = session.getSavedGame();
						if (sgd != null) {
							// The saved game is a "~"-separated record whose field 17 is a
							// ","-separated list with the dictionary code at index 3; a shorter
							// record throws and ends up in the catch below.
							sgd = sgd.split("~")[17];
							sgd = sgd.split(",")[3];
							// French and Italian load from files on a further thread through
							// loadDictionaryFile; sow and twl load here under progressBar. A code
							// matching none of the four does nothing.
							if (sgd.equalsIgnoreCase("FR")) {
								if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_FR) {
									loadDictionaryFile("French.trie", 100951);
									appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_FR);
								} else {
									onDictionaryReady();
								}
							} else if (sgd.equalsIgnoreCase("IT")) {
								if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_IT) {
									loadDictionaryFile("Italian.trie", 169520);
									appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_IT);
								} else {
									onDictionaryReady();
								}
							} else if (sgd.equalsIgnoreCase("sow")) {
								startProgressTimer(progressBar);
								// Unlike the update path, these branches call onDictionaryReady
								// even when the dictionary is already active.
								if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_SOW) {
									Dictionary.loadDictionary((byte) 0,MainActivity.this);
									appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_SOW);
								}
								onDictionaryReady();
								finishProgress(progressBar);
							} else if (sgd.equalsIgnoreCase("twl")) {
								startProgressTimer(progressBar);
								if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_TWL) {
									Dictionary.loadDictionary((byte) 1, MainActivity.this);
									appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_TWL);
								}
								onDictionaryReady();
								finishProgress(progressBar);
							}
						}
					}
				} catch (Exception e) {
					dismissLoadingDialogOnUi();
					logError(e);
				}
			}
		});
		thdMy.start();
	}

	// starts or stops the notification service
	public void toggleNotifyService(boolean started) {
		// A fresh intent for NotifyService is built on each call; stopping matches by component,
		// so it stops the instance an earlier call started.
		serviceIntent = new Intent(this, NotifyService.class);
		if (started) {
			startService(serviceIntent);
		} else {
			stopService(serviceIntent);
		}
	}

	/**
	 * Sends a start-game request from a new thread with the progress animation running. mId holds
	 * up to three comma-separated opponent ids for p2uid to p4uid: "11,22" sets p2uid 11 and p3uid
	 * 22 with playerCount 2. Ids past the third are counted but not sent.
	 */
	public void startNewGame(final String mId, final boolean isLive, final String opponents,
							 final String dic, final ProgressBar bar) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				int playerCount = 0;
				JSONObject jdata;
				JSONObject ldata;
				JSONObject robj;

				try {
					startProgressTimer(bar);
					jdata = new JSONObject();
					jdata.put("action", LiveSocketClient.LiveCommand.START_NEW_GAME.getCommand());
					jdata.put("channel", "wdsr");
					jdata.put("source", opponents);
					jdata.put("uuid", GameSettings.uuid);
					jdata.put("guid", GameSettings.guid);
					jdata.put("dic", dic);
					jdata.put("boardtype", "N");
					jdata.put("p1uid", GameSettings.guid);

					String[] items = mId.split(",");
					playerCount = items.length;
					for (int i = 0; i < items.length; i++) {
						switch (i) {
							case 0:
								jdata.put("p2uid", "" + items[i]);
								break;
							case 1:
								jdata.put("p3uid", "" + items[i]);
								break;
							case 2:
								jdata.put("p4uid", "" + items[i]);
								break;
						}
					}

					// Live games go out over the socket and their reply is not handled here; the
					// others are posted over HTTP and, on success, turned into a Game added to the
					// account's my-turn games, lastGame and history.
					if (isLive) {
						jdata.put("gametype", "LR");
						ldata = new JSONObject();
						ldata.put("duration", "400");
						ldata.put("increament", timeIncrement);
						ldata.put("rated", "y");// y default
						jdata.put("livegame", ldata);
						LiveSocketClient.getInstance(MainActivity.this).send(jdata);
					} else {
						jdata.put("gametype", "ER");
						robj = HttpClient.post(GameSettings.serverUrl("https://api.gameserver.example/api/game?"), jdata);
						if (robj != null) {
							if (robj.optString("check").equalsIgnoreCase("Success")) {
								GameState response =
										appStorage.getGameState();
								if (response == null) {
									response = new GameState(MainActivity.this);
								}
								// The Game below is built from the fields this shared GameState
								// holds after handleResponse.
								response.handleResponse(robj, appStorage.getAnalyticsTracker(), getClass());
								appStorage.setGameState(response);
								Game gameInstance;

								gameInstance = new Game(GameSettings.guid);
								// More than one opponent id starts a team game using the third and
								// fourth player fields; one id starts a two-player game.
								if (playerCount > 1) {
									gameInstance
											.initTeamGame(response.gameId,
													response.player1Name,
													response.player1Score,
													response.player2Id,
													response.player2Name,
													response.player2Score,
													response.player3Id,
													response.player3Name,
													response.player4Id,
													response.player4Name);
								} else {
									gameInstance.initNewGame(response.gameId,
											response.player1Name,
											response.player1Score,
											response.player2Id,
											response.player2Name,
											response.player2Score);
								}
								gameInstance.myTurn = true;
								// The account list is created on first use, as in openGameFeed and
								// the live listener.
								if (appStorage.getAccount() == null) {
									appStorage.setAccount(new GameListManager(MainActivity.this));
								}
								appStorage.getAccount().getMyTurnGames().add(gameInstance);
								appStorage.getAccount().lastGame = gameInstance;
								appStorage.getHistoryList().add(gameInstance);
							} else {
								session.playSound(GameSettings.soundError);
								showErrorDialog(R.string.d_message, robj.optString("msg"));
							}
						} else {
							session.playSound(GameSettings.soundError);
							showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
						}
					}
				} catch (Exception ex) {
					logError(ex);
				}

				// Reached after success, error dialogs or an exception alike, since the catch does
				// not return.
				finishProgress(bar);
			}
		});
		t.start();
	}

	/**
	 * h2hMode becomes GameLoadTask's facebook flag, which decides whether the rematch panel is
	 * filled with stats.
	 */
	public void loadLiveGame(final boolean h2hMode) {
		Thread t = new Thread(new GameLoadTask(MainActivity.this, h2hMode));
		t.start();
	}

	/**
	 * Installs the LiveListener that appStorage hands out as the analytics tracker to
	 * GameState.handleResponse and LiveStatusCallback. Its callbacks map live events onto the game
	 * host, the account's game list, the static stats flags, GameLoadTask and this activity's
	 * hooks.
	 */
	public void registerGameCallbacks() {
		try {
			appStorage.setAnalyticsTracker(new LiveListener() {
				// Message and board updates go to the game host when one exists, then set
				// fbStatsLoaded and reload the font set.
				public void onMessage(String argument) {
					if (appStorage.getGameHost() != null) {
						appStorage.getGameHost().updateFromMessage(argument);
					}
					setStatsLoaded(true);
					FontSet.getInstance(MainActivity.this).reload();
				}

				public void onStart() {
					if (appStorage.getGameHost() != null) {
						appStorage.getGameHost().setNeedsRefresh(true);
					}
					// The live table is hosted: the open host panel shows it with its stop button.
					if (app.model.HostGameWindow.instance != null) {
						app.model.HostGameWindow.instance.refreshHostStatus();
					}
				}

				public void onBoard(JSONArray boardData) {
					if (appStorage.getGameHost() != null) {
						appStorage.getGameHost()
								.updateBoard(boardData);
					}
					setStatsLoaded(true);
					FontSet.getInstance(MainActivity.this).reload();
				}

				public void onClose() {
					// Records the current game and then runs GameLoadTask without the facebook
					// flag, as onNavigate does in h2h mode.
					if (appStorage.getAccount() == null) {
						appStorage.setAccount(new GameListManager(MainActivity.this));
					}
					appStorage.getAccount()
							.addCurrentGame();
					loadLiveGame(false);
				}

				public void onRetry() {
					// Ends the rematch panel's countdown early by calling its onFinish directly.
					if (liveGame != null) {
						if (liveGame.countDownTimer != null) {
							liveGame.countDownTimer.onFinish();
						}
					}
				}

				public void onReady() {
					// Removes the current game, sets h2hStatsLoaded through setStatsLoaded(false)
					// and reconnects the live socket when online.
					if (appStorage.getAccount() != null) {
						appStorage.getAccount().removeGame();
					}
					setStatsLoaded(false);
					checkLiveDataAndLoad(null);
				}

				public void onResult(String mhKey, String mYear, boolean switchCheck) {
					// Forwards to the onGameUpdate hook with the flag moved to the first argument.
					onGameUpdate(switchCheck, mhKey, mYear);
				}

				public void onPause() {
					if (appStorage.getAccount() != null) {
						appStorage.getAccount().removeGame();
					}
					setStatsLoaded(false);
				}

				public void onCancel() {
					if (appStorage.getGameHost() != null) {
						appStorage.getGameHost().setNeedsRefresh(true);
					}
				}

				public void onFinish() {
					// Runs GameLoadTask with the facebook flag, so the rematch panel gets stats.
					loadLiveGame(true);
				}

				public void onNavigate(boolean h2hMode, Class<?> activityClass) {
					// Outside h2h mode, onLiveGameEnd runs unless the target is the board
					// activity.
					if (h2hMode) {
						if (appStorage.getAccount() == null) {
							appStorage.setAccount(new GameListManager(MainActivity.this));
						}
						appStorage.getAccount().addCurrentGame();
						loadLiveGame(false);
					} else {
						if (activityClass != GameBoardActivity.class) {
							onLiveGameEnd();
						}
					}
				}
			});
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Posts on the calling thread, which in this class is joinHostedGame's worker thread. The game
	 * id sent, and later used for the Game, is the invite's answer; the player id is its level.
	 * The resulting Game joins the my-turn games, lastGame and history as in startNewGame.
	 */
	public void openGameFeed(PuzzleState invite) {
		JSONObject requestObject = new JSONObject();
		String url;

		try {
			requestObject.put("guid", GameSettings.guid);
			requestObject.put("uuid", GameSettings.uuid);
			requestObject.put("action", "gamefeed");
			requestObject.put("platform", "glbl");
			requestObject.put("uid", GameSettings.guid);
			requestObject.put("gid", invite.getAnswer());
			requestObject.put("pid", invite.getLevel());
			requestObject.put("noboarddes", "1");
			requestObject.put("showgameover", "1");
			requestObject.put("channel", "wdsr");
			url = GameSettings.serverUrl("https://api.gameserver.example/api/game?");
		} catch (Exception e) {
			logError(e);
			url = null;
		}
		JSONObject resultObject = HttpClient.post(url, requestObject);
		GameState response = appStorage.getGameState();
		if (response == null) {
			response = new GameState(this);
		}
		response.handleResponse(resultObject, appStorage.getAnalyticsTracker(), getClass());
		appStorage.setGameState(response);
		Game gameInstance = new Game(GameSettings.guid);
		gameInstance.initNewGame(invite.getAnswer(),
				response.player1Name,
				response.player1Score,
				response.player2Id,
				response.player2Name,
				response.player2Score);
		gameInstance.myTurn = true;
		if (appStorage.getAccount() == null) {
			appStorage.setAccount(new GameListManager(this));
		}
		appStorage.getAccount().getMyTurnGames().add(gameInstance);
		appStorage.getAccount().lastGame = gameInstance;
		appStorage.getHistoryList().add(gameInstance);
	}

	@Override
	public void onDestroy() {
		// Touches are blocked first, so no input reaches views while the screen is torn down.
		touchBlocked = true;
		cleanupBeforeExit();
		// Only in offline mode are preferences saved and the session, tiles, socket client, ads,
		// application storage and cache released; appStorage is null afterwards.
		if (appStorage.isOfflineMode()) {
			GameSettings.autoZoomEnabled = false;
			GameSettings.autoTilePlacement = false;
			// Saved before the session and appStorage below are released, since it reads the
			// labels from one and writes through the other.
			saveStoredPreferences();
			if (appStorage.getTileLayout() != null) {
				appStorage.getTileLayout().release();
				appStorage.setTileLayout(null);
			}
			session.releaseSoundPool();
			appStorage.setSession(null);
			appStorage.onTerminate();
			appStorage = null;
			LiveSocketClient.getInstance(this).clearInstance();
			// release banner and interstitial ads
			BannerManager.getInstance(this).release();
			InterstitialManager.getInstance(this).release();
			clearCache(this);
		}
		// These references are dropped in every mode, after the offline-only release above.
		loadingDialog = null;
		inputMethodManager = null;
		activeDialogBuilder = null;
		serviceIntent = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Deletes the cache directory together with its contents; any failure is ignored.
	 */
	public void clearCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteRecursively(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Depth-first: the first child that fails to delete stops the loop, and the directory's own
	 * delete then fails because it is not empty. Returns the last delete's result, or false for
	 * null, for a path that is neither file nor directory, or when an exception is caught.
	 */
	public boolean deleteRecursively(File dir) {
		String[] children;
		boolean result;

		result = false;
		try {
			if (dir != null && dir.isDirectory()) {
				children = dir.list();
				for (int i = 0; i < children.length; i++) {
					result = deleteRecursively(new File(dir,
												children[i]));
					if (!result) {
						break;
					}
				}
				result = dir.delete();
			} else if (dir != null && dir.isFile()) {
				result = dir.delete();
			}
		} catch (Exception e) {
		}
		return result;
	}

	public void cleanupBeforeExit() {
	}

	public void onRefreshRequested() {
	}

	public void onFinishRequested() {
	}

	public void handleSessionOpened() {
	}

	public void handleSessionClosed() {
	}

	/**
	 * The ResultListener callbacks from here on forward to hooks or helpers: progress to the
	 * shared timer, JSON to onJsonReceived, exceptions to logError and error codes to
	 * showErrorDialog.
	 */
	@Override
	public void onStart2() {
		onRefreshRequested();
	}

	@Override
	public void onFinish2() {
		onFinishRequested();
	}

	public void onSessionOpened() {
		handleSessionOpened();
	}

	public void onSessionClosed() {
		handleSessionClosed();
	}

	@Override
	public void showProgress(ProgressBar bar) {
		startProgressTimer(bar);
	}

	@Override
	public void hideProgress(ProgressBar bar) {
		finishProgress(bar);
	}

	@Override
	public void onJsonResponse(JSONObject jsonObject) {
		onJsonReceived(jsonObject);
	}

	@Override
	public void onException(Exception e) {
		logError(e);
	}

	@Override
	public void onErrorCode(int iconResId, String errMsg) {
		showErrorDialog(iconResId, errMsg);
	}

	@Override
	public void onPause2() {
		// The loading dialog shown here is dismissed by onReset.
		showLoadingDialog();
	}

	@Override
	public void onResume2() {
		// Forces a push registration check even when the session has no games.
		checkPendingMatches(true);
	}

	@Override
	public void onClose2() {
		appStorage.setRfcState(GameSettings.RefreshScope.RFC_GLOBAL);
	}

	@Override
	public void onRetry() {
	}

	@Override
	public void onEmpty() {
	}

	public void onDialogDismissed() {
	}

	/**
	 * Only Italian and French have a message and a download; for SOW and TWL the prompt has an
	 * empty message and Yes only closes it. Online, Yes downloads that language's trie with its
	 * expected length, the same figure loadDictionaryFile uses; offline it shows the network
	 * error.
	 */
	public void offerDictionaryDownload(final DictionaryType dictionaryType) {
		String message = "";

		switch (dictionaryType) {
			case DICTIONARY_IT:
				message = getString(R.string.download_dictionary, "Italian");
				break;
			case DICTIONARY_FR:
				message = getString(R.string.download_dictionary, "French");
				break;
			case DICTIONARY_SOW:
				break;
			case DICTIONARY_TWL:
				break;
		}

		activeDialogBuilder = new AlertDialog.Builder(this);
		activeDialogBuilder.setMessage(message).setCancelable(true).setPositiveButton(
			getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// A fresh NetworkChecker replaces the field each time Yes is pressed.
					networkChecker = new NetworkChecker();
					if (networkChecker.isOnline(MainActivity.this)) {
						if (dictionaryType == DictionaryType.DICTIONARY_IT) {
							startDictionaryDownload(GameSettings.serverUrl("https://cdn.example/dictionaries/it.trie"),
								"Italian", 169520);
						} else if (dictionaryType == DictionaryType.DICTIONARY_FR) {
							startDictionaryDownload(GameSettings.serverUrl("https://cdn.example/dictionaries/fr.trie"),
								"French", 100951);
						}
					} else {
						showErrorDialog(R.string.d_oops, getResources().getString(
							R.string.network_err_msg));
					}
					dialog.cancel();
					activeDialogBuilder = null;
				}
			}).setNegativeButton(getString(R.string.no_thanks),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					activeDialogBuilder = null;
				}
			});

		AlertDialog alert = activeDialogBuilder.create();
		alert.show();
	}

	public void dismissLoadingDialogOnUi() {
		// The Thread here serves only as a Runnable: runOnUiThread calls its run method and no
		// thread is started. A failed dismissal still drops the reference, so the next
		// showLoadingDialog makes a fresh dialog.
		this.runOnUiThread(new Thread() {
			public void run() {
				try {
					dismissLoadingDialog();
				} catch (Exception e) {
					loadingDialog = null;
					logError(e);
				}
			}
		});
	}

	/**
	 * Must run on the UI thread; dismissLoadingDialogOnUi posts it there for worker threads.
	 */
	protected void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Restarts the animation at zero, cancelling any running timer first because only one is kept.
	 * Overlapping operations therefore share one animation, and the first finishProgress stops it
	 * for all of them. Ticks every 10 ms with no initial delay.
	 */
	public void startProgressTimer(final ProgressBar bar) {
		try {
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer = null;
			}
			progressValue = 0;
			progressTimer = new Timer();
			progressTimer.scheduleAtFixedRate(new ProgressTimerTask(this, bar), 0, 10);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Stops the timer on the calling thread, then on the UI thread fills and hides the bar; a null
	 * bar only stops the timer.
	 */
	public void finishProgress(final ProgressBar bar) {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (bar != null) {
					bar.setProgress(100);
					bar.setVisibility(View.GONE);
				}
			}
		});
	}

	public int scaleWidth(int dimen) {
		int scaledValue;

		// Maps a length on a 320-unit wide reference (480 when largeDevice) to the board's pixel
		// width, never returning 0: on a 720-pixel portrait board 10 gives 22 (22.5 truncated) and
		// 0 gives 1.
		scaledValue = (int) (((double) dimen / (GameSettings.largeDevice ? 480 : 320)) * GameSettings.boardWidthPixels);
		if (scaledValue == 0) {
			scaledValue = 1;
		}

		return scaledValue;
	}

	public float scaleWidthFloat(int dimen) {
		float scaledValue;

		// Same mapping without truncation, so 10 gives 22.5 on that board; 0 still gives 1.
		scaledValue = (float) (((double) dimen / (GameSettings.largeDevice ? 480 : 320)) * GameSettings.boardWidthPixels);
		if (scaledValue == 0) {
			scaledValue = 1;
		}

		return scaledValue;
	}

	public int scaleHeight(int dimen) {
		int scaledValue;

		// Height uses 480 units in portrait and 320 when largeDevice: on a 1280-pixel portrait
		// board 24 gives 64.
		scaledValue = (int) (((double) dimen / (GameSettings.largeDevice ? 320 : 480)) * GameSettings.boardHeightPixels);
		if (scaledValue == 0) {
			scaledValue = 1;
		}

		return scaledValue;
	}

	public void updateScreenSize() {
		Display display;

		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		GameSettings.boardWidthPixels = display.getWidth();
		GameSettings.boardHeightPixels = display.getHeight();
		// A screen wider than it is tall sets largeDevice, which swaps the reference sizes in the
		// scale methods above.
		if (GameSettings.boardWidthPixels > GameSettings.boardHeightPixels) {
			GameSettings.largeDevice = true;
		} else {
			GameSettings.largeDevice = false;
		}
	}

	/**
	 * Runs on the UI thread. The version-update code disconnects the live socket before the dialog
	 * appears and makes OK open the app's store page; any other code only closes it. A null
	 * message gets a fixed text, and a dialog still showing from an earlier call is cancelled
	 * first.
	 */
	public void showUpdateNotice(final String msg, final String errorCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					String message = msg;
					AlertDialog.Builder builder;
					if (errorCode != null && errorCode.equalsIgnoreCase(GameSettings.ErrorCode.VERSION_UPDATE.getCode())) {
						LiveSocketClient.getInstance(MainActivity.this).disconnect();
					}
					if (message == null) {
						message = "Some thing went wrong! live game data not found.";
					}
					builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(message)
						.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (errorCode != null && errorCode.equalsIgnoreCase(GameSettings.ErrorCode.VERSION_UPDATE.getCode())) {
									try {
										final String appName = "com.example.wordgame";
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
										startActivity(intent);
									} catch (Exception e) {
										logError(e);
									}
								}
							}
					});

					if (!isFinishing() && messageDialog != null && messageDialog.isShowing()) {
						messageDialog.cancel();
						messageDialog = null;
					}
					messageDialog = builder.create();
					if (!isFinishing()) {
						messageDialog.show();
					}

				} catch (Exception ex) {
					logError(ex);
				}
			}
		});
	}

	public void showLoadingDialog() {
		// Creates a dialog only when none is held, so repeated calls from several threads still
		// show one; the Thread object serves only as a Runnable.
		runOnUiThread(new Thread() {
			public void run() {
				try {
					if (loadingDialog == null) {
						loadingDialog = new LoadingDialog(MainActivity.this);
						loadingDialog.show();
					}
				} catch (Exception e) {
					loadingDialog = null;
					logError(e);
				}
			}
		});
	}

	public void openLiveGame() {
		Intent intent;

		intent = new Intent(this, GameBoardLiveActivity.class);
		// REORDER_TO_FRONT brings an existing live board to the front instead of starting another;
		// request code 10027 identifies its result in onActivityResult.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 10027);
		overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
	}

	/**
	 * Joins a hosted table: live tables over the socket, whose reply reaches the registered
	 * listener, which opens the live board; others over HTTP, opening the screen's board
	 * (onDictionaryReady). A refused join from the host panel's search goes on to the next table.
	 */
	public void joinHostedGame(final String gameReqId, final ProgressBar bar, final boolean live, final boolean fromSearch) {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("uuid", GameSettings.uuid);
					params.put("guid", GameSettings.guid);
					params.put("channel", "wdsr");
					params.put("gamereqid", gameReqId);
					params.put("action", LiveSocketClient.LiveCommand.JOIN_HOST_GAME.getCommand());
					// Live joins skip the progress bar; when the socket is down this only starts a
					// connection through checkLiveDataAndLoad, and the join request is not sent.
					if (live) {
						if (LiveSocketClient.getInstance(MainActivity.this).isConnected()) {
							LiveSocketClient.getInstance(MainActivity.this).send(params);
						} else {
							checkLiveDataAndLoad(bar);
						}
						return;
					}
					startProgressTimer(bar);
					JSONObject response = HttpClient.post(
							GameSettings.serverUrl("https://api.gameserver.example/api/hostedgames?"), params);
					// The bar is finished before the reply is examined, so error dialogs appear
					// with it already hidden.
					finishProgress(bar);
					if (response == null) {
						showErrorDialog(R.string.d_oops, getString(R.string.network_err_msg));
					} else if (response.optString("check").equalsIgnoreCase("success")) {
						// A correspondence game: its feed makes the game that the board opens (the join reply
						// itself would take the live listener's join path, which opens the live board).
						PuzzleState invite = new PuzzleState(null, GameSettings.SyncTarget.STC_NULL);
						// The game id is read from data.wdsr.gid; a reply missing either object
						// throws, and the catch logs it.
						invite.setAnswer(response.optJSONObject("data").optJSONObject("wdsr").optString("gid"));
						openGameFeed(invite);
						onDictionaryReady();
					} else if (fromSearch) {
						app.model.HostGameWindow.getInstance(MainActivity.this).findMatchingGame(true);
					} else {
						showErrorDialog(R.string.d_message, response.optString("msg"));
					}
				} catch (Exception e) {
					finishProgress(bar);
					logError(e);
				}
			}
		}).start();
	}

	public void openGamesList() {
		Intent intent;

		intent = new Intent(this, GamesListActivity.class);
		// CLEAR_TOP finishes any activities above an existing games list instead of stacking a new
		// one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onLiveGameEnd() {
	}

	public void onSyncComplete() {
	}

	/**
	 * Clears a FileCache on a new thread; failures are ignored.
	 */
	public void syncGameData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					FileCache fileCache;

					fileCache = new FileCache(MainActivity.this, true);
					fileCache.clear();
				} catch (Exception ex) {
				}
			}
		}).start();
	}

	public void openSupportPage() {
		try {
			String url = "https://www.wordgame.example/support/";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		} catch (Exception ex) {
			logError(ex);
		}
	}

	void checkLiveGameStatus(ProgressBar bar) {
		// Runs LiveStatusTask on a new thread; it connects only when the socket is not already
		// connected.
		Thread thj = new Thread(new LiveStatusTask(this, bar));
		thj.start();
	}

	/**
	 * Index 0 selects TWL and 1 selects SOW, the first two choices of showDictionaryDialog; other
	 * indexes do nothing. The code is recorded before loading, because applyDictionaryChange(true)
	 * reads it from the cached record.
	 */
	public void setDictionaryByIndex(int select) {
		switch (select) {
			case 0:
				appStorage.getCachedRecord().setDictionaryCode("twl");
				if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_TWL) {
					applyDictionaryChange(true);
				} else {
					onDictionaryReady();
				}
				break;
			case 1:
				appStorage.getCachedRecord().setDictionaryCode("sow");
				if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_SOW) {
					applyDictionaryChange(true);
				} else {
					onDictionaryReady();
				}
				break;
		}
	}

	/**
	 * Connects the live socket when the device is online.
	 */
	public void checkLiveDataAndLoad(ProgressBar bar) {
		if (networkChecker != null && networkChecker.isOnline(this)) {
			checkLiveGameStatus(bar);
		}
	}

	/**
	 * Items are robot, solitaire, pass-and-play and cancel. Robot opens a level list whose five
	 * entries map in order to ROBOT_NEWBIE through ROBOT_CHAMPION, and each mode then opens
	 * showDictionaryDialog. Every choice, cancel included, sets canStartNewGame.
	 */
	public void showGameModeDialog() {
		optionsDialogBuilder = new AlertDialog.Builder(this);
		modeOptions = new Vector<String>();

		modeOptions.addElement(getString(R.string.computer));
		modeOptions.addElement(getString(R.string.solitaire_mode));
		modeOptions.addElement(getString(R.string.Passnplay));
		modeOptions.addElement(getString(R.string.CANCEL));

		optionsDialogBuilder.setItems(modeOptions.toArray(new CharSequence[modeOptions.size()]),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder levelConfigDialogBuilder;
					Dialog levelConfigDialog;

					switch (which) {
						case 0:
							levelConfigDialogBuilder = new AlertDialog.Builder(MainActivity.this);
							levelOptions = new Vector<String>();
							levelOptions.addElement(getString(R.string.newbie));
							levelOptions.addElement(getString(R.string.amateur));
							levelOptions.addElement(getString(R.string.intermediate));
							levelOptions.addElement(getString(R.string.expert));
							levelOptions.addElement(getString(R.string.champion));
							levelOptions.addElement(getString(R.string.CANCEL));
							levelConfigDialogBuilder.setItems(levelOptions.toArray(
								new CharSequence[levelOptions.size()]),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case 0:
												startRobotGame("LEX Robot", RobotLevel.ROBOT_NEWBIE);
												showDictionaryDialog();
												break;
											case 1:
												startRobotGame("LEX Robot", RobotLevel.ROBOT_AMATEUR);
												showDictionaryDialog();
												break;
											case 2:
												startRobotGame("LEX Robot", RobotLevel.ROBOT_INTERMEDIATE);
												showDictionaryDialog();
												break;
											case 3:
												startRobotGame("LEX Robot", RobotLevel.ROBOT_EXPERT);
												showDictionaryDialog();
												break;
											case 4:
												startRobotGame("LEX Robot", RobotLevel.ROBOT_CHAMPION);
												showDictionaryDialog();
												break;
										}
										// Runs for every level choice, the level list's cancel
										// entry included.
										canStartNewGame = true;
									}
								});

							levelConfigDialog = levelConfigDialogBuilder.create();
							levelConfigDialog.setOnDismissListener(new Dialog.OnDismissListener() {
								public void onDismiss(DialogInterface arg0) {
									// Each dialog drops its option vector when dismissed, so the
									// next opening builds a fresh one.
									if (levelOptions != null) {
										levelOptions.removeAllElements();
										levelOptions = null;
									}
								}
							});
							levelConfigDialog.show();
							break;
						case 1:
							canStartNewGame = true;
							startRobotGame("SOLITAIRE", RobotLevel.ROBOT_NULL);
							showDictionaryDialog();
							break;
						case 2:
							canStartNewGame = true;
							startRobotGame("PASS_N_PLAY", RobotLevel.ROBOT_NULL);
							showDictionaryDialog();
							break;
						default:
							canStartNewGame = true;
							break;
					}
				}
			});

		optionsDialog = optionsDialogBuilder.create();
		optionsDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				if (modeOptions != null) {
					modeOptions.removeAllElements();
					modeOptions = null;
				}
			}
		});
		optionsDialog.show();
	}

	/**
	 * Items are the US, UK, French, Italian and cancel strings, giving codes twl, sow, fr and it;
	 * the code goes into the cached record before anything loads. French and Italian need their
	 * trie in internal storage, otherwise a download is offered. An already active dictionary just
	 * calls onDictionaryReady.
	 */
	public void showDictionaryDialog() {
		optionsDialogBuilder = new AlertDialog.Builder(this);
		dictionaryOptions = new Vector<String>();

		dictionaryOptions.addElement(getString(R.string.US));
		dictionaryOptions.addElement(getString(R.string.UK));
		dictionaryOptions.addElement(getString(R.string.french));
		dictionaryOptions.addElement(getString(R.string.italian));
		dictionaryOptions.addElement(getString(R.string.CANCEL));

		optionsDialogBuilder.setItems(
			dictionaryOptions.toArray(new CharSequence[dictionaryOptions.size()]),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							appStorage.getCachedRecord().setDictionaryCode("twl");
							if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_TWL) {
								applyDictionaryChange(true);
							} else {
								onDictionaryReady();
							}
							break;
						case 1:
							appStorage.getCachedRecord().setDictionaryCode("sow");
							if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_SOW) {
								applyDictionaryChange(true);
							} else {
								onDictionaryReady();
							}
							break;
						case 2:
							appStorage.getCachedRecord().setDictionaryCode("fr");
							if (hasLocalFile("French.trie")) {
								if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_FR) {
									loadDictionaryFile("French.trie", 100951);
									// The state is set while the file is still loading on its own
									// thread.
									appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_FR);
								} else {
									onDictionaryReady();
								}
							} else {
								offerDictionaryDownload(DictionaryType.DICTIONARY_FR);
							}
							break;
						case 3:
							appStorage.getCachedRecord().setDictionaryCode("it");
							if (hasLocalFile("Italian.trie")) {
								if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_IT) {
									loadDictionaryFile("Italian.trie", 169520);
									appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_IT);
								} else {
									onDictionaryReady();
								}
							} else {
								offerDictionaryDownload(DictionaryType.DICTIONARY_IT);
							}
							break;
					}
				}
			});

		optionsDialog = optionsDialogBuilder.create();
		optionsDialog.setOnDismissListener(new Dialog.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				if (dictionaryOptions != null) {
					dictionaryOptions.removeAllElements();
					dictionaryOptions = null;
				}
			}
		});
		optionsDialog.show();
	}

	// shows a message dialog with an OK button
	public void showErrorDialog(int iconResId, final String errMsg) {
		// Posts to the UI thread, so worker threads call it directly. Pressing OK and any
		// dismissal both check isDestroyed, and whichever runs first clears it, so
		// onSignInComplete runs at most once per dialog. Failures are ignored.
		this.runOnUiThread(new Thread() {
			public void run() {
				try {
					activeDialogBuilder = new AlertDialog.Builder(MainActivity.this);
					activeDialogBuilder.setMessage(errMsg).setCancelable(true).setPositiveButton(
						getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								activeDialogBuilder = null;
								if (isDestroyed) {
									isDestroyed = false;
									onSignInComplete();
								}
							}
						});
					Dialog aPuzzleSelectionDialog = activeDialogBuilder.create();
					aPuzzleSelectionDialog.setOnDismissListener(new Dialog.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
							if (isDestroyed) {
								isDestroyed = false;
								onSignInComplete();
							}
						}
					});
					aPuzzleSelectionDialog.show();
				} catch (Exception ex) {
				}
			}
		});
	}

	public void toggleKeyboard() {
		if (inputMethodManager == null) {
			inputMethodManager =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		if (inputMethodManager != null) {
			// SHOW_FORCED keeps the keyboard up until it is explicitly hidden, for example by
			// hideKeyboard.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	public void onStatsRefreshed() {
	}

	public int getDictionaryIndex() {
		// Returns 0 for "twl" in any letter case and 1 for every other code, matching
		// setDictionaryByIndex's two choices.
		if (session.getDictionary().equalsIgnoreCase("twl")) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Posts to the UI thread and acts only while the account manager is connected and logged in,
	 * and only for a non-null id that does not start with "t". Pictures are cached in appStorage's
	 * item map under "FB" plus the id. A loaded bitmap is set at once, an entry still loading
	 * queues the view, and a missing entry is created with the view queued.
	 */
	public void loadAvatar(final String facebookId, final ImageView imgView, final FacebookDataType mPosition) {
		this.runOnUiThread(new Thread() {
			public void run() {
				if (accountManager.isConnected() && accountManager.getSession().isLoggedIn()) {
					if (facebookId != null && !facebookId.startsWith("t")) {
						final String key = "FB" + facebookId;
						if (appStorage.getItemMap().containsKey(key)) {
							if (appStorage.getItemMap().get(key).getBitmap() != null) {
								imgView.setImageBitmap(appStorage.getItemMap().get(key).getBitmap());
							} else {
								appStorage.getItemMap().get(key).addView(imgView);
							}
						} else {
							PictureEntry pictureEntry =
								new PictureEntry(MainActivity.this, key, mPosition);
							pictureEntry.addView(imgView);
							appStorage.getItemMap().put(key, pictureEntry);
						}
					}
				}
			}
		});
	}

	public void clearBitmapCache() {
		// Deletes each entry's file before emptying the map; a failure part-way leaves the map as
		// it is.
		if (appStorage.getItemMap() != null && appStorage.getItemMap().size() > 0) {
			try {
				for (Map.Entry<String, PictureEntry> entry : appStorage.getItemMap().entrySet()) {
					PictureEntry maskedDrawable = entry.getValue();
					if (maskedDrawable != null) {
						maskedDrawable.deleteFile();
					}
				}
				appStorage.getItemMap().clear();
			} catch (Exception ex) {
			}
		}
	}

	public void onSignInComplete() {
	}

	public void onPushMessage(String message) {
	}

	public void onGameBoardClosed() {
	}

	/**
	 * Falls back to 0 when the package lookup fails.
	 */
	public int getAppVersionCode() {
		int versionCode = 0;

		try {
			PackageInfo pinfo;
			pinfo =
				getPackageManager().getPackageInfo(this.getPackageName(),
					0);
			versionCode = pinfo.versionCode;

		} catch (Exception ex) {

		}
		return versionCode;
	}

	public String getAndroidId() {
		String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Without an ANDROID_ID the fallback is "AP" plus the current milliseconds, so it differs
		// on each call.
		if (uid == null) {uid = "AP" + System.currentTimeMillis();}
		return uid;
	}

	/**
	 * Blocking; GameLoadTask and refreshStats call it on worker threads. It fills a new GameStats
	 * from the reply entry whose guid is this user and adds up to 100 top bingos. Any non-null
	 * reply stores the result under "fb", so a FAILURE reply or one without a matching entry
	 * stores empty stats.
	 */
	public void loadOwnStats() {
		GameStats stats = new GameStats();
		JSONObject response = null;

		try {
			JSONObject request = new JSONObject();
			request.put("action", "getstats");
			request.put("accounts", GameSettings.guid);
			request.put("uuid", GameSettings.uuid);
			request.put("guid", GameSettings.guid);
			request.put("channel", "wdsr");
			int attempts = 0;
			// Posts up to three times, stopping at the first non-null reply: attempts reaches 1, 2
			// and at most 3.
			do {
				response = HttpClient.post(GameSettings.serverUrl("https://api.gameserver.example/api/stats?"), request);
				attempts++;
			} while (attempts < 3 && response == null);
			if (response != null) {
				if (response.optString("check").equalsIgnoreCase("FAILURE")) {
					session.playSound(GameSettings.soundError);
					showErrorDialog(R.string.d_oops, response.optString("msg"));
				} else {
					JSONArray dataArray = response.optJSONArray("data");
					if (dataArray != null) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject entryObj = dataArray.optJSONObject(i);
							if (entryObj != null && entryObj.optString("guid").equalsIgnoreCase(GameSettings.guid)) {
								JSONObject gameStats = entryObj.optJSONObject("game_stats");
								if (gameStats != null) {
									stats.setTripleCount(gameStats.optString("drawn"));
									stats.setTotalCount(gameStats.optString("played"));
									stats.setDoubleCount(gameStats.optString("lost"));
									stats.setLevel(gameStats.optString("active_game_count"));
									stats.setSingleCount(gameStats.optString("won"));
									stats.setBonusCount(gameStats.optString("deleted", "0"));
									stats.setTurnCount(gameStats.optString("current_streak", "0"));
									stats.setAverageTurn(gameStats.optString("avg_game_score"));
									stats.setBestWord(gameStats.optString("bingo_count"));
									stats.setExtraScore(gameStats.optString("best_streak"));
								}
								JSONObject moveStats = entryObj.optJSONObject("move_stats");
								if (moveStats != null) {
									stats.setAverageValue(moveStats.optString("avg_move_score"));
									stats.setDuration(moveStats.optString("avg_move_time_spend"));
								}
								JSONObject ratingStats = entryObj.optJSONObject("rating_stats");
								if (ratingStats != null) {
									stats.setMaxScore(ratingStats.optString("bestrating"));
									stats.setGameScore(ratingStats.optString("rating"));
								}
								JSONObject miscStats = entryObj.optJSONObject("misc_stats");
								if (miscStats != null) {
									stats.setBingoScore(miscStats.optString("joining_time"));
								}
								loadTopBingos(stats, GameSettings.guid, "100");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logError(e);
		}
		if (response != null) {
			appStorage.getProfiles().put("fb", stats);
		}
	}

	/**
	 * Requests stats for the single account whose guid is the stored profile's title (the
	 * opponent, in GameLoadTask) and fills that same stored object in place, with one top bingo.
	 * Storing it under "fb" replaces what loadOwnStats put there.
	 */
	public void loadFriendStats() {
		JSONObject response = null;
		GameStats stats = null;

		try {
			stats = appStorage.getProfileInfo();
			stats = appStorage.getProfileInfo();
			JSONArray accounts = new JSONArray();
			accounts.put(0, stats.getTitle());
			JSONObject request = new JSONObject();
			request.put("action", "getstats");
			request.put("accounts", accounts);
			request.put("uuid", GameSettings.uuid);
			request.put("guid", GameSettings.guid);
			request.put("channel", "wdsr");
			int attempts = 0;
			do {
				response = HttpClient.post(GameSettings.serverUrl("https://api.gameserver.example/api/stats?"), request);
				attempts++;
			} while (attempts < 3 && response == null);
			if (response != null) {
				if (response.optString("check").equalsIgnoreCase("FAILURE")) {
					session.playSound(GameSettings.soundError);
					showErrorDialog(R.string.d_message, response.optString("msg"));
				} else {
					JSONArray dataArray = response.optJSONArray("data");
					if (dataArray != null) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject entryObj = dataArray.optJSONObject(i);
							if (entryObj != null && entryObj.optString("guid").equalsIgnoreCase(stats.getTitle())) {
								JSONObject gameStats = entryObj.optJSONObject("game_stats");
								if (gameStats != null) {
									stats.setAverageTurn(gameStats.optString("avg_game_score"));
									stats.setBestWord(gameStats.optString("bingo_count"));
									stats.setTripleCount(gameStats.optString("drawn"));
									stats.setTotalCount(gameStats.optString("played"));
									stats.setDoubleCount(gameStats.optString("lost"));
									stats.setLevel(gameStats.optString("active_game_count"));
									stats.setSingleCount(gameStats.optString("won"));
									stats.setBonusCount(gameStats.optString("deleted", "0"));
									stats.setTurnCount(gameStats.optString("best_streak", "0"));
								}
								JSONObject moveStats = entryObj.optJSONObject("move_stats");
								if (moveStats != null) {
									stats.setAverageValue(moveStats.optString("avg_move_score"));
								}
								JSONObject ratingStats = entryObj.optJSONObject("rating_stats");
								if (ratingStats != null) {
									stats.setMaxScore(ratingStats.optString("bestrating"));
									stats.setGameScore(ratingStats.optString("rating"));
								}
								loadTopBingos(stats, stats.getTitle(), "1");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logError(e);
		}
		if (response != null) {
			appStorage.getProfiles().put("fb", stats);
		}
	}

	/**
	 * true sets fbStatsLoaded and false sets h2hStatsLoaded; no call clears either flag.
	 */
	public void setStatsLoaded(boolean completed) {
		if (completed) {
			fbStatsLoaded = true;
		} else {
			h2hStatsLoaded = true;
		}
	}

	/**
	 * Both this user's guid and the profile's start time must parse as long; otherwise the
	 * exception is logged and nothing is stored, since no reply has been received yet.
	 */
	public void loadMatchupStats() {
		GameStats stats = null;
		JSONObject response = null;

		try {
			stats = appStorage.getProfileInfo();
			JSONObject uidObject = new JSONObject();
			long ownId = Long.parseLong(GameSettings.guid);
			long otherId = Long.parseLong(stats.getStartTime());
			boolean ownIdFirst;
			// the lower id always comes first in the pair
			if (ownId < otherId) {
				uidObject.put("uids", GameSettings.guid + "-" + stats.getStartTime());
				ownIdFirst = true;
			} else {
				uidObject.put("uids", stats.getStartTime() + "-" + GameSettings.guid);
				ownIdFirst = false;
			}
			uidObject.put("platform", "glbl");
			JSONObject request = new JSONObject();
			request.put("action", "geth2hstats");
			request.put("uid", uidObject);
			request.put("uuid", GameSettings.uuid);
			request.put("guid", GameSettings.guid);
			request.put("channel", "wdsr");
			// The fresh GameStats keeps only guid, name and the opponent's name (the versus title),
			// so no earlier totals carry over.
			stats = new GameStats();
			stats.setTitle(appStorage.getProfileInfo().getTitle());
			stats.setDescription(appStorage.getProfileInfo().getDescription());
			stats.setEndTime(appStorage.getProfileInfo().getEndTime());
			int attempts = 0;
			do {
				response = HttpClient.post(GameSettings.serverUrl("https://api.gameserver.example/api/stats?"), request);
				attempts++;
			} while (attempts < 3 && response == null);
			if (response != null && !response.optString("check").equalsIgnoreCase("FAILURE")) {
				JSONObject data = response.optJSONObject("data");
				JSONObject h2hStats = null;
				if (data != null) {
					h2hStats = data.optJSONObject("h2hstats");
					data.optJSONArray("history");
				}
				if (h2hStats != null) {
					stats.setTripleCount(h2hStats.optString("drawn"));
					// Won and lost are swapped when this user's id comes second in the pair.
					if (ownIdFirst) {
						stats.setDoubleCount(h2hStats.optString("lost"));
						stats.setSingleCount(h2hStats.optString("won"));
					} else {
						stats.setDoubleCount(h2hStats.optString("won"));
						stats.setSingleCount(h2hStats.optString("lost"));
					}
				}
				// Total is drawn plus the two other counts: "2", "3" and "5" give "10". An empty
				// count string makes the parse throw; the exception is logged and the stats are
				// still stored.
				stats.setTotalCount(Integer.toString(Integer.parseInt(stats.tripleCount) + Integer.parseInt(stats.doubleCount)
						+ Integer.parseInt(stats.singleCount)));
			}
		} catch (Exception e) {
			logError(e);
		}
		if (response != null) {
			appStorage.getProfiles().put("h2h", stats);
		}
	}

	/**
	 * On a new thread, a complete profile reloads own stats, otherwise the friend's, and a timed
	 * one also reloads matchup stats. onStatsRefreshed runs on that worker before the loading
	 * dialog is dismissed.
	 */
	public void refreshStats() {
		new Thread(new Runnable() {
			public void run() {
				showLoadingDialog();
				if (appStorage.getProfileInfo().isComplete()) {
					loadOwnStats();
				} else {
					loadFriendStats();
				}
				if (appStorage.getProfileInfo().isTimed()) {
					loadMatchupStats();
				}
				onStatsRefreshed();
				dismissLoadingDialogOnUi();
			}
		}).start();
	}

	/**
	 * Blocking, with up to three posts. From the reply entry whose guid is this user, the "dr"
	 * delta is split on ",": "12,-3,5" gives hand score "12", rack score "-3" and time left "5".
	 * Fewer than three parts throws and is logged, keeping fields already set; without a match the
	 * GameStats comes back empty.
	 */
	public GameStats fetchRatingChange(final String other) {
		GameStats ratingInfo = new GameStats();
		try {
			byte attemptCount;
			JSONObject requestObject;
			JSONObject resultObject;
			requestObject = new JSONObject();
			requestObject.put("action", "chkratingchng");
			requestObject.put("piggyback", "piggyback");
			requestObject.put("uuid", GameSettings.uuid);
			requestObject.put("guid", GameSettings.guid);
			requestObject.put("channel", "wdsr");
			requestObject.put("other", other);// uuid of other user
			attemptCount = 0;
			do {
				resultObject =
						HttpClient.post(GameSettings.serverUrl("https://api.gameserver.example/api/stats?"),
								requestObject);
				attemptCount++;
				if ((attemptCount >= 3)
						|| resultObject != null) {
					break;
				}
			} while (true);
			if (resultObject != null) {
				if (resultObject.optString("check")
						.equalsIgnoreCase("success")) {
					JSONArray dataArray;

					dataArray = resultObject.optJSONArray("data");
					if (dataArray != null
							&& dataArray.length() > 0) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject entryObj;
							entryObj = dataArray.getJSONObject(i);
							if (entryObj != null) {
								String otherUserId;
								otherUserId = entryObj.optString("guid");
								if (otherUserId != null
										&& otherUserId
										.equalsIgnoreCase(GameSettings.guid)) {
									JSONObject ratingObj,
											deltaObj;

									ratingObj = entryObj.optJSONObject("rating");
									if (ratingObj != null) {
										deltaObj = ratingObj
												.optJSONObject("delta");
										if (deltaObj != null) {
											String rawRating;
											String[] ratingItems;

											if (deltaObj.has("dr")) {
												rawRating = deltaObj.optString("dr");
												if (rawRating != null
														&& rawRating.length() > 0) {
													ratingItems = rawRating.split(",");
													ratingInfo.setHandScore(ratingItems[0]);
													ratingInfo.setRackScore(ratingItems[1]);
													ratingInfo.setTimeLeft(ratingItems[2]);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logError(e);
		}
		return ratingInfo;
	}

	/**
	 * Blocking, with up to three posts for otherId's top bingos, resType being the limit string.
	 * Each reply item is appended to stat's word list as a date, word and score entry. A reply
	 * without "data" throws in getJSONArray and is logged, adding nothing.
	 */
	public void loadTopBingos(final GameStats stat, final String otherId, final String resType) {
		try {
			JSONObject requestObject, resultObj;
			JSONArray dataArray;
			byte attempt;

			requestObject = new JSONObject();
			requestObject.put("action", "gettopnbingos");
			requestObject.put("guid", otherId);
			requestObject.put("limit", resType);
			attempt = 0;
			do {
				resultObj =
						HttpClient.post(GameSettings.serverUrl("https://api.gameserver.example/api/stats?"),
								requestObject);
				attempt++;
				if ((attempt > 2) || resultObj != null) {
					break;
				}
			} while (true);
			if (resultObj != null) {
				dataArray = resultObj.getJSONArray("data");
				if (dataArray != null) {
					for (int i = 0; i < dataArray.length(); i++) {
						stat.getWords().add(new WordEntry(dataArray
								.optJSONObject(i)
								.optString("date"),
								dataArray.optJSONObject(i).optString("word"),
								dataArray.optJSONObject(i).optString("score")));
					}
				}
			}
		} catch (Exception ex) {
			logError(ex);
		}
	}

	/**
	 * Shows the dialog directly, so it must be called on the UI thread. Without errorString the
	 * title follows the type. With one, no title is set: GET_GLOBAL_ID or CONFLICT_HANDLING show
	 * it as the message, while ASSOCIATION and MERGE keep their fixed text. The dialog cannot be
	 * cancelled, so a button must be pressed.
	 */
	public void showConnectionError(final AccountErrorType errorType, final String medium,
									final String errorString) {
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(MainActivity.this);
		if (errorString == null) {
			switch (errorType) {
				case ASSOCIATION:
					builder.setTitle("Error In Authentication");
					break;
				case MERGE:
					builder.setTitle("Error In Connection");
					break;
				case GET_GLOBAL_ID:
					builder.setTitle("Error In Connection");
					break;
				case CONFLICT_HANDLING:
					builder.setTitle("Error In Connection");
					break;
			}
		}

		switch (errorType) {
			case ASSOCIATION:
				builder.setMessage("There was an error in authenticating your " + medium +
					" account. Do you wish to try again?");
				break;
			case MERGE:
				builder.setMessage(
					"There was an error in merging your current account with the previous one. Do " +
						"you wish to try again?");
				break;
			case GET_GLOBAL_ID:
				if (errorString == null) {
					builder.setMessage(
						"Dranenix was unable to connect. Please check your internet and try again" +
							".");
				} else {
					builder.setMessage(errorString);
				}
				break;
			case CONFLICT_HANDLING:
				if (errorString == null) {
					builder.setMessage(
						"Dranenix was unable to connect. Please check your internet and try again" +
							".");
				} else {
					builder.setMessage(errorString);
				}
				break;
		}

		switch (errorType) {
			case ASSOCIATION:
				addYesNoButtons(builder, errorType, medium);
				break;
			case MERGE:
				addYesNoButtons(builder, errorType, medium);
				break;
			case GET_GLOBAL_ID:
				addRetryButton(builder, errorType);
				break;
			case CONFLICT_HANDLING:
				addRetryButton(builder, errorType);
				break;
		}

		builder.setCancelable(false).show();
	}

	@Override
	public void onUpdate(String mAuthLabel, String mTitle, String lastErrorMessage) {
		// Picks the AccountErrorType whose label equals mAuthLabel and shows its dialog, with
		// mTitle as the medium and lastErrorMessage as the text; a null label shows nothing.
		if (mAuthLabel != null) {
			AccountErrorType eType = null;
			for (AccountErrorType errorType : AccountErrorType.values()) {
				if (errorType.label.equals(mAuthLabel)) {
					eType = errorType;
					break;
				}
			}
			showConnectionError(eType, mTitle, lastErrorMessage);
		}
	}

	@Override
	public void onNotify(String id, String label, String mE) {
		showPromptDialog(id, label, mE);
	}

	@Override
	public void onResult(String ip, String mMsg, String actionLabel) {
		showContinuePrompt(ip, mMsg, actionLabel);
	}

	public void showContinuePrompt(final String ip, String title, String mE) {
		// Continue passes ip to setSessionKey and the other button passes it to setToken; the
		// dialog cannot be cancelled.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(mE).setPositiveButton("Continue",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accountManager.setSessionKey(ip);
				}
			}).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				accountManager.setToken(ip);
			}
		}).setCancelable(false);
		builder.show();
	}

	public void resetSession(boolean showMessage) {
		// Starts the billing manager's one-year ad-free purchase and clears pendingRefresh.
		appStorage.getBillingManager().purchaseOneYearAdFree();
		pendingRefresh = false;
	}

	public void showPromptDialog(final String ip, String title, String mE) {
		// Yes passes ip to setProfileUrl and No passes it to setUserName; the dialog cannot be
		// cancelled.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(mE).setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accountManager.setProfileUrl(ip);
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				accountManager.setUserName(ip);
			}
		}).setCancelable(false);
		builder.show();
	}

	@Override
	public void onReset() {
		dismissLoadingDialogOnUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new PushNotifier is built on every resume, targeting the games list. Its popup action
		// opens a valid URL in a viewer and otherwise only queries accountManager.isConnected.
		// Opened-notification tracking is logged as a Firebase event.
		new PushNotifier(this,GamesListActivity.class , new PushNotifier.PushListener() {
				public void onPopupAction(String mId) {
					if (URLUtil.isValidUrl(mId)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mId));
						startActivity(intent);
					} else {
						accountManager.isConnected();
					}
				}
				public void onTrackingOpened(String mId) {
					logFirebaseEvent(AnalyticsSection.PUSH_NOTIFICATION.name(),
						AnalyticsEvent.ACTION_PUSH_NOTIFICATION.name() + " " + mId);
				}
			}
		);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Screen pixels are refreshed on every start, and the one-time set-up below runs while
		// isReady is false and then sets it. The session lives in appStorage and is created on
		// first need. init runs last, so an override finds appStorage, session and accountManager
		// bound.
		gestureDetector = new GestureDetector(this, new MainActivity.FlingListener());
		appStorage = (ApplicationStorage) getApplicationContext();

		if (appStorage.getFonts() == null) {
			appStorage.setFonts(new FontSet(this));
		}
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		GameSettings.boardWidthPixels = metrics.widthPixels;
		GameSettings.boardHeightPixels = metrics.heightPixels;

		if (!appStorage.isReady()) {
			appStorage.onCreate();
			loadAppVersion();
			// Push registration is set up only when GameSettings.vibrationEnabled is true; an
			// existing registrar is pointed at this activity.
			if (GameSettings.vibrationEnabled) {
				if (appStorage.getPushRegistrar() == null) {
					appStorage.setPushRegistrar(new PushRegistrar(this));
				} else {
					appStorage.getPushRegistrar().setActivity(this);
				}
			}
			pingServer();
			ConsentManager.getInstance().initializeSdk(this, new ConsentManager.InitializedCallback() {
				@Override
				public void onInitialized() {
					ConsentManager.getInstance().checkConsentFlow(MainActivity.this);
				}
			});
			appStorage.setReady(true);
		}
		session = appStorage.getSession();
		if (session == null) {
			session = new GameSession(this);
			appStorage.setSession(session);
		}
		if (accountManager == null) {
			accountManager = GlobalAccountManager.getInstance();
		}
		accountManager.init(MainActivity.this, this);
		init();
	}

	public void checkPendingMatches(boolean force) {
		PushRegistrar checker = new PushRegistrar(this);
		if (checker.isSupported()) {
			String userName = GameSettings.guid;
			// The check reduces to force or at least one saved game, and always needs a non-empty
			// guid. With a stored push token the registration is resent, otherwise a token is
			// requested.
			if (userName != null && userName.length() > 0 && (!force && session.getGameCount() > 0 || force)) {
				String token = GameSettings.pushToken;
				if (token != null && token.length() > 0) {
					checker.sendRegistrationInBackground(force, false);
				} else {
					checker.registerToken(force, false);
				}
			}
		}
	}

	/**
	 * A horizontal bar two scaled units tall, stretched twice vertically and tinted with a fixed
	 * colour; it stays hidden until the first progress tick shows it.
	 */
	public ProgressBar createProgressBar() {
		ViewGroup.LayoutParams layoutParams =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleWidth(2));
		ProgressBar progressBar =
			new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setScaleY(2f);
		progressBar.setLayoutParams(layoutParams);
		progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#AC3B42"),
			PorterDuff.Mode.SRC_IN);
		progressBar.setVisibility(View.GONE);

		return progressBar;
	}

	public void sendRematchAccept() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Cleared before sending, so the next GameLoadTask run opens the live board
					// instead of showing the panel again. The secret comes from appStorage's live
					// game; without one the exception is logged and nothing is sent.
					rematchAvailable = false;
					JSONObject request = new JSONObject();
					request.put("action", LiveSocketClient.LiveCommand.ACCEPT_REMATCH.getCommand());
					request.put("channel", "wdsr");
					request.put("uuid", GameSettings.uuid);
					request.put("guid", GameSettings.guid);
					request.put("secret", appStorage.getLiveGame().secret);
					request.put("accept", "y");
					request.put("message", "sample text");
					LiveSocketClient.getInstance(MainActivity.this).send(request);
				} catch (Exception e) {
					logError(e);
				}
			}
		}).start();
	}

	public void showViewAnimated(final ViewGroup parent, final View controlHeadView,
								 final boolean backgroundColor) {
		// Posts a ShowViewTask; backgroundColor becomes its fade flag.
		runOnUiThread(new ShowViewTask(MainActivity.this, parent, controlHeadView, backgroundColor));
	}

	/**
	 * Acts only on a visible container. The first hide for a child's tag slides it out, then
	 * empties and hides it when the animation ends; later hides for that tag do so at once. A
	 * missing first child or tag throws, which is logged with the container left visible.
	 */
	public void hideViewAnimated(final ViewGroup parent) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Animation slideOutAnimation;
				String tag;
				try {
					hideKeyboard(null);
					if (parent.getVisibility() == View.VISIBLE) {
						slideOutAnimation =
							AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.slideouttobottom);
						slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation mTalks) {
								parent.setBackgroundColor(0);
							}

							@Override
							public void onAnimationEnd(Animation mTalks) {
								parent.setVisibility(View.GONE);
								parent.removeAllViews();
							}

							@Override public void onAnimationRepeat(Animation mTalks) {
							}
						});
						tag = parent.getChildAt(0).getTag().toString();
						if (!exitedViewTags.contains(tag)) {
							exitedViewTags.add(tag);
							parent.startAnimation(slideOutAnimation);
						} else {
							parent.setBackgroundColor(0);
							parent.setVisibility(View.GONE);
							parent.removeAllViews();
						}
					}
				} catch (Exception ex) {
					logError(ex);
				}
			}
		});
	}

	public void onGameUpdate(boolean switchCheck, String mhKey, String mYear) {
	}

	public void onSystemMessage(String r3) {
	}

	public void onPlayerReady() {
	}

	/**
	 * Logs a screen view for the screen that has just opened.
	 */
	public void onAccountLinked(String screenId) {
		logFirebaseEvent(screenId, "SCREEN_VIEW");
	}

	/**
	 * Logs eventName with a single "value" string parameter; onAccountLinked passes the screen id
	 * and "SCREEN_VIEW".
	 */
	public void logFirebaseEvent(String value, String eventName) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("value", value);
			FirebaseAnalytics.getInstance(this).logEvent(eventName, bundle);
		} catch (Exception e) {
			logError(e);
		}
	}

	// Nested class for handling gestures
	public class FlingListener extends GestureDetector.SimpleOnGestureListener {
		private static final int transactionRange = 120;
		private static final int thresholdMaxY = 250;
		private static final int minimumTransVelocity = 200;

		/**
		 * A fling counts as a swipe when it travels more than 120 px sideways at over 200 px/s
		 * with at most 250 px of vertical drift: 150 px right at 300 px/s with 40 px of drift
		 * calls onSwipeRight.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			try {
				float distMaxY = Math.abs(e1.getY() - e2.getY());

				if (distMaxY > thresholdMaxY)
					return false;

				if (e2.getX() > e1.getX()
					&& ((e2.getX() - e1.getX()) > transactionRange)
					&& (Math.abs(velocityX) > minimumTransVelocity)) {
					onSwipeRight();
					return true;
				} else if (e1.getX() > e2.getX()
					&& ((e1.getX() - e2.getX()) > transactionRange)
					&& (Math.abs(velocityX) > minimumTransVelocity)) {
					onSwipeLeft();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
	}
}
