package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.garnera.dranenix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotifier {
    final String prefName = "notification";
    final String urlAction = "url";
    final String appAction = "app";
    final String nothingAction = "nothing";
    final String barTextKey = "notification_bar_text";
    final String smallImageKey = "notification_small_image";
    final String largeImageKey = "notification_large_image";
    final String titleKey = "title";
    final String bodyKey = "body";
    final String okButtonKey = "ok_button";
    final String cancelButtonKey = "cancel_button";
    final String popupImageKey = "popup_image";
    final String popupActionKey = "popup_action";
    final String browserUrlKey = "browser_url";
    final String trackingIdKey = "tracking_id";
    //--- Static.  We do not want multiple popups on the screens ---//
    private static Dialog popupDialog;

    public interface PushListener {
        void onTrackingOpened(String strTrackingID);
        void onPopupAction(String strUrl);

    }

    JSONObject payload = null;
    Activity activity = null;
    Context context = null;
    Class<?> activityClass = null;
    Class<?> targetClass;
    PushListener listener;
    public boolean popupPending = false;
    public boolean pushEnabled = false;

    //------ Push will have already been sent to the device.  This will display it in the appropriate manner ---//
    public PushNotifier(Context context, Class targetClass, String message) {
        this.context = context;
        this.targetClass = targetClass;

        //---- A message has been passed into the notifier, so we need to display it in a notification ---//
        try {
            payload = new JSONObject(message);
            //---- Only do this if required push fields are present ---//
            if(payload.has("rjspush") && payload.getBoolean("rjspush")) {
                pushEnabled = true;
                // pushEnabled only means processing has started. The notification appears later,
                // from the background task.
                new ProcessPushTask().execute();
            }
            else {
                pushEnabled = false;
            }
        } catch (Exception e) {
            pushEnabled = false;
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread because showNotification fetches the notification images over the
     * network synchronously. Both "action" and "params" must be present. An unknown action leaves
     * intent null.
     */
    private class ProcessPushTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            //---- Check for parameters ----//
            if(payload.has("action") && payload.has("params")) {
                Intent intent = null;

                try {
                    //---- Retrieve payload parameters ---//
                    JSONObject objParams = payload.getJSONObject("params");
                    String notificationBarText = (objParams.has(barTextKey)) ? objParams.getString(barTextKey) : null;
                    String notificationSmallImage = (objParams.has(smallImageKey)) ? objParams.getString(smallImageKey) : null;
                    String notificationLargeImage = (objParams.has(largeImageKey)) ? objParams.getString(largeImageKey) : null;
                    String strTrackingID = (objParams.has(trackingIdKey)) ? objParams.getString(trackingIdKey) : null;

                    //--- Take action based upon the notification action ---//
                    switch (payload.getString("action")) {
                        case nothingAction:
                            //---- Do nothing when they press notification.  Just take them into the app ---//
                            intent = new Intent(context, targetClass);
                            break;
                        case urlAction:
                            String url = (objParams.has(browserUrlKey)) ? objParams.getString(browserUrlKey) : null;
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            break;
                        case appAction:
                            //---- Mark that receiving a notification indicated that a popup was pending ---//
                            popupPending = true;

                            //---- Prep the popup image before firing the notification ---//
                            String strPopupImage = (objParams.has(popupImageKey)) ? objParams.getString(popupImageKey) : null;
                            if(strPopupImage != null) {
                                // downloadImage returns at once and writes the file on its own
                                // thread, so the notification and even the popup can come before
                                // the file exists. showPopup then falls back to the app icon.
                                downloadImage(strPopupImage);
                            }
                            //---- Open the app when the notification is pressed ---//
                            intent = new Intent(context, targetClass);
                            break;
                    }

                    //---- Start as a new task, clearing any existing task ---//
                    if(intent != null) {
                        // The tracking extra survives into the launched activity, where
                        // handleTrackingIntent reads it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        //---- Add the tracking ID to the intent ---//
                        if(strTrackingID != null) {
                            intent.putExtra(trackingIdKey, strTrackingID);
                        }
                    }

                    //---- Fire the notification ---//
                    int notificationId = showNotification(intent, notificationBarText, notificationSmallImage, notificationLargeImage);

                    //---- If this is an in-app popup, then we must store it so we can handle all pending popups when the app is opened ---//
                    if(popupPending) {
                        storeNotification(objParams, notificationId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    private void storeNotification(JSONObject params, int notificationId) {
        try {
            //---- Append the notification ID so that we can cancel the system notification when it is entered from the popup ---//
            params.put("notificationId", notificationId);

            //---- Load the current data stored in the preferences and add the notification ---//
            String storedData = loadStoredData();
            JSONArray arrNotifications = new JSONArray();
            // New entries go to the end of the array, so popups show in arrival order.
            if(storedData != null && storedData.length() > 0) {
                JSONObject objNotifications = new JSONObject(storedData);
                arrNotifications = objNotifications.optJSONArray("dataStored");
                arrNotifications.put(params);
            }
            else {
                arrNotifications.put(params);
            }
            //---- Save the new push listing ---//
            saveStoredData(new JSONObject().put("dataStored", arrNotifications).toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStoredPopup(int index) {
        //---- Get stored data for the given index ---//
        String storedData = loadStoredData();
        if(storedData != null && storedData.length() > 0) {
            try {
                JSONObject objNotifications = new JSONObject(storedData);
                JSONArray arrNotificaitons = objNotifications.optJSONArray("dataStored");
                // An index past the end, or no stored data, shows nothing and ends the chain.
                if(index < arrNotificaitons.length()) {
                    JSONObject objNotification = arrNotificaitons.getJSONObject(index);
                    // An empty entry is skipped without advancing, which also ends the chain.
                    if (objNotification.length() > 0) {

                        String title = (objNotification.has(titleKey)) ? objNotification.getString(titleKey) : null;
                        String body = (objNotification.has(bodyKey)) ? objNotification.getString(bodyKey) : null;
                        String oButton = (objNotification.has(okButtonKey)) ? objNotification.getString(okButtonKey) : null;
                        String cButton = (objNotification.has(cancelButtonKey)) ? objNotification.getString(cancelButtonKey) : null;
                        String popupImage = (objNotification.has(popupImageKey)) ? objNotification.getString(popupImageKey) : null;
                        String popupAction = (objNotification.has(popupActionKey)) ? objNotification.getString(popupActionKey) : null;
                        // -1 when absent.
                        int notificationId = (objNotification.has("notificationId")) ? objNotification.getInt("notificationId") : -1;

                        //---- Show the popup...when it is closed, the next popup in the list will be processed if there is one ---//
                        showPopup(title, body, oButton, cButton, popupImage, popupAction, notificationId, index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the extra added when the notification was built and reports it once per construction.
     */
    private void handleTrackingIntent() {
        Intent intent = activity.getIntent();
        if(intent.hasExtra(trackingIdKey)) {
            if(intent.getStringExtra(trackingIdKey) != null) {
                if(listener != null) {
                    listener.onTrackingOpened(intent.getStringExtra(trackingIdKey));
                }
            }
        }
    }

    // Constructor to check for notifications
    public PushNotifier(Activity activity, Class activityClass, PushListener listener) {
        //---- Store the activity context and the activity class ---//
        this.activity = activity;
        this.context = activity;
        this.activityClass = activityClass;
        this.listener = listener;

        //---- Process any tracking ID in the launch intent...do this first before attempting popups ---//
        handleTrackingIntent();

        //---- Only process popups if the context activity class matches the activity class being displayed ---//
        //---- index is 0 because we start from the top of the list and move down ---//
        if(this.activity.getClass().getSimpleName().equalsIgnoreCase(activityClass.getSimpleName())) {
            showStoredPopup(0);
        }
    }

    private void downloadImage(String strUrl) {
        Thread t = new Thread() {
            public void run() {
                try {
                    //---- Retrieve app file paths and create dir if not exists ---//
                    File fileDir = context.getFilesDir();
                    if(!fileDir.exists()) {
                        fileDir.mkdirs();
                    }

                    //---- Get file name ---//
                    if (strUrl != null && strUrl.contains("/")) {
                        // The file name is the last path segment of the URL, e.g. "a/b/pop.png"
                        // gives "pop.png". showPopup derives the same name with the same split, so
                        // both must change together. URLs ending in the same segment overwrite
                        // each other's file.
                        String fileArr[] = strUrl.split("/");
                        String fileName = fileArr[fileArr.length-1];

                        //---- Get a file object ---//
                        File file = new File(fileDir, fileName);

                        //---- Get the bitmap image from the url ---//
                        URL url = new URL(strUrl);
                        Bitmap bm = BitmapFactory.decodeStream((InputStream) url.getContent());

                        OutputStream fOut = new FileOutputStream(file);

                        //---- Compress bitmap to PNG ---//
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        //---- Write, flush and close ---//
                        fOut.flush();
                        fOut.close();
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    private int showNotification(Intent intent, String strNotificationText, String strImageSmall, String strImageLarge) {
        int notificationId = 0;
        String appName = context.getResources().getString(R.string.app_name);
        final String NOTIFICATION_CHANNEL = "Dranenix_Notification_Channel_On";
        final String NOTIFICATION_CHANNEL_DESCRIPTION = "com_garnera_dranenix_channel_on";
        try
        {
            Random random = new Random();
            // Ids fall in 0..999. A repeated id replaces the earlier notification. The separate
            // request code keeps one PendingIntent from overwriting another's extras under
            // FLAG_UPDATE_CURRENT.
            notificationId = random.nextInt(1000);
            int requestId = random.nextInt(1000);

            //---- Construct a PendingIntent based upon provided intent object ---//
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            //---- Construct the sound that plays with the notification ---//
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder;

            // Channels exist from API 26. Creating an existing channel again has no effect, so
            // this runs on every notification. The builder's initial channel string is replaced by
            // setChannelId.
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_DESCRIPTION);
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,  NOTIFICATION_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
                builder.setChannelId(NOTIFICATION_CHANNEL);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setSmallIcon(R.drawable.notification)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

            //---- Set small notification ---//
            RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
            // With an image, only the bitmap is set and the title and text are left empty. Without
            // one, the app name, text and icon are shown.
            if(strImageSmall != null) {
                URL url = new URL(strImageSmall);
                Bitmap bm = BitmapFactory.decodeStream((InputStream) url.getContent());
                collapsedView.setImageViewBitmap(R.id.ivNotificationBg, bm);
            }
            else {
                collapsedView.setTextViewText(R.id.tvNotificationTitle, appName);
                collapsedView.setTextViewText(R.id.tvNotificationMessage, strNotificationText);
                collapsedView.setImageViewResource(R.id.ivNotification, R.drawable.icon);
            }
            builder.setCustomContentView(collapsedView);

            //---- Set large notification ---//
            RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_layout_expand);
            if(strImageLarge != null) {
                URL url = new URL(strImageLarge);
                Bitmap bm = BitmapFactory.decodeStream((InputStream) url.getContent());
                expandedView.setImageViewBitmap(R.id.ivNotificationBg, bm);
            }
            else {
                expandedView.setTextViewText(R.id.tvNotificationTitle, appName);
                expandedView.setTextViewText(R.id.tvNotificationMessage, strNotificationText);
                expandedView.setImageViewResource(R.id.ivNotification, R.drawable.icon);
            }
            builder.setCustomBigContentView(expandedView);

            //---- Finally show the built notification ---//
            Notification notification = builder.build();
            manager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Still returned when building or posting failed, so a stored popup may hold an id with no
        // live notification. Cancelling that id is harmless.
        return notificationId;
    }

    private Bitmap loadImageFromFile(String fileName)
    {
        Bitmap bm = null;

        try {
            //---- Retrieve app file paths and create dir if not exists ---//
            File fileDir = context.getFilesDir();
            if(!fileDir.exists()) {
                fileDir.mkdirs();
            }

            if(fileName != null) {
                //---- Get a file object ---//
                File file = new File(fileDir, fileName);

                //---- Decode the bitmap image from the file ---//
                bm = BitmapFactory.decodeStream(new FileInputStream(file));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bm;
    }

    private String loadStoredData() {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // The same string names both the preferences file and the key inside it.
        return prefs.getString(prefName, null);
    }

    private void removeStoredEntry(int index) {
        try {
            String storedData = loadStoredData();
            JSONArray arrNotifications = new JSONArray();
            if(storedData != null && storedData.length() > 0) {
                JSONObject objNotifications = new JSONObject(storedData);
                arrNotifications = objNotifications.optJSONArray("dataStored");
                // JSONArray.remove shifts later entries down by one, so after removal the next
                // queued popup sits at the same index. This is why both buttons call
                // showStoredPopup(index) rather than index + 1.
                arrNotifications.remove(index);
                if(arrNotifications.length() > 0) {
                    //---- Store what is left now that the popup has been removed ---//
                    saveStoredData(new JSONObject().put("dataStored", arrNotifications).toString() );
                }
                else {
                    //---- There's nothing in the notification anymore, so nuke it from the prefs ---//
                    saveStoredData(null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveStoredData(String strValue) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // commit writes synchronously, so the showStoredPopup that follows a removal already reads
        // the shortened list.
        sp.edit().putString(prefName, strValue).commit();
    }

    private void showPopup(String strTitle, String strBody, String strOkButton, String strCancelButton, String strImage, String strPopupAction, int notificationId, int index)
    {
        try {
            //---- Destroy any existing popup ---//
            if(popupDialog != null && popupDialog.isShowing()) {
                popupDialog.dismiss();
            }

            // Built on the activity context, so this path needs the Activity constructor.
            popupDialog = new Dialog(context);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(R.layout.notification_popup);

            //---- Set the layout params for the dialog ---//
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = popupDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            // Spans the full screen width. Height follows the content.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);

            LinearLayout llMain = popupDialog.findViewById(R.id.llMain);
            LinearLayout llIcon = popupDialog.findViewById(R.id.llIcon);

            ImageView ivIcon = popupDialog.findViewById(R.id.ivIcon);

            if(strImage != null && strImage.contains("/")) {
                String fileArr[] = strImage.split("/");
                String fileName = fileArr[fileArr.length-1];

                Bitmap bm = loadImageFromFile(fileName);
                if(bm == null) {
                    bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                }
                llIcon.setVisibility(View.VISIBLE);
                ivIcon.setImageDrawable(null);
                ivIcon.setImageBitmap(bm);
            }
            else {
                llIcon.setVisibility(View.GONE);
            }

            TextView tvTitle = popupDialog.findViewById(R.id.tvTitle);
            TextView tvBody = popupDialog.findViewById(R.id.tvBody);
            Button btnPositive = popupDialog.findViewById(R.id.btnPositive);
            Button btnNegative = popupDialog.findViewById(R.id.btnNegative);

            tvTitle.setText(strTitle);
            tvBody.setText(strBody);
            btnNegative.setText(strCancelButton);
            btnPositive.setText(strOkButton);

            // Used only by the cancel path, where nothing is removed from the list.
            final int dismissIndex = index + 1;

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();

                    //---- Clear out the system notification ---//
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);

                    //---- Remove the data from the stored notifications ---//
                    removeStoredEntry(index);

                    //---- If there is an action linked to the popup, then we must tell listener to process ---//
                    if(strPopupAction != null && strPopupAction.length() > 0) {
                        if(listener != null) {
                            listener.onPopupAction(strPopupAction);
                        }
                    }
                    else {
                        //---- Display the next notification if one exists ---//
                        showStoredPopup(index);
                    }
                }
            });

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();

                    //---- Clear out the system notification ---//
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);

                    //---- Remove the data from the stored notifications ---//
                    removeStoredEntry(index);

                    //---- Display the next notification if one exists ---//
                    showStoredPopup(index);
                }
            });

            // Back or an outside touch cancels the dialog. The entry is not removed, so it stays
            // stored and shows again on the next launch, and the chain skips past it to index + 1.
            // A plain dismiss() from the buttons does not reach this listener.
            popupDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();

                    //---- Display the next notification if one exists ---//
                    //---- This is handled in the cancel so that we wait until the current popup has been cancelled before attempting another popup ---//
                    showStoredPopup(dismissIndex);
                }
            });

            // Avoids showing a dialog over an activity that is already closing.
            if(!activity.isFinishing()) {
                popupDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
