/*
 * Shows the home tab: a list of three menu entries that each open a screen in the
 * tab1_baseFragment container, plus a school logo and an optional scrolling banner. onCreateView
 * attaches the list adapter to the static menu_items list. onResume fills that list and reads the
 * database for the unread badge, logo URL and banner JSON. A tap on an entry reads its tag and
 * LoadFragment swaps in the matching fragment. LoadFragment relies on dataBase, which is only
 * assigned in onResume, so onResume must run before any tap is handled.
 */
package com.obsanix.squared.connected.tabs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.HomeFragmentAdapter;
import com.obsanix.squared.connected.home.SchoolDiaryFragment;
import com.obsanix.squared.connected.home.SchoolInfoFragment;
import com.obsanix.squared.connected.messages.ShowMessageFragment;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment
{
    /**
     * Static, so every instance of this fragment shares it. The adapter is built over this same
     * list, so onResume refills it in place and notifies the adapter instead of building a new
     * one. Each entry maps the keys label, icon and tag.
     */
    private static final ArrayList<TreeMap<String,String>> menu_items = new ArrayList<>();

    // Adapter for the home menu list
    private HomeFragmentAdapter adapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout = null;
    /**
     * Assigned in onResume, not in onCreate. LoadFragment and the banner code read it, so they
     * depend on onResume having already run.
     */
    private DataBaseManager dataBase;

    public HomeFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.home_layout, container, false);
        ListView homeButtons = rootView.findViewById(R.id.listView_homeButtons);
        // The adapter receives the shared list and the list is then emptied. The screen shows no
        // entries until onResume adds the three items and notifies the adapter.
        adapter = new HomeFragmentAdapter(Objects.requireNonNull(getActivity()),menu_items);
        menu_items.clear();
        homeButtons.setAdapter(adapter);
        homeButtons.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The entry's tag value, one of ABSENCE, DIARY or INFO as set in onResume, picks
                // the screen to open.
                Map<String, String> entry = (Map<String, String>) adapter.getItem(position);
                String value = entry.get("tag");
                LoadFragment(value);
            }
        });
        adapter.notifyDataSetChanged();
        return rootView;
    }

    /**
     * Replaces the tab1_baseFragment container with the screen for the given tag. Each branch adds
     * the transaction to the back stack with a fade, so Back returns to this menu. An unknown tag
     * only hides the menu button.
     */
    private void LoadFragment(String value) 
    {
        // Hide the menu button.
        new UpdateActionBar(getActivity()).hideMenu();

        // The absence screen is the message screen, opened on the absence mobile number stored for
        // the current school ID and given a fixed display name.
        if (value.equals("ABSENCE"))
        {
            String schoolID = dataBase.getCurrentID();
            Fragment loadFragment = new ShowMessageFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = Objects.requireNonNull(fragmentManager).beginTransaction();
            // Here the tag value itself becomes the fragment tag, while the diary and info
            // branches use fixed tags.
            transaction.replace(R.id.tab1_baseFragment,loadFragment,value);
            transaction.addToBackStack("ShowMessageFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            Bundle args = new Bundle();
            args.putString("fromNumber",dataBase.getSchoolAbsenceMobile(schoolID));
            args.putString("fromName","Absence Hotline");
            // Arguments are attached before commit so the new fragment can read them when it is
            // created.
            loadFragment.setArguments(args);
            transaction.commit();
        }

        else if (value.equals("DIARY"))
        {
            Fragment loadFragment = new SchoolDiaryFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = Objects.requireNonNull(fragmentManager).beginTransaction();
            transaction.replace(R.id.tab1_baseFragment,loadFragment,"SCHOOL DIARY");
            transaction.addToBackStack("SchoolDiaryFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }

        if (value.equals("INFO"))
        {
            Fragment loadFragment = new SchoolInfoFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = Objects.requireNonNull(fragmentManager).beginTransaction();
            transaction.replace(R.id.tab1_baseFragment,loadFragment,"SCHOOL INFO");
            transaction.addToBackStack("SchoolInfoFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());

        // Show the menu button
        updateActionBar.showMenu();

        // Update the page title
        updateActionBar.setTitle("My School");

        // Fetch unread messages and update badge
        dataBase = DataBaseManager.getInstance(getActivity());
        // The unread count is read from the database on every resume rather than cached, so the
        // badge follows the stored state.
        updateActionBar.updateBadge(dataBase.unreadMessages());
        
        // Hide the keyboard if it is still showing
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        // requireView throws if the fragment has no view. By onResume the view returned from
        // onCreateView exists.
        imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);

        // Set School Logo
        String schoolLogo = dataBase.getLogo();
        // The logo view, like the banner view below, is looked up in the activity rather than in
        // this fragment's own layout.
        ImageView logo = Objects.requireNonNull(getActivity()).findViewById(R.id.imageView_schoolLogo);

        try 
        {
            // Any exception raised while starting the load is swallowed, leaving whatever image
            // the view already shows.
            Picasso.get()
                    .load(schoolLogo)
                    .into(logo);
        } 
        catch (Exception e)
        {
            // If theres no image then don't change the school logo.
        }

        // Clear the menu items
        menu_items.clear();
        // The list was cleared just above, so repeated resumes rebuild the same three entries
        // instead of stacking duplicates. Their order here sets their order on screen.
        TreeMap<String,String> templateItem;

        // Construct menu tree items
        templateItem = new TreeMap<>();
        templateItem.put("label","Report Absence");
        templateItem.put("icon","ic_smartphone");
        templateItem.put("tag","ABSENCE");
        menu_items.add(templateItem);

        templateItem = new TreeMap<>();
        templateItem.put("label","School Diary");
        templateItem.put("icon","ic_calendar");
        templateItem.put("tag","DIARY");
        menu_items.add(templateItem);

        templateItem = new TreeMap<>();
        templateItem.put("label","School Information");
        templateItem.put("icon","menu_home");
        templateItem.put("tag","INFO");
        menu_items.add(templateItem);
        adapter.notifyDataSetChanged();

        // The stored banner is JSON with a content array. Only its first element is used: Start
        // and Stop are Unix seconds, Colour is a colour string and Text is the message.
        String bannerString = dataBase.getBannerText();
        if (!bannerString.equals(""))
        {
            try
            {
                JSONObject myJSON = new JSONObject(bannerString);
                JSONArray contentArray = myJSON.getJSONArray("content");
                if (contentArray.length() > 0)
                {
                    // Seconds since the epoch, the same unit as Start and Stop.
                    long timeAsLong = System.currentTimeMillis() / 1000L;

                    JSONObject jsonObject = contentArray.getJSONObject(0);
                    long beginDate = jsonObject.getInt("Start");
                    long endDate = jsonObject.getInt("Stop");
                    String displayColour = jsonObject.getString("Colour");
                    String bannerText = jsonObject.getString("Text");

                    // Both bounds are exclusive. With Start 1000 and Stop 2000, the banner shows
                    // from 1001 through 1999 and is hidden at exactly 1000 or 2000.
                    if (timeAsLong > beginDate && timeAsLong < endDate)
                    {
                        StringBuilder sbbannerText = new StringBuilder(bannerText);
                        // The text is doubled with a run of spaces between the two copies, so that
                        // a scrolling line shows the next repeat after a gap.
                        sbbannerText.append("             ").append(bannerText);
                        TextView textView = getActivity().findViewById(R.id.textView_banner);
                        // Color.parseColor accepts forms such as #RRGGBB and throws
                        // IllegalArgumentException on a string it cannot parse.
                        textView.setTextColor(Color.parseColor(displayColour));
                        textView.setText(sbbannerText.toString());
                        textView.setVisibility(View.VISIBLE);
                        // A TextView set to marquee ellipsizing only scrolls while it is selected.
                        textView.setSelected(true);
                    }
                    else
                    {
                        getActivity().findViewById(R.id.textView_banner).setVisibility(View.GONE);
                    }
                }
                else
                {
                    getActivity().findViewById(R.id.textView_banner).setVisibility(View.GONE);
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON or a missing key only prints the stack trace, leaving the
                // banner's visibility as it was before.
                e.printStackTrace();
            }
        }
        else
        {
            // An empty stored banner string hides the view without attempting to parse it.
            getActivity().findViewById(R.id.textView_banner).setVisibility(View.GONE);
        }
    }
}
