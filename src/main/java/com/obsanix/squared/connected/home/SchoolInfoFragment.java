/*
 * Builds the school information menu: onResume reads the enabled built-in sections from the
 * AppStaticTable database file and the school's extra buttons through DataBaseManager, adds a
 * fixed phone-absence row, sorts every row by label and refreshes the list. Each row is a map of
 * label, icon and tag kept in a static list that the adapter shares, so the list is cleared before
 * every load. A tap hands the row's tag to LoadFragment, which swaps another fragment into
 * tab1_baseFragment, opens an external app, shows the absence-call dialog, or parses the tag as a
 * JSON extra button and routes it through LoadURL. Taps rely on onResume having run first, because
 * it sets the database manager the other methods use.
 */
package com.obsanix.squared.connected.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.WebViewFragment;
import com.obsanix.squared.connected.adapters.HomeFragmentAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.MapComparator;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolInfoFragment extends Fragment {
    /**
     * Set in onResume and used by getData, the call dialog and LoadFragment, which all run after
     * it.
     */
    DataBaseManager dataBase;
    private HomeFragmentAdapter adapter;
    /**
     * Static, so it is shared by every instance; the adapter holds this same list, which is why
     * rows appear only after notifyDataSetChanged and why it is cleared before each load.
     */
    private static final ArrayList<TreeMap<String, String>> menu_items = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.listview_layout, container, false);
        ListView listView = rootView.findViewById(R.id.listView_global);
        adapter = new HomeFragmentAdapter(getActivity(), menu_items);
        // Rows left in the static list by an earlier instance are dropped so the new adapter
        // starts empty until onResume refills it.
        menu_items.clear();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                @SuppressWarnings("unchecked")
                Map<String, String> item = (Map<String, String>) SchoolInfoFragment.this.adapter.getItem(position);
                LoadFragment(item.get("tag"));
            }
        });
        adapter.notifyDataSetChanged();
        // Set the OnTouchListener to the root view
        rootView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true keeps touches on blank parts of the list screen from passing through
            // to views underneath.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // Consume the touch event
            }
        });
        return rootView;
    }

    public void onStop() {
        super.onStop();
    }

    public void onResume() {
        super.onResume();
        // The manager must be set before getData, which reads the current ID, the button list and
        // the payment URL from it.
        dataBase = DataBaseManager.getInstance(getActivity());
        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());
        updateActionBar.hideMenu();
        updateActionBar.setTitle("School Information");
        // getData only appends, so without this clear every resume would repeat all rows.
        menu_items.clear();
        getData();
    }

    private void getData() {
        String current_id = dataBase.getCurrentID();
        // Only active, non-student sections whose id is in the configured button list are kept,
        // and KEY DATES is left out; the SortOrder ordering is later replaced by the sort on
        // label.
        String sql = "select Name, Image from AppLayoutMySchool WHERE MasterActive = '1' and MyStudents ='0' and id in (" + dataBase.getMySchoolButtonString() + ") and Name <> 'KEY DATES' order by SortOrder";
        File dbFile = Objects.requireNonNull(getActivity()).getApplicationContext().getDatabasePath("AppStaticTable.sqlite");
        // This static table lives in its own file, opened here directly rather than through
        // DataBaseManager, and is closed once the loop ends.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbFile, "", null);
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // Unrecognised names keep the tag and icon of the previous row; a first row has none
            String tag = "";
            String imagen = "";
            do {

                TreeMap<String, String> map = new TreeMap<>();
                cursor.getString(cursor.getColumnIndex("Image")).replace(".png", "");
                String titulo = cursor.getString(cursor.getColumnIndex("Name"));
                // Known section names become a display title, a keyword tag that LoadFragment
                // recognises and a drawable name.
                switch (titulo) {
                    case "NEWS":
                        titulo = "School News";
                        tag = "NEWS";
                        imagen = "ic_news";
                        break;
                    case "RESOURCES":
                        titulo = "School Resources";
                        tag = "RESOURCES";
                        imagen = "ic_resources";
                        break;
                    case "PAYMENTS":
                        String url = dataBase.getPaymentURL();
                        tag = "PAYMENTS";
                        titulo = "Payments";
                        // The payment icon is chosen from the URL itself: a URL longer than 10
                        // characters that contains the checked substring in any case gets that
                        // provider's icon, and any other URL gets the generic one.
                        if (url.length() > 10 && url.toLowerCase().contains("pluspay")) {
                            imagen = "pluspay";
                        } else {
                            imagen = "payments_icon";
                        }
                        break;
                    case "SCHOOL INFO":
                        tag = "INFO";
                        imagen = "icon125";
                        titulo = "School Information";
                        break;
                    case "CONTACTS":
                        tag = "CONTACTS";
                        imagen = "ic_star";
                        titulo = "Key Contacts";
                        break;
                }

                map.put("label", titulo);
                map.put("icon", imagen);
                map.put("tag", tag);
                menu_items.add(map);

            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        // Extra buttons for the current school, limited to the four types LoadFragment can open,
        // in insertion (id) order.
        String sqlStatement = "select buttonType,content,icon,uuid,name from ExtraButtons WHERE schoolID = ? and (buttonType = 'rss' or buttonType = 'html' or buttonType = 'url' or buttonType = 'systemurl') order by id ASC";
        String[] args = new String[]{current_id};
        Cursor cursor1 = dataBase.select(sqlStatement, args);
        if (cursor1.moveToFirst()) {
            try {
                // One object is reused for every row. This works because each row's tag is taken
                // as a string below, before the next row overwrites the keys.
                JSONObject jsonObject = new JSONObject();
                do {

                    // Backslashes are removed from the name before it is stored and shown.
                    String buttonName = cursor1.getString(cursor1.getColumnIndex("name")).replace("\\", "");
                    jsonObject.put("buttonType", cursor1.getString(cursor1.getColumnIndex("buttonType")));
                    jsonObject.put("content", cursor1.getString(cursor1.getColumnIndex("content")));
                    jsonObject.put("name", buttonName);
                    jsonObject.put("icon", cursor1.getString(cursor1.getColumnIndex("icon")));

                    String imagen = cursor1.getString(cursor1.getColumnIndex("icon")).replace(".png", "");
                    getResources().getIdentifier(imagen, "drawable", getActivity().getPackageName());
                    String titulo = cursor1.getString(cursor1.getColumnIndex("name")).replace("\\", "");
                    // For a button titled payments in any case, the icon switches when the whole
                    // serialised button, including its content URL, contains the payment
                    // substring.
                    if (titulo.toLowerCase().equals("payments") && jsonObject.toString().toLowerCase().contains("pluspay")) {
                        imagen = "pluspay";
                    }
                    TreeMap<String, String> map = new TreeMap<>();
                    map.put("label", titulo);
                    map.put("icon", imagen);
                    // The tag is the button serialised as JSON text; LoadFragment parses it back
                    // when the tag matches none of its keywords.
                    map.put("tag", "" + jsonObject);
                    menu_items.add(map);
                } while (cursor1.moveToNext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor1.close();
        // Always added, even when both queries return nothing; its tag CONTACT opens the call
        // dialog and differs from CONTACTS, which opens the key contacts screen.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("label", "Report Absence by Phone");
        map.put("icon", "ic_phone");
        map.put("tag", "CONTACT");
        menu_items.add(map);
        // Sorting happens after every row, including the fixed one, has been added, so the menu is
        // ordered by the label entry rather than by SortOrder or id.
        Collections.sort(menu_items, new MapComparator("label"));
        adapter.notifyDataSetChanged();
    }

    public void showAlertDialogButtonClicked() {
        // The colour must be a string Color.parseColor accepts, for example #RRGGBB, because it
        // tints the call button.
        String colour = dataBase.getMajorColour();
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        View customLayout = getLayoutInflater().inflate(R.layout.call_layout, null);
        builder.setView(customLayout);
        Drawable baseDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.call_button, null);
        Objects.requireNonNull(baseDrawable);
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // call_button.
        Drawable buttonImage = baseDrawable.mutate();
        buttonImage.setColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP);
        Button callButton = customLayout.findViewById(R.id.button_call);
        callButton.setBackground(buttonImage);
        Button btn_cancel = customLayout.findViewById(R.id.button_cancel);
        String id = dataBase.getCurrentID();
        String tele = dataBase.getSchoolAbsenceTele(id);
        // The label renders as two lines, with the absence number enlarged on the second.
        String text = "Call<br/><big>" + tele + "</big>";
        callButton.setText(Html.fromHtml(text));
        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With both cancel paths off, the dialog closes only through its Call or Cancel buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in without placing the
                    // call; whatever happens, the dialog is cancelled afterwards.
                    Intent callInt = new Intent(Intent.ACTION_DIAL);
                    callInt.setData(Uri.parse("tel:" + tele));
                    callInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Objects.requireNonNull(getActivity()).startActivity(callInt);
                } catch (Exception ignored) {
                }
                dialog.cancel();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        // Show at the bottom without dimming behind
        Window window = dialog.getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // Window attributes are changed after show, moving the dialog to the bottom of the screen
        // and clearing the dim flag.
        params.gravity = Gravity.BOTTOM;
        params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    /**
     * Keyword tags come from getData's built-in rows and the fixed phone row; any other tag is
     * treated as a JSON extra button.
     */
    private void LoadFragment(String item) {
        if (item.equals("CONTACTS")) {
            KeyContactsFragment cFragment = new KeyContactsFragment();
            // Each screen replaces this list in tab1_baseFragment and goes on the back stack, so
            // Back returns to the menu.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tab1_baseFragment, cFragment, "KEY CONTACTS");
            fragmentTransaction.addToBackStack("KeyContactsFragment");
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        } else if (item.equals("CONTACT")) {
            showAlertDialogButtonClicked();
        } else if (item.equals("RESOURCES")) {
            ResourcesFragment cFragment = new ResourcesFragment();
            Objects.requireNonNull(getFragmentManager()).beginTransaction().replace(R.id.tab1_baseFragment, cFragment, "RESOURCES")
                    .addToBackStack("ResourcesFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        } else if (item.equals("PAYMENTS")) {
            // An external app opens the payment URL; if none handles it directly, a chooser is
            // offered instead.
            String url = dataBase.getPaymentURL();
            Intent callInt = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(callInt);
            } catch (ActivityNotFoundException ex) {
                Intent chooseInt = Intent.createChooser(callInt, "Choose browser");
                startActivity(chooseInt);
            }
        } else if (item.equals("NEWS")) {
            SchoolNewsFragment cFragment = new SchoolNewsFragment();
            Objects.requireNonNull(getFragmentManager()).beginTransaction().replace(R.id.tab1_baseFragment, cFragment, "NEWS")
                    .addToBackStack("NewsFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        } else if (item.equals("INFO")) {
            InformationFragment cFragment = new InformationFragment();
            Objects.requireNonNull(getFragmentManager()).beginTransaction().replace(R.id.tab1_baseFragment, cFragment, "INFORMATION")
                    .addToBackStack("InformationFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        } else {
            JSONObject itemAt;
            try {
                // A tag that is neither a keyword nor valid JSON throws JSONException, which is
                // printed and the tap does nothing.
                itemAt = new JSONObject(item);
                String name = itemAt.getString("name");
                String urlcontent = itemAt.getString("content");
                String contentType = itemAt.getString("buttonType");
                String icon = itemAt.getString("icon");

                Uri webpage = Uri.parse(urlcontent);
                // The news.png icon takes precedence over buttonType: the content URL gets the
                // current school id and user id appended as query parameters and opens in the web
                // view.
                if (icon.equals("news.png")) {
                    LoadURL(urlcontent + "?id=" + dataBase.getCurrentID() + "&userid=" + dataBase.getUserID(), name, "url");
                } else {
                    if (!urlcontent.startsWith("http://") && !urlcontent.startsWith("https://")) {
                        webpage = Uri.parse("http://" + urlcontent);
                    }
                    if (contentType.equals("url")) {
                        Intent installedAppIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        try {
                            startActivity(installedAppIntent);
                        } catch (ActivityNotFoundException ex) {
                            Intent chooseInt = Intent.createChooser(installedAppIntent, "Choose browser");
                            startActivity(chooseInt);
                        }
                    } else if (contentType.equals("html")) {
                        LoadURL(urlcontent, name, "html");
                    } else if (contentType.equals("rss")) {
                        LoadURL(urlcontent, name, "url");
                    } else if (contentType.equals("systemurl")) {
                        LoadURL(urlcontent, name, "url");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * URLs matching either listed pattern open in an external app with a chooser fallback; all
     * others load in WebViewFragment inside tab1_baseFragment, receiving the URL, content type and
     * display name as arguments.
     */
    private void LoadURL(String url, String urlstring, String content_type) {
        if (url.contains("https://frog.") || url.contains("wisepay.co.uk")) {
            Intent callInt = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(callInt);
            } catch (ActivityNotFoundException ex) {
                Intent chooseInt = Intent.createChooser(callInt, "Choose browser");
                startActivity(chooseInt);
            }
        } else {
            WebViewFragment cFragment = new WebViewFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tab1_baseFragment, cFragment, "WebViewFragment");
            fragmentTransaction.addToBackStack("WebViewSchool");
            Bundle bundle = new Bundle();
            bundle.putString("Title", "WebViewSchool");
            bundle.putString("currentURL", url);
            bundle.putString("ContentType", content_type);
            bundle.putString("URL_Name", urlstring);
            // Empty here, while the news screen passes news, so the web view can tell which list
            // opened it.
            bundle.putString("call_from", "");
            cFragment.setArguments(bundle);
            fragmentTransaction.commit();
        }
    }

}
