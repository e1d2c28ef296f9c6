package com.quadeno.laban.gif.utils;

import android.app.Activity;
import android.hardware.Camera;

/**
 * The cameras of the device, front and back, through the implementation that fits it.
 */
public class CameraHelper {
    private final CameraHelperImpl mImpl;

    public interface CameraHelperImpl {
        int getNumberOfCameras();

        boolean hasCamera(int facing);

        Camera openCamera(int cameraId);

        void getCameraInfo(int cameraId, CameraInfo2 cameraInfo);
    }

    /**
     * Which way a camera faces (Camera.CameraInfo.CAMERA_FACING_*) and how its image is rotated.
     */
    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }

    public CameraHelper(Activity activity) {
        mImpl = new CameraHelperBase(activity);
    }

    public int getNumberOfCameras() {
        return mImpl.getNumberOfCameras();
    }

    public boolean hasFrontCamera() {
        return mImpl.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera openCamera(int cameraId) {
        return mImpl.openCamera(cameraId);
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        mImpl.getCameraInfo(cameraId, cameraInfo);
    }
}
