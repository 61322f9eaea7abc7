/*
 * Lists up to 50 news items that are live right now for the current school and opens a tapped item
 * in WebViewFragment. onCreateView binds the adapter to a static list, and onResume refills that
 * list from the SchoolNews table and notifies the adapter, so the visible items are re-filtered
 * against the clock on every resume.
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
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.WebViewFragment;
import com.obsanix.squared.connected.adapters.InformationAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.Cursor;

public class SchoolNewsFragment extends Fragment {
    /**
     * Static and shared with the adapter, so it is cleared in both onCreateView and onResume
     * before rows are added.
     */
    private static final ArrayList<HashMap<String, String>> news_list = new ArrayList<>();
    private InformationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.listview_layout, container, false);
        ListView listView = rootView.findViewById(R.id.listView_global);
        adapter = new InformationAdapter(getActivity(), news_list);
        news_list.clear();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                @SuppressWarnings("unchecked")
                Map<String, String> item = (Map<String, String>) SchoolNewsFragment.this.adapter.getItem(position);
                // The argument order is url, content type, title, unlike the school information
                // screen's LoadURL, which takes the name before the type.
                LoadURL(item.get("content"), item.get("contenttype"), item.get("title"));
            }
        });
        adapter.notifyDataSetChanged();
        // Set the OnTouchListener to the root view
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps on blank areas from reaching views under this
                // fragment.
                return true;
            }
        });
        return rootView;
    }

    private void LoadURL(String url, String content_type, String urlstring) {
        WebViewFragment cFragment = new WebViewFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.tab1_baseFragment, cFragment, "WebViewFragment");
        fragmentTransaction.addToBackStack("WebViewSchool-tab1");
        Bundle bundle = new Bundle();
        bundle.putString("Title", "WebViewSchool");
        bundle.putString("currentURL", url);
        bundle.putString("ContentType", content_type);
        bundle.putString("URL_Name", urlstring);
        // The news value lets the web view tell this caller apart from the school information
        // screen, which passes an empty string.
        bundle.putString("call_from", "news");
        cFragment.setArguments(bundle);
        fragmentTransaction.commit();
    }

    public void onResume() {
        super.onResume();
        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());
        updateActionBar.setTitle("School News");
        DataBaseManager dataBase = DataBaseManager.getInstance(getActivity());

        // Get the current ID and timestamp
        String id = dataBase.getCurrentID();
        // Seconds since the epoch, matching the startts and stopts columns this query compares
        // against.
        long ts = (System.currentTimeMillis() / 1000);

        // Select news items for the current school
        String sqlStatement = "select title, iconpath, content, startts, contenttype from SchoolNews WHERE SchoolID = ? and active = ? and (startts < ? and stopts > ?) order by startts DESC limit 50";
        String[] args = new String[]{id, "1", String.valueOf(ts), String.valueOf(ts)};
        Cursor cursor = dataBase.select(sqlStatement, args);
        news_list.clear();
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                map.put("title", cursor.getString(cursor.getColumnIndex("title")));
                map.put("icon", cursor.getString(cursor.getColumnIndex("iconpath")));
                map.put("content", cursor.getString(cursor.getColumnIndex("content")));
                map.put("date", cursor.getString(cursor.getColumnIndex("startts")));
                map.put("contenttype", cursor.getString(cursor.getColumnIndex("contenttype")));
                news_list.add(map);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // onResume follows onCreateView, so the adapter exists by the time this refresh runs.
        adapter.notifyDataSetChanged();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
