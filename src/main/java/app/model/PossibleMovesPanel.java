/*
 * A draggable floating panel that lists possible moves. A black header with the title serves as
 * the drag handle, a summary strip shows one or two lines of text, and a scroll view lists the
 * words of one entry from the activity's possible-move list. The constructor only sizes and
 * positions the panel. setComponent must run before showWordInfo or populateWordList, because it
 * creates the views those methods fill, and it ends with a first showWordInfo call. The drag
 * handler and onLayout share offsetX and offsetY to keep the panel where it was left.
 */
package app.model;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.ui.WordLabelView;
import com.garnera.dranenix.GameBoardActivity;
import com.garnera.dranenix.R;

public class PossibleMovesPanel extends FrameLayout {

	private GameBoardActivity activity;
	private LinearLayout listLayout = null;

	private int screenHeight = 0;
	
	//where the finger touched down inside the panel while dragging,
	//otherwise the panel's position
	private int offsetX = 0;
	private int offsetY = 0;
	
	//width and height
	private int panelWidth = 0;
	private int panelHeight = 0; 
	private int listHeight = 0;
	
	//for grabbing the location of the drag after it's done and storing the result
	private int lastX;
	private int lastY;
	
	private int lineHeight = 0;
	
	private PanelActionListener listener = null;


	private ScrollView scrollView = null;
	private TextView firstLineView = null;
	private TextView secondLineView = null;
	private LinearLayout scrollHolder = null;
	private LinearLayout contentLayout = null;
	private LinearLayout summaryLayout = null;

	private byte maxLineLength = 23;
	
	/**
	 * Sizes scale from a 150-unit square, and the panel starts centred on the board width. The
	 * vertical offset is v's distance below vg minus the panel height: v at screen y 900, vg at
	 * 100 and a height of 300 give 500.
	 */
	public PossibleMovesPanel(GameBoardActivity activity, View v, ViewGroup vg) {

		super(activity);
		this.activity = activity;
		int[] loc = {0, 0};
		int[] vgLoc = {0, 0};
		v.getLocationOnScreen(loc);
		vg.getLocationOnScreen(vgLoc);
		
		panelHeight = activity.scaleHeight(150);
		
		offsetX = (GameSettings.boardWidthPixels - activity.scaleWidth(150))/2;
		offsetY = loc[1] - vgLoc[1] - panelHeight;
		lastX = offsetX;
		lastY = offsetY;
		
		panelWidth = activity.scaleWidth(150);
		lineHeight = activity.scaleWidth(20);
		listHeight = panelHeight - activity.scaleHeight(30) - lineHeight;
		
		this.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, panelHeight));

		WindowManager mWm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		// Read once here; the drag handler uses it to ignore moves near the bottom of the screen.
		screenHeight = mWm.getDefaultDisplay().getHeight();
	}
	
	/**
	 * Greedy wrap: adds whole space-separated words, plus one space each, while the total stays
	 * within wrapAt, and returns the index where the second line begins. Example: "abc defg hij"
	 * with wrapAt 8 fits "abc " (4) but not "defg" (4+4+1=9), so it returns 4. A first word longer
	 * than wrapAt gives 0 and an empty first line.
	 */
	private int findWrapIndex(String wrapThis, int wrapAt){

		int result = 0;
		String[] words = wrapThis.split(" ");
		for(int i=0; i < words.length; i++){
			if((words[i].length()+result)+1 <= wrapAt){
				result += words[i].length()+1;
			} else {
				break;
			}
		}
		return result;
	}

	/**
	 * Runs on the UI thread, at once if already on it, otherwise queued; the Thread object serves
	 * only as a Runnable and is never started. Without fromScratch, new rows go after the existing
	 * ones. An empty move list or an out-of-range rowIndex adds nothing.
	 */
	public void populateWordList(final int rowIndex, final boolean fromScratch, final GameLabels labels, final int color){
		activity.runOnUiThread(new Thread(){
			@Override
			public void run(){
				
				if(fromScratch){
					listLayout.removeAllViews();
				}
				if(activity.appStorage.getPossibleMoves().size() > 0 && rowIndex < activity.appStorage.getPossibleMoves().size()){
					PlayedWordList currList = (PlayedWordList) activity.appStorage.getPossibleMoves().get(rowIndex);
					// Only the first parseWords call on an entry fills its words, so showing the
					// same entry again reuses them.
					currList.parseWords();
					for(int i=0; i< currList.words.size(); i++){
						WordLabelView test = new WordLabelView(activity, i, 
								currList.words.get(i).label + " (" + currList.words.get(i).index + ")", labels.detail, color);
						listLayout.addView(test.getContainer());
					}
				}
			}
		});
	}
	
	/**
	 * Builds the summary "title played detail (subtitle)", blanks it when detail is empty, and
	 * splits it in two when it is longer than maxLineLength. It then sizes the summary and the
	 * list so that header, summary and list fill panelHeight. Example: a scaled header of 30 and
	 * two lines of 20 leave panelHeight - 70 for the list.
	 */
	public void showWordInfo(int rowIndex, boolean fromScratch, final GameLabels labels, int color){
		
		String txt = labels.title + " " 
				+ activity.getString(R.string.played) + " " 
				+ labels.detail + " (" 
				+ labels.subtitle + ")";
		
		String verySpecial = labels.detail;
		if(verySpecial == null || verySpecial.length() == 0) {
			txt = "";
		}

		populateWordList(rowIndex, fromScratch, labels, color);

		int lines = 1;
		if (txt.length() > maxLineLength){
			lines = 2;
		}
		
		String txtTwo = null;
		if(lines == 2){
			int halveIndex = findWrapIndex(txt, maxLineLength);

			txtTwo = txt.substring(halveIndex, txt.length());
			txt = txt.substring(0,halveIndex);
		}

		lineHeight = activity.scaleWidth(20);
		int sumHeight = (lineHeight)*lines;
		listHeight = panelHeight - activity.scaleHeight(30) - sumHeight;

		summaryLayout.setLayoutParams(new LinearLayout.LayoutParams(panelWidth-2, sumHeight));
		summaryLayout.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.MarginLayoutParams v2 = new LinearLayout.LayoutParams(panelWidth-2, lineHeight);
		v2.setMargins(activity.scaleWidth(1), 0, 0, 0);
		firstLineView.setLayoutParams(v2);
		firstLineView.setText(txt);

		if(lines == 2){
			secondLineView.setLayoutParams(v2);
			secondLineView.setText(txtTwo);
			secondLineView.setVisibility(VISIBLE);
		} else {
			secondLineView.setVisibility(INVISIBLE);
		}

		if(labels.detail != null && labels.detail.length() != 0) {
			// The line views are detached only after an earlier call with no detail, so they are
			// re-added just then; Android throws if a view that already has a parent is added.
			if(firstLineView.getParent() == null) {
				summaryLayout.addView(firstLineView);
				summaryLayout.addView(secondLineView);
			}
			summaryLayout.setVisibility(VISIBLE);
		} else {
			summaryLayout.setVisibility(INVISIBLE);
			summaryLayout.removeAllViews();
			// Without a summary, the list takes all the height below the header.
			listHeight = panelHeight - activity.scaleHeight(30);
			summaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// scrollView and scrollHolder share one params object, so the margins set next apply to
		// both.
		ViewGroup.MarginLayoutParams v3 = new LinearLayout.LayoutParams(panelWidth-2, listHeight-1);
		scrollView.setLayoutParams(v3);
		v3.setMargins(1, 0, 1, 1);
		scrollHolder.setLayoutParams(v3);
		
		this.contentLayout.invalidate();
	}
	
	/**
	 * Each layout pass places the panel normally and then shifts it by the stored offsets, so a
	 * relayout keeps it where the last drag ended.
	 */
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        offsetLeftAndRight(offsetX);
        offsetTopAndBottom(offsetY);
    }
	
	public void setComponent(GameLabels labels){
		
		this.contentLayout = new LinearLayout(activity);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundResource(R.drawable.possiblemoveroundedcorners);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, panelHeight));

		LinearLayout top = new LinearLayout(activity);
		top.setBackgroundColor(Color.argb(255, 0, 0, 0));
		top.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
	              // On touch-down the offsets hold the finger's position inside the header, the
	              // reference point for the moves that follow.
	              if(ev.getAction() == MotionEvent.ACTION_DOWN) {
	              
	            	  offsetX = (int) ev.getX();
	            	  activity.invalidateBoardView();
	            	  offsetY = (int) ev.getY();
	              }
	              
	              if(ev.getAction() == MotionEvent.ACTION_MOVE) {
	            	  
	            	  // A move whose raw finger position lies within 25 pixels of the top or
	            	  // bottom of the screen is consumed without moving the panel.
	            	  if(ev.getRawY() < 25 || ev.getRawY() > screenHeight - 25) return true;
	            	  
	            	  lastX = (int) ev.getX();
	            	  lastY = (int) ev.getY();
	            	  
	                  // Event coordinates are relative to the header, which moves with the panel,
	                  // so each step shifts it by the finger's distance from the down point.
	                  // Example: down at x 40 and a move to x 55 shift the panel 15 right, after
	                  // which the finger is again near x 40.
	                  int alX = (int) ev.getX() - offsetX;
	                  int alY = (int) ev.getY() - offsetY;
	                  offsetLeftAndRight(alX);
	                  offsetTopAndBottom(alY);
	                  activity.invalidateBoardView();
	              }
	              
	              if(ev.getAction() == MotionEvent.ACTION_UP){
	            	  // On release the offsets become the panel's current left and top, the values
	            	  // onLayout re-applies.
	            	  offsetX = getLeft();
	            	  offsetY = getTop();
	            	  
	            	  lastX = offsetX;
	            	  lastY = offsetY;
	              }
			    // Returning true consumes every event, so the header keeps receiving the rest of
			    // the gesture.
			    return true;	
	        }
	    });
		top.setOrientation(LinearLayout.HORIZONTAL);
		top.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, activity.scaleHeight(30)));
		top.setBackgroundColor(Color.argb(255, 0, 0, 0));

		LinearLayout.LayoutParams titleParams =
			    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			    		LayoutParams.WRAP_CONTENT,1.0f);
		titleParams.gravity = Gravity.CENTER;

		TextView title = new TextView(activity);
		title.setText(activity.getString(R.string.possible_moves));
		title.setTextColor(Color.argb(255, 255, 255, 255));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		title.setTypeface(activity.appStorage.getFonts().titleTypeface);
		title.setLayoutParams(titleParams);
		title.setGravity(Gravity.CENTER);
		
		top.addView(title);
		contentLayout.addView(top);

		summaryLayout = new LinearLayout(activity);
		summaryLayout.setBackgroundColor(0xFFAC3B42);

		firstLineView = new TextView(activity);
		firstLineView.setTextColor(Color.argb(255, 255, 255, 255));
		firstLineView.setGravity(Gravity.CENTER_VERTICAL);
		firstLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		firstLineView.setTypeface(activity.appStorage.getFonts().textTypeface);

		summaryLayout.addView(firstLineView);

		secondLineView = new TextView(activity);
		secondLineView.setTextColor(Color.argb(255, 255, 255, 255));
		secondLineView.setGravity(Gravity.CENTER_VERTICAL);
		secondLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		secondLineView.setTypeface(activity.appStorage.getFonts().textTypeface);

		summaryLayout.addView(secondLineView);

		contentLayout.addView(summaryLayout);

		scrollHolder = new LinearLayout(activity);
		
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(panelWidth-2, listHeight-1);
		
		scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(listParams);
		listLayout = new LinearLayout(activity);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setLayoutParams(listParams);
		listLayout.setBackgroundColor(Color.parseColor("#20FFFFFF"));
		scrollView.setBackgroundColor(Color.parseColor("#20FFFFFF"));
		scrollView.addView(listLayout);
		
		scrollHolder.addView(scrollView);
		contentLayout.addView(scrollHolder);

		addView(contentLayout);
		// Sizes the parts and fills the list from the first possible-move entry.
		showWordInfo(0, false, labels, -1);
			
	}
	
	public void setOnActionListener(PanelActionListener listener){
		this.listener = listener;
	}
	
	public interface PanelActionListener{	
	
	}

}
