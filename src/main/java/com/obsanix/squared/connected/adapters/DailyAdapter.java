/*
 * Fills each day entry map into a daily_row view through MapListAdapter, which supplies the row
 * and calls bind, and looks up the icon name with drawableId.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsanix.squared.connected.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The day view's entries: time and description, and the entry's icon where the app has that
 * drawable.
 */
public class DailyAdapter extends MapListAdapter {

    public DailyAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.daily_row);
    }

    @Override
    void bind(View row, HashMap<String, String> item) {
        ((TextView) row.findViewById(R.id.daily_time)).setText(item.get("time"));
        ((TextView) row.findViewById(R.id.daily_description)).setText(item.get("description"));
        ImageView icon = row.findViewById(R.id.daily_icon);
        int id = drawableId(item.get("icon"));
        // INVISIBLE rather than GONE keeps the text in place when a row has no icon; a recycled
        // row has its visibility set again on each bind.
        icon.setVisibility(id > 0 ? View.VISIBLE : View.INVISIBLE);
        if (id > 0) icon.setImageResource(id);
    }
}
