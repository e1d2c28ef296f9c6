package com.quadeno.inputmethod.labankey;

/**
 * Centralize control for logging in LatinIme LabanKey apps
 */

public final class LatinImeLogger {

    /**
     * Public and non-final, so these switches can be flipped at runtime.
     */
    public static boolean sDBG = false;
    public static boolean sVISUALDEBUG = false;
}
