/*
 * A container screen whose two buttons switch a student's attendance between a list view and a
 * calendar view. onResume fetches the database and adno, then always shows the list view.
 * UpdateView tints the selected button with the school's major colour and clears the other one. It
 * then replaces the child fragment in diary_frame, passing adno along as an argument.
 */
package com.obsanix.squared.connected.students;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DataBaseManager;

import java.util.Objects;

public class AttendanceFragment extends Fragment {

    /**
     * Assigned in onResume; UpdateView reads it, so it must be set before any view switch.
     */
    DataBaseManager dataBase;
    String adno = "";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.school_diary_layout, container, false);

        final Button button_daily = v.findViewById(R.id.button_daily);
        button_daily.setText(R.string.list_view);
        button_daily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateView("L");
            }
        });

        final Button button_month = v.findViewById(R.id.button_month);
        button_month.setText(R.string.calendar_view);
        button_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateView("M");
            }
        });

        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    /**
     * "M" shows the monthly calendar; any other value shows the list.
     */
    private void UpdateView(String TYPE){
        Button BDAILY = Objects.requireNonNull(getActivity()).findViewById(R.id.button_daily);
        Button BMONTH = Objects.requireNonNull(getActivity()).findViewById(R.id.button_month);

        String MC = dataBase.getMajorColour();
        Objects.requireNonNull(this.getView()).findViewById(R.id.view_background).setBackgroundColor(Color.parseColor(MC));
        Fragment fragment;
        if(TYPE.equals("M")) {
            BDAILY.setTextColor(Color.parseColor(MC));
            BDAILY.setBackground(ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), android.R.color.transparent));
            BMONTH.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), android.R.color.white));
            Drawable yourDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            Objects.requireNonNull(yourDrawable);
            Drawable wrapped = yourDrawable.mutate();
            wrapped.setColorFilter(Color.parseColor(MC), PorterDuff.Mode.SRC_ATOP);
            BMONTH.setBackground(wrapped);

            fragment = new AttendanceMonthlyFragment();
        }else {
            BMONTH.setTextColor(Color.parseColor(MC));
            BMONTH.setBackground(ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), android.R.color.transparent));
            BDAILY.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), android.R.color.white));
            Drawable yourDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            Objects.requireNonNull(yourDrawable);
            Drawable wrapped = yourDrawable.mutate();
            wrapped.setColorFilter(Color.parseColor(MC), PorterDuff.Mode.SRC_ATOP);
            BDAILY.setBackground(wrapped);

            fragment = new AttendanceListFragment();
        }

        // A child fragment manager keeps the inner screen inside this fragment and removes it
        // along with this fragment.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = Objects.requireNonNull(fragmentManager).beginTransaction();
        // replace removes whichever child is already in diary_frame, so only one view shows at a
        // time. Both kinds use the same tag.
        fragmentTransaction.replace(R.id.diary_frame, fragment, "DIARY DAILY");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The arguments are set before commit, so the child has adno when it reads its arguments
        // on resume.
        Bundle bundle = new Bundle();
        bundle.putString("adno", adno);
        fragment.setArguments(bundle);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        dataBase = DataBaseManager.getInstance(getActivity());
        if(getArguments() != null)
            adno = getArguments().getString("adno", "");

        // Each resume rebuilds the list view, even if the calendar was showing before.
        UpdateView("L");
    }
}
