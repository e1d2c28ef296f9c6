package com.quadeno.inputmethod.labankey;

/**
 * The settings a dictionary lookup needs, taken from SettingsValues by Suggest.
 */
public class SettingsValuesForSuggestion {
    // Whether the words that followed the previous word are offered when nothing is typed.
    public final boolean mNextWordPredictionEnabled;

    public SettingsValuesForSuggestion(final boolean nextWordPredictionEnabled) {
        mNextWordPredictionEnabled = nextWordPredictionEnabled;
    }
}
