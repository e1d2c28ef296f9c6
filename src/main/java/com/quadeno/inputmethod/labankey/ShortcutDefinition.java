/*
 * Holds one shortcut and target pair parsed from a "shortcut: target" line, with pairs ordered by
 * shortcut text.
 */
package com.quadeno.inputmethod.labankey;

public class ShortcutDefinition implements Comparable<ShortcutDefinition> {
    public String mShortcut;
    public String mTarget;

    public ShortcutDefinition(String shortcut, String target) {
        mShortcut = shortcut;
        mTarget = target;
    }

    public static ShortcutDefinition parse(String line) {
        // Splits at the first colon only, so "ab:c:d" gives shortcut "ab" and target "c:d"; a line
        // without a colon yields null.
        int pos = line.indexOf(':');
        if (pos != -1) {
            return new ShortcutDefinition(line.substring(0, pos).trim(), line.substring(pos+1).trim());
        }
        return null;
    }

    @Override
    public int compareTo(ShortcutDefinition another) {
        return mShortcut.compareTo(another.mShortcut);
    }
}
