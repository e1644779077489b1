/*
 * Shows a list of blocked users in a RecyclerView backed directly by the Vector passed in, so
 * removals here also change the caller's list. Each row gets a trimmed name, an avatar and an
 * unblock label. Tapping a row runs an UNBLOCK action through FriendManager; when that finishes,
 * the friend is removed on the UI thread and the view is notified. The holder constructor sizes
 * every child view through the activity's scaling helpers and also rewrites the adapter-wide
 * avatarSize and iconParams fields.
 */
package app.ui;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.codec2.GameSettings;
import app.model.Friend;
import app.model.FriendManager;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;
import com.garnera.dranenix.UserBlockedActivity;

import java.util.Vector;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.UserHolder> {
    UserBlockedActivity activity;
    Vector<Friend> users;
    /**
     * Scratch size shared by all holders. Each holder constructor sets it to the scaled 30 for the
     * icon container and then to the scaled 22 for the avatar, so after construction it holds the
     * avatar size.
     */
    private int avatarSize;
    private RelativeLayout.LayoutParams iconParams = null;

    public BlockedUsersAdapter(UserBlockedActivity activity, Vector<Friend> items) {
        this.activity = activity;
        this.users = items;
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        // The row position indexes straight into users, so the list must not change without a
        // matching notify call, or this get can go out of range.
        Object item = users.get(position);
        if (item instanceof Friend) {
            // The tag records the bound position, but the click handler does not read it and asks
            // getAdapterPosition instead.
            holder.bodyContainer.setTag(Integer.valueOf(position));
            final Friend friend = (Friend) item;
            String name = friend.getName();
            // Names over 20 characters are cut to their first 19. A 25-character name shows 19
            // characters, while a 20-character name is shown whole.
            if (name.length() > 20) {
                name = name.substring(0, 19);
            }
            holder.nameView.setText(name);
            // The placeholder is set first so a recycled row does not keep the previous friend's
            // picture. The non-pending branch replaces it at once, and the pending branch leaves
            // it for loadAvatar to replace.
            holder.avatarView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.no_photo));
            holder.inviteView.setText(this.activity.getString(R.string.unblock));
            if (friend.isPending()) {
                // Pending friends get their picture through the activity's loader.
                // sendBlockRequest runs on every bind of such a row, so it runs again whenever the
                // row is rebound.
                activity.loadAvatar(friend.getGuid(), holder.avatarView, GameSettings.FacebookDataType.FB_SESSIONS);
                activity.sendBlockRequest(position);
            } else {
                // The avatar string must parse as an int within avatarDrawables, or this throws.
                holder.avatarView.setImageResource(GameSettings.avatarDrawables[Integer.parseInt(friend.getAvatar())]);
            }
        }
    }


    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_blocked_element, parent, false);
        UserHolder holder = new UserHolder(rowView);
        return holder;
    }

    public class UserHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView avatarView = null;
        private ImageView playingInviteIcon = null;
        private TextView nameView = null;
        private TextView inviteView = null;
        private RelativeLayout iconContainer = null;
        private RelativeLayout bodyContainer = null;

        public UserHolder(View itemView) {
            super(itemView);
            bodyContainer = (RelativeLayout) itemView.findViewById(R.id.llFacebookFriendBodyContainer);
            bodyContainer.setPadding(activity.scaleWidth(5), activity.scaleHeight(5), activity.scaleWidth(5), activity.scaleHeight(5));
            bodyContainer.setOnClickListener(this);
            iconContainer = (RelativeLayout) itemView.findViewById(R.id.rlIconContainer);
            avatarSize = activity.scaleWidth(30);
            iconParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
            iconParams.setMargins(0, 0, activity.scaleWidth(5), 0);
            iconContainer.setLayoutParams(iconParams);
            avatarSize = activity.scaleWidth(22);
            avatarView = (ImageView) itemView.findViewById(R.id.ivFacebookImageContainer);
            avatarView.getLayoutParams().width = avatarSize;
            avatarView.getLayoutParams().height = avatarSize;
            nameView = (TextView) itemView.findViewById(R.id.txtFacebookName);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
            nameView.setTypeface(activity.appStorage.getFonts().regular);
            inviteView = (TextView) itemView.findViewById(R.id.txtPlayingInvite);
            inviteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
            inviteView.setTypeface(activity.appStorage.getFonts().bold);
            inviteView.setPadding(0, 0, activity.scaleWidth(10), 0);
            playingInviteIcon = (ImageView) itemView.findViewById(R.id.ivPlayingInvite);
            playingInviteIcon.getLayoutParams().width = activity.scaleWidth(12);
            playingInviteIcon.getLayoutParams().height = activity.scaleWidth(22);
        }

        @Override
        public void onClick(View v) {
            activity.session.playSound(GameSettings.soundButtonTouch);
            try {
                // If the row is no longer bound, this returns -1 and the get below throws. The
                // outer catch logs it and no action runs.
                int pos = getAdapterPosition();
                Friend friend = users.get(pos);
                // A new FriendManager is built for each click. The list edit in the callback is
                // posted to the UI thread because RecyclerView notifications must come from it.
                FriendManager fm = new FriendManager(activity);
                fm.runFriendAction(FriendManager.FriendAction.UNBLOCK
                        , friend, new FriendManager.FriendActionCallback() {
                            @Override
                            public void onDone() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The friend is looked up again with indexOf rather
                                            // than reusing pos, since other removals may have
                                            // shifted it in the meantime. If it is already gone,
                                            // nothing changes.
                                            int idx = users.indexOf(friend);
                                            if (idx < 0) {
                                                return;
                                            }
                                            users.remove(idx);
                                            notifyItemRemoved(idx);
                                            // Rebinds the rows after the removed one so their
                                            // position tags stay current. With 5 users and idx 1,
                                            // this refreshes 3 rows starting at 1.
                                            notifyItemRangeChanged(idx, users.size() - idx);
                                        } catch (Exception ex) {
                                            MainActivity.logError(ex);
                                        }
                                    }
                                });
                            }
                        });
            } catch (Exception ex) {
                MainActivity.logError(ex);
            }
        }
    }

}
