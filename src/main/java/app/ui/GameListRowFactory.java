package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnera.dranenix.GamesListActivity;
import com.garnera.dranenix.R;

/***
 * This class implements Factory Pattern to create the row view elements for the game list
 */
public class GameListRowFactory {

	private TextView label = null;
	private View divider = null;
	private View container = null;
	private GamesListActivity activity = null;

	/***
	 * Create a gamelist row factory
	 * @param ctx
	 */
	public GameListRowFactory(GamesListActivity ctx){
		this.activity = ctx;
	}


	/***
	 * Create a row view element for the games list
	 * @param title
	 * @param label2
	 * @param isDivisable
	 * @return
	 */
	public View createRow(String title, int label2, boolean isDivisable){
		container = View.inflate(activity, R.layout.middle_view_container, null);

		LinearLayout.LayoutParams param = null;

		container.findViewById(R.id.ll_text).setPadding(activity.scaleWidth(10), 0, 0, 0);
		container.findViewById(R.id.ll_text).getLayoutParams().height = activity.scaleWidth(30);

		label = (TextView) container.findViewById(R.id.text);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.scaleWidthFloat(14));

		if(activity.appStorage != null ){
			if(activity.appStorage.getFonts() != null){
				label.setTypeface(activity.appStorage.getFonts().headerTypeface);
			}
		}

		if(!isDivisable){
			label.setText(title);
		}
		else {
			label.setText(title+" ("+label2+")");
		}


		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		divider = container.findViewById(R.id.vView);

		divider.setLayoutParams(param);

		return container;
	}
}
