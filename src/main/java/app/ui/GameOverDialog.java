/*
 * Shows the end-of-game score breakdown in an untitled, rounded dialog, and when it is dismissed
 * by any route opens a GameSummaryDialog with the same game type and resign flag. The constructor
 * sizes the container with the activity's scale helpers. addScoreRows then reads the stored
 * GameState and last Game and adds two rows, one per player, each styled by styleScoreRow. A row
 * holds the pre-settlement score, the player's own rack value as a deduction, the opponent's rack
 * value, the final score and the rack letters. A resigned solitaire game adds no rows.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import app.model.Board;
import app.model.Game;
import app.model.GameState;

public class GameOverDialog extends Dialog implements View.OnClickListener,	DialogInterface, DialogInterface.OnDismissListener {

	/**
	 * Supplies the scale helpers and appStorage, from which fonts, game state, account and letter
	 * set are read.
	 */
	private MainActivity activity = null;
	/**
	 * Chooses the data source in addScoreRows: true reads localCurrentRack and gameFlags and
	 * labels rows by id; false reads each player's CurrentRack field and labels by name or You.
	 */
	private boolean resigned = false;
	/**
	 * Compared ignoring case with SOLITAIRE and PASS_N_PLAY; it must be non-null when resigned is
	 * true, since equalsIgnoreCase is called on it.
	 */
	private String gameType = null;

	/**
	 * All content is built here, so the rows show the stored state as it is at construction; later
	 * changes to GameState need a new dialog to appear.
	 */
	public GameOverDialog(MainActivity act, boolean resigned, String gameType) {

		super(act);
		this.activity = act;
		this.resigned = resigned;
		this.gameType = gameType;
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The findViewById lookups below only find views once this layout is set.
		this.setContentView(R.layout.game_over_scoring_layout);
		this.getWindow().setBackgroundDrawableResource(R.drawable.black_rounded_corners);
		// Back press and outside touch also close the dialog, and each of those routes still ends
		// in onDismiss.
		setCancelable(true);
		// The dialog listens to its own dismissal, which is how closing it leads on to the summary
		// dialog.
		setOnDismissListener(this);
		RelativeLayout rlResignGameOverScoringContainer = (RelativeLayout) findViewById(R.id.rlResignGameOverScoringContainer);
		// The container is 256 scaled units wide with 8-unit padding; horizontal values use
		// scaleWidth and vertical ones scaleHeight.
		rlResignGameOverScoringContainer.getLayoutParams().width = activity.scaleWidth(256);
		rlResignGameOverScoringContainer.setPadding(activity.scaleWidth(8), activity.scaleHeight(8),activity.scaleWidth(8), activity.scaleHeight(8));
		
		TextView tvResignGameOverScoringHeaderTxt = (TextView) findViewById(R.id.tvResignGameOverScoringHeaderTxt);
		// The size is passed in raw pixels because the scale helper already yields a device-scaled
		// value, so no further density conversion is applied.
		tvResignGameOverScoringHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15));
		// Fonts may be absent; the layout's default typeface then stays.
		if (activity.appStorage.getFonts() != null)
			tvResignGameOverScoringHeaderTxt.setTypeface(activity.appStorage.getFonts().regularFont);

		ImageView iv = (ImageView) findViewById(R.id.ivResignGameOverScoringCancelBtn);
		// Both sides use scaleWidth(25), so the close icon stays square whatever the screen's
		// aspect ratio.
		iv.getLayoutParams().width = activity.scaleWidth(25);
		iv.getLayoutParams().height = activity.scaleWidth(25);

		// This is the only view registered with the dialog, and onClick checks its id before
		// dismissing.
		iv.setOnClickListener(this);

		RelativeLayout rlResignGameOverScoringBody = (RelativeLayout) findViewById(R.id.rlResignGameOverScoringBody);
		rlResignGameOverScoringBody.setPadding(0, activity.scaleHeight(5), 0, activity.scaleHeight(5));
		LinearLayout llResultDetails = (LinearLayout) findViewById(R.id.ll_ResignGameOverScoringBodyResultDetails);
		// Rows go into the details container last, after the body padding is set.
		addScoreRows(llResultDetails);
	}

	/**
	 * Both branches follow the same steps: pick each player's rack letters, sum their letter
	 * scores, rebuild the score before settlement, then fill and add two rows. They differ in
	 * where racks and labels come from and in how a null final score is treated.
	 */
	private void addScoreRows(LinearLayout llResultDetails)
	{
		// settings carries racks, ids, names and final scores as strings; game is used only for
		// getMyGuid in the non-resigned branch.
		GameState settings = activity.appStorage.getGameState();
		Game game = activity.appStorage.getAccount().lastGame;
		char[] player1Chars = null;
		char[] player2Chars = null;

		if (resigned) {
			// A resigned solitaire game skips this block and adds no rows, leaving the details
			// container empty.
			if (!gameType.equalsIgnoreCase("SOLITAIRE")) {
				if (gameType.equalsIgnoreCase("PASS_N_PLAY")) {
					// In pass-and-play which stored rack belongs to player 1 depends on the turn:
					// turn "1" gives player 1 localCurrentRack and player 2 gameFlags, and any
					// other value swaps them.
					if (settings.currentTurnNumber.equalsIgnoreCase("1")) {
						player1Chars = settings.localCurrentRack.toUpperCase()
								.toCharArray();
						player2Chars = settings.gameFlags.toUpperCase().toCharArray();
					} else {
						player1Chars = settings.gameFlags.toUpperCase().toCharArray();
						player2Chars = settings.localCurrentRack.toUpperCase()
								.toCharArray();
					}
				} else {
					// Outside pass-and-play, player 1 takes localCurrentRack and player 2
					// gameFlags regardless of the turn.
					player1Chars = settings.localCurrentRack.toUpperCase()
							.toCharArray();
					player2Chars = settings.gameFlags.toUpperCase().toCharArray();
				}
				
				int player1Score = 0;
				int player2Score = 0;
			
				int deductPlayer1Score = 0;
				int deductPlayer2Score = 0;
				
				if(player1Chars != null && player2Chars != null)
				{
					// Letters were upper-cased above, so each lookup in the letter set uses one
					// case.
					Board board = activity.appStorage.getLetterSet();
					// Pass 0 scores player 1's rack and pass 1 player 2's; an empty rack scores 0.
					// If getLetterScore returned 3 and 1 for a two-letter rack, that player's
					// deduction would be 4.
					for (int i = 0; i < 2; i++) {
					
						char[] chars = null;
						
						if (i == 0) {
							chars = player1Chars;
						} else {
							chars = player2Chars;
						}
						int tileScore = 0;
						for (int j = 0; j < chars.length; j++) {
							tileScore += board.getLetterScore(chars[j]);
						}
	
						if (i == 0) {
							deductPlayer1Score = tileScore;
						} else {
							deductPlayer2Score = tileScore;
						}
					}
				}
	
				// scores before the leftover rack tiles were settled
				int p1f = (settings.player1Tiles == null) ? 0 : Integer
						.parseInt(settings.player1Tiles);
				// A null stored score counts as 0 in this branch; a non-null value must be a
				// decimal integer or parseInt throws.
				int p2f = (settings.player2Tiles == null) ? 0 : Integer
						.parseInt(settings.player2Tiles);
				// Undoes the settlement: each player regains their own rack value and gives back
				// the opponent's. A final score of 120 with own rack 5 and opponent rack 3 gives
				// 120 + 5 - 3 = 122.
				int p1f_withoutd = p1f + deductPlayer1Score
						- deductPlayer2Score;
				int p2f_withoutd = p2f + deductPlayer2Score
						- deductPlayer1Score;
				
				player1Score = p1f_withoutd;
				player2Score = p2f_withoutd;
	
				// Inflated with its parent for layout params but not attached, so the row is
				// styled and filled before addView places it.
				View mView1 = activity.getLayoutInflater().inflate(R.layout.score_details_layout, llResultDetails, false);
				styleScoreRow(mView1);
	
				TextView tvScoreInfo = null;
	
				tvScoreInfo = (TextView) mView1.findViewById(R.id.label_player_score_without_deduction);
				// The resigned branch labels rows with the raw player ids rather than names.
				tvScoreInfo.setText(settings.player1Id);
	
				tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_player_score_without_deduction);
				tvScoreInfo.setText(Integer.toString(player1Score));
	
				tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_player_tile_score);
				// A nonzero deduction gets a minus sign, so 5 shows as -5 while 0 shows as 0.
				tvScoreInfo.setText(((deductPlayer1Score == 0) ? "" : "-")+ deductPlayer1Score);
	
				tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_other_player_tile_score);
				// The opponent's rack value is shown unsigned, as the amount this player gained.
				tvScoreInfo.setText(Integer.toString(deductPlayer2Score));
	
				tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_player_score);
				// Shows the stored final score string unchanged, not the parsed p1f.
				tvScoreInfo.setText(settings.player1Tiles);
	
				tvScoreInfo = (TextView) mView1.findViewById(R.id.label_player_tile_score);
				// For letters A, B, C the label reads Less Tiles (A-B-C); with an empty rack the
				// layout's own label text stays.
				if (player1Chars != null && player1Chars.length > 0)
				{
					StringBuilder sb = new StringBuilder();
					for (char ch : player1Chars)
					{
						// The first letter goes in bare and each later one gets a hyphen before
						// it, so no hyphen leads or trails.
						if (sb.length() == 0)
							sb.append(ch);
						else
							sb.append("-").append(ch);
					}
	
					tvScoreInfo.setText("Less Tiles" + " (" + sb.toString() + ")");
				}
	
				// Top padding of 10 scaled units spaces each row from what sits above it.
				mView1.setPadding(0, activity.scaleHeight(10), 0, 0);
	
				View mView2 = activity.getLayoutInflater().inflate(R.layout.score_details_layout, llResultDetails, false);
	
				styleScoreRow(mView2);
	
				tvScoreInfo = (TextView) mView2.findViewById(R.id.label_player_score_without_deduction);
				tvScoreInfo.setText(settings.player2Id);
	
				tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_player_score_without_deduction);
				tvScoreInfo.setText(Integer.toString(player2Score));
	
				tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_player_tile_score);
				tvScoreInfo.setText(((deductPlayer2Score == 0) ? "" : "-")+ deductPlayer2Score);
	
				tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_other_player_tile_score);
				tvScoreInfo.setText(Integer.toString(deductPlayer1Score));
	
				tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_player_score);
				tvScoreInfo.setText(settings.player2Tiles);
	
				tvScoreInfo = (TextView) mView2.findViewById(R.id.label_player_tile_score);
				if (player2Chars != null && player2Chars.length > 0)
				{
					StringBuilder sb = new StringBuilder();
					for (char ch : player2Chars)
					{
						if (sb.length() == 0)
							sb.append(ch);
						else
							sb.append("-").append(ch);
					}
	
					tvScoreInfo.setText("Less Tiles" + " (" + sb.toString() + ")");
				}
	
				mView2.setPadding(0, activity.scaleHeight(10), 0, 0);
	
				// Both rows are added in player order only after each is fully filled.
				llResultDetails.addView(mView1);
				llResultDetails.addView(mView2);
			}
		}
		else
		{
			// A normal end reads each player's own rack field, so turn order plays no part; both
			// fields must be non-null.
			player1Chars = settings.player1CurrentRack.toUpperCase().toCharArray();
			player2Chars = settings.player2CurrentRack.toUpperCase().toCharArray();
			
			int player1Score = 0;
			int player2Score = 0;
		
			int deductPlayer1Score = 0;
			int deductPlayer2Score = 0;
			
			if(player1Chars != null && player2Chars != null)
			{
				Board board = activity.appStorage.getLetterSet();
				for (int i = 0; i < 2; i++) {
				
					char[] chars = null;
					
					if (i == 0) {
						chars = player1Chars;
					} else {
						chars = player2Chars;
					}
					int tileScore = 0;
					for (int j = 0; j < chars.length; j++) {
						tileScore += board.getLetterScore(chars[j]);
					}

					if (i == 0) {
						deductPlayer1Score = tileScore;
					} else {
						deductPlayer2Score = tileScore;
					}
				}
			}
			
			
			// Unlike the resigned branch there is no null check here: both scores must be decimal
			// integer strings or parseInt throws.
			int p1f = Integer.parseInt(settings.player1Tiles);
			int p2f = Integer.parseInt(settings.player2Tiles);
			// Same reversal as the resigned branch: final score plus own rack value minus the
			// opponent's.
			int p1f_withoutd = p1f + deductPlayer1Score	- deductPlayer2Score;
			int p2f_withoutd = p2f + deductPlayer2Score	- deductPlayer1Score;
	
			player1Score = p1f_withoutd;
			player2Score = p2f_withoutd;
	
			View mView1 = activity.getLayoutInflater().inflate(R.layout.score_details_layout, llResultDetails, false);
			styleScoreRow(mView1);
	
			TextView tvScoreInfo = null;
	
			tvScoreInfo = (TextView) mView1.findViewById(R.id.label_player_score_without_deduction);
			// Shows "You" when the player's id matches the local guid, ignoring case. Otherwise
			// it shows the player's name.
			tvScoreInfo.setText(((settings.player1Id.equalsIgnoreCase(game.getMyGuid())) ? "You": settings.player1Name));
	
			tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_player_score_without_deduction);
			tvScoreInfo.setText(Integer.toString(player1Score));
	
			tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_player_tile_score);
			tvScoreInfo.setText(((deductPlayer1Score == 0) ? "" : "-")+ deductPlayer1Score);
	
			tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_other_player_tile_score);
			tvScoreInfo.setText(Integer.toString(deductPlayer2Score));
	
			tvScoreInfo = (TextView) mView1.findViewById(R.id.tv_player_score);
			tvScoreInfo.setText(settings.player1Tiles);
	
			tvScoreInfo = (TextView) mView1.findViewById(R.id.label_player_tile_score);
			if (player1Chars != null && player1Chars.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (char ch : player1Chars) {
					if (sb.length() == 0)
						sb.append(ch);
					else
						sb.append("-").append(ch);
				}
	
				tvScoreInfo.setText("Less Tiles" + " (" + sb.toString() + ")");
			}
	
			mView1.setPadding(0, activity.scaleHeight(10), 0, 0);
	
			View mView2 = activity.getLayoutInflater().inflate(R.layout.score_details_layout, llResultDetails, false);
	
			styleScoreRow(mView2);
	
			tvScoreInfo = (TextView) mView2.findViewById(R.id.label_player_score_without_deduction);
			// Player 2 follows the same rule, so the row whose id matches the local guid shows You
			// and, if neither matches, both show names.
			tvScoreInfo.setText(((settings.player2Id.equalsIgnoreCase(game.getMyGuid())) ? "You": settings.player2Name));
	
			tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_player_score_without_deduction);
			tvScoreInfo.setText(Integer.toString(player2Score));
	
			tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_player_tile_score);
			tvScoreInfo.setText(((deductPlayer2Score == 0) ? "" : "-")+ deductPlayer2Score);
	
			tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_other_player_tile_score);
			tvScoreInfo.setText(Integer.toString(deductPlayer1Score));
	
			tvScoreInfo = (TextView) mView2.findViewById(R.id.tv_player_score);
			tvScoreInfo.setText(settings.player2Tiles);
	
			tvScoreInfo = (TextView) mView2.findViewById(R.id.label_player_tile_score);
			if (player2Chars != null && player2Chars.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (char ch : player2Chars) {
					if (sb.length() == 0)
						sb.append(ch);
					else
						sb.append("-").append(ch);
				}
	
				tvScoreInfo.setText("Less Tiles" + " (" + sb.toString() + ")");
			}
	
			mView2.setPadding(0, activity.scaleHeight(10), 0, 0);
	
			llResultDetails.addView(mView1);
			llResultDetails.addView(mView2);
		}

	}
	
	/**
	 * Gives all eight text views of a score row a size of 13 scaled pixels and, when fonts are
	 * loaded, sets the bold font on seven of them. The row must come from score_details_layout,
	 * since each lookup is cast and used without a null check.
	 */
	private void styleScoreRow(View mView)
	{
		TextView tvLabelPlayerWithoutScoreDeduction = (TextView) mView.findViewById(R.id.label_player_score_without_deduction );
		TextView tvPlayerWithoutScoreDeduction = (TextView) mView.findViewById(R.id.tv_player_score_without_deduction);
		TextView tvPlayerTileScore = (TextView) mView.findViewById(R.id.tv_player_tile_score);
		TextView tvOtherPlayerTileScore = (TextView) mView.findViewById(R.id.tv_other_player_tile_score);
		TextView tvPlayerScore = (TextView) mView.findViewById(R.id.tv_player_score);
		TextView triLablePlayerTileScore = (TextView) mView.findViewById(R.id.label_player_tile_score);
		TextView tvLabelOtherPlayerTileScore = (TextView) mView.findViewById(R.id.label_other_player_tile_score);
		TextView tvLabelPlayerScore = (TextView) mView.findViewById(R.id.label_player_score);

		tvLabelPlayerWithoutScoreDeduction.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		tvPlayerWithoutScoreDeduction.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		tvPlayerTileScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		tvOtherPlayerTileScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		tvPlayerScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		triLablePlayerTileScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		tvLabelOtherPlayerTileScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		tvLabelPlayerScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(13));
		
		if (activity.appStorage.getFonts() != null)
		{
			tvLabelPlayerWithoutScoreDeduction.setTypeface(activity.appStorage.getFonts().boldFont);
			tvPlayerWithoutScoreDeduction.setTypeface(activity.appStorage.getFonts().boldFont);
			tvPlayerTileScore.setTypeface(activity.appStorage.getFonts().boldFont);
			tvOtherPlayerTileScore.setTypeface(activity.appStorage.getFonts().boldFont);
			tvPlayerScore.setTypeface(activity.appStorage.getFonts().boldFont);
			triLablePlayerTileScore.setTypeface(activity.appStorage.getFonts().boldFont);
			tvLabelOtherPlayerTileScore.setTypeface(activity.appStorage.getFonts().boldFont);
			// The final-score label alone takes the header font.
			tvLabelPlayerScore.setTypeface(activity.appStorage.getFonts().headerFont);
		}
	}

	/**
	 * Dismissing here triggers onDismiss, which opens the summary dialog.
	 */
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.ivResignGameOverScoringCancelBtn)
			this.dismiss();		
	}

	/**
	 * Runs for every dismissal, including back press and outside touch, and opens a new
	 * GameSummaryDialog with the same game type and resign flag.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		new GameSummaryDialog(activity,gameType,resigned).show();
	}

}
