package com.garnera.dranenix;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.swipes.PageControl;
import com.dranenix.swipes.SwipeView;

import ads.InterstitialManager;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;

import java.util.Vector;

/**
 * This activity launch a series of static informative screens
 * for the novice player.
 * 
 */
public class TutorialActivity extends MainActivity {
	
	///////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////
	
	InterstitialManager navigator;
	
	/**
	 * Root container for each individual page
	 */
	private SwipeView swipeView;
	
	/**
	 * board indicator code
	 */
	private String boardCode = null;
	
	/**
	 * size for each tile on board
	 */
	private int tileSize = 0;
	
	/**
	 * size for each row on board
	 */
	private int rowSize = 0;
	
	/**
	 * collection of views for various floating boxes
	 */
	private Vector<RelativeLayout> overlayViews = new Vector<RelativeLayout>();

	/**
	 * Object used for manipulating an infobox's 
	 * position within the main body of the page.
	 */
	private RelativeLayout.LayoutParams overlayParams = null;

	/**
	 * Object specifying the structure of each floating row
	 */
	private LinearLayout.LayoutParams rowParams = null;

	/**
	 * Object specifying the structure for text
	 * on an information box
	 */
	private LinearLayout.LayoutParams textParams = null;
	
	/**
	 * The floating box used to draw a description against
	 * the tutorial board display. 
	 */
	private RelativeLayout overlayBox = null;

	/**
	 * Main area for each page excluding the 
	 * header and footer details.
	 */
	private RelativeLayout bodyLayout = null;

	/**
	 * Subheader layout object
	 */
	private RelativeLayout subHeaderLayout = null;

	/**
	 * make sure we only initialize the command pages on
	 * the very first run.  After that, it's all managed
	 * by the internal navigation functionality.
	 */
	private boolean firstRun = true;

	/**
	 * Used when operating on an individual row within a box
	 */
	private LinearLayout rowLayout = null;

	/**
	 * container which draws the board display
	 */
	private LinearLayout boardContainer = null;

	/**
	 * general text view object for vertical info
	 * boxes on the tutorial screen
	 */
	private TextView mainText = null;

	/**
	 * Each individual point in a column entry
	 */
	private TextView dashText = null;

	/**
	 * contains header text for each page
	 */
	private TextView headerText = null;

	/**
	 * subheader info for each page
	 */
	private TextView subHeaderText = null;

	/**
	 * Generic image view object
	 */
	private ImageView iconView = null;
	
	private PageControl pageControl = null;
	
	
	///////////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////////
	private void clearOverlays() {
		// Detaches every tracked overlay from the current bodyLayout and empties the list, so a
		// page's floating boxes start from none.
		if (this.overlayViews.size() > 0) {
			//clear any existing overlay boxes first
			for (int i=0; i < this.overlayViews.size(); i++) {
				this.bodyLayout.removeView(this.overlayViews.get(i));
			}
			this.overlayViews.removeAllElements();
		}
	}
	
	private void populatePages() {		
		// The Thread is only used as a Runnable here. run() executes on the UI thread, and no new
		// thread is started. Only pages 0 and 1 are built up front; the rest are built as the user
		// swipes.
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				((ViewGroup)((ViewGroup)swipeView.getChildContainer()).getChildAt(0)).addView(buildPage(0));
				((ViewGroup)((ViewGroup)swipeView.getChildContainer()).getChildAt(1)).addView(buildPage(1));
			}
		});
	}
	
	private View buildPage(int position) {
		// Every page is inflated from the same layout, and its content comes from the show method
		// chosen by position.
		View view = View.inflate(this, R.layout.tutorial_layout, null);

		//Header text
		RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);		
		headerParam.topMargin = this.scaleHeight(10);
		headerParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		//Cancel button
		RelativeLayout.LayoutParams closeBtnParam = new RelativeLayout.LayoutParams(
				scaleWidth(25), 
				scaleWidth(25));		
		closeBtnParam.rightMargin = this.scaleWidth(5);		   			
		closeBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The close button's bottom edge lines up with the header text's bottom edge.
		closeBtnParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tvTutorialHeaderTxt);		
    	
        // These fields are repointed at the views of the page being inflated. The show methods
        // called from the switch below draw into whatever these fields hold, so these lookups must
        // come first. Afterwards the fields refer to the most recently built page, which need not
        // be the page on screen.
        headerText = (TextView) view.findViewById(R.id.tvTutorialHeaderTxt);
        subHeaderLayout = (RelativeLayout) view.findViewById(R.id.rlTutorialSubHeader);
        subHeaderText = (TextView) view.findViewById(R.id.tvTutorialSubHeaderTxt);
    	bodyLayout = (RelativeLayout) view.findViewById(R.id.rlTutorialbody);
    	boardContainer = (LinearLayout) view.findViewById(R.id.llTutorialBoard);
    	
    	headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(20));
    	headerText.setTypeface(appStorage.getFonts().titleTypeface);
    	headerText.setLayoutParams(headerParam);
    	
    	ImageView cancelBtn = (ImageView) view.findViewById(R.id.ivCancelBtn);
    	cancelBtn.setLayoutParams(closeBtnParam);
    	cancelBtn.setOnClickListener(this);
    	
    	// The subheader gets a fixed scaled height, whatever the length of its text.
    	subHeaderLayout.getLayoutParams().height = this.scaleHeight(75);
    	subHeaderLayout.setPadding(scaleWidth(10), 0, scaleWidth(10), 0);
    	subHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidthFloat(15));
    	subHeaderText.setTypeface(appStorage.getFonts().bodyTypeface);
    	
    	//adjust tile size for our 15x15 board
		this.tileSize = ((GameSettings.boardWidthPixels - 32) / 15);
		
	    //specifies the total height of the board based on the
	    //adjusted tile size
	    this.rowSize = (this.tileSize * 15) + 32;
	   		    				
	    // tileSize is (boardWidthPixels - 32) / 15 using integer division, and rowSize is tileSize
	    // * 15 + 32. For a 480 px board width that gives 448 / 15 = 29 and 29 * 15 + 32 = 467. The
	    // board and the body share this height, so overlay positions from scale() line up with the
	    // board.
	    this.boardContainer.getLayoutParams().height = rowSize;   		    			   			    	    	
	    this.bodyLayout.getLayoutParams().height = rowSize;
	    
	    // show specific page based on current position
	    switch(position) {
		    // Positions 0 to 6 match the seven containers from onCreate. Any other position gets
		    // no header text, board or boxes set here.
		    case 0:
		    	this.showWelcome();
		    	break;
		    case 1:
		    	this.showNewWords();
		    	break;
		    case 2:
		    	this.showBonusSquares();
		    	break;
		    case 3:
		    	this.showRules();
		    	break;
		    case 4:
		    	this.showActionButtons();
		    	break;
		    case 5:
		    	this.showGameEnd();
		    	break;
		    case 6:
		    	this.showFinalPage();
		    	break;
	    }
				
		return view;
	}
	
	/**
     * Draws a 15x15 board design that is used 
     * repeatedly throughout the tutorial.
     */
	private void drawBoard15() {
		// boardCode must hold at least 225 characters, read row by row, or charAt throws. Each
		// tile has a 1 px right margin and each row a 1 px top and left margin, so the grey board
		// background shows through as grid lines. With tileSize 29, a row is 29 * 15 + 15 = 450 px
		// wide.
		this.boardContainer.removeAllViews();
		
		 //board tile
		  LinearLayout.LayoutParams tileParam = new LinearLayout.LayoutParams(this.tileSize, this.tileSize);
		  tileParam.rightMargin = 1;
		  
		  //each row
		  LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams((this.tileSize * 15) + (1 * 15), LinearLayout.LayoutParams.WRAP_CONTENT);
		  rowParam.topMargin = 1;
		  rowParam.leftMargin = 1;
		  
		  //last row
		  LinearLayout.LayoutParams lastRowParam = new LinearLayout.LayoutParams((this.tileSize * 15) + (1 * 15), LinearLayout.LayoutParams.WRAP_CONTENT);
		  lastRowParam.topMargin = 1;
		  lastRowParam.leftMargin = 1;
		  // Only the last row gets a bottom margin, which closes the grid along the bottom edge.
		  lastRowParam.bottomMargin = 1;
		 		  
		  //each board
		  LinearLayout.LayoutParams boardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		  
		  //create our main layout view
	      LinearLayout boardLayout = new LinearLayout(this);
	      boardLayout.setOrientation(LinearLayout.VERTICAL);	      
	      boardLayout.setBackgroundColor(Color.rgb(203, 201, 201));
	      
	      char nextChar = 0;
		  int position = 0;
		  
		  //loop through each row
	      for (int i=0; i < 15; i++) {
	    	  //keep track of the tiles per row
	    	  LinearLayout row = new LinearLayout(this);
	    	  row.setOrientation(LinearLayout.HORIZONTAL);	    	  	    	  
	    	  for (int j=0; j < 15; j++) {
		    	  ImageView imageView = new ImageView(this);
		    	  nextChar = this.boardCode.charAt(position);		    			    	  
		    	  this.setTileBackground(nextChar, imageView);		    			    	  
		    	  position++;
		    			    	 	    					    			    	  		    			   
				  //add the tile to the row
				  row.addView(imageView, tileParam);
			  }
		  
			  //place the row on the board	    	  	    	  
			  if (i == 14) {
				  boardLayout.addView(row, lastRowParam);
			  } else {
				  boardLayout.addView(row, rowParam);
			  }
	      }
	      //add the whole layout to the screen
	      this.boardContainer.addView(boardLayout, boardParam);
	}
	
	/**
	 * Used to scale individual elements within the main tutorial
	 * black box display.  All the values are based on a board
	 * height of 316 pixels.
	 */
	private int scale(int position) {
		// Scales a value laid out for a 316 px board to rowSize, truncating toward zero. With
		// rowSize 467, scale(20) = 20 / 316 * 467 = 29.56, which becomes 29, and scale(-30)
		// becomes -44. Only an exact zero result is raised to 1, so negative inputs stay negative.
		// Until buildPage sets rowSize, every call returns 1.
		int tmpVal = (int)((position/(double)316) * (double)this.rowSize);
		if (tmpVal == 0) {
			tmpVal = 1;
		}				
		return tmpVal;
	}
	
	/**
     * Draws a 9x9 board design that is used 
     * repeatedly throughout the tutorial.
     */
	private void drawBoard9() {
		// boardCode must hold at least 81 characters here. The local tile size is not stored, so
		// rowSize and scale() still follow the 15x15 sizing. For a 480 px board width: 440 / 9 =
		// 48, and a row is 48 * 9 + 18 = 450 px wide.
		this.boardContainer.removeAllViews();
		
		//calculate the apropriate tile size based on the
		//valid width of the device.
		int localTileSize = ((GameSettings.boardWidthPixels - 40) / 9);
		
		 //board tile
		  LinearLayout.LayoutParams tileParam = new LinearLayout.LayoutParams(localTileSize, localTileSize);
		  tileParam.rightMargin = 2;
		  
		  //each row
		  LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams((localTileSize * 9) + (2 * 9), LinearLayout.LayoutParams.WRAP_CONTENT);
		  rowParam.topMargin = 2;
		  rowParam.leftMargin = 2;
		  
		  //last row
		  LinearLayout.LayoutParams lastRowParam = new LinearLayout.LayoutParams((localTileSize * 9) + (2 * 9), LinearLayout.LayoutParams.WRAP_CONTENT);
		  lastRowParam.topMargin = 2;
		  lastRowParam.leftMargin = 2;
		  lastRowParam.bottomMargin = 2;
		 		  
		  //each board
		  LinearLayout.LayoutParams boardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		  
		  //create our main layout view
	      LinearLayout boardLayout = new LinearLayout(this);
	      boardLayout.setOrientation(LinearLayout.VERTICAL);	      
	      boardLayout.setBackgroundColor(Color.rgb(203, 201, 201));
	      
	      char nextChar = 0;
		  int position = 0;
		  
		  //loop through each row
	      for (int i=0; i < 9; i++) {
	    	  //keep track of the tiles per row
	    	  LinearLayout row = new LinearLayout(this);
	    	  row.setOrientation(LinearLayout.HORIZONTAL);	    	  	    	  
	    	  for (int j=0; j < 9; j++) {
		    	  ImageView imageView = new ImageView(this);
		    	  nextChar = this.boardCode.charAt(position);		    			    	  
		    	  this.setTileBackground(nextChar, imageView);		    			    	  
		    	  position++;
		    			    	 	    					    			    	  		    			   
				  //add the tile to the row
				  row.addView(imageView, tileParam);
			  }
		  
			  //place the row on the board	    	  	    	  
			  if (i == 8) {
				  boardLayout.addView(row, lastRowParam);
			  } else {
				  boardLayout.addView(row, rowParam);
			  }
	      }
	      //add the whole layout to the screen
	      this.boardContainer.addView(boardLayout, boardParam);
	}
		
	/**
	 * Clear all the fields.  Useful for releasing 
	 * resources during activity cleanup.
	 */
	private void clearFields() {
		// This only drops references held while building pages. Views already attached stay in
		// their parents.
		this.overlayParams = null;
		this.rowParams = null;
		this.textParams = null;
		this.overlayBox = null;
		this.subHeaderLayout = null;
		this.rowLayout = null;
		this.mainText = null;
		this.dashText = null;
		this.headerText = null;
		this.subHeaderText = null;
		this.iconView = null;
	}
	
	/**
	 * Flipper page 5: action buttons review
	 *
	 */
	private void showActionButtons() {
		this.boardContainer.removeAllViews();
	        
	    //play button
	    this.addButtonRow(
	    	0,
	    	R.drawable.tutorial_play_btn, 
	    	this.getString(R.string.play), 
	    	this.getString(R.string.place_tiles_on_board));
	        
	    //swap button
	    this.addButtonRow(
	    	scale(20),
	    	R.drawable.tutorial_swap_btn, 
	    	this.getString(R.string.swap), 
	    	this.getString(R.string.unable_to_make_word));
	        
	    //pass button
	    this.addButtonRow(
	    	scale(20),
	    	R.drawable.tutorial_pass_btn, 
	    	this.getString(R.string.pass), 
	    	this.getString(R.string.pass_your_turn));
	        
	    //shuffle button
	    this.addButtonRow(
	    	scale(20),
	    	R.drawable.tutorial_suffle_btn, 
	    	this.getString(R.string.shuffle), 
	    	this.getString(R.string.all_you_need));      
	        
	    //recall button
	    this.addButtonRow(
	    	scale(20),
	    	R.drawable.tutorial_recall_btn, 
	    	this.getString(R.string.recall), 
	    	this.getString(R.string.get_all_tiles_back));
	        
	    this.headerText.setText(this.getString(R.string.action_buttons));
	    this.subHeaderText.setText(this.getString(R.string.explained_main_buttons));
	}	    
	
	/**
	 * Flipper page 4: Important Rule details
	 *
	 */
	private void showRules() {
		this.boardContainer.removeAllViews();
		this.clearOverlays();
		
		this.addInfoBox(
			0,
			this.getString(R.string.open_source_dict), 
			this.getString(R.string.suggest_words), 
			this.getString(R.string.prefix_suffix));
					  
		this.addInfoBox(
			this.scale(10),
			this.getString(R.string.no_dict_change), 
			this.getString(R.string.not_diagonal), 
			null);
		
		this.addInfoBox(
			this.scale(10),
			this.getString(R.string.your_rating_changes), 
			this.getString(R.string.max_days_for_move), 
			this.getString(R.string.games_at_a_time));					   
			    	
		this.headerText.setText(this.getString(R.string.important_rules));
		this.subHeaderText.setText(this.getString(R.string.proper_nouns));
		
	}

	/**
	 * Flipper page 1: Welcome Screen 
	 *
	 */
	private void showWelcome() {
		this.clearOverlays();
		
		//store the main game board layout		
		this.boardCode = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWWWWWWPWWWWWBWWWLWLWWWBWWWLWWWwWmatchWLWRWWWloveWWWaWWRWLWWWrWWWLWrWLWWWBWWdLWLWWdBWWWWWPWWWWWWWsWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";

		this.drawBoard15();
			    		    	
	    this.headerText.setText(this.getString(R.string.welcome_to_lexulous));
	    this.subHeaderText.setText(this.getString(R.string.tutorial_intro));
	}
	
	/**
	 * Flipper Page 7: Final Curtain
	 *
	 */
	private void showFinalPage() {		
		this.boardContainer.removeAllViews();	    			
	 			
		this.headerText.setText(this.getString(R.string.thank_you));
		this.subHeaderText.setText(this.getString(R.string.now_ready_to_play));
	}
	
	/**
	 * Flipper Page 6: How a game ends
	 *
	 */
	private void showGameEnd() {
	   this.boardContainer.removeAllViews();
		    	
	    this.addInfoBox(
	    	0,
	    	this.getString(R.string.value_of_tiles_left), 
	    	null, 
	    	null);
	    	    	
		this.addInfoBox(
			this.scale(10),
			this.getString(R.string.end_last_move), 
			null, 
			null);
			    	
		this.addInfoBox(
			this.scale(10),
			this.getString(R.string.rematch_friend), 
			this.getString(R.string.recently_completed_game), 
			null);	    						   
			    	
		this.headerText.setText(this.getString(R.string.how_a_game_ends));
		this.subHeaderText.setText(this.getString(R.string.tile_over));			    
	}
	
	/**
	 * Flipper page 3: Scoring points
	 *
	 */
	private void showBonusSquares() {
		
		this.boardContainer.removeAllViews();
		this.clearOverlays();
		    	
		//specify location of 1st box
		this.addFloatingBox(
			this.scale(20), 
			this.scale(20), 
			this.getString(R.string.tutorial_2w_3w));
		    	
		//specify location of 2nd box
		this.addFloatingBox(
			this.scale(170), 
			this.scale(110), 
			this.getString(R.string.tutorial_2l_3l));								
						
		//specify location of 3rd box
		this.addFloatingBox(
			this.scale(20),
			this.scale(215), 
			this.getString(R.string.tutorial_2l_3w));								
						
		//store the main game board layout		
		this.boardCode = "WPWWWWWPWPWWWWWWWPWWWLWLWWWWWwWmatchWloveWWWaWWrWWWLWrWWdLWLWWdPWWWWWWWsWPWWWWWPW";

		this.drawBoard9();
			    		    	
		this.headerText.setText(this.getString(R.string.scoring_points));
		this.subHeaderText.setText(this.getString(R.string.tutorial_bingo));
	}
	
	/**
	 * Flipper Page 2: How to win
	 *
	 */
	private void showNewWords() {
		this.boardContainer.removeAllViews();
		this.clearOverlays();	
					    		    
	    //specify location of 1st box
		this.addFloatingBox(
			this.scaleWidth(20),
			this.scale(20), 
			this.getString(R.string.tutorial_new_words));
						
		//specify location of 2nd box
		this.addFloatingBox(
			this.scaleWidth(170), 
			this.scale(110), 		
			this.getString(R.string.tutorial_center_star));
								
		//specify location of 3rd box
		this.addFloatingBox(
			this.scaleWidth(20), 
			this.scale(230), 
			this.getString(R.string.tutorial_tap_twice));
				
		//store the main game board layout		
		this.boardCode = "RWWLWWWRWWWLWWRWWPWWWLWLWWWPWWWPWWWBWWWBWWWPWLWWWPWWWWWPWWWLWWWPWWW@WWWPWWWWWBWWWL@LWWWBWWWLWWWLW@WLWWWLWRWWW!!!C###WWWRWLWWWLW$WLWWWLWWWBWWWL$LWWWBWWWWWPWWW$WWWPWWWLWWWPWWWWWPWWWLWPWWWBWWWBWWWPWWWPWWWLWLWWWPWWRWWLWWWRWWWLWWR";

		this.drawBoard15();
			    		    	
	    this.headerText.setText(this.getString(R.string.game_objective));
	    this.subHeaderText.setText(this.getString(R.string.tutorial_form_words));
	}		
	
	/**
	 * Initialize the exit from the tutorial. 
	 */
    private void exitTutorial() {	    	
    	if(navigator != null){
      		navigator = InterstitialManager.getInstance(this);
      	}
    	
      	if(navigator != null){
    		// "previousScreen" is the same key onSystemMessage checks before closing the tutorial.
    		navigator.showInterstitial("previousScreen");
    	}
	}
    
    /**
     * Adds a sequential row of buttons within a floating
     * box description.
     * 
     * @param position - specifies the topmargin for the row
     * @param btnImage - contains the main button image
     * @param commandTxt - specifies text for the command action
     * @param description - detailed information for the row
     */
	private void addButtonRow(int position, int btnImage, String commandTxt, String description) {
		  this.rowParams = new LinearLayout.LayoutParams(
		       		 GameSettings.boardWidthPixels - 40, 
		       		 LinearLayout.LayoutParams.WRAP_CONTENT);
		  rowParams.topMargin = position;
		   
		  this.rowLayout = new LinearLayout(this);
		  this.rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		  this.rowLayout.setGravity(0x0013);
		   		   
		  //button image view
		  this.iconView = new ImageView(this);
		  this.iconView.setImageResource(btnImage); 
			   
		  LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				  this.scaleWidth(32), 
				  this.scaleHeight(32));
					   
		   //add our main button image to the row
		   this.rowLayout.addView(this.iconView, imageParams);
		   
		   //main text
		   this.mainText = new TextView(this);
		   // commandTxt and description are parsed as HTML. Any '<' or '&' in these strings is
		   // read as markup. The command is shown in bold red, followed by the description in
		   // grey.
		   this.mainText.setText(Html.fromHtml("<font color=\"#FF4444\"><b>" + commandTxt 
		    	 		+ "</b></font> <font color=\"#777777\">" + description + "</font>")); 
		  
		   this.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));		   
		   this.mainText.setTypeface(appStorage.getFonts().bodyTypeface);
		   
   		   this.textParams = new LinearLayout.LayoutParams(
   				 LinearLayout.LayoutParams.WRAP_CONTENT, 
   				 LinearLayout.LayoutParams.WRAP_CONTENT);
	   		   
   		   this.textParams.leftMargin = this.scaleWidth(5);
   		   this.rowLayout.addView(this.mainText, textParams);
   		   
		   this.boardContainer.addView(rowLayout, rowParams);
	}
    
    /**
     * Decipher which tile resource to apply and set it's background 
     * 
     * @param firstRowChar - single character contained in the code string
     * @param iv - image view object where the background should be applied
     */
	private void setTileBackground(char firstRowChar, ImageView iv) {
		// The codes are case sensitive. Any character not listed leaves the tile without a
		// background, so the grey board colour fills that square.
		switch(firstRowChar){
    		case 'W':
    			iv.setBackgroundResource(R.drawable.l0l);
    			break;
    		case 'R':
    			iv.setBackgroundResource(R.drawable.l3w);
    			break;
    		case 'P':
    			iv.setBackgroundResource(R.drawable.l2w);
    			break;
    		case 'L':
    			iv.setBackgroundResource(R.drawable.l2l);
    			break;
    		case 'B':
    			iv.setBackgroundResource(R.drawable.l3l);
    			break;
    		case '!':
    			iv.setBackgroundResource(R.drawable.x1);
    			break;
    		case '#':
    			iv.setBackgroundResource(R.drawable.x3);
    			break;
    		case '$':
    			iv.setBackgroundResource(R.drawable.x4);
    			break;
    		case '@':
    			iv.setBackgroundResource(R.drawable.x2);
    			break;
    		case 'C':
    			iv.setBackgroundResource(R.drawable.star);
    			break;
    		case 'a':
    			iv.setBackgroundResource(R.drawable.oa);
    			break;
    		case 'c':
    			iv.setBackgroundResource(R.drawable.oc);
    			break;
    		case 'd':
    			iv.setBackgroundResource(R.drawable.od);
    			break;
    		case 'e':
    			iv.setBackgroundResource(R.drawable.oe);
    			break;
    		case 'h':
    			iv.setBackgroundResource(R.drawable.oh);
    			break;
    		case 'l':
    			iv.setBackgroundResource(R.drawable.ol);
    			break;
    		case 'm':
    			iv.setBackgroundResource(R.drawable.om);
    			break;
    		case 'o':
    			iv.setBackgroundResource(R.drawable.oo);
    			break;
    		case 'r':
    			iv.setBackgroundResource(R.drawable.or);
    			break;
    		case 's':
    			iv.setBackgroundResource(R.drawable.os);
    			break;
    		case 't':
    			iv.setBackgroundResource(R.drawable.ot);
    			break;
    		case 'v':
    			iv.setBackgroundResource(R.drawable.ov);
    			break;
    		case 'w':
    			iv.setBackgroundResource(R.drawable.ow);
    			break;
    		default:
    			break;
    		}
	}
    
	/**
	 * Adds a general infobox to the screen.
	 * 
	 * @param topMargin - specifies the box's current px offset
	 * @param lineA - text for the main information
	 * @param lineB - additional informative text
	 * @param lineC - additional informative text
	 */
	private void addInfoBox(int topMargin, String lineA, String lineB, String lineC) {
		 // Each non-null line becomes a row with a "- " bullet. If all three lines are null, an
		 // empty padded grey box is still added. The width matches the row width used for the 9x9
		 // board.
		 this.rowParams = new LinearLayout.LayoutParams(
		       		 GameSettings.boardWidthPixels - 40, 
		       		 LinearLayout.LayoutParams.WRAP_CONTENT);
		 this.rowParams.topMargin = topMargin;
		   
		 this.rowLayout = new LinearLayout(this);
		 this.rowLayout.setPadding(
		    		   this.scale(10), 
		    		   this.scale(10), 
		    		   this.scale(10), 
		    		   this.scale(10));
		  
		 this.rowLayout.setBackgroundColor(Color.rgb(50, 50, 50));
		 this.rowLayout.setOrientation(LinearLayout.VERTICAL);
		      
		//main text / point
		if (lineA != null) {
	   		  LinearLayout rowA = new LinearLayout(this);
	   		  rowA.setOrientation(LinearLayout.HORIZONTAL);
	   		  
	   		  this.dashText = new TextView(this);
	   		  this.dashText.setTextColor(Color.WHITE);
	   		  this.dashText.setTypeface(appStorage.getFonts().bodyTypeface);
	   		  this.dashText.setText("- ");
	   		  this.dashText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));
	   		  rowA.addView(this.dashText);
	   		  		    		
	    	  this.mainText = new TextView(this);
	    	  this.mainText.setTextColor(Color.WHITE);
	    	  this.mainText.setTypeface(appStorage.getFonts().bodyTypeface);
	    	  this.mainText.setText(lineA);
	    	  this.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));
	    	  rowA.addView(this.mainText);
	    	  this.rowLayout.addView(rowA);		    			    	 			    		 
	    }
		    
		//additional / point
		if (lineB != null) {
		   	   LinearLayout rowB = new LinearLayout(this);
		   	   rowB.setOrientation(LinearLayout.HORIZONTAL);
		   		  
		   	   TextView dashLine = new TextView(this);
		   	   dashLine.setTextColor(Color.WHITE);
		   	   dashLine.setTypeface(appStorage.getFonts().bodyTypeface);
		   	   dashLine.setText("- ");
		   	   dashLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));
		   	   rowB.addView(dashLine);
		   	   
		   	   TextView lineText = new TextView(this);
		   	   lineText.setTextColor(Color.WHITE);
		   	   lineText.setTypeface(appStorage.getFonts().bodyTypeface);
		   	   lineText.setText(lineB);
		   	   lineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));
		   	   rowB.addView(lineText);
		   	   this.rowLayout.addView(rowB);
	    }
		    
		//additional / point
		if (lineC != null) {
			   LinearLayout rowC = new LinearLayout(this);
			   rowC.setOrientation(LinearLayout.HORIZONTAL);
			   
			   TextView dashLine = new TextView(this);
			   dashLine.setTextColor(Color.WHITE);
			   dashLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));
			   dashLine.setTypeface(appStorage.getFonts().bodyTypeface);
			   dashLine.setText("- ");
			   rowC.addView(dashLine);
			   
			   TextView lineText = new TextView(this);
			   lineText.setTextColor(Color.WHITE);
			   lineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));
			   lineText.setTypeface(appStorage.getFonts().bodyTypeface);
			   lineText.setText(lineC);
			   rowC.addView(lineText);
			   this.rowLayout.addView(rowC);
	    }
		    
		this.boardContainer.addView(this.rowLayout, this.rowParams);   	  
	}
	
	/**
	 * Adds a general floating information box 
	 * 
	 * @param leftMargin - specifies the box's current px left offset
	 * @param topMargin - specifies the box's current px top offset
	 * @param desc - internal display text for the description
	 */
	private void addFloatingBox(int leftMargin, int topMargin, String desc) {
		// The width is fixed at scaleWidth(130) and the height wraps the text, so long
		// descriptions grow downward.
		this.overlayParams = new RelativeLayout.LayoutParams(
		       	       		this.scaleWidth(130),
		       	       		LinearLayout.LayoutParams.WRAP_CONTENT);
		  
		this.overlayParams.leftMargin = leftMargin; 
		this.overlayParams.topMargin = topMargin;
		  
		this.overlayBox = new RelativeLayout(this);
		this.overlayBox.setPadding(this.scale(10), 
		   	 	  this.scale(10), 
		   	 	  this.scale(10), 
		   	 	  this.scale(10));
		  
		this.overlayBox.setBackgroundColor(Color.rgb(50, 50, 50));
		  
	 	 //main text
	 	this.mainText = new TextView(this);
	 	this.mainText.setTextColor(Color.WHITE);
	 	this.mainText.setTypeface(appStorage.getFonts().bodyTypeface);
	 	this.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.scaleWidthFloat(13));
	 	this.mainText.setText(desc);
	 	     	
	 	this.overlayBox.addView(this.mainText);
	 	 
	 	//add the infobox to our main display
	 	this.bodyLayout.addView(this.overlayBox, this.overlayParams);
	 	
	 	//keep track of each overlay for cleanup after
	 	//it's been removed from view
	 	this.overlayViews.add(this.overlayBox);
	}
	
	  
	/**
	 * Specify custom action for the selected game key
	 */
	@Override
	public void onGameKey(int keyNumber, KeyEvent msg) {
		switch (keyNumber) {    
			// Only the back key is handled; all other keys are ignored.
			case KeyEvent.KEYCODE_BACK: {
				this.exitTutorial();
				break;
			}
	    }			
	}

	
	/**
	 * Handles a message sent to this screen; "previousScreen"
	 * closes the tutorial.
	 */
	@Override
	public void onSystemMessage(String msg) {
		if (msg.equals("previousScreen")) {		    		    	
			// The screen is removed from the session before finish(), so the session no longer
			// lists it while the activity closes.
			accountManager.removeActivityManager(this.getClass().getSimpleName());
			
			//finish our activity and return to the original
			//calling activity
			finish();
			
			// This must directly follow finish() to replace the default exit animation with the
			// slide-out.
			overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);	
		}
	}

	@Override
	public void cleanupBeforeExit() {
		if(pageControl != null){
			pageControl.removeAllViews();
			pageControl = null;
		}
		if(swipeView != null){
			swipeView.removeAllViews();
			swipeView = null;
		}
		if(boardContainer != null){
			boardContainer.removeAllViews();	
			boardContainer = null;
		}		
		boardCode = null;		
		if(overlayViews != null){
		   overlayViews.removeAllElements();
		   // From here on overlayViews is null, so clearOverlays and addFloatingBox cannot run
		   // again on this instance.
		   overlayViews = null;
		}
		bodyLayout = null;			
		this.clearFields();
		
	}
		
	@Override
	public void init() {
		// Pages are populated only on the first run; after a restart, the existing containers are
		// reused.
		if (this.firstRun) {
			//launch all the pages within the flipper
		    this.populatePages();	
		    this.onAccountLinked(ScreenIds.TUTORIAL_SCREEN.name());
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
    		// Every built page wires its cancel button to this listener, so each page can close
    		// the tutorial.
    		case R.id.ivCancelBtn: 
    			exitTutorial();
       			break;
    	}		
	}
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		//make the title bar disappear
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		
		 // The notification bar is hidden only when the board height is under 480 px.
		 if (GameSettings.boardHeightPixels < 480) {
			 //make notification bar disappear
			 getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);				
		}
		
		// This must stay after requestWindowFeature and the window flags, because Android rejects
		// requestWindowFeature once content has been set.
		setContentView (R.layout.tutorial_structure); 			
		pageControl = (PageControl) findViewById(R.id.page_control);
		pageControl.setBase(this);
		swipeView = (SwipeView) findViewById(R.id.swipe_view);
		
		// There are seven containers, one for each case in buildPage. Only the first and last
		// containers get FILL_PARENT params; the others keep their defaults.
		for (int i = 0; i < 7; i++) {
			FrameLayout swipeContainer = new FrameLayout(TutorialActivity.this);

			if (i == 0 || i == 6) {
				LinearLayout.LayoutParams fill_parent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				swipeContainer.setLayoutParams(fill_parent);
			}
			
			swipeView.addView(swipeContainer);
		}

		PageChangeListener listener = new PageChangeListener();
		
		swipeView.setOnPageChangedListener(listener);
		swipeView.setPageControl(pageControl);
		navigator = InterstitialManager.getInstance(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Clearing firstRun on restart stops init from calling populatePages again. A second call
		// would add another page view into containers 0 and 1.
		this.firstRun = false;
	}
	
	private class PageChangeListener implements SwipeView.OnPageChangedListener
	{
		@Override
		public void onPageChanged(int oldPage, int newPage)
		{			
			// Only the current page and its immediate neighbours stay built. This expects each
			// change to move by one page, so the page being entered was already built as a
			// neighbour. Forward example: going from 2 to 3 builds page 4 and empties page 1. The
			// last page has no next page to build.
			if (newPage > oldPage) {
				if (newPage != swipeView.getPageCount() - 1) {
					((ViewGroup)((ViewGroup) swipeView.getChildContainer()).getChildAt(newPage + 1)).addView(buildPage(newPage + 1));
				}
				
				if (oldPage != 0) {
					((ViewGroup)((ViewGroup) swipeView.getChildContainer()).getChildAt(oldPage - 1)).removeAllViews();
				}
			} else {
				// This mirrors the forward case. Going from 3 to 2 builds page 1 and empties page
				// 4. Page 0 has no previous page to build.
				if (newPage != 0) {
					((ViewGroup)((ViewGroup) swipeView.getChildContainer()).getChildAt(newPage - 1)).addView(buildPage(newPage - 1));
				}
				
				if (oldPage != swipeView.getPageCount() - 1) {
					((ViewGroup)((ViewGroup) swipeView.getChildContainer()).getChildAt(oldPage + 1)).removeAllViews();
				}
			}
		}
	}
}
