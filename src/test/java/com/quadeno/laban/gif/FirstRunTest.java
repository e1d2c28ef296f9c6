/*
 * Walks a first run through the screens by building each activity from the intent the previous one
 * started: launcher, login, launcher again, welcome, camera and crop. Robolectric does not chain
 * activities, so results are passed back by hand with receiveResult, from crop to camera and from
 * camera to welcome. The PictureCamera shadow supplies a real JPEG and a view angle, so the camera
 * and crop screens have an image to work on. At the end the test checks that stickers are set up,
 * that the server holds one face for the device id from login, and that welcome goes back to the
 * launcher.
 */
package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static com.quadeno.laban.gif.StickerTestUtils.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quadeno.laban.gif.api.LoginManager;
import com.quadeno.laban.gif.view.TouchableImageView;

import localserver.LocalServer;
import localserver.StickerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * A new user opens the launcher: login "later" on this device, the welcome screen, a selfie
 * through the camera screen, the crop screen's mask, and the upload of the face.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FirstRunTest.PictureCamera.class)
public class FirstRunTest {
    /**
     * Robolectric's camera, giving a real JPEG for a picture rather than no bytes, and reporting
     * the view angle a device's camera has.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Sets a horizontal view angle of "60" only when the shadow's parameters have none, so a
         * value that is already set is kept.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            final Camera.Parameters parameters = super.getParameters();
            if (parameters.get("horizontal-view-angle") == null) {
                parameters.set("horizontal-view-angle", "60");
            }
            return parameters;
        }

        /**
         * Calls only the jpeg callback, synchronously, with a 640 by 480 image; the shutter and
         * raw callbacks are not called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(StickerTestUtils.jpeg(640, 480), null);
        }
    }

    /** Waits for an activity of that class to be started for a result, skipping earlier starts. */
    private static Intent startedForResult(Activity activity, Class<?> started) throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next;
            // Each poll drains the recorded starts for result. Starts of other classes are
            // consumed along the way, so a later call cannot find them again.
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (started.getName().equals(next.intent.getComponent().getClassName())) {
                    found[0] = next.intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void aNewUserLogsInLaterTakesASelfieAndItsFaceIsUploaded() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        wifi(app);
        // Grants camera permission and registers two cameras, back at index 0 and front at index
        // 1, so both facings exist for the camera screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        final Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        final LocalServer server = LocalServer.start();
        try {
            // The launcher sends a user with no login to the login screen.
            final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
            final Intent toLogin = shadowOf(launcher).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            login.findViewById(R.id.btn_login_later).performClick();
            waitFor(login::isFinishing);
            // This device id is what the server's face count is keyed by at the end of the test.
            final String deviceId = LoginManager.getDeviceId(app);

            // Logged in but without a face yet: the launcher now opens the welcome screen.
            final MainActivity again = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(login).getNextStartedActivity()).create().get();
            final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    shadowOf(again).getNextStartedActivity()).setup().get();
            welcome.findViewById(R.id.btn_open_camera).performClick();
            final Intent toCamera = startedForResult(welcome, CameraActivity.class);

            final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
            final SurfaceView surface = camera.findViewById(R.id.surfaceView);
            // Robolectric's fake surface holder does not report the surface on its own, so each
            // registered callback is given surfaceCreated before capture.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            camera.findViewById(R.id.button_capture).performClick();
            final Intent toCrop = startedForResult(camera, ImageCropActivity.class);

            final ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, toCrop).setup().get();
            // OK is pressed only after the crop view has built its screen-size bitmap.
            waitFor(() -> ((TouchableImageView) crop.findViewById(R.id.img)).getScreenSizeBitmap() != null);
            crop.findViewById(R.id.btn_ok).performClick();
            waitFor(crop::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

            // The crop result goes to the camera screen, which then finishes. Its own result is
            // passed on to welcome, which finishes after the upload.
            shadowOf(camera).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
            assertTrue(camera.isFinishing());
            shadowOf(welcome).receiveResult(toCamera, shadowOf(camera).getResultCode(),
                    shadowOf(camera).getResultIntent());
            waitFor(welcome::isFinishing);

            assertTrue(MainActivity.isStickerSetup(app));
            final StickerHost host = server.host("api.example");
            // Exactly one face is stored for the login device and the id that login produced.
            assertEquals(1, host.faces(StickerTestUtils.LOGIN_DEVICE, deviceId).size());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
