/*
 * Shows the school diary one weekday at a time and lets a tapped entry be copied into the device
 * calendar. onCreateView wires the arrows, the swipe gestures and the list, picks today (weekends
 * fall back to Monday) and loads that day. ChangeDay moves current_day within 0..4, updates the
 * arrows and calls UpdateListView. UpdateListView turns the day into a Unix-seconds range, reads
 * JSON entries from DataBaseManager into the shared cal_list and refreshes DailyAdapter. A tap
 * stores the entry in fields so AddToCalendar can run right away or later from
 * onRequestPermissionsResult once calendar access is granted.
 */
package com.obsanix.squared.connected.home;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.DailyAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.OnSwipeTouchListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolDiaryDailyFragment extends Fragment {

    /**
     * Static, so every instance of this fragment and its adapter share one backing list;
     * UpdateListView clears it before each refill.
     */
    private static final ArrayList<HashMap<String, String>> cal_list = new ArrayList<>();
    TextView day_text, empty;
    /**
     * Position in the days array; the arrow logic treats 0 and 4 as the first and last selectable
     * days.
     */
    int current_day;
    String[] days;
    ListView myDiary;
    /**
     * title, startdate and enddate keep the tapped entry so it is still known when the permission
     * result comes back asynchronously.
     */
    String enddate, day, title, startdate;
    DataBaseManager dataBase;
    /**
     * Request code that onRequestPermissionsResult checks before acting.
     */
    private final int PERMISSION_ALL = 1;
    private final String[] PERMISSIONS = {
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR
    };
    private DailyAdapter adapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.daily_layout, container, false);

        final ImageView left = v.findViewById(R.id.imageView_left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeDay("P");
            }
        });

        final ImageView right = v.findViewById(R.id.imageView_right);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeDay("N");
            }
        });

        days = getResources().getStringArray(R.array.days_of_week);

        day_text = v.findViewById(R.id.textView_day);
        Button upcoming = v.findViewById(R.id.button_upcoming);
        upcoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowUpcoming();
            }
        });

        empty = v.findViewById(R.id.list_empty);

        myDiary = v.findViewById(R.id.daily_diary);
        // Swiping right goes to the previous day and swiping left to the next, like the left and
        // right arrows.
        myDiary.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                ChangeDay("P");
            }

            public void onSwipeLeft() {
                ChangeDay("N");
            }
        });
        myDiary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Each adapter item is one of the maps built in UpdateListView, so the keys read
                // here must match the ones put there.
                Map<String, String> map = (Map<String, String>) adapter.getItem(position);
                title = map.get("description");
                startdate = map.get("start_date");
                enddate = map.get("end_date");
                // Without both calendar permissions the insert is deferred;
                // onRequestPermissionsResult completes it with the stored fields.
                if (!hasPermissions(getActivity(), PERMISSIONS)) {
                    requestPermissions(PERMISSIONS, PERMISSION_ALL);
                } else {
                    AddToCalendar(title, startdate, enddate);
                }
            }
        });

        adapter = new DailyAdapter(getActivity(), cal_list);
        myDiary.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        cal_list.clear();
        myDiary.setAdapter(adapter);

        // Returning true consumes every touch on the root, so touches on its empty areas stop here
        // and go no further.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        dataBase = DataBaseManager.getInstance(getActivity());
        Date date = Calendar.getInstance().getTime();
        DateFormat df = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        final String dateTime = df.format(date.getTime());
        // Formatting with Locale.ENGLISH gives English day names whatever the device language,
        // e.g. "Saturday" becomes "Monday" below.
        day = dateTime;

        if (day.equals("Saturday") || day.equals("Sunday")) {
            day = "Monday";
        }
        day_text.setText(day);
        List<String> dayslist = Arrays.asList(days);
        // The chosen name is looked up in the days_of_week resource array, and its index drives
        // both arrow visibility and the date used by UpdateListView.
        current_day = dayslist.indexOf(day);
        if (current_day == 0) {
            left.setVisibility(View.INVISIBLE);
        }
        if (current_day == 4) {
            right.setVisibility(View.INVISIBLE);
        }

        // The stored colour string goes through Color.parseColor, which throws
        // IllegalArgumentException if the string is not a valid colour.
        String major = dataBase.getMajorColour();

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other users of the same resource.
        Drawable unwrappedDrawable = Objects.requireNonNull(drawable).mutate();
        unwrappedDrawable.setColorFilter(Color.parseColor(major), PorterDuff.Mode.SRC_ATOP);
        upcoming.setBackground(unwrappedDrawable);

        UpdateListView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The upcoming view replaces the diary_rel container and is put on the back stack, so Back
     * returns to this daily view.
     */
    private void ShowUpcoming() {
        Fragment NewFragment = new UpcomingFragment();
        FragmentManager sfm2 = Objects.requireNonNull(getFragmentManager());
        FragmentTransaction st2 = sfm2.beginTransaction();
        st2.replace(R.id.diary_rel, NewFragment, "DIARY UPCOMING");
        st2.addToBackStack("DIARY UPCOMING");
        st2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        st2.commit();
    }

    /**
     * "P" steps one day back and any other value steps forward. The arrow at an end of the week is
     * hidden, and the opposite arrow reappears when moving away from that end. A swipe past Monday
     * or Friday leaves the day as it is.
     */
    private void ChangeDay(String selector) {
        if (selector.equals("P")) {
            if (current_day == 0) return;
            current_day--;
            if (current_day == 0) {
                // The arrows are looked up through the activity's view hierarchy, so this needs
                // the fragment to be attached.
                Objects.requireNonNull(getActivity()).findViewById(R.id.imageView_left).setVisibility(View.INVISIBLE);
                String day = days[current_day];
                day_text.setText(day);
                UpdateListView();
                return;
            } else if (current_day == 3) {
                Objects.requireNonNull(getActivity()).findViewById(R.id.imageView_right).setVisibility(View.VISIBLE);
            }
            String day = days[current_day];
            day_text.setText(day);
            UpdateListView();

        } else {
            if (current_day == 4) return;
            // Leaving Monday (0) is the only forward move that makes the left arrow visible again.
            if (current_day == 0) {
                Objects.requireNonNull(getActivity()).findViewById(R.id.imageView_left).setVisibility(View.VISIBLE);
            }
            current_day++;
            if (current_day == 4) {
                Objects.requireNonNull(getActivity()).findViewById(R.id.imageView_right).setVisibility(View.INVISIBLE);
                String day = days[current_day];
                day_text.setText(day);
                UpdateListView();
                return;
            }
            String day = days[current_day];
            day_text.setText(day);
            UpdateListView();
        }
    }

    /**
     * Returns false as soon as any permission is missing; with a null context or array nothing is
     * checked and the result is true.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_ALL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AddToCalendar(title, startdate, enddate);
            }
        }
    }

    /**
     * Inserts one event into the user's visible primary calendar and reports success or failure in
     * a dialog themed with AppTheme.
     */
    private void AddToCalendar(String title, String startdate, String enddate) {
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
        };
        long calID = 1;
        ContentResolver cr = Objects.requireNonNull(getActivity()).getContentResolver();
        // When several calendars match, the loop keeps the last row's ID; when none match, calID
        // stays 1.
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, "visible = 1 AND isPrimary=1", null, null);
        while (Objects.requireNonNull(cursor).moveToNext()) {
            calID = cursor.getLong(0);
        }
        cursor.close();
        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            values.put(CalendarContract.Events.TITLE, title);
            // The diary stores times in seconds and CalendarContract expects milliseconds, e.g.
            // "1700000000" becomes 1700000000000.
            values.put(CalendarContract.Events.DTSTART, Long.parseLong(startdate) * 1000);
            values.put(CalendarContract.Events.DTEND, Long.parseLong(enddate) * 1000);
            // The timezone is fixed rather than taken from the device.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/London");

            cr.insert(CalendarContract.Events.CONTENT_URI, values);
            ContextThemeWrapper caw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(caw);
            builder.setTitle("School Diary");
            builder.setMessage("This event has been added to your calendar.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            ContextThemeWrapper caw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(caw);
            builder.setTitle("Error");
            builder.setMessage(e.getMessage());
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Rebuilds cal_list for the selected weekday of the current week and switches between the list
     * and the empty label.
     */
    private void UpdateListView() {
        cal_list.clear();
        Calendar myCalendar = new GregorianCalendar();
        // current_day 0 is Monday
        myCalendar.set(Calendar.DAY_OF_WEEK, current_day + Calendar.MONDAY);

        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);
        // Dividing by 1000 gives Unix seconds; the range runs from 00:00:00 to 23:59:59 of that
        // day, so both ends fall within it.
        long start = myCalendar.getTimeInMillis() / 1000;

        myCalendar.set(Calendar.HOUR_OF_DAY, 23);
        myCalendar.set(Calendar.MINUTE, 59);
        myCalendar.set(Calendar.SECOND, 59);
        myCalendar.set(Calendar.MILLISECOND, 0);
        long end = myCalendar.getTimeInMillis() / 1000;

        // The response is expected to be a JSON object whose "content" array holds objects with
        // schooltime, icon, description, startdate and enddate strings.
        String response = dataBase.getDaysDiary(String.valueOf(start), String.valueOf(end));

        try {
            JSONObject obj = new JSONObject(response);
            JSONArray content = obj.getJSONArray("content");
            if (content.length() > 0) {
                for (int i = 0; i < content.length(); i++) {
                    JSONObject diary = content.getJSONObject(i);
                    HashMap<String, String> hashmap = new HashMap<>();
                    String time = diary.getString("schooltime");
                    // An empty schooltime marks an entry with no set time, and "All Day" is shown
                    // instead.
                    if (time.isEmpty()) {
                        time = "All Day";
                    }
                    hashmap.put("icon", diary.getString("icon"));
                    hashmap.put("description", diary.getString("description"));
                    hashmap.put("time", time);
                    hashmap.put("start_date", diary.getString("startdate"));
                    hashmap.put("end_date", diary.getString("enddate"));
                    cal_list.add(hashmap);
                }
                myDiary.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
            } else {
                myDiary.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs on every path, so the adapter always reflects the cleared or refilled list.
        adapter.notifyDataSetChanged();
    }
}
