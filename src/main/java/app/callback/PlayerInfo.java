/*
 * Holds one player's live-game data, all kept as strings. Only rack, score and time left can
 * change after construction. getAvatarIndex turns the avatar text into an index into
 * GameSettings.avatarDrawables.
 */
package app.callback;

import app.codec2.GameSettings;

public class PlayerInfo {
    private String guid;
    private String name;
    private String rackLength;
    private String pid;
    private String score;
    private String rack;
    private String timeLeft;
    private String status;
    private String avatar;

    /**
     * The parameter order differs from the field order: pid comes third, and rackLength comes
     * after score and before status, so check positions when calling.
     */
    public PlayerInfo(String guid, String name, String pid, String score, String rackLength, String status, String timeLeft, String rack, String avatar) {
        this.guid = guid;
        this.name = name;
        this.pid = pid;
        this.score = score;
        this.rackLength = rackLength;
        this.status = status;
        this.timeLeft = timeLeft;
        this.rack = rack;
        this.avatar = avatar;
    }

    /**
     * avatar must be an integer string or parseInt throws. Values above the last
     * avatarDrawables index are clamped to it, e.g. 25 becomes 19 for a 20-entry array. Negative
     * values become 16.
     */
    public int getAvatarIndex() {
        int level = Integer.parseInt(avatar);
        if (level > GameSettings.avatarDrawables.length - 1) {
            level = GameSettings.avatarDrawables.length -1;
        } else if (level < 0) {
            level = 16;
        }
        return level;
    }

    public String getRack() {
        return rack;
    }

    public String getScore() {
        return score;
    }

    public String getGuid() {
        return guid;
    }

    public String getRackLength() {
        return rackLength;
    }

    public String getName() {
        return name;
    }

    public String getTimeLeft() {
        return timeLeft;
    }

    public void setRack(String rack) {
        this.rack = rack;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setTimeLeft(String timeLeft) {
        this.timeLeft = timeLeft;
    }
}
