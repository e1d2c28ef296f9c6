package com.quadeno.customviews.sectionedrecyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A list made of sections, each a header row followed by its items. Subclasses give the sections'
 * sizes and bind headers and items; adapter positions are mapped to (section, position in
 * section) here. Header rows have view type VIEW_TYPE_HEADER (-2), items VIEW_TYPE_ITEM (-1).
 * The header of an empty section is left out unless shouldShowHeadersForEmptySections(true).
 */
public abstract class SectionedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    public static final int VIEW_TYPE_HEADER = -2;
    public static final int VIEW_TYPE_ITEM = -1;

    private boolean mShowHeadersForEmptySections;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section);

    /**
     * @param relativePosition the item's position in its section
     * @param absolutePosition the item's adapter position
     */
    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    public void shouldShowHeadersForEmptySections(boolean show) {
        mShowHeadersForEmptySections = show;
    }

    private boolean hasHeader(int section) {
        return mShowHeadersForEmptySections || getItemCount(section) > 0;
    }

    /**
     * Headers take the whole width of the grid, items one column each.
     */
    public void setLayoutManager(final GridLayoutManager layoutManager) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    /**
     * The section of an adapter position and the position in it, -1 for the section's header.
     */
    int[] getSectionAndRelativePosition(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            if (hasHeader(section)) {
                if (position == start) {
                    return new int[]{section, -1};
                }
                start++;
            }
            final int count = getItemCount(section);
            if (position < start + count) {
                return new int[]{section, position - start};
            }
            start += count;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }

    public boolean isHeader(int position) {
        return getSectionAndRelativePosition(position)[1] == -1;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            if (hasHeader(section)) {
                count++;
            }
            count += getItemCount(section);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final int[] place = getSectionAndRelativePosition(position);
        if (place[1] == -1) {
            onBindHeaderViewHolder(holder, place[0]);
        } else {
            onBindViewHolder(holder, place[0], place[1], position);
        }
    }
}
