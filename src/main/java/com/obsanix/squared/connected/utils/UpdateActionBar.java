/*
 * Adjusts a host Activity's navigation: the bottom navigation badge, the drawer lock with its up
 * button, and the action bar title text. Each method looks up views by id on the held activity and
 * swallows exceptions. A missing view or a host that isn't a MainActivity therefore turns the call
 * into a no-op, but steps already done before the failure stay applied.
 */
package com.obsanix.squared.connected.utils;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.obsanix.squared.connected.MainActivity;
import com.obsanix.squared.connected.R;

import java.util.Objects;

public class UpdateActionBar {
    private final Activity activity;

    public UpdateActionBar(Activity activity) {
        this.activity = activity;
    }

    public void updateBadge(int number) {
        try {
            AHBottomNavigation nav = activity.findViewById(R.id.navigation);

            if (number > 0) {
                // The badge goes on the bottom navigation item at index 2.
                nav.setNotification(String.valueOf(number), 2);
            } else {
                // An empty string clears the badge, so zero or negative counts show nothing.
                nav.setNotification("", 2);
            }
        } catch (Exception e) {}
    }

    public void hideMenu() {
        try {
            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
            // requireNonNull turns a missing action bar into an exception that the catch swallows.
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {}
    }

    public void showMenu() {
        try {
            // As in hideMenu, the drawer comes before the cast that throws for other activities.
            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {}

    }

    public void setTitle(String header) {
        TextView textView = null;
        try {
            textView = activity.findViewById(R.id.actionbar_text);
        } catch (Exception e) {}
        // Null covers both a failed lookup and a layout without this view.
        if ( textView == null )
            return;
        // Centering is reset on every call, so an earlier "My School" start alignment does not
        // persist.
        textView.setGravity(Gravity.CENTER);
        if (header.equals("My School")) {
            textView.setGravity(Gravity.START);
            // Only this exact title is start-aligned and padded with leading spaces instead of
            // being centered.
            header = "                 My School";
        }
        try {
            textView.setText(header);
        } catch (Exception e) {}
    }
}
