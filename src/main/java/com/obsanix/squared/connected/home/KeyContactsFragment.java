/*
 * Shows the current school's active key contacts in a list. onCreateView binds a
 * KeyContactsAdapter to a static list. Each onResume empties that list, reads the SchoolContacts
 * rows with active = 1 in sortorder, stores each row as a map with keys name, job, icon, email and
 * tele, and tells the adapter to redraw.
 */
package com.obsanix.squared.connected.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.KeyContactsAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.Cursor;

public class KeyContactsFragment extends Fragment {

    private KeyContactsAdapter adapter;
    /**
     * Static, so every instance of this fragment shares one list; clearing it on each resume stops
     * rows from an earlier visit or school from repeating.
     */
    private static final ArrayList<HashMap<String,String>> contacts_list = new ArrayList<> ();
    private ListView list;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate (R.layout.listview_layout, container, false);

        list = v.findViewById (R.id.listView_global);
        adapter = new KeyContactsAdapter(getActivity(), contacts_list);

        // clear list
        contacts_list.clear();
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        v.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1)
            {
                // prevent touches on list sliding underneath this fragment
                return true;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // clear list
        contacts_list.clear();

        new UpdateActionBar(getActivity()).setTitle("School Key Contacts");

        // open DB
        DataBaseManager dataBase = DataBaseManager.getInstance (getActivity ());

        // This school ID and "1" fill the query's two ? marks in order, selecting only that
        // school's active contacts.
        String currentschool = dataBase.getCurrentID();
        // Load active key contacts for the current school

            Cursor cursor = dataBase.select("select teacher, job, workEmail, workTel, iconPath from SchoolContacts WHERE SchoolID = ? and active = ? order by sortorder ASC", new String[]{currentschool, "1"});

            if(cursor.moveToFirst()){
                do  {

                    HashMap<String, String> map;
                    // Column names differ from the map keys the adapter receives: teacher becomes
                    // name, iconPath becomes icon, workEmail becomes email and workTel becomes
                    // tele.
                    String name = cursor.getString(cursor.getColumnIndex("teacher"));
                    String job = cursor.getString(cursor.getColumnIndex("job"));
                    String icon = cursor.getString(cursor.getColumnIndex("iconPath"));
                    String email = cursor.getString(cursor.getColumnIndex("workEmail"));
                    String tele = cursor.getString(cursor.getColumnIndex("workTel"));
                    map = new HashMap<> ();
                    map.put("name", name);
                    map.put("job", job);
                    map.put("icon", icon);
                    map.put("email", email);
                    map.put("tele", tele);
                    contacts_list.add (map);

                } while(cursor.moveToNext());
            }
            cursor.close ();

        // Redraws after the reload; with no matching rows, the list shows empty.
        adapter.notifyDataSetChanged();

    }


}
