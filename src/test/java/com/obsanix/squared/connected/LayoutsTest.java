/*
 * Inflates each layout named in LAYOUTS with the launched activity and checks that every id listed
 * beside it exists in the inflated tree. A layout or id that is renamed or removed in the
 * resources fails here, named in the message, before any screen that uses it is opened. The same
 * id, such as textView_header, may appear under several layouts and is checked in each one's own
 * tree.
 */
package com.obsanix.squared.connected;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;

/** Every layout the code inflates inflates, and holds the ids the code then looks up. */
public class LayoutsTest extends AppTest {

    /**
     * Each entry is the layout name, a colon and a space, then its ids separated by single spaces;
     * the test splits on exactly those separators, so any other spacing changes what is looked up.
     */
    private static final String[] LAYOUTS = {
            "activity_main: drawer_layout imageView_schoolLogo textView_banner tab_content lock_screen lock_message lock_pin lock_retry navigation drawer_list",
            "actionbar_title: actionbar_text",
            "addschool_layout: school_mobile school_search button_find school_list",
            "webview_layout: webView",
            "ach_row: textView_date textView_line1 textView_line2 textView_line3 imageView9",
            "archived_data: btn_showSMS btn_showEmail view_background listView_archive",
            "archived_row: archived_date archived_msg",
            "att_row: textView_date textView_stat imageView9 textView10 textView11 imageView10 imageView11",
            "call_layout: button_call button_cancel",
            "charts_layout: attendance_header piechart greenDOT_Text redDOT_Text blackDOT_Text yellowDOT_Text lateMarks_Text",
            "contactdetails_layout: textView_title view1 txtForename txtSurname txtEmail txtMobile btn_update",
            "daily_layout: diary_rel imageView_left textView_day imageView_right button_upcoming list_empty daily_diary",
            "daily_row: daily_icon daily_time daily_description",
            "dates_header_item: textView_header",
            "dates_row_item: textView_date textView_diary_data",
            "forms_layout: form_list",
            "forms_row: form_name",
            "home_layout: listView_homeButtons",
            "homefragment_row: iv_homeIcon tv_homeText",
            "image_layout: imageView6",
            "information_row: info_icon info_title info_date",
            "key_contacts_row: contacts_img name Line1 Line2 Line3",
            "listview_layout: listView_global",
            "message_row_in: message_date messageTextLeft",
            "message_row_out: message_date messageTextRight imageView6",
            "message_thread_row: thread_name thread_school thread_message thread_unread",
            "messages_layout: search recyclerView",
            "month_scroller_layout: ic_chevron_left month ic_chevron_right compactcalendar_view calendar_list",
            "monthly_header_item: textView_header",
            "monthly_layout: ic_chevron_left month ic_chevron_right compactcalendar_view imageView12 textView_a imageView13 textView_b list_empty calendar_list",
            "monthly_layout_attendance: diary_rel ic_chevron_left month ic_chevron_right compactcalendar_view button_charts calendar_list",
            "monthly_row_item: textView_time textView_description imageView_addtocal",
            "pincode_layout: textView1 editText1",
            "resources_header_item: textView_header",
            "resources_layout: listView",
            "resources_row_item: resource_title resource_description",
            "school_diary_layout: button_daily button_month view_background diary_frame",
            "security_layout: pin_cardView finger_cardView face_cardView textView textView1 textView3",
            "settings_layout: textView_title view1 simpleListView",
            "settings_row: settings_school",
            "student_selector: student_background textView_child textView_year",
            "students_layout: pager linerDots spring_dots_indicator last_updated listView_students",
            "timetable_day_layout: imageView_left textView_day imageView_right timetable_lv",
            "timetable_layout: imageViewLeft DayTextView imageViewRight tt_list",
            "timetable_row: tt_period tt_lesson tt_teacher tt_time",
            "upcoming_layout: listView",
            "viewmessages: messages_listview editText1 imageView imageView5",
    };

    @Test
    public void everyLayoutInflatesWithTheIdsTheCodeFinds() {
        // Launching first provides an activity, whose themed context is used for inflation so that
        // layouts referring to theme attributes can resolve them.
        device.launch();
        LayoutInflater inflater = LayoutInflater.from(device.activity());
        for (String entry : LAYOUTS) {
            String[] parts = entry.split(": ");
            // getIdentifier gives 0 for an unknown layout name, and inflating 0 then throws
            // Resources.NotFoundException, so a missing layout fails with that exception rather
            // than with the assertion message.
            int layout = device.app.getResources().getIdentifier(parts[0], "layout", device.app.getPackageName());
            // With no parent the root's layout params are not applied, which does not matter
            // because only ids are checked.
            View view = inflater.inflate(layout, null);
            for (String id : parts[1].split(" ")) {
                int viewId = device.app.getResources().getIdentifier(id, "id", device.app.getPackageName());
                // findViewById searches the whole inflated tree, root included. A failure reads,
                // for example, "daily_row lacks daily_time".
                assertNotNull(parts[0] + " lacks " + id, view.findViewById(viewId));
            }
        }
    }
}
