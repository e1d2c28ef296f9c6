/*
 * Adapts app Sticker objects to the ISticker type that StickerExporter takes, building each
 * ISticker from the sticker's id and image URL. Each method passes the ISticker on together with
 * the caller's callback. None of the four methods returns a value, so results reach the caller
 * only through the GetUriCallback. The plain and GIF variants differ only in which StickerExporter
 * method they call.
 */
package com.quadeno.laban.gif.persistent;

import android.content.Context;

import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.sticker.provider.ISticker;
import com.quadeno.laban.sticker.provider.StickerExporter;

public class StickerExporterImpl {

    public static void getShortTimeUri(final Context context, final Sticker sticker,
            final StickerExporter.GetUriCallback callback)
    {
        ISticker s = new ISticker(sticker.id, sticker.image.url);
        StickerExporter.getShortTimeUri(context, s, callback);
    }

    public static void getShortTimeUriForGIF(final Context context, final Sticker sticker,
                                     final StickerExporter.GetUriCallback callback)
    {
        ISticker s = new ISticker(sticker.id, sticker.image.url);
        StickerExporter.getShortTimeUriForGIF(context, s, callback);
    }

    public static void saveToDisk(final Context context, final Sticker sticker,
                                  final StickerExporter.GetUriCallback callback)
    {
        ISticker s = new ISticker(sticker.id, sticker.image.url);
        StickerExporter.saveToDisk(context, s, callback);
    }

    public static void saveGifToDisk(final Context context, final Sticker sticker,
                                  final StickerExporter.GetUriCallback callback)
    {
        ISticker s = new ISticker(sticker.id, sticker.image.url);
        StickerExporter.saveGifToDisk(context, s, callback);
    }
}
