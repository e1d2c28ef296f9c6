/*
 * Builds a Keyboard from layout XML with a recursive pull parse. parseKeyboard reads the root
 * element's attributes into the shared KeyboardParams, then parseKeyboardContent and
 * parseRowContent walk rows, keys, key styles, includes and switches. An include opens a separate
 * resource parser whose merge root continues at the current level. A skip flag passes through
 * every parse method, so branches that were not selected are still read to their end tags but add
 * no rows, keys or styles. Keys go into mParams as soon as they are read, while mCurrentY adds up
 * the top padding, the sub key row room and each row's height to position the next row.
 */
package com.android.inputmethod.keyboard.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Keyboard Building helper.
 *
 * This class parses Keyboard XML file and eventually build a Keyboard.
 * The Keyboard XML file looks like:
 * <pre>
 *   &lt;!-- xml/keyboard.xml --&gt;
 *   &lt;Keyboard keyboard_attributes*&gt;
 *     &lt;!-- Keyboard Content --&gt;
 *     &lt;Row row_attributes*&gt;
 *       &lt;!-- Row Content --&gt;
 *       &lt;Key key_attributes* /&gt;
 *       &lt;Spacer horizontalGap="32.0dp" /&gt;
 *       &lt;include keyboardLayout="@xml/other_keys"&gt;
 *       ...
 *     &lt;/Row&gt;
 *     &lt;include keyboardLayout="@xml/other_rows"&gt;
 *     ...
 *   &lt;/Keyboard&gt;
 * </pre>
 * The XML file which is included in other file must have &lt;merge&gt; as root element,
 * such as:
 * <pre>
 *   &lt;!-- xml/other_keys.xml --&gt;
 *   &lt;merge&gt;
 *     &lt;Key key_attributes* /&gt;
 *     ...
 *   &lt;/merge&gt;
 * </pre>
 * and
 * <pre>
 *   &lt;!-- xml/other_rows.xml --&gt;
 *   &lt;merge&gt;
 *     &lt;Row row_attributes*&gt;
 *       &lt;Key key_attributes* /&gt;
 *     &lt;/Row&gt;
 *     ...
 *   &lt;/merge&gt;
 * </pre>
 * You can also use switch-case-default tags to select Rows and Keys.
 * <pre>
 *   &lt;switch&gt;
 *     &lt;case case_attribute*&gt;
 *       &lt;!-- Any valid tags at switch position --&gt;
 *     &lt;/case&gt;
 *     ...
 *     &lt;default&gt;
 *       &lt;!-- Any valid tags at switch position --&gt;
 *     &lt;/default&gt;
 *   &lt;/switch&gt;
 * </pre>
 * You can declare Key style and specify styles within Key tags.
 * <pre>
 *     &lt;switch&gt;
 *       &lt;case mode="email"&gt;
 *         &lt;key-style styleName="f1-key" parentStyle="modifier-key"
 *           keyLabel=".com"
 *         /&gt;
 *       &lt;/case&gt;
 *       &lt;case mode="url"&gt;
 *         &lt;key-style styleName="f1-key" parentStyle="modifier-key"
 *           keyLabel="http://"
 *         /&gt;
 *       &lt;/case&gt;
 *     &lt;/switch&gt;
 *     ...
 *     &lt;Key keyStyle="shift-key" ... /&gt;
 * </pre>
 */
public class KeyboardBuilder<KP extends KeyboardParams> {
    private static final String BUILDER_TAG = "Keyboard.Builder";

    // Keyboard XML Tags
    private static final String TAG_KEYBOARD = "Keyboard";
    private static final String TAG_ROW = "Row";
    private static final String TAG_KEY = "Key";
    private static final String TAG_SPACER = "Spacer";
    private static final String TAG_INCLUDE = "include";
    private static final String TAG_MERGE = "merge";
    private static final String TAG_SWITCH = "switch";
    private static final String TAG_CASE = "case";
    private static final String TAG_DEFAULT = "default";
    public static final String TAG_KEY_STYLE = "key-style";

    /**
     * Divisor for the default key width: without keyWidth, each key is a tenth of the base width.
     */
    private static final int DEFAULT_KEYBOARD_COLUMNS = 10;
    /**
     * Divisor for the default row height; navigation keys raise it by one.
     */
    private static final int DEFAULT_KEYBOARD_ROWS = 4;
    private static final int DEFAULT_MAX_MORE_KEYS_COLUMN = 5;

    /**
     * Filled in during load and handed to the Keyboard by build, so build must come after load.
     */
    protected final KP mParams;
    protected final Context mContext;
    protected final Resources mResources;

    /**
     * Top of the next row in pixels; each KeyboardRow is created at this position.
     */
    private int mCurrentY = 0;
    /**
     * Set in parseKeyboardAttributes, before startKeyboard adds it to the starting y.
     */
    private int mSubKeyRowHeight;
    /**
     * Set by startRow and cleared by endRow; its only use is rejecting an end row that had no
     * start.
     */
    private KeyboardRow mCurrentRow = null;

    public KeyboardBuilder(final Context context, final KP params) {
        mContext = context;
        mResources = context.getResources();
        mParams = params;
    }

    public void setProximityCharsCorrectionEnabled(final boolean enabled) {
        mParams.mProximityCharsCorrectionEnabled = enabled;
    }

    public void setProximityThreshold(final int threshold) {
        mParams.mProximityThreshold = threshold;
    }

    /**
     * Reads the layout resource xmlId for the keyboard id: its attributes, its key styles, and
     * the rows and keys its switches select for the id.
     */
    public KeyboardBuilder<KP> load(final int xmlId, final KeyboardId id) {
        // Set before parsing because attribute parsing and every case condition read the id.
        mParams.mId = id;
        final XmlResourceParser parser = mResources.getXml(xmlId);
        try {
            parseKeyboard(parser);
        } catch (XmlPullParserException e) {
            Log.w(BUILDER_TAG, "keyboard XML parse error", e);
            // XML errors surface as IllegalArgumentException and IO errors as RuntimeException,
            // both logged first; unchecked exceptions thrown while building keys pass through
            // unchanged.
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IOException e) {
            Log.w(BUILDER_TAG, "keyboard XML parse error", e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The resource parser is closed on every exit path, including the rethrows above.
            parser.close();
        }
        return this;
    }

    public Keyboard build() {
        return new Keyboard(mParams);
    }

    private void parseKeyboard(final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int event;
        // Events before the first start tag are ignored; that first tag must be Keyboard.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                if (TAG_KEYBOARD.equals(tag)) {
                    parseKeyboardAttributes(parser);
                    // Attributes come first because startKeyboard uses the top padding and sub key
                    // row height they set.
                    startKeyboard();
                    parseKeyboardContent(parser, false);
                    // Stops after the root's content, so anything after the Keyboard end tag is
                    // never read.
                    break;
                } else {
                    throw new XmlPullParserException("Illegal tag " + tag + " in keyboard",
                            parser, null);
                }
            }
        }
    }

    private void parseKeyboardAttributes(final XmlPullParser parser) {
        final AttributeSet attr = Xml.asAttributeSet(parser);
        // Two views of the same root attributes: keyboard-level values, and key-level values that
        // serve as defaults for all keys. Both fall back to the keyboardStyle theme attribute and
        // then the Keyboard style.
        final TypedArray keyboardAttr = mContext.obtainStyledAttributes(
                attr, R.styleable.Keyboard, R.attr.keyboardStyle, R.style.Keyboard);
        final TypedArray keyAttr = mContext.obtainStyledAttributes(
                attr, R.styleable.Keyboard_Key, R.attr.keyboardStyle, R.style.Keyboard);
        try {
            final KeyboardParams params = mParams;
            final int height = params.mId.mHeight;
            final int width = params.mId.mWidth;
            params.mOccupiedHeight = height;
            params.mOccupiedWidth = width;
            params.mTopPadding = (int) KeyboardRow.getDimensionOrFraction(keyboardAttr,
                    R.styleable.Keyboard_keyboardTopPadding, height, 0);
            params.mBottomPadding = (int) KeyboardRow.getDimensionOrFraction(keyboardAttr,
                    R.styleable.Keyboard_keyboardBottomPadding, height, 0);
            params.mHorizontalEdgesPadding = (int) KeyboardRow.getDimensionOrFraction(
                    keyboardAttr, R.styleable.Keyboard_keyboardHorizontalEdgesPadding,
                    params.mOccupiedWidth, 0);

            // For example, width 1080 with edge padding 10 gives a base width of 1060, and a
            // default key width of 1060 / 10 = 106 when keyWidth is absent.
            params.mBaseWidth = params.mOccupiedWidth - params.mHorizontalEdgesPadding * 2;
            params.mDefaultKeyWidth = (int) KeyboardRow.getDimensionOrFraction(keyAttr,
                    R.styleable.Keyboard_Key_keyWidth, params.mBaseWidth,
                    params.mBaseWidth / DEFAULT_KEYBOARD_COLUMNS);
            params.mHorizontalGap = (int) KeyboardRow.getDimensionOrFraction(keyboardAttr,
                    R.styleable.Keyboard_horizontalGap, params.mBaseWidth, 0);
            params.mVerticalGap = (int) KeyboardRow.getDimensionOrFraction(keyboardAttr,
                    R.styleable.Keyboard_verticalGap, height, 0);
            // For example, height 800, top padding 20, bottom padding 10 and vertical gap 10 give
            // 800 - 20 - 10 + 10 = 780.
            params.mBaseHeight = params.mOccupiedHeight - params.mTopPadding
                    - params.mBottomPadding + params.mVerticalGap;
            // The navigation keys add a fifth row to the four of every layout.
            final int rows = params.mId.mNavigationKeys ? DEFAULT_KEYBOARD_ROWS + 1
                    : DEFAULT_KEYBOARD_ROWS;
            // Must follow the base height and vertical gap, both of which the computation reads.
            mSubKeyRowHeight = subKeyRowHeight(params);
            // Continuing the example with no VNI: the sub key row takes 130 - 5 = 125, so the
            // default row height is (780 - 125) / 4 = 163.
            params.mDefaultRowHeight = (int) KeyboardRow.getDimensionOrFraction(keyboardAttr,
                    R.styleable.Keyboard_rowHeight, params.mBaseHeight,
                    (params.mBaseHeight - mSubKeyRowHeight) / rows);

            // Read before the finally block recycles keyAttr.
            params.mKeyVisualAttributes = KeyVisualAttributes.newInstance(keyAttr);

            params.mMoreKeysTemplate = keyboardAttr.getResourceId(
                    R.styleable.Keyboard_moreKeysTemplate, 0);
            params.mMaxMoreKeysKeyboardColumn = keyAttr.getInt(
                    R.styleable.Keyboard_Key_maxMoreKeysColumn, DEFAULT_MAX_MORE_KEYS_COLUMN);

            params.mIconsSet.loadIcons(keyboardAttr);
            // Icons and the texts language are set here, before any key is read from the content.
            params.mTextsSet.setLanguage(params.mId.mLocale.getLanguage());
        } finally {
            keyAttr.recycle();
            keyboardAttr.recycle();
        }
    }

    /**
     * Parses the body of a Keyboard, case, default or merge element. A skipped body is still
     * consumed to its closing tag, so the parser stays in step.
     */
    private void parseKeyboardContent(final XmlPullParser parser, final boolean skip)
            throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                if (TAG_ROW.equals(tag)) {
                    // Row attributes are parsed even when skipped, so a bad row still fails; only
                    // startRow is withheld.
                    final KeyboardRow row = parseRowAttributes(parser);
                    if (!skip) {
                        startRow(row);
                    }
                    // The row's content is always walked so the parser moves past the row's end
                    // tag.
                    parseRowContent(parser, row, skip);
                } else if (TAG_INCLUDE.equals(tag)) {
                    parseIncludeKeyboardContent(parser, skip);
                } else if (TAG_SWITCH.equals(tag)) {
                    parseSwitchKeyboardContent(parser, skip);
                } else if (TAG_KEY_STYLE.equals(tag)) {
                    parseKeyStyle(parser, skip);
                } else {
                    throw new XmlPullParserException("Illegal tag " + tag + " in keyboard",
                            parser, null);
                }
            } else if (event == XmlPullParser.END_TAG) {
                final String tag = parser.getName();
                if (TAG_KEYBOARD.equals(tag)) {
                    endKeyboard();
                    break;
                } else if (TAG_CASE.equals(tag) || TAG_DEFAULT.equals(tag)
                        || TAG_MERGE.equals(tag)) {
                    break;
                } else {
                    throw new XmlPullParserException("Illegal end tag " + tag + " in keyboard",
                            parser, null);
                }
            }
        }
    }

    private KeyboardRow parseRowAttributes(final XmlPullParser parser)
            throws XmlPullParserException {
        // Reads the row element with the Keyboard styleable only to reject gaps, which are allowed
        // only on the keyboard.
        final TypedArray a = mResources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Keyboard);
        try {
            if (a.hasValue(R.styleable.Keyboard_horizontalGap))
                throw new XmlPullParserException("horizontalGap is not allowed in a row",
                        parser, null);
            if (a.hasValue(R.styleable.Keyboard_verticalGap))
                throw new XmlPullParserException("verticalGap is not allowed in a row",
                        parser, null);
            // The row is positioned at the current y, which endRow of the previous row advanced.
            return new KeyboardRow(mResources, mParams, parser, mCurrentY);
        } finally {
            a.recycle();
        }
    }

    private void parseRowContent(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                if (TAG_KEY.equals(tag)) {
                    parseKey(parser, row, skip);
                } else if (TAG_SPACER.equals(tag)) {
                    parseSpacer(parser, row, skip);
                } else if (TAG_INCLUDE.equals(tag)) {
                    parseIncludeRowContent(parser, row, skip);
                } else if (TAG_SWITCH.equals(tag)) {
                    parseSwitchRowContent(parser, row, skip);
                } else if (TAG_KEY_STYLE.equals(tag)) {
                    parseKeyStyle(parser, skip);
                } else {
                    throw new XmlPullParserException("Illegal tag " + tag + " in row",
                            parser, null);
                }
            } else if (event == XmlPullParser.END_TAG) {
                final String tag = parser.getName();
                if (TAG_ROW.equals(tag)) {
                    // Only a row that was started advances the y position.
                    if (!skip) {
                        endRow(row);
                    }
                    break;
                } else if (TAG_CASE.equals(tag) || TAG_DEFAULT.equals(tag)
                        || TAG_MERGE.equals(tag)) {
                    break;
                } else {
                    throw new XmlPullParserException("Illegal end tag " + tag + " in row",
                            parser, null);
                }
            }
        }
    }

    private void parseKey(final XmlPullParser parser, final KeyboardRow row, final boolean skip)
            throws XmlPullParserException, IOException {
        if (skip) {
            skipEndTag(parser, TAG_KEY);
        } else {
            // Built while the parser is still on the start tag so the Key can read its attributes;
            // skipEndTag then requires the element to be empty.
            final Key key = new Key(mResources, mParams, row, parser);
            skipEndTag(parser, TAG_KEY);
            // The key is added to the params right away.
            endKey(key);
        }
    }

    private void parseSpacer(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        if (skip) {
            skipEndTag(parser, TAG_SPACER);
        } else {
            final Key.Spacer spacer = new Key.Spacer(mResources, mParams, row, parser);
            skipEndTag(parser, TAG_SPACER);
            endKey(spacer);
        }
    }

    private void parseIncludeKeyboardContent(final XmlPullParser parser, final boolean skip)
            throws XmlPullParserException, IOException {
        parseIncludeInternal(parser, null, skip);
    }

    private void parseIncludeRowContent(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        parseIncludeInternal(parser, row, skip);
    }

    private void parseIncludeInternal(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        // A skipped include is still checked for emptiness, but the referenced layout is never
        // opened.
        if (skip) {
            skipEndTag(parser, TAG_INCLUDE);
            return;
        }
        final TypedArray includeAttr = mResources.obtainAttributes(
                Xml.asAttributeSet(parser), R.styleable.Keyboard_Include);
        final int keyboardLayout = includeAttr.getResourceId(
                R.styleable.Keyboard_Include_keyboardLayout, 0);
        // Recycled before skipEndTag moves the parser off the element whose attributes it holds.
        includeAttr.recycle();
        skipEndTag(parser, TAG_INCLUDE);
        // The resource id defaults to 0, so 0 means keyboardLayout was not given.
        if (keyboardLayout == 0)
            throw new XmlPullParserException("<include> has no keyboardLayout", parser, null);

        // The included file gets its own parser. A null row parses its content as rows; otherwise
        // its keys join the current row.
        final XmlResourceParser parserForInclude = mResources.getXml(keyboardLayout);
        try {
            parseMerge(parserForInclude, row, skip);
        } finally {
            parserForInclude.close();
        }
    }

    private void parseMerge(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                // Only the first start tag is examined. Its content goes to the matching content
                // parser, which stops at the merge end tag; the loop then ends.
                if (TAG_MERGE.equals(tag)) {
                    if (row == null) {
                        parseKeyboardContent(parser, skip);
                    } else {
                        parseRowContent(parser, row, skip);
                    }
                    break;
                } else {
                    throw new XmlPullParserException(
                            "Included keyboard layout must have <merge> root element", parser,
                            null);
                }
            }
        }
    }

    private void parseSwitchKeyboardContent(final XmlPullParser parser, final boolean skip)
            throws XmlPullParserException, IOException {
        parseSwitchInternal(parser, null, skip);
    }

    private void parseSwitchRowContent(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        parseSwitchInternal(parser, row, skip);
    }

    /**
     * Runs at most one branch: once a case or default is selected, every later branch gets skip
     * true. For example, with cases A (no match) and B (match) followed by default, only B is
     * added.
     */
    private void parseSwitchInternal(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        boolean selected = false;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                final String tag = parser.getName();
                if (TAG_CASE.equals(tag)) {
                    // Inside a skipped switch, skip stays true, so no branch adds anything even if
                    // its condition matches.
                    selected |= parseCase(parser, row, selected ? true : skip);
                } else if (TAG_DEFAULT.equals(tag)) {
                    selected |= parseDefault(parser, row, selected ? true : skip);
                } else {
                    throw new XmlPullParserException("Illegal tag " + tag + " in switch",
                            parser, null);
                }
            } else if (event == XmlPullParser.END_TAG) {
                final String tag = parser.getName();
                if (TAG_SWITCH.equals(tag)) {
                    break;
                } else {
                    throw new XmlPullParserException("Illegal end tag " + tag + " in switch",
                            parser, null);
                }
            }
        }
    }

    private boolean parseCase(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        // The condition is evaluated even when skipping; the content is added only when it matches
        // and the outer skip is false.
        final boolean selected = parseCaseCondition(parser);
        if (row == null) {
            // Processing Rows.
            parseKeyboardContent(parser, selected ? skip : true);
        } else {
            // Processing Keys.
            parseRowContent(parser, row, selected ? skip : true);
        }
        return selected;
    }

    /**
     * Whether the keyboard id meets every condition the &lt;case&gt; gives; a condition it
     * leaves out is met.
     */
    private boolean parseCaseCondition(final XmlPullParser parser) {
        final KeyboardId id = mParams.mId;
        // With no id, every case matches.
        if (id == null)
            return true;
        final TypedArray a = mResources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Keyboard_Case);
        try {
            final boolean keyboardLayoutSetElementMatched = matchFlag(a,
                    R.styleable.Keyboard_Case_keyboardLayoutSetElement, 1 << id.mElementId);
            final boolean modeMatched = matchFlag(a, R.styleable.Keyboard_Case_mode,
                    1 << id.mMode);
            final boolean navigateNextMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_navigateNext, id.navigateNext());
            final boolean passwordInputMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_passwordInput, id.passwordInput());
            final boolean shortcutKeyEnabledMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_shortcutKeyEnabled, id.mShortcutKeyEnabled);
            final boolean languageSwitchKeyEnabledMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_languageSwitchKeyEnabled,
                    id.mLanguageSwitchKeyEnabled);
            final boolean hideKeyboardKeyEnabledMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_hideKeyboardKeyEnabled,
                    id.mHideKeyboardKeyEnabled);
            final boolean navigationKeysMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_navigationKeys, id.mNavigationKeys);
            final boolean navigationKeysOnTopMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_navigationKeysOnTop, id.mNavigationKeysOnTop);
            final boolean isMultiLineMatched = matchBoolean(a,
                    R.styleable.Keyboard_Case_isMultiLine, id.isMultiLine());
            final boolean imeActionMatched = matchFlag(a, R.styleable.Keyboard_Case_imeAction,
                    imeActionFlag(id.imeAction()));
            final boolean languageCodeMatched = matchString(a,
                    R.styleable.Keyboard_Case_languageCode, id.mLocale.getLanguage());

            // Every condition must hold; a condition the case leaves out counts as met.
            return keyboardLayoutSetElementMatched && modeMatched && navigateNextMatched
                    && passwordInputMatched
                    && shortcutKeyEnabledMatched && languageSwitchKeyEnabledMatched
                    && hideKeyboardKeyEnabledMatched && navigationKeysMatched
                    && navigationKeysOnTopMatched && isMultiLineMatched && imeActionMatched
                    && languageCodeMatched;
        } finally {
            a.recycle();
        }
    }

    /**
     * The flag of an editor action in the imeAction attribute: bit N for action N, bit 8 for an
     * editor's custom action label.
     */
    private static int imeActionFlag(final int imeAction) {
        // For example, action 6 gives 1 << 6 = 64, and any value above 7, such as 9, gives 1 << 8
        // = 256.
        return imeAction > 7 ? 1 << 8 : 1 << imeAction;
    }

    private static boolean matchFlag(final TypedArray a, final int index, final int flag) {
        if (!a.hasValue(index))
            return true;
        // Matches when the attribute's mask and the id's bit share at least one bit.
        return (a.getInt(index, 0) & flag) != 0;
    }

    private static boolean matchBoolean(final TypedArray a, final int index,
            final boolean value) {
        // If <case> does not have "index" attribute, that means this <case> is wild-card for
        // the attribute.
        return !a.hasValue(index) || a.getBoolean(index, false) == value;
    }

    private static boolean matchString(final TypedArray a, final int index, final String value) {
        // If <case> does not have "index" attribute, that means this <case> is wild-card for
        // the attribute.
        if (!a.hasValue(index))
            return true;
        // The attribute lists alternatives split at the bar; the split takes a regex, so the bar
        // is escaped. For example, "en|fr" matches the language "fr".
        final String values = a.getString(index);
        // An attribute that reads as no string, or an id without a language, never matches.
        if (values == null || value == null)
            return false;
        for (final String v : TextUtils.split(values, "\\|")) {
            if (v.equals(value))
                return true;
        }
        return false;
    }

    private boolean parseDefault(final XmlPullParser parser, final KeyboardRow row,
            final boolean skip) throws XmlPullParserException, IOException {
        if (row == null) {
            parseKeyboardContent(parser, skip);
        } else {
            parseRowContent(parser, row, skip);
        }
        // A default is always selected, so the switch skips any branch that comes after it; as the
        // last branch it acts as the fallback.
        return true;
    }

    private void parseKeyStyle(final XmlPullParser parser, final boolean skip)
            throws XmlPullParserException, IOException {
        final AttributeSet attr = Xml.asAttributeSet(parser);
        final TypedArray keyStyleAttr = mResources.obtainAttributes(attr,
                R.styleable.Keyboard_KeyStyle);
        final TypedArray keyAttrs = mResources.obtainAttributes(attr,
                R.styleable.Keyboard_Key);
        try {
            // styleName is required even in skipped branches, so a malformed style fails no matter
            // which case is chosen.
            if (!keyStyleAttr.hasValue(R.styleable.Keyboard_KeyStyle_styleName))
                throw new XmlPullParserException("<" + TAG_KEY_STYLE
                        + "/> needs styleName attribute", parser, null);
            // A style declared in a branch that is not selected is never registered, so keys
            // naming it get an unknown key style error.
            if (!skip)
                mParams.mKeyStyles.parseKeyStyleAttributes(keyStyleAttr, keyAttrs, parser);
        } finally {
            keyStyleAttr.recycle();
            keyAttrs.recycle();
        }
        // Called after both arrays are recycled; a key-style element must be empty.
        skipEndTag(parser, TAG_KEY_STYLE);
    }

    private static void skipEndTag(final XmlPullParser parser, final String tag)
            throws XmlPullParserException, IOException {
        // Consumes events up to the matching end tag; any nested start tag, or reaching the end of
        // the document first, throws.
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && tag.equals(parser.getName()))
                return;
            if (event == XmlPullParser.START_TAG)
                throw new XmlPullParserException("<" + tag + "/> must be empty", parser, null);
        }
        throw new XmlPullParserException("No end tag for <" + tag + ">", parser, null);
    }

    private void startKeyboard() {
        // The first row starts below the top padding and the room kept for the sub key row.
        mCurrentY += mParams.mTopPadding + mSubKeyRowHeight;
    }

    /**
     * The room the sub key row (EmojiStripView) takes over the top of the keys where the switcher
     * shows it: 1/6 of the base height, 1/5 with VNI, as the row measures itself; else 0.
     */
    private static int subKeyRowHeight(final KeyboardParams params) {
        final SettingsValues settings = SettingsValues.getCurrent();
        final KeyboardId id = params.mId;
        // Returns 0 without current settings, with navigation keys, for modes from MODE_PHONE up,
        // or when the sub key row is off for this orientation.
        if (settings == null || id.mNavigationKeys || id.mMode >= KeyboardId.MODE_PHONE
                || !settings.useSubKeyRow(id.mOrientation)) {
            return 0;
        }
        // Half the vertical gap is taken off the fraction. For example, base height 780 and gap 10
        // give 130 - 5 = 125, or 156 - 5 = 151 with VNI.
        return (int) (params.mBaseHeight * (settings.useVniMethod() ? 0.2f : 0.16666667f))
                - (params.mVerticalGap >> 1);
    }

    private void startRow(final KeyboardRow row) {
        // Each row starts at the left edge padding.
        row.setXPos(mParams.mHorizontalEdgesPadding);
        mCurrentRow = row;
    }

    private void endRow(final KeyboardRow row) {
        if (mCurrentRow == null)
            throw new IllegalStateException("orphan end row tag");
        // The row's height moves y down to where the next row starts.
        mCurrentY += row.mRowHeight;
        mCurrentRow = null;
    }

    private void endKey(final Key key) {
        mParams.onAddKey(key);
    }

    private void endKeyboard() {
        // Nothing to finish: the keys were added as they were read.
    }
}
