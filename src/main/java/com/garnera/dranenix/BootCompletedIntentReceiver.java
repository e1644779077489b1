package com.garnera.dranenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.model.UserInfo;

import app.codec2.GameSettings;

/**
 * Restarts the notify service after boot, but only for non-guest users who have a positive service
 * value stored in the user settings file.
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserInfo user = new UserInfo();
        // The stored player: the guid the account manager keeps (a guest has none).
        user.setGuid(context.getSharedPreferences(GameSettings.PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), Context.MODE_PRIVATE).getString("guid", null));
        // Restart the notify service when the stored service info is set
        if (!user.isGuest()) {
            SharedPreferences userSettings = context.getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
            // A missing key reads as 0, so the service starts only when a positive value was
            // stored earlier.
            int serviceData = userSettings.getInt(GameSettings.PreferenceKey.LEXPRO_SERVICE_INFO.name(), 0);
            if (serviceData > 0) {
                Intent startIntent = new Intent(context, NotifyService.class);
                startIntent.setAction("com.garnera.dranenix.NotifyService");
                context.startService(startIntent);
            }
        }
    }
}
