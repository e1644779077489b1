package com.garnera.dranenix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.GameSettings;
import app.model.Game;
import app.model.GameData;
import app.model.GameLabels;
import app.model.GameListManager;
import app.model.GameSession;
import app.model.GameState;
import app.model.GameStats;
import app.model.GridCell;
import app.model.MoveDetail;
import app.model.Player;
import model.PlayerRecord;
import app.model.PossibleMovesPanel;
import app.model.Tile;
import app.model.TileLayout;
import app.model.TileView;
import net.HttpClient;
import java.util.Vector;
import org.json.JSONObject;
import ui.BoardPanel;
import ui.BoardPopup;

/**
 * Board screen for one game: it places and returns tiles, shows last-move info and routes system
 * messages to other screens. Server calls run on background threads, and view updates are posted
 * back to the UI thread.
 */
public class GameBoardActivity extends MainActivity implements View.OnLongClickListener {

    /**
     * Static, so every instance shares one scale value.
     */
    public static float boardScale = 1.0F;

    public Player selectedPlayer;

    public boolean isTutorial;

    private BoardPanel boardPanel = null;
    private BoardPopup firstPopup = null;
    private BoardPopup secondPopup = null;

    public GameSession gameType = null;

    private TextView hiddenTitleView = null;
    private TextView lastMoveText = null;

    private GestureDetector gestureDetector = null;

    public RelativeLayout boardLayout = null;
    public RelativeLayout rackLayout = null;

    private ImageView boardImage = null;
    private Canvas boardCanvas = null;

    public Vector<GridCell> placedTiles = null;

    private int busyFlag = 0;

    private LinearLayout infoBar = null;
    private LinearLayout bottomBarLayout = null;
    private LinearLayout archivePanel = null;
    private LinearLayout actionLayout = null;
    private LinearLayout actionBar = null;
    private PossibleMovesPanel activeGame = null;
    private GameLabels gameComponent = null;
    private Vector<String> wordList = null;
    private int selectedTabIndex = -1;
    private View selectedView = null;

    private int tilePointTotal = 73;
	String boardCode = null;

    private boolean stateFlag = false;

    DictionaryDialog dictionaryDialog = null;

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
                    if (canPlayTurn() && ( appStorage.getGameListManager() != null ) ) {

                        JSONObject jsonParam = new JSONObject();
                        JSONObject jsonResponse = null;

                        Game tmpGame = appStorage.getGameListManager().lastGame;

                        jsonParam.put("gid", tmpGame.gameId);
                        jsonParam.put("pid", tmpGame.getPidForUid(tmpGame.getMyGuid()));
                        jsonParam.put("action", "pass");
                        jsonParam.put("channel", "wdsr");
                        jsonParam.put("uuid", GameSettings.deviceUuid);
                        jsonParam.put("guid", GameSettings.userGuid);
                        jsonParam.put("uid", GameSettings.userGuid);

                        //  up to three attempts
                        for (int i = 0; i < 3; i++) {

                            // Stops at the first non-null response. If all three attempts return
                            // null, null is still handed to onPassTurnResponse.
                            jsonResponse = HttpClient.sendRequest("https://api.wordgame.example/api/game?", jsonParam);

                            if (jsonResponse != null) break;
                        }

                        onPassTurnResponse(jsonResponse);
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
                TileView view = appStorage.getBoardLayout().tiles[current.getRow()][current.getCol()];
                if (view != null) {
                    //  reset it to the rack
                    for (int j = ptr; j < 8; ++j) {
                        if (appStorage.getBoardLayout().rackTiles[j] == null) {
                            ptr = j + 1;
                            // The board view is removed and a new rack view is built in its place.
                            // The board grid, the cell's tile and the rack array are all updated
                            // so they stay in step.
                            boardLayout.removeView(view);
                            appStorage.getBoardLayout().tiles[current.getRow()][current.getCol()] = null;
                            appStorage.getBoardLayout().cells[current.getRow()][current.getCol()].setTile(null);
                            view.releaseCache();
                            TileView newView = new TileView(this, view.letter, j, 15, false, false);
                            rackLayout.addView(newView);
                            appStorage.getBoardLayout().rackTiles[j] = newView;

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

                    GameListManager manager = appStorage.getGameListManager();

                    if ( manager != null ) {

                        JSONObject jsonParam = new JSONObject();
                        JSONObject jsonResponse = null;
                        Game tmpGame = manager.lastGame;

                        jsonParam.put("gid", tmpGame.gameId);
                        jsonParam.put("pid", tmpGame.getPidForUid(tmpGame.getMyGuid()));
                        jsonParam.put("action", "deletegame");
                        jsonParam.put("channel", "wdsr");
                        jsonParam.put("uuid", GameSettings.deviceUuid);
                        jsonParam.put("guid", GameSettings.userGuid);

                        //  up to three attempts
                        for (int i = 0; i < 3; i++) {

                            jsonResponse = HttpClient.sendRequest("https://api.wordgame.example/api/game?", jsonParam);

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

            analytics.track ( GameSettings.passCount );
            showErrorDialog ( R.string.d_oops, msg );
        }

        return !blocked;
    }

    public void refreshBoard ( boolean showScoreBoard ) {

        GameListManager man = appStorage.getGameListManager();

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
                                tilePointTotal -= scoreInfo.rounds.get(count - 1).getPoints ();
                            }
                        } else if ( mode == 1 ) {
                            //  add a move
                            if (scoreInfo.records.get(count).getDetail().equalsIgnoreCase("r") ) {
                                //  actual move
                                tilePointTotal += scoreInfo.rounds.get(count).getPoints ();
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

                        Game lastGame = appStorage.getGameListManager().lastGame;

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
                TileLayout boardLayout = appStorage.getBoardLayout();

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
                                tilePointTotal -= scoreInfo.rounds.get(count - 1).getPoints();
                            }
                        } else {
                            if (scoreInfo.records.get(count).getDetail().equalsIgnoreCase("r")) {
                                //  actual move
                                tilePointTotal += scoreInfo.rounds.get(count).getPoints();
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

                        Game lastGame = appStorage.getGameListManager().lastGame;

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

            public int archiveIndex = 0;

            private AlertDialog.Builder alertBuilder = null;
            private AlertDialog.Builder confirmDialog = null;
            private int [] bestCell = {-1, -1};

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

                        Tile tmpTile = appStorage.getBoardLayout().cells[current.getRow ()][current.getCol ()].getTile();

                        if (tmpTile.blank) gamestring += "*";
                        else gamestring += tmpTile.letter;
                    }

                } catch ( Exception anyE ) {}

                return gamestring ;
            }

            public void updateRemainingScore () {

                GameState game = appStorage.getGameState();

                //  update the remaining score
                game.tilesInBag = String.valueOf(game.getTileBagSize() - game.moveRecords.size() - game.localCurrentRack.length() - ( gameType.getTypeName().equalsIgnoreCase("LEX_ROBOT") || gameType.getTypeName().equalsIgnoreCase("PASS_N_PLAY") ? game.opponentRack.length() : 0));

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

                            analytics.track ( GameSettings.scoreTotal );

                            GameStats stats = appStorage.getGameStats();

                            // An existing stats object is reset and reused; a new one is made only
                            // when none is stored.
                            if ( stats != null ) stats.reset();
                            else stats = new GameStats();

                            stats.setPlayerUid(selectedPlayer.getUid () );
                            stats.setPlayerName(selectedPlayer.getName());

                            appStorage.setGameStats ( stats );

                            openStatsScreen ();

                        } else {

                            GameSettings.SyncTarget type = appStorage.getSyncTarget();

                            // Robot sync targets open no stats screen.
                            if ( type == GameSettings.SyncTarget.STC_ROBOT_MAIN || type == GameSettings.SyncTarget.STC_ROBOT_LIST ) return;

                            if ( selectedPlayer != null ) {

                                analytics.track ( GameSettings.scoreTotal );

                                GameStats stats = appStorage.getGameStats();

                                if ( stats != null ) stats.reset();
                                else stats = new GameStats();

                                Game lastGame = appStorage.getGameListManager().lastGame;

                                // When the selected player is me, the next player is recorded as
                                // the opponent. Otherwise the selected player is recorded as both
                                // the opponent and the player.
                                if ( lastGame.getMyGuid().equalsIgnoreCase( selectedPlayer.getUid () ) ) {
                                    stats.setOwnGame (true);
                                    stats.setOpponentUid(lastGame.getNextPlayer ().getUid () );
                                    stats.setOpponentName(lastGame.getNextPlayer ().getName () );
                                } else {
                                    stats.setOwnGame (false);
                                    stats.setOpponentUid(selectedPlayer.getUid () );
                                    stats.setOpponentName(selectedPlayer.getName());
                                }
                                stats.setPlayerUid(selectedPlayer.getUid () );
                                stats.setPlayerName(selectedPlayer.getName());

                                appStorage.setGameStats ( stats );

                                openStatsScreen ();
                            }
                        }
                        break;
                    }
                    case "showStats" : {

                        try {

                            launchIntent = new Intent(this, StatsDialog.class);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // Anything that reads this flag must use this exact key string.
                            launchIntent.putExtra("isTutorail", isTutorial );
                            startActivity(launchIntent);

                            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

                        } catch ( Exception anyE ) {}

                        break;
                    }
                    case "goPreviousScreen" : {

                        // The screen entry is removed before finish so the session no longer lists
                        // this screen.
                        userSession.removeScreen(getClass().getSimpleName());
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

                        try {

                            launchIntent = new Intent(this, SwapDialog.class);
                            // Blanks ('*') become spaces and letters are uppercased before the
                            // swap screen gets them. boardstring is null when no tiles are placed.
                            launchIntent.putExtra("tilestring", appStorage.getGameState().localCurrentRack.replace('*', ' ').toUpperCase());
                            launchIntent.putExtra("boardstring", hasPlacedTiles() ? getBoardString().replace('*', ' ').toUpperCase() : null);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(launchIntent);
                            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);

                        } catch (Exception e) {
                            logError(e);
                        }
                        break;
                    }
					
					 case "goChatScreen": {
 
                        GameSettings.chatActivityClass = ChatActivity.class;

                        launchIntent = new Intent(this, GameSettings.chatActivityClass);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The result returns with request code 10001.
                        startActivityForResult(launchIntent, 10001);
                        overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                        break;
                    }
					
                    case "goTwoLetterWordsActivity": {

                        try {

                            launchIntent = new Intent(this, TwoLetterWordsPage.class);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(launchIntent);
                            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                            logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_TWO_LETTER_TAB.name());

                        } catch ( Exception anyE ) { logError(anyE); }

                        break;
                    }
                    case "goDictionaryActivity": {

                        try {

                            launchIntent = new Intent( this, DictionaryDialog.class );
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(launchIntent);
                            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                            logFirebaseEvent(AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_WORD_SEARCH_TAB.name());

                        } catch ( Exception anyE ) { logError(anyE); }

                        break;
                    }
                    case "goTileBagActivity": {

                        try {

                            launchIntent = new Intent( this, TileBagDialog.class );
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(launchIntent);
                            overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
                            logFirebaseEvent( AnalyticsSection.GAMEBOARD_SECTION.name(), AnalyticsEvent.GAMEBOARD_TILECOUNT_BUTTON.name() );

                        } catch ( Exception anyE ) { logError(anyE); }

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
        }
