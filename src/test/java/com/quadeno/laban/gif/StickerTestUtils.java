package com.quadeno.laban.gif;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quadeno.inputmethod.labankey.Md5Utils;
import com.quadeno.laban.gif.api.LoginManager;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.persistent.Emotion;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.sticker.provider.StickerProviderService;
import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.counter.CounterLog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * What the sticker app's tests share: a Wi-Fi connection, a signed-in user past the first run, a
 * photo, the server's packs stored, the sticker provider bound, a service's scheduled alarm, and
 * waiting for the app's background work.
 */
public final class StickerTestUtils {
    public static final int LOGIN_DEVICE = 4;
    public static final String DEVICE_ID = "device-1";

    private StickerTestUtils() {
    }

    public static void wifi(Context context) {
        final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    public static void offline(Context context) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The app's words in a language ("vi", "en"), to check a screen's text against. */
    public static Context inLanguage(Context context, String language) {
        final Configuration conf = new Configuration();
        conf.setLocale(new Locale(language));
        return context.createConfigurationContext(conf);
    }

    /**
     * A user past the sticker app's first run, on Wi-Fi, with the login LoginActivity saves for
     * "later": the device id and its token.
     */
    public static void signedInOnWifi(Context context) {
        wifi(context);
        LoginManager.saveLoginPref(context, LoginManager.LOGIN_ANDROID_ID, DEVICE_ID);
        LoginManager.saveLoginPref(context, LoginManager.LOGIN_ANDROID_TOKEN,
                Md5Utils.md5Hash("ANDROID_TOKEN_SALT" + DEVICE_ID));
        MainActivity.markStickerSetup(context);
    }

    /** A photo as the crop screen writes one: a 360 x 480 PNG of one colour. */
    public static File photo(Context context, int color) throws IOException {
        final Bitmap bitmap = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawOval(20, 20, 340, 460, paint);
        final File file = File.createTempFile("photo", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Uploads a face as the app does (StickerAPI), for the emotion given; its id on the server. */
    public static String uploadFace(Context context, int color, Emotion emotion) throws Exception {
        final Face face = new Face();
        face.image = new Image.UrlImage(photo(context, color).getPath());
        return StickerAPI.uploadNewFace(context, face, emotion);
    }

    /** Stores the server's packs in stickers.db, as the app does with the packs it fetches. */
    public static void storePacks(Context context) throws Exception {
        for (Pack pack : StickerAPI.getStickerPack(context, true)) {
            Stickers.getInstance(context).insert(pack);
        }
    }

    /** The system binds the sticker provider service the manifest declares. */
    public static void bindStickerProvider(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StickerProviderService.class),
                Robolectric.buildService(StickerProviderService.class, new Intent("com.quadeno.laban.sticker.provider.BIND"))
                        .create().get().onBind(null));
    }

    /** The intent of the alarm scheduled to start the service given, or null. */
    public static Intent scheduledService(Context context, Class<?> service) {
        Intent scheduled = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            final Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (service.getName().equals(intent.getComponent().getClassName())) {
                scheduled = intent;
            }
        }
        return scheduled;
    }

    /** A camera's picture: a JPEG of one colour. */
    public static byte[] jpeg(int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 160, 120));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Whether the usage log has counted an action of that name. */
    public static boolean counted(Context context, String name) {
        for (CounterLog log : LogDb.getInstance(context).queryCounterLogByTime(0, Long.MAX_VALUE)) {
            if (name.equals(log.counterName)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper while background work goes on, until done holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }
}
