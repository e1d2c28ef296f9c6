/*
 * A rounded preview image whose height is fixed at 276/1050 of the offered width, e.g. 1050 px
 * wide gives 276 px and 525 px gives 138 px.
 */
package com.quadeno.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.quadeno.inputmethod.labankey.themestore.view.ImageViewRound;

public class ThemeStorePreviewImage extends ImageViewRound {

    public ThemeStorePreviewImage(Context context) {
        super(context);
    }

    public ThemeStorePreviewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeStorePreviewImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep w:h ratio of 1050:276
        int m = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 276 / 1050, MeasureSpec.EXACTLY);
        // The multiplication runs before the division so small widths keep precision, and the
        // height spec is EXACTLY whatever the parent's height mode was.
        super.onMeasure(widthMeasureSpec, m);
    }
}
