/*
 * Shows a sectioned list of DatesObject rows in which headers and entries share one list. Items
 * are appended in display order, and addSectionHeaderItem also records the new row's index in
 * sectionHeader. getItemViewType reads that set, so getView inflates and binds the matching layout
 * through a ViewHolder kept in the view's tag.
 */
package com.obsanix.squared.connected.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DatesObject;

import java.util.ArrayList;
import java.util.TreeSet;

public class DatesAdapter extends BaseAdapter
{

    private final ArrayList<DatesObject> mData = new ArrayList<>();
    /**
     * Holds positions, not objects: after addSectionHeaderItem(h1), addItem(e1), addItem(e2) and
     * addSectionHeaderItem(h2), it holds {0, 3}.
     */
    private final TreeSet<Integer> sectionHeader = new TreeSet<>();
    private final LayoutInflater mInflater;

    public static class ViewHolder {
        public TextView textHeader;
        public TextView txtDesc;
    }

    public DatesAdapter(Context context)
    {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final DatesObject item)
    {
        mData.add(item);
        // Each add notifies the list at once, so adding many rows triggers one refresh per row.
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final DatesObject item)
    {
        mData.add(item);
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Type values must lie between 0 and getViewTypeCount() - 1, which is why they are 0 and 1
     * with a count of 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    @Override
    public int getItemViewType(int position)
    {
        return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public DatesObject getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two types let the ListView keep separate recycle pools, so a convertView handed in
        // always comes from a row of the same type, and its tag holds the matching ViewHolder.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        int type = getItemViewType(position);

        if (convertView == null)
        {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.dates_row_item, null);
                    holder.textHeader =  convertView.findViewById(R.id.textView_date);
                    holder.txtDesc =  convertView.findViewById(R.id.textView_diary_data);
                    break;
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.dates_header_item, null);
                    holder.textHeader =  convertView.findViewById(R.id.textView_header);
                    break;
            }
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        switch (type) {
            case TYPE_ITEM:
                holder.textHeader.setText(mData.get(position).getHeader());
                // Entry rows show the time in blue and the description in grey on one line, both
                // inserted into HTML.
                holder.txtDesc.setText(Html.fromHtml("<font color='#0b61bd'>"+mData.get(position).getTime() + "</font>  <font color='#6a6b6c'>" +mData.get(position).getDesc() + "</font>")) ;
                break;
            case TYPE_HEADER:
                holder.textHeader.setText(mData.get(position).getHeader());
                break;
        }

        return convertView;
    }
}
