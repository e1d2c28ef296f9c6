/*
 * Java side of a native Vietnamese input engine: static native calls set up the engine, feed it
 * keys or commands and return its rewritten text, while a lazily created instance tracks when the
 * user's macro file must be reloaded. classInit must run before gesture lookups, since it selects
 * Telex input, the output encoding and default options and builds the gesture map. The instance
 * listens for shortcut changes and, like markMacroFlieUpdated, only flags the macro file;
 * loadMacroFile then passes the path to the engine once per flag.
 */
package com.quadeno.labankey;

import android.content.Context;

import com.quadeno.inputmethod.labankey.ShortcutManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VietIme implements ShortcutManager.ShortcutChangedListener {

    private static VietIme sInstance = null;

    /**
     * Starts true so the first loadMacroFile call always passes the path to the engine.
     */
    private boolean mToReloadMacroFile = true;

    private String mMacroFilePath = ShortcutManager.VIET_MACRO_FILE;

    private ShortcutManager mShortcutMgr = ShortcutManager.getInstance();

    private static final String SHORTCUT     = "shortcut";

    /**
     * VietComposer.getCodeAt returns -1 for any index from this value up, so readable indexes run
     * from 0 to 47.
     */
    protected static final int MAX_WORD_LENGTH = 48;

    public enum VietKey {
        vneRoofAll,
        vneRoof_a,
        vneRoof_e,
        vneRoof_o,
        vneHookAll,
        vneHook_uo,
        vneHook_u,
        vneHook_o,
        vneBowl,
        vneDd,
        vneTone0,
        vneTone1,
        vneTone2,
        vneTone3,
        vneTone4,
        vneTone5,
        vne_telex_w,
        vneMapChar,
        vneEscChar,
        vneNormal,
        vneCount
    };

    public static final class Method {
        public static final int UkTelex = 0;
        public static final int UkVni = 1;
        public static final int UkViqr = 2;
        public static final int UkMsVi = 3;
        public static final int UkUsrIM = 4;
        public static final int UkSimpleTelex = 5;
    };

    public static final class Charset {
        static final int CONV_CHARSET_UNICODE = 0;
        static final int CONV_CHARSET_UNIUTF8 = 1;
        static final int CONV_CHARSET_XUTF8 = 12;
    };

    private static Map<String, Integer> sGestureMap;

    private VietIme() {
        mShortcutMgr.registerShortcutChangedListener(this);
    }

    /**
     * Values are VietKey ordinals later passed to sendCommand, so reordering the enum changes what
     * each gesture sends; several names share one command, such as sac and sac2.
     */
    private static Map<String, Integer> createGestureTelexMap() {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("sac", VietKey.vneTone1.ordinal());
        aMap.put("sac2", VietKey.vneTone1.ordinal());
        aMap.put("huyen", VietKey.vneTone2.ordinal());
        aMap.put("hoi", VietKey.vneTone3.ordinal());
        aMap.put("hoi2", VietKey.vneTone3.ordinal());
        aMap.put("nga", VietKey.vneTone4.ordinal());
        aMap.put("nga2", VietKey.vneTone4.ordinal());
        aMap.put("nang", VietKey.vneTone5.ordinal());
        aMap.put("mu", VietKey.vneRoofAll.ordinal());
        aMap.put("mu2", VietKey.vneRoofAll.ordinal());
        aMap.put("moc", VietKey.vneHook_uo.ordinal());
        aMap.put("dd", VietKey.vneDd.ordinal());
        aMap.put("bat", VietKey.vneBowl.ordinal());
        aMap.put("bat2", VietKey.vneBowl.ordinal());
        aMap.put("xoa", VietKey.vneTone0.ordinal());
        return Collections.unmodifiableMap(aMap);
    }

    public static Integer getGestureCommand(String gestureName) {
        return sGestureMap.get(gestureName);
    }

    public static void classInit() {
        init();
        setInputMethod(Method.UkTelex);
        setOutputEncoding(Charset.CONV_CHARSET_XUTF8);
        final VietImeOptions options = new VietImeOptions();
        setOptions(options);

        sGestureMap = createGestureTelexMap();
    }

    public static VietIme getInstance() {
        if (sInstance == null) {
            sInstance = new VietIme();
        }

        return sInstance;
    }

    /**
     * Changing the path does not set the reload flag, so the new file is used at the next flagged
     * reload, or at the first load if none has happened yet.
     */
    public void setMacroFileName(final Context context, final String fileName) {
        mMacroFilePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;
    }

    public void loadMacroFile() {
        if (mToReloadMacroFile) {
            // The flag is cleared before the native call and its return value is not checked, so
            // the same path is not sent again until another change is flagged.
            mToReloadMacroFile = false;
            setMacroFileNative(mMacroFilePath);
        }
    }

    public void markMacroFlieUpdated() {
        mToReloadMacroFile = true;
    }

    @Override
    public void onShortcutChanged(int state, String shortcut, String replacement) {
        // The parameters are ignored; the macro file is only marked as changed
        // and reloaded the next time loadMacroFile() is called.
        mToReloadMacroFile = true;
    }

    static native void init();

    static native void cleanup();

    public static native void setInputMethod(int m);

    static native int setOutputEncoding(int encoding);

    static native int setMacroFileNative(String name);

    public static native void getOptions(VietImeOptions aOpt);

    public static native void setOptions(VietImeOptions aOpt);

    /**
     * VietComposer treats a nonzero result as the key having been handled, after which
     * getProcessedString holds the whole rewritten word.
     */
    static native int process(int ch);

    static native int sendCommand(int command);

    static native String getProcessedString();

    static native void resetBuffer();

    static native void setShiftCapsState(int shiftState, int capsState);

    /**
     * VietComposer treats only a positive result as handled; otherwise it deletes the last
     * character itself.
     */
    public static native int processBackspace();

    static native void pass(int ch);
}
