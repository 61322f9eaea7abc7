/*
 * Walks the signed-in app through Device taps and Backs and checks what the page's WebView was
 * last told to load, read through Robolectric's ShadowWebView, plus one link that leaves the app
 * as an intent. URL pages are checked with getLastLoadedUrl, HTML pages with the data of the last
 * loadDataWithBaseURL call.
 */
package com.obsanix.squared.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Pages opened inside a tab: a URL, HTML text, and the student system's URL. */
public class WebViewFragmentTest extends AppTest {

    /**
     * device.find matches the id name "webView" first and throws IllegalArgumentException when no
     * such view is on screen, so call this only while a page is showing.
     */
    private ShadowWebView page() {
        return shadowOf((WebView) device.find("webView"));
    }

    @Test
    public void urlContentIsLoadedWithItsNameAsTitleAndBackReturns() {
        signedIn().tap("School Information").tap("School News").tap("New Library Opens");
        assertShows("New Library Opens  #actionbar_text");
        assertEquals("https://www.oakfield-primary.example/news/new-library", page().getLastLoadedUrl());
        // Two Backs undo both screens opened after School Information, so Parent Portal is looked
        // for on the screen shown before them.
        device.back().back().tap("Parent Portal");
        assertEquals("https://portal.oakfield-primary.example/parents", page().getLastLoadedUrl());
        device.back().tap("School Blog");
        assertEquals("https://www.oakfield-primary.example/blog/feed.rss", page().getLastLoadedUrl());
        device.back().tap("Newsletter");
        // The newsletter address carries id=1001 and userid=U1, the same school and user values
        // the student portal URL gets in the last test.
        assertEquals("https://www.oakfield-primary.example/newsletter?id=1001&userid=U1", page().getLastLoadedUrl());
        device.back().tap("School Website");
        // This link opens no WebView; Device records it in sentIntents, and get(0) relies on it
        // being the first intent recorded.
        assertEquals("https://www.oakfield-primary.example/", device.sentIntents.get(0).getDataString());
        // No Back is needed here, since the website left the app and opened no page inside it.
        device.tap("Students").tap("Forms").tap("School Trip Consent");
        assertShows("School Trip Consent  #actionbar_text");
        assertEquals("https://forms.oakfield-primary.example/trip-consent", page().getLastLoadedUrl());
    }

    @Test
    public void htmlContentIsShownAsText() {
        signedIn().tap("School Information").tap("Uniform Guide");
        assertShows("Uniform Guide  #actionbar_text");
        // HTML text is loaded with loadDataWithBaseURL, not loadUrl, so its data is read instead
        // of the last URL.
        String html = page().getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<h2>Uniform Guide</h2>"));
        device.back().tap("School Information").tap("School Day Times");
        assertTrue(page().getLastLoadDataWithBaseURL().data.contains("8:40am"));
    }

    @Test
    public void theStudentSystemUrlCarriesSchoolUserAndStudent() {
        signedIn().tap("Students").tap("Student Portal");
        assertShows("Student Portal  #actionbar_text");
        // A third parameter, adno=A1001, follows the id and userid the newsletter URL also has.
        assertEquals("https://students.oakfield-primary.example/login?id=1001&userid=U1&adno=A1001", page().getLastLoadedUrl());
    }
}
