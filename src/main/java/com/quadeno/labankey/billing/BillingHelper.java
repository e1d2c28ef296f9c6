/*
 * Keeps a record of which in-app products are owned, and uses the Play Store in-app billing
 * service to buy them or to refresh that record. Ownership lives in two private SharedPreferences
 * files, chosen by a type flag, and each maps a SKU to a purchase state; isPurchased and isPremium
 * read both files. The static recheckPurchase binds a one-off connection, lists the owned items,
 * rewrites the Google file and unbinds. An instance wraps a Context and holds one long-lived
 * connection: call connect, wait until isConnected is true, then call buy, and call release when
 * done.
 */
package com.quadeno.labankey.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.user.UserAPI;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class BillingHelper extends ContextWrapper {

    /**
     * Product id of the premium upgrade. While it is owned, isPurchased also reports any SKU
     * containing TEMPLATE_FREE_THEME_FOR_PREMIUM as owned.
     */
    public static final String SKU_PREMIUM = "labankey_premium_upgrade";

    /**
     * Passed by buy to startIntentSenderForResult, so the calling Activity can recognise the
     * purchase result in onActivityResult.
     */
    public static final int REQUEST_CODE_PURCHASE = 100;
    private static final String PREFERENCE_PURCHASED_FILE = "purchased_file";
    /**
     * TYPE_NORMAL selects the first file and TYPE_GOOGLE the second; recheckPurchase clears and
     * rebuilds only the Google file.
     */
    private static final String PREFERENCE_PURCHASED_FILE_GOOGLE = "purchased_file_google";

    private static final String INAPP = "inapp";

    public static int TYPE_NORMAL = 0;
    public static int TYPE_GOOGLE = 1;

    /**
     * Intent action for the billing service. Both binding paths also restrict the intent to the
     * Play Store package.
     */
    public static String BINDING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Values stored per SKU. getPurchased falls back to STATE_NON_PURCHASED when a SKU has no
     * entry, so STATE_UNKNOWN is returned only if a caller stored it.
     */
    public static int STATE_UNKNOWN = -1;
    public static int STATE_NON_PURCHASED = 0;
    public static int STATE_PURCHASED = 1;

    private static final String TEMPLATE_FREE_THEME_FOR_PREMIUM = "com.quadeno.inputmethod.labankey.premium";

    /**
     * Writes with commit, so the value is on disk before the method returns.
     */
    public static void setPurchased(Context context, String sku, int value, int type) {
        SharedPreferences purchased_file = getPreference(context, type);
        SharedPreferences.Editor editor = purchased_file.edit();
        editor.putInt(sku, value);
        editor.commit();
    }

    public static int getPurchased(Context context, String sku, int type) {
        SharedPreferences purchased_file = getPreference(context, type);
        return purchased_file.getInt(sku, STATE_NON_PURCHASED);
    }

    /**
     * Any type other than TYPE_GOOGLE, not just TYPE_NORMAL, selects the normal file.
     */
    private static SharedPreferences getPreference(Context context, int type) {
        if (type == TYPE_GOOGLE) {
            return context.getSharedPreferences(PREFERENCE_PURCHASED_FILE_GOOGLE, Context.MODE_PRIVATE);
        }
        return context.getSharedPreferences(PREFERENCE_PURCHASED_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Removes every SKU from the chosen file, so afterwards each SKU reads as STATE_NON_PURCHASED.
     */
    public static void clearPurChased(Context context, int type) {
        SharedPreferences purchased_file = getPreference(context, type);
        purchased_file.edit().clear().commit();
    }

    /**
     * Same refresh, with no completion callback.
     */
    public static void recheckPurchase(final Context context) {
        recheckPurchase(context,null);
    }

    /**
     * True if either file marks the SKU as purchased, or if the premium upgrade is owned and the
     * SKU contains the premium theme prefix.
     */
    public static boolean isPurchased(Context context,String sku) {
        return getPurchased(context, sku, TYPE_GOOGLE) == STATE_PURCHASED || getPurchased(context, sku, TYPE_NORMAL) == STATE_PURCHASED || (isPremium(context) && sku.contains(TEMPLATE_FREE_THEME_FOR_PREMIUM));
    }

    public static boolean isPremium(Context context) {
        return (getPurchased(context, SKU_PREMIUM, TYPE_GOOGLE) == STATE_PURCHASED || getPurchased(context, SKU_PREMIUM, TYPE_NORMAL) == STATE_PURCHASED);
    }

    /**
     * Each call makes its own connection and does not touch the instance fields used by buy. The
     * callback runs when the query finishes, after a RemoteException, or at once if bindService
     * throws.
     */
    public static void recheckPurchase(final Context context, final Runnable callback) {
        final ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try
                {
                    IInAppBillingService mService;
                    mService = IInAppBillingService.Stub.asInterface(service);
                    Bundle ownedItems;
                    try {
                        // Asks for owned inapp items through billing API version 3, with no
                        // continuation token.
                        ownedItems = mService.getPurchases(3, context.getPackageName(), INAPP, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.run();
                        }
                        // Unbinds here because nothing else holds a reference to this one-off
                        // connection.
                        context.unbindService(this);
                        return;
                    }

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // 0 is the billing OK code. On any other code the stored states are left
                    // unchanged.
                    if (response == 0) {
                        // Clears the file before re-adding, so SKUs the store no longer returns
                        // drop back to STATE_NON_PURCHASED.
                        BillingHelper.clearPurChased(context, BillingHelper.TYPE_GOOGLE);
                        if (AppUtils.isCorrectSignature(context)) {
                            // The two lists are parallel: entry i of the data list is the JSON
                            // purchase record for SKU i.
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                            for (int i = 0; i < ownedSkus.size(); ++i) {
                                String purchaseData = String.valueOf(purchaseDataList.get(i));
                                JSONObject jsonObject = new JSONObject(purchaseData);
                                String orderId;
                                if (jsonObject.has("orderId")) {
                                    orderId = jsonObject.getString("orderId");
                                } else {
                                    // The placeholder id never contains "GPA.", so a record
                                    // without an orderId is never stored.
                                    orderId = "com.quadeno.inputmethod.labankey.test." + String.valueOf(new Random().nextInt(1000000));
                                }

                                // Only order ids containing "GPA." count. For those, the SKU is
                                // synced to the user account when signed in, then marked purchased
                                // in the Google file.
                                if (orderId.contains("GPA.")) {
                                    if (UserInfo.getInstance(context).isSignIn()) {
                                        UserAPI.getInstance(context).syncPurchasedSKU(ownedSkus.get(i), orderId, null);
                                    }
                                    BillingHelper.setPurchased(context, ownedSkus.get(i), BillingHelper.STATE_PURCHASED, BillingHelper.TYPE_GOOGLE);
                                }
                            }
                        }
                    }

                    // The callback runs before unbinding, on the thread that delivers
                    // onServiceConnected.
                    if (callback != null) {
                        callback.run();
                    }

                    context.unbindService(this);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        try {
            Intent intent = new Intent(BINDING_ACTION);
            intent.setPackage("com.android.vending");
            context.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);

        } catch (Exception ex) {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * State of the long-lived connection: set when the service connects, cleared when it
     * disconnects.
     */
    private IInAppBillingService mService;
    private boolean mIsConnected = false;
    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mIsConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            mIsConnected = true;
        }
    };

    public BillingHelper(Context base) {
        super(base);
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Binds only when Google Play services reports SUCCESS. Binding is asynchronous, so mService
     * stays null until onServiceConnected fires.
     */
    public void connect() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            Intent serviceIntent = new Intent(BINDING_ACTION);
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only while connected; any failure from unbindService is logged and ignored.
     */
    public void release() {
        if (mIsConnected && mServiceConn != null) {
            try {
                unbindService(mServiceConn);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Opens the system add-account screen limited to Google accounts. FLAG_ACTIVITY_NEW_TASK
     * allows starting it from a context that is not an Activity.
     */
    public static void startAddGoogleAccountIntent(final Context context) {
        Intent addAccountIntent = new Intent(
                Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addAccountIntent.putExtra(
                Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
        context.startActivity(addAccountIntent);
    }

    /**
     * Reuses the user dialog layout as a prompt. The message becomes the title, the summary and
     * more button are hidden, and the sign-in button opens the add-account screen and then
     * dismisses the dialog.
     */
    private void showDialogUserInfo(String message, final Context context) {
        final CustomDialog customDialog = new CustomDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_user, null);
        customDialog.setCustomContentView(view);

        Button btnSignin = (Button) view.findViewById(R.id.btnSignin);
        TextView tvSum = (TextView) view.findViewById(R.id.tvSum);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        View viewAvatar = view.findViewById(R.id.viewAvatar);
        ImageButton btnMore = (ImageButton) view.findViewById(R.id.btnMore);

        tvTitle.setText(message);
        btnSignin.setText(getString(R.string.themestore_signin));
        btnSignin.setBackgroundResource(R.drawable.button_blue);
        btnSignin.setTextColor(getResources().getColor(R.color.new_btn_text_color));

        tvSum.setVisibility(View.INVISIBLE);
        viewAvatar.setVisibility(View.GONE);
        ivAvatar.setVisibility(View.VISIBLE);
        btnSignin.setVisibility(View.VISIBLE);
        btnMore.setVisibility(View.GONE);

        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddGoogleAccountIntent(context);
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }

    /**
     * Needs mService from a completed connect. The SKU is also sent as the developer payload. If
     * no buy intent comes back, the add-account prompt is shown; otherwise the purchase flow
     * starts and its result reaches caller under REQUEST_CODE_PURCHASE. Every failure is only
     * logged.
     */
    public void buy(String sku, Activity caller) {
        try {
            Bundle bundle = mService.getBuyIntent(3, getPackageName(), sku,
                    INAPP, sku);
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null || pendingIntent.getIntentSender() == null) {
                showDialogUserInfo(caller.getResources().getString(R.string.guide_add_google_account), caller);
            } else {
                // The three zeros are the flag mask, the flag values and the extra flags, so no
                // intent flags are changed.
                caller.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        REQUEST_CODE_PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
