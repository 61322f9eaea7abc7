/*
 * Shows one student's attendance marks for a single month as a list under a scrollable calendar.
 * The month label, set at creation and on every calendar scroll, is read back by UpdateListView,
 * turned into a window of Unix seconds from the first to the last second of that month, and each
 * stored AM or PM mark whose timestamp falls inside it becomes a row in cal_list, which the
 * adapter displays. onResume takes the student key from the arguments, looks up the name and fills
 * the list, so it relies on dataBase having been set in onCreateView. Chevron taps and horizontal
 * swipes on the list both scroll the calendar, and each scroll triggers the same refill.
 */
package com.obsanix.squared.connected.students;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.AttendanceListAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.OnSwipeTouchListener;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceListFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one list. The adapter holds this same
     * list, so clearing or adding here followed by notifyDataSetChanged is how the rows change.
     */
    private final static ArrayList<HashMap<String, String>> cal_list = new ArrayList<>();
    // English, as R.array.months is, so UpdateListView can read the label back on any device
    private final SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("MMMM - yyyy", Locale.UK);
    /**
     * Besides showing the month, this label is the only record of which month is selected, because
     * UpdateListView parses its text back.
     */
    TextView month;
    /**
     * Key passed to getMarks and getName. It is an empty string when the arguments lack "adno",
     * and stays null when there are no arguments at all.
     */
    String adno;
    DataBaseManager dataBase;
    String student_name;
    private AttendanceListAdapter adapter;
    private CompactCalendarView compactCalendarView = null;

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.month_scroller_layout, container, false);
        month = view.findViewById(R.id.month);
        compactCalendarView = view.findViewById(R.id.compactcalendar_view);
        ImageView ic_chevron_left = view.findViewById(R.id.ic_chevron_left);
        ic_chevron_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                compactCalendarView.scrollLeft();
            }
        });
        ImageView ic_chevron_right = view.findViewById(R.id.ic_chevron_right);
        ic_chevron_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                compactCalendarView.scrollRight();
            }
        });
        // Only month and year are printed, so the current day needs no adjusting. The list is not
        // filled here; onResume does that.
        Date firstDayOfNewMonth = Calendar.getInstance().getTime();
        month.setText(dateFormatForMonth.format(firstDayOfNewMonth));

        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // The label must be updated before UpdateListView, because that method reads the
                // month from it.
                month.setText(dateFormatForMonth.format(firstDayOfNewMonth));
                UpdateListView();
            }
        });
        ListView list = view.findViewById(R.id.calendar_list);
        // A right swipe goes back a month and a left swipe goes forward, matching the left and
        // right chevrons.
        list.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                compactCalendarView.scrollLeft();
            }

            public void onSwipeLeft() {
                compactCalendarView.scrollRight();
            }
        });

        adapter = new AttendanceListAdapter(getActivity(), cal_list, this);
        // Cleared after the adapter is built so rows left in the shared static list by an earlier
        // instance are not shown before onResume refills it.
        cal_list.clear();
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Returning true consumes any touch that reaches the root view, so it does not pass to
        // whatever lies behind the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Must be set here, before onResume calls dataBase.getName.
        dataBase = DataBaseManager.getInstance(getActivity());
        // This local month shadows the TextView field and holds today's two-digit month.
        String month = new SimpleDateFormat("MM", Locale.UK).format(new Date());
        // Chevron visibility is set once, from today's month and not from the month scrolled to:
        // in September the back chevron is hidden, in July the forward one.
        if (month.equals("09")) {
            ic_chevron_left.setVisibility(View.INVISIBLE);
        }
        if (month.equals("07")) {
            ic_chevron_right.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private void UpdateListView() {
        cal_list.clear();
        // The label is parsed back as "<month name> - <year>". The month name is English, so
        // indexOf finds its 0-based index in R.array.months.
        String[] splitbuffer = month.getText().toString().split("-");
        String[] months = getResources().getStringArray(R.array.months);
        // Starts at the current moment in the default time zone, then every field that matters is
        // overwritten. Calendar only resolves fields on getTimeInMillis, so setting MONTH before
        // DAY_OF_MONTH cannot overflow into the next month.
        Calendar start = new GregorianCalendar();
        start.set(Calendar.MONTH, Arrays.asList(months).indexOf(splitbuffer[0].trim()));
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.YEAR, Integer.parseInt(splitbuffer[1].trim()));
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // Midnight on the 1st, in seconds, which is the lower inclusive bound.
        long start_time = start.getTimeInMillis() / 1000;
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 59);
        start.set(Calendar.SECOND, 59);
        start.set(Calendar.MILLISECOND, 0);
        // getActualMaximum uses the month just resolved, giving for example 29 for February in a
        // leap year or 30 for April, so end_time is the last second of that month.
        start.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
        long end_time = start.getTimeInMillis() / 1000;
        // Expected to be a JSON object whose values each hold optional "AM" and "PM" objects. A
        // JSONException stops the scan, keeps the rows already added, and still reaches
        // notifyDataSetChanged.
        String response = dataBase.getMarks(adno);
        try {
            JSONObject jresponse = new JSONObject(response);
            if (jresponse.length() > 0) {
                for (int v = 0; v < jresponse.length(); v++) {
                    assert jresponse.names() != null;
                    // Rows follow the key order of names(), not date order.
                    JSONObject mark_obj = jresponse.getJSONObject(jresponse.names().getString(v));
                    if (mark_obj.has("AM")) {
                        final JSONObject am_obj = mark_obj.getJSONObject("AM");
                        assert am_obj != null;
                        final String markts = am_obj.getString("markts");
                        assert markts != null;
                        // markts is Unix seconds. A non-numeric value throws
                        // NumberFormatException, which the JSONException catch does not handle.
                        final long ts = Long.parseLong(markts);
                        if (ts >= start_time && ts <= end_time) {
                            Date date = new Date(ts * 1000);
                            // Pattern "d" has no leading zero, so the cases below match directly:
                            // 22 becomes "22nd", 11 and 12 fall to "th", and 3 becomes "3rd". Both
                            // the day and the window use the default time zone.
                            String dateofmonth = new SimpleDateFormat("d", Locale.UK).format(date);
                            String fulldateofmonth = new SimpleDateFormat("EEEE dd MMM yy", Locale.UK).format(date);
                            // English ordinal suffix for the day of month
                            String suffix = "th";
                            switch (dateofmonth) {
                                case "1":
                                case "21":
                                case "31":
                                    suffix = "st";
                                    break;
                                case "2":
                                case "22":
                                    suffix = "nd";
                                    break;
                                case "3":
                                case "23":
                                    suffix = "rd";
                                    break;
                            }
                            dateofmonth += suffix;
                            String name = am_obj.getString("mark_description");
                            String stat = am_obj.getString("stat_map");
                            String mark = am_obj.getString("mark");
                            // A mark of "Y" replaces the stat_map text with "Authorised Absence".
                            if (mark.equals("Y"))
                                stat = "Authorised Absence";
                            // Each row carries the day with its suffix, the period, the status,
                            // the student name and the long date.
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("date", dateofmonth);
                            map.put("period", "AM");
                            map.put("stat", stat);
                            map.put("name", student_name);
                            map.put("full", fulldateofmonth);
                            cal_list.add(map);
                        }

                    }

                    // Handled the same way as AM, so a day with both marks yields two rows, AM
                    // first.
                    if (mark_obj.has("PM")) {
                        final JSONObject pm_obj = mark_obj.getJSONObject("PM");
                        assert pm_obj != null;
                        final String markts = pm_obj.getString("markts");
                        assert markts != null;
                        final long ts = Long.parseLong(markts);
                        if (ts >= start_time && ts <= end_time) {
                            Date date = new Date(ts * 1000);
                            String fulldateofmonth = new SimpleDateFormat("EEEE dd MMM yy", Locale.UK).format(date);
                            String dateofmonth = new SimpleDateFormat("d", Locale.UK).format(date);
                            // English ordinal suffix for the day of month
                            String suffix = "th";
                            switch (dateofmonth) {
                                case "1":
                                case "21":
                                case "31":
                                    suffix = "st";
                                    break;
                                case "2":
                                case "22":
                                    suffix = "nd";
                                    break;
                                case "3":
                                case "23":
                                    suffix = "rd";
                                    break;
                            }
                            dateofmonth += suffix;
                            String name = pm_obj.getString("mark_description");
                            String stat = pm_obj.getString("stat_map");
                            String mark = pm_obj.getString("mark");
                            if (mark.equals("Y"))
                                stat = "Authorised Absence";
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("date", dateofmonth);
                            map.put("period", "PM");
                            map.put("stat", stat);
                            map.put("name", student_name);
                            map.put("full", fulldateofmonth);
                            cal_list.add(map);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after success and after a JSONException alike, so the list always shows the current
        // contents of cal_list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the student key is re-read and the list is refilled for the
        // month the label shows.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            adno = bundle.getString("adno", "");
        }
        // Depends on dataBase from onCreateView; a null adno is passed through as is.
        student_name = dataBase.getName(adno);
        new UpdateActionBar(getActivity()).setTitle("Attendance");
        UpdateListView();
    }
}
