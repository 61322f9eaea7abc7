/*
 * Shows a two-button toggle between a list view and a calendar view, and hosts the chosen view as
 * a child fragment in diary_frame. onResume fetches the DataBaseManager, reads adno from the
 * arguments and always opens the list view. Each button click calls UpdateView, which restyles
 * both buttons in the database theme colour and swaps in a fresh child that receives the same
 * adno. dataBase is set only in onResume, so UpdateView depends on that having run first.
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.utils.DataBaseManager;

import java.util.Objects;

public class AchievementsFragment extends Fragment
{
    /**
     * Forwarded to every child through its arguments. It stays empty when this fragment has no
     * arguments.
     */
    String adno = "";
    DataBaseManager dataBase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.school_diary_layout, container, false);


        Button buttonDaily, buttonMonth;
        buttonDaily = rootView.findViewById(R.id.button_daily);
        buttonDaily.setText(R.string.list_view);
        buttonDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateView("L");
            }
        });

        buttonMonth = rootView.findViewById(R.id.button_month);
        buttonMonth.setText(R.string.calendar_view);
        buttonMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateView("M");
            }
        });


        // Returning true consumes any touch that no child view handles, so it does not pass on to
        // the views behind this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        return rootView;
    }

    /**
     * The value "M" selects the monthly child and any other value selects the list child. The
     * selected button gets white text on a theme-tinted diary_selection background, and the other
     * gets theme-coloured text on a transparent background.
     */
    private void UpdateView(String views)
    {
        Fragment newFragment;
        Button buttonDaily, buttonMonth;
        // The buttons are found through the activity's view tree, so this fragment's view must
        // already be attached, as it is once the fragment is resumed.
        FragmentActivity activity = Objects.requireNonNull(getActivity());
        buttonDaily = activity.findViewById(R.id.button_daily);
        buttonMonth = getActivity().findViewById(R.id.button_month);

        // The stored colour must be a string that Color.parseColor accepts, such as "#RRGGBB",
        // because it is parsed several times below.
        String theme = dataBase.getMajorColour();
        Objects.requireNonNull(getView()).findViewById(R.id.view_background).setBackgroundColor(Color.parseColor(theme));

        if (views.equals("M")) {
            buttonDaily.setTextColor(Color.parseColor(theme));
            buttonDaily.setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.transparent));

            buttonMonth.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            Drawable unwrappedDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            Objects.requireNonNull(unwrappedDrawable);
            // mutate() gives this button its own drawable state, so the colour filter does not
            // tint other users of the same diary_selection resource.
            Drawable wrappedDrawable = unwrappedDrawable.mutate();
            // SRC_ATOP paints the theme colour only over the drawable's opaque pixels, which keeps
            // its shape.
            wrappedDrawable.setColorFilter(Color.parseColor(theme), PorterDuff.Mode.SRC_ATOP);
            buttonMonth.setBackground(wrappedDrawable);
            newFragment = new AchievementsMonthlyFragment();
        }
        else
        {
            buttonMonth.setTextColor(Color.parseColor(theme));
            buttonMonth.setBackground(ContextCompat.getDrawable(getActivity(), android.R.color.transparent));

            buttonDaily.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            Drawable unwrappedDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diary_selection, null);
            Objects.requireNonNull(unwrappedDrawable);
            Drawable wrappedDrawable = unwrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(Color.parseColor(theme), PorterDuff.Mode.SRC_ATOP);
            buttonDaily.setBackground(wrappedDrawable);
            newFragment = new AchievementsListFragment();
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes whichever child is in diary_frame, so only one view is shown at a time.
        transaction.replace(R.id.diary_frame, newFragment, "DIARY DAILY");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The arguments are attached before commit, and commit runs later, so the child can read
        // adno during its own lifecycle.
        Bundle args = new Bundle();
        args.putString("adno", adno);
        newFragment.setArguments(args);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        dataBase = DataBaseManager.getInstance(getActivity());
        Bundle bundle = this.getArguments();
        if (bundle != null) adno = bundle.getString("adno", "");
        // Every resume rebuilds the list child, so coming back to this screen always shows the
        // list view.
        UpdateView("L");

    }
}
