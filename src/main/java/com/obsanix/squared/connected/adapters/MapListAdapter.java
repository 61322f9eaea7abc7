package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list over the caller's own list of maps, one row layout per item. The caller changes the list
 * in place and then notifies the adapter.
 */
abstract class MapListAdapter extends BaseAdapter {

    protected final Activity activity;
    private final ArrayList<HashMap<String, String>> data;
    private final int rowLayout;

    MapListAdapter(Activity activity, ArrayList<HashMap<String, String>> data, int rowLayout) {
        this.activity = activity;
        this.data = data;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(rowLayout, parent, false);
        bind(row, data.get(position));
        return row;
    }

    abstract void bind(View row, HashMap<String, String> item);

    /** The drawable named by a row's icon ("name" or "name.png"), or 0 when the app has none. */
    int drawableId(String icon) {
        if (icon == null || icon.isEmpty()) return 0;
        return activity.getResources().getIdentifier(icon.replace(".png", ""), "drawable", activity.getPackageName());
    }
}
