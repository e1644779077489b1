/*
 * Runs two server checks for a game, each on its own background thread. verifyReceipt posts a
 * receipt-verification request and, when the reply's check is "Success", hands off to
 * checkGameAccess. checkGameAccess asks the server whether the game may be analyzed and reports
 * the answer through GameAccessListener or an error dialog. Both show the loading dialog and post
 * up to three times until a reply arrives. Both dismiss the dialog even when an exception was
 * caught and logged.
 */
package app.model;

import app.codec2.GameSettings;
import app.net.HttpClient;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import org.json.JSONObject;

public class GameAccessChecker {

    private MainActivity activity = null;
    /**
     * May be null; results are then dropped, but error dialogs still appear.
     */
    private GameAccessListener listener = null;

    public GameAccessChecker(MainActivity activity, GameAccessListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A null game makes the thread return at once, with no dialog shown or request sent.
     */
    public void verifyReceipt(final Game game) {
        new Thread() {
            public void run() {
                if (game != null) {
                    activity.showLoadingDialog();
                    try {
                        JSONObject jobj = new JSONObject();
                        jobj.put("uuid", GameSettings.uuid);
                        jobj.put("guid", GameSettings.guid);
                        jobj.put("action", "verifyreceipt");
                        jobj.put("platform", "glbl");
                        jobj.put("channel", "wdsr");
                        jobj.put("device", "AP");
                        jobj.put("receiptdata", "fasfsa");
                        jobj.put("dummyoptional", "dummyoptional");
                        jobj.put("gid", game.gameId);
                        JSONObject resp2 = null;
                        // The counter reaches 1, 2, 3, so the post runs at most three times,
                        // stopping at the first non-null reply.
                        byte retry = 0;
                        do {
                            resp2 = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/game?"), jobj);
                            retry++;
                        } while (retry < 3 && resp2 == null);

                        if (resp2 != null) {
                            String check = resp2.optString("check");
                            // optString gives "" for a missing field, so a missing check counts as
                            // a failure; a failed check here ends with no dialog and no listener
                            // call.
                            if (check.equalsIgnoreCase("Success")) {
                                checkGameAccess(game);
                            }
                        } else {
                            activity.session.playSound(GameSettings.soundError);
                            activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.network_err_msg));
                        }

                    } catch (Exception e) {
                        // JSON or network exceptions end up here; the dismiss call after the catch
                        // still runs.
                        MainActivity.logError(e);
                    }
                    activity.dismissLoadingDialogOnUi();
                }
            }
        }.start();
    }

    /**
     * Success calls onGameAccessible. Any other check calls onGameRestricted when
     * GameSettings.autoZoomEnabled is set, and otherwise shows the billing-not-supported error. No
     * reply after three posts shows the network error.
     */
    public void checkGameAccess(final Game game) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (game != null) {
                    activity.showLoadingDialog();
                    try {
                        JSONObject jobj = new JSONObject();
                        jobj.put("uuid", GameSettings.uuid);
                        jobj.put("guid", GameSettings.guid);
                        jobj.put("action", "cananalyzegame");
                        jobj.put("platform", "glbl");
                        jobj.put("channel", "wdsr");
                        jobj.put("device", "AP");
                        jobj.put("gid", game.gameId);
                        JSONObject resp2 = null;
                        byte retry = 0;
                        do {
                            resp2 = HttpClient.post(GameSettings.serverUrl("https://api.wordgame.example/api/game?"), jobj);
                            retry++;
                        } while (retry < 3 && resp2 == null);

                        if (resp2 != null) {
                            String check = resp2.optString("check");
                            if (check.equalsIgnoreCase("Success")) {
                                if (listener != null) {
                                    // Called on the worker thread, so listeners that touch views
                                    // must move that work to the UI thread.
                                    listener.onGameAccessible(game);
                                }
                            } else if (GameSettings.autoZoomEnabled) {
                                if (listener != null) {
                                    listener.onGameRestricted(game);
                                }
                            } else {
                                activity.session.playSound(GameSettings.soundError);
                                activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.billing_not_support));
                            }
                        } else {
                            activity.session.playSound(GameSettings.soundError);
                            activity.showErrorDialog(R.string.d_oops, activity.getResources().getString(R.string.network_err_msg));
                        }

                    } catch (Exception e) {
                        MainActivity.logError(e);
                    }
                    activity.dismissLoadingDialogOnUi();
                }

            }
        }).start();
    }

    /**
     * Receives checkGameAccess results on the background thread that ran the request.
     */
    public interface GameAccessListener {
        void onGameAccessible(Game game) ;
        void onGameRestricted(Game game) ;
    }
}
