/*
 * Turns touch callbacks from TouchableImageView into incremental matrix changes. One finger pans;
 * two fingers scale about their starting midpoint and rotate. Each handler compares the current
 * point, distance or angle with the stored previous value, builds deltaMatrix from the difference,
 * pushes it to the view and stores the current value. mode becomes ONE_POINT on onDown, becomes
 * TWO_POINT on onMultiDown when the fingers are far enough apart, and returns to NONE on onUp,
 * onMultiUp or reset.
 */
package com.quadeno.laban.gif.view;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

public class TouchableImageViewTouchEventController {

    /**
     * Bounds for the view's cumulative scale, not for a single pinch step.
     */
    private static float SCALE_MAX_LIMIT = 10.f;
    private static float SCALE_MIN_LIMIT = 0.1f;

    /**
     * Finger spacing in pixels below which pinching is ignored, which keeps the distance ratio
     * away from tiny denominators.
     */
    private static float MultiPointMinDistance = 10;

    private PointF previousPoint = new PointF();
    private PointF pivotPoint = new PointF();
    private float previousDistance = 1.f;
    private float previousRotation = 0.f;
    
    private Matrix deltaMatrix = new Matrix();
    private TouchState mode = TouchState.NONE;
    
    private boolean matrixChanged = false;

    public boolean isMatrixChanged() {
        return matrixChanged;
    }

    private void applyDeltaMatrix(TouchableImageView targetView) {
        targetView.applyDeltaMatrix(deltaMatrix);

        targetView.invalidate();
        // The layout pass does not reset the matrix, because onLayout frames the image only on the
        // first layout.
        targetView.requestLayout();

        // Clearing the delta ensures the same change is never applied twice.
        deltaMatrix.reset();
        matrixChanged = true;
    }
    
    private float calcDistance(MotionEvent event) {
        final float diffX = event.getX(0) - event.getX(1);
        final float diffY = event.getY(0) - event.getY(1);
        return (float)Math.sqrt((diffX * diffX) + (diffY * diffY));
    }


    private void calcPivotPoint(PointF point, MotionEvent event) {
        final float x = event.getX(0) + event.getX(1);
        final float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * Angle of the vector from pointer 1 to pointer 0, in degrees from -180 to 180.
     */
    private float calcRotation(MotionEvent event) {
        final double radians = Math.atan2(event.getY(0) - event.getY(1),
                event.getX(0) - event.getX(1));
        return (float)Math.toDegrees(radians);
    }

    public void onDown(float x, float y) {

        previousPoint.set(x, y);

        mode = TouchState.ONE_POINT;

        matrixChanged = false;
    }


    public void onMultiDown(TouchableImageView targetView, MotionEvent event) {
        if (targetView == null) return;
        previousDistance = calcDistance(event);
        // If the fingers start closer than 10 px, mode stays ONE_POINT. onMultiScroll then does
        // nothing until another second finger goes down.
        if (previousDistance > MultiPointMinDistance) {
            calcPivotPoint(pivotPoint, event);
            mode = TouchState.TWO_POINT;
        }
        previousRotation = calcRotation(event);
    }

    public boolean onMove(TouchableImageView targetView, float pointX, float pointY) {

        // In NONE mode the delta stays identity but is still applied, which sets matrixChanged.
        deltaMatrix.reset();

        if (mode == TouchState.ONE_POINT) {
            float dx = pointX - previousPoint.x;
            float dy = pointY - previousPoint.y;

            deltaMatrix.postTranslate(dx, dy);
        }

        // Always updated, so panning continues from the latest point.
        previousPoint.set(pointX, pointY);

        applyDeltaMatrix(targetView);

        return false;
    }

    public boolean onMultiScroll(TouchableImageView targetView, MotionEvent event) {

        if (targetView == null) return false;

        deltaMatrix.reset();

        if (mode == TouchState.TWO_POINT) {
            final float newDistance = calcDistance(event);
            if (newDistance > MultiPointMinDistance ) {
                float currentScale = targetView.getCurrentScale();

                // Example: previousDistance 200 and newDistance 300 give 1.5. With currentScale 8
                // the total is 12, above 10, so no scale is applied. previousDistance still
                // becomes 300, so the rejected step is dropped rather than accumulated.
                float targetScale = (newDistance / previousDistance);
                float totalScale = currentScale * targetScale;

                if (totalScale <= SCALE_MAX_LIMIT && totalScale >= SCALE_MIN_LIMIT) {
                    // The pivot stays at the midpoint captured in onMultiDown for the whole
                    // gesture.
                    deltaMatrix.postScale(targetScale, targetScale, pivotPoint.x, pivotPoint.y);
                    targetView.setCurrentScale(totalScale);
                }
                previousDistance = newDistance;
            }

            final float rotation = calcRotation(event);
            // With three or more pointers no rotation is applied and previousRotation keeps its
            // old value.
            if (event.getPointerCount() == 2) {
                final float deltaRotation = rotation - previousRotation;

                // The rotation pivot is the view center mapped through the delta's scale. With a
                // 1.5 scale about (400, 600) in a 1080x1440 view, tx = -200, ty = -300 and the
                // pivot is (610, 780). With an identity delta it is (540, 720).
                float[] values = new float[9];
                deltaMatrix.getValues(values);
                float tx = values[2];
                float ty = values[5];
                float sx = values[0];
                float sy = values[4];
                float x = sx * (targetView.getWidth() / 2);
                float y = sy * (targetView.getHeight() / 2);

                deltaMatrix.postRotate(deltaRotation, tx + x, ty + y);
                previousRotation = rotation;
            }

            applyDeltaMatrix(targetView);
        }
        // Returns true even when nothing was applied.
        return true;
    }

    public void onUp(float pointX, float pointY) {

        mode = TouchState.NONE;
    }


    public void onMultiUp() {
        mode = TouchState.NONE;
    }


    /**
     * matrixChanged is not cleared here; only onDown clears it.
     */
    public void reset() {
         deltaMatrix.reset();
         mode = TouchState.NONE;
         previousPoint.set(0, 0);
         pivotPoint.set(0, 0);
         previousDistance = 1;
         previousRotation = 0;
    }

    enum TouchState {
        NONE, ONE_POINT, TWO_POINT
    }
}
