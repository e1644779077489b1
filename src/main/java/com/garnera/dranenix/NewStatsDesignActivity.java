/*
 * Shows the player's game statistics on one scrollable screen. onCreate inflates the layout and
 * caches every view. When shouldInit is still true, init asks a StatsPanel to load the stats, and
 * its onLoaded callback runs populateStats. populateStats reads the GameStats entry, sizes the
 * views and writes the values into them. onRestart clears shouldInit, so returning to the screen
 * does not load again. The back key and both back views call goBack, which passes
 * "goPreviousScreen" to the interstitial manager; onSystemMessage closes the screen when a message
 * of that name arrives.
 */
package com.garnera.dranenix;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.InterstitialManager;
import app.codec2.GameSettings;
import app.model.GameStats;
import app.model.StatsPanel;

/**
 * Stats screen for the entry stored under "fb". Views are looked up in onCreate and filled by
 * populateStats once init has loaded the stats.
 */
public class NewStatsDesignActivity extends MainActivity {
	private RelativeLayout headingLayout = null;
	private RelativeLayout mainBodyLayout = null;
	private RelativeLayout statsContainerLayout = null;
	private RelativeLayout circularProgressLayout1 = null;
	private RelativeLayout circularProgressLayout2 = null;
	private RelativeLayout circularProgressLayout3 = null;
	private RelativeLayout circularProgressLayout4 = null;
	private RelativeLayout circularProgressLayout5 = null;
	private LinearLayout backBorderLayout = null;
	private LinearLayout statsBlockLayout = null;
	private LinearLayout currentRateLayout = null;
	private LinearLayout bestEverLayout = null;
	private LinearLayout streakLayout = null;
	private LinearLayout bestLayout = null;
	private LinearLayout completionRateLayout = null;
	private LinearLayout allScoreSection1Layout = null;
	private LinearLayout allScoreSection1DataLayout = null;
	private LinearLayout allScoreSection2Layout = null;
	private LinearLayout allScoreSection2DataLayout = null;
	private LinearLayout mostBingoSectionLayout = null;
	private LinearLayout circularProgressSection1Layout = null;
	private LinearLayout circularProgressSection2Layout = null;
	private LinearLayout circularProgressSection3Layout = null;
	private LinearLayout wonTieLostLayout = null;
	private LinearLayout wonSectionLayout = null;
	private LinearLayout tieSectionLayout = null;
	private LinearLayout lostSectionLayout = null;
	private LinearLayout pieChartLabel1Layout = null;
	private LinearLayout pieChartLabel2Layout = null;
	private LinearLayout pieChartSectionLayout = null;
	private LinearLayout pieChartLabel3Layout = null;
	private LinearLayout pieChartLabel4Layout = null;
	private LinearLayout pieChartLabel5Layout = null;
	private LinearLayout allScoreSection3Layout = null;
	private LinearLayout allScoreSection3DataLayout = null;
	private LinearLayout allScoreSection4Layout = null;
	private LinearLayout allScoreSection4DataLayout = null;
	private LinearLayout longestWordLayout = null;
	private LinearLayout longestWordDataLayout = null;
	private LinearLayout bestBingoScoreLayout = null;
	private TextView currentRateLabel = null;
	private TextView currentRateValue = null;
	private TextView bestEverLabel = null;
	private TextView bestEverValue = null;
	private TextView streakLabel = null;
	private TextView streakValue = null;
	private TextView bestLabel = null;
	private TextView bestValue = null;
	private TextView completionRateLabel = null;
	private TextView completionRateValue = null;
	private TextView wonLabel = null;
	private TextView wonValue = null;
	private TextView tiedLabel = null;
	private TextView tiedValue = null;
	private TextView lostLabel = null;
	private TextView lostValue = null;
	private TextView highestScoreLabel = null;
	private TextView avgGameScoreLabel = null;
	private TextView avgScorePerMoveLabel = null;
	private TextView highestScoreValue = null;
	private TextView avgGameScoreValue = null;
	private TextView avgScorePerMoveValue = null;
	private TextView totalBingosLabel = null;
	private TextView avgBingoPerGameLabel = null;
	private TextView mostBingosLabel = null;
	private TextView totalBingosValue = null;
	private TextView avgBingoPerGameValue = null;
	private TextView mostBingosValue = null;
	private TextView twoLetterLabel = null;
	private TextView threeLetterLabel = null;
	private TextView uniqueWordsLabel = null;
	private TextView jqxzWordsLabel = null;
	private TextView winPercentageLabel = null;
	private TextView pointMove30Label = null;
	private TextView pointMove50Label = null;
	private TextView pointMove100Label = null;
	private TextView pointMove30Value = null;
	private TextView pointMove50Value = null;
	private TextView pointMove100Value = null;
	private TextView avgTimePerMoveLabel = null;
	private TextView bestWinEverLabel = null;
	private TextView avgTimePerMoveValue = null;
	private TextView bestWinEverValue = null;
	private TextView bestBingoScoreLabel = null;
	private TextView bestBingoScoreValue = null;
	private TextView longestWordLabel = null;
	private TextView displayPointLabel = null;
	private TextView winPercentageValue = null;
	private TextView twoLetterWordsValue = null;
	private TextView threeLetterWordsValue = null;
	private TextView uniqueWordsValue = null;
	private TextView jqxzWordsValue = null;
	private ImageView backButton = null;
	private ImageView dranenixImage = null;
	private ProgressBar twoLetterProgress = null;
	private ProgressBar threeLetterProgress = null;
	private ProgressBar uniqueWordsProgress = null;
	private ProgressBar jqxzWordsProgress = null;
	private ProgressBar winPercentageProgress = null;
	/**
	 * Starts true and is set false by onRestart. init builds and loads a StatsPanel only while
	 * this is true, so stats are loaded and tiles are added once for each fresh creation of the
	 * activity.
	 */
	private boolean shouldInit = true;
	private String pendingText = null;
	private String lastTitle = null;
	/**
	 * Rounded win share with a percent sign, such as "75%". populateStats writes it and shows it
	 * beside the win progress bar.
	 */
	private String winPercentageText = null;
	/**
	 * Obtained once in onCreate and reused by goBack to show the interstitial that carries the
	 * "goPreviousScreen" message.
	 */
	private InterstitialManager screenController = null;

	/**
	 * The tile row that addLetterTiles is filling now. It is null until the first letter arrives
	 * and again after each row of eight tiles, so the next letter starts a new row.
	 */
	LinearLayout letterRowLayout = null;
	/**
	 * Number of tiles in the current row, from 0 to 7. It is kept in a field, so a later call to
	 * addLetterTiles continues a partly filled row instead of starting a new one.
	 */
	int letterCount = 0;

	// Shows the word as letter tiles, eight tiles per row
	private void addLetterTiles(String word) {
		// The literal "N/A", in any case, adds no tiles. Any other string gets one tile for each
		// char. A 10-letter word fills a first row with 8 tiles, resets the row and count, then
		// puts the last 2 tiles in a second row. Each new row goes after the existing children of
		// longestWordDataLayout.
		if(!word.equalsIgnoreCase("N/A")) {
			for(int i=0;i<word.length();i++) {
				if(letterRowLayout==null) {
					letterRowLayout = new LinearLayout(this);
					letterRowLayout.setPadding(0, scaleHeight(3), 0, scaleHeight(3));
					letterRowLayout.setOrientation(LinearLayout.HORIZONTAL);
					longestWordDataLayout.addView(letterRowLayout, longestWordDataLayout.getChildCount());
				}
				// Each tile is a wrapper that holds a 30 by 30 (width-scaled) letter box and a
				// 5-wide spacer, which sets the gap to the next tile.
				LinearLayout tempLinearLayout1 = new LinearLayout(this);
				tempLinearLayout1.setGravity(Gravity.CENTER_VERTICAL);
				TextView tempTextView = new TextView(this);
				tempTextView.setLayoutParams(new LinearLayout.LayoutParams(scaleWidth(30), scaleWidth(30)));
				tempTextView.setText(Character.toString(word.charAt(i)));
				tempTextView.setGravity(Gravity.CENTER);
				tempTextView.setTextColor(0xFF000000);
				tempTextView.setBackgroundResource(R.drawable.words_rounded_corner);
				tempLinearLayout1.addView(tempTextView);
				TextView t2 = new TextView(this);
				t2.setLayoutParams(new LinearLayout.LayoutParams(scaleWidth(5), scaleHeight(3)));
				tempLinearLayout1.addView(t2);
				letterRowLayout.addView(tempLinearLayout1, letterRowLayout.getChildCount());
				letterCount++;
				if(letterCount==8) {
					letterCount=0;
					letterRowLayout = null;
				}
			}
		}
	}

	private void populateStats() {
		// runOnUiThread calls this object's run method on the UI thread, so the view changes below
		// are made on the thread that owns the views. The Thread is only used as a Runnable here.
		runOnUiThread(new Thread(){
		@Override
		@SuppressWarnings("deprecation")
		public void run() {
			// All parsing and view updates share one try block. A detail that is not a number,
			// such as "N/A" reaching parseFloat or parseInt, throws, and MainActivity.logError
			// records it. The views set before that point keep their new values and the rest stay
			// as the layout left them.
			try {
				// The profile map stores this screen's stats under "fb", and StatsPanel fills that
				// entry before onLoaded calls here. A missing entry skips the whole update.
				GameStats gS = (GameStats) appStorage.getProfiles().get("fb");
				if(gS!=null) {
					float matchesPlayed = (float)Float.parseFloat(gS.getDetail(2));
					// Completion share = matches played * 100 over the sum of details 27, 2 and
					// 26. Example: 40 played, with 6 and 4 in the other two details, gives 4000 /
					// 50 = 80, shown as "80%" further down.
					float completionRate = (matchesPlayed*100)/((float)Float.parseFloat(gS.getDetail(27))+matchesPlayed+(float)Float.parseFloat(gS.getDetail(26)));
					headingLayout.getLayoutParams().height = scaleHeight(44);
					mainBodyLayout.setPadding(scaleWidth(12), scaleHeight(0), scaleWidth(12), scaleHeight(0));
					statsBlockLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					currentRateLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					bestEverLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					streakLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					bestLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					completionRateLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(30));
					wonTieLostLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(15));
					float winPercentage = (float)Float.parseFloat(gS.getDetail(3));
					// Win share = detail 3 over matches played, times 100. Example: 30 of 40 gives
					// 75.0, so the text is "75%" and the progress value is 75. The float is kept
					// unrounded for the section weights.
					winPercentage = winPercentage/matchesPlayed*100;
					winPercentageText = Math.round(winPercentage)+"%";
					int winPercentageInt = Math.round(winPercentage);
					// The won, tie and lost sections share one row and split it by layout weight.
					// A 100% win uses the fully rounded background. A win share above 0 and up to
					// 9 shortens the label to "W" and gives the section a fixed weight of 3,
					// taking those 3 from the tie weight so the narrow section can still show its
					// label. Any other share sets all three weights to the raw percentages:
					// 75/15/10 gives widths of 75%, 15% and 10%.
					if(winPercentage==100) { // No loss no tie
						wonValue.setBackgroundResource(R.drawable.won_all_corner_rounded);
					} else if(winPercentage<=9&&winPercentage!=0) {
						wonLabel.setText("W");
						LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(0,
					        LayoutParams.WRAP_CONTENT, 3);
						wonSectionLayout.setLayoutParams(mParam);
						float tiePercentage = ((float)Float.parseFloat(gS.getDetail(5)))/matchesPlayed*100;
						mParam = new LinearLayout.LayoutParams(0,
								LayoutParams.WRAP_CONTENT, tiePercentage-3);
						tieSectionLayout.setLayoutParams(mParam);
					} else {
						LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(0,
						        LayoutParams.WRAP_CONTENT, winPercentage);
						wonSectionLayout.setLayoutParams(mParam);
						float tiePercentage = ((float)Float.parseFloat(gS.getDetail(5)))/matchesPlayed*100;
						mParam = new LinearLayout.LayoutParams(0,
								LayoutParams.WRAP_CONTENT, tiePercentage);
						tieSectionLayout.setLayoutParams(mParam);
						float lostPercentage = ((float)Float.parseFloat(gS.getDetail(4)))/matchesPlayed*100;
						mParam = new LinearLayout.LayoutParams(0,
								LayoutParams.WRAP_CONTENT, lostPercentage);
						lostSectionLayout.setLayoutParams(mParam);
					}
					// The tie check runs after the win check and can replace the tie and lost
					// weights set there. Example: won 80, tie 5, lost 15 first gives weights 80, 5
					// and 15, then this step changes tie to 3 and lost to 12.
					float tiePercentage = ((float)Float.parseFloat(gS.getDetail(5)))/matchesPlayed*100;
					if(tiePercentage<=9&&tiePercentage!=0) {
						tiedLabel.setText("T");
						LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(3,
						        LayoutParams.WRAP_CONTENT, 3);
						tieSectionLayout.setLayoutParams(mParam);
						float lostPercentage = ((float)Float.parseFloat(gS.getDetail(4)))/matchesPlayed*100;
						mParam = new LinearLayout.LayoutParams(0,
								LayoutParams.WRAP_CONTENT, lostPercentage-3);
						lostSectionLayout.setLayoutParams(mParam);
					}
					// The loss check runs last, so its weights take precedence. A 100% loss gets
					// the fully rounded lost background. A small loss becomes "L" with weight 3,
					// and the won weight drops by 3 to make room.
					float lostPercentage = ((float)Float.parseFloat(gS.getDetail(4)))/matchesPlayed*100;
					if(lostPercentage==100) {
						lostValue.setBackgroundResource(R.drawable.lost_all_corner_rounded);
					} else if(lostPercentage<=9&&lostPercentage!=0) {
						lostLabel.setText("L");
						LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(0,
								LayoutParams.WRAP_CONTENT, 3);
						lostSectionLayout.setLayoutParams(mParam);
						float wonPercentage = ((float)Float.parseFloat(gS.getDetail(3)))/matchesPlayed*100;
						mParam = new LinearLayout.LayoutParams(0,
								LayoutParams.WRAP_CONTENT, wonPercentage-3);
						wonSectionLayout.setLayoutParams(mParam);
					}
					allScoreSection1Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					allScoreSection1DataLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					allScoreSection2Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					allScoreSection2DataLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					mostBingoSectionLayout.setPadding(scaleWidth(9), scaleHeight(5), 0, scaleHeight(20));
					circularProgressSection1Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					circularProgressSection2Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					circularProgressSection3Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					pieChartLabel1Layout.setPadding(scaleWidth(0), scaleHeight(5), scaleWidth(0), scaleHeight(5));
					pieChartLabel2Layout.setPadding(scaleWidth(0), scaleHeight(5), scaleWidth(0), scaleHeight(5));
					pieChartLabel3Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					pieChartLabel4Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					pieChartLabel5Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					allScoreSection3Layout.setPadding(0, scaleHeight(20), 0, scaleHeight(5));
					allScoreSection3DataLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					allScoreSection4Layout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					allScoreSection4DataLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(5));
					bestBingoScoreLayout.setPadding(scaleWidth(5), scaleHeight(5), 0, scaleHeight(5));
					longestWordLayout.setPadding(0, scaleHeight(20), 0, scaleHeight(5));
					longestWordDataLayout.setPadding(0, scaleHeight(5), 0, scaleHeight(0));
					wonLabel.setPadding(0, 0, 0, scaleHeight(7));
					tiedLabel.setPadding(0, 0, 0, scaleHeight(7));
					lostLabel.setPadding(0, 0, 0, scaleHeight(7));
					dranenixImage.getLayoutParams().width = scaleWidth(126);
					dranenixImage.getLayoutParams().height = scaleWidth(28);
					// ll_backborder is the same view as backBorderLayout. Its click listener is
					// only set here, so before the stats load only the back arrow image answers
					// clicks.
					LinearLayout backLayoutResize = (LinearLayout)findViewById(R.id.ll_backborder);
					backLayoutResize.setPadding(scaleWidth(26), 0, 0, 0);
					backLayoutResize.getLayoutParams().height = scaleWidth(74);
					backLayoutResize.getLayoutParams().width = scaleWidth(74);
					backLayoutResize.setOnClickListener(NewStatsDesignActivity.this);
					backButton.getLayoutParams().width = scaleWidth(12);
					backButton.getLayoutParams().height = scaleWidth(20);
					// Size unit 0 is TypedValue.COMPLEX_UNIT_PX, so every text size in this method
					// is in raw pixels from scaleWidthFloat and not in scaled sp.
					currentRateLabel.setTextSize(0, scaleWidthFloat(14));
					currentRateValue.setTextSize(0, scaleWidthFloat(14));
					currentRateValue.setText(gS.getDetail(0));
					bestEverLabel.setTextSize(0, scaleWidthFloat(14));
					bestEverValue.setTextSize(0, scaleWidthFloat(14));
					bestEverValue.setText(gS.getDetail(1));
					streakLabel.setTextSize(0, scaleWidthFloat(14));
					streakValue.setTextSize(0, scaleWidthFloat(14));
					streakValue.setText(gS.getDetail(10));
					bestLabel.setTextSize(0, scaleWidthFloat(14));
					bestValue.setTextSize(0, scaleWidthFloat(14));
					bestValue.setText(gS.getDetail(13));
					completionRateLabel.setTextSize(0, scaleWidthFloat(14));
					completionRateValue.setTextSize(0, scaleWidthFloat(14));
					completionRateValue.setText(Math.round(completionRate)+"%");
					// With no matches played the three sections get an equal weight of 33 each,
					// splitting the row into thirds, and the counts keep the layout's text size.
					// Otherwise the counts use a scaled 10 px size and the percentage weights set
					// above.
					if(matchesPlayed==0) {
						LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(0,
								LayoutParams.WRAP_CONTENT, 33);
						wonSectionLayout.setLayoutParams(mParam);
						tieSectionLayout.setLayoutParams(mParam);
						lostSectionLayout.setLayoutParams(mParam);
						wonValue.setText(gS.getDetail(3));
						lostValue.setText(gS.getDetail(4));
						tiedValue.setText(gS.getDetail(5));
					} else {
						wonValue.setTextSize(0, scaleWidthFloat(10));
						wonValue.setText(gS.getDetail(3));
						tiedValue.setTextSize(0, scaleWidthFloat(10));
						tiedValue.setText(gS.getDetail(5));
						lostValue.setTextSize(0, scaleWidthFloat(10));
						lostValue.setText(gS.getDetail(4));
					}
					highestScoreLabel.setTextSize(0, scaleWidthFloat(10));
					avgGameScoreLabel.setTextSize(0, scaleWidthFloat(10));
					avgScorePerMoveLabel.setTextSize(0, scaleWidthFloat(10));
					highestScoreValue.setTextSize(0, scaleWidthFloat(16));
					highestScoreValue.setText(gS.getDetail(14));
					avgGameScoreValue.setTextSize(0, scaleWidthFloat(16));
					avgGameScoreValue.setText(gS.getDetail(9));
					avgScorePerMoveValue.setTextSize(0, scaleWidthFloat(16));
					avgScorePerMoveValue.setText(gS.getDetail(8));
					totalBingosLabel.setTextSize(0, scaleWidthFloat(10));
					avgBingoPerGameLabel.setTextSize(0, scaleWidthFloat(10));
					mostBingosLabel.setTextSize(0, scaleWidthFloat(10));
					totalBingosValue.setTextSize(0, scaleWidthFloat(16));
					totalBingosValue.setPadding(scaleWidth(35), 0, 0, 0);
					totalBingosValue.setText(gS.getDetail(6));
					avgBingoPerGameValue.setTextSize(0, scaleWidthFloat(16));
					// Average bingos = detail 6 over matches played, with two decimals. Example:
					// 18 over 40 gives "0.45". String.format uses the default locale, so some
					// locales show "0,45". An "N/A" detail is shown as it stands and is not
					// parsed.
					if(!gS.getDetail(6).equalsIgnoreCase("N/A")) {
						float temp = (float)Float.parseFloat(gS.getDetail(6));
						float avgBingoPerGame = temp/(float)matchesPlayed;
						avgBingoPerGameValue.setText(String.format("%.2f", avgBingoPerGame));
					} else {
						avgBingoPerGameValue.setText("N/A");
					}
					mostBingosValue.setTextSize(0, scaleWidthFloat(16));
					mostBingosValue.setText("N/A");
					twoLetterLabel.setTextSize(0, scaleWidthFloat(10));
					threeLetterLabel.setTextSize(0, scaleWidthFloat(10));
					uniqueWordsLabel.setTextSize(0, scaleWidthFloat(10));
					jqxzWordsLabel.setTextSize(0, scaleWidthFloat(10));
					winPercentageLabel.setTextSize(0, scaleWidthFloat(10));
					pointMove30Label.setTextSize(0, scaleWidthFloat(10));
					pointMove50Label.setTextSize(0, scaleWidthFloat(10));
					pointMove100Label.setTextSize(0, scaleWidthFloat(10));
					pointMove30Value.setTextSize(0, scaleWidthFloat(16));
					pointMove30Value.setText(gS.getDetail(20));
					pointMove50Value.setTextSize(0, scaleWidthFloat(16));
					pointMove50Value.setText(gS.getDetail(21));
					pointMove100Value.setTextSize(0, scaleWidthFloat(16));
					pointMove100Value.setText(gS.getDetail(22));
					avgTimePerMoveLabel.setTextSize(0, scaleWidthFloat(10));
					bestWinEverLabel.setTextSize(0, scaleWidthFloat(10));
					avgTimePerMoveValue.setTextSize(0, scaleWidthFloat(16));
					avgTimePerMoveValue.setText(gS.getDetail(11));
					bestWinEverValue.setTextSize(0, scaleWidthFloat(16));
					bestWinEverValue.setText("N/A");
					bestBingoScoreLabel.setTextSize(0, scaleWidthFloat(10));
					bestBingoScoreValue.setTextSize(0, scaleWidthFloat(16));
					bestBingoScoreValue.setText(gS.getDetail(23));
					longestWordLabel.setTextSize(0, scaleWidthFloat(10));
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					float sD = getResources().getDisplayMetrics().density;
					// Detail 24 becomes letter tiles, eight to a row, added after any children
					// longestWordDataLayout already has.
					addLetterTiles(gS.getDetail(24));
					displayPointLabel.setPadding(0, 0, 0, scaleHeight(20));
					displayPointLabel.setTextSize(0, scaleWidthFloat(16));
					// parseInt needs an integer string here. Only values above 1 get the plural:
					// "12" shows "12 Points", and "1" or "0" shows " Point".
					String plural = Integer.parseInt(gS.getDetail(25))>1?" Point"+"s":" Point";
					displayPointLabel.setText(gS.getDetail(25)+plural);
					// The win bar uses the rounded share from above. Details 16 to 19 must be
					// integer strings; each sets one progress bar and is shown again with a "%"
					// suffix.
					winPercentageProgress.setProgress(winPercentageInt);
					winPercentageValue.setText(winPercentageText);
					twoLetterProgress.setProgress(Integer.parseInt(gS.getDetail(16)));
					twoLetterWordsValue.setText(gS.getDetail(16)+"%");
					threeLetterProgress.setProgress(Integer.parseInt(gS.getDetail(17)));
					threeLetterWordsValue.setText(gS.getDetail(17)+"%");
					uniqueWordsProgress.setProgress(Integer.parseInt(gS.getDetail(18)));
					uniqueWordsValue.setText(gS.getDetail(18)+"%");
					jqxzWordsProgress.setProgress(Integer.parseInt(gS.getDetail(19)));
					jqxzWordsValue.setText(gS.getDetail(19)+"%");
				}
			} catch(Exception e) {
				MainActivity.logError(e);
			}
		}
		});
	}

	@Override
	public void onGameKey(int key, KeyEvent event) {
		// The back key goes through goBack, so leaving this screen by key follows the same
		// interstitial path as the on-screen back controls. Other keys are ignored.
		if(key==KeyEvent.KEYCODE_BACK) {
			goBack();
		}
	}

	@Override
	public void onSystemMessage(String msgType) {
		// Only "goPreviousScreen" acts. It finishes the activity and plays a slide-in-from-left,
		// slide-out-to-right transition. Other message types do nothing.
		switch(msgType) {
		case "goPreviousScreen":
			finish();
			overridePendingTransition(R.anim.slideinfromleft,   R.anim.slideouttoright);
			break;
		}
	}

	@Override
	public void init() {
		if (shouldInit) {
			// The account's own stats are fetched first; StatsPanel stores them under "fb".
			new StatsPanel(this, new StatsPanel.StatsListener() {
				// onLoaded's root view is not used. populateStats reads the stored stats itself.
				public void onLoaded(View root) {
					populateStats();
				}

				// On failure no view is filled, so the screen keeps the values and sizes from its
				// layout.
				public void onFailure() {
				}
			}, accountManager.getCallbackManager()).load(null);
		}
	}

	@Override
	public void onClick(View source) {
		// The click sound plays before the switch, including clicks on views the switch ignores.
		session.playSound(GameSettings.soundButtonTouch);
		int sourceId = source.getId();
		switch (sourceId) {
			// The bordered back area and the arrow image inside it both lead to goBack.
			case R.id.ll_backborder:
			case R.id.iv_StatsContainerBack:
				goBack();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_stats_design);

		updateScreenSize();
		headingLayout = (RelativeLayout)findViewById(R.id.rl_statsHeading);
		mainBodyLayout = (RelativeLayout)findViewById(R.id.rl_MainBodyTag);
		statsContainerLayout = (RelativeLayout)findViewById(R.id.rl_stats_container);
		circularProgressLayout1 = (RelativeLayout)findViewById(R.id.rl_circularProgressBar1);
		circularProgressLayout2 = (RelativeLayout)findViewById(R.id.rl_circularProgressBar2);
		circularProgressLayout3 = (RelativeLayout)findViewById(R.id.rl_circularProgressBar3);
		circularProgressLayout4 = (RelativeLayout)findViewById(R.id.rl_circularProgressBar4);
		circularProgressLayout5 = (RelativeLayout)findViewById(R.id.rl_circularProgressBar5);
		backBorderLayout = (LinearLayout)findViewById(R.id.ll_backborder);
		statsBlockLayout = (LinearLayout)findViewById(R.id.ll_statsBlock);
		currentRateLayout = (LinearLayout)findViewById(R.id.ll_current_rate);
		bestEverLayout = (LinearLayout)findViewById(R.id.ll_best_ever);
		streakLayout = (LinearLayout)findViewById(R.id.ll_streak);
		bestLayout = (LinearLayout)findViewById(R.id.ll_best);
		completionRateLayout = (LinearLayout)findViewById(R.id.ll_completionRate);
		wonTieLostLayout = (LinearLayout)findViewById(R.id.ll_wonTieLostSection);
		wonSectionLayout = (LinearLayout)findViewById(R.id.ll_wonSection);
		tieSectionLayout = (LinearLayout)findViewById(R.id.ll_tieSection);
		lostSectionLayout = (LinearLayout)findViewById(R.id.ll_lostSection);
		allScoreSection1Layout = (LinearLayout)findViewById(R.id.ll_allScore_Sec1);
		allScoreSection1DataLayout = (LinearLayout)findViewById(R.id.ll_allScore_Sec1_data);
		allScoreSection2Layout = (LinearLayout)findViewById(R.id.ll_allScore_Sec2);
		allScoreSection2DataLayout = (LinearLayout)findViewById(R.id.ll_allScore_Sec2_data);
		mostBingoSectionLayout = (LinearLayout)findViewById(R.id.ll_mostBingoInaGameSection);
		circularProgressSection1Layout = (LinearLayout)findViewById(R.id.ll_circularProgressSection1);
		circularProgressSection2Layout = (LinearLayout)findViewById(R.id.ll_circularProgressSection2);
		circularProgressSection3Layout = (LinearLayout)findViewById(R.id.ll_circularProgressSection3);
		pieChartLabel1Layout = (LinearLayout)findViewById(R.id.ll_pieChartLabel1);
		pieChartLabel2Layout = (LinearLayout)findViewById(R.id.ll_pieChartLabel2);
		pieChartLabel3Layout = (LinearLayout)findViewById(R.id.ll_pieChartLabel3);
		pieChartLabel4Layout = (LinearLayout)findViewById(R.id.ll_pieChartLabel4);
		pieChartLabel5Layout = (LinearLayout)findViewById(R.id.ll_pieChartLabel5);
		allScoreSection3Layout = (LinearLayout)findViewById(R.id.ll_allScore_Sec3);
		allScoreSection3DataLayout = (LinearLayout)findViewById(R.id.ll_allScore_Sec3_data);
		allScoreSection4Layout = (LinearLayout)findViewById(R.id.ll_allScore_Sec4);
		allScoreSection4DataLayout = (LinearLayout)findViewById(R.id.ll_allScore_Sec4_data);
		longestWordLayout = (LinearLayout)findViewById(R.id.ll_longestWordPlayed);
		longestWordDataLayout = (LinearLayout)findViewById(R.id.ll_longestWordPlayed_data1);
		bestBingoScoreLayout = (LinearLayout)findViewById(R.id.ll_bestBingoScoreEver);
		currentRateLabel = (TextView)findViewById(R.id.tv_current_rate);
		currentRateValue = (TextView)findViewById(R.id.tv_current_rate_data);
		bestEverLabel = (TextView)findViewById(R.id.tv_best_ever);
		bestEverValue = (TextView)findViewById(R.id.tv_best_ever_data);
		streakLabel = (TextView)findViewById(R.id.tv_streak);
		streakValue = (TextView)findViewById(R.id.tv_streak_data);
		bestLabel = (TextView)findViewById(R.id.tv_best);
		bestValue = (TextView)findViewById(R.id.tv_best_data);
		completionRateLabel = (TextView)findViewById(R.id.tv_completionRate);
		completionRateValue = (TextView)findViewById(R.id.tv_completionRate_data);
		wonLabel = (TextView)findViewById(R.id.tv_won);
		wonValue = (TextView)findViewById(R.id.tv_won_data);
		tiedLabel = (TextView)findViewById(R.id.tv_tied);
		tiedValue = (TextView)findViewById(R.id.tv_tied_data);
		lostLabel = (TextView)findViewById(R.id.tv_lost);
		lostValue = (TextView)findViewById(R.id.tv_lost_data);
		highestScoreLabel = (TextView)findViewById(R.id.tv_highestScore);
		avgGameScoreLabel = (TextView)findViewById(R.id.tv_avgGameScore);
		avgScorePerMoveLabel = (TextView)findViewById(R.id.tv_avgScorePerMove);
		highestScoreValue = (TextView)findViewById(R.id.tv_highestScore_data);
		avgGameScoreValue = (TextView)findViewById(R.id.tv_avgGameScore_data);
		avgScorePerMoveValue = (TextView)findViewById(R.id.tv_avgScorePerMove_data);
		totalBingosLabel = (TextView)findViewById(R.id.tv_totalBingos);
		avgBingoPerGameLabel = (TextView)findViewById(R.id.tv_avgBingoPerGame);
		mostBingosLabel = (TextView)findViewById(R.id.tv_mostBingosInAGame);
		totalBingosValue = (TextView)findViewById(R.id.tv_totalBingos_data);
		avgBingoPerGameValue = (TextView)findViewById(R.id.tv_avgBingoPerGame_data);
		mostBingosValue = (TextView)findViewById(R.id.tv_mostBingosInAGame_data);
		twoLetterLabel = (TextView)findViewById(R.id.tv_2LetterLabel);
		threeLetterLabel = (TextView)findViewById(R.id.tv_3LetterLabel);
		uniqueWordsLabel = (TextView)findViewById(R.id.tv_uniqueWordsLabel);
		jqxzWordsLabel = (TextView)findViewById(R.id.tv_jqxzWordsLabel);
		winPercentageLabel = (TextView)findViewById(R.id.tv_winPercentageLabel);
		pointMove30Label = (TextView)findViewById(R.id.tv_PointMove30);
		pointMove50Label = (TextView)findViewById(R.id.tv_PointMove50);
		pointMove100Label = (TextView)findViewById(R.id.tv_PointMove100);
		pointMove30Value = (TextView)findViewById(R.id.tv_PointMove30_data);
		pointMove50Value = (TextView)findViewById(R.id.tv_PointMove50_data);
		pointMove100Value = (TextView)findViewById(R.id.tv_PointMove100_data);
		avgTimePerMoveLabel = (TextView)findViewById(R.id.tv_avgTimePerMove);
		bestWinEverLabel = (TextView)findViewById(R.id.tv_bestWinEver);
		avgTimePerMoveValue = (TextView)findViewById(R.id.tv_avgTimePerMove_data);
		bestWinEverValue = (TextView)findViewById(R.id.tv_bestWinEver_data);
		bestBingoScoreLabel = (TextView)findViewById(R.id.tv_bestBingoScoreEver);
		bestBingoScoreValue = (TextView)findViewById(R.id.tv_bestBingoScoreEver_data);
		longestWordLabel = (TextView)findViewById(R.id.tv_longestWordPlayed);
		displayPointLabel = (TextView)findViewById(R.id.tv_displayPoint);
		winPercentageValue = (TextView)findViewById(R.id.tv_winPercentage_data);
		twoLetterWordsValue = (TextView)findViewById(R.id.tv_twoLetterWordsPlayed_data);
		threeLetterWordsValue = (TextView)findViewById(R.id.tv_threeLetterWordsPlayed_data);
		uniqueWordsValue = (TextView)findViewById(R.id.tv_uniqueWordsPlayed_data);
		jqxzWordsValue = (TextView)findViewById(R.id.tv_jqxzWordsPlayed_data);
		backButton = (ImageView)findViewById(R.id.iv_StatsContainerBack);
		// The arrow image is clickable from creation. Its surrounding border only becomes
		// clickable once populateStats runs.
		backButton.setOnClickListener(this);
		dranenixImage = (ImageView)findViewById(R.id.iv_Dranenix);
		twoLetterProgress = (ProgressBar)findViewById(R.id.twoLetterProgressbar);
		threeLetterProgress = (ProgressBar)findViewById(R.id.threeLetterProgressbar);
		winPercentageProgress = (ProgressBar)findViewById(R.id.winPercentageProgressbar);
		uniqueWordsProgress = (ProgressBar)findViewById(R.id.uniqueWordsProgressbar);
		jqxzWordsProgress = (ProgressBar)findViewById(R.id.jqxzWordsProgressbar);
		screenController = InterstitialManager.getInstance(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		shouldInit = false;
	}

	/**
	 * If screenController is already set, it is fetched again from
	 * InterstitialManager.getInstance; a null field is left alone. If it is not null after that
	 * step, showInterstitial is called with "goPreviousScreen", the same name onSystemMessage uses
	 * to close this screen. If it is null, nothing happens.
	 */
	public void goBack() {
		if (screenController != null) {
			screenController = InterstitialManager.getInstance(this);
		}

		if (screenController != null) {
			screenController.showInterstitial("goPreviousScreen");
		}
	}
}
