package com.garnera.dranenix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Vector;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.dictionary.Rack;
import app.model.Friend;
import app.model.FriendManager;
import app.model.Game;
import model.GameMode;
import app.model.GameState;

public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {

    public static float boardScale = 1;

    private Vector<String> menuItems;
    private Rack leftBoardView = null, rightBoardView = null;
    public GameMode gameType = null;
    private TextView hiddenTitleView = null, scoreLabelView = null, lastMoveText = null, boardImage = null;
    public RelativeLayout headerLayout = null, boardRowLayout = null, overlayLayout = null, rackLayout2 = null;
    public ImageView analyzeButton = null;
    public TextView descriptionHeading = null;
    private ImageView chatButton = null, backIcon = null, hintIcon = null, overlayImage=null,
            archiveForwardButton=null, archiveBackButton=null,
            dividerView=null, musicIcon=null;
    private int passCounter = 0;
    private LinearLayout infoBar = null, actionBar = null, actionColumnOne=null,
            actionColumnTwo=null, actionColumnThree=null, actionColumnFour=null,
            boardRow=null;
    public int gridMargin = 0;
    private TextView leftLabel=null, nextLabel=null;
    FriendManager boardController = null;
    private AlertDialog.Builder menuBuilder = null;
    private AlertDialog menuDialog = null;
    private AlertDialog.Builder alertBuilder = null;
    ScoreBoard boardHelper2 = null;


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
        if (boardController != null  &&  boardController.isFriend(appStorage.getCurrentMatch().game.getOpponent().getId())) {
            menuItems.addElement(getString(R.string.remove_friend));
        }
        else if (boardController != null  &&  boardController.isBlocked(appStorage.getCurrentMatch().game.getOpponent().getId())) {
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
                    case 3: showLoadingDialog2(); break;

                    case 4:
                        // Returns without any action, matching the label that appears at index 4
                        // when there is no controller.
                        if (boardController == null) return;

                        Game game = appStorage.getCurrentMatch().game;
                        // The account number is turned into a String by concatenating it with "".
                        // The friend is built unblocked (false) with a null fourth argument.
                        Friend friend = new Friend(game.getOpponent().getId(), game.getOpponent().getName(), false, null, game.getOpponent().getAccountNumber() + "");

                        if (boardController.isFriend(game.getOpponent().getId()))
                            boardController.runFriendAction(FriendManager.FriendAction.CANCEL_FRIEND, friend, null);
                        else if (boardController.isBlocked(game.getOpponent().getId()))
                            boardController.runFriendAction(FriendManager.FriendAction.UNBLOCK, friend, null);
                        else boardController.showFriendMenu(friend);
                        break;

                    case 5: showBoardSettings(); break;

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
                boardRowLayout.setPadding(padding, 1, 0, 1);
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
            if (session.hidesButtonLabels()) {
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
            if (gameType.getCode().equalsIgnoreCase("PASS_N_PLAY")  ||
                gameType.getCode().equalsIgnoreCase("LEX_ROBOT")) {

                int player1Points, player2Points;
                int player1Remaining = 0, player2Remaining = 0;

                if (gameType.getCode().equalsIgnoreCase("PASS_N_PLAY")) {
                    // pointValue is the total of the tiles still on each player's rack.
                    player1Points = leftBoardView.pointValue();
                    player2Points = rightBoardView.pointValue();
                }
                else if (gameType.getCode().equalsIgnoreCase("LEX_ROBOT")) {
                    // In robot games the local rack is scored with the robot's rack scorer. The
                    // robot's own rack supplies player 2's points.
                    player1Points = appStorage.getRobotPlayer().rack.scoreOf(gameState.localCurrentRack);
                    player2Points = appStorage.getRobotPlayer().rack.pointValue();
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
            appStorage.updateGameState(gameState);
        }
    }
}
