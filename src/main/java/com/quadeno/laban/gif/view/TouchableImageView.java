/*
 * An image view that draws a bitmap through its own tracked matrix, so the user can pan,
 * pinch-zoom and rotate it, and that can export the current framing as a small 3:4 bitmap. onTouch
 * passes each event to TouchableImageViewTouchEventController. The controller builds a delta
 * matrix, pushes it back through applyDeltaMatrix, and reads and writes currentScale to clamp
 * zoom. lastAppliedMatrix holds the matrix that onDraw and getImageMatrix use. GraphicUtils
 * computes initialImageMatrix on the first layout that has a bitmap, or through centerFixImage or
 * horizontallyFixImage, and setInitialMatrix resets the view to it. A double tap does the same and
 * also clears the controller's gesture state.
 */
package com.quadeno.laban.gif.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quadeno.laban.gif.utils.BitmapDecoder;

public class TouchableImageView extends AppCompatImageView implements View.OnTouchListener {

    private TouchableImageViewTouchEventController controller;
    /**
     * Filtering and anti-aliasing keep the bitmap smooth when the matrix scales or rotates it.
     */
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

    private Bitmap imageBitmap;

    private onConfirmImageViewListener listener;

    /**
     * Cumulative pinch scale relative to the initial matrix; the controller keeps it between 0.1
     * and 10.
     */
    private float currentScale = 1;

    private GestureDetector.SimpleOnGestureListener GestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Restores the fitted framing and drops any half-finished pinch or pan state, so the
            // next move starts from a fresh baseline.
            setInitialMatrix();
            controller.reset();

            if (listener != null)
                listener.onMatrixChanged();
            return true;
        }
    };

    private final GestureDetector gestureDetector = new GestureDetector(getContext(), GestureListener);


    private Matrix initialImageMatrix = new Matrix();
    /**
     * getImageMatrix returns this object itself, so a caller that changes the result changes the
     * drawn matrix.
     */
    private Matrix lastAppliedMatrix = new Matrix();

    /**
     * Set when a second pointer goes down and cleared by any pointer-up or up event.
     */
    boolean multiTouch = false;

    /**
     * Stays empty until the first layout, so an empty rect means the view has not been measured
     * yet.
     */
    private Rect uiRect = new Rect();

    public TouchableImageView(Context context) {
        super(context);
        init();
    }

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        controller = new TouchableImageViewTouchEventController();
        setScaleType(ImageView.ScaleType.MATRIX);
        lastAppliedMatrix.reset();

        setOnTouchListener(this);
    }

    /**
     * getImageMatrix returns lastAppliedMatrix, so postConcat changes it in place and applies the
     * delta in view coordinates after the current transform. For example, a delta translating by
     * (10, 0) always moves the image 10 px to the right on screen, whatever the rotation.
     */
    public void applyDeltaMatrix(Matrix deltaMatrix) {
        Matrix currentImageMatrix = getImageMatrix();

        currentImageMatrix.postConcat(deltaMatrix);
        setImageMatrix(currentImageMatrix);
        invalidate();
    }

    public float getCurrentScale() {
        return currentScale;
    }

    @Override
    public Matrix getImageMatrix() {
        return lastAppliedMatrix;
    }

    /**
     * Output width is capped at 360 px and height is always 4/3 of the width, whatever the view
     * height. A 1080 px wide view gives scale 360/1080 = 0.333 and a 360x480 bitmap. A 300 px view
     * gives 300x400 with no extra scaling. Areas the bitmap does not cover stay white.
     */
    public Bitmap getScreenSizeBitmap() {
        if (imageBitmap == null)
            return null;

        // copy so that output scaling does not alter the displayed matrix
        Matrix matrix = new Matrix(getImageMatrix());

        int outputWidth = getWidth();

        if (outputWidth > 360) {
            outputWidth = 360;
            float scale = (float) (360) / (float) (getWidth());
            matrix.postScale(scale, scale);
        }
        // Integer math: 360 * 4 / 3 = 480.
        int outputHeight = outputWidth * 4 / 3;

        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(imageBitmap, matrix, bitmapPaint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only imageBitmap is painted, through the tracked matrix.
        if (imageBitmap != null) {
            canvas.drawBitmap(imageBitmap, getImageMatrix(), bitmapPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The initial matrix is computed only on the first layout. If a bitmap arrives later,
        // centerFixImage or horizontallyFixImage must be called to frame it.
        boolean firstTimeLayout = uiRect.isEmpty();

        uiRect.left = left;
        uiRect.top = top;
        uiRect.right = right;
        uiRect.bottom = bottom;

        if (imageBitmap != null && firstTimeLayout) {
            // 최초 유저화면 기기 화면에 맞게 출력
            GraphicUtils.centerFitMatrix(initialImageMatrix, imageBitmap, uiRect);
            setInitialMatrix();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // matrixChanged is still set from earlier moves until the controller's onDown clears it,
        // so the listener fires on every event after a move, including the DOWN that starts the
        // next gesture.
        if (listener != null && controller.isMatrixChanged()) {
            listener.onMatrixChanged();
        }

        float x = event.getX();
        float y = event.getY();

        // The detector sees every event before the switch, so a double tap is detected whatever
        // branch runs.
        gestureDetector.onTouchEvent(event);

        // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = false;
                controller.onDown(x, y);
                // Returning true for DOWN makes this view the target for the rest of the gesture.
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:

                multiTouch = true;
                controller.onMultiDown(this, event);
                return true;

            case MotionEvent.ACTION_MOVE: {

                // While two fingers are down, moves go only to the pinch and rotate handler, and
                // there is no panning.
                if (multiTouch) {
                    controller.onMultiScroll(this, event);
                    return false;
                }

                controller.onMove(this, x, y);
                return false;
            }

            case MotionEvent.ACTION_UP:
                controller.onUp(x, y);
                multiTouch = false;
                return false;

            case MotionEvent.ACTION_POINTER_UP:

                controller.onMultiUp();
                // The controller is left in NONE mode, so the remaining finger does not pan until
                // a new DOWN.
                multiTouch = false;
                return false;

            case MotionEvent.ACTION_SCROLL:
                controller.onMultiScroll(this, event);
                return false;

            default:
                break;
        }
        return false;
    }

    public void setCurrentScale(float scale) {
        currentScale = scale;
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {

        // The decoded bitmap goes through setImageBitmap, so no initial framing is computed here.
        setImageBitmap(BitmapDecoder.loadFromUri(getContext(), uri));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The bitmap is not passed to super, so the view keeps no drawable and only onDraw paints
        // it.
        imageBitmap = bitmap;
        invalidate();
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        if (matrix == null) {
            // null resets only the tracked matrix to identity; the superclass keeps its previous
            // matrix.
            lastAppliedMatrix.reset();
        } else {
            super.setImageMatrix(matrix);
            // set copies the values, so later changes to the caller's matrix, such as
            // initialImageMatrix, do not affect the display.
            lastAppliedMatrix.set(matrix);
        }
    }

    /**
     * Does nothing before the first layout or without a bitmap.
     */
    public void centerFixImage() {
        if (imageBitmap == null || uiRect.isEmpty())
            return;

        GraphicUtils.centerFitMatrix(initialImageMatrix, imageBitmap, uiRect);

        setInitialMatrix();
    }

    /**
     * Uses the same fit scale as centerFixImage but no translation, so the image sits at the
     * top-left.
     */
    public void horizontallyFixImage() {
        if (imageBitmap == null || uiRect.isEmpty())
            return;

        GraphicUtils.horizontallyFixMatrix(initialImageMatrix, imageBitmap, uiRect);

        setInitialMatrix();
    }


    protected void setInitialMatrix() {
        setImageMatrix(initialImageMatrix);
        // Resetting to 1 makes the zoom limits count from the fitted scale.
        currentScale = 1;
        invalidate();
    }

    public void setOnConfirmImageViewListener(onConfirmImageViewListener listener) {
        this.listener = listener;
    }

    interface onConfirmImageViewListener {
        void onMatrixChanged();
    }

    public static class GraphicUtils {

        public static void horizontallyFixMatrix(Matrix matrix, Bitmap bitmap, Rect uiRect) {
            matrix.reset();

            final TransScaleInfo tsInfo = centerFitMatrixInfo(bitmap, uiRect);
            matrix.setScale(tsInfo.scale, tsInfo.scale);
        }

        public static void centerFitMatrix(Matrix matrix, Bitmap bitmap, Rect uiRect) {
            matrix.reset();

            final TransScaleInfo tsInfo = centerFitMatrixInfo(bitmap, uiRect);
            matrix.setScale(tsInfo.scale, tsInfo.scale);
            matrix.postTranslate(tsInfo.dx, tsInfo.dy);
        }

        /**
         * Contain-fit: the side that fills first sets the scale, and the other side is centered.
         * Bitmap 1000x500 in a 1080x1440 view: 2 < 0.75 is false, so scale = 1.08, scaled height =
         * 540 and dy = 450. Bitmap 500x1000: 0.5 < 0.75, so scale = 1.44, scaled width = 720 and
         * dx = 180.
         */
        public static TransScaleInfo centerFitMatrixInfo(Bitmap bitmap, Rect rect) {

            if (bitmap == null) {
                // Without a bitmap the result is identity: scale 1 and no offset.
                return new TransScaleInfo(1f, 0, 0);
            }
            float scale;
            float tdx = 0;
            float tdy = 0;

            float bw = bitmap.getWidth();
            float bh = bitmap.getHeight();
            float lw = rect.width();
            float lh = rect.height();

            if (bw / bh < lw / lh) {
                scale = lh / bh;
                float sw = scale * bw;
                tdx = (lw - sw) * 0.5f;
            } else {
                scale = lw / bw;
                float sh = scale * bh;
                tdy = (lh - sh) * 0.5f;
            }

            // Adding 0.5 before the int cast rounds the offsets, which are never negative, to the
            // nearest pixel.
            return new TransScaleInfo(scale, (int) (tdx + 0.5f), (int) (tdy + 0.5f));
        }

        public static class TransScaleInfo {
            public final float scale;
            public final int dx;
            public final int dy;

            TransScaleInfo(float scale, int dx, int dy) {

                this.scale = scale;
                this.dx = dx;
                this.dy = dy;
            }

            @Override
            public String toString() {
                return "[TransScaleInfo " + Integer.toHexString(System.identityHashCode(this)) + "] (scale = " + scale + ", dx = " + dx + ", dy = " + dy + ")";
            }
        }
    }
}
