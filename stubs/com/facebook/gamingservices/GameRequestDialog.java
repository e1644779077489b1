/* Stand-in for the Facebook SDK (not available here): nobody is ever logged in, login never succeeds, nothing is shared. */
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public static class Result { }

    public GameRequestDialog(Activity activity) { }

    /** Game requests are never available here. */
    public static boolean canShow() { return false; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) { }

    public void show(GameRequestContent content) { }
}
