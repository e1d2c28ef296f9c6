/*
 * Shows one sticker received through an intent and lets the user share it to an app, save it to
 * storage, or change its face. Each share button logs counters, records the sticker as recent, and
 * starts a ShareTask. That task downloads the image off the main thread, copies it to a file with
 * an extension, wraps it in a FileProvider URI and sends an ACTION_SEND intent. Saving waits for
 * the storage permission and then hands the sticker to StickerExporterImpl. A face change arrives
 * either as a finished sticker from PreviewActivity or as a face URL sent to the server by
 * DoUpdateSticker; both replace the static mSticker and set mShouldReload, which onBackPressed
 * copies to MainActivity.
 */
package com.quadeno.laban.gif;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.labankey.report.KeyLogger;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.persistent.RecentStickerProvider;
import com.quadeno.laban.gif.persistent.StickerExporterImpl;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;
import com.quadeno.laban.gif.utils.DeviceUtils;
import com.quadeno.laban.sticker.provider.StickerExporter;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as the click listener for every button in the layout, so onClick dispatches on
 * the view id instead of using one listener per button.
 */
public class ShareActivity extends TransitionActivity implements View.OnClickListener {

    /**
     * Key for the face image URL read from a result whose code is 1.
     */
    public static final String EXTRA_FACE = "ShareActivity.EXTRA.FACE";
    /**
     * Key for the parcelled Sticker; doShare, onCreate, the change-face request and its result all
     * use it.
     */
    public static final String EXTRA_STICKER = "ShareActivity.EXTRA.STICKER";
    /**
     * The sticker on screen. onCreate sets it, and it is replaced whenever a face change yields a
     * sticker with a different id. Every share, save and update path reads it at the moment it
     * runs.
     */
    public static Sticker mSticker;
    /**
     * Request code for PreviewActivity; onActivityResult acts on it only when the result is
     * RESULT_OK.
     */
    private static final int REQUEST_CHANGE_FACE = 9002;
    /**
     * Request code shared by the two ActivityCompat.requestPermissions calls and checked in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 9001;

    /**
     * Share targets, passed both to KeyLogger's share counter and to ShareTask, where the switch
     * in share picks the receiving package by this value.
     */
    private static final int SHARE_ZALO = 0;
    private static final int SHARE_FACEBOOK = 1;
    private static final int SHARE_MSG = 2;
    private static final int SHARE_OTHER = 3;
    /**
     * Packages matched against share resolvers in shouldShowShareIcon and set as explicit intent
     * targets in ShareTask.share.
     */
    private static final String FB_PACKAGE_NAME = "com.facebook.katana";
    private static final String ZALO_PACKAGE_NAME = "com.zing.zalo";
    private static final String MSGER_PACKAGE_NAME = "com.facebook.orca";

    /**
     * Set only after the sticker's id changes; onBackPressed reads it to tell MainActivity to
     * reload.
     */
    private boolean mShouldReload = false;

    /**
     * The sticker goes in as a Parcelable extra under EXTRA_STICKER, which onCreate reads back.
     */
    public static void doShare(Context context, Sticker sticker) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(ShareActivity.EXTRA_STICKER, sticker);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_share);

        // Whatever came in the launch intent becomes the shared static sticker before any button
        // can be pressed.
        mSticker = getIntent().getParcelableExtra(ShareActivity.EXTRA_STICKER);
        StickerImageLoader.loadTo(this, mSticker, (ImageView) findViewById(R.id.sticker));
        findViewById(R.id.btn_share_other1).setOnClickListener(this);
        findViewById(R.id.btn_share_other2).setOnClickListener(this);
        findViewById(R.id.btn_download1).setOnClickListener(this);
        findViewById(R.id.btn_download2).setOnClickListener(this);
        findViewById(R.id.btn_share_fb).setOnClickListener(this);
        findViewById(R.id.btn_share_zalo).setOnClickListener(this);
        findViewById(R.id.btn_share_msger).setOnClickListener(this);
        findViewById(R.id.btn_changeface).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // Runs after every listener is set; it only changes visibility, so hidden buttons keep
        // their listeners.
        shouldShowShareIcon();
    }

    /**
     * Asks the package manager which activities accept an image ACTION_SEND, then shows the button
     * for each of the three known packages found. The count is per matching activity, not per app,
     * so one package with two share activities adds two.
     */
    private void shouldShowShareIcon() {

        int count = 0;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The text extra has no effect on resolution; only the action and the image MIME type
        // decide which activities match.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "test");
        sendIntent.setType("image/*");
        final PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(sendIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String pkName = resolveInfo.activityInfo.packageName;
            if (pkName.equals(FB_PACKAGE_NAME)) {
                findViewById(R.id.btn_share_fb).setVisibility(View.VISIBLE);
                count++;
            } else if (pkName.equals(MSGER_PACKAGE_NAME)) {
                findViewById(R.id.btn_share_msger).setVisibility(View.VISIBLE);
                count++;
            } else if (pkName.equals(ZALO_PACKAGE_NAME)) {
                findViewById(R.id.btn_share_zalo).setVisibility(View.VISIBLE);
                count++;
            }
        }

        // For example, with one known app found, count is 1 and the first-row pair is used; with
        // two or more, the second-row pair is used.
        if (count < 2)
            // display 2 icons in 1st line: share other and download
            show2ndLine(false);
        else
            // display 4 icons in 2 line: download and share other
            show2ndLine(true);
    }

    /**
     * The layout holds two copies of the share-other and download buttons. Exactly one copy is
     * visible after each call, and both copies share the same click handling.
     */
    private void show2ndLine(boolean show) {
        if (show) {
            findViewById(R.id.btn_share_other1).setVisibility(View.GONE);
            findViewById(R.id.btn_download1).setVisibility(View.GONE);
            findViewById(R.id.btn_download2).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_share_other2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_share_other1).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_download1).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_download2).setVisibility(View.GONE);
            findViewById(R.id.btn_share_other2).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each share branch does the same steps in the same order: action counter, share counter
        // with its type, flush, welcome preference, recent list, then ShareTask. The counters are
        // written before the download starts, so a share counts even if the download later fails.
        if (v.getId() == R.id.btn_share_other1 || v.getId() == R.id.btn_share_other2) {
            CounterLogger.log(this, "share_oth");
            KeyLogger.instance().increaseShareCounter(mSticker.templateId, SHARE_OTHER);
            KeyLogger.instance().flushCounter(this);
            PrefUtils.setBooleanPreference(this, "KeyboardWelcomeActivity.SHOULD_SHOW", true);
            RecentStickerProvider.getInstance(this).add(mSticker);
            new ShareTask(this, mSticker.image.url, SHARE_OTHER).execute();
        } else if (v.getId() == R.id.btn_download1 || v.getId() == R.id.btn_download2) {
            // Saving is not started here; it runs only from the permission callbacks once
            // WRITE_EXTERNAL_STORAGE is granted.
            startCheckStoragePermission();
        } else if (v.getId() == R.id.btn_share_fb) {
            CounterLogger.log(this, "share_fb");
            KeyLogger.instance().increaseShareCounter(mSticker.templateId, SHARE_FACEBOOK);
            KeyLogger.instance().flushCounter(this);
            PrefUtils.setBooleanPreference(this, "KeyboardWelcomeActivity.SHOULD_SHOW", true);
            RecentStickerProvider.getInstance(this).add(mSticker);
            new ShareTask(this, mSticker.image.url, SHARE_FACEBOOK).execute();
        } else if (v.getId() == R.id.btn_share_msger) {
            CounterLogger.log(this, "share_msg");
            KeyLogger.instance().increaseShareCounter(mSticker.templateId, SHARE_MSG);
            KeyLogger.instance().flushCounter(this);
            PrefUtils.setBooleanPreference(this, "KeyboardWelcomeActivity.SHOULD_SHOW", true);
            RecentStickerProvider.getInstance(this).add(mSticker);
            new ShareTask(this, mSticker.image.url, SHARE_MSG).execute();
        } else if (v.getId() == R.id.btn_share_zalo) {
            CounterLogger.log(this, "share_zl");
            KeyLogger.instance().increaseShareCounter(mSticker.templateId, SHARE_ZALO);
            KeyLogger.instance().flushCounter(this);
            PrefUtils.setBooleanPreference(this, "KeyboardWelcomeActivity.SHOULD_SHOW", true);
            RecentStickerProvider.getInstance(this).add(mSticker);
            new ShareTask(this, mSticker.image.url, SHARE_ZALO).execute();
        } else if (v.getId() == R.id.btn_changeface) {
            // The current sticker goes to the preview screen; its result comes back through
            // onActivityResult with REQUEST_CHANGE_FACE.
            Intent intent = new Intent(ShareActivity.this, PreviewActivity.class);
            intent.putExtra(ShareActivity.EXTRA_STICKER, mSticker);
            startActivityForResult(intent, REQUEST_CHANGE_FACE);
        } else if (v.getId() == R.id.btn_back){
            onBackPressed();
        }
    }

    /**
     * Logs a share counter with type 4, separate from the four share constants, and records the
     * sticker as recent. It then saves as GIF or as still image, depending on isGif applied to the
     * image URL.
     */
    private void downloadSticker() {
        CounterLogger.log(this, "dwn_s");
        KeyLogger.instance().increaseShareCounter(mSticker.templateId, 4);
        KeyLogger.instance().flushCounter(this);
        RecentStickerProvider.getInstance(this).add(mSticker);
        if (isGif(mSticker.image.url)) {
            StickerExporterImpl.saveGifToDisk(this, mSticker, new StickerExporter.GetUriCallbackImpl() {
                @Override
                public void onFileSaved(File stickerFile) {
                    // Passing the saved path to the media scanner lets gallery apps list the file
                    // without a device rescan.
                    MediaScannerConnection.scanFile(ShareActivity.this, new String[]{stickerFile.toString()}, null, null);
                    Toast.makeText(ShareActivity.this, "Saved to: " + stickerFile.getPath(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    // A failed host lookup gets the no-internet message; any other failure gets
                    // the generic save error.
                    if (e instanceof UnknownHostException){
                        Toast.makeText(ShareActivity.this, R.string.err_not_internet, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ShareActivity.this, R.string.err_save_sticker, Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // Same callbacks as the GIF branch; only the StickerExporterImpl save method differs.
            StickerExporterImpl.saveToDisk(this, mSticker, new StickerExporter.GetUriCallbackImpl() {
                @Override
                public void onFileSaved(File stickerFile) {
                    MediaScannerConnection.scanFile(ShareActivity.this, new String[]{stickerFile.toString()}, null, null);
                    Toast.makeText(ShareActivity.this, "Saved to: " + stickerFile.getPath(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    if (e instanceof UnknownHostException){
                        Toast.makeText(ShareActivity.this, R.string.err_not_internet, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ShareActivity.this, R.string.err_save_sticker, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * PermissionUtil reports one of four states. The first ask and an earlier denial both show the
     * system prompt, a permanent denial shows the settings guide, and an existing grant saves at
     * once.
     */
    public void startCheckStoragePermission() {
        PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                ActivityCompat.requestPermissions(ShareActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(ShareActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
            }

            @Override
            public void onPermissionDisabled() {
                // Reads the system locale, not the app's, so a device set to Vietnamese gets
                // Vietnamese labels for the settings screen in the guide message.
                if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi"))
                    showGuideOpenSetting(ShareActivity.this.getResources().getString(R.string.permission_force,
                        "Quyền/Cho phép", "Bộ nhớ"));
                else
                    showGuideOpenSetting( ShareActivity.this.getResources().getString(R.string.permission_force,
                            "Permissions", "Storage"));
            }

            @Override
            public void onPermissionGranted() {
                downloadSticker();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode){
            case REQUEST_PERMISSION_STORAGE:
                try {
                    // If the request is interrupted, grantResults can be empty. Indexing it then
                    // throws, the catch below logs it, and nothing else happens.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        downloadSticker();
                    else {
                        // The dialog's button handler is empty, so the activity stays open after
                        // the message is dismissed.
                        showMessageAndFinish(getResources().getString(R.string.permission_storage_download));
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a CustomDialog from the open-settings layout with the given message. Its button opens
     * this app's details page in system settings and then dismisses the dialog.
     */
    private void showGuideOpenSetting(String message){
        final CustomDialog customDialog = new CustomDialog(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View promptView = inflater.inflate(R.layout.dialog_open_setting, null);
        customDialog.setCustomContentView(promptView);

        TextView tvText = promptView.findViewById(R.id.tvSum);
        tvText.setText(message);

        Button btnDone = promptView.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package",  ShareActivity.this.getPackageName(), null));
                // The settings screen is launched in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    private void showMessageAndFinish(String message){
        new AlertDialog.Builder(this, R.style.PermissionDialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Inner (non-static) task, so onPostExecute and share can use the activity's toasts, package
     * manager and grantUriPermission. It is started with no arguments; the URL and target come
     * from the constructor.
     */
    class ShareTask extends AsyncTask<String, Void, File> {

        private final Context context;
        private int share_type;
        private String url;

        public ShareTask(Context context, String url, int type) {
            this.share_type = type;
            this.url = url;
            this.context = context;
        }

        @Override
        protected File doInBackground(String... params) {
            File file = null;
            try {
                file = Glide.with(context)
                        .load(Servers.map(url))
                        .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return file;
        }

        @Override
        protected void onPostExecute(File result) {
            // A null result means the download failed for any reason, and is reported as no
            // internet.
            if (result == null){
                Toast.makeText(ShareActivity.this, R.string.err_not_internet, Toast.LENGTH_LONG).show();
                return;
            }

            // For example, a URL containing "gif" gives "x.gif"; any other URL gives "x.png".
            String type = ".png";
            if (isGif(url)) {
                type = ".gif";
            }
            // Glide's cached file "x" is copied beside it as "x.gif" or "x.png", so receiving apps
            // can tell the format from the name and Glide keeps its cache entry.
            File to = new File(result.getParent(), result.getName() + type);
            try {
                // A copy failure is reported with the same no-internet toast and stops before any
                // intent is sent.
                StickerExporter.copyFile(result, to);
            } catch (IOException e) {
                Toast.makeText(ShareActivity.this, R.string.err_not_internet, Toast.LENGTH_LONG).show();
                return;
            }

            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", to);
            share(uri);
        }

        /**
         * Builds an image ACTION_SEND carrying the URI with read permission. For the three known
         * targets it pins the package and grants that package read and write access.
         */
        private void share(Uri uri) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            switch (share_type){
                case SHARE_ZALO:
                    shareIntent.setPackage(ZALO_PACKAGE_NAME);
                    // This extra goes only to the Zalo target, and only on this branch.
                    shareIntent.putExtra("type", 3);
                    ShareActivity.this.grantUriPermission(ZALO_PACKAGE_NAME , uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    break;
                case SHARE_FACEBOOK:
                    shareIntent.setPackage(FB_PACKAGE_NAME);
                    ShareActivity.this.grantUriPermission(FB_PACKAGE_NAME, uri,  Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    break;
                case SHARE_MSG:
                    shareIntent.setPackage(MSGER_PACKAGE_NAME);
                    ShareActivity.this.grantUriPermission(MSGER_PACKAGE_NAME, uri,  Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    break;
                // With no pinned package, the system lets the user choose the receiver, so every
                // activity that could resolve the intent gets the URI grant in advance.
                case SHARE_OTHER:
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        ShareActivity.this.grantUriPermission(packageName, uri,  Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    break;
            }
            // If the pinned package is not installed, the start fails and startActivitySafely
            // shows a message instead of crashing.
            startActivitySafely(shareIntent);
        }
    }

    @Override
    public void onBackPressed() {
        if (mShouldReload) {
            MainActivity.mShouldReload = true;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case REQUEST_CHANGE_FACE:
                    Sticker newSticker = data.getParcelableExtra(EXTRA_STICKER);
                    if (newSticker != null) {
                        // A sticker with the same id counts as unchanged and is ignored. Otherwise
                        // the store entry under the old id is replaced, the reload flag is set,
                        // and the image is redrawn.
                        if (!mSticker.id.equals(newSticker.id)) {
                            Stickers.getInstance(this).update(newSticker, mSticker.id);
                            mShouldReload = true;
                            mSticker = newSticker;
                            StickerImageLoader.loadTo(this, mSticker, (ImageView) findViewById(R.id.sticker));
                        }
                    } else {
                        Toast.makeText(this, R.string.changeface_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
            }
        } else if (resultCode == 1){
            // Wraps the returned URL in a Face and asks the server for an updated sticker; the
            // result is applied in DoUpdateSticker.onSuccess.
            String img_url = data.getStringExtra(EXTRA_FACE);
            Face face = new Face();
            face.image = new Image.UrlImage(img_url);
            new DoUpdateSticker(face).execute();
        }
    }

    /**
     * Asks StickerExporterImpl for a short-lived URI through a callback and sends it to any app
     * that accepts an image. Like ShareTask's SHARE_OTHER branch, it grants the URI to every
     * resolving activity first.
     */
    private void share() throws IOException {
        StickerExporterImpl.getShortTimeUri(this, mSticker, new StickerExporter.GetUriCallbackImpl() {
            @Override
            public void onGet(Uri uri) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    ShareActivity.this.grantUriPermission(packageName, uri,  Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivitySafely(shareIntent);
            }

            @Override
            public void onFailed(Exception e) {
                onSendStickerFailed(e);
            }
        });
    }

    /**
     * Same as share, but the intent is pinned to FB_PACKAGE_NAME and only that package receives
     * the URI grant.
     */
    private void shareFB() throws IOException {
        StickerExporterImpl.getShortTimeUri(this, mSticker, new StickerExporter.GetUriCallbackImpl() {
            @Override
            public void onGet(Uri uri) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage(FB_PACKAGE_NAME);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ShareActivity.this.grantUriPermission(FB_PACKAGE_NAME, uri,  Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivitySafely(shareIntent);
            }

            @Override
            public void onFailed(Exception e) {
                onSendStickerFailed(e);
            }
        });
    }

    /**
     * Same as shareFB, pinned to MSGER_PACKAGE_NAME.
     */
    private void shareMSG() throws IOException {
        StickerExporterImpl.getShortTimeUri(this, mSticker, new StickerExporter.GetUriCallbackImpl() {
            @Override
            public void onGet(Uri uri) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage(MSGER_PACKAGE_NAME);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ShareActivity.this.grantUriPermission(MSGER_PACKAGE_NAME, uri,  Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivitySafely(shareIntent);
            }

            @Override
            public void onFailed(Exception e) {
                onSendStickerFailed(e);
            }
        });
    }

    /**
     * Same as shareFB, pinned to ZALO_PACKAGE_NAME, with the extra "type" set to 3 as ShareTask
     * also does for this target.
     */
    private void shareZL() throws IOException {
        StickerExporterImpl.getShortTimeUri(this, mSticker, new StickerExporter.GetUriCallbackImpl() {
            @Override
            public void onGet(Uri uri) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage(ZALO_PACKAGE_NAME);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/*");
                shareIntent.putExtra("type", 3);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ShareActivity.this.grantUriPermission(ZALO_PACKAGE_NAME, uri,  Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivitySafely(shareIntent);
            }

            @Override
            public void onFailed(Exception e) {
                onSendStickerFailed(e);
            }
        });

    }

    /**
     * Sends a new face for the current sticker to StickerAPI in the background and shows a loading
     * overlay until it finishes. It then applies the returned sticker the same way as a
     * change-face result.
     */
    private class DoUpdateSticker extends StatedAsyncTask<Void, List<? extends String>, Void> {
        boolean isInternetAccessible;
        Face newFace;
        Sticker updatedSticker;

        DoUpdateSticker(Face face) {
            newFace = face;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the current id, or null if no sticker is set, along with the new face. The
                // internet check runs only if the API call returns without throwing.
                updatedSticker = StickerAPI.updateSticker(ShareActivity.this, mSticker != null ? mSticker.id : null, "", newFace, "1", null, false);
                isInternetAccessible = DeviceUtils.isInternetAccessible(ShareActivity.this);
            } catch (APIException e) {
                // Each checked exception is passed to fail; onFailed receives it as a Throwable
                // and chooses the message by type.
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }
            return null;
        }

        @Override
        public void onFailed(Throwable e) {
            findViewById(R.id.layout_loading).setVisibility(View.GONE);
            if (e instanceof APIException) {
                Toast.makeText(ShareActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ShareActivity.this, R.string.changeface_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSuccess(Void r) {
            findViewById(R.id.layout_loading).setVisibility(View.GONE);
            if (updatedSticker != null) {
                if (!mSticker.id.equals(updatedSticker.id)) {
                    Stickers.getInstance(ShareActivity.this).update(updatedSticker, mSticker.id);
                    mShouldReload = true;
                    mSticker = updatedSticker;
                    StickerImageLoader.loadTo(ShareActivity.this, mSticker, (ImageView) findViewById(R.id.sticker));
                }
            } else {
                Toast.makeText(ShareActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Plain substring test on the whole URL, not the extension: ".../gifs/a.png" counts as a GIF,
     * so it would be saved as a GIF and its shared copy named with ".gif".
     */
    private boolean isGif(String url) {
        return url.contains("gif");
    }

    /**
     * Same message split as the save callbacks, but with the send error instead of the save error.
     */
    private void onSendStickerFailed(Exception e) {
        e.printStackTrace();
        if (e instanceof UnknownHostException){
            Toast.makeText(ShareActivity.this, R.string.err_not_internet, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(ShareActivity.this, R.string.err_send_sticker, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Catches any exception from startActivity, such as when no activity handles the intent or a
     * pinned package is missing, and shows the app-not-found message.
     */
    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.err_app_not_found, Toast.LENGTH_LONG).show();
        }
    }
}
