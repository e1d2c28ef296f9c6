package com.quadeno.inputmethod.labankey;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Create a static handler that uses a weak reference
 * to reference an outer class. Garbage collected when
 * objects have no references leading to outer class.
 *
 * @param <T> outer class type
 */
public class StaticInnerHandlerWrapper<T> extends Handler {
    private final WeakReference<T> mOuterInstanceRef;

    public StaticInnerHandlerWrapper(T outerInstance) {
        if (outerInstance == null) {
            throw new NullPointerException("outerInstance is null");
        }

        // Held weakly so pending messages do not keep the outer instance alive.
        mOuterInstanceRef = new WeakReference<T>(outerInstance);
    }

    /**
     * Returns null once the outer instance is collected, so callers must check.
     */
    public T getOuterInstance() {
        return mOuterInstanceRef.get();
    }
}
