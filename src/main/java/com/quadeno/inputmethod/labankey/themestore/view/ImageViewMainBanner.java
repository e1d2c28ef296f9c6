/*
 * Sizes a rounded image view so its height follows its width at a 390:1008 ratio. A parent height
 * limit can shrink that height but never grow it.
 */
package com.quadeno.inputmethod.labankey.themestore.view;

import android.content.Context;
import android.util.AttributeSet;

public class ImageViewMainBanner extends ImageViewRound {
    public ImageViewMainBanner(Context context) {
        super(context);
    }

    public ImageViewMainBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewMainBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // Integer division truncates, so a 720 px width gives 720*390/1008 = 278 px, and a 1008 px
        // width gives exactly 390.
        int previewHeight = MeasureSpec.makeMeasureSpec(wSpecSize * 390 / 1008,
                MeasureSpec.EXACTLY);

        int heightSpec = previewHeight;
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Under AT_MOST or EXACTLY, a smaller parent height wins: 200 px against 278 px yields
        // 200. UNSPECIFIED keeps the ratio height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && hSpecSize < MeasureSpec.getSize(previewHeight)) {
            heightSpec = MeasureSpec.makeMeasureSpec(hSpecSize, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
