/*
 * Builds a tile-exchange panel with two horizontal rows: the player's rack and the tiles chosen
 * for exchange. createView must run after construction; it pulls the preselected letters out of
 * the rack string, fills both rows, and returns the same inflated root view each time. Tapping a
 * tile moves it to the other row, and the confirm label's colour shows whether the exchange row
 * holds any tile. Confirming gathers the exchange row's letters and passes them to the listener
 * only when the live callback's remaining-tile count, parsed as an integer, is above eight.
 */
package com.garnera.playlive;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.codec2.AnalyticsEvent;
import constants.AppConstants;
import app.codec2.ScreenIds;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class SwapDialog implements View.OnClickListener {
    public interface OnSwapConfirmListener { void onSwapConfirmed(String swapLetters); }

    private MainActivity activity;
    private OnSwapConfirmListener listener;
    /**
     * Both rows are created in initViews and only ever receive SwapTile children, which submitSwap
     * relies on when it casts them.
     */
    private LinearLayout rackRow = null, swapRow = null;
    /**
     * removeSwappedFromRack rewrites this, so after createView it holds only the letters not
     * preselected for exchange.
     */
    private String rackLetters = null;
    /**
     * A single instance, tileSize square with a small right margin, shared by every tile added to
     * either row.
     */
    private LinearLayout.LayoutParams tileParams = null;
    private int tileSize = 0;
    private RelativeLayout swapContainer = null, rackContainer = null;
    private TextView confirmButton = null;
    private String swapLetters = null;
    View rootView = null;

    SwapDialog(MainActivity act, OnSwapConfirmListener listener) {
        activity = act; this.listener = listener; initViews();
    }

    /**
     * Only recolours the label, blue when active and grey otherwise; it stays clickable, and
     * submitSwap does nothing when the exchange row is empty.
     */
    private void setConfirmActive(boolean active) {
        confirmButton.setTextColor(Color.parseColor(active ? "#00a6f4" : "#6e6d73"));
    }

    /**
     * Letters are read in row order: tiles 'Q', ' ', 'Z' give "Q Z", passed on as "Q*Z". With a
     * remaining count of 9 the listener is called; with 8 or fewer the error dialog is shown
     * instead. The analytics event is logged in both of these cases, but not when the row is
     * empty.
     */
    private void submitSwap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < swapRow.getChildCount(); i++)
            sb.append(""+((SwapTile) swapRow.getChildAt(i)).letter);
        if (sb.length() > 0) {
            String tiles = sb.toString();
            if (Integer.parseInt(activity.appStorage.getLiveCallback().remainingTiles) > 8) {
                // blank tiles are sent as '*'
                if (listener != null) listener.onSwapConfirmed(tiles.replace(' ', '*'));
            } else {
                activity.showErrorDialog(R.string.d_oops, activity.getString(R.string.swap_not_possible));
            }
            activity.logFirebaseEvent(ScreenIds.SWAP_SCREEN.name(), AnalyticsEvent.TILES_SWAPPED.name());
        }
    }

    /**
     * Sizes come from the activity's scaleWidth and scaleHeight methods; these views are built
     * once per SwapDialog and reused by every createView call.
     */
    private void initViews() {
        rootView = View.inflate(activity, R.layout.swap_dialog, null);
        ((RelativeLayout) rootView.findViewById(R.id.rlSwapContainer)).setPadding(activity.scaleWidth(5), activity.scaleWidth(120), activity.scaleWidth(5), 0);
        ((RelativeLayout) rootView.findViewById(R.id.rlnewheading)).getLayoutParams().height = activity.scaleHeight(35);
        TextView tvScreenLabel = (TextView) rootView.findViewById(R.id.ivLexulous);
        tvScreenLabel.setTypeface(activity.appStorage.getCurrentUser().primaryTypeface);
        tvScreenLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(16));
        TextView tvSectionLabel = (TextView) rootView.findViewById(R.id.tvSwapHeaderTxt);
        tvSectionLabel.setTypeface(activity.appStorage.getCurrentUser().primaryTypeface);
        tvSectionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        tileSize = activity.scaleWidth(28);
        rootView.findViewById(R.id.rlSwapHeader).setPadding(activity.scaleWidth(16), activity.scaleWidth(16), activity.scaleWidth(16), activity.scaleWidth(16));
        rootView.findViewById(R.id.rlSwapBodyTag3).setPadding(activity.scaleWidth(16), activity.scaleWidth(16), activity.scaleWidth(16), activity.scaleWidth(16));
        rackContainer = (RelativeLayout) rootView.findViewById(R.id.rlSwapBodyTag2);
        rackContainer.getLayoutParams().height = activity.scaleHeight(64);
        // The same params object is added to both rows, so each row wraps its width and is
        // tileSize tall.
        LinearLayout.LayoutParams packedSize = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tileSize);
        rackRow = new LinearLayout(activity); rackRow.setOrientation(LinearLayout.HORIZONTAL);
        rackContainer.addView(rackRow, packedSize);
        TextView tvExchangeLabel = (TextView) rootView.findViewById(R.id.tvSwapHeaderTxt1);
        tvExchangeLabel.setTypeface(activity.appStorage.getCurrentUser().secondaryTypeface);
        tvExchangeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        tvSectionLabel.setText(activity.getString(R.string.exchange_tiles));
        swapContainer = (RelativeLayout) rootView.findViewById(R.id.rlSwapBodyTag5);
        swapContainer.getLayoutParams().height = activity.scaleHeight(64);
        swapRow = new LinearLayout(activity); swapRow.setOrientation(LinearLayout.HORIZONTAL);
        swapContainer.addView(swapRow, packedSize);
        tileParams = new LinearLayout.LayoutParams(tileSize, tileSize);
        tileParams.rightMargin = activity.scaleWidth(2);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(activity.scaleWidth(16), activity.scaleWidth(16), 0, 0);
        confirmButton = (TextView) rootView.findViewById(R.id.ivSwapBtn);
        confirmButton.setLayoutParams(btnParams);
        confirmButton.setText(activity.getString(R.string.click_here_to_confirm));
        confirmButton.setTypeface(activity.appStorage.getCurrentUser().primaryTypeface);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.scaleWidthFloat(12));
        // Only the confirm label is wired to this class's onClick.
        confirmButton.setOnClickListener(this);
    }

    /**
     * Both rows are cleared and rebuilt. Every tile starts with selected true, and each row's
     * listener reads the flag differently: a tile created in the exchange row goes to the rack
     * when the flag is true, while a tile created in the rack goes to the exchange row when it is
     * true. The flag flips on every tap, so each tap moves the tile to the row it is not in.
     */
    private void populateTiles() {
        swapRow.removeAllViews();
        rackRow.removeAllViews();
        // The rack string is trimmed before the rack tiles are built, so preselected letters do
        // not also appear in the rack row.
        if (swapLetters != null && swapLetters.length() > 0) {
            removeSwappedFromRack();
            for (int i = 0; i < swapLetters.length(); i++)
                swapRow.addView(new SwapTile(activity, swapLetters.charAt(i), tileSize, new SwapTile.OnTileClickListener() {
                    @Override
                    public void onTileClicked(SwapTile tile) {
                        if (tile.selected) {
                            swapRow.removeView(tile); rackRow.addView(tile, tileParams); tile.selected = false;
                            if (swapRow.getChildCount() == 0) setConfirmActive(false);
                        } else {
                            rackRow.removeView(tile); swapRow.addView(tile, tileParams); tile.selected = true;
                            setConfirmActive(true);
                        }
                    }
                }), tileParams);
        }
        // rackLetters must be non-null here; an empty string gives an empty rack row.
        for (int i = 0; i < rackLetters.length(); i++)
            rackRow.addView(new SwapTile(activity, rackLetters.charAt(i), tileSize, new SwapTile.OnTileClickListener() {
                @Override
                public void onTileClicked(SwapTile tile) {
                    if (tile.selected) {
                        rackRow.removeView(tile); swapRow.addView(tile, tileParams); tile.selected = false;
                        setConfirmActive(true);
                    } else {
                        swapRow.removeView(tile); rackRow.addView(tile, tileParams); tile.selected = true;
                        if (swapRow.getChildCount() == 0) setConfirmActive(false);
                    }
                }
            }), tileParams);
        // The initial colour reflects whether any letters were preselected.
        if (swapRow.getChildCount() == 0) setConfirmActive(false); else setConfirmActive(true);
    }

    // Takes the letters already marked for swapping out of the rack letters.
    private void removeSwappedFromRack() {
        // One occurrence is removed per swap letter, always the first in the rack: rack "AAB" with
        // swap "A" becomes "AB". With rack "CATS" and swap "CT", C is at index 0 so the head is
        // cut, giving "ATS", then T at index 1 is cut from the middle, giving "AS". In a non-empty
        // rack, a letter that is not found is skipped by the idx check.
        if (swapLetters != null && swapLetters.length() > 0) {
            for (int i = 0; i < swapLetters.length(); i++)
                if (rackLetters.indexOf(swapLetters.charAt(i)) == 0)
                    rackLetters = rackLetters.substring(1, rackLetters.length());
                else if (rackLetters.indexOf(swapLetters.charAt(i)) == rackLetters.length() - 1)
                    rackLetters = rackLetters.substring(0, rackLetters.length() - 1);
                else {
                    int idx = rackLetters.indexOf(swapLetters.charAt(i));
                    if (idx > -1) rackLetters = rackLetters.substring(0, idx) + rackLetters.substring(idx + 1, rackLetters.length());
                }
        }
    }

    /**
     * rack must be non-null, while swap may be null or empty. Each call rebuilds the tiles on the
     * same root view and tags it with the swap dialog type name.
     */
    public View createView(String rack, String swap) {
        rackLetters = rack; swapLetters = swap;
        populateTiles();
        rootView.setTag(AppConstants.DialogType.SWAP.name());
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The click sound plays before the id check.
        activity.session.playSound(AppConstants.CLICK_SOUND);
        if (v.getId() == R.id.ivSwapBtn) submitSwap();
    }
}
