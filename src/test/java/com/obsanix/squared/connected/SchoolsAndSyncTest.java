/*
 * Robolectric tests of adding and removing schools, editing contact details, and the answers a
 * sync can give. The checks use the screen, SchoolBackend's records and the SQLCipher database
 * reached through db(). rows counts a table through that same cursor API, so the effect of a sync
 * can be measured directly. Several tests tamper with stored state, such as the user hash or the
 * update timestamp, and then relaunch to see how the next sync responds.
 */
package com.obsanix.squared.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.obsanix.squared.connected.settings.AddSchoolActivity;

import java.util.Arrays;

import net.sqlcipher.Cursor;

import org.junit.Test;

import stubs.SchoolBackend;

/** Adding and removing schools, contact details, and what a sync answers. */
public class SchoolsAndSyncTest extends AppTest {

    private int rows(String table) {
        // count(*) always yields exactly one row, so moveToFirst needs no check.
        Cursor c = db().select("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void addingASchoolFillsEveryTabFromTheServer() {
        signedIn().tap("School Information");
        assertShows("Key Contacts", "School Blog", "Report Absence by Phone");
        device.tap("Students");
        assertShows("Emily Johnson", "Year 5 - Oakfield Primary School", "Last updated: ");
        device.tap("Messages");
        assertShows("Oakfield Office", "Mrs Patel (Year 5)", "Absence Hotline");
    }

    @Test
    public void aMalformedOrUnknownMobileIsRefused() {
        // The ten-digit mobile fails the format check. The eleven-digit one passes that check but
        // gets the no-children message from the school.
        device.launch().type("school_mobile", "0770090012").type("school_search", "oak").tap("Find").tap("Oakfield");
        assertShows("Please enter a valid mobile number");
        device.tap("OK").type("school_mobile", "07700900456").tap("Oakfield");
        assertShows("No children were found at this school for that mobile number");
        device.tap("OK");
        assertTrue(device.activity() instanceof AddSchoolActivity);
        // A refused sign-up leaves no push id on the server and an empty current school ID.
        assertNull(SchoolBackend.pushIdOf("U1"));
        assertEquals("", db().getCurrentID());
    }

    @Test
    public void aSecondSchoolIsListedAndRemovingOneResyncsAndRestartsOnTheOther() {
        signedIn().openDrawer().tap("Settings").tap("ADD");
        addSchool("york", "Riverside Academy, York");
        device.openDrawer().tap("Settings");
        assertShows("Oakfield Primary School  #settings_school", "Riverside Academy  #settings_school");
        // Confirming the removal of the second school resyncs, so the server lists only the first
        // school's ID. The app restarts on MainActivity with only the first school in the drawer.
        device.tap("Riverside Academy").tap("OK").waitFor(1500);
        assertEquals(Arrays.asList("1001"), SchoolBackend.schoolsOf("U1"));
        assertTrue(device.activity() instanceof MainActivity);
        assertShows("Book Fair in the school hall");
        device.openDrawer();
        assertShows("Oakfield Primary School  #text1");
        assertNotShown("Riverside Academy");
    }

    @Test
    public void theOnlySchoolCannotBeRemoved() {
        // With a single school, tapping it explains the one-school minimum and never asks for
        // confirmation.
        signedIn().openDrawer().tap("Settings").tap("Oakfield Primary School");
        assertShows("Sorry, you need at least one school to use MyED");
        assertNotShown("Are you sure you want to remove");
    }

    @Test
    public void contactDetailsLoadRejectEmptyOrMalformedFieldsAndAnUpdateIsKept() {
        signedIn().openDrawer().tap("Contact Details").waitFor(1000);
        assertShows("Sarah  #txtForename", "sarah.johnson@example.com  #txtEmail");
        // The validations fire one at a time, each with its own dialog: an empty forename, then an
        // email with nothing after @, then a four-digit mobile.
        device.type("txtForename", "").tap("Update");
        assertShows("Please enter your forename");
        device.tap("OK").type("txtForename", "Sara").type("txtEmail", "sara@").tap("Update");
        assertShows("Please enter a valid email address");
        device.tap("OK").type("txtEmail", "sara@example.org").type("txtMobile", "0123").tap("Update");
        assertShows("Please enter a valid mobile number");
        device.tap("OK").type("txtMobile", "07700900999").tap("Update").waitFor(1000);
        assertShows("Your contact update request has been submitted to the school.");
        // The accepted update must come back when Contact Details loads again.
        device.tap("OK").back().openDrawer().tap("Contact Details").waitFor(1000);
        assertShows("Sara  #txtForename", "sara@example.org  #txtEmail", "07700900999  #txtMobile");
    }

    @Test
    public void aStartWithoutAConnectionOffersARetryThatSyncs() {
        signedIn();
        // Offline, the relaunch shows the connection message. RETRY after going online must sync
        // and reach the home screen without another error.
        device.setOnline(false);
        device.relaunch();
        assertShows("An active internet connection is required.");
        device.setOnline(true);
        device.tap("RETRY").waitFor(1500);
        assertNotShown("Connection Error");
        assertShows("Report Absence");
    }

    @Test
    public void anUnknownUserIsAnUnexpectedPacket() {
        signedIn();
        // The stored hash for U1 is replaced, so the sync on relaunch fails and reports an
        // unexpected packet.
        db().StoreUser("U1", "not-the-hash");
        device.relaunch();
        assertShows("Unexpected packet received.");
    }

    @Test
    public void aNewerVersionSendsTheUserToTheStore() {
        signedIn();
        // A server version one above VERSION_CODE must prompt for an update. UPDATE opens the
        // store page for this package and closes the app.
        SchoolBackend.setLatestVersion(BuildConfig.VERSION_CODE + 1);
        device.relaunch();
        assertShows("New Version Available");
        device.tap("UPDATE");
        assertEquals("market://details?id=com.obsanix.squared.connected", device.sentIntents.get(0).getDataString());
        assertNull(device.activity());
    }

    @Test
    public void onlyAFullSyncFetchesUnchangedRowsAgainAndPinsStay() throws InterruptedException {
        Thread.sleep(1100); // the server's seed rows are then older than the first sync, to the second
        signedIn();
        db().SetPin("1001", "2468");
        // The news table is emptied through a plain SQLite handle on SchoolData.sqlite, outside
        // db().
        SQLiteDatabase file = SQLiteDatabase.openDatabase(device.app.getDatabasePath("SchoolData.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("delete from SchoolNews");
        file.close();
        // An incremental sync fetches only rows changed since the last sync, so the emptied table
        // stays at 0. After resetUpdateTS, the next sync brings all 6 news rows back, and the PIN
        // set locally survives both syncs.
        assertEquals("OK", db().SyncData(true));
        assertEquals(0, rows("SchoolNews"));
        db().resetUpdateTS();
        assertEquals("OK", db().SyncData(true));
        assertEquals(6, rows("SchoolNews"));
        assertEquals("2468", db().CheckPin());
    }
}
