/*
 * Applies one of five sticker font weights to a TextView. Each public setter passes a fixed asset
 * path to setFont, which gets the face from getTypeface. The static cache builds each face once
 * from the application's assets and gives the same face to every later view.
 */
package com.quadeno.laban.gif;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Sets the sticker app's text faces, read from the fonts in assets/fonts. Each font file is read
 * once and then shared.
 */
public class UserTypeFace {
    /**
     * Keyed by asset path and kept for the life of the process.
     */
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    private static void setFont(TextView view, String assetPath) {
        view.setTypeface(getTypeface(view.getContext(), assetPath));
    }

    /**
     * Synchronized so concurrent callers share one map and an uncached path is built only once.
     */
    private static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = sTypefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            sTypefaces.put(assetPath, typeface);
        }
        return typeface;
    }

    public static void SetRegular(TextView view) {
        setFont(view, "fonts/sticker_regular.ttf");
    }

    public static void Setlight(TextView view) {
        setFont(view, "fonts/sticker_light.ttf");
    }

    public static void SetBold(TextView view) {
        setFont(view, "fonts/sticker_bold.ttf");
    }

    public static void SetSEMIBOLD(TextView view) {
        setFont(view, "fonts/sticker_semibold.ttf");
    }

    public static void SetHeavy(TextView view) {
        setFont(view, "fonts/sticker_heavy.ttf");
    }
}
