/*
 * Lets the user view and submit their contact details for the current school through one form
 * endpoint, posting the stored user ID, hash and school ID with an action of "view" or "update".
 * Each onResume fetches the DataBaseManager and tints the button, divider and title with the
 * school's major colour. It then calls getDetails, which fills the four text fields from the
 * server reply. Pressing the update button runs PostDetails, which validates the fields, wraps
 * them in JSON and posts them. Both network calls run on a new thread and hand the reply to the UI
 * thread through runOnUiThread, where dialogs report the outcome.
 */
package com.obsanix.squared.connected.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.Checker;
import com.obsanix.squared.connected.utils.DataBaseManager;

import java.io.IOException;
import java.util.Objects;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for viewing and submitting the user's contact details for the current school. Details are
 * fetched on every resume and posted when the update button is pressed. Both requests run on a
 * background thread, and their answers are shown on the UI thread.
 */
public class ContactDetails extends AppCompatActivity {

    /**
     * Assigned in onResume, not onCreate, so PostDetails and getDetails depend on onResume having
     * run before they read the user ID, hash and school ID from it.
     */
    private DataBaseManager dataBase;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactdetails_layout);

        // The click handler only starts PostDetails; the same button is re-tinted on every
        // onResume.
        Button btn_GoToSchool = findViewById(R.id.btn_update);
        btn_GoToSchool.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                PostDetails();
            }
        });
    }

    /**
     * Returns false for null; otherwise the whole text must match Android's
     * Patterns.EMAIL_ADDRESS, so an address followed by a trailing space fails.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {

            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Only length and prefix are checked: exactly 11 characters beginning with "07", so
     * "07123456789" passes while "7123456789" (10 characters) and "44123456789" fail.
     */
    public static boolean isValidMobile(String mobile) {
        boolean check;
        if (mobile.length() != 11) {
            check = false;
        }
        else {
            if(!mobile.startsWith("07")){
                check = false;
            }
            else {
                check = true;
            }
        }
        return check;
    }


    private void PostDetails (){
        final TextView foreName = findViewById(R.id.txtForename);
        final TextView surName = findViewById(R.id.txtSurname);
        final TextView email = findViewById(R.id.txtEmail);
        final TextView mobile = findViewById(R.id.txtMobile);

        String Forename =foreName.getText().toString();
        String Surname =surName.getText().toString();
        String Email =email.getText().toString();
        String Mobile =mobile.getText().toString();
        String json = "";
        String Erro_Str = "";

        // Checks run from mobile up to forename and each failure overwrites Erro_Str, so only the
        // last failing check is reported; with an empty forename and a bad email, the dialog asks
        // for the forename.
        if (Mobile.isEmpty()){
            Erro_Str = "Please enter your mobile";
        }

        if(!isValidMobile(Mobile)){
            Erro_Str = "Please enter a valid mobile number";
        }

        if (Email.isEmpty()){
            Erro_Str = "Please enter your email";
        }

        if(!isValidEmail(Email)){
            Erro_Str = "Please enter a valid email address";
        }

        if (Surname.isEmpty()){
            Erro_Str = "Please enter your surname";
        }

        if (Forename.isEmpty()){
            Erro_Str = "Please enter your forename";
        }


        // An empty Erro_Str means every check passed; otherwise a single dialog shows the message
        // and nothing is sent.
        if(!Erro_Str.equals("")){
            Checker.showDialog(ContactDetails.this,"Error",Erro_Str, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
        } else {

            try {
                // Builds {"contactData":{"Forename":..,"Surname":..,"Email":..,"Mobile":..}},
                // which is sent as a string in the "data" form part.
                JSONObject main = new JSONObject();
                JSONObject contactData = new JSONObject();


                contactData.put("Forename", Forename);
                contactData.put("Surname", Surname);
                contactData.put("Email", Email);
                contactData.put("Mobile", Mobile);

                main.put("contactData", contactData);

                json = main.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String user_id = dataBase.getUserID();
            String user_hash = dataBase.getUserHash();
            String currentschool = dataBase.getCurrentID();

            final OkHttpClient client = new OkHttpClient();
            // Same multipart form as getDetails, except that action is "update" and the JSON
            // payload is added as "data".
            MultipartBody req_body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("usersID", user_id)
                    .addFormDataPart("usersHash", user_hash)
                    .addFormDataPart("action","update")
                    .addFormDataPart("schoolid",currentschool)
                    .addFormDataPart("data", json)
                    .build();
            final Request request = new Request.Builder().post(req_body).url("https://api.schoolportal.example/contactData.php").build();

            // execute() blocks, so the call runs on its own thread; views and dialogs are touched
            // only inside runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    Response response;
                    try {

                        response = client.newCall(request).execute();

                        // The body is read fully and trimmed on the worker thread, because the
                        // resulting string is captured by the UI runnable below.
                        final String response_data = Objects.requireNonNull(response.body()).string().trim();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Skips the dialog if the activity is already finishing when the
                                // reply arrives.
                                if (isFinishing()) return;
                                JSONObject jObject;

                                try {
                                    jObject = new JSONObject(response_data);

                                    // A raw substring test: a reply without "contactData" anywhere
                                    // gets the generic error, while one that has the text but no
                                    // such object throws JSONException and reaches the same error
                                    // in the catch.
                                    if (response_data.contains("contactData")) {

                                        JSONObject schoolObject = jObject.getJSONObject("contactData");
                                        String Msg = schoolObject.getString("MSG");

                                        // Only MSG equal to "OK" shows the success dialog; any
                                        // other value shows nothing.
                                        if (Msg.equals("OK")) {

                                            Checker.showDialog(ContactDetails.this,"Success","Your contact update request has been submitted to the school.", "OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});

                                        }

                                    } else {
                                        Checker.showDialog(ContactDetails.this,"Error","Sorry, there's been an error.  Please try again.", "OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Checker.showDialog(ContactDetails.this,"Error","Sorry, there's been an error.  Please try again.", "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                                }
                            }
                        });

                    } catch (final IOException e) {

                        // Failures from execute() or from reading the body land here, and the
                        // exception's own message is shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (isFinishing()) return;
                                Checker.showDialog(ContactDetails.this,"ERROR", e.getMessage() , "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                            }
                        });

                        e.printStackTrace();
                    }
                }
            }).start();




        }




    }


    /**
     * Asks the server for the stored details with action "view". If the reply holds a contactData
     * object, it copies Forename, Surname, Email and Mobile into the four fields, overwriting
     * whatever the user had typed.
     */
    private void getDetails (){
        String current_user_id = dataBase.getUserID();
        String current_user_hash = dataBase.getUserHash();
        String current_school = dataBase.getCurrentID();

        final OkHttpClient client = new OkHttpClient();
        MultipartBody req_body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("usersID", current_user_id)
                .addFormDataPart("usersHash", current_user_hash)
                .addFormDataPart("action", "view")
                .addFormDataPart("schoolid", current_school)
                .build();
        final Request request = new Request.Builder().post(req_body).url("https://api.schoolportal.example/contactData.php").build();
        new Thread(new Runnable() {
            public void run() {
                Response response;
                try {

                    response = client.newCall(request).execute();

                    final String response_data = Objects.requireNonNull(response.body()).string().trim();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            JSONObject jObject;

                            try {

                                jObject = new JSONObject(response_data);

                                // Replies without "contactData" leave the fields unchanged and
                                // show no message.
                                if (response_data.contains("contactData")) {

                                    JSONObject schoolObject = jObject.getJSONObject("contactData");

                                    final TextView foreName = findViewById(R.id.txtForename);
                                    final TextView surName = findViewById(R.id.txtSurname);
                                    final TextView email = findViewById(R.id.txtEmail);
                                    final TextView mobile = findViewById(R.id.txtMobile);

                                    // getString throws JSONException on a missing key, and the
                                    // error is only logged, so the fields set before it keep their
                                    // new values; for example, a reply lacking Email fills
                                    // forename and surname but leaves email and mobile as they
                                    // were.
                                    foreName.setText(schoolObject.getString("Forename"));
                                    surName.setText(schoolObject.getString("Surname"));
                                    email.setText(schoolObject.getString("Email"));
                                    mobile.setText(schoolObject.getString("Mobile"));

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (final IOException e) {
                    // Unlike the parse errors above, which are only logged, a network failure is
                    // reported in a dialog.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing()) return;
                            Checker.showDialog(ContactDetails.this,"ERROR", e.getMessage() , "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();

    }



    @Override
    public void onResume() {
        super.onResume();
        // Fetched first on every resume, before the colour lookup and getDetails, and then also
        // read by PostDetails.
        dataBase = DataBaseManager.getInstance(ContactDetails.this);

        Button btn_GotoSchool = findViewById(R.id.btn_update);
        // Color.parseColor throws IllegalArgumentException if the stored colour is not a format it
        // accepts, such as "#RRGGBB", so this value must be valid for the screen to resume.
        String MajorColour = dataBase.getMajorColour();

        Drawable btnShape = ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_button, null);
        Objects.requireNonNull(btnShape);
        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other views that load rounded_button.
        btnShape = btnShape.mutate();
        // SRC_ATOP paints the colour only over the shape's opaque pixels, keeping the rounded
        // outline.
        btnShape.setColorFilter(Color.parseColor(MajorColour), PorterDuff.Mode.SRC_ATOP);
        btn_GotoSchool.setBackground(btnShape);
        View v = findViewById(R.id.view1);
        v.setBackgroundColor(Color.parseColor(MajorColour));

        TextView title = findViewById(R.id.textView_title);
        title.setBackgroundColor(Color.parseColor(MajorColour));
        // Runs after the tinting, so the form is refreshed from the server each time the screen
        // returns to the foreground.
        getDetails();

    }

}
