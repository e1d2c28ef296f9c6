/*
 * Passes each finger-down to the keyboard view's animated method when the emoji strip is visible
 * and the point lies in the keyboard view's visible rectangle, then dispatches every event
 * normally.
 */
package com.android.inputmethod.keyboard.internal;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.base.R;

public class KeyboardContainerFrameView extends FrameLayout {
    private View mEmojiStripView;
    private MainKeyboardView mKeyboardView;
    /**
     * Reused on each touch-down to receive the keyboard view's visible bounds.
     */
    private Rect mViewRect = new Rect();

    public KeyboardContainerFrameView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
    * Finalize inflation from XML.  This is called as a result of inflate.
    */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both lookups need the inflated children, so they run after super; dispatchTouchEvent
        // dereferences both, so the layout must contain these ids.
        mEmojiStripView = findViewById(R.id.emoji_strip_view);
        mKeyboardView = (MainKeyboardView) findViewById(R.id.keyboard_view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_DOWN
                && mEmojiStripView.getVisibility() == View.VISIBLE) {
            mKeyboardView.getLocalVisibleRect(mViewRect);
            if (mViewRect.contains((int)me.getX(),(int) me.getY())) {
                mKeyboardView.animated(me);
            }
        }

        // The animated call does not consume the event, so the children still receive it.
        return super.dispatchTouchEvent(me);
    }
}
