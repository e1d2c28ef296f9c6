/*
 * A TextView that sets its typeface from a font name given in layout XML. It maps a few names to
 * system sans-serif families and caches each result in a map shared by all instances, so views
 * with the same name reuse one Typeface. The two-argument constructor reads the plain "font"
 * attribute first, then the styled FontStyle attribute, and falls back to "normal". The
 * three-argument constructor skips the styled lookup.
 */
package com.quadeno.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;

import java.util.HashMap;

public class NewRobotoTextView extends TextView {

	/**
	 * Filled lazily by getTypeface, and its only keys are the five recognised names, because an
	 * unknown name returns before the put.
	 */
	private static HashMap<String, Typeface> FONTMAP = new HashMap<String, Typeface>();

	static Typeface getTypeface(Context context, String fontName) {
		Typeface tf;
		if (!FONTMAP.containsKey(fontName)) {
			if ("normal".equals(fontName)) {
				tf = Typeface.create("sans-serif", Typeface.NORMAL);
			} else if ("bold".equals(fontName)) {
				tf = Typeface.create("sans-serif", Typeface.BOLD);
			} else if ("light".equals(fontName)) {
				tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
			} else if ("medium".equals(fontName)){
				if (Build.VERSION.SDK_INT >= 21) {
					tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
				} else {
					// Below API level 21 the medium weight comes from a font file in the app's
					// assets instead of a system family.
					tf = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");
				}
			} else if ("normal-italic".equals(fontName)) {
				tf = Typeface.create("sans-serif", Typeface.ITALIC);
			} else {
				// An unknown name is never cached itself, so each lookup of it recurses and
				// returns the cached "normal" typeface.
				return getTypeface(context, "normal");
			}

			FONTMAP.put(fontName, tf);
		} else {
			tf = FONTMAP.get(fontName);
		}

		return tf;
	}

	public NewRobotoTextView(Context context) {
		super(context);
	}

	public NewRobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {

			// A null namespace matches an attribute written without a namespace prefix, as in
			// font="bold".
			String fontName = attrs.getAttributeValue(null, "font");
			if (TextUtils.isEmpty(fontName)) {
				TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.FontStyle);
				fontName = arr.getString(R.styleable.FontStyle_fontName);
				arr.recycle();
			}
			if (TextUtils.isEmpty(fontName)) {
				fontName = "normal";
			}

			Typeface tf = getTypeface(context, fontName);
			setTypeface(tf);
		}
	}

	public NewRobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			String fontName = attrs.getAttributeValue(null, "font");
			if (TextUtils.isEmpty(fontName)) {
				fontName = "normal";
			}

			Typeface tf = getTypeface(context, fontName);
			setTypeface(tf);
		}
	}
}
