/*
 * Drives the theme settings screen against a local store server: the store tab's groups and the
 * community tab, the banner's size and touch handling, and one category's paged and re-sorted
 * list. Tests find fragments by class, wait for text or counts that arrive over the network, and
 * build any started activity from its recorded intent.
 */
package com.quadeno.inputmethod.labankey.themestore.activity;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.click;
import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.findText;
import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.adapter.ThemeAdapter;
import com.quadeno.inputmethod.labankey.themestore.adapter.ThemeStoreAdapter;
import com.quadeno.inputmethod.labankey.themestore.fragment.SocialThemeFragment;
import com.quadeno.inputmethod.labankey.themestore.fragment.ThemeMainFragment;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest {
    private LocalServer mServer;
    private ThemeStoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mServer = StoreTestSupport.startStore();
        mHost = mServer.host("api.themestore.example");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The flag chooses whether the activity opens on the store tab.
     */
    private static ThemeSettingsActivity open(boolean store) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeSettingsActivity.class)
                .putExtra(ThemeSettingsActivity.EXTRA_OPEN_STORE, store);
        return Robolectric.buildActivity(ThemeSettingsActivity.class, intent).setup().get();
    }

    /**
     * Returns the first attached fragment of the given class, or null if there is none.
     */
    private static Fragment fragment(ThemeSettingsActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /** The keyboard's "theme store" opens the store tab: banners, the store's groups and the community's. */
    @Test
    public void theStoreTabShowsTheHomeGroups() throws Exception {
        final ThemeSettingsActivity activity = open(true);
        final View root = activity.getWindow().getDecorView();
        // "Mới nhất" is a group header and "Gold" a theme in a group, so both the home layout and
        // its data have arrived.
        waitFor(() -> findText(root, "Mới nhất") != null);
        waitFor(() -> findText(root, "Gold") != null);
        final RecyclerView groups = (RecyclerView) fragment(activity, ThemeMainFragment.class)
                .getView().findViewById(R.id.recycleView);
        // Banners, the newest themes, the free ones and the community's.
        assertEquals(4, groups.getAdapter().getItemCount());

        // The community tab lists the shared themes, newest first.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The community tab is page 2 of the pager, set just above; its list is filled only after
        // the fetch returns.
        final RecyclerView community = (RecyclerView) fragment(activity, SocialThemeFragment.class)
                .getView().findViewById(R.id.recycleView);
        waitFor(() -> community.getAdapter() != null);
        // Newest and most liked, with the row for making a theme after the first.
        assertEquals(3, community.getAdapter().getItemCount());
        // Groups are keyed by their header text; the "Mới nhất" group's first theme is the newest
        // shared one.
        assertEquals("Night", ((ThemeStoreAdapter) community.getAdapter()).getHashGroups().get("Mới nhất")
                .get(0).getName());
    }

    /** The store tab's banner shows the store's image, as tall as the image, and a touch on it opens its theme. */
    @Test
    public void theStoreBannerShowsItsImageAndOpensItsThemeWhenTouched() throws Exception {
        final ThemeSettingsActivity activity = open(true);
        final View main = fragment(activity, ThemeMainFragment.class).getView();
        // Waits until the banner image has been downloaded and decoded, not just until its view
        // exists.
        waitFor(() -> main.findViewById(R.id.ivCover) != null
                && ((ImageView) main.findViewById(R.id.ivCover)).getDrawable() instanceof BitmapDrawable);
        final View pager = main.findViewById(R.id.pager);
        final int imageHeight = ((ImageView) main.findViewById(R.id.ivCover)).getDrawable().getIntrinsicHeight();
        // The pager takes on the image's own height, so the test waits until that height has been
        // applied.
        waitFor(() -> pager.getHeight() == imageHeight);

        final int[] at = new int[2];
        pager.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A tap 10 pixels in from the pager's left edge and 10 pixels up from its bottom, sent
            // as a separate down and up.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + imageHeight - 10, 0));
        }
        // The click is handled on the main looper, so it is drained before reading the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemePreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra(ThemePreviewActivity.EXTRA_THEME_ID));
    }

    /** Categories → one category's themes, a page at a time, re-sorted by the spinner. */
    @Test
    public void aCategoryListsItsThemesPageByPageInTheChosenOrder() throws Exception {
        // Six extra themes 300 to 305, "Colour 0" to "Colour 5", all added after the host's own
        // themes.
        for (int i = 0; i < 6; i++) {
            mHost.addStoreTheme("30" + i, "com.themestore.example.c" + i, "Colour " + i, "1",
                    0xFF000000 + i, 0xFFFFFFFF, "", 0);
        }
        // Theme 101 gets nine likes, so ordering by likes differs from ordering by newest.
        mHost.storeTheme("101").likes = 9;
        final ThemeSettingsActivity activity = open(false);
        final View root = activity.getWindow().getDecorView();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // Page 3 holds the categories; "Màu sắc" is the category opened here.
        waitFor(() -> findText(root, "Màu sắc") != null);
        click(findText(root, "Màu sắc"));

        final Intent started = shadowOf(activity).getNextStartedActivity();
        final ThemeFullActivity full = Robolectric.buildActivity(ThemeFullActivity.class, started).setup().get();
        final RecyclerView list = (RecyclerView) full.findViewById(R.id.recycleView);
        final List<DownloadableTheme> themes = ((ThemeAdapter) list.getAdapter()).getThemeInfos();
        // The first page holds six themes, and the newest added, "Colour 5", comes first.
        waitFor(() -> themes.size() == 6);
        assertEquals("Colour 5", themes.get(0).getName());

        list.scrollBy(0, 10000);
        // Scrolling to the end loads the next page, which adds two more themes to the same list.
        waitFor(() -> themes.size() == 8);

        ((AppCompatSpinner) full.findViewById(R.id.spinner)).setSelection(2);
        // A new order reloads from the first page, so the count drops back to six with "Red"
        // first.
        waitFor(() -> themes.size() == 6 && "Red".equals(themes.get(0).getName()));
    }
}
