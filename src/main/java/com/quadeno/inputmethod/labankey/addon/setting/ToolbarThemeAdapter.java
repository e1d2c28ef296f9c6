/*
 * Fills the keyboard toolbox's horizontal RecyclerView with tiles for installed themes, one store
 * or event tile, and up to two promoted store themes. loadThemes runs a background task that reads
 * the toolbox theme list and publishes a first item list. Only when no theme has been set and the
 * network is connected does it fetch promoted themes, cached in preferences for a day, and publish
 * a second list. Each published list replaces mItems on the UI thread and recomputes the visible
 * count. Images and selection highlights are applied when holders attach, not when they bind. Taps
 * become action codes passed to the AddOnActionListener, if one is set.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.squareup.picasso.Picasso;
import com.quadeno.bitmaputils.ImageCache;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.EventToolbox;
import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeEventHelper;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeImageLoader;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarThemeAdapter extends RecyclerView.Adapter<ToolbarThemeAdapter.ThemeViewHolder> {
    /**
     * View types, also stored in ItemInfo.type so each position knows which list its index points
     * into.
     */
    private static final int TYPE_THEME = 0;
    private static final int TYPE_STORE = 1;
    private static final int TYPE_EVENT = 2;
    private static final int TYPE_PROMOTED_THEME = 3;

    public static final int MAX_COUNT = 16;
    /**
     * Preference keys for the raw promoted-theme JSON and the time in milliseconds when it was
     * fetched.
     */
    private static final String CACHED = "PREF_CACHED_PROMOTED_THEME";
    private static final String CACHED_LAST_TIME = "PREF_CACHED_PROMOTED_THEME_TIME";

    /**
     * Count reported by getItemCount once mItems exists; recomputed on every publish in
     * onProgressUpdate.
     */
    private int mMaxCount;

    private final Context mContext;
    private final Drawable mDefaultImg;
    private final ThemeImageLoader mImageLoader;
    private final SharedPreferences mPrefs;
    private ThemeEventHelper mEventHelper;

    private String mSelectedTheme;
    private String mSelectedThemePkg;
    private List<ThemeInfo> mThemes;
    /**
     * One entry per adapter position, pairing a view type with an index into mThemes or
     * mPromotedThemes; rebuilt on the background thread and swapped in on the UI thread.
     */
    private List<ItemInfo> mItems;
    private List<LabanThemeInfo> mPromotedThemes;

    /**
     * Holders currently on screen, kept by onViewAttachedToWindow and onViewDetachedFromWindow so
     * a tap can re-highlight visible theme tiles without a full rebind.
     */
    private final Set<ThemeViewHolder> mAttachedHolders = new HashSet<>();
    private final RecyclerView mRecyclerView;
    private AddOnActionListener mListener;
    /**
     * The running loadThemes task; it is set back to null when the task finishes, so release only
     * cancels a task that is still in flight.
     */
    private AsyncTask mTask;

    ToolbarThemeAdapter(Context context, RecyclerView recyclerView) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDefaultImg = context.getResources().getDrawable(R.drawable.keyboard_fake);
        mEventHelper = ThemeEventHelper.getInstance();

        mRecyclerView = recyclerView;

        // Maximum heap size in KB.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache, capped at 10 MB.
        final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
        cacheParams.memCacheSize = Math.min(10240, memClass / 8);
        mImageLoader = new ThemeImageLoader(context);
        mImageLoader.addImageCache(cacheParams);
        mImageLoader.setLoadingImage(R.drawable.keyboard_fake);
    }

    /**
     * cancel(true) also interrupts the worker thread, and a cancelled AsyncTask skips
     * onPostExecute, so no later result is delivered.
     */
    public void release() {
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
    }

    public void setListener(AddOnActionListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        // Reports zero until the first publish, so RecyclerView never calls getItemViewType or
        // onBindViewHolder while mItems is still null.
        return mItems == null ? 0 : mMaxCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Position must be below mItems.size(), since the type comes straight from the current
        // item list.
        return mItems.get(position).type;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type shares one layout. Type-specific tweaks are done here because RecyclerView
        // reuses a holder only for positions of the same view type.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_toolbar_theme, parent, false);
        ThemeViewHolder holder = new ThemeViewHolder(view);
        // The holder itself handles clicks on the preview frame and branches on its current view
        // type.
        holder.imgHolder.setOnClickListener(holder);
        if (viewType == TYPE_STORE) {
            holder.label.setText(R.string.toolbox_more_themes);
        }
        if (viewType == TYPE_PROMOTED_THEME) {
            view.findViewById(R.id.ivDownload).setVisibility(View.VISIBLE);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder themeHolder, int position) {
        // Cleared on every bind; onViewAttachedToWindow sets it again after requesting the image.
        themeHolder.requestedImage = false;
        themeHolder.pack.setVisibility(View.GONE);

        ItemInfo itemInfo = mItems.get(position);
        switch (itemInfo.type) {
            case TYPE_THEME:
                // For theme tiles the index points into mThemes. After the first publish, index 0
                // is the selected theme moved to the front.
                ThemeInfo theme = mThemes.get(itemInfo.index);
                themeHolder.imgHolder.setTag(theme);
                themeHolder.label.setText(theme.themeDescription);
                themeHolder.theme = theme;
                themeHolder.promotedTheme = null;
                themeHolder.pack.setVisibility(View.GONE);
                break;

            case TYPE_EVENT:
                // The event tile's label is the event message. Until the event has been clicked on
                // the theme list, it is prefixed with an inline badge icon.
                EventToolbox event = mEventHelper.getOngoingEvent();
                if (!event.isEventClickedOnThemeList(mContext)) {
                    // The ImageSpan covers characters 0 to 3, so "ICO" is drawn as the icon and
                    // the following space separates it from the message.
                    SpannableString ss = new SpannableString("ICO " + event.getMessage());
                    Drawable d = mContext.getResources().getDrawable(R.drawable.ic_new_theme_event_notif_inline);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                    ss.setSpan(span, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    themeHolder.label.setText(ss);
                } else {
                    themeHolder.label.setText(event.getMessage());
                }

                break;
            case TYPE_PROMOTED_THEME:
                LabanThemeInfo promoted = mPromotedThemes.get(itemInfo.index);
                themeHolder.imgHolder.setTag(promoted);
                themeHolder.label.setText(promoted.getName());
                themeHolder.promotedTheme = promoted;
                themeHolder.theme = null;
                break;
        }
    }

    void loadThemes() {
        // Progress values are whole item lists, so one task can publish twice: once for installed
        // themes and once after promoted themes arrive.
        mTask = new AsyncTask<Void, List<ItemInfo>, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mThemes = ThemeInfo.getThemeListForToolbox(mContext);
                // The first publish shows installed themes at once, before any network work.
                publishProgress(buildDisplayThemeSets(true));
                if (!SettingsValues.isThemeSet(mContext) && NetworkUtils.isNetworkConnected(mContext)) {
                    mPromotedThemes = loadPromotedTheme(mContext);
                    // The second pass does not reorder, because the selected theme is already at
                    // index 0.
                    publishProgress(buildDisplayThemeSets(false));
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(List<ItemInfo>... values) {
                mItems = values[0];
                // When 15 or more favourite themes exist, the count is fixed at 17 if the current
                // theme is not a favourite, and at 16 otherwise. Below that threshold it is the
                // item count capped at 16; for example 5 items show 5, and 30 items show 16.
                if (DBHelper.getInstance(mContext).getCountFavoriteThemes() >= MAX_COUNT - 1) {
                    final KeyboardTheme.ThemeId themeId = SettingsValues.getThemeId(mContext, mPrefs);
                    if (!DBHelper.getInstance(mContext).isExistsFavoriteTheme(themeId.packageName, themeId.themeName)) {
                        mMaxCount = MAX_COUNT + 1;
                    } else {
                        mMaxCount = MAX_COUNT;
                    }
                } else {
                    mMaxCount = Math.min(mItems.size(), MAX_COUNT);
                }
                // The whole list is rebound, since a second publish can insert promoted tiles near
                // the front and shift every later position.
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Void result) {
                mTask = null;
            }

            private List<ItemInfo> buildDisplayThemeSets(boolean reorder) {
                // Moves the selected theme to the front so item (TYPE_THEME, 0) always shows it;
                // the later loop starts at 1 to avoid listing it twice. Only the first pass
                // reorders, since mThemes is read on the UI thread once published.
                if (reorder) {
                    // The selected theme is also kept in fields that onViewAttachedToWindow and
                    // resetSelectedTheme use to decide which tile is highlighted.
                    KeyboardTheme.ThemeId selected = SettingsValues.getThemeId(mContext, mPrefs);
                    mSelectedTheme = selected.themeName;
                    mSelectedThemePkg = selected.packageName;
                    // findIndex falls back to 0 when nothing matches, so an unknown selection
                    // leaves the current first theme at the front.
                    final ThemeInfo selectedTheme = findAndRemove(mThemes, mSelectedTheme, mSelectedThemePkg);
                    mThemes.add(0, selectedTheme);
                }

                ArrayList<ItemInfo> items = new ArrayList<>();
                items.add(new ItemInfo(TYPE_THEME, 0));
                // The second slot is the event tile while an event is ongoing, otherwise the store
                // tile.
                items.add(new ItemInfo(mEventHelper.hasOngoingEvent() ? TYPE_EVENT : TYPE_STORE, 0));
                // insert PromotedTheme
                if (mPromotedThemes != null && !mPromotedThemes.isEmpty()) {
                    // Indices are drawn at random and redrawn until unused. The loop ends because
                    // promoteCount never exceeds the list size: with one promoted theme only index
                    // 0 is added, and with five, two distinct indices from 0 to 4 are added.
                    int promoteCount = Math.min(2, mPromotedThemes.size());
                    SparseBooleanArray added = new SparseBooleanArray();
                    Random random = new Random();
                    for (int i = 0; i < promoteCount; i++) {
                        int index;
                        do {
                            index = random.nextInt(mPromotedThemes.size());
                        } while (added.get(index));

                        added.put(index, true);
                        items.add(new ItemInfo(TYPE_PROMOTED_THEME, index));
                    }
                }
                // The loop starts at 1 because index 0 already sits in the first slot.
                for (int i = 1; i < mThemes.size(); i++) {
                    items.add(new ItemInfo(TYPE_THEME, i));
                }

                return items;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only attached holders are restyled here; tiles scrolled off screen pick up the new highlight
     * when they attach again.
     */
    private void resetSelectedTheme(String selectedTheme, String selectedThemePkg) {
        mSelectedTheme = selectedTheme;
        mSelectedThemePkg = selectedThemePkg;
        for (ThemeViewHolder holder : mAttachedHolders) {
            if (holder.getItemViewType() == TYPE_THEME) {
                setThemeSelected(holder, TextUtils.equals(mSelectedTheme, holder.theme.themeName)
                        && TextUtils.equals(mSelectedThemePkg, holder.theme.packageName));
            }
        }
    }

    private void setThemeSelected(ThemeViewHolder holder, boolean selected) {
        holder.imgHolder.setBackgroundResource(selected ?
                R.drawable.item_bg_theme_preview_selected :
                R.drawable.item_bg_theme_preview_unselected
        );
        if (selected) {
            SpannableString ss = new SpannableString("ICO " + holder.theme.themeDescription);
            Drawable d = mContext.getResources().getDrawable(R.drawable.ic_tick_selected_theme);
            // 14 dp is converted to pixels with the system display metrics; at density 2.0 this
            // gives a 28 px tick.
            int size = (int) (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 14, Resources.getSystem().getDisplayMetrics()));
            d.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(span, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.label.setText(ss);
        } else {
            holder.label.setText(holder.theme.themeDescription);
        }
    }

    /**
     * Each dispatchAction overload does nothing when no listener is set.
     */
    private void dispatchAction(int actionId) {
        if (mListener != null) {
            mListener.onCustomRequest(actionId);
        }
    }

    private void dispatchAction(int actionId, String param) {
        if (mListener != null) {
            mListener.onCustomRequest(actionId, param);
        }
    }

    private void dispatchAction(int actionId, Intent param) {
        if (mListener != null) {
            mListener.onCustomRequest(actionId, param);
        }
    }

    @Override
    public void onViewAttachedToWindow(ThemeViewHolder themeHolder) {
        mAttachedHolders.add(themeHolder);

        // The placeholder is shown first so a recycled holder does not keep showing its previous
        // preview while the new image loads.
        themeHolder.img.setImageDrawable(mDefaultImg);

        ViewGroup.LayoutParams lp = themeHolder.img.getLayoutParams();
        // The fraction resource is resolved against the RecyclerView height for both base and
        // parent base; for example, a ratio of 0.7 and a 200 px list give a 140 px preview.
        lp.height = (int) mContext.getResources().getFraction(R.fraction.toolbox_theme_preview_height_ratio,
                mRecyclerView.getHeight(), mRecyclerView.getHeight());

        if (themeHolder.getItemViewType() == TYPE_THEME) {
            setThemeSelected(themeHolder, TextUtils.equals(mSelectedTheme, themeHolder.theme.themeName)
                    && TextUtils.equals(mSelectedThemePkg, themeHolder.theme.packageName));
        } else {
            themeHolder.imgHolder.setBackgroundResource(R.drawable.item_bg_theme_preview_unselected);
        }

        switch (themeHolder.getItemViewType()) {
            case TYPE_THEME:
                // Custom themes with a stored snapshot load it from its URI directly; all other
                // themes go through the cached ThemeImageLoader.
                if (themeHolder.theme.isCustom() && !TextUtils.isEmpty(themeHolder.theme.snapshotName)) {
                    themeHolder.img.setImageURI(Uri.parse(themeHolder.theme.snapshotName));
                } else {
                    // Set the image to the holder
                    mImageLoader.loadImage(themeHolder.theme, themeHolder.img);
                }
                break;
            case TYPE_STORE:
                themeHolder.img.setImageResource(R.drawable.photo_playstore);
                break;
            case TYPE_EVENT:
                EventToolbox event = mEventHelper.getOngoingEvent();
                if (!TextUtils.isEmpty(event.getImageLink())) {
                    // The event's image link is passed through Servers.map before Picasso loads
                    // it, with the store picture shown until the download completes.
                    Picasso.with(mContext)
                            .load(Servers.map(event.getImageLink()))
                            .placeholder(R.drawable.photo_playstore)
                            .into(themeHolder.img);
                } else {
                    themeHolder.img.setImageResource(R.drawable.photo_playstore);
                }

                break;
            case TYPE_PROMOTED_THEME:
                // Only the first snapshot link is used; an empty link falls back to the store
                // picture.
                if (!TextUtils.isEmpty(themeHolder.promotedTheme.snapshotLinks[0])) {
                    Picasso.with(mContext)
                            .load(Servers.map(themeHolder.promotedTheme.snapshotLinks[0]))
                            .placeholder(R.drawable.keyboard_fake)
                            .into(themeHolder.img);
                } else {
                    themeHolder.img.setImageResource(R.drawable.photo_playstore);
                }

                break;
        }
        themeHolder.requestedImage = true;
    }

    @Override
    public void onViewDetachedFromWindow(ThemeViewHolder holder) {
        mAttachedHolders.remove(holder);
    }

    /**
     * The list must not be empty, because themes.get(idx) reads from it. The entry is removed so
     * the caller can reinsert it at the front.
     */
    private static ThemeInfo findAndRemove(List<ThemeInfo> themes, String themeName, String themePkg) {
        int idx = findIndex(themes, themeName, themePkg);
        if (idx == -1) {
            idx = 0; // Set it to the first theme if we can't find that theme
        }
        ThemeInfo found = themes.get(idx);
        themes.remove(idx);
        return found;
    }

    /**
     * Returns the first entry whose name and package both match, comparing with TextUtils.equals
     * so null values match each other, and 0 when none does.
     */
    private static int findIndex(List<ThemeInfo> themes, String themeName, String themePkg) {
        for (int i = 0; i < themes.size(); i++) {
            if (TextUtils.equals(themes.get(i).themeName, themeName)
                    && TextUtils.equals(themes.get(i).packageName, themePkg)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs on the background thread because it may call the store API. It returns an empty list
     * when nothing is cached or fetched, and null if the JSON cannot be parsed.
     */
    private static List<LabanThemeInfo> loadPromotedTheme(Context context) {
        List<LabanThemeInfo> list = null;
        try {
            String result = PrefUtils.getStringPreference(context, CACHED, null);
            long lastTime = PrefUtils.getLongPreference(context, CACHED_LAST_TIME, 0L);
            // The cache is refreshed when it is empty or older than a day; for example, data
            // fetched 25 hours ago triggers a new request.
            if (TextUtils.isEmpty(result) || System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) {
                HashMap<String, String> params = new HashMap<>();
                result = StoreApi.ThemeStore.getThemes(context, StoreApi.ThemeStore.GET_PROMOTE_THEME, params);
                // Whatever the request returned is cached together with the current time, so the
                // next refresh waits another day.
                PrefUtils.setStringPreference(context, CACHED, result);
                PrefUtils.setLongPreference(context, CACHED_LAST_TIME, System.currentTimeMillis());
            }
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                list = StoreApi.ThemeStore.parseThemes(json);
                if (list == null) {
                    list = new ArrayList<>();
                } else {
                    // The loop walks backwards so each removal shifts only entries that were
                    // already checked, filtering out themes that are already installed.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (list.get(i).getInstallStatus(context) == DownloadableTheme.InstallStatus.INSTALLED) {
                            list.remove(i);
                        }
                    }
                }
            } else {
                list = new ArrayList<>();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Inner class so click handling can use the adapter's context, preferences, listener and
     * selection state directly.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View imgHolder;
        ImageView img;
        ImageView pack;
        TextView label;
        /**
         * Set true once onViewAttachedToWindow has requested this holder's image, and cleared on
         * each rebind.
         */
        boolean requestedImage;
        ThemeInfo theme;
        LabanThemeInfo promotedTheme;

        ThemeViewHolder(View itemView) {
            super(itemView);
            imgHolder = itemView.findViewById(R.id.layout_preview_holder);
            img = (ImageView) itemView.findViewById(R.id.img_toolbar_theme_preview);
            pack = (ImageView) itemView.findViewById(R.id.ivPack);
            label = (TextView) itemView.findViewById(R.id.text_toolbar_theme_preview);
        }

        @Override
        public void onClick(View v) {
            switch (getItemViewType()) {
                case TYPE_THEME:
                    // A tap on the theme that is already active changes nothing and logs nothing.
                    KeyboardTheme.ThemeId oldTheme = SettingsValues.getThemeId(mContext, mPrefs);
                    if (TextUtils.equals(theme.themeName, oldTheme.themeName)
                            && TextUtils.equals(theme.packageName, oldTheme.packageName)) {
                        return;
                    }
                    // The new theme is saved before the highlight moves, so resetSelectedTheme and
                    // later attaches agree with the stored setting.
                    SettingsValues.setThemeInfo(mContext, theme);
                    CounterLogger.log(mContext, "thmchg");
                    CounterLogger.log(mContext, "tb_th_apply");
                    resetSelectedTheme(theme.themeName, theme.packageName);

                    // Posting queues the theme-change action on the RecyclerView's message queue,
                    // so it runs after this click handler and the re-highlight have finished.
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchAction(LatinIME.CODE_THEME_CHANGED);
                        }
                    });
                    break;
                case TYPE_STORE:
                    dispatchAction(LatinIME.CODE_OPEN_THEME_STORE);
                    break;
                case TYPE_EVENT:
                    EventToolbox event = mEventHelper.getOngoingEvent();
                    // With no ongoing event, the tile behaves like the store tile.
                    if (event == null) {
                        dispatchAction(LatinIME.CODE_OPEN_THEME_STORE);
                    } else {
                        ThemeEventHelper.viewedEventOnThemeList(mContext, event);
                        // Events of type 0 open their URL, or the store when the URL is empty. Any
                        // other type opens ThemeSettingsActivity with the event as an extra, and
                        // FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an
                        // Activity.
                        if (event.getType() == 0) {
                            if (!TextUtils.isEmpty(event.getUrl())) {
                                dispatchAction(LatinIME.CODE_OPEN_URL, event.getUrl());
                            } else {
                                dispatchAction(LatinIME.CODE_OPEN_THEME_STORE);
                            }
                        } else {
                            Intent intent = new Intent(mContext, ThemeSettingsActivity.class);
                            intent.putExtra("ThemeSlideActivity.EXTRA_EVENT", event);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            dispatchAction(LatinIME.CODE_OPEN_INTENT, intent);
                        }
                    }

                    CounterLogger.log(mContext, "opbn");
                    break;
                case TYPE_PROMOTED_THEME:
                    CounterLogger.log(mContext, "tb_th_random");
                    // Builds an event of type 2 carrying the promoted theme's id, so the promoted
                    // tile opens ThemeSettingsActivity through the same event extra as event
                    // tiles.
                    EventToolbox event1 = new EventToolbox();
                    event1.setType(2);
                    event1.setObjectId(promotedTheme.id);

                    Intent intent = new Intent(mContext, ThemeSettingsActivity.class);
                    intent.putExtra("ThemeSlideActivity.EXTRA_EVENT", event1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dispatchAction(LatinIME.CODE_OPEN_INTENT, intent);

                    break;
            }
        }
    }

    /**
     * Maps one adapter position to its view type and an index into the list for that type; the
     * index is unused for store and event tiles.
     */
    private static class ItemInfo {

        int type;
        int index;

        ItemInfo(int type, int index) {
            this.type = type;
            this.index = index;
        }
    }
}
