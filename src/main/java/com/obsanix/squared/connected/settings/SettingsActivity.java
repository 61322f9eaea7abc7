/*
 * Lists the active schools from the SchoolSetting table plus a trailing "ADD" row, and lets the
 * user open the add-school screen or remove a school. The list is a static ArrayList handed to
 * SettingsAdapter; onResume clears and refills it from the database each time the screen comes
 * forward. Removal posts a form to the server on a background thread. On success it triggers a
 * data resync, then reacts to the sync result on the UI thread by retrying, showing a message,
 * linking to the store, or restarting the app without the stored current ID.
 */
package com.obsanix.squared.connected.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.SettingsAdapter;
import com.obsanix.squared.connected.utils.Checker;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sqlcipher.Cursor;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity {

	private DataBaseManager dataBase;
	private SettingsAdapter adapter;
	/**
	 * Static, so the same list outlives this activity and is shared by every instance; both
	 * onCreate and onResume empty it before use.
	 */
	private static final ArrayList<HashMap<String, String>> settings_list = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);

		ListView simpleListView = findViewById(R.id.simpleListView);
		adapter = new SettingsAdapter(this, settings_list);
		// The list is emptied after the adapter is built on it; onResume, which always follows
		// onCreate, fills it.
		settings_list.clear();
		simpleListView.setAdapter(adapter);




		// The "ADD" entry opens the add-school screen; any other entry asks to remove that school
		simpleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Each row is a map with "school" for the shown name and "sid" for the school ID,
				// or "ADD" in the last row.
				final Map<String, ?> data = (Map<String, ?>) adapter.getItem(i);
				if (data.get("sid").equals("ADD")) {
					final Intent intent = new Intent().setClass(SettingsActivity.this, AddSchoolActivity.class);
					startActivity(intent);
				} else {
					// The count includes the ADD row. One school plus ADD gives 2, so removal is
					// refused; two schools plus ADD gives 3, so the confirm dialog opens.
					if (adapter.getCount() > 2) {
						final String title = (String) data.get("school");
						ContextThemeWrapper cw = new ContextThemeWrapper(SettingsActivity.this, R.style.AppTheme);
						AlertDialog.Builder builder = new AlertDialog.Builder(cw);
						builder.setTitle(title);
						builder.setMessage("Are you sure you want to remove\n" + title);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removal starts only on OK; CANCEL leaves everything unchanged.
								RemoveSchool((String) data.get("sid"));
							}
						});
						builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					} else {
						ContextThemeWrapper cw = new ContextThemeWrapper(SettingsActivity.this, R.style.AppTheme);
						AlertDialog.Builder builder = new AlertDialog.Builder(cw);
						builder.setTitle("Error");
						builder.setMessage("Sorry, you need at least one school to use MyED");
						builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
				}
			}
		});
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		UpdateActionBar ab = new UpdateActionBar(this);
		ab.setTitle("Settings");
		// Emptied again so each resume rebuilds the list from the database without duplicating
		// rows.
		settings_list.clear();

		dataBase = DataBaseManager.getInstance(this);
		String MajorColour = dataBase.getMajorColour();
		View v = findViewById(R.id.view1);
		// getMajorColour must return a string Color.parseColor accepts, such as "#RRGGBB";
		// otherwise parseColor throws IllegalArgumentException.
		v.setBackgroundColor(Color.parseColor(MajorColour));
		TextView tv = findViewById(R.id.textView_title);
		tv.setBackgroundColor(Color.parseColor(MajorColour));

		// Only schools with active = '1' are listed, sorted by name; with none active, the list
		// holds just the ADD row.
		Cursor cursor = dataBase.select("select SchoolName,SchoolID from SchoolSetting where active = '1' order by SchoolName", null);
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> item = new HashMap<>();
				item.put("school", cursor.getString(cursor.getColumnIndex("SchoolName")));
				item.put("sid", cursor.getString(cursor.getColumnIndex("SchoolID")));
				settings_list.add(item);
			} while (cursor.moveToNext());

		}
		// Closed on both paths; with no rows, moveToFirst is false and the loop is skipped.
		cursor.close();

		// The ADD row is always appended last, and its sid "ADD" is what the click listener tests
		// for.
		HashMap<String, String> item = new HashMap<>();
		item.put("school", "ADD");
		item.put("sid", "ADD");
		settings_list.add(item);

		adapter.notifyDataSetChanged();

	}

	// Removes the school on the server and resyncs on a background thread, then restarts the app
	// from the UI thread
	private void RemoveSchool(final String sid) {
		// The credentials are read on the UI thread before the worker thread starts, and these
		// final copies go into the request.
		final String UserID = dataBase.getUserID();
		final String UserHash = dataBase.getUserHash();
		final String PushID = dataBase.getPushID();

		final OkHttpClient client = new OkHttpClient();

		// apicall "removeSchool" names the operation and sid names the school, sent alongside the
		// user's ID, hash and push ID.
		RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("usersid", UserID)
				.addFormDataPart("usershash", UserHash)
				.addFormDataPart("pushid", PushID)
				.addFormDataPart("apicall", "removeSchool")
				.addFormDataPart("sid", sid)
				.build();
		final Request request = new Request.Builder()
				.post(formBody)
				.url("https://api.school-service.example/incomingAddEditSchools.php")
				.build();
		// The call blocks, and Android throws NetworkOnMainThreadException for network calls on
		// the UI thread, so the call runs on a plain Thread; every UI change goes back through
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				String packetRS;
				try {
					// execute() blocks until the server answers, on this background thread.
					Response response = client.newCall(request).execute();
					packetRS = Objects.requireNonNull(response.body()).string();
					// Non-JSON text throws JSONException here and ends in the catch, which shows an error
					// dialog.
					JSONObject JsonObjectRS = new JSONObject(packetRS);
					// A reply without the text "incomingAddEditSchools" gets no dialog, and
					// nothing else happens.
					if (packetRS.contains("incomingAddEditSchools")) {
						// getString throws JSONException when the reply has no ERROR key, which
						// leads to the generic error dialog in the catch.
						packetRS = JsonObjectRS.getString("ERROR");
						// An empty ERROR means the server accepted the removal.
						if (packetRS.equals("")) {
							dataBase.resetUpdateTS();
							// SyncData also runs on this background thread. Its result string
							// picks the reaction: "noNet", "jsonPacket", a "message|" text,
							// "update", or anything else for a restart.
							final String msg = dataBase.SyncData(false);
							runOnUiThread(new Runnable() {
								public void run() {
									if (msg.equals("noNet")) {
										Checker.showOffline(SettingsActivity.this, "An active internet connection is required.\nPlease check your connection and try again..", new DialogInterface.OnClickListener() {
											@SuppressWarnings("Convert2Lambda")
											public void onClick(DialogInterface dialog, int which) {
												// Handler() with no arguments binds to the current
												// thread's looper, here the UI thread; after 1000
												// ms, RemoveSchool runs again and resends the whole
												// removal request.
												Handler handler = new Handler();
												handler.postDelayed(new Runnable() {
													public void run() {
														RemoveSchool(sid);
													}
												}, 1000);
											}
										});
									} else if (msg.equals("jsonPacket")) {
										Checker.showOffline(SettingsActivity.this, "Unexpected packet received.\nPlease check your connection and try again..", new DialogInterface.OnClickListener() {
											@SuppressWarnings("Convert2Lambda")
											public void onClick(DialogInterface dialog, int which) {
												Handler handler = new Handler();
												handler.postDelayed(new Runnable() {
													public void run() {
														RemoveSchool(sid);
													}
												}, 1000);
											}
										});

									} else if (msg.contains("message|")) {
										// split takes a regex, so the pipe is escaped;
										// "message|Notice|Please wait" gives separated[1] "Notice"
										// as the title and separated[2] "Please wait" as the body.
										String[] separated = msg.split("\\|");
										Checker.showDialog(SettingsActivity.this, separated[1], separated[2], "OK", new DialogInterface.OnClickListener() {
											@SuppressWarnings("Convert2Lambda")
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// The app process ends when the user taps OK.
												Process.killProcess(Process.myPid());
											}
										});
									} else {
										if (msg.equals("update")) {
											Checker.showDialog(SettingsActivity.this, "New Version Available", "There is a newer version for download!  Please update the app by visiting the app store.", "UPDATE", new DialogInterface.OnClickListener() {
												@SuppressWarnings("Convert2Lambda")
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													dataBase.resetUpdateTS();
													final String appPackageName = getPackageName();
													try {
														// The market: scheme opens an installed store app;
														// without one, ActivityNotFoundException falls back
														// to the store's web page.
														startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
													} catch (ActivityNotFoundException anfe) {
														startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
													}
													// The process is killed 500 ms later, after the
													// store intent has been sent.
													Handler handler = new Handler();
													handler.postDelayed(new Runnable() {
														public void run() {
															Process.killProcess(Process.myPid());
														}
													}, 500);

												}
											});
										} else {
											SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = settings.edit();
											// currentID is dropped from the "settings" preferences
											// before the app restarts.
											editor.remove("currentID");
											editor.apply();
											// Starts the app's launch intent with
											// FLAG_ACTIVITY_CLEAR_TOP, then System.exit(0) ends
											// this process.
											Intent i = Objects.requireNonNull(getPackageManager().getLaunchIntentForPackage(getPackageName())).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
											System.exit(0);
										}
									}
								}
							});
						} else {
							// packetRS is reassigned, so the anonymous Runnable cannot capture it;
							// this final copy can.
							final String error = packetRS;
							runOnUiThread(new Runnable() {
								public void run() {
									ContextThemeWrapper cw = new ContextThemeWrapper(SettingsActivity.this, R.style.AppTheme);
									AlertDialog.Builder builder = new AlertDialog.Builder(cw);
									builder.setTitle("Error");
									builder.setMessage(error);
									builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.show();
								}
							});
						}
					}
				} catch (JSONException | IOException e) {
					// A reply that is not JSON or lacks ERROR, and a failed request or body read,
					// all end here, and the user sees one generic error dialog on the UI thread.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Checker.showDialog(SettingsActivity.this, "Error", "Sorry, there's been an error.  Please try again.", "OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
						}
					});
				}
			}
		}).start();
	}

}
