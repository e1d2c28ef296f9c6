/*
 * Draws a keyboard and the magnified popups over pressed keys. onMeasure sizes the view to the
 * attached keyboard, and onDraw walks every key, painting its background and then its label, hint,
 * icon and popup hint with one shared Paint and the KeyDrawParams that setKeyboard builds.
 * setKeyboard builds those params from the view style, then the keyboard's attributes, then any
 * external theme, which is kept and applied again to each later keyboard. showKeyPreview lays out
 * one preview view per pointer inside a placer view added to the window's content view.
 * dismissKeyPreview posts a delayed message on a main-looper handler, whose handling hides that
 * pointer's preview.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.inputmethod.keyboard.internal.KeyDrawParams;
import com.android.inputmethod.keyboard.internal.KeyPreviewDrawParams;
import com.android.inputmethod.keyboard.internal.KeyVisualAttributes;
import com.android.inputmethod.keyboard.internal.PreviewPlacerView;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

/**
 * A view that renders a virtual {@link Keyboard}: each key's background, label, hint label and
 * icon with the visual attributes of the theme, the keyboard and the key, in that order. It also
 * shows the key previews (popups over pressed keys) and can dim itself.
 *
 * Touches are not handled here; see {@link MainKeyboardView} and {@link MoreKeysKeyboardView}.
 */
public class KeyboardView extends View {
    /**
     * Told when the keyboard is dimmed or undimmed, so a parent can dim what surrounds it too.
     */
    public interface DimmingCallback {
        /**
         * Receives the new dimmed state on every dimEntireKeyboard call, even when the state did
         * not change.
         */
        void onDimmed(boolean dimmed);
    }

    // XML attributes
    private final KeyVisualAttributes mKeyVisualAttributes;
    /**
     * Inset in pixels from the key's left or right edge for left- or right-aligned labels and
     * icons; it is also the gap between an icon and its label and half the width margin used when
     * shrinking long labels.
     */
    private final int mKeyLabelHorizontalPadding;
    /**
     * Gap between the right edge of the key and the hint letter or popup hint, and between the
     * label and a "phone" hint label.
     */
    private final float mKeyHintLetterPadding;
    /**
     * Distance from the key's top edge to the top of the hint letter glyph.
     */
    private final float mKeyHintLetterPaddingTop;
    private final float mKeyPopupHintLetterPadding;
    private final float mKeyShiftedLetterHintPadding;
    /**
     * Shadow radius for labels of enabled keys; zero or less turns the label shadow off.
     */
    private final float mKeyTextShadowRadius;
    /**
     * Read from the style here and left to subclasses, which use it for touch handling.
     */
    protected final float mVerticalCorrection;
    /**
     * Alpha (0 to 255) of the black rectangle drawn over the keys when the view dims itself.
     */
    private final int mBackgroundDimAlpha;
    /**
     * Shared by all keys; its state is switched per key just before it is drawn, so one drawable
     * serves every key.
     */
    private Drawable mKeyBackground;
    /**
     * Padding of the key background, cached so drawing and invalidation can grow each key's area
     * by it; it is empty when there is no background.
     */
    private final Rect mKeyBackgroundPadding = new Rect();

    // Main keyboard
    private Keyboard mKeyboard;
    /**
     * Base text sizes, colours and typeface for the current keyboard; the per-key params are
     * derived from these at draw time.
     */
    protected final KeyDrawParams mKeyDrawParams = new KeyDrawParams();

    // Theme given at run time, applied again to each keyboard.
    private ExternalKeyboardTheme mExternalTheme;
    /**
     * Kept apart from mKeyDrawParams so applyExternalDrawParams can put the theme font back after
     * setKeyboard rebuilds the params.
     */
    private Typeface mExternalTypeface;

    // Key preview
    protected final KeyPreviewDrawParams mKeyPreviewDrawParams;
    /**
     * When false, showKeyPreview returns before creating or showing anything.
     */
    private boolean mShowKeyPreviewPopup = true;
    /**
     * Delay in milliseconds before a released key's preview is hidden; starts at the style's
     * linger timeout.
     */
    private int mDelayAfterPreview;
    /**
     * Container for the preview views; it lives in the window's content view, not in this view, so
     * previews can extend above the keyboard.
     */
    private final PreviewPlacerView mPreviewPlacerView;
    /**
     * Text previews keyed by pointer id, so several fingers can each have a preview at once.
     */
    private final SparseArray<KeyPreviewTextView> mKeyPreviewTexts = new SparseArray<>();
    private final SparseArray<KeyPreviewImageView> mKeyPreviewImages = new SparseArray<>();
    /**
     * Scratch buffer for this view's location in the window, reused to avoid an allocation per
     * preview.
     */
    private final int[] mCoordinates = new int[2];

    // Dimming
    private boolean mNeedsToDimEntireKeyboard;
    /**
     * When set, the callback takes over dimming and onDraw draws no dim rectangle of its own.
     */
    private DimmingCallback mDimmingCallback;

    // Drawing
    private final Paint mPaint = new Paint();
    private final Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();
    /**
     * Scratch rectangle filled by getCharHeight and getCharWidth.
     */
    private final Rect mTextBounds = new Rect();

    /**
     * Bounds of this reference glyph give the label height used to centre labels vertically, and
     * the width that places top-right and popup hints.
     */
    private static final String KEY_LABEL_REFERENCE_CHAR = "M";
    /**
     * Reference glyph for the height and width of hint letters and hint labels.
     */
    private static final String KEY_NUMERIC_HINT_LABEL_REFERENCE_CHAR = "8";

    /**
     * Bound to the main looper, so dismissals run on the UI thread whatever thread posted them.
     */
    private final DrawingHandler mDrawingHandler = new DrawingHandler(this);

    /**
     * Hides the key preview of a pointer after the linger time.
     */
    private static final class DrawingHandler extends Handler {
        /**
         * The only message type; each message carries the PointerTracker whose preview it hides.
         */
        private static final int MSG_DISMISS_KEY_PREVIEW = 0;
        private final KeyboardView mOuter;

        DrawingHandler(final KeyboardView outer) {
            // Uses the main looper explicitly, so the handler works even when built on a thread
            // without a looper.
            super(Looper.getMainLooper());
            mOuter = outer;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_DISMISS_KEY_PREVIEW) {
                // Looks the preview up by the tracker's pointer id at the moment the message is
                // handled.
                mOuter.hideKeyPreview(((PointerTracker) msg.obj).mPointerId);
            }
        }

        void dismissKeyPreview(final long delay, final PointerTracker tracker) {
            // A fresh message per call, so a second dismissal for the same tracker queues a second
            // hide rather than replacing the first.
            sendMessageDelayed(obtainMessage(MSG_DISMISS_KEY_PREVIEW, tracker), delay);
        }

        void cancelDismissKeyPreview(final PointerTracker tracker) {
            // Removes only messages whose object is this same tracker instance, leaving other
            // pointers' pending dismissals in place.
            removeMessages(MSG_DISMISS_KEY_PREVIEW, tracker);
        }

        void cancelAllMessages() {
            // Drops every pending dismissal for all pointers.
            removeMessages(MSG_DISMISS_KEY_PREVIEW);
        }
    }

    public KeyboardView(final Context context, final AttributeSet attrs) {
        // Uses the keyboardViewStyle theme attribute as the default style.
        this(context, attrs, R.attr.keyboardViewStyle);
    }

    public KeyboardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Reads the view's own attributes, falling back to the KeyboardView style for any not
        // given in the layout or theme style.
        final TypedArray keyboardViewAttr = context.obtainStyledAttributes(attrs,
                R.styleable.KeyboardView, defStyle, R.style.KeyboardView);
        mKeyBackground = keyboardViewAttr.getDrawable(R.styleable.KeyboardView_keyBackground);
        // A background without padding leaves mKeyBackgroundPadding empty, so keys are drawn
        // exactly at their bounds.
        if (mKeyBackground != null) {
            mKeyBackground.getPadding(mKeyBackgroundPadding);
        }
        mKeyLabelHorizontalPadding = keyboardViewAttr.getDimensionPixelOffset(
                R.styleable.KeyboardView_keyLabelHorizontalPadding, 0);
        mKeyHintLetterPadding = keyboardViewAttr.getDimension(
                R.styleable.KeyboardView_keyHintLetterPadding, 0);
        mKeyHintLetterPaddingTop = keyboardViewAttr.getDimension(
                R.styleable.KeyboardView_keyHintLetterPaddingTop, 0);
        mKeyPopupHintLetterPadding = keyboardViewAttr.getDimension(
                R.styleable.KeyboardView_keyPopupHintLetterPadding, 0);
        mKeyShiftedLetterHintPadding = keyboardViewAttr.getDimension(
                R.styleable.KeyboardView_keyShiftedLetterHintPadding, 0);
        mKeyTextShadowRadius = keyboardViewAttr.getFloat(
                R.styleable.KeyboardView_keyTextShadowRadius, 0f);
        mVerticalCorrection = keyboardViewAttr.getDimension(
                R.styleable.KeyboardView_verticalCorrection, 0);
        mBackgroundDimAlpha = keyboardViewAttr.getInt(
                R.styleable.KeyboardView_backgroundDimAlpha, 0);
        // Preview params come from the same attribute set; the dismissal delay starts as their
        // linger timeout until setKeyPreviewPopupEnabled changes it.
        mKeyPreviewDrawParams = new KeyPreviewDrawParams(keyboardViewAttr);
        mDelayAfterPreview = mKeyPreviewDrawParams.mLingerTimeout;
        // Recycled before the second obtainStyledAttributes, since a TypedArray must not be used
        // after recycle.
        keyboardViewAttr.recycle();

        // Reads the key text attributes from the same attribute set and style; these form the
        // lowest layer of the draw params that setKeyboard builds.
        final TypedArray keyAttr = context.obtainStyledAttributes(attrs,
                R.styleable.Keyboard_Key, defStyle, R.style.KeyboardView);
        mKeyVisualAttributes = KeyVisualAttributes.newInstance(keyAttr);
        keyAttr.recycle();

        // Created now but only added to a window when the first preview is needed, by
        // locatePreviewPlacerView.
        mPreviewPlacerView = new PreviewPlacerView(context, attrs);
        // Anti-aliasing stays on for every label, hint and dim rectangle drawn with the shared
        // paint.
        mPaint.setAntiAlias(true);
    }

    /**
     * Attaches a keyboard to this view. The keyboard can be switched at any time and the view
     * will re-layout itself to accommodate the keyboard.
     *
     * @param keyboard the keyboard to display in this view
     */
    public void setKeyboard(final Keyboard keyboard) {
        mKeyboard = keyboard;
        // Text sizes are scaled to the usable key height: for example a most common key height of
        // 60 with a vertical gap of 6 gives 54.
        final int keyHeight = keyboard.mMostCommonKeyHeight - keyboard.mVerticalGap;
        // The view's style attributes go in first and the keyboard's own attributes second, so the
        // keyboard's values win where it sets them.
        mKeyDrawParams.updateParams(keyHeight, mKeyVisualAttributes);
        mKeyDrawParams.updateParams(keyHeight, keyboard.mKeyVisualAttributes);
        // Theme colours and the theme font go on last, overriding both layers above.
        applyExternalDrawParams();
        // Icons are themed only when a theme was applied before; the icon set is the keyboard's,
        // so each new keyboard needs this again.
        if (mExternalTheme != null && keyboard.mIconsSet != null) {
            keyboard.mIconsSet.applyExternalIcons(mExternalTheme);
        }
        invalidateAllKeys();
        // The measured size depends on the keyboard's occupied size, so a new keyboard needs a new
        // layout pass as well as a redraw.
        requestLayout();
    }

    /**
     * Returns the current keyboard being displayed by this view.
     *
     * @return the currently attached keyboard
     */
    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Enables or disables the key feedback popup. This is a popup that shows a magnified
     * version of the depressed key. By default the preview is enabled.
     *
     * @param previewEnabled whether or not to enable the key feedback preview
     * @param delay the delay after which the preview is dismissed
     */
    public void setKeyPreviewPopupEnabled(final boolean previewEnabled, final int delay) {
        // Also replaces the dismissal delay that came from the style's linger timeout.
        mShowKeyPreviewPopup = previewEnabled;
        mDelayAfterPreview = delay;
    }

    /**
     * Returns the enabled state of the key feedback preview
     *
     * @return whether or not the key feedback preview is enabled
     */
    public boolean isKeyPreviewPopupEnabled() {
        return mShowKeyPreviewPopup;
    }

    /**
     * Pass null to make the view draw its own dim again.
     */
    public void setDimmingCallback(final DimmingCallback callback) {
        mDimmingCallback = callback;
    }

    /**
     * Dims or undims the keyboard: the callback when there is one dims around it, otherwise the
     * view draws its own dim over the keys.
     */
    public void dimEntireKeyboard(final boolean dimmed) {
        // Compared before the store, so the redraw happens only when the state really changes.
        final boolean needsRedrawing = mNeedsToDimEntireKeyboard != dimmed;
        mNeedsToDimEntireKeyboard = dimmed;
        // The callback hears every call, changed or not.
        if (mDimmingCallback != null) {
            mDimmingCallback.onDimmed(dimmed);
        }
        if (needsRedrawing) {
            invalidateAllKeys();
        }
    }

    public boolean isDimmed() {
        return mNeedsToDimEntireKeyboard;
    }

    /**
     * Applies a downloaded or customised theme: backgrounds of the keyboard, the keys and the key
     * previews, the key text colours and the key typeface. The theme stays applied to the
     * keyboards set later.
     */
    public void applyExternalTheme(final ExternalKeyboardTheme theme) {
        mExternalTheme = theme;
        // Each theme drawable is optional; when the theme lacks one, the current drawable is kept.
        final Drawable keyboardBackground = theme.getDrawable("keyboardBackground");
        if (keyboardBackground != null) {
            setBackgroundDrawable(keyboardBackground);
        }
        final Drawable keyBackground = theme.getDrawable("keyBackground");
        if (keyBackground != null) {
            setKeyBackground(keyBackground);
        }
        // Fetched without the theme's cache; each preview then makes its own copy from the
        // drawable's constant state.
        final Drawable keyPreviewBackground = theme.getDrawableNotCaching("keyPreviewBackground");
        if (keyPreviewBackground != null) {
            mKeyPreviewDrawParams.mKeyPreviewBackground = keyPreviewBackground;
            // Existing previews still carry the old background, so they are dropped and created
            // again with the new one on the next press.
            clearKeyPreviews();
        }
        // The current offset is the fallback when the theme gives no value.
        mKeyPreviewDrawParams.mPreviewOffset = theme.getDimensionPixelOffset(
                "keyPreviewOffset", mKeyPreviewDrawParams.mPreviewOffset);
        mKeyPreviewDrawParams.updateExternalAnimator(theme);
        applyExternalTypeface(theme);
        // Rebuilding the params through setKeyboard lays the theme colours over freshly read
        // attributes and themes the keyboard's icons.
        if (mKeyboard != null) {
            setKeyboard(mKeyboard);
        }
    }

    /**
     * Uses the theme's key font, when it has one, for the key labels.
     */
    public void applyExternalTypeface(final ExternalKeyboardTheme theme) {
        // A theme with no key font gives null, which clears any earlier theme font.
        final Typeface typeface = theme.getTypeface("keyExternalFont");
        mExternalTypeface = typeface;
        // Without a theme font the labels fall back to the default typeface right away, before any
        // setKeyboard.
        mKeyDrawParams.mTypeface = typeface != null ? typeface : Typeface.DEFAULT;
        invalidateAllKeys();
    }

    /**
     * Only called from setKeyboard, after the attribute layers are in place; each colour the theme
     * lacks keeps its value from those layers.
     */
    private void applyExternalDrawParams() {
        final ExternalKeyboardTheme theme = mExternalTheme;
        final KeyDrawParams params = mKeyDrawParams;
        if (theme != null) {
            params.mTextColor = theme.getColor("keyTextColor", params.mTextColor);
            params.mPressedTextColor = theme.getColor("keyPressedTextColor",
                    params.mPressedTextColor);
            params.mTextInactivatedColor = theme.getColor("keyTextInactivatedColor",
                    params.mTextInactivatedColor);
            params.mTextShadowColor = theme.getColor("keyTextShadowColor",
                    params.mTextShadowColor);
            params.mHintLetterColor = theme.getColor("keyHintLetterColor",
                    params.mHintLetterColor);
            params.mHintLabelColor = theme.getColor("keyHintLabelColor", params.mHintLabelColor);
            params.mShiftedLetterHintInactivatedColor = theme.getColor(
                    "keyShiftedLetterHintInactivatedColor",
                    params.mShiftedLetterHintInactivatedColor);
            params.mShiftedLetterHintActivatedColor = theme.getColor(
                    "keyShiftedLetterHintActivatedColor", params.mShiftedLetterHintActivatedColor);
            params.mPreviewTextColor = theme.getColor("keyPreviewTextColor",
                    params.mPreviewTextColor);
        }
        // Puts the theme font back, since rebuilding the params from attributes may have replaced
        // the typeface.
        if (mExternalTypeface != null) {
            params.mTypeface = mExternalTypeface;
        }
    }

    /**
     * Null removes the key background; the padding is then left empty.
     */
    public void setKeyBackground(final Drawable keyBackground) {
        mKeyBackground = keyBackground;
        // Cleared first so a background without padding does not keep the previous one's padding.
        mKeyBackgroundPadding.setEmpty();
        if (keyBackground != null) {
            keyBackground.getPadding(mKeyBackgroundPadding);
        }
        invalidateAllKeys();
    }

    /**
     * The key text attributes of this view's style; a caller may change the colours and hand
     * them back through {@link #updateKeyColors}.
     */
    public KeyVisualAttributes getKeyAttributes() {
        return mKeyVisualAttributes;
    }

    /**
     * Takes only the normal and pressed text colours; other attributes are ignored, and these stay
     * until setKeyboard rebuilds the params.
     */
    public void updateKeyColors(final KeyVisualAttributes attributes) {
        mKeyDrawParams.mTextColor = attributes.mTextColor;
        mKeyDrawParams.mPressedTextColor = attributes.mPressedTextColor;
        invalidateAllKeys();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // With no keyboard the default View measuring applies.
        if (mKeyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The main keyboard expands to the entire this {@link KeyboardView}.
        final int width = mKeyboard.mOccupiedWidth + getPaddingLeft() + getPaddingRight();
        // The measure specs are ignored: the size is the keyboard's occupied size plus padding,
        // whatever the parent offers.
        final int height = mKeyboard.mOccupiedHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Draws the view background, which the theme may have replaced, before the keys.
        super.onDraw(canvas);
        if (mKeyboard == null) {
            return;
        }
        final Paint paint = mPaint;
        for (final Key key : mKeyboard.getKeys()) {
            onDrawKey(key, canvas, paint);
        }
        // Overlay a dark rectangle to dim, unless a callback dims around this view.
        if (mNeedsToDimEntireKeyboard && mDimmingCallback == null) {
            paint.setColor(Color.BLACK);
            paint.setAlpha(mBackgroundDimAlpha);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setAlpha(255);
        }
    }

    private void onDrawKey(final Key key, final Canvas canvas, final Paint paint) {
        // Key coordinates are relative to the keyboard, so the view padding is added to reach view
        // coordinates.
        final int keyDrawX = key.mX + getPaddingLeft();
        final int keyDrawY = key.mY + getPaddingTop();
        // After this translation the key's top-left corner is the origin, so the drawing methods
        // below work in key coordinates.
        canvas.translate(keyDrawX, keyDrawY);

        // The params for this key come from the shared ones adjusted for this key's height and its
        // own visual attributes.
        final KeyDrawParams params = mKeyDrawParams.mayCloneAndUpdateParams(key.mHeight,
                key.mKeyVisualAttributes);
        // Spacers get no background but still pass through the top visuals step, which draws
        // nothing when they have no label, hint or icon.
        if (!key.isSpacer()) {
            onDrawKeyBackground(key, canvas);
        }
        onDrawKeyTopVisuals(key, canvas, paint, params);

        // Undoing the translation returns the canvas to view coordinates for the next key.
        canvas.translate(-keyDrawX, -keyDrawY);
    }

    // Draw key background.
    protected void onDrawKeyBackground(final Key key, final Canvas canvas) {
        // With no background set, keys show only their top visuals over the view background.
        final Drawable background = mKeyBackground;
        if (background == null) {
            return;
        }
        // The background grows by its padding on every side: for a 100 by 60 key with padding 4
        // all round it gets bounds 108 by 68, drawn from (-4, -4).
        final Rect padding = mKeyBackgroundPadding;
        final int bgWidth = key.mWidth + padding.left + padding.right;
        final int bgHeight = key.mHeight + padding.top + padding.bottom;
        final int bgX = -padding.left;
        final int bgY = -padding.top;
        // Setting the key's state picks the pressed, checked or normal look of the shared drawable
        // before this key is drawn.
        background.setState(key.getCurrentDrawableState());
        background.setBounds(0, 0, bgWidth, bgHeight);
        // Bounds start at zero and the canvas moves instead, then moves back so the later label
        // drawing stays in key coordinates.
        canvas.translate(bgX, bgY);
        background.draw(canvas);
        canvas.translate(-bgX, -bgY);
    }

    // Draw key top visuals: the label, the hint label and the icon.
    protected void onDrawKeyTopVisuals(final Key key, final Canvas canvas, final Paint paint,
            final KeyDrawParams params) {
        final int keyWidth = key.mWidth;
        final int keyHeight = key.mHeight;
        final float centerX = keyWidth * 0.5f;
        final float centerY = keyHeight * 0.5f;

        // Icons are fetched at full alpha; the pressed variant is used while the key is held.
        final Drawable icon = key.isPressed()
                ? key.getPressedIcon(getContext(), mKeyboard.mIconsSet, 255)
                : key.getIcon(getContext(), mKeyboard.mIconsSet, 255);
        // Starts at the centre and may move with the alignment flags; the hint label below reads
        // it, so it must hold the label's anchor.
        float positionX = centerX;
        final String label = key.mLabel;
        if (!TextUtils.isEmpty(label)) {
            // Typeface and size are set before measuring the reference glyph, since its height
            // depends on both.
            paint.setTypeface(selectTypeface(key, params));
            paint.setTextSize(selectTextSize(key, label, params));
            final float labelCharHeight = getCharHeight(KEY_LABEL_REFERENCE_CHAR, paint);
            // Places the baseline half the glyph height below the centre, so the glyph is centred
            // vertically: with a centre of 30 and a glyph height of 20 the baseline is at 40.
            final float labelBaseline = centerY + labelCharHeight / 2f;

            // Horizontal label text alignment
            float labelWidth = 0;
            // The flags are tested in order, so left alignment wins when more than one alignment
            // flag is set.
            if ((key.mLabelFlags & Key.LABEL_FLAGS_ALIGN_LEFT) != 0) {
                positionX = mKeyLabelHorizontalPadding;
                paint.setTextAlign(Align.LEFT);
            } else if ((key.mLabelFlags & Key.LABEL_FLAGS_ALIGN_RIGHT) != 0) {
                positionX = keyWidth - mKeyLabelHorizontalPadding;
                paint.setTextAlign(Align.RIGHT);
            } else if ((key.mLabelFlags & Key.LABEL_FLAGS_ALIGN_LEFT_OF_CENTER) != 0) {
                positionX = centerX - mKeyLabelHorizontalPadding;
                paint.setTextAlign(Align.CENTER);
            } else if (icon != null && (key.hasLabelWithIconLeft()
                    || key.hasLabelWithIconRight())) {
                // Label and icon are centred together as one block: with label 40, icon 20 and
                // padding 10 the block is 70 wide; in a key centred at 50 with the icon on the
                // left, the icon starts at 15 and the label at 45.
                labelWidth = paint.measureText(label);
                final int iconWidth = icon.getIntrinsicWidth();
                final float width = labelWidth + iconWidth + mKeyLabelHorizontalPadding;
                // With the icon on the right, the same numbers give a label start of 15 and an
                // icon start of 65, leaving the same 10 pixel gap.
                positionX = centerX + (key.hasLabelWithIconLeft() ? (width - labelWidth) : 0)
                        - width / 2;
                paint.setTextAlign(Align.LEFT);
                final int iconX = (int) (key.hasLabelWithIconLeft() ? centerX - width / 2
                        : centerX + width / 2 - iconWidth);
                final int iconY = (int) (centerY - icon.getIntrinsicHeight() / 2f);
                drawIcon(canvas, icon, iconX, iconY, iconWidth, icon.getIntrinsicHeight());
            } else {
                paint.setTextAlign(Align.CENTER);
            }
            // Shrinks only horizontally, and only labels too wide for the key less twice the
            // padding.
            if (key.needsXScale()) {
                final float width = paint.measureText(label);
                // Example: a 120 pixel label in a 100 pixel key with padding 10 has 80 available,
                // so the scale is 0.67; a 200 pixel label would need 0.4 and is held at the 0.5
                // floor.
                final float available = keyWidth - mKeyLabelHorizontalPadding * 2;
                paint.setTextScaleX(width > available && width > 0
                        ? Math.max(0.5f, available / width) : 1.0f);
            }

            // Disabled keys use the inactive colour, which applies whether or not they are
            // pressed.
            paint.setColor(selectTextColor(key, params));
            // Disabled keys, and a radius of zero, get no shadow.
            if (key.isEnabled() && mKeyTextShadowRadius > 0) {
                // Set a drop shadow for the text
                paint.setShadowLayer(mKeyTextShadowRadius, 0, 0, params.mTextShadowColor);
            } else {
                // Make label invisible
                paint.clearShadowLayer();
            }
            // The paint still holds this label's size at this point, and the phone hint label
            // below measures the label with it.
            canvas.drawText(label, 0, label.length(), positionX, labelBaseline, paint);
            // Turn off drop shadow and reset x-scale.
            paint.clearShadowLayer();
            // Shadow and x-scale are reset because the paint is shared by the hint drawing and the
            // next key.
            paint.setTextScaleX(1.0f);
        }

        // Draw hint label.
        final String hintLabel = key.mHintLabel;
        // A key whose label flags disable the hint label shows no hint of any kind, even when it
        // has one.
        if (!TextUtils.isEmpty(hintLabel)
                && (key.mLabelFlags & Key.LABEL_FLAGS_DISABLE_HINT_LABEL) == 0) {
            final int hintColor;
            final float hintX, hintY;
            // The text size is still the label's when the label is measured, so the hint starts
            // just right of the label's right edge: a 30 pixel label centred at 50 with padding 5
            // puts the hint at 70.
            if (key.hasHintLabel()) {
                // The hint label is placed just right of the key label. Used mainly on
                // "phone number" layout.
                hintX = positionX + paint.measureText(label == null ? "" : label) / 2f
                        + mKeyHintLetterPadding;
                paint.setTextSize(params.mHintLabelSize);
                paint.setTypeface(params.mTypeface);
                hintColor = params.mHintLabelColor;
                // The hint is centred vertically on its own reference glyph, like the main label.
                hintY = centerY + getCharHeight(KEY_NUMERIC_HINT_LABEL_REFERENCE_CHAR, paint) / 2f;
                paint.setTextAlign(Align.LEFT);
            } else if (key.hasShiftedLetterHint()) {
                // The hint label is placed at top-right corner of the key. Used mainly on tablet.
                paint.setTextSize(params.mShiftedLetterHintSize);
                paint.setTypeface(params.mTypeface);
                // The hint colour shows whether the shifted letter is currently active.
                hintColor = key.isShiftedLetterActivated()
                        ? params.mShiftedLetterHintActivatedColor
                        : params.mShiftedLetterHintInactivatedColor;
                // Centred half a reference glyph's width in from the right padding, so its right
                // edge sits near the padding line.
                hintX = keyWidth - mKeyShiftedLetterHintPadding
                        - getCharWidth(KEY_LABEL_REFERENCE_CHAR, paint) / 2f;
                paint.getFontMetrics(mFontMetrics);
                // The font's top metric is negative, so this baseline puts the top of the tallest
                // glyph on the key's top edge.
                hintY = -mFontMetrics.top;
                paint.setTextAlign(Align.CENTER);
            } else { // key.hasHintLetter()
                // The hint letter is placed at top-right corner of the key. Used mainly on phone.
                paint.setTextSize(params.mHintLetterSize);
                paint.setTypeface(params.mTypeface);
                hintColor = params.mHintLetterColor;
                // As with the shifted hint, but measured with the digit reference glyph at the
                // hint letter size.
                hintX = keyWidth - mKeyHintLetterPadding
                        - getCharWidth(KEY_NUMERIC_HINT_LABEL_REFERENCE_CHAR, paint) / 2f;
                // Baseline equals the top padding plus the digit height, so the glyph's top sits
                // at the top padding.
                hintY = mKeyHintLetterPaddingTop
                        + getCharHeight(KEY_NUMERIC_HINT_LABEL_REFERENCE_CHAR, paint);
                paint.setTextAlign(Align.CENTER);
            }
            paint.setColor(hintColor);
            canvas.drawText(hintLabel, 0, hintLabel.length(), hintX, hintY, paint);
        }

        // Draw key icon.
        if (TextUtils.isEmpty(label) && icon != null) {
            // Icons are drawn only for keys without a label and are clamped to the key size, so a
            // large icon is squeezed into the key rather than overflowing.
            final int iconWidth = Math.min(icon.getIntrinsicWidth(), keyWidth);
            final int iconHeight = Math.min(icon.getIntrinsicHeight(), keyHeight);
            final int iconX;
            // Vertically centred; a clamped icon fills the key height and gets a zero offset.
            final int iconY = (keyHeight - iconHeight) / 2;
            if ((key.mLabelFlags & Key.LABEL_FLAGS_ALIGN_LEFT) != 0) {
                iconX = mKeyLabelHorizontalPadding;
            } else if ((key.mLabelFlags & Key.LABEL_FLAGS_ALIGN_RIGHT) != 0) {
                iconX = keyWidth - mKeyLabelHorizontalPadding - iconWidth;
            } else { // Align center
                // Integer division can leave the icon one pixel left of exact centre when the
                // spare width is odd.
                iconX = (keyWidth - iconWidth) / 2;
            }
            drawIcon(canvas, icon, iconX, iconY, iconWidth, iconHeight);
        }

        // Draw popup hint "..." at the bottom right corner of the key.
        if (key.hasPopupHint() && key.mMoreKeys != null && key.mMoreKeys.length > 0) {
            // Drawn only when the key really has more keys; the paint is reset in full here
            // because the earlier steps left label or hint settings on it.
            paint.setTypeface(params.mTypeface);
            paint.setTextSize(params.mHintLetterSize);
            paint.setColor(params.mHintLabelColor);
            paint.setTextAlign(Align.CENTER);
            // Same horizontal rule as the hint letter, so the ellipsis lines up under a top-right
            // hint.
            final float hintX = keyWidth - mKeyHintLetterPadding
                    - getCharWidth(KEY_LABEL_REFERENCE_CHAR, paint) / 2f;
            // The popup padding is measured up from the bottom edge to the ellipsis baseline.
            final float hintY = keyHeight - mKeyPopupHintLetterPadding;
            canvas.drawText("\u2026", hintX, hintY, paint);
        }
    }

    /**
     * Monospace is tested first, so it wins when both font flags are set; with neither, the theme
     * or style typeface is used.
     */
    private static Typeface selectTypeface(final Key key, final KeyDrawParams params) {
        if ((key.mLabelFlags & Key.LABEL_FLAGS_FONT_MONO_SPACE) != 0) {
            return Typeface.MONOSPACE;
        }
        if ((key.mLabelFlags & Key.LABEL_FLAGS_FONT_NORMAL) != 0) {
            return Typeface.DEFAULT;
        }
        return params.mTypeface;
    }

    /**
     * One letter uses the letter size and longer labels the label size, unless the key's label
     * flags name another ratio.
     */
    private static int selectTextSize(final Key key, final String label,
            final KeyDrawParams params) {
        // Only the ratio bits of the label flags choose the size; the other flag bits do not
        // affect it.
        switch (key.mLabelFlags & Key.LABEL_FLAGS_FOLLOW_KEY_TEXT_RATIO_MASK) {
        case Key.LABEL_FLAGS_FOLLOW_KEY_LETTER_RATIO:
            return params.mLetterSize;
        case Key.LABEL_FLAGS_FOLLOW_KEY_LARGE_LETTER_RATIO:
            return params.mLargeLetterSize;
        case Key.LABEL_FLAGS_FOLLOW_KEY_LABEL_RATIO:
            return params.mLabelSize;
        case Key.LABEL_FLAGS_FOLLOW_KEY_HINT_LABEL_RATIO:
            return params.mHintLabelSize;
        default: // No follow key ratio flag specified.
            // Counts code points, not chars, so a single character stored as a surrogate pair
            // still gets the letter size; "a" gets the letter size and "abc" the label size.
            return label.codePointCount(0, label.length()) == 1
                    ? params.mLetterSize : params.mLabelSize;
        }
    }

    private static int selectTextColor(final Key key, final KeyDrawParams params) {
        // Disabled keys take the inactive colour even when pressed.
        if (!key.isEnabled()) {
            return params.mTextInactivatedColor;
        }
        // A pressed colour of zero means none is set, and the normal text colour is used.
        return key.isPressed() && params.mPressedTextColor != 0
                ? params.mPressedTextColor : params.mTextColor;
    }

    private float getCharHeight(final String referenceChar, final Paint paint) {
        // Measures only the first char of the reference string; the result depends on the paint's
        // current size and typeface.
        paint.getTextBounds(referenceChar, 0, 1, mTextBounds);
        return mTextBounds.height();
    }

    private float getCharWidth(final String referenceChar, final Paint paint) {
        paint.getTextBounds(referenceChar, 0, 1, mTextBounds);
        return mTextBounds.width();
    }

    /**
     * Works like the background: the canvas moves to the icon's corner and back, so the icon's
     * bounds start at zero.
     */
    protected static void drawIcon(final Canvas canvas, final Drawable icon, final int x,
            final int y, final int width, final int height) {
        canvas.translate(x, y);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        canvas.translate(-x, -y);
    }

    /**
     * Requests a redraw of the entire keyboard.
     */
    public void invalidateAllKeys() {
        // Redraws the whole view; the dim, theme and typeface changes all go through here.
        invalidate();
    }

    /**
     * Invalidates a key so that it will be redrawn on the next repaint.
     *
     * @param key key in the attached {@link Keyboard}.
     */
    public void invalidateKey(final Key key) {
        if (key == null) {
            return;
        }
        // Converts key coordinates to view coordinates, as onDrawKey does.
        final int x = key.mX + getPaddingLeft();
        final int y = key.mY + getPaddingTop();
        // The area grows by the background padding, because the background is drawn that far past
        // the key's bounds.
        invalidate(x - mKeyBackgroundPadding.left, y - mKeyBackgroundPadding.top,
                x + key.mWidth + mKeyBackgroundPadding.right,
                y + key.mHeight + mKeyBackgroundPadding.bottom);
    }

    /**
     * Shows the magnified label or icon of the key the tracker presses, above the key.
     */
    public void showKeyPreview(final PointerTracker tracker) {
        final Key key = tracker.getKey();
        // A missing keyboard, a key without a preview, or previews being off all leave any shown
        // preview as it is.
        if (!mShowKeyPreviewPopup || key == null || key.noKeyPreview() || mKeyboard == null) {
            return;
        }
        final int pointerId = tracker.mPointerId;
        // A new press cancels this pointer's pending hide, so a preview reused for the next key is
        // not hidden by the old timer.
        mDrawingHandler.cancelDismissKeyPreview(tracker);
        final KeyDrawParams params = mKeyDrawParams;
        final View previewView;
        // The icon is the normal one even while the key is pressed.
        final Drawable icon = key.getIcon(getContext(), mKeyboard.mIconsSet, 255);
        // A key with a label, even an empty one, always gets a text preview; the icon is used only
        // when the label is null.
        if (key.mLabel != null) {
            final KeyPreviewTextView previewText = getKeyPreviewTextView(pointerId);
            if (previewText == null) {
                return;
            }
            // Each pointer may own both kinds of preview, so the one not in use is hidden.
            final KeyPreviewImageView otherImage = mKeyPreviewImages.get(pointerId);
            if (otherImage != null) {
                otherImage.setVisibility(View.GONE);
            }
            previewText.setTextColor(params.mPreviewTextColor);
            // A single code point uses the preview text size, while longer labels fall back to the
            // smaller letter size so they fit.
            previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    key.mLabel.codePointCount(0, key.mLabel.length()) == 1
                    ? params.mPreviewTextSize : params.mLetterSize);
            previewText.setTypeface(params.mTypeface);
            previewText.setText(key.mLabel);
            previewView = previewText;
        } else if (icon != null) {
            // Returns null until the placer view can be placed in the window, and then no preview
            // is shown.
            final KeyPreviewImageView previewImage = getKeyPreviewImageView(pointerId);
            if (previewImage == null) {
                return;
            }
            final KeyPreviewTextView otherText = mKeyPreviewTexts.get(pointerId);
            if (otherText != null) {
                otherText.setVisibility(View.GONE);
            }
            previewImage.setImageDrawable(icon);
            previewView = previewImage;
        } else {
            return;
        }

        final KeyPreviewDrawParams previewParams = mKeyPreviewDrawParams;
        // Measured to find its natural size before the key width and the fixed height adjust it.
        previewView.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int keyDrawWidth = key.mWidth;
        // The preview is never narrower than the key.
        final int previewWidth = Math.max(previewView.getMeasuredWidth(), keyDrawWidth);
        // A positive fixed preview height from the params wins over the measured one.
        final int previewHeight = previewParams.mPreviewHeight > 0
                ? previewParams.mPreviewHeight : previewView.getMeasuredHeight();
        // The visible sizes leave out the preview's own padding and are stored in the shared
        // params for the show animation.
        previewParams.mPreviewVisibleWidth = previewWidth - previewView.getPaddingLeft()
                - previewView.getPaddingRight();
        previewParams.mPreviewVisibleHeight = previewHeight - previewView.getPaddingTop()
                - previewView.getPaddingBottom();
        previewParams.mPreviewVisibleOffset =
                previewParams.mPreviewOffset - previewView.getPaddingBottom();

        // Both locations are in window coordinates, so their difference maps a point in this view
        // into the placer view.
        getLocationInWindow(mCoordinates);
        final int[] placerOrigin = new int[2];
        mPreviewPlacerView.getLocationInWindow(placerOrigin);
        // The key preview is horizontally aligned with the center of the visible part of the
        // key, and kept inside this view.
        int previewX = key.mX + getPaddingLeft() - (previewWidth - keyDrawWidth) / 2;
        // Clamped into this view: a preview for a key at the left edge starts at 0 rather than
        // sticking out. Example: key x 10, key width 60 and preview width 80 give 10 - 10 = 0.
        previewX = Math.max(0, Math.min(previewX, getWidth() - previewWidth));
        // Shifted from this view's coordinates into the placer view's.
        previewX += mCoordinates[0] - placerOrigin[0];
        // The preview's bottom sits mPreviewOffset below the key's top.
        final int previewY = key.mY + getPaddingTop() - previewHeight
                + previewParams.mPreviewOffset + mCoordinates[1] - placerOrigin[1];

        // Example for the vertical rule: key y 100, preview height 120 and offset 30 put the
        // preview's top at 10 in view coordinates, before the shift into the placer.
        ViewLayoutUtils.placeViewAt(previewView, previewX, previewY, previewWidth, previewHeight);
        // The same device setting decides the show-up and the dismissal animations.
        final boolean animated = isKeyPreviewAnimated();
        // Both preview types take the same params and animation switch.
        if (previewView instanceof KeyPreviewTextView) {
            ((KeyPreviewTextView) previewView).showKeyPreviewWithAnimation(previewParams,
                    animated);
        } else {
            ((KeyPreviewImageView) previewView).showKeyPreviewWithAnimation(previewParams,
                    animated);
        }
    }

    public void dismissKeyPreview(final PointerTracker tracker) {
        // The hide is delayed, and showKeyPreview for the same tracker cancels it if the pointer
        // presses again in time.
        mDrawingHandler.dismissKeyPreview(mDelayAfterPreview, tracker);
    }

    private void hideKeyPreview(final int pointerId) {
        // Read at hide time from the same device setting as showing, so show and hide animations
        // match.
        final boolean animated = isKeyPreviewAnimated();
        final KeyPreviewTextView text = mKeyPreviewTexts.get(pointerId);
        // Only visible previews are dismissed, so a preview already gone is not animated again.
        if (text != null && text.getVisibility() == View.VISIBLE) {
            text.dismissKeyPreview(animated);
        }
        final KeyPreviewImageView image = mKeyPreviewImages.get(pointerId);
        if (image != null && image.getVisibility() == View.VISIBLE) {
            image.dismissKeyPreview(animated);
        }
    }

    private static boolean isKeyPreviewAnimated() {
        // Returns the global device setting; every preview, text or image, follows it.
        return LbKeyDevicePerformanceConfigDetector.getInstance().isPopupKeyPressAnimEnabled();
    }

    public void dismissAllKeyPreviews() {
        // Pending hides are dropped first so none runs after the previews are gone.
        mDrawingHandler.cancelAllMessages();
        for (int i = 0; i < mKeyPreviewTexts.size(); i++) {
            mKeyPreviewTexts.valueAt(i).setVisibility(View.GONE);
        }
        for (int i = 0; i < mKeyPreviewImages.size(); i++) {
            mKeyPreviewImages.valueAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * One preview view per pointer, created on first use inside the placer view.
     */
    private KeyPreviewTextView getKeyPreviewTextView(final int pointerId) {
        KeyPreviewTextView previewText = mKeyPreviewTexts.get(pointerId);
        if (previewText == null) {
            if (!locatePreviewPlacerView()) {
                return null;
            }
            // Inflated without attaching, then added with a layout param from the helper so the
            // placer can position it.
            previewText = (KeyPreviewTextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.key_preview, mPreviewPlacerView, false);
            // Each preview gets its own copy of the theme background, so previews do not share one
            // drawable's state or bounds.
            if (mKeyPreviewDrawParams.mKeyPreviewBackground != null) {
                previewText.setBackgroundDrawable(mKeyPreviewDrawParams.mKeyPreviewBackground
                        .getConstantState().newDrawable());
            }
            // The new view is remembered for its pointer and reused for every later press by that
            // pointer.
            mPreviewPlacerView.addView(previewText,
                    ViewLayoutUtils.newLayoutParam(mPreviewPlacerView, 0, 0));
            mKeyPreviewTexts.put(pointerId, previewText);
        }
        return previewText;
    }

    /**
     * Same creation path as the text preview, with the image layout.
     */
    private KeyPreviewImageView getKeyPreviewImageView(final int pointerId) {
        KeyPreviewImageView previewImage = mKeyPreviewImages.get(pointerId);
        if (previewImage == null) {
            if (!locatePreviewPlacerView()) {
                return null;
            }
            previewImage = (KeyPreviewImageView) LayoutInflater.from(getContext())
                    .inflate(R.layout.key_image_preview, mPreviewPlacerView, false);
            if (mKeyPreviewDrawParams.mKeyPreviewBackground != null) {
                previewImage.setBackgroundDrawable(mKeyPreviewDrawParams.mKeyPreviewBackground
                        .getConstantState().newDrawable());
            }
            mPreviewPlacerView.addView(previewImage,
                    ViewLayoutUtils.newLayoutParam(mPreviewPlacerView, 0, 0));
            mKeyPreviewImages.put(pointerId, previewImage);
        }
        return previewImage;
    }

    private void clearKeyPreviews() {
        // Messages go first, so no pending hide runs for a view that is about to be removed.
        mDrawingHandler.cancelAllMessages();
        // Removes the preview views from the placer and forgets them; the placer itself stays in
        // the window.
        mPreviewPlacerView.removeAllViews();
        mKeyPreviewTexts.clear();
        mKeyPreviewImages.clear();
    }

    /**
     * Adds the placer view to the window's content view once this view has a size and is in a
     * window; false when that is not possible yet.
     */
    protected boolean locatePreviewPlacerView() {
        // Already attached means the geometry was set earlier; it is not set again here.
        if (mPreviewPlacerView.getParent() != null) {
            return true;
        }
        final int width = getWidth();
        final int height = getHeight();
        // A view not yet laid out has no size to hand to the placer, so it waits for a later
        // press.
        if (width == 0 || height == 0) {
            return false;
        }
        final View rootView = getRootView();
        if (rootView == null) {
            return false;
        }
        // The placer goes into the window's standard content container; without one there is
        // nowhere to add it.
        final View content = rootView.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return false;
        }
        final ViewGroup windowContentView = (ViewGroup) content;
        // Location is taken just before the add so the placer gets this view's current position.
        getLocationInWindow(mCoordinates);
        windowContentView.addView(mPreviewPlacerView);
        // Passes this view's window position and size, read above, to the placer.
        mPreviewPlacerView.setKeyboardViewGeometry(mCoordinates[0], mCoordinates[1], width,
                height);
        return true;
    }

    protected PreviewPlacerView getPreviewPlacerView() {
        return mPreviewPlacerView;
    }

    /**
     * Takes the placer view (and the previews in it) off the window, as before this view is
     * replaced.
     */
    public void detachPlacerViewFromRootView() {
        // Doing nothing when the placer was never attached makes this call harmless to repeat.
        final ViewGroup parent = (ViewGroup) mPreviewPlacerView.getParent();
        if (parent != null) {
            parent.removeView(mPreviewPlacerView);
        }
    }

    /**
     * Hides the previews and drops the pending dismissals, as when the keyboard closes.
     */
    public void closing() {
        // Hiding sets the previews to GONE without animation.
        dismissAllKeyPreviews();
        mDrawingHandler.cancelAllMessages();
    }

    /**
     * Frees the previews; they are created again on the next key press.
     */
    public void deallocateMemory() {
        // The placer view stays in the window; only its preview children and their lookup tables
        // go.
        clearKeyPreviews();
    }

    /**
     * Cancels every pending preview dismissal without touching the previews themselves.
     */
    public void cancelAllMessages() {
        mDrawingHandler.cancelAllMessages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending hides would otherwise run after detachment; this hides the previews and drops
        // them.
        closing();
    }
}
