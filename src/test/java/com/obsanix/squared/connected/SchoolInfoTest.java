/*
 * Robolectric tests of Home's entries and the School Information screens, checked mostly through
 * list adapters and through the intents the app sends. rows reads one key from each Map item of
 * listView_global in adapter order, so sorting and filtering can be compared as plain string
 * lists. lastIntent reads the data URI of the latest entry in device.sentIntents, which is where
 * calls, mail, browser and payment links end up. One test edits the app's menu database directly
 * to add a row that has no page.
 */
package com.obsanix.squared.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Home and the School Information screens. */
public class SchoolInfoTest extends AppTest {

    /** The values under key of the rows of the list on the screen, in order. */
    private List<String> rows(String key) {
        // Each adapter item must be a Map that holds the key; a missing key would throw on
        // toString.
        ListAdapter adapter = ((ListView) device.find("listView_global")).getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) values.add(((Map<?, ?>) adapter.getItem(i)).get(key).toString());
        return values;
    }

    private String lastIntent() {
        // Throws if nothing has been sent, because the index size - 1 is then -1.
        return device.sentIntents.get(device.sentIntents.size() - 1).getDataString();
    }

    @Test
    public void homeOffersAbsenceDiaryAndInformation() {
        signedIn();
        assertShows("Report Absence", "School Diary", "School Information");
        device.tap("Report Absence");
        assertShows("Absence Hotline  #actionbar_text", "wish Emily a speedy recovery");
    }

    @Test
    public void schoolInformationListsWhatTheSchoolEnablesSortedByLabel() {
        signedIn().tap("School Information");
        // The labels are sorted alphabetically. The second school enables only five of them, so
        // the list is rebuilt for whichever school is current.
        assertEquals(Arrays.asList("Key Contacts", "Newsletter", "Parent Portal", "Payments", "Report Absence by Phone",
                "School Blog", "School Information", "School News", "School Resources", "School Website", "Uniform Guide"), rows("label"));
        device.back().openDrawer().tap("Settings").tap("ADD");
        addSchool("york", "Riverside Academy, York");
        device.tap("School Information");
        assertEquals(Arrays.asList("Academy Website", "Key Contacts", "Report Absence by Phone", "School Information", "School News"), rows("label"));
    }

    @Test
    public void keyContactsListsTheActiveContactsInSortOrder() {
        signedIn().tap("School Information").tap("Key Contacts");
        // Contacts follow their stored sort order rather than alphabetical order, and only active
        // contacts appear.
        assertEquals(Arrays.asList("Mr Robert Hill", "Mrs Linda Shaw", "Mrs Anita Patel", "Mr Tom Baker"), rows("name"));
        assertShows("Mrs Linda Shaw  #name\n   School Business Manager  #Line1\n   [tap] office@");
    }

    @Test
    public void aContactsNumberOpensTheCallDialogInTheSchoolColour() {
        signedIn().tap("School Information").tap("Key Contacts").tap("01134960100");
        assertShows("Call\\n01134960100");
        // The call button's background must carry an SRC_ATOP filter in the school colour #1565C0.
        // PorterDuffColorFilter equality compares both the colour and the mode.
        PorterDuffColorFilter tint = new PorterDuffColorFilter(Color.parseColor("#1565C0"), PorterDuff.Mode.SRC_ATOP);
        assertEquals(tint, device.find("button_call").getBackground().getColorFilter());
        device.tap("button_call");
        // The first dial goes out as ACTION_DIAL with a tel: URI of the number as shown. The
        // second number keeps its leading plus sign.
        assertEquals(Intent.ACTION_DIAL, device.sentIntents.get(0).getAction());
        assertEquals("tel:01134960100", lastIntent());
        device.tap("+441134960500").tap("button_call");
        assertEquals("tel:+441134960500", lastIntent());
    }

    @Test
    public void theEmailRowAsksForAnEmailApp() {
        // A mail app is registered for mailto:, so the SENDTO intent resolves. The tapped address
        // must travel as the first entry of EXTRA_EMAIL.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(device.app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        signedIn().tap("School Information").tap("Key Contacts").tap("head@oakfield-primary.example");
        Intent sent = device.sentIntents.get(0);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("head@oakfield-primary.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void resourcesAreListedUnderTheirCategoriesAndOpen() {
        signedIn().tap("School Information").tap("School Resources");
        String screen = device.text();
        // Each resource must come after its category header in the screen text, and one seeded
        // resource must not appear at all.
        assertTrue(screen, screen.indexOf("Learning  #textView_header") < screen.indexOf("Phonics Play"));
        assertTrue(screen, screen.indexOf("Parents  #textView_header") < screen.indexOf("Term Dates"));
        assertNotShown("Old Spelling Site");
        int rows = ((ListView) device.find("listView")).getAdapter().getCount();
        // Resuming through a notification must leave the row count unchanged, so the list is not
        // filled a second time.
        device.push("Reminder", "Term dates are out").tapNotification();
        assertEquals(rows, ((ListView) device.find("listView")).getAdapter().getCount());
        // After the Learning header is tapped, Term Dates opens as a web page.
        device.tap("Learning").tap("Term Dates");
        assertShows("[web] https://");
    }

    @Test
    public void aMenuRowTheAppHasNoPageForIsListedAndATapOpensNothing() {
        signedIn();
        // Row 1 of the menu table in AppStaticTable.sqlite is renamed to a name that has no
        // matching screen. The row is still listed, and tapping it must leave School Information
        // in front.
        SQLiteDatabase menu = SQLiteDatabase.openDatabase(device.app.getDatabasePath("AppStaticTable.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        menu.execSQL("update AppLayoutMySchool set Name = 'GALLERY' where id = 1");
        menu.close();
        device.tap("School Information").tap("GALLERY");
        assertShows("School Information  #actionbar_text", "Key Contacts");
    }

    @Test
    public void newsAndInformationListOnlyWhatIsLiveNowAndOpenIt() {
        signedIn().tap("School Information").tap("School News");
        assertShows("Christmas Concert Tickets", "New Library Opens", "Football Team Reaches Final");
        // Some seeded items must stay hidden. The same rule holds on the Information list below.
        assertNotShown("Summer Fete Thank You", "Spring Term Clubs", "Withdrawn Notice");
        device.tap("Football Team Reaches Final");
        assertShows("[web] https://www.oakfield-primary.example/news/football-final");
        device.back().back().tap("School Information");
        assertShows("School Day Times", "Uniform Policy");
        assertNotShown("Summer Holiday Club");
        device.tap("Uniform Policy");
        assertShows("[web] https://www.oakfield-primary.example/info/uniform");
    }

    @Test
    public void paymentsHandsThePaymentLinkToTheBrowser() {
        signedIn().tap("School Information").tap("Payments");
        // Payments opens no in-app screen. It hands an ACTION_VIEW intent with the payment link to
        // the browser.
        assertEquals(Intent.ACTION_VIEW, device.sentIntents.get(0).getAction());
        assertEquals("https://www.pluspay.example/oakfield-primary", lastIntent());
    }

    @Test
    public void thePhoneRowOffersToCallTheAbsenceLine() {
        signedIn().tap("School Information").tap("Report Absence by Phone");
        // The absence line's number keeps its spaces, both in the dialog and in the tel: URI.
        assertShows("Call\\n0113 496 0001");
        device.tap("button_call");
        assertEquals("tel:0113 496 0001", lastIntent());
    }
}
