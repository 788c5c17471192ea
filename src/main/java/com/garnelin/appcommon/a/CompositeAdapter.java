/*
 * Flattens a list of Section adapters into one list. Each section with items contributes an
 * optional header row followed by its own rows, and a section with no items contributes nothing,
 * not even a header. getItem, getItemId, getView, isEnabled and getItemViewType each map a flat
 * position to a section by walking the sections in order and subtracting each non-empty section's
 * span. Headers use view type 0, and each section's own types are shifted into a separate band
 * after it.
 */
package com.garnelin.appcommon.a;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Meta adapter that composes other adapters in a sequential way.
 * Each non-empty section is optionally preceded by its header view.
 */
public class CompositeAdapter extends BaseAdapter {

    /**
     * Extension interface of the ListAdapter that provides additional methods used by CompositeAdapter.
     */
    public interface Section extends ListAdapter {
        /**
         * Recycle the adapter, and free associated data.
         */
        void recycle();

        /**
         * Return the header view for this section
         */
        public View getHeaderView(View convertView, ViewGroup parent);
    }

    /**
     * Sections in display order; the order here is the order of their rows.
     */
    private ArrayList<Section> adapters = new ArrayList<>();
    /**
     * When true, each non-empty section takes one extra leading row for its header, which shifts
     * every position mapping.
     */
    private boolean showHeader = true;

    /**
     * Returns the live list rather than a copy, and changes made through it do not call
     * notifyDataSetChanged.
     */
    public ArrayList<Section> getAdapters() {
        return adapters;
    }

    public void addAdapter(Section adapter) {
        adapters.add(adapter);
        // Positions and counts are recomputed from the sections on each call, so notifying is all
        // the list needs to pick up the new rows.
        notifyDataSetChanged();
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    @Override
    public int getCount() {
        int total = 0;
        int groups = adapters.size();
        int offset = showHeader ? 1 : 0;
        for (int group = 0; group < groups; group++) {
            // A section with zero items adds nothing, header included. With headers on, sections
            // of 3, 0 and 2 items give 4 + 0 + 3 = 7 rows.
            total = adapters.get(group).getCount() == 0 ? total : total + offset + adapters.get(group).getCount();
        }
        return total;
    }

    /**
     * Counts enabled rows across all sections using each section's own isEnabled; header rows are
     * never counted.
     */
    public int getEnabledCount() {
        int groups = adapters.size();
        int total = 0;
        for( int group =0; group<groups; group++) {
            Section section = adapters.get(group);
            for( int pos=0; pos<section.getCount(); pos++ ) {
                if( section.isEnabled(pos) )
                    total++;
            }
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        int groups = adapters.size();
        int offset = showHeader ? 1 : 0;
        for (int group = 0; group < groups; group++) {
            Section adapter = adapters.get(group);
            int count = adapter.getCount() + offset;
            if (adapters.get(group).getCount() == 0) {
                continue;
            } else if( showHeader && position == 0 ) {
                return adapter;
            } else if (position < count) {
                return adapter.getItem(position - offset);
            } else {
                // Skips this section's span. With headers on and sections of 3, 0 and 2 items,
                // position 5 becomes 1 after the first section, the empty one is skipped, and the
                // third section returns its item 0.
                position -= count;
            }
        }
        throw new IllegalStateException("Unknown position " + position);
    }

    @Override
    public long getItemId(int position) {
        int groups = adapters.size();
        int offset = showHeader ? 1 : 0;
        for (int group = 0; group < groups; group++) {
            Section adapter = adapters.get(group);
            int count = adapter.getCount() + offset;
            if (adapters.get(group).getCount() == 0) {
                continue;
            } else if( showHeader && position == 0 ) {
                // A header's id is its rebased position, which is always 0 here.
                return position;
            } else if (position < count) {
                return adapter.getItemId(position - offset);
            } else {
                position -= count;
            }
        }
        throw new IllegalStateException("Unknown position " + position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int groups = adapters.size();
        int offset = showHeader ? 1 : 0;
        for (int group = 0; group < groups; group++) {
            Section adapter = adapters.get(group);
            int count = adapter.getCount() + offset;
            if (adapters.get(group).getCount() == 0) {
                continue;
            } else if( showHeader && position == 0 ) {
                return adapter.getHeaderView(convertView, parent);
            }else if (position < count) {
                return adapter.getView(position - offset, convertView, parent);
            } else {
                position -= count;
            }
        }
        throw new IllegalStateException("Unknown position " + position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are disabled, so the list cannot assume every row is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int groups = adapters.size();
        int offset = showHeader ? 1 : 0;
        for (int group = 0; group < groups; group++) {
            Section adapter = adapters.get(group);
            int count = adapter.getCount() + offset;
            if (adapters.get(group).getCount() == 0) {
                continue;
            } else if( showHeader && position == 0 ) {
                return false;
            }else if (position < count) {
                return adapter.isEnabled(position - offset);
            } else {
                position -= count;
            }
        }
        throw new IllegalStateException("Unknown position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        int groups = adapters.size();
        // view type 0 is reserved for section headers
        int base = 1;
        int offset = showHeader ? 1 : 0;
        for (int group = 0; group < groups; group++) {
            Section adapter = adapters.get(group);
            int count = adapter.getCount() + offset;
            if (adapters.get(group).getCount() == 0) {
                // Empty sections still advance base, so each section's band stays the same whether
                // or not it currently has rows, in step with getViewTypeCount.
                base += adapter.getViewTypeCount();
                continue;
            } else if( showHeader && position == 0 ) {
                return 0;
            }else if (position < count) {
                // Each section, empty or not, gets its own band of types after the header type. Suppose
                // the first section has 2 types and the second has 3. The first maps to 1..2 and
                // the second to 3..5.
                return base + adapter.getItemViewType(position - offset);
            } else {
                position -= count;
                base += adapter.getViewTypeCount();
            }
        }
        throw new IllegalStateException("Unknown position " + position);
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers plus every section's types, empty sections included, matching the
        // bands used by getItemViewType.
        int total = 1;
        int groups = adapters.size();
        for (int group = 0; group < groups; group++) {
            total += adapters.get(group).getViewTypeCount();
        }
        return total;
    }

	
	/*
	 * Frees all objects that we're retaining.
	 */
    public void recycleAll() {
        // Only recycles the sections; they stay in the list.
        for (Section s : getAdapters()) {
            s.recycle();
        }
    }

}
