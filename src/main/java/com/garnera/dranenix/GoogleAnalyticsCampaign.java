/*
 * Handles install referrer broadcasts. It first checks that the extras can be read and returns
 * otherwise. It then decodes the referrer query string into key-value pairs and saves the four utm
 * values to private shared preferences. Finally it passes the same intent on to the Google
 * Analytics campaign receiver.
 */
package com.garnera.dranenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class GoogleAnalyticsCampaign extends BroadcastReceiver {

    private static final String[] utmKeys = new String[]{"utm_source", "utm_medium", "utm_content", "utm_campaign"}; // Array of key you are interested


    /**
     * Only keys present in the map are written, so a missing key keeps any value stored earlier;
     * commit writes synchronously before returning.
     */
    public void storeReferrerParams(Context context, HashMap<String, String> referrerParams) {
        // Mode 0 is the private mode, so only this app reads the file.
        SharedPreferences.Editor preferenceEditor = context.getSharedPreferences("ReferralParamsFile", 0).edit();
        for (String aUtmKeys : utmKeys) {
            String value = referrerParams.get(aUtmKeys);
            if (value != null) {
                preferenceEditor.putString(aUtmKeys, value);
            }
        }
        preferenceEditor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                // Touching the extras makes a malformed bundle throw here
                bundle.containsKey(null);
            }
        } catch (Exception e) {
            MainActivity.logError(e);
            return;
        }

        // Any other action is ignored, but only after the extras check above has passed.
        if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
            return;

        String referrer = intent.getStringExtra("referrer");
        String ref = "null";
        if (referrer != null) ref = referrer;
        Log.i("Referrer", ref);
        if (referrer == null || referrer.length() == 0) {
            return;
        }

        // Must be URL decoded before using split method
        try {
            // For example utm_source%3Da%26utm_medium%3Db becomes utm_source=a&utm_medium=b, which
            // the split below turns into two entries; the encoded text has no separators to split
            // on.
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On failure the raw referrer is split unchanged.
            MainActivity.logError(e);
            // The system doesn't support UTF-8 encoding.
        }

        HashMap<String, String> referrerParams = new HashMap<String, String>();
        for (String param : referrer.split("&")) {
            String params[] = param.split("=");
            // Pieces with no '=' are skipped, a=b=c keeps only b, and a repeated key keeps its
            // last value.
            if (params.length > 1)
                referrerParams.put(params[0], params[1]);
        }

        storeReferrerParams(context, referrerParams);

        // Runs after storing, so the parameters are saved even if this forward throws.
        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
        receiver.onReceive(context, intent);
    }
}
