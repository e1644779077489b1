/*
 * Shows a two-state settings switch whose background image is set to "settingson" or "settingsoff"
 * from an int index. The tag chooses which index means on: for the notifications option 1 means
 * on, while for every other tag 0 means on. A click calls toggle, which flips the index, swaps the
 * image and passes the new index to the listener given in setup.
 */
package com.dranenix.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.codec2.GameSettings;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class SettingsImageBtn extends ImageView {

    private int index = 0;
    private boolean clickListenerSet = false;
    private OnToggleListener listener = null;

    public SettingsImageBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsImageBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnToggleListener {
        public void onToggle(int index);
    }

    /**
     * Needs layout params already present, as when inflated from XML, because width and height are
     * changed in place (50 and 30, both scaled by width). Call it before setIndex, since the tag
     * set here picks the index mapping.
     */
    public void setup(final MainActivity activity, String idTag, final OnToggleListener listener) {
        drawableStateChanged();
        this.getLayoutParams().width = activity.scaleWidth(50);
        this.getLayoutParams().height = activity.scaleWidth(30);

        if (!clickListenerSet)
            this.setOnClickListener(new ClickHandler());
        this.setTag(idTag);
        this.listener = listener;
    }

    /**
     * Turns the toggle on and off
     */
    private void toggle() {

        // The tag is cast to String, so any non-String tag throws; a null tag takes the
        // non-notification branch.
        String tag = (String) this.getTag();
        if (tag != null && tag.equalsIgnoreCase(GameSettings.SettingOption.NOTIFICATIONS.getLabel())) {
            if (index == 0) {
                index = 1;
                this.setBackgroundResource(R.drawable.settingson);
            } else {
                index = 0;
                this.setBackgroundResource(R.drawable.settingsoff);
            }
        } else {
            if (index == 1) {
                index = 0;
                this.setBackgroundResource(R.drawable.settingson);
            } else {
                index = 1;
                this.setBackgroundResource(R.drawable.settingsoff);
            }
        }

        if (listener != null)
            listener.onToggle(index);
    }

    /**
     * Click handler - toggles the setting when clicked
     */
    private final class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            toggle();
        }

    }

    public int getIndex() {
        return index;
    }

    /**
     * Stores the index without notifying the listener. Unlike toggle, this compares the tag with
     * the option's name(), not its label.
     */
    public void setIndex(int index) {
        this.index = index;
        String tag = (String) this.getTag();
        if (tag != null && tag.equalsIgnoreCase(GameSettings.SettingOption.NOTIFICATIONS.name())) {
            if (index == 0) {
                this.setBackgroundResource(R.drawable.settingsoff);
            } else {
                this.setBackgroundResource(R.drawable.settingson);
            }
        } else {
            if (index == 1) {
                this.setBackgroundResource(R.drawable.settingsoff);
            } else {
                this.setBackgroundResource(R.drawable.settingson);
            }
        }
    }
}
