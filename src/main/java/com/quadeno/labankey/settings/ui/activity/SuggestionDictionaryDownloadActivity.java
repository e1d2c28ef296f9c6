/*
 * Shows two lists of keyboard-language suggestion dictionaries: ones already usable, and ones that
 * can be fetched. Downloads run through the ExternalBinaryDictionaryDownloader service. onCreate
 * builds both lists from the subtype manager, removes from the fetchable list any locale also in
 * the usable one, sorts it and attaches the adapters. A row's start button starts and binds the
 * service and hands it a ResultReceiver. The service's result codes return through
 * updateSubtypeListView, which updates the matching item and either redraws its visible row or
 * moves a finished item to the usable list. The binding state (mBound, mPendingCancel,
 * mDownloadService) is shared by the lifecycle callbacks, the connection and the cancel path.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.InputMethodSubtype;
import com.quadeno.inputmethod.labankey.SubtypeManager;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.settings.service.ExternalBinaryDictionaryDownloader;
import com.quadeno.labankey.settings.ui.suggestion.ExternalDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SuggestionDictionaryDownloadActivity extends TransitionActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Intent extra key. When it is true, checkDisplayAnimation sets mDisableAnimation and onStart
     * suppresses the window transition.
     */
    public static final String START_FROM_DOWNLOAD_NOTIFICATION = "startFromDownloadNotif";

    private Toolbar mToolbar;

    private ListView mDownloadedListView;
    private ListView mSupportDownloadListView;

    private DictionaryDownloadAdapter mDownloadedAdapter;
    private DictionaryDownloadAdapter mSupportDownloadAdapter;

    /**
     * The adapters are built over these same lists, and ArrayAdapter add and remove act on the
     * list it was given. So moving items between adapters also changes these fields.
     */
    private List<DictionaryItem> mDownloadableDictItems;
    private List<DictionaryItem> mDownloadedDictItems;

    private SubtypeManager mSubtypeManager;

    /**
     * mBound is true from onServiceConnected until onPause unbinds, the service disconnects, or
     * tryToCancelDownload starts its stop thread. mPendingCancel records a cancel that was asked
     * for before any binding existed, and onServiceConnected consumes it.
     */
    private ServiceConnection mConnection;
    private ExternalBinaryDictionaryDownloader mDownloadService;
    private boolean mBound;
    private boolean mPendingCancel;
    /**
     * Created lazily and reused for every binding. It goes to the service both in the start intent
     * and through setResultReceiver on connect.
     */
    private DictionaryDownloadResultReceiver mResultReceiver;
    private SharedPreferences mPrefs;

    private CustomDialog mConfirmCancelDialog;
    private CustomDialog mConfirmDeleteDialog;
    private TextView mSupportDownloadTextView;
    private Resources mResources;
    /**
     * Read from the launch intent by checkDisplayAnimation and used in onStart.
     */
    private boolean mDisableAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.suggestion_dictionary_download_title);
        setContentView(R.layout.activity_suggestion_dictionary_download);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mToolbar);
        }

        // Must run before the adapters are attached, because it fills the list view fields used
        // below.
        getLayoutItem();
        mSubtypeManager = SubtypeManager.getInstance(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mResources = getResources();

        // Both lists are built before preventDuplicatedDataItem runs, and only the fetchable list
        // is pruned by it.
        mDownloadableDictItems = getSupportDownloadSubtypes();
        mDownloadedDictItems = getDownloadedSubtypes();

        // Prevent duplicated in downloaded and support download view
        preventDuplicatedDataItem();

        // Sort all supported subtypes with English at top of the list
        if (!mDownloadableDictItems.isEmpty()) {
            sortSupportedSubtypes(mDownloadableDictItems);
        }

        // The connection object is created once and reused by onResume, by each row's start click,
        // and by the unbind calls.
        mConnection = new DictionaryDownloadServiceConnection();
        // The second argument is a list view id, not a row layout. getView below inflates its own
        // row layout, so that value is never used to build rows.
        mSupportDownloadAdapter = new DictionaryDownloadAdapter(this,
                R.id.supportDownloadLanguageListView, mDownloadableDictItems);
        mSupportDownloadListView.setAdapter(mSupportDownloadAdapter);

        mDownloadedAdapter = new DictionaryDownloadAdapter(this,
                R.id.downloadedLanguageListView, mDownloadedDictItems);
        mDownloadedListView.setAdapter(mDownloadedAdapter);
        // Only the usable list reacts to long presses, and it does so to offer deletion.
        mDownloadedListView.setOnItemLongClickListener(this);

        // The label for the fetchable list is hidden when that list is empty.
        checkShowSupportDownloadView();
        checkDisplayAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Setting both animation ids to 0 removes the transition when the screen was opened from
        // the download notification.
        if (mDisableAnimation) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This only reattaches to a download that is already running. A new download binds itself
        // from startDownloadSuggestionService.
        if (ExternalBinaryDictionaryDownloader.isMyServiceRunning(getApplicationContext())) {
            if (mResultReceiver == null) {
                mResultReceiver = new DictionaryDownloadResultReceiver(new Handler());
            }
            Intent intent = new Intent(getApplicationContext(), ExternalBinaryDictionaryDownloader.class);
            // This replays the service's current progress into the list as
            // EXTERNAL_BINARY_DOWNLOADED_DATA_SIZE before the first callback arrives, so the row
            // does not show a stale state.
            updateDownloadingSubtype();
            // Once connected, the receiver is passed to the service, so progress from then on is
            // delivered to this activity.
            this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding an unregistered connection throws on Android, hence the catch. mBound is
        // cleared either way, so the next onResume can bind again.
        if (mBound && mConnection != null) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                // ignore
            }
            mBound = false;
        }
        // Any confirmation dialog still open is closed while the activity is paused.
        safeDismissDialog(mConfirmCancelDialog);
        safeDismissDialog(mConfirmDeleteDialog);
    }

    /**
     * Does nothing for a null dialog or one that is not showing.
     */
    private void safeDismissDialog(Dialog dialog)
    {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A missing intent, missing extras or missing key all leave mDisableAnimation false.
     */
    private void checkDisplayAnimation() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mDisableAnimation = extras.getBoolean(START_FROM_DOWNLOAD_NOTIFICATION, false);
            }
        }
    }

    // ========================================== User action listener ==========================================    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back arrow acts as Back. Every item returns true, so all menu selections are
        // reported as handled.
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is checked against the adapter count before the item is read.
        if (position < mDownloadedAdapter.getCount()) {
            DictionaryItem item = mDownloadedAdapter.getItem(position);
            // Languages in the default-support set cannot be deleted, so no dialog is shown for
            // them. Returning false leaves the long press unconsumed.
            if (!ExternalDictionary.isDefaultSupportDictionaryLanguage(item.mLocaleCode)) {
                mConfirmDeleteDialog = showConfirmDeleteExternalSuggestionLibDialog(this, item);
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every ACTION_MOVE is swallowed here and never reaches a child view. Down, up and other
        // events are dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    // ========================================== Service binding ========================================== //
    private class DictionaryDownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its local BinaryDictionaryBinder from
            // onBind.
            ExternalBinaryDictionaryDownloader.BinaryDictionaryBinder binder = (ExternalBinaryDictionaryDownloader.BinaryDictionaryBinder) service;
            mDownloadService = binder.getService();
            // Both bindService calls create mResultReceiver first, so the service receives the
            // receiver this activity is listening on.
            mDownloadService.setResultReceiver(mResultReceiver);
            mBound = true;
            // A cancel requested while unbound is carried out as soon as the binding arrives.
            if (mPendingCancel) {
                mPendingCancel = false;
                tryToCancelDownload();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    }

    @SuppressLint("ParcelCreator")
    private class DictionaryDownloadResultReceiver extends ResultReceiver {
        public DictionaryDownloadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            updateSubtypeListView(resultCode, resultData);
            super.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Replays the service's static progress state through the same path as a live callback, using
     * the same bundle keys. When no language is being downloaded, nothing is sent.
     */
    private void updateDownloadingSubtype() {
        if (!TextUtils.isEmpty(ExternalBinaryDictionaryDownloader.getLanguageCode())) {
            Bundle bundle = new Bundle();
            bundle.putInt("lbkey_binary_dictionary_file_size", ExternalBinaryDictionaryDownloader.getDownloadFileSizeInByte());
            bundle.putString("lbkey_binary_dictionary_language", ExternalBinaryDictionaryDownloader.getLanguageCode());
            bundle.putInt("lbkey_binary_data_size", ExternalBinaryDictionaryDownloader.getDownloadedDataSize());
            updateSubtypeListView(ExternalBinaryDictionaryDownloader.EXTERNAL_BINARY_DOWNLOADED_DATA_SIZE, bundle);
        }
    }

    /**
     * Finds the fetchable item for the language in the bundle, applies the result code to it, then
     * redraws its row if the row is on screen. Matching accepts a code that contains the language.
     * For example, service language "en" matches item "en_US", and the first match in adapter
     * order wins.
     */
    private void updateSubtypeListView(int resultCode, Bundle resultData) {
        // The visible range is captured first because only rows inside it have child views to
        // update.
        int firstPos = mSupportDownloadListView.getFirstVisiblePosition();
        int lastPos = mSupportDownloadListView.getLastVisiblePosition();
        DictionaryItem item;
        String downloadingDictionary = resultData.getString("lbkey_binary_dictionary_language");
        int itemPos = -1;
        for (int i = 0; i < mSupportDownloadAdapter.getCount(); i++) {
            item = mSupportDownloadAdapter.getItem(i);
            if (item.mLocaleCode.equals(downloadingDictionary) || item.mLocaleCode.contains(downloadingDictionary)) {
                itemPos = i;
                break;
            }
        }

        // The downloading item is no longer in the support download list
        if (itemPos < 0 || itemPos >= mSupportDownloadAdapter.getCount()) {
            // Setting the adapter again rebuilds every row from the item data.
            forceUpdateSupportDownloadListView();
        } else {
            item = mSupportDownloadAdapter.getItem(itemPos);
            // A failed download or a storage file that could not be created resets the item to a
            // fresh downloadable state. Success marks it downloaded. Stop and the progress codes
            // copy the total size and the bytes received so far. Any other code leaves the item
            // unchanged.
            switch (resultCode) {
                case ExternalBinaryDictionaryDownloader.EXTERNAL_BINARY_DOWNLOAD_FAIL:
                case ExternalBinaryDictionaryDownloader.EXTERNAL_BINARY_COULD_NOT_CREATE_STORAGE_FILE:
                    item.mFileSize = 0;
                    item.mDownloadedSize = 0;
                    item.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD;
                    break;
                case ExternalBinaryDictionaryDownloader.EXTERNAL_BINARY_DOWNLOAD_SUCCESS:
                    item.mFileSize = resultData.getInt("lbkey_binary_dictionary_file_size", 0);
                    item.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED;
                    break;
                case ExternalBinaryDictionaryDownloader.EXTERNAL_BINARY_DOWNLOAD_STOP:
                case ExternalBinaryDictionaryDownloader.EXTERNAL_BINARY_FILE_SIZE:
                case ExternalBinaryDictionaryDownloader.EXTERNAL_BINARY_DOWNLOADED_DATA_SIZE:
                    item.mFileSize = resultData.getInt("lbkey_binary_dictionary_file_size", 0);
                    item.mDownloadedSize = resultData.getInt("lbkey_binary_data_size", 0);
                    break;
                default:
                    break;
            }

            // Only update the item view when it is in the visible region
            if (itemPos >= firstPos && itemPos <= lastPos) {
                // The child index is relative to the first visible row. With firstPos 3 and
                // itemPos 5, the row is getChildAt(2).
                View convertView = mSupportDownloadListView.getChildAt(itemPos - firstPos);
                View downloadView = convertView.findViewById(R.id.vDownloadLanguage);
                View startDownloadView = convertView.findViewById(R.id.vStartDownloadSuggestion);
                ProgressBar pgBar = (ProgressBar) convertView.findViewById(R.id.pbDownloadProgress);

                // Order matters here. A positive size on an item still marked fetchable means a
                // download is in progress. Otherwise a finished item is moved. The service's stop
                // sentinel sizes reset the row and clear the sizes, so a new start click is
                // accepted. Anything else just shows the start button.
                if (item.mFileSize > 0 && item.mDownloadedSize > 0
                        && item.mSupportStatus == ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD) {
                    updateDownloadingItemView(item, downloadView, pgBar, startDownloadView);
                } else if (item.mSupportStatus == ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED) {
                    handleDownloadSuccess(item, downloadView, startDownloadView);
                }  else if (item.mFileSize == ExternalBinaryDictionaryDownloader.STOP_DOWNLOAD_FILE_SIZE_VALUE && item.mDownloadedSize == ExternalBinaryDictionaryDownloader.STOP_DOWNLOAD_DATA_SIZE_VALUE) {
                    updateStopDownloadItemView(downloadView, pgBar, startDownloadView);
                    // Zeroing the sizes matters because startDownloadSuggestionService refuses to
                    // start while mFileSize is non-zero.
                    item.clearIncompleteDownloadData();
                } else {
                    updateStopDownloadItemView(downloadView, pgBar, startDownloadView);
                }
            } else {
                // An off-screen row is not redrawn. getView renders it from the item fields when
                // it scrolls in, but a finished item is still moved to the usable list here.
                if (item.mSupportStatus == ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED) {
                    mSupportDownloadAdapter.remove(item);
                    mDownloadedAdapter.add(item);
                    checkShowSupportDownloadView();
                    // The usable list is resized to its new row count after the item is added.
                    LabanKeyUtils.updateListViewHeightBasedOnChildrenView(mDownloadedListView);
                }
            }
        }
    }

    /**
     * Returns the row to its idle look, with an empty bar and a clickable start button.
     */
    private void updateStopDownloadItemView(View downloadView, ProgressBar pgBar, View startDownloadView) {
        pgBar.setProgress(0);
        downloadView.setVisibility(View.GONE);
        startDownloadView.setVisibility(View.VISIBLE);
        startDownloadView.setClickable(true);
    }

    /**
     * Hides both the progress area and the start button. handleDownloadSuccess then moves the item
     * out of this list.
     */
    private void updateDownloadSuccessItemView(DictionaryItem item, View downloadView, View startDownloadView) {
        item.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED;
        downloadView.setVisibility(View.GONE);
        startDownloadView.setVisibility(View.GONE);
    }

    /**
     * Callers pass an item with mFileSize above 0, so the division is defined. For example,
     * 1,500,000 of 6,000,000 bytes gives 150,000,000 / 6,000,000 = 25 percent.
     */
    private void updateDownloadingItemView(DictionaryItem item, View downloadView, ProgressBar pgBar, View startDownloadView) {
        // Visibility is switched only on the first progress update, so later updates only move the
        // bar.
        if (downloadView.getVisibility() != View.VISIBLE) {
            downloadView.setVisibility(View.VISIBLE);
            startDownloadView.setVisibility(View.GONE);
        }
        // Replaces the indeterminate spinner that the start click turned on.
        pgBar.setIndeterminate(false);
        pgBar.setProgress(item.mDownloadedSize * 100 / item.mFileSize);
    }

    // ========================================== Main logic ========================================== //
    private void getLayoutItem() {
        mSupportDownloadListView = (ListView) findViewById(R.id.supportDownloadLanguageListView);
        mDownloadedListView = (ListView) findViewById(R.id.downloadedLanguageListView);
        mSupportDownloadTextView = (TextView) findViewById(R.id.supportDownloadTextView);
    }

    /**
     * A null adapter counts as empty, so the label stays hidden while onCreate has not built the
     * adapter yet.
     */
    private void checkShowSupportDownloadView() {
        if (mSupportDownloadAdapter != null && mSupportDownloadAdapter.getCount() > 0) {
            mSupportDownloadTextView.setVisibility(View.VISIBLE);
        } else {
            mSupportDownloadTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the locales that are fetchable and have no usable file yet. Locales outside the
     * fetchable check keep NOT_SUPPORT and are dropped. Subtypes whose locale is "zz" are skipped.
     */
    private List<DictionaryItem> getSupportDownloadSubtypes() {
        if (mSubtypeManager == null) {
            return null;
        }

        List<DictionaryItem> supportSubtypes = new ArrayList<>();
        List<InputMethodSubtype> allSubtypes = mSubtypeManager.getSubtypeList();

        // One item is built per subtype, so two subtypes with the same locale give two rows.
        for (InputMethodSubtype subtype : allSubtypes) {
            if (!subtype.getLocale().equals("zz")) {
                DictionaryItem dictionaryItem = new DictionaryItem();
                dictionaryItem.mDisplayDictName = subtype.getDisplayName(this, getApplicationContext().getPackageName(), getApplicationInfo()).toString();
                dictionaryItem.mLocaleCode = subtype.getLocale().toString();

                if (ExternalDictionary.isDownloadableFromLabanServer(dictionaryItem.mLocaleCode)) {
                    if (ExternalDictionary.isExternalDictionaryUsable(this, dictionaryItem.mLocaleCode)) {
                        dictionaryItem.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED;
                    } else {
                        dictionaryItem.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD;
                    }
                }
                if (dictionaryItem.mSupportStatus == ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD) {
                    supportSubtypes.add(dictionaryItem);
                }
            }
        }
        return supportSubtypes;
    }

    /**
     * Default-support locales always count as usable. Other locales count only when they are
     * fetchable and their file is usable. Everything else is dropped.
     */
    private List<DictionaryItem> getDownloadedSubtypes() {
        if (mSubtypeManager == null) {
            return null;
        }

        List<DictionaryItem> downloadedSubtypes = new ArrayList<>();

        List<InputMethodSubtype> allSubtypes = mSubtypeManager.getSubtypeList();
        for (InputMethodSubtype subtype : allSubtypes) {
            if (!subtype.getLocale().equals("zz")) {
                DictionaryItem dictionaryItem = new DictionaryItem();
                dictionaryItem.mDisplayDictName = subtype.getDisplayName(this,
                        getApplicationContext().getPackageName(),
                        getApplicationInfo()).toString();
                dictionaryItem.mLocaleCode = subtype.getLocale().toString();

                // A default-support locale that is also fetchable but has no usable file ends up
                // in both lists. preventDuplicatedDataItem removes such overlaps.
                if (ExternalDictionary.isDefaultSupportDictionaryLanguage(dictionaryItem.mLocaleCode)) {
                    dictionaryItem.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED;
                } else if (ExternalDictionary.isDownloadableFromLabanServer(dictionaryItem.mLocaleCode)) {
                    if (ExternalDictionary.isExternalDictionaryUsable(this, dictionaryItem.mLocaleCode)) {
                        dictionaryItem.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED;
                    } else {
                        dictionaryItem.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD;
                    }
                }

                if (dictionaryItem.mSupportStatus == ExternalDictionary.ExternalDictionarySupportStatus.DOWNLOADED) {
                    downloadedSubtypes.add(dictionaryItem);
                }
            }
        }
        return downloadedSubtypes;
    }

    private void cancelDownloadExternalDictionary() {
        // When bound, the stop runs at once. When not bound, it is attempted after 300 ms if the
        // connection has come up by then, otherwise as soon as the connection is reported.
        if (mBound) {
            tryToCancelDownload();
        } else {
            CrashLogger.log("Cancel when not binding yet.");
            // The handler is created on the main thread. The delayed check therefore reads mBound
            // on the same thread as the connection callbacks.
            Handler handler = new Handler();
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            if (mBound) {
                                tryToCancelDownload();
                            } else {
                                mPendingCancel = true;
                            }
                        }
                        catch (Exception e) {
                            // no problem
                        }
                    }
                }, 300);
            }

            // Redraws the list right away, without waiting for the delayed stop.
            forceUpdateSupportDownloadListView();
        }
    }

    /**
     * Does nothing unless bound. mBound is cleared at once on the calling thread, so onPause will
     * not unbind a second time while the stop thread is still running.
     */
    private void tryToCancelDownload() {
        try {
            if (mBound) {
                // Run on a new priority thread to immediately cancelling download.
                Thread stopThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // stop runs before unbinding, and both run off the UI thread.
                        mDownloadService.stop();
                        unbindService(mConnection);
                    }
                });
                stopThread.setPriority(Thread.MAX_PRIORITY);
                stopThread.start();
                mBound = false;
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Setting the same adapter again makes the ListView drop and recreate its row views.
     */
    private void forceUpdateSupportDownloadListView() {
        mSupportDownloadListView.setAdapter(mSupportDownloadAdapter);
        mSupportDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Relies on the comparator below, which moves codes containing "en" to the front.
     */
    private void sortSupportedSubtypes(List<DictionaryItem> dictItems) {
        Collections.sort(dictItems, new DictionaryItemComparator());
    }

    /**
     * Uses exact code equality. For each usable locale, it removes every fetchable item with the
     * identical code. A usable "en_US" removes "en_US" but not "en".
     */
    private void preventDuplicatedDataItem() {
        Iterator<DictionaryItem> iterator;
        DictionaryItem downloadableDict;
        for (int i = 0; i < mDownloadedDictItems.size(); i++) {
            String localeCode = mDownloadedDictItems.get(i).mLocaleCode;
            iterator = mDownloadableDictItems.iterator();
            while (iterator.hasNext()) {
                downloadableDict = iterator.next();
                if (downloadableDict.mLocaleCode.equals(localeCode)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The positive button goes through cancelDownloadExternalDictionary, so a cancel works whether
     * or not the service is bound yet. The returned dialog is kept so a finished download or
     * onPause can close it.
     */
    private CustomDialog showConfirmCancelDownloadSuggestionLibDialog(Context context, final DictionaryItem item) {
        CustomDialog confirmDialog = new CustomDialog(context);
        confirmDialog.setDialogTitle(R.string.suggestion_dictionary_download_stop);

        String message = String.format(getResources().getString(R.string.suggestion_dictionary_download_stop_content), item.mDisplayDictName);
        confirmDialog.setMessage(message);

        confirmDialog.setPositiveButton(R.string.suggestion_dictionary_download_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDownloadExternalDictionary();
            }
        });
        // The negative listener has an empty body.
        confirmDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        confirmDialog.show();
        return confirmDialog;
    }

    /**
     * Deletion runs only from the positive button. context is final so the listener can capture
     * it.
     */
    private CustomDialog showConfirmDeleteExternalSuggestionLibDialog(final Context context, final DictionaryItem item) {
        CustomDialog confirmDialog = new CustomDialog(context);
        confirmDialog.setDialogTitle(R.string.settings_suggestion_confirm_delete_dialog_title);

        String message = String.format(getResources().getString(R.string.settings_suggestion_confirm_delete_dialog_content), item.mDisplayDictName);
        confirmDialog.setMessage(message);

        confirmDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        confirmDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleRemoveDictionaryItem(context, item);
            }
        });

        confirmDialog.show();
        return confirmDialog;
    }

    /**
     * An empty locale code returns false without touching any file. Only a successful removal
     * changes the item's status.
     */
    private boolean removeExternalSuggestionLib(Context context, DictionaryItem dictionaryItem) {
        boolean removeSuccess = false;
        if (!TextUtils.isEmpty(dictionaryItem.mLocaleCode)) {
            removeSuccess = ExternalDictionary.removeExternalDictionaryFile(context, dictionaryItem.mLocaleCode);
        }
        if (removeSuccess) {
            dictionaryItem.mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD;
        }
        return removeSuccess;
    }

    /**
     * The item leaves the fetchable list, so a pending cancel-confirmation dialog has nothing left
     * to cancel and is closed.
     */
    private void handleDownloadSuccess(DictionaryItem item, View downloadView, View startDownloadView) {
        updateDownloadSuccessItemView(item, downloadView, startDownloadView);
        mSupportDownloadAdapter.remove(item);
        mDownloadedAdapter.add(item);
        checkShowSupportDownloadView();
        safeDismissDialog(mConfirmCancelDialog);
        LabanKeyUtils.updateListViewHeightBasedOnChildrenView(mDownloadedListView);
    }

    /**
     * On failure, neither list changes. On success, the item is appended to the end of the
     * fetchable list without being sorted again.
     */
    private void handleRemoveDictionaryItem(Context context, DictionaryItem item) {
        boolean removeSuccess = removeExternalSuggestionLib(context, item);
        if (removeSuccess) {
            // The sizes are cleared so the row shows its start button and can be downloaded again.
            item.clearDownloadedData();
            mDownloadedAdapter.remove(item);
            mSupportDownloadAdapter.add(item);
            checkShowSupportDownloadView();
            LabanKeyUtils.updateListViewHeightBasedOnChildrenView(mDownloadedListView);
        }
    }

    // ========================================== Holder ========================================== //
    private class SupportDownloadViewHolder {
        private TextView mLanguageNameTextView;
        private View mStartDownload;
        private ProgressBar mProgressBar;
        private Button mCancelBtn;
        private View mDownloadView;
    }

    /**
     * State for one list row. Both adapters and the service callbacks change it in place.
     */
    private class DictionaryItem {
        private String mLocaleCode;
        private String mDisplayDictName;
        /**
         * Items that neither list accepts keep this value and are filtered out.
         */
        private ExternalDictionary.ExternalDictionarySupportStatus mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.NOT_SUPPORT;
        /**
         * 0 means no download has started. A positive value on an item still marked
         * SUPPORT_DOWNLOAD marks the row as downloading, both in getView and in
         * updateSubtypeListView.
         */
        private int mFileSize;
        private int mDownloadedSize;

        public DictionaryItem() {
        }

        /**
         * Keeps the status and resets only the progress. It is used when the service reports the
         * stop sentinel sizes.
         */
        public void clearIncompleteDownloadData() {
            mFileSize = 0;
            mDownloadedSize = 0;
        }

        /**
         * Resets the item to a fresh fetchable entry after its file has been deleted.
         */
        public void clearDownloadedData() {
            mSupportStatus = ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD;
            mFileSize = 0;
            mDownloadedSize = 0;
        }
    }

    // ========================================== Adapter ========================================== //
    private class DictionaryDownloadAdapter extends ArrayAdapter<DictionaryItem> {
        private Activity mContext;
        private List<DictionaryItem> mItems;

        public DictionaryDownloadAdapter(Activity context, int resource, List<DictionaryItem> objects) {
            super(context, resource, objects);
            mContext = context;
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            SupportDownloadViewHolder supportDownloadViewHolder;
            // mItems is the list the adapter was built with, so removed or added items are
            // reflected here.
            final DictionaryItem dictionaryItem = mItems.get(position);
            // Row views are reused, and a new row gets its holder stored as the tag.
            if (rowView == null) {
                rowView = mContext.getLayoutInflater().inflate(R.layout.external_binary_dictionary_item, null);
                supportDownloadViewHolder = new SupportDownloadViewHolder();
                supportDownloadViewHolder.mLanguageNameTextView = (TextView) rowView.findViewById(R.id.tvLanguageName);
                supportDownloadViewHolder.mStartDownload = rowView.findViewById(R.id.vStartDownloadSuggestion);
                supportDownloadViewHolder.mProgressBar = (ProgressBar) rowView.findViewById(R.id.pbDownloadProgress);
                supportDownloadViewHolder.mCancelBtn = (Button) rowView.findViewById(R.id.btnCancelDownload);
                supportDownloadViewHolder.mDownloadView = rowView.findViewById(R.id.vDownloadLanguage);
                rowView.setTag(supportDownloadViewHolder);
            }
            supportDownloadViewHolder = (SupportDownloadViewHolder) rowView.getTag();
            supportDownloadViewHolder.mLanguageNameTextView.setText(dictionaryItem.mDisplayDictName);
            // A reused row may have been made unclickable by an earlier start click, so the button
            // is reset on every bind.
            supportDownloadViewHolder.mStartDownload.setClickable(true);

            // A row in mid-download is restored from the stored sizes. mFileSize is above 0 here,
            // so the percentage division is defined.
            if (dictionaryItem.mFileSize > 0 && dictionaryItem.mSupportStatus == ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD) {
                setDownloadingStageToItemView(supportDownloadViewHolder);
                supportDownloadViewHolder.mProgressBar.setProgress(dictionaryItem.mDownloadedSize * 100 / dictionaryItem.mFileSize);
            } else {
                setNormalStageToItemView(supportDownloadViewHolder, dictionaryItem);
            }

            // Listeners are set again on every bind so they capture the item now shown in a reused
            // row.
            supportDownloadViewHolder.mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConfirmCancelDialog = showConfirmCancelDownloadSuggestionLibDialog(mContext, dictionaryItem);
                }
            });

            final SupportDownloadViewHolder viewHolder = supportDownloadViewHolder;
            supportDownloadViewHolder.mStartDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row switches to the indeterminate spinner only when the service was
                    // actually started. It shows real percentages once updates arrive.
                    if (startDownloadSuggestionService(dictionaryItem)) {
                        viewHolder.mStartDownload.setClickable(false);
                        viewHolder.mStartDownload.setVisibility(View.GONE);
                        viewHolder.mDownloadView.setVisibility(View.VISIBLE);
                        viewHolder.mProgressBar.setIndeterminate(true);
                    }
                }
            });

            return rowView;
        }

        /**
         * Returns false and shows a toast when there is no network. It also returns false,
         * silently, when mFileSize is non-zero, which means a download for the item is already
         * under way. Otherwise it starts and binds the service and returns true.
         */
        private boolean startDownloadSuggestionService(DictionaryItem dictionaryItem) {
            boolean runSuccess = false;
            if (!LabanKeyUtils.isNetworkConnected(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
            } else if (dictionaryItem.mFileSize == 0) { // Not start downloading yet
                Intent serviceIntent = new Intent(getApplicationContext(), ExternalBinaryDictionaryDownloader.class);
                String language = dictionaryItem.mLocaleCode;
                // Locales that LabanKeyUtils.isEngLocale accepts are requested under the plain
                // English code, both for the link and for the file path.
                if (LabanKeyUtils.isEngLocale(language)) {
                    language = String.valueOf(Locale.ENGLISH);
                }
                serviceIntent.putExtra("lbkey_binary_dictionary_download_url", ExternalDictionary.getDownloadLink(language));
                if (mResultReceiver == null) {
                    mResultReceiver = new DictionaryDownloadResultReceiver(new Handler());
                }
                // Clears any earlier pending cancel, so the new download is not stopped by it when
                // the connection arrives.
                mPendingCancel = false;
                serviceIntent.putExtra("lbkey_binary_dictionary_download_language", language);
                serviceIntent.putExtra("lbkey_binary_dictionary_download_file_path", ExternalDictionary.getExternalDictionaryFilePath(getApplicationContext(), language));
                serviceIntent.putExtra("lbkey_binary_dictionary_download_receiver", mResultReceiver);
                // Starting the service keeps the download running after an unbind. Binding gives
                // this activity the service instance, which it needs in order to stop the
                // download.
                startService(serviceIntent);
                bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                runSuccess = true;
            }
            return runSuccess;
        }

        private void setDownloadingStageToItemView(SupportDownloadViewHolder supportDownloadViewHolder) {
            supportDownloadViewHolder.mStartDownload.setVisibility(View.GONE);
            supportDownloadViewHolder.mDownloadView.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the progress area. The start button is shown only for fetchable items, so usable
         * rows show just the name.
         */
        private void setNormalStageToItemView(SupportDownloadViewHolder supportDownloadViewHolder, DictionaryItem item) {
            supportDownloadViewHolder.mDownloadView.setVisibility(View.GONE);
            if (item.mSupportStatus == ExternalDictionary.ExternalDictionarySupportStatus.SUPPORT_DOWNLOAD) {
                supportDownloadViewHolder.mStartDownload.setVisibility(View.VISIBLE);
            } else {
                supportDownloadViewHolder.mStartDownload.setVisibility(View.GONE);
            }
        }
    }

    // ========================================== Comparator ========================================== //
    private static class DictionaryItemComparator implements Comparator<DictionaryItem> {
        /**
         * Locale.ENGLISH converts to the string "en".
         */
        private static final String HIGH_PRIORITY_LANGUAGE = String.valueOf(Locale.ENGLISH);

        @Override
        public int compare(DictionaryItem lhs, DictionaryItem rhs) {
            // Items whose locale code contains "en" (Locale.ENGLISH) come first. Collections.sort
            // is stable, so items that compare as 0 keep their original order.
            boolean lhsHigh = lhs.mLocaleCode.contains(HIGH_PRIORITY_LANGUAGE); // if compare object contain high priority language
            boolean rhsHigh = rhs.mLocaleCode.contains(HIGH_PRIORITY_LANGUAGE);
            return lhsHigh == rhsHigh ? 0 : (lhsHigh ? -1 : 1);
        }
    }
}
