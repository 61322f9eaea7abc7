/*
 * Shows the current school's useful sites grouped by category and opens a tapped site in a
 * WebViewFragment. Each onResume clears the ResourcesAdapter and walks the active
 * SchoolUsefulSites rows sorted by cat. It adds a section header each time the category changes
 * and one DataObject per site. A tap on a row with a non-empty URL passes that URL to LoadCat,
 * which swaps in the web view.
 */
package com.obsanix.squared.connected.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.WebViewFragment;
import com.obsanix.squared.connected.adapters.ResourcesAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.DataObject;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.Objects;

import net.sqlcipher.Cursor;

public class ResourcesFragment extends Fragment {
    private ResourcesAdapter mAdapter;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.resources_layout, container, false);

        final ListView listView = v.findViewById(R.id.listView);

        // requireNonNull fails fast if the fragment has no activity when its view is created.
        mAdapter = new ResourcesAdapter(Objects.requireNonNull(getActivity()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                Object o = parent.getItemAtPosition(position);
                // Every item added in onResume is a DataObject, headers included, so the cast also
                // holds when a header is tapped.
                DataObject obj = (DataObject) o;

                // Headers are built with "" as their third value, so tapping one, or a site stored
                // with an empty URL, does nothing.
                if(!obj.getUrl().equals("")) {
                    LoadCat(obj.getUrl());
                }
            }
        });

        v.setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1)
            {
                // prevent touches on list sliding underneath this fragment
                return true;
            }
        });


        listView.setAdapter(mAdapter);
        return v;
    }
    private void LoadCat(String URL) {
        Fragment fragment;

        FragmentManager fragmentManager = Objects.requireNonNull(getFragmentManager() );

        // Replace the current fragment with the web view
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction ();

        fragment = new WebViewFragment ();

        // The back-stack entry is named "WebViewFragment", so Back returns to this list.
        fragmentTransaction.replace (R.id.tab1_baseFragment, fragment, "WebViewFragment");
        fragmentTransaction.addToBackStack("WebViewFragment");

        Bundle args = new Bundle();
        // Always passes "url" as ContentType and no title, item name or caller key, unlike
        // InformationFragment's LoadURL.
        args.putString("ContentType", "url");
        args.putString("currentURL", URL);

        fragment.setArguments(args);

        fragmentTransaction.commit ();
    }



    @Override
    public void onResume() {
        super.onResume();
        // open DB
        DataBaseManager dataBase = DataBaseManager.getInstance (getActivity ());
        new UpdateActionBar(getActivity()).setTitle("School Resources");

        // The school ID fills the first ? of the query below and "1" the second, so only that
        // school's active sites are read.
        String currentschool = dataBase.getCurrentID();
        // Load in every cat in the current school sheet, in place of what an earlier resume loaded
        mAdapter.clear();



            // Holds the category of the previous row; because it starts empty, the first row opens
            // a header unless its cat is also empty.
            String temp_cat = "";
            // ORDER BY cat keeps each category's rows together, which the header logic depends on;
            // e.g. cats A, A, B give header A, two items, header B, one item.
            Cursor cursor = dataBase.select("select * from SchoolUsefulSites WHERE schoolID = ? and active = ? order by cat ASC", new String[]{currentschool, "1"});

            if(cursor.moveToFirst()){
                do {

                    String cat = cursor.getString(cursor.getColumnIndex("cat"));
                    String item = cursor.getString(cursor.getColumnIndex("title"));
                    String desc = cursor.getString(cursor.getColumnIndex("desc"));
                    String url = cursor.getString(cursor.getColumnIndex("url"));

                    // start a new section header whenever the category changes
                    if (!temp_cat.equals(cat)) {
                        mAdapter.addSectionHeaderItem(new DataObject(cat, "", ""));
                        temp_cat = cat;
                    }

                    // Each site follows its category header and carries its title, description and
                    // URL in that order.
                    mAdapter.addItem(new DataObject(item, desc, url));

                } while (cursor.moveToNext());
            }

            // Closed after the loop whether or not any row was read.
            cursor.close();

    }


}
