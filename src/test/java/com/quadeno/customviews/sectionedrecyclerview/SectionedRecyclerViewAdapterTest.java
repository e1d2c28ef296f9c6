/*
 * Checks how SectionedRecyclerViewAdapter flattens sections into flat adapter positions. It covers
 * headers, items, headers for empty sections, view types and grid span sizes. The inner Adapter
 * has fixed section sizes and logs every bind it receives. The tests bind each flat position in
 * turn and compare the log and the view types.
 */
package com.quadeno.customviews.sectionedrecyclerview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SectionedRecyclerViewAdapterTest {
    /** Sections of 2, 0 and 1 items; records each bind as "H section" or "section,relative,absolute". */
    private static class Adapter extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder> {
        final int[] mSizes = {2, 0, 1};
        final List<String> mBinds = new ArrayList<>();

        @Override
        public int getSectionCount() {
            return mSizes.length;
        }

        @Override
        public int getItemCount(int section) {
            return mSizes[section];
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
            mBinds.add("H" + section);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int relative, int absolute) {
            mBinds.add(section + "," + relative + "," + absolute);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Never called, because the tests bind directly with a hand-made holder.
            return null;
        }
    }

    private static RecyclerView.ViewHolder holder() {
        // The activity is built but not set up, since it only serves as a context for the View.
        return new RecyclerView.ViewHolder(new View(Robolectric.buildActivity(Activity.class).get())) { };
    }

    @Test
    public void positionsMapToSectionsSkippingHeadersOfEmptySections() {
        Adapter adapter = new Adapter();
        // Three items plus the headers of sections 0 and 2 make 5. Empty section 1 gets no header
        // by default.
        assertEquals(5, adapter.getItemCount());
        RecyclerView.ViewHolder holder = holder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.onBindViewHolder(holder, i);
        }
        // Absolute positions count headers: section 0 has its header at 0 and items at 1 and 2,
        // and section 2 has its header at 3 and its item at 4.
        assertEquals(Arrays.asList("H0", "0,0,1", "0,1,2", "H2", "2,0,4"), adapter.mBinds);
        // -2 marks a header and -1 an item.
        assertEquals(-2, adapter.getItemViewType(3));
        assertEquals(-1, adapter.getItemViewType(4));

        adapter.shouldShowHeadersForEmptySections(true);
        // Showing empty headers adds section 1's header at position 3. Section 2's header moves to
        // 4, so the count becomes 6.
        assertEquals(6, adapter.getItemCount());
        assertEquals(-2, adapter.getItemViewType(3));
        assertEquals(-2, adapter.getItemViewType(4));
    }

    @Test
    public void headersSpanTheWholeGridRow() {
        Adapter adapter = new Adapter();
        GridLayoutManager layoutManager = new GridLayoutManager(Robolectric.buildActivity(Activity.class).get(), 3);
        adapter.setLayoutManager(layoutManager);
        // Headers span all 3 grid columns and items take 1. Position 3 is section 2's header.
        assertEquals(3, layoutManager.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layoutManager.getSpanSizeLookup().getSpanSize(1));
        assertEquals(3, layoutManager.getSpanSizeLookup().getSpanSize(3));
    }
}
