package com.quadeno.inputmethod.labankey.themestore.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A theme's picture in a store row: its height follows its width at a set ratio (height / width,
 * 9:16 unless setRatio says otherwise).
 */
public class ImageViewThemeChild extends ImageViewRound {
    private float mRatio = 9f / 16f;

    public ImageViewThemeChild(Context context) {
        super(context);
    }

    public ImageViewThemeChild(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewThemeChild(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRatio(float ratio) {
        if (mRatio != ratio) {
            mRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) (width * mRatio), MeasureSpec.EXACTLY));
    }
}
