/*
 * Produces snapshot bitmaps for keyboard themes as the image worker's loading step, choosing the
 * source by the kind of theme. Built-in themes come from this app's resources through a name-to-id
 * table, custom themes from a URI, and external themes from another installed package or an APK
 * file on disk. An optional target size selects sampled decoding; without it the image is decoded
 * at full size.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quadeno.bitmaputils.ImageWorker;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;

import java.io.IOException;

public class ThemeImageLoader extends ImageWorker {
    private static final String TAG = ThemeImageLoader.class.getSimpleName();
    private Context mContext;

    /**
     * -1 for both means no size was requested and decodeBitmap decodes at full size.
     */
    private int mWidth = -1, mHeight = -1;

    public ThemeImageLoader(Context context) {
        super(context);

        mContext = context;
    }

    public ThemeImageLoader(Context context, int width, int height) {
        super(context);

        mContext = context;

        mWidth = width;
        mHeight = height;
    }

    /**
     * When a size is given, decoding is delegated to the sampling helper; otherwise, on screens
     * above 200 dpi, density scaling is turned off so the bitmap keeps the resource's own pixel
     * size.
     */
    private static Bitmap decodeBitmap(Resources resources, int imageResId, int reqWidth, int reqHeight) {
        Bitmap rs;
        if (reqWidth != -1 && reqHeight != -1) {
            rs = BitmapUtils.decodeBitmapFromResource(resources, imageResId, reqWidth, reqHeight);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            if (dm.densityDpi > 200){
                options.inScaled = false;
            }
            rs = BitmapFactory.decodeResource(resources, imageResId, options);
        }

        return rs;
    }

    private static Bitmap decodeBitmap(Context context, Uri imageUri, int reqWidth, int reqHeight) throws IOException {
        Bitmap rs = BitmapUtils.decodeBitmapFromUri(context, imageUri, reqWidth, reqHeight);
        return rs;
    }

    /**
     * Branch order matters: no file path and no package means built-in, a custom theme with a
     * snapshot name means URI, and anything else is external; any exception is logged and null
     * returned.
     */
    public static Bitmap processBitmap(Context context, Resources res, ThemeInfo theme, int reqWidth, int reqHeight) {
        Bitmap rs = null;
        try {
            if (TextUtils.isEmpty(theme.filePath) && TextUtils.isEmpty(theme.packageName)) {
                // If the name is missing from the table, unboxing the null Integer throws and the
                // catch below returns null.
                int imageRes = KeyboardTheme.sHashDefaultSnapshot.get(theme.themeName);

                rs = decodeBitmap(res, imageRes, reqWidth, reqHeight);
            } else if (theme.isCustom() && !TextUtils.isEmpty(theme.snapshotName)) {
                rs = decodeBitmap(context, Uri.parse(theme.snapshotName), reqWidth, reqHeight);
            } else {
                // load external resource
                PackageManager pm = context.getPackageManager();

                Resources packageResources = null;
                // An installed package is reached through a package context; otherwise the APK is
                // parsed from disk and its source dirs are pointed at the file so its resources
                // can be loaded without installing it.
                if (TextUtils.isEmpty(theme.filePath)) {
                    final Context packageContext = context.createPackageContext(theme.packageName,
                            Context.CONTEXT_IGNORE_SECURITY);
                    packageResources = packageContext.getResources();
                } else {
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(theme.filePath, 0);
                    if (packageInfo != null) {
                        final ApplicationInfo appInfo = packageInfo.applicationInfo;
                        appInfo.sourceDir = theme.filePath;
                        appInfo.publicSourceDir = theme.filePath;

                        packageResources = pm.getResourcesForApplication(appInfo);
                    }
                }

                if (packageResources != null) {
                    int imageRes = packageResources.getIdentifier(theme.snapshotName,
                            "drawable", theme.packageName);

                    // getIdentifier returns 0 when no drawable has that name, which leaves the
                    // result null.
                    if (imageRes != 0) {
                        rs = decodeBitmap(packageResources, imageRes, reqWidth, reqHeight);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load external theme: " + theme.snapshotName + " from " + theme.packageName + e.getMessage());
        }

        return rs;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // The worker's data must be a ThemeInfo; anything else throws ClassCastException here,
        // outside the try in the static method.
        final ThemeInfo theme = (ThemeInfo) data;
        return processBitmap(mContext, mResources, theme, mWidth, mHeight);
    }

}
