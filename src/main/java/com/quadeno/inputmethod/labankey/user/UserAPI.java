/*
 * Talks to the theme-store server on behalf of the signed-in user. Each network call runs on its
 * own thread and sends the stored email plus an OAuth token refreshed by checkSignUpdateProfile.
 * syncUserInfo pulls money, name and purchased SKUs into UserInfo and BillingHelper, with a
 * preferences cache as fallback, then uploads locally recorded downloaded-theme ids. Purchase and
 * redeem results are reported through OnRequestAPI on the worker thread. showErrorMessage turns
 * the returned codes into a toast.
 */
package com.quadeno.inputmethod.labankey.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.HttpConnectionUtils;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.billing.AppUtils;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.billing.BillingUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI {
    /**
     * Preference key holding the last successful user-info JSON, reused when the server returns
     * nothing.
     */
    public static final String KEY_CACHE_USER_INFO = "key_cache_user_info";
    /**
     * Values compared with the server's "error" field; CODE_REQUEST_FAILED is also produced
     * locally when no usable response arrives.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_AMOUNT_IS_NOT_ENOUGHT = -101;
    public static final int CODE_REQUEST_FAILED = -1;
    public static final int CODE_PROMOTION_NOT_EXIST_EXPIRED = -41;
    public static final int CODE_PROMOTION_CLAIMED = 40;
    public static final int CODE_PROMOTION_OUT_OF_QUOTA = -42;

    private static final String CHECK_PURCHASE_URL = "https://www.googleapis.com/androidpublisher/v2/applications/%s/purchases/products/%s/tokens/%s";

    private Context mContext;
    private static UserAPI sInstance;

    /**
     * Stores the application context so the singleton does not keep an Activity alive.
     */
    public static UserAPI getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserAPI(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Drops the cached instance so the next getInstance builds a new one that reads UserInfo
     * again.
     */
    public static void clear() {
        sInstance = null;
    }

    private UserInfo mUserInfo;

    public UserAPI(Context context) {
        mContext = context;
        mUserInfo = UserInfo.getInstance(context);
    }

    public void syncUserInfoInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncUserInfo();
            }
        }).start();
    }

    /**
     * GoogleAuthUtil.getToken blocks on the network, so this runs only on the worker threads
     * started here. The OAuth scope comes from a preference, with a default when unset. On an
     * exception or empty result, the previously stored token is kept.
     */
    private void checkSignUpdateProfile() {
        if (!TextUtils.isEmpty(mUserInfo.getEmail())) {
            try {
                String token = GoogleAuthUtil.getToken(mContext,
                        mUserInfo.getEmail(),
                        PrefUtils.getStringPreference(mContext, "preferrence_permission",
                                "oauth2:https://www.googleapis.com/auth/drive.file"));

                if (!TextUtils.isEmpty(token)) {
                    mUserInfo.setToken(token);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs synchronously; it is called from syncUserInfoInBackground and from redeem's worker
     * thread. Without a token after the refresh, only the purchase recheck happens.
     */
    public void syncUserInfo() {
        BillingHelper.recheckPurchase(mContext);
        checkSignUpdateProfile();
        if (!TextUtils.isEmpty(mUserInfo.getToken())) {
            HashMap<String, String> params = new HashMap<>();
            params.put("email", mUserInfo.getEmail());
            params.put("token", mUserInfo.getToken());
            String json = HttpConnectionUtils.getInstance(mContext)
                    .get(StoreApi.ThemeStore.GET_USER, params);

            JSONObject jsonObject = null;
            try {
                // An empty response falls back to the cached JSON. Only responses that report
                // success replace the cache.
                if (TextUtils.isEmpty(json)) {
                    // get from cache
                    String cache = PrefUtils.getStringPreference(mContext, KEY_CACHE_USER_INFO, null);
                    if (!TextUtils.isEmpty(cache)) {
                        jsonObject = new JSONObject(cache);
                    }
                } else {
                    jsonObject = new JSONObject(json);
                    if (HttpConnectionUtils.isRequestSuccess(jsonObject)) {
                        // cache
                        PrefUtils.setStringPreference(mContext, KEY_CACHE_USER_INFO, jsonObject.toString());
                    }
                }

                if (jsonObject != null && HttpConnectionUtils.isRequestSuccess(jsonObject)) {
                    // Clears local normal purchases, then re-adds every SKU the server lists, so
                    // the local set mirrors the server. If the signature check fails, the set is
                    // left empty. A missing "purchasedSKU" key throws, which skips the
                    // downloaded-theme sync below.
                    BillingHelper.clearPurChased(mContext, BillingHelper.TYPE_NORMAL);
                    mUserInfo.setMoney(jsonObject.getDouble("money"));
                    mUserInfo.setName(jsonObject.getString("name"));

                    if (AppUtils.isCorrectSignature(mContext)) {
                        // apply all SKUs the server reports as purchased
                        JSONArray arrPurchasedSKU = jsonObject.getJSONArray("purchasedSKU");
                        for (int i = 0; i < arrPurchasedSKU.length(); i++) {
                            BillingHelper.setPurchased(mContext, arrPurchasedSKU.getString(i), BillingHelper.STATE_PURCHASED, BillingHelper.TYPE_NORMAL);
                        }
                    }
                }

                // Pending downloaded-theme ids are uploaded only after the user info step
                // completes without an exception.
                List<String> listDownloaded = DBHelper.getInstance(mContext).getDownloadedIds();
                if (listDownloaded.size() > 0) {
                    syncDownloadedThemes(listDownloaded);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends all ids in one request as a JSON array string, for example ["a","b"]. On success, each
     * id is deleted from the local table so it is not sent again. A malformed response throws
     * JSONException to the caller.
     */
    public void syncDownloadedThemes(List<String> listDownloaded) throws JSONException {
        checkSignUpdateProfile();
        if (!TextUtils.isEmpty(mUserInfo.getToken())) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", mUserInfo.getEmail());
            params.put("token", mUserInfo.getToken());
            JSONArray arrJson = new JSONArray();
            for (String s : listDownloaded) {
                arrJson.put(s);
            }
            params.put("ids", arrJson.toString());
            String json = HttpConnectionUtils.getInstance(mContext)
                    .get(StoreApi.ThemeStore.SAVE_DOWNLOADED_THEMES, params);
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                if (StoreApi.ThemeStore.isRequestSuccess(jsonObject)) {
                    for (String s : listDownloaded) {
                        DBHelper.getInstance(mContext).deleteDownloadedTheme(s);
                    }
                }
            }
        }
    }

    /**
     * Reports a single downloaded theme on a new thread; the response is not read.
     */
    public void syncDownloadedTheme(final String themeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkSignUpdateProfile();
                if (!TextUtils.isEmpty(mUserInfo.getToken())) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("email", mUserInfo.getEmail());
                    params.put("token", mUserInfo.getToken());
                    params.put("id", themeId);
                    HttpConnectionUtils.getInstance(mContext)
                            .get(StoreApi.ThemeStore.SAVE_DOWNLOADED_THEME, params);
                }
            }
        }).start();
    }

    public void checkAndSyncPurchasedSKU(final String productId, final String productToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fills the package name, product id and purchase token into the
                    // purchase-check URL, in that order.
                    String jsonUrl = String.format(CHECK_PURCHASE_URL, mContext.getPackageName(), productId, productToken);
                    HttpConnectionUtils.getInstance(mContext).get(jsonUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A server error of 0 marks the SKU purchased locally before the callback runs. An empty or
     * unparseable response reports CODE_REQUEST_FAILED with a null object. The callback is invoked
     * only when a token is available.
     */
    public void syncPurchasedSKU(final String sku, final String orderId, final OnRequestAPI onRequestAPI) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkSignUpdateProfile();
                if (!TextUtils.isEmpty(mUserInfo.getToken())) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("email", mUserInfo.getEmail());
                    params.put("token", mUserInfo.getToken());
                    params.put("sku", sku);
                    params.put("orderid", orderId);
                    String json = HttpConnectionUtils.getInstance(mContext)
                            .get(StoreApi.ThemeStore.PURCHASE, params);
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int error = jsonObject.getInt("error");
                            if (error == CODE_SUCCESS) {
                                BillingHelper.setPurchased(mContext, sku, BillingHelper.STATE_PURCHASED, BillingHelper.TYPE_NORMAL);
                            }
                            if (onRequestAPI != null) {
                                onRequestAPI.onResult(error, jsonObject);
                            }
                            // Returns so the failure callback below does not fire as well.
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (onRequestAPI != null) {
                        onRequestAPI.onResult(CODE_REQUEST_FAILED, null);
                    }
                }
            }
        }).start();
    }

    /**
     * On success, syncUserInfo runs on this same thread before the callback, so updated money and
     * purchases are already stored when onResult is called.
     */
    public void redeem(final String code, final OnRequestAPI onRequestAPI) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkSignUpdateProfile();
                if (!TextUtils.isEmpty(mUserInfo.getToken())) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("email", mUserInfo.getEmail());
                    params.put("token", mUserInfo.getToken());
                    params.put("promotion_code", code);
                    String json = HttpConnectionUtils.getInstance(mContext)
                            .get(StoreApi.ThemeStore.CLAIM_CODE, params);
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int error = jsonObject.getInt("error");
                            if (error == CODE_SUCCESS) {
                                syncUserInfo();
                            }
                            if (onRequestAPI != null) {
                                onRequestAPI.onResult(error, jsonObject);
                            }
                            return ;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (onRequestAPI != null) {
                        onRequestAPI.onResult(CODE_REQUEST_FAILED, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Codes not handled below, including CODE_SUCCESS, leave the text empty, and an empty toast is
     * shown.
     */
    public void showErrorMessage(int errorCode) {
        String errorMessage = "";
        switch (errorCode) {
            case UserAPI.CODE_AMOUNT_IS_NOT_ENOUGHT:
                errorMessage = mContext.getString(R.string.themestore_amount_is_not_enough);
                break;
            case UserAPI.CODE_PROMOTION_NOT_EXIST_EXPIRED:
                errorMessage = mContext.getString(R.string.themestore_promotion_not_exists);
                break;
            case UserAPI.CODE_PROMOTION_CLAIMED:
                errorMessage = mContext.getString(R.string.themestore_promotion_claimed);
                break;
            case UserAPI.CODE_PROMOTION_OUT_OF_QUOTA:
                errorMessage = mContext.getString(R.string.themestore_promotion_out_of_quota);
                break;
            case UserAPI.CODE_REQUEST_FAILED:
                errorMessage = mContext.getString(R.string.themestore_no_network);
                break;
        }
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Called on a background thread; errorCode is the server's "error" value or
     * CODE_REQUEST_FAILED, and jsonObject is null in the failure case.
     */
    public interface OnRequestAPI {
        void onResult(int errorCode, JSONObject jsonObject);
    }

    /**
     * Asks for confirmation with the formatted price. OK shows the given progress dialog and
     * starts syncPurchasedSKU with an empty order id; Cancel only closes the dialog.
     */
    public static void buyThemeWithRedeem(final Activity activity, LabanThemeInfo themeInfo, final ProgressDialog progress, final OnRequestAPI onRequestAPI) {
        CustomDialog customDialog = new CustomDialog(activity);
        String price = BillingUtils.formatPrice(themeInfo.price);
        customDialog.setMessage(activity.getString(R.string.themestore_confirm_buy_theme, price));
        final LabanThemeInfo finalTheme = themeInfo;
        customDialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progress.show();
                UserAPI.getInstance(activity).syncPurchasedSKU(finalTheme.sku, "", onRequestAPI);
            }
        });
        customDialog.setNegativeButton(activity.getString(R.string.cancel), null);
        customDialog.show();
    }
}
