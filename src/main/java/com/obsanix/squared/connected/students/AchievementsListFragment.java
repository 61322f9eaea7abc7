/*
 * Lists one month of achievement and behaviour records for the student adno. The text of the month
 * label is the shared state. The chevrons and list swipes scroll the calendar, and its
 * month-scroll callback rewrites the label and calls UpdateListView. UpdateListView parses the
 * label back into the first and last second of that month. It keeps the records from both database
 * arrays whose bdate falls in that range and refills the static cal_list that the adapter shows.
 * onCreateView must run before onResume, because it sets month, adapter and dataBase, which
 * UpdateListView uses.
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
import com.obsanix.squared.connected.adapters.AchievementsListAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;

public class AchievementsListFragment extends Fragment {

    // English, as R.array.months is, so UpdateListView can read the label back on any device
    private final SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("MMMM - yyyy", Locale.UK);
    /**
     * Scrolled by the chevrons and by swipes, and its month-scroll callback drives each reload.
     */
    private CompactCalendarView compactCalendarView = null;
    /**
     * Static, so every instance of this class shares one list of row maps. It is cleared in
     * onCreateView and at the start of each UpdateListView.
     */
    private static final ArrayList<HashMap<String, String>> cal_list = new ArrayList<>();
    private AchievementsListAdapter adapter;
    /**
     * UpdateListView parses this text, so it must keep the "MMMM - yyyy" format of
     * dateFormatForMonth.
     */
    TextView month;
    /**
     * Stays null until onResume finds arguments.
     */
    String adno;
    DataBaseManager dataBase;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.month_scroller_layout, container, false);

        month = root.findViewById(R.id.month);
        compactCalendarView = root.findViewById(R.id.compactcalendar_view);
        ImageView ivLeft = root.findViewById(R.id.ic_chevron_left);
        ImageView ivRight = root.findViewById(R.id.ic_chevron_right);

        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compactCalendarView.scrollLeft();
            }
        });

        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compactCalendarView.scrollRight();
            }
        });

        // The label starts at the current month, and the rows for it are loaded in onResume, not
        // here.
        month.setText(dateFormatForMonth.format(Calendar.getInstance().getTime()));

        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override public void onDayClick(Date dateClicked) {}

            @Override public void onMonthScroll(Date firstDayOfNewMonth) {
                month.setText(dateFormatForMonth.format(firstDayOfNewMonth));
                UpdateListView();
            }
        });


        ListView calList = root.findViewById(R.id.calendar_list);

        // A swipe right goes back a month and a swipe left goes forward, the same as the left and
        // right chevrons.
        calList.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                compactCalendarView.scrollLeft();
            }
            @Override
            public void onSwipeLeft() {
                compactCalendarView.scrollRight();
            }
        });

        // The adapter wraps the same static list, so clearing it, adding rows and then calling
        // notifyDataSetChanged updates the screen.
        adapter = new AchievementsListAdapter(getActivity(), cal_list);
        cal_list.clear();
        calList.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // HANDLE TOUCH
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        dataBase = DataBaseManager.getInstance(getActivity());

        return root;
    }

    /**
     * For "March - 2024", start_date is 1 March 00:00:00 and end_date is 31 March 23:59:59, both
     * in local time and in epoch seconds. Records whose bdate lies within that range, inclusive,
     * become rows.
     */
    private void UpdateListView()
    {
        cal_list.clear();

        // For example, "March - 2024" splits into "March " and " 2024". The trimmed name matches
        // an entry in R.array.months, as the label is English.
        String[] s = month.getText().toString().split("-");
        String[] months = getResources().getStringArray(R.array.months);
        Calendar calendar = new GregorianCalendar();
        // The position in R.array.months is used directly as Calendar.MONTH, which counts January
        // as 0.
        calendar.set(Calendar.MONTH, Arrays.asList(months).indexOf(s[0].trim()));
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(s[1].trim()));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The value is divided down to seconds because bdate values are epoch seconds, which is
        // why they are multiplied by 1000 when formatted.
        long start_date = calendar.getTimeInMillis()/1000;
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);

        // getActualMaximum uses the month and year set above, for example 29 for February 2024, so
        // end_date is the last second of that month.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        long end_date = calendar.getTimeInMillis()/1000;

        // Get the JSON Main Data
        String data = dataBase.getAchievements(adno);

        // A JSONException ends this block early. Rows already added stay, and behaviour records
        // still load afterwards.
        try
        {
            JSONArray jsonArray = new JSONArray(data);

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {

                    // bdate must be a decimal string of epoch seconds.
                    long bdate = Long.parseLong(jsonArray.getJSONObject(i).getString("bdate"));

                    if (bdate >= start_date && bdate <= end_date) {

                        Date bday = new Date(bdate * 1000L);
                        // "d" gives the day with no leading zero. The switch then adds a suffix:
                        // 1, 21 and 31 get "st", 2 and 22 get "nd", 3 and 23 get "rd", and any
                        // other day, including 11, 12 and 13, gets "th".
                        String dateString = new SimpleDateFormat("d", Locale.UK).format(bday);

                        switch (dateString) {
                            case "1":
                            case "21":
                            case "31":
                                dateString = dateString + "st";
                                break;

                            case "2":
                            case "22":
                                dateString = dateString + "nd";
                                break;

                            case "3":
                            case "23":
                                dateString = dateString + "rd";
                                break;

                            default:
                                dateString = dateString + "th";
                        }

                        // Each row holds date, line1 from btype, line2 from extra or an empty
                        // string, line3 from des, and type "A" for records from getAchievements.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("date", dateString);
                        map.put("line3", jsonArray.getJSONObject(i).getString("des"));
                        map.put("line1", jsonArray.getJSONObject(i).getString("btype"));
                        map.put("type", "A");
                        if (jsonArray.getJSONObject(i).has("extra")) {map.put("line2", jsonArray.getJSONObject(i).getString("extra"));} else {map.put("line2", "");}
                        cal_list.add(map);
                    }
                }
            }
        }
        catch (JSONException e){e.printStackTrace();}



        // Get the JSON Main Data
        data = dataBase.getBehave(adno);

        // Behaviour records are parsed the same way and tagged "B". They are appended after all
        // achievement rows, not merged by date.
        try
        {
            JSONArray jsonArray = new JSONArray(data);

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {

                    long bdate = Long.parseLong(jsonArray.getJSONObject(i).getString("bdate"));
                    if (bdate >= start_date && bdate <= end_date) {

                        Date bday = new Date(bdate*1000L);
                        String dateString = new SimpleDateFormat("d", Locale.UK).format(bday);

                        switch (dateString) {
                            case "1":
                            case "21":
                            case "31":
                                dateString = dateString + "st";
                                break;

                            case "2":
                            case "22":
                                dateString = dateString + "nd";
                                break;

                            case "3":
                            case "23":
                                dateString = dateString + "rd";
                                break;

                            default:
                                dateString = dateString + "th";
                        }

                        HashMap<String, String> map = new HashMap<>();
                        map.put("date", dateString);
                        map.put("line3", jsonArray.getJSONObject(i).getString("des"));
                        map.put("line1", jsonArray.getJSONObject(i).getString("btype"));
                        map.put("type", "B");
                        if (jsonArray.getJSONObject(i).has("extra")) {map.put("line2", jsonArray.getJSONObject(i).getString("extra"));} else {map.put("line2", "");}
                        cal_list.add(map);
                    }
                }
            }
        }
        catch (JSONException e){e.printStackTrace();}
        // A single refresh after both arrays are read shows the combined rows at once.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = this.getArguments();
        if (bundle != null) {adno = bundle.getString("adno", "");}

        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());
        updateActionBar.setTitle("Achievements & Behaviour");

        // Each resume reloads whichever month the label shows, so coming back keeps the chosen
        // month.
        UpdateListView();
    }
}
