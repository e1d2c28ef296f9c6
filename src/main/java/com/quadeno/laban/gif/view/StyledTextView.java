/*
 * A text view that sets its typeface from the typeface_style layout attribute when it is built.
 * Both constructors call init, which reads the attribute and passes the matching TextStyle to
 * setStyle; setStyle hands the view to the matching UserTypeFace setter. In the layout editor the
 * platform default typeface is used instead.
 */
package com.quadeno.laban.gif.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.UserTypeFace;

public class StyledTextView extends AppCompatTextView {


    /**
     * Constant names must match the attribute string exactly, because setStyle maps the string
     * with valueOf.
     */
    public enum TextStyle {
        BOLD,
        LIGHT,
        REGULAR,
        SEMIBOLD,
        HEAVY
    }

    String RVal;
    String direction;
    boolean isCurvature;
    int CurvatureDegree;
    TypedArray Canvasattrs = null;

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isCurvature = false;
        init(context, attrs);

    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isCurvature = false;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout preview the styled attribute and the UserTypeFace setters are skipped.
        if (!isInEditMode()) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.TextView_TypeFace);
            try {

                // If typeface_style is absent, the text falls back to the regular face.
                String Type = a.getString(R.styleable.TextView_TypeFace_typeface_style);
                if (Type != null) setStyle(Type);
                else {
                    UserTypeFace.SetRegular(this);
                }


            } finally {
                // Recycling in finally returns the TypedArray even when setStyle throws.
                a.recycle();
            }
        } else {
            setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }

    private void setStyle(String style) {
        // valueOf is case-sensitive and throws IllegalArgumentException for any string that is not
        // a constant name, such as "bold".
        switch (TextStyle.valueOf(style)) {
            case LIGHT:
                UserTypeFace.Setlight(this);
                break;
            case BOLD:
                UserTypeFace.SetBold(this);
                break;
            case REGULAR:
                UserTypeFace.SetRegular(this);
                break;
            case SEMIBOLD:
                UserTypeFace.SetSEMIBOLD(this);
                break;
            case HEAVY:
                UserTypeFace.SetHeavy(this);
                break;
            default:
                break;
        }
    }


}
