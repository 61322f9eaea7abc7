/*
 * Lists the current school's active key dates that start after now, grouped under month headers,
 * and lets a tap on a date add it as an event to the device's primary calendar. onCreateView runs
 * the SchoolKeyDates query once and converts each startdate from epoch seconds to a Calendar. It
 * then gives the adapter header rows and date rows in ascending start order. A tap stores the
 * row's description, start and end in the title, startdate and enddate fields. If calendar
 * permissions are missing it requests them, and onRequestPermissionsResult later reads those same
 * fields to call AddToCalendar.
 */
package com.obsanix.squared.connected.home;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.DatesAdapter;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.DatesObject;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class UpcomingFragment extends Fragment {

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final int  PERMISSION_ALL = 1;
	private UpdateActionBar appBar;
	private DatesAdapter mAdapter;
	/**
	 * These three fields carry the tapped row across the permission request: the click handler
	 * sets them and onRequestPermissionsResult reads them once the user answers.
	 */
	String title;
	String startdate;
	String enddate;
	/**
	 * Both are asked for together, but only the first entry, READ_CALENDAR, has its grant result
	 * checked in onRequestPermissionsResult.
	 */
	private final String[] PERMISSIONS = {
			Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR
	};
	public UpcomingFragment() { }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.upcoming_layout, container, false);

		ListView listView = view.findViewById(R.id.listView);
		listView.setAdapter(mAdapter = new DatesAdapter(requireActivity()));

		// Returning true consumes every touch that reaches the root view, so it is not handed back
		// to the parent.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;}});

		AdapterView.OnItemClickListener dateClickedHandler = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				DatesObject dates = (DatesObject)parent.getItemAtPosition(position);
				title = dates.getDesc();
				startdate = dates.getStartDate();
				enddate = dates.getEndDate();

				// hasPermissions returns true for a null context, so a detached fragment goes
				// straight to AddToCalendar.
				if (!hasPermissions(getActivity(),PERMISSIONS)){
					requestPermissions(PERMISSIONS,PERMISSION_ALL);
				} else {
					AddToCalendar(title,startdate,enddate);
				}
			}
		};

		listView.setOnItemClickListener(dateClickedHandler);



        // Starts empty so the first row always gets a header, since a formatted month name is
        // never empty.
        String lastDate = "";



		DataBaseManager db = DataBaseManager.getInstance(getActivity());

		int startdateIndex;
		String sql = "select description, daterange, iconpath, schooltime, startdate, enddate from SchoolKeyDates WHERE schoolID = ? and active = ? and startdate > ? order by startdate ASC";
		// Binds the current school ID, the active flag "1" and the current time in epoch seconds,
		// matching the seconds stored in startdate; for example 1700000000123 ms becomes
		// 1700000000.
		String [] args =  new String [] {db. getCurrentID(),"1",String.valueOf(System.currentTimeMillis() / 1000L)};

		final Cursor res = db.select(sql,args);
		String formattedDate;
		String formattedTime;
        String schooltime;
        String desc;

		if (res.moveToFirst()) {
			do {

                startdateIndex = res.getColumnIndex("startdate");
                String date = res.getString(startdateIndex);



                // The Calendar uses the default time zone, so the month and day shown follow the
                // device's zone.
                Calendar datesDate = Calendar.getInstance(Locale.ENGLISH );
                // Stored values are seconds and setTimeInMillis needs milliseconds, so
                // "1700000000" becomes 1700000000000.
                datesDate.setTimeInMillis(Long.parseLong(date) * 1000);
                // The month-and-year string groups rows for headers, and the day-and-short-month
                // string is the label shown on each row.
                formattedDate = DateFormat.format("MMMM yyyy", datesDate).toString();
                formattedTime = DateFormat.format("d MMM", datesDate).toString();


				// A section header is added whenever the month changes
				if (!lastDate.equals(formattedDate)) {
					// Because rows arrive sorted by startdate, each month's header is added once,
					// just before its first date.
					mAdapter.addSectionHeaderItem(new DatesObject(formattedDate, "", "","",""));
					lastDate = formattedDate;
				}

                schooltime = res.getString(res.getColumnIndex("schooltime"));
                desc = res.getString(res.getColumnIndex("description"));

                // Only an empty string is replaced; a null schooltime would throw here.
                if (schooltime.isEmpty()) {
                    schooltime = "All Day";
                }


                // The raw epoch-second start and end strings are kept on the row so AddToCalendar
                // can turn them into event times.
                mAdapter.addItem(new DatesObject(formattedTime, schooltime ,desc,res.getString(res.getColumnIndex("startdate")),res.getString(res.getColumnIndex("enddate"))));
			} while (res.moveToNext());

		}

		// Closed after the loop, and also when the query returned no rows.
		res.close();
		return view;
	}

	/**
	 * Returns false at the first permission not granted, and true when all are granted or when
	 * context or permissions is null.
	 */
	private static boolean hasPermissions(Context context, String... permissions){
		if (context != null && permissions != null){
			for (String permission : permissions){
				if (ActivityCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED){
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		// On denial or an empty result nothing happens, and the tapped date is not added.
		if (requestCode == PERMISSION_ALL && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			AddToCalendar(title,startdate,enddate);
		}

	}

	/**
	 * Finds the calendar to use, then inserts one event built from the epoch-second strings and
	 * reports success or the exception message in a dialog.
	 */
	private void AddToCalendar(String title,String startdate, String endDate){

		String[] projection = new String[] {
				CalendarContract.Calendars._ID,};
		long calendarId;
		ContentResolver cr = requireActivity().getContentResolver();
		Uri uriC = CalendarContract.Calendars.CONTENT_URI;
		// Selects calendars that are both visible and marked primary.
		String selection = CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1";
		android.database.Cursor cursor = cr.query(uriC, projection, selection, null, null);
		// Used as the calendar ID when no calendar matches the selection.
		calendarId = 1;
		// A null cursor throws here, before the try block, so no error dialog is shown for it.
		Objects.requireNonNull(cursor);
		// Each row overwrites calendarId, so the last matching calendar wins.
		while (cursor.moveToNext()) {
			calendarId = cursor.getLong(0);
		}
		cursor.close();

		try {

			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.TITLE, title);
			// Both times are seconds converted to milliseconds; a non-numeric string throws
			// NumberFormatException, which the catch below reports.
			values.put(CalendarContract.Events.DTSTART, Long.parseLong(startdate) * 1000);
			values.put(CalendarContract.Events.DTEND, Long.parseLong(endDate) * 1000);
			// Every event gets this fixed time zone, whatever the device's zone.
			values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/London");


			// The returned URI is not examined; the success dialog follows whenever insert returns
			// without throwing.
			cr.insert(CalendarContract.Events.CONTENT_URI, values);


			ContextThemeWrapper alert_error_theme = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
			AlertDialog.Builder adb = new AlertDialog.Builder(alert_error_theme);
			adb.setTitle("School Diary");
			adb.setMessage("This event has been added to your calendar.");
			// The empty listener still closes the dialog, since an AlertDialog button dismisses it
			// by default.
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
				}
			});

			adb.show();


		} catch (Exception e){
			e.printStackTrace();
			ContextThemeWrapper alert_error_theme = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
			AlertDialog.Builder adb = new AlertDialog.Builder(alert_error_theme);
			adb.setTitle("Error");
			adb.setMessage(e.getMessage());
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
				}
			});

			adb.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new UpdateActionBar is built on each resume, so the title and hidden menu are set
		// again when returning to this screen.
		appBar = new UpdateActionBar(getActivity());
		appBar.hideMenu();
		appBar.setTitle("Upcoming School Dates");




	}


}
