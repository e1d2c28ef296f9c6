package com.android.inputmethod.keyboard.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.android.inputmethod.keyboard.Keyboard;
import com.quadeno.inputmethod.labankey.PaintBuilder;
import com.quadeno.inputmethod.labankey.StringUtils;

/**
 * One key of an emoji palette page: draws its emoji (as text, or as an image where the system
 * has no colour emoji font) or emoticon, and reports a tap, a long press and the release after a
 * long press to the page's {@link EmojiKeyboardRecyclerView.OnKeyClickListener}.
 */
public class EmojiKeyView extends View {
    /**
     * An emoji or emoticon of the palette. Two keys are equal when they show the same text, so the
     * same emoji read back from the recents preferences matches the one of its category.
     */
    public static final class EmojiKey {
        /** Code sent for the key; -3 when the label is sent as text. */
        public final int codePoint;
        public final String label;
        public final boolean isEmoticon;

        private EmojiKey(final int codePoint, final String label, final boolean isEmoticon) {
            this.codePoint = codePoint;
            this.label = label;
            this.isEmoticon = isEmoticon;
        }

        public static EmojiKey newEmoji(final int codePoint) {
            return new EmojiKey(codePoint, StringUtils.newSingleCodePointString(codePoint), false);
        }

        /**
         * An emoji given by its text: a single code point is sent as a code, longer text as text.
         */
        public static EmojiKey newEmoji(final String label) {
            final int codePoint = StringUtils.codePointCount(label) == 1
                    ? label.codePointAt(0) : Keyboard.CODE_OUTPUT_TEXT;
            return new EmojiKey(codePoint, label, false);
        }

        public static EmojiKey newEmoji(final int codePoint, final String label) {
            return new EmojiKey(codePoint, label, false);
        }

        public static EmojiKey newEmoticon(final String text) {
            return new EmojiKey(Keyboard.CODE_OUTPUT_TEXT, text, true);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof EmojiKey)) return false;
            final EmojiKey other = (EmojiKey) o;
            return isEmoticon == other.isEmoticon
                    && (label == null ? other.label == null : label.equals(other.label));
        }

        @Override
        public int hashCode() {
            return (label == null ? 0 : label.hashCode()) * 31 + (isEmoticon ? 1 : 0);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static final float EMOJI_IMAGE_SCALE = 0.65f;

    private EmojiKey mEmoji;
    private Drawable mEmojiDrawable;
    private EmojiKeyboardRecyclerView.OnKeyClickListener mListener;
    private final Paint mPaint = PaintBuilder.newPaint().antiAlias(true).build();
    private final Rect mTextBounds = new Rect();
    private boolean mLongPressed;
    private int mPointerId;
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mLongPressed = true;
            if (mListener != null) {
                mListener.onKeyLongClick(EmojiKeyView.this, mPointerId);
            }
        }
    };

    public EmojiKeyView(final Context context) {
        this(context, null);
    }

    public EmojiKeyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Shows the key; the drawable, when not null, is drawn instead of the label.
     */
    void setEmoji(final EmojiKey emoji, final Drawable emojiDrawable,
            final EmojiKeyboardRecyclerView.OnKeyClickListener listener) {
        mEmoji = emoji;
        mEmojiDrawable = emojiDrawable;
        mListener = listener;
        invalidate();
    }

    void setTextAttributes(final int textColor, final float textSize) {
        mPaint.setColor(textColor);
        mPaint.setTextSize(textSize);
        invalidate();
    }

    public EmojiKey getEmoji() {
        return mEmoji;
    }

    public String getLabel() {
        return mEmoji == null ? null : mEmoji.label;
    }

    public Drawable getEmojiDrawable() {
        return mEmojiDrawable;
    }

    /**
     * The image of the key; only called when {@link #getEmojiDrawable()} is not null.
     */
    public BitmapDrawable getEmojiBitmapDrawable() {
        return (BitmapDrawable) mEmojiDrawable;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;
        if (mEmojiDrawable != null) {
            final int width = (int) (mEmojiDrawable.getIntrinsicWidth() * EMOJI_IMAGE_SCALE);
            final int height = (int) (mEmojiDrawable.getIntrinsicHeight() * EMOJI_IMAGE_SCALE);
            mEmojiDrawable.setBounds(cx - width / 2, cy - height / 2,
                    cx - width / 2 + width, cy - height / 2 + height);
            mEmojiDrawable.draw(canvas);
        } else if (mEmoji != null && mEmoji.label != null) {
            // The glyph box is centred vertically on the key.
            mPaint.getTextBounds(mEmoji.label, 0, mEmoji.label.length(), mTextBounds);
            canvas.drawText(mEmoji.label, cx, cy + mTextBounds.height() / 2 - mTextBounds.bottom,
                    mPaint);
        }
    }

    /**
     * A tap picks the key; a press held for the long-press timeout shows the preview
     * (onKeyLongClick), and its release (onEmojiKeyUp) still picks the key. A cancelled touch
     * (the page scrolls) picks nothing.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId = event.getPointerId(event.getActionIndex());
                mLongPressed = false;
                setPressed(true);
                postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mLongPressRunnable);
                setPressed(false);
                if (mListener != null) {
                    if (mLongPressed) {
                        mListener.onEmojiKeyUp(this, mPointerId);
                    }
                    if (mEmoji != null) {
                        mListener.onKeyClick(this);
                    }
                }
                mLongPressed = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                setPressed(false);
                if (mLongPressed && mListener != null) {
                    mListener.onEmojiKeyUp(this, mPointerId);
                }
                mLongPressed = false;
                return true;
            default:
                return true;
        }
    }
}
