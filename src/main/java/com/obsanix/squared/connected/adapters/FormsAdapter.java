/*
 * Puts the name of each form map into a forms_row view through MapListAdapter; a map without a
 * name shows empty text.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obsanix.squared.connected.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Form rows: each form's name.
 */
public class FormsAdapter extends MapListAdapter {

    public FormsAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.forms_row);
    }

    @Override
    void bind(View row, HashMap<String, String> item) {
        ((TextView) row.findViewById(R.id.form_name)).setText(item.get("name"));
    }
}
