/*
 * Signs a user in against the local store with a balance, buys a paid theme from the store
 * listing, and checks the purchase on both sides. On the app side that is its purchase record; on
 * the host side, the user's SKUs, balance and downloads. Sign-in is set up by putting an account
 * with tokens into the shadow account manager and naming it in the preferences. The user info is
 * then synced from the store, and the server is stopped in finally.
 */
package com.quadeno.inputmethod.labankey.user;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.findText;
import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.inputmethod.labankeycloud.Config;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserAPITest {
    private static final String EMAIL = "ann@example.com";
    private static final String SKU = "com.themestore.example.gold.sku";

    /** A signed-in user whose store balance covers a paid theme buys it from the store and gets it. */
    @Test
    public void theBalanceBuysAPaidTheme() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalServer server = StoreTestSupport.startStore();
        try {
            final ThemeStoreHost host = server.host("api.themestore.example");
            // The host user gets the same token the account manager hands out below, and a balance
            // of 2.0.
            host.addUser(EMAIL, "token-ann", "Ann", 2.0);
            final Account account = new Account(EMAIL, "com.google");
            shadowOf(AccountManager.get(app)).addAccount(account);
            // The same token is set for both scopes, so a request under either one matches the
            // host user.
            AccountManager.get(app).setAuthToken(account, Config.AUTH_SCOPE, "token-ann");
            AccountManager.get(app).setAuthToken(account, Config.APP_AUTH_SCOPE, "token-ann");
            Config.setStringPref(app, BackupActivity.ACCOUNT_AUTHEN_PREF, EMAIL);
            UserInfo.getInstance(app).updateUserInfo();
            UserAPI.getInstance(app).syncUserInfo();
            // After the update and the sync, the local balance must equal the host's 2.0, with no
            // tolerance.
            assertEquals(2.0, UserInfo.getInstance(app).getMoney(), 0);

            final ThemeSettingsActivity store = Robolectric.buildActivity(ThemeSettingsActivity.class,
                    new Intent(app, ThemeSettingsActivity.class).putExtra(ThemeSettingsActivity.EXTRA_OPEN_STORE, true))
                    .setup().get();
            final View root = store.getWindow().getDecorView();
            waitFor(() -> findText(root, "Gold") != null);
            View row = findText(root, "Gold");
            // Climbs from the title to the nearest ancestor that holds the price view, which is
            // the control that starts the purchase.
            while (row.findViewById(R.id.tvPrice) == null) {
                row = (View) row.getParent();
            }
            ((TextView) row.findViewById(R.id.tvPrice)).performClick();
            StoreTestSupport.clickMenuItem(store.getString(R.string.themestore_buy));
            findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), store.getString(R.string.ok))
                    .performClick();

            // The purchase checks run only once the download manager reports an id other than -1.
            waitFor(() -> ThemeDownloadManager.getInstance(app).getIdDownloading() != -1);
            assertTrue(BillingHelper.isPurchased(app, SKU));
            assertTrue(host.user(EMAIL).skus.contains(SKU));
            // 2.0 less 1.01 means 0.99 was taken from the balance. The 0.001 tolerance absorbs
            // floating-point rounding.
            assertEquals(1.01, host.user(EMAIL).money, 0.001);
            // The host's download record is awaited separately, after the purchase checks have
            // passed.
            waitFor(() -> host.user(EMAIL).downloaded.contains("com.themestore.example.gold"));
        } finally {
            server.stop();
        }
    }
}
