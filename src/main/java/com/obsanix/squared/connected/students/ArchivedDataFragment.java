/*
 * Shows a student's archived SMS or email messages fetched from a server, with two buttons that
 * switch between the types. onCreateView binds the list view to an adapter over the static list.
 * onResume sets the title, the button listeners and adno, then loads SMS. UpdateView restyles the
 * buttons in the school's major colour and posts a form request on a background thread. Back on
 * the UI thread it turns the "archiveData" array into rows holding "msg" and "date". shownType
 * makes sure only the answer for the type last chosen is shown.
 */
package com.obsanix.squared.connected.students;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.ArchivedAdapter;
import com.obsanix.squared.connected.utils.Checker;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchivedDataFragment extends Fragment {
    private ArchivedAdapter adapter;
    private Button SMS_Button, EMAIL_Button;
    private ListView listView;
    private String adno;
    /** The type last asked for: an answer for another type, come late, is dropped. */
    private String shownType;
    /**
     * Static, so all instances share it. The adapter holds this same object, and it is changed
     * only on the UI thread.
     */
    private static final ArrayList<HashMap<String, String>> list = new ArrayList<>();
    private DataBaseManager dataBase;

    public ArchivedDataFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.archived_data, container, false);
        SMS_Button = view.findViewById(R.id.btn_showSMS);
        EMAIL_Button = view.findViewById(R.id.btn_showEmail);
        listView = view.findViewById(R.id.listView_archive);
        adapter = new ArchivedAdapter(getActivity(), list);
        // Cleared after the adapter is built, so a new view starts empty even if an earlier
        // instance left rows in the shared list.
        list.clear();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());
        updateActionBar.setTitle("Message History");

        dataBase = DataBaseManager.getInstance(getActivity());

        // The listeners are set again on every resume, and each call replaces the one before.
        SMS_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateView("SMS");
            }
        });

        EMAIL_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateView("EMAIL");
            }
        });

        if(getArguments() != null)
            adno = getArguments().getString("adno", "");

        // Every resume starts on SMS, whichever type was showing before.
        UpdateView("SMS");
    }

    private void UpdateView(final String type){
        // Recorded before the request goes out, so the reply callbacks can compare their own type
        // against it.
        shownType = type;
        Button BSMS = Objects.requireNonNull(getActivity()).findViewById(R.id.btn_showSMS);
        Button BEMAIL = Objects.requireNonNull(getActivity()).findViewById(R.id.btn_showEmail);

        // The colour string is used for the background, the unselected button's text and the tint
        // of the selected button.
        String MC = dataBase.getMajorColour();

        Objects.requireNonNull(this.getView()).findViewById(R.id.view_background).setBackgroundColor(Color.parseColor(MC));
        // Only "SMS" selects the SMS button; any other type styles the EMAIL button as selected.
        if(type.equals("SMS")) {
            BEMAIL.setTextColor(Color.parseColor(MC));
            BEMAIL.setBackground(ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), android.R.color.transparent));
            BSMS.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), android.R.color.white));
            Drawable yourDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            Objects.requireNonNull(yourDrawable);
            // mutate gives this drawable its own state, so the tint does not spread to other users
            // of the same resource.
            Drawable wrapped = yourDrawable.mutate();
            wrapped.setColorFilter(Color.parseColor(MC), PorterDuff.Mode.SRC_ATOP);
            BSMS.setBackground(wrapped);
        }else {
            BSMS.setTextColor(Color.parseColor(MC));
            BSMS.setBackground(ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), android.R.color.transparent));
            BEMAIL.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), android.R.color.white));
            Drawable yourDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            Objects.requireNonNull(yourDrawable);
            Drawable wrapped = yourDrawable.mutate();
            wrapped.setColorFilter(Color.parseColor(MC), PorterDuff.Mode.SRC_ATOP);
            BEMAIL.setBackground(wrapped);
        }

        final OkHttpClient client = new OkHttpClient();

        // The form carries the user id and hash, the message type, the current school id and the
        // student's adno.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("usersID", dataBase.getUserID())
                .addFormDataPart("usersHash", dataBase.getUserHash())
                .addFormDataPart("type", type)
                .addFormDataPart("schoolid", dataBase.getCurrentID())
                .addFormDataPart("adno", adno)
                .build();
        final Request request = new Request.Builder().post(body).url("https://api.backend.example/getArchivedData.php").build();

        // The request runs on a background thread; the list is changed and the answer shown on
        // the UI thread, while this screen is still there.
        final Activity activity = requireActivity();
        new Thread(new Runnable() {
            public void run() {
                try {
                    ResponseBody responseBody = client.newCall(request).execute().body();
                    final String SYS = Objects.requireNonNull(responseBody).string().trim();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The reply is dropped if the fragment is no longer added, or if the
                            // user has since picked the other type. For example, tapping SMS and
                            // then EMAIL before the SMS answer arrives leaves shownType as
                            // "EMAIL", so that SMS answer is ignored.
                            if (!isAdded() || !type.equals(shownType)) return;
                            // The list is cleared before the answer is read, so after an error it holds no rows.
                            list.clear();
                            adapter.notifyDataSetChanged();
                            try {
                                JSONObject jsonObject1 = new JSONObject(SYS);
                                // The check runs on the raw text. Valid JSON without "archiveData"
                                // goes to the error dialog.
                                if(SYS.contains("archiveData")) {

                                    JSONArray jsonArray1 = jsonObject1.getJSONArray("archiveData");
                                    for(int c = 0; c < jsonArray1.length(); c++){
                                        JSONObject jsonObject = jsonArray1.getJSONObject(c);
                                        HashMap<String , String> entry=new HashMap<String, String>();

                                        // ts is in seconds and is scaled to milliseconds. The date
                                        // is shown as a two-digit day, a short month name and a
                                        // two-digit year.
                                        Date date = new Date(Long.parseLong(Objects.requireNonNull(jsonObject.getString("ts"))) * 1000L);
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy", Locale.UK);
                                        String actual_Date = sdf.format(date);

                                        // msg is stored only when the record has no subject; a
                                        // record with a subject gets just its date.
                                        if(!jsonObject.has("subject"))
                                            entry.put("msg", jsonObject.getString("message"));

                                        entry.put("date", actual_Date);
                                        list.add(entry);
                                    }

                                    adapter.notifyDataSetChanged();

                                    // An empty array leaves the list blank and shows a toast
                                    // naming the type.
                                    if(jsonArray1.length() == 0)
                                        Toast.makeText(getContext(), "Sorry, no " + type + " to display", Toast.LENGTH_LONG).show();

                                }else{ // SOMETHING HAS GONE WRONG
                                    Checker.showDialog(getActivity(), "Error", "Sorry, there's been an error.  Please try again.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            arg0.dismiss();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // A record that fails to parse mid-array ends the loop. Rows added
                                // before it stay, and the next line shows them.
                                e.printStackTrace();
                                adapter.notifyDataSetChanged();
                                Checker.showDialog(getActivity(), "Error", "Sorry, there's been an error.  Please try again.", "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                            }
                        }
                    });
                } catch (final IOException e) {
                    // A network or read failure shows the exception's message, under the same
                    // stale-reply check as a normal answer.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isAdded() || !type.equals(shownType)) return;
                            list.clear();
                            adapter.notifyDataSetChanged();
                            Checker.showDialog(getActivity(), "ERROR", e.getMessage(), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            });
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
