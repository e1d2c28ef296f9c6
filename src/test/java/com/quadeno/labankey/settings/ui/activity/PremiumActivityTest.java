/*
 * Checks the premium screen when the billing service reports no purchases and gives no buy intent.
 * The upgrade button then opens a guide dialog, and that dialog's sign-in button starts the
 * system's add-account screen. Premium stays locked. Next, a purchased flag is stored and a
 * purchase result is delivered; premium must still be locked, and no new dialog may appear.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.billing.BillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    @Test
    public void buyingWithTheUnpaidStoreLeavesPremiumLocked() {
        final ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).setup();
        final PremiumActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // The store sells nothing: the user is asked to add a Google account.
        activity.findViewById(R.id.btnUpgrade).performClick();
        // The latest dialog after the click is the guide; the same object is compared again at the
        // end.
        final Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.btnSignin).performClick();
        final Intent addAccount = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
        assertFalse(BillingHelper.isPremium(activity));

        // Back from a purchase screen: the store is asked again, and an old flag does not count.
        BillingHelper.setPurchased(activity, BillingHelper.SKU_PREMIUM, BillingHelper.STATE_PURCHASED,
                BillingHelper.TYPE_GOOGLE);
        activity.onActivityResult(BillingHelper.REQUEST_CODE_PURCHASE, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BillingHelper.isPremium(activity));
        // The same dialog is still the latest, so handling the result did not open another dialog.
        assertEquals(guide, ShadowDialog.getLatestDialog());
    }
}
