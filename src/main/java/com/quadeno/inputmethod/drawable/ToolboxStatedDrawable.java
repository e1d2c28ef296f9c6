/*
 * Draws one of two bitmaps centred in its bounds, tinted by state: the active bitmap with the
 * given colour, the inactive one with a fixed inactive colour. setActived switches state and
 * redraws, and onBoundsChange computes centred positions for both bitmaps. draw creates the paint
 * for the current state on first use.
 */
package com.quadeno.inputmethod.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class ToolboxStatedDrawable extends BoringDrawable {
  private static final int sInactiveColor = 0xFFB1C1C9;

  private final Bitmap mIcon;
  private final Bitmap mInActivedIcon;
  private final int mActivedColor;

  /**
   * Starts active until setActived(false) is called.
   */
  private boolean mIsActived = true;

  private float[] mIconLoc = new float[] {0, 0};
  private float[] mInActivedIconLoc = new float[] {0, 0};

  private Paint mInactivedPaint;
  private Paint mActivedPaint;

  public ToolboxStatedDrawable(Context context, Bitmap icon, Bitmap inActivedIcon,
      int activedColor) {
    mIcon = icon;
    mActivedColor = activedColor;

    mInActivedIcon = inActivedIcon;
  }

  public ToolboxStatedDrawable(Context context, int iconResid, int activedColor) {
    this(context, iconResid, iconResid, activedColor);
  }

  public ToolboxStatedDrawable(Context context, int iconResid, int deActivedIconResId,
      int activedColor) {
    // Both resources must be BitmapDrawables, otherwise the cast throws ClassCastException.
    this(context, ((BitmapDrawable) context.getResources().getDrawable(iconResid)).getBitmap(),
        ((BitmapDrawable) context.getResources().getDrawable(deActivedIconResId)).getBitmap(),
        activedColor);
  }

  /**
   * Returns this unchanged; ToolboxStatedRoundedDrawable overrides it to change its inactive
   * style.
   */
  public ToolboxStatedDrawable deActiveStroke() {
    return this;
  }

  private void lazyInit(boolean actived) {
    if (actived) {
      if (mActivedPaint == null) {
        mActivedPaint = new Paint();
        // A colour of 0 leaves the active bitmap untinted; otherwise SRC_IN replaces each pixel's
        // colour with the tint while keeping its alpha.
        if (mActivedColor != 0) {
          mActivedPaint.setColorFilter(new PorterDuffColorFilter(mActivedColor, PorterDuff.Mode.SRC_IN));
        }
      }
    } else {
      if (mInactivedPaint == null) {
        mInactivedPaint = new Paint();
        mInactivedPaint.setColorFilter(new PorterDuffColorFilter(sInactiveColor, PorterDuff.Mode.SRC_IN));
      }
    }
  }

  @Override
  public void draw(Canvas canvas) {
    lazyInit(mIsActived);
    if (mIsActived) {
      canvas.drawBitmap(mIcon, mIconLoc[0], mIconLoc[1], mActivedPaint);
    } else {
      canvas.drawBitmap(mInActivedIcon, mInActivedIconLoc[0], mInActivedIconLoc[1], mInactivedPaint);
    }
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
    // Halving with >>1 centres the icon, e.g. bounds left 10 and width 48 with a 32px icon give x
    // 18; an icon larger than the bounds gets a negative offset.
    mIconLoc[0] = bounds.left + ((bounds.width() - mIcon.getWidth()) >> 1);
    mIconLoc[1] = bounds.top + ((bounds.height() - mIcon.getHeight()) >> 1);

    mInActivedIconLoc[0] = bounds.left + ((bounds.width() - mInActivedIcon.getWidth()) >> 1);
    mInActivedIconLoc[1] = bounds.top + ((bounds.height() - mInActivedIcon.getHeight()) >> 1);
  }
}
