package com.quadeno.inputmethod.drawable.animated;

import android.view.MotionEvent;

import com.quadeno.inputmethod.drawable.BoringDrawable;

/**
 * A drawable that reacts to touches on the view it is drawn in; the view hands it each event.
 */
public abstract class TouchableDrawable extends BoringDrawable {
    /**
     * Returns true when the event was used. This one ignores every event.
     */
    public boolean processMotionEvent(MotionEvent me) {
        return false;
    }
}
