/*
 * Shows a tile exchange dialog with two rows: the player's rack and the tiles chosen for swapping.
 * setupAndGetView takes the rack letters and any preselected swap letters, and refreshTiles
 * rebuilds both rows. Tapping a tile moves it between rows, and the confirm text turns blue when
 * at least one tile is chosen and grey otherwise. Confirming joins the chosen letters and passes
 * them to the SwapListener when enough tiles remain unseen.
 */
package com.garnera.dranenix;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenix.models.TileView;

import app.core.constants.AnalyticsEvent;
import app.core.constants.AnalyticsScreen;
import app.core.constants.AppConstants;

public class SwapActivity implements View.OnClickListener {
    /**
     * Receives the chosen letters as one string, with blanks written as '*'.
     */
    public interface SwapListener {
		public abstract void onSwap(String tilesSelected);
	}

    private LinearLayout rackRow = null;
    private LinearLayout selectedRow = null;
    /**
     * Rack letters still shown in the rack row. removeSwapTilesFromRack trims this value, so it is
     * set fresh on each setupAndGetView call.
     */
    private String rackTiles = null;
    private LinearLayout.LayoutParams tileParams = null;
    private int tileSize = 0;
    private RelativeLayout selectedContainer = null;
    private RelativeLayout rackContainer = null;
    private TextView confirmButton = null;
    /**
     * Letters that start in the selected row; may be null or empty.
     */
    private String swapTiles = null;
    private SwapListener swapListener = null;
    private MainActivity mainActivity = null;
    View dialogView = null;

    SwapActivity(MainActivity mainActivity, SwapListener swapListener) {
        this.mainActivity = mainActivity;
        this.swapListener = swapListener;
        initViews();
    }

    /**
     * Posts to the UI thread so it can be called from any thread; the colour is #00a6f4 when a
     * swap is possible and #6e6d73 when nothing is selected.
     */
    private void updateConfirmColor(final boolean isAvailable) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmButton.setTextColor(Color.parseColor((isAvailable) ? "#00a6f4" : "#6e6d73"));
            }
        });
    }

    /**
     * Joins the letters of the selected row in display order. Nothing happens with no tiles
     * selected. Otherwise the swap is sent only when more than 8 tiles are unseen, and the
     * analytics event is logged whether or not it was sent.
     */
    private void confirmSwap() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < selectedRow.getChildCount(); i++) {
            text.append("" + ((TileView) selectedRow.getChildAt(i)).letter);
        }
        if (text.length() > 0) {
            String tilesText = text.toString();
            if (Integer.parseInt(mainActivity.gameData.getGame().unseenTileCount) > 8) {
            	// blank tiles are sent as '*'
            	if (swapListener != null) swapListener.onSwap(tilesText.replace(' ', '*'));
            } else {
                mainActivity.showAlert(R.string.d_oops, mainActivity.getString(R.string.swap_not_possible));
            }
            mainActivity.logEvent(AnalyticsScreen.SWAP_SCREEN.name(), AnalyticsEvent.TILES_SWAPPED.name());
        }
    }

    private void initViews() {
        dialogView = View.inflate(mainActivity, R.layout.swap_dialog, null);
        RelativeLayout container = (RelativeLayout) dialogView.findViewById(R.id.rlSwapContainer);
        container.setPadding(mainActivity.scaleSize(5), mainActivity.scaleSize(120), mainActivity.scaleSize(5), 0);
        dialogView.findViewById(R.id.rlnewheading).getLayoutParams().height = mainActivity.scaleHeight(35);
        TextView headerTitle = (TextView) dialogView.findViewById(R.id.ivLexulous);
        headerTitle.setTypeface(mainActivity.gameData.getFonts().bold);
        headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleTextSize(16));
        TextView headerBody = (TextView) dialogView.findViewById(R.id.tvSwapHeaderTxt);
        headerBody.setTypeface(mainActivity.gameData.getFonts().bold);
        headerBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleTextSize(12));
        // One scaled size shared by tile width, tile height and the height of both rows.
        tileSize = mainActivity.scaleSize(28);
        dialogView.findViewById(R.id.rlSwapHeader).setPadding(mainActivity.scaleSize(16), mainActivity.scaleSize(16), mainActivity.scaleSize(16), mainActivity.scaleSize(16));
        dialogView.findViewById(R.id.rlSwapBodyTag3).setPadding(mainActivity.scaleSize(16), mainActivity.scaleSize(16), mainActivity.scaleSize(16), mainActivity.scaleSize(16));
        rackContainer = (RelativeLayout) dialogView.findViewById(R.id.rlSwapBodyTag2);
        rackContainer.getLayoutParams().height = mainActivity.scaleHeight(64);
        LinearLayout.LayoutParams currentTileParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, tileSize);
        rackRow = new LinearLayout(mainActivity);
        rackRow.setOrientation(0);
        rackContainer.addView(rackRow, currentTileParam);
        TextView headerRackTitle1 = (TextView) dialogView.findViewById(R.id.tvSwapHeaderTxt1);
        headerRackTitle1.setTypeface(mainActivity.gameData.getFonts().regular);
        headerRackTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleTextSize(12));
        headerBody.setText(mainActivity.getString(R.string.exchange_tiles));
        selectedContainer = (RelativeLayout) dialogView.findViewById(R.id.rlSwapBodyTag5);
        selectedContainer.getLayoutParams().height = mainActivity.scaleHeight(64);
        selectedRow = new LinearLayout(mainActivity);
        selectedRow.setOrientation(0);
        selectedContainer.addView(selectedRow, currentTileParam);
        // Shared by every tile added to either row, with a scaled 2-pixel gap to the right.
        tileParams = new LinearLayout.LayoutParams(tileSize, tileSize);
        tileParams.rightMargin = mainActivity.scaleSize(2);
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(mainActivity.scaleSize(16), mainActivity.scaleSize(16), 0, 0);
        confirmButton = (TextView) dialogView.findViewById(R.id.ivSwapBtn);
        confirmButton.setLayoutParams(parms);
        confirmButton.setText(mainActivity.getString(R.string.click_here_to_confirm));
        confirmButton.setTypeface(mainActivity.gameData.getFonts().bold);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.scaleTextSize(12));
        confirmButton.setOnClickListener(this);
    }

    /**
     * Both rows are cleared first, so repeated calls do not duplicate tiles. Preselected swap
     * letters are removed from the rack text before the rack row is built, so a letter never shows
     * in both rows.
     */
    private void refreshTiles() {
        selectedRow.removeAllViews();
        rackRow.removeAllViews();
        if (swapTiles != null && swapTiles.length() > 0) {
            removeSwapTilesFromRack();
            for (int i = 0; i < swapTiles.length(); i++) {
                // Each listener treats atHomeRow as meaning the tile is still in the row it was
                // created in; for these tiles that is the selected row.
                TileView tile = new TileView(mainActivity, swapTiles.charAt(i), tileSize, new TileView.OnTileClickListener() {
                    public void onTileClick(TileView tile) {
                        // tapping moves the tile between the selected row and the rack
                        if (tile.atHomeRow) {
                            selectedRow.removeView(tile);
                            rackRow.addView(tile, tileParams);
                            tile.atHomeRow = (false);
                            // The confirm colour is dimmed only once the selected row is empty.
                            if(selectedRow.getChildCount() == 0) {
                                updateConfirmColor(false);
                            }
                        } else {
                            rackRow.removeView(tile);
                            selectedRow.addView(tile, tileParams);
                            tile.atHomeRow = (true);
                            updateConfirmColor(true);
                        }
                    }
                });
                selectedRow.addView(tile, tileParams);
            }
        }
        for (int i = 0; i < rackTiles.length(); i++) {
            // For rack tiles the home row is the rack, so these branches mirror the listener
            // above.
            TileView tile = new TileView(mainActivity, rackTiles.charAt(i), tileSize, new TileView.OnTileClickListener() {
                public void onTileClick(TileView tile) {
                    if (tile.atHomeRow) {
                        rackRow.removeView(tile);
                        selectedRow.addView(tile, tileParams);
                        tile.atHomeRow = (false);
                        updateConfirmColor(true);
                    } else {
                        selectedRow.removeView(tile);
                        rackRow.addView(tile, tileParams);
                        tile.atHomeRow = (true);
                        if(selectedRow.getChildCount() == 0) {
                            updateConfirmColor(false);
                        }
                    }
                }
            });
            rackRow.addView(tile, tileParams);
        }
        // Sets the starting confirm colour from the initial selection.
        if (selectedRow.getChildCount() == 0) {
            updateConfirmColor(false);
        } else {
            updateConfirmColor(true);
        }
    }

    /**
     * Removes one occurrence, the first, of each swap letter from rackTiles. For example, rack
     * ABCAD with swap letters AD: A is found at 0, giving BCAD; then D is found at the last index,
     * giving BCA. A letter not in the rack and not matched by the first two branches leaves the
     * rack unchanged.
     */
    private void removeSwapTilesFromRack() {
        if (swapTiles != null && swapTiles.length() > 0) {
            for (int i = 0; i < swapTiles.length(); i++) {
                if (rackTiles.indexOf(swapTiles.charAt(i)) == 0) {
                    rackTiles = rackTiles.substring(1, rackTiles.length());
                } else if (rackTiles.indexOf(swapTiles.charAt(i)) == (rackTiles.length() - 1)) {
                    rackTiles = rackTiles.substring(0, rackTiles.length() - 1);
                } else {
                    int index = rackTiles.indexOf(swapTiles.charAt(i));
                    if (index > -1) rackTiles = rackTiles.substring(0, index) + rackTiles.substring(index + 1, rackTiles.length());
                }
            }
        }
    }

    /**
     * Must be called before showing the dialog; it stores the letters, rebuilds both rows and tags
     * the view with the swap screen name.
     */
    public View setupAndGetView(String currentTiles, String swapTiles) {
        rackTiles = currentTiles;
        this.swapTiles = swapTiles;
        refreshTiles();
        dialogView.setTag(AppConstants.Screen.SWAP.name());
        return dialogView;
    }

    /**
     * Plays the tap sound for any click, but only the confirm button triggers a swap.
     */
    @Override
    public void onClick(View v) {
        mainActivity.soundPlayer.play(AppConstants.ACTION_TAP);
        if (v.getId() == R.id.ivSwapBtn) confirmSwap();
    }
}
