/*
 * Builds one clickable row for a word list: a tinted LinearLayout holding a single TextView with
 * the given label. The word is the label text before " (", and a case-insensitive match with
 * otherWords decides both the text color and whether a click is ignored. Other clicks call
 * activity.selectTab with the row's index.
 */
package app.ui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnera.dranenix.GameBoardActivity;

public class WordLabelView {
    private GameBoardActivity activity;
    private View container = null;
    TextView label = null;

    private String word = null;
    private String otherWord = null;

    public WordLabelView(GameBoardActivity activity, final int index, String labelText, String otherWords, int selectedIndex) {
        this.activity = activity;
        // labelText must contain " ("; otherwise indexOf returns -1 and substring throws. For "CAT
        // (5)", word becomes "CAT".
        word = labelText.substring(0, labelText.indexOf(" ("));
        otherWord = otherWords;
        LinearLayout row = new LinearLayout(this.activity);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null otherWord never matches, so the row stays selectable; only a
                // case-insensitive match makes the click return without selecting.
                if(word == null || otherWord == null) {
                    activity.selectTab(v, index);
                } else if((word != null && otherWord != null) && word.equalsIgnoreCase(otherWord)){
                    // Rows whose word matches the other word are not selectable
                    return;
                } else {
                    activity.selectTab(v, index);
                }
            }
        });
        row.setLayoutParams(new LinearLayout.LayoutParams(activity.scaleWidth(148), activity.scaleWidth(20)));
        // The string is ARGB with alpha 0x60, so the white row background is partly transparent.
        row.setBackgroundColor(Color.parseColor("#60FFFFFF"));
        row.setGravity(Gravity.CENTER_VERTICAL);
        label = new TextView(this.activity);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
        label.setTypeface(activity.appStorage.getFonts().typeface);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(activity.scaleWidth(5), 0, 0, 0);
        label.setLayoutParams(params);

        // The match color takes priority over the selected color: for word "cat", otherWords "CAT"
        // and index equal to selectedIndex, the first color is used.
        if (word.equalsIgnoreCase(otherWord)) {
            label.setTextColor(0xFF00A256);
        } else if (index == selectedIndex) {
            label.setTextColor(0xFF0087F7);
        } else {
            label.setTextColor(Color.BLACK);
        }
        label.setText(labelText);
        row.addView(label);
        container = row;
        // The TextView stays in the row as its child; only the field reference is cleared.
        label = null;
    }

    public View getContainer() {
        return container;
    }

}
