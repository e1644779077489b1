/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    public static class Builder {
        public Builder setQuote(String quote) { return this; }

        public Builder setContentUrl(Uri url) { return this; }

        public ShareLinkContent build() { return new ShareLinkContent(); }
    }
}
