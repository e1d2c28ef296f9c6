package com.quadeno.inputmethod.labankey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Reloads the main dictionary when a dictionary is installed: on the new-dictionary broadcast, and
 * when a package is added or removed (a dictionary pack may have come or gone). A package that is
 * only being replaced is ignored: its removal is followed by its addition.
 */
public class DictionaryPackInstallBroadcastReceiver extends BroadcastReceiver {
    static final String NEW_DICTIONARY_INTENT_ACTION =
            "com.quadeno.inputmethod.labankey.dictionarypack.newdict";

    final LatinIME mService;

    public DictionaryPackInstallBroadcastReceiver(final LatinIME service) {
        mService = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (NEW_DICTIONARY_INTENT_ACTION.equals(action)) {
            mService.resetSuggestMainDict();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            final Uri packageUri = intent.getData();
            if (null == packageUri) return;
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    && Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                return;
            }
            mService.resetSuggestMainDict();
        }
    }
}
