/*
 * Tests the School Diary against the seeded key dates of school 1001: the day view with its arrows
 * and swipes, the month calendar with its marks, list and taps, and Upcoming. The expected rows
 * are worked out from today's date, just as the seed places them, so the tests hold on any day.
 * Adding an entry is checked in the calendar provider's Events table, after the test answers the
 * permission prompt.
 */
package com.obsanix.squared.connected;

import static java.util.Calendar.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import device.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import org.junit.Test;

/** The School Diary: the day view, the month view and Upcoming, and adding entries to the phone's calendar. */
public class DiaryTest extends AppTest {
    /**
     * The index here is the weekday index that goTo and assertDay use: 0 is Monday and 4 is
     * Friday.
     */
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};
    // the seed's key dates K1..K6 and K10 (K3's day) of school 1001: title, time shown, start and end (minutes of the day)
    private static final String[] TITLE = {"Year 5 trip to the Royal Armouries", "Christmas Jumper Day",
            "Flu Vaccinations", "INSET Day - school closed", "Parents Evening", "Sports Day", "School Photographs"};
    private static final String[] TIME = {"09:00", "All Day", "09:30", "All Day", "15:30", "All Day", "13:30"};
    /**
     * Minutes of the day: 540 is 09:00 and 1140 is 19:00, and an All Day entry runs from 0 to
     * 1439, which is 00:00 to 23:59.
     */
    private static final int[] START = {540, 0, 570, 0, 930, 0, 810}, END = {900, 1439, 720, 1439, 1140, 1439, 900};
    private static final String ADDED = "This event has been added to your calendar.";
    /**
     * Months from this month to the month on screen. monthly() resets it and showMonth keeps it in
     * step, since the test sees only the taps.
     */
    private int shownMonth;

    /** K(k+1)'s day, from today as the seed resolves it (the week as Calendar counts it in the default locale). */
    private static Calendar day(int k) {
        Calendar c = Calendar.getInstance();
        // K1 and K2 fall on Tuesday and Thursday of the current week.
        if (k < 2) c.set(DAY_OF_WEEK, k == 0 ? TUESDAY : THURSDAY);
        else if (k == 2 || k == 6) {
            // K3 and K10 share the 15th of last month, the one day with two entries.
            c.set(DAY_OF_MONTH, 1);
            c.add(MONTH, -1);
            c.set(DAY_OF_MONTH, 15);
        } else c.add(DATE, new int[]{10, 40, 75}[k - 3]);
        // Resolving the pending set now means later set calls, such as DAY_OF_MONTH on the copy in
        // tapCell, start from this date instead of mixing with a pending weekday.
        c.getTimeInMillis();
        return c;
    }

    private static long secs(int k, boolean end) {
        Calendar c = day(k);
        int minutes = (end ? END : START)[k];
        c.set(HOUR_OF_DAY, minutes / 60);
        c.set(MINUTE, minutes % 60);
        c.set(SECOND, 0);
        c.set(MILLISECOND, 0);
        // Epoch seconds in the default time zone, for example index 4's end at 19:00:00 on its
        // day.
        return c.getTimeInMillis() / 1000;
    }

    private static String format(String pattern, Calendar c) {
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** Months from this month to K(k+1)'s month. */
    private static int monthOffset(int k) {
        Calendar now = Calendar.getInstance(), c = day(k);
        return (c.get(YEAR) - now.get(YEAR)) * 12 + c.get(MONTH) - now.get(MONTH);
    }

    /** The key dates chosen, by start, under "MMMM yyyy" headers, as the month list (or Upcoming, with the day) shows them. */
    private static List<String> listing(boolean withDay, IntPredicate which) {
        List<String> out = new ArrayList<>();
        String month = "";
        // All indices are sorted by start before filtering, so the order matches the app's order.
        // K3 at 570 (09:30) comes before K10 at 810 (13:30).
        for (int k : IntStream.range(0, TITLE.length).boxed().sorted((a, b) -> Long.compare(secs(a, false), secs(b, false)))
                .mapToInt(Integer::intValue).filter(which).toArray()) {
            // A header is added only when the month changes, so two entries in one month share one
            // header.
            if (!format("MMMM yyyy", day(k)).equals(month)) out.add(month = format("MMMM yyyy", day(k)));
            out.add((withDay ? format("d MMM", day(k)) + " " : "") + TIME[k] + " " + TITLE[k]);
        }
        return out;
    }

    /** The texts of each row of a shown list, a row's texts joined by spaces. */
    private List<String> rows(String list) {
        List<String> out = new ArrayList<>();
        ListView view = (ListView) device.findOrNull(list);
        // An absent list gives an empty result, which matches a day or month with no entries.
        for (int i = 0; view != null && i < view.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(view.getAdapter().getView(i, null, view), texts);
            out.add(String.join(" ", texts));
        }
        return out;
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view adds nothing, and neither do its children, so a row's text is only what
        // can be seen.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** The events in the phone's calendar are K(k+1) for each k given, in that order. */
    private void assertAdded(int... ks) {
        Cursor c = device.app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"calendar_id", "title", "dtstart", "dtend", "eventTimezone"}, null, null, "_id");
        // The count must match exactly, so any extra event fails the test.
        assertEquals(ks.length, c.getCount());
        for (int k : ks) {
            c.moveToNext();
            // Each event must carry calendar id 3, the zone Europe/London and the entry's times in
            // milliseconds.
            assertEquals(Arrays.asList(3L, TITLE[k], secs(k, false) * 1000, secs(k, true) * 1000, "Europe/London"),
                    Arrays.asList(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3), c.getString(4)));
        }
        c.close();
    }

    // ---- the day view

    private static int todayIndex() {
        int weekday = Calendar.getInstance().get(DAY_OF_WEEK);
        // Weekends map to Monday and weekdays to 0 to 4; Wednesday gives 4 - 2 = 2.
        return weekday == SATURDAY || weekday == SUNDAY ? 0 : weekday - MONDAY;
    }

    private Device diary() {
        return signedIn().tap("School Diary");
    }

    private void goTo(int day) {
        // Reads the weekday on screen and taps one arrow per day, which assumes each tap moves
        // exactly one day.
        int at = Arrays.asList(DAYS).indexOf(((TextView) device.find("textView_day")).getText().toString());
        for (; at < day; at++) device.tap("imageView_right");
        for (; at > day; at--) device.tap("imageView_left");
    }

    /** The day view shows that weekday, its arrows but the one at an end, and its entries or the empty text. */
    private void assertDay(int day) {
        assertShows(DAYS[day] + "  #textView_day");
        assertEquals(day > 0, visible("imageView_left"));
        assertEquals(day < 4, visible("imageView_right"));
        // In the seed's week only Tuesday (K1) and Thursday (K2) have entries.
        int k = day == 1 ? 0 : day == 3 ? 1 : -1;
        assertEquals(k < 0 ? List.of() : List.of(TIME[k] + " " + TITLE[k]), rows("daily_diary"));
        // The empty text shows exactly when the day has no entry.
        assertEquals(k < 0, visible("No entries for this day"));
    }

    @Test
    public void theDiaryOpensOnTodaysWeekdayOrOnMondayAtWeekends() {
        diary();
        assertDay(todayIndex());
    }

    @Test
    public void theArrowsStepMondayToFridayHidingTheArrowAtEitherEnd() {
        diary();
        goTo(0);
        assertDay(0);
        for (int day = 1; day <= 4; day++) {
            device.tap("imageView_right");
            assertDay(day);
        }
        device.tap("imageView_left");
        assertDay(3);
    }

    @Test
    public void swipesOnTheListStepToTheDayBeforeAndAfter() {
        diary();
        goTo(1);
        device.swipe("daily_diary", false);
        assertDay(0);
        goTo(3);
        device.swipe("daily_diary", true);
        assertDay(4);
    }

    @Test
    public void aSwipePastMondayOrFridayStaysOnThatDay() {
        diary();
        for (int day : new int[]{0, 4}) {
            Calendar c = Calendar.getInstance();
            c.set(DAY_OF_WEEK, MONDAY + day);
            c.set(HOUR_OF_DAY, 10);
            long start = c.getTimeInMillis() / 1000;
            // Adds a one-hour Book Week entry at 10:00 on Monday (K20) and on Friday (K24) of this
            // week.
            store("insert into SchoolKeyDates (id, schoolID, description, iconpath, schooltime, startdate, enddate, active) values (?, '1001', 'Book Week', '', '10:00', ?, ?, '1')",
                    "K" + (20 + day), String.valueOf(start), String.valueOf(start + 3600));
        }
        // Going to Tuesday first means at least one arrow tap happens before Monday shows, even
        // when the diary opened on Monday.
        goTo(1);
        goTo(0);
        // A swipe with false steps to the day before, so on Monday the view must stay on Monday.
        device.swipe("daily_diary", false);
        assertShows("Monday  #textView_day", "Book Week");
        goTo(4);
        device.swipe("daily_diary", true);
        assertShows("Friday  #textView_day", "Book Week");
    }

    @Test
    public void tappingAnEntryAddsItToThePhonesCalendarAndConfirms() {
        diary();
        goTo(1);
        device.tap(TITLE[0]).answerPermissions(true);
        assertShows(ADDED);
        assertAdded(0);
    }

    @Test
    public void withThePermissionDeniedNothingIsAdded() {
        diary();
        goTo(3);
        device.tap(TITLE[1]).answerPermissions(false);
        assertNotShown(ADDED);
        assertAdded();
    }

    // ---- the month view

    private CompactCalendarView monthly() {
        diary().tap("Monthly");
        shownMonth = 0;
        return (CompactCalendarView) device.find("compactcalendar_view");
    }

    private void showMonth(int offset) {
        for (; shownMonth < offset; shownMonth++) device.tap("ic_chevron_right");
        for (; shownMonth > offset; shownMonth--) device.tap("ic_chevron_left");
    }

    /** A tap on the day's cell: 7 columns (Sunday first, as the app sets) and 7 rows, the days' names first. */
    private void tapCell(CompactCalendarView view, Calendar day) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar first = (Calendar) day.clone();
        first.set(DAY_OF_MONTH, 1);
        // The cell index counts from the first date row. If the 1st is a Wednesday (4), the 15th
        // is 4 - 1 + 15 - 1 = 17, which is column 3 of row 2.
        int cell = first.get(DAY_OF_WEEK) - SUNDAY + day.get(DAY_OF_MONTH) - 1;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float w = view.getWidth() / 7, h = view.getHeight() / 7;
        // The y value skips the row of weekday names and adds half a row to land in the middle of
        // the cell.
        float x = at[0] + w * (cell % 7 + 0.5f), y = at[1] + h * (cell / 7 + 1.5f);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the up event is timed 50 ms after the down.
            MotionEvent event = MotionEvent.obtain(down, down + action * 50, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        device.settle();
    }

    @Test
    public void theMonthViewMarksTheDaysOfTheMonthsEntries() {
        CompactCalendarView view = monthly();
        Calendar day = Calendar.getInstance();
        assertShows(format("MMM - yyyy", day) + "  #month");
        for (int d = 1; d <= day.getActualMaximum(DAY_OF_MONTH); d++) {
            day.set(DAY_OF_MONTH, d);
            boolean entry = false;
            // Day d should be marked exactly when a key date falls on it in this month.
            for (int k = 0; k < TITLE.length; k++) entry |= monthOffset(k) == 0 && day(k).get(DAY_OF_MONTH) == d;
            assertEquals("day " + d, entry, !view.getEvents(day.getTime()).isEmpty());
        }
    }

    @Test
    public void theMonthArrowsChangeTheMonthAndListAndMarkItsEntries() {
        CompactCalendarView view = monthly();
        // The view goes back one month and then forward two.
        for (int offset : new int[]{-1, 1}) {
            showMonth(offset);
            Calendar month = Calendar.getInstance();
            month.set(DAY_OF_MONTH, 1);
            month.add(MONTH, offset);
            assertShows(format("MMM - yyyy", month) + "  #month");
            List<String> listed = listing(false, k -> monthOffset(k) == offset);
            assertEquals(format("MMMM yyyy", month), listed, rows("calendar_list"));
            assertEquals(listed.isEmpty(), visible("No entries for this month"));
            for (int k = 0; k < TITLE.length; k++) if (monthOffset(k) == offset) assertFalse(view.getEvents(day(k).getTime()).isEmpty());
        }
    }

    @Test
    public void tappingADayListsThatDaysEntry() {
        CompactCalendarView view = monthly();
        // Takes the first of K1, K2 or K4 that falls in this month, or else K4, which is 10 days
        // ahead.
        int k = IntStream.of(0, 1, 3).filter(i -> monthOffset(i) == 0).findFirst().orElse(3);
        showMonth(monthOffset(k));
        tapCell(view, day(k));
        assertEquals(listing(false, i -> i == k), rows("calendar_list"));
    }

    @Test
    public void tappingADayWithTwoEntriesListsBoth() {
        CompactCalendarView view = monthly();
        showMonth(monthOffset(2));
        tapCell(view, day(2));
        assertEquals(listing(false, i -> i == 2 || i == 6), rows("calendar_list"));
    }

    @Test
    public void theMonthViewAddsAFutureEntryButDoesNotOfferAPastOne() {
        monthly();
        long now = System.currentTimeMillis() / 1000;
        // The past entry is K1 or K2 if it has already started this month; otherwise it is K3, on
        // the 15th of last month.
        int past = IntStream.of(0, 1).filter(k -> monthOffset(k) == 0 && secs(k, false) < now).findFirst().orElse(2);
        showMonth(monthOffset(past));
        View row = (View) device.find(TITLE[past]).getParent();
        // A past row hides its add icon, and tapping it asks for no permission and adds nothing.
        assertFalse(row.findViewById(R.id.imageView_addtocal).isShown());
        device.tap(TITLE[past]);
        assertNull(shadowOf(device.activity()).getLastRequestedPermission());
        assertAdded();
        showMonth(monthOffset(3));
        row = (View) device.find(TITLE[3]).getParent();
        assertTrue(row.findViewById(R.id.imageView_addtocal).isShown());
        device.tap(TITLE[3]).answerPermissions(true);
        assertShows(ADDED);
        assertAdded(3);
    }

    // ---- Upcoming

    @Test
    public void upcomingListsTheFutureKeyDatesUnderMonthHeadersAndAddsATappedOne() {
        diary().tap("Upcoming");
        long now = System.currentTimeMillis() / 1000;
        // Only entries that start strictly after now are listed, each with its day.
        assertEquals(listing(true, k -> secs(k, false) > now), rows("listView"));
        device.tap(TITLE[4]).answerPermissions(true);
        assertShows(ADDED);
        // OK closes the confirmation before the second entry is tapped.
        device.tap("OK").tap(TITLE[5]);
        assertShows(ADDED);
        assertAdded(4, 5);
    }
}
