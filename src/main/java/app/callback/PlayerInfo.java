package app.callback;

import app.codec2.GameSettings;

public class PlayerInfo {
    private String playerName;
    private String country;
    private String city;
    private String alias;
    private String team;
    private String avatarUrl;
    private String badge;
    private String club;
    private String levelText;

    public PlayerInfo(String playerName, String country, String alias, String team, String city, String club, String badge, String avatarUrl, String levelText) {
        this.playerName = playerName;
        this.country = country;
        this.alias = alias;
        this.team = team;
        this.city = city;
        this.club = club;
        this.badge = badge;
        this.avatarUrl = avatarUrl;
        this.levelText = levelText;
    }

    /**
     * levelText must be an integer string or parseInt throws. Values above the last
     * rackTileDrawables index are clamped to it, e.g. 25 becomes 19 for a 20-entry array. Negative
     * values become 16.
     */
    public int getLevelIndex() {
        int level = Integer.parseInt(levelText);
        if (level > GameSettings.rackTileDrawables.length - 1) {
            level = GameSettings.rackTileDrawables.length -1;
        } else if (level < 0) {
            level = 16;
        }
        return level;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getTeam() {
        return team;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getCity() {
        return city;
    }

    public String getName() {
        return country;
    }

    public String getTimeLeft() {
        return badge;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTimeLeft(String badge) {
        this.badge = badge;
    }
}
