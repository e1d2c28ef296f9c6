/*
 * Checks two things about WrapContentHeightViewPager. It must measure to the tallest of its loaded
 * pages rather than taking the offered height. Stepping with scrollOnce must wrap from the last
 * page back to the first. The pages are plain views given fixed minimum heights.
 */
package com.quadeno.inputmethod.labankey.themestore.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapContentHeightViewPagerTest {
    /** Three pages, the second the tallest. */
    private static PagerAdapter pages(final Activity activity) {
        // Heights 50, 80 and 30 put the tallest page second. A correct result of 80 then differs
        // from the first page alone and from any sum of pages.
        final int[] heights = {50, 80, 30};
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return heights.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own key, since instantiateItem returns the view it added.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                page.setMinimumHeight(heights[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
    }

    @Test
    public void measuresToTheTallestLoadedPageAndAutoScrollWrapsAround() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WrapContentHeightViewPager pager = new WrapContentHeightViewPager(activity);
        // Pages are only made once the pager is in a window.
        activity.setContentView(pager);
        pager.setAdapter(pages(activity));
        // Width is fixed at 300 and height may go up to 500, so the pager is free to pick 80, the
        // larger of 50 and 80.
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // Pages 0 and 1 are loaded around the current page.
        assertEquals(80, pager.getMeasuredHeight());

        pager.setBorderAnimation(false);
        // From page 0, two steps reach page 2, the last of three. One more step goes back to 0
        // rather than staying on 2.
        pager.scrollOnce();
        pager.scrollOnce();
        assertEquals(2, pager.getCurrentItem());
        pager.scrollOnce();
        assertEquals(0, pager.getCurrentItem());
    }
}
