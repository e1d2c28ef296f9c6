/*
 * A fixed-size tip bubble that draws a multi-line resource string centred over a background
 * drawable. Its width and height are each the smaller of a resource value and a fraction of the
 * anchor view's size. The constructor computes the size, splits the text into lines, finds the
 * longest line and grows the text size to fit. After that, onMeasure reports the computed size
 * whatever the parent allows.
 */
package com.quadeno.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

public class SimpleShowCaseView extends View {
	private int mWidth;
	private int mHeight;
	private int mLineNumber;
	private int mPadding;
	private int mLongestLine;

	private Drawable mShowCaseBackground;
	private Paint mPaint;

	private String mShowcaseString;
	private String[] mShowCaseSplitString;
	private float mTextSize;

	public SimpleShowCaseView(Context context, View anchorView) {
		super(context);
		Resources res = context.getResources();

		// SettingsValues is a singleton; set it up here so its instance is not null when used
		SettingsValues.setupSettingsLanguage(context);

		float widthPercent = res.getInteger(R.integer.show_case_view_width_device_percent);
		// With a percent resource of 80 and an anchor 1000 px wide this gives 800, and the width
		// resource then caps it.
		float widthPer = (float) anchorView.getWidth() * (widthPercent / 100.0f);
		float heightPer = (float) (anchorView.getHeight() * 0.5);

		mWidth = (int) Math.min(res.getInteger(R.integer.show_case_view_width), widthPer);
		mHeight = (int) Math.min(res.getInteger(R.integer.show_case_view_height), heightPer);
		// Five percent of the width is kept on each side, e.g. 20 px for a 400 px view, and
		// calculateTextSize keeps the longest line inside the width minus twice this.
		mPadding = (int)(mWidth * 0.05f);

		mShowCaseBackground = res.getDrawable(R.drawable.gspot_tip);
		mShowcaseString = res.getString(R.string.gspot_tip);

		mShowCaseSplitString = mShowcaseString.split("\n");
		mLineNumber = mShowCaseSplitString.length;

		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Align.CENTER);

		findLongestLine();
		calculateTextSize();

		mPaint.setTextSize(mTextSize);
		mPaint.setAntiAlias(true);
	}

	/**
	 * find the longest line of the tip
	 */
	private void findLongestLine() {
		mLongestLine = 0;

		// The loop starts at 1 because index 0 is the first candidate, and ties keep the earlier
		// line. Length is counted in characters, not measured pixels.
		for (int i = 1; i < mLineNumber; i++)
			if (mShowCaseSplitString[i].length() > mShowCaseSplitString[mLongestLine].length())
				mLongestLine = i;
	}

	/**
	 * Grow the text size until the longest line fills the padded width or the lines fill the height.
	 */
	private void calculateTextSize() {
		String tempString = mShowCaseSplitString[mLongestLine];
		mTextSize = 10;

		mPaint.setTextSize(mTextSize);
		Rect bound = new Rect();
		mPaint.getTextBounds(tempString, 0, tempString.length(), bound);

		// The size starts at 10 and steps by 2, stopping at the first size where the longest line
		// reaches the padded width or the stacked line heights reach 80% of the view height. The
		// final size can therefore pass either limit by up to one step.
		while (bound.width() < mWidth - mPadding*2 && bound.height()*mLineNumber < mHeight/1.25f) {
			mTextSize += 2;

			mPaint.setTextSize(mTextSize);
			mPaint.getTextBounds(tempString, 0, tempString.length(), bound);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		onDrawBackground(canvas);
	}

	private void onDrawBackground(Canvas canvas) {
		Rect clipBounds = canvas.getClipBounds();
		mShowCaseBackground.setBounds(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);
		mShowCaseBackground.draw(canvas);

		int drawX = clipBounds.top + mWidth / 2;
		// Four descents of extra space are shared across the lines, e.g. a descent of 5 with 2
		// lines gives 10 px per line.
		int betweenLinePadding = (int) (mPaint.descent() * 4 / mLineNumber);
		int lineHeight = (int) (mPaint.descent() - mPaint.ascent() + betweenLinePadding); 	// include between line space
		int textHeight =  lineHeight * mLineNumber;
		int paddingHeight = (mHeight - textHeight) / 2;

		// Equal padding above and below centres the text block vertically, and half a line height
		// is added to reach the first baseline.
		int drawY = clipBounds.bottom - textHeight - paddingHeight + lineHeight / 2;

		for (String line : mShowCaseSplitString){
			canvas.drawText(line, drawX, drawY, mPaint);
			drawY = (int) (drawY + (mPaint.descent() - mPaint.ascent() +  betweenLinePadding));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		setMeasuredDimension(mWidth, mHeight);
	}

	public int getSimpleCaseViewWidth() { return mWidth; }

	public int getSimpleCaseViewHeight() { return mHeight; }

	public void setTextSize(float textSize){
		mTextSize = textSize;
		mPaint.setTextSize(textSize);
		invalidate();
	}

	/**
	 * A size of zero results when the anchor has no width or height yet, because the Math.min
	 * calls then yield 0.
	 */
	public boolean isValidView() {
		return mWidth > 0 && mHeight > 0;
	}
}
