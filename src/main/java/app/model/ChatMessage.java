/*
 * Holds one chat line, built either from a stored string of four fields joined by "~!~" or from
 * separate fields. Text wrapped in "**" with at least two underscores is treated as a blurred
 * image message. Whether such an image is shown under a "_blur.jpg" name or hidden and queued in
 * GameState.chatLines depends on GameSettings.dictionaryLoaded at the moment setMessage runs.
 */
package app.model;

import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;

public class ChatMessage {
	private String id = "", time = "", senderId = "", message = "";
	public boolean isBlurred = false;
	public boolean isVisible = true;
	
	public String currentTimeString() {
		return MainActivity.formatUnixTime(Long.toString(System.currentTimeMillis()/1000), "dd-MMM-yy HH:mm");
	}
	
	public ChatMessage(String msgStorageFormat) {
		super();
		// Unless split yields exactly four parts, every field keeps its empty default. For
		// example, "1~!~t~!~p" gives three parts, and "a~!~b~!~c~!~" also gives three because
		// split drops trailing empty strings.
		String parts[] = msgStorageFormat.split("~!~");
		if (parts.length == 4) {	
			setId(new String(parts[0]));
			setTime(new String(parts[1]));
			setSenderId(new String(parts[2]));
			setMessage(new String(parts[3]));
		}
	}
	
	public ChatMessage(String msgId, String time, String senderId, String message) {
		super();
		setId(new String(msgId));
		// A null or empty time takes the current clock. Any other value goes through the same
		// formatter that currentTimeString feeds with Unix seconds.
		if (time == null || time.length() == 0) setTime(currentTimeString());
		else setTime(MainActivity.formatUnixTime(time, "dd-MMM-yy HH:mm"));
		setSenderId(senderId);
		// A null message skips setMessage, whose split would throw on null.
		if (message != null) setMessage(message);
		else {
			isBlurred = false;
			this.message = "";
		}
	}
	public String getMessage() {
		return message;
	}
	public String getSenderId() {
		return senderId;
	}
	public void setMessage(String message) {
		String parts[] = null;
		
		// Example: "**ab_cd_ef.jpg**" splits into three parts and carries both markers, so every
		// asterisk is removed, giving "ab_cd_ef.jpg". With no dictionary loaded this becomes
		// "ab_cd_ef_blur.jpg". "**a_b**" has only two parts and is kept as plain text.
		if ((parts = message.split("_")).length >= 3 && message.startsWith("**") && message.endsWith("**")) {
			this.message = message.replace("*", "");
			if (!GameSettings.dictionaryLoaded) {
				this.message = this.message.replace(".jpg", "");
				this.message += "_blur.jpg";
				isVisible = true;
			}
			else {
				GameState.chatLines.add(this.message);
				isVisible = false;
			}
			isBlurred = true;
		}
		else {
			isBlurred = false;
			this.message = message;
		}
	}
	public void setSenderId(String senderId) {
		// A null sender leaves the previous value, which starts empty.
		if (senderId != null) this.senderId = senderId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	
	/**
	 * Removes every "_blur"; an image message's name is recorded in GameState.chatLines.
	 */
	public void unblur() {
		message = message.replace("_blur", "");
		// isBlurred stays true here, so each further call adds the name to chatLines again.
		if (isBlurred) GameState.chatLines.add(message);
	}
	
	@Override
	public String toString() {
		// Produces four labelled lines, one per field.
		String str = "MSG ID::" + getId() + "\n";
		str += "MSG TIME::" + getTime() + "\n";
		str += "MSG BY PID::" + getSenderId() + "\n";
		str += "MSG::" + getMessage() + "\n";
		
		return str;	
	}
	
}
