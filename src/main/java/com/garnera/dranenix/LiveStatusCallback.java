/*
 * Socket connection listener made by LiveStatusTask. Opening ends the task's progress animation,
 * and closing tells the stored analytics tracker it is ready. Errors are ignored. Each message is
 * parsed as JSON and handed to the live game state in appStorage, which is created on the first
 * message.
 */
package com.garnera.dranenix;

import org.json.JSONObject;

import com.garnera.playlive.GameState;
import com.garnera.playlive.LiveSocketClient;

class LiveStatusCallback implements LiveSocketClient.ConnectionListener {
    final LiveStatusTask task;
    LiveStatusCallback(LiveStatusTask task) {
        this.task = task;
    }

    @Override public void onOpen() {
        task.mainActivity.finishProgress(task.bar);
    }

    @Override
    public void onClose() {
        try { if (task.mainActivity.appStorage.getAnalyticsTracker() != null) {
                // With the listener from registerGameCallbacks, onReady removes the current game
                // and reconnects when online.
                task.mainActivity.appStorage.getAnalyticsTracker().onReady();
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }

    @Override public void onError() {

    }

    @Override public void onMessage(String result) {
        try { if (task.mainActivity.appStorage.getLiveGame()
                    == null) {
                task.mainActivity.appStorage
                        .setLiveGame(new GameState(
                                task.mainActivity));
            }
            task.mainActivity.appStorage
                    .getLiveGame()
                    .handleResponse(new JSONObject(result),
                            task.mainActivity.appStorage.getAnalyticsTracker());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
