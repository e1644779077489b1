/*
 * Holds one puzzle's name, sync status and player answer, with a level that defaults to "1". Only
 * the answer and the level can be read back, and only the answer and the note can be set.
 */
package app.model;

import app.codec2.GameSettings.SyncTarget;

public class PuzzleState {

	private String name = null;
	private String answer = null;
	private String level = "1";
	private String hintText = null;
	private String solution = null;
	public SyncTarget status = SyncTarget.STC_NULL;
	private String note = null;
	
	public PuzzleState( String n, SyncTarget s ) {
		name = n;
		status = s;
	}
	
	public String getAnswer() {
		return answer;
	}
	
	public String getLevel() {
		return level;
	}
	
	public void setAnswer( String s ) {
		answer = s;
	}
	
	public void setNote( String s ) {
		note = s;
	}
	
}
