/*
 * Exposes this app's sticker packs and online sticker search to other apps through the
 * IStickerProvider binder. onBind hands every client the same stub. That stub reads packs from the
 * IPacks singleton, orders them by the saved sort preference, and calls StickerAPI for search and
 * keywords on the calling binder thread. getProviderInfo builds a StickerProviderInfo that points
 * at this service, so the app can bind to itself the same way as to a provider found by query.
 */
package com.quadeno.laban.sticker.provider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quadeno.laban.gif.MainActivity;
import com.quadeno.laban.gif.SortStickersActivity;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.api.StickerConfig;
import com.quadeno.laban.gif.sticker.Sticker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class StickerProviderService extends Service {
    private static final String KEY_STICKER_PROVIDER_FETCH_DATA = "KEY_STICKER_PROVIDER_FETCH_DATA";

    /**
     * No icon is given because this entry is built directly from the app's own package rather than
     * from a queried ResolveInfo.
     */
    public static StickerProviderInfo getProviderInfo(final Context context){
        return new StickerProviderInfo(context.getPackageName(), StickerProviderService.class.getName(), null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Every binding receives this single stub instance, so all clients share the same
        // implementation.
        return mBinder;
    }

    private final IStickerProvider.Stub mBinder = new IStickerProvider.Stub() {
        @Override
        public int getVersion() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isSupport(final String clientPkg, int clientVersionCode) throws RemoteException {
            return false;
        }

        @Override
        public IPack[] getPacks() throws RemoteException {
            IPack[] arr;

            // Before stickers are set up, clients get an empty array rather than null.
            if (!MainActivity.isStickerSetup(StickerProviderService.this)) {
                arr = new IPack[0];
            } else {
                List<IPack> packs = IPacks.getInstance(StickerProviderService.this).getPacks();

                // The preference holds pack ids joined by ';', with an empty string meaning no
                // custom order.
                String sortList = StickerConfig.getStringPref(StickerProviderService.this, SortStickersActivity.SORT_LIST_STICKERS, "");

                // Example: sortList "b;a" with packs [a, b, c] yields [b, a]. Pack c is dropped
                // because only listed ids are kept, ids with no matching pack are skipped, and a
                // repeated id adds its pack twice.
                if (!TextUtils.isEmpty(sortList)) {
                    List<IPack> sortedPacks = new ArrayList<>();

                    List<String> sortedList = Arrays.asList(sortList.split(";"));
                    for (String sortedId : sortedList) {
                        for (IPack p : packs) {
                            if (TextUtils.equals(sortedId, p.id)){
                                sortedPacks.add(p);
                                break;
                            }
                        }
                    }

                    packs = sortedPacks;
                }

                arr = packs.toArray(new IPack[packs.size()]);
            }

            return arr;
        }

        @Override
        public ISticker[] getStickers(final String packId) throws RemoteException {
            return IPacks.getInstance(StickerProviderService.this).getStickers(packId);
        }

        @Override
        public ISticker[] searchSticker(String query) throws RemoteException {
            try {
                // Runs the network search on the binder thread; API, I/O and JSON failures are
                // rethrown unchecked because the interface only declares RemoteException.
                List<Sticker> stickers = StickerAPI.searchStickers(StickerProviderService.this, query);
                ISticker[] arr = new ISticker[stickers.size()];
                for (int i = 0; i < stickers.size(); i++) {
                    Sticker sticker = stickers.get(i);
                    // Each result keeps only the sticker id and its image URL.
                    arr[i] = new ISticker(sticker.id, sticker.image.url);
                }

                return arr;
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String[] getSearchKeywords() throws RemoteException {
            try {
                List<String> keyWords = StickerAPI.getKeywordList(StickerProviderService.this);
                return keyWords.toArray(new String[keyWords.size()]);
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
    };
}
