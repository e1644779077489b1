/*
 * Drives a settings screen whose rows are toggle and text buttons backed by session preferences.
 * onCreate binds the views and reads the isBoardSettings extra. init runs the full setup only
 * while shouldInit is true: it prepares the billing and push helpers, then applyLayoutSizes scales
 * every row and wires each toggle to a preference key, and loadSettingValues copies the stored
 * values back onto the buttons. Back, dictionary and tutorial navigation ask the interstitial
 * manager to show an ad with a tag string, and onSystemMessage performs the action named by those
 * same tags. Results from launched screens come back through onActivityResult, and
 * cleanupBeforeExit drops view references and may release the billing manager.
 */
package com.garnera.dranenix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.models.SettingsImageBtn;
import com.dranenix.models.SettingsTextBtn;
import com.dranenix.models.LockableScrollView;

import java.util.ArrayList;
import java.util.Vector;

import ads.ConsentManager;
import ads.InterstitialManager;
import app.billing.BillingManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.model.ResultListener;
import app.model.NetworkChecker;
import app.model.PushRegistrar;
import app.model.ReviewPrompter;

@SuppressLint("InlinedApi")
public class SettingsActivity extends MainActivity {

	private ImageView logoImage = null;
	InterstitialManager interstitialManager;
	/**
	 * Static field. onSystemMessage stores the dictionary button's index here before launching the
	 * dictionary selection screen. onActivityResult for request 10022 then writes whatever value
	 * it holds back onto the button.
	 */
	public static int selectedDictionary;
	
	// Layouts
	private boolean shouldInit = true;
	private RelativeLayout headingLayout = null;
	private LockableScrollView settingsScroll = null;
	private RelativeLayout oneYearAdBody = null;
	private RelativeLayout dictionaryBody = null;
	private RelativeLayout soundBody = null;
	private RelativeLayout askToPlayBody = null;
	private RelativeLayout wordOfDayBody = null;
	private RelativeLayout notificationBody = null;
	private RelativeLayout sNotificationBody = null;
	private RelativeLayout autoTilePlaceBody=null;
	private RelativeLayout numberedBoardBody = null;
	private RelativeLayout zoomBody = null;
	private RelativeLayout wordMeaningBody = null;
	private RelativeLayout userConsentBody = null;
	private RelativeLayout archiveBody = null;
	private RelativeLayout preMoveValidationBody = null;
	private RelativeLayout hideGameButtonTextBody = null;
	
	private LinearLayout dictionaryArrow = null;
	private LinearLayout oneYearAdArrow = null;
	private LinearLayout sectionTop = null;
	private LinearLayout sectionBottom = null;
	private LinearLayout dranenixLayout = null;
	private TextView moreText = null;
	
	// Text views
	private TextView dictionaryText = null;
	private TextView soundText = null;
	private TextView numberedBoardText = null;
	private TextView zoomText = null;
	private TextView archiveText = null;
	private TextView notificationText = null;
	private TextView sNotificationText = null;
	private TextView wordOfDayText = null;
	private TextView oneYearAdText = null;
	private TextView wordMeaningText = null;
	private TextView userConsentText = null;
	private TextView askToPlayText = null;
	private TextView autoTilePlaceText = null;
	private TextView preMoveValidationText = null;
	private TextView hideGameButtonText = null;
	
	// Buttons
	private SettingsTextBtn oneYearAdButton = null;
	private SettingsTextBtn dictionaryButton = null;
	private SettingsImageBtn soundButton = null;
	private SettingsImageBtn askToPlayButton = null;
	private SettingsImageBtn wordOfDayButton = null;
	private SettingsImageBtn numberedBoardButton = null;
	private SettingsImageBtn autoTilePlaceButton=null;
	private SettingsImageBtn preMoveValidationButton = null;
	private SettingsImageBtn zoomButton = null;	
	private SettingsImageBtn wordMeaningButton = null;
	private SettingsImageBtn hideGameButtonTextButton = null;
	private SettingsImageBtn archiveButton = null;
	private SettingsImageBtn notificationButton = null;
	private SettingsImageBtn sNotificationButton = null;
	/**
	 * Taken from the launching intent's isBoardSettings extra. When true, the top and bottom
	 * sections are hidden and loadSettingValues skips the general rows (sound, word of the day,
	 * archive, notifications, dictionary).
	 */
	private boolean isBoardSettings = false;
	
	// Data Variables
	private PushRegistrar	pushRegistrar		= null;
	private boolean			archiveEnabled		= false;		//is the recent games list enabled
	/**
	 * Cached copy of session.getNotificationIndex(), refreshed in loadSettingValues and again in
	 * onLiveGameEnd.
	 */
	private	int				notificationIndex	= 0;			//notification index
	private NetworkChecker adHelper = null;
	private AlertDialog.Builder dialogBuilder = null;
	private	AlertDialog.Builder	menuDialogBuilder	= null;
	private AlertDialog	menuDialog	 = null;
	/**
	 * Rebuilt by each call to showMenu or showFullMenu, and emptied and set to null when that
	 * dialog is dismissed.
	 */
	private	Vector<String>	menuItems	= null;

	/**
	 * Shows index 1 on the one-year ad button when GameSettings.autoTilePlacement is true and
	 * index 0 otherwise. It is called from loadSettingValues and again from the purchase callback
	 * after a purchase result.
	 */
	private void refreshAdButton() {
		// The Thread object serves only as a Runnable: runOnUiThread executes its run body on the
		// UI thread and never starts a new thread.
		runOnUiThread(new Thread() {
			public void run() {
				oneYearAdButton.setIndex(GameSettings.autoTilePlacement?1:0);
			}
		});
	}
	/**
	 * Sizes every row from unscaled units through scaleWidth and scaleHeight, and attaches each
	 * toggle's listener. Every row uses the same pattern: 10 units of side padding, a height of
	 * 44, and 14-unit text in the primary font. It also decides which optional rows stay visible.
	 */
	private void applyLayoutSizes() {
		runOnUiThread(new Thread() {
			public void run() {
				headingLayout.getLayoutParams().height = scaleHeight(44);		
				LinearLayout moreBorder = (LinearLayout) findViewById(R.id.moreborder);
				moreBorder.setPadding(0, 0, scaleWidth(16), 0);
				moreBorder.getLayoutParams().width = (int) scaleWidth(64);
				moreBorder.getLayoutParams().height = (int) scaleWidth(44);
				// The heading's more area gets its click listener here rather than in onCreate, so
				// it is only active after the first full init.
				moreBorder.setOnClickListener(SettingsActivity.this);
				moreText.setTypeface(appStorage.getFonts().primary);
				moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(16));
				
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Gives the second body block 8 scaled units of margin above and below, filling
				// the width.
				lp2.setMargins(0, scaleWidth(8), 0, scaleWidth(8));
				findViewById(R.id.ll_body2).setLayoutParams(lp2);
				
				dranenixLayout.setPadding(scaleWidth(16), 0, 0, 0);
				logoImage.getLayoutParams().width = (int) scaleWidth(136);
				logoImage.getLayoutParams().height = (int) scaleWidth(28);
				settingsScroll.setPadding(0, 0, 0, scaleHeight(10));
				
				dictionaryBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				dictionaryBody.getLayoutParams().height = scaleHeight(44);
				dictionaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				dictionaryText.setTypeface(appStorage.getFonts().primary);
				dictionaryArrow.getLayoutParams().width = (int) scaleWidth(77);
				dictionaryArrow.getLayoutParams().height = (int) scaleHeight(20);
				String[] languages;
				// The dictionary button shows labels from the languages array. Its index is chosen
				// in loadSettingValues, and taps reach onClick through the listener set in
				// onCreate, which opens the dictionary screen.
				languages=getResources().getStringArray(R.array.languages);
				dictionaryButton.setValue(languages);
				dictionaryButton.disableClick();
				dictionaryButton.applyStyle(SettingsActivity.this);
				
				soundBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				soundBody.getLayoutParams().height = scaleHeight(44);
				soundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				soundText.setTypeface(appStorage.getFonts().primary);
				// Every toggle saves value==0 as its flag, so index 0 means on. loadSettingValues
				// uses the same mapping in reverse. For example, tapping the sound button to index
				// 1 stores false under LEXPRO_FLG_BTN_SOUNDS.
				soundButton.setup(SettingsActivity.this, GameSettings.SettingOption.SOUNDS.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_BTN_SOUNDS.name(), value==0);
					}
				});
				userConsentBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				userConsentBody.getLayoutParams().height = scaleHeight(44);
				userConsentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				userConsentText.setTypeface(appStorage.getFonts().primary);
				
				askToPlayBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				askToPlayBody.getLayoutParams().height = scaleHeight(44);
				askToPlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				askToPlayText.setTypeface(appStorage.getFonts().primary);
				askToPlayButton.setup(SettingsActivity.this, GameSettings.SettingOption.CONFIRM_MOVE_SUBMISSION.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_ASK_TO_PLAY_SUBMIT.name(), value==0);
					}
				});
				
				numberedBoardBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				numberedBoardBody.getLayoutParams().height = scaleHeight(44);
				numberedBoardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				numberedBoardText.setTypeface(appStorage.getFonts().primary);
				 numberedBoardButton.setup(SettingsActivity.this, GameSettings.SettingOption.ANNOTATED_BOARD.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_NUM_BRD.name(), value == 0);
					}
				});

				autoTilePlaceBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				autoTilePlaceBody.getLayoutParams().height = scaleHeight(44);
				autoTilePlaceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				autoTilePlaceText.setTypeface(appStorage.getFonts().primary);
				autoTilePlaceButton.setup(SettingsActivity.this, GameSettings.SettingOption.AUTOMATIC_TILE_PLACEMENT.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_AUTO_TILE_PLACE.name(), value==0);
					}
				});
				
				preMoveValidationBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				preMoveValidationBody.getLayoutParams().height = scaleHeight(44);
				preMoveValidationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				preMoveValidationText.setTypeface(appStorage.getFonts().primary);
				preMoveValidationButton.setup(SettingsActivity.this, GameSettings.SettingOption.ENABLE_PRE_MOVE_VALIDATION.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_ENABLE_PRE_MOVE_VALIDATION.name(), value==0);
					}
				});

				zoomBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				zoomBody.getLayoutParams().height = scaleHeight(44);
				zoomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				zoomText.setTypeface(appStorage.getFonts().primary);
				zoomButton.setup(SettingsActivity.this, GameSettings.SettingOption.AUTO_ZOOM.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_AUTO_ZOOM.name(), value==0);
					}
				});

				wordMeaningBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				wordMeaningBody.getLayoutParams().height = scaleHeight(44);
				wordMeaningText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				wordMeaningText.setTypeface(appStorage.getFonts().primary);
				wordMeaningButton.setup(SettingsActivity.this, GameSettings.SettingOption.SHOW_WORD_MEANINGS.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_WORDMEANING.name(), value==0);
					}
				});

				hideGameButtonTextBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				hideGameButtonTextBody.getLayoutParams().height = scaleHeight(44);
				hideGameButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				hideGameButtonText.setTypeface(appStorage.getFonts().primary);
				hideGameButtonTextButton.setup(SettingsActivity.this, GameSettings.SettingOption.HIDE_GAME_BUTTON_TEXT.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.HIDE_GAMEBOARD_BUTTON_TEXT.name(), value==0);
					}
				});
				// The word-meaning row and its divider stay visible only when
				// GameSettings.autoTilePlacement is true and the session reports word meanings. If
				// either is false, both are removed from layout.
				if (!GameSettings.autoTilePlacement || !session.hasWordMeanings()) {
					wordMeaningBody.setVisibility(View.GONE);
					findViewById(R.id.viewWordMeaning_Divider).setVisibility(View.GONE);
				}
				// hasMinSdk decides whether the word-of-the-day and one-year ad rows exist.
				// Without it, both are set to GONE and never get a listener or labels.
				// loadSettingValues checks the same condition before touching these buttons.
				if (hasMinSdk()) {
					{
						wordOfDayBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
						wordOfDayBody.getLayoutParams().height = scaleHeight(44);
						wordOfDayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
						wordOfDayText.setTypeface(appStorage.getFonts().primary);
						wordOfDayButton.setup(SettingsActivity.this, GameSettings.SettingOption.WORD_OF_THE_DAY.getLabel(), new SettingsImageBtn.OnToggleListener() {
							@Override
							public void onToggle(int value) {
								session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_BTN_WORDOFDAY.name(), value==0);
							}
						});
					}
					{
						// The ad row is made visible explicitly here and hidden in the else
						// branch, so its visibility never depends only on the layout file.
						oneYearAdBody.setVisibility(View.VISIBLE);
						oneYearAdBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
						oneYearAdBody.getLayoutParams().height = scaleHeight(44);
						oneYearAdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
						oneYearAdText.setTypeface(appStorage.getFonts().primary);
						oneYearAdArrow.getLayoutParams().width = (int) scaleWidth(77);
						oneYearAdArrow.getLayoutParams().height = (int) scaleHeight(20);
						String[] purchaseAdAlert;
						// The ad button cycles through the activeinactive labels with two colours
						// supplied in order. Its index is driven by refreshAdButton rather than by
						// the user, since clicks on the button itself are disabled.
						purchaseAdAlert = getResources().getStringArray(R.array.activeinactive);
						oneYearAdButton.setValue(purchaseAdAlert);
						oneYearAdButton.disableClick();
						oneYearAdButton.setColor(new int[]{getResources().getColor(R.color.google_red),getResources().getColor(R.color.green)});
						oneYearAdButton.applyStyle(SettingsActivity.this);
					}
				}else {
					oneYearAdBody.setVisibility(View.GONE);
					wordOfDayBody.setVisibility(View.GONE);
				}
				archiveBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				archiveBody.getLayoutParams().height = scaleHeight(44);
				archiveText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				archiveText.setTypeface(appStorage.getFonts().primary);
				archiveButton.setup(SettingsActivity.this, GameSettings.SettingOption.SHOW_RECENT_GAMES.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_ARCHIVE_LIST.name(), value==0);
					}
				});
				notificationBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				notificationBody.getLayoutParams().height = scaleHeight(44);
				notificationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				notificationText.setTypeface(appStorage.getFonts().primary);
				String[] notificationAlert;
				// isSupported selects the on/off label set; otherwise the time-interval labels are
				// loaded.
				if (pushRegistrar.isSupported()) {
					notificationAlert = getResources().getStringArray(R.array.offon);
				} else {
					notificationAlert = getResources().getStringArray(R.array.timeinterval);
				}
				
				// A non-zero value registers the push token with true and zero registers it with
				// false. In both cases a loading dialog shows first. The registration callback
				// then resets the button from session.getNotificationIndex(), so the button ends
				// on the stored value rather than the tapped one.
				notificationButton.setup(SettingsActivity.this, GameSettings.SettingOption.NOTIFICATIONS.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(final int value) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									showLoadingDialog();
									if (value != 0) {
										pushRegistrar.registerToken(true, true);
									} else {
										pushRegistrar.registerToken(false, true);
									}
									// Both callback branches dismiss the loading dialog on the UI
									// thread and reload the index. Only onFailure also plays out
									// an error dialog with the network message.
									pushRegistrar.setListener(new PushRegistrar.RegistrationCallback() {
										@Override
										public void onRegistered() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dismissLoadingDialogOnUi();
													notificationButton.setIndex(session.getNotificationIndex());
												}
											});
										}

										@Override
										public void onFailure() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dismissLoadingDialogOnUi();
													notificationButton.setIndex(session.getNotificationIndex());
													showErrorDialog(R.string.d_oops,getResources().getString(R.string.network_err_msg));
												}
											});
										}
									});
								} catch (final Exception e) {
									// If registering or attaching the listener throws, the dialog
									// is dismissed and the error logged, and the button keeps
									// whatever index the tap gave it.
									dismissLoadingDialogOnUi();
									logError(e);
								}
							}
						});
					}
				});

				sNotificationBody.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
				sNotificationBody.getLayoutParams().height = scaleHeight(44);
				sNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
				sNotificationText.setTypeface(appStorage.getFonts().primary);
				sNotificationButton.setup(SettingsActivity.this, GameSettings.SettingOption.MOVE_NOTIFICATION_SOUNDS.getLabel(), new SettingsImageBtn.OnToggleListener() {
					@Override
					public void onToggle(int value) {
						session.setFlag(GameSettings.PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name(), value==0);
					}
				});

				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Board settings mode hides the top and bottom sections entirely. Otherwise both
				// are forced visible.
				if (isBoardSettings) {
					sectionTop.setVisibility(View.GONE);
					sectionBottom.setVisibility(View.GONE);
				} else {
					sectionTop.setVisibility(View.VISIBLE);
					sectionBottom.setVisibility(View.VISIBLE);
				}
				try {
					// The consent row and its divider are shown only to GDPR users while
					// GameSettings.autoTilePlacement is false. An exception from the consent check
					// is logged and leaves the row as the layout defines it.
					if (ConsentManager.getInstance().isGdprUser(SettingsActivity.this) && !GameSettings.autoTilePlacement) {
						findViewById(R.id.viewUserConsent).setVisibility(View.VISIBLE);
						userConsentBody.setVisibility(View.VISIBLE);
					}
				} catch (Exception e){
					logError(e);
				}
			}
		});
	}

	/**
	 * Copies stored preferences onto the buttons, mapping enabled to index 0 to match the toggle
	 * listeners. It also installs the billing purchase callback when purchases apply.
	 */
	private void loadSettingValues() {
		if (hasMinSdk())
		refreshAdButton();
		// The purchase callback is registered only when GameSettings.vibrationEnabled is true and
		// a billing manager already exists; init creates that manager under a similar condition.
		if (GameSettings.vibrationEnabled) {
			if (appStorage.getBillingManager() != null) {
				appStorage.getBillingManager().setPurchaseCallback(new BillingManager.PurchaseCallback() {
					@Override
					public void onSuccess(ArrayList<String> skuList) {
						// A purchase counts only when the loaded SKU list contains the manager's
						// oneYearAdFreeSku. The ad button is refreshed in either case so it shows the
						// final state.
						if (skuList.contains(appStorage.getBillingManager().oneYearAdFreeSku)) {
							GameSettings.autoTilePlacement = true;
							showErrorDialog(R.string.d_congratulations, getString(R.string.lex_one_yr_acc));
							logFirebaseEvent(AnalyticsSection.PURCHASE.name(), AnalyticsEvent.ADV_ONE_YEAR_PURCHASE.name());

						}
						refreshAdButton();
					}

					@Override
					public void onFailure() {
						// On a failed purchase load, the error sound plays before the error dialog
						// shows.
						session.playSound(GameSettings.soundError);
						showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
					}
				});
			}
		}
		// These board-related toggles are loaded in every mode, including board settings.
		askToPlayButton.setIndex(session.isConfirmMoveEnabled() ? 0 : 1);
		numberedBoardButton.setIndex(session.isNumberedBoardEnabled() ? 0 : 1);
		autoTilePlaceButton.setIndex(session.isAutoTilePlaceEnabled() ? 0 : 1);
		preMoveValidationButton.setIndex(session.isPreMoveValidation() ? 0 : 1);
		zoomButton.setIndex(session.isAutoZoomEnabled() ? 0 : 1);
		wordMeaningButton.setIndex(session.isWordMeaningEnabled() ? 0 : 1);
		hideGameButtonTextButton.setIndex(session.isHideButtonTextEnabled() ? 0 : 1);
		// General rows are loaded only outside board settings, matching the sections hidden in
		// applyLayoutSizes.
		if (!isBoardSettings) {
			soundButton.setIndex(session.isSoundEnabled() ? 0 : 1);
			if (hasMinSdk()) {
				wordOfDayButton.setIndex(session.isWordOfDayEnabled() ? 0 : 1);
			}
			archiveButton.setIndex(session.isArchiveListEnabled() ? 0 : 1);
			archiveEnabled = session.isArchiveListEnabled();
			notificationIndex = session.getNotificationIndex();
			// Any stored index other than 0 shows as 1. For example, a stored index of 3 displays
			// index 1 while notificationIndex keeps 3.
			if (notificationIndex == 0) {
				notificationButton.setIndex(0);
			} else {
				notificationButton.setIndex(1);
			}
			sNotificationButton.setIndex(session.isNotificationSoundEnabled() ? 0 : 1);
			// Dictionary button order: twl, other, fr, it
			if (session.getDictionary().equalsIgnoreCase("twl")) {
				// The match ignores case, so "TWL" also selects index 0, while "fr" selects 2 and
				// "it" selects 3.
				dictionaryButton.setIndex(0);
			} else if (session.getDictionary().equalsIgnoreCase("it")) {
				dictionaryButton.setIndex(3);
			} else if (session.getDictionary().equalsIgnoreCase("fr")) {
				dictionaryButton.setIndex(2);
			} else {
				// Any dictionary code other than twl, it or fr lands on index 1.
				dictionaryButton.setIndex(1);
			}
		}
	}

	/**
	 * Back first closes the bottom dialog view if it is visible, and only a later back press
	 * leaves the screen. Other keys are ignored.
	 */
	@Override
	public void onGameKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (contentLayout.getVisibility() == View.VISIBLE) {
				hideViewAnimated(contentLayout);
				return;
			}
			goBack();
		}
		
	}
	
	/**
	 * Acts only while the account manager reports a connection, and asks for an interstitial
	 * tagged "goBack". That tag is the one onSystemMessage maps to finishing the activity. The
	 * instance is re-fetched only when the field is already non-null.
	 */
	private void navigateBack(){
		if (accountManager.isConnected()) {
			if(interstitialManager!=null){interstitialManager  = InterstitialManager.getInstance(this);
			}if(interstitialManager!=null){interstitialManager.showInterstitial("goBack");}
		}
	}
	/**
	 * Shared exit path for the back key, the right swipe and the back button.
	 */
	private void goBack(){
		navigateBack();
	}

	/**
	 * Unlike navigateBack, this has no connectivity check. The "goDictionaryScreen" tag is the one
	 * onSystemMessage maps to launching dictionary selection.
	 */
	private void openDictionaryScreen() {
		if(interstitialManager!=null){interstitialManager  = InterstitialManager.getInstance(this);
		}if(interstitialManager!=null){interstitialManager.showInterstitial("goDictionaryScreen");}
	}

	
	
	/**
	 * Drops view references and sets shouldInit back to true, so a later init performs the full
	 * setup again. It runs from cleanupBeforeExit.
	 */
	private void clearViews() {
		logoImage = null;
		shouldInit = true;
		headingLayout = null;
		settingsScroll = null;
		dictionaryBody = null;
		dictionaryArrow = null;
		soundBody = null;
		wordOfDayBody = null;
		wordOfDayText = null;
		wordOfDayButton = null;
		numberedBoardBody = null;
		zoomBody = null;
		hideGameButtonTextBody = null;
		archiveBody = null;
		notificationBody = null;
		sNotificationBody = null;
		dictionaryText = null;
		soundText = null;
		numberedBoardText = null;
		zoomText = null;
		hideGameButtonText = null;
		archiveText = null;
		notificationText = null;
		soundButton = null;
		dictionaryButton = null;
		notificationButton = null;
		numberedBoardButton = null;
		zoomButton = null;
		archiveButton = null;
		sNotificationText = null;
		sNotificationButton = null;
		oneYearAdButton = null;
		oneYearAdText = null;
		wordMeaningBody = null;
		wordMeaningText = null;
		wordMeaningButton = null;
		askToPlayBody = null;
		askToPlayText = null;
		askToPlayButton = null;
	}
	
	/**
	 * A logged-in session shares directly. Otherwise a login is started: on success the games list
	 * opens, and on failure the app is shared anyway.
	 */
	private void shareOnFacebook() {
		if (accountManager.getSession().isLoggedIn()) {
			accountManager.getSession().shareApp();
		} else {
			accountManager.loginWithFacebook(new ResultListener.MergeCallback() {
				@Override
				public void onMergeChoice(boolean success, ResultListener.MergeType reason) {
					if (success) {
						openGamesList();
					}else {
						accountManager.getSession().shareApp();
					}
				}
			});
		}
	}
	
	/**
	 * Menu for logged-in users with five items: review, share, tutorial, feedback and cancel.
	 * Cancel at index 4 has no case, so picking it only closes the dialog.
	 */
	private void showFullMenu() {
		
		// Clear the old menu...
		menuDialogBuilder	= new AlertDialog.Builder(this);
		menuItems		= new Vector<String>();

		menuItems.addElement(getString(R.string.leave_a_review));
		menuItems.addElement(getString(R.string.share_on_facebook));
		menuItems.addElement(getString(R.string.quick_tutorial));
		menuItems.addElement(getString(R.string.send_feedback));
		menuItems.addElement(getString(R.string.CANCEL));

		// setItems needs a CharSequence array, so the vector is copied into one sized to its item
		// count.
		CharSequence[] items		= menuItems.toArray(new CharSequence[menuItems.size()]);

		menuDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				switch (which) {
					case 0: {
						// Open the store review page...
						new ReviewPrompter(SettingsActivity.this).openStorePage();
						logFirebaseEvent(AnalyticsSection.SETTINGS_SECTION.name(), AnalyticsEvent.REVIEW_RATE.name());
						break;
					}
					case 1: {
						// Sharing needs a connection, but the share event is logged whether or not
						// the share ran.
						if (accountManager.isConnected()) {
							shareOnFacebook();
						}
						logFirebaseEvent(AnalyticsSection.SETTINGS_SECTION.name(), AnalyticsEvent.SHARE_FACEBOOK.name());
						break;
					}
					case 2: {
						// Open the tutorial screen...
						openTutorialScreen();
						break;
					}
					case 3: {
						openSupportPage();
						break;
					}
				}
			}
		});
		
		menuDialog = menuDialogBuilder.create();
		// On dismiss, the item list is emptied and released, so the next menu call always starts
		// from a new vector.
		menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (menuItems != null) {
					menuItems.removeAllElements();
					menuItems = null;
				}
			}
		});
		menuDialog.show();
	}
	
	/**
	 * Menu without the share item, so the positions shift: tutorial is 1, feedback is 2, and
	 * cancel at 3 has no case and just closes the dialog.
	 */
	private void showMenu() {
		
		// Clear the old menu...
		menuDialogBuilder	= new AlertDialog.Builder(this);
		menuItems		= new Vector<String>();

		menuItems.addElement(getString(R.string.leave_a_review));
		menuItems.addElement(getString(R.string.quick_tutorial));
		menuItems.addElement(getString(R.string.send_feedback));
		menuItems.addElement(getString(R.string.CANCEL));

		CharSequence[] items		= menuItems.toArray(new CharSequence[menuItems.size()]);

		menuDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				switch (which) {
					case 0: {
						// Open the store review page...
						new ReviewPrompter(SettingsActivity.this).openStorePage();
						logFirebaseEvent(AnalyticsSection.SETTINGS_SECTION.name(), AnalyticsEvent.REVIEW_RATE.name());
						break;
					}
					case 1: {
						// Open the tutorial screen...
						openTutorialScreen();
						break;
					}
					case 2: {
						openSupportPage();
					}
				}
			}
		});
		
		menuDialog = menuDialogBuilder.create();
		menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (menuItems != null) {
					menuItems.removeAllElements();
					menuItems = null;
				}
			}
		});
		menuDialog.show();
		
	}
	
	
    /**
     * Requests an interstitial tagged "goTutorialScreen", which onSystemMessage maps to launching
     * the tutorial.
     */
    public void openTutorialScreen() {
		if(interstitialManager!=null) interstitialManager = InterstitialManager.getInstance(this);

		if(interstitialManager!=null) interstitialManager.showInterstitial("goTutorialScreen");
	}

	/**
	 * Maps a tag string to a number, then acts on the number. Unknown tags become -1 and are
	 * ignored. The tags match those passed to showInterstitial in this class.
	 */
	@Override
	public void onSystemMessage(String message) {
		int msgType;
		switch (message) {
			case "goBack":
				msgType = 0;
				break;
			case "goDictionaryScreen":
				msgType = 1;
				break;
			case "goTutorialScreen":
				msgType = 2;
				break;
			case "goFeedbackScreen":
				msgType = 3;
				break;
			default:
				msgType = -1;
				break;
		}
		switch (msgType) {
			case 0:
				// Deregisters this screen from the account manager before finishing, then slides
				// out to the right.
				accountManager.removeActivityManager(getClass().getSimpleName());
				finish();
				overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
				break;
			case 1:
				try {
					// The current dictionary index is stored in the static field before launch, so
					// onActivityResult can restore it under request 10022.
					selectedDictionary = dictionaryButton.getIndex();
					launchIntent = new Intent(this, DictionarySelectionActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(launchIntent, 10022);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				} catch (Exception e) {
					logError(e);
				}
				break;
			case 2:
				try {
					// Sets the shared GameSettings.robotClass to the tutorial screen before using
					// it as the intent target, leaving that static value changed after this screen
					// closes.
					GameSettings.robotClass=TutorialActivity.class;
					launchIntent			= new Intent(this, GameSettings.robotClass);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(launchIntent, 10018);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
					logFirebaseEvent(AnalyticsSection.SETTINGS_SECTION.name(), AnalyticsEvent.TUTORIAL.name());
				} catch (Exception e) {
					logError(e);
				}
				break;
		}
	}

	@Override
	public void onSwipeRight() {
		// Same exit path as the back key, with the connection check applied inside navigateBack.
		goBack();
	}
	
	/**
	 * Releases helpers and views. For sessions that are not logged in, it also detaches the
	 * billing manager from app storage.
	 */
	@Override
	public void cleanupBeforeExit() {
		pushRegistrar = null;
		adHelper = null;
		clearViews();
		if (!accountManager.getSession().isLoggedIn()) {
			if (appStorage.getBillingManager() != null) {
				try {
					// disconnect runs only when GameSettings.autoZoomEnabled is set. Any exception
					// from it is ignored, and the manager is cleared from storage in either case.
					if (GameSettings.autoZoomEnabled)
						appStorage.getBillingManager().disconnect();
				} catch (Exception e) {
				}
				appStorage.setBillingManager(null);
			}
		}
	}

	
	@Override
	public void onConnectivityChanged(boolean isConnected, boolean subscriptionChanged) {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the gesture detector consumes a touch, the event is reported handled and never
		// reaches the child views.
		if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The full setup runs only while shouldInit is true: onRestart clears it and clearViews sets
	 * it again. registerGameCallbacks runs on every call regardless.
	 */
	@Override
	public void init() {
		if (shouldInit) {
			// The billing manager is created once and stored in app storage. If it already exists,
			// it is only pointed at this activity.
			if (GameSettings.vibrationEnabled && hasMinSdk()) {
				if (appStorage.getBillingManager() == null) {
					appStorage.setBillingManager(new BillingManager(this));
				} else {
					appStorage.getBillingManager().setActivity(this);
				}
			}
			// applyLayoutSizes reads pushRegistrar.isSupported(), so the registrar has to exist
			// before that call. Button setup comes before loadSettingValues writes the indices.
			pushRegistrar = new PushRegistrar(this);
			applyLayoutSizes();
			loadSettingValues();
			onAccountLinked(ScreenIds.SETTING_SCREEN.name());
			// With no connection, a pending callback is stored and provider association starts
			// using the account manager's own association medium.
			if (!accountManager.isConnected()) {
				accountManager.setPendingCallback(new ResultListener.MergeCallback() {
					@Override
					public void onMergeChoice(boolean success, ResultListener.MergeType reason) {
						onConnectivityChanged(true, true);
					}
				});
				accountManager.associateProvider(accountManager.getAssociationMedium());
			}
		}
		registerGameCallbacks();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 10022: {
				try {
					// The button may be null if clearViews ran while the selection screen was
					// open, so the stored index is applied only when the view still exists.
					if (dictionaryButton != null) {
						dictionaryButton.setIndex(selectedDictionary);
					}
				} catch (Exception e) {
					logError(e);
				}
				break;
			}
			// Both request codes are handed unchanged to the account manager's callback manager,
			// and any exception is logged.
			case 30015:
			case 64206: {
				try {
					accountManager.getCallbackManager().onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
					logError(e);
				}
				break;
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Every click plays the click sound before dispatch, whichever view was tapped.
		session.playSound(GameSettings.soundButtonTouch);
		NetworkChecker  adHelper  = new NetworkChecker();
		switch (v.getId()) {
		case R.id.moreborder:
		case R.id.txt_more: {
				// The menu opens only when connected. A logged-in session gets the full menu with
				// the share item.
				if (accountManager.isConnected()) {
					if (accountManager.getSession().isLoggedIn()) {
						showFullMenu();
					} else {
						showMenu();
					}
				}
			break;
		}
		case R.id.txt_dictionary_btn:
		{
			openDictionaryScreen();
			break;
			}
		case R.id.ll_purchase_one_year_ad_arrow:
		{
			// The pendingRefresh flag blocks repeat taps while set, and it is set before the
			// billing and online checks run. resetSession(false) is called only when a billing
			// manager exists, the device is online, and GameSettings.autoTilePlacement is false.
			if (!pendingRefresh && GameSettings.autoZoomEnabled) {
				pendingRefresh = true;
				adHelper  = new NetworkChecker();
				if (appStorage.getBillingManager() != null && adHelper.isOnline(SettingsActivity.this)) {
					if (!GameSettings.autoTilePlacement) {
						resetSession(false);
					}

				}
			}
			break;
		}
		case R.id.backborder: 
		case R.id.ivBack:
		// The back arrow leaves only when connected, and navigateBack repeats that check.
		if (accountManager.isConnected()) {
			goBack();
		}
		break;
			case R.id.rlUserConsent:
				// Opens the consent form for an existing user; this row is visible only under the
				// conditions set in applyLayoutSizes.
				ConsentManager.getInstance().showCmpForExistingUser(this);
				break;
		case R.id.rlBottomDialogView: {
				// Tapping the bottom dialog view itself closes it with the same animation as the
				// back key.
				hideViewAnimated(contentLayout);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		updateScreenSize();
		// Defaults to false, so a launch without the extra shows the full settings screen.
		isBoardSettings = getIntent().getBooleanExtra("isBoardSettings", false);
		headingLayout		= (RelativeLayout) findViewById(R.id.rlnewheading);
		dranenixLayout 			= (LinearLayout) findViewById(R.id.ll_Dranenix);
		logoImage			= (ImageView) findViewById(R.id.ivDranenix);
		settingsScroll		= (LockableScrollView) findViewById(R.id.svSettings);
		moreText		= (TextView) findViewById(R.id.txt_more);
		// Click listeners are attached here for the more text, ad arrow, dictionary button,
		// consent row and bottom dialog view. Toggle buttons get theirs later in applyLayoutSizes.
		moreText.setOnClickListener(this);
		oneYearAdBody = (RelativeLayout) findViewById(R.id.ll_purchase_one_year_ad_body);
		oneYearAdText = (TextView) findViewById(R.id.txt_purchase_one_year_ad);
		oneYearAdArrow = (LinearLayout) findViewById(R.id.ll_purchase_one_year_ad_arrow);
		oneYearAdArrow.setOnClickListener(this);
		oneYearAdButton =(SettingsTextBtn)findViewById(R.id.txt_purchase_one_year_ad_btn);
		dictionaryBody		= (RelativeLayout) findViewById(R.id.ll_dictionary_body);
		dictionaryText		= (TextView) findViewById(R.id.txt_dictionary);
		dictionaryArrow		= (LinearLayout) findViewById(R.id.ll_dictionary_arrow);
		dictionaryButton		= (SettingsTextBtn) findViewById(R.id.txt_dictionary_btn);
		dictionaryButton.setOnClickListener(this);
		soundBody			= (RelativeLayout) findViewById(R.id.ll_sound_body);
		soundText			= (TextView) findViewById(R.id.txt_sound);
		soundButton			= (SettingsImageBtn) findViewById(R.id.txt_sound_btn);
		askToPlayBody 	= (RelativeLayout) findViewById(R.id.ll_ask_to_play_body);
		askToPlayText = (TextView) findViewById(R.id.txt_ask_to_play);
		askToPlayButton =(SettingsImageBtn) findViewById(R.id.txt_ask_to_play_btn);
		wordOfDayBody = (RelativeLayout) findViewById(R.id.ll_wordofday_body);
		wordOfDayText = (TextView) findViewById(R.id.txt_wordofday);
		wordOfDayButton = (SettingsImageBtn) findViewById(R.id.txt_wordofday_btn);
		numberedBoardBody		= (RelativeLayout) findViewById(R.id.ll_numbrd_body);
		numberedBoardText 	= (TextView) findViewById(R.id.txt_numbrd);
		numberedBoardButton		= (SettingsImageBtn) findViewById(R.id.txt_numbrd_btn);
		autoTilePlaceBody = (RelativeLayout) findViewById(R.id.ll_auto_tile_place_body);
		autoTilePlaceText = (TextView) findViewById(R.id.txt_auto_tile_place);
		autoTilePlaceButton = (SettingsImageBtn) findViewById(R.id.txt_auto_tile_place_btn);
		preMoveValidationBody = (RelativeLayout) findViewById(R.id.rl_enable_pre_move_validation);
		preMoveValidationText = (TextView) findViewById(R.id.txt_enable_pre_move_validation);
		preMoveValidationButton = (SettingsImageBtn) findViewById(R.id.txt_enable_pre_move_validation_btn);
		zoomBody 			= (RelativeLayout) findViewById(R.id.ll_zoom_body);
		zoomText			= (TextView) findViewById(R.id.txt_zoom);
		zoomButton			= (SettingsImageBtn) findViewById(R.id.txt_zoom_btn);
		wordMeaningBody		= (RelativeLayout) findViewById(R.id.ll_wordMeaning_body);
		wordMeaningText 	= (TextView) findViewById(R.id.txt_wordMeaning);
		wordMeaningButton	= (SettingsImageBtn) findViewById(R.id.txt_wordMeaning_btn);
		hideGameButtonTextBody = (RelativeLayout) findViewById(R.id.rl_hide_game_board_btn_text_body);
		hideGameButtonText = (TextView) findViewById(R.id.txt_hide_game_board_btn_text);
		hideGameButtonTextButton = (SettingsImageBtn) findViewById(R.id.txt_hide_game_board_btn_text_btn);
		sectionTop = (LinearLayout)findViewById(R.id.ll_sectionTop);
		sectionBottom= (LinearLayout)findViewById(R.id.ll_sectionBottom);
		archiveBody	= (RelativeLayout) findViewById(R.id.ll_archive_body);
		archiveText			= (TextView) findViewById(R.id.txt_archive);
		archiveButton			= (SettingsImageBtn) findViewById(R.id.txt_archive_btn);
		notificationBody = (RelativeLayout) findViewById(R.id.ll_notification_body);
		notificationText = (TextView) findViewById(R.id.txt_notification);
		notificationButton	= (SettingsImageBtn) findViewById(R.id.txt_notification_btn);
		sNotificationBody	= (RelativeLayout) findViewById(R.id.ll_snotification_body);
		sNotificationText		= (TextView) findViewById(R.id.txt_snotification);
		sNotificationButton		= (SettingsImageBtn) findViewById(R.id.txt_snotification_btn);
		userConsentBody			= (RelativeLayout) findViewById(R.id.rlUserConsent);
		userConsentText			= (TextView) findViewById(R.id.tvUserConsentMainTxt);
		userConsentBody.setOnClickListener(this);
		contentLayout		= (RelativeLayout) findViewById(R.id.rlBottomDialogView);
		contentLayout.setOnClickListener(this);
		// Fetched once here. Later navigation calls re-fetch it only when this field is non-null.
		interstitialManager  = InterstitialManager.getInstance(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Marks that the activity is coming back, so the next init skips rebuilding layouts and
		// reloading values and only re-registers game callbacks.
		shouldInit = false;
	}
	
	@Override
	public void onLiveGameEnd() {
		try {
			// Clears cached bitmaps and refreshes the cached notification index from the session.
			// A failure in either is logged, not thrown.
			clearBitmapCache();
			notificationIndex = session.getNotificationIndex();
		} catch (Exception e) {
			logError(e);
		}
		
	}
}
