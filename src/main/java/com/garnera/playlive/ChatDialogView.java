/*
 * Runs the chat panel of a live match, from showing messages to sending text and pictures. The
 * constructor inflates the chat layout, routes the camera button, reply button and Enter key to
 * this object, sizes the views through the activity's scaling helpers and fixes the upload file
 * name from the live game. getView fills the heading and rebuilds the message list from the live
 * game's chatMessages: image messages are loaded through an ImageLoader and text messages become
 * linkified TextViews. Typed text goes out as a JSON CHAT command over LiveSocketClient, while
 * pictures from the camera or gallery come back through onActivityResult, which the host activity
 * must forward, then are shrunk to a JPEG and posted as a multipart upload on a worker thread. The
 * JSON reply is added to the game's chat, and photoUri carries the camera target between
 * openCamera and its result.
 */
package com.garnera.playlive;

import android.app.Activity;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

/**
 * Acts as both the click listener for the camera and reply buttons and the key listener for the
 * message field, so onClick and onKey dispatch by view id and key code.
 */
public class ChatDialogView
        implements android.view.View.OnClickListener,
        android.view.View.OnKeyListener {

    /**
     * Holds the media entry that openCamera creates for the camera app to write into; it must
     * still hold that entry when result 10023 arrives, because getPathFromUri reads it then.
     */
    private android.net.Uri photoUri;
    private android.widget.LinearLayout chatContainer                = null;
    private android.widget.LinearLayout replyLayout                  = null;
    private android.widget.ScrollView chatScroll                  = null;
    private android.widget.TextView heading                       = null;
    private android.widget.TextView statusText                    = null;
    private android.widget.TextView replyButton                   = null;
    private android.widget.EditText messageInput                   = null;
    private android.widget.RelativeLayout chatMain                     = null;
    private android.widget.RelativeLayout headingLayout                = null;
    private android.widget.RelativeLayout bodyLayout                   = null;
    android.widget.ImageView cameraButton = null;
    android.view.View rootView             = null;
    private ChatCloseListener closeListener = null;
    /**
     * Lets only the first global layout pass scroll to the bottom; after it is cleared, later
     * layout passes (keyboard, new rows) no longer force a scroll.
     */
    private boolean scrollPending = true;
    /**
     * Created by addMessageView on the first image message and reused for all later ones.
     */
    app.model.ImageLoader imageLoader = null;
    /**
     * Enter-key latch used by onKey so that one physical press sends at most once.
     */
    private boolean                    enterArmed     = true;
    /**
     * Fixed in the constructor and sent as the multipart filename of every upload from this view.
     */
    private String         imageFileName = null;
    private com.garnera.dranenix.MainActivity activity;

    /**
     * Every view id looked up here must exist in chat_dialog, and the live game must already be
     * set, because the constructor reads its ids directly.
     */
    ChatDialogView(com.garnera.dranenix.MainActivity context,ChatCloseListener closeListener) {
        this.activity = context;

        rootView = android.view.View.inflate(context, com.garnera.dranenix.R.layout.chat_dialog, null);
        chatMain = (android.widget.RelativeLayout) rootView.findViewById(com.garnera.dranenix.R.id.rlChatMain);
        headingLayout = (android.widget.RelativeLayout) rootView.findViewById(com.garnera.dranenix.R.id.rlchatheading);
        heading = (android.widget.TextView) rootView.findViewById(com.garnera.dranenix.R.id.tvChatHeading);
        bodyLayout = (android.widget.RelativeLayout) rootView.findViewById(com.garnera.dranenix.R.id.rlBodyTag);
        chatScroll = (android.widget.ScrollView) rootView.findViewById(com.garnera.dranenix.R.id.chatcontainerscroll);
        // The listener fires on every layout pass of chatMain but acts only while scrollPending is
        // still true.
        chatMain.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (scrollPending) {
                    scrollPending = false;
                    chatScroll.fullScroll(android.view.View.FOCUS_DOWN);
                }
            }
        });
        chatContainer = (android.widget.LinearLayout) rootView.findViewById(com.garnera.dranenix.R.id.chatcontainer);
        replyLayout = (android.widget.LinearLayout) rootView.findViewById(com.garnera.dranenix.R.id.llReplyMain);
        messageInput = (android.widget.EditText) rootView.findViewById(com.garnera.dranenix.R.id.edTxt);
        messageInput.setOnKeyListener(this);
        replyButton = (android.widget.TextView) rootView.findViewById(com.garnera.dranenix.R.id.tvReply);
        replyButton.setOnClickListener(this);
        cameraButton = (android.widget.ImageView) rootView.findViewById(R.id.ivCamera);
        cameraButton.setOnClickListener(this);
        // Runs after all the findViewById calls because it sets sizes on those fields.
        applyLayoutSizes();
        GameState game = activity.appStorage.getLiveGame();
        // The file name sent with every image upload is built once:
        // gameId_myPlayerId_MESSAGEIMG<userName>_<dictionaryName>.jpg. getLiveGame must be
        // non-null when the view is constructed.
        imageFileName = game.gameId + "_" + game.myPlayerId +
                "_MESSAGEIMG" + app.codec2.GameSettings.guid + "_" + app.codec2.GameSettings.uuid + ".jpg";
    }

    /**
     * Uses request code 56, so onRequestPermissionsResult rebuilds the message list once storage
     * access is granted.
     */
    private void requestStoragePermission(){
        requestPermission(56);
    }

    /**
     * Compression and upload both do file and network I/O, so they run on a new thread. The
     * loading dialog is dismissed after a normal finish and after an exception. When imageFileName
     * is null nothing is uploaded, but the dialog is still closed.
     */
    private void uploadImage(final java.io.File path) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    activity.showLoadingDialog();
                    if(imageFileName != null){
                        uploadImageFile(compressImage(path));
                    }
                    activity.dismissLoadingDialogOnUi();
                }catch (Exception e){
                    activity.dismissLoadingDialogOnUi();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Without the storage and camera permissions it asks for both (58), and the permission result
     * opens the camera once they are granted. The picture goes to a new media entry, kept in
     * photoUri for the 10023 result.
     */
    private void openCamera(){
        // A missing grant for either permission triggers a request for both, with code 58; case 58
        // of onRequestPermissionsResult checks again and calls back into this method.
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 58);
            return;
        }
        // Inserting empty ContentValues creates a new image row, and its Uri is handed to the
        // camera app as EXTRA_OUTPUT.
        photoUri = activity.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new android.content.ContentValues());
        android.content.Intent intent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(intent, 10023);
    }

    /**
     * All sizes come from activity.scaleWidth, scaleHeight and scaleWidthFloat. An exception stops
     * at the failing step, leaving the later sizes at their layout defaults, and is only logged.
     */
    private void applyLayoutSizes(){
        try {
            chatMain.setPadding(activity.scaleWidth(5),activity.scaleWidth(120),activity.scaleWidth(5),0);
            headingLayout.getLayoutParams().height = activity.scaleHeight(35);
            heading.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,activity.scaleWidthFloat(16));
            heading.setTypeface(activity.appStorage.getFonts().primaryTypeface);
            bodyLayout.setPadding(activity.scaleWidth(10),activity.scaleWidth(10),activity.scaleWidth(10),activity.scaleWidth(10));
            replyLayout.setPadding(activity.scaleWidth(5),activity.scaleWidth(5),activity.scaleWidth(5),activity.scaleWidth(5));
            cameraButton.getLayoutParams().width = activity.scaleWidth(32);
            cameraButton.getLayoutParams().height = activity.scaleWidth(25);
            (messageInput.getLayoutParams()).height = activity.scaleWidth(32);
            messageInput.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,activity.scaleWidthFloat(12));
            messageInput.setPadding(activity.scaleWidth(5),0,0,0);
            messageInput.setTypeface(activity.appStorage.getFonts().secondaryTypeface);
            replyButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,activity.scaleWidthFloat(14));
            replyButton.setTypeface(activity.appStorage.getFonts().primaryTypeface);
            android.widget.RelativeLayout.LayoutParams replyButtonParams = (android.widget.RelativeLayout.LayoutParams) replyButton
                    .getLayoutParams();
            replyButtonParams.width = activity.scaleWidth(60);
            replyButtonParams.height = activity.scaleWidth(32);
        }catch (Exception e){
            MainActivity.logError(e);
        }
    }

    /**
     * Does a case-insensitive linear search of GameState.recentTokens and returns the first match,
     * or -1 when the name is absent. The index becomes the "pos" extra for ZoomImageActivity.
     */
    private int indexOfImageName(String imageName){
        for (int index = 0;index < GameState.recentTokens.size();index++){
            if(GameState.recentTokens.get(index).equalsIgnoreCase(imageName)){
                return index;
            }
        }
        return -1;
    }

    /**
     * Decodes the file twice: first for bounds only, then with a power-of-two sample size. It then
     * caps the long side at 640 px and writes a JPEG at quality 90.
     */
    private java.io.File compressImage(java.io.File f) {
        try {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            java.io.FileInputStream stream1 = new java.io.FileInputStream(f);
            android.graphics.BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();
            // Halves the size while both halves stay at or above 512. Example: 4000x3000 goes to
            // 2000x1500 (scale 2), then to 1000x750 (scale 4), and stops because 500 is below 512.
            final int REQUIRED_SIZE = 512;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
            o2.inSampleSize = scale;
            java.io.FileInputStream stream2 = new java.io.FileInputStream(f);
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();

            // The test uses the computed size, but the new dimensions use the decoded bitmap's
            // real size. Continuing the example, 1000x750 is wider than tall, so the result is 640
            // by 640/1000*750 = 480.
            if (width_tmp > 640 || height_tmp > 640) {
                if (width_tmp > height_tmp) {
                    android.graphics.Bitmap b2 = android.graphics.Bitmap.createScaledBitmap(b, 640, (int) (640.0F / b.getWidth() * b.getHeight()), true);
                    b = b2;
                } else {
                    android.graphics.Bitmap b2 = android.graphics.Bitmap.createScaledBitmap(b, (int) (640.0F / b.getHeight() * b.getWidth()), 640, true);
                    b = b2;
                }
            }
            // The JPEG goes to the app's external files directory under a System.nanoTime() name,
            // so repeated uploads do not overwrite each other; uploadImageFile deletes it after
            // sending.
            java.io.File dir = activity.getExternalFilesDir(null);
            java.io.File out = new java.io.File(dir, System.nanoTime() + ".jpg");
            java.io.FileOutputStream outStream = new java.io.FileOutputStream(out);
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.flush();
            outStream.close();
            return out;
        } catch (Exception e) {
            activity.dismissLoadingDialogOnUi();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * runOnUiThread lets callers use it from any thread. The inner post delays the scroll until
     * views just added have been laid out, so it reaches the real bottom.
     */
    private void scrollToBottom() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chatScroll != null) {
                    chatScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            chatScroll.fullScroll(android.view.View.FOCUS_DOWN); // Scroll to bottom
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the same identity fields as the image upload, with the text Base64-encoded under
     * "msg". Nothing is added to the local list here, since the list shown is rebuilt from
     * game.chatMessages. A failure is only logged, and the field was already cleared by
     * sendTypedMessage.
     */
    private void sendMessage(final String messageText){
        try{
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("action", LiveSocketClient.LiveCommand.CHAT.getCommand());
            json.put("channel", "wdsr");
            json.put("uuid", app.codec2.GameSettings.uuid);
            json.put("guid", app.codec2.GameSettings.guid);
            json.put("gid", activity.appStorage.getLiveGame().gameId);
            json.put("pid", activity.appStorage.getLiveGame().myPlayerId);
            json.put("msg", app.codec2.Base64Codec.encodeString(messageText));
            LiveSocketClient.getInstance(activity).send(json);
        }catch(Exception e){
            MainActivity.logError(e);
        }
    }

    /**
     * The order of the addElement calls must match the switch: 0 opens the camera and 1 the
     * gallery. Item 2, cancel, matches no case, so picking it only closes the dialog.
     */
    public void showImagePicker(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        java.util.Vector list = new java.util.Vector();
        list.addElement(activity.getString(com.garnera.dranenix.R.string.open_camera));
        list.addElement(activity.getString(com.garnera.dranenix.R.string.open_gallery));
        list.addElement(activity.getString(com.garnera.dranenix.R.string.CANCEL));
        CharSequence[] cs = new CharSequence[list.size()];
        builder.setItems((CharSequence[]) list.toArray(cs), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openGallery();
                        break;
                }
            }
        });
        android.app.Dialog alertDialog = builder.create();
        alertDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            public void onDismiss(android.content.DialogInterface dialog) {

            }
        });
        alertDialog.show();
    }

    /**
     * "Yes" asks the billing manager to purchase the chat service, and either button just cancels
     * the dialog. Any exception while building or showing it is swallowed without logging.
     */
    public void showPurchaseDialog() {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(com.garnera.dranenix.R.string.image_viewer_purchase))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(com.garnera.dranenix.R.string.yes), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            activity.appStorage.getBillingManager().purchaseChatService();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(activity.getString(com.garnera.dranenix.R.string.CANCEL), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }catch (Exception e){

        }
    }

    /**
     * Blocks on network I/O, so it is meant to run on uploadImage's worker thread. The identity
     * JSON is appended as the "params" query value, and the body is a single multipart part named
     * "userfile".
     */
    public void uploadImageFile(java.io.File path) {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("action", LiveSocketClient.LiveCommand.CHAT.getCommand());
            json.put("channel", "wdsr");
            json.put("uuid", app.codec2.GameSettings.uuid);
            json.put("guid", app.codec2.GameSettings.guid);
            json.put("gid", activity.appStorage.getLiveGame().gameId);
            json.put("pid", activity.appStorage.getLiveGame().myPlayerId);
            final String pathToOurFile = path.getAbsolutePath();

            final String urlServer = app.codec2.GameSettings.serverUrl("https://live.wordapp.example/api/uploadchatimage?params=") + json;

            java.io.FileInputStream fileInputStream = new java.io.FileInputStream(new java.io.File(pathToOurFile));

            // Multipart framing: each part opens with "--" plus the boundary and CRLF, and the
            // body ends with "--" plus the boundary plus "--".
            final String lineEnd = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "*****";

            final int maxBufferSize = 1024 * 1024;
            final java.net.URL url = new java.net.URL(urlServer);
            final java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            final java.io.DataOutputStream outputStream = new java.io.DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"" + imageFileName + "\"" + lineEnd + "Content-Type: image/jpeg" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // Reads the file in chunks of at most 1 MiB, sized by what available() reports, until
            // a read returns 0 or less.
            int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            // The body is written before connect, and the response is unwrapped with
            // GZIPInputStream when Content-Encoding says gzip.
            connection.connect();
            java.io.InputStream is;
            if (connection.getHeaderField("Content-Encoding") != null && connection.getHeaderField("Content-Encoding").equalsIgnoreCase("gzip")) {
                is = new java.util.zip.GZIPInputStream(connection.getInputStream());
            } else {
                is = connection.getInputStream();
            }
            if (is != null) {
                String response = app.net.HttpClient.readStream(is);
                is.close();
                // A non-empty reply is parsed as JSON, passed to handleUploadResponse and logged
                // as an analytics event. An empty reply or a missing stream closes the dialog,
                // plays the error sound and shows the network error.
                if (response != null && response.length() > 0) {
                    org.json.JSONObject resp = new org.json.JSONObject(response);
                    handleUploadResponse(resp);
                    activity.logFirebaseEvent(app.codec2.AnalyticsSection.CHAT_SECTION.name(),
                            app.codec2.AnalyticsEvent.CHAT_IMAGE_UPLOAD.name());
                }else {
                    activity.dismissLoadingDialogOnUi();
                    activity.session.playSound(app.codec2.GameSettings.soundError);
                    activity.showErrorDialog(com.garnera.dranenix.R.string.d_oops,activity.getResources().getString(com.garnera.dranenix.R.string.network_err_msg));
                }
            }else {
                activity.dismissLoadingDialogOnUi();
                activity.session.playSound(app.codec2.GameSettings.soundError);
                activity.showErrorDialog(com.garnera.dranenix.R.string.d_oops,activity.getResources().getString(com.garnera.dranenix.R.string.network_err_msg));
            }
            // Closes the connection and streams, then deletes the compressed temporary JPEG.
            connection.disconnect();
            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
            path.delete();
        } catch (final Exception e) {
            activity.dismissLoadingDialogOnUi();
            e.printStackTrace();
        }
    }

    /**
     * When the system says a rationale should be shown, an explanation dialog comes first and the
     * request is made only from its button; otherwise the request is made directly. Either way the
     * result arrives in onRequestPermissionsResult with keyRequestCode.
     */
    public void requestPermission(int keyRequestCode) {
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setTitle("Permission required");
            builder.setMessage("External storage read/write permissions are needed to use this feature properly.");
            builder.setNeutralButton("Ok continue", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    androidx.core.app.ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            keyRequestCode);
                }
            });
            builder.show();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    keyRequestCode);
        }
    }

    /**
     * Clears and rebuilds every row on the UI thread, so it can be called from any thread. It does
     * nothing beyond clearing when there is no live game or no message list.
     */
    public void refreshMessages(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    chatContainer.removeAllViews();
                    GameState game = activity.appStorage.getLiveGame();
                    if (game != null && game.chatMessages != null) {
                        for (int i = 0; i < game.chatMessages.size(); i++) {
                            app.callback.ChatMessage message = game.chatMessages.elementAt(i);
                            if (message != null) {
                                addMessageView(message);
                            }
                        }
                        // Marks the chat as read only after the rows are rebuilt, by zeroing
                        // unreadCount and clearing hasUnreadChat.
                        scrollToBottom();
                        game.unreadCount = 0;
                        game.hasUnreadChat = false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Messages whose pid equals myPlayerId, ignoring case, sit on the right and all others on the
     * left. A highlighted message is an image, whose text is both the image source for ImageLoader
     * and the key searched in recentTokens.
     */
    public void addMessageView(app.callback.ChatMessage message) {
        if (message != null) {
            try {
                GameState game =
                        activity.appStorage.getLiveGame();
                if(game != null) {
                    android.widget.LinearLayout.LayoutParams params = new
                            android.widget.LinearLayout.LayoutParams
                            (android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (message.getPid().equalsIgnoreCase(game.myPlayerId)) {
                        params.gravity = android.view.Gravity.RIGHT;
                    } else {
                        params.gravity = android.view.Gravity.LEFT;
                    }
                    android.widget.TextView tvMessage = new android.widget.TextView(activity);
                    android.widget.ImageView image = new android.widget.ImageView(activity);
                    if (message.highlighted) {
                        // Storage permission is requested for each image row drawn while it is
                        // missing; a grant under code 56 then triggers a refresh, which draws
                        // these rows again.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(activity,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            requestStoragePermission();
                        }
                        params.setMargins(0, activity.scaleWidth(2), 0, 0);
                        image.setLayoutParams(params);
                        if (imageLoader == null) {
                            imageLoader = new app.model.ImageLoader(activity);
                        }
                        imageLoader.displayImage(message.getMessage(), image, 100, true);
                        // The message is stored in the view's tag so the shared click listener can
                        // read it back from whichever image was tapped.
                        image.setTag(message);
                        image.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(android.view.View v) {
                                // With the dictionary loaded, a tap opens ZoomImageActivity at the
                                // image's index in recentTokens, and an unknown image does
                                // nothing. Otherwise, if a billing manager exists and
                                // autoZoomEnabled is set, the chat is closed through closeListener
                                // (when non-null) and the purchase dialog is shown.
                                if (app.codec2.GameSettings.dictionaryLoaded) {
                                    if (v.getTag() != null) {
                                        app.callback.ChatMessage message = (app.callback.ChatMessage) v.getTag();
                                        int position = indexOfImageName(message.getMessage());
                                        if (position > -1) {
                                            android.content.Intent zoomIntent = new android.content.Intent(activity, com.garnera.dranenix.ZoomImageActivity.class);
                                            zoomIntent.putExtra("pos", position);
                                            zoomIntent.putExtra("islive", true);
                                            activity.startActivity(zoomIntent);
                                        }
                                    }
                                } else {
                                    if (activity.appStorage.getBillingManager() == null
                                            || !app.codec2.GameSettings.autoZoomEnabled)
                                        return;
                                    if (closeListener != null) {
                                        closeListener.onClose();
                                    }
                                    showPurchaseDialog();
                                }
                            }
                        });
                        if(chatContainer != null) chatContainer.addView(image);
                    } else {
                        // Linkify.ALL makes web addresses, email addresses and phone numbers in
                        // text messages tappable.
                        tvMessage.setAutoLinkMask(android.text.util.Linkify.ALL);
                        tvMessage.setLayoutParams(params);
                        if (message.getMessage() != null) {
                            tvMessage.setText(message.getMessage());
                        }
                        if(chatContainer != null) chatContainer.addView(tvMessage);
                    }
                }
            } catch (Exception e) {
                MainActivity.logError(e);
            }
        }
    }

    /**
     * Runs the CursorLoader query synchronously through loadInBackground and returns the DATA
     * column of the first row as a File. It returns null when there is no row or when
     * getColumnIndexOrThrow finds a column missing, and the cursor is closed in every case.
     */
    public java.io.File getPathFromUri(android.net.Uri uri, Activity context) {
        android.database.Cursor cursor = null;
        try {
            String[] proj = {
                    android.provider.MediaStore.Images.Media.DATA,
                    android.provider.MediaStore.Images.Media._ID,
                    android.provider.MediaStore.Images.ImageColumns.ORIENTATION
            };
            androidx.loader.content.CursorLoader cursorLoader = new
                    androidx.loader.content.CursorLoader(
                    context, uri, proj, null, null, null
            );
            cursor = cursorLoader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(
                    android.provider.MediaStore.Images.Media.DATA
            );
            int orientation_index = cursor.getColumnIndexOrThrow(
                    android.provider.MediaStore.Images.ImageColumns.ORIENTATION
            );
            if (cursor.moveToFirst()) {
                String orientation = cursor.getString(orientation_index);
                return new java.io.File(cursor.getString(column_index));
            }
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The keyboard is hidden and the field cleared before sending, and a message that is blank
     * after trimming is not sent. The send-button analytics event is logged in both cases.
     */
    public void sendTypedMessage(){
        activity.hideKeyboard(messageInput);
        String messageText = messageInput.getText().toString().trim();
        messageInput.setText("");
        if (messageText.length() > 0) {
            sendMessage(messageText);
        }
        activity.logFirebaseEvent(app.codec2.ScreenIds.CHAT_SCREEN.name(),
                app.codec2.AnalyticsEvent.CHAT_SEND_BUTTON.name());
    }

    @Override
    public void onClick(android.view.View v) {
        // The touch sound plays for every click, including ids that match no case.
        activity.session.playSound(app.codec2.GameSettings.soundButtonTouch);

        switch (v.getId()) {
            // The camera/gallery picker appears only on devices with a camera; otherwise, or if
            // anything throws, the gallery opens directly.
            case com.garnera.dranenix.R.id.ivCamera:
                try {
                    if(canUseCamera()){
                        showImagePicker();
                    }else{
                        openGallery();
                    }
                }catch(Exception e){
                    openGallery();
                    MainActivity.logError(e);
                }
                break;
            case com.garnera.dranenix.R.id.tvReply:
                sendTypedMessage();
                break;
        }
    }

    @Override
    public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
        // onKey does not check the key action, so one Enter press delivers a down and then an up
        // event. The down event sends and disarms the latch, and the up event only re-arms it, so
        // one press sends once. Returning false lets the EditText handle the key as well.
        if (enterArmed && keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
            sendTypedMessage();
            enterArmed = false;
        } else {
            enterArmed = true;
        }
        return false;
    }

    /**
     * The Thread object is used only as a Runnable, so its run() executes on the UI thread. On
     * "check" equal to "success", the "data" object is added to the game's chat with the flag true
     * and the listener's onStop is called. Any other reply changes nothing here.
     */
    public void handleUploadResponse(final org.json.JSONObject response){
        activity.runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    if(response != null && response.optString("check").equalsIgnoreCase("success")) {
                        GameState game =
                                activity.appStorage.getLiveGame();
                        if(game != null)game.addChatMessage(response.optJSONObject("data"),true);
                        app.callback.LiveListener listener =
                                activity.appStorage.getAnalyticsTracker();
                        if(listener != null) listener.onStop();
                    }
                } catch (Exception e) {
                    activity.dismissLoadingDialogOnUi();
                }
            }
        });
    }

    /**
     * Callback that addMessageView invokes before showing the purchase dialog, so the owner can
     * close the chat first.
     */
    interface ChatCloseListener { void onClose(); }

    /**
     * Sets the "chat_with" heading from the opponent's name in players, looked up by opponentPid,
     * then rebuilds the messages. Any exception is only logged, and the root view is still tagged
     * and returned.
     */
    public android.view.View getView(){
        try {
            if (activity.appStorage != null
                    && activity.appStorage.getLiveGame() != null) {
                String opponentName = activity.appStorage
                        .getLiveGame()
                        .players
                        .get(activity.appStorage.getLiveGame().opponentPid)
                        .getName();
                if (opponentName != null) {
                    // Names over 12 characters are cut to their first 9 plus "...", so the shown
                    // name is at most 12 characters. Example: "Maximilianus1" (13) becomes
                    // "Maximilia...".
                    if(opponentName.length() > 12) opponentName = opponentName.substring(0,9) + "...";
                    heading.setText(activity.getString(com.garnera.dranenix.R.string.chat_with, opponentName));
                }
            }
            refreshMessages();
        }catch (Exception e){
            MainActivity.logError(e);
        }
        // The DialogType CHAT tag lets callers tell this dialog's view apart from others.
        rootView.setTag(app.codec2.GameSettings.DialogType.CHAT.name());
       return rootView;
    }

    /**
     * Reports only whether the device has the camera feature, not whether the camera permission is
     * granted.
     */
    public boolean canUseCamera(){
        return activity.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA);
    }
    /**
     * Picks from external media images; the choice returns as request 10024.
     */
    public void openGallery(){
        activity.startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 10024);
    }

    /**
     * Must be forwarded by the host activity. Result 10023 resolves the photoUri saved by
     * openCamera, and 10024 resolves the Uri in the returned intent. Results other than RESULT_OK
     * are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data){
        switch (requestCode) {
            case 10023:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    uploadImage(getPathFromUri(photoUri, activity));
                }
                break;
            case 10024:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    uploadImage(getPathFromUri(data.getData(),activity));
                }
                break;
        }
    }

    /**
     * Must also be forwarded by the host activity. Code 55 opens the gallery when the first result
     * is granted. Code 58 checks both permissions again instead of reading the results array and
     * retries openCamera only when both are granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results){
        switch (requestCode) {
            case 55:
                if (results.length > 0
                        && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
                break;
            // Request code 56 comes from requestStoragePermission. The message list is rebuilt
            // only when the first result was granted; an empty result array counts as denied.
            case 56 : if (results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) refreshMessages(); break;
            case 58:
                if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                        androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
            default:
                break;
        }
    }

}
