/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook.share.model;

public class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    public static class Builder {
        public Builder setMessage(String message) { return this; }

        public Builder setFilters(Filters filters) { return this; }

        public GameRequestContent build() { return new GameRequestContent(); }
    }
}
