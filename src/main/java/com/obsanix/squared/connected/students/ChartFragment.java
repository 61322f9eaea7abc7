/*
 * Shows one student's attendance summary as a pie chart, with labelled percentages and a late
 * count. onResume reads the admission number from the arguments, selects that student's row and
 * converts each stored figure with percent. It then writes the labels and passes the four values
 * to generatePieData. AttendanceMonthlyFragment also uses the static percent helper for its button
 * text.
 */
package com.obsanix.squared.connected.students;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DataBaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class ChartFragment extends Fragment {
	
	private static final ArrayList<HashMap<String, String>> list = new ArrayList<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.charts_layout, container, false);
		
		
		//noinspection Convert2Lambda
		view.setOnTouchListener(new View.OnTouchListener() {
			// Consuming every touch keeps taps from reaching the fragment underneath.
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		return view;
	}
	
	/**
	 * Adds a slice only for a positive value, so a zero category leaves no empty slice; for
	 * example, (90, 0, 6, 4) gives Attendance, Unauthorised and Unexplained slices in green, red
	 * and yellow.
	 */
	private PieData generatePieData(float Data1, float Data2, float Data3, float Data4) {
		
		
		List<PieEntry> entries1 = new ArrayList<>();
		// Each slice keeps its own category's colour resource id, whichever categories are left out.
		int[] colours = new int[4];
		int slices = 0;
		
		if (Data1 > 0) {
			entries1.add(new PieEntry(Data1, "Attendance"));
			colours[slices++] = R.color.green;
		}
		if (Data2 > 0) {
			entries1.add(new PieEntry(Data2, "Authorised"));
			colours[slices++] = R.color.grey;
		}
		if (Data3 > 0) {
			entries1.add(new PieEntry(Data3, "Unauthorised"));
			colours[slices++] = R.color.red;
		}
		if (Data4 > 0) {
			entries1.add(new PieEntry(Data4, "Unexplained"));
			colours[slices++] = R.color.yellow;
		}
		
		PieDataSet ds1 = new PieDataSet(entries1, "");
		// Only the first slices entries of colours are filled, so the copy drops the unused zeros;
		// setColors with a context treats the values as colour resource ids.
		ds1.setColors(Arrays.copyOf(colours, slices), getActivity());
		
		
		PieData d = new PieData(ds1);
		// No values are drawn on the slices; the percentages appear in the text labels set in
		// onResume.
		d.setDrawValues(false);
		return d;
	}
	
	/** A stored figure in hundredths of a percent; none (no row, or no figures yet) counts as 0. */
	static float percent(String stored) {
		try {
			// parseFloat throws NullPointerException on null and NumberFormatException on "" or on
			// text that is not a number, which is why both are caught.
			return Float.parseFloat(stored) / 100;
		} catch (NullPointerException | NumberFormatException none) {
			return 0;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		DataBaseManager dataBase = DataBaseManager.getInstance(getActivity());
		Bundle extras = getArguments();
		
		String adno = "";
		if (extras != null) {
			adno = extras.getString("adno", "");
		}
		
		// adno is bound as a query parameter rather than joined into the SQL text.
		String query = "select AuthAbsencesPerc,UnauthAbsencesPerc,PercentageAttendance,UnexpAbsencesPerc,Late_before_reg,Late_after_reg from Students WHERE adno=?";
		Cursor res = dataBase.select(query, new String[]{adno});
		
		String overall = "";
		String Unexplained = "";
		String Authorised = "";
		String UnAuthorised = "";
		int late = 0;
		
		// With no row, all four strings stay "" and count as 0 below.
		if (res.moveToFirst()) {
			overall = res.getString(res.getColumnIndex("PercentageAttendance"));
			Authorised = res.getString(res.getColumnIndex("AuthAbsencesPerc"));
			UnAuthorised = res.getString(res.getColumnIndex("UnauthAbsencesPerc"));
			Unexplained = res.getString(res.getColumnIndex("UnexpAbsencesPerc"));
			// The two late columns are added into one count; for example, 2 before and 3 after
			// registration show as 5.
			late = res.getInt(res.getColumnIndex("Late_before_reg")) + res.getInt(res.getColumnIndex("Late_after_reg"));
		}
		res.close();
		
		float real_OVER = percent(overall);
		float real_AUTH = percent(Authorised);
		float real_UAUTH = percent(UnAuthorised);
		float real_UNX = percent(Unexplained);
		
		// Set Strings
		assert getActivity() != null;
		((TextView) getActivity().findViewById(R.id.attendance_header)).setText(Html.fromHtml("Attendance Marks " + "<strong>" + real_OVER + "%</strong>"), TextView.BufferType.SPANNABLE);
		
		((TextView) Objects.requireNonNull(getActivity()).findViewById(R.id.greenDOT_Text)).setText(Html.fromHtml("Attendance " + "<strong>" + real_OVER + "%</strong>"), TextView.BufferType.SPANNABLE);
		((TextView) getActivity().findViewById(R.id.redDOT_Text)).setText(Html.fromHtml("Authorised " + "<strong>" + real_AUTH + "%</strong>"), TextView.BufferType.SPANNABLE);
		((TextView) getActivity().findViewById(R.id.blackDOT_Text)).setText(Html.fromHtml("Unauthorised " + "<strong>" + real_UAUTH + "%</strong>"), TextView.BufferType.SPANNABLE);
		((TextView) getActivity().findViewById(R.id.yellowDOT_Text)).setText(Html.fromHtml("Unexplained " + "<strong>" + real_UNX + "%</strong>"), TextView.BufferType.SPANNABLE);
		
		
		PieChart chart;
		
		// Initialise chart
		chart = getActivity().findViewById(R.id.piechart);
		chart.getDescription().setEnabled(false);
		
		chart.setCenterText(real_OVER + "%");
		chart.setCenterTextTypeface(Typeface.DEFAULT_BOLD);
		
		chart.setDrawEntryLabels(false);
		
		// Passed in the order generatePieData expects: attendance, authorised, unauthorised,
		// unexplained.
		chart.setData(generatePieData(real_OVER, real_AUTH, real_UAUTH, real_UNX));
		chart.getLegend().setEnabled(false);
		
		chart.setDrawHoleEnabled(true);
		chart.setTransparentCircleAlpha(255);
		
		// With touch off, the chart does not react to taps or drags.
		chart.setTouchEnabled(false);
		
		// Forces a redraw with the new data.
		chart.invalidate();
		
		((TextView) getActivity().findViewById(R.id.lateMarks_Text)).setText(Html.fromHtml("Late Marks " + "<strong>" + late + "</strong>"), TextView.BufferType.SPANNABLE);
	}
}
