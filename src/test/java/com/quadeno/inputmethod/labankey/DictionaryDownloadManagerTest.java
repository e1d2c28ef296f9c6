package com.quadeno.inputmethod.labankey;

import static com.quadeno.inputmethod.labankey.DictionaryTestUtils.typed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DictionaryDownloadManagerTest {
    @Test
    public void theServedListAndZipBecomeTheMainDictionary() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        final LocalServer server = LocalServer.start();
        try {
            Robolectric.buildService(DictionaryDownloadManager.class, new Intent()).create()
                    .startCommand(0, 1);
            final File dict = DictionaryFactory.getMainDictionaryFile(context, LocaleUtils.VN);
            for (int i = 0; i < 100 && !dict.isFile(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(DictionaryFactory.isDictionaryAvailable(context, LocaleUtils.VN));
            final Suggest suggest = new Suggest(context, LocaleUtils.VN, null);
            assertEquals("không", suggest.getCorrectedWord(typed("khong"), new CharSequence[0],
                    null, null, 0, 1, 0, 0, 0, 0, 0, 0));
            suggest.close();
        } finally {
            server.stop();
        }
    }
}
