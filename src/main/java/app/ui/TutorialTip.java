/*
 * Shows a tutorial tooltip built from one layout whose three pieces are sized with the activity's
 * scaling helpers. show sets the text, places the tip with top and left margins inside the given
 * parent and adds it. Tapping the tip removes it and then calls the dismiss listener, if one is
 * set. dismiss uses the parent stored by show, so show must come first.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class TutorialTip {
    private MainActivity activity = null;
    private OnDismissListener listener = null;
    private View tipView = null;
    private RelativeLayout tipRoot = null;
    /**
     * Kept as a field because show enlarges its height for the centred tip. That larger height
     * stays for later shows of the same instance.
     */
    private RelativeLayout partTwo = null;
    private TextView textView = null;
    private TextView nextView = null;
    private ViewGroup parent = null;

    public interface OnDismissListener {
        void onDismiss();
    }

    public TutorialTip(MainActivity activity) {
        this.activity = activity;
        tipView = View.inflate(this.activity, R.layout.tutorial_tip_item, null);
        tipRoot = (RelativeLayout) tipView.findViewById(R.id.rl_tooltip);
        ImageView partOne = (ImageView) tipView.findViewById(R.id.iv_part1);
        partOne.getLayoutParams().width = activity.scaleWidth(178);
        partOne.getLayoutParams().height = activity.scaleWidth(11);
        partTwo = (RelativeLayout) tipView.findViewById(R.id.rl_part2);
        partTwo.getLayoutParams().width = activity.scaleWidth(178);
        partTwo.getLayoutParams().height = activity.scaleWidth(30);
        View inner = tipView.findViewById(R.id.ll_part2);
        inner.getLayoutParams().width = activity.scaleWidth(134);
        textView = (TextView) tipView.findViewById(R.id.tv_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
        textView.setTypeface(activity.appStorage.getFonts().bold);
        nextView = (TextView) tipView.findViewById(R.id.tv_next);
        nextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        nextView.setTypeface(activity.appStorage.getFonts().regular);
        ImageView partThree = (ImageView) tipView.findViewById(R.id.iv_part3);
        partThree.getLayoutParams().width = activity.scaleWidth(178);
        partThree.getLayoutParams().height = activity.scaleWidth(44);
    }

    public void dismiss() {
        parent.removeView(tipRoot);
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.listener = dismissListener;
    }

    /**
     * Adds the tip to {@code parent}: above {@code anchor} when {@code isZletter},
     * otherwise around the middle of {@code parent}.
     **/
    public void show(View anchor, ViewGroup parent, boolean isZletter) {
        this.parent = parent;
        int[] parentCords = new int[2];
        parent.getLocationOnScreen(parentCords);
        int parentY = parentCords[1];
        int[] anchorCords = new int[2];
        anchor.getLocationOnScreen(anchorCords);
        int tileY = anchorCords[1];
        // The tip is shifted left of the board's middle by a scaled 46, the same in both cases.
        int halfboard = (GameSettings.boardWidthPixels / 2);
        int x = halfboard - activity.scaleWidth(46);
        int y = 0;

        if (isZletter) {
            textView.setText(activity.getString(R.string.your8letters));
            // Anchor and parent tops are both screen coordinates, so their difference is the
            // anchor's offset inside the parent. With the parent at 200, the anchor at 900 and a
            // scale of 1, y is 700 - 86 = 614, which places the tip above the anchor.
            y = (tileY - parentY);
            y = y - activity.scaleWidth(86);
        } else {
            partTwo.getLayoutParams().height = activity.scaleWidth(68);
            textView.setText(activity.getString(R.string.move_one));
            // Uses the parent's current height, so the parent must already be laid out. A
            // 1200-pixel parent at scale 1 gives 600 - 150 = 450.
            int ph = parent.getHeight() / 2;
            y = ph - activity.scaleWidth(150);
        }
        // These are RelativeLayout params, so the parent is expected to be a RelativeLayout for
        // the margins to apply.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(x, y, 0, 0);
        tipRoot.setLayoutParams(params);
        // A view can have only one parent, so show must not be called again before dismiss removes
        // the tip.
        this.parent.addView(tipRoot);
        tipRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

}
