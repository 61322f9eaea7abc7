/*
 * Fills one timetable row view from a string map with the keys period, lesson, teacher, start and
 * end. The layout passed to the base class supplies the four text views.
 */
package com.obsanix.squared.connected.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obsanix.squared.connected.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Timetable rows: period, lesson, teacher and start to end time.
 */
public class TimeTableAdapter extends MapListAdapter {

    public TimeTableAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
        super(activity, data, R.layout.timetable_row);
    }

    /**
     * Start and end are joined with " - ", so "09:00" and "09:50" show as "09:00 - 09:50". A key
     * missing from the map prints as "null" in that joined text.
     */
    @Override
    void bind(View row, HashMap<String, String> item) {
        ((TextView) row.findViewById(R.id.tt_period)).setText(item.get("period"));
        ((TextView) row.findViewById(R.id.tt_lesson)).setText(item.get("lesson"));
        ((TextView) row.findViewById(R.id.tt_teacher)).setText(item.get("teacher"));
        ((TextView) row.findViewById(R.id.tt_time)).setText(item.get("start") + " - " + item.get("end"));
    }
}
