/*
 * Shows a tab for the signed-in school with one swipeable page for each of its students and, under
 * the pager, a menu of the sections that can be opened for the student on screen. onResume reads
 * the students from the database, inflates one page per student into a list that the Pager adapter
 * shows, and records each student's admission number in adno at that page's index. getData
 * rebuilds the shared menu_items list from built-in buttons, a Forms entry, Message History and
 * the school's extra buttons, and it runs again whenever another page is selected. A menu tap
 * passes the item's tag to LoadFragment, which swaps a section or web view into the
 * tab2_baseFragment container, handing on adno for the current page.
 */
package com.obsanix.squared.connected.tabs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.WebViewFragment;
import com.obsanix.squared.connected.adapters.HomeFragmentAdapter;
import com.obsanix.squared.connected.students.AchievementsFragment;
import com.obsanix.squared.connected.students.ArchivedDataFragment;
import com.obsanix.squared.connected.students.AttendanceFragment;
import com.obsanix.squared.connected.students.FormsFragment;
import com.obsanix.squared.connected.students.TimeTableFragment;
import com.obsanix.squared.connected.students.VideoFragment;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.MapComparator;
import com.obsanix.squared.connected.utils.UpdateActionBar;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentsFragment extends Fragment {
    /**
     * Set in onResume and used by getData and getSchoolName, so those methods depend on onResume
     * having run first.
     */
    DataBaseManager dataBase;
    /**
     * Admission numbers indexed by pager position, so adno[i] belongs to the student shown on page
     * i. It has ten slots, or one a student when there are more.
     */
    String[] adno = new String[10];
    PagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * The same list object is handed to Pager, so clearing and refilling it here changes what the
     * pager shows once pagerAdapter is notified.
     */
    List<View> views;
    private HomeFragmentAdapter adapter;

    /**
     * Static, so every instance of this fragment shares one menu list; each entry is a map with
     * "label", "icon" and "tag" keys.
     */
    private static final ArrayList<TreeMap<String, String>> menu_items = new ArrayList<TreeMap<String, String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.students_layout, container, false);

        ListView listView = view.findViewById(R.id.listView_students);

        // The adapter is built on menu_items, and getData later fills and sorts that list before
        // calling notifyDataSetChanged.
        adapter = new HomeFragmentAdapter(getActivity(), menu_items);
        menu_items.clear();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The entry's "tag" is either a fixed section name such as "ATTENDANCE" or, for an
                // extra button, the JSON text built in getData.
                Map<String, String> pickedItem = (Map<String, String>) adapter.getItem(i);
                LoadFragment(pickedItem.get("tag"));
            }
        });

        adapter.notifyDataSetChanged();
        viewPager = view.findViewById(R.id.pager);

        views = new ArrayList<>();
        pagerAdapter = new Pager(views, getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The menu depends on the selected student, for example whether Forms appears, so
                // it is emptied and rebuilt for the new page.
                adapter.clear();
                menu_items.clear();
                getData();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        SpringDotsIndicator dotsIndicator = view.findViewById(R.id.spring_dots_indicator);
        dotsIndicator.setViewPager(viewPager);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The database is fetched here rather than in onCreateView, and everything below,
        // including getData, reads from it.
        dataBase = DataBaseManager.getInstance(getActivity());
        UpdateActionBar actionBar = new UpdateActionBar(getActivity());

        actionBar.setTitle("Your Children");
        actionBar.hideMenu();

        String colour = dataBase.getMajorColour();
        ((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(requireView().getWindowToken(), 0);
        Objects.requireNonNull(getActivity()).findViewById(R.id.linerDots).setBackgroundColor(Color.parseColor(colour));
        getActivity().findViewById(R.id.spring_dots_indicator).setBackgroundColor(Color.parseColor(colour));

        views.clear();
        String lastupdate = dataBase.getLastupdate();
        // The "last updated" label is only filled when the stored value is non-empty; otherwise it
        // keeps its layout text.
        if (lastupdate.length() > 0) {
            ((TextView) getActivity().findViewById(R.id.last_updated)).setText(getString(R.string.last_updated, lastupdate));
        }

        int c = 0;
        String currentID = dataBase.getCurrentID();

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        String schoolName = getSchoolName(currentID);

        // Rows named "*" are left out, and ordering by name fixes the page order, which is also
        // the order of the adno entries.
        Cursor cursor = dataBase.select("select name, year, adno from Students where SchoolID = ? and name != '*' order by name ASC", new String[]{currentID});
        // Grows the array only when there are more students than slots; with 12 rows it becomes a
        // 12-slot array, while with 3 rows the 10 slots are kept.
        if (cursor.getCount() > adno.length) adno = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            c = 0;
            do {
                View view = layoutInflater.inflate(R.layout.student_selector, null);
                RelativeLayout relativeLayout = view.findViewById(R.id.student_background);
                relativeLayout.setBackgroundColor(Color.parseColor(colour));
                TextView student_name = view.findViewById(R.id.textView_child);
                student_name.setText(cursor.getString(cursor.getColumnIndex("name")));
                TextView student_year = view.findViewById(R.id.textView_year);
                student_year.setText(getString(R.string.student_year, cursor.getString(cursor.getColumnIndex("year")), schoolName));
                // c is incremented in the same statement, so c - 1 below is the index of the page
                // just added, keeping adno aligned with views.
                views.add(c++, view);
                adno[c - 1] = cursor.getString(cursor.getColumnIndex("adno"));
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        // When c is 0, because there are no students, the else branch runs and the dots stay
        // visible.
        if (c == 1) { //if only 1 student hide dots
            Objects.requireNonNull(getActivity()).findViewById(R.id.spring_dots_indicator).setVisibility(View.INVISIBLE);
        } else {
            getActivity().findViewById(R.id.spring_dots_indicator).setVisibility(View.VISIBLE);
        }

        // Cleared here as well as inside the page-change listener, so entries from an earlier
        // visit are not duplicated when getData appends.
        menu_items.clear();
        getData();
        // Makes the ViewPager call Pager.getItemPosition for its pages; views that are no longer
        // in the rebuilt list come back as POSITION_NONE and are replaced.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
    }


    /**
     * Returns the SchoolName for the given ID, or "Blank" when SchoolSetting has no matching row;
     * the value fills the year line on every student page.
     */
    private String getSchoolName(String schoolID) {
        String schoolName;
        Cursor cursor = dataBase.select("select SchoolName from SchoolSetting where SchoolID = ?", new String[]{schoolID});
        if (cursor.moveToFirst()) {
            schoolName = cursor.getString(cursor.getColumnIndex("SchoolName"));
        } else {
            schoolName = "Blank";
        }
        cursor.close();
        return schoolName;
    }

    /**
     * Appends menu entries in four groups, then sorts them by label through MapComparator and
     * refreshes the list adapter. It expects menu_items to be emptied by the caller, and it reads
     * adno at the pager's current item to decide whether Forms is shown.
     */
    private void getData() {
        String currentID = dataBase.getCurrentID();
        // The id list comes straight from getMySchoolButtonString and is placed inside the IN
        // clause as text, so that string must already be a valid comma-separated SQL list.
        final String sql = "select Name, Image from AppLayoutMySchool WHERE MasterActive = '1' and MyStudents ='1' and id in (" + dataBase.getMySchoolButtonString() + ") order by SortOrder ASC";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Objects.requireNonNull(getActivity()).getApplicationContext().getDatabasePath("AppStaticTable.sqlite"), "", null);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                TreeMap<String, String> item = new TreeMap<>();
                // The stored image name loses its ".png" suffix, but each of the three recognised
                // names below replaces the icon anyway.
                String icon = cursor.getString(cursor.getColumnIndex("Image")).replace(".png", "");
                // Acts as a marker: a row whose Name is not ACHIEVEMENTS, ATTENDANCE or TIMETABLE
                // keeps this label and is not added to the menu.
                String label = "IGNORE";
                String tag = "";
                switch (cursor.getString(cursor.getColumnIndex("Name"))) {
                    case "ACHIEVEMENTS":
                        label = "Achievements & Behaviour";
                        tag = "ACHIEVEMENTS";
                        icon = "ic_award";
                        break;
                    case "ATTENDANCE":
                        label = "Attendance";
                        icon = "ic_news";
                        tag = "ATTENDANCE";
                        break;
                    case "TIMETABLE":
                        label = "Timetable";
                        icon = "ic_calendar";
                        tag = "TIMETABLE";
                        break;
                }

                item.put("label", label);
                item.put("icon", icon);
                item.put("tag", tag);
                if (!label.equals("IGNORE")) {
                    menu_items.add(item);
                }
            } while (cursor.moveToNext());
        }

        // Forms is offered only when the forms data for the current student is something other
        // than the text "[]".
        if (!dataBase.getForms(adno[viewPager.getCurrentItem()]).equals("[]")) {
            TreeMap<String, String> item = new TreeMap<>();
            item.put("label", "Forms");
            item.put("icon", "ic_forms");
            item.put("tag", "FORMS");
            menu_items.add(item);
        }

        // Message History is added whatever the database holds, so the menu is never empty after
        // getData.
        TreeMap<String, String> item = new TreeMap<>();
        item.put("label", "Message History");
        item.put("icon", "archive_icon");
        item.put("tag", "HISTORY");
        menu_items.add(item);


        cursor.close();
        db.close();

        //now the extra buttons
        cursor = dataBase.select("select buttonType,content,icon,uuid,name from ExtraButtons WHERE schoolID = ? and " +
                "(buttonType = 'studentrss' or buttonType = 'studenthtml' or buttonType = 'studenturl' or buttonType = 'studentsystemurl') order by id ASC", new String[]{currentID});

        if (cursor.moveToFirst()) {
            try {
                // One JSON object is reused across rows; put replaces each of the four keys on
                // every row, so each tag holds only the current row's values.
                JSONObject json = new JSONObject();
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name")).replace("\\", "");
                    json.put("buttonType", cursor.getString(cursor.getColumnIndex("buttonType")));
                    json.put("content", cursor.getString(cursor.getColumnIndex("content")));
                    json.put("name", name);
                    json.put("icon", cursor.getString(cursor.getColumnIndex("icon")));
                    String image = cursor.getString(cursor.getColumnIndex("icon")).replace(".png", "");
                    String label = cursor.getString(cursor.getColumnIndex("name")).replace("\\", "");
                    // The label check ignores case, and "pluspay" may appear anywhere in the
                    // serialised JSON; for example a "Payments" button whose content mentions
                    // PlusPay gets the "pluspay" icon.
                    if (label.toLowerCase().equals("payments") && json.toString().toLowerCase().contains("pluspay")) {
                        image = "pluspay";
                    }
                    // Any button labelled "reports", in any case, uses the ic_file icon whatever
                    // icon the row names.
                    if (label.toLowerCase().equals("reports")) {
                        image = "ic_file";
                    }
                    TreeMap<String, String> map = new TreeMap<>();
                    // Trimmed only here, after the payments and reports checks above, which
                    // compare the untrimmed label.
                    map.put("label", label.trim());
                    map.put("icon", image);
                    map.put("tag", json.toString());
                    menu_items.add(map);
                } while (cursor.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        // Sorting happens after all groups are added, so the position a tap reports refers to this
        // sorted order.
        Collections.sort(menu_items, new MapComparator("label"));
        adapter.notifyDataSetChanged();
    }

    /**
     * Compares the tag with each fixed section name in turn; each section fragment replaces the
     * current content in tab2_baseFragment, goes onto the back stack and receives the current
     * page's admission number as "adno". Any other tag is treated as the JSON of an extra button.
     */
    private void LoadFragment(String tag) {
        // VideoFragment is opened without any arguments, and under the same tag and back-stack
        // name as Message History.
        if (tag.equals("PEMCALL")) {
            VideoFragment fragmentname = new VideoFragment();
            FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.tab2_baseFragment, fragmentname, "ARCHIVEDDATA");
            fragmentTransaction.addToBackStack("ArchivedDataFragment");
            fragmentTransaction.commit();
        } else if (tag.equals("HISTORY")) {
            Fragment fragmentname = new ArchivedDataFragment();
            FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.tab2_baseFragment, fragmentname, "ARCHIVEDDATA");
            fragmentTransaction.addToBackStack("ArchivedDataFragment");
            Bundle args = new Bundle();
            args.putString("adno", adno[viewPager.getCurrentItem()]);
            fragmentname.setArguments(args);
            fragmentTransaction.commit();
        } else if (tag.equals("ACHIEVEMENTS")) {
            Fragment fragmentname = new AchievementsFragment();
            FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.tab2_baseFragment, fragmentname, "ACHIEVEMENTS");
            fragmentTransaction.addToBackStack("AchievementsFragment");
            Bundle args = new Bundle();
            args.putString("adno", adno[viewPager.getCurrentItem()]);
            fragmentname.setArguments(args);
            fragmentTransaction.commit();
        } else if (tag.equals("ATTENDANCE")) {
            Fragment fragmentname = new AttendanceFragment();
            FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.tab2_baseFragment, fragmentname, "ATTENDANCE");
            fragmentTransaction.addToBackStack("AttendanceFragment");
            Bundle args = new Bundle();
            args.putString("adno", adno[viewPager.getCurrentItem()]);
            fragmentname.setArguments(args);
            fragmentTransaction.commit();
        } else if (tag.equals("TIMETABLE")) {
            Fragment fragmentname = new TimeTableFragment();
            FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.tab2_baseFragment, fragmentname, "TIMETABLE");
            fragmentTransaction.addToBackStack("TimeTableFragment");
            Bundle args = new Bundle();
            args.putString("adno", adno[viewPager.getCurrentItem()]);
            fragmentname.setArguments(args);
            fragmentTransaction.commit();
        } else if (tag.equals("FORMS")) {
            Fragment fragmentname = new FormsFragment();
            FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.tab2_baseFragment, fragmentname, "FORMS");
            fragmentTransaction.addToBackStack("FormsFragment");
            Bundle args = new Bundle();
            args.putString("adno", adno[viewPager.getCurrentItem()]);
            fragmentname.setArguments(args);
            fragmentTransaction.commit();
        } else { //extra buttons
            try {
                // A tag that matches none of the names above and is not valid JSON ends up in the
                // catch below, and nothing is opened.
                JSONObject jsonBlobLine = new JSONObject(tag);
                String btnname = jsonBlobLine.getString("name");
                String content = jsonBlobLine.getString("content");
                String buttonType = jsonBlobLine.getString("buttonType");
                // studentsystemurl is tested before the contains checks below, and studenturl
                // opens an external viewer instead of the in-app web view.
                if (buttonType.equals("studentsystemurl")) {
                    LoadURL(content, btnname, "studentsystemurl", adno[viewPager.getCurrentItem()]);
                } else if (buttonType.equals("url")) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can handle the view intent directly, a chooser for the
                        // same intent is tried instead.
                        startActivity(Intent.createChooser(myIntent, "Choose browser"));
                    }
                } else if (buttonType.equals("studenturl")) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(Intent.createChooser(myIntent, "Choose browser"));
                    }
                } else if (buttonType.contains("html")) {
                    LoadURL(content, btnname, "html", adno[viewPager.getCurrentItem()]);
                } else if (buttonType.contains("rss")) {
                    LoadURL(content, btnname, "url", adno[viewPager.getCurrentItem()]);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens WebViewFragment in the same container and onto the back stack, passing the address,
     * content type, button name, the marker "Students" and the student's admission number as
     * arguments.
     */
    private void LoadURL(String url, String label, String appname, String adno) {
        Fragment fragmentname = new WebViewFragment();
        FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.tab2_baseFragment, fragmentname, "WebViewFragment");
        fragmentTransaction.addToBackStack("WebViewFragment");
        Bundle args = new Bundle();
        args.putString("currentURL", url);
        args.putString("ContentType", appname);
        args.putString("URL_Name", label);
        args.putString("call_from", "Students");
        args.putString("adno", adno);

        fragmentname.setArguments(args);
        fragmentTransaction.commit();
    }

    /**
     * Shows the inflated student pages kept in a list that the fragment owns and rebuilds; each
     * page's object is the view itself.
     */
    static class Pager extends PagerAdapter {
        List<View> views;
        Context context;

        /**
         * Stores the list reference it is given, so later changes the fragment makes to that list
         * show up through getCount and instantiateItem.
         */
        public Pager(List<View> views, Context context) {
            this.views = views;
            this.context = context;
        }

        public View getView(int position) {
            return this.views.get(position);
        }

        @Override
        public int getCount() {
            return this.views.size();
        }

        /**
         * The page's own view goes: after the list is rebuilt, the view at that position is
         * another one, or none.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is reused from the list rather than inflated, so it must not already have a
            // parent when it is added.
            View view = this.views.get(position);
            container.addView(view);
            return view;
        }

        /**
         * Searches the current list by identity: a view still present returns its new index, and
         * one that was dropped on rebuild returns POSITION_NONE, so the ViewPager removes it and
         * asks for the page again.
         */
        @Override
        public int getItemPosition(Object object) {
            int cc;
            for (cc = 0; cc < getCount(); cc++) {
                if (object == this.views.get(cc)) {
                    return cc;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles count from one, so position 0 becomes "View 1".
            return "View " + (position + 1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return arg0 == arg1;
        }

    }

}
