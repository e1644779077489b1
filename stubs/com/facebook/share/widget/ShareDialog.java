/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    public ShareDialog(Activity activity) { }

    /** Sharing is never available here. */
    public static boolean canShow(Class<?> contentType) { return false; }

    public void show(Object content) { }

    public void show(Object content, Mode mode) { }
}
