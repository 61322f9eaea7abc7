package com.obsanix.squared.connected;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obsanix.squared.connected.utils.DataBaseManager;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test starts on a new phone, with the school's server as the seed has it, and uses the app as
 * a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {
    protected static final String MOBILE = "07700900123";
    protected Device device;

    @Before
    public void newPhone() {
        device = new Device();
    }

    @After
    public void endApp() {
        device.shutDown();
    }

    /** A first start: the parent adds Oakfield Primary School and lands on Home. */
    protected Device signedIn() {
        device.launch();
        addSchool("oak", "Oakfield Primary School, Leeds");
        return device;
    }

    protected void addSchool(String search, String row) {
        device.type("school_mobile", MOBILE).type("school_search", search).tap("Find").tap(row);
    }

    protected DataBaseManager db() {
        return DataBaseManager.getInstance(device.app);
    }

    /** Changes what the app has stored, as a later sync from the school would. */
    protected void store(String sql, String... args) {
        android.database.Cursor done = db().select(sql, args);
        done.moveToFirst();
        done.close();
    }

    protected void assertShows(String... texts) {
        String screen = device.text();
        for (String text : texts) assertTrue("'" + text + "' not on the screen:\n" + screen, screen.contains(text));
    }

    protected void assertNotShown(String... texts) {
        String screen = device.text();
        for (String text : texts) assertFalse("'" + text + "' is on the screen:\n" + screen, screen.contains(text));
    }

    protected boolean visible(String key) {
        View view = device.findOrNull(key);
        return view != null && view.isShown();
    }
}
