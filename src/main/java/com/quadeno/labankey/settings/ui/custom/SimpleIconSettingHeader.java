/*
 * A clickable, focusable horizontal header that shows an icon followed by a title, both taken from
 * the sistIcon and sistTitle XML attributes. The attribute constructor inflates
 * simple_icon_settings_layout into this view and takes child 0 as the icon and child 1 as the
 * title. The Context-only constructor inflates nothing, so both fields stay null.
 */
package com.quadeno.labankey.settings.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;

public class SimpleIconSettingHeader extends LinearLayout {
  private ImageView mIcon;
  private TextView mTitle;

  /**
   * Child indexes after inflation; the casts below need an ImageView at 0 and a TextView at 1, or
   * they throw ClassCastException.
   */
  private static final int ICON_POS = 0;
  private static final int TEXT_POS = 1;

  public SimpleIconSettingHeader(Context context) {
    super(context);
  }

  public SimpleIconSettingHeader(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray mainTypedArrays =
        context.obtainStyledAttributes(attrs, R.styleable.SimpleIconSettingHeader, 0, 0);

    String title = mainTypedArrays.getString(R.styleable.SimpleIconSettingHeader_sistTitle);
    Drawable icon = mainTypedArrays.getDrawable(R.styleable.SimpleIconSettingHeader_sistIcon);

    mainTypedArrays.recycle();

    setClickable(true);
    setFocusable(true);

    setOrientation(LinearLayout.HORIZONTAL);
    setGravity(Gravity.LEFT);

    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.simple_icon_settings_layout, this, true);

    mIcon = (ImageView) this.getChildAt(ICON_POS);
    // A missing icon attribute leaves whatever image the layout defines.
    if (icon != null) {
      mIcon.setImageDrawable(icon);
    }

    mTitle = (TextView) this.getChildAt(TEXT_POS);
    // A missing or empty title leaves the layout's own text.
    if (!TextUtils.isEmpty(title)) {
      mTitle.setText(title);
    }
  }
}
