/*
 * Sets up the action bar, the drawer and the bottom navigation in onCreate, then either hands off
 * to AddSchoolActivity when no school is current or runs lock(). lock() either unlocks at once or
 * shows the lock screen with a pin field or a biometric prompt; unlock() then refreshes the
 * drawer, syncs through DataBaseManager.SyncData and shows the saved tab. The unlocked flag gates
 * onResume, so no drawer refresh or requested sync happens while the lock screen is up. Tabs live
 * as TabFragments tagged "tab0" to "tab2" in the activity's fragment manager, and back presses,
 * tab changes and school switches all find them by those tags.
 */
package com.obsanix.squared.connected;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Process;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.obsanix.squared.connected.home.ContactDetails;
import com.obsanix.squared.connected.settings.AddSchoolActivity;
import com.obsanix.squared.connected.settings.SecurityActivity;
import com.obsanix.squared.connected.settings.SettingsActivity;
import com.obsanix.squared.connected.tabs.HomeFragment;
import com.obsanix.squared.connected.tabs.MessagesFragment;
import com.obsanix.squared.connected.tabs.StudentsFragment;
import com.obsanix.squared.connected.utils.Checker;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * The launcher: three tabs (Home, Students, Messages), each with its own back stack, under the
 * school's logo and banner, and a drawer with the schools and the settings screens. A first start
 * adds a school; every start, and every school picked in the drawer, passes the lock of the
 * current school and syncs before the tabs show.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Fixed drawer rows that follow the schools; their order must match the screens array in the
     * drawer click handler, so a new entry here needs a matching class there.
     */
    private static final String[] DRAWER_SCREENS = {"Settings", "Security", "Contact Details"};

    private DataBaseManager dataBase;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private AHBottomNavigation navigation;
    /**
     * School IDs in the same order as the first rows of drawerEntries; a drawer position below
     * this list's size is a school, and any later position indexes DRAWER_SCREENS.
     */
    private final List<String> drawerSchoolIDs = new ArrayList<>();
    /**
     * Backing list of drawerAdapter; refreshDrawer refills it in place and then notifies the
     * adapter.
     */
    private final List<String> drawerEntries = new ArrayList<>();
    private ArrayAdapter<String> drawerAdapter;
    /**
     * The running biometric request; it is cancelled when a new one starts or the activity is
     * destroyed, and unlock() drops it.
     */
    private CancellationSignal authentication;
    /**
     * Kept so a later lock() can detach the old watcher before adding one for the new pin;
     * otherwise both watchers would check the same field.
     */
    private TextWatcher pinWatcher;
    /**
     * False until the current school's lock is passed; onResume does nothing while it is false.
     */
    private boolean unlocked = false;
    /**
     * Index 0 to 2 of the open tab, reused by unlock() and by the retry after a failed sync; a
     * school switch sets it back to 0.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dataBase = DataBaseManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // Replaces the title with the actionbar_title layout, stretched over the whole bar.
            actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.actionbar_title, null),
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Locked closed, so an edge swipe does not open the drawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, drawerEntries);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Positions below the number of schools are schools from refreshDrawer; with two
                // schools, position 3 gives 3 - 2 = 1 and opens screens[1], SecurityActivity.
                if (position < drawerSchoolIDs.size()) {
                    switchSchool(drawerSchoolIDs.get(position));
                } else {
                    Class<?>[] screens = {SettingsActivity.class, SecurityActivity.class, ContactDetails.class};
                    startActivity(new Intent(MainActivity.this, screens[position - drawerSchoolIDs.size()]));
                }
            }
        });

        navigation = findViewById(R.id.navigation);
        navigation.addItem(new AHBottomNavigationItem("Home", R.drawable.menu_home));
        navigation.addItem(new AHBottomNavigationItem("Students", R.drawable.ic_award));
        navigation.addItem(new AHBottomNavigationItem("Messages", R.drawable.ic_smartphone));
        navigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tapping the tab that is already open does nothing, so its inner back stack is
                // kept.
                if (!wasSelected) showTab(position);
                return true;
            }
        });

        // With no current school there is nothing to unlock or sync, so the activity hands off to
        // AddSchoolActivity and finishes; the return skips lock().
        if (dataBase.getCurrentID().isEmpty()) {
            startActivity(new Intent(this, AddSchoolActivity.class));
            finish();
            return;
        }
        lock();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Lets the toggle match the drawer's open or closed state once the views are restored.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a lock is showing, the drawer refresh and the sync wait for unlock(), which does
        // both itself.
        if (!unlocked) return;
        refreshDrawer();
        // A push message asked for fresh data; the tabs read it when they resume after this
        if (DataBaseManager.updateRequested) {
            // Cleared before syncing, so one request leads to one sync even when the sync answers
            // with a retry dialog.
            DataBaseManager.updateRequested = false;
            sync();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending fingerprint or face request so its callback does not reach a destroyed
        // activity.
        if (authentication != null) authentication.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button press.
        if (drawerToggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the drawer, then steps back in the open tab's own stack, and only then leaves.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // The open tab is found by the same tag that showTab and switchSchool use.
        Fragment tab = getSupportFragmentManager().findFragmentByTag("tab" + currentTab);
        // The activity is left only when neither the tab nor any visible nested screen had a step
        // to go back.
        if (tab != null && popBackStack(tab.getChildFragmentManager())) return;
        super.onBackPressed();
    }

    /**
     * Steps back in the innermost stack that has a step: a shown screen's own children (Upcoming
     * over the day view, the chart over the attendance calendar) before the screen itself.
     */
    private static boolean popBackStack(FragmentManager fm) {
        // Only visible children are searched, so detached tabs and hidden screens keep their
        // stacks untouched.
        for (Fragment child : fm.getFragments()) {
            if (child.isVisible() && popBackStack(child.getChildFragmentManager())) return true;
        }
        // False lets the caller try the next level out, which ends in super.onBackPressed.
        if (fm.getBackStackEntryCount() == 0) return false;
        fm.popBackStack();
        return true;
    }

    // ---- lock

    /** The current school's lock ("" none, "finger", "face", else a pin) is passed before the tabs show. */
    private void lock() {
        final String pin = dataBase.CheckPin();
        // No lock: unlock at once, which syncs and shows the tab without showing the lock screen.
        if (pin.isEmpty()) {
            unlock();
            return;
        }
        // lock() also runs after a school switch, when the previous school was already unlocked,
        // so the flag is set back.
        unlocked = false;
        // The menu and the tabs are hidden while the lock screen covers them.
        new UpdateActionBar(this).hideMenu();
        navigation.setVisibility(View.GONE);
        findViewById(R.id.lock_screen).setVisibility(View.VISIBLE);
        Button retry = findViewById(R.id.lock_retry);
        final EditText entry = findViewById(R.id.lock_pin);
        // Removes the watcher of an earlier lock() before the field is cleared, so only the
        // current pin is checked.
        if (pinWatcher != null) entry.removeTextChangedListener(pinWatcher);
        entry.setText("");
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askBiometric(pin);
            }
        });
        // Only the values finger and face choose a sensor; any other non-empty value is compared
        // with the typed text.
        boolean biometric = pin.equals("finger") || pin.equals("face");
        // Retry exists for the biometric kinds only, because the pin field is checked on every
        // edit.
        retry.setVisibility(biometric ? View.VISIBLE : View.GONE);
        entry.setVisibility(biometric ? View.GONE : View.VISIBLE);
        if (biometric) {
            askBiometric(pin);
            return;
        }
        setLockMessage("Please enter your pincode");
        pinWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Waits until as many characters as the pin have been typed; with pin 1234, typing
                // 123 checks nothing and 1299 clears the field.
                if (s.length() < pin.length()) return;
                if (s.toString().equals(pin)) {
                    unlock();
                } else {
                    setLockMessage("Incorrect pincode. Try again");
                    // Clearing runs afterTextChanged again with empty text, which the length check
                    // returns from.
                    entry.setText("");
                }
            }
        };
        entry.addTextChangedListener(pinWatcher);
    }

    private void askBiometric(String kind) {
        // Only one request runs at a time: a retry cancels the previous signal first.
        if (authentication != null) authentication.cancel();
        authentication = new CancellationSignal();
        // Face needs BiometricPrompt, which exists from API 28; below that, and for finger, the
        // fingerprint path is used.
        if (kind.equals("face") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setLockMessage("Look at the camera to unlock");
            // The negative button only updates the message; the retry button starts a new prompt.
            BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setSubtitle("Unlock with your face")
                    .setNegativeButton("Cancel", getMainExecutor(), (dialog, which) -> setLockMessage("Unlock cancelled"))
                    .build();
            // Callbacks arrive on the main executor, so they can change the lock views directly.
            prompt.authenticate(authentication, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    unlock();
                }

                @Override
                public void onAuthenticationFailed() {
                    setLockMessage("Face not recognised. Try again");
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Errors show the system's own text, and the user retries with the button.
                    setLockMessage(String.valueOf(errString));
                }
            });
        } else {
            setLockMessage("Touch the fingerprint sensor to unlock");
            FingerprintManager fingerprints = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // Without a crypto object, a sensor match alone unlocks.
            fingerprints.authenticate(null, authentication, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    unlock();
                }

                @Override
                public void onAuthenticationFailed() {
                    setLockMessage("Fingerprint not recognised. Try again");
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    setLockMessage(String.valueOf(errString));
                }
            }, null);
        }
    }

    private void setLockMessage(String text) {
        ((TextView) findViewById(R.id.lock_message)).setText(text);
    }

    private void unlock() {
        unlocked = true;
        // The request is finished, so dropping the signal keeps onDestroy and the next
        // askBiometric from cancelling it.
        authentication = null;
        findViewById(R.id.lock_screen).setVisibility(View.GONE);
        navigation.setVisibility(View.VISIBLE);
        // The order matters: the drawer lists the schools, the sync stores fresh data, then the
        // tab is shown and reads that data.
        refreshDrawer();
        sync();
        showTab(currentTab);
    }

    // ---- sync

    private void sync() {
        // The sync blocks until the server answers
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // On a failed answer the retry runs the sync again and shows the open tab again; a
        // successful answer needs nothing more here.
        handleSyncAnswer(this, dataBase.SyncData(false), new Runnable() {
            @Override
            public void run() {
                sync();
                showTab(currentTab);
            }
        });
    }

    /**
     * Answers of DataBaseManager.SyncData, handled as SettingsActivity handles them: the connection
     * errors offer a retry (run 1000 ms after RETRY), a notice from the school ends the app once
     * read, a newer version sends the user to the store. True when the sync succeeded.
     */
    public static boolean handleSyncAnswer(final Activity activity, String msg, final Runnable retry) {
        // Each retry button waits 1000 ms and then runs retry on the current thread's looper.
        DialogInterface.OnClickListener retryLater = (dialog, which) -> new Handler().postDelayed(retry, 1000);
        if (msg.equals("noNet")) {
            Checker.showOffline(activity, "An active internet connection is required.\nPlease check your connection and try again..", retryLater);
        } else if (msg.equals("jsonPacket")) {
            Checker.showOffline(activity, "Unexpected packet received.\nPlease check your connection and try again..", retryLater);
        } else if (msg.contains("message|")) {
            // A notice comes as message|title|text; for message|Closed|School is closed the dialog
            // shows Closed as its title and School is closed as its text.
            String[] separated = msg.split("\\|");
            Checker.showDialog(activity, separated[1], separated[2], "OK", (dialog, which) -> {
                dialog.dismiss();
                Process.killProcess(Process.myPid());
            });
        } else if (msg.equals("update")) {
            Checker.showDialog(activity, "New Version Available", "There is a newer version for download!  Please update the app by visiting the app store.", "UPDATE", (dialog, which) -> {
                dialog.dismiss();
                DataBaseManager.getInstance(activity).resetUpdateTS();
                String appPackageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // The process ends half a second later, after the store intent has been sent.
                new Handler().postDelayed(() -> Process.killProcess(Process.myPid()), 500);
            });
        } else {
            // Any other answer counts as a successful sync.
            return true;
        }
        return false;
    }

    // ---- tabs and drawer

    /** Shows one tab; the others are detached, so only the open tab's screens are in the window. */
    private void showTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A tab is added only the first time it is shown; after that it is attached again, so its
        // child screens and back stack survive.
        for (int i = 0; i < 3; i++) {
            Fragment tab = fm.findFragmentByTag("tab" + i);
            if (i == index) {
                if (tab == null) {
                    transaction.add(R.id.tab_content, TabFragment.newInstance(i), "tab" + i);
                } else {
                    transaction.attach(tab);
                }
            } else if (tab != null && !tab.isDetached()) {
                transaction.detach(tab);
            }
        }
        // commitNow, so that currentTab and onBackPressed see the new tab at once.
        transaction.commitNow();
        currentTab = index;
        // With false the tab listener is not called, so showTab does not run itself again.
        navigation.setCurrentItem(index, false);
    }

    /**
     * The picked school becomes the current one, its lock is passed as at a start, and every tab
     * starts again from its first screen.
     */
    private void switchSchool(String schoolID) {
        // Stores the picked ID under currentID in the settings preferences; apply writes it in the
        // background.
        SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("currentID", schoolID);
        editor.apply();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // All three tabs are removed rather than detached, so showTab builds new ones starting
        // from their first screens.
        for (int i = 0; i < 3; i++) {
            Fragment tab = fm.findFragmentByTag("tab" + i);
            if (tab != null) transaction.remove(tab);
        }
        transaction.commitNow();
        // Tab 0 is the one unlock() shows after the new school's lock is passed.
        currentTab = 0;
        lock();
    }

    private void refreshDrawer() {
        // Both lists are cleared and refilled together, so their positions stay paired.
        drawerSchoolIDs.clear();
        drawerEntries.clear();
        // Only active schools, sorted by name; each name is added together with its ID.
        Cursor cursor = dataBase.select("select SchoolName, SchoolID from SchoolSetting where active = '1' order by SchoolName", null);
        while (cursor.moveToNext()) {
            drawerEntries.add(cursor.getString(0));
            drawerSchoolIDs.add(cursor.getString(1));
        }
        cursor.close();
        // The fixed screens follow the schools, which matches the index arithmetic in the click
        // handler.
        for (String screen : DRAWER_SCREENS) drawerEntries.add(screen);
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Holds one tab: its view is the tab's container (tab1_baseFragment ...), and its child
     * fragment manager keeps the tab's own back stack.
     */
    public static class TabFragment extends Fragment {
        /**
         * Container IDs by tab index; onCreateView and the first child transaction use the same
         * ID, so the child finds its container.
         */
        private static final int[] CONTAINERS = {R.id.tab1_baseFragment, R.id.tab2_baseFragment, R.id.tab3_baseFragment};

        /**
         * The index is kept in the arguments, so a recreated fragment still knows which tab it
         * holds.
         */
        static TabFragment newInstance(int tab) {
            TabFragment fragment = new TabFragment();
            Bundle args = new Bundle();
            args.putInt("tab", tab);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on the first creation; after recreation the child fragment manager restores the
            // tab's screens itself.
            if (savedInstanceState == null) {
                int tab = requireArguments().getInt("tab");
                Fragment first = tab == 0 ? new HomeFragment() : tab == 1 ? new StudentsFragment() : new MessagesFragment();
                // The container does not exist yet in onCreate; the child manager places the
                // screen once onCreateView returns it.
                getChildFragmentManager().beginTransaction().add(CONTAINERS[tab], first).commit();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare FrameLayout whose only role is to carry the tab's container ID.
            FrameLayout view = new FrameLayout(inflater.getContext());
            view.setId(CONTAINERS[requireArguments().getInt("tab")]);
            return view;
        }
    }
}
