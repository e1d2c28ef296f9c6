/*
 * Shows the toolbox icon for the number-row visibility setting and animates between icons when
 * that setting changes. getNumberBarsIcon maps the setting string to one of three
 * ToolboxStatedDrawable icons, each created on first need and then reused, and toggle passes the
 * chosen one to animateTo. mValue holds the current setting so toggle can ignore repeats.
 */
package com.quadeno.inputmethod.drawable;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

public class ToolboxNumberBarDrawable extends ToolboxTransitionDrawable {
  private ToolboxStatedDrawable mAlwaysShow;
  private ToolboxStatedDrawable mAlwaysHide;
  private ToolboxStatedDrawable mOnlyInPoitrait;

  private final Context mContext;
  private final int mActivedColor;

  private String mValue;

  public ToolboxNumberBarDrawable(Context context, int activedColor, String defaultValue) {
    super(context);
    mContext = context;
    mActivedColor = activedColor;
    mValue = defaultValue;
    // The initial icon goes into the first slot with no animation.
    mDrawables[0] = getNumberBarsIcon(defaultValue);
  }

  private Drawable getNumberBarsIcon(String numberBarsValue) {
    ToolboxStatedDrawable icon;
    // Compares against the setting strings from SettingsValues; any other value, null included,
    // gets the inactive icon. The show and hide icons share one bitmap and differ only by active
    // state.
    if (mContext.getString(SettingsValues.getCurrent().NUMBER_ROW_VISIBILITY_SHOW_VALUE).equals(
        numberBarsValue)) {
      if (mAlwaysShow == null) {
        mAlwaysShow =
            new ToolboxStatedDrawable(mContext, R.drawable.ic_toolbar_action_numberbar, mActivedColor);
        mAlwaysShow.setActived(true);
      }
      icon = mAlwaysShow;
    } else if (mContext.getString(
        SettingsValues.getCurrent().NUMBER_ROW_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE).equals(
            numberBarsValue)) {
      if (mOnlyInPoitrait == null) {
        mOnlyInPoitrait =
            new ToolboxStatedDrawable(mContext, R.drawable.ic_toolbar_action_numberbar_on_keyboard,
                mActivedColor);
        mOnlyInPoitrait.setActived(true);
      }
      icon = mOnlyInPoitrait;
    } else {
      if (mAlwaysHide == null) {
        mAlwaysHide =
            new ToolboxStatedDrawable(mContext, R.drawable.ic_toolbar_action_numberbar, mActivedColor);
        mAlwaysHide.setActived(false);
      }
      icon = mAlwaysHide;
    }

    return icon;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // Each icon created so far gets the new bounds, so whichever becomes current is already
    // placed.
    if (mAlwaysShow != null) {
      mAlwaysShow.onBoundsChange(bounds);
    }

    if (mAlwaysHide != null) {
      mAlwaysHide.onBoundsChange(bounds);
    }

    if (mOnlyInPoitrait != null) {
      mOnlyInPoitrait.onBoundsChange(bounds);
    }
  }

  public void toggle(String newNumberBarVisibility) {
    // TextUtils.equals treats two nulls as equal, so an unchanged value, null included, never
    // animates.
    if (!TextUtils.equals(mValue, newNumberBarVisibility)) {
      mValue = newNumberBarVisibility;
      animateTo(getNumberBarsIcon(newNumberBarVisibility));
    }
  }
}
