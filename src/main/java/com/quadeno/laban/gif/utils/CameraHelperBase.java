/*
 * Implements CameraHelper.CameraHelperImpl with the static android.hardware.Camera API: counting
 * cameras, finding one with a given facing, opening by index and copying facing and orientation
 * into a CameraInfo2. It keeps no state; the constructor's Context is not stored.
 */
package com.quadeno.laban.gif.utils;

import android.content.Context;
import android.hardware.Camera;

public class CameraHelperBase implements CameraHelper.CameraHelperImpl {

    public CameraHelperBase(Context context) {

    }

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scans indices from highest to lowest and stops at the first match; with zero cameras the
        // body never runs and the result is false.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }

    @Override
    public void getCameraInfo(int cameraId, CameraHelper.CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

}
