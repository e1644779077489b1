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
import app.model.GridCell;
import app.model.Player;
import app.model.PossibleMoveScorer;
import app.model.PossibleMovesPanel;
import app.model.RackStore;
import app.model.ScoreTile;
import app.model.TileLayout;
import app.model.TileView;
import network.HttpClient;
import app.ui.BingoShareDialog;
import ui.GamePanel;
import ui.GameSummaryDialog;
import app.ui.ReviewPrompt;
import app.ui.TipPopup;
import app.ui.TutorialTip;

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
	GamePanel gamePanel;

	/**
	 * One byte per cell of the 15 × 15 board.
	 */
	private byte letterGrid[][] = new byte[15][15];

	private Bag boardHelper = null;
	private Rack leftBoardView = null;
	private Rack rightRack = null;
	public GameSession gameType = null;
	public Player gameListener;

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
	public RelativeLayout boardRowLayout = null;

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
	private LinearLayout actionColumnOne =null;
	private LinearLayout actionColumnTwo =null;
	private LinearLayout actionColumnThree =null;
	private LinearLayout actionColumnFour =null,archivePanel =null,hintPanel =null,actionLayout =null,boardControlsLayout =null,
	lineLayout14 =null,lineLayout15 =null,lineLayout7 =null,adTabLayout =null,archiveControls =null,helpBar=null,
	archiveNextButton=null,lineLayout18=null,analyzeButton2=null,bottomBarLayout=null, archiveBarLayout=null, boardRow=null,archiveBackGameButton=null;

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
	boolean gameLoaded=false;
	TwoLetterWordsPage eventListener = null;
	DictionaryDialog tileAdapter = null;
	TileBagDialog boardHelper2 = null;
	SwapDialog rulesDialog = null;
	StatsDialog chatHelper = null;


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
				showScreen(contentLayout,boardHelper2.getView(),true);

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
					if (session.getTileLayout().tiles[j] == null) {
						final TileView tileView = new TileView(GameBoardActivity.this, outLetters.charAt(i), j,
								15, false,false);
						rackLayout.addView(tileView);
						if(session.getTileLayout()!= null)
							session.getTileLayout().tiles[j] = tileView;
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
		if (accountManager.getUser().isPremium())
			menuItems.addElement(getString(R.string.stats_unseen_tiles));
		else menuItems.addElement(getString(R.string.tiles_remaining));
		
		CharSequence[] items =  (CharSequence[]) menuItems.toArray(new CharSequence[menuItems.size()]);
		
		menuBuilder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
				case 0:	showTwoLetterDialog();break;
				case 1:	showJustDictionary();break;
				case 2:	if (GameBoardActivity.this.accountManager.getUser().isPremium()) resetDialogs();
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
					TileView tile = session.getTileLayout().tiles[j];
					if (tile != null && tile.letter == c) {
						tile.setVisibility(View.GONE);
						rackLayout.removeView(tile);
						session.getTileLayout().tiles[j] = null;
						tile.release();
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
					if (session.getTileLayout().tiles[j] == null) {
						final TileView tileView = new TileView(GameBoardActivity.this, toAdd.charAt(i), j,
								15, false,false);
						rackLayout.addView(tileView);
						session.getTileLayout().tiles[j] = tileView;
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
			overlayLayoutObserver = boardRowLayout.getViewTreeObserver();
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
								bottomDialog.show(boardRowLayout,rootLayout,true);
							}
						});
					}
				}
			});
		}catch(Exception e){MainActivity.logError(e);}
	}

	private void checkPaceMessage() {
		// Reset comes before the dialog so the pace message shows once per enabling.
		if (analytics.isEnabled()) {
			analytics.reset();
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
				showScreen(contentLayout,eventListener.getRootView(),true);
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
			session.getPossibleMoves().removeAllElements();
			session.setSelectedMove(null);
		}
	}

	private void findBestCell(){
		// With no placed tiles both entries stay -1.
		bestCell[0]=bestCell[1]=-1;
		for(int i=0;i<placedTiles.size();i++) {
			GridCell e = placedTiles.get(i);
			if (bestCell[0] < e.getRow()) {
				bestCell[0] = e.getRow();
				bestCell[1] = e.getColumn();
			} else if (bestCell[1] < e.getColumn()) {
				bestCell[0] = e.getRow();
				bestCell[1] = e.getColumn();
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
			request.put("dic", GameBoardActivity.this.session.getDictionary().getCode());
			request.put("word",keyword);
			// Up to three attempts while the server gives no answer
			while(true){
				 object = HttpClient.postJson(false, "https://dictionary.example/engine/dictionary_search_v1.php", request);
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
				
				showLookupResult(keyword);
				
			}
		}catch(Exception e){logError(e);}
	}

	private void scrollToBottom(){
		try{
			analytics.flush();
			if(feedbackPopup!=null) {
				feedbackPopup.dismiss();
				analytics.flush();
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
		session.setBoard(new Board(GameBoardActivity.this,  null, null));
		// An existing tile layout is kept so its rack views carry over; only a missing one is
		// created.
		if(session.getTileLayout() == null){
			session.setTileLayout(new TileLayout(GameBoardActivity.this));
		}

		 centerTileBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.star);
	
		// copy(..., true) gives a mutable bitmap that can be drawn on; decoded resources are
		// immutable.
		centerBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.l0l).copy(Bitmap.Config.ARGB_8888, true);
		// When bonus squares are off these four bitmaps stay null.
		if(session.getPreferences().isBonusSquaresEnabled()){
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
		GameSettings.tileSizeSmallDp = scaleWidthFloat(20);
		GameSettings.touchScaleY = scaleWidthFloat(30);


		// The rack is eight tile slots plus padding. For example, tileSpacing 40 on a small device
		// gives 8 × 40 + 34 = 354 px wide and 40 px high.
		rackLayout.getLayoutParams().width = GameSettings.tileSpacing * 8 + (GameSettings.largeDevice ? scaleWidth(8) : 34);
		rackLayout.getLayoutParams().height = GameSettings.tileSpacing;
		// boardImage is sized to the rack so the two stay the same size.
		boardImage.getLayoutParams().width = rackLayout.getLayoutParams().width;
		boardImage.getLayoutParams().height = rackLayout.getLayoutParams().height;
		session.getTileLayout().setMargin(gridMargin);

		// Robot and tutorial games build their board locally and skip the server-game check below.
		if(session.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_MAIN||session.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_LIST||session.getSyncTarget()==GameSettings.SyncTarget.STC_TUTORIAL){
			initRobotBoard();
			chatButton.setVisibility(View.GONE);
			boardRow.setVisibility(View.GONE);
			accountManager.getUser().isPremium();
			logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), session.getSyncTarget()==GameSettings.SyncTarget.STC_TUTORIAL?AnalyticsEvent.INIT_GAME_BOARD.name():AnalyticsEvent.AI_GAME_BOARD.name());
			if (analytics.isPaceEnabled()&&session.getSyncTarget()==GameSettings.SyncTarget.STC_ROBOT_MAIN) {
				analytics.startPace();
			}
	}else{
			// The screen closes when the game, its data or the dictionary is missing. The early
			// return leaves rackTiles null and offlineMode unchanged.
			if(session.getActiveGame()==null||session.getActiveGame().data==null||session.getDictionary()==null){
				logFirebaseEvent(AnalyticsSection.GAMELIST_SECTION.name(),
						AnalyticsEvent.ERROR_TRACE.name());
				returnToPreviousScreen();
				return;
			}
			refreshGameState(true);
			if(session.getActiveGame() != null && session.getActiveGame().data != null)
				logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(),
						AnalyticsEvent.FB_GAME_BOARD.name());
		}

		rackTiles=new Vector<ScoreTile>();
		// One hundred ScoreTile views are created up front.
		for(int i=0;i<100;i++)rackTiles.add(new ScoreTile(GameBoardActivity.this));
		GameSettings.offlineMode=false;
	}

	
}
