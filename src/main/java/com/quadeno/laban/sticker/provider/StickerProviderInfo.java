/*
 * Describes one sticker-provider service found through the package manager and keeps a
 * reference-counted binding to it. queryProvider builds one instance per service that answers the
 * BIND action. bind and unBind share the connection count, the bound flag and the cached
 * IStickerProvider. Later bind calls reuse the live binder, and only the unBind that brings the
 * count to zero releases the connection. Each bind needs one matching unBind, and the same object
 * is passed as the ServiceConnection to both bindService and unbindService.
 */
package com.quadeno.laban.sticker.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StickerProviderInfo implements ServiceConnection {
    public final String pkg;
    public final String name;
    public final Drawable icon;

    private boolean mBound = false;
    private IStickerProvider mService = null;
    private OnBindListener listener;
    /**
     * Number of outstanding bind calls; bind raises it, unBind lowers it and releases the service
     * when it reaches zero.
     */
    private int mNumOfConnection = 0;
    /**
     * Set as soon as bindService is called, so unBind can still release a binding whose
     * onServiceConnected has not arrived yet.
     */
    private boolean mBindRequested = false;

    public static List<StickerProviderInfo> queryProvider(Context context) {
        PackageManager pm = context.getPackageManager();
        // Matches services declaring this action in the default category; flags 0 return every
        // match, and an empty result gives an empty list.
        Intent intent = new Intent().setAction("com.quadeno.laban.sticker.provider.BIND").addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> list = pm.queryIntentServices(intent, 0);
        List<StickerProviderInfo> addons = new ArrayList<>();

        for (ResolveInfo info : list) {
            addons.add(new StickerProviderInfo(info.serviceInfo.packageName, info.serviceInfo.name, info.loadIcon(pm)));
        }

        return addons;
    }

    public StickerProviderInfo(final String pkg, final String name, final Drawable icon){
        this.pkg = pkg;
        this.name = name;
        this.icon = icon;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        mService = IStickerProvider.Stub.asInterface(service);
        mBound = true;

        if(listener != null){
            // The listener is only stored when bind starts a new connection, so this notifies the
            // caller that triggered the bind.
            listener.onBound(pkg, mService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }

    public void bind(Context context, OnBindListener listener){
        Log.e("LMCHANH", "BINDING REQUESTED. CURRENT CONNECTION " + mNumOfConnection);
        mNumOfConnection++;

        // With a live binder the caller is answered at once and its listener is not stored, so
        // only the first binder's listener later receives onUnBound.
        if(mBound && mService != null){
            Log.e("LMCHANH", "USE BOUND SERVICE");
            listener.onBound(pkg, mService);
        }else {
            Log.e("LMCHANH", "BIND NEW SERVICE");
            this.listener = listener;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, name));
            mBindRequested = true;
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void unBind(Context context){
        Log.e("LMCHANH", "UNBINDING REQUESTED. CURRENT CONNECTION " + mNumOfConnection);
        mNumOfConnection--;

        // Example: after two binds the count is 2; the first unBind leaves 1 and keeps the
        // connection, the second reaches 0 and unbinds.
        if(mNumOfConnection == 0){
            Log.e("LMCHANH", "DO UNBIND SERVICE");
            if(mBound || mBindRequested){
                mBound = false;
                mBindRequested = false;
                mService = null;
                context.unbindService(this);
                if(listener != null){
                    listener.onUnBound(pkg);
                }
            }
        }else {
            Log.e("LMCHANH", "STILL THERE IS CONNECTION");
        }
    }
}
