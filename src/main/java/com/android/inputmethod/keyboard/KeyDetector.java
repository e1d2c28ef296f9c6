/*
 * Maps a touch point to the key under it on a Keyboard. Callers first set the keyboard and a pixel
 * correction with setKeyboard. Each lookup adds that correction to the raw coordinates, scans the
 * keyboard's nearest keys and picks the one whose edge is closest, with the higher code winning
 * ties. The class also keeps squared hysteresis distances for callers to query, and formats key
 * codes for printing.
 */
package com.android.inputmethod.keyboard;

/**
 * This class handles key detection. A {@link Key} is detected and returned by its code
 * based on touch coordinates by {@link #detectHitKey(int, int)}.
 */
public class KeyDetector {
    private Keyboard mKeyboard;
    private int mCorrectionX;
    private int mCorrectionY;
    private final int mKeyHysteresisDistanceSquared;
    private final int mKeyHysteresisDistanceForSlidingModifierSquared;

    public KeyDetector(float keyHysteresisDistance) {
        this(keyHysteresisDistance, keyHysteresisDistance);
    }

    public KeyDetector(float keyHysteresisDistance, float keyHysteresisDistanceForModifier) {
        // Squared and truncated once at construction, so callers can compare against squared
        // distances without a square root. For example, 6.5 gives 42.
        mKeyHysteresisDistanceSquared = (int)(keyHysteresisDistance * keyHysteresisDistance);
        mKeyHysteresisDistanceForSlidingModifierSquared =
                (int)(keyHysteresisDistanceForModifier * keyHysteresisDistanceForModifier);
    }

    public void setKeyboard(Keyboard keyboard, float correctionX, float correctionY) {
        // The check runs before any assignment, so a null argument leaves the earlier keyboard and
        // correction in place.
        if (keyboard == null)
            throw new NullPointerException();
        // Corrections are truncated toward zero; for example, -3.7 becomes -3.
        mCorrectionX = (int)correctionX;
        mCorrectionY = (int)correctionY;
        mKeyboard = keyboard;
    }

    public void updateCorrection(float correctionX, float correctionY) {
        mCorrectionX = (int)correctionX;
        mCorrectionY = (int)correctionY;
    }

    public int getKeyHysteresisDistanceSquared(boolean isSlidingFromModifier) {
        return isSlidingFromModifier
                ? mKeyHysteresisDistanceForSlidingModifierSquared : mKeyHysteresisDistanceSquared;
    }

    public int getTouchX(int x) {
        return mCorrectionX + x;
    }

    public int getTouchY(int y) {
        return mCorrectionY + y;
    }

    public Keyboard getKeyboard() {
        // Throws instead of returning null while no keyboard has been set.
        if (mKeyboard == null)
            throw new IllegalStateException("keyboard isn't set");
        return mKeyboard;
    }

    public boolean alwaysAllowsSlidingInput() {
        return false;
    }

    public Key detectHitKey(final int touchX, final int touchY) {
        final int touchX1 = getTouchX(touchX);
        final int touchY1 = getTouchY(touchY);

        // Starting at Integer.MAX_VALUE means the first key that contains the point is always
        // accepted.
        int keyDist = Integer.MAX_VALUE;
        Key primaryKey = null;
        for (final Key key: mKeyboard.getNearestKeys(touchX1, touchY1)) {
            // Only keys that contain the corrected point qualify; if none do, the result is null.
            if (key.isOnKey(touchX1, touchY1)) {
                final int dist = key.squaredDistanceToEdge(touchX1, touchY1);
                if (dist <= keyDist) {
                    // At equal distance the key with the larger code replaces the current one, so
                    // the choice does not depend on list order.
                    if (primaryKey == null
                            || dist < keyDist
                            || key.mCode > primaryKey.mCode) {
                        keyDist = dist;
                        primaryKey = key;
                    }
                }
            }
        }
        return primaryKey;
    }

    public int detectHitKeyCode(final int touchX, final int touchY) {
        Key hitKey = detectHitKey(touchX, touchY);

        // Returns CODE_UNSPECIFIED when no key contains the point.
        return hitKey != null ? (hitKey.mCode) : Keyboard.CODE_UNSPECIFIED;
    }

    public int detectHitKeyCode(final float touchX, final float touchY) {
        // Truncates toward zero before lookup (12.9 becomes 12). GspotDetector overrides this
        // float overload.
        return detectHitKeyCode((int)touchX, (int) touchY);
    }

    public static String printableCode(final Key key) {
        return key != null ? Keyboard.printableCode(key.mCode) : "none";
    }

    public static String printableCodes(final int[] codes) {
        final StringBuilder sb = new StringBuilder();
        boolean needsSeparator = false;
        for (final int code : codes) {
            // -1 ends the list; for example, {97, 98, -1, 99} prints only the first two codes.
            if (code == -1)
                break;
            if (needsSeparator)
                sb.append(", ");
            sb.append(Keyboard.printableCode(code));
            needsSeparator = true;
        }
        return "[" + sb + "]";
    }
}
