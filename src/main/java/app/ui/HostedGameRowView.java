/*
 * Builds one list row for a hosted game request. The row shows a scaled avatar with a translucent
 * name strip, a heading with a truncated name and rating, a colour-coded variant with speed or
 * duration, an optional note, and either a delete control or an invite icon. createRow inflates a
 * fresh view on each call and keeps parts of it in fields, so those fields describe only the last
 * row built. A tap hands a Game prepared from the request and the player's own account to the
 * RowClickListener, and a delete hands the request id to the DeleteListener.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.GameSettings;
import app.model.Game;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class HostedGameRowView {
    private RowClickListener rowClickListener = null;

    private DeleteListener deleteListener = null;

    private TextView textView = null;
    private View rowView = null;
    private RelativeLayout iconContainer = null;
    private RelativeLayout progressContainer = null;

    private ImageView avatarView = null;

    private LinearLayout gameAreaView = null;
    private LinearLayout.LayoutParams gameAreaParams = null;

    private RelativeLayout iconNameContainer = null;
    private Drawable iconNameBackground = null;

    private MainActivity activity;
    private LinearLayout.LayoutParams dividerParams = null;
    private View dividerView = null;

    public HostedGameRowView(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The given progressBar is added to this row's progress container and is also passed to the
     * click listener. ViewGroup.addView throws if the bar already has a parent, so each row needs
     * its own bar.
     */
    public View createRow(final GameRequest request, boolean deleteIconVisible, final ProgressBar progressBar) {

        rowView = View.inflate(activity, R.layout.host_game_details_container, null);

        RelativeLayout row = rowView.findViewById(R.id.rlRowContainer);

        row.setMinimumHeight(activity.scaleWidth(45));

        final LinearLayout rowContainer = rowView.findViewById(R.id.llRowContainer);

        rowContainer.setPadding(activity.scaleWidth(10), 0, activity.scaleWidth(8), 0);

        iconContainer = rowView.findViewById(R.id.rlIconContainer);

        int size = activity.scaleWidth(32);
        gameAreaParams = new LinearLayout.LayoutParams(size, size);

        iconContainer.setLayoutParams(gameAreaParams);

        avatarView = rowView.findViewById(R.id.ivAvatar);

        size = activity.scaleWidth(22);
        avatarView.getLayoutParams().width = size;
        avatarView.getLayoutParams().height = size;

        gameAreaView = rowView.findViewById(R.id.llGameArea);

        // The game area is the board width minus 95 scaled units, which leaves room for the avatar
        // column and the delete or invite column beside it.
        int width = GameSettings.boardWidthPixels - activity.scaleWidth(95);

        gameAreaParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        gameAreaParams.setMargins(activity.scaleWidth(5), 0, activity.scaleWidth(5), 0);

        gameAreaView.setLayoutParams(gameAreaParams);

        String headingText;
        String name = request.getName();

        // Names longer than 8 characters are cut to their first 8: "Alexandria" with rating 1500
        // becomes "Alexandr 1500 - ".
        headingText = name.length() > 8 ? name.substring(0, 8) + " " : name + " ";

        headingText += (request.getRating() + " - ");

        textView = rowView.findViewById(R.id.heading1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(14));
        textView.setTypeface(activity.appStorage.getFonts().headingTypeface);
        textView.setText(headingText);

        textView = rowView.findViewById(R.id.heading2);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.scaleWidthFloat(14));
        textView.setTypeface(activity.appStorage.getFonts().headingTypeface);
        String speed = request.getSpeed();

        String variant = request.getVariant();

        // US, UK and FR each get their own variant colour, matched without regard to case; any
        // other variant keeps the colour set first.
        headingText = "<font color=#8E44AD>";

        if (variant.equalsIgnoreCase("US")) {
            headingText = "<font color=#007AFF>";
        } else if (variant.equalsIgnoreCase("UK")) {
            headingText = "<font color=#34aadc>";
        } else if (variant.equalsIgnoreCase("FR")) {
            headingText = "<font color=#ff3a5f>";
        }

        // FAST and MEDIUM each get their own colour, and every other speed gets the third colour.
        if (speed.equalsIgnoreCase("FAST")) {
            headingText += variant + "</font><font color=\"#ff3b30\"> (";
        } else if (speed.equalsIgnoreCase("MEDIUM")) {
            headingText += variant + "</font><font color=\"#ff9500\"> (";
        } else {
            headingText += variant + "</font><font color=\"#4CD964\"> (";
        }
        // A live request shows its duration in seconds as whole minutes, so "600" shows "10 min".
        // Other requests repeat the speed text inside the brackets.
        if (request.isLive()) {
            int min = Integer.parseInt(request.getDuration()) / 60;

            headingText += min + " min";

        } else {
            headingText += speed;
        }

        headingText += ")</font>";

        // Html.fromHtml turns the two font runs into coloured spans, so the variant and the
        // bracketed part keep separate colours in one TextView.
        textView.setText(Html.fromHtml(headingText));

        size = activity.scaleWidth(10);
        iconNameContainer = rowView.findViewById(R.id.rlIconName);
        iconNameContainer.getLayoutParams().height = size;
        iconNameContainer.getLayoutParams().width = activity.scaleWidth(32);
        iconNameBackground = iconNameContainer.getBackground();
        // Alpha 150 on the 0–255 scale makes the name strip's background about 59% opaque.
        iconNameBackground.setAlpha(150);

        textView = rowView.findViewById(R.id.tvAvatar);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(8));
        textView.setText(request.getName());

        final ImageView inviteIcon = rowView
                .findViewById(R.id.ivPlayingInvite);

        ImageView delete = rowView.findViewById(R.id.iv_deleteHostedGame);

        LinearLayout deleteContainer = rowView.findViewById(R.id.ll_deleteHostedGame);

        // With the delete control visible, the invite icon is hidden, and the reverse otherwise,
        // so a row never shows both.
        if (deleteIconVisible) {
            inviteIcon.setVisibility(View.GONE);
            deleteContainer.setVisibility(View.VISIBLE);
            deleteContainer.getLayoutParams().width = activity.scaleWidth(32);
            deleteContainer.getLayoutParams().height = activity.scaleWidth(32);
            delete.getLayoutParams().width = activity.scaleWidth(22);
            delete.getLayoutParams().height = activity.scaleWidth(22);

            // The icon and its larger container both report the delete, which gives a bigger touch
            // target. Nothing happens while no DeleteListener is set.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(request.getGameReqId());
                    }
                }
            });

            deleteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(request.getGameReqId());
                    }
                }
            });
        } else {
            deleteContainer.setVisibility(View.GONE);
            inviteIcon.setVisibility(View.VISIBLE);
            inviteIcon.getLayoutParams().width = activity.scaleWidth(12);
            inviteIcon.getLayoutParams().height = activity.scaleWidth(22);
        }

        textView = rowView.findViewById(R.id.txtNote);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(10));
        textView.setTypeface(activity.appStorage.getFonts().noteTypeface);
        textView.setTextColor(Color.BLACK);
        final String brag = request.getBrag();
        // A null or empty note hides the note view rather than leaving a blank line.
        if (brag != null && brag.length() > 0) {
            textView.setText(brag);
        } else {
            textView.setVisibility(View.GONE);
        }

        // request.avatar indexes avatarDrawables directly, so it must lie within that array.
        avatarView
                .setImageResource(GameSettings.avatarDrawables[request.avatar]);

        // Built once per row and reused on every tap, so each click for this row reports the same
        // Game object.
        final Game var = new Game(request.getGuid());

        // First name followed by the initial of the last name
        String myStatsMsg = activity.accountManager.getFirstName() != null ? activity.accountManager.getFirstName()+" " :"";
        // A null or empty last name adds no initial. A null first name contributes nothing,
        // leaving only the initial.
        myStatsMsg+=(activity.accountManager.getLastName() != null && activity.accountManager.getLastName().length() > 0) ? activity.accountManager
                .getLastName().substring(0, 1) : "";


        // The opponent's avatar is passed as text, and the player's own guid, short name and
        // avatar id fill the other side of the game.
        var.initNewGame(request.getGameReqId(), request.getName(), ""
                + request.getAvatar(), GameSettings.guid, myStatsMsg,
                activity.accountManager.getAvatarId());

        rowContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isMe = false;

                try {
                    // If the comparison throws, for example when the player's own guid is null,
                    // the touch is ignored.
                    isMe = GameSettings.guid.equalsIgnoreCase(request
                            .getGuid());

                } catch (Exception err) {
                    return false;
                }
                // The player's own hosted games can't be joined
                if (isMe) {
                    return false;
                }

                // ACTION_DOWN shows the pressed colour, ACTION_UP restores it and reports the
                // click, and ACTION_CANCEL only restores it. Returning true from ACTION_DOWN is
                // what makes Android deliver the later UP or CANCEL to this listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rowContainer.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_GRAY_COLOR));

                        break;

                    case MotionEvent.ACTION_UP:

                        rowContainer.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));

                        // Called with no null check, so setRowClickListener must be called before
                        // any row can be released.
                        rowClickListener.onRowClick(var, request, progressBar);

                        break;

                    case MotionEvent.ACTION_CANCEL:

                        rowContainer.setBackgroundColor(activity.getResources().getColor(R.color.MAINMEU_CONTENT_COLOR));

                        break;

                }

                return true;
            }
        });

        // The divider spans the full width at one scaled unit of height.
        dividerParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , activity.scaleHeight(1));
        dividerView = rowView.findViewById(R.id.vView);
        dividerView.setLayoutParams(dividerParams);
        progressContainer = rowView.findViewById(R.id.rlProgressBar);
        progressContainer.addView(progressBar);

        return rowView;

    }

    /**
     * The handlers read the listener fields at tap time, so a listener set here also applies to
     * rows built before the call.
     */
    public void setRowClickListener(RowClickListener listener) {
        rowClickListener = listener;
    }

    public void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * var is the Game prepared in createRow for this request, and progressBar is the bar placed in
     * that row.
     */
    public interface RowClickListener {
        void onRowClick(Game var, GameRequest request, ProgressBar progressBar);
    }

    /**
     * Receives the request's game id when either delete control in a row is tapped.
     */
    public interface DeleteListener {
        void onDelete(String gameReqId);
    }
}
