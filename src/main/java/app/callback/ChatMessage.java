/*
 * Represents one chat line: the constructor fills in a timestamp when none is given and passes the
 * text to setMessage. setMessage recognises token messages, marks them highlighted, and sets
 * deferred depending on whether the dictionary is loaded. A null message becomes an empty,
 * unhighlighted one.
 */
package app.callback;

import com.garnera.playlive.GameState;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.codec2.GameSettings;

public class ChatMessage {
    public String header = "";
    public String subject = "";
    public String footer = "";
    private String id = "";
    private String time = "";
    private String pid = "";
    private String message = "";
    public boolean highlighted = false;
    /**
     * Starts true, so it stays true for plain messages and is only cleared when a token arrives
     * after the dictionary has loaded.
     */
    public boolean deferred = true;

    public ChatMessage(String pid, String time, String msg) {
        if (time == null || time.length() == 0) {
            setTime(currentTime());
        } else {
            setTime(new String(time));
        }
        setPid(pid);
        if (msg != null) {
            setMessage(msg);
        } else {
            this.highlighted = false;
            this.message = "";
        }
    }

    public String currentTime() {
        // Uses the default locale and time zone; the pattern ends in a space, so the result
        // carries a trailing blank.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yy HH:mm ");
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public String getMessage() {
        return this.message;
    }

    public String getPid() {
        return this.pid;
    }

    public String getId() {
        return this.id;
    }

    public String getTime() {
        return this.time;
    }

    public void setMessage(String msg) {
        final String[] parts = msg.split("_");
        // A token must contain at least two underscores and be wrapped in double asterisks, and
        // every asterisk is stripped. Example: "**a_b_c.jpg**" becomes "a_b_c.jpg", and while the
        // dictionary is not loaded it becomes "a_b_c_blur.jpg" with deferred left true.
        if (parts.length >= 3 && msg.startsWith("**") && msg.endsWith("**")) {
            message = msg.replace("*", "");
            if (!GameSettings.dictionaryLoaded) {
                message = message.replace(".jpg", "");
                message = message + "_blur.jpg";
                deferred = true;
            } else {
                GameState.recentTokens.add(message);
                deferred = false;
            }
            highlighted = true;
        } else {
            highlighted = false;
            message = msg;
        }
    }

    public void setPid(String playerID) {
        // A null id keeps the previous value, initially the empty string.
        if (playerID != null) this.pid = playerID;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        String msgText = "MSG ID::" + this.getId() + "\n";
        msgText += "MSG TIME::" + this.getTime() + "\n";
        msgText += "MSG BY PID::" + this.getPid() + "\n";
        msgText += "MSG::" + this.getMessage() + "\n";
        return msgText;
    }
}
