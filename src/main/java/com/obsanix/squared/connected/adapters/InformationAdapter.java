/*
 * Fills news maps into information_row views through MapListAdapter: the title, the date formatted
 * from seconds, and the icon looked up with drawableId.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsanix.squared.connected.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * News and information rows: title, the date it went live ("date" in seconds), and its icon where
 * the app has that drawable.
 */
public class InformationAdapter extends MapListAdapter {

    public InformationAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.information_row);
    }

    @Override
    void bind(View row, HashMap<String, String> item) {
        ((TextView) row.findViewById(R.id.info_title)).setText(item.get("title"));
        // Seconds times 1000 give the milliseconds that Date expects, so 86400 becomes one day
        // after the epoch.
        Date date = new Date(Long.parseLong(item.get("date")) * 1000L);
        ((TextView) row.findViewById(R.id.info_date)).setText(new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(date));
        ImageView icon = row.findViewById(R.id.info_icon);
        int id = drawableId(item.get("icon"));
        // INVISIBLE keeps the title and the date aligned on rows that have no icon.
        icon.setVisibility(id > 0 ? View.VISIBLE : View.INVISIBLE);
        if (id > 0) icon.setImageResource(id);
    }
}
