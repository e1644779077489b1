package app.model;

import app.codec2.GameSettings;

/**
 * Options of an offline game: mode (LEX_ROBOT, SOLITAIRE, PASS_N_PLAY), player count, robot
 * level and dictionary code. toString gives the comma list kept in the saved-game string, and
 * the String constructor reads it back.
 */
public class GameMode {

	private String mode = "";
	private String playerCount = "1";
	private int level = 0;
	private String dictionary = "twl";

	public GameMode() {
	}

	public GameMode(String saved) {
		String[] v = saved.split(",", -1);
		mode = v[0];
		playerCount = v[1];
		level = Integer.parseInt(v[2]);
		dictionary = v[3];
	}

	/**
	 * "LEX Robot" is kept as "LEX_ROBOT", the name the board compares.
	 */
	public void setPlayerType(String id) {
		mode = id.toUpperCase().replace(' ', '_');
	}

	public void setPlayerCount(String count) {
		playerCount = count;
	}

	/**
	 * Levels 1 to 5, from newbie to champion.
	 */
	public void setRobotLevel(GameSettings.RobotLevel robotLevel) {
		level = robotLevel.ordinal() + 1;
	}

	public void setDictionaryCode(String code) {
		dictionary = code;
	}

	public String getMode() {
		return mode;
	}

	public int getLevel() {
		return level;
	}

	public String getDictionary() {
		return dictionary;
	}

	@Override
	public String toString() {
		return mode + "," + playerCount + "," + level + "," + dictionary;
	}
}
