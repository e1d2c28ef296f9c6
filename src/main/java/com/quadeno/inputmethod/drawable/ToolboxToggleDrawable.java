/*
 * Toolbox toggle icon holding two ToolboxStatedDrawable instances, one fixed active and one fixed
 * inactive, that animates from one to the other when toggle gets a new state. Bounds are passed to
 * both so either is ready to show.
 */
package com.quadeno.inputmethod.drawable;

import android.content.Context;
import android.graphics.Rect;

public class ToolboxToggleDrawable extends ToolboxTransitionDrawable {
  private final ToolboxStatedDrawable mActived;
  private final ToolboxStatedDrawable mInActived;

  private boolean mIsActived;

  public ToolboxToggleDrawable(Context context, int bitmapDrawableId,
      int deactivedBitmapDrawableId, int activedColor) {
    this(context, bitmapDrawableId, deactivedBitmapDrawableId, activedColor, false);
  }

  public ToolboxToggleDrawable(Context context, int bitmapDrawableId,
      int deactivedBitmapDrawableId, int activedColor, boolean defaultValue) {
    super(context);
    // Two separate instances from the same resources, so each keeps one state and toggling swaps
    // instances instead of changing state.
    mActived =
        new ToolboxStatedDrawable(context, bitmapDrawableId, deactivedBitmapDrawableId,
            activedColor);
    mInActived =
        new ToolboxStatedDrawable(context, bitmapDrawableId, deactivedBitmapDrawableId,
            activedColor);
    mInActived.setActived(false);
    mIsActived = defaultValue;
    if (mIsActived) {
      mDrawables[0] = mActived;
    } else {
      mDrawables[0] = mInActived;
    }
  }
  
  public ToolboxToggleDrawable(Context context, ToolboxStatedDrawable active, ToolboxStatedDrawable inactive,
          boolean defaultValue) {
      super(context);
      mActived = active;
      mInActived = inactive;
      // Only the inactive drawable is forced into its state; the active one is used as passed.
      mInActived.setActived(false);
      mIsActived = defaultValue;
      if (mIsActived) {
        mDrawables[0] = mActived;
      } else {
        mDrawables[0] = mInActived;
      }
    }

  public ToolboxToggleDrawable deactiveInActiveStroke() {
    // Applied to both; only drawables that override deActiveStroke, such as the rounded kind,
    // change.
    mActived.deActiveStroke();
    mInActived.deActiveStroke();
    return this;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    mActived.onBoundsChange(bounds);
    mInActived.onBoundsChange(bounds);
  }

  public void toggle(boolean isActived) {
    // A repeat of the current state is ignored, so no animation restarts.
    if (mIsActived != isActived) {
      mIsActived = isActived;
      if (mIsActived) {
        animateTo(mActived);
      } else {
        animateTo(mInActived);
      }
    }
  }
}
