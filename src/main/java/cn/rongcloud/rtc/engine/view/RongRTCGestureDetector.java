/*
 * Turns touch input into one Matrix that pinch-zooms and drags a rectangle the size of the layout,
 * and reports the result to listeners. onTouchEvent gives each event to the ScaleGestureDetector
 * first and then to the GestureDetector, which call back into onScale and onScroll on the same
 * thread. Each callback changes the matrix, clamps the scale, and pulls the mapped rectangle back
 * over the layout. It then reports scale and focus, the translation as a fraction of the scaled
 * size, and the mapped bounds. setLayoutSize should be called before gestures arrive, because
 * every bounds check and the mapped rectangle use that size.
 */
package cn.rongcloud.rtc.engine.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import io.rong.common.RLog;

public class RongRTCGestureDetector implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {
    private static final String TAG = RongRTCGestureDetector.class.getSimpleName();
    private Context mContext;
    private RongRTCGestureEvents gestureEvents;
    private RongRTCGestureLayoutEvents layoutEvents;
    private GestureDetector mGesture;
    private ScaleGestureDetector mScaleGesture;
    private final float[] matrixValues = new float[9];
    private int layoutWidth;
    private int layoutHeight;
    private Matrix matrix;
    private float preScale = 1.0f;
    /**
     * Starts true, so drags are ignored until a pinch has ended (onScaleEnd) or setScaling(false)
     * is called.
     */
    private boolean scaling = true;
    private boolean isCheckTopAndBottom = true;
    private boolean isCheckLeftAndRight = true;
    /**
     * When false, checkMatrixBounds does nothing, so the image can be dragged or zoomed out past
     * the layout edges.
     */
    private boolean checkBox = true;
    private float minScale = 1.0f;
    private float maxScale = 4.f;
    public RongRTCGestureDetector(Context mContext, RongRTCGestureEvents gestureEvents) {
        this.mContext = mContext;
        this.gestureEvents = gestureEvents;
        this.init();
    }

    public RongRTCGestureDetector(Context mContext){
        this(mContext, null);
    }

    public void setLayoutEvents(RongRTCGestureLayoutEvents layoutEvents) {
        this.layoutEvents = layoutEvents;
    }

    private synchronized void init() {
        this.matrix = new Matrix();
        this.matrix.reset();

        this.mScaleGesture = new ScaleGestureDetector(this.mContext, this);
        this.mGesture = new GestureDetector(this.mContext, this);
    }

    public synchronized void setLayoutSize(int layoutWidth, int layoutHeight){
        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;
    }
    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    public void setCheckTopAndBottom(boolean checkTopAndBottom) {
        isCheckTopAndBottom = checkTopAndBottom;
    }

    public void setCheckLeftAndRight(boolean checkLeftAndRight) {
        isCheckLeftAndRight = checkLeftAndRight;
    }

    public void setCheckBox(boolean checkBox) {
        this.checkBox = checkBox;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Changes nothing in the matrix; it only reports the current translation and bounds again, for
     * example after setLayoutSize.
     */
    public void requestSize(){
        updateTranslateAction();
    }
    public void setGestureEvents(RongRTCGestureEvents gestureEvents) {
        this.gestureEvents = gestureEvents;
    }

    /**
     * The scale detector must see every event before the gesture detector, so that scaling is
     * already set when onScroll runs. The return value comes only from the gesture detector.
     */
    public synchronized boolean onTouchEvent(MotionEvent ev) {
        if(mScaleGesture == null || mGesture == null){
            return false;
        }

        this.mScaleGesture.onTouchEvent(ev);
        return this.mGesture.onTouchEvent(ev);
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!this.scaling) {
            return true;
        }
        final float factorScale = detector.getScaleFactor();
        // preScale is reset to 1 in onScaleBegin and is not changed anywhere else here, so scale
        // equals the detector's factor for this event, and postScale builds up the total zoom.
        float scale = factorScale / this.preScale;
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();
        RLog.d(TAG, "onScale: " + scale +" focusX : " + focusX + " focusY:" + focusY + " factorScale : " + factorScale);
        this.matrix.postScale(scale, scale, focusX, focusY);
        // The order matters: clamp the scale first, then fix the edges with the final size, then
        // report.
        this.checkScale(focusX, focusY);
        this.checkMatrixBounds();
        updateScaleGestureAction(focusX, focusY);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        RLog.d(TAG, "onScaleBegin: ");
        this.preScale = 1.0f;
        // Marks a pinch in progress so that onScroll skips translating while two fingers move.
        this.scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        RLog.d(TAG, "onScaleEnd: ");
        this.scaling = false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (this.scaling) {
            return true;
        }
        // distanceX and distanceY are the last position minus the new one, so they are negated to
        // move the content with the finger.
        this.matrix.postTranslate(distanceX * -1f, distanceY * -1f);
        this.checkMatrixBounds();
        updateTranslateAction();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        RLog.d(TAG, "onLongPress: ");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * The translation is divided by the scaled size, e.g. MTRANS_X of -50 with a mapped width of
     * 200 gives -0.25. The layout listener gets the mapped bounds truncated to ints.
     */
    private void updateTranslateAction() {
        RectF rectF = getMatrixRectF();
        if(gestureEvents != null){
            float width = rectF.width();
            float height = rectF.height();
            float translateX = getMatrixTranslateX();
            float translateY = getMatrixTranslateY();
            RLog.d(TAG, "updateTranslateAction: translateX: " + translateX + " translateY " + translateY);
            gestureEvents.onTranslate(translateX/width, translateY/height);
        }

        if(layoutEvents != null){
            layoutEvents.onGestureLayout((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        }
    }

    private void updateScaleGestureAction(float focusX, float focusY) {
        final float scale = getScale();
        RLog.d(TAG, "updateGestureAction: scale : " + scale);
        if(gestureEvents != null){
            gestureEvents.onScale(scale, focusX, focusY);
        }

        updateTranslateAction();
    }

    /**
     * Only uniform scales and translations are posted, so MSCALE_X equals the Y scale. These
     * getters share matrixValues and read it right after getValues refills it.
     */
    public final float getScale(){
        this.matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public final float getMatrixTranslateX(){
        this.matrix.getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_X];
    }

    public final float getMatrixTranslateY(){
        this.matrix.getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * Applies a correcting post-scale around the same focus, e.g. scale 0.8 with minScale 1 gives
     * factor 1.25, and scale 5 with maxScale 4 gives 0.8, so MSCALE_X lands exactly on the limit.
     */
    private void checkScale(float focusX, float focusY) {
        float scale = getScale();
        float scaleFactor;
        if (scale < minScale) {
            scaleFactor = minScale / scale;
        } else if (scale > maxScale) {
            scaleFactor = maxScale / scale;
        } else {
            scaleFactor = 1.0f;
        }
        matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
    }


    private void checkMatrixBounds() {
        if(!checkBox){
            return;
        }
        RectF matrixRectF = getMatrixRectF();
        float deltaX = 0.0f;
        float deltaY = 0.0f;
        // If the rectangle is smaller than the layout, both the top and the bottom checks can
        // hold; the bottom check runs later and wins. The same holds for right over left.
        if(matrixRectF.top > 0.0f && isCheckTopAndBottom){
            deltaY = -matrixRectF.top;
        }
        if(matrixRectF.bottom < layoutHeight && isCheckTopAndBottom){
            deltaY = layoutHeight - matrixRectF.bottom;
        }


        // Example: layout width 100 at scale 2 gives a mapped width of 200; if left is 30, deltaX
        // is -30 and the left edge snaps to 0.
        if(matrixRectF.left > 0.0f && isCheckLeftAndRight){
            deltaX = -matrixRectF.left;
        }

        if(matrixRectF.right < layoutWidth && isCheckLeftAndRight){
            deltaX = layoutWidth - matrixRectF.right;
        }

        this.matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Maps the unscaled layout rectangle (0,0,width,height) through the current matrix, so its
     * edges show where the zoomed content now lies.
     */
    private RectF getMatrixRectF() {
        RectF rectF = new RectF();
        rectF.set(0.0f, 0.0f, this.layoutWidth, this.layoutHeight);
        this.matrix.mapRect(rectF);
        RLog.d(TAG, "scroll left : " + rectF.left + " top: " + rectF.top + " right : " + rectF.right + " bottom : " + rectF.bottom);
        return rectF;
    }

    /**
     * onTranslate receives fractions of the scaled size, not pixels, and onScale receives the
     * total scale, not the factor for each event.
     */
    public interface RongRTCGestureEvents {
        void onScale(float scaleFactor, float focusX, float focusY);

        void onTranslate(float translateX, float translateY);
    }

    public interface RongRTCGestureLayoutEvents{
        void onGestureLayout(int l, int t, int r, int b);
    }
}
