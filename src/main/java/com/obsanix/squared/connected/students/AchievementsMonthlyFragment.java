/*
 * Shows a student's achievement and behaviour records as coloured marks on a month calendar, and
 * lists the records of a tapped day below it. onCreateView builds the calendar, the arrow buttons
 * and the list adapter. onResume then fetches the database and the student's adno, and calls
 * ShowAllDates. ShowAllDates turns two JSON arrays from the database into calendar events. Each
 * event carries a JSONObject with the keys type, date, line1, line2 and line3. onDayClick reads
 * those objects back into cal_list, the list the adapter draws. onResume relies on onCreateView
 * having already set compactCalendarView and adapter.
 */
package com.obsanix.squared.connected.students;

import android.graphics.Color;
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
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.AchievementsListAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsMonthlyFragment extends Fragment {

    private AchievementsListAdapter adapter;
    /**
     * Static, so every instance of this fragment shares it. The adapter holds this same list
     * object, so it is cleared and refilled in place, and notifyDataSetChanged follows each
     * change.
     */
    private static final ArrayList<HashMap<String, String>> cal_list = new ArrayList<HashMap<String, String>>();
    /**
     * Gives the header a short month name and a four-digit year in the device locale.
     */
    private final SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    private CompactCalendarView compactCalendarView = null;
    DataBaseManager dataBase;
    /**
     * Stays empty until onResume reads the "adno" argument.
     */
    String adno = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.monthly_layout, container, false);
        final ListView lv_calendar = v.findViewById(R.id.calendar_list);
        final TextView month = v.findViewById(R.id.month);

        compactCalendarView = v.findViewById(R.id.compactcalendar_view);
        compactCalendarView.setCurrentDayIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR);
        compactCalendarView.setFirstDayOfWeek(Calendar.SUNDAY);
        compactCalendarView.setUseThreeLetterAbbreviation(true);
        compactCalendarView.setShouldDrawDaysHeader(true);
        compactCalendarView.shouldSelectFirstDayOfMonthOnScroll(false);
        compactCalendarView.setEventIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR);
        // The header starts at the current month and afterwards changes only through
        // onMonthScroll.
        month.setText(dateFormatForMonth.format(Calendar.getInstance().getTime()));

        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener(){

            @Override
            public void onDayClick(Date dateClicked) {

                // Returns the events ShowAllDates added for that day. Each one's data is the
                // JSONObject built there, so converting it to text and parsing it again gives back
                // the same five keys.
                List<Event> eventsSel = compactCalendarView.getEvents(dateClicked);
                // Cleared first so the list shows only the tapped day; a day with no events leaves
                // it empty.
                cal_list.clear();
                if (eventsSel != null) {
                    for (Event event : eventsSel) {
                        try {
                            JSONObject newOBJ = new JSONObject(
                                    Objects.requireNonNull(event.getData()).toString());

                            HashMap<String, String> eLast = new HashMap<String, String>();

                            eLast.put("date", newOBJ.getString("date"));
                            eLast.put("line3", newOBJ.getString("line3"));
                            eLast.put("line1", newOBJ.getString("line1"));
                            eLast.put("type", newOBJ.getString("type"));
                            eLast.put("line2", newOBJ.getString("line2"));
                            cal_list.add(eLast);
                        } catch (JSONException e) {
                            // A record missing one of the five keys is skipped, and the day's
                            // other records are still listed.
                            e.printStackTrace();
                        }
                    }
                }
                // adapter is assigned further down in onCreateView; this runs only on a tap, by
                // which time it is set.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                month.setText(dateFormatForMonth.format(firstDayOfNewMonth));
            }
        });

        ImageView ic_left = v.findViewById(R.id.ic_chevron_left);
        ic_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compactCalendarView.scrollLeft();
                // Moving to another month makes the tapped day's rows stale, so the list is
                // emptied.
                cal_list.clear();
                adapter.notifyDataSetChanged();
            }
        });

        ImageView ic_right = v.findViewById(R.id.ic_chevron_right);
        ic_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compactCalendarView.scrollRight();
                cal_list.clear();
                adapter.notifyDataSetChanged();
            }
        });

        adapter = new AchievementsListAdapter(getActivity(), cal_list);
        lv_calendar.setAdapter(adapter);
        // Returning true consumes touches that no child view takes, so they do not reach views
        // behind this screen.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    /**
     * Rebuilds every calendar mark from the database. It needs dataBase and adno to be set first,
     * which onResume does before calling it.
     */
    private void ShowAllDates(){
        cal_list.clear();
        // Dropping the old marks keeps repeated resumes from adding each record twice.
        compactCalendarView.removeAllEvents();

        // ACHIEVEMENTS //////////////////////////////////////////////////////////////////////////////////////////////
        String temp = dataBase.getAchievements(adno);
        // One try wraps the whole loop, so a bad record stops the rest of the achievements. The
        // behaviour section still runs because it has its own try.
        try {
            JSONArray JACH = new JSONArray(temp);
            if(JACH.length() > 0) {
                for (int i = 0; i < JACH.length(); i++) {
                    JSONObject eventObj = new JSONObject();

                    // bdate holds seconds as a string; multiplying by 1000 gives the milliseconds
                    // Date expects, e.g. "2" becomes 2000.
                    long unixSeconds = Long.parseLong(JACH.getJSONObject(i).getString("bdate"));
// Date object
                    Date date = new Date(unixSeconds * 1000L);
// format of the date
                    SimpleDateFormat DF = new SimpleDateFormat("d", Locale.UK);
                    // Gives the day of the month with no leading zero, in the default time zone.
                    String day = DF.format(date);

                    // ordinal suffix for the day of the month
                    String cl = "th";
                    // Examples: "22" becomes "22nd" and "3" becomes "3rd". "11", "12" and "13"
                    // match no case and fall to the default, giving "11th", "12th" and "13th".
                    switch(day){
                        case "1": cl = "st"; break;
                        case "21": cl = "st"; break;
                        case "31": cl = "st"; break;
                        case "2": cl = "nd"; break;
                        case "22": cl = "nd"; break;
                        case "3": cl = "rd"; break;
                        case "23": cl = "rd"; break;
                        default: cl = "th";
                    }

                    day += cl;

                    // "A" marks an achievement. These keys are exactly the ones onDayClick reads
                    // back.
                    eventObj.put("type", "A");
                    eventObj.put("date", day);
                    eventObj.put("line3", JACH.getJSONObject(i).getString("des"));
                    eventObj.put("line1", JACH.getJSONObject(i).getString("btype"));
                    // extra is optional; writing an empty line2 keeps getString("line2") in
                    // onDayClick from failing.
                    if(JACH.getJSONObject(i).has("extra"))
                        eventObj.put("line2", JACH.getJSONObject(i).getString("extra"));
                    else
                        eventObj.put("line2", "");

                    // The mark is placed at the same bdate in milliseconds. Its fixed colour sets
                    // achievements apart from the behaviour marks added below.
                    Event ev1 = new Event(Color.parseColor("#62AE35"), Long.parseLong(JACH.getJSONObject(i).getString("bdate")) * 1000L , eventObj);
                    compactCalendarView.addEvent(ev1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // BEHAVIOUR /////////////////////////////////////////////////////////////////////////////////////////////////
        temp = dataBase.getBehave(adno);
        // Same steps as the achievements section, except the type is "B" and the colour is
        // different.
        try {
            JSONArray JACH = new JSONArray(temp);
            if(JACH.length() > 0) {
                for (int i = 0; i < JACH.length(); i++) {
                    JSONObject eventObj = new JSONObject();

                    long unixSeconds = Long.parseLong(JACH.getJSONObject(i).getString("bdate"));
// Date object
                    Date date = new Date(unixSeconds * 1000L);
// format of the date
                    SimpleDateFormat DF = new SimpleDateFormat("d", Locale.UK);
                    String day = DF.format(date);

                    // ordinal suffix for the day of the month
                    String cl = "th";
                    switch(day){
                        case "1": cl = "st"; break;
                        case "21": cl = "st"; break;
                        case "31": cl = "st"; break;
                        case "2": cl = "nd"; break;
                        case "22": cl = "nd"; break;
                        case "3": cl = "rd"; break;
                        case "23": cl = "rd"; break;
                        default: cl = "th";
                    }

                    day += cl;

                    eventObj.put("type", "B");
                    eventObj.put("date", day);
                    eventObj.put("line3", JACH.getJSONObject(i).getString("des"));
                    eventObj.put("line1", JACH.getJSONObject(i).getString("btype"));
                    if(JACH.getJSONObject(i).has("extra"))
                        eventObj.put("line2", JACH.getJSONObject(i).getString("extra"));
                    else
                        eventObj.put("line2", "");

                    Event ev1 = new Event(Color.parseColor("#E62C36"), Long.parseLong(JACH.getJSONObject(i).getString("bdate")) * 1000L, eventObj);
                    compactCalendarView.addEvent(ev1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // cal_list was emptied at the start, so the list stays blank until a day is tapped.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        cal_list.clear();
        // dataBase is assigned here, before ShowAllDates, which needs it.
        dataBase = DataBaseManager.getInstance(getActivity());
        if (getArguments() != null)
            adno = getArguments().getString("adno", "");
        compactCalendarView.removeAllEvents();
        ShowAllDates();
    }
}
