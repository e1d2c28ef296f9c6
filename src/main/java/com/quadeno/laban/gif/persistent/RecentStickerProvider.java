/*
 * Keeps up to twenty recently used stickers as an in-memory Pack and saves them as a
 * space-separated list of template ids in a preference. On first access, the singleton loads that
 * list and looks the stickers up through Stickers. add moves a sticker to the front, and
 * flushStickers writes the list back only after a change. Listeners hear of each load or add.
 * While pendingUpdate holds notifications, doPendingUpdate later sends one catch-up notification.
 */
package com.quadeno.laban.gif.persistent;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentStickerProvider 
{
	private static final int RECENT_MAX_SIZE = 20;
	
	private static final String sRecentPrefKey = "PREF_RECENT_STICKERS";
	
	public static final String PACK_NAME_RECENT = "recent";
	
	public interface OnRecentChangedListener
	{
		 public void onRecentChanged(RecentStickerProvider contentProvider);
	}
	
	/** The instance of this manager. */
	private static RecentStickerProvider sInstance;
	
	public static RecentStickerProvider getInstance(final Context c) {
		
        synchronized (RecentStickerProvider.class) {
            if (sInstance == null) {
                synchronized (RecentStickerProvider.class) {
                    sInstance = new RecentStickerProvider(c);
                    sInstance.loadStickers(c);
                }
            }
        }
        return sInstance;
    }
	
	/**
	 * Guarded by its own lock. notifyChanged calls the listeners while holding that lock.
	 */
	private final Set<OnRecentChangedListener> mListeners = new HashSet<OnRecentChangedListener>();

    /**
     * Set by add and cleared by flushStickers, so a flush with no add since the last one skips the
     * preference write.
     */
    private boolean changed = false;

    private boolean pendingUpdate = false;

    /**
     * Records that at least one notification was dropped while updates were held.
     */
    private boolean missedUpdate = false;
	
	private final Pack mStickers ;
	
	private RecentStickerProvider(Context c)  {
		mStickers = new Pack();
		mStickers.id = PACK_NAME_RECENT;
		mStickers.name = "Recents";
		mStickers.image = new Image.ResourceImage(R.drawable.ic_recent_menu);
	}
	
    public void addOnChangedListener(final RecentStickerProvider.OnRecentChangedListener listener) {

        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeOnChangedListener(
            final RecentStickerProvider.OnRecentChangedListener listener) {

        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * While pendingUpdate is set, nothing is sent. The call only marks missedUpdate, so
     * doPendingUpdate sends a single notification however many were dropped.
     */
    public void notifyChanged() {
        if (!pendingUpdate) {
            synchronized (mListeners) {
                for (final RecentStickerProvider.OnRecentChangedListener listener : mListeners) {
                    listener.onRecentChanged(this);
                }
            }
        } else {
            missedUpdate = true;
        }
    }
    
    public void resetTitle(String language)
    {
    	if(language.equals("vi"))
    		mStickers.name = "Gần đây";
    	else
    		mStickers.name = "Recents";
    	
    }

	/**
	 * Entries are unique by template id: a matching entry is removed before the new sticker goes
	 * to index 0, so re-adding a sticker keeps the size the same. With 20 entries and a new
	 * template id, the insert makes 21 entries and the last, oldest one is dropped.
	 */
	public void add(Sticker sticker)
	{
		synchronized (mStickers) {
			for (int i = 0; i < mStickers.size(); i++) {
	            if (TextUtils.equals(mStickers.get(i).templateId, sticker.templateId)) {
	            	mStickers.remove(i);
	                break;
	            }
	        }
			mStickers.add(0, sticker);
			
			if(mStickers.size() > RECENT_MAX_SIZE)
			{
				mStickers.remove(mStickers.size()-1);
			}
			changed = true;
		}
		
		notifyChanged();
	}
	
	public Pack getStickers()
	{
		return mStickers;
	}
	
	/**
	 * Flushing first writes any unsaved adds to the preference, so the reload reads them instead
	 * of losing them.
	 */
	public void reloadStickers(Context context)
	{
		flushStickers(context);
		loadStickers(context);
	}
	
	public void loadStickers(Context context)
	{
		synchronized (mStickers) {
			mStickers.clear();
			
			String recentStickers = PrefUtils.getStringPreference(context,
	                RecentStickerProvider.sRecentPrefKey, "");
			
			// An empty or absent preference leaves the pack empty after the clear.
			if (!TextUtils.isEmpty(recentStickers)) {

				final String[] templateIds = recentStickers.split(" ");
				List<Sticker> loadedStickers = Stickers.getInstance(context).getByTemplateId(templateIds);
				mStickers.addAll(loadedStickers);
				
				// Keep the order in which the template ids were stored
				Collections.sort(mStickers, new Comparator<Sticker>() {

					public int indexOf(final String templateId) {
                    for (int i = 0; i < templateIds.length; i++) {
                        if (TextUtils.equals(templateIds[i], templateId)) {
                            return i;
                        }
                    }
                    	return -1;
                	}

		                @Override
		                public int compare(final Sticker lhs, final Sticker rhs) {
		                    // The rows of the IN query come back in database order, so they are
		                    // sorted by index. For a stored "c a b", c (index 0) sorts before a
		                    // (index 1), which sorts before b (index 2).
		                    return indexOf(lhs.templateId) - indexOf(rhs.templateId);
		                }
				});
			}
		}
		notifyChanged();
	}
	
	public void flushStickers(Context context)
	{
		if(changed)
		{
			synchronized (mStickers) {
				changed = false;
				// Joins the template ids with single spaces and no trailing separator, the format
				// that loadStickers splits on.
				final StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (final Sticker sticker : mStickers) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(' ');
                    }
                    sb.append(sticker.templateId);
                }
                PrefUtils.setStringPreference(context, sRecentPrefKey, sb.toString());
			}
		}
	}
	
    public void pendingUpdate() {
        pendingUpdate = true;
    }

    /**
     * Clears the hold and sends one notification now, but only if a notification was dropped
     * during the hold.
     */
    public void doPendingUpdate() {
        if (pendingUpdate) {
            pendingUpdate = false;
            if (missedUpdate) {
                missedUpdate = false;
                notifyChanged();
            }
        }
    }
	
	

}
