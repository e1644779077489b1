/*
 * Runs the in-game chat screen. It lists the current game's stored messages from the shared
 * GameState, sends typed text to the game service, and uploads photos taken with the camera or
 * picked from the gallery. Network work and walks over the message list run on new threads, and
 * every view change is posted back through runOnUiThread, so rows appear in the order they were
 * queued. pendingMessage carries the typed text from submitMessage through sendMessage to
 * handleSendResponse, while uploadFileName, built in init, names each image part that uploadImage
 * sends. A granted storage permission or a completed chat purchase reloads the whole list with
 * unblurring, and leaving goes through goBack.
 */
package com.garnera.dranenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import ads.InterstitialManager;
import app.billing.BillingManager;
import app.codec2.AnalyticsEvent;
import app.codec2.AnalyticsSection;
import app.codec2.Base64Codec;
import app.codec2.GameSettings;
import app.codec2.ScreenIds;
import androidx.loader.content.CursorLoader;
import app.model.ChatMessage;
import app.model.Game;
import app.model.GameListManager;
import app.model.GameState;
import app.model.ImageLoader;
import app.model.Player;
import app.net.HttpClient;

/**
 * The appStorage, session, accountManager, gestureDetector and contentLayout fields are not
 * declared here, and neither are the scale and dialog helpers used below; they come from
 * MainActivity. The key listener lets the Enter key on the message box send a message.
 */
public class ChatActivity extends MainActivity implements View.OnKeyListener {
    /**
     * Request codes 55, 56 and 58 are routed by onRequestPermissionsResult, and 10023 and 10024 by
     * onActivityResult; each code decides what happens after the user answers.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 56;
    private static final int REQUEST_PICK_IMAGE_FROM_CAMERA = 10023;
    private static final int REQUEST_PICK_IMAGE_FROM_GALLERY = 10024;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 58;
    /**
     * Keys of the JSON objects posted to the game service. kFIELD_MESSAGE is also the key read
     * from a failed send response.
     */
    private static final String kFIELD_ACTION = "action";
    private static final String kFIELD_CHANNEL = "channel";
    private static final String kFIELD_GUID = "guid";
    private static final String kFIELD_GUID_FB = "fb";
    private static final String kFIELD_GUID_GOOGLE = "google";
    /**
     * kFIELD_GUID_FB, kFIELD_GUID_GOOGLE and kFIELD_GUID_NONE become the last segment of
     * uploadFileName, chosen by how the user is signed in.
     */
    private static final String kFIELD_GUID_NONE = "temp";
    private static final String kFIELD_MESSAGE = "msg";
    private static final String kFIELD_PID = "pid";
    private static final String kFIELD_PLATFORM = "platform";
    private static final String kFIELD_PLATFORM_GLOBAL = "glbl";
    private static final String kFIELD_UUID = "uuid";
    private static final String kFIELD_VERSION = "version";
    /**
     * Base URL for chat sends; sendMessage passes it through GameSettings.serverUrl before
     * posting.
     */
    private static final String kSERVICE_GAME = "https://api.chatgame.example/api/game?";
    private static final String kSERVICE_GAME_CHAT_CMD = "gamechat";
    private static final String kSERVICE_GAME_CHAT_IMAGE_SUFFIX = "_MESSAGEIMG_";
    private static final String kSERVICE_GAME_CHAT_PARAM = "msg";
    /**
     * A response whose check field equals FAILURE, ignoring case, counts as a failure; otherwise
     * its data object supplies the stored message's time and sender.
     */
    private static final String kSERVICE_GAME_CHAT_RESPONSE_KEY = "check";
    private static final String kSERVICE_GAME_CHAT_RESULT_KEY = "data";
    /**
     * Compared, ignoring case, with a failure's text to tell an invalid user apart from other
     * failures.
     */
    private static final String kSERVICE_GAME_CHAT_VALIDATION_FAILURE = "Invalid user";
    private static final String kSERVICE_GAME_MOVE_CHANNEL = "wdsr";
    private static final String kSERVICE_GAME_MOVE_USER = "uid";
    private static final String kSERVICE_RESULT_FAILURE = "FAILURE";
    private static final int REQUEST_CAMERA_PERMISSION = 55;
    InterstitialManager navigator;
    private Uri cameraImageUri;
    /**
     * Text handed from submitMessage to the send thread and then to handleSendResponse, which uses
     * it as the new row's body. It is cleared on success and on failures other than an invalid
     * user.
     */
    private String pendingMessage = null;
    private LinearLayout chatContainer = null;
    private ScrollView chatScroll = null;
    private View messageView = null;
    private TextView chatMessageText = null;
    private TextView headingText = null;
    private TextView chatUserName = null;
    private TextView chatDateTime = null;
    private TextView submitButton = null;
    private ImageView chatUserImage = null;
    private ImageView backImage = null;
    /**
     * gameInfo, gameListManager and the row view fields below are reassigned on each run of
     * addMessageView or a response handler, so they hold only the latest values.
     */
    private Game gameInfo = null;
    private GameListManager gameListManager = null;
    private EditText messageInput = null;
    /**
     * Stays true until onRestart clears it. On a fresh start init rebuilds the views and the list;
     * after a restart init only registers game callbacks.
     */
    private boolean refreshOnResume = true;
    private RelativeLayout headingLayout = null;
    private RelativeLayout bodyLayout = null;
    private RelativeLayout editSectionLayout = null;
    private ImageLoader imageLoader = null;
    /**
     * Stays null until init finds a last game. While it is null, picked images are never uploaded.
     */
    private String uploadFileName = null;
    private Builder purchaseDialogBuilder = null;
    private RelativeLayout.LayoutParams userImageParams = null;
    /**
     * Lets one Enter press send only once. onKey clears it on the first Enter event and sets it
     * again on the next key event.
     */
    private boolean enterPending = true;
    private Builder pickerBuilder = null;
    private AlertDialog pickerDialog = null;
    /**
     * Holds the picker labels in index order, so item 0 opens the camera and item 1 the gallery.
     * The dialog's dismiss listener empties it and drops it.
     */
    private Vector<String> pickerOptions = null;

    /**
     * Sizes and styles the header, the message area and the edit bar with the scale helpers, and
     * wires the back and camera clicks. The Thread object is used only as a Runnable, so its run
     * executes on the UI thread and no thread is started. Any failure, for example a missing last
     * game, sends the user back and logs the error.
     */
    private void setupViews() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    headingLayout.getLayoutParams().height = scaleHeight(44);

                    LinearLayout back = (LinearLayout) findViewById(R.id.backborder);
                    back.setPadding(scaleWidth(16), 0, 0, 0);

                    back.getLayoutParams().height = scaleWidth(44);
                    back.getLayoutParams().width = scaleWidth(44);
                    back.setOnClickListener(ChatActivity.this);

                    backImage.getLayoutParams().width = scaleWidth(12);
                    backImage.getLayoutParams().height = scaleWidth(20);

                    headingText.setTextSize(0, scaleWidthFloat(16));
                    headingText.setTypeface(ChatActivity.this.appStorage.getFonts().headingTypeface);

                    // The heading uses lastGame.getNextPlayer, so it names the other player in the
                    // game.
                    String userName = ChatActivity.this.appStorage.getAccount().lastGame.getNextPlayer().getName();

                    if (userName != null) {
                        // A name longer than 12 characters becomes its first 9 plus an ellipsis,
                        // which keeps the heading at 12 characters. For example, the 14-letter
                        // ABCDEFGHIJKLMN shows as ABCDEFGHI....
                        if (userName.length() > 12) {
                            userName = userName.substring(0, 9) + "...";
                        }
                        headingText.setText(ChatActivity.this.getString(R.string.chat_with, new Object[]{userName}));
                    }

                    // The message area is MATCH_PARENT in both directions, placed BELOW the
                    // heading (rule 3) and ABOVE the edit bar (rule 2), so it fills the space
                    // between them.
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(-1, -1);
                    params2.addRule(3, R.id.rlchatheading);
                    params2.addRule(2, R.id.rl_chat_edit_section);

                    params2.setMargins(scaleWidth(5), 0, scaleWidth(5), 0);

                    ChatActivity.this.bodyLayout.setLayoutParams(params2);

                    ChatActivity.this.editSectionLayout.getLayoutParams().height = ChatActivity.this.scaleHeight(50);

                    LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(scaleWidth(32), scaleWidth(25));

                    ivParams.setMargins(ChatActivity.this.scaleWidth(16), 0, ChatActivity.this.scaleWidth(16), 0);
                    ivParams.gravity = Gravity.CENTER_VERTICAL;

                    ImageView iv = (ImageView) findViewById(R.id.ivCamera);
                    iv.setOnClickListener(ChatActivity.this);
                    iv.setLayoutParams(ivParams);

                    messageInput.getLayoutParams().height = scaleHeight(32);
                    messageInput.setTextSize(0, scaleWidthFloat(15));

                    messageInput.setPadding(scaleWidth(5), 0, 0, 0);
                    messageInput.setTypeface(ChatActivity.this.appStorage.getFonts().textTypeface);

                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-2, -2);

                    btnParams.setMargins(ChatActivity.this.scaleWidth(16), 0, 0, 0);

                    btnParams.gravity = Gravity.CENTER_VERTICAL;

                    submitButton.setTextSize(0, ChatActivity.this.scaleWidthFloat(14));
                    submitButton.setTypeface(ChatActivity.this.appStorage.getFonts().headingTypeface);

                    ChatActivity.this.submitButton.setLayoutParams(btnParams);

                    // Keeps the soft keyboard closed when the screen first opens.
                    ChatActivity.this.hideKeyboard(ChatActivity.this.messageInput);

                } catch (Exception ex) {
                    goBack();
                    MainActivity.logError(ex);
                }
            }
        });
    }

    /**
     * Key code 4 is BACK. It first closes the bottom dialog view if that view is VISIBLE (0), and
     * leaves the screen only when the view is already hidden.
     */
    @Override
    public void onGameKey(int paramInt, KeyEvent paramKeyEvent) {
        if (paramInt == 4) {
            if (contentLayout.getVisibility() == 0) {
                hideViewAnimated(contentLayout);
            } else {
                goBack();
            }
        }
    }

    private String getPendingMessage() {
        return this.pendingMessage;
    }

    private void setPendingMessage(String paramString) {
        this.pendingMessage = paramString;
    }

    /**
     * Drops the view references so callbacks that arrive after exit find null. addMessageView,
     * scrollToBottom and both response handlers check chatContainer, chatScroll or messageInput
     * before using them.
     */
    private void clearViews() {
        this.chatContainer = null;
        this.chatScroll = null;
        this.messageView = null;
        this.chatMessageText = null;
        this.headingText = null;
        this.chatUserName = null;
        this.chatDateTime = null;
        this.chatUserImage = null;
        this.submitButton = null;
        this.backImage = null;
        this.messageInput = null;
        this.headingLayout = null;
        this.bodyLayout = null;
        this.editSectionLayout = null;
    }

    @Override
    public void cleanupBeforeExit() {
        clearViews();
    }

    public void onBackAction() {
        goBack();
    }

    /**
     * The response handlers call this instead of clearing pendingMessage, so the typed text is
     * kept after an invalid user reply.
     */
    private void handleInvalidUser() {
        showErrorDialog(R.string.d_message, "Invalid user");
    }

    /**
     * The gesture detector sees each touch first, and a touch it consumes never reaches the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
        if ((gestureDetector != null) && (gestureDetector.onTouchEvent(paramMotionEvent))) {
            return true;
        }
        return super.dispatchTouchEvent(paramMotionEvent);
    }

    /**
     * Binds billing to this activity first. On a fresh start only, it then lays out the views,
     * registers the purchase callback, builds uploadFileName and loads the stored messages without
     * unblurring. registerGameCallbacks runs on every call, whether the start is fresh or a
     * restart.
     */
    @Override
    public void init() {
        // Billing is set up only when both GameSettings.vibrationEnabled and hasMinSdk hold. An
        // existing BillingManager is reused and pointed at this activity rather than replaced.
        if ((GameSettings.vibrationEnabled) && (hasMinSdk())) {
            if (appStorage.getBillingManager() == null) {
                appStorage.setBillingManager(new BillingManager(this));
            } else {
                appStorage.getBillingManager().setActivity(this);
            }
        }
        if (this.refreshOnResume) {
            setupViews();
            if ((GameSettings.vibrationEnabled) && (hasMinSdk())) {
                appStorage.getBillingManager().setPurchaseCallback(new BillingManager.PurchaseCallback() {
                    @Override
                    public void onFailure() {
                        session.playSound(GameSettings.soundButtonTouch);
                        showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                    }

                    @Override
                    public void onSuccess(ArrayList<String> paramAnonymousArrayList) {
                        if (paramAnonymousArrayList.contains(ChatActivity.this.appStorage.getBillingManager().chatServiceSku)) {
                            GameSettings.dictionaryLoaded = true;
                            Vector<String> chatLines = GameState.chatLines;
                            if (chatLines != null) {
                                chatLines.clear();
                            }
                            loadMessages(true);
                        }
                    }
                });
            }
            // Without an account or a last game, uploadFileName keeps its earlier value, which is
            // null on a fresh start, so image uploads are skipped.
            GameListManager gameList = appStorage.getAccount();
            if (gameList != null) {
                Game lastGame = gameList.lastGame;
                if (lastGame != null) {
                    String platform;
                    String fbId;
                    String tempId;
                    // Identity comes from the first match in this order. A logged-in session gives
                    // its user id and name with fb, a Google sign-in gives its id and name with
                    // google, and otherwise both are empty with temp.
                    if (this.accountManager.getSession().isLoggedIn()) {
                        tempId = this.accountManager.getSession().getUserId2();
                        fbId = this.accountManager.getSession().getUserName();
                        platform = kFIELD_GUID_FB;
                    } else if (this.accountManager.isGoogleSignedIn()) {
                        tempId = this.accountManager.getGoogleUserId();
                        fbId = this.accountManager.getGoogleUserName();
                        platform = kFIELD_GUID_GOOGLE;
                    } else {
                        tempId = "";
                        fbId = "";
                        platform = kFIELD_GUID_NONE;
                    }

                    // Name under which an uploaded chat image is sent to the server
                    StringBuilder sb = new StringBuilder();
                    // Segments are joined with underscores. A user signed in nowhere therefore
                    // gets three underscores straight after MESSAGEIMG, then guid, uuid and temp,
                    // ending in .jpg.
                    sb.append(lastGame.gameId).append("_")
                            .append(lastGame.getPidForUid(lastGame.getMyGuid()))
                            .append("_")
                            .append(lastGame.getMarkerForUid(lastGame.getMyGuid()))
                            .append(kSERVICE_GAME_CHAT_IMAGE_SUFFIX)
                            .append(tempId).append("_")
                            .append(fbId).append("_")
                            .append(GameSettings.guid)
                            .append("_")
                            .append(GameSettings.uuid)
                            .append("_")
                            .append(platform)
                            .append(".jpg");

                    uploadFileName = sb.toString();
                }
            }
            // Passing false skips the loading dialog and leaves blurred rows as they are.
            // onAccountLinked receives the name of the CHAT_SCREEN id.
            loadMessages(false);
            onAccountLinked(ScreenIds.CHAT_SCREEN.name());
        }
        registerGameCallbacks();
    }

    private boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Does a linear, case-insensitive search of GameState.chatLines and returns the first matching
     * index, or -1 when nothing matches. onClick passes that index to ZoomImageActivity as pos.
     */
    private int indexOfImage(String imageName) {
        int i = 0;
        while (i < GameState.chatLines.size()) {
            if (GameState.chatLines.get(i).equalsIgnoreCase(imageName)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Without the storage and camera permissions it asks for both, and the result handler opens
     * the camera once they are granted. The picture is written to a new media entry, whose URI
     * onActivityResult reads.
     */
    private void openCamera() {
        // Both permissions must be granted (0 means granted). If either is missing, both are
        // requested under code 58, and the result handler rechecks them and calls this method
        // again.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, WRITE_EXTERNAL_STORAGE_PERMISSION);
            return;
        }
        this.cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImageUri);
        startActivityForResult(intent, REQUEST_PICK_IMAGE_FROM_CAMERA);
    }

    /**
     * The gallery pick needs no permission check here; the chosen item's URI comes back as the
     * result intent's data.
     */
    private void openGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE_FROM_GALLERY);
    }

    /**
     * Posts twice, first onto the UI thread and then onto the scroll view's own queue, so
     * fullScroll runs after the row additions queued before it. Direction 130 is FOCUS_DOWN, which
     * scrolls to the end of the list.
     */
    private void scrollToBottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ChatActivity.this.chatScroll != null) {
                    ChatActivity.this.chatScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            ChatActivity.this.chatScroll.fullScroll(130);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only finds the views and wires the click and key listeners. Sizing, billing and message
     * loading are left to init.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        updateScreenSize();
        headingLayout = (RelativeLayout) findViewById(R.id.rlchatheading);
        backImage = (ImageView) findViewById(R.id.ivBack);
        backImage.setOnClickListener(this);
        headingText = (TextView) findViewById(R.id.tvChatHeading);
        bodyLayout = (RelativeLayout) findViewById(R.id.rlBodyTag);
        chatScroll = (ScrollView) findViewById(R.id.chatcontainerscroll);
        chatContainer = (LinearLayout) findViewById(R.id.chatcontainer);
        editSectionLayout = (RelativeLayout) findViewById(R.id.rl_chat_edit_section);
        messageInput = (EditText) findViewById(R.id.edTxt);
        messageInput.setOnKeyListener(this);
        submitButton = (TextView) findViewById(R.id.ChatSubmitBtn);
        submitButton.setOnClickListener(this);
        // The bottom dialog view; onGameKey hides it, and so does a click on the view itself.
        contentLayout = (RelativeLayout) findViewById(R.id.rlBottomDialogView);
        contentLayout.setOnClickListener(this);
        navigator = InterstitialManager.getInstance(this);
    }

    /**
     * Result code -1 is RESULT_OK; any other result, such as a cancelled pick, does nothing. A
     * camera image is found through the URI that openCamera stored, while a gallery pick returns
     * its URI inside the intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File imageFile;
        switch (requestCode) {
            case REQUEST_PICK_IMAGE_FROM_CAMERA:
                if (resultCode == -1) {
                    // If getFilePathFromUri returns null, compressImage fails and returns null.
                    // uploadImage then ends in its catch, which dismisses the loading dialog.
                    imageFile = getFilePathFromUri(this.cameraImageUri, this);
                    uploadImageInBackground(imageFile);
                    return;
                }
                return;
            case REQUEST_PICK_IMAGE_FROM_GALLERY:
                if (resultCode == -1) {
                    imageFile = getFilePathFromUri(data.getData(), this);
                    uploadImageInBackground(imageFile);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Uses code 56, and a granted result for that code reloads all rows with unblurring.
     */
    private void requestStoragePermission() {
        requestWritePermission(PERMISSION_REQUEST_STORAGE);
    }

    /**
     * Runs compression and upload off the UI thread behind the loading dialog. With no
     * uploadFileName set, the dialog simply opens and closes.
     */
    private void uploadImageInBackground(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showLoadingDialog();
                    if (uploadFileName != null) {
                        uploadImage(compressImage(file));
                    }
                    dismissLoadingDialogOnUi();
                } catch (Exception e) {
                    dismissLoadingDialogOnUi();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads only the image bounds first. It then halves width and height, doubling scale each
     * time, until either half would fall below 512, and decodes with that power-of-two sample
     * size. Any side still above 640 is scaled so the longer side becomes 640. For a 3000 by 2000
     * photo, one halving gives 1500 by 1000 at scale 2; the next halves would be 750 and 500, so
     * the loop stops there. The bitmap is then resized to 640 by about 426.
     */
    private File compressImage(File orgFile) {
        try {
            int scale = 1;
            Options options = new Options();
            options.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(orgFile);
            BitmapFactory.decodeStream(fis, null, options);

            fis.close();
            int reqSize = 512;
            int width = options.outWidth;
            int height = options.outHeight;
            while (true) {
                // The check runs before halving, so an 800 by 400 image stops at once with scale 1
                // and is then resized to 640 by 200.
                if (width / 2 < reqSize || height / 2 < reqSize) {
                    options = new Options();
                    options.inSampleSize = scale;
                    fis = new FileInputStream(orgFile);

                    Bitmap b = BitmapFactory.decodeStream(fis, null, options);

                    fis.close();
                    int maxImageSize = 640;
                    if (width > maxImageSize || height > maxImageSize) {
                        float ratio;
                        if (width > height) {
                            ratio = ((float) maxImageSize) / ((float) b.getWidth());
                            b = Bitmap.createScaledBitmap(b, maxImageSize, (int) (((float) b.getHeight()) * ratio), true);
                        } else {
                            ratio = ((float) maxImageSize) / ((float) b.getHeight());
                            b = Bitmap.createScaledBitmap(b, (int) (((float) b.getWidth()) * ratio), maxImageSize, true);
                        }
                    }
                    // Writes the result as a JPEG at quality 90 to a new file in the app's
                    // external files directory, named by System.nanoTime. uploadImage deletes this
                    // file after sending it.
                    File outFile = new File(getExternalFilesDir(null), System.nanoTime() + ".jpg");
                    FileOutputStream fout = new FileOutputStream(outFile);
                    b.compress(CompressFormat.JPEG, 90, fout);
                    fout.flush();
                    fout.close();
                    return outFile;
                }
                width /= 2;
                height /= 2;
                scale *= 2;
            }
        } catch (Exception e) {
            // Any failure dismisses the loading dialog and returns null. The caller then fails in
            // uploadImage and dismisses the dialog again there.
            dismissLoadingDialogOnUi();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a fresh three-item list each time it opens. Item 2, Cancel, falls through to default,
     * so choosing it only closes the dialog.
     */
    private void showImagePickerDialog() {
        this.pickerBuilder = new Builder(this);

        this.pickerOptions = new Vector<>();
        this.pickerOptions.addElement(getString(R.string.open_camera));
        this.pickerOptions.addElement(getString(R.string.open_gallery));
        this.pickerOptions.addElement(getString(R.string.CANCEL));

        CharSequence[] items = this.pickerOptions.toArray(new CharSequence[this.pickerOptions.size()]);

        this.pickerBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        openCamera();
                        return;
                    case 1:
                        openGallery();
                        return;
                    default:
                        return;
                }
            }
        });
        this.pickerDialog = this.pickerBuilder.create();
        this.pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (pickerOptions != null) {
                    pickerOptions.removeAllElements();
                    pickerOptions = null;
                }
            }
        });
        this.pickerDialog.show();
    }

    /**
     * Key code 66 is ENTER. onKey is called for both the down and the up event, so the down event
     * sends and clears enterPending, and the matching up event, arriving with the flag cleared,
     * sets it back. Returning false lets the EditText handle the key as well.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (this.enterPending && keyCode == 66) {
            submitMessage();
            this.enterPending = false;
        } else {
            this.enterPending = true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For codes 55 and 56 only the first grant result is checked, and an empty result array
        // does nothing.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    openGallery();
                    return;
                }
                return;
            // The message list is reloaded with unblurring only when the permission was granted.
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    loadMessages(true);
                }
                return;
            // Code 58 rechecks both permissions itself instead of reading grantResults, so the
            // camera opens only when both are held.
            case WRITE_EXTERNAL_STORAGE_PERMISSION:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0 && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
                    openCamera();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Marks a return from the stopped state, so the next init skips view setup and message reload
     * and keeps the rows already shown.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        this.refreshOnResume = false;
    }

    /**
     * Leaving is handed to InterstitialManager with the goPreviousScreen tag, which is the same
     * tag onSystemMessage answers by finishing the activity.
     */
    public void goBack() {
        if (this.navigator != null) {
            this.navigator = InterstitialManager.getInstance(this);
        }
        if (this.navigator != null) {
            this.navigator.showInterstitial("goPreviousScreen");
        }
    }

    @Override
    public void onClick(View v) {
        // Every click plays the touch sound first, including clicks that end up doing nothing.
        this.session.playSound(GameSettings.soundButtonTouch);
        switch (v.getId()) {
            case R.id.ChatSubmitBtn:
                submitMessage();
                return;
            // Both the back border and the arrow image lead here. The keyboard is hidden before
            // leaving, and the back press is logged as an analytics event.
            case R.id.backborder:
            case R.id.ivBack:
                hideKeyboard(this.messageInput);
                goBack();
                logFirebaseEvent(AnalyticsSection.CHAT_SECTION.name(), AnalyticsEvent.CHAT_BACK_BUTTON.name());
                return;
            // When the device has a camera, the user chooses between camera and gallery. Without
            // one, or if the check throws, the gallery opens straight away and the error is
            // logged.
            case R.id.ivCamera:
                try {
                    if (hasCamera()) {
                        showImagePickerDialog();
                        return;
                    } else {
                        openGallery();
                        return;
                    }
                } catch (Exception e) {
                    openGallery();
                    MainActivity.logError(e);
                    return;
                }
            // addMessageView tags image rows with their ChatMessage. When
            // GameSettings.dictionaryLoaded is set, the message text is looked up in chatLines,
            // and a match opens ZoomImageActivity at that index; no match does nothing. When the
            // flag is clear, the purchase offer appears only if a BillingManager exists and
            // GameSettings.autoZoomEnabled is set.
            case R.id.chatImage:
                if (GameSettings.dictionaryLoaded) {
                    if (v.getTag() != null) {
                        int zoomPos = indexOfImage(((ChatMessage) v.getTag()).getMessage());
                        if (zoomPos > -1) {
                            Intent i = new Intent(this, ZoomImageActivity.class);
                            i.putExtra("pos", zoomPos);
                            startActivity(i);
                            return;
                        }
                        return;
                    }
                    return;
                } else if (this.appStorage.getBillingManager() != null && GameSettings.autoZoomEnabled) {
                    showPurchaseDialog();
                    return;
                } else {
                    return;
                }
            case R.id.rlBottomDialogView:
                hideViewAnimated(contentLayout);
                return;
            default:
                return;
        }
    }

    /**
     * Only goPreviousScreen is handled. The activity removes its entry from accountManager under
     * its simple class name, finishes, and slides out to the right; any other message is ignored.
     */
    @Override
    public void onSystemMessage(String message) {
        switch (message) {
            case "goPreviousScreen":
                accountManager.removeActivityManager(getClass().getSimpleName());
                finish();
                overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
                break;
        }

    }

    /**
     * On a new thread behind the loading dialog, posts the pending text Base64-encoded together
     * with the uuid, guid, gid and this player's pid. An exception, such as a missing last game,
     * is logged, and the dialog is still dismissed because the dismiss call sits after the catch.
     */
    public void sendMessage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
                try {
                    GameListManager game = appStorage.getAccount();
                    if (game != null) {
                        JSONObject params = new JSONObject();
                        Game gameInfo = game.lastGame;

                        params.put(ChatActivity.kFIELD_UUID, GameSettings.uuid);
                        params.put(ChatActivity.kFIELD_GUID, GameSettings.guid);
                        params.put(ChatActivity.kFIELD_ACTION, ChatActivity.kSERVICE_GAME_CHAT_CMD);
                        params.put(ChatActivity.kFIELD_CHANNEL, ChatActivity.kSERVICE_GAME_MOVE_CHANNEL);
                        params.put(ChatActivity.kSERVICE_GAME_CHAT_PARAM, Base64Codec.encodeString(getPendingMessage()));
                        params.put(ChatActivity.kSERVICE_GAME_MOVE_USER, GameSettings.guid);
                        params.put("gid", gameInfo.gameId);
                        params.put("pid", gameInfo.getPidForUid(gameInfo.getMyGuid()));
                        // Up to three attempts; the last response is handled even when empty
                        byte retry = (byte) 0;
                        while (true) {
                            JSONObject resp = HttpClient.post(GameSettings.serverUrl(ChatActivity.kSERVICE_GAME), params);
                            retry = (byte) (retry + 1);
                            // Traced through: two null responses raise retry to 1 and then 2, and
                            // the loop repeats. The third response leaves retry at 3, so even a
                            // null goes to handleSendResponse, which shows the network error. A
                            // non-null response is handled as soon as it arrives.
                            if (retry < 3 && resp == null) {
                                continue;
                            }
                            handleSendResponse(resp);
                            break;
                        }
                    }
                } catch (Exception e) {
                    MainActivity.logError(e);
                }
                dismissLoadingDialogOnUi();
            }
        }).start();
    }

    /**
     * Trims the input and sends only if something is left, so whitespace-only input sends nothing,
     * though the send button event is logged either way. The text is stored as pendingMessage
     * before the send thread starts, because that thread reads it back.
     */
    private void submitMessage() {
        hideKeyboard(this.messageInput);
        String message = this.messageInput.getText().toString().trim();
        if (message != null && message.length() > 0) {
            setPendingMessage(message);
            sendMessage();
        }
        logFirebaseEvent(AnalyticsSection.CHAT_SECTION.name(), AnalyticsEvent.CHAT_SEND_BUTTON.name());
    }

    /**
     * Builds the offer on the UI thread. Yes calls purchaseChatService on the current
     * BillingManager, and both buttons cancel the dialog and drop the builder. Errors while
     * building are swallowed.
     */
    public void showPurchaseDialog() {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    purchaseDialogBuilder = new Builder(ChatActivity.this);
                    purchaseDialogBuilder.setMessage(getString(R.string.image_viewer_purchase)).setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            appStorage.getBillingManager().purchaseChatService();
                            dialog.cancel();
                            purchaseDialogBuilder = null;
                        }
                    }).setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            purchaseDialogBuilder = null;
                        }
                    });
                    purchaseDialogBuilder.create().show();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Runs on the UI thread. A null response shows the network error. A failure shows the invalid
     * user dialog when its msg says Invalid user, and otherwise clears pendingMessage and shows
     * the network error. On success the row is built locally from the pending text, with time and
     * sender taken from the data object; a success without data changes nothing. Exceptions are
     * swallowed.
     */
    public void handleSendResponse(final JSONObject response) {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    gameListManager = appStorage.getAccount();
                    GameState gs = appStorage.getGameState();
                    if (response == null) {
                        session.playSound(GameSettings.soundButtonTouch);
                        showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                    } else if (response.optString(ChatActivity.kSERVICE_GAME_CHAT_RESPONSE_KEY).equalsIgnoreCase(ChatActivity.kSERVICE_RESULT_FAILURE)) {
                        if (response.optString(ChatActivity.kFIELD_MESSAGE).equalsIgnoreCase(ChatActivity.kSERVICE_GAME_CHAT_VALIDATION_FAILURE)) {
                            ChatActivity.this.handleInvalidUser();
                        } else {
                            setPendingMessage(null);
                            session.playSound(GameSettings.soundButtonTouch);
                            showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                        }
                    } else {
                        JSONObject data = response.optJSONObject(ChatActivity.kSERVICE_GAME_CHAT_RESULT_KEY);
                        if (data != null) {
                            // The id is one past the current count, so with four stored messages
                            // the new one gets id 5. addMessageView appends that id to its view
                            // tags.
                            ChatMessage message = new ChatMessage(Integer.toString(gs.chatMessages.size() + 1), data.optString("time"), data.optString("sender"), getPendingMessage());
                            gs.chatMessages.add(message);
                            addMessageView(message);
                            setPendingMessage(null);
                            if (messageInput != null) {
                                messageInput.setText("");
                            }
                            if (chatScroll != null) {
                                chatScroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatScroll.fullScroll(130);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Each call inflates one row from the oppchat layout on the UI thread, fills in the name,
     * time, text or image and avatar, and appends the row to chatContainer. Nothing is added when
     * there is no last game. An exception part way, such as a non-numeric sender id, is logged and
     * that row is dropped, because addView is the last step.
     */
    public void addMessageView(final ChatMessage message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    gameListManager = appStorage.getAccount();
                    gameInfo = gameListManager.lastGame;
                    if (gameInfo != null) {
                        String[] sizeparts = null;
                        userImageParams = new RelativeLayout.LayoutParams(scaleWidth(40), scaleHeight(40));
                        messageView = getLayoutInflater().inflate(R.layout.oppchat, null);

                        userImageParams.setMargins(0, 0, scaleWidth(6), 0);

                        ChatActivity.this.messageView.findViewById(R.id.chatView).setPadding(scaleWidth(6), scaleHeight(6), scaleWidth(6), scaleHeight(6));

                        chatUserImage = (ImageView) messageView.findViewById(R.id.chatuserimage);
                        chatUserImage.setLayoutParams(userImageParams);

                        RelativeLayout.LayoutParams lanname = new RelativeLayout.LayoutParams(-1, -2);
                        lanname.setMargins(scaleWidth(6), 0, 0, 0);
                        lanname.addRule(RelativeLayout.RIGHT_OF, R.id.chatuserimage);

                        RelativeLayout.LayoutParams lparamstext = new RelativeLayout.LayoutParams(-1, -2);
                        lparamstext.setMargins(scaleWidth(6), 0, scaleWidth(6), 0);
                        lparamstext.addRule(RelativeLayout.BELOW, R.id.tvchatusername);
                        lparamstext.addRule(RelativeLayout.RIGHT_OF, R.id.chatuserimage);

                        RelativeLayout.LayoutParams lparamsimage = new RelativeLayout.LayoutParams(-2, -2);

                        lparamsimage.setMargins(scaleWidth(6), 0, scaleWidth(6), 0);
                        lparamsimage.addRule(RelativeLayout.BELOW, R.id.tvchatusername);
                        lparamsimage.addRule(RelativeLayout.RIGHT_OF, R.id.chatuserimage);

                        chatUserName = (TextView) messageView.findViewWithTag("chatusername");
                        chatUserName.setTextSize(0, scaleWidthFloat(14));
                        chatUserName.setTypeface(ChatActivity.this.appStorage.getFonts().headingTypeface);
                        chatUserName.setLayoutParams(lanname);

                        if (chatUserName != null) {
                            // A row whose sender id matches this player's pid is labelled with
                            // getCurrentPlayer's name; any other row gets getNextPlayer's name.
                            if (message.getSenderId().equalsIgnoreCase(gameInfo.getPidForUid(gameInfo.getMyGuid()))) {
                                String unm = gameInfo.getCurrentPlayer().getName();
                                chatUserName.setText(unm);
                                // Each tag gets the message id appended, so chatusername becomes
                                // chatusername_5 for message 5 and rows can be told apart by tag.
                                chatUserName.setTag(((String) chatUserName.getTag()) + "_" + message.getId());
                            } else {
                                String unm = gameInfo.getNextPlayer().getName();
                                chatUserName.setText(unm);
                                chatUserName.setTag(((String) chatUserName.getTag()) + "_" + message.getId());
                            }
                            chatDateTime = (TextView) messageView.findViewWithTag("chatdatetime");
                            chatDateTime.setTextSize(0, scaleWidthFloat(10));
                            chatDateTime.setTypeface(ChatActivity.this.appStorage.getFonts().textTypeface);
                            // The time is split on spaces, with the first piece taken as the date
                            // and the second as the clock. A date containing a dash keeps its
                            // first two pieces joined by a space, and a value with no space shows
                            // only the date.
                            String[] dateParts = message.getTime().split(" ");
                            String[] timeDateParts = dateParts[0].split("-");
                            if (dateParts.length > 1) {
                                sizeparts = dateParts[1].split(":");
                            }
                            String timestr = timeDateParts.length > 1 ? timeDateParts[0] + " " + timeDateParts[1] : timeDateParts[0];
                            // Convert the 24-hour server time to a 12-hour display
                            if (sizeparts != null && sizeparts.length > 1) {
                                // Worked through: A-B 14:07 becomes A B 02:07 PM. Hour 12 stays 12
                                // PM, and hour 9 is padded to 09 AM. Only the hour is converted;
                                // the minutes are copied as sent.
                                int hr = Integer.parseInt(sizeparts[0]);
                                String ampm = "AM";
                                if (hr >= 12) {
                                    ampm = "PM";
                                }
                                if (hr > 12) {
                                    hr %= 12;
                                }
                                timestr = timestr + " " + (String.valueOf(hr).length() == 2 ? Integer.valueOf(hr) : "0" + hr) + ":" + sizeparts[1] + " " + ampm;
                            }
                            chatDateTime.setText(timestr);
                            chatDateTime.setTag(((String) chatDateTime.getTag()) + "_" + message.getId());
                        }
                        chatMessageText = (TextView) messageView.findViewWithTag("chattxt");
                        ImageView img = (ImageView) ChatActivity.this.messageView.findViewById(R.id.chatImage);
                        // Image messages need storage permission. Without it the row gets no image
                        // and a request is made, and a granted result reloads all messages.
                        if (message.isBlurred) {
                            if (ContextCompat.checkSelfPermission(ChatActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                requestStoragePermission();
                            } else {
                                // With permission, the text view is GONE (8) and the loader shows
                                // the image named by the message text. The ImageLoader is created
                                // once and reused, and tagging the row with the message lets
                                // onClick find it.
                                chatMessageText.setVisibility(8);
                                img.setLayoutParams(lparamsimage);
                                if (imageLoader == null) {
                                    imageLoader = new ImageLoader(ChatActivity.this);
                                }
                                imageLoader.displayImage(message.getMessage(), img, 100, true);
                                img.setTag(message);
                                img.setOnClickListener(ChatActivity.this);
                            }
                        } else {
                            // Text rows hide the image view and show the message, using an empty
                            // string when the body is null or empty.
                            img.setVisibility(8);
                            chatMessageText.setTextSize(0, scaleWidthFloat(12));
                            chatMessageText.setTypeface(appStorage.getFonts().textTypeface);
                            chatMessageText.setLayoutParams(lparamstext);
                            if (chatMessageText != null) {
                                String msg = "";
                                if (!(message.getMessage() == null || message.getMessage().length() == 0)) {
                                    msg = message.getMessage();
                                }
                                chatMessageText.setText(msg);
                                chatMessageText.setTag(((String) chatMessageText.getTag()) + "_" + message.getId());
                            }
                        }
                        // The sender id is a 1-based player number, so sender 2 takes players
                        // index 1. That player's getScoreIndex picks the avatar from
                        // GameSettings.avatarDrawables; an empty sender id leaves the avatar unset
                        // here.
                        if (message.getSenderId().length() > 0) {
                            Player player = gameInfo.players.get(Integer.parseInt(message.getSenderId()) - 1);

                            int tile = player.getScoreIndex();
                            chatUserImage.setImageResource(GameSettings.avatarDrawables[tile]);
                        }
                        ChatActivity.this.messageView.findViewById(R.id.view1).getLayoutParams().height = scaleHeight(1);
                        // The per-row references are cleared after use, while messageView still
                        // holds the row so it can be added below.
                        chatUserImage = null;
                        chatMessageText = null;
                        if (chatContainer != null) {
                            chatContainer.addView(messageView);
                        }
                    }
                } catch (Exception ex) {
                    MainActivity.logError(ex);
                }
            }
        });
    }

    /**
     * Must be called on the UI thread, because it empties chatContainer before starting the worker
     * thread. The worker queues one addMessageView per stored message and then scrollToBottom, all
     * through runOnUiThread, so rows appear in stored order and the scroll comes after them.
     * Passing true also shows the loading dialog and unblurs every message first. The chat is
     * marked read once all rows are queued.
     */
    public void loadMessages(final boolean scrollToLastElement) {
        this.chatContainer.removeAllViews();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (scrollToLastElement) {
                        showLoadingDialog();
                    }
                    GameState gs = appStorage.getGameState();
                    if (gs != null && gs.chatMessages != null) {
                        for (int i = 0; i < gs.chatMessages.size(); i++) {
                            ChatMessage message = gs.chatMessages.elementAt(i);
                            if (scrollToLastElement) {
                                message.unblur();
                            }
                            if (message != null) {
                                addMessageView(message);
                            }
                        }
                        scrollToBottom();
                        gs.markChatRead();
                    }
                    dismissLoadingDialogOnUi();
                } catch (Exception e) {
                    dismissLoadingDialogOnUi();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Follows the same steps as handleSendResponse, but reads the failure text under message
     * instead of msg. It takes the row body from the data object's msg field, falling back to
     * Internal_Error! when that field is absent. Unlike the send handler, an exception here
     * dismisses the loading dialog.
     */
    public void handleUploadResponse(final JSONObject response) {
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                try {
                    gameListManager = appStorage.getAccount();
                    GameState gs = appStorage.getGameState();
                    if (response == null) {
                        session.playSound(GameSettings.soundButtonTouch);
                        showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                    } else if (response.optString(ChatActivity.kSERVICE_GAME_CHAT_RESPONSE_KEY).equalsIgnoreCase(ChatActivity.kSERVICE_RESULT_FAILURE)) {
                        if (response.optString("message").equalsIgnoreCase(ChatActivity.kSERVICE_GAME_CHAT_VALIDATION_FAILURE)) {
                            ChatActivity.this.handleInvalidUser();
                        } else {
                            setPendingMessage(null);
                            session.playSound(GameSettings.soundButtonTouch);
                            showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                        }
                    } else {
                        JSONObject data = response.optJSONObject(ChatActivity.kSERVICE_GAME_CHAT_RESULT_KEY);
                        if (data != null) {
                            ChatMessage message = new ChatMessage(Integer.toString(gs.chatMessages.size() + 1), data.optString("time"), data.optString("sender"), data.optString(ChatActivity.kFIELD_MESSAGE, "Internal_Error!"));
                            gs.chatMessages.add(message);
                            addMessageView(message);
                            setPendingMessage(null);
                            if (messageInput != null) {
                                messageInput.setText("");
                            }
                            if (chatScroll != null) {
                                chatScroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatScroll.fullScroll(130);
                                    }

                                });

                            }
                        }
                    }
                } catch (Exception e) {
                    dismissLoadingDialogOnUi();
                }
            }
        });
    }

    /**
     * Resolves a content URI to a file through its "_data" column. It returns null if a queried
     * column is absent or when there is no row, and always closes the cursor.
     */
    public File getFilePathFromUri(Uri contentUri, Activity activity) {
        Cursor cursor = null;
        try {
            // loadInBackground is called directly, so the query runs on the calling thread, which
            // is the UI thread when called from onActivityResult.
            cursor = new CursorLoader(activity, contentUri, new String[]{"_data", "_id", "orientation"}, null, null, null).loadInBackground();
            int dataIndex = cursor.getColumnIndexOrThrow("_data");
            int orientationIndex = cursor.getColumnIndexOrThrow("orientation");
            if (!cursor.moveToFirst()) {
                return null;
            }
            cursor.getString(orientationIndex);
            File file = new File(cursor.getString(dataIndex));
            return file;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * When the system says a rationale should be shown, an explanatory dialog comes first, and the
     * request goes out only after its button is pressed. Otherwise the permission is requested at
     * once. The code passed in comes back in onRequestPermissionsResult.
     */
    public void requestWritePermission(final int permissionType) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Builder builder = new Builder(this);
            builder.setTitle("Permission required");
            builder.setMessage("External storage read/write permissions are needed to use this feature properly.");
            builder.setNeutralButton("Ok continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(ChatActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
                }
            });
            builder.show();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
    }

    /**
     * Runs on the caller's thread and sends the compressed file as one multipart part. The request
     * parameters go as a JSON string appended to the URL, not in the body. The server sees the
     * part's filename as uploadFileName, not the local file's name.
     */
    public void uploadImage(File imageFile) {
        try {
            JSONObject params = null;
            GameListManager game = this.appStorage.getAccount();
            if (game != null) {
                params = new JSONObject();
                Game gameInfo = game.lastGame;
                params.put(kFIELD_UUID, GameSettings.uuid);
                params.put(kFIELD_GUID, GameSettings.guid);
                params.put(kFIELD_CHANNEL, kSERVICE_GAME_MOVE_CHANNEL);
                params.put("gid", gameInfo.gameId);
                params.put(kFIELD_PID, gameInfo.getPidForUid(gameInfo.getMyGuid()));
                params.put(kFIELD_VERSION, "1.0.80");
                params.put(kFIELD_PLATFORM, kFIELD_PLATFORM_GLOBAL);
            }
            String fname = imageFile.getAbsolutePath();
            String urlstr = GameSettings.serverUrl("https://api.chatgame.example/api/uploadchatimage?params=") + params;
            FileInputStream fileInputStream = new FileInputStream(new File(fname));
            HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The boundary is the literal *****, and each framing line ends in CRLF as multipart
            // requires; the closing boundary adds two trailing dashes.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + "*****" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"userfile\";" + "filename=\"" + this.uploadFileName + "\"" + "\r\n" + "Content-Type: image/jpeg" + "\r\n");
            dos.writeBytes("\r\n");

            // The file is copied in chunks of at most 1 MiB, each sized by what available reports
            // at that moment.
            int maxBufferSize = 1048576;
            int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");
            conn.connect();

            InputStream imageUploadResponseStream;
            // A gzip Content-Encoding header wraps the stream in GZIPInputStream; any other
            // encoding, or none, is read directly.
            String isGzipped = conn.getHeaderField("Content-Encoding");
            if (isGzipped == null || !isGzipped.equalsIgnoreCase("gzip")) {
                imageUploadResponseStream = conn.getInputStream();
            } else {
                imageUploadResponseStream = new GZIPInputStream(conn.getInputStream());
            }
            if (imageUploadResponseStream != null) {
                String imageUploadResponse = HttpClient.readStream(imageUploadResponseStream);
                imageUploadResponseStream.close();
                // An empty body counts as a network error. A non-empty body must parse as JSON, or
                // the catch dismisses the dialog instead. On success, uploadImageInBackground
                // closes the loading dialog afterwards.
                if (imageUploadResponse == null || imageUploadResponse.length() <= 0) {
                    dismissLoadingDialogOnUi();
                    this.session.playSound(GameSettings.soundButtonTouch);
                    showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
                } else {
                    handleUploadResponse(new JSONObject(imageUploadResponse));
                    logFirebaseEvent(AnalyticsSection.CHAT_SECTION.name(), AnalyticsEvent.CHAT_IMAGE_UPLOAD.name());
                }
            } else {
                dismissLoadingDialogOnUi();
                this.session.playSound(GameSettings.soundButtonTouch);
                showErrorDialog(R.string.d_oops, getResources().getString(R.string.network_err_msg));
            }
            conn.disconnect();
            fileInputStream.close();
            dos.flush();
            dos.close();
            // The compressed copy is deleted once sent; the original photo or gallery file is left
            // untouched.
            imageFile.delete();
        } catch (Exception e) {
            dismissLoadingDialogOnUi();
            e.printStackTrace();
        }
    }

}
