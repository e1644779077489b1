/*
 * Inflates a child_item view showing a heading above a count. createItem makes the body vertical
 * and vertically centered, with 8-unit left, top and bottom margins, and sets both texts to 14
 * scaled px. The typefaces are applied only when activity, its appStorage and the fonts object are
 * all non-null; otherwise each text keeps its default typeface.
 */
package app.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class ChildItemBuilder {

	private  MainActivity activity = null;

	public ChildItemBuilder(MainActivity activity) {
		super();
		this.activity = activity;
	}

	public View createItem(String heading,String count){
		
		View view = this.activity.getLayoutInflater().inflate(R.layout.child_item, null);
		// Full width and content height, with the margins scaled by width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.leftMargin=activity.scaleWidth(8);
		lp.topMargin=activity.scaleWidth(8);
		lp.bottomMargin=activity.scaleWidth(8);
		
		LinearLayout body=(LinearLayout)view.findViewById(R.id.ll_gamebody);
		body.setLayoutParams(lp);
		body.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv_heading=(TextView)view.findViewById(R.id.tv_heading);
		
		if(activity!=null&&activity.appStorage!=null&&activity.appStorage.getFonts()!=null){
			tv_heading.setTypeface(activity.appStorage.getFonts().primaryTypeface);
		}
		tv_heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		tv_heading.setText(heading);
		
		TextView tv_count=(TextView)view.findViewById(R.id.tv_count);
		if(activity!=null&&activity.appStorage!=null&&activity.appStorage.getFonts()!=null){
			tv_count.setTypeface(activity.appStorage.getFonts().secondaryTypeface);
		}
		tv_count.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
		tv_count.setText(count);
		
		
		
		return view;
	}

}
