/*
 * Shows the school value of each map in a settings_row view through MapListAdapter; which rows
 * appear, and in what order, is set by the caller's list.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obsanix.squared.connected.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings rows: each active school by name, then the ADD row.
 */
public class SettingsAdapter extends MapListAdapter {

    public SettingsAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.settings_row);
    }

    @Override
    void bind(View row, HashMap<String, String> item) {
        ((TextView) row.findViewById(R.id.settings_school)).setText(item.get("school"));
    }
}
