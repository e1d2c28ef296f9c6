package com.quadeno.inputmethod.drawable.animated;

import android.graphics.Canvas;

/**
 * A unit driven by AnimatedDrawable: step advances one frame and draw renders it.
 */
public interface Animatable {
    /**
     * Take one step. Return {@code false} when the animation is complete.
     *
     * @return true if animation continues.
     */
    public boolean step();

    /**
     * Draw the current animation frame.
     *
     * @param canvas the canvas to draw images on.
     */
    public void draw(final Canvas canvas);
}
