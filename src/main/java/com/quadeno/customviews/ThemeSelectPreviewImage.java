/*
 * An ImageView whose height is forced to 300/480 of the width it is offered, e.g. 480 px wide
 * gives 300 px tall.
 */
package com.quadeno.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThemeSelectPreviewImage extends ImageView {

	public ThemeSelectPreviewImage(Context context) {
		super(context);
	}

	public ThemeSelectPreviewImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemeSelectPreviewImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keep w:h ratio of 480:300
		int m = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 300 / 480, MeasureSpec.EXACTLY);
		// The width spec passes through unchanged. Only the height becomes EXACTLY, with integer
		// division rounding down.
		super.onMeasure(widthMeasureSpec, m);
	}
}
