/*
 * Callback through which a sticker palette reports the tapped sticker.
 */
package com.quadeno.laban.gif.keyboard;

import com.quadeno.laban.sticker.provider.ISticker;

interface OnStickerClick {
    void onClick(ISticker sticker);
}
