/*
 * Receives push messages and, only while the account manager reports a connection, turns them into
 * system notifications. onMessageReceived reads message, data, json and url from the data payload,
 * or the body of a notification payload when there is no data. If the PushNotifier built for the
 * message does not report pushEnabled, it routes by data: "notif" goes to showGameNotification
 * unless the admin-stop preference is set, "admin" or a non-empty url goes to
 * showAdminNotification, and anything else goes to showPendingNotification. Each of the three
 * builders chooses a sounding or muted channel from the sound preference and the ringer mode. They
 * share the lazily opened settings and the cached sound URI.
 */
package com.garnera.dranenix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.codec2.GameSettings;
import app.model.GlobalAccountManager;

import app.ui.PushNotifier;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Opened lazily by whichever method needs it first; onMessageReceived sets it back to null
     * after its own read, so the next use reopens the file.
     */
    private SharedPreferences settings = null;
    /**
     * Move, chat and word-of-day notices use these as both notification id and PendingIntent
     * request code, so a new notice of one kind replaces the earlier notice of that kind.
     */
    private int kindMove = 0;
    private int kindChat = 1;
    private int kindWordOfDay = 2;
    private int kindOther = 3;

    /**
     * Overwritten from the preferences at the start of every show method, so it only reflects the
     * most recent notice.
     */
    private boolean soundOn = false;
    /**
     * Cached by getSoundUri after the first successful build.
     */
    private Uri defaultSoundUri = null;
    /**
     * Holds the dot-split type only while showPendingNotification runs and is reset to null before
     * that method goes on.
     */
    private String[] splitParts;

    /**
     * Returns true when the preference has never been written.
     */
    private boolean isWordOfDayEnabled() {
        if (settings == null) {
            settings = getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
        }
        return settings.getBoolean(GameSettings.PreferenceKey.LEXPRO_FLG_BTN_WORDOFDAY.name(), true);
    }

    /**
     * commit writes synchronously, so the id is stored before this returns.
     */
    private void saveAdminNotificationId(String key) {
        if (settings == null) {
            settings = getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GameSettings.PreferenceKey.LEXPRO_ADMIN_NOTIFICATION_ID.name(), key);
        editor.commit();
    }


    /**
     * Posts the game notice under id 4, which opens the games list, and then stores key, the
     * push's json field, as the admin notification id.
     */
    private void showGameNotification(String message, String key) {
        PendingIntent pendingIntent = null;
        Uri soundUri = null;

        Intent myIntent = new Intent(this, GamesListActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing games list to the front instead of stacking
        // another copy on top of it.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id as request code: FLAG_CANCEL_CURRENT replaces only this entry's earlier
        // PendingIntent. Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        pendingIntent = PendingIntent.getActivity(this, 4, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (settings == null) {
            settings = getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
        }
        // Read on every push, so a changed sound preference takes effect on the next notice.
        soundOn = settings.getBoolean(GameSettings.PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name(), true);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        NotificationCompat.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id, channel_name;
            // Sound is used only when the preference is on and the ringer is normal; silent or
            // vibrate mode selects the muted channel.
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                channel_name = "com_acme_dranenix_channel_on";
                channel_id = "Dranenix_Notification_Channel_On";
            } else {
                channel_name = "com_acme_dranenix_channel_mute";
                channel_id = "Dranenix_Notification_Channel_Mute";
            }

            // setChannelId replaces the channel passed to the constructor, so the notice posts to
            // channel_id, which is the id registered below.
            mBuilder = new NotificationCompat.Builder(this, channel_name);
            mBuilder.setChannelId(channel_id);

            NotificationChannel notificationChannel = null;
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);

                soundUri = getSoundUri();
                if (soundUri != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    // The system keeps the sound a channel id had when it was first created, so
                    // this only matters the first time the channel is made.
                    notificationChannel.setSound(soundUri, audioAttributes);
                }
            } else {
                // A null sound makes every notice on the mute channel silent.
                notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
            }

            if (notificationManager != null) {
                // Creating a channel that already exists does not reset its settings, so calling
                // this on every push is harmless.
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            // Before Android 8 there are no channels, so the sound is set on the builder itself
            // and only when the same conditions hold.
            mBuilder = new NotificationCompat.Builder(this);
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                soundUri = getSoundUri();
                if (soundUri != null) {
                    mBuilder.setSound(soundUri);
                }

            }
        }
        mBuilder.setSmallIcon(R.drawable.notification);
        mBuilder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notice when the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(message);
        notificationManager.notify(4, mBuilder.build());
        // The key is saved only after the notice has been posted.
        saveAdminNotificationId(key);
    }


    /**
     * Posts a notice under id 1 that opens link through ACTION_VIEW; link is the push's json or
     * url field.
     */
    private void showAdminNotification(String message, String link) {
        PendingIntent pendingIntent = null;
        Uri soundUri = null;

        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        pendingIntent = PendingIntent.getActivity(this, 1, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        if (settings == null) {
            settings = getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
        }
        soundOn = settings.getBoolean(GameSettings.PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name(), true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id, channel_name;
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                channel_name = "com_acme_dranenix_channel_on";
                // These ids differ in case from the ids in the other two methods, and channel ids
                // are case-sensitive, so admin notices get their own pair of channels.
                channel_id = "Dranenix_Notification_Channel_on";
            } else {
                channel_name = "com_acme_dranenix_channel_mute";
                channel_id = "Dranenix_Notification_Channel_mute";
            }

            mBuilder = new NotificationCompat.Builder(this, channel_name);
            mBuilder.setChannelId(channel_id);

            NotificationChannel notificationChannel = null;

            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);

                soundUri = getSoundUri();
                if (soundUri != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setSound(soundUri, audioAttributes);
                }
            } else {
                notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
            }

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            mBuilder = new NotificationCompat.Builder(this);
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                soundUri = getSoundUri();
                if (soundUri != null) {
                    mBuilder.setSound(soundUri);
                }
            }

        }
        mBuilder.setSmallIcon(R.drawable.notification);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(message);
        // Id 1 equals kindChat, so an admin notice and a pending chat notice replace each other.
        notificationManager.notify(1, mBuilder.build());
    }


    /**
     * The type is split on dots, and the first part selects the kind. For example, the first
     * "cht.x" raises chatPushCount to 1, keeps the message and uses id 1; a second one raises the
     * count to 2, swaps in chat_messages_pending and sets the type to "ovl".
     */
    private void showPendingNotification(String message, String type, String url) {
        PendingIntent pendingIntent = null;
        Uri soundUri = null;
        // Stays -1 when type is null or has an unrecognised prefix, so all of those share one
        // notice.
        int notificationId = -1; //default

        if (type != null) {
            splitParts = type.split("\\.");
            // split always returns at least one element, even for an empty type, so index 0 is
            // always present.
            if (splitParts[0].equalsIgnoreCase("wod")) {
                if (!isWordOfDayEnabled()) {
                    splitParts = null;
                    // Returns before the counter is raised, so word-of-day pushes that arrive
                    // while the feature is disabled are not counted.
                    return;
                }
                // Needs a second dot-separated part. Without one, the exception is caught and
                // logged in onMessageReceived, and no notice is shown.
                message = getString(R.string.word_of_the_day) + " - " + splitParts[1];
                // Example: the second wod message raises wordOfDayPushCount to 2, so the text becomes
                // new_words formatted with 2.
                GameSettings.wordOfDayPushCount++;
                notificationId = kindWordOfDay;

                if (GameSettings.wordOfDayPushCount > 1) {
                    message = getString(R.string.new_words, GameSettings.wordOfDayPushCount);
                    // Once several notices of a kind are pending, "ovl" is sent in the extras
                    // instead of the original type.
                    type = "ovl";
                }
            } else if (splitParts[0].equalsIgnoreCase("gbd")) {
                // Counters live in GameSettings, so they persist across pushes for as long as that
                // static state lasts.
                GameSettings.movePushCount++;
                notificationId = kindMove;

                if (GameSettings.movePushCount > 1) {
                    message = getString(R.string.moves_pending, GameSettings.movePushCount);
                    type = "ovl";
                }
            } else if (splitParts[0].equalsIgnoreCase("cht")) {
                GameSettings.chatPushCount++;
                notificationId = kindChat;
                if (GameSettings.chatPushCount > 1) {
                    message = getString(R.string.chat_messages_pending, GameSettings.chatPushCount);
                    type = "ovl";
                }
            }
            splitParts = null;
        }

        Intent myIntent = new Intent(this, GamesListActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Sends the type and url to the games list as the data and json extras, next to a fixed
        // direction extra.
        myIntent.putExtra("direction", "splashtogamelist");

        Bundle myBundle = new Bundle();
        myBundle.putString("data", type);
        myBundle.putString("json", url);
        myIntent.putExtras(myBundle);

        // Extras do not count when intents are matched, so the notification id as request code keeps
        // the other entries' PendingIntents (same target activity) from being cancelled.
        pendingIntent = PendingIntent.getActivity(this, notificationId, myIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (settings == null) {
            settings = getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
        }
        soundOn = settings.getBoolean(GameSettings.PreferenceKey.LEXPRO_FLG_NOTFY_SOUNDS.name(), true);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        NotificationCompat.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id, channel_name;
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                channel_name = "com_acme_dranenix_channel_on";
                channel_id = "Dranenix_Notification_Channel_On";
            } else {
                channel_name = "com_acme_dranenix_channel_mute";
                channel_id = "Dranenix_Notification_Channel_Mute";
            }

            mBuilder = new NotificationCompat.Builder(this, channel_name);
            mBuilder.setChannelId(channel_id);

            NotificationChannel notificationChannel = null;
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);

                soundUri = getSoundUri();
                if (soundUri != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setSound(soundUri, audioAttributes);
                }
            } else {
                notificationChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null, null);
            }

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            mBuilder = new NotificationCompat.Builder(this);
            if (soundOn && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                soundUri = getSoundUri();
                if (soundUri != null) {
                    mBuilder.setSound(soundUri);
                }
            }
        }
        mBuilder.setSmallIcon(R.drawable.notification);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(message);
        // Posted under the kind's id, so it replaces the previous notice of that kind.
        notificationManager.notify(notificationId, mBuilder.build());
    }


    /**
     * Builds an android.resource URI for the raw movemade sound only once. If building it throws,
     * the exception is printed and null is returned.
     */
    private Uri getSoundUri() {

        try {
            if (defaultSoundUri == null) {
                defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.movemade);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defaultSoundUri;
    }

    /**
     * Nothing is shown while the account manager reports no connection. Any exception, including
     * one thrown from a show method, is logged and does not escape.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (GlobalAccountManager.getInstance().isConnected()) {
                // Check if message contains a data payload.

                String msg = null;
                String data = null;
                String url = null;
                String json = null;

                // The data payload takes precedence; the notification body is read only when there
                // is no data payload.
                if (remoteMessage.getData().size() > 0) {
                    Map<String, String> tmpMap = remoteMessage.getData();

                    // A key that is missing leaves its variable null.
                    if (tmpMap.containsKey("message")) {
                        msg = tmpMap.get("message");
                    }

                    if (tmpMap.containsKey("data")) {
                        data = tmpMap.get("data");
                    }

                    if (tmpMap.containsKey("json")) {
                        json = tmpMap.get("json");
                    }

                    if (tmpMap.containsKey("url")) {
                        url = tmpMap.get("url");
                    }

                } else if (remoteMessage.getNotification() != null) {
                    msg = remoteMessage.getNotification().getBody();
                }

                if (msg != null) {
                    PushNotifier pn = new PushNotifier(getApplicationContext(), SplashActivity.class, msg);
                    // When pushEnabled is set, the method returns without posting a notice of its
                    // own.
                    if (pn.pushEnabled) {
                        return;
                    }
                    // Routing by data needs both data and json; otherwise control falls through to
                    // the url check below.
                    if (data != null && json != null) {

                        if (data.equalsIgnoreCase("notif")) {

                            // Reopened for one read and then set to null, so later lazy loads read
                            // the file fresh.
                            settings = getSharedPreferences(GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
                            // Defaults to false, so game notices are shown unless the stop flag
                            // has been stored.
                            boolean override = settings.getBoolean(GameSettings.PreferenceKey.LEXPRO_ADMIN_NOTIFICATION_STOP.name(), false);
                            settings = null;
                            if (!override) {
                                showGameNotification(msg, json);
                            }
                        } else if (data.equalsIgnoreCase("admin")) {
                            showAdminNotification(msg, json);
                        } else {
                            // Any other data value, for example "cht.x", becomes the pending type,
                            // with json passed as its url.
                            showPendingNotification(msg, data, json);
                        }
                        return;
                    }
                    // An empty url is treated the same as a missing one.
                    if (url != null && !url.equals("")) {
                        showAdminNotification(msg, url);
                    } else {
                        // With no type, the notice uses id -1 and carries null extras.
                        showPendingNotification(msg, null, null);
                    }
                }
            } //connected check
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }


    /**
     * Stores the new token in GameSettings.pushToken before the account sync, so the sync can send
     * it.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        GameSettings.pushToken = s;
        AccountSettings accountSettings = new AccountSettings();
        accountSettings.syncAccount(this);
    }


}
