package app.ui;

import com.garnera.dranenix.MainActivity;

import org.json.JSONObject;

public class GameRequest {

	private String gameReqId = null, guid = null, speed = null, dic = null, variant = null, brag = null, rankTitle = null, name = null, note = null, duration= null;
	public int avatar = 0;
	private int rating = 0;
	private boolean live = false;

	/***
	 * Constructs game request object from given json.
	 * @param jo
	 */
	public GameRequest(JSONObject jo) {
		this.note = "";
		this.duration= "";
		parse(jo);
	}
	// calculate rank title on the basis of the rating
	private String rankTitleFor(int rank) {
		String title = "Newbie";
		if (rank <= 1199) {
			title = "Newbie";
		} else if (rank >= 1200 && rank <= 1399) {
			title = "Beginner";
		} else if (rank >= 1400 && rank <= 1599) {
			title = "Amateur";
		} else if (rank >= 1600 && rank <= 1799) {
			title = "Professional";
		} else if (rank >= 1800 && rank <= 1999) {
			title = "Gifted";
		} else if (rank >= 2000 && rank <= 2199) {
			title = "Genius";
		} else if (rank >= 2200 && rank <= 2399) {
			title = "Champion";
		} else {
			title = "Grandmaster";
		}
		return title;
	}

	private String parseSpeed(String tmpSpeed) {
		String sp = "Slow";
		if (tmpSpeed.equalsIgnoreCase("f")) {
			sp = "Fast";
		} else if (tmpSpeed.equalsIgnoreCase("m")) {
			sp = "Medium";
		}
		return sp;
	}

	private String parseVariant(String tmpVariant) {
		String v = "US";
		if (tmpVariant.equalsIgnoreCase("sow")) {
			v = "UK";
		}
		return v;
	}

	/***
	 * Initializes all paramaters from given json object
	 * @param jo
	 */
	public void parse(JSONObject jo) {
		try {
			JSONObject lo = jo.optJSONObject("live");
			if(lo != null){
				this.live = true;
				this.duration= lo.optString("duration", "0");
				JSONObject job = jo.optJSONObject("uid");
				if (job != null) {
					this.guid = job.optString("guid");
					this.avatar = job.optInt("avtar");
					this.name = job.optString("name");
				}
				this.dic = jo.optString("dic");
				this.rating = jo.optInt("rating");
			}
			else {
				JSONObject job = jo.optJSONObject("uid");
				if (job != null) {
					this.guid = job.optString("guid");
					this.avatar = job.optInt("avtar");
					this.name = job.optString("name");
				}
				this.dic = jo.optString("dic");
				this.brag = jo.optString("brag");
				this.rating = jo.optInt("rating");
			}
			this.gameReqId = jo.optString("gamereqid");
			this.speed = jo.optString("speed");
			this.brag = jo.optString("brag");
			this.rankTitle = rankTitleFor(this.rating);
			if (this.speed != null) {
				this.speed = parseSpeed(this.speed);
			}
			if (this.dic != null) {
				this.variant = parseVariant(this.dic);
			}

		} catch (Exception ex) {
			MainActivity.logError(ex);
		}

	}


	/***
	 * Returns the avatar id
	 * @return
	 */
	public int getAvatar() {
		return avatar;
	}

	/***
	 * Returns a string representation of the dictionary
	 * @return
	 */
	public String getVariant() {
		return variant;
	}

	/***
	 * Returns the id of the game request
	 * @return
	 */
	public String getGameReqId() {
		return gameReqId;
	}

	/***
	 * Returns the duration of the current game
	 * @return
	 */
	public String getDuration(){
		return duration;
	}

	/***
	 * Returns the brag(quote) fo the user who is online at present.
	 * @return
	 */
	public String getBrag() {
		return brag;
	}

	/***
	 * Returns the rating of the player who has challenges the current user for a game
	 * @return
	 */
	public int getRating() {
		return rating;
	}

	/***
	 * Returns the speed of the game request
	 * @return
	 */
	public String getSpeed() {
		return speed;
	}

	/***
	 * Returns the guid of the player who is online at present.
	 * @return
	 */
	public String getGuid() {
		return guid;
	}

	/***
	 * Returns name of the player who is online at present.
	 * @return
	 */
	public String getName() {
		return name;
	}

	/***
	 * Returns whether the game request is currently live/ running
	 * @return TRUE if live, else false
	 */
	public boolean isLive(){
		return this.live;
	}

}
