package com.quadeno.labankey;

/**
 * Fields are int flags, 1 for on and 0 for off, handed to native code by getOptions and
 * setOptions. JNI finds fields by name and type, so renaming or retyping them breaks that access.
 */
public class VietImeOptions {
    public int markAnywhere; // whether place tone and roof anywhere or after !target char
    public int modernStyle; // placement position of tone mark
    public int macroEnabled; // macro enabled
    public int spellCheckOn; // spell check enabled
    public int autoRecover; // autocorrect spell check (on spellCheckOn)
    public int preeditMode; // use tones/roofs in moved characters versus new original characters
    public int enhancedTelex; // use extended set of Telex keys
    public int quickPrefix;
    public int quickSuffix;

    public VietImeOptions() {
        markAnywhere = 1;
        modernStyle = 0; // default is not modernStyle
        macroEnabled = 1;
        spellCheckOn = 1;
        autoRecover = 1;
        preeditMode = 1;
        enhancedTelex = 1;
        quickPrefix = 0;
        quickSuffix = 0;
    }

    static {
        // Runs when the class loads; classInit repeats it explicitly.
        initIDs();
    }

    public static void classInit() {
        initIDs();
    }

    static native void initIDs();
}
