/*
 * Robolectric tests of the Messages tab that pair screen checks with direct reads of the stored
 * data. threadActive reads a thread's active flag from MessageSenders, statusIcon reports which
 * drawable resource the status icon came from, and SchoolBackend keeps what a send delivered. A
 * typical test opens a thread by its sender label, types into editText1, taps Send, and then
 * compares the bubbles on screen, the stored flags and the server's list. The picture tests write
 * a small PNG into the cache and hand it to the image picker after the permission request is
 * granted.
 */
package com.obsanix.squared.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsanix.squared.connected.messages.ViewImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;

import org.junit.Test;

import stubs.SchoolBackend;

/** The Messages tab: threads, search, archive, a conversation, sending with a picture. */
public class MessagesTest extends AppTest {

    private String threadActive(String threadID) {
        // moveToFirst is not checked, so the thread ID must exist in MessageSenders. The flag
        // comes back as text: "1" for an active thread and "0" for an archived one, as the archive
        // tests expect.
        Cursor c = db().select("select active from MessageSenders where threadID = ?", new String[]{threadID});
        c.moveToFirst();
        String active = c.getString(0);
        c.close();
        return active;
    }

    private int statusIcon() {
        // Returns the resource id that the status icon's drawable was created from, so callers can
        // compare it with R.drawable.sent or R.drawable.pending.
        ImageView status = (ImageView) device.find("imageView6");
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void threadsAreNewestFirstWithUnreadCountsAndTheBadgeTotal() {
        signedIn().tap("Messages");
        // Order is judged by position in the whole screen text: the threads appear newest first.
        // Their unread counts 3, 2 and 1 add up to the badge total of 6.
        String screen = device.text();
        assertTrue(screen, screen.indexOf("Oakfield Office") < screen.indexOf("Mrs Patel (Year 5)"));
        assertTrue(screen, screen.indexOf("Mrs Patel (Year 5)") < screen.indexOf("Absence Hotline"));
        assertShows("3  #thread_unread", "2  #thread_unread", "1  #thread_unread", "6  #bottom_navigation_notification");
    }

    @Test
    public void searchFromThreeLettersAndClosingRestoresTheThreads() {
        // With two letters typed, the full thread list still shows.
        signedIn().tap("Messages").tap("search_button").type("search_src_text", "tr");
        assertShows("Absence Hotline");
        // Four letters switch to message results. Threads without a match and all unread counters
        // disappear, and a result opens its thread.
        device.type("search_src_text", "trip");
        assertShows("Please return the trip consent form", "the Year 5 trip to the Royal Armouries");
        assertNotShown("Absence Hotline", "#thread_unread");
        device.tap("Please return the trip consent form");
        assertShows("Emily did brilliantly in her times tables quiz today!");
        // It takes two taps on the close button before the plain thread list returns with its
        // counts.
        device.back().tap("search_close_btn").tap("search_close_btn");
        assertShows("Absence Hotline", "3  #thread_unread");
    }

    @Test
    public void aSwipeArchivesAThreadAndUndoBringsItBack() {
        // A swipe with true archives the thread: its row disappears and its active flag drops to
        // "0". UNDO sets the flag back to "1".
        signedIn().tap("Messages").swipe("Mrs Patel (Year 5)", true);
        assertShows("Message archived");
        assertNotShown("Mrs Patel");
        assertEquals("0", threadActive("01134960200"));
        device.tap("UNDO");
        assertShows("Mrs Patel (Year 5)");
        assertEquals("1", threadActive("01134960200"));
    }

    @Test
    public void theArchivedViewListsArchivedThreadsAndASwipeUnarchives() {
        // A swipe with false also archives, because the archived view then lists the thread. In
        // that view, a swipe with true unarchives it.
        signedIn().tap("Messages").swipe("Mrs Patel (Year 5)", false).menu("archive_messages");
        assertShows("ARCHIVED", "Mrs Patel (Year 5)");
        assertNotShown("Oakfield Office");
        device.swipe("Mrs Patel (Year 5)", true);
        assertShows("Message unarchived");
        device.menu("archive_messages");
        assertShows("MESSAGES", "Mrs Patel (Year 5)", "Oakfield Office");
        // After the views are toggled, the list must still hold exactly one item decoration, so
        // switching does not stack decorations.
        assertEquals(1, ((RecyclerView) device.find("recyclerView")).getItemDecorationCount());
    }

    @Test
    public void openingAThreadShowsItInOrderAndMarksItRead() {
        signedIn().tap("Messages").tap("Oakfield Office");
        String screen = device.text();
        // The thread's messages appear oldest first. Opening it clears its 3 unread, so the badge
        // falls from 6 to 3 and the database count agrees.
        assertTrue(screen, screen.indexOf("photographer") < screen.indexOf("Harvest festival"));
        assertTrue(screen, screen.indexOf("Harvest festival") < screen.indexOf("Royal Armouries"));
        assertShows("3  #bottom_navigation_notification");
        assertEquals(3, db().unreadMessages());
        device.back();
        // Back on the list, the opened thread's counter is gone and the other two remain.
        assertShows("2  #thread_unread", "1  #thread_unread");
        assertNotShown("3  #thread_unread");
    }

    @Test
    public void aSentMessageReachesTheServerAndShowsAsSent() {
        // Send shows the text at once as a right-hand bubble. After the 1.5 s wait, the server
        // must hold exactly one message, addressed to this thread's ID and carrying the typed
        // text.
        signedIn().tap("Messages").tap("Oakfield Office").type("editText1", "Emily will be late today").tap("Send");
        assertShows("Emily will be late today  #messageTextRight");
        device.waitFor(1500);
        List<Map<String, String>> sent = SchoolBackend.sentMessages();
        assertEquals(1, sent.size());
        assertEquals("01134960100", sent.get(0).get("to"));
        assertEquals("Emily will be late today", sent.get(0).get("message"));
        // Reopening the thread shows the sent icon, and a second send from the same screen still
        // works.
        device.back().tap("Oakfield Office");
        assertEquals(R.drawable.sent, statusIcon());
        device.type("editText1", "A second one").tap("Send");
        assertShows("A second one  #messageTextRight");
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        // Send with an empty field must add no bubble and deliver nothing, even after a wait.
        signedIn().tap("Messages").tap("Oakfield Office").tap("Send");
        device.waitFor(500);
        assertNotShown("#messageTextRight");
        assertTrue(SchoolBackend.sentMessages().isEmpty());
    }

    @Test
    public void anOfflineMessageWaitsForTheNextSync() {
        signedIn().tap("Messages").tap("Oakfield Office");
        // Offline, Send raises Connection Error and keeps the message with the pending icon, and
        // nothing reaches the server. Once back online, the sync on relaunch delivers the message
        // and the icon turns to sent.
        device.setOnline(false);
        device.type("editText1", "Sent from the bus").tap("Send");
        assertShows("Connection Error");
        device.tap("OK");
        device.waitFor(500);
        assertTrue(SchoolBackend.sentMessages().isEmpty());
        assertEquals(R.drawable.pending, statusIcon());
        device.setOnline(true);
        device.relaunch();
        assertEquals("Sent from the bus", SchoolBackend.sentMessages().get(0).get("message"));
        device.tap("Messages").tap("Oakfield Office");
        assertEquals(R.drawable.sent, statusIcon());
    }

    /** A picture in the phone's gallery. */
    private File picture() throws Exception {
        // The same cache file is overwritten on each call with a 40 by 30 red bitmap, saved as PNG
        // at quality 100.
        File picture = new File(device.app.getCacheDir(), "drawing.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void anAttachedPictureShowsInTheFieldAndTheSentMessageAndOpens() throws Exception {
        File picture = picture();
        // Attach asks for permissions, and these are granted before the picker returns the file.
        // The picture then shows as the left compound drawable of the field, and later of the sent
        // bubble.
        signedIn().tap("Messages").tap("Oakfield Office").tap("Attach").answerPermissions(true).pickImage(picture);
        assertNotNull(((EditText) device.find("editText1")).getCompoundDrawables()[0]);
        device.type("editText1", "Our drawing").tap("Send");
        TextView sent = (TextView) device.find("Our drawing");
        assertNotNull(sent.getCompoundDrawables()[0]);
        device.waitFor(1500);
        // The server copy carries the picture as a value that starts with "image:", and tapping
        // the bubble opens ViewImage with the path of an existing file.
        assertTrue(SchoolBackend.sentMessages().get(0).get("image").startsWith("image:"));
        device.tap("Our drawing");
        assertTrue(device.activity() instanceof ViewImage);
        assertTrue(new File(device.activity().getIntent().getStringExtra("image")).isFile());
    }

    @Test
    public void theTypedTextStaysWhenAPictureIsAttached() throws Exception {
        File picture = picture();
        // The absence form uses the same editText1 field. Attaching a picture there must not clear
        // text typed beforehand.
        signedIn().tap("Report Absence").type("editText1", "Emily has a cold").tap("Attach").answerPermissions(true).pickImage(picture);
        assertEquals("Emily has a cold", ((EditText) device.find("editText1")).getText().toString());
    }

    @Test
    public void aLongPressOffersToShareTheText() {
        signedIn().tap("Messages").tap("Mrs Patel (Year 5)").longPress("times tables quiz");
        // A long press sends a chooser. The most recent sent intent wraps an ACTION_SEND intent in
        // EXTRA_INTENT, and that intent carries the full message text.
        Intent chooser = device.sentIntents.get(device.sentIntents.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Emily did brilliantly in her times tables quiz today!", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
