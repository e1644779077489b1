/*
 * Stand-in for the SimpleRangeView library (not available here): a plain range bar with a start and an end thumb
 * over a row of positions. Dragging a thumb reports it through the track listener, and the range through the change
 * listener when the finger lifts.
 */
package me.bendik.simplerangeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleRangeView extends View {
    public interface OnTrackRangeListener {
        void onStartRangeChanged(SimpleRangeView view, int start);

        void onEndRangeChanged(SimpleRangeView view, int end);
    }

    public interface OnChangeRangeListener {
        void onRangeChanged(SimpleRangeView view, int start, int end);
    }

    private final int count = 7;
    private int start = 0, end = count - 1;
    private boolean draggingStart;
    private OnTrackRangeListener trackListener;
    private OnChangeRangeListener changeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleRangeView(Context context) { super(context); }

    public SimpleRangeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setStart(int start) { this.start = Math.max(0, Math.min(count - 1, start)); invalidate(); }

    public void setEnd(int end) { this.end = Math.max(0, Math.min(count - 1, end)); invalidate(); }

    public void setOnTrackRangeListener(OnTrackRangeListener listener) { trackListener = listener; }

    public void setOnChangeRangeListener(OnChangeRangeListener listener) { changeListener = listener; }

    private float xOf(int position) {
        float radius = getHeight() / 2f;
        return radius + position * (getWidth() - 2 * radius) / (count - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f, radius = y * 0.8f;
        paint.setStrokeWidth(y / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(0), y, xOf(count - 1), y, paint);
        paint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
        canvas.drawLine(xOf(start), y, xOf(end), y, paint);
        canvas.drawCircle(xOf(start), y, radius, paint);
        canvas.drawCircle(xOf(end), y, radius, paint);
    }

    /**
     * Touches only report positions to the track listener; the thumbs move only when it calls
     * setStart or setEnd, and lifting the finger reports the range as it then stands, whereas the
     * library moves its thumbs itself during a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int position = Math.round((event.getX() - xOf(0)) / Math.max(1f, xOf(1) - xOf(0)));
        position = Math.max(0, Math.min(count - 1, position));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                draggingStart = Math.abs(position - start) <= Math.abs(position - end) && position <= end;
                // fall through: the touch itself moves the thumb
            case MotionEvent.ACTION_MOVE:
                if (trackListener != null) {
                    if (draggingStart) trackListener.onStartRangeChanged(this, position);
                    else trackListener.onEndRangeChanged(this, position);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (changeListener != null) changeListener.onRangeChanged(this, start, end);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
