/*
 * Shows one student's attendance marks on a month calendar, lists the marks of a tapped day, and
 * links to a pie-chart summary. onCreateView builds the calendar, the list adapter and the
 * buttons. onResume then reads the admission number from the arguments, fills in the chart button
 * and calls ShowAllDates, which turns the stored marks JSON into one calendar event per AM or PM
 * mark. Tapping a day rebuilds the shared cal_list from those events' JSON data. The chevrons
 * scroll one month at a time, and their visibility, reset on each month scroll, is what stops
 * scrolling before September and after July.
 */
package com.obsanix.squared.connected.students;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.AttendanceListAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceMonthlyFragment extends Fragment {
    
    /**
     * Static, so every instance of this fragment shares one list; it is cleared before each
     * refill, and the adapter made in onCreateView reads it directly.
     */
    private static final ArrayList<HashMap<String, String>> cal_list = new ArrayList<>();
    /**
     * Header format for the month title: a three-letter month, then the four-digit year, in the
     * device's locale.
     */
    private final SimpleDateFormat dateFormatForMonth = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    Button chart;
    /**
     * Set in onResume; ShowAllDates uses it, so ShowAllDates can only run after onResume has set
     * it.
     */
    DataBaseManager dataBase;
    /**
     * Looked up in onResume and copied into each row map that onDayClick builds.
     */
    String student_name;
    private AttendanceListAdapter adapter;
    private CompactCalendarView compactCalendarView = null;
    /**
     * Admission number taken from the fragment arguments; it stays empty when none are given, and
     * it is passed on to the chart screen.
     */
    String adno = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.monthly_layout_attendance, container, false);
        
        final ListView eventlist = view.findViewById(R.id.calendar_list);
        
        final TextView month = view.findViewById(R.id.month);
        
        // Set up here because onResume and ShowAllDates add events to this view and would fail
        // while it is null.
        compactCalendarView = view.findViewById(R.id.compactcalendar_view);
        compactCalendarView.setFirstDayOfWeek(Calendar.SUNDAY);
        compactCalendarView.setUseThreeLetterAbbreviation(true);
        compactCalendarView.setShouldDrawDaysHeader(true);
        // With this off, moving to a new month selects no day, so the list stays empty until a day
        // is tapped.
        compactCalendarView.shouldSelectFirstDayOfMonthOnScroll(false);
        compactCalendarView.setEventIndicatorStyle(CompactCalendarView.FILL_LARGE_INDICATOR);
        // The title starts at the current month, and onMonthScroll keeps it in step after that.
        month.setText(dateFormatForMonth.format(Calendar.getInstance().getTime()));
        
        compactCalendarView.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                // Returns only the tapped day's events; each one carries, as its data, the detail
                // JSONObject built in ShowAllDates.
                List<Event> eventdata = compactCalendarView.getEvents(dateClicked);
                // Clearing first means the list shows only the tapped day, and a day with no
                // events leaves it empty.
                cal_list.clear();
                if (eventdata != null) {
                    for (final Event event1 : eventdata) {
                        try {
                            assert event1.getData() != null;
                            // The data is turned back into JSON text and parsed again to read
                            // period, text, date and colour.
                            final String detaildata = event1.getData().toString();
                            JSONObject detail = new JSONObject(detaildata);
                            
                            
                            // The stored "markts" value is in seconds, so it is scaled to
                            // milliseconds for Date; for example, 1000 becomes 1000000.
                            long timestamp_M = Long.parseLong(detail.getString("date")) * 1000L;
                            Date stampM = new Date(timestamp_M);
                            
                            String strDateF = new SimpleDateFormat("EEEE dd MMM yy", Locale.UK).format(stampM);
                            String strDate = new SimpleDateFormat("d", Locale.UK).format(stampM);
                            String postfix = "th";
                            // Picks the English ordinal suffix from the day number: "1" gives
                            // "1st", "22" gives "22nd" and "23" gives "23rd", while "11", "12" and
                            // "13" fall to the default and give "11th", "12th" and "13th".
                            switch (strDate) {
                                case "1":
                                case "21":
                                case "31":
                                    postfix = "st";
                                    break;
                                case "2":
                                case "22":
                                    postfix = "nd";
                                    break;
                                case "3":
                                case "23":
                                    postfix = "rd";
                                    break;
                                default:
                                    break;
                            }
                            final String newDate = strDate + postfix;
                            
                            // Row keys for AttendanceListAdapter: period, status text, ordinal
                            // day, colour name, student name and full date.
                            HashMap<String, String> map = new HashMap<>();
                            
                            map.put("period", detail.getString("period"));
                            map.put("stat", detail.getString("text"));
                            map.put("date", newDate);
                            map.put("colour", detail.getString("colour"));
                            map.put("name", student_name);
                            map.put("full", strDateF);
                            
                            cal_list.add(map);
                            
                        } catch (JSONException e) {
                            // A malformed event drops only its own row; the other events are still
                            // listed.
                            e.printStackTrace();
                        }
                    }
                }
                
                // Runs even when the day had no events, so the cleared list shows as empty rather
                // than keeping the old rows.
                adapter.notifyDataSetChanged();
            }
            
            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                
                month.setText(dateFormatForMonth.format(firstDayOfNewMonth));
                // Reads the month number from the calendar itself with Locale.UK, so it compares
                // as a two-digit string such as "09" whatever the device locale.
                @SuppressLint("SimpleDateFormat") String MNTH = new SimpleDateFormat("MM", Locale.UK).format(compactCalendarView.getFirstDayOfCurrentMonth());
                
                // In September the left chevron is hidden, and scrollCalendar will not scroll left
                // while it is hidden, so September is the earliest month that can be reached.
                if (MNTH.equals("09")) {
                    assert getActivity() != null;
                    getActivity().findViewById(R.id.ic_chevron_left).setVisibility(View.INVISIBLE);
                } else {
                    assert getActivity() != null;
                    getActivity().findViewById(R.id.ic_chevron_left).setVisibility(View.VISIBLE);
                }
                
                // In July the right chevron is hidden, which in the same way makes July the last
                // month that can be reached.
                if (MNTH.equals("07")) {
                    assert getActivity() != null;
                    getActivity().findViewById(R.id.ic_chevron_right).setVisibility(View.INVISIBLE);
                } else {
                    assert getActivity() != null;
                    getActivity().findViewById(R.id.ic_chevron_right).setVisibility(View.VISIBLE);
                }
                
            }
        });
        
        // Both chevrons empty the day list first, because the tapped day's rows would not belong
        // to the new month.
        view.findViewById(R.id.ic_chevron_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal_list.clear();
                adapter.notifyDataSetChanged();
                scrollCalendar("LEFT");
            }
        });
        
        view.findViewById(R.id.ic_chevron_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cal_list.clear();
                adapter.notifyDataSetChanged();
                scrollCalendar("RIGHT");
            }
        });
        
        // The month shown first is held to the same September and July limits as a scrolled one.
        String firstMonth = new SimpleDateFormat("MM", Locale.UK).format(compactCalendarView.getFirstDayOfCurrentMonth());
        if (firstMonth.equals("09")) view.findViewById(R.id.ic_chevron_left).setVisibility(View.INVISIBLE);
        if (firstMonth.equals("07")) view.findViewById(R.id.ic_chevron_right).setVisibility(View.INVISIBLE);

        // Kept as a field because onResume sets its colour and text after this view exists.
        chart = view.findViewById(R.id.button_charts);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Opens the summary for the same student in place of the diary container; it is
                // added to the back stack so Back returns here.
                Fragment Chartfragment = new ChartFragment();
                
                assert getFragmentManager() != null;
                FragmentTransaction transaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
                
                // Store the Fragment in stack
                transaction.replace(R.id.diary_rel, Chartfragment, "DIARY DAILY");
                transaction.addToBackStack("DIARY UPCOMING");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                
                Bundle bundle = new Bundle();
                // ChartFragment reads "adno" in its onResume, and without it that screen queries
                // with an empty number.
                bundle.putString("adno", adno);
                Chartfragment.setArguments(bundle);
                
                transaction.commit();
            }
        });
        
        // Built on the shared cal_list, so the rows change by clearing or filling that list and
        // then calling notifyDataSetChanged.
        adapter = new AttendanceListAdapter(getActivity(), cal_list, this);
        eventlist.setAdapter(adapter);
        
        // Returning true consumes any touch that reaches the root view, so it does not pass to
        // views behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        
        return view;
    }
    
    /**
     * Rebuilds every calendar event from the stored marks JSON. Its keys are day timestamps in
     * seconds, and each key holds optional "AM" and "PM" objects with "stat_map", "mark" and
     * "markts".
     */
    private void ShowAllDates() {
        cal_list.clear();
        // Removing the old events first keeps a repeat call from doubling each mark on the
        // calendar.
        compactCalendarView.removeAllEvents();
        String getMarks;
        
        getMarks = dataBase.getMarks(adno);
        
        try {
            JSONObject attendMarks = new JSONObject(getMarks);
            if (attendMarks.length() > 0) {
                for (int j = 0; j < attendMarks.length(); j++) {
                    // names() gives every key of the object, and the index j picks one key on each
                    // pass.
                    String item_day = Objects.requireNonNull(attendMarks.names()).getString(j);
                    JSONObject item = attendMarks.getJSONObject(item_day);
                    
                    if (item.has("AM")) {
                        JSONObject detail = new JSONObject();
                        
                        JSONObject am_item = item.getJSONObject("AM");
                        String data_text = am_item.getString("stat_map");
                        final String marktype = am_item.getString("mark");
                        // Mark "Y" replaces the status text and so turns the event green. Any
                        // other mark is drawn red, unless its stat_map already reads "Authorised
                        // Absence".
                        if (marktype.equals("Y")) {
                            data_text = "Authorised Absence";
                        }
                        
                        detail.put("period", "AM");
                        detail.put("text", data_text);
                        detail.put("date", am_item.getString("markts"));
                        
                        if (data_text.equals("Authorised Absence")) {
                            detail.put("colour", "green");
                            
                            // The day key is in seconds, so it is scaled to milliseconds; the
                            // detail object goes with the event as the data that onDayClick
                            // parses.
                            Event event = new Event(Color.parseColor("#62AE35"), Long.parseLong(item_day) * 1000L, detail);
                            compactCalendarView.addEvent(event);
                            
                        } else {
                            detail.put("colour", "red");
                            
                            Event event = new Event(Color.parseColor("#E62C36"), Long.parseLong(item_day) * 1000L, detail);
                            compactCalendarView.addEvent(event);
                            
                        }
                        
                    }
                    
                    // Same steps as the AM block, so one day can carry two events, one for each
                    // period.
                    if (item.has("PM")) {
                        JSONObject detail = new JSONObject();
                        
                        JSONObject pm_item = item.getJSONObject("PM");
                        
                        final String marktype = pm_item.getString("mark");
                        String data_text = pm_item.getString("stat_map");
                        if (marktype.equals("Y")) {
                            data_text = "Authorised Absence";
                        }
                        
                        detail.put("period", "PM");
                        detail.put("text", data_text);
                        detail.put("date", pm_item.getString("markts"));
                        
                        if (data_text.equals("Authorised Absence")) {
                            detail.put("colour", "green");
                            
                            Event event = new Event(Color.parseColor("#62AE35"), Long.parseLong(item_day) * 1000L, detail);
                            compactCalendarView.addEvent(event);
                            
                        } else {
                            detail.put("colour", "red");
                            
                            Event event = new Event(Color.parseColor("#E62C36"), Long.parseLong(item_day) * 1000L, detail);
                            compactCalendarView.addEvent(event);
                            
                        }
                        
                    }
                    
                }
                
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // cal_list was cleared above, so this empties the day list until a day is tapped.
        adapter.notifyDataSetChanged();
    }
    
    
    /**
     * Only "LEFT" and "RIGHT" have any effect. The chevron's visibility acts as the month limit
     * that onMonthScroll sets.
     */
    private void scrollCalendar(String NowScroll) {
        if (NowScroll.equals("LEFT")) {
            assert getActivity() != null;
            if (getActivity().findViewById(R.id.ic_chevron_left).getVisibility() == View.VISIBLE) {
                compactCalendarView.scrollLeft();
            }
        }
        if (NowScroll.equals("RIGHT")) {
            assert getActivity() != null;
            if (getActivity().findViewById(R.id.ic_chevron_right).getVisibility() == View.VISIBLE) {
                compactCalendarView.scrollRight();
            }
        }
    }
    
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onResume() {
        super.onResume();
        UpdateActionBar toolbar = new UpdateActionBar(getActivity());
        
        toolbar.setTitle("Attendance");
        
        // Arguments are read on every resume, so adno is set before the database lookups below.
        Bundle extras = getArguments();
        if (extras != null) {
            adno = extras.getString("adno", "");
        }
        // Cleared here as well, so coming back to this screen starts with no day rows.
        cal_list.clear();
        dataBase = DataBaseManager.getInstance(getActivity());
        student_name = dataBase.getName(adno);
        final String attendance = dataBase.getPercentage(adno);
        
        // A value of "9550" shows as 95.5; a student with no figure yet shows 0.
        float real_Att = ChartFragment.percent(attendance);
        
        // The stored colour string has to be one that Color.parseColor accepts, or the call below
        // throws.
        String major = dataBase.getMajorColour();
        
        Drawable drawableChart = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
        
        assert drawableChart != null;
        // mutate gives this button its own drawable state, so the colour filter does not tint
        // other users of the same resource.
        drawableChart = drawableChart.mutate();
        drawableChart.setColorFilter(Color.parseColor(major), PorterDuff.Mode.SRC_ATOP);
        
        chart.setBackground(drawableChart);
        
        // For example, 95.5 shows as "95.5% Attendance >"; the %% prints a literal percent sign.
        chart.setText(String.format("%s%% Attendance >", real_Att));
        
        
        compactCalendarView.removeAllEvents();
        
        ShowAllDates();
        
    }
}
