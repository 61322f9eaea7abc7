/*
 * Shows one month of school diary rows from the local database, both as dots on a calendar widget
 * and as a sectioned list, and lets the user copy a future row into the device calendar.
 * onCreateView sets up the widget, list and adapter, then calls ShowAllDates for the current
 * month, and each month scroll calls it again. Each row becomes a list item and also a calendar
 * event that carries a JSON copy of its fields, which onDayClick reads back to rebuild the list
 * for one day. A tapped item's title and times are kept in fields, so onRequestPermissionsResult
 * can finish the insert through AddToCalendar after a permission prompt.
 */
package com.obsanix.squared.connected.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.MonthlyAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.DatesObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolDiaryMonthlyFragment extends Fragment {
    /**
     * Month label for the header text: abbreviated month name, a dash, then the four-digit year,
     * in the device's default locale.
     */
    private final SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("MMM - yyyy", Locale.getDefault());
    private CompactCalendarView compactCalendarView = null;
    private MonthlyAdapter adapter;
    TextView empty;
    ListView myDiary;
    DataBaseManager dataBase;
    /**
     * Hold the last tapped item between the click and the permission callback, because
     * AddToCalendar may run only after the user answers the prompt.
     */
    String title,startdate,enddate;
    private final int PERMISSION_ALL = 1;

    private final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR};

    public SchoolDiaryMonthlyFragment(){

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.monthly_layout, container, false);

        final TextView month = v.findViewById(R.id.month);
        compactCalendarView = v.findViewById(R.id.compactcalendar_view);
        compactCalendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#FFAA22"));
        compactCalendarView.setCurrentDayIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR);
        compactCalendarView.setFirstDayOfWeek(Calendar.SUNDAY);
        compactCalendarView.setUseThreeLetterAbbreviation(true);
        compactCalendarView.setShouldDrawDaysHeader(true);
        compactCalendarView.shouldSelectFirstDayOfMonthOnScroll(false);
        compactCalendarView.setEventIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR);


        month.setText(dateFormatForMonth.format(Calendar.getInstance().getTime()));

        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {

            @Override
            public void onDayClick(Date dateClicked) {

                // A day with events lists all of them under one date header; a day without
                // keeps the list as it was.
                List<Event> events = compactCalendarView.getEvents(dateClicked);
                // Days without events leave the list untouched, so it keeps showing the whole
                // month.
                if(events != null && !events.isEmpty()){
                    adapter.clear();
                    for (Event event:events) {
                        try {
                            JSONObject datesObject = new JSONObject(event.getData().toString());
                            // Only the first event adds a section header, and it uses the "date"
                            // value stored by ShowAllDates, which is the month-year text, not the
                            // day.
                            if (adapter.getCount() == 0) adapter.addSectionHeaderItem(new DatesObject(datesObject.getString("date"), "", "","",""));
                            adapter.addItem(new DatesObject("header", datesObject.getString("time"), datesObject.getString("text"),datesObject.getString("startdate"),datesObject.getString("enddate")));
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }


            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                month.setText(dateFormatForMonth.format(firstDayOfNewMonth));
                // Date.getMonth is zero-based like Calendar.MONTH, so the value matches what
                // ShowAllDates expects. The year comes from the widget's current month inside
                // ShowAllDates.
                ShowAllDates(compactCalendarView.getFirstDayOfCurrentMonth().getMonth());
            }

        });

        ImageView arrowleft = v.findViewById(R.id.ic_chevron_left);
        ImageView arrowright = v.findViewById(R.id.ic_chevron_right);
        arrowleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compactCalendarView.scrollLeft();
            }
        });
        arrowright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compactCalendarView.scrollRight();
            }
        });

        // The adapter must exist before ShowAllDates runs at the end of this method, because that
        // method clears and fills it.
        adapter = new MonthlyAdapter(Objects.requireNonNull(getActivity()));
        myDiary = v.findViewById(R.id.calendar_list);

        myDiary.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DatesObject o = (DatesObject)parent.getItemAtPosition(position);
                title = o.getDesc();
                startdate = o.getStartDate();
                enddate = o.getEndDate();
                // Section headers are built with an empty start date, so only real entries go on
                // to the calendar insert.
                if(!startdate.equals("")){
                    long unixTime = System.currentTimeMillis() / 1000L;

                    // Start dates are Unix seconds, so they are compared with the current time
                    // divided by 1000. Entries that have already started are ignored.
                    if(Long.parseLong(startdate) < unixTime)return;

                    // With permission already granted, the insert runs at once. Otherwise the
                    // request result comes back through onRequestPermissionsResult.
                    if (!hasPermissions(getActivity(), PERMISSIONS))requestPermissions(PERMISSIONS, PERMISSION_ALL);
                    else AddToCalendar(title,startdate,enddate);

                }
            }
        });
        myDiary.setAdapter(adapter);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches so they don't reach views underneath
                return true;
            }
        });

        empty      = v.findViewById(R.id.list_empty);
        TextView textView_a  = v.findViewById(R.id.textView_a);
        TextView textView_b  = v.findViewById(R.id.textView_b);
        ImageView image_1  = v.findViewById(R.id.imageView12);
        ImageView image_2  = v.findViewById(R.id.imageView13);

        textView_a.setVisibility(View.GONE);
        textView_b.setVisibility(View.GONE);
        image_1.setVisibility(View.GONE);
        image_2.setVisibility(View.GONE);

        // Must be set before ShowAllDates, which reads from it.
        dataBase = DataBaseManager.getInstance(getActivity());
        compactCalendarView.removeAllEvents();
        ShowAllDates(Calendar.getInstance().get(Calendar.MONTH));
        return v;

    }

    /**
     * Returns false at the first permission that is not granted. A null context or null array
     * skips the check and returns true.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for(String permission: permissions){
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked, which is READ_CALENDAR given the order of PERMISSIONS.
        // It reuses the fields saved by the item click.
        if (requestCode == PERMISSION_ALL && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)AddToCalendar(title,startdate,enddate);
    }

    private void AddToCalendar(String title, String startdate, String enddate) {
        // Used when no calendar matches the query below.
        long calID = 1;
        String[] projection = { "_id" };
        ContentResolver cr =  Objects.requireNonNull(getActivity()).getContentResolver();
        // Asks for visible primary calendars. The loop keeps the id of the last row returned.
        Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, "visible = 1 AND isPrimary=1", null, null);

        while (Objects.requireNonNull(c).moveToNext()) {
            calID = c.getLong(0);
        }
        c.close();

        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            values.put(CalendarContract.Events.TITLE, title);
            // Diary times are stored in seconds, but the calendar provider takes milliseconds. For
            // example, 60 becomes 60000.
            values.put(CalendarContract.Events.DTSTART, Long.parseLong(startdate) * 1000L);
            values.put(CalendarContract.Events.DTEND, Long.parseLong(enddate) * 1000L);
            // Every inserted event uses this fixed time zone, whatever the device setting.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/London");
            cr.insert(CalendarContract.Events.CONTENT_URI, values);

            Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle("School Diary");
            builder.setMessage("This event has been added to your calendar.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle("Error");
            builder.setMessage(e.getMessage());
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Takes a zero-based Calendar.MONTH value; the year is that of the month the calendar shows.
     */
    private void ShowAllDates(int month ) {
        adapter.clear();

        Calendar calstart = Calendar.getInstance();
        calstart.setTime(compactCalendarView.getFirstDayOfCurrentMonth());
        // Setting the day to 1 before the month keeps the month from rolling forward. For example,
        // if the widget showed day 31 and month 1 were set, the result would land in the month
        // after.
        calstart.set(Calendar.DATE, 1);
        calstart.set(Calendar.MONTH, month);
        calstart.set(Calendar.HOUR_OF_DAY, 0);
        calstart.set(Calendar.MINUTE, 0);
        calstart.set(Calendar.SECOND, 0);
        calstart.set(Calendar.MILLISECOND, 0);

        // The query bounds are Unix seconds, to match the startdate values stored in the database.
        Long startdate = calstart.getTimeInMillis()/1000;

        Calendar calend = Calendar.getInstance();
        calend.setTime(compactCalendarView.getFirstDayOfCurrentMonth());
        // start from the 1st so a short target month doesn't roll over into the next one
        calend.set(Calendar.DATE, 1);
        calend.set(Calendar.MONTH, month);
        calend.set(Calendar.HOUR_OF_DAY, 23);
        calend.set(Calendar.MINUTE, 59);
        calend.set(Calendar.SECOND, 59);
        calend.set(Calendar.MILLISECOND, 0);
        // Moves to the last day of the target month. For month 1 in a non-leap year, that is day
        // 28, so the range ends at 23:59:59 on that day.
        calend.set(Calendar.DATE, calend.getActualMaximum(Calendar.DATE));

        Long enddate = calend.getTimeInMillis()/1000;

        // Clears the dots from the previous month so only this range's events are drawn.
        compactCalendarView.removeAllEvents();
        String JSON = dataBase.getDaysDiary(String.valueOf(startdate),String.valueOf(enddate));

        try {
            JSONObject obj  = new JSONObject(JSON);
            JSONArray array = obj.getJSONArray("content");
            if(array.length() > 0) {

                String currmonth = "";

                for (int i = 0; i < array.length(); i++) {

                    JSONObject row = array.getJSONObject(i);
                    // calend is reused here only to format each row's start time. The range end
                    // has already been read into enddate above.
                    calend.setTimeInMillis(Long.parseLong(row.getString("startdate"))*1000);
                    String month_year = DateFormat.format("MMMM yyyy", calend).toString();

                    // A new header is added whenever the month-year text differs from the previous
                    // row's, so rows in the same month share one header.
                    if (!currmonth.equals(month_year)) {
                        adapter.addSectionHeaderItem(new DatesObject(month_year, "","","",""));
                        currmonth = month_year;
                    }

                    String time = row.getString("schooltime");
                    // An empty school time is shown as an all-day entry, both in the list and in
                    // the event data.
                    if (time.isEmpty()) time = "All Day";

                    adapter.addItem(new DatesObject("header",time, row.getString("description"),row.getString("startdate"),row.getString("enddate")));

                    // This JSON is what onDayClick parses back, so its keys must match the ones
                    // read there.
                    JSONObject datesObject = new JSONObject();
                    datesObject.put("text", row.getString("description"));
                    datesObject.put("time", time);
                    datesObject.put("date", month_year);
                    datesObject.put("startdate", row.getString("startdate"));
                    datesObject.put("enddate", row.getString("enddate"));

                    Event ev = new Event(Color.parseColor("#ebeced"),Long.parseLong(row.getString("startdate")) * 1000L ,datesObject);
                    compactCalendarView.addEvent(ev);
                }

                myDiary.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);

            }else{
                // When the range has no rows, the list is hidden and the empty-state text is shown
                // instead.
                myDiary.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a parse error, so the adapter still reflects the clear at the start.
        adapter.notifyDataSetChanged();

    }

}
