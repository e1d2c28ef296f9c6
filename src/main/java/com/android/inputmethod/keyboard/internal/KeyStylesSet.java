/*
 * Keeps a layout's key styles in a map keyed by style name, seeded with an empty style under a
 * reserved name. Each declared style stores the key attributes its element sets in a sparse array
 * keyed by attribute index, and it holds the shared map so it can find its parent by name at query
 * time. A lookup tries the key's own attribute first, then the style's stored value, then the
 * parent's chain. Styles must be declared through parseKeyStyleAttributes before getKeyStyle or a
 * child style names them.
 */
package com.android.inputmethod.keyboard.internal;

import android.content.res.TypedArray;
import android.util.SparseArray;

import com.quadeno.inputmethod.labankey.base.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.util.HashMap;

/**
 * The key styles a layout declares with &lt;key-style latin:styleName="..."&gt;. A key that
 * names a style takes each attribute it does not set itself from the style, then from the
 * style's parent; flags are the union of the key's, the style's and the parents'.
 */
public final class KeyStylesSet {
    /**
     * Reserved name for the empty style. A style declared without a parent gets this name, so its
     * parent lookup finds the empty style.
     */
    private static final String EMPTY_STYLE_NAME = "<empty>";

    /**
     * Entries are only ever put, never removed, so a name accepted at declaration stays
     * resolvable. A later declaration under the same name replaces the earlier style for every
     * lookup that follows.
     */
    private final HashMap<String, KeyStyle> mStyles = new HashMap<String, KeyStyle>();

    private final KeyboardTextsSet mTextsSet;
    private final KeyStyle mEmptyKeyStyle;

    public KeyStylesSet(final KeyboardTextsSet textsSet) {
        mTextsSet = textsSet;
        mEmptyKeyStyle = new EmptyKeyStyle(textsSet);
        // Registered under the reserved name so that declared styles without a parent resolve to
        // it.
        mStyles.put(EMPTY_STYLE_NAME, mEmptyKeyStyle);
    }

    /** The style of keys that name none: the key's own attributes only. */
    private static final class EmptyKeyStyle extends KeyStyle {
        EmptyKeyStyle(final KeyboardTextsSet textsSet) {
            super(textsSet);
        }

        /**
         * The empty style has nothing stored, so it only parses the key's own attribute.
         */
        @Override
        public String[] getStringArray(final TypedArray keyAttr, final int keyAttrIndex) {
            return parseStringArray(keyAttr, keyAttrIndex);
        }

        @Override
        public String getString(final TypedArray keyAttr, final int keyAttrIndex) {
            return parseString(keyAttr, keyAttrIndex);
        }

        @Override
        public int getInt(final TypedArray keyAttr, final int keyAttrIndex, final int defValue) {
            return keyAttr.getInt(keyAttrIndex, defValue);
        }

        /**
         * Gives 0 when the key has no flags, so at the root of a chain the OR in declared styles
         * adds nothing.
         */
        @Override
        public int getFlag(final TypedArray keyAttr, final int keyAttrIndex) {
            return keyAttr.getInt(keyAttrIndex, 0);
        }
    }

    /**
     * Values read from one key-style element, layered over its parent style.
     */
    private static final class DeclaredKeyStyle extends KeyStyle {
        private final HashMap<String, KeyStyle> mStyles;
        private final String mParentStyleName;
        /**
         * The stored object's type depends on the read method: String, String[] or Integer. Each
         * getter casts to its own type, so an attribute index must be read and queried as the same
         * kind.
         */
        private final SparseArray<Object> mStyleAttributes = new SparseArray<Object>();

        DeclaredKeyStyle(final String parentStyleName, final KeyboardTextsSet textsSet,
                final HashMap<String, KeyStyle> styles) {
            super(textsSet);
            mParentStyleName = parentStyleName;
            mStyles = styles;
        }

        /**
         * Resolved by name on every call rather than at construction, so it follows whatever style
         * currently holds that name.
         */
        private KeyStyle getParent() {
            return mStyles.get(mParentStyleName);
        }

        @Override
        public String[] getStringArray(final TypedArray keyAttr, final int keyAttrIndex) {
            // An attribute set on the key itself overrides both the style and its parents.
            if (keyAttr.hasValue(keyAttrIndex))
                return parseStringArray(keyAttr, keyAttrIndex);
            final Object value = mStyleAttributes.get(keyAttrIndex);
            if (value != null)
                return (String[]) value;
            // Nothing stored at this level, so the lookup recurses up the parent chain.
            return getParent().getStringArray(keyAttr, keyAttrIndex);
        }

        @Override
        public String getString(final TypedArray keyAttr, final int keyAttrIndex) {
            if (keyAttr.hasValue(keyAttrIndex))
                return parseString(keyAttr, keyAttrIndex);
            final Object value = mStyleAttributes.get(keyAttrIndex);
            if (value != null)
                return (String) value;
            return getParent().getString(keyAttr, keyAttrIndex);
        }

        @Override
        public int getInt(final TypedArray keyAttr, final int keyAttrIndex, final int defValue) {
            if (keyAttr.hasValue(keyAttrIndex))
                return keyAttr.getInt(keyAttrIndex, defValue);
            final Integer styleValue = (Integer) mStyleAttributes.get(keyAttrIndex);
            // A null check rather than a zero check: a style that explicitly sets 0 still
            // overrides its parent's value.
            if (styleValue != null)
                return styleValue;
            return getParent().getInt(keyAttr, keyAttrIndex, defValue);
        }

        @Override
        public int getFlag(final TypedArray keyAttr, final int keyAttrIndex) {
            // Flags are merged, not overridden. For example, key 0x1, style 0x4 and parent 0x2
            // give 0x7.
            int flags = keyAttr.getInt(keyAttrIndex, 0);
            final Integer value = (Integer) mStyleAttributes.get(keyAttrIndex);
            if (value != null)
                flags |= value;
            return flags | getParent().getFlag(keyAttr, keyAttrIndex);
        }

        /**
         * Called once, right after construction, before the style is put into the map.
         */
        void readKeyAttributes(final TypedArray keyAttr) {
            // TODO: Currently not all Key attributes can be declared as style.
            readInt(keyAttr, R.styleable.Keyboard_Key_code);
            readString(keyAttr, R.styleable.Keyboard_Key_keyLabel);
            readString(keyAttr, R.styleable.Keyboard_Key_keyOutputText);
            readString(keyAttr, R.styleable.Keyboard_Key_keyHintLabel);
            readStringArray(keyAttr, R.styleable.Keyboard_Key_moreKeys);
            readFlag(keyAttr, R.styleable.Keyboard_Key_keyLabelFlags);
            readString(keyAttr, R.styleable.Keyboard_Key_keyIcon);
            readInt(keyAttr, R.styleable.Keyboard_Key_maxMoreKeysColumn);
            readInt(keyAttr, R.styleable.Keyboard_Key_backgroundType);
            readFlag(keyAttr, R.styleable.Keyboard_Key_keyActionFlags);
        }

        private void readString(final TypedArray a, final int index) {
            if (a.hasValue(index))
                mStyleAttributes.put(index, parseString(a, index));
        }

        private void readInt(final TypedArray a, final int index) {
            if (a.hasValue(index))
                mStyleAttributes.put(index, a.getInt(index, 0));
        }

        private void readFlag(final TypedArray a, final int index) {
            if (a.hasValue(index)) {
                final Integer value = (Integer) mStyleAttributes.get(index);
                // Merges with any value already stored; on the first read the slot is empty, so
                // only the attribute's value is kept.
                mStyleAttributes.put(index, a.getInt(index, 0) | (value != null ? value : 0));
            }
        }

        private void readStringArray(final TypedArray a, final int index) {
            if (a.hasValue(index))
                mStyleAttributes.put(index, parseStringArray(a, index));
        }
    }

    /**
     * Declares the style of a &lt;key-style&gt; element: its name and parent from keyStyleAttr,
     * its key attributes from keyAttrs. The parent must be declared before.
     */
    public void parseKeyStyleAttributes(final TypedArray keyStyleAttr, final TypedArray keyAttrs,
            final XmlPullParser parser) throws XmlPullParserException {
        final String styleName = keyStyleAttr.getString(R.styleable.Keyboard_KeyStyle_styleName);
        if (styleName == null)
            throw new XmlPullParserException("<key-style> has no styleName", parser, null);

        final String parentStyleName = keyStyleAttr.getString(
                R.styleable.Keyboard_KeyStyle_parentStyle);
        // Parents must already be registered, so naming a style that is declared later throws
        // here.
        if (parentStyleName != null && !mStyles.containsKey(parentStyleName)) {
            throw new XmlPullParserException("Unknown parentStyle " + parentStyleName, parser,
                    null);
        }
        // A missing parentStyle falls back to the empty style, so every chain has a parent to
        // query.
        final DeclaredKeyStyle style = new DeclaredKeyStyle(
                parentStyleName == null ? EMPTY_STYLE_NAME : parentStyleName, mTextsSet, mStyles);
        style.readKeyAttributes(keyAttrs);
        // Stored only after its attributes are read; this replaces any earlier style of the same
        // name.
        mStyles.put(styleName, style);
    }

    /**
     * The style a key names with keyStyle, the empty style when it names none.
     */
    public KeyStyle getKeyStyle(final TypedArray keyAttr, final XmlPullParser parser)
            throws XmlPullParserException {
        // A key without keyStyle uses the shared empty style, which reads only the key's own
        // attributes.
        if (!keyAttr.hasValue(R.styleable.Keyboard_Key_keyStyle))
            return mEmptyKeyStyle;
        final String styleName = keyAttr.getString(R.styleable.Keyboard_Key_keyStyle);
        // A name never declared is rejected with the parser's position, instead of returning null.
        if (!mStyles.containsKey(styleName))
            throw new XmlPullParserException("Unknown key style: " + styleName, parser, null);
        return mStyles.get(styleName);
    }
}
