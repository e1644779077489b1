/*
 * Stores one seat's uid, name, marker, pid, and an avatar index kept in the score field.
 */
package app.model;

import app.codec2.GameSettings;

/**
 * Holds information for a player in the game.
 */
public class Player {

	/**User id*/
	private String uid;

	/**User name*/
	private String name;

	/**Marker, such as X.*/
	private String marker;

	/**
	 * Default 16; the four-argument constructor and setScore put an avatar id here.
	 */
	private String score = "16";

	private String pid = "1";

	public Player(String uid, String name, String marker) {
		this.uid = uid;
		this.name = name;
		this.marker = marker;
	}	
	
	/**
	 * Parses score as an index, clamping values past the last avatar drawable down to it and
	 * negatives to 16; non-numeric text throws.
	 */
	public int getScoreIndex() {
		int index = Integer.parseInt(score);
		if(index > GameSettings.avatarDrawables.length-1) {
			index = GameSettings.avatarDrawables.length-1;
		} else if(index < 0) {
			index = 16;
		}
		
		return index;
	}

	public String getMarker() {
		return new String(marker);
	}

	public String getPid() {
		return new String(pid);
	}

	public String getUid() {
		return new String(uid);
	}

	public String getName() {
		return new String(name);
	}

	/**
	 * Ignores null, empty and "null" text and keeps the current value.
	 */
	public void setScore(String scr) {
		if(scr != null && !scr.equalsIgnoreCase("") && !scr.equalsIgnoreCase("null")){
			this.score = scr;
		}
	}

	public Player(String uid, String name, int avatar, String pid) {
		this.uid = uid;
		this.name = name;
		marker = "X";
		score = Integer.toString(avatar);
		this.pid = pid;
	}

}
