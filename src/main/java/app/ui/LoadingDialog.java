package app.ui;

import android.app.Dialog;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

/**
 * Shows a borderless, non-cancelable dialog with a 60-unit scaled icon that spins while it is
 * showing. It has to be closed from code, and dismissing it clears the spin animation.
 */
public class LoadingDialog extends Dialog {

	private ImageView icon = null;
	private RotateAnimation spinAnimation = null;

	/***
	 * Create a loading dialog box
	 * @param ctx
	 */
	public LoadingDialog(MainActivity ctx) {
		super(ctx, R.style.TransparentProgressDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		// The back button and outside taps cannot close it; only a call to dismiss can.
		setCancelable(false);
		icon = (ImageView) findViewById(R.id.ivLoadingIcon);
		icon.getLayoutParams().width = ctx.scaleWidth(60);
		icon.getLayoutParams().height = ctx.scaleWidth(60);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Dialog#dismiss()
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if(icon != null){
			// Removes the spin animation from the icon, so the next show starts with a fresh one.
			icon.setAnimation(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Dialog#show()
	 */
	@Override
	public void show() {
		super.show();
		// Each show creates a new rotation about the icon's center of 1432 degrees every 5000 ms
		// at constant speed, repeating without end.
		spinAnimation = new RotateAnimation(0, 1432,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		spinAnimation.setInterpolator(new LinearInterpolator());
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setDuration(5000);
		spinAnimation.setFillEnabled(true);
		spinAnimation.setFillAfter(true);
		icon.setAnimation(spinAnimation);
		icon.startAnimation(spinAnimation);
	}
}
