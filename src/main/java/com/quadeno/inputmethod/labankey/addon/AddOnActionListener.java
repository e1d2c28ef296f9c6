package com.quadeno.inputmethod.labankey.addon;

import android.net.Uri;

/**
 * Callbacks an add-on uses to reach the host. The add-on receives them through
 * KeyboardAddOn.onAttached.
 */
public interface AddOnActionListener {

    /**
     * Ask the app to switch to other add-on
     *
     * @param next Next add-on
     */
    void switchTo(KeyboardAddOn next);

    /**
     * Ask the app to dismiss the current add-on
     */
    void dismissAddOn();

    void onAddOnInput(CharSequence text, int type);

    void onAddOnDataInput(Uri contentUri, String mimeType, String imageName);

    void onDataInput(Uri contentUri, String extra, String value);

    /**
     * @return Whether the operation is executed
     */
    boolean onCustomRequest(int requestCode);

    /**
     * @return Whether the operation is executed
     */
    boolean onPendingCustomRequest(int requestCode);

    /**
     * @return Whether the operation is executed
     */
    boolean onCustomRequest(int requestCode, Object data);

}
