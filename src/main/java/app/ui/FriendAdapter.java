/*
 * Supplies rows for an ArrayAdapter-backed friends list, building each row by hand and keeping
 * built rows in the owner's viewCache. getView hands back the cached row when the cache already
 * has more entries than the position. Otherwise it inflates, sizes and fills a new row, starts its
 * avatar load and appends the row to the cache. Because rows are appended, a cache index matches
 * the list position only when positions are first requested in order from 0 without gaps.
 */
package app.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.model.Friend;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.util.Vector;

public class FriendAdapter extends ArrayAdapter<Friend> {
    private FriendsManager owner = null;
    /**
     * These view fields only hold the last row built or returned, and each getView call overwrites
     * them.
     */
    private TextView nameView = null;
    private View rowView = null;
    private MainActivity activity = null;
    private Activity host = null;
    private RelativeLayout bodyContainer = null;
    private RelativeLayout iconContainer = null;
    private RelativeLayout.LayoutParams iconParams = null;
    private int itemSize;
    private ImageView iconView = null;

    public FriendAdapter(MainActivity activity, int layoutId, Vector<Friend> items, FriendsManager owner) {
        super(activity, layoutId, items);
        this.activity = activity;
        this.owner = owner;
        host = (Activity) getContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored. For a null item, the row from the previous call is returned as
        // it is.
        Object item = getItem(position);
        if (item instanceof Friend) {
            Friend friend = (Friend) item;
            // After clearLists sets viewCache to null, every call inflates a fresh row and nothing
            // is cached.
            if (owner.viewCache != null && owner.viewCache.size() > position) {
                rowView = owner.viewCache.get(position);
            } else {
                rowView = host.getLayoutInflater().inflate(R.layout.friendelementdialog, null);
                bodyContainer = (RelativeLayout) rowView.findViewById(R.id.llFacebookFriendBodyContainer);
                bodyContainer.setPadding(activity.scaleWidth(5), activity.scaleHeight(5),
                        activity.scaleWidth(5), activity.scaleHeight(5));
                iconContainer = (RelativeLayout) rowView.findViewById(R.id.rlIconContainer);
                itemSize = activity.scaleWidth(50);
                iconParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
                iconParams.setMargins(0, 0, activity.scaleWidth(5), 0);
                iconContainer.setLayoutParams(iconParams);
                // The container is a scaled 50 square and the avatar inside it a scaled 40, which
                // leaves room around the picture.
                itemSize = activity.scaleWidth(40);
                iconView = (ImageView) rowView.findViewById(R.id.ivFacebookImageContainer);
                iconView.getLayoutParams().width = itemSize;
                iconView.getLayoutParams().height = itemSize;
                nameView = (TextView) rowView.findViewById(R.id.txtFacebookName);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
                nameView.setTypeface(activity.appStorage.getFonts().bold);
                nameView.setText(friend.getName());
                activity.loadAvatar(friend.getGuid(), iconView, GameSettings.FacebookDataType.FB_SESSIONS);
                if (owner.viewCache != null) {owner.viewCache.add(rowView);}
            }
        }
        return rowView;
    }

}
