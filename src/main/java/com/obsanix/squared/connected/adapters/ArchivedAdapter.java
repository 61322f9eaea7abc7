package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obsanix.squared.connected.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Message history rows: the date and the message text (rows without "msg" show the date only).
 */
public class ArchivedAdapter extends MapListAdapter {

    public ArchivedAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.archived_row);
    }

    @Override
    void bind(View row, HashMap<String, String> item) {
        ((TextView) row.findViewById(R.id.archived_date)).setText(item.get("date"));
        ((TextView) row.findViewById(R.id.archived_msg)).setText(item.get("msg"));
    }
}
