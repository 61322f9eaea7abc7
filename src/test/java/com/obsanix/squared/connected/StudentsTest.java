/*
 * Robolectric tests of the Students tab, its pager of children and the menu screens of each child.
 * Helpers turn the UI into values that can be compared. rows binds every adapter position of a
 * ListView and reads one TextView from each. marks collects the event colours that the calendar
 * holds for a day. tapDay turns a day number into touch coordinates on the month grid. day()
 * builds dates relative to today, so the expected months and weekdays move with the clock.
 */
package com.obsanix.squared.connected;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.obsanix.squared.connected.students.TimeTableDayFragment;

import device.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The Students tab: the children, achievements, attendance, timetable, forms, message history. */
public class StudentsTest extends AppTest {
    /**
     * The list id that both the achievements and the attendance screens use, in their list views
     * and their calendar views.
     */
    private static final String LIST = "calendar_list";

    /**
     * Always starts from the first child in the pager, because it only signs in and taps a row of
     * the menu.
     */
    private Device open(String row) {
        return signedIn().tap("Students").tap(row);
    }

    /** Day d of this month (offset 0) or of another month, at that hour. */
    private static Calendar day(int monthOffset, int d, int hour) {
        // The current minute and second are kept; only the month, day and hour change. add runs
        // before set, so adding -1 month to the 31st first lands inside the shorter previous
        // month, and then d replaces the day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, monthOffset);
        c.set(Calendar.DAY_OF_MONTH, d);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c;
    }

    private void assertMonth(String pattern, Calendar c) {
        // Formats with the default locale, so the text matches the screen only while the app uses
        // the same locale.
        assertShows(new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime()) + "  #month");
    }

    /** One text of each row of a list, as the list binds its rows. */
    private List<String> rows(String list, int textId) {
        // getView is called for every position with no recycled view, so rows scrolled off screen
        // are bound too and the whole list is returned.
        ListView view = (ListView) device.find(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            texts.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The list row that holds the view. */
    private static View rowOf(View v) {
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        // v is now the direct child of the ListView, which is the row. The climb above throws if
        // the view has no ListView ancestor.
        return v;
    }

    private String text(String key) {
        return ((TextView) device.find(key)).getText().toString();
    }

    private int colour(int id) {
        // Resolves a colour resource to its ARGB int, the same form that TextView colours and
        // calendar events report.
        return ContextCompat.getColor(device.app, id);
    }

    private List<Integer> marks(int monthOffset, int d) {
        List<Integer> colours = new ArrayList<>();
        CompactCalendarView calendar = (CompactCalendarView) device.find("compactcalendar_view");
        // The calendar is queried at noon of the day, with one colour per event in the order
        // returned.
        for (Event e : calendar.getEvents(day(monthOffset, d, 12).getTime())) colours.add(e.getColor());
        return colours;
    }

    /** A finger on day d of the shown month (Sunday-first weeks below the day names), after a frame is drawn. */
    private void tapDay(int d) throws Exception {
        // Saving a frame lays out and draws the calendar, so it has a width and a height per day
        // before the coordinates are computed.
        device.shot("target/frame.png");
        CompactCalendarView calendar = (CompactCalendarView) device.find("compactcalendar_view");
        Calendar first = Calendar.getInstance();
        first.setTime(calendar.getFirstDayOfCurrentMonth());
        // Cell index in a Sunday-first grid. If the 1st is a Wednesday (DAY_OF_WEEK 4), day 10
        // gives 4 - 1 + 10 - 1 = 12, which is row 1, column 5, a Friday.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + d - 1;
        // x is the centre of the column, and y adds 1.5 rows so the touch lands mid-row below the
        // row of day names. For cell 12 on a view 700 px wide with 100 px rows: x = 5.5 × 100 =
        // 550 and y = 2.5 × 100 = 250.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7, y = (cell / 7 + 1.5f) * calendar.getHeightPerDay();
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 50 ms apart, make a tap; settle then
        // lets the list update run.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        device.settle();
    }

    @Test
    public void studentsPagesThroughTheChildrenWithTheirSortedMenus() {
        // The first child's menu is sorted alphabetically. The second child's menu is the same
        // list without Forms, and swiping back restores the first list.
        List<String> emily = asList("Achievements & Behaviour", "Attendance", "Class News", "Forms", "Homework Site",
                "Message History", "Reading List", "Student Portal", "Timetable");
        signedIn().tap("Students");
        assertShows("Emily Johnson", "Year 5 - Oakfield Primary School",
                "Last updated: " + new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(Calendar.getInstance().getTime()));
        assertTrue(visible("spring_dots_indicator"));
        assertEquals(emily, rows("listView_students", R.id.tv_homeText));
        device.swipe("pager", true);
        List<String> oliver = new ArrayList<>(emily);
        oliver.remove("Forms");
        assertEquals(oliver, rows("listView_students", R.id.tv_homeText));
        device.swipe("pager", false);
        assertEquals(emily, rows("listView_students", R.id.tv_homeText));
    }

    @Test
    public void theChildrensPagesAreBuiltAfreshOnResumeAndTakeMoreThanTen() {
        signedIn().tap("Students");
        device.push("Reminder", "Bring a coat").tapNotification();
        // After resuming from a notification, the pager holds two page views, one per child, with
        // no leftover copies.
        assertEquals(2, ((ViewPager) device.find("pager")).getChildCount());
        // Nine children are inserted with IDs B3 to B11. Together with the two seeded children,
        // the rebuilt pager must count 11 pages.
        for (int i = 3; i <= 11; i++) store("insert into Students (adno, SchoolID, name, year) values (?, '1001', ?, 'Year 1')", "B" + i, "Child " + i);
        device.tap("Home").tap("Students");
        assertEquals(11, ((ViewPager) device.find("pager")).getAdapter().getCount());
    }

    @Test
    public void oneChildHidesTheDotsAndTheMenuHasTheSchoolsRows() {
        signedIn().openDrawer().tap("Settings").tap("ADD");
        addSchool("river", "Riverside Academy, York");
        device.tap("Students");
        assertShows("Jack Johnson");
        // The second school has a single child, so the dots are INVISIBLE and its menu has only
        // four rows.
        assertEquals(View.INVISIBLE, device.activity().findViewById(R.id.spring_dots_indicator).getVisibility());
        assertEquals(asList("Achievements & Behaviour", "Attendance", "Forms", "Message History"), rows("listView_students", R.id.tv_homeText));
    }

    @Test
    public void achievementsListTheMonthInGreenAndRedAndArrowsAndSwipesChangeMonth() {
        open("Achievements & Behaviour");
        // Green records come first in date order, then red ones in date order: 3rd, 8th and 10th,
        // then 4th and 9th.
        assertEquals(asList("Award", "Certificate", "Merit", "Warning", "Reminder"), rows(LIST, R.id.textView_line1));
        assertEquals(colour(R.color.green), ((TextView) device.find("Merit")).getCurrentTextColor());
        assertEquals(colour(R.color.red), ((TextView) device.find("Reminder")).getCurrentTextColor());
        // The left chevron and a swipe with false each go back one month. A swipe with true and
        // the right chevron each go forward one month.
        device.tap("ic_chevron_left");
        assertMonth("MMMM - yyyy", day(-1, 1, 0));
        assertEquals(asList("18th", "20th"), rows(LIST, R.id.textView_date));
        device.swipe(LIST, true);
        assertMonth("MMMM - yyyy", day(0, 1, 0));
        // Back on this month, the dates list in the same green-then-red order.
        assertEquals(asList("3rd", "8th", "10th", "4th", "9th"), rows(LIST, R.id.textView_date));
        device.swipe(LIST, false);
        assertMonth("MMMM - yyyy", day(-1, 1, 0));
        device.tap("ic_chevron_right");
        assertMonth("MMMM - yyyy", day(0, 1, 0));
    }

    @Test
    public void anAchievementRowExpandsAndCollapses() {
        // imageView9 toggles the second and third lines together, and the third line holds the
        // description.
        View row = rowOf(open("Achievements & Behaviour").find("Award"));
        TextView extra = row.findViewById(R.id.textView_line2), description = row.findViewById(R.id.textView_line3);
        assertEquals(View.GONE, description.getVisibility());
        device.tap(row.findViewById(R.id.imageView9));
        assertEquals("Star of the Week", description.getText().toString());
        assertTrue(extra.getVisibility() == View.VISIBLE && description.getVisibility() == View.VISIBLE);
        device.tap(row.findViewById(R.id.imageView9));
        assertTrue(extra.getVisibility() == View.GONE && description.getVisibility() == View.GONE);
    }

    @Test
    public void achievementsCalendarMarksThemAndListsATappedDay() throws Exception {
        open("Achievements & Behaviour").tap("Calendar");
        int green = colour(R.color.green), red = colour(R.color.red);
        // Day 3 carries one green mark and day 4 one red mark. Tapping a day narrows the list to
        // that day's records, including the description line.
        assertEquals(asList(green), marks(0, 3));
        assertEquals(asList(red), marks(0, 4));
        tapDay(4);
        assertEquals(asList("Warning"), rows(LIST, R.id.textView_line1));
        tapDay(3);
        assertEquals(asList("3rd"), rows(LIST, R.id.textView_date));
        assertEquals(asList("Star of the Week"), rows(LIST, R.id.textView_line3));
    }

    @Test
    public void attendanceListsTheMonthsAmAndPmMarks() {
        open("Attendance");
        assertMonth("MMMM - yyyy", day(0, 1, 0));
        // Each row's textView11 reads the period, a dash and the status, and this month has 16 of
        // them.
        List<String> periods = rows(LIST, R.id.textView11);
        assertEquals(16, periods.size());
        assertTrue(periods.toString(), periods.contains("AM - Authorised Absence") && periods.contains("PM - Unauthorised Absence"));
        // An expanded Present row shows its text but neither contact icon.
        View row = rowOf(device.find("Present"));
        device.tap(row.findViewById(R.id.imageView9));
        assertTrue(row.findViewById(R.id.textView11).isShown());
        assertFalse(row.findViewById(R.id.imageView10).isShown() || row.findViewById(R.id.imageView11).isShown());
        device.tap("ic_chevron_left");
        // After going back one month, the list holds 5 rows.
        assertEquals(5, rows(LIST, R.id.textView_stat).size());
    }

    @Test
    public void anUnauthorisedMarkOffersTheCallDialogAndAMessage() {
        // An expanded unauthorised row offers a call icon (imageView10) and a message icon
        // (imageView11). The contact prompt shows once the row is scrolled up.
        View row = rowOf(open("Attendance").find("Unauthorised Absence"));
        device.tap(row.findViewById(R.id.imageView9));
        assertEquals("PM - Unauthorised Absence", ((TextView) row.findViewById(R.id.textView11)).getText().toString());
        ListView list = (ListView) device.find(LIST);
        list.setSelection(list.getPositionForView(row)); // the user scrolls the row up
        device.settle();
        assertShows("Contact the school about this absence:");
        device.tap(row.findViewById(R.id.imageView10));
        assertShows("Call\\n0113 496 0001", "Cancel");
        device.tap("button_call");
        assertEquals(Intent.ACTION_DIAL, device.sentIntents.get(0).getAction());
        assertEquals("tel:0113 496 0001", device.sentIntents.get(0).getDataString());
        // After the dial intent is sent, the call dialog closes.
        assertFalse(visible("button_call"));
        device.tap(row.findViewById(R.id.imageView11));
        assertShows("Absence Hotline  #actionbar_text");
        // The absence form is prefilled with the child's name and the date of the mark, the 9th of
        // this month, in UK "EEEE dd MMM yy" form; the hour 13 does not appear.
        assertEquals("Emily Johnson - " + new SimpleDateFormat("EEEE dd MMM yy", Locale.UK).format(day(0, 9, 13).getTime()), text("editText1"));
    }

    @Test
    public void theMonthListsReadTheirMonthOnAPhoneInAnotherLanguage() {
        Locale english = Locale.getDefault();
        // The default locale is switched to French and always restored in finally, so later tests
        // keep the original locale. Both month lists must still find all their rows under French
        // month names.
        Locale.setDefault(Locale.FRANCE);
        try {
            open("Attendance");
            assertEquals(16, rows(LIST, R.id.textView11).size());
            device.back().tap("Achievements & Behaviour");
            assertEquals(asList("Award", "Certificate", "Merit", "Warning", "Reminder"), rows(LIST, R.id.textView_line1));
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void attendanceCalendarMarksInColoursAndStopsAtSeptemberAndJuly() {
        open("Attendance").tap("Calendar");
        int green = colour(R.color.green), red = colour(R.color.red);
        // Day 5 holds a green mark and a red mark, day 9 two red marks, and the 26th of last month
        // one red mark.
        assertEquals(asList(green, red), marks(0, 5));
        assertEquals(asList(red, red), marks(0, 9));
        assertEquals(asList(red), marks(-1, 26));
        // The left chevron is tapped until it hides, at most 11 times.
        for (int i = 0; i < 11 && visible("ic_chevron_left"); i++) device.tap("ic_chevron_left");
        // Steps back from this month to the latest September that is not after it; if this month
        // is September, it stays.
        Calendar month = day(0, 1, 0);
        while (month.get(Calendar.MONTH) != Calendar.SEPTEMBER) month.add(Calendar.MONTH, -1);
        assertMonth("MMM yyyy", month);
        // The range starts at that September. The right chevron then stops 10 months later, at
        // July.
        assertFalse(visible("ic_chevron_left"));
        for (int i = 0; i < 11 && visible("ic_chevron_right"); i++) device.tap("ic_chevron_right");
        month.add(Calendar.MONTH, 10);
        assertMonth("MMM yyyy", month);
        assertFalse(visible("ic_chevron_right"));
    }

    @Test
    public void percentageButtonOpensTheChartWithTheFourFigures() {
        // The button label carries the attendance figure. The chart's four figures and slices
        // match in order, and 93.5 + 3.5 + 1.5 + 1.5 = 100.
        open("Attendance").tap("Calendar").tap("93.5% Attendance >");
        assertEquals(asList("Attendance 93.5%", "Authorised 3.5%", "Unauthorised 1.5%", "Unexplained 1.5%"),
                asList(text("greenDOT_Text"), text("redDOT_Text"), text("blackDOT_Text"), text("yellowDOT_Text")));
        List<Float> slices = new ArrayList<>();
        for (PieEntry e : ((PieChart) device.find("piechart")).getData().getDataSet().getEntries()) slices.add(e.getValue());
        assertEquals(asList(93.5f, 3.5f, 1.5f, 1.5f), slices);
    }

    @Test
    public void theChartCountsBothLateMarksAndEachSliceKeepsItsCategorysColour() {
        open("Attendance").tap("Calendar").tap("button_charts");
        // The first child's late marks add up to 3.
        assertEquals("Late Marks 3", text("lateMarks_Text"));
        device.back().back().swipe("pager", true).tap("Attendance").tap("Calendar").tap("button_charts");
        // The second child's three slices run green, red and yellow, skipping the unauthorised
        // colour. A missing category must not shift the colours of the slices that follow it.
        PieDataSet slices = ((PieChart) device.find("piechart")).getData().getDataSet();
        assertEquals(asList(colour(R.color.green), colour(R.color.red), colour(R.color.yellow)),
                asList(slices.getColor(0), slices.getColor(1), slices.getColor(2)));
    }

    @Test
    public void aChildWithNoFiguresYetHasNoughtsInTheCalendarAndChart() {
        signedIn();
        // Empty percentage strings must read as 0.0 everywhere, including the button label.
        store("update Students set PercentageAttendance = '', AuthAbsencesPerc = '', UnauthAbsencesPerc = '', UnexpAbsencesPerc = '' where adno = 'A1001'");
        device.tap("Students").tap("Attendance").tap("Calendar").tap("0.0% Attendance >");
        assertEquals(asList("Attendance 0.0%", "Authorised 0.0%", "Unauthorised 0.0%", "Unexplained 0.0%"),
                asList(text("greenDOT_Text"), text("redDOT_Text"), text("blackDOT_Text"), text("yellowDOT_Text")));
    }

    @Test
    public void anAuthorisedPmMarkReadsAuthorisedAbsenceInTheDayList() throws Exception {
        // On the second child's day 3, the list shows Present and then Authorised Absence.
        signedIn().tap("Students").swipe("pager", true).tap("Attendance").tap("Calendar");
        tapDay(3);
        assertEquals(asList("Present", "Authorised Absence"), rows(LIST, R.id.textView_stat));
    }

    @Test
    public void timetableShowsTodayAndArrowsAndSwipesMoveMondayToFriday() {
        // Monday is index 0. Saturday gives 5 and Sunday gives -1, and both fall back to Monday. A
        // Wednesday gives 4 - 2 = 2.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        if (today < 0 || today > 4) today = 0;
        open("Timetable");
        assertShows(asList("Mon", "Tue", "Wed", "Thu", "Fri").get(today) + "  #DayTextView");
        String first = asList("Maths", "Spelling", "Reading", "Handwriting", "Computing").get(today);
        // Each day starts with Registration, followed by that day's first lesson.
        assertEquals(asList("Registration", first), rows("tt_list", R.id.tt_lesson).subList(0, 2));
        // Left is tapped until it hides, at most four times, to reach Monday. Swipes with true and
        // the right arrow each move one day forward, and the right arrow hides on Friday.
        for (int i = 0; i < 4 && visible("imageViewLeft"); i++) device.tap("imageViewLeft");
        assertShows("Mon  #DayTextView", "Maths");
        device.swipe("tt_list", true).tap("imageViewRight").swipe("tt_list", true);
        assertShows("Thu  #DayTextView", "Handwriting");
        device.tap("imageViewRight");
        assertShows("Fri  #DayTextView", "Computing");
        assertFalse(visible("imageViewRight"));
        device.swipe("tt_list", false);
        assertShows("Thu  #DayTextView", "Handwriting");
    }

    @Test
    public void weekToggleSwitchesATwoWeekTimetable() {
        open("Timetable");
        for (int i = 0; i < 4 && visible("imageViewLeft"); i++) device.tap("imageViewLeft");
        // Each tap flips the toggle's label between Week A and Week B and swaps in the other
        // week's Monday lessons.
        device.tap("Week A");
        assertShows("Week B", "Mon  #DayTextView");
        assertEquals(asList("Registration", "Times Tables", "Design and Technology"), rows("tt_list", R.id.tt_lesson));
        device.tap("Week B");
        assertShows("Week A", "Maths");
    }

    @Test
    public void formsListsTheChildsFormsAndOpensOne() {
        open("Forms");
        // The first child's two forms list by name. Tapping one opens its web page with the form
        // name as the title.
        assertEquals(asList("School Trip Consent", "School Dinner Choices"), rows("form_list", R.id.form_name));
        device.tap("School Dinner Choices");
        assertShows("[web] https://forms.oakfield-primary.example/dinner-choices", "School Dinner Choices  #actionbar_text");
    }

    @Test
    public void messageHistoryListsSmsAndEmailOrToastsNone() {
        // The SMS history loads first with 3 entries, and Email switches the list to 2.
        open("Message History").waitFor(1000);
        assertEquals(3, rows("listView_archive", R.id.archived_msg).size());
        device.tap("Email").waitFor(1000);
        assertEquals(2, rows("listView_archive", R.id.archived_msg).size());
        assertShows("Autumn term report for Emily Johnson is now available.");
        device.back().swipe("pager", true).tap("Message History").tap("Email").waitFor(1000);
        // The second child has no email, so the list is empty and a toast says so.
        assertEquals("Sorry, no EMAIL to display", String.valueOf(device.lastToast()));
        assertTrue(rows("listView_archive", R.id.archived_msg).isEmpty());
    }

    @Test
    public void aFailedHistoryFetchEmptiesTheListAndSaysSo() {
        open("Message History").waitFor(1000);
        // The user hash is spoiled after the first load, so the Email fetch fails. The list is
        // emptied instead of keeping the SMS rows.
        db().StoreUser("U1", "not-the-hash");
        device.tap("Email").waitFor(1000);
        assertShows("Sorry, there's been an error.");
        assertTrue(rows("listView_archive", R.id.archived_msg).isEmpty());
    }

    @Test
    public void timeTableDayFragmentShowsTheGivenDaysLessons() {
        signedIn().tap("Students");
        // The fragment is placed straight into the Students tab holder. Position 4 is Friday, and
        // adno names the first child.
        Fragment tab = ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentByTag("tab1");
        Bundle args = new Bundle();
        args.putInt("position", 4);
        args.putString("adno", "A1001");
        Fragment day = new TimeTableDayFragment();
        day.setArguments(args);
        tab.getChildFragmentManager().beginTransaction().replace(R.id.tab2_baseFragment, day).commit();
        device.settle();
        assertShows("Friday  #textView_day");
        assertEquals(asList("Registration", "Computing", "RE", "PSHE"), rows("timetable_lv", R.id.tt_lesson));
        Bundle monday = new Bundle(args);
        monday.putInt("position", 0);
        Fragment neighbour = new TimeTableDayFragment();
        neighbour.setArguments(monday);
        // The Monday fragment is added without a container, so Friday's list stays the one shown,
        // and Friday shows no right arrow.
        tab.getChildFragmentManager().beginTransaction().add(neighbour, "neighbour").commit();
        device.settle();
        assertEquals(asList("Registration", "Computing", "RE", "PSHE"), rows("timetable_lv", R.id.tt_lesson));
        assertFalse(visible("imageView_right"));
    }
}
