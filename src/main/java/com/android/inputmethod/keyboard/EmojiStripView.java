/*
 * Shows a row of ten emoji keys and a row of ten digit keys as a single page of a ViewPager, and
 * turns taps on them into text or key-code input. loadEmoji supplies the emoji list from a saved
 * preference or a built-in default, and reloadEmoji writes it into the emoji keys as images or
 * labels; digit keys get optional accent hints. applyKeyboardParams and applyTheme push sizes,
 * colors, typeface, padding and backgrounds into every KeyView. Each KeyView draws itself, asks
 * the shared KeyPreviewHelper to show or hide a popup, and posts itself on release to deliver
 * input to the listener. onFinishInflate builds the key arrays, so it must run before any other
 * method that walks them.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.inputmethod.keyboard.internal.KeyDrawParams;
import com.android.inputmethod.keyboard.internal.KeyPreviewDrawParams;
import com.android.inputmethod.keyboard.internal.KeyVisualAttributes;
import com.android.inputmethod.keyboard.internal.PreviewPlacerView;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.AudioAndHapticFeedbackManager;
import com.quadeno.inputmethod.labankey.LatinImeLogger;
import com.quadeno.inputmethod.labankey.PaintBuilder;
import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.StringUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;
import com.quadeno.labankey.emoji.EmojiDrawableMapping;
import com.quadeno.labankey.report.KeyLogger;

import java.util.ArrayList;
import java.util.List;

public class EmojiStripView extends ViewPager {
    /**
     * Preference key under which release stores the pager's current page index.
     */
    private static final String PREF_LAST_POS = "PREF_SUB_ROW_LAST_POS";
    /**
     * All twenty keys: the emoji keys at indices 0 to 9, then the digit keys at 10 to 19. The
     * array is filled in onFinishInflate.
     */
    private KeyView[] mKeys;
    /**
     * A single preview helper shared by every KeyView, which reaches it through its mStrip field.
     */
    private KeyPreviewHelper mKeyPreview;
    /**
     * May be null. KeyView checks it before asking for haptic and audio feedback on touch-down.
     */
    private AudioAndHapticFeedbackManager.Feedbackable mFeedback;
    private KeyView[] mEmojies;
    private KeyView[] mNumbers;
    /**
     * Set by applyKeyboardParams. While it is null, onMeasure falls back to getEmojiStripHeight.
     */
    private Keyboard mKeyboard;
    /**
     * The last theme passed to applyTheme. applyKeyboardParams reads it to decide whether the
     * theme's text-size multiplier or the user's setting applies.
     */
    private ExternalKeyboardTheme mTheme;

    /**
     * Inner padding of the key background drawable, filled in the constructor and copied into
     * every key so the drawn background can extend into the view padding.
     */
    private final Rect mKeyBackgroundPadding = new Rect();
    /**
     * Read from the style in the constructor, which calls getPadding on it at once, so the
     * attribute must resolve to a drawable.
     */
    private final Drawable mKeyBackground;
    /**
     * The same instance is handed to KeyPreviewHelper in the constructor, so sizes and colors
     * computed by applyKeyboardParams also drive the preview text.
     */
    private final KeyDrawParams mKeyDrawParams = new KeyDrawParams();
    private final KeyVisualAttributes mKeyVisualAttributes;
    /**
     * A percentage where 100 means unscaled. Themes override it through keyTextSizeMultiplier, and
     * it is used only when the current theme is custom.
     */
    private int mTextSizeMultiplier = 100;
    /**
     * applyTheme adds a text shadow layer to each key only when this radius is positive.
     */
    private float mKeyTextShadowRadius;
    /**
     * Read by each KeyView through mStrip to place its top-right hint label.
     */
    private float mKeyHintLetterPadding;
    private float mKeyHintLetterPaddingTop;

    /**
     * Scales the dimension resource by the keyboard height adjustment, taken as a percentage. For
     * example, a 40 px dimension with an adjustment of 120 gives 40 × 1.2 = 48 px. The fractional
     * part is truncated.
     */
    public static int getEmojiStripHeight(Context context) {
        final float scale = SettingsValues.getCurrent().getKeyboardHeightAdjust() / 100f;
        return (int) (context.getResources().getDimensionPixelOffset(R.dimen.emoji_strip_height) * scale);
    }

    /**
     * One key of the strip. It draws the shared background, then either an emoji drawable or a
     * centered text label, then an optional hint in the top-right corner. It implements Runnable
     * so input can be delivered through post after the finger lifts. mStrip and the background
     * must be set, as onFinishInflate does, before it draws or handles touches.
     */
    public static class KeyView extends View implements Runnable {
        private Drawable mKeyBackground;
        private String mHintLabel;
        private Rect mTextBound;
        private int mCodePoint;
        private String mLabel;
        private int mTextColor;
        private float mTextSize;
        private int mHintTextColor;
        private float mHintTextSize;
        private EmojiStripView mStrip;
        private KeyboardActionListener mListener;

        /**
         * Per-key paint; the strip sets its typeface and shadow layer.
         */
        private final Paint mPaint = PaintBuilder.newPaint().antiAlias(true).build();
        /**
         * Shared by all keys and used only when visual debugging is switched on.
         */
        private static final Paint sDebugPaint = PaintBuilder.newPaint()
                .color(Color.RED).style(Paint.Style.STROKE).strokeSize(2f).build();

        private Drawable mEmojiDrawable;
        private boolean mIsEmoji = false;
        /**
         * Cached drawing rectangle for the emoji image. It is reset to null whenever a new image
         * or a clear arrives, so onDraw recomputes it.
         */
        private Rect mImgBounds = null;
        private Rect mKeyBackgroundPadding = new Rect();
        /**
         * Pushed into the background drawable while the key is held down, so a state-list
         * background can show its pressed look.
         */
        private static final int[] KEY_STATE_PRESSED = new int[] {
            android.R.attr.state_pressed
        };
        private static final int[] KEY_STATE_NO_PRESSED = new int[0];
        /**
         * Switched between the pressed and unpressed sets by onTouchEvent, and applied to the
         * background on every draw.
         */
        private int[] mDrawableState = KEY_STATE_NO_PRESSED;
        private KeyLogger mLogger = KeyLogger.instance();

        public KeyView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Character.codePointAt throws on an empty string, so the label must be non-empty. The
         * hint label and the cached text bounds are left as they were.
         */
        public void setImage(String label, Drawable image) {
            mLabel = label;
            // The first code point is kept for non-emoji input, but mIsEmoji is set to true here,
            // so run sends the whole label as text.
            mCodePoint = Character.codePointAt(label, 0);
            mEmojiDrawable = image;
            mImgBounds = null;
            mIsEmoji = true;
            postInvalidate();
        }

        /**
         * Clears the cached text bounds so the next onDraw measures the new label. Like setImage,
         * this needs a non-empty label.
         */
        public void setLabel(String label, String hint, boolean isEmoji) {
            mLabel = label;
            mCodePoint = Character.codePointAt(label, 0);
            mHintLabel = hint;
            mTextBound = null;
            mIsEmoji = isEmoji;
            postInvalidate();
        }

        /**
         * With an empty label and no drawable, onDraw paints only the background, and onTouchEvent
         * skips posting input, so a cleared key is inert.
         */
        public void clear() {
            mLabel = "";
            mCodePoint = 0;
            mHintLabel = "";
            mTextBound = null;
            mImgBounds = null;
            mEmojiDrawable = null;
            mIsEmoji = true;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int w = getWidth();
            final int h = getHeight();
            final int padLeft = getPaddingLeft() - mKeyBackgroundPadding.left;
            final int padTop = getPaddingTop() - mKeyBackgroundPadding.top;
            final int padRight = getPaddingRight() - mKeyBackgroundPadding.right;
            final int padBottom = getPaddingBottom() - mKeyBackgroundPadding.bottom;

            final int hh = (padTop + (h - padBottom)) >> 1;
            final int hw = (padLeft + (w - padRight)) >> 1;

            mKeyBackground.setBounds(padLeft, padTop, w - padRight, h - padBottom);
            mKeyBackground.setState(mDrawableState);
            mKeyBackground.draw(canvas);

            if (mEmojiDrawable != null) {
                if (mImgBounds == null) {
                    // The emoji is drawn at 65% of its intrinsic size, centered on hw and hh. For
                    // example, a 64 × 64 drawable becomes 41 × 41 after truncation.
                    final int height = (int) (mEmojiDrawable.getIntrinsicHeight() * 0.65f);
                    final int width = (int) (mEmojiDrawable.getIntrinsicWidth() * 0.65f);
                    mImgBounds = new Rect();
                    mImgBounds.left = hw - (width >> 1);
                    mImgBounds.top = hh - (height >> 1);
                    mImgBounds.right = mImgBounds.left + width;
                    mImgBounds.bottom = mImgBounds.top + height;
                }
                mEmojiDrawable.setBounds(mImgBounds);
                mEmojiDrawable.draw(canvas);
            } else if (!TextUtils.isEmpty(mLabel)) {
                mPaint.setColor(mTextColor);
                mPaint.setTextSize(mTextSize);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Bounds are measured once per label and text size in effect at that time, and
                // then reused on every draw.
                if (mTextBound == null) {
                    mTextBound = new Rect();
                    mPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextBound);
                }
                // The baseline is chosen so the measured text box is centered on hh. With bounds
                // top -30 and bottom 2, the height is 32 and the baseline is hh + 16 - 2 = hh +
                // 14, so the box spans hh - 16 to hh + 16.
                canvas.drawText(mLabel, hw, hh + (mTextBound.height() >> 1) - mTextBound.bottom,
                        mPaint);

                if (LatinImeLogger.sVISUALDEBUG) {
                    canvas.drawLine(0, hh + (mTextBound.height() >> 1), w,
                            hh + (mTextBound.height() >> 1), sDebugPaint);
                    canvas.drawLine(0, hh - (mTextBound.height() >> 1), w,
                            hh - (mTextBound.height() >> 1), sDebugPaint);
                }
            }

            if (!TextUtils.isEmpty(mHintLabel)) {
                mPaint.setColor(mHintTextColor);
                mPaint.setTextSize(mHintTextSize);
                mPaint.setTextAlign(Paint.Align.RIGHT);

                // The hint is right-aligned against the background's right edge, inset by the
                // strip's hint padding. Subtracting the negative ascent puts its top at the padded
                // top edge.
                final float x = w - padRight - mStrip.mKeyHintLetterPadding;
                final float y = padTop + mStrip.mKeyHintLetterPaddingTop - mPaint.ascent();
                canvas.drawText(mHintLabel, x, y, mPaint);
            }

            // Draws the view outline and the center cross lines, used for checking alignment.
            if (LatinImeLogger.sVISUALDEBUG) {
                canvas.drawRect(0, 0, w, h, sDebugPaint);
                canvas.drawLine(0, hh, w, hh, sDebugPaint);
                canvas.drawLine(hw, 0, hw, h, sDebugPaint);
            }
        }

        /**
         * Only stores the drawable and does not call super. The View itself gets no background;
         * onDraw paints this drawable by hand with the current pressed state.
         */
        @Override
        public void setBackgroundDrawable(Drawable background) {
            mKeyBackground = background;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = true;

            final int index = event.getActionIndex();
            final int id = event.getPointerId(index);
            final int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDrawableState = KEY_STATE_PRESSED;
                    postInvalidate();
                    // The preview is keyed by pointer id, so the matching dismiss on ACTION_UP
                    // finds the same preview view.
                    mStrip.mKeyPreview.showKeyPreview(this, id);
                    if (mStrip.mFeedback != null) {
                        mStrip.mFeedback.hapticAndAudioFeedback(97);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mDrawableState = KEY_STATE_NO_PRESSED;
                    postInvalidate();
                    if (mListener != null && !TextUtils.isEmpty(mLabel)) {
                        // Input is posted rather than sent inline, so it reaches run after this
                        // touch event finishes. Nothing is posted for a cleared key or while no
                        // listener is set.
                        post(this);
                    }
                    mStrip.mKeyPreview.dismissKeyPreview(this, id);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    mDrawableState = KEY_STATE_NO_PRESSED;
                    postInvalidate();
                    // A cancel hides every preview of both kinds, not only the one for this
                    // pointer.
                    mStrip.mKeyPreview.clearAllPreview();
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }

        // from runnable
        @Override
        public void run() {
            if (mIsEmoji) {
                mListener.onTextInput(mLabel);
                mLogger.increaseEmojiInsertFromRowCounter();
            } else {
                mLogger.increaseKeyStrokeCounter();
                mListener.onCodeInput(mCodePoint, 0, 0);
            }
        }
    }

    /**
     * Manages popup previews shown above pressed keys. It keeps one text preview and one image
     * preview per pointer id, each created on first use and reused afterwards. All of them live in
     * a PreviewPlacerView that is attached lazily to the window's content view.
     */
    private static class KeyPreviewHelper {
        private static final int STATE_NORMAL = 0;
        private static final int STATE_LEFT = 1;
        private static final int STATE_RIGHT = 2;
        /**
         * Rows are indexed by STATE_NORMAL, STATE_LEFT and STATE_RIGHT, depending on whether the
         * preview was clamped to an edge. Column 0 is the unfocused set, and it is the only column
         * read here.
         */
        private static final int[][][] KEY_PREVIEW_BACKGROUND_STATE_TABLE = {
            {
                EMPTY_STATE_SET,
                {android.R.attr.state_focused},
            },
            {
                {android.R.attr.state_first},
                {android.R.attr.state_first, android.R.attr.state_focused},
            },
            {
                {android.R.attr.state_last},
                {android.R.attr.state_last, android.R.attr.state_focused},
            },
        };
        private static final int[] KEY_PREVIEW_BACKGROUND_DEFAULT_STATE =
                KEY_PREVIEW_BACKGROUND_STATE_TABLE[STATE_NORMAL][0];

        private KeyPreviewDrawParams mKeyPreviewDrawParams;
        private final SparseArray<KeyPreviewTextView> mKeyPreviewTextViews = new SparseArray<>();
        private final SparseArray<KeyPreviewImageView> mKeyPreviewImageViews = new SparseArray<>();
        private final PreviewPlacerView mPreviewPlacerView;
        private KeyDrawParams mKeyDrawParams;
        private View mView;
        /**
         * Static scratch arrays shared by every instance, used for window coordinates. sTempCoor
         * keeps its last value when no content view is found.
         */
        private static final int[] sCoordinates = new int[] {0, 0};
        private static final int[] sTempCoor = new int[] {0, 0};
        /**
         * Constructor.
         *
         * @param view the view that will host key preview.
         * @param context Context used to retrieve resources.
         * @param attrs set of attributes.
         * @param defStyle default style used to read the attributes.
         */
        KeyPreviewHelper(final View view, final Context context, @Nullable final AttributeSet attrs,
                final int defStyle) {
            // mKeyDrawParams is not set here; the owning strip assigns it right after
            // construction, and showKeyPreview needs it for text previews.
            mView = view;
            final TypedArray keyboardViewAttr = context.obtainStyledAttributes(attrs,
                    R.styleable.KeyboardView, defStyle, R.style.KeyboardView);
            mKeyPreviewDrawParams = new KeyPreviewDrawParams(keyboardViewAttr);
            keyboardViewAttr.recycle();
            mPreviewPlacerView = new PreviewPlacerView(context, attrs);
        }

        /**
         * Replaces the preview background only when the theme provides one. Preview views already
         * created keep the background they received when they were made.
         */
        void applyTheme(ExternalKeyboardTheme theme) {
            Drawable keyPreviewBg = theme.getDrawableNotCaching("keyPreviewBackground");
            if (keyPreviewBg != null) {
                mKeyPreviewDrawParams.mKeyPreviewBackground = keyPreviewBg;
            }
        }

        /**
         * Takes the vertical preview offset from the theme, falling back to the current value.
         */
        void applyExternalKeyVisualAttributes(ExternalKeyboardTheme theme) {
            mKeyPreviewDrawParams.mPreviewOffset = theme.getDimensionPixelOffset(
                    "keyPreviewOffset", mKeyPreviewDrawParams.mPreviewOffset);
        }

        /**
         * Does nothing while key preview popups are turned off in settings. An image preview is
         * used when the key holds a drawable, which must be a BitmapDrawable because its bitmap is
         * copied. Otherwise a text preview is used. The preview is centered over the key, clamped
         * to the strip's width, and placed in content-view coordinates.
         */
        void showKeyPreview(KeyView view, int pointerId) {
            if (!SettingsValues.getCurrent().mKeyPreviewPopupOn) {
                return;
            }

            final KeyPreviewDrawParams previewParams = mKeyPreviewDrawParams;
            final KeyPreviewTextView keyPreviewTextView;
            final KeyPreviewImageView keyPreviewImageView;
            final boolean isThemeSupportImg = view.mEmojiDrawable != null;
            if (isThemeSupportImg) {
                keyPreviewImageView = getKeyPreviewImgView(pointerId);
                keyPreviewTextView = null;
            } else {
                keyPreviewTextView = getKeyPreviewTextView(pointerId);
                keyPreviewImageView = null;
            }

            final Drawable background =
                    isThemeSupportImg ? keyPreviewImageView.getBackground() :
                            keyPreviewTextView.getBackground();
            if (background != null) {
                // Resets the background to the default state before the edge state is chosen
                // further down.
                background.setState(KEY_PREVIEW_BACKGROUND_DEFAULT_STATE);
            }

            if (isThemeSupportImg) {
                Bitmap bitmap = ((BitmapDrawable) view.mEmojiDrawable).getBitmap();
                keyPreviewImageView.setImageBitmap(bitmap);
            } else if (view.mLabel != null) {
                final TextView previewText = keyPreviewTextView;
                previewText.setTextColor(mKeyDrawParams.mPreviewTextColor);
                // For emoji, the preview uses an enlarged label size
                final float previewSize = view.mIsEmoji ?
                        mKeyDrawParams.mLabelSize * 1.2f :
                        mKeyDrawParams.mPreviewTextSize;
                previewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, previewSize);
                previewText.setTypeface(mKeyDrawParams.mTypeface);
                previewText.setText(view.mLabel);
            }

            View view2Measure, view2Place;
            if (isThemeSupportImg) {
                view2Measure = keyPreviewImageView;
                view2Place = keyPreviewImageView;
            } else {
                view2Measure = keyPreviewTextView;
                view2Place = keyPreviewTextView;
            }
            view2Measure.measure(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int keyDrawWidth = view.getWidth();
            final int previewWidth = view2Measure.getMeasuredWidth();
            final int previewHeight = view2Measure.getMeasuredHeight();
            // Records the preview's size and offset without its padding in the shared draw params
            // passed to the show animation.
            previewParams.mPreviewVisibleWidth = previewWidth - view2Measure.getPaddingLeft()
                    - view2Measure.getPaddingRight();
            previewParams.mPreviewVisibleHeight = previewHeight - view2Measure.getPaddingTop()
                    - view2Measure.getPaddingBottom();
            previewParams.mPreviewVisibleOffset =
                    previewParams.mPreviewOffset - view2Measure.getPaddingBottom();

            mView.getLocationInWindow(sCoordinates);
            // The key preview is horizontally aligned with the center of the key.
            // If it doesn't fit in the strip, it is moved inward to fit.
            int state = STATE_NORMAL;
            // Centers the preview on the key, then shifts it by the strip's window x. For example,
            // a key at x 100 with width 40 and a preview 60 wide gives 100 - 10 = 90 before the
            // shift. Values below 0 or past the strip width minus the preview width are clamped,
            // and the state records which edge was hit.
            int previewX = (int) view.getX() - ((previewWidth - keyDrawWidth) >> 1) + sCoordinates[0];
            if (previewX < 0) {
                previewX = 0;
                state = STATE_LEFT;
            } else if (previewX > mView.getWidth() - previewWidth) {
                previewX = mView.getWidth() - previewWidth;
                state = STATE_RIGHT;
            }

            ViewGroup v = getWindowContentView();
            if (v != null) {
                v.getLocationInWindow(sTempCoor);
            }

            // Places the preview's bottom at the key's top plus the offset, in window terms, then
            // subtracts the content view's window y to get coordinates relative to the content
            // view.
            int previewY = mView.getPaddingTop() + (int) view.getY() - previewHeight
                    + previewParams.mPreviewOffset + sCoordinates[1] - sTempCoor[1];

            // If the offset would push the preview below the strip,
            // it is placed against the bottom of the strip.
            final int maxBottomY = (int) view.getY() + previewParams.mPreviewOffset;
            final int kbHeight = mView.getHeight();
            // If the key top plus the offset would pass below the strip, the preview's bottom is
            // put flush with the strip's bottom instead.
            if (maxBottomY > kbHeight) {
                previewY = kbHeight - previewHeight + sCoordinates[1] - sTempCoor[1];
            }
            if (background != null) {
                background.setState(KEY_PREVIEW_BACKGROUND_STATE_TABLE[state][0]);
            }

            // The preview is positioned explicitly inside the placer view, then shown with or
            // without animation depending on the device-performance setting.
            ViewLayoutUtils.placeViewAt(view2Place, previewX, previewY, previewWidth, previewHeight);
            if (isThemeSupportImg) {
                keyPreviewImageView.showKeyPreviewWithAnimation(mKeyPreviewDrawParams, LbKeyDevicePerformanceConfigDetector.getInstance().isPopupKeyPressAnimEnabled());
            } else {
                keyPreviewTextView.showKeyPreviewWithAnimation(mKeyPreviewDrawParams, LbKeyDevicePerformanceConfigDetector.getInstance().isPopupKeyPressAnimEnabled());
            }
        }

        /**
         * Hides every cached preview of both kinds; the views stay cached for reuse.
         */
        private void clearAllPreview() {
            for (int i = 0; i < mKeyPreviewImageViews.size(); i++) {
                mKeyPreviewImageViews.valueAt(i).setVisibility(View.GONE);
            }
            for (int i = 0; i < mKeyPreviewTextViews.size(); i++) {
                mKeyPreviewTextViews.valueAt(i).setVisibility(View.GONE);
            }
        }

        /**
         * Honors the same settings switch as showKeyPreview, and picks the image or text preview
         * the same way. The getter creates a preview for this pointer if none exists yet.
         */
        void dismissKeyPreview(KeyView view, int pointerId) {
            if (!SettingsValues.getCurrent().mKeyPreviewPopupOn) {
                return;
            }
            final View previewView;
            if (view.mEmojiDrawable != null) {
                previewView = getKeyPreviewImgView(pointerId);
            } else {
                previewView = getKeyPreviewTextView(pointerId);
            }
            if (previewView != null) {
                previewView.setVisibility(View.GONE);
            }
        }

        /**
         * Returns the android.R.id.content view under this view's root, or null when there is no
         * root or no such view.
         */
        private ViewGroup getWindowContentView() {
            final View rootView = mView.getRootView();
            if (rootView == null) {
                return null;
            }
            final View v = rootView.findViewById(android.R.id.content);
            if (v != null) {
                return (ViewGroup) v;
            }
            return null;
        }

        /**
         * Creates the text preview for a pointer on first request. The inflated layout is used
         * when a preview background is available, and a plain KeyPreviewTextView otherwise. It
         * tries to attach the placer view before adding the new preview to it.
         */
        private KeyPreviewTextView getKeyPreviewTextView(final int pointerId) {
            KeyPreviewTextView keyPreviewView = mKeyPreviewTextViews.get(pointerId);
            if (keyPreviewView == null) {
                final Context context = mView.getContext();
                if (mKeyPreviewDrawParams != null
                        && mKeyPreviewDrawParams.mKeyPreviewBackground != null) {
                    keyPreviewView = (KeyPreviewTextView) LayoutInflater.from(context)
                            .inflate(R.layout.key_preview, null);
                    keyPreviewView.setBackgroundDrawable(mKeyPreviewDrawParams.mKeyPreviewBackground);
                } else {
                    keyPreviewView = new KeyPreviewTextView(context);
                }
                locatePreviewPlacerView();
                mPreviewPlacerView.addView(keyPreviewView,
                        ViewLayoutUtils.newLayoutParam(mPreviewPlacerView, 0, 0));
                mKeyPreviewTextViews.put(pointerId, keyPreviewView);
            }

            return keyPreviewView;
        }

        /**
         * Image counterpart of getKeyPreviewTextView, with its own per-pointer cache and layout.
         */
        private KeyPreviewImageView getKeyPreviewImgView(final int pointerId) {
            KeyPreviewImageView keyPreviewImageView = mKeyPreviewImageViews.get(pointerId);
            if (keyPreviewImageView == null) {
                final Context context = mView.getContext();
                if (mKeyPreviewDrawParams != null
                        && mKeyPreviewDrawParams.mKeyPreviewBackground != null) {
                    keyPreviewImageView = (KeyPreviewImageView) LayoutInflater.from(context)
                            .inflate(R.layout.key_image_preview, null);
                    keyPreviewImageView.setBackgroundDrawable(mKeyPreviewDrawParams.mKeyPreviewBackground);
                } else {
                    keyPreviewImageView = new KeyPreviewImageView(context);
                }
                locatePreviewPlacerView();
                mPreviewPlacerView.addView(keyPreviewImageView,
                    ViewLayoutUtils.newLayoutParam(mPreviewPlacerView, 0, 0));
                mKeyPreviewImageViews.put(pointerId, keyPreviewImageView);
            }

            return keyPreviewImageView;
        }

        /**
         * Attaches the placer view to the window content view only once. It returns early while
         * the strip has zero size or no content view exists, so a later call tries again. The
         * strip's window position and size are then handed to the placer.
         */
        void locatePreviewPlacerView() {
            if (mPreviewPlacerView.getParent() != null) {
                return;
            }

            final int width = mView.getWidth();
            final int height = mView.getHeight();
            if (width == 0 || height == 0) {
                return;
            }

            final int[] coordinates = new int[2];
            mView.getLocationInWindow(coordinates);

            final ViewGroup windowContentView = getWindowContentView();
            if (windowContentView == null) {
                return;
            }

            windowContentView.addView(mPreviewPlacerView);
            mPreviewPlacerView.setKeyboardViewGeometry(
                    coordinates[0], coordinates[1], width, height);
        }

    }

    /**
     * Reads the key background, text shadow radius and hint paddings from the KeyboardView
     * attributes, and the key visual attributes from Keyboard_Key. Each TypedArray is recycled
     * after use. It then builds the preview helper and gives it the shared draw params.
     */
    public EmojiStripView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs);

        final TypedArray keyboardViewAttr = context.obtainStyledAttributes(attrs, R.styleable.KeyboardView, defStyle,
                R.style.KeyboardView);
        mKeyBackground = keyboardViewAttr.getDrawable(R.styleable.KeyboardView_keyBackground);
        mKeyBackground.getPadding(mKeyBackgroundPadding);

        mKeyTextShadowRadius = keyboardViewAttr.getFloat(
                R.styleable.KeyboardView_keyTextShadowRadius, 0);
        mKeyHintLetterPadding = keyboardViewAttr.getDimension(
                R.styleable.KeyboardView_keyHintLetterPadding, 0);
        mKeyHintLetterPaddingTop = keyboardViewAttr.getDimension(
                R.styleable.KeyboardView_keyHintLetterPaddingTop, 0);
        keyboardViewAttr.recycle();

        TypedArray keyAttr = context.obtainStyledAttributes(attrs, R.styleable.Keyboard_Key, defStyle,
                R.style.KeyboardView);
        mKeyVisualAttributes = KeyVisualAttributes.newInstance(keyAttr);
        keyAttr.recycle();

        mKeyPreview = new KeyPreviewHelper(this, context, attrs, defStyle);
        mKeyPreview.mKeyDrawParams = mKeyDrawParams;
    }

    /**
     * Uses keyboardViewStyle as the default style attribute.
     */
    public EmojiStripView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.keyboardViewStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalHeightMeasureSpec;
        if (mKeyboard != null) {
            float keyboardHeightMultiplier;
            if (SettingsValues.getCurrent().useVniMethod()) {
                keyboardHeightMultiplier = 0.2f;
            } else {
                keyboardHeightMultiplier = 0.16666667f;
            }

            int height = (int) (mKeyboard.mBaseHeight * keyboardHeightMultiplier);
            height += mKeyboard.mTopPadding - (mKeyboard.mVerticalGap >> 1);
            finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getEmojiStripHeight(getContext()),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A one-page adapter over the view's existing first child. instantiateItem adds nothing
        // and destroyItem removes nothing, so the inflated row stays in place.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return getChildAt(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }
        });

        // The inflated layout must hold a KeyView at each of these ids, because each lookup is
        // cast and used without a null check.
        final int[] emojiKeys = {R.id.btn_emoji_1, R.id.btn_emoji_2, R.id.btn_emoji_3, R.id.btn_emoji_4,
            R.id.btn_emoji_5, R.id.btn_emoji_6, R.id.btn_emoji_7, R.id.btn_emoji_8,
            R.id.btn_emoji_9, R.id.btn_emoji_10};
        final int[] numberKeys = {R.id.btn_num_0, R.id.btn_num_1, R.id.btn_num_2, R.id.btn_num_3, R.id.btn_num_4,
            R.id.btn_num_5, R.id.btn_num_6, R.id.btn_num_7, R.id.btn_num_8, R.id.btn_num_9};

        // Sized from the id arrays: ten emoji keys plus ten digit keys.
        mKeys = new KeyView[emojiKeys.length + numberKeys.length];
        mEmojies = new KeyView[emojiKeys.length];
        mNumbers = new KeyView[numberKeys.length];

        for (int i = 0; i < emojiKeys.length; ++i) {
            KeyView btn = (KeyView) findViewById(emojiKeys[i]);
            // Every key shares the one background drawable instance, which KeyView draws by hand.
            btn.setBackgroundDrawable(mKeyBackground);
            btn.mStrip = this;
            mEmojies[i] = btn;
            mKeys[i] = btn;
        }

        for (int i = 0; i < numberKeys.length; ++i) {
            KeyView btn = (KeyView) findViewById(numberKeys[i]);
            btn.setBackgroundDrawable(mKeyBackground);
            btn.mStrip = this;
            mNumbers[i] = btn;
            mKeys[mEmojies.length + i] = btn;
        }

        // Applies the split layout for the current orientation, then calls resume, which has an
        // empty body here.
        setupSplitting();
        resume();
    }

    public void resume() {
    }

    /**
     * Saves the current page index under PREF_LAST_POS.
     */
    public void release() {
        PrefUtils.setIntPreference(getContext(), PREF_LAST_POS, getCurrentItem());
    }

    /**
     * When split mode is on for the current orientation, each key gets a fixed width: the default
     * keyboard width minus this view's horizontal padding, divided by 10 and multiplied by the
     * split scale. For example, 1080 px at scale 0.8 gives 86.4, truncated to 86. The spacer views
     * are then shown. Otherwise keys share the row by equal weight and the spacers are hidden. The
     * key layout params must be LinearLayout.LayoutParams.
     */
    public void setupSplitting() {
        final SettingsValues settings = SettingsValues.getCurrent();
        final int orientation = getResources().getConfiguration().orientation;
        final boolean enabled;
        final float scale;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && settings.mSplitKeyboardLandscapeEnable) {
            enabled = true;
            scale = settings.mSplitLandscapeScale;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && settings.mSplitKeyboardPortraitEnable) {
            enabled = true;
            scale = settings.mSplitPortraitScale;
        } else {
            enabled = false;
            scale = 1f;
        }

        if (enabled) {
            float w = ResourceUtils.getDefaultKeyboardWidth(getResources());
            // subtract the margins to get the actual space we have to work with.
            w -= getPaddingLeft();
            w -= getPaddingRight();

            // keys can be adjust. Use the default width of key instead
            // currently, key row has 10 keys
            float keyWidth = (w / 10) * scale;

            for (View btn : mKeys) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) btn.getLayoutParams();
                llp.width = (int) keyWidth;
                llp.weight = 0;
            }

            final int[] views = {R.id.space_emoji_row, R.id.space_number_row};

            for (int id : views) {
                View v = findViewById(id);
                v.setVisibility(View.VISIBLE);
            }

            requestLayout();
        } else {
            for (View btn : mKeys) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) btn.getLayoutParams();
                llp.width = 0;
                llp.weight = 1f;
            }

            final int[] views = {R.id.space_emoji_row, R.id.space_number_row};

            for (int id : views) {
                View v = findViewById(id);
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ten code points used when no emoji list has been saved.
     */
    private static final int[] sDefaultEmojies = {
            0x1F602,
            0x1F60A,
            0x1F60D,
            0x1F62B,
            0x1F622,
            0x1F61E,
            0x1F628,
            0x1F601,
            0x1F44C,
            0x1F44D,
    };

    /**
     * Hint strings indexed by digit, shown under the VNI method when accents are enabled. Index 0
     * is empty, so the digit 0 gets no hint.
     */
    private static String[] sAccents = { "", "´", "`", "?", "~", "•", "^", "\u031b", "˘", "đ" };

    /**
     * Returns the saved JSON list when the preference exists, padded with Integer 0 until it has
     * ten entries. A longer list is kept whole, and reloadEmoji reads only as many entries as
     * there are keys. With no saved list it returns the ten defaults as Integers. Entries may be
     * Integer code points or Strings.
     */
    public static List<Object> loadEmoji(Context context) {
        List<Object> emojies = new ArrayList<Object>();
        if (PrefUtils.isExistsPref(context, "subkey_row_emojies")) {
            final String json = PrefUtils.getStringPreference(context,
                    "subkey_row_emojies", "");
            for (Object o : StringUtils.jsonStrToList(json)) {
                emojies.add(o);
            }

            while (emojies.size() < 10) {
                emojies.add(Integer.valueOf(0));
            }
        } else {
            for (int e : sDefaultEmojies) {
                emojies.add(e);
            }
        }

        return emojies;
    }

    public void reloadEmoji() {
        // Only update when visible.
        if (getVisibility() != VISIBLE) {
            return;
        }

        final List<Object> emojies = loadEmoji(getContext());

        // Stops at whichever is shorter, the key array or the loaded list. Each key is cleared
        // first, so a key that receives nothing stays inert.
        for (int i = 0; i < mEmojies.length && i < emojies.size(); ++i) {
            KeyView btn = mEmojies[i];
            String label = "";
            btn.clear();
            Object dataEmoji = emojies.get(i);
            if (dataEmoji instanceof Integer) {
                // A padding entry of 0 leaves the key cleared and inert.
                if ((Integer) dataEmoji == 0) {
                    continue;
                }
                label = StringUtils.newSingleCodePointString((Integer) dataEmoji);
            } else if (dataEmoji instanceof String) {
                label = (String) dataEmoji;
            } else {
                // Any entry that is neither an Integer nor a String aborts the reload with an
                // exception, leaving the remaining keys untouched.
                throw new IllegalArgumentException();
            }
            // display drawable for emoji
            if (LabanKeyUtils.isUseDrawableToDisplayEmoji()) {
                int emojiDrawableId = EmojiDrawableMapping.getInstance().getEmojiDrawableId(label);
                // A label with no mapped drawable (-1) leaves the key cleared, so no text fallback
                // is drawn in drawable mode.
                if (emojiDrawableId != -1) {
                    Drawable emojiDrawable = getResources().getDrawable(emojiDrawableId);
                    btn.setImage(label, emojiDrawable);
                }
            } else {
                btn.setLabel(label, "", true);
            }
        }

        final SettingsValues sv = SettingsValues.getCurrent();
        final boolean showAccents = sv.useVniMethod() && sv.showAccents();

        for (int i = 0; i < mNumbers.length; ++i) {
            // Digit keys are labeled 0 to 9 by index and marked non-emoji, so run sends their code
            // point as a key code.
            mNumbers[i].setLabel(String.valueOf(i), showAccents ? sAccents[i] : "", false);
        }
    }

    /**
     * Derives the text height from the most common key height minus half the vertical gap. The
     * draw params are updated twice, first from the strip's own attributes and then from the
     * keyboard's, so the keyboard's values are applied last. Sizes, colors, typeface and padding
     * then go to every key. Storing the keyboard and calling requestLayout lets onMeasure switch
     * to the keyboard-based height.
     */
    public void applyKeyboardParams(Keyboard keyboard) {
        final int verticalGap = keyboard.mVerticalGap >> 1;
        final int height = keyboard.mMostCommonKeyHeight - verticalGap;
        mKeyDrawParams.updateParams(height, mKeyVisualAttributes);
        mKeyDrawParams.updateParams(height,
                keyboard.mKeyVisualAttributes);

        for (KeyView btn : mKeys) {
            btn.mKeyBackgroundPadding.set(mKeyBackgroundPadding);
            // The multiplier is a percentage, so a value of 110 scales the letter size by 1.1.
            float mult = (mTheme != null && mTheme.isCustom())
                    ? mTextSizeMultiplier : SettingsValues.getCurrent().mAdjustKeyTextSize;
            mult /= 100f;
            btn.mPaint.setTypeface(mKeyVisualAttributes.getTypeface());
            btn.mTextColor = mKeyDrawParams.mTextColor;
            btn.mTextSize = mKeyDrawParams.mLetterSize * mult;
            btn.mHintTextColor = mKeyDrawParams.mHintLetterColor;
            btn.mHintTextSize = mKeyDrawParams.mHintLetterSize;
        }
        // Emoji keys use the label size in place of the scaled letter size set in the loop above.
        for (KeyView btn : mEmojies) {
            btn.mTextSize = mKeyDrawParams.mLabelSize;
        }

        // Splits the horizontal gap between the two sides, rounding up. A gap of 5 gives 3 px on
        // each side. The bottom padding is half the vertical gap, rounded down.
        int hGap = (int) Math.ceil(keyboard.mHorizontalGap / 2f);
        int vGap = keyboard.mVerticalGap >> 1;

        for (KeyView btn : mKeys) {
            btn.setPadding(hGap, keyboard.mTopPadding, hGap, vGap);
        }

        mKeyboard = keyboard;

        requestLayout();
    }

    /**
     * Does nothing while the strip is hidden, and mTheme is not updated in that case either. Each
     * theme color, shadow radius and text-size multiplier falls back to its current value when the
     * theme lacks it. Key colors and sizes are then copied from mKeyDrawParams as it currently
     * stands; this method does not call updateParams.
     */
    public void applyTheme(ExternalKeyboardTheme theme) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        mTheme = theme;
        mKeyPreview.applyTheme(theme);

        if (mKeyVisualAttributes != null) {
            mKeyVisualAttributes.mTextColor = theme.getColor("keyTextColor",
                    mKeyVisualAttributes.mTextColor);
            mKeyVisualAttributes.mPressedTextColor = theme.getColor(
                    "keyPressedTextColor", mKeyVisualAttributes.mPressedTextColor);
            mKeyVisualAttributes.mTextActionColor = theme.getColor(
                    "keyTextActionColor", mKeyVisualAttributes.mTextActionColor);
            mKeyVisualAttributes.mTextDarkColor = theme.getColor(
                    "keyTextDarkColor", mKeyVisualAttributes.mTextDarkColor);
            mKeyVisualAttributes.mHintLetterColor = theme.getColor(
                    "keyHintLetterColor", mKeyVisualAttributes.mHintLetterColor);
            mKeyVisualAttributes.mHintLabelColor = theme.getColor(
                    "keyHintLabelColor", mKeyVisualAttributes.mHintLabelColor);
            mKeyVisualAttributes.mTextInactivatedColor = theme.getColor(
                    "keyTextInactivatedColor", mKeyVisualAttributes.mTextInactivatedColor);
            mKeyVisualAttributes.mPreviewTextColor = theme.getColor(
                    "keyPreviewTextColor", mKeyVisualAttributes.mPreviewTextColor);
            mKeyVisualAttributes.mTextShadowColor = theme.getColor(
                    "keyTextShadowColor", mKeyVisualAttributes.mTextShadowColor);
            mKeyVisualAttributes.mTextDarkShadowColor = theme.getColor(
                    "keyTextDarkShadowColor", mKeyVisualAttributes.mTextDarkShadowColor);
            mKeyTextShadowRadius = theme.getDimension(
                    "keyTextShadowRadius", mKeyTextShadowRadius);
            mTextSizeMultiplier = theme.getInteger(
                    "keyTextSizeMultiplier", mTextSizeMultiplier);
        }

        mKeyPreview.applyExternalKeyVisualAttributes(theme);

        // Font lookup runs in order: a theme typeface, then an asset path from keyFont (any
        // RuntimeException gives the default font), then the keyTypeface integer, where 0 means
        // default and 1 means bold. Any other integer, or a null result, ends as the default font.
        Typeface externalFont = theme.getTypeface("keyExternalFont");
        if (externalFont == null) {
            final String keyFontName = theme.getString("keyFont");
            if (!TextUtils.isEmpty(keyFontName)) {
                try {
                    externalFont = Typeface.createFromAsset(getContext().getAssets(),
                            keyFontName);
                } catch (RuntimeException e) {
                    externalFont = Typeface.DEFAULT;
                }
            } else {
                final int keyFontId = theme.getInteger("keyTypeface", 0);
                if (keyFontId == 0) {
                    externalFont = Typeface.DEFAULT;
                } else if (keyFontId == 1) {
                    externalFont = Typeface.DEFAULT_BOLD;
                }
            }
        }
        if (externalFont == null) {
            externalFont = Typeface.DEFAULT;
        }
        mKeyVisualAttributes.setTypeface(externalFont);

        // All keys receive the same background instance from the theme.
        Drawable bg = theme.getDrawable("keyBackground");
        float mult = theme.isCustom() ?
                mTextSizeMultiplier : SettingsValues.getCurrent().mAdjustKeyTextSize;
        mult /= 100f;
        for (KeyView btn : mKeys) {
            btn.setBackgroundDrawable(bg);
            btn.mPaint.setTypeface(mKeyVisualAttributes.getTypeface());
            btn.mTextColor = mKeyDrawParams.mTextColor;
            btn.mTextSize = mKeyDrawParams.mLetterSize * mult;
            btn.mHintTextColor = mKeyDrawParams.mHintLetterColor;
            btn.mHintTextSize = mKeyDrawParams.mHintLetterSize;
            // A shadow layer is added only for a positive radius.
            if (mKeyTextShadowRadius > 0) {
                btn.mPaint.setShadowLayer(mKeyTextShadowRadius, 0, 0,
                        mKeyVisualAttributes.mTextShadowColor);
            }
            btn.postInvalidate();
        }
        // As in applyKeyboardParams, emoji keys use the label size in place of the letter size.
        for (KeyView btn : mEmojies) {
            btn.mTextSize = mKeyDrawParams.mLabelSize;
        }
    }

    public void setFeedbackManager(AudioAndHapticFeedbackManager.Feedbackable manager) {
        mFeedback = manager;
    }

    /**
     * Gives the same listener to all twenty keys. While it is null, key releases post nothing.
     */
    public void setActionListener(KeyboardActionListener listener) {
        for (KeyView btn : mKeys) {
            btn.mListener = listener;
        }
    }
}
