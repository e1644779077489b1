/*
 * Keeps one shared WebSocket client for the live game server and passes its events to a single
 * ConnectionListener. connect logs in by putting a URL-encoded JSON login object into the
 * connection address, and send writes JSON objects only while that connection is open. The inner
 * LiveSocket passes open, message and error callbacks straight to the listener, but it reports a
 * close only after an exponential delay on the main thread. disconnect detaches the listener
 * before closing, so a deliberate logout is not reported as a close.
 */
package com.garnera.playlive;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.garnera.dranenix.MainActivity;

import app.codec2.GameSettings;

import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class LiveSocketClient {

    /**
     * disconnect sends this name as the close reason, and onClose matches it so that a logout is
     * not reported.
     */
    public enum CloseReason {
        LOGOUT
    }

    /**
     * Each constant holds the exact string sent as the JSON action value, case included.
     */
    public enum LiveCommand {
        LOGIN("login"),

        START_NEW_GAME("startnewgame"),

        HOST_GAME("hostagame"),

        GET_HOSTED_GAME("gethostedgames"),

        ADD_HOSTED_GAME("addhostedgame"),

        JOIN_HOST_GAME("joinhostedgame"),

        DELETE_HOST_GAME("deletehostedgame"),

        GAMEFEED("gamefeed"),

        DELETE_GAME("deletegame"),

        REMATCH("REMATCH"),

        MOVE("move"),

        SWAP("swap"),

        PASS("pass"),

        RESIGN("resign"),

        TTL("TTL"),

        CHAT("gamechat"),

        FEEDBACK("userfeedback"),

        ACCEPT_REMATCH("acceptmatch"),

        CANCEL_MATCH("cancelmatch"),

        GET_STATS("getstats"),

        GET_TOP_BINGO("gettopnbingos"),

        GET_H2H_STATS("geth2hstats");

        String command;
        LiveCommand(String command) {
            this.command = command;
        }
        public String getCommand() {
            return command;
        }
    }

    public interface ConnectionListener {
        void onOpen();
        void onClose();
        void onMessage(String message);
        void onError();
    }

    /**
     * getInstance creates the client only once but replaces appContext on every call;
     * clearInstance drops the client, so the next getInstance builds a new one.
     */
    private static LiveSocketClient instance = null;
    private static Context appContext = null;
    private WebSocketClient socket;
    private int reconnectAttempts=0;
    private ConnectionListener listener;

    private final String fallbackVersion = "90";
    public static LiveSocketClient getInstance(Context Ctx) {
        appContext = Ctx;
        if (instance == null) {
            instance = new LiveSocketClient();
        }
        return instance;
    }

    /**
     * Falls back to 90 when no context has been set or when the package lookup throws.
     */
    public static int getAppVersionCode() {
        String appVersionCode = "90";
        try {
            // Get the package info
            if (appContext != null) {
                PackageManager packageManager = appContext.getPackageManager();
                PackageInfo packageInfo = null;

                packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                appVersionCode = packageInfo.versionCode + "";
            }
        } catch (Exception e) {
        }
        return Integer.parseInt(appVersionCode);
    }
    public void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * The listener is stored before the socket exists so that the new connection's callbacks reach
     * it. socket.connect() returns without waiting, and success or failure arrives through
     * LiveSocket's callbacks; an exception while building the JSON or URI is only logged.
     */
    public void connect(ConnectionListener listener) {
        try {
            this.listener = listener;
            JSONObject jsonObject = new JSONObject();
            // Adding key-value pairs to JSONObject
            jsonObject.put("action", LiveCommand.LOGIN.getCommand());
            jsonObject.put("guid", GameSettings.guid);
            jsonObject.put("uuid", GameSettings.uuid);
            jsonObject.put("ver", String.valueOf(getAppVersionCode()));
            jsonObject.put("device", "AP");
            jsonObject.put("channel", "wdsr");
            String destUri = GameSettings.serverUrl("wss://live.wordgame.example/live?params=")+ URLEncoder.encode(jsonObject.toString(), "UTF-8");

            System.out.println("!--!MyWebSocket.connectWebSocket destUri: " + destUri);
            URI uri = new URI(destUri);
            socket = new LiveSocket(uri);
            // Only wss addresses get the platform's default TLS socket factory; if that lookup
            // fails, the error is printed and the connection is still attempted.
            if (uri.getScheme().equalsIgnoreCase("wss")) {
                try {
                    SSLContext sslContext = SSLContext.getDefault();
                    socket.setSocketFactory(sslContext.getSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            socket.connect();

        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
    /**
     * Clearing the listener first stops every later callback from reaching it, including a pending
     * delayed close notice. Code 1000 is the WebSocket normal-closure code.
     */
    public void disconnect() {
        try {
            listener=null;
            if(isConnected()){
                socket.close(1000,CloseReason.LOGOUT.name());
            }

        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
    public boolean isConnected() {
        return ((socket != null) && socket.getConnection().isOpen());
    }

    /**
     * When the connection is not open, the message is dropped, not queued.
     */
    public void send(JSONObject jsonObject) {
        try {
            if(isConnected()){
                socket.send(jsonObject.toString());
                System.out.println("!--!MyWebSocket.sendMessage jsonObject: " + jsonObject);
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
    class LiveSocket extends WebSocketClient {
        public LiveSocket(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            System.out.println("!--!MyWebSocket.onOpen");
            reconnectAttempts=0;
            if(listener!=null){
                listener.onOpen();
            }
        }

        @Override
        public void onMessage(String message) {
            System.out.println("!--!MyWebSocket.onMessage message: " + message);
            if(listener!=null){
                listener.onMessage(message);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            System.out.println("!--!MyWebSocket.onClose");
            // The counter is reset on open, so the delay only lengthens across consecutive failed closes.
            reconnectAttempts++;

            // Calculate exponential backoff interval
            long interval = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, reconnectAttempts)));
            // Worked delays: the first close waits 2 s, the second 4 s, the third 8 s, and from
            // the sixth on the exponent caps at 6, giving 64 s. The check runs on the main thread
            // after the wait, so a disconnect during the wait suppresses the notice; a null or
            // LOGOUT reason is never reported.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(listener!=null && reason!=null && !reason.equalsIgnoreCase(CloseReason.LOGOUT.name())){
                        listener.onClose();
                    }
                }
            }, interval);
        }

        @Override
        public void onError(Exception ex) {
            System.out.println("!--!MyWebSocket.Error " + (ex.getMessage()));
            if(listener!=null){
                listener.onError();
            }
        }
    }
}
