/*
 * Shows a camera preview under a face-mask overlay and lets the user switch cameras, change
 * exposure, take a photo or pick one from the gallery, with either path ending in
 * ImageCropActivity, whose OK result is passed back to the caller. The inner CameraLoader is the
 * surface callback: it opens and configures the camera when the preview surface is created and
 * releases it when the surface is destroyed. setUpCamera applies sizes from CameraSizeBuilder and
 * resizes the surface view to match. A captured JPEG is decoded, rotated and saved to a temp cache
 * file on a background task, and its file uri is handed to the crop screen. mTakingPicture blocks
 * further capture taps until that task finishes.
 */
package com.quadeno.laban.gif;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.crashlytics.android.Crashlytics;
import com.quadeno.inputmethod.labankey.themestore.utils.BitmapUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.mask.FaceMask;
import com.quadeno.laban.gif.mask.MaskFactory;
import com.quadeno.laban.gif.mask.MaskView;
import com.quadeno.laban.gif.mask.OverlayMaskLayer;
import com.quadeno.laban.gif.utils.BitmapDecoder;
import com.quadeno.laban.gif.utils.CameraHelper;
import com.quadeno.laban.gif.utils.IOUtils;
import com.quadeno.laban.gif.view.VerticalSeekBar;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends TransitionActivity implements View.OnClickListener {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageButton mSwitchCamera;
    private CameraHelper mCameraHelper;
    private VerticalSeekBar mExposureSeek;
    private CameraLoader mCamera;
    /**
     * True from a capture tap until the background save has finished on the UI thread; it keeps
     * takePicture from being called twice.
     */
    private boolean mTakingPicture = false;

    public static final String EXTRA_TAKEN_IMAGE_PATH = CameraActivity.class.getSimpleName() + ".TAKEN";
    public static final String EXTRA_EDITING_STICKER_ID = CameraActivity.class.getSimpleName() + ".STICKER_ID";
    /**
     * Used both for the gallery pick and for cropping a captured photo, so onActivityResult
     * handles the two the same way.
     */
    private static final int REQUEST_GALLERY = 9001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // This type matters only on old platform versions and is set automatically on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The camera is opened from the surface callback rather than here, because the preview
        // needs a created surface to draw on.
        surfaceHolder.addCallback(mCamera);

        mSwitchCamera = (ImageButton) findViewById(R.id.img_switch_camera);
        mSwitchCamera.setOnClickListener(this);

        // switchCamera cycles the id modulo the camera count, so with one camera or none the
        // button would have nothing to switch to.
        if (mCameraHelper.getNumberOfCameras() <= 1) {
            mSwitchCamera.setVisibility(View.GONE);
        }

        mExposureSeek = (VerticalSeekBar) findViewById(R.id.seek_brightness);
        findViewById(R.id.button_capture).setOnClickListener(this);
        findViewById(R.id.img_load_image).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        mExposureSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Progress maps linearly onto 0..max compensation with integer division: progress
                // 50 of 100 with max compensation 3 gives 150 / 100 = 1.
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                params.setExposureCompensation(
                        mExposureSeek.getProgress() * params.getMaxExposureCompensation() / mExposureSeek.getMax()
                );
                mCamera.mCameraInstance.setParameters(params);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });


        // The mask combines the camera face shape with a border image layer, and MaskView draws it
        // over the preview.
        FaceMask mask = new FaceMask();
        mask.setFace(MaskFactory.getCameraMask());
        mask.setHair(new OverlayMaskLayer(BitmapDecoder.loadFromResources(this, R.drawable.face_1_border)));

        MaskView maskView = (MaskView) findViewById(R.id.mask);
        maskView.setMask(mask);
    }

    @Override
    protected void onResume() {
        // Without the camera permission the activity closes, so the caller has to obtain it before
        // launching this screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
        super.onResume();
        // Hides the progress overlay, which stays visible after a capture while the crop screen is
        // open.
        findViewById(R.id.layout_progressing).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_switch_camera) {
            mCamera.switchCamera();
        } else if (v.getId() == R.id.btn_cancel) {
            CounterLogger.log(this, "cls_ca");
            finish();
        } else if (v.getId() == R.id.img_load_image) {
            CounterLogger.log(this, "choose_gal");
            startActivityForResult(new Intent(CameraActivity.this, ImageCropActivity.class), REQUEST_GALLERY);
        } else if (v.getId() == R.id.button_capture) {
            if (!mTakingPicture) {

                CounterLogger.log(this, "selfie");
                findViewById(R.id.layout_progressing).setVisibility(View.VISIBLE);
                mTakingPicture = true;
                // Only the JPEG callback is given; the preview stops after a capture and is
                // restarted in onPostExecute if saving fails.
                mCamera.mCameraInstance.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        doImage(data);
                    }
                });
            }
        }
    }

    private void doImage(final byte[] data) {
        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {
                Uri uri = null;
                try {
                    // Decodes the JPEG bytes with requested bounds of 1080 by 1080 to limit memory
                    // before the rotated copy is made.
                    Bitmap faceImg = BitmapUtils.decodeBitmapFromByteArray(data, 1080, 1080);
                    Matrix m = new Matrix();
                    // The turn about the centre matches the 90-degree display orientation set on
                    // the preview.
                    m.setRotate(90, faceImg.getWidth() >> 1, faceImg.getHeight() >> 1);
                    if (mCamera.mCurrentCameraId == CameraLoader.CAMERA_FRONT) {
                        // For the front camera the flip after the 90-degree turn equals a
                        // 270-degree turn followed by a left-right mirror.
                        m.postScale(1, -1);
                    }
                    Bitmap rotatedImage = Bitmap.createBitmap(faceImg, 0, 0, faceImg.getWidth(), faceImg.getHeight(), m, true);
                    // Each source bitmap is recycled as soon as its successor exists, so two
                    // full-size images are never held for longer than needed.
                    faceImg.recycle();
                    faceImg = null;

                    File temp = IOUtils.getTempCacheFile(CameraActivity.this);
                    IOUtils.saveImage(rotatedImage, temp);
                    rotatedImage.recycle();
                    rotatedImage = null;
                    // The uri stays null if saving throws an IOException, and onPostExecute takes
                    // that as a failure.
                    uri = Uri.fromFile(temp);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return uri;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // Reset on the UI thread, so a capture tap can only follow once the previous
                // result has been handled.
                mTakingPicture = false;
                if (uri != null) {
                    // The captured file goes to the crop screen under the same request code, so
                    // its result is finished in onActivityResult like a gallery pick.
                    startActivityForResult(new Intent(CameraActivity.this, ImageCropActivity.class).setData(uri), REQUEST_GALLERY);
                } else {
                    // On failure the overlay is hidden and the preview restarted, since
                    // takePicture left it stopped.
                    findViewById(R.id.layout_progressing).setVisibility(View.GONE);
                    if (mCamera.mCameraInstance != null) {
                        mCamera.mCameraInstance.startPreview();
                    }
                }

            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled crop, keeps the camera screen open for another
        // try.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Holds the open Camera; previewing records whether setUpCamera has run since the last
     * release, and the surface callbacks use it to decide whether to open or release.
     */
    private class CameraLoader implements SurfaceHolder.Callback {
        private Camera mCameraInstance;
        private boolean previewing = false;

        private static final int CAMERA_REAR = 0;
        private static final int CAMERA_FRONT = 1;

        /**
         * Starts as the rear id, and the constructor changes it to the front id when a front
         * camera exists.
         */
        private int mCurrentCameraId = CAMERA_REAR;

        CameraLoader() {
            if (mCameraHelper.hasFrontCamera()) {
                mCurrentCameraId = CAMERA_FRONT;
            }
        }

        void switchCamera() {
            releaseCamera();
            // With two cameras the id alternates 1, 0, 1; the old camera is released first, since
            // the next one is opened right after.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
            // Any id other than the front one shows the rear icon.
            switch (mCurrentCameraId) {
                case CAMERA_FRONT:
                    CounterLogger.log(CameraActivity.this, "ca_front");
                    mSwitchCamera.setImageResource(R.drawable.ic_camera_front);
                    break;
                case CAMERA_REAR:
                default:
                    CounterLogger.log(CameraActivity.this, "ca_back");
                    mSwitchCamera.setImageResource(R.drawable.ic_camera_rear);
                    break;
            }
        }

        void setUpCamera(int id) {
            mCameraInstance = getCameraInstance(id);
            // If the requested camera fails to open, it retries the front camera if one exists,
            // otherwise the rear; if that also fails the activity finishes.
            if (mCameraInstance == null) {
                if (mCameraHelper.hasFrontCamera()) {
                    mCurrentCameraId = CAMERA_FRONT;
                } else {
                    mCurrentCameraId = CAMERA_REAR;
                }
                mCameraInstance = getCameraInstance(mCurrentCameraId);
                if (mCameraInstance == null) {
                    finish();
                    return;
                }
            }
            mCameraInstance.setParameters(getCameraParams());
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // The screen is treated as portrait, so the preview is always turned 90 degrees
            // whatever the camera info says.
            mCameraInstance.setDisplayOrientation(90);

            Camera.Size picSize = mCamera.mCameraInstance.getParameters().getPreviewSize();
            // Preview sizes are in landscape sensor terms, so width / height is the portrait
            // height per unit of width: a 1440x1080 preview gives 1.333, and on a 1080-pixel-wide
            // screen the surface is 1440 high.
            float ratio = (float) picSize.width / picSize.height;
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = Resources.getSystem().getDisplayMetrics().widthPixels;
            lp.height = (int) (lp.width * ratio);
            surfaceView.setLayoutParams(lp);

            View controls = findViewById(R.id.layout_control_container);
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) controls.getLayoutParams();
            // The controls start right below the preview, at a top margin equal to its height.
            marginParams.topMargin = lp.height;
            controls.postInvalidate();
            // Set before the try, so surfaceDestroyed still releases the camera even if starting
            // the preview throws.
            previewing = true;
            try {
                mCameraInstance.setPreviewDisplay(surfaceHolder);
                mCameraInstance.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void releaseCamera() {
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;
            previewing = false;
        }

        Camera.Parameters getCameraParams() {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            // For lenses wider than 65 degrees it steps through the zoom ratios (hundredths, 100
            // meaning 1x) until the effective angle is at most 65: for 78 degrees and ratios 100,
            // 110, 120 it stops at index 2, since 7800 / 120 = 65.
            if (parameters.getHorizontalViewAngle() > 65 && parameters.isZoomSupported()) {
                List<Integer> zooms = parameters.getZoomRatios();
                float viewAngle = parameters.getHorizontalViewAngle();
                int zoom = 0;
                do {
                    zoom++;
                } while ((zoom < zooms.size()) && (viewAngle * 100 / zooms.get(zoom) > 65));
                // The loop starts at index 1, so at least one zoom step is taken, and the index is
                // clamped to the last ratio.
                parameters.setZoom(Math.min(zoom, zooms.size() - 1));
            }
            // The preview gets the supported size nearest 4:3 and, among those, the widest; the
            // picture size follows the exact 4:3 rules of CameraSizeBuilder.
            CameraSizeBuilder.PictureSize previewSize = CameraSizeBuilder.getProperPictureSizeForPreview(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            CameraSizeBuilder.PictureSize bestSize = CameraSizeBuilder.getProperPictureSizeForPicture(parameters.getSupportedPictureSizes());
            parameters.setPictureSize(bestSize.width, bestSize.height);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // The initial exposure uses the same linear mapping from the seek bar as the change
            // listener.
            parameters.setExposureCompensation(mExposureSeek.getProgress() * parameters.getMaxExposureCompensation() / mExposureSeek.getMax());
            return parameters;
        }

        /**
         * Returns null when opening fails, after logging the exception to Crashlytics, and
         * setUpCamera handles that null by falling back.
         */
        Camera getCameraInstance(int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            return c;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Skips setup if the camera is already previewing, so the same device is not opened
            // twice.
            if (!previewing) {
                setUpCamera(mCurrentCameraId);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases only a camera that setUpCamera has set up.
            if (previewing) {
                releaseCamera();
            }
        }
    }
}
