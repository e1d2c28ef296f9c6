/*
 * Base for key styles that read key attributes, with shared helpers that turn a raw attribute
 * string into resolved text or a CSV-split array using the keyboard texts set.
 */
package com.android.inputmethod.keyboard.internal;

import android.content.res.TypedArray;

public abstract class KeyStyle {
    private final KeyboardTextsSet mTextsSet;

    protected KeyStyle(KeyboardTextsSet textsSet) {
        mTextsSet = textsSet;
    }

    public abstract String[] getStringArray(TypedArray keyAttr, int keyAttrIndex);

    public abstract String getString(TypedArray keyAttr, int keyAttrIndex);

    /**
     * Returns null, not an empty string, when the attribute has no value.
     */
    protected String parseString(TypedArray keyAttr, int keyAttrIndex) {
        return keyAttr.hasValue(keyAttrIndex) ? KeySpecParser.resolveTextReference(
                keyAttr.getString(keyAttrIndex), mTextsSet) : null;
    }

    /**
     * Also null when absent; otherwise parseCsvString splits the string using the texts set.
     */
    protected String[] parseStringArray(TypedArray keyAttr, int keyAttrIndex) {
        return keyAttr.hasValue(keyAttrIndex) ? KeySpecParser.parseCsvString(
                keyAttr.getString(keyAttrIndex), mTextsSet) : null;
    }

    public abstract int getInt(TypedArray keyAttr, int keyAttrIndex, int defValue);

    public abstract int getFlag(TypedArray keyAttr, int keyAttrIndex);
}
