package com.quadeno.laban.gif.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Saves the last ColorFilter applied to drawable in memory, allowing it (the filter) to be re-applied after it has
 * been removed temporarily.
 */
public class ColorFilterAwareImageView extends AppCompatImageView {
  /**
   * Holds the last filter passed to setColorFilter, including one set while filtering is switched
   * off.
   */
  private ColorFilter mSavedFilter;
  private boolean mNoFilter;

  public ColorFilterAwareImageView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // Saved before the check so that clearFilter(false) can restore a filter that was set while
    // cleared.
    mSavedFilter = cf;

    if (!mNoFilter) {
      super.setColorFilter(cf);
    }
  }

    /**
     * Sets whether we should use color filter or not
     * @param clear if TRUE removes current filter, otherwise re-applies saved filter
     */
  public void clearFilter(boolean clear) {
    mNoFilter = clear;

    if (clear) {
      // Calls super directly so the saved filter is kept and not replaced by null.
      super.setColorFilter(null);
    } else {
      // mNoFilter is already false here, so this override applies the saved filter.
      setColorFilter(mSavedFilter);
    }
  }


}
