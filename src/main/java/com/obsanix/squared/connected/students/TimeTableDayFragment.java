/*
 * Shows one weekday's lessons for a student, chosen by the "position" argument, from timetable
 * JSON that DataBaseManager returns for the "adno" argument. onCreateView binds a TimeTableAdapter
 * to timetable_list and then calls showData. showData labels the page, hides the outer arrow on
 * the first and last pages, and decides from the first record whether the timetable alternates
 * between two weeks. It then calls displayTimeTable, which refills the list with the matching
 * records. The week menu item flips weekNo and redisplays from the stored json, so it reads the
 * weekly, week_one and week_two values that showData set.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class TimeTableDayFragment extends Fragment {

    /**
     * First three characters of the day label for this page, for example "Mon" from "Monday". Each
     * record's "day" is matched against it without regard to case.
     */
    String day_name;
    String[] days;
    DataBaseManager dataBase;
    TimeTableAdapter adapter;
    /**
     * Admission key passed to getTimetable to select this student's timetable.
     */
    String adno;

    /**
     * Raw timetable text, kept so the week toggle can redisplay without reading the database
     * again.
     */
    String json;
    /**
     * Each day page has its own list. The adapter holds it directly, so it is refilled in place
     * and never replaced.
     */
    private final ArrayList<HashMap<String, String>> timetable_list = new ArrayList<>();
    /**
     * Set only in showData, when the first record's period starts with A or 1 in any case. It
     * turns on week filtering and the menu item.
     */
    private boolean weekly = false;
    /**
     * Which week's records pass the filter, either 1 or 2. It starts at 1 to match the week_one
     * title.
     */
    private int weekNo = 1;
    /**
     * Menu title labels, "A"/"B" or "1"/"2", picked from the first record's prefix.
     */
    private String week_one= "";
    private String week_two = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.timetable_day_layout, container, false);

        dataBase = DataBaseManager.getInstance(getActivity());

        Bundle bundle = this.getArguments();
        assert bundle != null;
        // Indexes days_of_week in showData, where 0 is treated as the first page and 4 as the
        // last.
        int pos = bundle.getInt("position");

        adno = bundle.getString("adno");

        // Clears rows left by an earlier view of this page before the adapter is bound to the list.
        timetable_list.clear();

        adapter = new TimeTableAdapter(Objects.requireNonNull(getActivity()), timetable_list);
        ListView lv= rootView.findViewById(R.id.timetable_lv);
        lv.setAdapter(adapter);

        showData(pos, rootView);

        // Returning true consumes every touch that reaches the page's root view, so it does not
        // pass to views beneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.timetable_menu, menu);
        MenuItem item = menu.findItem(R.id.show_week);
        // The title starts at week_one because weekNo starts at 1.
        if(!weekly){
            item.setVisible(false);
        }
        else{
            item.setTitle("Week "+week_one);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.show_week:
                // For example, with labels A/B, weekNo 1 becomes 2, the title reads "Week B", and
                // only records whose period starts with B or 2 stay listed.
                if(weekNo == 1){
                    weekNo = 2;
                    item.setTitle("Week "+week_two);
                    try {
                        displayTimeTable(json, day_name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    weekNo = 1;
                    item.setTitle("Week "+week_one);
                    try {
                        displayTimeTable(json, day_name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showData(int pos, View rootView){
        days = getResources().getStringArray(R.array.days_of_week);

        TextView t = rootView.findViewById(R.id.textView_day);
        t.setText(days[pos]);
        // substring(0,3) needs a label of at least three characters.
        day_name = days[pos].substring(0,3);
        if(pos == 0){
            ImageView im = rootView.findViewById(R.id.imageView_left);
            im.setVisibility(View.INVISIBLE);
        }
        if(pos == 4){
            ImageView im = rootView.findViewById(R.id.imageView_right);
            im.setVisibility(View.INVISIBLE);
        }


        json = dataBase.getTimetable(adno);
        try {

            JSONArray array = new JSONArray(json);
            // Only the first record decides the mode, for example "A:1" gives A/B and "1:3" gives
            // 1/2. An empty array makes getJSONObject(0) throw, and weekly stays false.
            String period = array.getJSONObject(0).getString("period");
            if(period.toUpperCase().startsWith("A") ||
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
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Runs even when week detection failed. Unparseable json throws again here, is caught,
            // and leaves the list empty.
            displayTimeTable(json, day_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }




    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Rebuilds timetable_list from s, keeping records whose "day" contains the given day name and,
     * in weekly mode, whose period prefix belongs to weekNo.
     */
    public void displayTimeTable(String s,  String day) throws JSONException{
        JSONArray array = new JSONArray(s);
        String sub, start, end, period, teach, recordDay;
        timetable_list.clear();
        // A weekend name shows Monday's lessons instead.
        if(day.equals("Sat") || day.equals("Sun")){
            day = "Mon";
        }

        for(int i = 0; i< array.length();i++){
            sub = array.getJSONObject(i).getString("sub");
            start = array.getJSONObject(i).getString("start");
            end = array.getJSONObject(i).getString("end");
            teach = array.getJSONObject(i).getString("teach");
            recordDay = array.getJSONObject(i).getString("day");
            period = array.getJSONObject(i).getString("period");
            if(recordDay.toLowerCase().contains(day.toLowerCase())){

                HashMap<String, String> items = new HashMap<>();
                items.put("start", start);
                items.put("end", end);
                items.put("teacher", teach);
                items.put("lesson", sub);
                try {
                    // For example, "A:3" gives "Period 3" and "A:Reg" gives "Registration". A
                    // period with no colon leaves per with one element, so per[1] throws and the
                    // raw period is shown.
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

                // In weekly mode, records whose prefix fits neither week are left out.
                if(weekly){
                    if(weekNo == 1){
                        if(period.toUpperCase().startsWith("A")|| period.toUpperCase().startsWith("1")){
                            timetable_list.add(items);
                        }
                    }
                    if(weekNo == 2){
                        if(period.toUpperCase().startsWith("B")|| period.toUpperCase().startsWith("2")){
                            timetable_list.add(items);
                        }
                    }
                }
                else{
                    timetable_list.add(items);
                }
            }

        }


        // The list was refilled in place, so the adapter must be told to redraw.
        adapter.notifyDataSetChanged();

    }


}
