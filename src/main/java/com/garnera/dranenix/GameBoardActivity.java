package com.garnera.dranenix;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.models.LockableScrollView;

import java.util.Arrays;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ads.BannerManager;
import ads.InterstitialManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import app.dictionary.Bag;
import app.dictionary.Rack;
import app.model.Board;
import app.model.FriendManager;
import app.model.Game;
import app.model.GameAccessChecker;
import app.model.GameLabels;
import app.model.GameSession;
import app.model.NetworkChecker;
import app.model.GridCell;
import app.model.Player;
import app.model.PossibleMoveScorer;
import app.model.PossibleMovesPanel;
import app.model.RackStore;
import app.model.ScoreTile;
import app.model.TileLayout;
import app.model.TileView;
import app.net.HttpClient;
import app.ui.BingoShareDialog;
import app.ui.GameSummaryDialog;
import app.ui.ReviewPrompt;
import app.ui.TipPopup;
import app.ui.TutorialTip;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.ScaleAnimation;
import app.billing.BillingManager;
import app.callback.LiveListener;
import app.codec2.GameSettings.DictionaryState;
import app.codec2.GameSettings.DictionaryType;
import app.codec2.GameSettings.SyncTarget;
import app.dictionary.Dictionary;
import app.model.BoardCell;
import app.model.BoardController;
import app.model.DictionaryCache;
import app.model.Friend;
import app.model.GameData;
import app.model.GameListManager;
import app.model.GameMode;
import app.model.GameState;
import app.model.GameStats;
import app.model.ItemConfig;
import app.model.ItemGroup;
import app.model.ItemList;
import app.model.ListTagHandler;
import app.model.ListenerHolder;
import app.model.MoveDetail;
import app.model.PlayedWordList;
import app.model.PlayerRecord;
import app.model.ShareLinkBuilder;
import app.model.Tile;
import app.model.Tile2;
import app.ui.TcpClient;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

public class GameBoardActivity extends MainActivity implements OnLongClickListener {

	/**
	 * Static, so the scale is shared by every instance and is kept after this activity is
	 * destroyed.
	 */
	public static float boardScale = 1f;
	public static float boardScaleY = 1f;

	private float rackOffset;
	InterstitialManager interstitialManager;
	private float tileScale;

	/**
	 * One byte per cell of the 15 × 15 board.
	 */
	private byte letterGrid[][] = new byte[15][15];

	private Bag boardHelper = null;
	private Rack leftBoardView = null;
	private Rack rightRack = null;
	public GameMode gameType = null;

	private String currentWord = null;

	private TextView hiddenTitleView = null;
	private TextView scoreLabelView = null;
	private TextView lastMoveText = null;
	private TextView boardImage = null;

	private float dragX = 0;
	private float boardFractionY = 0;
	private int boardSize = 0;
	private int boardOffsetX = 0;
	private int boardOffsetY = 0;
	private int boardMode = 1,boardMode2 = 0;


	private int boardPixelSize = 0;
	public boolean isBoardLocked;

	private GestureDetector gestureDetector3 = null;
	private ScaleGestureDetector scaleDetector = null;
	private OnTouchListener touchListener = new BoardTouchListener();


	public RelativeLayout boardLayout = null;
	public RelativeLayout rackLayout = null;
	public RelativeLayout boardContainer = null;
	public RelativeLayout headerLayout = null;

	public RelativeLayout boardOuterLayout = null;

	public RelativeLayout overlayLayout = null;
	public RelativeLayout rackLayout2 = null;
	public ViewGroup rootLayout = null;
	public ImageView boardImage2 = null;
	public ImageView cancelButton = null;
	public ImageView analyzeButton = null;
	public TextView descriptionHeading = null;

	private ImageView chatButton = null;
	private ImageView backIcon = null;
	private ImageView hintIcon = null;
	private ImageView overlayImage = null;
	private ImageView archiveForwardButton = null;
	private ImageView archiveBackButton = null;
	private ImageView dividerView = null;
	private ImageView musicIcon = null;

	private final Handler uiHandler = new Handler();

	private Bitmap centerTileBitmap = null;

	private Bitmap doubleLetterBitmap = null;
	private Bitmap boardBitmap = null;
	private Bitmap doubleWordBitmap = null;
	private Bitmap letterRBitmap = null;
	private Bitmap centerBitmap = null;
	public String defaultBoardSpec = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWCWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";

	public Bitmap boardBitmap2 = null;
	public Bitmap boardBitmapAlt = null;


	private Paint boardPaint = null;
	private Canvas boardCanvas = null;
	private Canvas boardCanvasAlt = null;

	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,Paint.FILTER_BITMAP_FLAG);

	public CharSequence[] choiceItems = null;

	public Vector<GridCell> placedTiles = null;

	public int lastMove[] = new int[2];
	public boolean isAnimating = false;
	private int wordMultiplier=1,busyFlag=0,crossScore=0,hitCount=0,direction=0,scoreValue=0,passCounter=0;

	private LinearLayout infoBar =null;
	private LinearLayout actionBar =null;
	private LinearLayout boardControlsLayout =null;
	private LinearLayout actionColumnOne =null;
	private LinearLayout actionColumnTwo =null;
	private LinearLayout actionColumnThree =null;
	private LinearLayout actionColumnFour =null,archivePanel =null,hintPanel =null,actionLayout =null,
	lineLayout7 =null,adTabLayout =null,helpBar=null,
	archiveNextButton=null,analyzeButton2=null,bottomBarLayout=null, archiveBarLayout=null, boardRow=null,archiveBackGameButton=null;

	public int gridMargin=0;
	private AlphaAnimation[] fadeAnimations = new AlphaAnimation[8];
	private PossibleMovesPanel activeGame =null;
	private LockableScrollView boardScrollView=null;
	private boolean busy=false;
	private String[] gameOverTitles = new String[5];
	private TextView leftLabel=null,nextLabel=null;
	private RackStore gameRules = null;
	private Timer refreshTimer=null;
	private ReviewPrompt analysisDialog=null;
	FriendManager boardController = null;
	private PossibleMoveScorer helpOverlay = null;
	private boolean isFirstLoad=true;
	private BannerManager tileBank=null;
	private Vector<ScoreTile> rackTiles=null;
	private TutorialTip bottomDialog=null;
	private boolean isTutorialShown=false;
	private boolean firstLayout = true;
	private boolean boardScrollLocked = false;
	private ViewTreeObserver scrollLayoutObserver = null;
	private ViewTreeObserver boardLayoutObserver = null;
	private ViewTreeObserver rackLayoutObserver = null;
	private ViewTreeObserver actionLayoutObserver = null;
	private ViewTreeObserver headerLayoutObserver = null;
	private ViewTreeObserver overlayLayoutObserver = null;
	private ViewTreeObserver containerLayoutObserver = null;
	private int scrollOffset = 0;
	private boolean hintLayoutChecked = false;
	// Checks the hint panel's height only on the first layout pass
	private OnGlobalLayoutListener hintLayoutListener = new OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// The flag is set after the first callback whatever the outcome, so later layout
			// passes never hide the panel again. On large devices the panel is hidden only when it
			// measured zero height. On other devices it is hidden when it is more than 5 px taller
			// than scrollOffset.
			if (!hintLayoutChecked) {
				int height = hintPanel.getHeight();
				if (GameSettings.largeDevice) {
					if (height == 0) {
						setRackVisible(false);
					}
				} else if (height - scrollOffset > 5) {
					setRackVisible(false);
					archivePanel = new LinearLayout(GameBoardActivity.this);
				}
			}
			hintLayoutChecked = true;
		}
	};



	private TipPopup feedbackPopup=null;
	int hintCount = 0,  moveCount = 0;
	JSONObject analysisMoves=null;
	JSONArray movedTiles=null;
	private GameLabels gameComponent=null;
	private Vector<String>  wordList = null;
	private Builder menuBuilder = null,alertBuilder=null,featureDialogBuilder=null;
	private AlertDialog menuDialog=null;
	private int selectedTabIndex=-1;
	private View selectedView = null;
	private TextView selectedLabel=null;
		public int archiveIndex=0;
	private Vector<String> menuItems;
	private int tilePointTotal = 73;
	String boardCode = null;
	private boolean animationsEnabled=true;
	private boolean canGoBack=false;
	private BingoShareDialog bingoDialog=null;
	private GameAccessChecker hintHandler=null;
	private Builder analysisBuilder=null;
	private Game pendingPurchase=null;
	private Builder confirmDialog=null;
	private Builder confirmBuilder=null;
	private StringBuilder moveBuilder = null;
	private Animation fadeAnim = null;
	private Timer animTimer=null;
	public boolean gestureReady = true;
	private int activePointerId=-1;
	private String pendingWord = null;
	private String previousWord = null;
	private TranslateAnimation [] tileAnimations = new TranslateAnimation[8];
	public boolean isSlideEnabled=true;
	private String errorMessage=null;
	private Builder resignDialog=null;
	private GameSummaryDialog matchInfo=null;

	private String moveString = "";
	private String playedLetters="";
	private String playedPositions="";
	private Vector<String> meanings=new Vector<String>();
	private Bitmap helpBitmap=null;
	private Builder passDialogBuilder=null;
	private int[] dragRange = new int[]{-1,-1};
	private int[] bestCell = new int[]{-1,-1};
	private boolean boardReady = false;
	private boolean paceMessagePending = false;
	boolean gameLoaded=false;
	TwoLetterWordsPage eventListener = null;
	DictionaryDialog tileAdapter = null;
	TileBagDialog boardHelper2 = null;
	SwapDialog rulesDialog = null;
	StatsDialog chatHelper = null;
    private ImageView extraImageView = null;
    private LinearLayout descriptionLayout = null;
    private LinearLayout placeholderLayout = null;
    private LinearLayout refreshGameButton = null;
    private LinearLayout passTurnButton = null;
    private LinearLayout optionsMenuLayout = null;
    private LinearLayout archiveRematchButton = null;
    TcpClient analysisClient;
    SwapDialog swapDialog        = null;
    StatsDialog statsDialog       = null;

    public Player selectedPlayer;

    public boolean isTutorial;

    private boolean stateFlag = false;
	private Bitmap bitmap = null;
	private int previousScr1 = 0;
	private LinearLayout addTileLl = null;
	public int turnIndex = 0;
	private String recentWord = null;
	private String mostWord = null;
	private boolean flag = false;
	boolean isBoardSetup = false;
    private LinearLayout bottomLayout = null;
    private LinearLayout archiveLayout = null;
    private LinearLayout controlsLayout = null;
    private LinearLayout standardControls = null;
    private LinearLayout archiveInfoLayout = null;


	/**
	 * runOnUiThread takes any Runnable, and the Thread object is never started; run() executes on
	 * the UI thread, so this can be called from layout callbacks or background code.
	 */
	private void setRackVisible(final boolean b){
		runOnUiThread(new Thread(){
			public void run() {
				hintPanel.setVisibility(b?View.VISIBLE:View.GONE);
			}
		});
	}


	private void showTileCountDialog() {
		try {
			if (boardHelper2 == null) {
				boardHelper2 = new TileBagDialog(GameBoardActivity.this);
			}

			// The screen is not attached while the activity is finishing, but the analytics event
			// is still logged.
			if (!this.isFinishing())
				showViewAnimated(contentLayout,boardHelper2.getView(),true);

			logFirebaseEvent(ScreenIds.GAME_BOARD_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TILECOUNT_BUTTON.name());
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	/**
	 * inLetters are the letters played, with lowercase meaning a blank, which is matched as '*' in
	 * the old rack. For example, old "ABC*", in "Ab" and out "BCXY" leave "BC" kept, so only X and
	 * Y are added as new tiles.
	 */
	private void animateAddLetters(String oldLetters, String outLetters, String inLetters){
		try {
			int index = -1, pos = -1;
			for (int i = 0; i < inLetters.length(); i++) {
				index = oldLetters.indexOf(Character.isLowerCase(inLetters.charAt(i)) ? '*' : inLetters.charAt(i));
				if (index > -1) {
					oldLetters = oldLetters.substring(0, index) + oldLetters.substring(index + 1, oldLetters.length());
				}

			}
			// After this pass outLetters holds only the tiles drawn, because any letter still on
			// the old rack already has a view in a slot.
			for (int i = 0; i < oldLetters.length(); i++) {
				index = outLetters.indexOf(oldLetters.charAt(i));
				if (index > -1) {
					outLetters = outLetters.substring(0, index) + outLetters.substring(index + 1, outLetters.length());
				}
			}
			// Each new tile goes into the next free rack slot after the previous one
			for (int i = 0; i < outLetters.length(); i++) {
				for (int j = pos + 1; j < 8; j++) {
					if (appStorage.getTileLayout().rackTiles[j] == null) {
						final TileView tileView = new TileView(GameBoardActivity.this, outLetters.charAt(i), j,
								15, false,false);
						rackLayout.addView(tileView);
						if(appStorage.getTileLayout()!= null)
							appStorage.getTileLayout().rackTiles[j] = tileView;
						fadeAnimations[j] = new AlphaAnimation(0, 1);
						fadeAnimations[j].setDuration(10);
						tileView.startAnimation(fadeAnimations[j]);
						pos = j;
						break;
					}
				}
			}

			// This is reached only when no exception was thrown, so a failed update leaves
			// placedTiles as it was.
			placedTiles.clear();
		} catch (Exception e) {}
	}
	
	private void showOptionsMenu(){
		menuBuilder = new AlertDialog.Builder(this);
		
		menuItems = new Vector<String>();
		
		menuItems.addElement(getString(R.string.two_letter_words));
		menuItems.addElement(getString(R.string.just_dictionary));
		// The third entry depends on premium status. The click handler checks it again when
		// clicked, so the action matches the current status rather than the one when the menu was
		// built.
		if (GameSettings.onlineGame)
			menuItems.addElement(getString(R.string.stats_unseen_tiles));
		else menuItems.addElement(getString(R.string.tiles_remaining));
		
		CharSequence[] items =  (CharSequence[]) menuItems.toArray(new CharSequence[menuItems.size()]);
		
		menuBuilder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
				case 0:	showTwoLetterDialog();break;
				case 1:	showJustDictionary();break;
				case 2:	if (GameSettings.onlineGame) showStatsDialog();
				else showTileCountDialog();break;
				}
		    }
		});
		
		menuDialog = menuBuilder.create();
		menuDialog.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(menuItems!=null){
					menuItems.removeAllElements();
					menuItems=null;
				}
				menuBuilder=null;
			}
		});
		menuDialog.show();
	}


	/**
	 * Rack slot views are matched by letter, and blanks match as '*'. Every letter in toRemove
	 * must also occur in prevTiles; if one does not, indexOf gives -1, the substring throws, and
	 * the empty catch ends the update before any new tile is added.
	 */
	private void updateRackLetters(String prevTiles, String toAdd, String toRemove){
		try {
			int index = -1, pos = -1;
			char c = 0;
			for (int i = 0; i < toRemove.length(); i++) {
				c = toRemove.charAt(i);
				if (Character.isLowerCase(c) || c == '*') {
					c = '*';
				} else c = Character.toUpperCase(c);
				for (int j = 0; j < 8; j++) {
					TileView tile = appStorage.getTileLayout().rackTiles[j];
					if (tile != null && tile.letter == c) {
						tile.setVisibility(View.GONE);
						rackLayout.removeView(tile);
						appStorage.getTileLayout().rackTiles[j] = null;
						tile.releaseCache();
						break;
					}
				}

				index = prevTiles.indexOf(c);
				prevTiles = prevTiles.substring(0, index) + prevTiles.substring(index + 1, prevTiles.length());

			}
			// Letters already in the rack are taken out of toAdd, so the last loop creates views
			// only for tiles that are new.
			for (int i = 0; i < prevTiles.length(); i++) {
				index = toAdd.indexOf(prevTiles.charAt(i));
				if (index > -1) {
					toAdd = toAdd.substring(0, index) + toAdd.substring(index + 1, toAdd.length());
				}
			}
			for (int i = 0; i < toAdd.length(); i++) {
				for (int j = pos + 1; j < 8; j++) {
					if (appStorage.getTileLayout().rackTiles[j] == null) {
						final TileView tileView = new TileView(GameBoardActivity.this, toAdd.charAt(i), j,
								15, false,false);
						rackLayout.addView(tileView);
						appStorage.getTileLayout().rackTiles[j] = tileView;
						fadeAnimations[j] = new AlphaAnimation(0, 1);
						fadeAnimations[j].setDuration(10);
						tileView.startAnimation(fadeAnimations[j]);
						pos = j;
						break;
					}
				}
			}

			placedTiles.clear();
		} catch (Exception e) {}
	}

	/**
	 * Keeps the text before the first comma of each entry and joins them with no separator. For
	 * example, ["CAT,12","DOG,7"] gives "CATDOG", and null gives "".
	 */
	private String joinWordPrefixes(Vector<String> words) {
		StringBuilder builder = new StringBuilder();
		if (words != null) {
			for (int idx = 0; idx < words.size(); idx++) {
				builder.append(words.elementAt(idx).split(",")[0]);
			}
		}
		return builder.toString();
	}

	private void setupBoardLayoutListener() {
		try {
			overlayLayoutObserver = overlayLayout.getViewTreeObserver();
			overlayLayoutObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// This listener is never removed and fires on every layout pass. The null
					// check makes the tip show once, and it stays shown for the activity's life.
					// Called from the UI thread, runOnUiThread runs at once, so bottomDialog is
					// set before the next pass.
					if (bottomDialog == null) {
						runOnUiThread(new Thread() {
							public void run() {
								bottomDialog=new TutorialTip(GameBoardActivity.this);
								bottomDialog.setOnDismissListener(new TutorialTip.OnDismissListener() {
									@Override
									public void onDismiss() {
										dismissOverlay();
									}
								});
								bottomDialog.show(overlayLayout,rootLayout,true);
							}
						});
					}
				}
			});
		}catch(Exception e){MainActivity.logError(e);}
	}

	private void checkPaceMessage() {
		// Reset comes before the dialog so the pace message shows once per enabling.
		if (paceMessagePending) {
			paceMessagePending = false;
			showErrorDialog(0, getString(R.string.lexulous_pace));
		}
	}


	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void showTwoLetterDialog(){
		try {
			if (eventListener == null)
				eventListener = new TwoLetterWordsPage(GameBoardActivity.this);

			if (!this.isFinishing())
				showViewAnimated(contentLayout,eventListener.getRootView(),true);
			logFirebaseEvent(ScreenIds.GAME_BOARD_SCREEN.name(), AnalyticsEvent.GAMEBOARD_TWO_LETTER_TAB.name());
		}catch(Exception e){MainActivity.logError(e);}
	}

	private String sortLetters(String value){
		char[] content=value.toCharArray();
		Arrays.sort(content);
		return new String(content);
	}

	/**
	 * Both modes drop the possible moves and the selected move. Only fullReset removes the panel
	 * view and restores the normal board and archive controls.
	 */
	private void hideHelpOverlay(boolean fullReset){
		if(activeGame!=null){
			if (fullReset){
				runOnUiThread(new Thread(){
					public void run(){
						rootLayout.removeView(activeGame);
						boardControlsLayout.setVisibility(View.VISIBLE);
						lineLayout7.setVisibility(View.VISIBLE);
						archiveBackButton.setVisibility(View.GONE);
						archiveBarLayout.setVisibility(View.GONE);
						analyzeButton2.setVisibility(View.VISIBLE);
						helpBar.setVisibility(View.GONE);
						adTabLayout.setVisibility(View.GONE);
						archiveForwardButton.setVisibility(View.GONE);
						animationsEnabled=false;
						canGoBack=false;
					}
				});
			}
			activeGame =null;
			appStorage.getPossibleMoves().removeAllElements();
		}
	}

	private void findBestCell(){
		// With no placed tiles both entries stay -1.
		bestCell[0]=bestCell[1]=-1;
		for(int i=0;i<placedTiles.size();i++) {
			GridCell e = placedTiles.get(i);
			if (bestCell[0] < e.getRow()) {
				bestCell[0] = e.getRow();
				bestCell[1] = e.getCol();
			} else if (bestCell[1] < e.getCol()) {
				bestCell[0] = e.getRow();
				bestCell[1] = e.getCol();
			}
		}
	}

	private void lookupDictionary(String keyword){
		// Cleared first so a failed or empty lookup never shows meanings from the previous word.
		meanings.removeAllElements();
		try{
			int attempt=0;
			JSONObject object = null;
			JSONObject request = new JSONObject();
			request.put("mobile", "y");
			request.put("meaning", "y");
			request.put("dic", GameBoardActivity.this.session.getDictionary());
			request.put("word",keyword);
			// Up to three attempts while the server gives no answer
			while(true){
				 object = HttpClient.postJson(false, GameSettings.serverUrl("https://dictionary.example/engine/dictionary_search_v1.php"), request);
				if(++attempt<3&&object==null)continue;
				else break;
			}
			// The result is shown only when the server reports err "0". It may then be shown with
			// no meanings, since empty descriptions are skipped.
			if(object!=null&&object.optString("err").equalsIgnoreCase("0")){
				
				if(object.optJSONObject("meaning")!=null){
					JSONArray jsonArray = object.optJSONObject("meaning").optJSONArray(keyword);
					if(jsonArray!=null&&jsonArray.length()>=1)
					for(int i=0;i<jsonArray.length();i++){
					 String meaning = jsonArray.optJSONObject(i).optString("description");
						if(meaning.length()>0)meanings.add(meaning);
					}
				}
				
				showWordMeanings(keyword);
				
			}
		}catch(Exception e){logError(e);}
	}

	private void scrollToBottom(){
		try{
			session.dismissScrollTooltip();
			if(feedbackPopup!=null) {
				feedbackPopup.dismiss();
				session.dismissScrollTooltip();
				// Posted so the scroll runs after the layout change from dismissing the popup.
				// Otherwise fullScroll would use the old content height.
				boardScrollView.post(new Runnable() {
					public void run() {
						boardScrollView.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		}catch(Exception e){logError(e);}
	}
	
	/**
	 * Order matters. Controls are laid out before the bitmaps and board size are computed, and the
	 * board is drawn only after rebuildBoardBitmaps and setBoardSize.
	 */
	private void initBoard(){

		layoutBoardControls();
		
		placedTiles = new Vector<GridCell>();
		appStorage.setLetterSet(new Board(GameBoardActivity.this,  null, null));
		// An existing tile layout is kept so its rack views carry over; only a missing one is
		// created.
		if(appStorage.getTileLayout() == null){
			appStorage.setTileLayout(new TileLayout(GameBoardActivity.this));
		}

		 centerTileBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.star);
	
		// copy(..., true) gives a mutable bitmap that can be drawn on; decoded resources are
		// immutable.
		centerBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.l0l).copy(Bitmap.Config.ARGB_8888, true);
		// When bonus squares are off these four bitmaps stay null.
		if(session.isNumberedBoardEnabled()){
			doubleLetterBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.l2l);
			boardBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.l3l);
			doubleWordBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.l2w);
			letterRBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.l3w);
		}

		boardPaint = new Paint();
		boardPaint.setTextScaleX(1f);
		boardPaint.setAntiAlias(true);
		boardPaint.setFakeBoldText(true);


		rebuildBoardBitmaps(boardMode2, true);

		setBoardSize(boardMode2, false);
		drawBoard(getZoomLevel());
		GameSettings.touchScaleX = scaleWidthFloat(20);
		GameSettings.touchScaleY = scaleWidthFloat(30);


		// The rack is eight tile slots plus padding. For example, tileSpacing 40 on a small device
		// gives 8 × 40 + 34 = 354 px wide and 40 px high.
		rackLayout.getLayoutParams().width = GameSettings.tileSpacing * 8 + (GameSettings.largeDevice ? scaleWidth(8) : 34);
		rackLayout.getLayoutParams().height = GameSettings.tileSpacing;
		// boardImage is sized to the rack so the two stay the same size.
		boardImage.getLayoutParams().width = rackLayout.getLayoutParams().width;
		boardImage.getLayoutParams().height = rackLayout.getLayoutParams().height;
		appStorage.getTileLayout().layoutRects(gridMargin);

		// Robot and tutorial games build their board locally and skip the server-game check below.
		if(appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_MAIN||appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_LIST||appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_TUTORIAL){
			chatButton.setVisibility(View.GONE);
			boardRow.setVisibility(View.GONE);
			logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_TUTORIAL?AnalyticsEvent.INIT_GAME_BOARD.name():AnalyticsEvent.AI_GAME_BOARD.name());
			if (session.isFirstTimePlayed()&&appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_MAIN) {
				session.markFirstTimePlayed();
				paceMessagePending = true;
			}
	}else{
			// The screen closes when the game, its data or the dictionary is missing. The early
			// return leaves rackTiles null and offlineMode unchanged.
			if(appStorage.getAccount()==null||appStorage.getAccount().lastGame==null||session.getDictionary()==null){
				logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(),
						AnalyticsEvent.ERROR_TRACE.name());
				returnToPreviousScreen();
				return;
			}
			appStorage.getLetterSet().applyLanguage(appStorage.getGameState().getLanguageCode());
			refreshGameState(true);
			if(appStorage.getAccount() != null && appStorage.getAccount().lastGame != null)
				logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(),
						AnalyticsEvent.FB_GAME_BOARD.name());
		}

		rackTiles=new Vector<ScoreTile>();
		// One hundred ScoreTile views are created up front.
		for(int i=0;i<100;i++)rackTiles.add(new ScoreTile(GameBoardActivity.this));
		GameSettings.offlineMode=false;
	}

    private void dismissOverlay() {
        if (bottomDialog != null) {
            bottomDialog.dismiss();
            bottomDialog.setOnDismissListener(new TutorialTip.OnDismissListener() {
                public void onDismiss() {
                    bottomDialog.dismiss();
                }
            });
            bottomDialog.show(overlayLayout, rootLayout, false);
        }

    }

    private void watchBoardLayout() {
        try {
            this.scrollLayoutObserver = boardScrollView.getViewTreeObserver();
            this.scrollLayoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Only the first layout pass decides whether the board needs scrolling
                    if (firstLayout) {
                        // The 10 px slack stops scrolling from turning on when the content is only
                        // a few pixels taller than the viewport.
                        int boardScrollHeight = boardScrollView.getHeight() + 10;
                        // When the session is not connected and automatic tile placement is on,
                        // the container is watched so that refresh can be enabled.
                        if (!new NetworkChecker().isOnline(GameBoardActivity.this) && GameSettings.autoTilePlacement) {
                            watchContainerLayout(boardScrollView.getHeight());
                        }

                        if (boardScrollHeight < boardScrollView.getChildAt(0).getHeight()) {
                            boardScrollLocked = false;
                            boardScrollView.setScrollingEnabled(true);
                            // The feedback popup is shown only when the board needs scrolling and
                            // it is the local player's turn.
                            if (appStorage.getGameState().isMyTurn) showFeedbackPopup();
                        } else {
                            boardScrollLocked = true;
                            boardScrollView.setScrollingEnabled(false);
                        }


                        if (!GameSettings.autoTilePlacement) {
                            // Without automatic tile placement, a board that needs scrolling hides
                            // the rack, while a board that fits shows it.
                            if (boardScrollHeight < boardScrollView.getChildAt(0).getHeight()) {
                                setRackVisible(false);
                                placeholderLayout = new LinearLayout(GameBoardActivity.this);

                            } else {
                                int[] location = new int[2];
                                boardScrollView.getLocationOnScreen(location);

                                // scrollOffset is the vertical space left below the board content.
                                // For example, a screen height of 1920, a scroll view top of 200
                                // and content of 1100 give 620.
                                scrollOffset = GameSettings.boardHeightPixels - location[1] - boardScrollView.getChildAt(0).getHeight();
                                setRackVisible(true);
                            }
                        }


                        firstLayout = false;

                    }
                }
            });
        } catch (Exception e) {
            logError(e);
        }

    }

    private void watchContainerLayout(int scrollHeight) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.gameboardContainner);
        this.containerLayoutObserver = container.getViewTreeObserver();
        this.containerLayoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // This runs on every layout pass of the container, not just the first.

            }
        });
    }

    private void clearAdTab() {
        // A Thread object is passed here only as a Runnable. runOnUiThread calls its run() on the
        // UI thread, and no separate thread is started.
        this.runOnUiThread(new Thread() {
            public void run() {
                try {
                    adTabLayout.removeAllViews();
                    GameBoardActivity.this.setupBannerAd();
                } catch (Exception e) {
                    logError(e);
                }

            }
        });
    }

    private void startAnalysis() {
        refreshBoardAfterMove();
        startSocketThread();
    }

    private void resetBoardState() {
        // Pending moves are cleared only when a game was active, but the analysis data is always
        // cleared.
        if (activeGame != null) {
            activeGame = null;
            appStorage.getPossibleMoves().removeAllElements();
        }

        appStorage.setGameData(null);
    }

    private void setTabWidths(final boolean visible) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    // Each of the four columns takes a quarter of the board width, and -1 is
                    // MATCH_PARENT for the height. For example, a width of 1080 gives 270 per
                    // column.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GameSettings.boardWidthPixels / 4, -1);
                    actionColumnOne.setLayoutParams(params);
                    actionColumnTwo.setLayoutParams(params);
                    actionColumnThree.setLayoutParams(params);
                    actionColumnFour.setLayoutParams(params);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GameSettings.boardWidthPixels / 4, -1);
                    actionColumnOne.setLayoutParams(params);
                    actionColumnTwo.setLayoutParams(params);
                    actionColumnThree.setLayoutParams(params);
                    actionColumnFour.setLayoutParams(params);
                }

            }
        });
    }

    private void handleMoveResult(String wordString) {
        GameState currentState = appStorage.getGameState();
        int pointTotal;
        String textValue;
        // In pass-and-play, turn "2" plays from the right rack and every other case plays from the
        // left. playLetters returns the letters still on the rack, and '?' is rewritten as '*'
        // before it is stored.
        if (gameType.getMode().equalsIgnoreCase("PASS_N_PLAY") && currentState.currentTurnNumber.equalsIgnoreCase("2")) {
            currentState.localCurrentRack = rightRack.playLetters(wordString).replace('?', '*');
        } else {
            currentState.localCurrentRack = leftBoardView.playLetters(wordString).replace('?', '*');
        }

        String currentRack = currentState.localCurrentRack;
        // A remaining rack with letters means play continues. An empty remaining rack takes the
        // game-over branch below.
        if (!currentRack.equals("") && currentState.localCurrentRack.length() >= 1) {
            if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                // Scores are kept as decimal strings, and a null score counts as 0. For example,
                // player1Tiles "120" plus turnScore "15" is stored back as "135". Integer.parseInt
                // throws NumberFormatException on any non-numeric text.
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
                currentState.currentTurnNumber = "2";
                currentState.currentTurnId = "Wordosaurus";
                currentState.lastWordOwner = this.getString(R.string.You);
            } else if (gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
                if (currentState.currentTurnNumber.equalsIgnoreCase("1")) {
                    pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                    textValue = currentState.turnScore;
                    currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
                    currentState.lastWordOwner = this.getString(R.string.player1);
                    currentState.currentTurnNumber = "2";
                    currentState.currentTurnId = this.getString(R.string.player2);
                } else {
                    pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                    textValue = currentState.turnScore;
                    currentState.player2Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
                    currentState.lastWordOwner = this.getString(R.string.player2);
                    currentState.currentTurnNumber = "1";
                    currentState.currentTurnId = this.getString(R.string.player1);
                }

                // Swap the two players' racks for the next turn
                textValue = currentState.localCurrentRack;
                // After this swap, gameFlags holds the rack of the player who is not on turn, so
                // the two racks must always be swapped together with the turn number.
                currentState.localCurrentRack = currentState.gameFlags;
                currentState.gameFlags = textValue;
            } else {
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue != null ? Integer.parseInt(textValue) : 0));
                currentState.currentTurnId = this.getString(R.string.your);
                currentState.lastWordOwner = this.getString(R.string.You);
            }
        } else {
            // The rack is empty: the game is over
            int rackTotal;
            // When the rack empties in pass-and-play, the finishing player gains the opponent's
            // remaining rack points and the opponent loses the same amount. For example, with
            // player 1 on "100", turnScore "20" and 7 points left on the right rack, player 1
            // becomes "127" and player 2 drops from "90" to "83".
            if (gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
                if (currentState.currentTurnNumber.equalsIgnoreCase("1")) {
                    rackTotal = rightRack.pointValue();
                    pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                    textValue = currentState.turnScore;
                    currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)) + rackTotal);
                    pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                    currentState.player2Tiles = String.valueOf(pointTotal - rackTotal);
                } else {
                    rackTotal = leftBoardView.pointValue();
                    pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                    textValue = currentState.turnScore;
                    currentState.player2Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)) + rackTotal);
                    pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                    currentState.player1Tiles = String.valueOf(pointTotal - rackTotal);
                }
            } else if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                // Against the robot, the robot's leftover rack value moves from player 2 to player
                // 1, in the same way as in pass-and-play.
                rackTotal = appStorage.getPendingRecord().input.pointValue();
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)) + rackTotal);
                pointTotal = currentState.player2Tiles == null ? 0 : Integer.parseInt(currentState.player2Tiles);
                currentState.player2Tiles = String.valueOf(pointTotal - rackTotal);
            } else {
                // In other modes the turn score is added with no rack adjustment, and player 2's
                // score is not touched here.
                pointTotal = currentState.player1Tiles == null ? 0 : Integer.parseInt(currentState.player1Tiles);
                textValue = currentState.turnScore;
                currentState.player1Tiles = String.valueOf(pointTotal + (textValue == null ? 0 : Integer.parseInt(textValue)));
            }

            currentState.hasBlankTile = false;
            currentState.gameStatus = "F";
            // Solitaire always names player 1 the winner and never compares scores. Every other
            // mode parses both score strings, so both must hold numbers at this point.
            if (!gameType.getMode().equalsIgnoreCase("SOLITAIRE")) {
                if (Integer.parseInt(currentState.player1Tiles) == Integer.parseInt(currentState.player2Tiles)) {
                    // "-1" marks a draw.
                    currentState.winnerId = "-1";
                    if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                        // Only robot games update the session's draw, win and loss counters, and
                        // rackTotal is reused as a scratch value for them. The turn counter below
                        // rises once per finished robot game, whatever the result.
                        rackTotal = session.getDrawCount() + 1;
                        session.setDrawCount(rackTotal);
                    }
                } else if (Integer.parseInt(currentState.player1Tiles) > Integer.parseInt(currentState.player2Tiles)) {
                    currentState.winnerId = currentState.player1Id;
                    if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                        rackTotal = session.getWinCount() + 1;
                        session.setWinCount(rackTotal);
                    }
                } else {
                    currentState.winnerId = currentState.player2Id;
                    if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                        rackTotal = session.getLossCount() + 1;
                        session.setLossCount(rackTotal);
                    }
                }

                if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                    rackTotal = session.getGameCount() + 1;
                    session.setGameCount(rackTotal);
                }

                currentState.player2Extra = GameSettings.GameOverReason.NORMAL.getLabel();
            } else {
                currentState.winnerId = currentState.player1Id;
                currentState.player2Extra = GameSettings.GameOverReason.NO_REASON.getLabel();
            }
        }

        // The edited state is written back only here, so any early exception leaves the stored
        // state unchanged.
        appStorage.setGameState(currentState);
    }

    private void setBoardSize(int size, boolean animate) {
        this.boardSize = size * 2;
        // The board is 15 cells plus 16 grid lines of 2 px each. For example, size 20 doubles to a
        // 40 px cell, giving 15*40 + 32 = 632.
        int totalSize = 15 * this.boardSize + 16 * 2;
        this.buildBoardBitmap(totalSize, this.boardSize, 2, animate);
    }

    private void initViews() {

        boardScrollView = (LockableScrollView) findViewById(R.id.gamebrd_scroll);
        boardScrollView.setVerticalFadingEdgeEnabled(false);
        headerLayout = (RelativeLayout) findViewById(R.id.gmbheading);
        headerLayout.setOnClickListener(this);
        backIcon = (ImageView) findViewById(R.id.board_menuButton);
        backIcon.setOnClickListener(this);
        chatButton = (ImageView) findViewById(R.id.ChatBtn);
        chatButton.setOnClickListener(this);
        hiddenTitleView = (TextView) findViewById(R.id.tvScoreInfo);
        scoreLabelView = (TextView) findViewById(R.id.turninfo_txt1);
        lastMoveText = (TextView) findViewById(R.id.turninfo_txt2);
        infoBar = (LinearLayout) findViewById(R.id.llTurnInfo);
        boardImage = (TextView) findViewById(R.id.tvRackOverlay);
        boardImage.setOnClickListener(this);
        rootLayout = (ViewGroup) findViewById(R.id.gbscrlyot);
        boardContainer = (RelativeLayout) findViewById(R.id.gbbrdlyot1);
        if (!GameSettings.largeDevice) {
            // On smaller devices, 15 cells and 16 one-pixel lines are fitted into the width, and
            // integer division drops the remainder. For example, a width of 1080 gives
            // (1080-16)/15 = 70 and a board of 1066.
            this.boardMode2 = (GameSettings.boardWidthPixels - 16) / 15;
            this.boardPixelSize = 15 * this.boardMode2 + 16;
            GameSettings.tileSizeDp = this.boardMode2;
            GameSettings.rackTileSizeDp = scaleWidth(6);
            this.gridMargin = scaleWidth(1);
            // This is the width left after 7 margins and two scaleWidth(4) insets, split into 8
            // equal slots.
            GameSettings.tileSpacing = (GameSettings.boardWidthPixels - 7 * this.gridMargin - scaleWidth(4) * 2) / 8;
        } else {
            // On large devices the board is sized from the height instead, after reserving
            // scaleHeight(120) for other content.
            this.boardMode2 = (GameSettings.boardHeightPixels - scaleHeight(120) - 16) / 15;
            this.boardPixelSize = 15 * this.boardMode2 + 16;
            GameSettings.tileSizeDp = this.boardMode2;
            GameSettings.rackTileSizeDp = scaleWidth(3);
            this.gridMargin = scaleWidth(1);
            GameSettings.tileSpacing = scaleWidth(23);
        }

        this.boardOuterLayout = new RelativeLayout(this);
        // The outer and inner layouts share the same square size, and touches on the board are
        // received by the ImageView added to the inner layout.
        RelativeLayout.LayoutParams outerParams = new RelativeLayout.LayoutParams(this.boardPixelSize, this.boardPixelSize);
        this.boardOuterLayout.setLayoutParams(outerParams);
        this.boardLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(this.boardPixelSize, this.boardPixelSize);
        this.boardLayout.setLayoutParams(innerParams);
        this.boardImage2 = new ImageView(this);
        this.boardLayout.addView(this.boardImage2);
        this.boardOuterLayout.addView(this.boardLayout);
        this.boardContainer.addView(this.boardOuterLayout);
        this.boardImage2.setOnTouchListener(this.getTouchListener());
        this.overlayLayout = (RelativeLayout) this.findViewById(R.id.rlRackContainer);
        this.rackLayout = (RelativeLayout) this.findViewById(R.id.gbrcklyot);
        this.dividerView = (ImageView) this.findViewById(R.id.ivShadow);
        this.bottomBarLayout = (LinearLayout) this.findViewById(R.id.llGameBoardBtnCintainer);
        this.actionColumnOne = (LinearLayout) this.findViewById(R.id.ivGameBoardTab1);
        this.actionColumnTwo = (LinearLayout) this.findViewById(R.id.ivGameBoardTab2);
        this.actionColumnThree = (LinearLayout) this.findViewById(R.id.ivGameBoardTab3);
        this.actionColumnFour = (LinearLayout) this.findViewById(R.id.ivGameBoardTab4);
        this.actionColumnFour.setOnClickListener(this);
        this.archivePanel = (LinearLayout) this.findViewById(R.id.shuffleBtn);
        this.archivePanel.setOnClickListener(this);
        this.archivePanel.setOnLongClickListener(this);
        this.passTurnButton = (LinearLayout) this.findViewById(R.id.passTurnButton);
        this.passTurnButton.setOnClickListener(this);
        this.boardControlsLayout = (LinearLayout) this.findViewById(R.id.swapTilesBtn);
        this.boardControlsLayout.setOnClickListener(this);
        this.helpBar = (LinearLayout) this.findViewById(R.id.playMoveBtn);
        this.helpBar.setOnClickListener(this);
        this.hintPanel = (LinearLayout) this.findViewById(R.id.recallTilesBtn);
        this.hintPanel.setOnClickListener(this);
        this.refreshGameButton = (LinearLayout) this.findViewById(R.id.refreshGameBtn);
        this.refreshGameButton.setOnClickListener(this);
        this.archiveBarLayout = (LinearLayout) this.findViewById(R.id.nextGameBtn);
        this.archiveBarLayout.setOnClickListener(this);
        this.archiveNextButton = (LinearLayout) this.findViewById(R.id.nextGameBtnArchive);
        this.archiveNextButton.setOnClickListener(this);
        this.optionsMenuLayout = (LinearLayout) this.findViewById(R.id.ll_OptionsMenu);
        this.optionsMenuLayout.setOnClickListener(this);
        this.hintIcon = (ImageView) this.findViewById(R.id.optionGameBtn);
        this.hintIcon.setOnClickListener(this);
        this.actionLayout = (LinearLayout) this.findViewById(R.id.rematchBtn);
        this.actionLayout.setOnClickListener(this);
        this.analyzeButton2 = (LinearLayout) this.findViewById(R.id.analyzeBtn);
        this.analyzeButton2.setOnClickListener(this);
        this.archiveBackGameButton = (LinearLayout) this.findViewById(R.id.backGameBtnArchive);
        this.archiveBackGameButton.setOnClickListener(this);
        this.archiveBackButton = (ImageView) this.findViewById(R.id.archiveBackBtn);
        this.archiveBackButton.setOnClickListener(this);
        this.archiveForwardButton = (ImageView) this.findViewById(R.id.archiveForwardBtn);
        this.archiveForwardButton.setOnClickListener(this);
        this.archiveRematchButton = (LinearLayout) this.findViewById(R.id.archiveRematchBtn);
        this.archiveRematchButton.setOnClickListener(this);
        this.adTabLayout = (LinearLayout) this.findViewById(R.id.llGameBoardAdTab);
        // The controls refreshGameState toggles are the ones hideHelpOverlay toggles.
        this.bottomLayout = this.bottomBarLayout;
        this.archiveLayout = this.boardControlsLayout;
        this.controlsLayout = this.bottomBarLayout;
        this.standardControls = this.analyzeButton2;
        this.archiveInfoLayout = this.archiveBarLayout;

        // Sounds are switched off every time the views are set up.
        GameSettings.soundsEnabled = false;
        this.descriptionHeading = (TextView) findViewById(R.id.tvDescriptionHeading);
        this.descriptionLayout = (LinearLayout) findViewById(R.id.llDescription);
        this.descriptionLayout.setOnClickListener(this);
        this.rackLayout2 = (RelativeLayout) this.findViewById(R.id.rlMeaningHolder);
        this.cancelButton = (ImageView) this.findViewById(R.id.ivCancelBtn);
        // Large devices scale the cancel button by height and other devices by width, matching how
        // the board itself is sized.
        this.cancelButton.getLayoutParams().width = GameSettings.largeDevice ? this.scaleHeight(25) : this.scaleWidth(25);
        this.cancelButton.getLayoutParams().height = GameSettings.largeDevice ? this.scaleHeight(25) : this.scaleWidth(25);
        this.cancelButton.setOnClickListener(this);
        RelativeLayout descriptionView = (RelativeLayout) this.findViewById(R.id.rlMeaningTileBody);
        RelativeLayout crossView = (RelativeLayout) findViewById(R.id.rlMeaningCross);
        int crossWidth = GameSettings.largeDevice ? this.scaleHeight(35) : this.scaleWidth(35);
        crossView.getLayoutParams().width = crossWidth;
        crossView.setOnClickListener(this);
        if (!GameSettings.largeDevice) {
            // On large devices the description panel takes half the width, less the cross area.
            descriptionView.getLayoutParams().width = GameSettings.boardWidthPixels - crossWidth;
        } else {
            descriptionView.getLayoutParams().width = GameSettings.boardWidthPixels / 2 - crossWidth;
        }

        // Pinch scaling is set up only when hasMinSdk() is true, so scaleDetector can stay null.
        if (hasMinSdk()) {
            this.scaleDetector = new ScaleGestureDetector(this, new BoardScaleListener());
        }

        this.contentLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        this.contentLayout.setOnClickListener(this);
    }

    private void saveRackTiles(boolean robot) {
        try {
            String stringValue = "";


            // This reads the first 8 tile slots and skips empty ones. If the board is null, an
            // empty string is saved.
            for (int i = 0; i < 8; i++) {
                if (appStorage.getTileLayout() != null) {

                    TileView tileView = appStorage.getTileLayout().rackTiles[i];
                    if (tileView != null) {
                        stringValue += tileView.letter;
                    }
                }
            }

            if (this.gameRules == null) this.gameRules = RackStore.getInstance(this);
            // The robot's rack is stored under the key "robot" and other racks under their game
            // id. Nothing is saved when the session, the game or the id is null.
            if (robot) {
                this.gameRules.saveRack("robot", stringValue);
            } else if (appStorage.getAccount() != null) {
                Game game = appStorage.getAccount().lastGame;
                if (game != null) {
                    String playGameId = game.gameId;
                    if (playGameId != null) {
                        this.gameRules.saveRack(playGameId, stringValue);
                    }
                }
            }
        } catch (Exception e) {
            logError(e);
        }

    }

    private void onPlayButtonClicked() {
        // Robot and tutorial games resolve the word locally through refreshPendingWord. All other
        // games submit the move, and the analytics event is logged in both cases.
        if (appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN && appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST && appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_TUTORIAL) {
            this.submitMove();
        } else {
            this.refreshPendingWord();
        }

        logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_PLAY_BUTTON.name());

    }

    private void openChatScreen() {
        if (this.interstitialManager != null) {
            this.interstitialManager = InterstitialManager.getInstance(this);
        }

        if (this.interstitialManager != null) {
            this.interstitialManager.showInterstitial("goChatScreen");
        }

    }

    /**
     * This writes p1 and p2 into the current game state's player rack fields. Nothing else is
     * updated.
     */
    private void setPlayerNames(String p1, String p2) {
        appStorage.getGameState().player1CurrentRack = p1;
        appStorage.getGameState().player2CurrentRack = p2;
    }





		/**
		 * Runs on the UI thread: the Thread object here is never started and is only handed over
		 * as a Runnable. Any exception while building the views is swallowed, so a failed lookup
		 * leaves the panel as it was.
		 */
		private void showWordMeanings(final String s)
			{
				this.runOnUiThread(new Thread(){
					
					@Override
					public void run()
						{
							try {
								GameBoardActivity.this.actionBar.setVisibility(View.VISIBLE);
								GameBoardActivity.this.actionBar.removeAllViews();
								
								GameBoardActivity.this.descriptionHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX,GameBoardActivity.this.scaleWidthFloat(12));
								GameBoardActivity.this.descriptionHeading.setTextColor(Color.parseColor("#FFFFFF"));
								GameBoardActivity.this.descriptionHeading.setTypeface(GameBoardActivity.this.appStorage.getFonts().headingTypeface);
								GameBoardActivity.this.descriptionHeading.setText(GameBoardActivity.this.getString(R.string.last_word_played) + " " + s);
								
								// The meanings panel is only revealed when there is at least one
								// meaning; with none it keeps whatever visibility it had.
								if (GameBoardActivity.this.meanings.size() > 0) {
									GameBoardActivity.this.rackLayout2.setVisibility(View.VISIBLE);
								}
								
								int i;
								TextView textView;
								for (i = 0; i < GameBoardActivity.this.meanings.size(); i++) {
								
									textView = new TextView(GameBoardActivity.this);
									textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,GameBoardActivity.this.scaleWidthFloat(12));
									textView.setTypeface(GameBoardActivity.this.appStorage.getFonts().textTypeface);
									textView.setTextColor(Color.parseColor("#999999"));
									// Each meaning is wrapped in a one-item list so ListTagHandler
									// renders it with a bullet.
									textView.setText(Html.fromHtml("<ul><li>" + GameBoardActivity.this.meanings.get(i) + "</li></ul>", null, new ListTagHandler()));
									GameBoardActivity.this.actionBar.addView(textView);
								}
							}
							catch(Exception ignored)
							{
								
							}
						}
				});
			}

		/**
		 * Outside solitaire the winner is the player whose turn it is not: with turn "1" current,
		 * player 2 wins. Solitaire always records player 1.
		 */
		private void resignGame()
			{
				GameState y = GameBoardActivity.this.appStorage.getGameState();
				
				if (y != null && this.gameType != null) {
					
					
					if (!this.gameType.getMode().equalsIgnoreCase("SOLITAIRE")) {
						if (y.currentTurnNumber.equalsIgnoreCase("1")) {
							y.winnerId = y.player2Id;
						}
						else {
							y.winnerId = y.player1Id;
						}
					}
					else {
						y.winnerId = y.player1Id;
					}
					
					y.hasBlankTile = false;
					// Status "F" together with hasBlankTile false is the pair checkGameOver looks
					// for.
					y.gameStatus = "F";
					GameBoardActivity.this.appStorage.setGameState(y);
					this.updateResultText();
					this.updateButtonVisibility();
				}
			}

		private void showSettingsInterstitial()
			{
					// Fetched lazily and checked again, because getInstance may still give nothing
					// back. With ads off, showInterstitial opens the screen at once.
					if (interstitialManager==null)
						{
							interstitialManager = InterstitialManager.getInstance(this);

						}

					if (interstitialManager!=null)
						{
							interstitialManager.showInterstitial("goSettings");

						}
			}

		/**
		 * Order matters here: the old rack is read before handleMoveResult refills it, so the
		 * animation can compare the old rack with the new one.
		 */
		private void onWordPlayed()
			{
				if (GameBoardActivity.this.session.isNewUser()) {
					GameBoardActivity.this.session.clearNewUser();
					
					logFirebaseEvent(AnalyticsSection.NEW_USER.name(),AnalyticsEvent.PLAY_FIRST_MOVE.name());
				}
				
				GameState y = GameBoardActivity.this.appStorage.getGameState();
				y.turnScore = String.valueOf(GameBoardActivity.this.scoreValue);
				y.lastWordText = GameBoardActivity.this.currentWord;
				// Cleared once copied, so a later play cannot reuse the previous word.
				GameBoardActivity.this.currentWord = null;
				// "r" marks a played word; passes use "p", swaps "s" and a fresh game "y".
				y.lastWordScore = "r";
				// A word breaks any run of consecutive passes or swaps.
				GameBoardActivity.this.passCounter = 0;
				y.lastMoveTiles = GameBoardActivity.this.playedPositions;
				String localRack = y.localCurrentRack;
				GameBoardActivity.this.appStorage.setGameState(y);
				GameBoardActivity.this.handleMoveResult(GameBoardActivity.this.playedLetters);
				// Read again so the steps below see the state stored by handleMoveResult, not the
				// copy taken before it.
				y = GameBoardActivity.this.appStorage.getGameState();
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
					GameBoardActivity.this.drawBoardTiles(y.localCurrentRack.toUpperCase());
				}
				else {
					GameBoardActivity.this.animateAddLetters(localRack.toUpperCase(), y.localCurrentRack.toUpperCase(), GameBoardActivity.this.playedLetters);
				}
				
				GameBoardActivity.this.clearBoardTiles();
				GameBoardActivity.this.updateRemainingScore();
				GameBoardActivity.this.updateResultText();
				GameBoardActivity.this.buildPlayerInfoText();
				GameBoardActivity.this.updateButtonVisibility();
				
				// Seven or more hits select a different sound from an ordinary play.
				if (GameBoardActivity.this.hitCount >= 7) {
					GameBoardActivity.this.session.playSound(GameSettings.soundBingo);
				}
				else {
					GameBoardActivity.this.session.playSound(GameSettings.soundWordSuccess);
				}
				
				// Sliding is only allowed before the first word is played.
				if (isSlideEnabled) {
					isSlideEnabled=false;
				}
				
				if (!GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY") && !GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
					// Only in modes other than pass-and-play and robot does a move of more than
					// six entries advance the turn number.
					if (GameBoardActivity.this.usedAllTiles(GameBoardActivity.this.errorMessage)) {
						y.setTurnNumber(y.getTurnNumber() + 1);
						GameBoardActivity.this.appStorage.setGameState(y);
					}
				}
				
				// Runs before the robot reply, so a finished game shows its dialog and no robot
				// move is made.
				checkGameOver();
				
				if (y.hasBlankTile && (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT"))) {
					// The player's move has to be in the robot's history before it is asked to
					// reply.
					this.appStorage.getPendingRecord().board.loadTiles(GameBoardActivity.this.errorMessage);
					this.submitMove2();
				}
				GameBoardActivity.this.scrollBoardDelayed();
			}

		/**
		 * A pass only hands over the turn while hasBlankTile is set; the robot is asked to move
		 * only in that case too.
		 */
		private void onTurnPassed()
			{
				GameState y = GameBoardActivity.this.appStorage.getGameState();
				y.lastWordScore = "p";
				GameBoardActivity.this.onPassCounted();
				
				if (GameBoardActivity.this.appStorage.getGameState().hasBlankTile) {
					
					GameBoardActivity.this.switchTurn();
					
					if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
						// In pass-and-play switchTurn has already swapped the racks, so this draws
						// the next player's tiles.
						GameBoardActivity.this.drawBoardTiles(GameBoardActivity.this.appStorage.getGameState().localCurrentRack.toUpperCase());
					}
				}
				
				GameBoardActivity.this.updateResultText();
				GameBoardActivity.this.updateButtonVisibility();
				GameBoardActivity.this.scrollBoardDelayed();
				GameBoardActivity.this.checkGameOver();
				
				if (this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT") && appStorage.getGameState().hasBlankTile) {
					this.submitMove2();
				}
			}

		private void setupBannerAd()
			{
				
				// The banner is attached only when autoTilePlacement is off. Smaller devices watch
				// the board layout either way.
				if (!(GameSettings.autoTilePlacement)) {
					this.tileBank = BannerManager.getInstance(this);
					this.tileBank.attachTo(this.adTabLayout, new BannerManager.BannerCallback() {
						@Override
						public void onAdLoaded2() {

						}

						@Override
						public void onAdClicked2() {


						}

					});
					
					if (GameSettings.largeDevice == false){
						watchBoardLayout();
					}else {
						setRackVisible(true);
					}
				}else {
					if (GameSettings.largeDevice==false) {
						watchBoardLayout();
					}
				}
			}

		private void onTilesSwapped()
			{
				GameState y = GameBoardActivity.this.appStorage.getGameState();
				// Kept before the exchange so the rack view can animate from the old letters to
				// the new ones.
				String localRack = y.localCurrentRack;
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY") && y.currentTurnNumber.equalsIgnoreCase("2")) {
					// Stored racks mark a blank as '*' while Rack uses '?'; both directions are
					// converted here. In pass-and-play the second player's tiles come from
					// otherRack.
					y.localCurrentRack = GameBoardActivity.this.rightRack.exchange(GameBoardActivity.this.errorMessage.replace('*', '?')).replace('?', '*');
				}
				else {
					y.localCurrentRack = GameBoardActivity.this.leftBoardView.exchange(GameBoardActivity.this.errorMessage.replace('*', '?')).replace('?', '*');
				}
				
				// For a swap, lastWordText holds the length of the swapped-tile string, not a
				// word.
				y.lastWordText = Integer.toString(GameBoardActivity.this.errorMessage.length());
				y.lastWordScore = "s";
				GameBoardActivity.this.appStorage.setGameState(y);
				
				GameBoardActivity.this.onPassCounted();
				
				if (GameBoardActivity.this.appStorage.getGameState().hasBlankTile) {
					GameBoardActivity.this.switchTurn();
				}
				
				GameBoardActivity.this.updateResultText();
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
					GameBoardActivity.this.drawBoardTiles(y.localCurrentRack.toUpperCase());
				}
				else {
					GameBoardActivity.this.updateRackLetters(localRack.toUpperCase(), y.localCurrentRack.toUpperCase(), GameBoardActivity.this.errorMessage);
				}
				
				GameBoardActivity.this.updateButtonVisibility();
				GameBoardActivity.this.scrollBoardDelayed();
				GameBoardActivity.this.checkGameOver();
				
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT") && GameBoardActivity.this.appStorage.getGameState().hasBlankTile) {
					GameBoardActivity.this.submitMove2();
				}
			}

		private void setupBilling()
			{
				// Billing is set up only when both checks pass; otherwise gameComponent and
				// hintHandler stay null.
				if (GameSettings.vibrationEnabled && GameBoardActivity.this.hasMinSdk()) {
					
					if (GameBoardActivity.this.appStorage.getBillingManager() == null) {
						GameBoardActivity.this.appStorage.setBillingManager(new BillingManager(this));
					}
					else {
						// An existing provider is reused and pointed at this activity instead of
						// being created again.
						GameBoardActivity.this.appStorage.getBillingManager().setActivity(this);
					}
					
					GameBoardActivity.this.gameComponent = new GameLabels();
					GameBoardActivity.this.hintHandler = new GameAccessChecker(this, new GameAccessChecker.GameAccessListener() {
						@Override
						public void onGameAccessible(final Game g2) {
							GameBoardActivity.this.startAnalysis();
						}

						@Override
						public void onGameRestricted(final Game game) {
							if (GameBoardActivity.this.appStorage.getBillingManager() != null) {
								// Kept so the game can be found again once the purchase completes.
								GameBoardActivity.this.pendingPurchase = game;
								GameBoardActivity.this.appStorage.getBillingManager().purchaseAnalyzeTenGames();
							}
						}
					});
				}
			}

		/**
		 * Only updates turn labels and saves them; the caller decides whether the turn should pass
		 * at all.
		 */
		private void switchTurn()
			{
				GameState y = GameBoardActivity.this.appStorage.getGameState();
				
				// In robot mode the turn always goes to the robot as player "2".
				if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
					y.currentTurnNumber = "2";
					y.currentTurnId = "Wordosaurus";
					y.lastWordOwner = GameBoardActivity.this.getString(R.string.You);
				}
				else if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
					if (y.currentTurnNumber.equalsIgnoreCase("1")) {
						
						y.lastWordOwner = GameBoardActivity.this.getString(R.string.player1);
						y.currentTurnNumber = "2";
						y.currentTurnId = GameBoardActivity.this.getString(R.string.player2);
					}
					else {
						y.lastWordOwner = GameBoardActivity.this.getString(R.string.player2);
						y.currentTurnNumber = "1";
						y.currentTurnId = GameBoardActivity.this.getString(R.string.player1);
					}
					
					// Hand the racks over to the next player
					String localRack = y.localCurrentRack;
					y.localCurrentRack = y.gameFlags;
					y.gameFlags = localRack;
				}
				else {
					y.currentTurnId = GameBoardActivity.this.getString(R.string.your);
					y.lastWordOwner = GameBoardActivity.this.getString(R.string.You);
				}
				
				GameBoardActivity.this.appStorage.setGameState(y);
			}

		private void loadWordMeanings(final String s)
			{
				// All three conditions must hold; otherwise no meanings are loaded and the panel
				// is left alone.
				if (GameSettings.autoTilePlacement && session.isWordMeaningEnabled() && session.hasWordMeanings()) {
					rackLayout2.setVisibility(View.GONE);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// While the cache is busy fetching, the cache is skipped and the
							// dictionary is queried directly.
							if (!DictionaryCache.fetching) {
								final DictionaryCache cache = new DictionaryCache(GameBoardActivity.this);
								// Assigned from this background thread; showWordMeanings then
								// reads it on the UI thread.
								GameBoardActivity.this.meanings = cache.getMeanings(s);
								
								if (GameBoardActivity.this.meanings.size() > 0) {
									showWordMeanings(s);
								}
								else {
									GameBoardActivity.this.lookupDictionary(s);
								}
							}
							else {
								GameBoardActivity.this.lookupDictionary(s);
							}
						}
					}).start();
				}
			}

		// True when the comma-separated move lists more than six entries
		private boolean usedAllTiles(final String s)
			{
				boolean b = false;
				
				if (s != null) {
					final String[] split = s.split(",");
					
					if (split != null && split.length > 6) {
						b = true;
					}
				}
				return b;
			}

		private void checkGameOver()
			{
				// The dialog shows only for a finished game whose hasBlankTile flag is cleared.
				if (appStorage != null && appStorage.getGameState()!=null && appStorage.getGameState().gameStatus.equalsIgnoreCase("F") && !appStorage.getGameState().hasBlankTile) {
					this.showGameDialog();
				}
			}

		private void registerTrackerListener() {
			this.appStorage.getTrackerInfo().setListener(new ListenerHolder.Listener() {});
		}
		

		
		// Loads the chosen word list off the UI thread
		private void switchDictionary(final String s)
			{
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Marked as loading before the switch, so readers can tell a load is
							// under way.
							appStorage.getGameState().dicObject = GameSettings.DictionaryState.DIC_LOADING;
							
							if (s != null) {
								switch (s) {
									case "twl":
										// Loads only when the wanted word list differs from the
										// current one. "twl" loads with code 1 and "sow" with code
										// 0.
										if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_TWL) {
											appStorage.getGameState().player1Extra = GameSettings.DictionaryCode.twl.name();
											Dictionary.loadDictionary((byte) 1, GameBoardActivity.this);
											appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_TWL);
											appStorage.getGameState().dicObject = GameSettings.DictionaryState.DIC_LOADED;
										}
										break;
									case "sow":
										if (appStorage.getDictionaryState() != GameSettings.DictionaryType.DICTIONARY_SOW) {
											appStorage.getGameState().player1Extra = GameSettings.DictionaryCode.sow.name();
											Dictionary.loadDictionary((byte) 0, GameBoardActivity.this);
											appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_SOW);
											appStorage.getGameState().dicObject = GameSettings.DictionaryState.DIC_LOADED;
										}
										break;
									// Any other code, or null below, clears the word list and its
									// state.
									default:
										Dictionary.dictionary = null;
										appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_NULL);
										appStorage.getGameState().dicObject = GameSettings.DictionaryState.DIC_NULL;
										break;
								}
							}
							else {
								
								Dictionary.dictionary = null;
								appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_NULL);
								appStorage.getGameState().dicObject = GameSettings.DictionaryState.DIC_NULL;
							}
						}
						catch(Exception ignored)
						{
							
						}
					}
				}).start();
			}


		private void showJustDictionary() {
			try {
				// The dialog is built once and its view reused on later opens.
				if (tileAdapter == null) {
					tileAdapter = new DictionaryDialog(this, appStorage.getGameState().dictionary);
				}

				// Not shown while the activity is finishing, though the button press is still
				// logged.
				if (!isFinishing()) {
					showViewAnimated(contentLayout, tileAdapter.getView(), true);
				}
				
				logFirebaseEvent(ScreenIds.GAME_BOARD_SCREEN.name(), AnalyticsEvent.GAMEBOARD_DICTIONARY_BUTTON.name());
			}
			catch (Exception e) {
				MainActivity.logError(e);
			}
		}

		private void redrawTile(final int n, final int n2) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final BoardCell boardCell = GameBoardActivity.this.appStorage.getTileLayout().cells[n][n2];
					
					// Empty cells are skipped and nothing is drawn for them.
					if (boardCell.getTile() != null) {
						final Bitmap renderTile = GameBoardActivity.this.renderTile(n, n2);
						
						// The tile goes to the alternate canvas too when one exists, so both
						// boards stay in step.
						if (GameBoardActivity.this.boardCanvasAlt != null) {
							GameBoardActivity.this.boardCanvasAlt.drawBitmap(renderTile, null, new Rect(boardCell.altLeft, boardCell.altTop, boardCell.altRight, boardCell.altBottom), GameBoardActivity.this.boardPaint);
						}
						GameBoardActivity.this.boardCanvas.drawBitmap(renderTile, null, new Rect(boardCell.left, boardCell.top, boardCell.right, boardCell.bottom), GameBoardActivity.this.boardPaint);
						// Recycled only after both draws; the bitmap must not be used after this
						// line.
						renderTile.recycle();
					}
				}
			});
		}


		
		
		private void showResignGameOverDialog() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only one dialog at a time; the dismiss listener clears the field so a later
					// call can open a new one.
					if (GameBoardActivity.this.matchInfo == null) {
						
						GameBoardActivity.this.matchInfo = new GameSummaryDialog(GameBoardActivity.this, null,false);
						GameBoardActivity.this.matchInfo.setDismissListener(new GameSummaryDialog.DismissListener() {
							@Override
							public void onDismiss()
								{
									GameBoardActivity.this.matchInfo=null;
								}
							});
						GameBoardActivity.this.matchInfo.show();
					}
				}
			});
		}


		private void setupGame()
			{
				// Runs on the UI thread; the Thread is only used as a Runnable. Any failure logs
				// an event and leaves the board.
				runOnUiThread(new Thread(){
					
					@Override
					public void run()
						{
							try {
								final GameState y = new GameState(GameBoardActivity.this);
								GameBoardActivity.this.boardHelper = new Bag(GameBoardActivity.this.appStorage.getDictionaryState());
								final String y2 = GameBoardActivity.this.session.getSavedGame();
								String joinWordPrefixes = "";
								
								if (y2 != null) {
									y.parseGameString(y2);
									GameBoardActivity.this.appStorage.getLetterSet().applyLanguage(y.getLanguageCode());
									GameBoardActivity.this.gameType = new GameMode(y.gameSettings);
									
									// A move list holding the entry "empty" counts as a game with
									// no moves and is reset to an empty list.
									if (y.moveRecords.indexOf("empty") <= -1) {
										
										joinWordPrefixes = GameBoardActivity.this.joinWordPrefixes(y.moveRecords);
										
										// In pass-and-play the rack to show is picked by the saved
										// turn number.
										if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
											if (y.currentTurnNumber.equalsIgnoreCase("1")) {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), joinWordPrefixes, true);
											}
											else {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.gameFlags.toLowerCase(), joinWordPrefixes, true);
											}
										}
										else {
											GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), joinWordPrefixes, true);
										}
										// A resumed game with moves already played disables
										// sliding, as if the first word had been played.
										GameBoardActivity.this.isSlideEnabled = false;
									}
									else {
										
										if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
											
											if (y.currentTurnNumber.equalsIgnoreCase("1")) {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), "", true);
											}
											else {
												GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.gameFlags.toLowerCase(), "", true);
											}
										}
										else {
											GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), "", true);
										}
										
										y.moveRecords = new Vector<String>();
										y.moveRecords.setSize(0);
									}
									
									GameBoardActivity.this.appStorage.setCachedRecord(GameBoardActivity.this.gameType);
									
									if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
										GameBoardActivity.this.appStorage.setPendingRecord(new BoardController(GameBoardActivity.this, GameBoardActivity.this.boardHelper, y.gameFlags, joinWordPrefixes));
										GameBoardActivity.this.appStorage.getPendingRecord().board.loadTileList(y.moveRecords);
										GameBoardActivity.this.appStorage.getPendingRecord().level = GameBoardActivity.this.gameType.getLevel();
										// gameFlags is replaced by the robot's rack as rebuilt by
										// BoardController.
										y.gameFlags = GameBoardActivity.this.appStorage.getPendingRecord().input.toString().replace('?', '*');
										GameBoardActivity.this.loadBoardLayout(null, null);
									}
									else if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
										if (y.currentTurnNumber.equalsIgnoreCase("1")) {
											GameBoardActivity.this.rightRack = new Rack(GameBoardActivity.this.boardHelper, y.gameFlags.toLowerCase(), GameBoardActivity.this.joinWordPrefixes(y.moveRecords), false);
										}
										else {
											GameBoardActivity.this.rightRack = new Rack(GameBoardActivity.this.boardHelper, y.localCurrentRack.toLowerCase(), GameBoardActivity.this.joinWordPrefixes(y.moveRecords), false);
										}
									}
									// The saved game is consumed once loaded, so reopening the
									// screen starts from the cached record.
									GameBoardActivity.this.session.setSavedGame(null);
									GameBoardActivity.this.session.savePreferences();
								}
								else {
									GameBoardActivity.this.gameType = GameBoardActivity.this.appStorage.getCachedRecord();
									GameBoardActivity.this.appStorage.getLetterSet().applyLanguage(GameBoardActivity.this.gameType.getDictionary());
									GameBoardActivity.this.leftBoardView = new Rack(GameBoardActivity.this.boardHelper);
									// A new game starts on turn "1" with both scores at "0" and
									// fresh racks drawn from the bag.
									y.hasBlankTile = true;
									y.player1Tiles = "0";
									y.currentTurnNumber = "1";
									y.moveRecords = new Vector<String>();
									y.moveRecords.setSize(0);
									y.localCurrentRack = GameBoardActivity.this.leftBoardView.toString().replace('?', '*');
									
									y.isMyTurn = true;
									
									if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
										y.player1Id = GameBoardActivity.this.getString(R.string.player1);
										y.currentTurnId = GameBoardActivity.this.getString(R.string.player1);
										y.player2Id = "Player 2";
										y.player2Tiles = "0";
										GameBoardActivity.this.rightRack = new Rack(GameBoardActivity.this.boardHelper);
										y.gameFlags = GameBoardActivity.this.rightRack.toString().replace('?', '*');
									}
									else if (GameBoardActivity.this.gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
										y.player1Id = GameBoardActivity.this.getString(R.string.You);
										y.currentTurnId = GameBoardActivity.this.getString(R.string.your);
										GameBoardActivity.this.appStorage.setPendingRecord(new BoardController(GameBoardActivity.this, GameBoardActivity.this.boardHelper, "", ""));
										GameBoardActivity.this.appStorage.getPendingRecord().level = GameBoardActivity.this.gameType.getLevel();
										y.gameFlags = GameBoardActivity.this.appStorage.getPendingRecord().input.toString().replace('?', '*');
										y.player2Id = "Wordosaurus";
										y.player2Tiles = "0";
										GameBoardActivity.this.loadBoardLayout(null, null);
									}
									else {
										y.player1Id = GameBoardActivity.this.getString(R.string.You);
										y.currentTurnId = GameBoardActivity.this.getString(R.string.your);
									}
									
									y.gameStatus = "R";
									y.lastWordScore = "y";
								}
								
								// Written in both branches, so a resumed game and a new one store
								// the same session fields.
								y.gameSettings = GameBoardActivity.this.gameType.toString();
								y.dictionary = GameBoardActivity.this.gameType.getDictionary();
								y.gameType = "R";
								y.gameId = GameBoardActivity.this.gameType.getMode();
								// The header names the opponent by player2Name; offline its name is its id.
								y.player2Name = y.player2Id;
								GameBoardActivity.this.appStorage.setGameState(y);
								GameBoardActivity.this.drawBoardTiles(y.localCurrentRack.toUpperCase());
								GameBoardActivity.this.loadMoves(y.moveRecords);
								GameBoardActivity.this.updateResultText();
								GameBoardActivity.this.buildPlayerInfoText();
								GameBoardActivity.this.updateRemainingScore();
								GameBoardActivity.this.updateButtonVisibility();
							}
							catch (Exception ex) {
								logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
								GameBoardActivity.this.returnToPreviousScreen();
							}
						}
				});
			}


    /**
     * Item order must match the switch cases in onClick, since the click handler gets only the
     * position. Index 2 is resign or delete, and index 4 is the friend action.
     */
    private void showBoardMenu() {

        menuBuilder = new AlertDialog.Builder(this);

        menuItems = new Vector<String>();

        menuItems.addElement(getString(R.string.two_letter_words));
        menuItems.addElement(getString(R.string.just_dictionary));

        // With two or more moves played the game can only be resigned. Before that it can be
        // deleted. A null game state counts as fewer than two moves.
        if (appStorage.getGameState() != null  &&  appStorage.getGameState().movesPlayed >= 2) {
            menuItems.addElement(getString(R.string.resign_game));
        } else {
            menuItems.addElement(getString(R.string.delete_game));
        }

        menuItems.addElement(getString(R.string.stats_unseen_tiles));

        // The && test means the opponent lookup runs only when boardController is set. If it is
        // null, the add/block label is still shown at index 4.
        if (boardController != null  &&  boardController.isFriend(appStorage.getAccount().lastGame.getNextPlayer().getUid())) {
            menuItems.addElement(getString(R.string.remove_friend));
        }
        else if (boardController != null  &&  boardController.isBlocked(appStorage.getAccount().lastGame.getNextPlayer().getUid())) {
            menuItems.addElement(getString(R.string.unblock));
        }
        else {
            menuItems.addElement(getString(R.string.add_block_friend));
        }

        menuItems.addElement(getString(R.string.board_settings));

        // toArray keeps the Vector's insertion order, so item positions stay aligned with the
        // switch below.
        CharSequence[] items = menuItems.toArray(new CharSequence[menuItems.size()]);

        menuBuilder.setItems(items , new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int i) {

                switch (i)
                {
                    case 0: showTwoLetterDialog(); break;
                    case 1: showJustDictionary(); break;
                    case 2:
                        // The same movesPlayed test is run again at click time. It must match the
                        // one used to build the label, or the tapped label and the dialog shown
                        // would disagree.
                        if (appStorage.getGameState() != null  &&  appStorage.getGameState().movesPlayed >= 2) {
                            showResignDialog();
                            logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_RESIGN_BUTTON.name());
                        }else{
                            showDeleteDialog();
                            logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_DELETE_BUTTON.name());
                        }
                        break;
                    case 3: showStatsDialog(); break;

                    case 4:
                        // Returns without any action, matching the label that appears at index 4
                        // when there is no controller.
                        if (boardController == null) return;

                        Game game = appStorage.getAccount().lastGame;
                        // The account number is turned into a String by concatenating it with "".
                        // The friend is built unblocked (false) with a null fourth argument.
                        Friend friend = new Friend(game.getNextPlayer().getUid(), game.getNextPlayer().getName(), false, null, game.getNextPlayer().getScoreIndex() + "");

                        if (boardController.isFriend(game.getNextPlayer().getUid()))
                            boardController.runFriendAction(FriendManager.FriendAction.CANCEL_FRIEND, friend, null);
                        else if (boardController.isBlocked(game.getNextPlayer().getUid()))
                            boardController.runFriendAction(FriendManager.FriendAction.UNBLOCK, friend, null);
                        else boardController.showFriendMenu(friend);
                        break;

                    case 5: showSettingsInterstitial(); break;

                };
            }
        });

        menuDialog = menuBuilder.create();
        // The dismiss listener releases the item list and builder. menuDialog itself is kept, and
        // the next call to showBoardMenu rebuilds everything.
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                if (menuItems != null) {
                    menuItems.removeAllElements();
                    menuItems = null;
                }

                menuBuilder = null;
            }
        });

        menuDialog.show();
    }


    /**
     * Every view field touched here must already be bound before this runs, because none is
     * null-checked. This includes headerLayout, backIcon, chatButton, infoBar, dividerView, the
     * action columns, hintIcon, the archive arrows and boardImage. Sizes scale from fixed design
     * values through scaleWidth and scaleHeight.
     */
    private void layoutBoardControls() {
        // The Thread is used only as a Runnable and is never started, so run() executes on the UI
        // thread.
        runOnUiThread(new Thread() {@Override public void run() {

            /* Header */
            headerLayout.getLayoutParams().height = scaleHeight(44);

            LinearLayout backBorder = (LinearLayout) findViewById(R.id.backborder);
            backBorder.getLayoutParams().width = scaleWidth(50);
            backBorder.getLayoutParams().height = scaleWidth(44);
            backBorder.setPadding(scaleWidth(16), 0, 0, 0);
            backBorder.setOnClickListener(GameBoardActivity.this);
            backIcon.getLayoutParams().width = scaleWidth(12);
            backIcon.getLayoutParams().height = scaleWidth(22);

            boardRow = (LinearLayout) findViewById(R.id.chatborder);
            boardRow.getLayoutParams().width = scaleWidth(80);
            boardRow.getLayoutParams().height = scaleWidth(44);
            boardRow.setPadding(0, 0, scaleWidth(16), 0);
            boardRow.setOnClickListener(GameBoardActivity.this);
            chatButton.getLayoutParams().width = scaleWidth(35);
            chatButton.getLayoutParams().height = scaleWidth(20);

            hiddenTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
            hiddenTitleView.setTypeface(appStorage.getFonts().primary);
            hiddenTitleView.setVisibility(View.GONE);

            scoreLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
            scoreLabelView.setTypeface(appStorage.getFonts().primary);
            infoBar.setVisibility(View.VISIBLE);

            lastMoveText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));
            lastMoveText.setTypeface(appStorage.getFonts().primary);


            // Left padding centres the rack, which is eight tile spacings plus seven gaps.
            // Example: a board of 720 with tileSpacing 80 and gridMargin 4 gives a rack of 640 +
            // 28 = 668 and a padding of (720 - 668) / 2 = 26.
            if (!GameSettings.largeDevice) {
                int boardWidth = GameSettings.boardWidthPixels;
                int rackWidth = (GameSettings.tileSpacing*8) + (gridMargin * 7);
                int padding = (boardWidth - rackWidth) / 2;
                overlayLayout.setPadding(padding, 1, 0, 1);
            }

            // Each of the four action columns gets a quarter of the board width. Integer division
            // drops the remainder: 722 gives 180 each, leaving 2 pixels unused. All four columns
            // share one LayoutParams instance.
            int someWidth = GameSettings.boardWidthPixels / 4;
            LinearLayout.LayoutParams newWidthLayout = new LinearLayout.LayoutParams(someWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            dividerView.getLayoutParams().width = GameSettings.boardWidthPixels;
            dividerView.getLayoutParams().height = scaleWidth(1);
            actionColumnOne.setLayoutParams(newWidthLayout);
            actionColumnTwo.setLayoutParams(newWidthLayout);
            actionColumnThree.setLayoutParams(newWidthLayout);
            actionColumnFour.setLayoutParams(newWidthLayout);

            // The height of 52 is the default used when labels are shown. The hidden-label branch
            // below overrides it with 38, so this line must stay before that branch.
            overlayLayout.getLayoutParams().height = scaleHeight(52);
            overlayLayout.setPadding(scaleWidth(0), 0, 0, 0);

            /* Action bar */
            ImageView okShuffleButton = (ImageView) findViewById(R.id.ivshuffleBtn);
            okShuffleButton.setOnClickListener(GameBoardActivity.this);
            // Only the shuffle button and its label take long clicks. This activity is the
            // OnLongClickListener for both.
            okShuffleButton.setOnLongClickListener(GameBoardActivity.this);
            okShuffleButton.getLayoutParams().width = scaleWidth(28);
            okShuffleButton.getLayoutParams().height = scaleWidth(22);
            TextView bottomLabel1 = (TextView) findViewById(R.id.txtshuffleBtn);
            bottomLabel1.setOnClickListener(GameBoardActivity.this);
            bottomLabel1.setOnLongClickListener(GameBoardActivity.this);
            bottomLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            bottomLabel1.setTypeface(appStorage.getFonts().primary);

            ImageView moveImage2 = (ImageView) findViewById(R.id.ivpassTurnButton);
            moveImage2.setOnClickListener(GameBoardActivity.this);
            moveImage2.getLayoutParams().width = scaleWidth(24);
            moveImage2.getLayoutParams().height = scaleWidth(22);
            TextView bottomLabel2 = (TextView) findViewById(R.id.txtpassTurnButton);
            bottomLabel2.setOnClickListener(GameBoardActivity.this);
            bottomLabel2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            bottomLabel2.setTypeface(appStorage.getFonts().primary);

            ImageView someButton = (ImageView) findViewById(R.id.ivswapTilesBtn);
            someButton.setOnClickListener(GameBoardActivity.this);
            someButton.getLayoutParams().width = scaleWidth(20);
            someButton.getLayoutParams().height = scaleWidth(22);
            TextView label3 = (TextView) findViewById(R.id.txtswapTilesBtn);
            label3.setOnClickListener(GameBoardActivity.this);
            label3.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            label3.setTypeface(appStorage.getFonts().primary);

            overlayImage = (ImageView) findViewById(R.id.ivplayMoveBtn);
            overlayImage.setOnClickListener(GameBoardActivity.this);
            overlayImage.getLayoutParams().width = scaleWidth(30);
            overlayImage.getLayoutParams().height = scaleWidth(22);

            leftLabel = (TextView) findViewById(R.id.txtplayMoveBtn);
            leftLabel.setOnClickListener(GameBoardActivity.this);
            leftLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            leftLabel.setTypeface(appStorage.getFonts().primary);

            ImageView moveImage4 = (ImageView) findViewById(R.id.ivrecallTilesBtn);
            moveImage4.setOnClickListener(GameBoardActivity.this);
            moveImage4.getLayoutParams().width = scaleWidth(22);
            moveImage4.getLayoutParams().height = scaleWidth(22);
            TextView bottomLabel4 = (TextView) findViewById(R.id.txtrecallTilesBtn);
            bottomLabel4.setOnClickListener(GameBoardActivity.this);
            bottomLabel4.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            bottomLabel4.setTypeface(appStorage.getFonts().primary);

            ImageView moveImage5 = (ImageView) findViewById(R.id.ivrefreshGameBtn);
            moveImage5.setOnClickListener(GameBoardActivity.this);
            moveImage5.getLayoutParams().width = scaleWidth(19);
            moveImage5.getLayoutParams().height = scaleWidth(22);
            TextView label5 = (TextView) findViewById(R.id.txtrefreshGameBtn);
            label5.setOnClickListener(GameBoardActivity.this);
            label5.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            label5.setTypeface(appStorage.getFonts().primary);

            musicIcon = (ImageView) findViewById(R.id.ivnextGameBtn);
            musicIcon.setOnClickListener(GameBoardActivity.this);
            musicIcon.getLayoutParams().width = scaleWidth(12);
            musicIcon.getLayoutParams().height = scaleWidth(22);
            nextLabel = (TextView) findViewById(R.id.txtnextGameBtn);
            nextLabel.setOnClickListener(GameBoardActivity.this);
            nextLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            nextLabel.setTypeface(appStorage.getFonts().primary);

            /* Archive mode */
            ImageView backImageButton = (ImageView) findViewById(R.id.ivbackGameBtnArchive);
            backImageButton.setOnClickListener(GameBoardActivity.this);
            backImageButton.getLayoutParams().width = scaleWidth(12);
            backImageButton.getLayoutParams().height = scaleWidth(22);
            backImageButton.setOnClickListener(GameBoardActivity.this);
            TextView backLabel1 = (TextView) findViewById(R.id.txtbackGameBtnArchive);
            backLabel1.setOnClickListener(GameBoardActivity.this);
            backLabel1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            backLabel1.setTypeface(appStorage.getFonts().primary);

            ImageView archiveFwdImageButton = (ImageView) findViewById(R.id.ivnextGameBtnArchive);
            archiveFwdImageButton.setOnClickListener(GameBoardActivity.this);
            archiveFwdImageButton.getLayoutParams().width = scaleWidth(12);
            archiveFwdImageButton.getLayoutParams().height = scaleWidth(22);
            TextView archiveFwdLabel = (TextView) findViewById(R.id.txtnextGameBtnArchive);
            archiveFwdLabel.setOnClickListener(GameBoardActivity.this);
            archiveFwdLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            archiveFwdLabel.setTypeface(appStorage.getFonts().primary);

            hintIcon.getLayoutParams().width = scaleWidth(22);
            hintIcon.getLayoutParams().height = scaleWidth(20);
            TextView bottomLabel6 = (TextView) findViewById(R.id.txtOptionBtn);
            bottomLabel6.setOnClickListener(GameBoardActivity.this);
            bottomLabel6.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            bottomLabel6.setTypeface(appStorage.getFonts().primary);

            ImageView moveImage7 = (ImageView) findViewById(R.id.ivrematchBtn);
            moveImage7.setOnClickListener(GameBoardActivity.this);
            moveImage7.getLayoutParams().width = scaleWidth(19);
            moveImage7.getLayoutParams().height = scaleWidth(22);
            TextView bottomLabel7 = (TextView) findViewById(R.id.txtrematchBtn);
            bottomLabel7.setOnClickListener(GameBoardActivity.this);
            bottomLabel7.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            bottomLabel7.setTypeface(appStorage.getFonts().primary);

            ImageView moveImage8 = (ImageView) findViewById(R.id.ivarchiveRematchBtn);
            moveImage8.setOnClickListener(GameBoardActivity.this);
            moveImage8.getLayoutParams().width = scaleWidth(19);
            moveImage8.getLayoutParams().height = scaleWidth(22);
            TextView bottomLabel8 = (TextView) findViewById(R.id.txtarchiveRematchBtn);
            bottomLabel8.setOnClickListener(GameBoardActivity.this);
            bottomLabel8.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            bottomLabel8.setTypeface(appStorage.getFonts().primary);

            analyzeButton = (ImageView) findViewById(R.id.ivanalyzeBtn);
            analyzeButton.setOnClickListener(GameBoardActivity.this);
            analyzeButton.getLayoutParams().width = scaleWidth(22);
            analyzeButton.getLayoutParams().height = scaleWidth(22);
            TextView bottomLabel9 = (TextView) findViewById(R.id.txtanalyzeBtn);
            bottomLabel9.setOnClickListener(GameBoardActivity.this);
            bottomLabel9.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(10));
            bottomLabel9.setTypeface(appStorage.getFonts().primary);

            archiveBackButton.getLayoutParams().width = scaleWidth(16);
            archiveBackButton.getLayoutParams().height = scaleWidth(16);
            archiveForwardButton.getLayoutParams().width = scaleWidth(16);
            archiveForwardButton.getLayoutParams().height = scaleWidth(16);

            // Without button labels the action bar is made shorter.
            if (session.isHideButtonTextEnabled()) {
                bottomLabel1.setVisibility(View.GONE);
                bottomLabel4.setVisibility(View.GONE);
                bottomLabel7.setVisibility(View.GONE);
                label3.setVisibility(View.GONE);
                label5.setVisibility(View.GONE);
                archiveFwdLabel.setVisibility(View.GONE);
                bottomLabel2.setVisibility(View.GONE);
                nextLabel.setVisibility(View.GONE);
                backLabel1.setVisibility(View.GONE);
                leftLabel.setVisibility(View.GONE);
                bottomLabel9.setVisibility(View.GONE);
                bottomLabel8.setVisibility(View.GONE);
                bottomLabel6.setVisibility(View.GONE);
                overlayLayout.getLayoutParams().height = scaleHeight(38);
            } else {
                bottomLabel1.setVisibility(View.VISIBLE);
                bottomLabel4.setVisibility(View. VISIBLE);
                bottomLabel7.setVisibility(View. VISIBLE);
                label3.setVisibility(View. VISIBLE);
                label5.setVisibility(View. VISIBLE);
                archiveFwdLabel.setVisibility(View. VISIBLE);
                bottomLabel2.setVisibility(View. VISIBLE);
                nextLabel.setVisibility(View. VISIBLE);
                backLabel1.setVisibility(View. VISIBLE);
                leftLabel.setVisibility(View. VISIBLE);
                bottomLabel9.setVisibility(View. VISIBLE);
                bottomLabel8.setVisibility(View. VISIBLE);
                bottomLabel6.setVisibility(View. VISIBLE);
            }

            boardImage.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(12));

        }});
    }


    /**
     * Counts one pass per call. The end-of-game block runs only on the call that brings the count
     * to exactly six. Later calls keep incrementing but do nothing. gameType and the stored game
     * state must be non-null by then.
     */
    private void onPassCounted() {

        // The game ends once the pass counter reaches six.
        if (++passCounter == 6) {

            GameState gameState = appStorage.getGameState();
            gameState.gameStatus = "F";
            gameState.hasBlankTile = false;

            // Final scores are settled locally only for pass-and-play and robot games, with mode
            // codes compared case-insensitively. Every other mode records player1Id as the winner
            // without scoring.
            if (gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")  ||
                gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {

                int player1Points, player2Points;
                int player1Remaining = 0, player2Remaining = 0;

                if (gameType.getMode().equalsIgnoreCase("PASS_N_PLAY")) {
                    // pointValue is the total of the tiles still on each player's rack.
                    player1Points = leftBoardView.pointValue();
                    player2Points = rightRack.pointValue();
                }
                else if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                    // In robot games the local rack is scored with the robot's rack scorer. The
                    // robot's own rack supplies player 2's points.
                    player1Points = appStorage.getPendingRecord().input.scoreOf(gameState.localCurrentRack);
                    player2Points = appStorage.getPendingRecord().input.pointValue();
                } else
                    player1Points = player2Points = 0;

                // The tiles fields hold each player's score as a decimal string. The final score
                // is that score, minus the player's own rack points, plus the opponent's rack
                // points. Example: "310", with 7 left on player 1's rack and 12 on player 2's,
                // gives 310 - 7 + 12 = 315. A null field yields 0, and a non-numeric one makes
                // parseInt throw NumberFormatException.
                if (gameState.player1Tiles == null) player1Remaining = 0;
                else player1Remaining = Integer.parseInt(gameState.player1Tiles) - player1Points + player2Points;

                // This is the mirror of the line above. Example: "290" - 12 + 7 = 285, so player 1
                // wins 315 to 285.
                if (gameState.player2Tiles == null) player2Remaining = 0;
                else player2Remaining = Integer.parseInt(gameState.player2Tiles) - player2Points + player1Points;

                // The adjusted totals are written back as strings, replacing the pre-adjustment
                // values.
                gameState.player1Tiles = Integer.toString(player1Remaining);
                gameState.player2Tiles = Integer.toString(player2Remaining);

                // Equal totals record a draw as winner "-1". Otherwise the higher total wins.
                if (player1Remaining == player2Remaining)
                    gameState.winnerId = "-1";
                else if (player1Remaining > player2Remaining)
                    gameState.winnerId = gameState.player1Id;
                else
                    gameState.winnerId = gameState.player2Id;
            }
            else gameState.winnerId = gameState.player1Id;

            // The game-over reason is set for every mode, including those that skip scoring.
            gameState.player2Extra = GameSettings.GameOverReason.ZERO_SCORE_MOVES.getLabel();

            // The game state is saved only after status, scores, winner and reason are all set.
            appStorage.setGameState(gameState);
        }
    }

    /**
     * The item list changes with game status, so "which" does not map to a fixed action. While the
     * game is open the order is two-letter words, dictionary, resign, tiles remaining, board
     * settings. Once it is finished ("F"), resign is dropped and every later item moves up by one.
     */
    private void showTutorialMenu() {
        menuBuilder = new AlertDialog.Builder(this);
        menuItems = new Vector<>();
        menuItems.addElement(getString(R.string.two_letter_words));
        menuItems.addElement(getString(R.string.just_dictionary));
        // Resign is offered only while the game is not finished
        if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
            menuItems.addElement(getString(R.string.resign_game));
        }
        menuItems.addElement(getString(R.string.tiles_remaining));
        menuItems.addElement(getString(R.string.board_settings));
        CharSequence[] sequences = menuItems.toArray(new CharSequence[menuItems.size()]);
        menuBuilder.setItems(sequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showTwoLetterDialog();
                        break;
                    case 1:
                        showJustDictionary();
                        break;
                    // Index 2 is resign only while the game is open; after it finishes, this slot
                    // holds tiles remaining.
                    case 2:
                        if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
                            confirmResign();
                            logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_RESIGN_BUTTON.name());
                        } else {
                            showTileCountDialog();
                        }
                        break;
                    case 3:
                        if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
                            showTileCountDialog();
                        } else {
                            showSettingsInterstitial();
                        }
                        break;
                    // Index 4 exists only while resign is listed, so a finished game never reaches
                    // this case.
                    case 4:
                        if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
                            showSettingsInterstitial();
                        }
                        break;
                }
            }
        });
        menuDialog = menuBuilder.create();
        // Drops the list and builder so the next showTutorialMenu call builds them again from the
        // current game status.
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (menuItems != null) {
                    menuItems.removeAllElements();
                    menuItems = null;
                }
                menuBuilder = null;
            }
        });
        menuDialog.show();
    }

    /**
     * Returns nothing; the bitmap side is 16 one-pixel lines plus 15 cells of h pixels. For
     * example, h = 40 gives 16 + 600 = 616. initFlag true creates the board cells and fills
     * boardBitmap2; false only moves the existing cells and fills boardBitmapAlt.
     */
    private void rebuildBoardBitmaps(int h, boolean initFlag) {
        int y, spaceLen;
        int widthValue = 16;
        spaceLen = 1;
        // 15 cells plus 16 one-pixel grid lines
        y = widthValue + (h * 15);
        buildBoardBitmap(y, h, spaceLen, initFlag);
    }

    private void showGameDialog() {
        // Only one dialog at a time; clearing matchInfo on dismiss allows it to be opened again.
        if (matchInfo == null) {
            final String CN = gameType.getMode();
            matchInfo = new GameSummaryDialog(this, CN, true);
            matchInfo.setDismissListener(new GameSummaryDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    matchInfo = null;
                }
            });
            matchInfo.show();
        }
    }

    /**
     * Runs the analysis exchange for an archived game over one TcpClient. The first message opens
     * the exchange with a GBOARD request. The gamefeed reply defines the moves. Each GAMEANALIZER
     * reply fills one move, then the next move is requested. After the last move, the socket is
     * closed and the archived view is shown. Any exception disconnects and dismisses the loading
     * dialog.
     */
    private void startSocketThread() {
        // hintCount is both the handshake flag and the 1-based number of the move being analysed,
        // so it must restart at 0.
        hintCount = 0;
        Thread postThread = new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
                // The listener is attached only when the client is first created; a later call
                // reuses the existing client and its listener.
                if (analysisClient == null) analysisClient = new TcpClient(new TcpClient.MessageListener() {
                    @Override
                    public void onMessage(String message) {
                        try {
                            // A null message means the connection was lost, so the exchange ends
                            // with the network error.
                            if (message == null) {
                                if (analysisClient != null) analysisClient.disconnect();
                                showErrorDialog(0, getString(R.string.network_err_msg));
                                dismissLoadingDialogOnUi();
                                return;
                            }
                            if (hintCount == 0) {
                                hintCount++;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        final Game game = appStorage.getAccount().lastGame;

                                        String message = "GBOARD " + GameSettings.guid + " " + GameSettings.uuid + " wdsr " + game.gameId + " " + game.getPidForUid(game.getMyGuid());
                                        if (analysisClient != null) {
                                            // Every outgoing message is terminated with a NUL
                                            // character.
                                            analysisClient.send(message + '\0');
                                        }
                                    }
                                }).start();
                            } else {
                                JSONObject obj = new JSONObject(message);
                                if (obj.optString("check").equalsIgnoreCase("success")) {
                                    String act = obj.optString("action");
                                    if (act.equalsIgnoreCase(TcpClient.ChannelType.gamefeed.name())) {
                                        JSONObject wdsr = obj.optJSONObject("data");
                                        JSONObject boardObj = wdsr.optJSONObject("wdsr");
                                        JSONObject gameDataObj = boardObj.optJSONObject("boarddata");
                                        JSONArray rackArr = gameDataObj.optJSONArray("rackinfo");
                                        JSONArray rounds = gameDataObj.optJSONArray("wordsplayed");
                                        JSONObject roundsObj = new JSONObject();
                                        int i;
                                        //Loop through rounds
                                        for (i = 0; i < rounds.length(); i++) {
                                            JSONArray thisRound = rounds.optJSONArray(i);
                                            String word = null;
                                            String p = null;
                                            String mode = null;
                                            int score = 0;
                                            if (thisRound != null) {
                                                for (int j = 0; j < thisRound.length(); j++) {
                                                    String thisWord = thisRound.optString(j);
                                                    String[] words = thisWord.split(",");
                                                    if (j == 0) {
                                                        word = words[1];
                                                        p = words[0];
                                                        mode = words[3];
                                                    }
                                                    score += Integer.parseInt(words[2]);
                                                }
                                            }
                                            String wordValue = "" + (i + 1) + "," + "p" + p + "," + word + "," + score + "," + mode;
                                            roundsObj.put("x" + (i + 1), wordValue);
                                        }
                                        // "cnt" holds the round count as a string next to the
                                        // "x1".."xN" entries.
                                        roundsObj.put("cnt", "" + rounds.length());

                                        GameData currentStage = new GameData();

                                        JSONObject raw = new JSONObject();
                                        // Rack entries are stored as "mt1".."mtN", in the same
                                        // order as the rounds.
                                        for (i = 0; i < rackArr.length(); i++) {
                                            raw.put("mt" + (i + 1), rackArr.optString(i));
                                        }
                                        currentStage.loadMessages(raw);
                                        currentStage.loadRecords(roundsObj);
                                        currentStage.loadRounds(appStorage.getGameState().moveRecords);
                                        currentStage.setPrefix(appStorage.getGameState().localPlayerId);
                                        appStorage.setGameData(currentStage);

                                        // One analysis request is made per rack entry. The loop
                                        // below reads rounds at the same index, so rounds needs an
                                        // array for every rack entry; otherwise the exception ends
                                        // the exchange in the catch below.
                                        moveCount = rackArr.length();
                                        analysisMoves = new JSONObject();
                                        movedTiles = new JSONArray();
                                        for (int x = 0; x < rackArr.length(); x++) {
                                            String rrack = rackArr.optString(x);
                                            JSONArray thisRound = rounds.optJSONArray(x);
                                            String word = "";
                                            String player = "";
                                            int score = 0;
                                            for (int y = 0; y < thisRound.length(); y++) {
                                                String[] thisWord = thisRound.optString(y).split(",");
                                                if (y == 0) {
                                                    word = thisWord[1];
                                                    player = thisWord[0];
                                                }

                                                int current_score = Integer.parseInt(thisWord[2]);
                                                score += current_score;
                                            }
                                            JSONObject thisMove = new JSONObject();
                                            thisMove.put("rack", rrack);
                                            thisMove.put("word", word);
                                            thisMove.put("score", "" + score);
                                            thisMove.put("played", player);
                                            // Moves are keyed "1".."N" so that hintCount can look
                                            // up the move being analysed.
                                            analysisMoves.put("" + (x + 1), thisMove);
                                            movedTiles = gameDataObj.optJSONArray("movetiles");
                                        }

                                    } else if (act.equalsIgnoreCase(TcpClient.ChannelType.GAMEANALIZER.name())) {
                                        JSONArray moveSet = obj.optJSONArray("moveset");
                                        // The reply belongs to move hintCount; storing it and then
                                        // incrementing moves on to the next request.
                                        JSONObject thisMove = analysisMoves.optJSONObject("" + hintCount);
                                        thisMove.put("moveset", moveSet);
                                        hintCount++;
                                    }
                                    // Right after gamefeed, hintCount is 1, so move 1 is requested
                                    // first. With an empty rack array (moveCount 0), no request is
                                    // sent and the code goes straight to the finish branch.
                                    if (hintCount <= moveCount) {
                                        // Request the analysis of the next move, with the tiles placed before it
                                        JSONObject jdata = new JSONObject();
                                        // A limit of -1 is sent for every request.
                                        jdata.put("limit", -1);
                                        jdata.put("dic", appStorage.getGameState().dictionary);
                                        JSONArray bs = new JSONArray();

                                        // The board for move k holds the tiles of moves 1..k-1, so
                                        // it is empty for move 1. For move 3, for example, it
                                        // holds movetiles entries 0 and 1. Fields 1 to 3 of each
                                        // tile string are sent.
                                        for (int m1 = 0; m1 < hintCount - 1; m1++) {
                                            JSONArray thisRound = movedTiles.optJSONArray(m1);
                                            if (thisRound != null) {
                                                for (int m2 = 0; m2 < thisRound.length(); m2++) {
                                                    String[] thisWord = thisRound.optString(m2).split(",");
                                                    bs.put( "" + thisWord[1] + "," + thisWord[2] + "," + thisWord[3]);
                                                }
                                            }
                                        }

                                        jdata.put("boardset", bs);
                                        jdata.put("rack", analysisMoves.optJSONObject("" + hintCount).optString("rack"));
                                        final String message1 = "GAMEANALIZER" + " " + jdata;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (analysisClient != null) {
                                                    analysisClient.send(message1 + '\0');
                                                }
                                            }
                                        }).start();
                                    } else {
                                        if (analysisClient != null) {
                                            analysisClient.disconnect();
                                        }
                                        if(analysisMoves != null) {
                                            // Analysed moves are queued in order from "1",
                                            // stopping at the first missing key.
                                            int m2 = 1;
                                            JSONObject thisRound = analysisMoves.optJSONObject("" + m2);
                                            while(thisRound != null && !thisRound.equals("") && thisRound != null) {
                                                JSONArray ml = thisRound.optJSONArray("moveset");
                                                appStorage.getPossibleMoves().add(new PlayedWordList(GameBoardActivity.this, ml));
                                                m2++;
                                                thisRound = analysisMoves.optJSONObject("" + m2);
                                            }
                                        }
                                        setTabWidths(true);
                                        showArchivedGame();
                                        dismissLoadingDialogOnUi();
                                    }
                                } else {
                                    // A reply without "check" equal to "success" ends the exchange
                                    // without an error dialog.
                                    if (analysisClient != null) {
                                        analysisClient.disconnect();
                                    }
                                    dismissLoadingDialogOnUi();
                                }
                            }
                        } catch (Exception e) {
                            if (analysisClient != null) {
                                analysisClient.disconnect();
                            }
                            dismissLoadingDialogOnUi();
                            e.printStackTrace();
                        }
                    }
                });
                analysisClient.listen();
            }
        });
        postThread.start();
    }

    private void releaseViews() {
        hiddenTitleView = null;
        scoreLabelView = null;
        lastMoveText = null;
        boardLayout = null;
        rackLayout = null;
        boardContainer = null;
        headerLayout = null;
        boardOuterLayout = null;
        overlayLayout = null;
        rootLayout = null;
        boardImage2 = null;
        chatButton = null;
        backIcon = null;
        hintIcon = null;
        archivePanel = null;
        boardControlsLayout = null;
        helpBar = null;
        hintPanel = null;
        actionLayout = null;
        archiveForwardButton = null;
        archiveBackButton = null;
        infoBar = null;
        actionColumnOne = null;
        actionColumnTwo = null;
        actionColumnThree = null;
        actionColumnFour = null;
        lineLayout7 = null;
        adTabLayout = null;
        boardScrollView = null;
        descriptionHeading = null;
        actionBar = null;
        rackLayout2 = null;
        cancelButton = null;
        bottomBarLayout = null;

        // The rack store is released together with the view references.
        if (gameRules != null) gameRules.close();
    }

    private void showFeedbackPopup() {
        runOnUiThread(new Thread() {

            @Override
            public void run() {
                try {
                    feedbackPopup = new TipPopup(GameBoardActivity.this);
                    feedbackPopup.setOnDismissListener(new TipPopup.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            scrollToBottom();
                        }
                    });
                    feedbackPopup.show(rootLayout);
                } catch (Exception e) {
                    logError(e);
                }
            }
        });

    }

    /**
     * Both bitmaps are square, bmw by bmw, scaled from centerBitmap. The old bitmap is recycled
     * before the new one is created.
     */
    private void buildBoardBitmap(int bmw, int bmh, int space, boolean mode) {
        if (mode) {
            if (boardBitmap2 != null) {
                boardBitmap2.recycle();
                boardBitmap2 = null;
            }
            boardBitmap2 = Bitmap.createScaledBitmap(centerBitmap, bmw, bmw, false);
            boardCanvas = new Canvas(boardBitmap2);
            boardCanvas.setDrawFilter(drawFilter);
            drawBoardGrid(bmw, bmh, space, mode, boardCanvas);
        } else {
            try {
                if (boardBitmapAlt != null) {
                    boardBitmapAlt.recycle();
                    boardBitmapAlt = null;
                }
                boardBitmapAlt = Bitmap.createScaledBitmap(centerBitmap, bmw, bmw, false);
                boardCanvasAlt = new Canvas(boardBitmapAlt);
                boardCanvasAlt.setDrawFilter(drawFilter);
                drawBoardGrid(bmw, bmh, space, mode, boardCanvasAlt);
            } catch (OutOfMemoryError e) {
                logError(e);
            } catch (Throwable e) {
                logError(e);
            }
        }
    }

    private void finishGameTurn() {
        try {
            final GameState gameState = appStorage.getGameState();
            // Only a finished game is processed here.
            if (gameState != null && gameState.gameStatus.equalsIgnoreCase("F")) {
                // A finished game offers its analysis; the server's cananalyzegame check decides.
                gameState.analysisAvailable = true;
                // Replace the winner's turn number by that player's id
                if (gameState.winnerId.equalsIgnoreCase("1")) {
                    gameState.winnerId = gameState.player1Id;
                } else if (gameState.winnerId.equalsIgnoreCase("2")) {
                    gameState.winnerId = gameState.player2Id;
                } else if (gameState.winnerId.equalsIgnoreCase("3")) {
                    gameState.winnerId = gameState.player3Id;
                } else if (gameState.winnerId.equalsIgnoreCase("4")) {
                    gameState.winnerId = gameState.player4Id;
                }
                String l = gameState.getWinnerSeat();
                // The feed already gives the winner's id, so the seat is looked up from it.
                gameState.winnerTurnId = l;
                String w = appStorage.getAccount().lastGame.getPidForUid(appStorage.getAccount().lastGame.getMyGuid());
                // Throws on a non-numeric player id
                Integer.parseInt(w);
                updateTurnInfo();
                // The review prompt appears only when the local player number matches this
                // account's player id, usage is under 12, and the device is not large.
                if (l.equalsIgnoreCase(w) && session.getAppRunCount() < 12 && !session.isLargeDevice()) {
                    if (analysisDialog == null) analysisDialog = new ReviewPrompt(this);

                    analysisDialog.showReviewPrompt();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the first character of each comma-separated part; "CAT,DOG" gives "CD". An empty part,
     * or an empty input, makes charAt(0) throw.
     */
    private String abbreviateWords(String thisWord) {
        String[] thisWords = thisWord.split(",");
        String word = "";
        for (int i = 0; i < thisWords.length; i++) {
            word += thisWords[i].charAt(0);
        }
        return word;
    }

    /**
     * Paints the grey grid lines over the bitmap and records each cell's bounds. Cell (i, j)
     * starts at x = (j+1)*space + j*bmh and y = (i+1)*space + i*bmh, and is bmh wide and high.
     * With space 1 and bmh 40, cell (0,0) spans 1..41 and cell (0,1) spans 42..82.
     */
    private void drawBoardGrid(int bmw, int bmh, int space, boolean grid, Canvas bitmapCanvas) {
        boardPaint.setARGB(255, 203, 201, 201);
        int top, bottom, seek = 0, left, right;
        top = 0;
        bottom = 0;
        // Each row first draws the horizontal line above it, then the left border, then one cell
        // and its right-hand line per column.
        for (int i = 0; i < 15; i++) {
            bottom += space;
            bitmapCanvas.drawRect(0, top, bmw, bottom, boardPaint);
            left = 0;
            right = space;
            top += space;
            bottom += bmh;
            for (int j = 0; j < 15; j++) {
                if (j == 0) {
                    bitmapCanvas.drawRect(left, top, right, bottom, boardPaint);
                }
                left += space;
                right += bmh;
                // When grid is true, the cell gets a fresh BoardCell and letter
                // boardLetters[i*15+j], so boardLetters needs at least 225 characters. When it is
                // false, only the bounds change, so the cells must already exist from an earlier
                // true call.
                if (grid) {
                    appStorage.getTileLayout().cells[i][j] = new BoardCell(left, top, right, bottom, defaultBoardSpec.charAt(seek));
                } else {
                    appStorage.getTileLayout().cells[i][j].setBounds(left, top, right, bottom);
                }
                left += bmh;
                right += space;
                bitmapCanvas.drawRect(left, top, right, bottom, boardPaint);
                seek++;
            }
            top += bmh;
        }
        // The closing bottom line; it ends at 16*space + 15*bmh, which equals bmw when space is 1.
        bitmapCanvas.drawRect(0, top, bmw, bottom + space, boardPaint);
    }

    private void showStatsDialog() {
        // The dialog is built before the finishing check, so it is created even when it is not
        // shown.
        statsDialog = new StatsDialog(this, false);
        if (isFinishing()) return;
        showViewAnimated(contentLayout, statsDialog.getView(), true);
    }

    private void saveSession() {
        try {
            if (gameRules == null) gameRules = RackStore.getInstance(this);
            // Robot games share one rack store key, "robot". Other games use their game id, and
            // nothing is loaded without a current game.
            if (appStorage.getSyncTarget() == SyncTarget.STC_ROBOT_MAIN || appStorage.getSyncTarget() == SyncTarget.STC_ROBOT_LIST) {
                gameRules.loadRack("robot");
            } else if (appStorage.getAccount() != null) {
                Game game = appStorage.getAccount().lastGame;
                if (game != null && game.gameId != null) {
                    gameRules.loadRack(game.gameId);
                }
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    private void showSubmitDialog2() {
        try {
            final GameState state = appStorage.getGameState();
            if (state == null || isFinishing()) return;
            // Blank tiles ("*") are shown as spaces, and letters are upper-cased for the swap
            // dialog.
            String s_rack = state.localCurrentRack.replace('*', ' ').toUpperCase();
            s_rack = s_rack.replace('*', ' ').toUpperCase();
            String s_board = null;
            if (hasPlacedTiles()) {
                s_board = getBoardString().replace('*', ' ').toUpperCase();
            }
            // The dialog and its listener are created once. The listener keeps checking the
            // GameState from the first call, not the one read on later calls.
            if (swapDialog == null) {
                swapDialog = new SwapDialog(this, new SwapDialog.SwapListener() {
                    @Override
                    public void onSwapRequested(String letters) {
                        // In a finished game, no swap is made and the dialog only closes.
                        if (!state.gameStatus.equalsIgnoreCase("F")) {
                            // Robot and tutorial games keep the letters locally; other games send
                            // a swap request.
                            if (appStorage.getSyncTarget() == SyncTarget.STC_ROBOT_MAIN || appStorage.getSyncTarget() == SyncTarget.STC_ROBOT_LIST || appStorage.getSyncTarget() == SyncTarget.STC_TUTORIAL) {
                                setPendingWord(letters);
                            } else {
                                sendSwapRequest(letters);
                            }
                        }
                        hideViewAnimated(contentLayout);
                    }
                });
            }
            if (!isFinishing()) {
                showViewAnimated(contentLayout, swapDialog.getView(s_rack, s_board, Integer.parseInt(state.tilesInBag)), true);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    @Override
    public void onGameKey(int keyCode, KeyEvent event) {

        // Intercept BACK button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open overlay first. It leaves the screen only while animationsEnabled
            // is true, so in any other state it does nothing.
            if (contentLayout.getVisibility() == View.VISIBLE) {
                hideViewAnimated(contentLayout);
            } else if (GameSettings.animationsEnabled) {
                // The flag is cleared first, so a second back press does not repeat the teardown.
                GameSettings.animationsEnabled = false;
                if (appStorage.getSyncTarget() == SyncTarget.STC_ROBOT_MAIN || appStorage.getSyncTarget() == SyncTarget.STC_ROBOT_LIST) {
                    showSaveOrDeleteMode();
                }
                // Dropping the dictionary and marking its state null means it must be loaded again
                // before the next use.
                Dictionary.dictionary = null;
                if (appStorage != null) {
                    appStorage.setDictionaryState(DictionaryType.DICTIONARY_NULL);
                    if (appStorage.getGameState() != null) {
                        appStorage.getGameState().dicObject = DictionaryState.DIC_NULL;
                        appStorage.getGameState().player1Extra = null;
                    }
                }
                returnToPreviousScreen();
            }

        }

    }

    /**
     * Returns the index of the first case-insensitive match, or -1 when there is none. A null
     * entry in words throws.
     */
    public int indexOfIgnoreCase(String word, String[] words) {
        for (int i = 0; i < words.length; i++) {
            if (words[i].equalsIgnoreCase(word)) return i;
        }
        return -1;
    }

    /**
     * Orders cells by ascending column.
     */
    public class ColumnComparator implements Comparator<GridCell> {
        @Override
        public int compare(GridCell a, GridCell b) {
            return new Integer(a.getCol()).compareTo(new Integer(b.getCol()));
        }
    }

    /**
     * Orders cells by ascending row.
     */
    public class RowComparator implements Comparator<GridCell> {
        @Override
        public int compare(GridCell a, GridCell b) {
            return new Integer(a.getRow()).compareTo(new Integer(b.getRow()));
        }
    }

    /**
     * This method removes from the rack the tiles used by a word
     *
     * @param i - the index of the word
     */
    public void removeWordTilesFromRack(int i) {
        int j;
        int k;

        TileLayout bt = appStorage.getTileLayout();
        ItemList iList = appStorage.getGameData().rounds.get(i);
        // Each word tile removes at most one rack tile: a lower-case letter takes the first blank,
        // an upper-case one the first tile with that letter, scanning slots 0 to 7.
        for (j = 0; j < iList.getItems().size(); j++) {
            Tile2 wti = (Tile2) iList.getItems().get(j);
            for (k = 0; k < 8; k++) {
                TileView rtv = bt.rackTiles[k];
                if (rtv != null) {
                    if ((Character.isLowerCase(wti.letter) && rtv.blank) ||
                            (Character.isUpperCase(wti.letter) && wti.letter == rtv.letter)) {
                        // Clearing the slot keeps a later word tile with the same letter from
                        // matching this view again.
                        bt.rackTiles[k] = null;
                        rackLayout.removeView(rtv);
                        rtv.refreshCache();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Computes the score of the tiles placed so far, or 0 when they do not form one line.
     *
     * @return the score
     */
    public int updateLiveScore() {

        GridCell cell = null;

        scoreValue = 0;
        if (placedTiles.size() > 0) {
            // Only the last non-null cell is scored. The loop stops there whether or not the
            // placement is contiguous, leaving 0 when it is not.
            for (int i = placedTiles.size() - 1; i >= 0; i--) {

                cell = placedTiles.get(i);
                if (cell != null) {

                    boolean isContiguous = isPlacementContiguous();
                    if (isContiguous) {
                        scoreValue = calculatePlacementScore(cell.getRow(), cell.getCol(),
                                cell.getLayer(), 0);
                    }
                    break;
                }
            }
        }
        return scoreValue;
    }

    /**
     * This method moves every board tile that is not on the rack back to the rack
     */
    public void redrawUnlockedTiles() {
        TileView tView = null;

        TileLayout bt = appStorage.getTileLayout();

        for (int j = 0; j < 15; j++) {
            for (int i = 0; i < 15; i++) {

                tView = bt.tiles[j][i];
                if (tView != null) {
                    if (!tView.onRack) {
                        moveTileToRack(tView.col, tView.row);
                    }
                }
            }
        }
    }

    /**
     * Draw the move selected in Move archive to board
     *
     * @param move
     */
    public void drawPlayedWord(int move) {
        int j;
        Tile2 w = null;

        // Does nothing when the archive entry at archiveIndex has no words or move is past its
        // last index.
        if (((PlayedWordList) appStorage.getPossibleMoves().get(archiveIndex)).words.size() > 0 &&
                move < ((PlayedWordList) appStorage.getPossibleMoves().get(archiveIndex)).words.size()) {
            ItemGroup iGrp = ((PlayedWordList) appStorage.getPossibleMoves().get(archiveIndex)).words.get(move);
            for (j = 0; j < iGrp.items.size(); j++) {
                w = iGrp.items.get(j);
                placeLetterTile(w.letter, w.col, w.row, true);
            }
        }
    }

    public String createNewGameKey() {
        ShareLinkBuilder slb = new ShareLinkBuilder();
        return slb.buildWebsiteLink();
    }
    /**
     * This method sets the play and next buttons to their enabled or disabled look.
     */
    public void updatePlayButtons() {

        // Nothing changes until a dictionary is loaded.
        if (Dictionary.dictionary != null) {
            if (isValidPlacement()) {

                // Only the visible bar is restyled: the play button in helpBar or the next button
                // in archiveBarLayout. With neither visible, nothing changes. All view updates are
                // posted to the UI thread.
                if (helpBar.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayImage.setImageResource(R.xml.select_play_btn_green);
                            leftLabel.setTextColor(Color.parseColor("#25ae5f"));
                        }
                    });
                } else if (archiveBarLayout.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            musicIcon.setImageResource(R.xml.select_play_next_green);
                            nextLabel.setTextColor(Color.parseColor("#25ae5f"));
                        }
                    });
                }
            }
            else {
                if (helpBar.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayImage.setImageResource(R.xml.select_play_btn_red);
                            leftLabel.setTextColor(Color.parseColor("#ec8a8b"));
                        }
                    });
                } else if (archiveBarLayout.getVisibility() == View.VISIBLE) {

                    // An invalid placement with no unconfirmed tile is not an error, so the next
                    // button returns to its neutral grey look.
                    if (hasUnconfirmedTile()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                musicIcon.setImageResource(R.xml.select_play_next_red);
                                nextLabel.setTextColor(Color.parseColor("#ec8a8b"));
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                musicIcon.setImageResource(R.xml.select_next_btn);
                                nextLabel.setTextColor(Color.parseColor("#69717e"));
                            }
                        });
                    }

                }
            }
        }
    }
    /**
     * Requests the game feed for the given game on a background thread
     *
     * @param g
     * @param showLoading whether to show the loading dialog first
     */
    public void sendMoveAsync(final Game g, final boolean showLoading) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (showLoading) {
                    showLoadingDialog();
                }

                GameState gs = appStorage.getGameState();
                if (gs != null) {
                    gs.requestGameFeed(g, false, GameBoardActivity.class);

                }

                // Dismissed even when showLoading is false and whether or not a game state exists.
                dismissLoadingDialogOnUi();

            }
        })).start();
    }

    /**
     * This method redraws every board cell that holds a tile.
     */
    public void redrawPlacedTiles() {

        TileLayout tl = appStorage.getTileLayout();
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {

                if (tl.cells[i][j].getTile() != null) {
                    redrawTile(i, j);
                }
            }
        }
    }
    /**
     * Asks the user to confirm passing the turn.
     */
    public void showPassTurnDialog() {
        runOnUiThread(new Thread() {
            public void run() {

                try {
                    passDialogBuilder = new AlertDialog.Builder(GameBoardActivity.this);
                    passDialogBuilder.setMessage(R.string.passtmsg)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.pass_turn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // This dialog calls passTurn; showSkipTurnDialog shows
                                            // the same message but calls sendPassTurn.
                                            onTurnPassed();
                                            dialog.cancel();
                                            // The builder field is cleared on either button.
                                            passDialogBuilder = null;
                                        }
                                    })
                            .setNegativeButton(getString(R.string.CANCEL),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            dialog.cancel();
                                            passDialogBuilder = null;
                                        }
                                    });

                    AlertDialog alert11 = passDialogBuilder.create();

                    alert11.show();
                } catch (Exception exr) {
                    // no Log here
                }
            }
        });
    }
    /**
     * Shows the controls that belong to the given move mode.
     *
     * @param mode
     */
    public void updateModeLayout(final GameSettings.MoveMode mode) {
        runOnUiThread(new Thread() {
            public void run() {


                switch (mode) {
                case MODE_PASS:
                    passTurnButton.setVisibility(View.GONE);
                    archiveBarLayout.setVisibility(View.VISIBLE);
                    boardControlsLayout.setVisibility(View.GONE);
                    refreshGameButton.setVisibility(View.VISIBLE);
                    break;
                case MODE_PLACE_ON_BOARD:
                    archivePanel.setVisibility(View.GONE);
                    hintPanel.setVisibility(View.VISIBLE);

                    // The help bar appears only while the game status is not F and it is this
                    // player's turn.
                    if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {

                        if (appStorage.getGameState().isMyTurn) {

                            passTurnButton.setVisibility(View.GONE);
                            helpBar.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case MODE_PLACE_ON_RACK:

                    // Rack mode changes nothing while a tile is still unconfirmed.
                    if (!hasUnconfirmedTile()) {
                        archivePanel.setVisibility(View.VISIBLE);
                        hintPanel.setVisibility(View.GONE);

                        musicIcon.setImageResource(R.xml.select_next_btn);
                        nextLabel.setTextColor(Color
                                .parseColor("#69717e"));

                        if (!appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {

                            if (appStorage.getGameState().isMyTurn) {

                                // Against the robot, passTurnButton stays hidden in SOLITAIRE mode;
                                // every other case shows it.
                                if ((appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN) ||
                                        (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST)) {

                                    if (appStorage.getCachedRecord().getMode().equalsIgnoreCase("SOLITAIRE")) {
                                        passTurnButton.setVisibility(View.GONE);
                                    }
                                    else {
                                        passTurnButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                else {
                                    passTurnButton.setVisibility(View.VISIBLE);
                                }
                                helpBar.setVisibility(View.GONE);
                            }
                        }
                        // The shown score is reset to 0 on return to the rack.
                        showMoveScore(0);
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    public void refreshBoardAfterMove() {

        runOnUiThread(new Thread() {
            public void run() {

                try {
                    // The board image is redrawn before the tile views are cleared and rebuilt by
                    // refreshBoard2; any exception silently skips the remaining steps.
                    boardImage2.invalidate();
                    drawBoard(getZoomLevel());
                    clearBoardViews();
                    refreshBoard2();

                } catch (Exception ignored) {
                    // no log here
                }
            }
        });
    }

    public void showSkipTurnDialog() {
        runOnUiThread(new Thread() {
            public void run() {

                try {
                    passDialogBuilder = new AlertDialog.Builder(GameBoardActivity.this);
                    passDialogBuilder.setMessage(R.string.passtmsg)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.pass_turn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int id) {
                                            sendPassTurn();
                                            dialog.cancel();
                                            passDialogBuilder = null;
                                        }
                                    })
                            .setNegativeButton(getString(R.string.CANCEL),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int id) {
                                            dialog.cancel();
                                            passDialogBuilder = null;
                                        }
                                    });

                    AlertDialog alert11 = passDialogBuilder.create();

                    alert11.show();
                } catch (Exception exr) {
                    // no Log here
                }
            }
        });
    }

    public void refreshPendingWord() {

        // collectPlayedWord yields null when there is nothing to report; otherwise the board is
        // rebuilt before the message is shown.
        errorMessage = collectPlayedWord();
        if (errorMessage != null) {
            refreshBoard2();
            onWordPlayed();
        }
    }

    /**
     * Removes all tile views from the board.
     */
    public void clearBoardViews() {
        TileView tView = null;

        if (appStorage.getTileLayout() == null) {
            return;
        }


        int i, j;

        for (i = 0; i < 15; i++) {
            for (j = 0; j < 15; j++) {

                // Both the cell's tile model and the tile view are cleared, so later scans of
                // cells and tiles see an empty board.
                if (appStorage.getTileLayout().cells[i][j].getTile() != null) {
                    appStorage.getTileLayout().cells[i][j].setTile(null);
                }
                tView = appStorage.getTileLayout().tiles[i][j];

                if (tView != null) {
                    boardLayout.removeView(tView);
                    // The cache is released only after the view is detached from boardLayout.
                    tView.releaseCache();
                    appStorage.getTileLayout().tiles[i][j] = null;
                }
            }
        }
    }


    /**
     * Submit move to server
     */
    public void submitMove() {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                showLoadingDialog();
                // buildMoveArray shows its own error dialog and returns null; then nothing is
                // posted, but the loading dialog is still dismissed.
                JSONArray moveArr = buildMoveArray();
                if (moveArr != null) {
                    try {

                        byte count = 0;
                        GameState gs = appStorage.getGameState();
                        // Without a game holder nothing is sent.
                        if (appStorage.getAccount() != null) {
                            JSONObject json = null;
                            JSONObject nvPairs = new JSONObject();

                            Game game = appStorage.getAccount().lastGame;
                            // When the holder has no game, the game id and player id fall back to
                            // the stored game state.
                            nvPairs.put("gid", game != null ? game.gameId
                                    : gs.gameId);
                            nvPairs.put("pid",
                                    game != null ? game.getPidForUid(game.getMyGuid())
                                            : gs.lastPlayerId);
                            nvPairs.put("action", "move");
                            nvPairs.put("uuid", GameSettings.uuid);
                            nvPairs.put("guid", GameSettings.guid);
                            nvPairs.put("uid", GameSettings.guid);
                            nvPairs.put("move", moveArr);
                            nvPairs.put("channel", "wdsr");
                            // up to three attempts
                            do {
                                json = HttpClient.post(GameSettings.serverUrl("https://api.boardgame.example/api/game?"), nvPairs
                                );
                            } while (++count < 3 && (json == null));

                            // Called even when all three attempts returned null; count is
                            // pre-incremented, so the loop posts at most three times and stops at
                            // the first non-null reply.
                            handleServerResponse(json);

                        }
                    } catch (Exception exc) {
                        // An exception skips handleServerResponse but not the dismissal below.
                        logError(exc);
                    }
                }
                dismissLoadingDialogOnUi();
            }

        })).start();
    }

    public void showBingoDialog(String count, String userName) {

        bingoDialog = new BingoShareDialog(this, getString(R.string.played_bingo), count,
                userName, accountManager.getCallbackManager());

        // handle callback when dismissed
        bingoDialog.setOnDismissListener(new BingoShareDialog.OnDismissListener() {
            @Override
            public void onDismiss() {

                bingoDialog = null;

            }
        });
        bingoDialog.show();
    }

    /**
     * This method stores the given message and shows it.
     *
     * @param msg
     */
    public void setPendingWord(String msg) {
        // A null message is ignored and leaves the stored one in place.
        if (msg != null) {
            errorMessage = msg;
            onTilesSwapped();

        }
    }
    /**
     * Removes all tile views from the rack.
     */
    public void clearRackViews() {
        TileView tView = null;

        if (appStorage.getTileLayout() != null) {
            try {
                for (int i = 0; i < 8; i++) {

                    tView = appStorage.getTileLayout().rackTiles[i];

                    if (tView != null) {
                        rackLayout.removeView(tView);
                        appStorage.getTileLayout().rackTiles[i] = null;
                        tView.releaseCache();
                    }
                }
            } catch (Exception exc) {
                logError(exc);
            }
        }
        // placedTiles is cleared even when there is no tile layout or removing a view threw.
        placedTiles.clear();
    }

    /**
     * Builds the move from the tiles placed on the board, or shows an error and returns null.
     *
     * @return the move, or null
     */
    public JSONArray buildMoveArray() {
        moveString = "";
        // This local list shadows the field placedTiles, so the field is neither read nor changed
        // here; the local errorMessage below likewise hides the field of that name.
        Vector<Tile> placedTiles = new Vector<Tile>();
        TileLayout bt = appStorage.getTileLayout();
        JSONArray moveArr = new JSONArray();

        int i, j;
        StringBuilder str = null;
        // Stays true unless a tile with the horizontal flag set covers the centre cell (7,7); the
        // checks below treat true as the opening move.
        boolean isNotInCenter = true;

        boolean errorFound = false;
        String errorMessage = null;
        // Set when a move tile, one with the horizontal flag clear, covers the centre cell (7,7).
        boolean oneNotInCenter = false;

        for (i = 0; i < 15; i++) {
            for (j = 0; j < 15; j++) {
                str = new StringBuilder();

                Tile t = bt.cells[i][j].getTile();

                if (t != null) {

                    // Only tiles with the horizontal flag clear go into the move; the others are
                    // looked at solely for the centre cell.
                    if (!t.locked) {
                        if (!oneNotInCenter) {

                            if (t.column == 7 && t.row == 7) {

                                oneNotInCenter = true;
                            }
                        }

                        placedTiles.add(t);
                        // Each entry reads column,row,letter. A blank is sent as the lower-case
                        // form of its originalLetter, so a blank standing for E on the centre
                        // gives 7,7,e.
                        str.append(t.column).append(",").append(t.row).append(",").
                                append(t.isBlank ? Character
                                        .toLowerCase(t.originalLetter) : t.letter);
                        moveString += (t.isBlank ? Character
                                .toLowerCase(t.originalLetter) : t.letter);

                        moveArr.put(str);

                    } else {
                        if (isNotInCenter) {
                            if (t.column == 7 && t.row == 7) {
                                isNotInCenter = false;
                            }
                        }
                    }
                }
            }
        }

        // The sort order decides which tile is elementAt(0), where the run count starts; the
        // column branch re-sorts with ColumnOrder before using it.
        Collections.sort(placedTiles, appStorage.getLetterSet().new RowOrder());

        boolean isHorizontalPlacement = appStorage.getLetterSet().isHorizontal(placedTiles);
        boolean isVerticalPlacement = appStorage.getLetterSet().isVertical(placedTiles);

        // number of new tiles in an unbroken line from the first one
        j = 1;
        // Walks from the first tile until an empty cell, counting only tiles with the horizontal
        // flag clear; tiles with it set bridge gaps but add nothing. Example: move tiles at
        // indexes 3, 4 and 6 with a flagged tile at 5 give j = 3, matching a size of 3. With cell
        // 5 empty, the walk stops at j = 2 and the move fails the same-line check.
        try {
            if (isHorizontalPlacement) {

                Tile first = placedTiles.elementAt(0);

                for (i = first.row + 1; i < 15; i++) {

                    Tile t = bt.cells[first.column][i].getTile();
                    if (t == null) {
                        break;
                    }
                    if (!t.locked) {

                        j++;
                    }
                }

            } else if (isVerticalPlacement) {

                Collections.sort(placedTiles, appStorage.getLetterSet().new ColumnOrder());

                Tile first = placedTiles.elementAt(0);
                for (i = first.column + 1; i < 15; i++) {

                    Tile t = bt.cells[i][first.row].getTile();
                    if (t == null) {
                        break;
                    }
                    if (!t.locked) {

                        j++;
                    }
                }
            }
        } catch (Exception exc) {
            // keep the count reached so far
        }
        // True only when every move tile lies in that one unbroken run.
        boolean isSameRowOrCol = (j == placedTiles.size());

        boolean adjacent = hasAdjacentTile(placedTiles);

        // Opening-move rules: at least two tiles, one of them on the centre cell. With no move
        // tiles at all the message is no_tiles_placed.
        if (placedTiles.size() != 0) {
            if (isNotInCenter) {
                if (placedTiles.size() < 2) {
                    errorFound = true;
                    errorMessage = getString(R.string.use_two_tiles) + ".";
                } else {
                    if (!oneNotInCenter) {
                        errorFound = true;
                        errorMessage = getString(R.string.first_word) + ".";
                    }
                }
            }
        } else {
            errorFound = true;
            errorMessage = getString(R.string.no_tiles_placed) + ".";

        }

        boolean showError = true;
        final GameState gs = appStorage.getGameState();
        if (!errorFound) {
            if (!isSameRowOrCol) {
                errorMessage = getString(R.string.same_axis) + ".";
            } else {
                // Touching a tile already on the board is demanded only when a flagged tile covers
                // the centre.
                if (!adjacent) {
                    if (!isNotInCenter) {

                        errorMessage = getString(R.string.touch_letter_on_board) + ".";
                    } else {
                        showError = false;
                    }
                } else {
                    if (!gs.isMyTurn) {
                        errorMessage = getString(R.string.not_your_turn) + ".";
                    } else if ((gs.gameStatus
                            .equalsIgnoreCase("F"))) {
                        errorMessage = getString(R.string.game_not_in_progress) + ".";
                    } else {
                        showError = false;

                    }
                }
            }
        }

        // On any error the dialog is shown here and null is returned, so callers only need to
        // check for null.
        if (showError) {
            showErrorDialog(R.string.d_oops, errorMessage);
            moveArr = null;
        }
        return moveArr;
    }
    /**
     * Shows the tutorial when a best cell was found, else clears the rack tile views
     */
    public void updatePlacementState(){
        findBestCell();
        // -1 in either coordinate means findBestCell found no cell.
        if (bestCell[0] != -1 && bestCell[1] != -1) {
            showTutorial();
        }
        else if (rackTiles != null) {
            clearTileViews();
        }
    }

    public void setPlacementLocked(boolean locked){
        gameLoaded = locked;
    }

    public byte parseBonusCode(String bStr) {
        // Matching ignores case, so 3l gives 6 like 3L. Word bonuses 2w to 5w map to 1 to 4,
        // letter bonuses 2L to 5L to 5 to 8, and any other string to 0; bStr must not be null.
        if (bStr.equalsIgnoreCase("2w")) {
            return 1;
        } else if (bStr.equalsIgnoreCase("3w")) {
            return 2;
        } else if (bStr.equalsIgnoreCase("4w")) {
            return 3;
        } else if (bStr.equalsIgnoreCase("5w")) {
            return 4;
        } else if (bStr.equalsIgnoreCase("2L")) {
            return 5;
        } else if (bStr.equalsIgnoreCase("3L")) {
            return 6;
        } else if (bStr.equalsIgnoreCase("4L")) {
            return 7;
        } else if (bStr.equalsIgnoreCase("5L")) {
            return 8;
        }

        return 0;
    }

    /**
     * Checks whether the placed tiles form one unbroken line in a row or a column.
     *
     * @return true when they do
     */
    public boolean isPlacementContiguous() {
        boolean placementOkay = true;
        // Sorting a copy leaves the order of the placedTiles field unchanged.
        Vector<GridCell> gCells = new Vector<>();
        for (int i = 0; i < placedTiles.size(); i++) {

            gCells.add(placedTiles.get(i));
        }

        // First try a single row. Sorted by column, every tile must share the first tile's row and
        // have a tile, new or existing, in the previous column. Example: new tiles at columns 2, 3
        // and 5 of one row pass only if column 4 already holds a tile.
        Collections.sort(gCells, new ColumnComparator());
        int prevCol = 0;
        int prevRow = 0;

        boolean first = true;
        for (int j = 0; j < gCells.size(); j++) {
            GridCell gc = gCells.get(j);

            if (first) {
                prevRow = gc.getRow();
                // the first tile must have a tile on its right unless it is alone
                if ((gc.getCol() + 1) < 15
                        && appStorage.getTileLayout().cells[gc.getRow()][gc.getCol() + 1].getTile() == null
                        && gCells.size() > 1) {
                    placementOkay = false;
                    break;
                }
                first = false;
            } else if (prevRow != gc.getRow() || ((gc.getCol() - 1) > -1
                    && appStorage.getTileLayout().cells[gc.getRow()][gc.getCol() - 1].getTile() == null)) {
                // not next to anything
                placementOkay = false;
                break;
            }
        }

        // If the row test fails, the same test runs down a single column sorted by row, and any
        // failure there returns false at once.
        if (!placementOkay) {

            Collections.sort(gCells, new RowComparator());

            boolean firstY = true;
            for (int k = 0; k < gCells.size(); k++) {
                GridCell gc = gCells.get(k);
                if (firstY) {
                    prevCol = gc.getCol();
                    // the first tile must have a tile below it unless it is alone
                    if ((gc.getRow() + 1) < 15
                            && appStorage.getTileLayout().cells[gc.getRow() + 1][gc.getCol()].getTile() == null
                            && gCells.size() > 1) {
                        return false;
                    }

                    firstY = false;

                } else if (prevCol != gc.getCol() || ((gc.getRow() - 1) > -1
                        && appStorage.getTileLayout().cells[gc.getRow() - 1][gc.getCol()].getTile() == null)) {
                    // not next to anything
                    return false;
                }
            }
            placementOkay = true;
        }

        // An empty list or a lone tile passes.
        return placementOkay;
    }

    /**
     * Click the pass button
     */
    public void sendPassTurn () {

        // The network call runs on a worker thread. The loading dialog is shown first and always
        // dismissed afterwards, including when the request throws.
        Thread t = new Thread(new Runnable() {

            public void run() {

                showLoadingDialog();

                try {

                    appStorage.getGameState();

                    // canPlayTurn shows its own error dialog when it refuses, so nothing further
                    // is reported here. A pass is sent only on my turn in a game whose status is
                    // not "F".
                    if (canPlayTurn() && ( appStorage.getAccount() != null ) ) {

                        JSONObject jsonParam = new JSONObject();
                        JSONObject jsonResponse = null;

                        Game tmpGame = appStorage.getAccount().lastGame;

                        jsonParam.put("gid", tmpGame.gameId);
                        jsonParam.put("pid", tmpGame.getPidForUid(tmpGame.getMyGuid()));
                        jsonParam.put("action", "pass");
                        jsonParam.put("channel", "wdsr");
                        jsonParam.put("uuid", GameSettings.uuid);
                        jsonParam.put("guid", GameSettings.guid);
                        jsonParam.put("uid", GameSettings.guid);

                        //  up to three attempts
                        for (int i = 0; i < 3; i++) {

                            // Stops at the first non-null response. If all three attempts return
                            // null, null is still handed to onPassTurnResponse.
                            jsonResponse = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/game?"), jsonParam);

                            if (jsonResponse != null) break;
                        }

                        handlePassResponse(jsonResponse);
                    }

                } catch (Exception e) {
                    logError(e);
                }

                // This sits outside the try so the dialog is dismissed even after an exception.
                dismissLoadingDialogOnUi();
            }
        });

        t.start();
    }

    /**
     * Moves every tile placed this turn back to the rack. Each tile takes the first empty rack
     * slot in 0..7. ptr only moves forward, so a later tile never searches slots before the last
     * one filled. If no slot is free, that tile's view stays on the board, yet placedTiles is
     * still cleared below.
     */
    public void returnTilesToRack () {

        try {

            int ptr = 0;

            for (int i = 0; i < placedTiles.size(); ++i) {

                GridCell current = placedTiles.get(i);
                TileView view = appStorage.getTileLayout().tiles[current.getRow()][current.getCol()];
                if (view != null) {
                    //  reset it to the rack
                    for (int j = ptr; j < 8; ++j) {
                        if (appStorage.getTileLayout().rackTiles[j] == null) {
                            ptr = j + 1;
                            // The board view is removed and a new rack view is built in its place.
                            // The board grid, the cell's tile and the rack array are all updated
                            // so they stay in step.
                            boardLayout.removeView(view);
                            appStorage.getTileLayout().tiles[current.getRow()][current.getCol()] = null;
                            appStorage.getTileLayout().cells[current.getRow()][current.getCol()].setTile(null);
                            view.releaseCache();
                            TileView newView = new TileView(this, view.letter, j, 15, false, false);
                            rackLayout.addView(newView);
                            appStorage.getTileLayout().rackTiles[j] = newView;

                            break;
                        }
                    }
                }
            }

            // Cleared only after the loop, because the loop reads each entry's row and column.
            placedTiles.clear();

            updateModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_RACK);
        } catch (Exception e ) {
            logError(e);
        }
    }

    /**
     * Split a string and do some cleanup as well
     */
    public String [] splitTrimmed (String input, String separator ) {

        Vector<String> strList = new Vector<>();

        while(input.indexOf (separator) != -1) {

            String strTmp = input.substring (0, input.indexOf (separator)).trim ();

            if(strTmp.length ()>0)
                strList.addElement (strTmp);

            input = input.substring (input.indexOf (separator) +separator.length (), input.length () );
        }

        if(input.length ()>0)
            strList.addElement (input);

        String returnStr [] = new String[strList.size ()];

        for(int i =0; i< strList.size (); ++i )
            returnStr[i] = strList.elementAt (i).trim ();

        return returnStr;
    }

    public void sendDeleteGame() {

        // Same thread, retry and dialog pattern as sendPassTurn. The response goes to
        // handleSubmitResponse together with the game id. A null lastGame throws and is only
        // logged.
        Thread t = new Thread(new Runnable() {

            public void run() {

                showLoadingDialog();

                try {

                    GameListManager manager = appStorage.getAccount();

                    if ( manager != null ) {

                        JSONObject jsonParam = new JSONObject();
                        JSONObject jsonResponse = null;
                        Game tmpGame = manager.lastGame;

                        jsonParam.put("gid", tmpGame.gameId);
                        jsonParam.put("pid", tmpGame.getPidForUid(tmpGame.getMyGuid()));
                        jsonParam.put("action", "deletegame");
                        jsonParam.put("channel", "wdsr");
                        jsonParam.put("uuid", GameSettings.uuid);
                        jsonParam.put("guid", GameSettings.guid);

                        //  up to three attempts
                        for (int i = 0; i < 3; i++) {

                            jsonResponse = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/game?"), jsonParam);

                            if (jsonResponse != null) break;
                        }

                        handleSubmitResponse (jsonResponse, tmpGame.gameId);
                    }

                } catch (Exception e) {
                    logError(e);
                }

                dismissLoadingDialogOnUi();

            }
        });

        t.start();
    }

    /**
     * "Not your turn" is checked first, so it wins over a finished-game status. The status letter
     * is compared case-insensitively. A blocked attempt is tracked and shown in an error dialog.
     */
    public boolean canPlayTurn () {

        GameState gameState = appStorage.getGameState();
        boolean blocked = false;
        String msg = null;

        if (! gameState.isMyTurn ) {
            blocked = true;
            msg = getString(R.string.not_your_turn);
        } else {
            if ( gameState.gameStatus.equalsIgnoreCase("F") ) {

                blocked = true;
                msg = getString (R.string.game_not_in_progress);
            }
        }

        if ( blocked ) {

            session.playSound( GameSettings.soundError );
            showErrorDialog ( R.string.d_oops, msg );
        }

        return !blocked;
    }

    public void refreshBoard ( boolean showScoreBoard ) {

        GameListManager man = appStorage.getAccount();

        // Does nothing when there is no game list manager or no last game.
        if ( man != null ) {
            Game currentGame = man.lastGame;
            if ( currentGame != null ) sendMoveAsync(currentGame, showScoreBoard);
        }
    }

                /**
                 * mode 0 resets tilePointTotal from the board language. mode 1 adds the points of
                 * round count, and mode 2 subtracts the points of round count-1. Only records
                 * whose detail is "r" change the total. The text shown always comes from
                 * records.get(count).
                 */
                public void updateMoveInfo (final GameData scoreInfo, final int count, final int mode ) {

                //  this is how we display the info for the last move
                runOnUiThread ( new Thread () {
                    public void run() {

                        infoBar.setVisibility(View.VISIBLE);
                        lastMoveText.setVisibility (View.VISIBLE);
                        hiddenTitleView.setVisibility (View.GONE);

                        if ( mode == 0 ) {
                            //  init
                            boardCode = appStorage.getGameState().getLanguageCode();

                            // The language code is compared case-insensitively, so "fr" gives 86.
                            // Any code other than FR or IT gives 73.
                            if ( boardCode.equalsIgnoreCase("FR") ) tilePointTotal = 86;
                            else if ( boardCode.equalsIgnoreCase("IT") ) tilePointTotal = 104;
                            else tilePointTotal = 73;

                            // boardCode only holds the code during this lookup.
                            boardCode = null;
                        } else if ( mode == 2 ) {
                            //  remove a move
                            if (scoreInfo.records.get(count - 1).getDetail().equalsIgnoreCase("r") ) {
                                //  actual move
                                tilePointTotal -= scoreInfo.rounds.get(count - 1).getCount ();
                            }
                        } else if ( mode == 1 ) {
                            //  add a move
                            if (scoreInfo.records.get(count).getDetail().equalsIgnoreCase("r") ) {
                                //  actual move
                                tilePointTotal += scoreInfo.rounds.get(count).getCount ();
                            }
                        }

                        String lastMover;

                        // With no moves yet, the text is left unchanged and the mover defaults to
                        // "p1".
                        if ( scoreInfo.count > 0 ) {

                            StringBuilder rawLastMove = new StringBuilder(getString(R.string.last_move));
                            PlayerRecord moveDetail = scoreInfo.records.get(count);

                            if ( moveDetail.getDetail ().equalsIgnoreCase ("p") ) {
                                //  user/cpu passed
                                rawLastMove.append(getString(R.string.TURN_PASSED));
                            } else if ( moveDetail.getDetail ().equalsIgnoreCase ("s") ) {
                                //  user/cpu swapped tiles
                                rawLastMove.append(getString(R.string.swapped_tile) + " (");
                                rawLastMove.append(moveDetail.getLabel());
                                rawLastMove.append(")");
                            } else if ( moveDetail.getDetail ().equalsIgnoreCase ("r") ) {
                                //  actual move
                                rawLastMove.append(moveDetail.getLabel());
                                rawLastMove.append(" (");
                                rawLastMove.append(moveDetail.getValue());
                                rawLastMove.append(")");
                            }

                            gameComponent.subtitle = moveDetail.getValue ();
                            gameComponent.detail = moveDetail.getLabel ();

                            lastMoveText.setText(rawLastMove.toString ());

                            lastMover = moveDetail.getType ();
                        } else {
                            lastMover = "p1";
                        }

                        Game lastGame = appStorage.getAccount().lastGame;

                        //  was the last move mine?
                        if ( scoreInfo.prefix.equalsIgnoreCase(lastMover) ) {
                            gameComponent.title = getString(R.string.You);
                        } else {
                            String nextUserName = lastGame.getNextPlayer().getName();
                            gameComponent.title = nextUserName;
                        }
                    }
                } );
            }

                /**
                 * Returns true when the placed tiles form one straight, unbroken run. First it
                 * checks that all tiles share a row (across). If they do not, it checks that all
                 * share a column (down). placedTiles must hold at least one tile, since get(0) is
                 * read below. A single tile passes the across test, so the down test is skipped.
                 */
                public boolean isPlacementConnected() {

                int shareRow = 0;

                boolean canConnect = false;

                boolean isDownConnect = true;
                boolean isAcrossConnect = true;

                int tileCount = placedTiles.size ();

                //  does it line up across?
                for(int i =0; i< tileCount; ++i ) {

                        GridCell current = placedTiles.get ( i );

                        if ( i == 0 ) {
                        //  save the row
                        shareRow = current.getRow();
                    } else {

                        if ( shareRow != current.getRow() ) {
                        isAcrossConnect = false;
                        break;
                    }
                    }
                }

                //  does it line up down
                if ( !isAcrossConnect ) {

                        for(int i =0; i< tileCount; ++i ) {

                        GridCell current = placedTiles.get ( i );

                        if ( i == 0 ) {
                        //  save the column
                        shareRow = current.getCol();
                    } else {

                        if ( shareRow != current.getCol() ) {
                        isDownConnect = false;
                        break;
                    }
                    }
                }
                }

                if ( isAcrossConnect || isDownConnect ) {

                //  we can just check the first item if it'll reach
                GridCell startTest = placedTiles.get ( 0 );
                // This local hides the RelativeLayout field of the same name.
                TileLayout boardLayout = appStorage.getTileLayout();

                int highMatch =0;

                if ( isAcrossConnect ) {

                // Walks away from the first tile in both directions until it reaches an empty
                // cell. Locked tiles are stepped over but not counted, so existing tiles may
                // bridge gaps. For example, tiles placed at columns 3 and 5 with a locked tile at
                // 4 count 1, which equals 2-1, so the placement is connected. The 15 bound assumes
                // a 15x15 grid.
                for (int i = startTest.getCol() - 1; i >= 0; --i) {

                Tile tmpTile = boardLayout.cells[startTest.getRow()][i].getTile ();

                if (tmpTile != null) {
                if ( !tmpTile.locked ) highMatch++;
                } else break;
                }

                for (int i = startTest.getCol() + 1; i < 15; ++i) {

                Tile tmpTile = boardLayout.cells[startTest.getRow()][i].getTile ();

                if (tmpTile != null) {
                if ( !tmpTile.locked ) highMatch++;
                } else break;
                }

            } else {

                for (int i = startTest.getRow() - 1; i >= 0; --i) {

                Tile tmpTile = boardLayout.cells[i][startTest.getCol()].getTile ();

                if (tmpTile != null) {
                if ( !tmpTile.locked ) highMatch++;
                } else break;
                }

                for (int i = startTest.getRow() + 1; i < 15; ++i) {

                Tile tmpTile = boardLayout.cells[i][startTest.getCol()].getTile ();

                if (tmpTile != null) {
                if ( !tmpTile.locked ) highMatch++;
                } else break;
                }
            }

                // Every other placed tile must be reached through the contiguous run.
                if ( highMatch == tileCount -1 ) canConnect = true;
            }

                return canConnect;
            }

                /**
                 * Only acts when the panel exists. It clears the selection and redisplays the word
                 * info for archiveIndex with no tab selected.
                 */
                public void resetSelection () {

                if ( activeGame != null ) {
                selectedTabIndex = -1;
                selectedView = null;
                activeGame.showWordInfo(archiveIndex, true, gameComponent, -1);
            }
            }

                /**
                 * Like updateMoveInfo modes 1 and 2. A subtraction removes round count-1, while
                 * the text still shows record count. There is no check on scoreInfo.count, so
                 * records.get(count) must exist.
                 */
                public void showMoveInfo (final GameData scoreInfo, final int count, final boolean subtract ) {

                runOnUiThread(new Thread() {
                    public void run() {

                        infoBar.setVisibility(View.VISIBLE);
                        lastMoveText.setVisibility(View.VISIBLE);
                        hiddenTitleView.setVisibility(View.GONE);

                        //  either subtract or add the specified value
                        if (subtract) {
                            if (scoreInfo.records.get(count - 1).getDetail().equalsIgnoreCase("r")) {
                                //  actual move
                                tilePointTotal -= scoreInfo.rounds.get(count - 1).getCount();
                            }
                        } else {
                            if (scoreInfo.records.get(count).getDetail().equalsIgnoreCase("r")) {
                                //  actual move
                                tilePointTotal += scoreInfo.rounds.get(count).getCount();
                            }
                        }

                        StringBuilder rawLastMove = new StringBuilder();
                        PlayerRecord moveDetail = scoreInfo.records.get(count);

                        rawLastMove.append(getString(R.string.last_move));

                        if (moveDetail.getDetail().equalsIgnoreCase("p")) {
                            //  user/cpu passed
                            rawLastMove.append(getString(R.string.TURN_PASSED));
                        } else if (moveDetail.getDetail().equalsIgnoreCase("s")) {
                            //  user/cpu swapped tiles
                            rawLastMove.append(getString(R.string.swapped_tile) + " (");
                            rawLastMove.append(moveDetail.getLabel());
                            rawLastMove.append(")");
                        } else if (moveDetail.getDetail().equalsIgnoreCase("r")) {
                            //  actual move
                            rawLastMove.append(moveDetail.getLabel());
                            rawLastMove.append(" (");
                            rawLastMove.append(moveDetail.getValue());
                            rawLastMove.append(")");
                        }

                        gameComponent.subtitle = moveDetail.getValue();
                        gameComponent.detail = moveDetail.getLabel();

                        lastMoveText.setText(rawLastMove.toString());

                        Game lastGame = appStorage.getAccount().lastGame;

                        //  is this my move?
                        if (scoreInfo.prefix.equalsIgnoreCase(moveDetail.getType())) {
                            gameComponent.title = getString(R.string.You);
                        } else {
                            String nextUserName = lastGame.getNextPlayer().getName();
                            gameComponent.title = nextUserName;
                        }

                        MoveDetail md = scoreInfo.scores.get(count);
                    }
                });
            }

            /**
             * Builds one character per placed tile in placement order, with "*" for a blank. For
             * example, A, a blank and T give "A*T". Any exception returns the characters built so
             * far.
             */
            public String getBoardString  () {

                String gamestring = "";

                try {

                    for(int i=0;i< placedTiles.size (); i ++ ) {

                        GridCell current = placedTiles.get ( i );

                        Tile tmpTile = appStorage.getTileLayout().cells[current.getRow ()][current.getCol ()].getTile();

                        if (tmpTile.isBlank) gamestring += "*";
                        else gamestring += tmpTile.letter;
                    }

                } catch ( Exception anyE ) {}

                return gamestring ;
            }

            public void updateRemainingScore () {

                GameState game = appStorage.getGameState();

                //  update the remaining score
                game.tilesInBag = String.valueOf(game.getTileBagSize() - game.moveRecords.size() - game.localCurrentRack.length() - ( gameType.getMode().equalsIgnoreCase("LEX_ROBOT") || gameType.getMode().equalsIgnoreCase("PASS_N_PLAY") ? game.gameFlags.length() : 0));

                // Written back so readers of the stored state see the new count.
                appStorage.setGameState(game);
            }

            @Override
            public void onSystemMessage(String message) {

                // Dispatches on a message name. Unknown names are ignored.
                switch(message) {
                    case "doStat" : {

                        // The tutorial path reads selectedPlayer without a null check, so it must
                        // be set before "doStat" arrives.
                        if ( isTutorial ) {

                            session.playSound( GameSettings.soundButtonTouch );

                            GameStats stats = appStorage.getProfileInfo();

                            // An existing stats object is reset and reused; a new one is made only
                            // when none is stored.
                            if ( stats != null ) stats.reset();
                            else stats = new GameStats();

                            stats.setTitle(selectedPlayer.getUid () );
                            stats.setDescription(selectedPlayer.getName());

                            appStorage.setProfileInfo ( stats );

                            onStatsRefreshed ();

                        } else {

                            GameSettings.SyncTarget type = appStorage.getSyncTarget();

                            // Robot sync targets open no stats screen.
                            if ( type == GameSettings.SyncTarget.STC_ROBOT_MAIN || type == GameSettings.SyncTarget.STC_ROBOT_LIST ) return;

                            if ( selectedPlayer != null ) {

                                session.playSound( GameSettings.soundButtonTouch );

                                GameStats stats = appStorage.getProfileInfo();

                                if ( stats != null ) stats.reset();
                                else stats = new GameStats();

                                Game lastGame = appStorage.getAccount().lastGame;

                                // When the selected player is me, the next player is recorded as
                                // the opponent. Otherwise the selected player is recorded as both
                                // the opponent and the player.
                                if ( lastGame.getMyGuid().equalsIgnoreCase( selectedPlayer.getUid () ) ) {
                                    stats.setComplete (true);
                                    stats.setStartTime(lastGame.getNextPlayer ().getUid () );
                                    stats.setEndTime(lastGame.getNextPlayer ().getName () );
                                } else {
                                    stats.setComplete (false);
                                    stats.setStartTime(selectedPlayer.getUid () );
                                    stats.setEndTime(selectedPlayer.getName());
                                }
                                stats.setTitle(selectedPlayer.getUid () );
                                stats.setDescription(selectedPlayer.getName());

                                appStorage.setProfileInfo ( stats );

                                onStatsRefreshed ();
                            }
                        }
                        break;
                    }
                    case "showStats" : {
                        showStatsDialog();
                        break;
                    }
                    case "goPreviousScreen" : {

                        // The screen entry is removed before finish so the session no longer lists
                        // this screen.
                        accountManager.removeActivityManager(getClass().getSimpleName());
                        GameSettings.highPriorityNotifications = true;

                        finish ();
                        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                        break;
                    }
                    case "goSettings" : {

                        try {

                            GameSettings.settingsActivityClass = SettingsActivity.class;

                            launchIntent = new Intent(this, GameSettings.settingsActivityClass);
                            launchIntent.putExtra("isBoardSettings", true);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // The result returns with request code 10003, and the result handler
                            // must use the same number.
                            startActivityForResult(launchIntent, 10003);
                            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

                            logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(),  AnalyticsEvent.GAMELIST_SETTINGS_BUTTON.name());

                        } catch ( Exception anyE ) {
                            logError(anyE);
                        }

                        break;
                    }
                    case "goSwap": {
                        showSubmitDialog2();
                        break;
                    }
					
					 case "goChatScreen": {
 
                        GameSettings.chatClass = ChatActivity.class;

                        launchIntent = new Intent(this, GameSettings.chatClass);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The result returns with request code 10001.
                        startActivityForResult(launchIntent, 10001);
                        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                        break;
                    }
					
                    case "goTwoLetterWordsActivity": {
                        showTwoLetterDialog();
                        break;
                    }
                    case "goDictionaryActivity": {
                        showJustDictionary();
                        break;
                    }
                    case "goTileBagActivity": {
                        showTileCountDialog();
                        break;
                    }
                    default:
                        break;
                }
            }

            /**
             * Note the argument order: height (sizeY) comes before width (sizeX). For example, a
             * 200x100 input with sizeX 100 and sizeY 50 scales by 0.5 on both axes. filter=false
             * samples without smoothing.
             */
            public Bitmap scaleBitmap  (Bitmap input, int sizeY, int sizeX ) {

                int width = input.getWidth();
                int height = input.getHeight();

                // CREATE A MATRIX FOR THE MANIPULATION
                Matrix matrix = new Matrix();

                // RESIZE THE BIT MAP
                matrix.postScale(((float) sizeX) / width, ((float) sizeY) / height);

                // "RECREATE" THE NEW BITMAP
                Bitmap resizedBitmap = Bitmap.createBitmap(
                        input, 0, 0, width, height, matrix, false);

                return resizedBitmap;
            }

            public void onBoardSetup () {}

            @Override
            public void onSwipeRight () {
                // Hides the content layout only while it is visible.
                if ( contentLayout.getVisibility () == View.VISIBLE ) hideViewAnimated ( contentLayout );
            }

            /**
             * Builds the confirm dialog on the UI thread. OK sends the delete only when the game
             * status is not "F". Either button dismisses the dialog and drops the builder.
             * Exceptions are swallowed.
             */
            public void showDeleteDialog () {

                runOnUiThread(new Thread() {

                    public void run() {
                        try {

                            confirmDialog = new AlertDialog.Builder(GameBoardActivity.this);

                            confirmDialog.setMessage(R.string.deletegame)
                                    .setCancelable(true)
                                    .setPositiveButton ( getString ( R.string.OK ),
                                            new DialogInterface.OnClickListener(){
                                                public void onClick(DialogInterface dialog, int id) {

                                                    if ( !appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
                                                        sendDeleteGame();
                                                    }
                                                    dialog.cancel();
                                                    confirmDialog = null;
                                                }
                                            })
                                    .setNegativeButton( getString(R.string.CANCEL),
                                            new DialogInterface.OnClickListener(){
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    confirmDialog = null;
                                                }
                                            });

                            AlertDialog alert = confirmDialog.create();
                            alert.show();

                        } catch(Exception e){}
                    }
                });
            }

    /**
     * Shows the board bitmap for the current zoom level once the zoom animation ends.
     */
    public class BoardAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // When the zoom level is not 1, boardBitmapAlt is shown if it exists, otherwise
            // boardBitmap2.
            boardImage2.invalidate();
            boardImage2.setImageBitmap(getZoomLevel() == 1 ?
                    boardBitmap2 : (boardBitmapAlt != null ?
                    boardBitmapAlt : boardBitmap2));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Collects the tiles placed in the current move and checks the words they form.
     * Returns the placed tiles as "letter|column|row" entries, or null after showing an error.
     */
    public String collectPlayedWord() {
        // Reset on every call so entries from an earlier, rejected move do not carry over.
        playedLetters = "";
        playedPositions = "";
        // collect tiles in current move
        StringBuilder playedTiles = new StringBuilder();
        // collect words formed by the current move
        StringBuilder currentWords = new StringBuilder();
        // collect newly played tiles on the current move
        Vector<Tile> newTiles = new Vector<Tile>();
        // get board grid
        TileLayout cells = appStorage.getTileLayout();
        // stays true until a tile already on the board is found on the center square
        boolean beginning = true;
        // Set only when a tile placed in this move covers the center square.
        boolean centerFound = false;

        // iterate through rows
        for (int row = 0; row < 15; row++) {

            // Each pass reads row "row" through cells[row][col] and the transposed line through
            // cells[col][row], so one pass builds one word of each axis.
            StringBuilder horizontalWord = new StringBuilder();
            StringBuilder verticalWord = new StringBuilder();

            boolean tilesInCollection = false;
            boolean tileInCollection = false;

            // iterate through columns
            for (int col = 0; col < 15; col++) {

                // standard tile collection (horizontal)
                Tile hTile = cells.cells[row][col].getTile();
                if (hTile != null) {

                    // Blanks are kept as the lowercase letter they stand for and other tiles as
                    // uppercase, so the word strings tell the two apart.
                    char hTileSymbol = hTile.isBlank ? Character.toLowerCase(hTile.originalLetter) : Character.toUpperCase(hTile.letter);
                    horizontalWord.append(hTileSymbol);

                    // A tile whose horizontal flag is false counts as laid in this move; a tile
                    // with the flag set is already fixed on the board.
                    if (!hTile.locked) {

                        if (!centerFound && hTile.column == 7 && hTile.row == 7) {
                            // center tile!
                            centerFound = true;
                        }

                        newTiles.add(hTile);

                        if (playedTiles.length() > 0) {
                            playedTiles.append(",");
                        }

                        // Entries are letter, column, row, joined by commas. For example, a tile A
                        // at (7,7) and a blank used as t at (8,7) give "A|7|7,t|8|7".
                        playedTiles.append((hTile.isBlank ? Character.toLowerCase(hTile.originalLetter) : hTile.letter) + "|" + hTile.column + "|" + hTile.row);
                        playedLetters += hTile.isBlank ? Character.toLowerCase(hTile.originalLetter) : hTile.letter;

                        // The reference comparison holds only while the reset above assigns this
                        // same literal. Any other empty string would take the else branch.
                        if (playedPositions == "") {
                            playedPositions += hTile.column + "," + hTile.row;
                        } else {
                            playedPositions += "," + hTile.column + "," + hTile.row;
                        }

                        tilesInCollection = true;
                    } else if (beginning && hTile.column == 7 && hTile.row == 7) {
                        beginning = false;
                    }

                    // collect horizontal word into a group for dictionary lookup
                    if (horizontalWord.length() > 1 && hTile.row == 14 && tilesInCollection) {
                        currentWords.append(horizontalWord.toString());
                        currentWords.append(",");
                        horizontalWord.delete(0, horizontalWord.length());
                        tilesInCollection = false;
                    }
                } else {

                    // An empty cell ends a run. The run is kept only if it has at least two
                    // letters and includes a tile from this move.
                    if (horizontalWord.length() > 1 && tilesInCollection) {
                        currentWords.append(horizontalWord.toString());
                        currentWords.append(",");
                    }

                    horizontalWord.delete(0, horizontalWord.length());
                    tilesInCollection = false;
                }

                // begin collection logic for vertical words
                hTile = cells.cells[col][row].getTile();
                if (hTile != null) {

                    char hTileSymbol = hTile.isBlank ? Character.toLowerCase(hTile.originalLetter) : Character.toUpperCase(hTile.letter);
                    verticalWord.append(hTileSymbol);

                    if (!hTile.locked) {
                        if (!tileInCollection) {
                            tileInCollection = true;
                        }
                    }

                    // collect vertical word into a group for dictionary lookup
                    if (verticalWord.length() > 1 && hTile.column == 14) {
                        if (tileInCollection) {
                            currentWords.append(verticalWord.toString());
                            currentWords.append(",");
                            verticalWord.delete(0, verticalWord.length());
                            tileInCollection = false;
                        }
                    }
                } else {

                    if (verticalWord.length() > 1) {
                        if (tileInCollection) {
                            currentWords.append(verticalWord.toString());
                            currentWords.append(",");
                        }
                    }

                    verticalWord.delete(0, verticalWord.length());
                    tileInCollection = false;
                }
            }
        }

        // sort collected tile list
        Collections.sort(newTiles, appStorage.getLetterSet().new RowOrder());

        // Both checks see the list in column-comparator order.
        boolean hasColumn = appStorage.getLetterSet().isHorizontal(newTiles);
        boolean hasRow = appStorage.getLetterSet().isVertical(newTiles);
        int wordCount;
        int longestWord = 0;

        // Counts the new tiles in the unbroken run after the leading tile, where fixed tiles
        // bridge gaps but do not add to the count. With new tiles at 3, 4 and 6 and a fixed tile
        // at 5, the count is 3. If 5 is empty, the run stops and the count is 2.
        if (hasColumn) {
            // count the new tiles that follow the leading tile without a gap
            wordCount = 1;
            // An empty list throws on elementAt(0). The catch leaves wordCount at 1, and the empty
            // move is reported below.
            try {
                Tile tilex = newTiles.elementAt(0);
                for (int j = tilex.row + 1; j < 15; j++) {
                    Tile rx = cells.cells[tilex.column][j].getTile();
                    if (rx != null) {
                        if (!rx.locked) {
                            ++wordCount;
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        } else if (hasRow) {
            // count the new tiles that follow the leading tile without a gap
            wordCount = 1;
            try {
                // re-sort before taking the leading tile
                Collections.sort(newTiles, appStorage.getLetterSet().new ColumnOrder());
                Tile tilex = newTiles.elementAt(0);

                for (int j = tilex.column + 1; j < 15; j++) {
                    Tile rx = cells.cells[j][tilex.row].getTile();
                    if (rx != null) {
                        if (!rx.locked) {
                            ++wordCount;
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        } else {
            // When the tiles share neither a row nor a column, a count of 1 means sameAxis holds
            // only if a single tile was placed.
            wordCount = 1;
        }

        // This is true only when every new tile lies in the one unbroken run counted above.
        boolean sameAxis = wordCount == newTiles.size();
        boolean touchesBoard = hasAdjacentTile(newTiles);
        boolean valid = true;
        String value = null;

        // Errors are checked in a fixed order: no tiles, then the first-move rules, then the axis,
        // then contact with the board. Only the first failure is shown.
        if (newTiles.size() != 0) {
            // first move rules
            if (beginning) {
                if (newTiles.size() < 2) {
                    valid = false;
                    value = getString(R.string.use_two_tiles) + ".";
                } else if (!centerFound) {
                    valid = false;
                    value = getString(R.string.first_word) + ".";
                }
            }
        } else {
            valid = false;
            value = getString(R.string.no_tiles_placed) + ".";
        }

        if (valid) {
            if (!sameAxis) {
                valid = false;
                value = getString(R.string.same_axis) + ".";
            } else if (!touchesBoard && !beginning) {
                valid = false;
                value = getString(R.string.touch_letter_on_board) + ".";
            }
        }

        // perform dictionary search on words
        if (valid && currentWords.length() > 1) {
            String[] words = currentWords.toString().split(",");
            String tiles = abbreviateWords(playedTiles.toString());
            boolean foundWord = false;
            for (int i = 0; i <= words.length - 1; i++) {
                // The longest word becomes currentWord only when the abbreviated tile string has
                // length 1. Otherwise the first word is used.
                if ((longestWord < words[i].length()) && !foundWord && tiles.length() == 1) {
                    longestWord = words[i].length();
                    currentWord = words[i];
                }

                if (!foundWord && tiles.length() > 1) {
                    currentWord = words[i];
                    foundWord = true;
                }

                // The lookup is lowercase, and checking stops at the first word not found, which
                // is then named in the error.
                if (!Dictionary.isWord(words[i].toLowerCase())) {
                    valid = false;
                    value = getString(R.string.invalid_word) + " " + words[i];
                    break;
                }
            }
        }

        if (!valid) {
            showErrorDialog(R.string.d_oops, value);
        }

        // A null return means the error dialog has already been shown.
        return (valid ? playedTiles.toString() : null);
    }

    public void removeTileAt(int row, int col) {
        // Only the first matching entry is removed. The break also stops the loop from skipping an
        // element after the removal shifts the indices.
        for (int i = 0; i < placedTiles.size(); i++) {
            if (placedTiles.get(i).matches(row, col)) {
                placedTiles.remove(i);
                break;
            }
        }
    }

    public void invalidateBoardView() {
        rootLayout.invalidate();
    }

    public void handleSubmitResponse(final JSONObject response, final String playedWord) {

        // The Thread object serves only as a Runnable. runOnUiThread runs it on the UI thread, and
        // no new thread is started.
        Thread responseThread = new Thread() {
            @Override
            public void run() {

                if (response != null) {
                    // On success the turn passes to the opponent and the game is stored under the
                    // played word before returning.
                    if (response.optString("check").equalsIgnoreCase("SUCCESS")) {
                        appStorage.getAccount().lastGame.myTurn = false;
                        appStorage.getLastMoves().put(playedWord, new ItemConfig(null, false, null, true, null, null, appStorage.getAccount().lastGame));
                        returnToPreviousScreen();
                    } else {
                        if (response.optString("msg").equals("Invalid user")) {
                            showErrorDialog(R.string.d_message, response.optString("msg"));
                        } else {
                            showErrorDialog(R.string.d_message, response.optString("msg"));
                        }
                    }
                } else {
                    // A null response is treated as a network failure.
                    session.playSound(GameSettings.soundInvalidWord);
                    showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                }
            }
        };
        runOnUiThread(responseThread);
    }

    /**
     * Calculates the score that will result from laying down the tile. Returns the score
     */
    public int calculatePlacementScore(int row, int col, int horicon, int verticon) {
        // These fields feed the total below after scoreAndExtendWord, so they must start fresh on
        // every call.
        hitCount = 1;
        busyFlag = 0;
        crossScore = 0;
        wordMultiplier = 1;
        direction = 0;
        scoreValue = 0;

        // Out-of-range cells or a non-contiguous placement score 0.
        if (row < 15 && row > -1 && col < 15 && col > -1 && isPlacementContiguous()) {
            scoreAndExtendWord(row, col, horicon, verticon);

            // calculate total score based on direction
            if (direction == 0) {
                scoreValue += (busyFlag + crossScore);
            } else {
                if (direction == 1) {
                    scoreValue += (busyFlag * wordMultiplier);
                } else {
                    scoreValue += busyFlag;
                }

                if (direction == 2) {
                    scoreValue += (crossScore * wordMultiplier);
                } else {
                    scoreValue += crossScore;
                }
            }

            // bonus for a count of 7 or 8
            if (hitCount == 7) {
                // hitCount starts at 1 above. Exactly 7 adds 40, exactly 8 adds 50, and any other
                // count adds nothing.
                scoreValue += 40;
            }

            if (hitCount == 8) {
                scoreValue += 50;
            }
        }

        return scoreValue;
    }

    /**
     * Builds the player info texts of both players and then discards them.
     */
    public void buildPlayerInfoText() {
        GameState state = appStorage.getGameState();
        moveBuilder = new StringBuilder();
        moveBuilder.append(state.player1Id);
        moveBuilder.append(" (");
        moveBuilder.append(state.player1Tiles);
        moveBuilder.append(")");
        moveBuilder = null;

        moveBuilder = new StringBuilder();
        moveBuilder.append("(");
        moveBuilder.append(state.player2Tiles);
        moveBuilder.append(") ");
        moveBuilder.append(state.player2Id);
        moveBuilder = null;

    }

    /**
     * sends a request to swap tiles to the server
     *
     * @param swapTiles the String representation of the tiles chosen
     */
    public void sendSwapRequest(final String swapTiles) {
        // swap tiles

        Thread theThread = new Thread(new Runnable() {
            // This runs off the main thread because HttpClient.send is a blocking network call,
            // which Android does not allow on the UI thread.
            @Override
            public void run() {
                // A null swapTiles does nothing and shows no dialog.
                if (swapTiles != null) {
                    showLoadingDialog();
                    JSONObject output = new JSONObject();
                    GameListManager gameManager = appStorage.getAccount();
                    // Without a game manager, the loading dialog is shown and dismissed with no
                    // request sent.
                    if (gameManager != null) {
                        try {
                            Game game = gameManager.lastGame;
                            output.put("gid", game.gameId);
                            output.put("pid", game.getPidForUid(game.getMyGuid()));
                            output.put("swaptiles", swapTiles);
                            output.put("action", "swap");
                            output.put("uid", GameSettings.guid);
                            output.put("channel", "wdsr");
                            output.put("uuid", GameSettings.uuid);
                            output.put("guid", GameSettings.guid);
                            // At most 3 attempts are made, so the byte counter cannot overflow.
                            byte count = 0;

                            boolean shouldLoop = true;
                            JSONObject response = null;

                            // try communicating with server up to 3 times before giving up
                            while (shouldLoop) {
                                response = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/game?"), output);

                                count++;

                                // Only a null response is retried. The third result goes to
                                // handleTurnResponse even when it is still null.
                                if (count < 3 && response == null) {
                                    shouldLoop = true;
                                } else {
                                    handleTurnResponse(response, swapTiles);
                                    shouldLoop = false;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            MainActivity.logError(e);
                        }
                    }
                    // This is reached after a caught exception too, so the loading dialog never
                    // stays up.
                    dismissLoadingDialogOnUi();
                }
            }
        });

        theThread.start();
    }

    /**
     * Sends a request to the server to resign the game and performs appropriate UI changes and notifications
     * based on the server's response.
     */
    public void sendResignRequest() {

        // This also runs on a background thread, for the same network reason as the swap request.
        Thread theThread = new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
                JSONObject output = new JSONObject();
                try {
                    if (appStorage.getAccount() != null) {
                        GameListManager gameManager = appStorage.getAccount();
                        Game game = gameManager.lastGame;
                        output.put("gid", game.gameId);
                        output.put("pid", game.getPidForUid(game.getMyGuid()));
                        output.put("action", "resign");
                        output.put("uuid", GameSettings.uuid);
                        output.put("guid", GameSettings.guid);
                        output.put("uid", GameSettings.guid);
                        output.put("channel", "wdsr");

                        byte count = 0;

                        boolean shouldLoop = true;
                        JSONObject response = null;

                        // try communicating with server up to 3 times before giving up
                        while (shouldLoop) {
                            response = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/game?"), output);

                            count++;

                            // Only a null response is retried. A server rejection stops after the
                            // first attempt.
                            if (count < 3 && response == null) {
                                shouldLoop = true;
                            } else {
                                if (response != null) {
                                    if (response.optString("check").equalsIgnoreCase("SUCCESS")) {
                                        onGameFinished(response, true);
                                        // The player resigning loses, so the winner is set to the
                                        // other player number.
                                        if (appStorage.getAccount().lastGame.getPlayerNumber() == 1) {
                                            appStorage.getGameState().gameOverReason = appStorage.getGameState().player2Name;
                                            appStorage.getGameState().winnerTurnId = "2";
                                            appStorage.getGameState().winnerId = appStorage.getGameState().player2Id;
                                        } else {
                                            appStorage.getGameState().gameOverReason = appStorage.getGameState().player1Name;
                                            appStorage.getGameState().winnerTurnId = "1";
                                            appStorage.getGameState().winnerId = appStorage.getGameState().player1Id;
                                        }

                                        appStorage.getGameState().player2Extra = GameSettings.GameEndReason.RESIGN.getLabel();
                                        // "F" marks the game as finished.
                                        appStorage.getGameState().gameStatus = "F";

                                        appStorage.getAccount().lastGame.myTurn = false;
                                        appStorage.getAccount().lastGame.winnerUid = appStorage.getAccount().lastGame.getCurrentPlayer().getUid();
                                        appStorage.getLastMoves().put(game.gameId, new ItemConfig(game.getCurrentPlayer().getUid(), false, "won!", true, null, null, appStorage.getAccount().lastGame));

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishGameTurn();
                                            }
                                        });
                                        break;
                                    } else {
                                        if (response.optString("msg").equalsIgnoreCase("Invalid user")) {
                                            showErrorDialog(R.string.d_message, response.optString("msg"));
                                        } else {
                                            session.playSound(GameSettings.soundInvalidWord);
                                            showErrorDialog(R.string.d_oops, response.optString("msg"));
                                        }
                                    }
                                } else {
                                    session.playSound(GameSettings.soundInvalidWord);
                                    showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                                }
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    MainActivity.logError(e);
                }
                // This is reached after a caught exception too.
                dismissLoadingDialogOnUi();
            }
        });

        theThread.start();
    }

    /**
     * Toggles the board zoom between its two levels.
     */
    public void toggleZoom() {

        // update board object
        setDirection(getZoomLevel() == 1 ? 2 : 1);

        // The branch reads the level after setDirection. This branch scales from 2 down to that
        // level, and the other scales from 1 up to it. A pivot type of 1 is
        // Animation.RELATIVE_TO_SELF, so the pivots are fractions of the image's own size.
        if (getZoomLevel() == 1) {

            // shrink
            fadeAnim = new ScaleAnimation(Float.parseFloat("2.0"), getZoomLevel(),
                    Float.parseFloat("2.0"), getZoomLevel(), 1, getScaleFactor(), 1, getBoardFractionY());

            // enable scrolling
            if (!boardScrollLocked)
                boardScrollView.setScrollingEnabled(true);

        } else {
            // unshrink
            fadeAnim = new ScaleAnimation(Float.parseFloat("1.0"), getZoomLevel(),
                    Float.parseFloat("1.0"), getZoomLevel(), 1, getScaleFactor(), 1, getBoardFractionY());

            // no scrolling while zoomed in
            if (!boardScrollLocked)
                boardScrollView.setScrollingEnabled(false);

            // hide help balloon
            if (bottomDialog != null)
                bottomDialog.dismiss();
        }

        // Without fillAfter the image would snap back to its original scale when the animation
        // ends.
        fadeAnim.setDuration(500);
        fadeAnim.setFillEnabled(true);
        fadeAnim.setFillAfter(true);
        fadeAnim.setInterpolator(new AccelerateInterpolator());
        // The bitmap for the new level is swapped in only when the animation ends.
        fadeAnim.setAnimationListener(new BoardAnimationListener());
        boardImage2.startAnimation(fadeAnim);

        // Tile rectangles and tiles update at once, not after the animation.
        scaleTileRects(getZoomLevel());

        refreshTiles();
    }

    /**
     * Places the tiles of the last moves from the game data on the board.
     */
    public void restoreBoardState() {
        // This runs on the UI thread because it removes views from boardLayout.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshBoard2();

                // Any failure, such as a malformed entry, skips the rest of this block, including
                // the status, scroll and button updates.
                try {
                    JSONArray moveTiles = appStorage.getGameState().moveTiles;
                    if (moveTiles != null) {
                        TileLayout tileLayout = appStorage.getTileLayout();
                        for (int i = 0; i < moveTiles.length(); ++i) {
                            JSONArray tileList = moveTiles.getJSONArray(i);
                            for (int j = 0; j < tileList.length(); ++j) {
                                CharSequence letterItem = tileList.getString(j);
                                // positions 1 and 2 hold the cell indices, 3 the letter
                                String[] elements = letterItem.toString().split(",");
                                // For example, an entry "x,3,5,A" places A at row 3, column 5.
                                // Element 0 is not used.
                                int row = Integer.parseInt(elements[1]);
                                int col = Integer.parseInt(elements[2]);
                                TileView space = tileLayout.tiles[row][col];
                                if (space != null) {
                                    // Existing tile views are removed only when it is not this
                                    // player's turn.
                                    if (!appStorage.getGameState().isMyTurn) {
                                        boardLayout.removeView(space);
                                        space.releaseCache();
                                        tileLayout.tiles[row][col] = null;
                                    }
                                }

                                Tile tile = new Tile(elements[3].charAt(0), row, col, false, false);
                                BoardCell boardSpace = tileLayout.cells[row][col];
                                boardSpace.setTile(tile);
                                tileLayout.cells[row][col] = boardSpace;
                            }
                        }

                        // The second pass makes the restored tiles fixed ones. Tiles already fixed
                        // are redrawn with found cleared. Unfixed tiles without a view become
                        // fixed and found, so collectPlayedWord no longer counts them as new.
                        for (int i = 0; i < 15; ++i) {
                            for (int j = 0; j < 15; ++j) {
                                Tile tile = tileLayout.cells[i][j].getTile();
                                if (tile != null) {
                                    if (tile.locked) {
                                        if (tile.found == true) {
                                            tile.found = false;
                                        }
                                        redrawTile(i, j);
                                    } else if (tileLayout.tiles[i][j] == null) {
                                        tile.locked = true;
                                        tile.found = true;
                                        redrawTile(i, j);
                                    }
                                }
                            }
                        }
                    }

                    session.playSound(GameSettings.soundWordSuccess);
                    scrollBoardDelayed();
                    updateButtonVisibility();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    public int getZoomLevel() {
        // Holds 1 or 2.
        return boardMode;
    }

	/**
	 * Runs on a new thread, showing the loading dialog until the board and scores are rebuilt from
	 * the stored move string.
	 */
	public void submitMove2() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				showLoadingDialog();
				playedPositions 			= "";
				appStorage.getPendingRecord().updateBoard();
				final GameState state = appStorage.getGameState();
				state.lastWordOwner = "Wordosaurus";
				String moveStr = appStorage.getPendingRecord().board.getMoveText();
				if (moveStr != null) {
					String[] moveArray = moveStr.split(",");
					Tile t = null;
					String key;
					int x1 = 0, y1 = 0;
					// Skips the last comma-separated entry, so only the entries before it become
					// tiles; a move string with a single entry places nothing.
					for (int i = 0; i < moveArray.length - 1; i++) {
						// drop the '*' marker and lower-case the part before it
						if (moveArray[i].indexOf("*") > -1) {
							key = moveArray[i];
							moveArray[i] = key.substring(0, key.indexOf("*")).toLowerCase() + key.substring(key.indexOf("*") + 1, moveArray[i].length());
						}
						key = moveArray[i];
						String[] key2 = key.split("\\|");
						// Coordinates arrive 1-based and the grid is 0..14, so "A|8|8" lands at
						// tiles[7][7].
						x1 = Integer.parseInt(key2[1]) - 1;
						y1 = Integer.parseInt(key2[2]) - 1;

						if (playedPositions == "") {
							playedPositions = x1 + "," + y1;
						} else {
							playedPositions += "," + x1 + "," + y1;
						}
						TileView newPiece = new TileView(GameBoardActivity.this, key2[0].charAt(0), x1, y1, false, true);

						appStorage.getTileLayout().tiles[x1][y1] = newPiece;
						t = new Tile(key2[0].charAt(0), x1, y1, false, true);
						appStorage.getTileLayout().cells[x1][y1].setTile(t);
					}
					// The score uses only the last placed tile's position and letter value, and
					// stays 0 when no tile was placed.
					int wordScore = 0;
					if (t != null) {
						wordScore = calculatePlacementScore(x1, y1, appStorage.getLetterSet().getLetterScore(t.letter), 0);
					}
					state.lastMoveTiles = playedPositions;
					state.turnScore = String.valueOf(wordScore);
					// player2Tiles holds a running score as a string; when it is null, this turn's
					// score becomes the starting total.
					if (state.player2Tiles != null) {
						state.player2Tiles = String.valueOf(Integer.parseInt(state.player2Tiles) + wordScore);
					} else {
						state.player2Tiles = state.turnScore;
					}
				}
				// With hasBlankTile set, the turn goes back to the local player; otherwise the
				// game ends and the rack is settled.
				if (state.hasBlankTile) {
					state.currentTurnNumber = "1";
					state.currentTurnId = getString(R.string.your);
					state.isMyTurn = true;
					// A last word score of "s" or "p" counts toward the pass counter; anything
					// else resets it.
					if (state.lastWordScore.equalsIgnoreCase("s") || state.lastWordScore.equalsIgnoreCase("p")) {
						onPassCounted();
					} else {
						passCounter = 0;
					}
				} else {
					// The value of the local rack moves from player1's total to player2's: 300 vs
					// 280 with a rack worth 10 gives 290 vs 290, a tie, so winnerId is "-1".
					int score = appStorage.getPendingRecord().input.scoreOf(state.localCurrentRack);
					state.player2Tiles = String.valueOf(Integer.parseInt(state.player2Tiles) + score);

					state.player1Tiles = String.valueOf(Integer.parseInt(state.player1Tiles) - score);

					if (Integer.parseInt(state.player1Tiles) == Integer.parseInt(state.player2Tiles)) {
						state.winnerId = "-1";
						// Win, loss, tie and game counts change only for LEX_ROBOT games.
						if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
							session.setDrawCount(session.getDrawCount() + 1);
						}
					} else if (Integer.parseInt(state.player1Tiles) > Integer.parseInt(state.player2Tiles)) {
						state.winnerId = state.player1Id;
						if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
							session.setWinCount(session.getWinCount() + 1);
						}
					} else {
						state.winnerId = state.player2Id;
						if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
							session.setLossCount(session.getLossCount() + 1);
						}
					}
					if(gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
						session.setGameCount(session.getGameCount() + 1);
					}
					state.player2Extra = GameSettings.GameOverReason.NORMAL.getLabel();
				}
				// The state is written back before the refresh so that the redraw reads the
				// updated scores.
				appStorage.setGameState(state);
				refreshAfterMove();
				dismissLoadingDialogOnUi();
			}
		}).start();
	}

	/**
	 * Runs on the UI thread and does nothing unless both an account and settings exist; a null
	 * response shows the network error.
	 */
	public void handleServerResponse(final JSONObject response) {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				GameListManager listManager = appStorage.getAccount();
				if(listManager != null) {
					GameState state = appStorage.getGameState();
					if(state != null) {
						if(response != null) {
							if(response.optString("check").equalsIgnoreCase("FAILURE")) {
								String msg = response.optString("msg");
								if (msg.equalsIgnoreCase("Invalid user")) {
									showErrorDialog(R.string.d_message, msg);
								} else {
									// Every failure except "Invalid user" is counted in the error
									// stat.
									session.playSound(GameSettings.soundInvalidWord);
									if (msg.equalsIgnoreCase("Game is over.")
											|| msg.equalsIgnoreCase("Invalid game credential")) {
										showErrorDialog(R.string.d_message, getString(R.string.game_deleted) + ".");
									} else {
										// Only the first word of the message is reported as the
										// invalid word, so "QXZ is not valid" shows "QXZ".
										String[] words = msg.split(" ");
										if (words != null && words.length > 0)
											msg = words[0];
										String scores = appStorage.getAccount().lastGame.formatScores();
										showErrorDialog(R.string.d_invalid_word, getString(R.string.not_valid, msg, scores));
									}
								}
							} else {
								// Captured before the players loop overwrites localCurrentRack, so
								// the rack animation can compare the old and new letters.
								String oldRack = state.localCurrentRack;
								JSONObject data = response.optJSONObject("data");
								JSONObject wdsr = null;
								if (data != null)
									wdsr = data.optJSONObject("wdsr");
								if(wdsr != null) {
									JSONArray players = wdsr.optJSONArray("players");
									if(players != null) {
										for(int i=0; i<players.length(); i++) {
											JSONObject object2 = players.optJSONObject(i);
											if (object2 != null) {
												if (object2.optString("pid").equalsIgnoreCase(state.localPlayerId)) {
													state.localCurrentRack = object2.optString("currentrack");
												}
												// When game_status is "f", the racks and totals are stored by
												// pid: "1" goes to player1 and every other pid to
												// player2.
												if (wdsr.optString("game_status").equalsIgnoreCase("f")) {
													if (object2.optString("pid").equalsIgnoreCase("1")) {
														state.player1CurrentRack = object2.optString("currentrack");
														state.player1Tiles = object2.optString("current_score");
													} else {
														state.player2CurrentRack = object2.optString("currentrack");
														state.player2Tiles = object2.optString("current_score");
													}
												}
											}
										}
									}
									refreshBoard2();
									if (session.isNewUser()) {
										session.clearNewUser();
										logFirebaseEvent(AnalyticsSection.NEW_USER.name(), AnalyticsEvent.PLAY_FIRST_MOVE.name());
									}
									state.isMyTurn = false;
									state.currentTurnNumber = wdsr.optString("current_turn");
									// Only the cached settings object is incremented here, not the
									// local state reference.
									appStorage.getGameState().moveTileCount = appStorage.getGameState().moveTileCount + 1;

									JSONObject boardObject = wdsr.optJSONObject("boarddata");
									if (boardObject != null) {
										state.moveTiles = boardObject.optJSONArray("movetiles");
									}
									state.currentTurnNumber = wdsr.optString("current_turn");
									state.gameStatus = wdsr.optString("game_status");
									restoreBoardState();
									onBoardSetup();

									int currentTurn = Integer.parseInt(state.currentTurnNumber);
									// A turn number outside 1..4 leaves currentTurnId unchanged.
									switch (currentTurn) {
										case 1:
											state.currentTurnId = state.player1Id;
											break;
										case 2:
											state.currentTurnId = state.player2Id;
											break;
										case 3:
											state.currentTurnId = state.player3Id;
											break;
										case 4:
											state.currentTurnId = state.player4Id;
											break;
									}
									JSONArray wordsPlayed, currentMove;
									String lastMove = null;
									int len = 0;
									wordsPlayed = boardObject != null ? boardObject.optJSONArray("wordsplayed") : null;

									// The last entry of wordsplayed is taken as the current move.
									if (wordsPlayed != null && wordsPlayed.length() > 0)
										currentMove = wordsPlayed.optJSONArray(wordsPlayed.length() - 1);
									else
										currentMove = null;
									String score = "0";
									if (currentMove != null && currentMove.length() > 0) {
										// Each entry is a comma-separated string whose third field
										// is summed as the score; ["a,CAT,5","b,AT,2"] gives 7.
										for (int i = 0; i < currentMove.length(); i++) {
											String str = currentMove.optString(i);
											if (str != null) {
												String[] tileList = str.split(",");
												score = Integer.toString(Integer.parseInt(score) + Integer.parseInt(tileList[2]));
											}
										}
										if (score != null) {
											try {
												state.turnScore = score;
												state.lastWordScore = "r";
												Game gamePlayHandler = listManager.lastGame;
												String total;

												// The score is added to the total of the player
												// mapped to this user (a finished game's totals are
												// the server's already), and setScore takes index
												// pid-1.
												int playerId = Integer.parseInt(gamePlayHandler.getPidForUid(gamePlayHandler.getMyGuid()));
												switch (playerId) {
													case 1:
														total = state.player1Tiles = Integer.toString((state.gameStatus.equalsIgnoreCase("f") ? 0 : Integer.parseInt(score)) + Integer.parseInt(state.player1Tiles));
														listManager.lastGame.setScore(0, total);
														state.lastWordOwner = state.player1Id;
														break;
													case 2:
														total = state.player2Tiles = Integer.toString((state.gameStatus.equalsIgnoreCase("f") ? 0 : Integer.parseInt(score)) + Integer.parseInt(state.player2Tiles));
														listManager.lastGame.setScore(1, total);
														state.lastWordOwner = state.player2Id;

														break;
													case 3:
														total = state.player3Tiles = Integer.toString(Integer.parseInt(score) + Integer.parseInt(state.player3Tiles));
														listManager.lastGame.setScore(2, total);
														state.lastWordOwner = state.player3Id;

														break;
													case 4:
														total = state.player4Tiles = Integer.toString(Integer.parseInt(score) + Integer.parseInt(state.player4Tiles));
														listManager.lastGame.setScore(3, total);
														state.lastWordOwner = state.player4Id;

														break;
												}
											} catch (Exception e) {
												MainActivity.logError(e);
											}
										}

										len = currentMove.length();
										if (len > 0) {
											// The second field of the first entry is shown as the
											// word played, "CAT" in the example above.
											lastMove = currentMove.optString(0);
											if (lastMove != null) {
												String[] tileList = lastMove.split(",");
												lastMove = tileList[1];
											}
										}
										if (lastMove != null) {
											state.lastWordText = lastMove;
											// The bag count drops by hitCount and is clamped at
											// zero, so 5 - 7 gives 0.
											int tilesLeft = Integer.parseInt(state.tilesInBag) - hitCount;
											if (tilesLeft <= 0) {
												tilesLeft = 0;
											}
											state.tilesInBag = Integer.toString(tilesLeft);
											appStorage.getLastMoves().put(state.gameId, new ItemConfig(getString(R.string.You), true, lastMove + " (" + score + ")", false, state.tilesInBag, listManager.lastGame.formatScores(), appStorage.getAccount().lastGame));
										}
									}
									JSONArray winnerArray = wdsr.optJSONArray("winner");
									if (winnerArray != null) {
										// The last element of the winner array is used.
										state.winnerId = winnerArray.optString(winnerArray.length() - 1);
									}
									state.gameOverReason = wdsr.optString("gameover_reason");
									animateAddLetters(oldRack.toUpperCase(), state.localCurrentRack.toUpperCase(), moveString);
									updateTurnInfo();
									listManager.lastGame.myTurn = false;

									// The bingo dialog appears only for "R" games with at least
									// seven hits and the alert enabled.
									if (hitCount >= 7 && state.gameType.equalsIgnoreCase("R")) {
										if (session.isBingoAlertEnabled()) {
											session.playSound(GameSettings.soundBingo);
											showBingoDialog(state.lastWordText, state.turnScore);
										}
									} else {
										session.playSound(GameSettings.soundWordSuccess);
									}
									updateButtonVisibility();
									onBoardSetup();
									loadWordMeanings(lastMove);
									scrollBoardDelayed();
									checkPaceMessage();
									finishGameTurn();
								}
							}
						} else {
								session.playSound(GameSettings.soundError);
								showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));

						}
					}
				}
			}
		});
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector3;
	}
	
	public void showSaveOrDeleteMode() {
		GameState state = appStorage.getGameState();
		// A null state leaves the menu unchanged; without a blank tile the menu opens in delete
		// mode, otherwise in save mode.
		if (state != null) {
			if (!state.hasBlankTile)
				this.handleMenuMode(GameSettings.SaveMode.MODE_DELETE);
			else
				this.handleMenuMode(GameSettings.SaveMode.MODE_SAVE);
		}
	}

	/**
	 * Each call builds new rects from the unscaled cells, so scaling does not compound: cell
	 * (10,10,40,40) at factor 2 gives (20,20,80,80).
	 */
	public void scaleTileRects(final int scaleFactor) {
		TileLayout resources = appStorage.getTileLayout();
		for (int i = 0; i < 15; i++)
		{
			for (int j = 0; j < 15; j++)
			{
				resources.cellRects[i][j] = new Rect(
					resources.cells[i][j].left * scaleFactor,
					resources.cells[i][j].top * scaleFactor, 
					resources.cells[i][j].right * scaleFactor,
					resources.cells[i][j].bottom * scaleFactor);				}
		}
	}

	@Override
		public void cleanupBeforeExit() {
			animTimer = null;
			boardCanvasAlt = null;
			if(boardBitmap2 != null) {
			boardBitmap2.recycle();
				boardBitmap2 = null;
			}
			boardCanvas = null;
			if(boardBitmapAlt != null) {
				boardBitmapAlt.recycle();
				boardBitmapAlt = null;
			}
			
			clearBoardViews();
			clearRackViews();
			if(centerTileBitmap != null) {
				centerTileBitmap.recycle();
				centerTileBitmap = null;
			}
			if(centerBitmap != null) {
					centerBitmap.recycle();
					centerBitmap = null;
			}
			
			if(doubleLetterBitmap != null) {
				doubleLetterBitmap.recycle();
				doubleLetterBitmap = null;
			}
			if(boardBitmap != null) {
				boardBitmap.recycle();
				boardBitmap = null;
			}
			
			if(doubleWordBitmap != null) {
				doubleWordBitmap.recycle();
				doubleWordBitmap = null;
			}
			if(letterRBitmap != null) {
				letterRBitmap.recycle();
				letterRBitmap = null;
			}

			clearAdTab();
			
			boardPaint = null;
		
			fadeAnimations = null;
			tileAnimations = null;

			
			// The cached and pending records are dropped only for the robot sync states.
			if(appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN || appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
				appStorage.setCachedRecord(null);
				appStorage.setPendingRecord(null);
			}
			gestureDetector3 = null;
			touchListener = null;
			
		
			lineLayout7 = null;
			appStorage.setSyncTarget(GameSettings.SyncTarget.STC_NULL);
			
			if (adTabLayout != null) {
			    adTabLayout.removeAllViews();
			}
			
			hideHelpOverlay(false);
			

			// The board is refreshed before the rack list is cleared and nulled.
			if (rackTiles != null) {
				refreshBoard2();
				rackTiles.clear();
				rackTiles = null;
			}

			
			releaseViews();
		
			pendingPurchase = null;
		
			confirmBuilder = null;
			drawFilter = null;
			if(helpBitmap != null) {
				helpBitmap.recycle();
				helpBitmap = null;
			}

			menuItems = null;
			menuBuilder = null;
			menuDialog = null;
		
		
			appStorage.setSyncTarget(GameSettings.SyncTarget.STC_NULL);
			
			// These are static flags, so they are restored to true for the next screen.
			GameSettings.animationsEnabled = true;
			GameSettings.soundsEnabled  = true;
			
			// The games list is reloaded once and then detached.
			if(appStorage.getGamesListScreen()!= null) {
				appStorage.getGamesListScreen().reloadGames();
				appStorage.setGamesListScreen(null);
			}
			
			if(tileBank != null) {
				tileBank = null;
			}
			
			
			scrollLayoutObserver = null;
			boardLayoutObserver = null;
			rackLayoutObserver = null;
			headerLayoutObserver = null;
			actionLayoutObserver= null;
		}
	
	public float getScaleFactor() {
		return dragX;
	}

	public void refreshTiles() {

			for(int i = 0; i < 15; i++) {
				for(int j = 0; j < 15; j++) {
					TileView tile = appStorage.getTileLayout().tiles[i][j];
					if (tile != null) {
						tile.animateIntoPlace();
					}
				}
			}

		
		if(rackTiles != null) {
			for(int i=0; i<rackTiles.size(); i++) {
				// Rack tiles without a bitmap are released instead of redrawn.
				if(rackTiles.get(i).bitmap == null) {
					rackTiles.get(i).release();
				}
				else {
					rackTiles.get(i).redraw();
				}
			}
		}
	}
	
	@Override
	public void onPlayerReady() {
		passCounter = 0;
		isSlideEnabled = true;
        // Settings and session are cleared before initBoard, so the new board starts empty.
        appStorage.setGameState(null);
		appStorage.getAccount().lastGame = null;
		appStorage.setGameState(null);

		clearBoardViews();
		refreshBoard2();


		initBoard();

		// View changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overlayImage.setImageResource(R.xml.select_play_btn_green);
				leftLabel.setTextColor(Color.parseColor("#25ae5f"));
			}
		});

		// Zoom level 2 also triggers the delayed board scroll.
		if(getZoomLevel()==2) {
			scrollBoardDelayed();
		}
	}
  
  public void handlePassResponse(final JSONObject paramJSONObject)
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        GameState localGameState = GameBoardActivity.this.appStorage.getGameState();
        if (paramJSONObject != null)
        {
          // org.json optString gives "" for a missing key, so a response without "check" is
          // handled as success.
          if (paramJSONObject.optString("check").equalsIgnoreCase("FAILURE"))
          {
            // "Invalid user" is shown under the message title and does not raise the error-count
            // event. All other failures do both.
            if (paramJSONObject.optString("msg").equalsIgnoreCase("Invalid user"))
            {
              GameBoardActivity.this.showErrorDialog(R.string.d_message, paramJSONObject.optString("msg"));
            }
            else
            {
              GameBoardActivity.this.session.playSound(GameSettings.soundInvalidWord);
              GameBoardActivity.this.showErrorDialog(R.string.d_oops, paramJSONObject.optString("msg"));
            }
          }
          else
          {
            // Local turn flags, pass count and the "You ... (0)" last-move entry are updated
            // before "data" is read. They change even when "wdsr" is absent, but then no view is
            // refreshed.
            Game localTurnInfo = GameBoardActivity.this.appStorage.getAccount().lastGame;
            localTurnInfo.myTurn = false;
            localGameState.isMyTurn = false;
            GameBoardActivity.this.appStorage.getGameState().passCount++;
            localGameState.lastWordScore = "p";
            GameBoardActivity.this.appStorage.getLastMoves().put(localGameState.gameId, new ItemConfig(GameBoardActivity.this.getString(R.string.You), false, GameBoardActivity.this.getString(R.string.TURN_PASSED) + " (0)", false, null, null, GameBoardActivity.this.appStorage.getAccount().lastGame));
            JSONObject localData = paramJSONObject.optJSONObject("data");
            JSONObject localWdsr;
            if (localData != null) {
              localWdsr = localData.optJSONObject("wdsr");
            } else {
              localWdsr = null;
            }
            if (localWdsr != null)
            {
              String str = localWdsr.optString("current_turn");
              // An empty current_turn leaves currentTurn and currentPlayer as they were. A
              // non-empty value must be numeric. Values outside 1..4 update currentTurn but not
              // currentPlayer.
              if (str.length() > 0)
              {
                localGameState.currentTurnNumber = str;
                // turn numbers 1..4 select the matching player slot
                switch (Integer.parseInt(str))
                {
                case 1: 
                  localGameState.currentTurnId = localGameState.player1Id;
                  break;
                case 2: 
                  localGameState.currentTurnId = localGameState.player2Id;
                  break;
                case 3: 
                  localGameState.currentTurnId = localGameState.player3Id;
                  break;
                case 4: 
                  localGameState.currentTurnId = localGameState.player4Id;
                  break;
                }
              }
              localGameState.turnScore = "0";
              // The local player's number must parse as an integer. Only 1..4 set lastMovePlayer.
              int i = GameBoardActivity.this.appStorage.getAccount().lastGame.getPlayerNumber();
              switch (i)
              {
              case 1: 
                localGameState.lastWordOwner = localGameState.player1Id;
                break;
              case 2: 
                localGameState.lastWordOwner = localGameState.player2Id;
                break;
              case 3: 
                localGameState.lastWordOwner = localGameState.player3Id;
                break;
              case 4: 
                localGameState.lastWordOwner = localGameState.player4Id;
                break;
              }
              localGameState.gameStatus = localWdsr.optString("game_status");
              JSONArray localWinners = localWdsr.optJSONArray("winner");
              if (localWinners != null) {
                // The last entry of "winner" is taken. For an empty array optString(-1) yields "".
                localGameState.winnerId = localWinners.optString(localWinners.length() - 1);
              }
              localGameState.gameOverReason = localWdsr.optString("gameover_reason");
              JSONArray localPlayers = localWdsr.optJSONArray("players");
              if (localPlayers != null) {
                for (int j = 0; j < localPlayers.length(); j++)
                {
                  JSONObject localPlayer = localPlayers.optJSONObject(j);
                  if (localPlayer != null)
                  {
                    if (localPlayer.optString("pid").equalsIgnoreCase(localGameState.localPlayerId)) {
                      localGameState.localCurrentRack = localPlayer.optString("currentrack");
                    }
                    // Both racks and totals are copied only when the game status is "f", in any case. pid "1"
                    // fills player1Rack and every other pid fills player2Rack.
                    if (localGameState.gameStatus.equalsIgnoreCase("f")) {
                      if (localPlayer.optString("pid").equalsIgnoreCase("1")) {
                        localGameState.player1CurrentRack = localPlayer.optString("currentrack");
                        localGameState.player1Tiles = localPlayer.optString("current_score");
                      } else {
                        localGameState.player2CurrentRack = localPlayer.optString("currentrack");
                        localGameState.player2Tiles = localPlayer.optString("current_score");
                      }
                    }
                  }
                }
              }
              // The state is stored before the refresh calls so that they read the updated values.
              GameBoardActivity.this.appStorage.setGameState(localGameState);
              GameBoardActivity.this.updateTurnInfo();
              GameBoardActivity.this.updateButtonVisibility();
              GameBoardActivity.this.refreshBoard2();
              GameBoardActivity.this.buildPlayerInfoText();
              GameBoardActivity.this.updatePlayButtons();
              // a pass can end the game: the winner's seat becomes the player's id, as after a move
              GameBoardActivity.this.finishGameTurn();
            }
          }
        }
        else
        {
          GameBoardActivity.this.session.playSound(GameSettings.soundError);
          GameBoardActivity localActivity = GameBoardActivity.this;
          localActivity.showErrorDialog(R.string.d_oops, localActivity.getResources().getString(R.string.network_err_msg));
        }
      }
    });
  }
  
  public float getBoardFractionY()
  {
    return this.boardFractionY;
  }
  
  /**
   * Pans the board only at zoom level 2 and returns whether it moved. The new position is kept as
   * a fraction of the layout size. With width 1000, getScaleFactor() 0.5, dx 100, boardScale 1 and
   * zoom 2, this gives (500 + 100*1*2)/1000 = 0.7.
   */
  public boolean panBoard(int paramInt1, int paramInt2)
  {
    boolean bool = false;
    if (getZoomLevel() == 2)
    {
      float f1 = (getScaleFactor() * this.boardLayout.getWidth() + paramInt1 * boardScale * getZoomLevel()) / this.boardLayout.getWidth();
      float f2 = (getBoardFractionY() * this.boardLayout.getHeight() + paramInt2 * boardScaleY * getZoomLevel()) / this.boardLayout.getHeight();
      // A step is taken only if both fractions stay within 0..boardScale and 0..boardScaleY.
      // Otherwise nothing moves and stored offsets keep their old values.
      if ((f1 >= 0.0F) && (f2 >= 0.0F) && (f1 <= boardScale) && (f2 <= boardScaleY)) {
        bool = true;
      }
      if (bool)
      {
        this.boardImage2.scrollBy(paramInt1, paramInt2);
        // scrollBy shifts the image content by (dx, dy), so the overlaid tile views are offset by
        // the negated amounts to stay over the same squares.
        moveBoardElements(-paramInt1, -paramInt2);
        setDragX(f1);
        setDragY(f2);
        setCurrentIndex(getBoardOffsetX() + paramInt1);
        setCurrentTurn(getBoardOffsetY() + paramInt2);
      }
    }
    return bool;
  }
  
  @Override
  public void onSyncComplete()
  {
    this.session.playSound(GameSettings.soundButtonTouch);
    requestRematch();
  }
  
  /**
   * paramView must be a LinearLayout whose first child is a TextView. The previous selection is
   * reset to its unselected colours before the new one is highlighted.
   */
  public void selectTab(View paramView, int paramInt)
  {
    if (this.selectedView != null) {
      this.selectedView.setBackgroundColor(Color.parseColor("#60FFFFFF"));
    }
    if (this.selectedLabel != null) {
      this.selectedLabel.setTextColor(Color.parseColor("#000000"));
    }
    this.selectedView = paramView;
    this.selectedLabel = ((TextView)((LinearLayout)paramView).getChildAt(0));
    paramView.setBackgroundColor(Color.parseColor("#AC3B42"));
    this.selectedLabel.setTextColor(Color.parseColor("#FFFFFF"));
    redrawUnlockedTiles();
    this.selectedTabIndex = paramInt;
    drawPlayedWord(paramInt);
    // Scrolling is re-enabled only while the board is not scroll-locked and boardMode is 1.
    if ((!this.boardScrollLocked) && (this.boardMode == 1)) {
      this.boardScrollView.setScrollingEnabled(true);
    }
  }
  
  public View.OnTouchListener getTouchListener()
  {
    return this.touchListener;
  }
  
  /**
   * Moves every placed board tile and every rack tile by the same amount. Empty board cells are
   * skipped, and a null rackTiles moves only the board.
   */
  public void moveBoardElements(int paramInt1, int paramInt2)
  {
    for (int i = 0; i < 15; i++) {
      for (int j = 0; j < 15; j++)
      {
        TileView localTileView = this.appStorage.getTileLayout().tiles[i][j];
        if (localTileView != null) {
          localTileView.offsetBy(paramInt1, paramInt2);
        }
      }
    }
    if (this.rackTiles != null) {
      for (int k = 0; k < this.rackTiles.size(); k++) {
        this.rackTiles.get(k).offsetBy(paramInt1, paramInt2);
      }
    }
  }
  
  public int getBoardOffsetX()
  {
    return this.boardOffsetX;
  }
  
  public void loadMoves(Vector<String> paramVector)
  {
    for (int i = 0; (paramVector != null) && (i < paramVector.size()); i++)
    {
      // Each entry is "letter,row,col". Entries with fewer than three fields are skipped. Row and
      // column must be numeric and index into the 15x15 cell grid.
      String[] localObject1 = paramVector.elementAt(i).split(",");
      if (localObject1.length >= 3)
      {
        int m = Integer.valueOf(localObject1[1]).intValue();
        int n = Integer.valueOf(localObject1[2]).intValue();
        BoardCell localObject2 = this.appStorage.getTileLayout().cells[m][n];
        localObject2.setTile(new Tile(localObject1[0].charAt(0), m, n, true, true));
        this.appStorage.getTileLayout().cells[m][n] = localObject2;
      }
    }
    String str = this.appStorage.getGameState().lastMoveTiles;
    if (str != null)
    {
      // the last move is stored as "row,col,row,col,..."
      String[] arrayOfString = str.split(",");
      int k = 0;
      // lastMoveTiles holds row,col pairs. "7,7,7,8" marks (7,7) and (7,8). With an odd count the
      // trailing value is ignored. Only tiles whose horizontal flag is set get found = true.
      for (int i = 0; i < arrayOfString.length / 2; i++)
      {
        int j = k + 1;
        int row = Integer.parseInt(arrayOfString[k]);
        k = j + 1;
        int col = Integer.parseInt(arrayOfString[j]);
        Tile localTile = this.appStorage.getTileLayout().cells[row][col].getTile();
        if ((localTile != null) && (localTile.locked))
        {
          localTile.found = true;
          this.appStorage.getTileLayout().cells[row][col].setTile(localTile);
        }
      }
    }
    // Redrawing comes after both passes so the found flags set above are drawn.
    redrawPlacedTiles();
    this.boardImage2.setFocusable(true);
    this.boardImage2.setFocusableInTouchMode(true);
  }
  
  /**
   * Runs on a new background thread, so startNewGame does not block the UI. The loading dialog is
   * dismissed even when there is no game state.
   */
  public void requestRematch()
  {
    new Thread()
    {
      @Override
      public void run()
      {
        GameBoardActivity.this.showLoadingDialog();
        GameState localGameState = GameBoardActivity.this.appStorage.getGameState();
        if (localGameState != null) {
          // The rematch goes to the opponent with the current game's dictionary.
          GameBoardActivity.this.startNewGame(localGameState.playersById.get(localGameState.opponentPlayerId).getGuid(), false, "RMTCH", localGameState.dictionary, null);
        }
        GameBoardActivity.this.dismissLoadingDialogOnUi();
      }
    }.start();
  }
  
  public int getBoardOffsetY()
  {
    return this.boardOffsetY;
  }
  
  /**
   * 0 shows the last-move text. Any other value hides it and shows "move score" followed by the
   * value. 0 and 8 are View.VISIBLE and View.GONE.
   */
  public void showMoveScore(final int paramInt)
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        if (paramInt == 0)
        {
          GameBoardActivity.this.infoBar.setVisibility(0);
          GameBoardActivity.this.lastMoveText.setVisibility(0);
          GameBoardActivity.this.hiddenTitleView.setVisibility(8);
        }
        else
        {
          GameBoardActivity.this.lastMoveText.setVisibility(8);
          GameBoardActivity.this.hiddenTitleView.setVisibility(0);
          GameBoardActivity.this.hiddenTitleView.setText(GameBoardActivity.this.getString(R.string.move_score) + Integer.toString(paramInt));
        }
        GameMode localGameMode = GameBoardActivity.this.gameType;
        // Checked last so that solitaire games always hide the last-move text, whatever the score.
        if ((localGameMode != null) && (localGameMode.getMode() != null) && (GameBoardActivity.this.gameType.getMode().equals("SOLITAIRE"))) {
          GameBoardActivity.this.lastMoveText.setVisibility(8);
        }
      }
    });
  }
  
  public void showResignDialog()
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          GameBoardActivity.this.resignDialog = new AlertDialog.Builder(GameBoardActivity.this);
          GameBoardActivity.this.resignDialog.setMessage(R.string.resignmsg).setCancelable(true).setPositiveButton(GameBoardActivity.this.getString(R.string.RESIGN), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              // A game whose status is "F", in any case, cannot be resigned. The error dialog is
              // shown instead of sending the request.
              if (GameBoardActivity.this.appStorage.getGameState().gameStatus.equalsIgnoreCase("F"))
              {
                GameBoardActivity.this.session.playSound(GameSettings.soundInvalidWord);
                GameBoardActivity.this.showErrorDialog(R.string.d_oops, GameBoardActivity.this.getString(R.string.game_not_in_progress) + ".");
              }
              else
              {
                GameBoardActivity.this.sendResignRequest();
              }
              // Both buttons clear resignDialog so a later call builds a fresh dialog.
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          }).setNegativeButton(GameBoardActivity.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          });
          GameBoardActivity.this.resignDialog.create().show();
          return;
        }
        catch (Exception localException) {}
      }
    });
  }
  
  /**
   * Marks the current game as finished ("F") and no longer the local player's turn. It then copies
   * scores and racks from data.wdsr.players and refreshes buttons and turn info. Exceptions are
   * logged.
   */
  public void onGameFinished(final JSONObject paramJSONObject, final boolean paramBoolean)
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        GameState localGameState = GameBoardActivity.this.appStorage.getGameState();
        try
        {
          localGameState.isMyTurn = false;
          localGameState.gameStatus = "F";
          if (paramBoolean) {
            localGameState.lastMove = GameBoardActivity.this.getString(R.string.you_lose);
          } else {
            localGameState.lastMove = GameBoardActivity.this.getString(R.string.you_win);
          }
          JSONObject localObject = paramJSONObject.optJSONObject("data");
          JSONArray localJSONArray = null;
          JSONObject localWdsr;
          if (localObject != null) {
            localWdsr = localObject.optJSONObject("wdsr");
          } else {
            localWdsr = null;
          }
          if (localWdsr != null) {
            localJSONArray = localWdsr.optJSONArray("players");
          }
          String str1 = "";
          String str2 = "";
          // Only the first two player entries are read. Index 0 fills player1 fields and index 1
          // fills player2 fields. With no player array, both rack strings stay "".
          if ((localJSONArray != null) && (localJSONArray.length() > 0)) {
            for (int i = 0; i < localJSONArray.length(); i++)
            {
              JSONObject localPlayer = localJSONArray.optJSONObject(i);
              if (localPlayer != null) {
                if (i == 0)
                {
                  localGameState.player1Tiles = localPlayer.optString("current_score");
                  str1 = localPlayer.optString("currentrack");
                }
                else if (i == 1)
                {
                  localGameState.player2Tiles = localPlayer.optString("current_score");
                  str2 = localPlayer.optString("currentrack");
                }
              }
            }
          }
          GameBoardActivity.this.setPlayerNames(str1, str2);
          GameBoardActivity.this.appStorage.setGameState(localGameState);
          GameBoardActivity.this.updateButtonVisibility();
          GameBoardActivity.this.updateTurnInfo();
        }
        catch (Exception localException)
        {
          MainActivity.logError(localException);
        }
      }
    });
  }
  
  /**
   * The interstitial manager decides whether an ad shows; with ads off it goes back at once.
   */
  public void returnToPreviousScreen()
  {
      if (this.interstitialManager != null) {
        this.interstitialManager = InterstitialManager.getInstance(this);
      }
      if (this.interstitialManager != null) {
        this.interstitialManager.showInterstitial("goPreviousScreen");
      }
  }
  
  @Override
  public void registerGameCallbacks()
  {
    try
    {
      this.appStorage.setAnalyticsTracker(new LiveListener()
      {
        @Override
        public void onMessage(String paramAnonymousString)
        {
          if (GameBoardActivity.this.appStorage.getGameHost() != null) {
            GameBoardActivity.this.appStorage.getGameHost().updateFromMessage(paramAnonymousString);
          }
          GameBoardActivity.this.setStatsLoaded(true);
        }
        
        @Override
        public void onBoard(JSONArray paramAnonymousJSONArray)
        {
          if (GameBoardActivity.this.appStorage.getGameHost() != null) {
            GameBoardActivity.this.appStorage.getGameHost().updateBoard(paramAnonymousJSONArray);
          }
          GameBoardActivity.this.setStatsLoaded(true);
        }
        
        @Override
        public void onClose()
        {
          // The list manager is created only if missing, then restarted before the live game is
          // reloaded.
          if (GameBoardActivity.this.appStorage.getAccount() == null) {
            GameBoardActivity.this.appStorage.setAccount(new GameListManager(GameBoardActivity.this));
          }
          GameBoardActivity.this.appStorage.getAccount().addCurrentGame();
          GameBoardActivity.this.loadLiveGame(false);
        }
        
        @Override
        public void onRetry()
        {
          // Triggers the countdown's finish immediately instead of waiting for the timer.
          if ((GameBoardActivity.this.liveGame != null) && (GameBoardActivity.this.liveGame.countDownTimer != null)) {
            GameBoardActivity.this.liveGame.countDownTimer.onFinish();
          }
        }
        
        @Override
        public void onStop()
        {
          if (GameBoardActivity.this.appStorage.getAccount() != null) {
            GameBoardActivity.this.appStorage.getAccount().removeGame();
          }
          GameBoardActivity.this.setStatsLoaded(false);
          // -1 is Activity.RESULT_OK. The "socketCon" extra is set to true whenever the live
          // connection stops.
          GameBoardActivity.this.setResult(-1, new Intent().putExtra("socketCon", true));
        }
        
        @Override
        public void onResult(String paramAnonymousString1, String paramAnonymousString2, boolean paramAnonymousBoolean)
        {
          GameBoardActivity.this.showUpdateNotice(paramAnonymousString1, paramAnonymousString2);
        }
        
        @Override
        public void onCancel() {}
        
        @Override
        public void onReady() {}
        
        @Override
        public void onFinish()
        {
          GameBoardActivity.this.loadLiveGame(true);
        }
        
        @Override
        public void onNavigate(boolean paramAnonymousBoolean, Class<?> paramAnonymousClass)
        {
          // true reloads the live game. false refreshes the board before the game state.
          if (paramAnonymousBoolean)
          {
            GameBoardActivity.this.loadLiveGame(false);
            return;
          }
          GameBoardActivity.this.refreshBoardAfterMove();
          GameBoardActivity.this.refreshGameState(true);
        }
      });
      return;
    }
    catch (Exception localException)
    {
      MainActivity.logError(localException);
    }
  }
  
  public void drawBoardTiles(final String paramString)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        String str1 = paramString;
        // A null rack returns without clearing the existing rack views.
        if (str1 != null)
        {
          GameBoardActivity.this.clearRackViews();
          String str = GameBoardActivity.this.sortLetters(str1);
          GameBoardActivity.this.saveSession();
          if (GameBoardActivity.this.gameRules == null) {
            GameBoardActivity.this.gameRules = RackStore.getInstance(GameBoardActivity.this);
          }
          // keep the stored tile order when it holds the same letters
          if ((GameBoardActivity.this.gameRules.getRackTiles() != null) && (str.equalsIgnoreCase(GameBoardActivity.this.sortLetters(GameBoardActivity.this.gameRules.getRackTiles())))) {
            str = GameBoardActivity.this.gameRules.getRackTiles();
          }
          GameBoardActivity.this.gameRules.setCachedGameId(str);
          // At most 8 tiles are drawn, since fadeAnimations has 8 slots and each drawn tile uses
          // rackTileViews[i].
          for (int i = 0; (str != null) && (i < str.length()) && (i < 8); i++)
          {
            TileView localTileView = new TileView(GameBoardActivity.this, str.charAt(i), i, 15, false, false);
            GameBoardActivity.this.rackLayout.addView(localTileView);
            GameBoardActivity.this.appStorage.getTileLayout().rackTiles[i] = localTileView;
            GameBoardActivity.this.fadeAnimations[i] = new AlphaAnimation(0.0F, 1.0F);
            GameBoardActivity.this.fadeAnimations[i].setDuration(10L);
            localTileView.startAnimation(GameBoardActivity.this.fadeAnimations[i]);
          }
        }
      }
    });
  }
  
  /**
   * Unlike showResignDialog, the positive button does not check for a finished game. It posts the
   * resign, records RESIGN as the game-over reason in player2Extra, and opens the game dialog.
   */
  public void confirmResign()
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          GameBoardActivity.this.resignDialog = new AlertDialog.Builder(GameBoardActivity.this);
          GameBoardActivity.this.resignDialog.setMessage(R.string.resignmsg).setCancelable(true).setPositiveButton(GameBoardActivity.this.getString(R.string.RESIGN), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              GameBoardActivity.this.resignGame();
              GameBoardActivity.this.appStorage.getGameState().player2Extra = GameSettings.GameOverReason.RESIGN.getLabel();
              GameBoardActivity.this.showGameDialog();
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          }).setNegativeButton(GameBoardActivity.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              paramAnonymous2DialogInterface.cancel();
              GameBoardActivity.this.resignDialog = null;
            }
          });
          GameBoardActivity.this.resignDialog.create().show();
          return;
        }
        catch (Exception localException) {}
      }
    });
  }
  
  public void refreshBoard2()
  {
    try
    {
      clearTileViews();
      return;
    }
    catch (Exception localException) {}
  }
  
  /**
   * The overlay is created once and reused on later calls.
   */
  public void showTutorial()
  {
    if (this.helpOverlay == null) {
      this.helpOverlay = new PossibleMoveScorer(this);
    }
    this.helpOverlay.refreshAll();
  }
  
  /**
   * Switches the screen to archive view and shows the first archived entry. Exceptions are logged.
   */
  public void showArchivedGame()
  {
    runOnUiThread(new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          GameBoardActivity.this.archivePanel.setVisibility(8);
          GameBoardActivity.this.archiveBackButton.setVisibility(0);
          GameBoardActivity.this.archiveBarLayout.setVisibility(0);
          GameBoardActivity.this.optionsMenuLayout.setVisibility(8);
          GameBoardActivity.this.archiveBarLayout.setVisibility(8);
          GameBoardActivity.this.archiveBackGameButton.setVisibility(0);
          GameBoardActivity.this.refreshGameButton.setVisibility(8);
          GameBoardActivity.this.archiveForwardButton.setVisibility(0);
          GameBoardActivity.this.actionLayout.setVisibility(8);
          GameBoardActivity.this.analyzeButton2.setVisibility(8);
          GameBoardActivity.this.archiveNextButton.setVisibility(8);
          GameBoardActivity.this.archiveBackButton.setBackgroundResource(R.drawable.archive_prev_hover);
          // The view starts at index 0, so "back" is shown as unavailable. "Forward" is enabled
          // only when more than one entry exists.
          GameBoardActivity.this.canGoBack = false;
          if ((GameBoardActivity.this.appStorage.getGameData() != null) && (GameBoardActivity.this.appStorage.getGameData().count > 1))
          {
            GameBoardActivity.this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next);
            GameBoardActivity.this.animationsEnabled = true;
          }
          else
          {
            GameBoardActivity.this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next_hover);
            GameBoardActivity.this.animationsEnabled = false;
          }
          GameBoardActivity.this.archiveIndex = 0;
          GameData localGameData = GameBoardActivity.this.appStorage.getGameData();
          // With no archived entries, the player's current rack is shown instead.
          if (localGameData.count > 0)
          {
            GameBoardActivity.this.drawBoardTiles(localGameData.messages.get(GameBoardActivity.this.archiveIndex));
            GameBoardActivity.this.redrawWordTiles(GameBoardActivity.this.archiveIndex);
          }
          else
          {
            GameBoardActivity.this.drawBoardTiles(GameBoardActivity.this.appStorage.getGameState().localCurrentRack);
          }
          GameBoardActivity.this.updateMoveInfo(localGameData, GameBoardActivity.this.archiveIndex, 0);
          GameBoardActivity.this.showRackView();
        }
        catch (Exception localException)
        {
          MainActivity.logError(localException);
        }
      }
    });
  }

	public void addScoreTile(boolean horiz, int x, int y, int aplha) {
		ScoreTile tile = null;

		// Find an inactive tile from the existing pool
		for(int i=0; i < this.rackTiles.size(); i++) {
			if(!this.rackTiles.get(i).attached) {
				tile = this.rackTiles.get(i);
				break;
			}
		}

		// Show the score only if a free tile was found
		if(tile != null) {
			tile.setScore(aplha);
			tile.setPosition(x, y);
			this.boardLayout.addView(tile);
			// Marking the tile active keeps later calls from taking the same view while it is on
			// the board.
			tile.attached = true;
		}
		
	}
	
	/**
	 * Give the gesture detector the first look at touches while the board is not set up.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {		
		// Before the board is set up, the gesture detector sees touches first and consumes the
		// ones it handles. Otherwise touches go the normal route.
		if(!this.isBoardSetup) {
			if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
				return true;
			}	
			
		}
		return super.dispatchTouchEvent(event);
	}	
	
	/**
	 * Remove every placed board tile view and put the tile models back into their cells,
	 * recording a move for each tile that was not yet placed.
	 */
	public void clearBoardTiles() {	
		GameState gs = appStorage.getGameState();		
		for(int i=0;i<15;i++) {
			for(int j=0; j<15; j++) {				
				TileView tileView = appStorage.getTileLayout().tiles[i][j];
				Tile tile = appStorage.getTileLayout().cells[i][j].getTile();
				
				// Nulling the slot after removal keeps a later pass from removing or releasing the
				// same view twice.
				if(tileView != null) {
					this.boardLayout.removeView(tileView);
					tileView.releaseCache();
					appStorage.getTileLayout().tiles[i][j] = null;
				}
				
				if(tile != null) {
					// Tiles with horizontal already set only lose their found mark. The others are
					// set to horizontal and found, and each gets one move record.
					if(tile.locked) {
						if(tile.found) {
							tile.found = false;
						}
					} else {
						tile.locked = true;
						tile.found = true;
						//create move string to track tile last move.
						final StringBuffer moveBuffer = new StringBuffer();	
						// The record is "letter,row,col,99". A blank tile records its original
						// letter in lower case, so a blank played as E at 3,4 gives "e,3,4,99".
						moveBuffer.append((tile.isBlank ? Character.toLowerCase(tile.originalLetter) : tile.letter) + ",");
						moveBuffer.append(i + "," + j + "," + "99");
						gs.moveRecords.add(moveBuffer.toString());						
					}
					// Put the tile back into its cell and refresh that cell.
					appStorage.getTileLayout().cells[i][j].setTile(tile);
					redrawTile(i,j);
				}
			}
		}
	}	
	
	/**
	 * Parse the encoded board string and bonus legend into the bonus matrix.
	 * Falls back to the default layout when either is missing.
	 */
	public boolean loadBoardLayout(String boardString, String bonusLegend) {	
		// A missing or empty board string or legend replaces both with the built-in pair, so a
		// custom board is never read against the default legend or the reverse.
		if (boardString == null || bonusLegend == null || boardString.length() == 0
				|| bonusLegend.length() == 0) {
			boardString = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWLWWWLWWWLWRWWWWWWWWWWWWWRWLWWWLWWWLWWWLWWWBWWWLWLWWWBWWWWWPWWWWWWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";
			bonusLegend = "P,2W|L,2L|B,3L|R,3W|G,4W|W,";
		}

		// The board string must hold exactly one bonus character per cell, 15 x 15 = 225 after
		// trimming; any other length fails before the matrix is touched.
		int expectedLen = 15 * 15;
		String bonusSquare = boardString.trim();
		if(bonusSquare.length() != expectedLen) {
			return false;
		}
		
		char[] boardTokens = boardString.trim().toCharArray();
		String[] bonusInfo = splitTrimmed(bonusLegend,"|");
		String[] bonusIds = new String[bonusInfo.length];
		String[] bonusTiles = new String[bonusInfo.length];
		
		// Each legend entry is "id,code". An entry with no code after the id maps to "1W", and ids
		// keep the order of the legend.
		for(int i=0;i<bonusInfo.length;i++) {
			String[] code = splitTrimmed(bonusInfo[i],",");
			
			bonusIds[i] = code[0];
			if(code.length == 1) {
				bonusTiles[i] = "1W";
			} else {
				bonusTiles[i] = code[1];
			}
				
		}
		
		// A fresh matrix is made before parsing. If a later character fails, the method returns
		// false and the cells after it stay 0.
		this.letterGrid = new byte[15][15];
		for(int i=0;i<boardTokens.length;i++) {
			// Row-major order: index 17 gives col 17 % 15 = 2 and row (17 - 2) / 15 = 1.
			int col = (i % 15);
			int row = (i - col) / 15;
			letterGrid[row][col] = 0;
			
			// The lookup ignores case. A character with no legend id rejects the whole board.
			int idx = indexOfIgnoreCase(""+boardTokens[i], bonusIds);
			if(idx >= 0) {		
				byte bonus = parseBonusCode(bonusTiles[idx]);
				letterGrid[row][col] = bonus;
			} else {
				return false;
			}
			
		}
		
		return true;
	}
	
	
	/**
	 * Update the labels that describe current score and the most recent turn outcome.
	 */
	public void updateResultText() {
		GameState gs = appStorage.getGameState();	

		recentWord = "";
		mostWord = "";
		if(gs != null) {
			if(gs.gameStatus.equalsIgnoreCase("F")) {
				recentWord = recentWord + getString(R.string.game_over);
			}

			// A winner id of "-1" is a draw. A draw shows only the player's own score beside the
			// opponent name.
			if(gs.winnerId != null 
					&& gs.winnerId.length() > 0 ) {
				//check for winners.
				if(gameType.getMode().equals("SOLITAIRE")) {
					mostWord = mostWord + getString(R.string.you_won) +"("+ gs.player1Tiles +")";
				} else {
					if(gs.winnerId.equalsIgnoreCase("-1")) {
						mostWord = mostWord + getString(R.string.game_draw);
					} else if(gs.player1Id.equalsIgnoreCase(gs.winnerId)) {
						mostWord = mostWord + getString(R.string.you_won);
					}else {
						mostWord = mostWord + getString(R.string.you_lost);
					}
					
					if(gs.winnerId.equalsIgnoreCase("-1")) {					
						mostWord = mostWord + " ("+ gs.player1Tiles +") vs "  + gs.player2Name;
					} else {
						mostWord = mostWord + " ("+ gs.player1Tiles +") vs " + "("+ gs.player2Tiles + ") "  + gs.player2Name ;
					}
				}
				
			} else if (!gs.gameStatus.equalsIgnoreCase("F")) {
				if(gameType.getMode().equals("SOLITAIRE")) {
					recentWord = getString(R.string.your_score) +": "+ gs.player1Tiles;		
				} else {
					recentWord = getString(R.string.you) 
							+ " "+ gs.player1Tiles
							+ " / "+ gs.player2Name+" "+ gs.player2Tiles;
				}

				String movingActive = null;
				if(gs.isMyTurn) {
					movingActive = gs.currentTurnId + " " + getString(R.string.turn_now);
				} else {
					movingActive = gs.currentTurnId + "'s " + getString(R.string.turn_now);
				}

				// Last-turn codes: "p" passed, "s" swapped, "r" shows the word with its turn
				// score. lastWordText holds the swap count, with a plural "s" above 1.
				if(gs.lastWordScore.equalsIgnoreCase("p")) {
					mostWord = mostWord + " " + getString(R.string.TURN_PASSED);
				} else if (gs.lastWordScore.equalsIgnoreCase("s")) {

					mostWord = mostWord + " " + this.getString(R.string.TURN_SWAPED);

					if(gs.lastWordText != null) {
						mostWord = mostWord + " " + gs.lastWordText +" "
								+ getString(R.string.tile)
								+ (Integer.parseInt(gs.lastWordText) > 1 ? "s":"");
					}

				} else if(gs.lastWordScore.equalsIgnoreCase("r")) {
					mostWord = mostWord + gs.lastWordText + " (" + gs.turnScore + ")";
				}

				if(!mostWord.equalsIgnoreCase("")) {
					mostWord = mostWord + " - " + movingActive;
				} else {
					mostWord = mostWord + movingActive;
				}
			}

			this.scoreLabelView.setText(recentWord);
			if(mostWord.equalsIgnoreCase("")) {
				this.lastMoveText.setVisibility(View.GONE);
			} else {
				this.lastMoveText.setText(mostWord);
				this.lastMoveText.setVisibility(View.VISIBLE);
			}  
			
			// Solitaire never shows the second label, whatever text was built.
			if(gameType.getMode().equals("SOLITAIRE")) {
				this.lastMoveText.setVisibility(View.GONE);
			} 
		}
	}

	/**
	 * Toggle the board scroll view's scrolling state unless scrolling is locked.
	 * At zoom level 2 scrolling always stays off.
	 * 
	 * @param on
	 */
	public void setScrollEnabled(boolean on) {		
		// A lock overrides every request. At zoom level 2, scrolling is forced off even when
		// turning it on is asked for.
		if(!boardScrollLocked) {
			if(getZoomLevel() == 2) {
				on = false;
			}
			this.boardScrollView.setScrollingEnabled(on);
		}
	}	

	/**
	 * Sync score labels and status text with the current game state model.
	 */
	public void updateTurnInfo() {

		this.recentWord = "";
		this.mostWord = "";
		final GameState gs = appStorage.getGameState();	
		final Game currentGame = appStorage.getAccount().lastGame;
		String playerTwo = currentGame.getNextPlayer().getName();
		// Names longer than 12 characters are cut to 9 plus "...", so the label never exceeds 12
		// characters.
		if(playerTwo.length() > 12) {
			playerTwo = playerTwo.substring(0, 9) + "...";
		}

		if(gs != null) {
			if(gs.gameStatus.equalsIgnoreCase("F")) {
				this.recentWord = this.recentWord + getString(R.string.game_over);
				if(gs.lastMoveText != null) {
					this.mostWord = this.mostWord + gs.lastMoveText;
				}
			}

			if(gs.winnerId != null 
					&& gs.winnerId.length() > 0 ) {
				//check for winners.					
				if(gs.winnerId.equalsIgnoreCase("-1")) {
					this.mostWord = this.mostWord + getString(R.string.game_draw);
				} else if( Integer.toString(currentGame.getPlayerNumber())
						.equals(gs.winnerTurnId)) {
					this.mostWord = this.mostWord + getString(R.string.you_won);
				}else {
					this.mostWord = this.mostWord + getString(R.string.you_lost);
				}
				if(gs.winnerId.equalsIgnoreCase("-1")) {					
					this.mostWord = this.mostWord + " (" + gs.getPlayerTiles(currentGame.getCurrentPlayer().getUid()) +") vs "  + playerTwo;
				} else {
					this.mostWord = this.mostWord + " ("+ gs.getPlayerTiles(currentGame.getCurrentPlayer().getUid()) +") vs "
							+ "("+ gs.getPlayerTiles(currentGame.getNextPlayer().getUid()) + ") " + playerTwo ;
				}
			} else if(!gs.gameStatus.equalsIgnoreCase("F")) {
				this.recentWord = getString(R.string.You)
						+ " "+ gs.getPlayerTiles(currentGame.getCurrentPlayer().getUid())
						+ " / " + playerTwo + " " 
						+ gs.getPlayerTiles(currentGame.getNextPlayer().getUid());

				String movingActive = "";
				if(gs.isMyTurn) {					
					movingActive = movingActive +getString(R.string.NOTIFICATION_TEXT);
				} else {
					movingActive = movingActive +getString(R.string.their_turn_now);	
				}

				if(gs.lastWordScore.equalsIgnoreCase("p")) {
					this.mostWord = this.mostWord + getString(R.string.TURN_PASSED);
				} else if(gs.lastWordScore.equalsIgnoreCase("s")) {
					this.mostWord = this.mostWord + getString(R.string.TURN_SWAPED) + " ";

					if(gs.lastWordText != null) {
						this.mostWord = this.mostWord + gs.lastWordText;
						this.mostWord = this.mostWord + " tile"+ (Integer.parseInt(gs.lastWordText) > 1 ? "s":"");
					}

				} else if(gs.lastWordScore.equalsIgnoreCase("r")) {
					this.mostWord = this.mostWord + gs.lastWordText;
					this.mostWord = this.mostWord + " (";
					this.mostWord = this.mostWord + gs.turnScore;
					this.mostWord = this.mostWord + ")";

				} else {
					this.mostWord = "";
				}

				if(!this.mostWord.equalsIgnoreCase("")) {
					this.mostWord = this.mostWord + " - "+ movingActive;
				} else {
					this.mostWord = this.mostWord + movingActive;
				}
			}
			// The labels are looked up lazily, since this can run before they were bound.
			if(scoreLabelView == null) {
				scoreLabelView = (TextView) this.findViewById(R.id.turninfo_txt1);
			}
			this.scoreLabelView.setText(recentWord);	 

			if(lastMoveText == null) {
				lastMoveText = (TextView) this.findViewById(R.id.turninfo_txt2);
			}
			if(mostWord.equalsIgnoreCase("")) {
				this.lastMoveText.setVisibility(View.GONE);
			} else {
				this.lastMoveText.setText(mostWord);
				this.lastMoveText.setVisibility(View.VISIBLE);
			}  
		}

	}

	/**
	 * Returns whether the current game is flagged inactive; always false for robot games.
	 */
	public boolean isPlayerFlagged() {
		boolean flagged = false;
		
		try {
			// Robot games never count as flagged. Any exception while reading the game also gives
			// false.
			if(appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST) {
				flagged = appStorage.getAccount().lastGame.inactive;		
			}			
		}catch(Exception er) {}
		return flagged;
	}

	/**
	 * Set the zoom level (1 or 2) that getZoomLevel reads.
	 */
	public void setDirection(int direction) {
		this.boardMode = direction;	
	}
	
	/**
	 * Open a share chooser with an invitation to play.
	 */
	@Override
	public void onSignInComplete() {
		Intent share = new Intent(Intent.ACTION_SEND);									
		share.setType("text/plain");
		String body = this.getString(R.string.lexulous_promo, createNewGameKey());
		share.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.invitation_to_play));
		share.putExtra(Intent.EXTRA_TEXT, body);							
		startActivity(Intent.createChooser(share,getString(R.string.choose_an_action)));

	}

	/**
	 * Store the current horizontal drag offset.
	 */
	public void setDragX(float dragX) {
		this.dragX = dragX;
	}

	/**
	 * Initialize the game board: billing, board setup, purchase callback, chat opening
	 * from the launching intent and the score tile pool.
	 */
	@Override
	public void init() {
		// One billing manager is kept in appStorage and handed to each new board activity, instead
		// of being created again.
		if(GameSettings.vibrationEnabled && (GameSettings.vibrationEnabled && hasMinSdk())) {
			if(appStorage.getBillingManager() == null) {
				appStorage.setBillingManager(new BillingManager(this));
			} else {
				appStorage.getBillingManager().setActivity(this);
			}
		}
		if(isFirstLoad) {
			initBoard();	   
			appStorage.setTrackerInfo(new ListenerHolder());		
			// The local game engine sets up robot and tutorial games; server games load in initBoard.
			if(appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_MAIN||appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_LIST||appStorage.getSyncTarget()==GameSettings.SyncTarget.STC_TUTORIAL)
				setupGame();
			
			// The purchase callback is set only for games that are not robot or tutorial games.
			if(GameSettings.vibrationEnabled && (GameSettings.vibrationEnabled && hasMinSdk())
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_MAIN
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_ROBOT_LIST
					&& appStorage.getSyncTarget() != GameSettings.SyncTarget.STC_TUTORIAL) {			
				appStorage.getBillingManager().setPurchaseCallback(new BillingManager.PurchaseCallback() {

					@Override
					public void onFailure() {
						session.playSound(GameSettings.soundError);
						showErrorDialog(R.string.d_oops, 
								getResources().getString(R.string.network_err_msg));
					}

					@Override
					public void onSuccess(ArrayList<String> skus) {					
						if(skus.contains(appStorage.getBillingManager().analyzeTenGamesSku)) {
							if(pendingPurchase != null) {
								if(hintHandler != null) {
									hintHandler.verifyReceipt(pendingPurchase);
									logFirebaseEvent(AnalyticsSection.PURCHASE.name(),
											AnalyticsEvent.ANALYZE_PURCHASE.name());
								}
							} else {
								session.playSound(GameSettings.soundError);
								showErrorDialog(R.string.d_oops, 
										getResources().getString(R.string.network_err_msg));
							}
						} else {
							if(skus.contains(appStorage.getBillingManager().oneYearAdFreeSku)) {
								GameSettings.autoTilePlacement = true;						
								showErrorDialog(R.string.d_congratulations, 
										getString(R.string.one_year_subscription));
								logFirebaseEvent(AnalyticsSection.PURCHASE.name(), AnalyticsEvent.ADV_ONE_YEAR_PURCHASE.name());
							}
							
							clearAdTab();
						}
					}				
				});
			}

			Intent in = getIntent();
			// Chat opens either from the "cht" extra or from a notification bundle whose "tid" is
			// the game-chat type.
			if(in.getBooleanExtra("cht", false)) {						
				openChatScreen();				
			} else if (getIntent().getBundleExtra("param") != null
					&& getIntent().getBundleExtra("param").getString("tid").equalsIgnoreCase(
							GameSettings.NotificationType.GAME_CHAT.toString())) {						
				openChatScreen();
			}

			if(appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
				setupBoardLayoutListener();
			}
			
			this.rackTiles = new Vector<ScoreTile>();			
			for(int i=0; i< 100; i++) {
				this.rackTiles.add(new ScoreTile(this)); 
			}
			onAccountLinked(ScreenIds.GAME_BOARD_SCREEN.name());
		} 
		
		// Runs on every init, not only on the first setup.
		registerGameCallbacks();
		
		// A reward earned while away from the screen is granted when the screen initializes again.
		if(this.analysisDialog != null) {
			if(this.analysisDialog.rewarded) {
				this.analysisDialog.grantReviewReward();
			}
		}
	}

	/**
	 * Returns whether any of the given tiles touches a tile already on the board.
	 */
	public boolean hasAdjacentTile(Vector<Tile> tiles) {
		boolean valid = false;
		Tile temp = null;
		TileLayout matrix = appStorage.getTileLayout();
		for(int i=0; i< tiles.size(); i++) {							
			Tile placedTile = tiles.elementAt(i);
			// k takes only -1 and +1. The neighbours above and below are checked before the ones
			// to the left and right.
			for(int k=-1;k<2 && !valid; k+=2) {								
				if(placedTile.row + k >= 0
						&& placedTile.row + k < 15) {
					// Only a neighbour whose tile has horizontal set counts. Once one tile has
					// such a neighbour, valid stays true and later tiles are not checked. An empty
					// vector gives false.
					temp = matrix.cells[placedTile.column][placedTile.row + k].getTile();
					if(temp != null && temp.locked) {
						valid = true;
					}else {
						valid = false;
					}	
				}

				if(!valid) {
					if(placedTile.column + k >= 0
							&& placedTile.column + k < 15) {
						temp = matrix.cells[placedTile.column + k][placedTile.row].getTile();
						if(temp != null && temp.locked) {
							valid = true;
						} else {
							valid = false;
						}	
					}
				}
			}

		}

		return valid;
	}

	/**
	 * Store the current vertical drag offset.
	 */
	public void setDragY(float dragY) {
		this.boardFractionY= dragY;		
	}

	/**
	 * Shuffle the rack tiles: randomly swap rack slots, then animate each tile view
	 * to its new slot position.
	 */
	public void animateRackShuffle() {
		TileLayout matrix = appStorage.getTileLayout();
		if(matrix != null) {
			Random radomizer = new Random();

			// Each of the 8 slots is swapped with a random slot, which may be itself. Empty slots
			// move too.
			for(int i=0; i<8; i++) {
				int j = radomizer.nextInt(8);
				TileView temp = matrix.rackTiles[i];
				matrix.rackTiles[i] = matrix.rackTiles[j];
				matrix.rackTiles[j] = temp;
			}

			for(int p=0;p<8; p++) {
				TileView tile = matrix.rackTiles[p];
				if(tile != null) {
					tile.col = p;
					// Row 15, one past the last board row, marks the tile as being in the rack at
					// column p.
					tile.row = 15;	
					Rect home = matrix.rackRects[p];	
					// The X offset is in multiples of the tile's own width. With home.left 300,
					// left 100 and width 50, the tile moves 4.0 widths right.
					tileAnimations[p] = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, ((float)(home.left) - (float)(tile.getLeft()))/(float)(tile.getWidth()),      
							TranslateAnimation.RELATIVE_TO_SELF, 0, 
							TranslateAnimation.RELATIVE_TO_SELF, 0);
					// The listener gets the new slot index, so it can settle the tile there when
					// the 500 ms animation ends.
					tileAnimations[p].setAnimationListener(tile.new SlideAnimationListener(p));
					tileAnimations[p].setDuration(500);  
					tile.startAnimation(tileAnimations[p]);	
				}
			}
		}
	}

	/**
	 * Determine whether another tile can be added in the direction given by the first two
	 * tiles of the current move. The next open cell found is stored in lastMove.
	 */
	public boolean findNextOpenSlot() {		
		boolean isOkay = false;

		// A direction exists only from two placed tiles, so a single tile or none returns false
		// and leaves lastMove unchanged.
		int counts = placedTiles.size();
		if(counts > 1) {
			isOkay = isPlacementConnected();
			if(isOkay) {
				// Read the positions of the first two tiles placed in this move.
				int firstRow = 0;
				int firstCol = 0;
				int currentRow = 0;
				int currentCol = 0;
				int ct = 1;
				for(int i=0; i< placedTiles.size(); i++) {
					GridCell cell = placedTiles.get(i);				
					if(ct == 1) {
						firstRow = cell.getRow(); 
						firstCol = cell.getCol();
						ct++;
					} else {
						currentRow = cell.getRow();
						currentCol = cell.getCol();
						break;
					}
				}

				// dir 1 walks left, 2 up, 3 right, 4 down, starting one cell past the second tile.
				// With the first tile at (7,7) and the second at (7,8), the walk starts at (7,9)
				// going right.
				int dir;
				if(firstRow == currentRow) {					
					if(firstCol > currentCol) {
						currentCol--;
						dir = 1;
					} else {  
						currentCol++;
						dir = 3;
					}
				} else if (firstRow > currentRow) {
					currentRow--;
					dir = 2;
				} else {
					currentRow++;
					dir = 4;
				}

				TileLayout tl = appStorage.getTileLayout();

				//go through the direction of the move until an open slot is found.
				isOkay = false;
				// Occupied cells are skipped, so the slot found can lie past other tiles in the
				// same line.
				while(currentRow > -1 && currentRow < 15	
						&& currentCol > -1	
						&& currentCol < 15) {
					if (tl.cells[currentRow][currentCol].getTile() == null) {
						isOkay = true;
						break;
					}						
					
					if(dir == 1) {
						currentCol--;
					} else if(dir == 2) {
						currentRow--;
					} else if(dir == 3) {
						currentCol++;
					} else if(dir == 4) {
						currentRow++;
					}

				}

				// lastMove is written even when no open cell was found. It then holds the first
				// out-of-range coordinate, such as column 15 or row -1.
				this.lastMove[0] = currentRow;
				this.lastMove[1] = currentCol;
				return isOkay;
			} 
		}
		return isOkay;
	}

	/**
	 * Set the horizontal board offset that getBoardOffsetX reads.
	 */
	public void setCurrentIndex(int currentIndex) {
		this.boardOffsetX = currentIndex;
	}
	public boolean isValidPlacement()
	{
		// stays true while no committed tile covers the centre square, i.e. on the first move
		boolean bummer = true;
		boolean newInRow = false;
		boolean coversCenter = false;
		String word = "";
		Vector<Tile> set = 
			new Vector<Tile>();
		String words = "";
		TileLayout virtualPlayer = 
			appStorage.getTileLayout();
		for(int i = 0; i<15; i++)
		{
			String horizontalWord = "";
			String verticalWord = "";
			newInRow = false;
			boolean newInColumn = false;
			for(int j = 0; j<15; j++)
			{
				Tile t = 
					virtualPlayer.cells[i][j].getTile();
				if(t != null)
				{
					// Blanks add their original letter in lower case and other tiles add their
					// letter in upper case, so a blank stays visible in the word text.
					horizontalWord+=t.isBlank ? Character.toLowerCase(t.originalLetter)
							: Character.toUpperCase(t.letter);
					// Tiles whose horizontal flag is false are treated as placed this move. They
					// go into the set and are encoded as "letter|column|row", using the
					// lower-cased original letter for blanks.
					if(!t.locked)
					{
						if(coversCenter == false)
						{
							if(t.column==7 && t.row==7)
								coversCenter = true;
						}
						set.add(t);
						if(word.length()>0)
							word+=",";
						word+=(t.isBlank ? Character.toLowerCase(t.originalLetter)
								: t.letter)+"|"+t.column+"|"+t.row;
						if(newInRow==false)
							newInRow = true;
					}
					else if(bummer)
					{
						if(t.column == 7 && t.row == 7)
						{
							bummer = false;
						}
					}
					// A run that reaches index 14 has no empty cell after it, so it is flushed
					// here. It is only kept if it is at least two letters long and holds a new
					// tile.
					if(horizontalWord.length()>1 && t.row==14 && newInRow)
					{
						words+=horizontalWord;
						words+=",";
						horizontalWord = "";
						newInRow = false;
					}
				}
				else
				{
					if(horizontalWord.length()>1)
					{
						if(newInRow)
						{
							words+=horizontalWord;
							words+=",";
						}
					}
					horizontalWord = "";
					newInRow = false;
				}
				// Same scan with the indices swapped, which collects vertical runs in the same
				// pass.
				t = 
					virtualPlayer.cells[j][i].getTile();
				if(t != null)
				{
					verticalWord+=t.isBlank ? Character.toLowerCase(t.originalLetter)
						: Character.toUpperCase(t.letter);
					if(!t.locked)
					{
						if(newInColumn==false)
							newInColumn = true;
					}
					if(verticalWord.length()>1 && t.column==14 && newInColumn)
					{
						words+=verticalWord;
						words+=",";
						verticalWord = "";
						newInColumn = false;
					}
				}
				else
				{
					if(verticalWord.length()>1)
					{
						if(newInColumn)
						{
							words+=verticalWord;
							words+=",";
						}
					}
					verticalWord = "";
					newInColumn = false;
				}
			}
		}
		Collections.sort(set,
			appStorage.getLetterSet().new RowOrder());
		int count = 1;
		boolean success = 
			appStorage.getLetterSet().isHorizontal(set);
		boolean success2 = 
			appStorage.getLetterSet().isVertical(set);
		try
		{
			if(success)
			{
				Tile t = set.elementAt(0);
				for(int i = t.row+1; i<15; i++)
				{
					Tile t2 = virtualPlayer.cells[t.column][i].getTile();
					if(t2 != null)
					{
						if(t2.locked==false)
							count++;
					}
					else
						break;
				}
			}
			else if(success2)
			{
				Collections.sort(set,
					appStorage.getLetterSet().new ColumnOrder());
				Tile t = set.elementAt(0);
				for(int i = t.column+1; i<15; i++)
				{
					Tile t2 = virtualPlayer.cells[i][t.row].getTile();
					if(t2 != null)
					{
						if(t2.locked==false)
							count++;
					}
					else
						break;
				}
			}
		}
		catch(Exception e)
		{
			// no placed tile or a failed lookup simply ends the count
		}
		// Tiles placed this move count as contiguous only if walking on from the first one,
		// through filled cells, reaches all of them; committed tiles bridge gaps but are not
		// counted. Example: new tiles in rows 3, 4 and 6 with a committed tile in row 5 give count
		// 3, which equals the set size of 3.
		boolean contiguous = (count==set.size()) ? true : false;
		boolean adjacent = hasAdjacentTile(set);
		boolean valid = true;
		// The placement is rejected if no tile was placed. On the first move it is also rejected
		// with fewer than two tiles or if the centre square is not covered.
		if(set.size()==0 || (bummer==true && 
			(set.size()<2 || coversCenter==false)))
		{
			valid = false;
		}
		if(valid == true)
		{
			if(contiguous)
			{
				// Touching an existing tile is only required once a committed tile covers the
				// centre.
				if(adjacent || bummer)
					valid = true;
				else
					valid = false;
			}
			else
				valid = false;
		}
		if(valid == true)
		{
			// When no run of two or more letters was formed, the dictionary check is skipped and
			// valid stays as it was.
			if(words.length()>1)
			{
				int longest = 0;
				boolean wordChosen = false;
				String[] wl = words.split(",");
				word = abbreviateWords(word);
				for(int i = 0; i<=wl.length-1; i++)
				{
					if(longest < wl[i].length())
					{
						// If abbreviateWords returns a single character, the longest formed word
						// becomes currentWord. Otherwise the first formed word is taken.
						if(wordChosen==false && word.length()==1)
						{
							longest = wl[i].length();
							this.currentWord = wl[i];
						}
					}
					if(wordChosen==false)
					{
						if(word.length()>1)
						{
							this.currentWord = wl[i];
							wordChosen = true;
						}
					}
					// Every formed word must be in the dictionary, checked in lower case, and the
					// first miss ends the check.
					if(!Dictionary.isWord(wl[i].toLowerCase()))
					{
						valid = false;
						break;
					}
				}
			}
		}
		return valid;
	}
	public void handleTurnResponse(final JSONObject response, final String moveInfo)
	{
		runOnUiThread(new Thread()
		{
			public void run()
			{
				GameState currentGame = 
					appStorage.getGameState();
				if(response!=null)
				{
					if(response.optString("check").equalsIgnoreCase("FAILURE"))
					{
						// An "Invalid user" failure gets a different dialog title and is not
						// tracked.
						if(response.optString("msg").equalsIgnoreCase("Invalid user"))
						{
							showErrorDialog(R.string.d_message,response.optString("msg"));
						}
						else
						{
							session.playSound(GameSettings.soundInvalidWord);
							showErrorDialog(R.string.d_oops,response.optString("msg"));
						}
					}
					else 
					{
						currentGame.isMyTurn = false;
						// previousRack holds the rack from before the players loop overwrites
						// localCurrentRack. updateRackLetters needs both the old rack and the new
						// one.
						String previousRack = null;
						String key = 
							null;
						// The move tile count goes up on every non-failure response, before the
						// data is read.
						appStorage.getGameState().moveTileCount++;
						// Single-pass block.
						do
						{
							previousRack = currentGame.localCurrentRack;
							JSONObject data = 
								response.optJSONObject("data");
							JSONObject wdsrNode = null;
							if(data != null)
							{
								wdsrNode = data.optJSONObject("wdsr");
							}
							if(wdsrNode != null)
							{
								String value = wdsrNode.optString("current_turn");
								if(value!=null && value.length()>0)
								{
									currentGame.currentTurnNumber = value;
									int currentTurnCode = Integer.parseInt(value);
									// Turn codes 1 to 4 map to the player ids. Any other code
									// leaves currentTurnId unchanged.
									switch(currentTurnCode)
									{
										case 1:
										{
											currentGame.currentTurnId = currentGame.player1Id;
										}
										break;
										case 2:
										{
											currentGame.currentTurnId = currentGame.player2Id;
										}
										break;
										case 3:
										{
											currentGame.currentTurnId = currentGame.player3Id;
										}
										break;
										case 4:
										{
											currentGame.currentTurnId = currentGame.player4Id;
										}
									}
								}
								currentGame.turnScore = "0";
								int cpi = appStorage.getAccount().lastGame.getPlayerNumber();
								switch(cpi)
								{
									case 1:
									{
										currentGame.lastWordOwner = currentGame.player1Id;
									}
									break;
									case 2:
									{
										currentGame.lastWordOwner = currentGame.player2Id;
									}
									break;
									case 3:
									{
										currentGame.lastWordOwner = currentGame.player3Id;
									}
									break;
									case 4:
									{
										currentGame.lastWordOwner = currentGame.player4Id;
									}
								}
								JSONObject boardData = 
									wdsrNode.optJSONObject("boarddata");
								JSONArray playedWords = null;
								JSONArray wordPlayed = null;
								if(boardData != null)
								{
									playedWords = boardData.optJSONArray("wordsplayed");
								}
								if(playedWords!=null && playedWords.length()>0)
								{
									wordPlayed = playedWords.optJSONArray(playedWords.length()-1);
								}
								if(wordPlayed != null && wordPlayed.length()>0)
								{
									key = wordPlayed.optString(wordPlayed.length()-1);
								}
								
								// The last entry of the last "wordsplayed" array is split on
								// commas, and the length of its second field is stored as the
								// count. Example: "x,ABC" gives "3".
								String[] parts = key != null ? key.split(",") : null;
								key = parts != null ? Integer.toString(parts[1].length()) : null;
								if(key!=null)
								{
									currentGame.lastWordText = key;
									currentGame.lastWordScore = "s";
									appStorage.getLastMoves().put(currentGame.gameId, 
										new ItemConfig(
											getString(R.string.You),
											false,
											getString(R.string.swapped_tile)+" ("+key+")",
											false,
											null,
											null,
											appStorage.getAccount().lastGame));
								}

								currentGame.gameStatus = 
									wdsrNode.optString("game_status");
								JSONArray wa = 
									wdsrNode.optJSONArray("winner");
								if(wa != null)
								{
									// The winner is taken from the last element of the "winner"
									// array.
									currentGame.winnerId = wa.optString(wa.length()-1);
								}
								currentGame.gameOverReason = wdsrNode.optString("gameover_reason");
									
								JSONArray playersArray = 
									wdsrNode.optJSONArray("players");
								if(playersArray != null)
								{
									for(int i = 0; i<playersArray.length(); i++)
									{
										JSONObject playerObject = 
											playersArray.optJSONObject(i);
										if(playerObject!=null)
										{
											String recordId;
											if(playerObject.optString("pid").equalsIgnoreCase(currentGame.localPlayerId))
											{
												recordId = 
													playerObject.optString("currentrack");
												currentGame.localCurrentRack = recordId;
											}
											// For status "f", the rack and total of pid "1" go to player 1
											// and those of every other pid go to player 2.
											if((currentGame.gameStatus.equalsIgnoreCase("f")))
											{
												if(playerObject.optString("pid").equalsIgnoreCase("1"))
												{
													currentGame.player1CurrentRack = playerObject.optString("currentrack");
													currentGame.player1Tiles = playerObject.optString("current_score");
												}
												else
												{
													currentGame.player2CurrentRack = playerObject.optString("currentrack");
													currentGame.player2Tiles = playerObject.optString("current_score");
												}
											}
										}
									}
								}
								updateRackLetters(previousRack.toUpperCase(), currentGame.localCurrentRack.toUpperCase(),moveInfo);
								appStorage.setGameState(currentGame);
								updateTurnInfo();
								updateButtonVisibility();
								checkPaceMessage();
								scrollBoardDelayed();
								// a swap can end the game: the winner's seat becomes the player's id, as after a move
								finishGameTurn();
							}
						}
						while(false);
					}
				}
				else
				{
					session.playSound(GameSettings.soundError);
					showErrorDialog(R.string.d_oops,
						getResources().getString(R.string.network_err_msg));
				}
			}
		});
	}
	/**
	 * Runs on the UI thread. The board tiles are cleared and the texts updated before the board is
	 * redrawn last.
	 */
	public void refreshAfterMove()
	{
		runOnUiThread(new Thread()
		{
			public void run()
			{
				clearBoardTiles();
				updateRemainingScore();
				updateResultText();
				buildPlayerInfoText();
				updateButtonVisibility();
				checkPaceMessage();
				session.playSound(GameSettings.soundWordSuccess);
				invalidateBoardView();
			}
		});
	}
	/**
	 * Returns true only if a tile landed on watchedSlot. The slot range is read from dragRange
	 * after findRackSlot runs.
	 */
	public boolean shiftRackTiles(int targetSlot, int watchedSlot)
	{
		findRackSlot(targetSlot, watchedSlot);
		int[] range = dragRange;
		boolean reachedWatched = false;
		// range[0] == 1: tiles slide one slot to the left, else one slot to the right
		if(range[0]==1)
		{
			int animIndex = 0;
			for(int i = range[1]; i<targetSlot; i++)
			{
				TileView[] rackTiles = appStorage.getTileLayout().rackTiles;
				int next = i+1;
				TileView tile = rackTiles[next];
				if(tile != null)
				{
					tile.col = i;
					// Row 15 marks a rack position, one past the last board row 14.
					tile.row = 15;
					appStorage.getTileLayout().rackTiles[i] = tile;
					if(i==watchedSlot)
						reachedWatched = true;
					appStorage.getTileLayout().rackTiles[next] = null;
					// The offset is expressed as a fraction of the tile's width because
					// RELATIVE_TO_SELF is used.
					tileAnimations[animIndex] = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF,
						(appStorage.getTileLayout().rackRects[i].left-tile.getLeft()+tile.getWidth()
							+(gridMargin+dpToPx(8)))/(float)tile.getWidth(),
						Animation.RELATIVE_TO_SELF,
						0.0f,Animation.RELATIVE_TO_SELF,0.0f);
					tileAnimations[animIndex].setAnimationListener(
						tile.new SlideAnimationListener(i));
					tileAnimations[animIndex].setFillEnabled(true);
					tileAnimations[animIndex].setFillAfter(true);
					tileAnimations[animIndex].setDuration(100);
					tile.startAnimation(tileAnimations[animIndex]);
					animIndex++;
				}
			}
		}
		else
		{
			int animIndex = 0;
			for(int i = range[1]; i>targetSlot; i--)
			{
				TileView[] rackTiles = appStorage.getTileLayout().rackTiles;
				int previous = i-1;
				TileView tile = rackTiles[previous];
				if(tile != null)
				{
					tile.col = i;
					tile.row = 15;
					appStorage.getTileLayout().rackTiles[i] = tile;
					if(i==watchedSlot)
						reachedWatched = true;
					appStorage.getTileLayout().rackTiles[previous] = null;
					tileAnimations[animIndex] = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF,
						(appStorage.getTileLayout().rackRects[i].left-tile.getLeft()-tile.getWidth()
							-(gridMargin+dpToPx(8)))/(float)tile.getWidth(),
						Animation.RELATIVE_TO_SELF,
						0.0f,Animation.RELATIVE_TO_SELF,0.0f);
					tileAnimations[animIndex].setAnimationListener(
						tile.new SlideAnimationListener(i));
					tileAnimations[animIndex].setFillEnabled(true);
					tileAnimations[animIndex].setFillAfter(true);
					tileAnimations[animIndex].setDuration(100);
					tile.startAnimation(tileAnimations[animIndex]);
					animIndex++;
				}
			}
		}
		return reachedWatched;
	}
	
	private enum SortMode
	{
		SPECIAL_SORT,
		ATOZ_SORT;
	}
	public void sortTiles(SortMode sortMode)
	{
		try
		{
			TileLayout p = 
				appStorage.getTileLayout();
			if(p != null)
			{
				switch(sortMode)
				{
					case SPECIAL_SORT:
					{
						// SPECIAL_SORT puts the vowels AEIOU first in letter order, followed by
						// all other slots. Empty slots go into the second group, so the rack keeps
						// all 8 entries.
						List<TileView> mergedSet = new ArrayList<TileView>();
						List<TileView> set1 = new ArrayList<TileView>();
						List<TileView> set2 = new ArrayList<TileView>();
						for(int i = 0; i<8; i++)
						{
							TileView tile = 
								p.rackTiles[i];
							if(tile != null)
							{
								String value = 
									String.valueOf(tile.letter);
								if(("AEIOU").contains(value))
									set1.add(p.rackTiles[i]);
								else
									set2.add(p.rackTiles[i]);
							}
							else
								set2.add(p.rackTiles[i]);
						}
						if(set1.size()>0)
						{
							Collections.sort(set1, 
							new Comparator<TileView>()
								{
									@Override
									public int compare(
										TileView t1,
										TileView t2)
									{
										if(t1 != null && t2!= null)
										{
											return String.valueOf(t1.letter)
												.compareToIgnoreCase(String.valueOf(t2.letter));
										} 
										else
										{
											return 0;
										}
									}
								});
							mergedSet.addAll(set1);
						}
						if(set2.size()>0)
						{
							Collections.sort(set2, 
							new Comparator<TileView>()
								{
									@Override
									public int compare(
										TileView t1,
										TileView t2)
									{
										String value = "";
										String value2 = "";
										int v1 = (t1==null) ? 0 : t1.getValue();
										int v2 = (t2==null) ? 0 : t2.getValue();
										value = (t1==null) ? "" :
												String.valueOf(t1.letter);
										value2 = (t2==null) ? "" :
												String.valueOf(t2.letter);
										// Empty slots sort to the end.
										if(value.isEmpty())
											return 1;
										if(value2.isEmpty())
											return -1;
										// Tiles of equal value are ordered by letter. When both
										// are letters they go in ascending value, otherwise in
										// descending value.
										if(v1==v2)
											return value.compareToIgnoreCase(value2);
										if(Character.isLetter(value.charAt(0))
											&& Character.isLetter(value2.charAt(0)))
										{
											return v1-v2;
										} 
										else
										{
											return v2-v1;
										}
									}
								});
							mergedSet.addAll(set2);
						}
						if(mergedSet.size()>0)
							p.rackTiles = mergedSet.toArray(
								new TileView[mergedSet.size()]);

					}
					break;
					case ATOZ_SORT:
					{
						List<TileView> set1 = new ArrayList<TileView>();
						// ATOZ_SORT sorts all 8 slots by letter, with empty slots last.
						for(int i = 0; i<8; i++)
						{
							set1.add(p.rackTiles[i]);
						}
						if(set1.size()>0)
						{
							Collections.sort(set1, 
								new Comparator<TileView>()
								{
									@Override
									public int compare(
										TileView t1,
										TileView t2)
									{
										String value = "";
										String value2 = "";
										value = (t1==null) ? "" :
												String.valueOf(t1.letter);
										value2 = (t2==null) ? "" :
												String.valueOf(t2.letter);
										if(value.isEmpty())
											return 1;
										if(value2.isEmpty())
											return -1;
										return value.compareToIgnoreCase(value2);
									}
								});
							p.rackTiles = set1.toArray(
								new TileView[set1.size()]);
						}
					}
					break;
				}
				// After sorting, each tile takes the column of its new index and slides to that
				// slot's rect over 500 ms.
				for(int i = 0; i<8; i++)
				{
					TileView tile = p.rackTiles[i];
					if(tile==null)
						continue;
					tile.col = i;
					tile.row = 15;
					Rect r = p.rackRects[i];
					tileAnimations[i] = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF,
						(r.left-tile.getLeft())/(float)
						tile.getWidth(),
						Animation.RELATIVE_TO_SELF,
						0.0f,Animation.RELATIVE_TO_SELF,0.0f);
					tileAnimations[i].setAnimationListener(
						tile.new SlideAnimationListener(i));
					tileAnimations[i].setDuration(500);
					tile.startAnimation(tileAnimations[i]);
				}
			}
		}
		catch(Exception e)
		{
			logError(e);
		}
	}
	public boolean hasPlacedTiles()
	{
		return (placedTiles!=null && placedTiles.size()>0);
	}
	
	/**
	 * The vertical board offset is stored in boardOffsetY.
	 */
	public void setCurrentTurn(int turnId)
	{
		boardOffsetY = turnId;
	}
	public void drawBoard(int boardMode)
	{
		boolean useBonusImages = session.isNumberedBoardEnabled();

		Rect r = null;
		for(int i = 0; i<15; i++)
		{
			for(int j = 0; j<15; j++)
			{
				BoardCell cell = 
					appStorage.getTileLayout().cells[i][j];
				// Every cell is first filled light grey. The bonus bitmap or colour below is then
				// drawn over it.
				boardPaint.setARGB(255,236,236,236);
				boardCanvas.drawRect(
					cell.left,
					cell.top,
					cell.right,
					cell.bottom,
					boardPaint);
				Rect r1 = new Rect(
					cell.left,
					cell.top,
					cell.right,
					cell.bottom);
				// The alternate canvas is optional, and every draw on it is guarded.
				if(boardCanvasAlt!=null)
				{
					boardCanvasAlt.drawRect(
						cell.altLeft,
						cell.altTop,
						cell.altRight,
						cell.altBottom,
						boardPaint);
					r = new Rect(
						cell.altLeft,
						cell.altTop,
						cell.altRight,
						cell.altBottom);
				}
				// The centre square, at 7,7, always gets the centre bitmap on both canvases.
				if(i==7 && j==7)
				{
					boardCanvas.drawBitmap(centerTileBitmap, null,
						new Rect(
							cell.left,
							cell.top,
							cell.right,
							cell.bottom), 
						null);
					if(boardCanvasAlt!=null)
					{
						boardCanvasAlt.drawBitmap(centerTileBitmap, null,
							new Rect(
								cell.altLeft,
								cell.altTop,
								cell.altRight,
								cell.altBottom),
							null);
					}
				}
				if(useBonusImages)
				{
					if(cell.bonusType=='L')
					{
						boardCanvas.drawBitmap(doubleLetterBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(doubleLetterBitmap, null, 
								r, null);
					}
					else if(cell.bonusType=='B')
					{
						boardCanvas.drawBitmap(boardBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(boardBitmap, null, 
								r, null);
					}
					else if(cell.bonusType=='P')
					{
						boardCanvas.drawBitmap(doubleWordBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(doubleWordBitmap, null, 
								r, null);
					}
					else if(cell.bonusType=='R')
					{
						boardCanvas.drawBitmap(letterRBitmap, null, 
							r1, null);
						if(boardCanvasAlt!=null)
							boardCanvasAlt.drawBitmap(letterRBitmap, null, 
								r, null);
					}
				}
				else
				{
					// Type 'C' skips the colour fill so the centre bitmap is not painted over. Any
					// other unlisted type is redrawn in the grey set above.
					if(cell.bonusType=='C')
						continue;
					else if(cell.bonusType=='L')
						boardPaint.setARGB(255,176,205,247);
					else if(cell.bonusType=='B')
						boardPaint.setARGB(255,48,104,195);
					else if(cell.bonusType=='P')
						boardPaint.setARGB(255,247,176,182);
					else if(cell.bonusType=='R')
						boardPaint.setARGB(255,200,1,1);
					boardCanvas.drawRect(
						r1,
						boardPaint);
					if(boardCanvasAlt!=null)
						boardCanvasAlt.drawRect(
							r,
							boardPaint);
				}
			}
		}
		// The parameter hides the field boardMode. A value of 1 shows the main bitmap, and any
		// other value shows the alternate bitmap if there is one.
		boardImage2.setImageBitmap(boardMode==1?boardBitmap2:
			(boardBitmapAlt==null?boardBitmap2:boardBitmapAlt));
	}

    @Override
    public void onClick(View v) {
        // Robot and tutorial games skip this check. Every other sync target needs a current game,
        // its gameInfo and a game state before any button is handled. Otherwise the error is
        // logged and the screen closes.
        if (!((super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN
                || super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST
                || super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL)) && !(super.appStorage.getAccount() != null && super.appStorage.getAccount().lastGame != null && super.appStorage.getGameState() != null)) {
            super.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
            returnToPreviousScreen();
            return;
        }

        switch (v.getId()) {
            case R.id.swapTilesBtn, R.id.ivswapTilesBtn, R.id.txtswapTilesBtn: {
                session.playSound(GameSettings.soundButtonTouch);
                refreshBoard2();
                showSubmitDialog2();
                returnTilesToRack();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_SWAP_BUTTON.name());
                break;
            }
            case R.id.board_menuButton, R.id.backborder: {
                session.playSound(GameSettings.soundButtonTouch);
                GameSettings.highPriorityNotifications = true;
                // Robot games show the save or delete choice before the screen closes.
                if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                        super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
                    showSaveOrDeleteMode();
                }
                returnToPreviousScreen();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_BACK_BUTTON.name());
                break;
            }
            case R.id.playMoveBtn, R.id.txtplayMoveBtn, R.id.ivplayMoveBtn: {
                session.playSound(GameSettings.soundButtonTouch);
                if (session.isConfirmMoveEnabled()) {
                    showSubmitDialog();
                } else {
                    onPlayButtonClicked();
                }
                break;
            }
            case R.id.passTurnButton, R.id.txtpassTurnButton, R.id.ivpassTurnButton: {
                session.playSound(GameSettings.soundButtonTouch);
                if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                        super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST ||
                        super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
                    showPassTurnDialog();
                } else {
                    showSkipTurnDialog();
                }
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_PASS_BUTTON.name());
                break;
            }
            case R.id.chatborder, R.id.ChatBtn: {
                session.playSound(GameSettings.soundButtonTouch);
                openChatScreen();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_CHAT_BUTTON.name());
                break;
            }
            case R.id.gmbheading: {
                if (super.appStorage.getAccount() != null) {
                    if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                            super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST ||
                            super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
                        // Among robot and tutorial games only the LEX_ROBOT type opens statistics.
                        // Other types ignore the heading tap.
                        if (gameType.getMode().equalsIgnoreCase("LEX_ROBOT")) {
                            openStatistics();
                        }
                    } else {
                        session.playSound(GameSettings.soundButtonTouch);
                        showStatsDialog();
                    }
                }
                break;
            }
            case R.id.ivGameBoardTab4, R.id.optionGameBtn, R.id.txtOptionBtn, R.id.ll_OptionsMenu: {
                // A finished game ("F") shows an error instead of a menu, but the option event is
                // still logged.
                if (super.appStorage.getGameState() != null && super.appStorage.getGameState().gameStatus != null && super.appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
                    super.showErrorDialog(0, getString(R.string.game_not_in_progress));
                } else {
                    session.playSound(GameSettings.soundButtonTouch);
                    if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                            super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
                        showOptionsMenu();
                    } else if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
                        showTutorialMenu();
                    } else {
                        showBoardMenu();
                    }
                }
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_OPTION_BUTTON.name());
                break;
            }
            case R.id.analyzeBtn, R.id.txtanalyzeBtn, R.id.ivanalyzeBtn: {
                if (super.appStorage.getGameState() != null && super.appStorage.getGameState().analysisAvailable) {
                    // The checker is requested first and only used if it exists afterwards. A null
                    // checker means the tap does nothing.
                    setupBilling();
                    if (hintHandler != null) {
                        hintHandler.checkGameAccess(super.appStorage.getAccount().lastGame);
                    }
                }
                break;
            }
            case R.id.shuffleBtn, R.id.txtshuffleBtn, R.id.ivshuffleBtn: {
                session.playSound(GameSettings.soundShuffle);
                animateRackShuffle();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_SHUFFLE_BUTTON.name());
                break;
            }
            case R.id.nextGameBtn, R.id.txtnextGameBtn,
                    R.id.nextGameBtnArchive, R.id.txtnextGameBtnArchive, R.id.ivnextGameBtnArchive, R.id.ivnextGameBtn: {
                session.playSound(GameSettings.soundButtonTouch);
                // The rack is hidden before syncing. The help overlay is hidden only when archive
                // data is present.
                this.rackLayout2.setVisibility(View.GONE);
                if (super.appStorage.getGameData() != null) {
                    hideHelpOverlay(true);
                }
                syncBoardState();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_NEXT_BUTTON.name());
                break;
            }
            case R.id.ivCancelBtn: {
                showFeatureDialog();
                break;
            }
            case R.id.ivarchiveRematchBtn, R.id.txtarchiveRematchBtn, R.id.archiveRematchBtn: {
                session.playSound(GameSettings.soundButtonTouch);
                requestRematch();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_REMATCH_BUTTON.name());
                break;
            }
            case R.id.ivrematchBtn, R.id.txtrematchBtn, R.id.rematchBtn: {
                session.playSound(GameSettings.soundButtonTouch);
                requestRematch();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_REMATCH_BUTTON.name());
                break;
            }
            case R.id.ivbackGameBtnArchive, R.id.txtbackGameBtnArchive, R.id.backGameBtnArchive: {
                session.playSound(GameSettings.soundButtonTouch);
                GameSettings.highPriorityNotifications = true;
                returnToPreviousScreen();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_ARCHIVE_BACK_BUTTON.name());
                break;
            }
            case R.id.llDescription: {
                openUrl("http://words.example/dictionary/" + super.appStorage.getGameState().lastWordText + "/");
                break;
            }
            case R.id.refreshGameBtn, R.id.txtrefreshGameBtn, R.id.ivrefreshGameBtn: {
                session.playSound(GameSettings.soundButtonTouch);
                refreshBoard(true);
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_REFRESH_BUTTON.name());
                break;
            }
            case R.id.recallTilesBtn, R.id.txtrecallTilesBtn, R.id.ivrecallTilesBtn: {
                session.playSound(GameSettings.soundClear);
                refreshBoard2();
                if (rackTiles != null) {
                    // Every rack tile is reset to state 0 and redrawn before the tiles are
                    // returned to the rack.
                    for (int i = 0; i < rackTiles.size(); i++) {
                        rackTiles.get(i).state = 0;
                        rackTiles.get(i).refresh();
                    }
                }
                this.returnTilesToRack();
                scrollBoardDelayed();
                logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_RECALL_BUTTON.name());
                break;
            }
            case R.id.rlBottomDialogView: {
                hideViewAnimated(this.contentLayout);
                break;
            }
            case R.id.tvRackOverlay: {
                if (this.boardImage != null) {
                    this.boardImage.setVisibility(View.GONE);
                }
                break;
            }
            //Handling functionality for Archive Mode
            case R.id.archiveBackBtn: {
                if (canGoBack) {
                    session.playSound(GameSettings.soundButtonTouch);
                    this.redrawUnlockedTiles();
                    archiveIndex--;
                    // archiveIndex never goes below 0 here, because reaching 0 clears canGoBack
                    // and the branch is skipped from then on.
                    if (archiveIndex == 0) {
                        archiveBackButton.setBackgroundResource(R.drawable.archive_prev_hover);
                        canGoBack = false;
                    }

                    final GameData gameRecord = super.appStorage.getGameData();
                    // The forward button is disabled at index moveHistory.size() - 1, so stepping
                    // back to size - 2 re-enables it. For example, with 5 entries forward stops at
                    // 4 and coming back to 3 turns it on again.
                    if (archiveIndex == gameRecord.records.size() - 2) {
                        this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next);
                        animationsEnabled = true;
                    }
                    this.drawBoardTiles(gameRecord.messages.get(archiveIndex));
                    this.removeWordTilesFromRack(this.archiveIndex);
                    this.showMoveInfo(gameRecord, archiveIndex, false);
                    this.unhighlightWord(archiveIndex);
                    this.resetSelection();
                }
                break;
            }
            case R.id.archiveForwardBtn: {
                // animationsEnabled doubles as the "can step forward" flag for archive mode. It is
                // set false here at the last move and in refreshGameState when the game is not an
                // archive.
                if (animationsEnabled) {
                    session.playSound(GameSettings.soundButtonTouch);
                    this.redrawUnlockedTiles();
                    this.redrawWordTiles(archiveIndex);
                    // highlightWord and the first redrawWordTiles use the index before it is
                    // incremented, so they act on the move being left. The board and move info
                    // below use the new index.
                    this.highlightWord(archiveIndex);
                    archiveIndex++;
                    final GameData gameRecord = super.appStorage.getGameData();
                    if (archiveIndex == (gameRecord.records.size() - 1)) {
                        this.archiveForwardButton.setBackgroundResource(R.drawable.archive_next_hover);
                        animationsEnabled = false;
                    }
                    // Reaching index 1 is the only place that turns back navigation on, since it
                    // is always off at index 0.
                    if (archiveIndex == 1) {
                        this.archiveBackButton.setBackgroundResource(R.drawable.archive_prev);
                        canGoBack = true;
                    }
                    // boardStates must hold an entry for every index from 0 to moveHistory.size()
                    // - 1, or this get throws.
                    drawBoardTiles(gameRecord.messages.get(archiveIndex));
                    this.redrawWordTiles(archiveIndex);
                    showMoveInfo(gameRecord, archiveIndex, true);
                    this.resetSelection();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateScreenSize();
        setContentView(R.layout.gameboard);

        // Leaving through the back buttons sets highPriorityNotifications to true again. It stays
        // false only while this board is shown.
        GameSettings.animationsEnabled = true;
        GameSettings.highPriorityNotifications = false;
        // Replaces the five-slot placeholder with the resource array, whatever its length.
        gameOverTitles = getResources().getStringArray(R.array.gameover_title);
        interstitialManager = InterstitialManager.getInstance(this);
        gestureDetector3 = new GestureDetector(this, new BoardGestureListener());
        boardController = new FriendManager(this);
        initViews();
    }

    @Override
    public boolean onLongClick(final View v) {

        switch (v.getId()) {
            case R.id.shuffleBtn, R.id.txtshuffleBtn, R.id.ivshuffleBtn: {
                showSortDialog();
                logFirebaseEvent(ScreenIds.GAME_BOARD_SCREEN.name(), AnalyticsEvent.GAMEBOARD_LONG_SHUFFLE_BUTTON.name());
                break;
            }
        }
        // Returning true consumes every long press, so onClick does not also fire for the same
        // touch.
        return true;

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Robot games save the rack with true and offer save or delete on every pause. Other games
        // save with false.
        if (super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST) {
            saveRackTiles(true);
            showSaveOrDeleteMode();
        } else {
            saveRackTiles(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The chat opens only if the first permission is granted. A denial or an empty result
            // leaves the screen unchanged.
            case 55: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openChatScreen();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // Marks later starts as not the first load before the superclass restart runs.
        this.isFirstLoad = false;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-robot, non-tutorial games need the current game, its gameInfo and the game state.
        // Robot and tutorial games only need the game state. A missing value closes the screen.
        if (!((super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN ||
                super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST
                || super.appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL))) {

            if (!(super.appStorage.getAccount() != null && super.appStorage.getAccount().lastGame != null && super.appStorage.getGameState() != null)) {
                super.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
                returnToPreviousScreen();
                return;
            }
        } else {
            if (super.appStorage.getGameState() == null) {
                super.logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(), AnalyticsEvent.ERROR_TRACE.name());
                returnToPreviousScreen();
                return;
            }
        }
    }

    @Override
    protected void onStop() {
        // The timer is cancelled while the screen is stopped, so no refresh runs in the
        // background. Nulling it lets a new timer be created later.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
        super.onStop();
    }

    public void refreshGameState(final boolean fetchOnlineData) {
        // The Thread object is only used as a Runnable. runOnUiThread runs it on the UI thread and
        // no new thread is started.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    final GameState gameRecord = appStorage.getGameState();
                    // The dictionary reloads when none is loaded, or when the loaded id differs
                    // from the required one, ignoring case. If loadedDictionaryId is null and the
                    // state is not DIC_NULL, nothing is reloaded.
                    if (gameRecord.dicObject == GameSettings.DictionaryState.DIC_NULL) {
                        switchDictionary(gameRecord.dictionary);
                    } else if (gameRecord.player1Extra != null && !gameRecord.dictionary.equalsIgnoreCase(gameRecord.player1Extra)) {
                        switchDictionary(appStorage.getGameState().dictionary);
                    }

                    if (fetchOnlineData) {
                        drawBoardTiles(gameRecord.localCurrentRack);
                        loadMoves(gameRecord.moveRecords);
                        // Outside archive mode the archive panel is dropped and both navigation
                        // flags are cleared, so the archive back and forward buttons do nothing.
                        if (!gameRecord.isFinished) {
                            rootLayout.removeView(activeGame);
                            archiveLayout.setVisibility(View.VISIBLE);
                            controlsLayout.setVisibility(View.VISIBLE);
                            archiveForwardButton.setVisibility(View.GONE);
                            archiveBackButton.setVisibility(View.GONE);
                            archiveInfoLayout.setVisibility(View.GONE);
                            standardControls.setVisibility(View.VISIBLE);
                            archiveBarLayout.setVisibility(View.GONE);
                            animationsEnabled = false;
                            canGoBack = false;
                            setTabWidths(false);
                            resetBoardState();
                        }

                        if (appStorage.getAccount().lastGame.players != null) {
                            // copy the values of up to four players into the game
                            for (int i = 0; i < appStorage.getAccount().lastGame.players.size(); i++) {
                                // Only the first four players receive a value. Any player beyond
                                // index 3 is left unchanged.
                                if (i == 0) {
                                    appStorage.getAccount().lastGame.setScore(i, gameRecord.player1Tiles);
                                } else if (i == 1) {
                                    appStorage.getAccount().lastGame.setScore(i, gameRecord.player2Tiles);
                                } else if (i == 2) {
                                    appStorage.getAccount().lastGame.setScore(i, gameRecord.player3Tiles);
                                } else if (i == 3) {
                                    appStorage.getAccount().lastGame.setScore(i, gameRecord.player4Tiles);
                                }
                            }

                            // Refreshes the cached entry for this game id with the updated
                            // players, replacing any earlier entry.
                            appStorage.getLastMoves().put(gameRecord.gameId, new ItemConfig(appStorage.getAccount().lastGame.formatScores(), appStorage.getAccount().lastGame));

                        }

                    }
                    updateTurnInfo();
                    // Any pending busy flag is cleared once a refresh completes.
                    if (busy) {
                        busy = false;
                    }
                    onBoardSetup();
                    updateButtonVisibility();
                    if (gameRecord.hasUnreadChat()) {
                        chatButton.setImageResource(R.drawable.select_chat_new);
                    } else {
                        chatButton.setImageResource(R.drawable.select_chat_normal);
                    }
                    // A status of "F" ends the game flow here. The rematch check below is then
                    // skipped even when lastWordScore is "r".
                    if (gameRecord.gameStatus.equalsIgnoreCase("F")) {
                        finishGameTurn();
                    }
                    if (gameRecord.lastWordScore.equalsIgnoreCase("r") &&
                            !gameRecord.gameStatus.equalsIgnoreCase("F")) {
                        loadWordMeanings(gameRecord.lastWordText);
                    }
                } catch (final Exception e) {
                    MainActivity.logError(e);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Resets the chat icon and drops the pending chat after the chat screen returns.
            case 10001:
                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        chatButton.setImageResource(R.drawable.select_chat_normal);
                    }
                });

                break;
            case 10002:
                break;
            // Rebuilds the board from scratch: views are cleared before initBoard so old tiles are
            // not kept. The play button colour is reset afterwards on the UI thread.
            case 10003: {
                clearBoardViews();
                refreshBoard2();
                initBoard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlayImage.setImageResource(R.xml.select_play_btn_green);
                        leftLabel.setTextColor(Color.parseColor("#25ae5f"));
                    }
                });

                // Scrolls only at zoom level 2. At other levels the board keeps its position.
                if (this.getZoomLevel() == 2)
                    this.scrollBoardDelayed();
                break;
            }

            // Both request codes are passed unchanged to UserSession.
            case 30015:
            case 64206: {
                accountManager.getCallbackManager().onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }
	
	/**
	 * Precondition: preferredSlot is in 0..7; -1 skips the left scan and then fails on
	 * rackTiles[-1]. The result goes to dragRange as {mode, slot}. Mode 1 means shift into the
	 * free slot found on the left, mode 2 means the first free slot at or right of preferredSlot.
	 * Example: slots 2 and 3 full, slot 1 empty, preferredSlot 3 gives insertLeft 2 and dragRange
	 * {1, 1}.
	 */
	public void findRackSlot(int preferredSlot, int tileExcluded) {

		boolean foundValidLeft = false;
		int leftSpot = preferredSlot;
		int insertLeft = 0;
		int chosenSpot = -1;
		
		// Check left, counting the occupied slots that are passed
		while (leftSpot > -1) {
			if (appStorage.getTileLayout().rackTiles[leftSpot] == null) {
				foundValidLeft = true;
				break;
			}
			if (tileExcluded == leftSpot) {
				foundValidLeft = true;
				break;
			}
			insertLeft = insertLeft + 1;
			leftSpot = leftSpot - 1;
		}

		// With no free slot on the left, leftSpot has run to -1; zeroing insertLeft keeps that -1
		// from being used below.
		if (foundValidLeft == false) {
			insertLeft = 0;
		}

		// Check right
		for (int i = preferredSlot; i < 8; i++) {
			if (appStorage.getTileLayout().rackTiles[i] == null) {
				chosenSpot = i;
				break;
			}
			if (tileExcluded == i) {
				chosenSpot = i;
				break;
			}
		}

		// An empty preferredSlot gives insertLeft 0, so it lands in mode 2 with chosenSpot equal
		// to preferredSlot. If nothing is free on either side, the result is {2, -1}.
		dragRange[0] = (insertLeft > 0)?1:2;
		dragRange[1] = (insertLeft > 0)?leftSpot:chosenSpot;


	}

	
	
	public void moveTileToRack(int x, int y) {
		
		TileLayout layout = appStorage.getTileLayout();

		TileView tile = layout.tiles[x][y];
		if (tile == null) {
			return;
		}

		layout.tiles[x][y] = null;
		boardLayout.removeView(tile);

		// Takes the lowest free rack slot.
		for (int i = 0; i < 8; i++) {
			if (layout.rackTiles[i] == null) {

				tile.setAnalizeGame(false);
				tile.refreshCache();
				tile.placeTile(false, i, 15);
				layout.rackTiles[i] = tile;
				rackLayout.addView(tile);
				break;
			}
		}
	}


	public void promptPlaceOnRack() {
		// Switches mode only when no tile has been placed this turn.
		if (placedTiles.size() == 0) {
			updateModeLayout(GameSettings.MoveMode.MODE_PLACE_ON_RACK);
		}
	}

	public void scrollBoardDelayed() {

		if (getZoomLevel() == 2) {
			if (boardLayout == null) {
				return;
			}
			// The Thread is never started; it is only a Runnable that uiHandler runs after 500 ms
			// on its own looper thread.
			Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						// Checked again because zoom or layout may change during the 500 ms delay.
						if (getZoomLevel() == 2 && boardLayout != null) {
							boardImage2.scrollBy(0 - boardOffsetX, 0 - boardOffsetY);

							GameBoardActivity.this.moveBoardElements(getBoardOffsetX(), getBoardOffsetY());
							GameBoardActivity.this.toggleZoom();
						}
					} catch (Exception e) {}
				}
			});

			uiHandler.postDelayed(worker, 500);
		}
	}

	public void returnTileToRack(int x, int y) {
		TileLayout layout = appStorage.getTileLayout();
		TileView view = (TileView) layout.tiles[x][y];

		if (view == null) {
			return;
		}

		// The board is changed only when the rack has a free slot; with a full rack the tile stays
		// where it is.
		for (int i = 0; i < 8; i++) {
			if (layout.rackTiles[i] == null) {
				boardLayout.removeView(view);

				// Tile is no longer on the board
				layout.tiles[x][y] = null;

				// Clear the cell's tile
				layout.cells[x][y].setTile(null);
				view.releaseCache();

				// The rack gets a fresh view built from the letter; the board view's cache is
				// released and it is not reused.
				TileView boardTile = new TileView(this, view.letter, i, 15, false, false);

				rackLayout.addView(boardTile);
				layout.rackTiles[i] = boardTile;

				break;
			}
		}
	}

	/**
	 * Places the tile on the square stored in lastMove, so lastMove must be set before this is
	 * called.
	 */
	public void moveTileToBoard(int index) {
		TileLayout layout = appStorage.getTileLayout();
		TileView tile = layout.rackTiles[index];
		if (tile == null) {
			return;
		}

		// Remove the tile from the rack
		layout.rackTiles[index] = null;
		this.rackLayout.removeView(tile);

		// Move the tile to the board
		layout.tiles[lastMove[0]][lastMove[1]] = tile;
		layout.cells[lastMove[0]][lastMove[1]].setTile(new Tile(
				tile.letter, lastMove[0],lastMove[1], false, false));
		// Recorded so promptPlaceOnRack can tell whether anything was placed this turn.
		placedTiles.add(new GridCell(lastMove[0],lastMove[1], tile.getValue()));

		// Position the tile on the board
		tile.placeTile(true, lastMove[0], lastMove[1]);

		// Add tile to board and refresh score
		boardLayout.addView(tile);
		showMoveScore(calculatePlacementScore(lastMove[0], lastMove[1], tile.getValue(), 0));

		showTutorial();
	}

	public void scrollToTile(final TileView view) {
		if (view == null) {
			return;
		}

		if (boardLayout == null) {
			return;
		}

		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					// Zooms only when auto zoom is on and the board is at zoom level 1.
					if (session.isAutoZoomEnabled() == false || getZoomLevel() != 1 || boardLayout == null) {
						return;
					}
					setCurrentIndex(0);
					setCurrentTurn(0);

					// The centre of the tile as a fraction of board size. Example: left 100, width
					// 40, board width 600 gives (100+20)/600 = 0.2.
					float newX = (view.getLeft() + view.getWidth() / 2) / (float) boardLayout.getWidth();
					float newY = (view.getTop() + view.getHeight() / 2) / (float) boardLayout.getHeight();

					setDragX(newX * GameBoardActivity.boardScale);
					setDragY(newY * GameBoardActivity.boardScaleY);

					toggleZoom();
				} catch (Exception e) {	}
			}
		});
		uiHandler.postDelayed(worker, 500);
	}

	public void clearTileViews() {
		if (rackTiles != null) {
			for (int i = 0; i < rackTiles.size(); i++) {
				// These views are removed from boardLayout, not rackLayout.
				boardLayout.removeView(rackTiles.get(i));
				rackTiles.get(i).attached = false;
				rackTiles.get(i).shown = false;
				rackTiles.get(i).clear();
				rackTiles.get(i).invalidate();
			}
		}
	}

	/**
	 * Move the rack tile matching the letter onto the board
	 * 
	 * @param tileLetter Letter of tile to place
	 * @param x X-Coordinate of placement
	 * @param y Y-Coordinate of placement
	 * @param fromOutside Whether the tile is marked for game analysis
	 */
	public void placeLetterTile(char tileLetter, int x, int y, boolean fromOutside) {
		// Check that requested tile is on the rack
		TileLayout layout = appStorage.getTileLayout();
		TileView tile = null;

		for (int i = 0; i < 8; i++) {

			tile = (TileView) layout.rackTiles[i];

			if (tile == null) {
				continue;
			}

			// A lower-case letter takes the first blank on the rack; an upper-case one needs a
			// tile whose letter matches exactly. Any other character matches nothing. If no tile
			// matches, the board is left unchanged.
			if (Character.isLowerCase(tileLetter)) {
				// Tile has to be blank to place as lower case
				if (tile.blank == false) {
					continue;
				}
			} else if (Character.isUpperCase(tileLetter)) {
				// Tile has to be regular to place as upper case
				if (tileLetter != tile.letter) {
					continue;
				}
			} else {
				continue;
			}

			// Remove tile from rack
			layout.rackTiles[i] = null;
			rackLayout.removeView(tile);

			// We found and placed requested tile
			if (tile.blank == false) {
				tile.placeTile(true, x, y);
			} else {
				tile.placeAsBlank(tileLetter, x, y);
			}
			
			// Only ever sets the flag; a false value keeps whatever state the tile already has.
			if ( fromOutside == true ) {				
				tile.setAnalizeGame(true);
			}
			
			tile.refreshCache();

			// Add tile to board stack
			layout.tiles[x][y] = tile;

			// Add tile to linear layout
			boardLayout.addView(tile);
			return;
		}
	}

	/**
	 * Show submit move confirmation
	 */
	public void showSubmitDialog() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {

				try {
					String send_move = getString(R.string.send_move);

					if (session.isFewMovesSent() == true) {
						send_move += getString(R.string.disable_from_settings_page);
					}

					// Counted each time the dialog is shown, before the player answers.
					session.incrementSendMoveCount();
					alertBuilder = new AlertDialog.Builder(GameBoardActivity.this);
					// The roles are crossed: the positive button carries the NO label and only
					// cancels, while the negative button carries yes and submits the play.
					alertBuilder.setMessage(send_move).setCancelable(true)
							.setPositiveButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_CANCEL_PLAY_BUTTON.name());

									dialog.cancel();
									alertBuilder = null;
								}
							}).setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									onPlayButtonClicked();

									logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_SUBMIT_PLAY_BUTTON.name());

									dialog.cancel();
									alertBuilder = null;

									return;
								}
							});

					AlertDialog compose_alert = alertBuilder.create();
					compose_alert.show();

				} catch (Exception ex) {};
			}
		});
	}

	/**
	 * Each call recycles the bitmap returned by the previous call, so callers must not keep an
	 * earlier result. An empty cell returns that previous bitmap unchanged, which may be null.
	 */
	public Bitmap renderTile(int x, int y) {

		boardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		boardPaint.setAntiAlias(true);
		boardPaint.setFakeBoldText(true);

		TileLayout layout = appStorage.getTileLayout();
		Tile grid = layout.cells[x][y].getTile();

		if (grid == null) {
			return helpBitmap;
		}

		// Default text color
		if ((grid != null) && (grid.found == true)) {
			boardPaint.setARGB(255, 255, 255, 255);
		} else {
			boardPaint.setARGB(255, 0, 0, 0);
		}

		Rect boundsRect = new Rect(0, 0, this.boardSize, this.boardSize);

		if (helpBitmap != null) {
			helpBitmap.recycle();
			helpBitmap = null;
		}

		// Decoded once and kept as a mutable ARGB_8888 copy; every call scales from this cached
		// bitmap.
		if (centerBitmap == null) {
			centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.l0l).copy(Bitmap.Config.ARGB_8888,
					true);
		}

		helpBitmap = Bitmap.createScaledBitmap(centerBitmap, boundsRect.width(), boundsRect.height(), false);

		Canvas c = new Canvas(helpBitmap);
		c.setDrawFilter(this.drawFilter);

		// Add tile background
		Bitmap scaledHelpBitmap = null;
		// Found tiles get a blue background with white text, others yellow with black. Blanks
		// switch the text to red below.
		if (grid.found == true) {
			scaledHelpBitmap = this.scaleBitmap(layout.getBitmap(GameSettings.TileColor.TILE_BLUE),
					boundsRect.height(), boundsRect.width());

		} else {
			scaledHelpBitmap = this.scaleBitmap(layout.getBitmap(GameSettings.TileColor.TILE_YELLOW),
					boundsRect.height(), boundsRect.width());
		}

		c.drawBitmap(scaledHelpBitmap, 0, 0, boardPaint);

		String txt = "";

		if (grid.isBlank == true) {
			boardPaint.setARGB(255, 255, 0, 0);
			txt = Character.toString(grid.originalLetter).toUpperCase();
		} else {
			txt = Character.toString(grid.letter).toUpperCase();
		}

		Rect bounds = new Rect();
		float f1 = 0.6f; 
		boardPaint.setTextSize(3+ GameSettings.tileSpacing*f1);
		// Only the first character is measured, so txt is expected to be one letter.
		boardPaint.getTextBounds(txt, 0, 1, bounds);

		// Example with boardSize 60 and a glyph 20 wide: offset is (60-20)/3 = 13.3, or
		// (60-20)/2.2 = 18.2 for a blank. delta is then 60-20-13.3 = 26.7, the space right of the
		// letter.
		float offset = (float) (((boundsRect.right - boundsRect.left) - bounds.width()) / ((grid.isBlank == true) ? 2.2 : 3));

		float letterYspot = (float) ((boundsRect.bottom - boundsRect.top) - (bounds.height() / 1.8));
		float delta = (float) ((boundsRect.right - boundsRect.left) - bounds.width() - offset);

		// Draw letter value
		c.drawText(txt, offset, letterYspot, boardPaint);

		int remaining = appStorage.getLetterSet().getLetterScore(grid.letter);
		if (remaining > 0) {
			Rect range = new Rect();

			// Draw remaining count
			boardPaint.setTextSize(1+0.30f*GameSettings.tileSpacing);
			boardPaint.getTextBounds(Integer.toString(remaining), 0, Integer.toString(remaining).length(), range);
			letterYspot = (float) ((boundsRect.bottom - boundsRect.top) - (range.height() / 2.75f));

			// Two-digit counts divide the leftover space by 5 instead of 2.5, so they start
			// further left and still fit.
			if (remaining > 9) {
				offset = (float) ((boundsRect.right - boundsRect.left) - delta + ((delta - range.width()) / 5));
				c.drawText(Integer.toString(remaining), offset, letterYspot, boardPaint);
			} else {
				offset = (float) ((boundsRect.right - boundsRect.left) - delta + ((delta - range.width()) / 2.5));
				c.drawText(Integer.toString(remaining), offset, letterYspot, boardPaint);
			}
		}

		// At the tile image's own size scaleBitmap returns the shared tile image itself, which must stay.
		if (scaledHelpBitmap != layout.getBitmap(grid.found ? GameSettings.TileColor.TILE_BLUE : GameSettings.TileColor.TILE_YELLOW)) scaledHelpBitmap.recycle();
		return helpBitmap;
	}

	/**
	 * Open the possible moves panel
	 */
	public void showRackView() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				// Only one panel is opened at a time.
				if (activeGame != null) {
					return;
				}

				session.playSound(GameSettings.soundButtonTouch);

				activeGame = new PossibleMovesPanel(GameBoardActivity.this, overlayLayout, rootLayout);
				activeGame.setOnActionListener(new PossibleMovesPanel.PanelActionListener() {});

				activeGame.setComponent(gameComponent);
				rootLayout.addView(activeGame);
				activeGame.setVisibility(View.VISIBLE);
			}
		});
	}

	public void updateButtonVisibility() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				archivePanel.setVisibility(View.VISIBLE);

				hintPanel.setVisibility(View.GONE);

				helpBar.setVisibility(View.GONE);
				hiddenTitleView.setVisibility(View.GONE);

				// Three states: finished game ("F"), the player's turn, and waiting for the other
				// side. Robot sync targets hide the archive controls in the finished state.
				if (appStorage.getGameState().gameStatus.equalsIgnoreCase("F")) {
					if ((appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN)
							|| (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST)) {

						boardControlsLayout.setVisibility(View.GONE);
						refreshGameButton.setVisibility(View.GONE);
						passTurnButton.setVisibility(View.GONE);
						archiveBarLayout.setVisibility(View.GONE);
						optionsMenuLayout.setVisibility(View.VISIBLE);
						actionLayout.setVisibility(View.GONE);
						analyzeButton2.setVisibility(View.GONE);
						archiveNextButton.setVisibility(View.GONE);
					} else {
						passTurnButton.setVisibility(View.GONE);
						boardControlsLayout.setVisibility(View.GONE);
						refreshGameButton.setVisibility(View.GONE);
						archiveBarLayout.setVisibility(View.GONE);
						archivePanel.setVisibility(View.GONE);

						actionLayout.setVisibility(View.VISIBLE);
						archiveNextButton.setVisibility(View.VISIBLE);
						analyzeButton2.setVisibility(View.VISIBLE);
						optionsMenuLayout.setVisibility(View.GONE);
					}
				} else if (appStorage.getGameState().isMyTurn == true) {
					if ((appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_MAIN)
							|| (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_ROBOT_LIST)) {

						if (appStorage.getCachedRecord().getMode().equalsIgnoreCase("SOLITAIRE")) {
							passTurnButton.setVisibility(View.GONE);
						} else {
							if (appStorage.getCachedRecord().getMode().equalsIgnoreCase("PASS_N_PLAY")) {
								boardImage.setVisibility(View.VISIBLE);
								passTurnButton.setVisibility(View.VISIBLE);
							} else {
								passTurnButton.setVisibility(View.VISIBLE);
							}
						}
					} else {
						passTurnButton.setVisibility(View.VISIBLE);
					}

					boardControlsLayout.setVisibility(View.VISIBLE);
					refreshGameButton.setVisibility(View.GONE);
					archiveBarLayout.setVisibility(View.GONE);
					optionsMenuLayout.setVisibility(View.VISIBLE);
					actionLayout.setVisibility(View.GONE);
					analyzeButton2.setVisibility(View.GONE);
					archiveBackGameButton.setVisibility(View.GONE);
					archiveNextButton.setVisibility(View.GONE);
				} else {
					passTurnButton.setVisibility(View.GONE);
					boardControlsLayout.setVisibility(View.GONE);

					if (appStorage.getSyncTarget() == GameSettings.SyncTarget.STC_TUTORIAL) {
						refreshGameButton.setVisibility(View.GONE);
					} else {
						refreshGameButton.setVisibility(View.VISIBLE);
					}

					archiveBarLayout.setVisibility(View.VISIBLE);
					musicIcon.setImageResource(R.xml.select_next_btn);
					nextLabel.setTextColor(Color.parseColor("#69717e"));

					optionsMenuLayout.setVisibility(View.VISIBLE);
					actionLayout.setVisibility(View.GONE);
					analyzeButton2.setVisibility(View.GONE);
					archiveBackGameButton.setVisibility(View.GONE);
					archiveNextButton.setVisibility(View.GONE);
				}

				// Every visibility change resets the displayed move score to 0.
				showMoveScore(0);
			}
		});
	}

	public void showSortDialog() {

		menuBuilder = new AlertDialog.Builder(this);
		menuItems = new Vector<String>();

		menuItems.addElement(getString(R.string.shuffle_tiles));
		menuItems.addElement(getString(R.string.special_sort));
		menuItems.addElement(getString(R.string.az_sort));

		CharSequence[] array = menuItems.toArray(new CharSequence[menuItems.size()]);

		menuBuilder.setItems(array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (session != null) {
					session.playSound(GameSettings.soundShuffle);
				}
				// The cases follow the order the items were added to menuItems, so both must
				// change together.
				switch (which) {

					case 0: {
						animateRackShuffle();
						break;
					}

					case 1: {
						sortTiles(SortMode.SPECIAL_SORT);
						break;
					}

					case 2: {
						sortTiles(SortMode.ATOZ_SORT);
						break;
					}
				}

			}
		});

		menuDialog = menuBuilder.create();
		menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (menuItems != null) {
					menuItems.removeAllElements();
					menuItems = null;
				}
				menuBuilder = null;
			}
		});
		menuDialog.show();
	}

	public void showFeatureDialog() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				try {
					// A builder that is still set blocks a second dialog; it is cleared only by
					// the OK button.
					if (featureDialogBuilder != null) {
						return;
					}

					featureDialogBuilder = new AlertDialog.Builder(GameBoardActivity.this);
					featureDialogBuilder.setMessage(getString(R.string.get_feature_again)).setCancelable(true)
							.setNeutralButton(getString(R.string.com_facebook_dialogloginactivity_ok_button),
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int id) {

											session.setWordMeaning(false);
											rackLayout2.setVisibility(View.GONE);

											dialog.cancel();
											featureDialogBuilder = null;
										}
									});

					AlertDialog compose_alert = featureDialogBuilder.create();
					compose_alert.show();

				} catch (Exception ex) {};
			}
		});
	}

	@Override
	public void onStatsRefreshed()
	{
		runOnUiThread(new Thread() {
			@Override
			public void run() {

				try {
					launchIntent = new Intent(GameBoardActivity.this, StatisticsActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(launchIntent, 10002);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
					
				} catch (Exception ex) {};
			}
		});
   }

	public void openStatistics() {
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				try {
					launchIntent = new Intent(GameBoardActivity.this, StatisticsActivity.class);
					launchIntent.putExtra("offline_stats", true);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Uses the same request code as onStatsRefreshed; the only difference is the
					// offline_stats extra.
					GameBoardActivity.this.startActivityForResult(launchIntent, 10002);
					overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

				} catch (Exception ex) {};
			}
		});
	}
    
    /**
     * True as soon as any tile view on the 15x15 layout has onRack false; the break leaves only
     * the column loop, so the remaining rows are still scanned without changing the result.
     */
    public boolean hasUnconfirmedTile(){
        boolean found=false;
        for(int r=0;r<15;r++){
            for(int c=0;c<15;c++){
                TileView tv=appStorage.getTileLayout().tiles[r][c];
                if(tv!=null){
                    if(!tv.onRack){
                        found=true;  //found unconfirmedTile
                        break;
                    }
                }
            }
        }
        return found;
    }
    
    /**
     * Only entries whose status is "r" (any case) are changed; index must be valid in both entries
     * and wordTiles.
     */
    public void highlightWord(int index){
        GameData gd=appStorage.getGameData();
        if(gd.records.get(index).getDetail().equalsIgnoreCase("r")){
            ItemList list = gd.rounds.get(index);
            TileLayout layout=appStorage.getTileLayout();
            for(int a=0;a<list.getItems().size();a++){
                Tile2 t=(Tile2)list.getItems().get(a);
                TileView tv=layout.tiles[t.row][t.col];
                if(tv!=null){
                    if(!tv.onRack){
                        // Marks the word's tiles onRack and redraws their cache; unhighlightWord
                        // clears the same flag without the status check.
                        tv.onRack=true;
                        tv.setAnalizeGame(false);
                        tv.refreshCache();  //redraw cache
                        layout.tiles[t.row][t.col]=tv;
                    }
                }
            }
            appStorage.setTileLayout(layout);
        }
    }
    
    /**
     * Does nothing when there is no game state; modes other than delete and save are ignored.
     */
    public void handleMenuMode(GameSettings.SaveMode mode){
        GameState gs=appStorage.getGameState();
        if(gs!=null){
            switch(mode){
                case MODE_DELETE:
                    // The state is cleared in memory and in the session before preferences are
                    // written, so the deletion is what gets persisted.
                    appStorage.setGameState(null);
                    session.setSavedGame(null);
                    session.savePreferences();
                    break;
                case MODE_SAVE:
                    session.setSavedGame(gs.serialize());
                    session.savePreferences();
                    break;
            }            
        }
    }
    public void unhighlightWord(int index){
        ItemList list = appStorage.getGameData().rounds.get(index);
        TileLayout layout=appStorage.getTileLayout();
        for(int a=0;a<list.getItems().size();a++){
            Tile2 t=(Tile2)list.getItems().get(a);
            TileView tv=layout.tiles[t.row][t.col];
            if(tv!=null){
                if(tv.onRack){
                    tv.onRack=false; //making it not to be on rack
                    tv.refreshCache();
                }
            }
        }
    }
    
    /**
     * Recursively scores a newly placed word: starting from the tile at row,col it walks each
     * side; confirmed tiles add their letter score, and the first unconfirmed tile is scored by a
     * recursive call that is told which side it was reached from, so that side is not walked
     * twice.
     */
    public void scoreAndExtendWord(int row,int col, int score,int source){
        // premiumLayout is read as a 15x15 grid in row order; e.g. row 2, col 3 reads index 33.
        char premium=defaultBoardSpec.charAt((row*15)+col);
        int premiumType=1;
        switch(premium){
            case 'C':
                // wordMultiplier is a field, so it builds up across the recursive calls; here 1 or
                // 2 becomes 2, and 3 becomes 6.
                if(wordMultiplier>2){
                    wordMultiplier*=2; //DOUBLED MULTIPLIER
                }
                else {
                    wordMultiplier=2;
                }
                break;
            // Letter premiums scale only this tile's score, before it is added to either word.
            case 'B':
                score*=3;
                break;
            case 'L':
                score*=2;
                break;
            case 'R':
                // 1 becomes 3 and 2 becomes 6; from 3 upward it is tripled only when divisible by
                // 3, so 4 stays 4.
                if(wordMultiplier<3){
                    wordMultiplier*=3;    
                }
                else if(wordMultiplier%3==0){
                    wordMultiplier*=3;
                }
                premiumType=3;
                break;
            case 'P':
                // 1 becomes 2; from 2 upward only even values are doubled, so 3 stays 3.
                if(wordMultiplier<2){
                    wordMultiplier=2;       
                }
                else if(wordMultiplier%2==0){
                    wordMultiplier*=2;
                }
                premiumType=2;
                break;
        }
                
        //determine direction (source: 0 = first tile, 1/3 = reached from the left/right neighbour, 2/4 = from the upper/lower one)
        if(source==1 || source==3){
            direction=1;    
        }
        else if(source==2 || source==4){
            direction=2;
        }
        else{
            direction=0;
        }
        
        //EXTEND THE WORD HORIZONTAL
        boolean blankLeft=false;
        boolean blankRight=false;
        boolean blankTop=false;
        boolean blankBottom=false;
        int scoreH=0;
        int scoreV=0;
        
        //left check
        if(col>0 && source!=1){   
            // The walk stops at the first empty cell or unconfirmed tile; past an unconfirmed
            // tile, the recursive call continues the walk from there.
            for(int newCol=col-1;newCol>=0;newCol--){
                Tile letter = appStorage.getTileLayout().cells[row][newCol].getTile();
                if(letter!=null){
                    if(!letter.locked){
                        // Counts tiles reached by recursion; the starting tile is not counted.
                        hitCount++;
                        scoreAndExtendWord(row, newCol,appStorage.getLetterSet().getLetterScore(letter.letter), 3);
                        break;
                    }
                    else{
                        blankLeft=letter.isBlank;
                        scoreH+=appStorage.getLetterSet().getLetterScore(letter.letter);
                    }
                }
                else{
                    break; //empty square ends the word
                }
            }
        }
        
        //right check
        if(col<14 && source!=3){
            for(int newCol=col+1;newCol<=14;newCol++){
                Tile letter = appStorage.getTileLayout().cells[row][newCol].getTile();
                if(letter!=null){
                    if(!letter.locked){
                        hitCount++;
                        scoreAndExtendWord(row, newCol, appStorage.getLetterSet().getLetterScore(letter.letter), 1);
                        break;
                    }
                    else{
                        blankRight=letter.isBlank;
                        scoreH+=appStorage.getLetterSet().getLetterScore(letter.letter);
                    }
                }
                else{
                    break; //empty square ends the word
                }
            }
        }
        
        //H check
        int totalScore=scoreH; 
        if(totalScore>0){
            // Reached from a column (source 2 or 4), the row is a cross word and takes this
            // square's premiumType; e.g. neighbours worth 3 and 4 plus a tile worth 2 on an 'R'
            // square add (7+2)*3 = 27 to busyFlag.
            if( (source==2) || (source==4) ){                           
                busyFlag+=(totalScore+score)*premiumType;
            }
            else if((source==1) || (source==3) ){
                busyFlag+=(totalScore+score);
            }
            else{
                // direction is a field that every recursive call overwrites, so for the first tile
                // (source 0) it holds the value left by the last recursion, not the 0 set above; 1
                // here means the horizontal walk went on into another unconfirmed tile.
                if(source==0 && direction==1){
                    busyFlag+=(totalScore+score);   
                }
                else{
                    busyFlag+=(totalScore+score)*premiumType;    
                }
            }    
        }
        else if( (source==1) || (source==3) || (source==0 && direction==1) ){
            busyFlag+=score;
        }
        else if(blankLeft || blankRight){
            //scored blanks
            busyFlag+=score*premiumType;
        }      
        
        //EXTEND THE WORD VERTICAL
        
        //top check
        if(row>0 && source!=2){
            for(int newRow=row-1;newRow>=0;newRow--){
                Tile letter = appStorage.getTileLayout().cells[newRow][col].getTile();
                if(letter!=null){
                    if(!letter.locked){    
                        hitCount++;
                        scoreAndExtendWord(newRow, col, appStorage.getLetterSet().getLetterScore(letter.letter), 4);
                        break;
                    }
                    else{
                        blankTop=letter.isBlank;
                        scoreV+=appStorage.getLetterSet().getLetterScore(letter.letter);
                    }
                }else{
                    break; //empty square ends the word
                }    
            }   
        }   
        
        
        //bottom check
        if(row<14 && source!=4){
            for(int newRow=row+1;newRow<=14;newRow++){
                Tile letter = appStorage.getTileLayout().cells[newRow][col].getTile();
                if(letter!=null){
                    if(!letter.locked){
                        hitCount++;
                        scoreAndExtendWord(newRow, col, appStorage.getLetterSet().getLetterScore(letter.letter), 2);
                        break;
                    }
                    else{
                        blankBottom=letter.isBlank;
                        scoreV+=appStorage.getLetterSet().getLetterScore(letter.letter);
                    }
                }
                else{
                    break; //empty square ends the word
                }
            }
        }
         
        //V check
        totalScore=scoreV;
        if(totalScore>0){
            if( (source==1) || (source==3) ){
                crossScore+=(totalScore+score)*premiumType;
            }
            else if((source==2) || (source==4) ){
                crossScore+=(totalScore+score);
            }
            else{
                if(source==0 && direction==2){
                    crossScore+=(totalScore+score);   
                }
                else{
                    crossScore+=(totalScore+score)*premiumType;    
                }
            }    
        }
        else if( (source==2) || (source==4) || (source==0 && direction==2) ){
            crossScore+=score;
        }
        else if(blankTop || blankBottom){
            crossScore+=score*premiumType;
        } 
    }
    
    
    
    public class BoardGestureListener extends GestureDetector.SimpleOnGestureListener { 
        @Override
        public boolean onDown(MotionEvent e) {            
            // Returning true for the down event keeps the rest of the gesture flowing, since
            // onTouch returns the detector's result.
            return true;
        } 
              
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
             
             if(gestureReady){             
                return panBoard((int)distanceX,(int)distanceY);    
            }
            else{
                return false;
            }
        } 
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // gestureReady stays false for 700 ms until GestureResetTask runs, blocking further
            // zooms and pans during the animation.
            if(gestureReady){
                gestureReady=false;
                if(getZoomLevel()==1){
                    setCurrentIndex(0);
                    setCurrentTurn(0);
                    // The tap point is stored as a fraction of the image size; e.g. a tap at x=240
                    // on a 480-wide image gives 0.5.
                    setDragX(e.getX()/boardImage2.getWidth());
                    setDragY(e.getY()/boardImage2.getHeight());   
                }
                else if(getZoomLevel()==2){
                    // The scroll offset is undone before zooming out, so the board returns to its
                    // unscrolled position.
                    boardImage2.scrollBy(-boardOffsetX, -boardOffsetY);
                    moveBoardElements(getBoardOffsetX(),getBoardOffsetY());
                }
                toggleZoom();
                
                //start timer
                animTimer = new Timer();
                animTimer.schedule(new GestureResetTask(),700);
            }
            return false;
        }
    }
    
    public class BoardTouchListener implements View.OnTouchListener {
        @SuppressLint("NewApi") 
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            
            try{
                
                if(hasMinSdk() && scaleDetector!=null){
                    
                    // The scale detector sees every event before the gesture detector, and
                    // rackOffset/tileScale keep the last position of the active pointer for
                    // onScale to use as the zoom point.
                    scaleDetector.onTouchEvent(event);
                    int action=event.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:{
                            final float x = event.getX();
                            final float y = event.getY();
    
                            // Remember where we started (for dragging)
                            rackOffset = x;
                            tileScale = y;
                            // Save the ID of this pointer (for dragging)
                            activePointerId = event.getPointerId(0);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Find the index of the active pointer and fetch its position
                            final int pointerIndex = event.findPointerIndex(activePointerId);
                            final float x = event.getX(pointerIndex);
                            final float y = event.getY(pointerIndex);


                            rackOffset=x;
                            tileScale=y;

                            break;
                        }
                        case MotionEvent.ACTION_POINTER_UP: {

                            // Extracts which pointer went up from the masked action bits.
                            final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            final int pointerId = event.getPointerId(pointerIndex);

                            if (pointerId == activePointerId) {
                                // This was our active pointer going up. Choose a new
                                // active pointer and adjust accordingly.
                                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                                rackOffset = event.getX(newPointerIndex);
                                tileScale = event.getY(newPointerIndex);
                                activePointerId = event.getPointerId(newPointerIndex);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            // -1 means no pointer is being tracked.
                            activePointerId = -1;
                            break;
                        }
                        case MotionEvent.ACTION_UP:{
                            activePointerId = -1;
                            break;
                        }                   
                    }
                    
                    
                }
                
                return getGestureDetector().onTouchEvent(event);    
            }
            catch(Exception e){
                logError(e);
                return false;
            }
            
            
        }
    }
    
    
    //this class handles the gestures
    private class BoardScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            float scaleFactor=detector.getScaleFactor();
            if(gestureReady){
              // Only a spread at level 1 zooms in and only a pinch at level 2 zooms out; other
              // combinations leave the zoom as is.
              if(getZoomLevel()==1 && scaleFactor>1){            
                gestureReady=false;
                setCurrentIndex(0);
                setCurrentTurn(0);
                setDragX(rackOffset/boardImage2.getWidth());
                setDragY(tileScale/boardImage2.getHeight());
                toggleZoom();
                
                //start the timer
                animTimer = new Timer();
                animTimer.schedule(new GestureResetTask(),700);
                
            }
            else if(getZoomLevel()==2 && scaleFactor<1){
                gestureReady=false;
                boardImage2.scrollBy(-boardOffsetX, -boardOffsetY);
                moveBoardElements(getBoardOffsetX(),getBoardOffsetY());
                
                
                toggleZoom();
                
                //start the timer
                animTimer = new Timer();
                animTimer.schedule(new GestureResetTask(),700);
            }             
            }
            
            
            // Always true, so the detector treats each scale step as consumed.
            return true;
        }
    } 
    
    
    
    /**
     * Runs on the Timer's background thread and only reopens gestures.
     */
    class GestureResetTask extends TimerTask{
        @Override
        public void run(){
            gestureReady=true;    
        }
    }
    
    public void redrawWordTiles(int index) {
        GameData gd = appStorage.getGameData();
        // Same "r" status gate as highlightWord; each tile of the word is placed again at its
        // stored row and column.
        if (gd.records.get(index).getDetail().equalsIgnoreCase("r")) {
            ItemList list = gd.rounds.get(index);
            for (int a = 0; a < list.getItems().size(); a++) {
                Tile2 t = (Tile2) list.getItems().get(a);
                placeLetterTile(t.letter, t.row, t.col, false);
            }
        }

    }

	/**
	 * True once a tile covers the centre cell (7,7), which the first move must cover.
	 */
	public boolean isCentered() {
		return appStorage.getTileLayout().cells[7][7].getTile() != null;
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Next-game button: opens the first other game waiting for the user's move in the account
	 * list, or goes back to the list when none waits.
	 */
	private void syncBoardState() {
		GameListManager account = appStorage.getAccount();
		if (account != null) {
			for (Game game : account.getMyTurnGames()) {
				if (game != null && game.myTurn && game != account.lastGame) {
					sendMoveAsync(game, true);
					return;
				}
			}
		}
		returnToPreviousScreen();
	}
}
