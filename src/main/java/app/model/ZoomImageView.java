/*
 * An image view that fits its picture to the view, lets the user pinch-zoom between minZoom and
 * maxZoom, drag when the zoomed image overflows, and fling sideways through a list of image URLs.
 * One touch listener feeds every event to both a ScaleGestureDetector and a GestureDetector, then
 * handles dragging itself. Drag, zoom and fitting all edit the same matrix and call
 * clampTranslation to keep the image within bounds. onMeasure computes the fitted content size
 * that dragging, zooming and clamping rely on. The static GameSettings.zoomImageShowing flag marks
 * a zoomed-in image, and flings do nothing while it is set.
 */
package app.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import app.codec2.GameSettings;

import com.garnera.playlive.GameState;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.ZoomImageActivity;

import java.util.Vector;

public class ZoomImageView extends ImageView implements GestureDetector.OnGestureListener {


    private MainActivity activity = null;
    ImageLoader imageLoader;

    int currentIndex;
    boolean useSavedList;
    //--------------------------------------------------------------------//
    /** 
     * constructor 
     * @param context 
     */ 
    public ZoomImageView(ZoomImageActivity context) { 
      super(context); 
      // init only wires up the detectors, matrix and touch listener, so it can run before the
      // remaining fields are set.
      init(context);

        // Starts unzoomed so the first fling can change images.
        GameSettings.zoomImageShowing = false;
        imageLoader = new ImageLoader(context);
        activity = context;
        // Index of the first image shown, within the URL list that useSavedList selects.
        currentIndex = context.getImagePosition();
        // When this is true, onFling uses GameState.recentTokens instead of chatLines.
        useSavedList = context.isLive();

    } 

    //--------------------------------------------------------------------//
    /** 
     * initialize with values 
     * @param context 
     */ 
    private void init(Context context) { 
      // make the view clickable to activate touch events 
      super.setClickable(true); 
      // set this context 
      this.context = context; 
      // Create our ScaleGestureDetector 
      scaleDetector = new ScaleGestureDetector(context, new ScaleListener()); 
      // This view is its own gesture listener. Only onFling does any work; the other callbacks
      // return false or do nothing.
      gestureDetector = new GestureDetector(context, this); 
      // create the matrix to scale the image when we zoom 
      matrix = new Matrix(); 
      // Scratch buffer for Matrix.getValues, reused by clampTranslation.
      matrixValues = new float[9]; 
      setImageMatrix(matrix); 
      // MATRIX scale type makes the ImageView draw through this matrix, so setImageMatrix controls
      // all placement.
      setScaleType(ScaleType.MATRIX); 

      // listen to touch events 
      this.setOnTouchListener(new View.OnTouchListener() { 
        @Override 
        public boolean onTouch(View v, MotionEvent event) { 
          // pass along touch events to our scalegesturedetector 
          scaleDetector.onTouchEvent(event); 
          // Both detectors see every event, so a pinch also reaches the switch below. onScaleBegin
          // setting zoom mode is what stops ACTION_MOVE from dragging during a pinch.
          gestureDetector.onTouchEvent(event); 
          PointF curr = new PointF(event.getX(), event.getY()); 

          switch (event.getAction()) { 
            // touch down: remember where the drag started 
            case MotionEvent.ACTION_DOWN: 

              // downPoint stays fixed for the whole gesture, so ACTION_UP can tell a tap from a
              // drag.
              lastTouch.set(curr); 
              downPoint.set(lastTouch);
              touchMode = MODE_DRAG; 
              break; 

            case MotionEvent.ACTION_MOVE: 
              if (touchMode == MODE_DRAG) { 
                float deltaX = curr.x - lastTouch.x; 
                float deltaY = curr.y - lastTouch.y; 
                // Uses the scaled size of the fitted image; an axis whose scaled size fits inside
                // the view gets no movement.
                float scaleWidth = contentWidth * zoom; 
                float scaleHeight = contentHeight * zoom; 
                deltaX = applyIfOverflow(deltaX, viewWidth, scaleWidth);
                deltaY  = applyIfOverflow(deltaY, viewHeight, scaleHeight);
                matrix.postTranslate(deltaX, deltaY); 
                clampTranslation(); 
                lastTouch.set(curr.x, curr.y); 

              } 
              break; 

            case MotionEvent.ACTION_UP: 
              touchMode = MODE_NONE; 
              // Lifting 2 px right and 1 px down from the down point counts as a click; 3 px on
              // either axis does not.
              int deltaX = (int) Math.abs(curr.x - downPoint.x); 
              int deltaY = (int) Math.abs(curr.y - downPoint.y);
              if (deltaX < 3 && deltaY < 3) {
                performClick();
              }
              break;

            case MotionEvent.ACTION_POINTER_UP: 
              // Ends drag or zoom mode, so further finger movement is ignored until the next
              // ACTION_DOWN.
              touchMode = MODE_NONE; 
              break; 
          } 

          // Reapplies the matrix after every event, because the drag code or the scale listener
          // may have changed it.
          setImageMatrix(matrix); 
          // indicate event was handled 
          invalidate(); 

          return true; 
        } 
      });
    }



    //--------------------------------------------------------------------//
    // the next 3 methods alter the Matrix to keep the image centered 
    // when it is scrolled/dragged or zoomed 

    void clampTranslation() { 
      // Reads the current offset from the matrix and shifts it back by however far it lies outside
      // the allowed range on each axis.
      matrix.getValues(matrixValues); 
      float currentX = matrixValues[Matrix.MTRANS_X]; 
      float currentY = matrixValues[Matrix.MTRANS_Y]; 
      float scaleWidth = contentWidth * zoom;
      float scaleHeight = contentHeight * zoom;
      float fixTransX = computeClamp(currentX, viewWidth, scaleWidth);
      float fixTransY = computeClamp(currentY, viewHeight, scaleHeight);
      if (fixTransX != 0 || fixTransY != 0) matrix.postTranslate(fixTransX, fixTransY);
    } 

    /**
     * Passes the drag delta through only when the scaled content is wider or taller than the view
     * on that axis. A 300 px wide image in a 400 px view gets 0.
     */
    float applyIfOverflow(float deltaTrans, float bound, float content) {
      if (content <= bound) {
        return 0;
      }
      else {
        return deltaTrans;
      }
    }

    /**
     * Content smaller than the view may sit anywhere from 0 to bound minus content. Larger content
     * must cover the view, from bound minus content up to 0. With bound 400, content 600 and
     * offset 50, this returns -50, which pulls the left edge back to the view edge.
     */
    float computeClamp(float currentTrans, float bound, float content) {
      float minTrans, maxTrans;
      if (content <= bound) {
        minTrans = 0;
        maxTrans = bound - content;
      } else {
        minTrans = bound - content;
        maxTrans = 0;
      }
      if (currentTrans < minTrans)
        return -currentTrans + minTrans;
      if (currentTrans > maxTrans)
        return -currentTrans + maxTrans;
      return 0;
    }

      @Override 
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // store view width and height (given by onMeasure method) 
        viewWidth = MeasureSpec.getSize(widthMeasureSpec); 
        viewHeight = MeasureSpec.getSize(heightMeasureSpec); 

        // Zero sizes are skipped, and the image is refitted only while zoom is 1, so a zoomed
        // image keeps its placement.
        if ( (prevViewHeight !=  viewWidth || prevViewHeight !=  viewHeight) && (viewWidth != 0) && (viewHeight != 0) ) {

          prevViewHeight = viewHeight;
          prevViewWidth = viewWidth;

          if (zoom == 1) {

            Drawable drawable = getDrawable(); 
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) 
              return; // if no image is set then finish 

            int bmWidth = drawable.getIntrinsicWidth(); 
            int bmHeight = drawable.getIntrinsicHeight(); 
            Log.d("bmSize","bmWidth: "+bmWidth+" bmHeight : "+bmHeight);
            float scaleX = (float) viewWidth / (float) bmWidth; 
            float scaleY = (float) viewHeight / (float) bmHeight; 


            // The smaller ratio fits the whole image. A 1000x800 view and a 500x500 image give
            // ratios 2 and 1.6, so the scale is 1.6 and the image draws at 800x800.
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);


            // Center the image 
            float redundantY = viewHeight - (scale * bmHeight);
            float redundantX = viewWidth - (scale * bmWidth);
            // Half the leftover space on each side centers the image; in that example redundantX
            // is 200, so the image starts 100 px from the left.
            matrix.postTranslate(redundantX / 2, redundantY / 2);

            // viewWidth minus the leftover equals scale times bmWidth, the fitted size at zoom 1,
            // which is 800 in the example.
            contentWidth = viewWidth - 2 * (redundantX / 2);
            contentHeight = viewHeight - 2 * (redundantY / 2);
            setImageMatrix(matrix); 
          }

          // Also runs when zoom is not 1, which keeps a zoomed image in bounds after a resize.
          clampTranslation(); 
        } 

      } 

    //--------------------------------------------------------------------//
    /** 
     * Respond to ScaleGestureDetector's events. 
     */ 
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener { 
      @Override 
      public boolean onScaleBegin(ScaleGestureDetector detector) { 
        // Keeps the touch listener's drag branch idle while a pinch is active.
        touchMode = MODE_ZOOM; 
        return true; 
      }



      //--------------------------------------------------------------------//
      @Override 
      public boolean onScale(ScaleGestureDetector detector) {

        float scaleFactor = detector.getScaleFactor();
        float origZoom = zoom;
        // zoom is the total magnification relative to the fitted image, and scaleFactor is cut
        // back at the limits so the matrix stays in step. With zoom 2.5 and factor 1.5 the product
        // would be 3.75, so zoom becomes 3 and the factor becomes 1.2.
        zoom *= scaleFactor;
        GameSettings.zoomImageShowing = true;

        // While zooming, the parent is asked not to intercept touch events. It may intercept again
        // once zoom reaches the minimum.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (zoom >= maxZoom) {
          zoom = maxZoom;
          scaleFactor = maxZoom / origZoom;
        } 
        else if (zoom <= minZoom) {

          getParent().requestDisallowInterceptTouchEvent(false);
          zoom = minZoom;
          scaleFactor = minZoom / origZoom;
          GameSettings.zoomImageShowing = false;

        } 

        // If either scaled dimension still fits inside the view, scaling pivots on the view center
        // so the image stays centered; otherwise it pivots on the pinch focus.
        if (contentWidth * zoom <= viewWidth || contentHeight * zoom <= viewHeight) 
          matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2); 
        else 
          matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY()); 
        clampTranslation();
        return true; 
      } 
    }

    @Override
    public boolean onDown(MotionEvent event) {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Swipes change images only while the zoom flag is clear. The raw X positions pick the
      // direction, and the X distance must exceed 120 px.
      if (!GameSettings.zoomImageShowing) {
        float xDistance = e2.getX() - e1.getX();
        float xDifference = e1.getX()  - e2.getX();;
        // Uses two classes named GameState: app.model.GameState supplies chat lines, and the
        // imported one supplies recent tokens when useSavedList is set.
        Vector<String> blurUrls = app.model.GameState.chatLines;
        if (useSavedList) {
          blurUrls = GameState.recentTokens;
        }




        // A 150 px swipe to the left moves to the next URL when one exists. These bounds checks
        // keep currentIndex between 0 and size minus 1.
        if(e1.getRawX() > e2.getRawX() && (currentIndex + 1) < blurUrls.size() && xDifference > 120) {

          currentIndex = currentIndex + 1;
          imageLoader.displayImage(blurUrls.get(currentIndex), this, 256, false);

        } else if(e1.getRawX() < e2.getRawX() && currentIndex - 1 >= 0 && xDistance > 120) {

          currentIndex = currentIndex - 1;
          imageLoader.displayImage(blurUrls.get(currentIndex), this, 256, false);

        }
      }

      return true;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
      return false;
    }


    /**
     * The scale listener checks this bound on each step, so lowering it below the current zoom
     * snaps zoom down to it on the next pinch.
     */
    public void setMaxZoom(float x) { 
      maxZoom = x; 
    } 

    Matrix matrix; 

    // We can be in one of these states 
    static final int MODE_NONE = 0; 
    static final int MODE_DRAG = 1; 
    static final int MODE_ZOOM = 2; 
    /**
     * Set to drag by ACTION_DOWN and to zoom by onScaleBegin, and cleared when fingers lift.
     */
    int touchMode = MODE_NONE; 

    // Remember some things for zooming 
    PointF lastTouch = new PointF(); 
    PointF downPoint = new PointF(); 
    /**
     * These bounds are relative to the fitted image, so a zoom of 1 means fitted.
     */
    float minZoom = 1f, maxZoom = 3f; 

    float zoom = 1f; 

    Context context; 

    ScaleGestureDetector scaleDetector; 
    GestureDetector gestureDetector;

    int viewWidth; 
    int viewHeight; 
    int prevViewHeight; 
    int prevViewWidth; 
    // Size of the fitted image at zoom 1 
    protected float contentWidth;
    /**
     * Zero until onMeasure first fits an image, so dragging moves nothing before then.
     */
    protected float contentHeight;
    float[] matrixValues; 




}
