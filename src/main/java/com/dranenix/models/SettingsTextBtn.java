/*
 * Shows a text setting that steps through a fixed array of strings, with an optional matching
 * array of text colours. setValue must come before setIndex or the first click, because both index
 * straight into values. applyStyle attaches the cycling click handler unless disableClick was
 * called earlier, and the index always names the shown entry.
 */
package com.dranenix.models;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;

public class SettingsTextBtn extends TextView {

    private int index = 0;
    private boolean clickDisabled = false;
    private String[] values = null;

    private int[] colors = null;

    /**
     * Cycles the values in the settings button on each click.
     */
    private final class CycleClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Wraps past the last entry: with three values, index 2 goes back to 0.
            if (index == values.length - 1) {
                index = 0;
            } else {
                index++;
            }

            SettingsTextBtn.this.setText(values[index]);
            // A non-empty colors array needs at least as many entries as values, since it uses the
            // same index.
            if(colors != null && colors.length != 0){
                SettingsTextBtn.this.setTextColor(colors[index]);
            }
        }
    }

    public SettingsTextBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsTextBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void applyStyle(MainActivity activity){
        setBackgroundColor(Color.TRANSPARENT);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        setTypeface(activity.appStorage.getFonts().typeface);
        drawableStateChanged();
        // The check happens only here, so disableClick has no effect once applyStyle has run.
        if (!clickDisabled)
            this.setOnClickListener(new CycleClickHandler());

    }

    public void disableClick(){
        clickDisabled =true;
    }

    public int getIndex() {
        return index;
    }

    public void setColor(int[] colors) {
        this.colors = colors;
    }

    public void setIndex(int index) {
        this.index = index;
        this.setText(values[index]);
        if(colors != null && colors.length != 0){
            this.setTextColor(colors[index]);
        }
    }

    public void setValue(String[] values) {
        this.values = values;
    }
}
