/*
 * Binds a billing service stub whose two calls both throw RemoteException. It then checks that
 * BillingHelper.recheckPurchase still runs its callback and that no service connection is left
 * bound afterwards.
 */
package com.quadeno.labankey.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    @Test
    public void aStoreThatFailsStillAnswersTheCaller() {
        final Application app = RuntimeEnvironment.getApplication();
        // Both overridden calls throw, so whichever one recheckPurchase makes, the helper has to
        // go down its failure path.
        final IInAppBillingService.Stub failing = new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
                    throws RemoteException {
                throw new RemoteException("store died");
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String payload) throws RemoteException {
                throw new RemoteException("store died");
            }
        };
        // Robolectric hands this stub to any bindService call whose intent matches this action and
        // package, so the test needs no real store app.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingHelper.BINDING_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), failing);

        // A one-element array lets the anonymous Runnable set a flag the test can read, because
        // captured locals must be effectively final.
        final boolean[] answered = {false};
        BillingHelper.recheckPurchase(app, new Runnable() {
            @Override
            public void run() {
                answered[0] = true;
            }
        });
        // The service connection and the callback are delivered through the main looper. Without
        // idling it, answered[0] would still be false here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);
        // And lets the store go (the app's own start-up check asked it too).
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
