package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.inputmethod.keyboard.KeyboardSwitcher;

import java.util.Locale;

/**
 * The keyboard's view of the current subtype: its locale, whether the space bar names the
 * language, the no-language and emoji subtypes, and the shortcut input method (voice input)
 * reached from the keyboard.
 */
public final class SubtypeSwitcher {
    /**
     * Extra value of a shortcut subtype that works only on line.
     */
    private static final String REQ_NETWORK_CONNECTIVITY = "requireNetworkConnectivity";
    private static final String SUBTYPE_MODE_VOICE = "voice";

    private static final SubtypeSwitcher sInstance = new SubtypeSwitcher();

    private final InputMethodSubtype mEmojiSubtype =
            new InputMethodSubtype(InputMethodSubtype.NO_LANGUAGE, "emoji");

    private boolean mInitialized;
    private SubtypeManager mSubtypeManager;
    private InputMethodManager mImm;
    private InputMethodSubtype mCurrentSubtype;
    private Locale mCurrentSystemLocale;
    private boolean mNeedsToDisplayLanguage;
    private boolean mIsNetworkConnected;
    private InputMethodInfo mShortcutInputMethodInfo;
    private android.view.inputmethod.InputMethodSubtype mShortcutSubtype;

    public static SubtypeSwitcher getInstance() {
        return sInstance;
    }

    /**
     * Reads the subtypes, the system locale, the network state and the shortcut IME. With
     * onlyIfNecessary an instance set up before is left as it is.
     */
    public static void init(final Context context, final boolean onlyIfNecessary) {
        if (onlyIfNecessary && sInstance.mInitialized) {
            return;
        }
        sInstance.initialize(context.getApplicationContext());
    }

    /**
     * For screens outside the IME that need the current subtype.
     */
    public static void initializeIfNecessary(final Context context) {
        init(context, true);
    }

    private SubtypeSwitcher() {
        // Intentional empty constructor for singleton.
    }

    private void initialize(final Context context) {
        mSubtypeManager = SubtypeManager.getInstance(context);
        mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mCurrentSystemLocale = context.getResources().getConfiguration().locale;
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager == null ? null
                : connectivityManager.getActiveNetworkInfo();
        mIsNetworkConnected = (info != null && info.isConnected());
        mInitialized = true;
        updateAllParameters();
    }

    private void updateAllParameters() {
        mCurrentSubtype = mSubtypeManager.getCurrentInputMethodSubtype();
        updateNeedsToDisplayLanguage();
        updateShortcutIME();
    }

    /**
     * The space bar names the language when there is more than one to switch between, or when the
     * one language is not the system's.
     */
    private void updateNeedsToDisplayLanguage() {
        mNeedsToDisplayLanguage = mSubtypeManager.getEnabledSubtypes().size() > 1
                || !getCurrentSubtypeLocale().getLanguage().equals(
                        mCurrentSystemLocale.getLanguage());
    }

    /**
     * The shortcut is the first enabled voice subtype of an enabled input method, the one the
     * system itself offers as shortcut.
     */
    private void updateShortcutIME() {
        mShortcutInputMethodInfo = null;
        mShortcutSubtype = null;
        if (mImm == null) {
            return;
        }
        for (final InputMethodInfo imi : mImm.getEnabledInputMethodList()) {
            for (final android.view.inputmethod.InputMethodSubtype subtype
                    : mImm.getEnabledInputMethodSubtypeList(imi, true)) {
                if (SUBTYPE_MODE_VOICE.equals(subtype.getMode())) {
                    mShortcutInputMethodInfo = imi;
                    mShortcutSubtype = subtype;
                    return;
                }
            }
        }
    }

    /**
     * Rereads the enabled subtypes when a new field starts.
     *
     * @return whether the current subtype is still enabled
     */
    public boolean updateParametersOnStartInputViewAndReturnIfCurrentSubtypeEnabled() {
        final boolean currentSubtypeEnabled =
                mSubtypeManager.getEnabledSubtypes().contains(mCurrentSubtype);
        updateNeedsToDisplayLanguage();
        updateShortcutIME();
        return currentSubtypeEnabled;
    }

    public void updateSubtype(final InputMethodSubtype subtype) {
        mCurrentSubtype = subtype;
        updateNeedsToDisplayLanguage();
        updateShortcutIME();
    }

    /**
     * @return whether the system locale changed, so the keyboard must be reloaded
     */
    public boolean onConfigurationChanged(final Configuration conf, final Context context) {
        final Locale systemLocale = conf.locale;
        if (systemLocale == null || systemLocale.equals(mCurrentSystemLocale)) {
            return false;
        }
        mCurrentSystemLocale = systemLocale;
        updateAllParameters();
        return true;
    }

    public void onNetworkStateChanged(final Intent intent) {
        final boolean noConnection = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        mIsNetworkConnected = !noConnection;
        KeyboardSwitcher.getInstance().onNetworkStateChanged();
    }

    public Locale getCurrentSubtypeLocale() {
        return InputMethodSubtype.constructLocale(mCurrentSubtype.getLocale());
    }

    public InputMethodSubtype getCurrentSubtype() {
        return mCurrentSubtype;
    }

    public InputMethodSubtype getNoLanguageSubtype() {
        for (final InputMethodSubtype subtype : mSubtypeManager.getSubtypeList()) {
            if (InputMethodSubtype.NO_LANGUAGE.equals(subtype.getLocale())) {
                return subtype;
            }
        }
        return null;
    }

    public InputMethodSubtype getEmojiSubtype() {
        return mEmojiSubtype;
    }

    /**
     * A keyboard without a language always shows it; another language than the current
     * subtype's never does.
     */
    public boolean needsToDisplayLanguage(final Locale keyboardLocale) {
        if (InputMethodSubtype.NO_LANGUAGE.equals(keyboardLocale.toString())) {
            return true;
        }
        if (!keyboardLocale.equals(getCurrentSubtypeLocale())) {
            return false;
        }
        return mNeedsToDisplayLanguage;
    }

    public boolean isShortcutImeEnabled() {
        if (mShortcutInputMethodInfo == null) {
            return false;
        }
        if (mShortcutSubtype == null) {
            return true;
        }
        for (final android.view.inputmethod.InputMethodSubtype enabledSubtype
                : mImm.getEnabledInputMethodSubtypeList(mShortcutInputMethodInfo, true)) {
            if (enabledSubtype.equals(mShortcutSubtype)) {
                return true;
            }
        }
        return false;
    }

    public boolean isShortcutImeReady() {
        if (mShortcutInputMethodInfo == null) {
            return false;
        }
        if (mShortcutSubtype == null) {
            return true;
        }
        if (mShortcutSubtype.containsExtraValueKey(REQ_NETWORK_CONNECTIVITY)) {
            return mIsNetworkConnected;
        }
        return true;
    }

    /**
     * Hands input over to the shortcut input method, off the main thread on older systems.
     */
    @SuppressWarnings("deprecation")
    public void switchToShortcutIME(final InputMethodService service) {
        if (mShortcutInputMethodInfo == null) {
            return;
        }
        final String imiId = mShortcutInputMethodInfo.getId();
        final android.view.inputmethod.InputMethodSubtype subtype = mShortcutSubtype;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            service.switchInputMethod(imiId, subtype);
            return;
        }
        final IBinder token = service.getWindow().getWindow().getAttributes().token;
        if (token == null) {
            return;
        }
        final InputMethodManager imm = mImm;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                imm.setInputMethodAndSubtype(token, imiId, subtype);
                return null;
            }
        }.execute();
    }
}
