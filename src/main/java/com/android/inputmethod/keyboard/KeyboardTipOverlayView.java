/*
 * A frame that wraps a tip view and lays it over a container passed in by the caller, sized to the
 * keyboard area. setContent adds the child, show attaches the frame to a container and calls
 * onAdded on each listener, and removeSelf removes it from that same container and calls
 * onRemoved. The showing state follows window attachment, not these calls.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;

import java.util.ArrayList;
import java.util.List;

public class KeyboardTipOverlayView extends FrameLayout {
    private View mContent;
    private ViewGroup mContainer;
    private List<OnTipCallbackListener> mListeners = new ArrayList<>();
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow, so isShowing reports real
     * window attachment rather than whether show was called.
     */
    private boolean mAttaching = false;

    public interface OnTipCallbackListener {
        void onAdded();
        void onRemoved();
    }

    public KeyboardTipOverlayView(Context context) {
        super(context);
    }

    public KeyboardTipOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call adds another child, but mContent keeps only the latest one; returning this allows
     * chaining, e.g. setContent(tip).show(container).
     */
    public KeyboardTipOverlayView setContent(View view) {
        addView(view);
        mContent = view;
        return this;
    }

    /**
     * The container is recorded here because removeSelf needs it.
     */
    public KeyboardTipOverlayView show(ViewGroup contentView) {
        contentView.addView(this);
        mContainer = contentView;
        for (OnTipCallbackListener listener: mListeners) {
            listener.onAdded();
        }
        return this;
    }

    public boolean isShowing() {
        return mAttaching;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttaching = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttaching = false;
    }

    /**
     * show must have been called first, since this removes the view from the container recorded
     * there.
     */
    public void removeSelf() {
        mContainer.removeView(this);
        for (OnTipCallbackListener listener: mListeners) {
            listener.onRemoved();
        }
    }

    // Sized exactly to the keyboard area, including the suggestion strip when it is visible
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Resources baseResources = getContext().getResources();
        // Padding is added to the default keyboard width, so the area inside the padding matches
        // the keyboard; the height gets no padding added.
        int width = ResourceUtils.getDefaultKeyboardWidth(baseResources) + getPaddingLeft() + getPaddingRight();
        int height = SettingsValues.getScaledKeyboardHeight(getContext(), SettingsValues.getCurrent().isSuggestionStripVisibleInOrientation(getResources().getConfiguration().orientation));
        // EXACTLY specs override whatever size the parent offers.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Duplicates are not skipped, so a listener added twice is notified twice, and removeListener
     * drops only one copy.
     */
    public void addListener(OnTipCallbackListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnTipCallbackListener listener) {
        mListeners.remove(listener);
    }

    public void clearListener() {
        mListeners.clear();
    }
}
