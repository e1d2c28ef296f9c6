/*
 * Draws a toolbox icon on a circular background with a shadow, in an active or inactive look. It
 * keeps its own copies of the icons, colour and state, plus its own lazyInit and setActived, so
 * this draw does not use the superclass's fields. onBoundsChange calls the superclass first and
 * then derives three ovals and two icon positions. Active state draws a shadow oval, the coloured
 * circle and the icon. Inactive state draws a white circle with a stroked outline or, after
 * deActiveStroke, a white circle with a shadow, and then its icon.
 */
package com.quadeno.inputmethod.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.Colors;

public class ToolboxStatedRoundedDrawable extends ToolboxStatedDrawable {
  private static final int sInactiveColor = 0xFFB1C1C9;
  /**
   * 1.5dp from system display metrics, e.g. 3px at density 2; the main circle is shrunk by this on
   * the right and bottom so the shadow shows there.
   */
  private static final float sShadowPadding = Resources.getSystem().getDisplayMetrics().density * 1.5f;

  private final Bitmap mIcon;
  private final Bitmap mInActivedIcon;
  private final int mActivedColor;

  private boolean mIsActived = true;

  private float[] mIconLoc = new float[] {0, 0};
  private float[] mDeactivedIconLoc = new float[] {0, 0};

  private Paint mInactivedPaint;
  private Paint mInactivedStrokePaint;
  private Paint mActivedPaint;

  private RectF mBoundsF = new RectF();
  private RectF mShadowBoundsF = new RectF();
  private RectF mBoundsWithStrokeF = new RectF();
  private float mStrokeWidth;
  private Paint.Style mStyle = Paint.Style.FILL_AND_STROKE;

  public ToolboxStatedRoundedDrawable(Context context, Bitmap icon, Bitmap deActivedIcon,
      int activedColor) {
    super(context, icon, deActivedIcon, activedColor);
    mIcon = icon;
    mActivedColor = activedColor;
    mInActivedIcon = deActivedIcon;

    // Outline width in whole pixels for the inactive stroked style.
    mStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.toolbox_ic_stroke_size);
  }

  public ToolboxStatedRoundedDrawable(Context context, int iconResid, int activedColor) {
    this(context, iconResid, iconResid, activedColor);
  }

  public ToolboxStatedRoundedDrawable(Context context, int iconResid, int deActivedIconResId,
      int activedColor) {
    this(context, ((BitmapDrawable) context.getResources().getDrawable(iconResid)).getBitmap(),
        ((BitmapDrawable) context.getResources().getDrawable(deActivedIconResId)).getBitmap(),
        activedColor);
  }

  @Override
  public ToolboxStatedDrawable deActiveStroke() {
    // Switches the inactive look from outlined to filled with a shadow; the active drawing is
    // unaffected.
    mStyle = Paint.Style.FILL;
    return this;
  }

  private void lazyInit(boolean actived) {
    if (actived) {
      if (mActivedPaint == null) {
        mActivedPaint = new Paint();
        mActivedPaint.setAntiAlias(true);
      }
    } else {
      if (mInactivedPaint == null) {
        // The stroke paint is made alongside the inactive fill paint, since only the inactive
        // branch uses it.
        mInactivedPaint = new Paint();
        mInactivedStrokePaint = new Paint();
        mInactivedPaint.setStyle(Paint.Style.FILL);
        mInactivedPaint.setAntiAlias(true);
        mInactivedPaint.setStyle(Paint.Style.FILL);

        mInactivedStrokePaint.setAntiAlias(true);
        mInactivedStrokePaint.setStrokeWidth(mStrokeWidth);
        mInactivedStrokePaint.setStyle(Paint.Style.STROKE);
      }
    }
  }

  @Override
  public void draw(Canvas canvas) {
    lazyInit(mIsActived);
    if (mIsActived) {
      // The shadow fills the full bounds with the colour combined with 0xFFDDDDDD by
      // Colors.multiply; the main circle drawn next over the smaller mBoundsF leaves it visible
      // only at the right and bottom.
      mActivedPaint.setColor(Colors.multiply(mActivedColor, 0xFFDDDDDD));
      canvas.drawOval(mShadowBoundsF, mActivedPaint);

      mActivedPaint.setColor(mActivedColor);
      canvas.drawOval(mBoundsF, mActivedPaint);

      drawIcon(canvas, mIcon, mIconLoc[0], mIconLoc[1], true);
    } else {
      if (mStyle == Paint.Style.FILL_AND_STROKE) {
        // Fill and outline share one oval, so the stroke is painted over the fill's edge in the
        // inactive colour.
        mInactivedPaint.setColor(0xFFFFFFFF);
        canvas.drawOval(mBoundsWithStrokeF, mInactivedPaint);

        mInactivedStrokePaint.setColor(sInactiveColor);
        canvas.drawOval(mBoundsWithStrokeF, mInactivedStrokePaint);
      } else {
        mInactivedPaint.setColor(Colors.multiply(0xFFFFFFFF, 0xFFDDDDDD));
        canvas.drawOval(mShadowBoundsF, mInactivedPaint);

        mInactivedPaint.setColor(0xFFFFFFFF);
        canvas.drawOval(mBoundsF, mInactivedPaint);
      }

      drawIcon(canvas, mInActivedIcon, mDeactivedIconLoc[0], mDeactivedIconLoc[1], false);
    }
  }

  /**
   * Draws the bitmap with no paint, so no tint is applied; a subclass can override it to draw
   * icons another way.
   */
  protected void drawIcon(Canvas canvas, Bitmap icon, float loc0, float loc1, boolean actived) {
    canvas.drawBitmap(icon, loc0, loc1, null);
  }

  public void setActived(boolean isActived) {
    if (mIsActived != isActived) {
      mIsActived = isActived;
      invalidateSelf();
    }
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);

    mBoundsF.set(bounds);
    mShadowBoundsF.set(bounds);
    mBoundsF.right -= sShadowPadding;
    mBoundsF.bottom -= sShadowPadding;

    mBoundsWithStrokeF.set(mBoundsF);
    // The stroke is centred on the oval path, so insetting by half its width, e.g. 2px for a 4px
    // stroke, keeps the outline within mBoundsF.
    float strokePadding = mStrokeWidth * 0.5f;
    mBoundsWithStrokeF.top += strokePadding;
    mBoundsWithStrokeF.left += strokePadding;
    mBoundsWithStrokeF.right -= strokePadding;
    mBoundsWithStrokeF.bottom -= strokePadding;

    // The active icon is centred in the full bounds, the inactive one in the stroked oval, whose
    // centre sits half the shadow padding up and to the left.
    mIconLoc[0] = bounds.left + ((bounds.width() - mIcon.getWidth()) >> 1);
    mIconLoc[1] = bounds.top + ((bounds.height() - mIcon.getHeight()) >> 1);

    mDeactivedIconLoc[0] = mBoundsWithStrokeF.left + (mBoundsWithStrokeF.width() - mInActivedIcon.getWidth()) * 0.5f;
    mDeactivedIconLoc[1] =
        mBoundsWithStrokeF.top + (mBoundsWithStrokeF.height() - mInActivedIcon.getHeight())
            * 0.5f;
  }
}
