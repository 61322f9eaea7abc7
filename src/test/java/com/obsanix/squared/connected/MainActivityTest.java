/*
 * Robolectric tests that drive the launcher through the device helper from AppTest. Each test
 * starts from a fresh launch or from signedIn(), taps views named by their text or by their id
 * through tabs, drawer entries and dialogs, and then checks the screen, the current activity or
 * the stored data. The lock tests set a PIN, fingerprint or face lock in Security and relaunch,
 * and they check that the home screen stays hidden until the right unlock arrives. The push tests
 * post a notification and follow its content intent back into MainActivity. SchoolBackend plays
 * the server side: its notice, the push ids it has stored and its school lists.
 */
package com.obsanix.squared.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obsanix.squared.connected.home.ContactDetails;
import com.obsanix.squared.connected.settings.AddSchoolActivity;
import com.obsanix.squared.connected.settings.SecurityActivity;
import com.obsanix.squared.connected.settings.SettingsActivity;
import com.obsanix.squared.connected.tabs.HomeFragment;
import com.obsanix.squared.connected.tabs.StudentsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.SchoolBackend;

/** The launcher: first run, tabs, drawer, the lock, push messages. */
public class MainActivityTest extends AppTest {

    @Test
    public void aFirstStartAddsASchoolThenShowsHomeWithLogoBannerAndBadge() {
        // With no school stored, a fresh launch goes straight to AddSchoolActivity. addSchool
        // completes that screen, and the app then lands on MainActivity.
        device.launch();
        assertTrue(device.activity() instanceof AddSchoolActivity);
        addSchool("oak", "Oakfield Primary School, Leeds");
        assertTrue(device.activity() instanceof MainActivity);
        // The badge figure 6 is the sum of the per-thread unread counts 3, 2 and 1 that
        // MessagesTest checks.
        assertShows("Report Absence", "Book Fair in the school hall all this week", "6  #bottom_navigation_notification");
        // The logo is checked only after a 1.5 s wait. The assertion requires just that its
        // drawable was not created from the bundled icon125 resource.
        device.waitFor(1500);
        ImageView logo = (ImageView) device.find("imageView_schoolLogo");
        assertNotEquals(R.drawable.icon125, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachTabAndDrawerEntryOpensItsScreen() {
        // The three tabs are reached by their bottom-navigation labels. Settings, Security and
        // Contact Details are reached through the drawer, which is reopened after each back.
        signedIn().tap("Students");
        assertShows("Your Children", "Emily Johnson");
        device.tap("Messages");
        assertShows("Messages  #actionbar_text", "Oakfield Office");
        device.tap("Home");
        assertShows("My School", "School Diary");
        device.openDrawer().tap("Settings");
        assertTrue(device.activity() instanceof SettingsActivity);
        device.back().openDrawer().tap("Security");
        assertTrue(device.activity() instanceof SecurityActivity);
        device.back().openDrawer().tap("Contact Details");
        assertTrue(device.activity() instanceof ContactDetails);
    }

    @Test
    public void backStepsWithinTheOpenTabFirst() {
        // School Information is opened on Home and a thread on Messages, so each tab has a pushed
        // screen. Returning to Home must show School Information again, which shows that each tab
        // keeps its own stack.
        signedIn().tap("School Information").tap("Messages").tap("Oakfield Office").tap("Home");
        assertShows("School Information  #actionbar_text", "Key Contacts");
        // Back pops the open tab's stack first. Home returns to its root, back on Messages leaves
        // the thread for the thread list, and one more back on a root screen closes the app.
        device.back();
        assertShows("Report Absence");
        device.tap("Messages");
        assertShows("Harvest festival");
        device.back();
        assertShows("Absence Hotline");
        device.back();
        // The activity may already be gone or only finishing, and both outcomes count as closed.
        assertTrue(device.activity() == null || device.activity().isFinishing());
    }

    /** The screens in a tab's own stack. */
    private List<Class<?>> screens(int tab) {
        // Reads the child fragments of the holder tagged "tab" plus the index, so screens(0) is
        // Home's stack and screens(1) is Students' stack. If no holder has that tag, holder is
        // null and the call below throws.
        List<Class<?>> classes = new ArrayList<>();
        Fragment holder = ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentByTag("tab" + tab);
        for (Fragment screen : holder.getChildFragmentManager().getFragments()) classes.add(screen.getClass());
        return classes;
    }

    @Test
    public void aTabComesBackAfterBackFromAScreenWithDailyAndMonthlyChildren() {
        // Back from the diary's Upcoming view returns to the daily view: the list is hidden and
        // the day heading shows.
        signedIn().tap("School Diary").tap("Upcoming").back();
        assertFalse(visible("listView"));
        assertShows("#textView_day");
        device.back();
        // After a second back, tab 0 holds only HomeFragment, and backing out of Attendance leaves
        // tab 1 holding only StudentsFragment. Popped screens must not linger in the child
        // manager.
        assertEquals(List.of(HomeFragment.class), screens(0));
        device.tap("Students").tap("Attendance").back();
        assertEquals(List.of(StudentsFragment.class), screens(1));
        device.tap("Home");
        assertShows("Report Absence", "School Information");
        // The Monthly view keeps the School Diary title in the action bar.
        device.tap("School Diary").tap("Monthly");
        assertShows("School Diary  #actionbar_text");
    }

    @Test
    public void theBannerComesBackWhenTheSchoolShowsOneAgain() {
        signedIn();
        // The banner text is saved first so that it can be put back. After it is set to an empty
        // string, the banner view must be hidden once Home is reached again through Students.
        String banner = db().getBannerText();
        store("update SchoolSetting set BannerText = '' where SchoolID = '1001'");
        device.tap("Students").tap("Home");
        assertFalse(visible("textView_banner"));
        // The saved text is restored as a bound parameter, so quotes inside it need no escaping.
        store("update SchoolSetting set BannerText = ? where SchoolID = '1001'", banner);
        device.tap("Students").tap("Home");
        assertShows("Book Fair in the school hall");
        assertTrue(visible("textView_banner"));
    }

    @Test
    public void aPinIsAskedOnRelaunchAndAWrongOneIsRefused() {
        // The same PIN is typed twice into the same field. The relaunch must then stop at the lock
        // screen and show neither the home screen nor its tab.
        signedIn().openDrawer().tap("Security").tap("pin_cardView").type("editText1", "1234").type("editText1", "1234");
        device.back().relaunch();
        assertShows("Please enter your pincode");
        assertNotShown("Report Absence", "Home");
        // A wrong PIN shows the error and keeps the home screen hidden; only the matching PIN
        // opens it.
        device.type("lock_pin", "9999");
        assertShows("Incorrect pincode. Try again");
        assertNotShown("Report Absence");
        device.type("lock_pin", "1234");
        assertShows("Report Absence");
    }

    @Test
    public void aFingerprintLockOpensOnlyForTheEnrolledFinger() {
        // A fingerprint must be enrolled before the finger card is chosen. fingerprint(false) is
        // an unrecognised finger and must leave the lock in place.
        device.enrollFingerprint();
        signedIn().openDrawer().tap("Security").tap("finger_cardView").tap("YES");
        device.back().relaunch();
        assertShows("Touch the fingerprint sensor to unlock");
        device.fingerprint(false);
        assertShows("Fingerprint not recognised");
        assertNotShown("Report Absence");
        device.fingerprint(true);
        assertShows("Report Absence");
    }

    @Test
    public void withAPinSetTheFaceAndFingerCardsAskBeforeTakingItsPlace() {
        // Face unlock and a fingerprint are both made available so that both cards can be offered.
        device.enableFaceUnlock();
        device.enrollFingerprint();
        signedIn().openDrawer().tap("Security").tap("pin_cardView").type("editText1", "1234").type("editText1", "1234");
        device.tap("face_cardView");
        assertShows("Do you want to use a registered face to unlock?");
        device.tap("NO").tap("finger_cardView");
        // Answering NO on the face prompt and then merely tapping the finger card leave CheckPin
        // at the PIN. Only YES replaces it with "finger".
        assertEquals("1234", db().CheckPin());
        device.tap("YES");
        assertEquals("finger", db().CheckPin());
    }

    @Test
    public void securityOpensOnAPhoneWithoutAFingerprintService() {
        // With the fingerprint service marked unavailable, Security must still open and hide the
        // finger card.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        signedIn().openDrawer().tap("Security");
        assertTrue(device.activity() instanceof SecurityActivity);
        assertFalse(visible("finger_cardView"));
    }

    @Test
    public void aFaceLockOpensThroughTheBiometricPrompt() {
        // Face unlock is turned on before sign-in. The relaunch shows the face prompt, and
        // face(true) is what opens the home screen.
        device.enableFaceUnlock();
        signedIn().openDrawer().tap("Security").tap("face_cardView").tap("YES");
        device.back().relaunch();
        assertShows("Look at the camera to unlock");
        assertNotShown("Report Absence");
        device.face(true);
        assertShows("Report Absence");
    }

    @Test
    public void aPushPostsANotificationThatOpensTheAppAndTheNextResumeSyncs() {
        // The push arrives while Settings is in front. The notification's content intent must
        // still name MainActivity.
        signedIn().openDrawer().tap("Settings");
        device.push("Trip update", "The coach leaves at 8.30");
        Notification notification = device.notifications().get(0);
        assertEquals("Trip update", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notice is set on the server after the push, so it can only appear through the sync
        // that runs when the notification reopens MainActivity.
        SchoolBackend.setNotice("Snow day", "The school is closed today");
        device.tapNotification();
        assertTrue(device.activity() instanceof MainActivity);
        assertShows("Snow day", "The school is closed today");
        // Dismissing the notice with OK leaves no activity.
        device.tap("OK");
        assertEquals(null, device.activity());
    }

    @Test
    public void thePushTokenIsKeptAndSentToTheServer() {
        // newToken must store the token locally at once, and the sync on relaunch must send it to
        // the server for user U1.
        signedIn().newToken("token-42");
        assertEquals("token-42", db().getPushID());
        device.relaunch();
        assertEquals("token-42", SchoolBackend.pushIdOf("U1"));
    }

    @Test
    public void pickingASchoolInTheDrawerMakesItCurrent() {
        // Adding a second school makes it current, with its own badge of 2. Picking the first
        // school in the drawer must bring the badge back to 6 and record the first school's ID
        // under currentID in the "settings" preferences.
        signedIn().openDrawer().tap("Settings").tap("ADD");
        addSchool("river", "Riverside Academy, York");
        assertShows("Year 11 mock exams", "2  #bottom_navigation_notification");
        device.openDrawer().tap("Oakfield Primary School");
        assertShows("Book Fair in the school hall", "6  #bottom_navigation_notification");
        assertEquals("1001", device.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("currentID", ""));
        device.tap("Students");
        assertShows("Emily Johnson");
        // Students must list only the current school's children, so a child of the second school
        // does not appear.
        assertFalse(device.text().contains("Jack Johnson"));
    }

    @Test
    public void aSchoolPickedInTheDrawerPassesItsOwnLock() {
        // The PIN is set while only the first school exists, so the lock belongs to that school.
        signedIn().openDrawer().tap("Security").tap("pin_cardView").type("editText1", "2468").type("editText1", "2468");
        device.back().openDrawer().tap("Settings").tap("ADD");
        addSchool("river", "Riverside Academy, York");
        // Switching back to the first school asks for its PIN. Switching to the second school,
        // which has no lock, opens at once.
        device.openDrawer().tap("Oakfield Primary School");
        assertShows("Please enter your pincode");
        assertNotShown("Report Absence");
        device.type("lock_pin", "2468");
        assertShows("Book Fair in the school hall");
        device.openDrawer().tap("Riverside Academy");
        assertShows("Year 11 mock exams", "Report Absence");
    }
}
