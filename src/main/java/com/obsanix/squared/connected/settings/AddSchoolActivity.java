/*
 * Lets the user search schools by typed text, pick one from the results and add it under their
 * mobile number, then refetch all data and return to MainActivity. FindSchools fills two lists,
 * ids and display names, that share indexes, so a tapped list position picks the matching id.
 * AddSchool posts the choice, keeps any new user credentials and stores the school as current in
 * the "settings" preferences. Sync then zeroes updateTS, so the SyncData that follows fetches
 * everything.
 */
package com.obsanix.squared.connected.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obsanix.squared.connected.BuildConfig;
import com.obsanix.squared.connected.MainActivity;
import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.home.ContactDetails;
import com.obsanix.squared.connected.utils.Checker;
import com.obsanix.squared.connected.utils.DataBaseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a school by the text typed and adds the one picked; the parent's mobile tells the server
 * which children are theirs. Requests block on the UI thread, as in SettingsActivity.
 */
public class AddSchoolActivity extends AppCompatActivity {

    private DataBaseManager dataBase;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Kept in step with schoolNames: entry i of both comes from the same school in the last search
     * answer. The adapter shows schoolNames, so list position i maps to schoolIDs.get(i).
     */
    private final List<String> schoolIDs = new ArrayList<>();
    private final List<String> schoolNames = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addschool_layout);
        setTitle("Add a School");
        dataBase = DataBaseManager.getInstance(this);
        // Lifts StrictMode's thread policy so the synchronous network calls made from the click
        // handlers below are not stopped on this thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, schoolNames);
        ListView list = findViewById(R.id.school_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AddSchool(schoolIDs.get(position));
            }
        });
        findViewById(R.id.button_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FindSchools(((EditText) findViewById(R.id.school_search)).getText().toString().trim());
            }
        });
    }

    /**
     * Sends the form and parses the whole response body as one JSON object. A body that is not
     * JSON raises JSONException, which the callers turn into the generic error dialog.
     */
    private JSONObject post(String url, RequestBody body) throws IOException, JSONException {
        Request request = new Request.Builder().post(body).url(url).build();
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(Objects.requireNonNull(response.body()).string());
        }
    }

    private void showError(String message) {
        Checker.showDialog(this, "Error", message, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void FindSchools(String search) {
        // Cleared before the request, so a failed search shows an empty list rather than the
        // previous results. The notifyDataSetChanged at the end runs on every path, including the
        // error paths.
        schoolIDs.clear();
        schoolNames.clear();
        try {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("search", search)
                    .build();
            JSONArray schools = post(BuildConfig.domain + BuildConfig.findURL, body).getJSONArray("schools");
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.getJSONObject(i);
                schoolIDs.add(school.getString("sid"));
                // optString gives "" for a missing town, so a school named "Hill" with no town
                // shows as "Hill, ".
                schoolNames.add(school.getString("name") + ", " + school.optString("town"));
            }
            // An empty array is a normal answer; this dialog is the only sign the user gets that
            // nothing matched.
            if (schools.length() == 0) showError("No school was found for \"" + search + "\"");
        } catch (IOException e) {
            showError("An active internet connection is required.\nPlease check your connection and try again..");
        } catch (JSONException e) {
            showError("Sorry, there's been an error.  Please try again.");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts "addSchool" the way SettingsActivity.RemoveSchool posts "removeSchool"; a first school
     * also brings the new user's id and hash. Then everything is fetched again.
     */
    private void AddSchool(final String sid) {
        // The mobile is read when a school is tapped, not when the search runs, so it can be typed
        // after searching.
        String mobile = ((EditText) findViewById(R.id.school_mobile)).getText().toString().trim();
        if (!ContactDetails.isValidMobile(mobile)) {
            showError("Please enter a valid mobile number");
            return;
        }
        try {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("usersid", dataBase.getUserID())
                    .addFormDataPart("usershash", dataBase.getUserHash())
                    .addFormDataPart("pushid", dataBase.getPushID())
                    .addFormDataPart("apicall", "addSchool")
                    .addFormDataPart("sid", sid)
                    .addFormDataPart("mobile", mobile)
                    .build();
            JSONObject answer = post("https://api.school-service.example/incomingAddEditSchools.php", body);
            String error = answer.optString("ERROR");
            // Success needs the incomingAddEditSchools key and an empty ERROR. When the server
            // sends ERROR text, that text is shown; otherwise the generic message is shown.
            if (!answer.has("incomingAddEditSchools") || !error.isEmpty()) {
                showError(error.isEmpty() ? "Sorry, there's been an error.  Please try again." : error);
                return;
            }
            // Only a first school brings these keys. They are stored before Sync so that the sync
            // posts with the new user's id and hash.
            if (answer.has("usersID")) {
                dataBase.StoreUser(answer.getString("usersID"), answer.getString("usersHash"));
            }
        } catch (IOException e) {
            showError("An active internet connection is required.\nPlease check your connection and try again..");
            // Each failure returns here, so a failed add changes neither the current school nor
            // the stored data.
            return;
        } catch (JSONException e) {
            showError("Sorry, there's been an error.  Please try again.");
            return;
        }
        // Written only after the server has accepted the school, so getCurrentID returns it and
        // the screens opened after the sync show it.
        SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("currentID", sid);
        editor.apply();
        Sync();
    }

    private void Sync() {
        // Zeroing updateTS makes SyncData ask for everything and empty the non-student tables
        // before refilling them.
        dataBase.resetUpdateTS();
        // The Runnable reruns this whole method, resetting updateTS again, whenever
        // handleSyncAnswer invokes it. Only a true result leaves this screen.
        boolean synced = MainActivity.handleSyncAnswer(this, dataBase.SyncData(false), new Runnable() {
            @Override
            public void run() {
                Sync();
            }
        });
        if (synced) {
            // CLEAR_TOP with NEW_TASK brings MainActivity forward and closes the activities above
            // it in the task. finish() then closes this one too.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }
}
