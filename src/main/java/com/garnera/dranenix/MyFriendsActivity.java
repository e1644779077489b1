/*
 * Screen where a player picks up to three opponents and starts a new game with them. A typed
 * friend code or a scanned QR code is looked up on a worker thread with a getprofile request. A
 * found profile goes to FriendAddTask, whose preview panel's play button calls addFriendEntry.
 * Picked friends are kept in friends together with the position they held in the FriendsManager's
 * displayed list, and returnFriendToList puts them back there. After Next, a dictionary choice
 * calls startNewGame with the comma-joined picks and then clears the selection.
 */
package com.garnera.dranenix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dranenix.part.CustomEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.model.Friend;
import app.model.FriendManager;
import app.model.FriendRankComparator;
import app.model.NetworkChecker;
import app.model.ResultListener;
import app.net.HttpClient;
import app.ui.FriendsManager;
import app.ui.QrCodeDialog;

public class MyFriendsActivity extends MainActivity{

	/**
	 * Request code for the camera permission. onRequestPermissionsResult matches on it to start
	 * the scan once the permission is granted.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 57;

	private LinearLayout playWithFriendsContainer = null,
						 playButtonLayout = null,
						 qrPlayLayout = null,
						 qrPlayButtonLayout = null,
						 facebookLoginSection = null,
						 fbLoginButtonLayout = null,
						 facebookFriendList = null,
						 inviteAndSearchLayout = null,
						 searchLayout = null,
						 friendListContainer = null,
						 dictionarySelectContainer = null,
						 inviteBodyLayout = null,
						 inviteButtonLayout = null;

	/**
	 * onRestart sets this to false, after which init only registers callbacks. It then skips
	 * applyLayout and setupFriendList, which add views and listeners that a second run would add
	 * again.
	 */
	private boolean needsSetup = true;

	//layout
	private RelativeLayout addContainer = null,
						   friendHeadingLayout = null,
						   mainBodyLayout = null,
						   playWithFriendsLayout = null,
						   qrScanPlayLayout = null,
						   listHolder = null,
						   friendListFooter = null,
						   showContainer = null,
						   languageContainer = null,
						   friendProgressContainer = null,
						   enterIdProgressContainer = null,
						   qrProgressContainer = null,
						   inviteLayout = null,
						   playWithFriendsContainer2 = null,
						   languageHeaderLayout = null;

		private ImageView headerLogo = null,
						  fbBackImage = null;

		private ImageView fbLoginImage = null;

		private ImageView playWithFriendsIcon = null,
						  qrPlayIcon = null,
						  inviteIcon = null;

	//buttons
	private TextView playWithFriendsHeader = null,
					 playWithFriendsButton = null,
					 qrPlayHeader = null,
					 qrPlayButton = null,
					 fbLoginHeader = null,
					 fbLoginSubHeader = null,
					 fbLoginButton = null,
					 playWithFriendsLabel = null,
					 nextButton = null,
					 dictionaryDialogLabel = null,
					 selectUsButton = null,
					 selectUkButton = null,
					 inviteHeader = null,
					 inviteButton = null;

		private CustomEditText playIdInput = null;

	private InterstitialManager screenController = null;

	/**
	 * Created on the first QR scan and reused for later ones, together with scanIntegrator.
	 */
	QrCodeDialog qrScanner = null;

	private IntentIntegrator scanIntegrator;

	/**
	 * Last character of the friend-code text before each edit. The formatter's beforeTextChanged
	 * records it so afterTextChanged can tell when a dash was the last character.
	 */
	char lastChar;

		/**
		 * Holds allFriends, displayedFriends (filtered by the search box and without picked
		 * friends) and the recycler adapter. The first setupFriendList call creates it.
		 */
		FriendsManager friendAdapter = null;

	  private EditText searchInput;

	  private ImageButton searchButton;

	  public ScrollView friendScroll = null;

	  /**
	   * Progress bar in the friend container, created in applyLayout and passed to startNewGame
	   * when a dictionary is chosen.
	   */
	  public ProgressBar progressBar2 = null;

	/**
	 * One picked opponent. name holds the guid used for lookups and the CSV. slot is the position
	 * it had in the displayed list before any picks were removed, or -1 if it did not come from
	 * that list. priority entries go back to the top of the list when returned.
	 */
	public class FriendEntry {
		public String name = null;
		public int slot = 0;
		public Friend friend = null;
		public boolean priority = false;
	}

	/**
	 * Friend-code length after the previous edit, compared with the new length to tell growing
	 * text from shrinking text.
	 */
	int lastLength= 0;
	/**
	 * Output slot of computeDisplayIndex, which writes it instead of returning it. toDisplayIndex
	 * resets it before each call.
	 */
	int resultIndex = -1;
	/**
	 * Picked opponents, kept sorted by FriendRankComparator. The row views in friendListContainer
	 * are rebuilt in the same order, so entry i matches child i.
	 */
	ArrayList<FriendEntry> friends = new ArrayList<FriendEntry>();

	/**
	 * Cap on picked opponents. addFriendEntry ignores any add beyond it.
	 */
	private final int maxFriends = 3;

	/**
	 * Maps an index in the current displayed list, which lacks the picked friends, to the index
	 * that item had before any picks were removed. Example: with slot 2 picked, current index 3
	 * maps to 4. An index of -1 stays -1.
	 */
	private int toDisplayIndex(int listIndex) {
		resultIndex = -1;
		int startFrom = 0;
		computeDisplayIndex(listIndex, startFrom);

		return resultIndex;
	}

	/**
	 * Index of the entry whose guid matches, ignoring case, or -1 when there is none or guid is
	 * null. The row remove handler uses it to find its entry at click time.
	 */
	private int findFriendIndex(String guid) {
		for (int loop = 0; loop < friends.size(); loop++) {
			if (guid != null && guid.equalsIgnoreCase(friends.get(loop).name)) {
				return loop;
			}
		}

		return -1;
	}

	/**
	 * Duplicate check for addFriendEntry, using the same case-insensitive match as
	 * findFriendIndex.
	 */
	private boolean hasFriend(String guid) {
		for (FriendEntry entry : friends) {
			if (guid != null && guid.equalsIgnoreCase(entry.name)) {
				return true;
			}
		}

		return false;
	}

	private void resetFriendList() {
		// Walks from the end so that each removal by index leaves the lower indices valid. Every
		// pick goes back to the displayed list, then the dictionary picker is swapped back for the
		// pick list.
		for (int loop = friends.size() - 1; loop >= 0; loop--) {
			returnFriendToList(loop);
		}
		languageContainer.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		showContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes a pick by reinserting the friend into the displayed list at its recorded slot, then
	 * dropping its row view and entry. Priority entries go to position 0, and entries with slot -1
	 * are only removed, not reinserted.
	 */
	private void returnFriendToList(int friendIndex) {
		FriendEntry entry = friends.get(friendIndex);
		int originalSlot = entry.slot;
		Friend friend = entry.friend;
		if (entry.priority)
			originalSlot = 0;
		if (originalSlot != -1) {
			// slot counts positions from before any picks were removed. Every other picked entry
			// with a lower slot is still missing from the list, so each shifts the target down by
			// one. Example: with slots 1 and 4 picked, returning 4 inserts at 4 - 1 = 3. The
			// entry's own slot is not lower than itself, so it is not counted.
			int skipped = 0;
			for (FriendEntry loopEntry : friends) {
				if (loopEntry.slot != -1 && loopEntry.slot < originalSlot) {
					skipped++;
				}
			}
			originalSlot -= skipped;
			// Clamped so the insert never goes past the end of the list, which can be shorter than
			// the recorded slot, for example after a search filter.
			if (originalSlot > friendAdapter.displayedFriends.size())
				originalSlot = friendAdapter.displayedFriends.size();
			friendAdapter.displayedFriends.add(originalSlot, friend);
			// Tells the recycler about the insert and that every row after it moved, so their
			// bound positions refresh.
			friendAdapter.friendAdapter.notifyItemInserted(originalSlot);
			friendAdapter.friendAdapter.notifyItemRangeChanged(originalSlot,
					friendAdapter.displayedFriends.size() - originalSlot);
		}
		// Row views share the order of friends, so the same index removes this entry's row.
		friendListContainer.removeViewAt(friendIndex);
		friends.remove(friendIndex);
		// The footer and Next stay visible only while at least one friend is picked.
		friendListFooter.setVisibility(friends.size() > 0 ? View.VISIBLE : View.GONE);
		nextButton.setVisibility(friends.size() > 0 ? View.VISIBLE : View.GONE);
	}

	// shifts the list position past the slots already taken by selected friends
	private void computeDisplayIndex(int sourceRank, int startIndex) {
		// Each picked entry whose slot is at or below the running index moves the index up one. An
		// exact hit restarts the scan after that entry, because the raised index may now equal
		// another slot. Example with slots 2 and 3 in that order and sourceRank 2: 2 hits slot 2
		// and becomes 3, the rescan hits slot 3 and gives 4, so resultIndex is 4.
		int friendIndex = sourceRank;
		boolean needRecursion = false;
		// -1, meaning a friend that did not come from the displayed list, leaves resultIndex at
		// the -1 set by toDisplayIndex.
		if(friendIndex != -1) {
			for (int loop = startIndex; loop < friends.size(); loop++) {
				if (friendIndex == friends.get(loop).slot) {
					friendIndex++;
					startIndex = loop + 1;
					needRecursion = true;
					break;
				}
				if (friends.get(loop).slot != -1) {
					if (friendIndex > friends.get(loop).slot) {
						friendIndex++;
						startIndex = loop + 1;
					}
				}
			}

			resultIndex = friendIndex;

			if (needRecursion)
				computeDisplayIndex(friendIndex, startIndex);
		}
	}

	/**
	 * Runs FriendAddTask on its own thread. lookupFriendProfile calls it from its worker thread
	 * once a profile is found.
	 */
	private void addFriendInBackground(String[] details, boolean priority, ProgressBar progressBar){
		Thread addFriends = new Thread(new FriendAddTask(this, details, priority, progressBar));
		addFriends.start();
	}

	//regulate friendlist
	private void setupFriendList() {

		// A logged-in session shows the invite and search area, and otherwise the login section.
		// Both visibility changes are posted to the UI thread.
		if(accountManager.getSession().isLoggedIn()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					facebookLoginSection.setVisibility(View.GONE);
					inviteAndSearchLayout.setVisibility(View.VISIBLE);
				}
			});

		}else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					inviteAndSearchLayout.setVisibility(View.GONE);
					facebookLoginSection.setVisibility(View.VISIBLE);
				}
			});
		}

		// The first call builds the FriendsManager over listHolder. Later calls, such as the one
		// after the login flow in connectFacebook, mark it pending and refresh it instead.
		if(friendAdapter == null) {
			friendAdapter = new FriendsManager(this, listHolder, 0, accountManager.getCallbackManager());
		} else {
			friendAdapter.markRefreshPending();
			friendAdapter.refreshIfPending();
		}
		friendAdapter.setElementAdapter(new FriendsManager.FriendsListener() {

			@Override
			public void onFriendsReady() {
			}
		});
	}

	@Override
	public void onGameKey(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(languageContainer.getVisibility() == View.VISIBLE){
					showContainer.setVisibility(View.VISIBLE);
					languageContainer.setVisibility(View.GONE);
				}else {
					if (contentLayout.getVisibility() == View.VISIBLE) {
						hideViewAnimated(contentLayout);
					} else {
						navigateBack();
					}
				}
				break;
		}
	}

	/**
	 * Adds a picked opponent on the UI thread. slot is the friend's index in the current
	 * displayedFriends, or -1 when the friend did not come from there. With three picks already
	 * made, or with the guid already picked, nothing is added, but the view still returns to the
	 * pick list and the footer is refreshed.
	 */
	public void addFriendEntry(final String guid, final Friend friend, final int slot, final boolean priority) {

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					languageContainer.setVisibility(View.GONE);
					showContainer.setVisibility(View.VISIBLE);
					if (friends.size() < maxFriends && !hasFriend(guid)) {
						FriendEntry entry = new FriendEntry();
						entry.name = guid;
						entry.friend = friend;
						// toDisplayIndex has to run before friends.add, since it reads the
						// existing entries to turn the current index into a pre-removal slot.
						entry.slot = toDisplayIndex(slot);
						entry.priority = priority;
						friends.add(entry);
						Collections.sort(friends, new FriendRankComparator());
						// All rows are rebuilt after the sort, so child order keeps matching list
						// order, which returnFriendToList relies on.
						friendListContainer.removeAllViews();
						for (FriendEntry loopEntry: friends) {
							Friend friendEntry = loopEntry.friend;
							String friendId = loopEntry.name;
							LayoutInflater layoutInflater = getLayoutInflater();
							View view = layoutInflater.inflate(R.layout.start_game_friendelement, friendListContainer, false);
							//friend block
							RelativeLayout friendBlock = (RelativeLayout)view.findViewById(R.id.rlFacebookFriendBody);
							friendBlock.getLayoutParams().height = scaleWidth(40);
							//friend image
							RelativeLayout friendProfilePic = (RelativeLayout)view.findViewById(R.id.rlIconContainer);
							final int photoSize = scaleWidth(25);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(photoSize, photoSize);
							lp.setMargins(0, 0, scaleWidth(5), 0);
							friendProfilePic.setLayoutParams(lp);
							final int ph = scaleWidth(20);
							ImageView profileImage = (ImageView) view.findViewById(R.id.ivFacebookImageContainer);
							profileImage.getLayoutParams().width = ph;
							profileImage.getLayoutParams().height = ph;
							// Friends with a status get a loaded avatar. Others hold an integer
							// index into avatarDrawables; a non-numeric value throws, and the
							// error is logged below.
							if (friendEntry.getStatus() != null) {
								loadAvatar(friendEntry.getGuid(), profileImage, GameSettings.FacebookDataType.FB_SESSIONS);
							} else {
								int rackTileResId = GameSettings.avatarDrawables[Integer.parseInt(friendEntry.getAvatar())];
								profileImage.setImageResource(rackTileResId);
							}
							//friend name
							TextView friendName = (TextView) view.findViewById(R.id.txtFacebookName);
							friendName.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(15));
							friendName.setTypeface(appStorage.getFonts().bodyTypeface);
							friendName.setText(friendEntry.getName());
							//playing or invite text
							TextView playingInvite = (TextView) view.findViewById(R.id.txtPlayingInvite);
							// The "-" label is the row's remove control.
							playingInvite.setText("-");
							playingInvite.getLayoutParams().width = scaleWidth(30);
							playingInvite.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(15));
							playingInvite.setTypeface(appStorage.getFonts().bodyTypeface);
							// The guid is stored as the tag so the handler finds the entry by
							// value at click time. An index captured here would go stale after
							// later sorts or removals.
							playingInvite.setTag(friendId);
							playingInvite.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									try {
										String guid = (String) view.getTag();
										int index = findFriendIndex(guid);
										returnFriendToList(index);
									}catch(Exception error){
										MainActivity.logError(error);
									}
								}

							});
							//adding the whole block
							friendListContainer.addView(view);

						}
						// Removes by the raw slot argument, not entry.slot, because the argument
						// is the friend's index in the list as it is now.
						if(slot != -1) {
							friendAdapter.displayedFriends.remove(slot);
							friendAdapter.friendAdapter.notifyItemRemoved(slot);
							friendAdapter.friendAdapter.notifyItemRangeChanged(slot,
									friendAdapter.displayedFriends.size() - slot);
						}
					}
					friendListFooter.setVisibility(friends.size() > 0 ? View.VISIBLE : View.GONE);
					nextButton.setVisibility(friends.size() > 0 ? View.VISIBLE : View.GONE);
				}catch(Exception error){
					MainActivity.logError(error);
				}
			}
		});
	}

	/**
	 * Joins picked guids in list order with commas and no spaces, for example a,b,c. It is empty
	 * when nothing is picked. The dictionary buttons must read it before resetFriendList empties
	 * friends.
	 */
	public String getFriendNamesCsv() {
		StringBuilder nameCsv = new StringBuilder();
		for (FriendEntry entry: friends) {
			if (nameCsv.length() > 0) {
				nameCsv.append(",");
				nameCsv.append(entry.name);
			}else{
				nameCsv.append(entry.name);
			}
		}
		return nameCsv.toString();
	}

	/**
	 * Runs only when the network check passes, and otherwise shows the network error. After the
	 * login callback it fetches the friend list and, when that is done, rebuilds the list view and
	 * logs the sign-in. It also fetches the block list, with no completion callback.
	 */
	public void connectFacebook(){
		NetworkChecker inetObj = new NetworkChecker();
		if(inetObj.isOnline(this)){
			accountManager.loginWithFacebook(new ResultListener.MergeCallback() {
				@Override
				public void onMergeChoice(boolean mergeSuccessful, ResultListener.MergeType mergeType) {
					FriendManager manager = new FriendManager(MyFriendsActivity.this);
					manager.runFriendAction(FriendManager.FriendAction.FRIENDLIST, null, new FriendManager.FriendActionCallback() {
						@Override
						public void onDone() {
							setupFriendList();
							logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.FB_SIGN_IN.name());
						}
					});
					manager.runFriendAction(FriendManager.FriendAction.BLOCKLIST, null, null);
				}
			});
		}else{
			showErrorDialog(R.string.d_oops, getString(R.string.network_err_msg));
		}
	}

	/**
	 * Rebuilds displayedFriends from allFriends, keeping names that start with the search text,
	 * ignoring case. An empty search restores every friend. The view cache is cleared so that
	 * recycled rows rebind to the new contents.
	 */
	void filterSuggestions(String searchValue) {
		if(friendAdapter != null) {
			final String search = searchValue.toLowerCase();
			friendAdapter.displayedFriends.clear();
			if (search.length() == 0) {
				friendAdapter.displayedFriends.addAll(friendAdapter.allFriends);
			} else {
				for (Friend friend : friendAdapter.allFriends) {
					if (friend.getName().toLowerCase().startsWith(search)) {
						friendAdapter.displayedFriends.add(friend);
					}
				}
			}
			friendAdapter.viewCache.clear();
			if(friendAdapter.friendAdapter != null) {
				friendAdapter.friendAdapter.notifyDataSetChanged();
			}
		}
	}

	public void startPlayWithFriend(){
		// Needs a connected account and both uuid and guid set. Otherwise the tap does nothing.
		if(accountManager.isConnected() && GameSettings.uuid != null && GameSettings.guid != null){
			String givenFriendCode = playIdInput.getText().toString();
			// checking for the requested friend code format
			if (givenFriendCode.length() == 14) {
				//Close the Keyboard
				hideKeyboard(null);

				String transformedFriendCode = givenFriendCode.replace("-", "");
				// The value is only parsed to reject non-digits: on NumberFormatException no
				// lookup starts. Twelve digits fit in a long.
				try {
					long validateFriendCode = Long.parseLong(transformedFriendCode);
				} catch (NumberFormatException error) {
					return;
				}
				// Uses the progress bar that applyLayout added to this container, read back as
				// child 0. The input is cleared only once a lookup has started.
				lookupFriendProfile(transformedFriendCode, false, (ProgressBar)enterIdProgressContainer.getChildAt(0));
				playIdInput.setText("");
				logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.PLAY_WITH_FRIEND.name());
			}
		}
	}

	/**
	 * Looks up one friend code on a new thread. A FAILURE check shows the server's msg. A profile
	 * under friendCode inside data becomes {code, name, avtar} for FriendAddTask, which stops the
	 * progress bar itself. A missing response shows the incorrect-id message. useRank becomes the
	 * priority flag of the pick.
	 */
	public void lookupFriendProfile(final String friendCode, final boolean useRank, final ProgressBar progressBar) {
		Thread lookupFriend = new Thread(new Runnable() {
			@Override
			public void run() {
				startProgressTimer(progressBar);
				try {
					JSONArray idsArray = new JSONArray();
					idsArray.put(0, friendCode);

					JSONObject requestArgs = new JSONObject();
					requestArgs.put("action", "getprofile");
					// guids is an array even though it carries only this one code.
					requestArgs.put("guids", idsArray);
					requestArgs.put("uuid", GameSettings.uuid);
					requestArgs.put("guid", GameSettings.guid);
					requestArgs.put("channel", "wdsr");

					// At most three posts: retry counts 1, 2 and 3, and the loop stops on the
					// first non-null response.
					byte retry = 0;
					JSONObject configResult;
					do {
						configResult = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/user?"), requestArgs);
						retry++;
					} while (retry < 3 && configResult == null);
					if (configResult != null) {
						// optString does not return null for a missing key, so only an explicit
						// FAILURE value takes this branch.
						if(configResult.optString("check").equalsIgnoreCase("FAILURE")) {
							session.playSound(GameSettings.soundError);
							finishProgress(progressBar);
							showErrorDialog(R.string.d_message, configResult.optString("msg"));
						}else {
							JSONObject usersArray = configResult.optJSONObject("data");
							JSONObject friendObject = null;
							if(usersArray != null){
								// The response keys each profile by the requested code inside
								// data.
								friendObject = usersArray.optJSONObject(friendCode);
							}

							if (friendObject != null) {
								String[] details = {friendCode, friendObject.optString("name"), friendObject.optString("avtar")};
								addFriendInBackground(details, useRank, progressBar);
							}
						}
					} else {
						finishProgress(progressBar);
						session.playSound(GameSettings.soundError);

						showErrorDialog(R.string.d_message, getString(R.string.failure_message_incorrect_id));
					}
				} catch (Exception error) {
					finishProgress(progressBar);
					MainActivity.logError(error);
				}
			}
		});
		lookupFriend.start();
	}

	@Override
	public void onDialogDismissed() {
		if(playIdInput.requestFocus()) {
			playIdInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Once the dialog is dismissed, show keyboard automatically.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(playIdInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 100);
		}	
	}

	/**
	 * Shows an interstitial tagged goPreviousScreen, the same tag that onSystemMessage handles by
	 * finishing. The manager from onCreate is fetched again only when it is already set. When it
	 * is null, nothing is shown and the screen stays.
	 */
	public void navigateBack(){
		if(screenController != null){
			screenController = InterstitialManager.getInstance(this);
		}
		if(screenController != null) screenController.showInterstitial("goPreviousScreen");
	}
	
	/**
	 * Builds the dialog and the scan integrator once, with capture locked to portrait. New
	 * listeners are made on each call. The scan button requests the camera permission when it is
	 * missing, and the scan then starts from onRequestPermissionsResult. When the permission is
	 * already granted, the scan starts at once.
	 */
	public void startQrScan() {
		try{
			if(qrScanner == null) {
				qrScanner = new QrCodeDialog(this);
				scanIntegrator = new IntentIntegrator(MyFriendsActivity.this);
				scanIntegrator.setOrientationLocked(true);
				scanIntegrator.setPrompt("Scan Friend's QR Code");
				scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
			}
			View.OnClickListener returnListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (ContextCompat.checkSelfPermission(MyFriendsActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MyFriendsActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
					} else {
						if (scanIntegrator != null) scanIntegrator.initiateScan();
					}
				}
			};
			View.OnClickListener closeListener = new View.OnClickListener() {
				public void onClick(View v) {
						hideViewAnimated(contentLayout);
				}
			};

			View dialog = qrScanner.createView(returnListener, closeListener);

			showViewAnimated(contentLayout, dialog, true);
		}catch(Exception error) {
			MainActivity.logError(error);
		}
	}

	@Override
	public void onSystemMessage(String msg) {
		switch(msg) {
			case "goPreviousScreen":
				finish();
				overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
				break;
		}
	}

	@Override
	public void init() {
		registerGameCallbacks();
		if(needsSetup) {
			applyLayout();

			setupFriendList();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	switch(requestCode) {
		// 49374 is IntentIntegrator's scan request code. The scanned content is used directly as
		// the friend code, with useRank true, so a found friend is picked with priority.
		case 49374:
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) {
				// handle scan result
				String content = scanResult.getContents();
				if (content != null) {
					hideViewAnimated(contentLayout);
					lookupFriendProfile(content, true, (ProgressBar)qrProgressContainer.getChildAt(0));

				}
			}
			break;
		// These request codes are handed to the account manager's callback manager.
		case 30015:
		case 64206:
		accountManager.getCallbackManager().onActivityResult(requestCode, resultCode, intent);
			break;
	}
 }

	@Override
	public void onClick(View v) {
		session.playSound(GameSettings.soundButtonTouch);
		switch (v.getId()) {
			case R.id.backborder:
			case R.id.ivFBFriendContainerBack:
				navigateBack();
				break;

			case R.id.iv_FBLoginButton:
			case R.id.ll_FBLoginButton:
			case R.id.tv_FBLoginButton:
				if(accountManager.isConnected()){
					connectFacebook();
				}
				break;

			case R.id.btn_PlayWithFriendsBody:
				startPlayWithFriend();
				break;

			case R.id.btn_QRPlayBody:
				if(accountManager.isConnected() && GameSettings.uuid != null && GameSettings.guid != null) {
					startQrScan();
				}
				break;

			case R.id.btn_InviteBody:
				if(accountManager.isConnected()){
					// The game request dialog opens only for a logged-in session, but the invite
					// event is logged whenever the account is connected.
					if(accountManager.getSession().isLoggedIn()) {
						accountManager.getSession().showGameRequest();
					}
					logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.INVITE_AND_PLAY_TAB.name());
				}
				break;

			case R.id.tv_next:
				{
				// Next replaces the pick list with the dictionary choice. Back reverses this in
				// onGameKey.
				languageContainer.setVisibility(View.VISIBLE);
				showContainer.setVisibility(View.GONE);
				}
				break;

			case R.id.tv_SelectUS:
				// US starts with the twl dictionary code and UK with sow, each using the CSV of
				// picked guids. The picks are then returned to the list.
				startNewGame(getFriendNamesCsv(), false, null, GameSettings.DictionaryCode.twl.name(), progressBar2);
				resetFriendList();
				break;

			case R.id.tv_SelectUK:
				startNewGame(getFriendNamesCsv(), false, null, GameSettings.DictionaryCode.sow.name(), progressBar2);
				resetFriendList();
					break;
			// Tapping the content panel's own area closes it.
			case R.id.rlBottomDialogView:
				hideViewAnimated(contentLayout);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_friends_layout);
		//init screen size and scaling
		updateScreenSize();
		// Finds views and wires click targets. Sizes, fonts and progress bars are applied later in
		// applyLayout.
		addContainer = (RelativeLayout)findViewById(R.id.rlAddContainer);
		friendHeadingLayout = (RelativeLayout)findViewById(R.id.friendHeading);
		headerLogo = (ImageView) findViewById(R.id.ivLexulous);
		mainBodyLayout = (RelativeLayout)findViewById(R.id.rlMainBodyTag);
		fbBackImage = (ImageView) findViewById(R.id.ivFBFriendContainerBack);
		fbBackImage.setOnClickListener(this);
		playWithFriendsLayout = (RelativeLayout)findViewById(R.id.rl_PlayWithFriendsBody);
		playWithFriendsContainer = (LinearLayout)findViewById(R.id.ll_PlayWithFriendsBody);
		playWithFriendsHeader = (TextView)findViewById(R.id.tv_PlayWithFriendsHeader);
		playIdInput = (CustomEditText)findViewById(R.id.et_PlayWithFriendsBody);
		playButtonLayout = (LinearLayout)findViewById(R.id.ll_btnPlayWithFriendsbody);
		playWithFriendsButton = (TextView)findViewById(R.id.btn_PlayWithFriendsBody);
		playWithFriendsButton.setOnClickListener(this);
		qrScanPlayLayout = (RelativeLayout)findViewById(R.id.rl_QRScanPlay);
		qrPlayLayout = (LinearLayout)findViewById(R.id.ll_QRPlayBody);
		qrPlayHeader = (TextView)findViewById(R.id.tv_QRPlayHeader);
		qrPlayButtonLayout = (LinearLayout)findViewById(R.id.ll_btnQRPlayBody);
		qrPlayButton = (TextView)findViewById(R.id.btn_QRPlayBody);
		qrPlayButton.setOnClickListener(this);
		// contentLayout hosts both the opponent preview and the QR dialog, and this activity
		// handles its clicks, which close it.
		contentLayout = (RelativeLayout)findViewById(R.id.rlBottomDialogView);
		contentLayout.setOnClickListener(this);

		// Fetched here so that navigateBack has a manager to show the interstitial with.
		screenController = InterstitialManager.getInstance(this);

		facebookLoginSection = (LinearLayout)findViewById(R.id.ll_FacebookLoginSection);
		fbLoginHeader = (TextView)findViewById(R.id.tv_FBLoginHeader);
		fbLoginSubHeader = (TextView)findViewById(R.id.tv_FBLoginSubHeader);
		fbLoginButtonLayout = (LinearLayout)findViewById(R.id.ll_FBLoginButton);
		fbLoginButtonLayout.setOnClickListener(this);
		fbLoginImage = (ImageView)findViewById(R.id.iv_FBLoginButton);
		fbLoginImage.setOnClickListener(this);
		fbLoginButton = (TextView)findViewById(R.id.tv_FBLoginButton);
		fbLoginButton.setOnClickListener(this);

		facebookFriendList = (LinearLayout)findViewById(R.id.llFacebookFriendList);
		inviteAndSearchLayout = (LinearLayout)findViewById(R.id.llInviteAndSearchMain);
		listHolder = (RelativeLayout)findViewById(R.id.rllistHolder);
		friendListFooter = (RelativeLayout)findViewById(R.id.rlFriendLangContainer);
		showContainer = (RelativeLayout)findViewById(R.id.rlShowContainer);
		searchInput = (EditText) findViewById(R.id.et_SearchFriend);
		searchLayout = (LinearLayout) findViewById(R.id.ll_Search);
		searchButton = (ImageButton) findViewById(R.id.ib_SearchFriend);
		playWithFriendsContainer2 = (RelativeLayout)findViewById(R.id.rl_playWithFriendsContainer);
		playWithFriendsLabel = (TextView)findViewById(R.id.tv_playWithFriends);
		friendListContainer = (LinearLayout) findViewById(R.id.ll_allTextViewContainer);
		nextButton = (TextView) findViewById(R.id.tv_next);
		nextButton.setOnClickListener(this);
		languageContainer = (RelativeLayout)findViewById(R.id.rl_LanguageContainer);
		languageHeaderLayout = (RelativeLayout)findViewById(R.id.rl_LanguageHeaderDisplay);
		dictionaryDialogLabel = (TextView)findViewById(R.id.tv_DictionaryDialog);
		dictionarySelectContainer = (LinearLayout)findViewById(R.id.ll_bottonContainerDictionarySelect);
		selectUsButton = (TextView) findViewById(R.id.tv_SelectUS);
		selectUsButton.setOnClickListener(this);
		selectUkButton = (TextView) findViewById(R.id.tv_SelectUK);
		selectUkButton.setOnClickListener(this);
		friendProgressContainer = (RelativeLayout)findViewById(R.id.rlProgressBarFriend);

		enterIdProgressContainer = (RelativeLayout)findViewById(R.id.rlProgressBarForEnterId);
		qrProgressContainer = (RelativeLayout)findViewById(R.id.rlProgressBarQR);

		friendScroll = (ScrollView)findViewById(R.id.scorller);

		playWithFriendsIcon = (ImageView)findViewById(R.id.iv_PlayWithFriendsHeader);
		qrPlayIcon = (ImageView)findViewById(R.id.iv_QRPlay);

		inviteLayout = (RelativeLayout)findViewById(R.id.rl__Invite);
		inviteBodyLayout = (LinearLayout)findViewById(R.id.ll_InviteBody);
		inviteIcon = (ImageView)findViewById(R.id.iv_Invite);
		inviteHeader = (TextView)findViewById(R.id.tv_InviteHeader);
		inviteButtonLayout = (LinearLayout)findViewById(R.id.ll_btnInviteBody);
		inviteButton = (TextView)findViewById(R.id.btn_InviteBody);
		inviteButton.setOnClickListener(this);

		// Each change to the search box filters the displayed friends at once.
		this.searchInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				filterSuggestions(s.toString());
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


		// Only the camera request is handled. A grant starts the scan that startQrScan deferred.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						if (scanIntegrator != null) scanIntegrator.initiateScan();
					}catch(Exception error) {
						MainActivity.logError(error);
					}
				}
				break;
			}

		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Marks setup as done, so a later init skips applyLayout and setupFriendList.
		needsSetup = false;
	}

	 @Override
	 public void onGameBoardClosed() {
	  try {
		  
	   // Opens the game board under request code 10005. REORDER_TO_FRONT brings an existing board
	   // activity in the task forward instead of stacking a new one.
	   GameSettings.gameBoardClass =  GameBoardActivity.class;
	   Intent gameIntent = new Intent(MyFriendsActivity.this, GameSettings.gameBoardClass);
	   gameIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	   startActivityForResult(gameIntent,10005);
	   overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
	  
	  } catch(Exception e) {
	   MainActivity.logError(e);
	  }
	 }
	 
	 private void applyLayout() {
			
			// Sizes every section with the scale helpers and wires the friend-code input, posted
			// to the UI thread. It also adds the three progress bars, which is why needsSetup
			// limits it to one run.
			runOnUiThread(new Thread() {
				public void run() {
					//adjust main heading with logo here
					friendHeadingLayout.getLayoutParams().height = scaleWidth(44);
					headerLogo.getLayoutParams().width = scaleWidth(126);
					headerLogo.getLayoutParams().height = scaleWidth(28);
					LinearLayout fbBackImageLayout = (LinearLayout) findViewById(R.id.backborder);
					fbBackImageLayout.setPadding(scaleWidth(16), 0, 0, 0);
					fbBackImageLayout.getLayoutParams().height = scaleWidth(44);
					fbBackImageLayout.getLayoutParams().width = scaleWidth(44);
					fbBackImageLayout.setOnClickListener(MyFriendsActivity.this);
					fbBackImage.getLayoutParams().width = scaleWidth(12);
					fbBackImage.getLayoutParams().height = scaleWidth(20);
					//end main heading with logo here

					//adjust Play with friends layout

					playWithFriendsLayout.getLayoutParams().height = scaleWidth(45);
					playWithFriendsContainer.setBackgroundColor((getResources().getColor(R.color.MAINMEU_CONTENT_COLOR)));
					playWithFriendsContainer.setPadding(scaleWidth(10), 0, scaleWidth(8), 0);
					playWithFriendsHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
					playWithFriendsHeader.setTypeface(appStorage.getFonts().headerTypeface);
					playIdInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(11));
					playIdInput.setTypeface(appStorage.getFonts().bodyTypeface);
					playButtonLayout.getLayoutParams().height = scaleWidth(28);
					playWithFriendsButton.getLayoutParams().height = scaleWidth(26);
					playWithFriendsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(18));
					playWithFriendsButton.setTypeface(appStorage.getFonts().bodyTypeface);
					playWithFriendsButton.setPadding(scaleWidth(18), 0, scaleWidth(18), scaleWidth(3));

					//adjust playwithfriends section end

					//adjust qr section here
						qrScanPlayLayout.getLayoutParams().height = scaleWidth(45);
						qrPlayLayout.setBackgroundColor((getResources().getColor(R.color.MAINMEU_CONTENT_COLOR)));
						qrPlayLayout.setPadding(scaleWidth(10), 0, scaleWidth(8), 0);
					qrPlayHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
					qrPlayHeader.setTypeface(appStorage.getFonts().headerTypeface);
					qrPlayButtonLayout.getLayoutParams().height = scaleWidth(28);
					qrPlayButton.getLayoutParams().height = scaleWidth(26);
					qrPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(18));
					qrPlayButton.setTypeface(appStorage.getFonts().bodyTypeface);
					qrPlayButton.setPadding(scaleWidth(18), 0, scaleWidth(18), scaleWidth(3));

					//adjust qrsection end

					//fblogin section start
					facebookLoginSection.setPadding(0, scaleWidth(8), 0, 0);
					fbLoginHeader.setTypeface(appStorage.getFonts().headerTypeface);
					fbLoginHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
					fbLoginHeader.setText(getString(R.string.fb_login_header));
					fbLoginHeader.setPadding(scaleWidth(5), 0, scaleWidth(5), 0);
					fbLoginSubHeader.setTypeface(appStorage.getFonts().bodyTypeface);
					fbLoginSubHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
					fbLoginSubHeader.setText(getString(R.string.fb_login_sub_header));
					fbLoginSubHeader.setPadding(scaleWidth(5), scaleWidth(2), scaleWidth(5), 0);
					LinearLayout.LayoutParams fbloginButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					fbloginButtonLayoutParams.setMargins(scaleWidth(10), scaleWidth(8), scaleWidth(10), scaleWidth(10));
					fbLoginButtonLayout.setLayoutParams(fbloginButtonLayoutParams);
					fbLoginButtonLayout.setPadding(scaleWidth(13), scaleWidth(8), scaleWidth(13), scaleWidth(8));
					fbLoginImage.getLayoutParams().width = scaleWidth(20);
					fbLoginImage.getLayoutParams().height = scaleWidth(20);
					fbLoginButton.setTypeface(appStorage.getFonts().headerTypeface);
					fbLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
					fbLoginButton.setPadding(scaleWidth(5), 0, 0, 0);
					//fblogin section end

					//facebook friend list

						facebookFriendList.setVisibility(View.VISIBLE);

						//search start
						searchLayout.getLayoutParams().height = scaleWidth(35);
						searchButton.getLayoutParams().height = scaleWidth(35);
						searchButton.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);

						//search end

						friendListFooter.setPadding(scaleWidth(5), scaleWidth(5), scaleWidth(5), scaleWidth(10));
						friendListFooter.getLayoutParams().height = scaleHeight(150);
						friendListContainer.setPadding(scaleWidth(0), scaleWidth(5), scaleWidth(0), scaleWidth(5));

						playWithFriendsContainer2.getLayoutParams().height = scaleWidth(30);
						playWithFriendsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
						playWithFriendsLabel.setTypeface(appStorage.getFonts().labelTypeface);

						LinearLayout.LayoutParams nextButtonParameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						nextButtonParameter.setMargins(0, scaleWidth(0), 0, scaleWidth(10));

						nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(11));
						nextButton.setTypeface(appStorage.getFonts().bodyTypeface);
						nextButton.setPadding(scaleWidth(17), scaleWidth(5), scaleWidth(17), scaleWidth(5));

						languageContainer.setVisibility(View.GONE);

						languageHeaderLayout.getLayoutParams().height = scaleWidth(30);

						dictionaryDialogLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
						dictionaryDialogLabel.setTypeface(appStorage.getFonts().labelTypeface);

						selectUkButton.getLayoutParams().height= scaleWidth(10);
						selectUkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
						selectUkButton.setTypeface(appStorage.getFonts().bodyTypeface);
						selectUkButton.setLayoutParams(nextButtonParameter);
						selectUkButton.setPadding(scaleWidth(10), scaleWidth(5), scaleWidth(10), scaleWidth(5));

						selectUsButton.getLayoutParams().height= scaleWidth(10);
						selectUsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
						selectUsButton.setTypeface(appStorage.getFonts().bodyTypeface);
						selectUsButton.setLayoutParams(nextButtonParameter);
						selectUsButton.setPadding(scaleWidth(10), scaleWidth(5), scaleWidth(10), scaleWidth(5));

						friendScroll.getLayoutParams().height = scaleWidth(80);

					LinearLayout.LayoutParams playWithFriendIconParameter = new LinearLayout.LayoutParams(scaleWidth(32), scaleWidth(32));
					playWithFriendIconParameter.setMargins(0, 0, scaleWidth(5), 0);

					playWithFriendsIcon.setLayoutParams(playWithFriendIconParameter);
					qrPlayIcon.setLayoutParams(playWithFriendIconParameter);
					inviteIcon.setLayoutParams(playWithFriendIconParameter);

					//set progress containers here
					// 3 types : friendprogress , enter-friend-id progress, qr progress
					//progresscontainer 1 for entering friend id
					enterIdProgressContainer.addView(createProgressBar());
					//progress container two for qr scan
					qrProgressContainer.addView(createProgressBar());
					//progress containe 3 for friends activity
					progressBar2 =  createProgressBar();
					friendProgressContainer.addView(progressBar2);
					//invite section start
					inviteLayout.getLayoutParams().height = scaleWidth(45);
					inviteBodyLayout.setBackgroundColor((getResources().getColor(R.color.MAINMEU_CONTENT_COLOR)));
					inviteBodyLayout.setPadding(scaleWidth(10), 0, scaleWidth(8), 0);
					inviteHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(14));
					inviteHeader.setTypeface(appStorage.getFonts().headerTypeface);
					inviteButtonLayout.getLayoutParams().height = scaleWidth(28);
					inviteButton.getLayoutParams().height = scaleWidth(26);
					inviteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(18));
					inviteButton.setTypeface(appStorage.getFonts().bodyTypeface);
					inviteButton.setPadding(scaleWidth(18), 0, scaleWidth(18), scaleWidth(3));

					//invite section end

					playWithFriendsContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playIdInput.setCursorVisible(true);
							playIdInput.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(playIdInput, InputMethodManager.SHOW_IMPLICIT);
						}
					});

					playIdInput.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// Enter or D-pad center, on key down, submits the code, and the event
							// is consumed.
							if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
								startPlayWithFriend();
								return true;
							}
							return false;
						}
					});

						// Long press opens a Copy and Paste popup in place of the system text
						// menu. The menu titles are matched as plain strings.
						playIdInput.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								PopupMenu popup = new PopupMenu(MyFriendsActivity.this, playIdInput);
								popup.getMenu().add("Copy");
								popup.getMenu().add("Paste");
								popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem item) {
										String itemTitle = item.getTitle().toString();
										switch (itemTitle) {
											case "Copy":
												copyIdToClipboard(playIdInput);
												break;
											case "Paste":
												pasteIdFromClipboard(playIdInput);
												break;
										}
										return false;
									}
								});

								//displaying the popup
								popup.show();

								return true;
							}
						});


					// The cursor stays hidden until the first touch on the input lifts.
					playIdInput.setCursorVisible(false);
					playIdInput.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_UP) {
								playIdInput.setCursorVisible(true);
							}
							return false;
						}
					});

					// formats the friend id as xxxx-xxxx-xxxx while typing
					playIdInput.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start, int before, int count) {}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							if(s.length()>0){
								lastChar = s.charAt(s.length() - 1);
							}
						}
						public void afterTextChanged(Editable s) {
							// A dash typed anywhere except as the 5th or 10th character is
							// removed. Those two places are where the formatter inserts its
							// dashes.
							if(s.length()>0) {
								if (s.charAt(s.length() - 1) == '-' && s.length() != 5 && s.length() != 10)
									s.replace(s.length() - 1, s.length(), "");
							}

							// At length 4 or 9 the edit decides the dash. Growing to that length
							// appends one, so typing 1234 gives 1234-. Shrinking to it also drops
							// the last digit, so deleting the dash of 1234- leaves 123. A
							// same-length edit whose previous text ended in a dash drops the last
							// character as well.
							if(lastLength == s.length() && (s.length() == 4 || s.length() == 9) && lastChar == '-'){
								String name = s.toString().substring(0, s.length() - 1);
								playIdInput.setText(name);
							}
							else if(lastLength <= s.length() && (s.length() == 4 || s.length() == 9)){
								playIdInput.setText(s + "-");
								int pos = s.length();
							}
							else if(lastLength>= s.length() && (s.length() == 4 || s.length() == 9)){
								String name = s.toString().substring(0, s.length() - 1);
								playIdInput.setText(name);
								int pos = s.length();
							}
							// Recorded after the rewrites above, so the next edit compares against
							// this length.
							lastLength = s.length();

							// Green only at the full 14 characters, the length startPlayWithFriend
							// accepts, and red otherwise.
							if (s.length() == 14)
								playIdInput.setTextColor(getResources().getColor(R.color.green_text_col));
							else
								playIdInput.setTextColor(getResources().getColor(R.color.red_text_col));
							// Keeps the cursor at the end after the rewrites above.
							playIdInput.setSelection(playIdInput.getText().length());

						}
					});
					// onCreateActionMode returns false, so the system selection toolbar never
					// opens, which leaves the long-press popup as the only copy and paste route.
					playIdInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
						public boolean onCreateActionMode(ActionMode mode, Menu menu) {
							return false;
						}

						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							return false;
						}

						public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
							return false;
						}

						public void onDestroyActionMode(ActionMode mode) {
						}
					});
				}
			});
		}
}
