package com.quadeno.inputmethod.labankey;

/**
 * Rules on whether the auto-correction may replace what was typed.
 */
public final class AutoCorrection {
    private AutoCorrection() {
    }

    /**
     * The safety net: a correction that changes more than half of the typed letters (after the
     * Vietnamese marks are set aside) is not applied, since it is more likely a different word
     * than a slip. Marks alone ("chao" to "chào") never trip it.
     */
    public static boolean shouldBlockAutoCorrectionBySafetyNet(final String autoCorrection,
                                                               final String typedWord) {
        if (autoCorrection == null || typedWord == null) {
            return false;
        }
        final String correction = unmarked(autoCorrection);
        final String typed = unmarked(typedWord);
        final int distance = editDistance(typed, correction);
        return distance * 2 > typed.length();
    }

    private static String unmarked(final String word) {
        final String decomposed = java.text.Normalizer.normalize(word.toLowerCase(),
                java.text.Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replace('đ', 'd');
    }

    private static int editDistance(final String a, final String b) {
        final int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1),
                        d[i - 1][j - 1] + cost);
            }
        }
        return d[a.length()][b.length()];
    }
}
