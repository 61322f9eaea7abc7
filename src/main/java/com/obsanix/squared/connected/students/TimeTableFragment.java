/*
 * Shows a student's timetable one weekday at a time in a single list, moving between Monday and
 * Friday with arrow taps or horizontal swipes. On each resume it reads the timetable JSON for the
 * "adno" argument and decides from the first record whether the timetable alternates between two
 * weeks. It then calls displayTimeTable. The day field drives display: empty means today, and
 * navigation sets it to a neighbouring three-letter name before redisplaying. setDay turns that
 * name back into current_day, which the arrows and swipes read to pick the next move. The week
 * menu item toggles weekNo, which displayTimeTable also filters on.
 */
package com.obsanix.squared.connected.students;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.TimeTableAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.OnSwipeTouchListener;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("ConstantConditions")
public class TimeTableFragment extends Fragment {

    private TimeTableAdapter adapter;
    /**
     * Empty until the first display fills in today's name. After that it holds "Mon" to "Fri", set
     * by navigation.
     */
    private String day = "";

    /**
     * 1 for Monday through 5 for Friday, set only by setDay.
     */
    private int current_day;

    /**
     * Kept so navigation and the week toggle can redisplay without reading the database again.
     */
    private String json = "";
    private int weekNo = 1;

    /**
     * Static, so one list is shared by all instances of this fragment and outlives view
     * recreation. It is cleared here and on every displayTimeTable.
     */
    private final static ArrayList<HashMap<String, String>> timetable_list = new ArrayList<>();
    /**
     * Set in onResume when the first record's period starts with A, G or 1. It enables week
     * filtering and the menu item.
     */
    private boolean weekly = false;
    private String week_one= "";
    private String week_two = "";


    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.timetable_layout, container, false);

        timetable_list.clear();

        final ImageView imageViewRight = rootView.findViewById(R.id.imageViewRight);
        imageViewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Friday is current_day 5 and has no next day. getNextDay would return "", which
                // displayTimeTable treats as "use today".
                if(current_day == 5){
                    return;
                }
                // The right arrow moves forward, e.g. 2 (Tue) becomes "Wed".
                day =  getNextDay(current_day);
                try {
                    displayTimeTable(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView imageViewLeft = rootView.findViewById(R.id.imageViewLeft);
        imageViewLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Monday is current_day 1, and getPreviousDay would return "" for it.
                if(current_day == 1){
                    return;
                }
                // The left arrow moves back.
                day = getPreviousDay(current_day);
                try {
                    displayTimeTable(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ListView lv = rootView.findViewById(R.id.tt_list);

        adapter = new TimeTableAdapter(Objects.requireNonNull(getActivity()), timetable_list);
        lv.setAdapter(adapter);



        // A right swipe goes back a day like the left arrow, and a left swipe goes forward like
        // the right arrow, with the same Monday and Friday stops.
        lv.setOnTouchListener(new OnSwipeTouchListener(getActivity()){
            @Override
            public void onSwipeRight() {
                if(current_day == 1){
                    return;
                }
                day = getPreviousDay(current_day);
                try {
                    displayTimeTable(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSwipeLeft() {
                if(current_day == 5){
                    return;
                }
                day =  getNextDay(current_day);
                try {
                    displayTimeTable(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });



        // Consumes every touch on the root view so it does not pass to views beneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });



        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.show_week:
                // For example, with labels 1/2, weekNo 1 becomes 2, the title reads "Week 2", and
                // records starting with B, P or 2 are listed.
                if(weekNo == 1){
                    weekNo = 2;
                    item.setTitle("Week "+week_two);
                    try {
                        displayTimeTable(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    weekNo = 1;
                    item.setTitle("Week "+week_one);
                    try {
                        displayTimeTable(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());
        updateActionBar.hideMenu();


        DataBaseManager dataBase = DataBaseManager.getInstance(getActivity());

        Bundle bundle = this.getArguments();
        // Falls back to "" when there are no arguments or no "adno" key.
        String adno = "";
        if (bundle != null) {
            adno = bundle.getString("adno", "");
        }
        // Read on every resume, so the list reflects stored data each time the fragment returns.
        json = dataBase.getTimetable(adno);
        try {
            JSONArray array = new JSONArray(json);
            // Only the first record decides the mode. A "G" prefix counts as weekly but gets the
            // 1/2 labels, because only A selects A/B; for example "G:2" gives week_one "1". An
            // empty array throws here, so weekly stays false and no title is set.
            String period = array.getJSONObject(0).getString("period");
            if(period.toUpperCase().startsWith("A") ||
                    period.toUpperCase().startsWith("G") ||
                    period.toUpperCase().startsWith("1")){
                if(period.toUpperCase().startsWith("A")){
                    week_one = "A";
                    week_two = "B";
                }
                else{
                    week_one = "1";
                    week_two = "2";
                }
                weekly = true;
                updateActionBar.setTitle("               Timetable");
            }
            else{
                updateActionBar.setTitle("Timetable");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            // Runs even when week detection failed.
            displayTimeTable(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Finds the label and arrows through the activity, not rootView. It makes both arrows visible,
     * then hides the left one on Monday and the right one on Friday. Any other string leaves the
     * label and current_day unchanged.
     */
    private void setDay(String strDay) {
        TextView day_tv = Objects.requireNonNull(getActivity()).findViewById(R.id.DayTextView);
        final ImageView imageViewLeft = getActivity().findViewById(R.id.imageViewLeft);
        imageViewLeft.setVisibility(View.VISIBLE);
        final ImageView imageViewRight = getActivity().findViewById(R.id.imageViewRight);
        imageViewRight.setVisibility(View.VISIBLE);

        switch (strDay) {
            case "Mon":
                imageViewLeft.setVisibility(View.INVISIBLE);
                day_tv.setText(R.string.calendar_shortmonday);
                current_day = 1;
                break;
            case "Tue":
                day_tv.setText(R.string.calendar_shorttuesday);
                current_day = 2;
                break;
            case "Wed":
                day_tv.setText(R.string.calendar_shortwednesday);
                current_day = 3;
                break;
            case "Thu":
                day_tv.setText(R.string.calendar_shortthursday);
                current_day = 4;
                break;
            case "Fri":
                imageViewRight.setVisibility(View.INVISIBLE);
                day_tv.setText(R.string.calendar_shortfriday);
                current_day = 5;
                break;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.timetable_menu, menu);
        MenuItem item = menu.findItem(R.id.show_week);
        // The item is shown only in weekly mode, titled with week_one because weekNo starts at 1.
        if(!weekly){
            item.setVisible(false);
        }
        else{
            item.setTitle("Week "+week_one);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Rebuilds timetable_list for the current day and, in weekly mode, for weekNo, then redraws
     * the list.
     */
    private void displayTimeTable(String s) throws JSONException{
        JSONArray array = new JSONArray(s);
        String sub, start, end, period, teach, recordDay;
        timetable_list.clear();
        // Only an empty day is replaced with today's English short name, for example "Wed" on a
        // Wednesday. A chosen day therefore survives later redisplays such as the week toggle.
        if(day.equals("")){
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.ENGLISH);
            day = sdf.format(date.getTime());
            if(day.equals("Sat") || day.equals("Sun")){
                day = "Mon";
            }
        }
        // Runs before the loop so current_day and the arrows match the day being listed.
        setDay(day);



        for(int i = 0; i< array.length();i++){
            sub = array.getJSONObject(i).getString("sub");
            start = array.getJSONObject(i).getString("start");
            end = array.getJSONObject(i).getString("end");
            teach = array.getJSONObject(i).getString("teach");
            recordDay = array.getJSONObject(i).getString("day");
            period = array.getJSONObject(i).getString("period");



            // Matching is a case-insensitive substring test, so "Tue" matches a record day such as
            // "tuesday".
            if(recordDay.toLowerCase().contains(day.toLowerCase())){

                HashMap<String, String> items = new HashMap<>();
                items.put("start", start);
                items.put("end", end);
                items.put("teacher", teach);
                items.put("lesson", sub);
                try {
                    // "A:Reg" gives "Registration" and "A:4" gives "Period 4". A period without a
                    // colon makes per[1] throw, and the raw period is kept.
                    String[] per = period.split(":");

                    if(per[1].toLowerCase().contains("reg")){
                        items.put("period", "Registration");
                    }
                    else{
                        items.put("period", "Period " + per[1]);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    items.put("period", period);
                }



                // Week 1 keeps prefixes A, G and 1, and week 2 keeps B, P and 2. Any other prefix
                // is dropped in weekly mode.
                if(weekly){
                    if(weekNo == 1){
                        if(period.toUpperCase().startsWith("A")||
                                period.toUpperCase().startsWith("G")||
                                period.toUpperCase().startsWith("1")){
                            timetable_list.add(items);
                        }
                    }
                    if(weekNo == 2){
                        if(period.toUpperCase().startsWith("B")||
                                period.toUpperCase().startsWith("P")||
                                period.toUpperCase().startsWith("2")){
                            timetable_list.add(items);
                        }
                    }
                }
                else{
                    timetable_list.add(items);
                }
            }
        }


        // The shared list was refilled in place, so the adapter must be told to redraw.
        adapter.notifyDataSetChanged();

    }

    /**
     * Maps 1 to 4 onto the following day's name. Friday (5) or any other value gives "".
     */
    private String getNextDay(int currentDay) {
        String nextDay;

        switch (currentDay){
            case 1 :
                nextDay = "Tue";
                break;
            case 2 :
                nextDay = "Wed";
                break;
            case 3 :
                nextDay = "Thu";
                break;
            case 4 :
                nextDay = "Fri";
                break;
            default:
                nextDay = "";
                break;
        }

        return nextDay;
    }

    /**
     * Maps 2 to 5 onto the preceding day's name. Monday (1) or any other value gives "".
     */
    private String getPreviousDay(int currentDay) {
        String previousDay;

        switch (currentDay){
            case 2 :
                previousDay = "Mon";
                break;
            case 3 :
                previousDay = "Tue";
                break;
            case 4 :
                previousDay = "Wed";
                break;
            case 5 :
                previousDay = "Thu";
                break;
            default:
                previousDay = "";
                break;
        }

        return previousDay;
    }





}
