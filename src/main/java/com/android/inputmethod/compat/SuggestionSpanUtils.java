package com.android.inputmethod.compat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.SuggestionSpan;

import com.quadeno.inputmethod.labankey.SuggestedWords;

import java.util.ArrayList;

/**
 * Spans put on text sent to the editor: the auto-correction underline on composing text, and the
 * other suggestions on a committed word so the editor can offer them later.
 */
public final class SuggestionSpanUtils {
    private SuggestionSpanUtils() {
        // This utility class is not publicly instantiable.
    }

    public static CharSequence getTextWithAutoCorrectionIndicatorUnderline(
            final Context context, final CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        final Spannable spannable = new SpannableString(text);
        final SuggestionSpan suggestionSpan = new SuggestionSpan(context, null, new String[] {},
                SuggestionSpan.FLAG_AUTO_CORRECTION, null);
        spannable.setSpan(suggestionSpan, 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | Spanned.SPAN_COMPOSING);
        return spannable;
    }

    /**
     * The picked word with the other words of the strip (at most SUGGESTIONS_MAX_SIZE) as its
     * suggestions. Without a main dictionary or other words the word goes as it is.
     */
    public static CharSequence getTextWithSuggestionSpan(final Context context,
            final CharSequence pickedWord, final SuggestedWords suggestedWords,
            final boolean dictionaryAvailable) {
        if (!dictionaryAvailable || TextUtils.isEmpty(pickedWord) || suggestedWords == null
                || suggestedWords.isEmpty()) {
            return pickedWord;
        }
        final ArrayList<String> suggestionsList = new ArrayList<>();
        for (int i = 0; i < suggestedWords.size(); ++i) {
            if (suggestionsList.size() >= SuggestionSpan.SUGGESTIONS_MAX_SIZE) {
                break;
            }
            final String word = suggestedWords.getWord(i);
            if (!TextUtils.equals(pickedWord, word)) {
                suggestionsList.add(word);
            }
        }
        if (suggestionsList.isEmpty()) {
            return pickedWord;
        }
        final Spannable spannable = new SpannableString(pickedWord);
        final SuggestionSpan suggestionSpan = new SuggestionSpan(context, null,
                suggestionsList.toArray(new String[suggestionsList.size()]), 0, null);
        spannable.setSpan(suggestionSpan, 0, pickedWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
