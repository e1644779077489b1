/*
 * Draws one square tile of a fixed pixel size: a grey tile bitmap, the upper-cased letter, and its
 * point value near the bottom when above zero. Taps are forwarded to an OnTileClickListener, and
 * the public selected flag, which starts true, is read and flipped only by that listener's owner.
 */
package com.garnera.playlive;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.View;

import constants.AppConstants;
import com.garnera.dranenix.MainActivity;

public class SwapTile extends View {
    private MainActivity activity = null;
    private final Paint paint = new Paint();
    private int points = 0, size = 0;
    public boolean blank, selected = true;
    private final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    public char letter;

    public SwapTile(final MainActivity mainActivity, char c, int width, final OnTileClickListener listener) {
        super(mainActivity);
        activity = mainActivity;
        size = width;
        letter = c;
        // letter must be assigned before this lookup because the tile itself is passed in; a space
        // keeps 0 points, so no number is drawn for it.
        if (letter != ' ') points = activity.appStorage.getLiveGame().getLetterPoints(this);
        // Any non-letter, such as a space or '*', counts as blank and gets different text offsets
        // in onDraw.
        if (!Character.isLetter(letter)) blank = true;
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { if (listener != null) listener.onTileClicked(SwapTile.this); }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rect = new Rect(0, 0, size, size);
        canvas.setDrawFilter(drawFilter);
        // When storage or its billing manager is null the bitmap is skipped and only the text is
        // drawn.
        if (activity.appStorage != null && activity.appStorage.getBillingManager() != null)
            canvas.drawBitmap(activity.appStorage.getBillingManager().getTileBitmap(AppConstants.TileColor.TILE_GRAY), null, rect, paint);
        paint.setARGB(255, 0, 0, 0);
        paint.setTextSize((size * 0.60f) + 3);
        String letterStr = Character.toString(letter).toUpperCase();
        Rect bounds = new Rect();
        paint.getTextBounds(letterStr, 0, 1, bounds);
        // At size 28 the text is 19.8px. A non-blank letter starts at x = 2.25*28/6 = 10.5 minus
        // half its width, with its baseline at 2.12*28/3 ≈ 19.8. A blank starts at x ≈ 13.0 and
        // has its baseline at ≈ 20.6.
        canvas.drawText(letterStr,
                (float) ((((blank ? 2 : 2.25) * rect.right) / (blank ? 4.3 : 6)) - (bounds.width() / 2)),
                (float) (((blank ? 2.21 : 2.12) * rect.bottom) / 3), paint);
        // Only the first digit is measured. At size 28 the digits are 9.4px with baseline 25.2,
        // and x is 18 plus half a digit width for one digit, or 14 plus half a digit width for two
        // digits.
        if (points > 0) {
            paint.setTextSize((size * 0.30f) + 1);
            Rect pointsBounds = new Rect();
            paint.getTextBounds(Integer.toString(points), 0, 1, pointsBounds);
            if (points > 9)
                canvas.drawText(Integer.toString(points),
                        (float) (((3.5 * rect.right) / 7) + (pointsBounds.width() / 2)), (float) ((4.5 * rect.bottom) / 5), paint);
            else
                canvas.drawText(Integer.toString(points),
                        (float) (((4.5 * rect.right) / 7) + (pointsBounds.width() / 2)), (float) ((4.5 * rect.bottom) / 5), paint);
        }
    }

    public interface OnTileClickListener { void onTileClicked(SwapTile tile); }
}
