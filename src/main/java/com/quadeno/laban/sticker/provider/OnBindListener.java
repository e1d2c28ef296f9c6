/*
 * Notifies when a provider for a resource package binds or unbinds.
 */
package com.quadeno.laban.sticker.provider;

public interface OnBindListener {
    void onBound(String resPackage, IStickerProvider provider);

    void onUnBound(String resPackage);
}
