/*
 * Callback that receives a tapped sticker together with its pack.
 */
package com.quadeno.laban.gif.view;

import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;

public interface OnStickerClickListener {
    void onClick(Sticker sticker, Pack pack);
}
