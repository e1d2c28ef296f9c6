package com.quadeno.labankey.settings.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadeno.inputmethod.labankey.LatinIME;

/**
 * Told by ExternalBinaryDictionaryDownloader that a suggestion dictionary was downloaded; the IME
 * then reloads its main dictionary if the current language takes downloaded dictionaries.
 */
public class ExternalDictionaryDownloadReceiver extends BroadcastReceiver {
    private static final String ACTION_NEW_DICT =
            "com.quadeno.inputmethod.labankey.external.suggestion.newDict";

    private final LatinIME mService;

    public ExternalDictionaryDownloadReceiver(final LatinIME service) {
        mService = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && ACTION_NEW_DICT.equals(intent.getAction())) {
            // Reloads the main dictionary when the subtype supports external ones.
            mService.onCustomRequest(LatinIME.CODE_RELOAD_EXTERNAL_SUGGESTION);
        }
    }
}
