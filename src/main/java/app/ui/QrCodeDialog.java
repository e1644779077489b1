/*
 * Builds the QR dialog view and shows the current GameSettings.guid in it as a QR code. The
 * constructor inflates the layout, binds the views through initView and sizes the heading and
 * buttons with the activity's width scaling. createView then attaches the caller's scan and cancel
 * listeners and draws the code on the UI thread, and returns the root view tagged with the QR_SCAN
 * dialog type.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class QrCodeDialog {
    private MainActivity activity;
    private View rootView;
    private RelativeLayout rlMainContainer, rlQrContainer;
    private LinearLayout llQrContainer;
    private TextView tvQrHead;
    public ImageView ivQrImage;
    private LinearLayout llQrButtonContainer;
    private Button btnQrCancel, btnQrScan;

    public QrCodeDialog(MainActivity activity) {
        this.activity = activity;
        rootView = View.inflate(this.activity, R.layout.qr_code_dialog, null);
        // Must run before the sizing calls below, which dereference the fields it assigns.
        initView(rootView);
        tvQrHead.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        btnQrCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        btnQrCancel.setTypeface(activity.appStorage.getFonts().buttonTypeface);
        btnQrScan.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        btnQrScan.setTypeface(activity.appStorage.getFonts().buttonTypeface);
        btnQrCancel.getLayoutParams().height = activity.scaleWidth(48);
        btnQrScan.getLayoutParams().height = activity.scaleWidth(48);
    }

    private void initView(View rootView) {
        rlMainContainer = rootView.findViewById(R.id.rlMainContainer);
        rlQrContainer = rootView.findViewById(R.id.rl_QRContainer);
        llQrContainer = rootView.findViewById(R.id.ll_QRContainer);
        tvQrHead = rootView.findViewById(R.id.tv_QRHead);
        ivQrImage = rootView.findViewById(R.id.iv_QRImage);
        llQrButtonContainer = rootView.findViewById(R.id.ll_QRButtonContainer);
        btnQrCancel = rootView.findViewById(R.id.btn_QRCancel);
        btnQrScan = rootView.findViewById(R.id.btn_QRScan);
    }
    public View createView(View.OnClickListener scanOnClickListener, View.OnClickListener cancelOnClickListener) {
        if (activity != null) {
            // runOnUiThread runs at once when already on the UI thread, and is queued otherwise;
            // in that case the view can be returned before its listeners and QR image are set.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        btnQrScan.setOnClickListener(scanOnClickListener);
                        btnQrCancel.setOnClickListener(cancelOnClickListener);
                        // A null guid makes showQrCode throw a NullPointerException, which the
                        // catch below logs.
                        String userName = GameSettings.guid;
                        showQrCode(userName);
                    } catch (Exception e) {
                        MainActivity.logError(e);
                    }
                }
            });
        }
        // Tags the view with the dialog type's enum name so it can be found by type later.
        rootView.setTag(GameSettings.DialogType.QR_SCAN.name());
        return rootView;
    }

    public void showQrCode(String userName) {
        Bitmap qrBitmap;
        // matches("") is true only for an empty string, so an empty name leaves the previous image
        // in place.
        if (!userName.matches("")) {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            try {
                // Width and height are scaled separately, so the bitmap can be non-square on
                // screens where the two scale factors differ.
                BitMatrix bitMatrix = qrCodeWriter.encode(userName,
                        BarcodeFormat.QR_CODE, activity.scaleWidth(265), activity.scaleHeight(265));
                qrBitmap = new BarcodeEncoder().createBitmap(bitMatrix);
                ivQrImage.setImageBitmap(qrBitmap);
            } catch (WriterException ex) {
                MainActivity.logError(ex);
            }
        }
    }
}
