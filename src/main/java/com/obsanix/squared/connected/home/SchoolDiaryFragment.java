/*
 * Hosts the school diary and switches its child area between the daily and monthly views with two
 * toggle buttons. Each resume fetches the DataBaseManager instance, sets the action-bar title and
 * calls UpdateView("D"), so the daily view is shown again whenever the screen comes back.
 * UpdateView colours the selected button with the tinted diary_selection background and white
 * text, gives the other button a transparent background with the major-colour text, then swaps the
 * child fragment in diary_frame.
 */
package com.obsanix.squared.connected.home;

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
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.Objects;

public class SchoolDiaryFragment extends Fragment {
    /**
     * Assigned in onResume, which UpdateView depends on for the colour, so UpdateView must not run
     * before the first resume.
     */
    DataBaseManager dataBase;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.school_diary_layout, container, false);
        Button Daily = v.findViewById(R.id.button_daily);
        Button Month = v.findViewById(R.id.button_month);
        Daily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateView("D");
            }
        });
        Month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateView("M");
            }
        });

        // Returning true consumes every touch on the root, so touches on its empty areas stop here
        // and go no further.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    private void UpdateView(String button) {
        // The buttons are found through the activity's view hierarchy rather than this fragment's
        // view.
        Button dhl = Objects.requireNonNull(getActivity()).findViewById(R.id.button_daily);
        Button mhl = getActivity().findViewById(R.id.button_month);
        Fragment mf;

        // The colour string goes through Color.parseColor, which throws IllegalArgumentException
        // on a string that is not a valid colour.
        String major = dataBase.getMajorColour();
        View v = getView();
        Objects.requireNonNull(v).findViewById(R.id.view_background).setBackgroundColor(Color.parseColor(major));

        if (button.equals("M")) {
            dhl.setTextColor(Color.parseColor(major));
            dhl.setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.transparent));
            mhl.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            // mutate() keeps this tint from changing other users of the same drawable resource.
            Drawable unwrappedDrawable = Objects.requireNonNull(drawable).mutate();
            unwrappedDrawable.setColorFilter(Color.parseColor(major), PorterDuff.Mode.SRC_ATOP);
            mhl.setBackground(unwrappedDrawable);
            mf = new SchoolDiaryMonthlyFragment();
        } else {
            mhl.setTextColor(Color.parseColor(major));
            mhl.setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.transparent));
            dhl.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            Drawable unwrappedDrawable = Objects.requireNonNull(drawable).mutate();
            unwrappedDrawable.setColorFilter(Color.parseColor(major), PorterDuff.Mode.SRC_ATOP);
            dhl.setBackground(unwrappedDrawable);
            mf = new SchoolDiaryDailyFragment();
        }
        // The child fragment manager keeps the daily or monthly view nested in this fragment, and
        // the two views share the "DIARY DAILY" tag. No back-stack entry is added, so Back does
        // not undo a switch.
        FragmentManager sfm = getChildFragmentManager();
        FragmentTransaction st = sfm.beginTransaction();
        st.replace(R.id.diary_frame, mf, "DIARY DAILY");
        st.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        st.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        dataBase = DataBaseManager.getInstance(getActivity());
        UpdateActionBar UA = new UpdateActionBar(getActivity());
        UA.setTitle("School Diary");
        UpdateView("D");
    }
}
