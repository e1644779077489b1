/*
 * Builds the end-of-game summary popup and writes a one-sentence result into its body text from
 * the GameState held in activity.appStorage. The constructor inflates the layout and sizes each
 * view through the activity's scaleWidth and scaleHeight helpers. Multiplayer and other games
 * reach that sentence by separate paths. The non-multiplayer path first fills in player2Extra on
 * the shared GameState when it is empty, so the derived end reason stays stored for later readers.
 * Clicks are sent back to the activity or open GameOverDialog, and each dismiss notifies the
 * optional DismissListener after the window closes.
 */
package app.ui;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.PlayerInfo;
import app.codec2.GameSettings;
import app.model.Game;
import app.model.GameState;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class GameSummaryDialog extends Dialog implements android.view.View.OnClickListener, android.content.DialogInterface
{
	private MainActivity activity;
	private boolean isMultiplayer;
	private String gameType;

	/**
	 * Null until setDismissListener is called; dismiss checks it before use, so registering a
	 * callback is optional.
	 */
	private DismissListener dismissListener = null; 
	public interface DismissListener 
	{
		void onDismiss();
	}

	public GameSummaryDialog(MainActivity activity, String gameType, boolean isMultiplayer) {
		super(activity);
		this.activity = activity;
		this.isMultiplayer = isMultiplayer;
		this.gameType = gameType;

		// Android requires window features to be requested before setContentView adds content, so
		// this call has to stay ahead of the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resign_game_over);
		// set the custom dialog components - text, image and button
		getWindow().setBackgroundDrawableResource(R.drawable.black_rounded_corners);
		setCancelable(true);

		RelativeLayout rlResignGameOverContainer = (RelativeLayout)findViewById(R.id.rlResignGameOverContainer);
		rlResignGameOverContainer.getLayoutParams().width = activity.scaleWidth(256);
		rlResignGameOverContainer.setPadding(activity.scaleWidth(8), activity.scaleHeight(8), activity.scaleWidth(8), activity.scaleHeight(8));

		TextView tvResignGameOverHeaderTxt = (TextView)findViewById(R.id.tvResignGameOverHeaderTxt);
		// Text sizes are given in raw pixels (COMPLEX_UNIT_PX) from scaleWidthFloat, so the
		// platform applies no further density scaling to them.
		tvResignGameOverHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15)); // Font size for Popup header text.
		// The typeface is set only when the activity has loaded fonts; otherwise the layout's
		// default typeface stays.
		if(activity.appStorage.getFonts()!=null)tvResignGameOverHeaderTxt.setTypeface(activity.appStorage.getFonts().headerTypeface);

		 ImageView ivResignGameOverCancelBtn = (ImageView)findViewById(R.id.ivResignGameOverCancelBtn);
		 ivResignGameOverCancelBtn.getLayoutParams().width  = activity.scaleWidth(25);
		 ivResignGameOverCancelBtn.getLayoutParams().height = activity.scaleWidth(25);
		 // The dialog itself handles clicks for the cancel icon and the three text buttons;
		 // onClick tells them apart by view id.
		 ivResignGameOverCancelBtn.setOnClickListener(this);

		RelativeLayout rlResignGameOverBody = (RelativeLayout)findViewById(R.id.rlResignGameOverBody);
		rlResignGameOverBody.setPadding(0, activity.scaleHeight(5), 0, activity.scaleHeight(5));
		final TextView tvResignGameOverBodyTxt = (TextView)findViewById(R.id.tvResignGameOverBodyTxt);
		tvResignGameOverBodyTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12)); // Font size for Popup body text.
		if(activity.appStorage.getFonts()!=null)tvResignGameOverBodyTxt.setTypeface(activity.appStorage.getFonts().bodyTypeface);
		// Fresh wrap-content params replace whatever the layout XML gave this view, so any XML
		// positioning rules for it are dropped; the bottom margin spaces it from the buttons.
		RelativeLayout.LayoutParams reParamsTV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		reParamsTV.setMargins(0, 0, 0,  activity.scaleWidth(10));
		tvResignGameOverBodyTxt.setLayoutParams(reParamsTV);

		View vView = findViewById(R.id.vView);
		vView.getLayoutParams().height = activity.scaleHeight(1);


		LinearLayout llResignGameOverBodyResultDetails = (LinearLayout)findViewById(R.id.ll_ResignGameOverBodyResultDetails);

		//Share
		TextView tv_Share = (TextView)findViewById(R.id.tv_Share);
		tv_Share.setPadding(activity.scaleWidth(20), activity.scaleWidth(5), activity.scaleWidth(20), activity.scaleWidth(5));
		tv_Share.setOnClickListener(this);
		tv_Share.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		if(activity.appStorage.getFonts()!=null)tv_Share.setTypeface(activity.appStorage.getFonts().bodyTypeface);


		//Rematch
		TextView tv_Rematch = (TextView)findViewById(R.id.tv_Rematch);
		tv_Rematch.setPadding(activity.scaleHeight(20), activity.scaleHeight(5), activity.scaleHeight(20), activity.scaleHeight(5));
		tv_Rematch.setOnClickListener(this);
		tv_Rematch.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		if(activity.appStorage.getFonts()!=null)tv_Rematch.setTypeface(activity.appStorage.getFonts().bodyTypeface);

		//See scoring
		final TextView tv_SeeScoring = (TextView)findViewById(R.id.tv_SeeScoring);
		tv_SeeScoring.setOnClickListener(this);
		tv_SeeScoring.setPadding(activity.scaleWidth(20), activity.scaleWidth(5), activity.scaleWidth(20), activity.scaleWidth(5));
		tv_SeeScoring.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
		if(activity.appStorage.getFonts()!=null)tv_SeeScoring.setTypeface(activity.appStorage.getFonts().bodyTypeface);

		TextView tvShareHeaderTxt = (TextView)findViewById(R.id.tvShareHeaderTxt);
		tvShareHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(15)); //Font size for Popup header text.
		tvShareHeaderTxt.setTypeface(activity.appStorage.getFonts().headerTypeface);

		TextView tvBodySubTxt = (TextView)findViewById(R.id.tvBodySubTxt);
		tvBodySubTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12)); //Font size for Popup body text.
		tvBodySubTxt.setTypeface(activity.appStorage.getFonts().bodyTypeface);

		RelativeLayout rlResignGameOverFooterSep = (RelativeLayout)findViewById(R.id.rlResignGameOverFooterSep);
		rlResignGameOverFooterSep.setPadding(0, activity.scaleWidth(5), 0, activity.scaleWidth(2));

		// Multiplayer games read gameOverReason and compare it to GameOverReason. The other branch
		// reads player2Extra and compares it to GameEndReason.
		if(isMultiplayer)
		{
			GameState game0=activity.appStorage.getGameState();
			// A winnerName of "" or "-1" means no winner, and both values lead to the draw message
			// below.
			String winnerName = getWinnerName(game0);
			String AAreason = "";
			// The pass/swap reason is prefixed only when the game ended by the zero-score-moves
			// rule and someone actually won, so a draw never gets it.
			if(game0.gameOverReason!=null && game0.gameOverReason.equalsIgnoreCase(GameSettings.GameOverReason.ZERO_SCORE_MOVES.getLabel()) 
					&& !winnerName.equalsIgnoreCase("") && !winnerName.equalsIgnoreCase("-1"))
			{
				AAreason = AAreason + activity.getResources().getString(R.string.game_over_reason_pass_swap_offline);
			}
			String zzmessage="";
			// Solitaire is tested before the winner checks, so a solitaire game reports its score
			// even when no winner is set.
			if(gameType.equalsIgnoreCase("SOLITAIRE"))
			{
				zzmessage = AAreason + activity.getString(R.string.scored, game0.player1Id, game0.player1Tiles);

				if(game0.getTurnNumber()>0){
					// The plural ending follows the turn count: 3 turns pass 3 and "s." to
					// and_played, while 1 turn passes 1 and ".".
					zzmessage = zzmessage + " " + activity.getString(R.string.and_played, game0.getTurnNumber(), game0.getTurnNumber() > 1 ? "s." : ".");
				}else
					zzmessage = zzmessage + ".";

			} else if(winnerName.equalsIgnoreCase("") || winnerName.equalsIgnoreCase("-1")) {
				zzmessage = AAreason + activity.getResources().getString(R.string.draw_game_message);
			} else if (game0.getWinnerSeat().equalsIgnoreCase("1")) 
			{
				// Seat "1" puts player1Tiles first as the winner's score, and any other seat
				// reverses the order: with player1Tiles 310 and player2Tiles 280, seat "2" passes
				// 280 then 310.
				zzmessage = AAreason + activity.getString(R.string.won_with_a_score_of, winnerName, game0.player1Tiles, game0.player2Tiles);
			}
			else 
			{
				zzmessage = AAreason + activity.getString(R.string.won_with_a_score_of, winnerName, game0.player2Tiles, game0.player1Tiles);
			}
			
			tvResignGameOverBodyTxt.setText(zzmessage);
			
			// The scoring breakdown is not offered for solitaire games
			if(gameType.equalsIgnoreCase("SOLITAIRE"))
			{
				tv_SeeScoring.setVisibility(View.GONE);
			}
			
		} else {

			GameState game0=activity.appStorage.getGameState();

			// When no end reason is stored, one is derived here and written into player2Extra on
			// the shared GameState, so later readers of that state see the written label.
			if(game0.player2Extra == null || game0.player2Extra.equals("")) {

				// Find reason for Game Over here.
				String szResignedRightSide = game0.resignedPlayer;
				if(szResignedRightSide != null && !szResignedRightSide.equals(""))
				{
					// Any non-empty resignedPlayer takes priority over the pass checks below,
					// whichever side resigned.
					game0.player2Extra = GameSettings.GameEndReason.RESIGN.getLabel();
				}
				else
				{
					// lastWordScore and turnScore are dereferenced here, so they must be
					// non-null whenever no reason is stored and nobody resigned. A pass counts
					// only when its score is the string "0".
					String endMoveL0 = game0.lastWordScore;
					// Check whether the last move was a pass scoring 0
					if(endMoveL0.equalsIgnoreCase("p") && game0.turnScore.equals("0"))
					{
						String endMoveL0Player1 = game0.player1PassMove;
						// Check whether first player has passed.
						if(endMoveL0Player1 != null && !endMoveL0Player1.equals(""))
						{
							String endMoveL0Player2 = game0.player2PassMove;
							// Check whether second player has passed.
							if(endMoveL0Player2 != null && !endMoveL0Player2.equals(""))
							{
								// Reached only when the last move is "p" (case-insensitive) with
								// turnScore "0" and both players have a non-empty pass-move
								// record; a miss on any of these falls back to NORMAL.
								game0.player2Extra = GameSettings.GameEndReason.ZERO_SCORE_MOVES.getLabel();
							}
							else // second player has not passed.
							{
								game0.player2Extra = GameSettings.GameEndReason.NORMAL.getLabel();
							}
						}
						else // first player has not passed.
						{
							game0.player2Extra = GameSettings.GameEndReason.NORMAL.getLabel();
						}
					}
					else
					{
						game0.player2Extra = GameSettings.GameEndReason.NORMAL.getLabel();
					}
				}
			}

			String winnerName = getWinnerName(game0);
			String AAreason = "";
			// ZERO_SCORE_MOVES and CONTINUOUS_PASS add the same online pass reason with a trailing
			// space, and only when there is a winner; RESIGN and NORMAL add nothing.
			if(game0.player2Extra != null && game0.player2Extra.equalsIgnoreCase(GameSettings.GameEndReason.ZERO_SCORE_MOVES.getLabel()))
			{
				if( !winnerName.equalsIgnoreCase("")&& !winnerName.equalsIgnoreCase("-1"))
				{
					AAreason = AAreason + activity.getResources().getString(R.string.game_over_reason_pass_online) + " ";
				}
			}
			else
			{
				if( game0.player2Extra != null && game0.player2Extra.equalsIgnoreCase(GameSettings.GameEndReason.CONTINUOUS_PASS.getLabel()))
				{
					if( !winnerName.equalsIgnoreCase("")&& !winnerName.equalsIgnoreCase("-1"))
					{
						AAreason = AAreason + activity.getResources().getString(R.string.game_over_reason_pass_online) + " ";
					}
				}
			}
			
			// game supplies the local player's number, which is compared with winnerTurnId to
			// decide whether to show "You".
			final Game game = activity.appStorage.getAccount().lastGame;
			String zzmessage=AAreason;

			// With a null winnerTurnId the message stays as the reason prefix alone, which may be
			// empty.
			if(game0.winnerTurnId != null){
				// The draw test uses the resolved winner name, not winnerTurnId, so a set turn id
				// with an empty or "-1" winner still reads as a draw.
				if(winnerName.equalsIgnoreCase("") || winnerName.equalsIgnoreCase("-1"))
				{
					zzmessage = AAreason +activity.getResources().getString(R.string.draw_game_message);
				}
				else 
				{
					// A winnerTurnId of "1" puts player1Tiles first; any other value puts
					// player2Tiles first.
					if(game0.winnerTurnId.equalsIgnoreCase("1"))
					{
						// "You" replaces the winner's name when winnerTurnId equals the local
						// player number as text; for example, player number 2 with winnerTurnId
						// "2" shows "You".
						zzmessage = AAreason + activity.getString(R.string.won_with_a_score_of, game0.winnerTurnId == null || !game0.winnerTurnId.equalsIgnoreCase(Integer.toString(game.getPlayerNumber())) ? winnerName : "You", game0.player1Tiles,game0.player2Tiles);
					}
					else 
					{
						zzmessage = AAreason +  activity.getString(R.string.won_with_a_score_of, game0.winnerTurnId == null || !game0.winnerTurnId.equalsIgnoreCase(Integer.toString(game.getPlayerNumber())) ? winnerName : "You", game0.player2Tiles, game0.player1Tiles);
					}
				}
			}
			
			tvResignGameOverBodyTxt.setText(zzmessage);
		}
	}

	/**
	 * The winner's display name: the name of the player whose guid is winnerId, else winnerId
	 * itself (offline games use names as ids); "" when there is no winner id.
	 */
	private static String getWinnerName(GameState game0)
	{
		// Guids are matched ignoring case and the first match is returned; with an empty
		// playersById map the raw id comes back unchanged.
		String winnerName = game0.winnerId == null ? "" : game0.winnerId;
		for (PlayerInfo player : game0.playersById.values())
		{
			if (winnerName.equalsIgnoreCase(player.getGuid()))
				return player.getName();
		}
		return winnerName;
	}

	public void setDismissListener(DismissListener listener){
		this.dismissListener = listener;
	}

	 @Override
     public void dismiss() {
         // super.dismiss closes the window before the listener runs; the cancel, See scoring and
         // Rematch clicks all pass through here.
         super.dismiss();
         if (dismissListener != null) {
             dismissListener.onDismiss();
         }
     }

	@Override
	public void onClick(View v)
	{
		// The touch sound plays for every click, including ids not handled below.
		activity.session.playSound(GameSettings.soundButtonTouch);
		switch (v.getId())
		{
		case R.id.ivResignGameOverCancelBtn:
			this.dismiss();
			break;

		case R.id.tv_SeeScoring:
			// The scoring dialog is shown before this one is dismissed, so the dismiss listener
			// fires while GameOverDialog is already up.
			new GameOverDialog(activity, isMultiplayer, gameType).show();
			this.dismiss();
			break;

		case R.id.tv_Share:
			// Share hands off to the activity and leaves this dialog open.
			activity.onSignInComplete();
			break;

		case R.id.tv_Rematch:
			// Rematch calls onPlayerReady for multiplayer and onSyncComplete otherwise, then
			// closes the dialog.
			if(isMultiplayer)
			{
				activity.onPlayerReady();
			}else
			{
				activity.onSyncComplete();
			}

			this.dismiss();
			break;

		}
	}
}
