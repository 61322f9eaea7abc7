/*
 * Lists the current school's information items and opens a tapped item in a WebViewFragment. Each
 * onResume clears the shared list and reads up to 50 active SchoolInfo rows whose start and stop
 * times bracket the present. Each row becomes a map with keys title, icon, content, date and
 * contenttype, and then the adapter built in onCreateView is notified. A tap reads content,
 * contenttype and title back from that map and passes them through LoadURL as fragment arguments.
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
import com.obsanix.squared.connected.adapters.InformationAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class InformationFragment extends Fragment {

    /**
     * Created in onCreateView and used again in onResume, which the fragment lifecycle calls after
     * the view has been created.
     */
    private InformationAdapter adapter;
    /**
     * Static, so every instance of this fragment shares one list; both onCreateView and onResume
     * clear it before it is filled again.
     */
    private static final ArrayList<HashMap<String,String>> info_list = new ArrayList<> ();

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate (R.layout.listview_layout, container, false);

        ListView info_View = v.findViewById (R.id.listView_global);
        adapter = new InformationAdapter(getActivity(), info_list);


        // clear list
        info_list.clear();
        info_View.setAdapter(adapter);

        info_View.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the map built in onResume, so the keys read here must match the ones
                // put there.
                Map itemAtPOS = (Map) adapter.getItem(position);
                LoadURL( (String)itemAtPOS.get("content"), (String)itemAtPOS.get("contenttype"), (String)itemAtPOS.get("title")  );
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

        //update list
        adapter.notifyDataSetChanged();

        return v;
    }

    private void LoadURL(String URL2Open, String Rec_ContentType, String URL_NAme) {
        Fragment fragment;

        // requireNonNull throws if the fragment is not attached to a manager when a row is tapped.
        FragmentManager fragmentManager = Objects.requireNonNull( getFragmentManager() );

        // Replace the current fragment with the web view
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction ();

        fragment = new WebViewFragment ();

        // Replaces whatever fills tab1_baseFragment and records the swap on the back stack as
        // "WebViewSchool", so Back returns to this list.
        fragmentTransaction.replace (R.id.tab1_baseFragment, fragment, "WebViewFragment");
        fragmentTransaction.addToBackStack("WebViewSchool");

        // Arguments for the new fragment; unlike ResourcesFragment, which sets only ContentType
        // and currentURL, this also passes a title, the item name and call_from "info".
        Bundle args = new Bundle();
        args.putString("Title", "WebViewSchool");
        args.putString("currentURL", URL2Open);
        args.putString("ContentType", Rec_ContentType);
        args.putString("URL_Name", URL_NAme);
        args.putString("call_from", "info");

        fragment.setArguments(args);

        fragmentTransaction.commit ();

    }

    @Override
    public void onResume() {
        super.onResume();

        new UpdateActionBar(getActivity()).setTitle("INFORMATION");

        //Clear list
        info_list.clear();

        // open DB
        DataBaseManager dataBase = DataBaseManager.getInstance (getActivity ());

        String currentschool = dataBase.getCurrentID();

        // Milliseconds cut down to whole seconds, e.g. 1700000000123 becomes 1700000000; this one
        // value fills both time bounds of the query.
        long current_date = System.currentTimeMillis()/1000;

        // Read active SchoolInfo items whose display window covers now, newest first (at most 50)

        Cursor cursor = dataBase.select("select title, iconpath, content, startts, contenttype from SchoolInfo WHERE SchoolID = ? and active = ? and (startts < ? and stopts > ?) order by startts DESC limit 50", new String[]{currentschool, "1", String.valueOf(current_date), String.valueOf(current_date)});



        // Rows arrive with the latest start first, and each becomes one map appended to info_list
        // in that order.
        if(cursor.moveToFirst()){
            do  {

                HashMap<String, String> map;
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String icon = cursor.getString(cursor.getColumnIndex("iconpath"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String date = cursor.getString(cursor.getColumnIndex("startts"));
                String contenttype =  cursor.getString(cursor.getColumnIndex("contenttype"));

                map = new HashMap<> ();
                map.put("title", title);
                map.put("icon", icon);
                map.put("content", content);
                map.put("date", date);
                map.put("contenttype", contenttype);
                info_list.add (map);

            } while(cursor.moveToNext());
        }

        // The cursor is closed even when no rows matched, in which case the list stays empty after
        // the notify.
        cursor.close ();
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

}
