/*
 * Records which sticker image types the target editor accepts as a bit set, filled by parse from
 * the editor's content MIME types and read by supportStickers and supportPNG.
 */
package com.quadeno.laban.gif.keyboard;

import android.content.ClipDescription;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.view.inputmethod.EditorInfo;

class StickerSpec {

    private static final int SUPPORT_GIF = 1;
    private static final int SUPPORT_PNG = 1 << 1;

    private int mFlags;

    StickerSpec parse(EditorInfo editorInfo) {
        // Reset first so that flags from a previously parsed editor do not carry over.
        mFlags = 0;
        String[] mimeTypes = EditorInfoCompat.getContentMimeTypes(editorInfo);
        for (String mimeType : mimeTypes) {
            // Each type sets at most one flag, and unrelated types are ignored.
            if (ClipDescription.compareMimeTypes(mimeType, "image/png")) {
                add(SUPPORT_PNG);
            } else if (ClipDescription.compareMimeTypes(mimeType, "image/gif")) {
                add(SUPPORT_GIF);
            }
        }
        return this;
    }

    private void add(int flag) {
        mFlags |= flag;
    }

    private boolean is(int flag) {
        // With both types accepted the flags are 3, so testing PNG (2) gives 3 & 2 == 2, which is
        // true.
        return (mFlags & flag) == flag;
    }

    boolean supportStickers() {
        return is(SUPPORT_GIF) || is(SUPPORT_PNG);
    }

    boolean supportPNG() {
        return is(SUPPORT_PNG);
    }
}
