/*
 * Merges several adapters into one list, with a header row before each. Positions are resolved by
 * walking the sections in order, each taking its row count plus one. View types are 0 for headers,
 * then each section's types shifted past those of earlier sections. addSection registers an
 * observer, so a change in any child adapter notifies this adapter. Subclasses draw the headers.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections one after another, each a caption header (drawn by getSectionView) followed by the rows
 * of its own adapter. Headers have view type 0 and cannot be selected.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    /**
     * captions and adapters are parallel: index i is section i.
     */
    private final List<String> captions = new ArrayList<String>();
    private final List<Adapter> adapters = new ArrayList<Adapter>();

    /** Draws the header of a section. */
    protected abstract View getSectionView(String caption, int section, View convertView,
            ViewGroup parent);

    public void addSection(String caption, Adapter adapter) {
        captions.add(caption);
        adapters.add(adapter);
        // A change in a section is a change in the whole list.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        notifyDataSetChanged();
    }

    /** The section holding position. */
    private int sectionAt(int position) {
        int section = 0;
        // The position must be below getCount(). For example, with sections of 3 and 2 rows,
        // positions 0 to 3 are section 0 and positions 4 to 6 are section 1. Position 5 passes 4,
        // giving section 1.
        while (position >= adapters.get(section).getCount() + 1) {
            position -= adapters.get(section).getCount() + 1;
            section++;
        }
        return section;
    }

    /** The row inside its section at position; -1 for the section's header. */
    private int rowAt(int position, int section) {
        for (int i = 0; i < section; i++) {
            position -= adapters.get(i).getCount() + 1;
        }
        // The header takes the first place, so it gets row -1. For example, position 5 in the case
        // above gives row 0.
        return position - 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : adapters) {
            // Each section adds its header, so an empty section still shows one.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int section = sectionAt(position);
        int row = rowAt(position, section);
        // A header's item is its caption string.
        return row < 0 ? captions.get(section) : adapters.get(section).getItem(row);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when sections change.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The 1 is the header type.
        int count = 1;
        for (Adapter adapter : adapters) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    /** 0 for headers; each section's row types follow those of the sections before it. */
    @Override
    public int getItemViewType(int position) {
        int section = sectionAt(position);
        int row = rowAt(position, section);
        if (row < 0) {
            return TYPE_SECTION_HEADER;
        }
        int type = adapters.get(section).getItemViewType(row);
        // Negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE, pass through unshifted so the
        // list still treats them as ignored.
        if (type < 0) {
            return type;
        }
        // For example, if section 0 has 2 types, type 0 in section 1 gives 1 + 2 + 0 = 3.
        int offset = 1;
        for (int i = 0; i < section; i++) {
            offset += adapters.get(i).getViewTypeCount();
        }
        return offset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because headers are never enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int section = sectionAt(position);
        int row = rowAt(position, section);
        if (row < 0) {
            return false;
        }
        Adapter adapter = adapters.get(section);
        // Rows of an adapter that is not a ListAdapter are always enabled.
        return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = sectionAt(position);
        int row = rowAt(position, section);
        if (row < 0) {
            // ListView recycles by view type, so convertView here is only ever a previous header.
            return getSectionView(captions.get(section), section, convertView, parent);
        }
        return adapters.get(section).getView(row, convertView, parent);
    }
}
