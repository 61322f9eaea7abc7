/*
 * Keeps its own list of DataObject rows, filled by addItem and addSectionHeaderItem in display
 * order and emptied by clear. getItemViewType checks a position against the header set, and
 * getView inflates the header or the row layout for that type and stores a ViewHolder in the
 * view's tag for reuse. Each change notifies the list at once.
 */
package com.obsanix.squared.connected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DataObject;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Useful sites under their category headers, in one list. sectionHeader holds the positions of the
 * header rows, which are only ever appended until clear() empties both.
 */
public class ResourcesAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final ArrayList<DataObject> mData = new ArrayList<>();
    private final TreeSet<Integer> sectionHeader = new TreeSet<>();
    private final LayoutInflater mInflater;

    public ResourcesAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addItem(DataObject item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(DataObject item) {
        mData.add(item);
        // The header's position is the index it gets when added; after two items and then a
        // header, position 2 is a header row.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        sectionHeader.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A position counts as a header only if it is in the set; every other position uses the
        // item layout.
        return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, so the list hands back only a recycled view of the same type, and the
        // holder's fields match that layout.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DataObject getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == TYPE_HEADER) {
                convertView = mInflater.inflate(R.layout.resources_header_item, parent, false);
                holder.textHeader = convertView.findViewById(R.id.textView_header);
            } else {
                convertView = mInflater.inflate(R.layout.resources_row_item, parent, false);
                holder.txtTitle = convertView.findViewById(R.id.resource_title);
                holder.txtDesc = convertView.findViewById(R.id.resource_description);
            }
            convertView.setTag(holder);
        } else {
            // A reused view already carries a holder of the right type, because views are recycled
            // per view type.
            holder = (ViewHolder) convertView.getTag();
        }
        DataObject row = mData.get(position);
        if (type == TYPE_HEADER) {
            holder.textHeader.setText(row.getTitle());
        } else {
            holder.txtTitle.setText(row.getTitle());
            holder.txtDesc.setText(row.getDescription());
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView txtTitle;
        public TextView txtDesc;
        public TextView textHeader;
    }
}
