/*
 * Declares the operations a popup key panel offers: showing itself as a more-keys panel or as one
 * of two navigation panels, translating coordinates and exposing its container view, on top of
 * handling key events.
 */
package com.android.inputmethod.keyboard;

import android.view.View;
import android.widget.PopupWindow;

// Abstract interface for more keys panel.
public interface MoreKeysPanel extends PointerTracker.KeyEventHandler {
    /**
     * Implemented by the panel's owner so that the panel can ask to be dismissed.
     */
    public interface Controller {
        public boolean dismissMoreKeysPanel();
    }

    public void showMoreKeysPanel(View parentView, Controller controller, int pointX, int pointY,
            PopupWindow window, KeyboardActionListener listener);

    public void showNavigationPanel(MainKeyboardView keyboardView, Controller controller,
            PopupWindow window, KeyboardActionListener listener);

    public void showGspotNavigationPanel(MainKeyboardView keyboardView, Controller controller,
            PopupWindow window, KeyboardActionListener listener);

    public boolean isShowingInParent();

    public int translateX(int x);

    public int translateY(int y);

    public View getContainerView();
}
