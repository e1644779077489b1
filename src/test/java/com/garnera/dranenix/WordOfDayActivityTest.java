package com.garnera.dranenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Word of the day: the page of the word in "data" opens in the screen's web view; back returns to the game list. */
@RunWith(RobolectricTestRunner.class)
public class WordOfDayActivityTest {
    private String base;

    @Before
    public void setUp() throws Exception {
        base = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void showsTheWordsPageAndGoesBackToTheList() throws Exception {
        // The word reaches the screen through the "data" extra.
        Intent intent = new Intent(AppTestSupport.app(), WordOfDayActivity.class).putExtra("data", "quixotic");
        WordOfDayActivity a = (WordOfDayActivity) AppTestSupport.launch(intent).get();
        WebView web = a.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(base + "/wordoftheday?word=quixotic", url);
        // Fetches the loaded URL from the server to check its page carries the word as an
        // upper-case heading.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>QUIXOTIC</h1>"));
        }
        // the loading dialog stays until the page has loaded
        assertTrue(AppTestSupport.shownDialog() != null);
        // The page-finished callback is invoked by hand, since the loading dialog only closes on
        // it.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        AppTestSupport.run(100);
        assertNull(AppTestSupport.shownDialog());

        a.findViewById(R.id.ivWordofdayBack).performClick();
        AppTestSupport.run(100);
        Intent back = shadowOf(AppTestSupport.app()).getNextStartedActivity();
        assertEquals(GamesListActivity.class.getName(), back.getComponent().getClassName());
        // The game list is reopened with CLEAR_TOP, and the word screen finishes itself.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theGameListOpensTheDaysWord() throws Exception {
        // Needs a signed-in account, since the word is reached through the game list.
        NewGameOptionsActivityTest.signIn();
        WordOfDayActivity a = (WordOfDayActivity) FriendScreensTest.fromGameList(R.id.tvWordOfDay).get();
        try (InputStream in = new URL(shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl()).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The day's word is not known to the test, so any 2 to 15 capital letters are
            // accepted; (?s) lets the match span line breaks.
            assertTrue(page, page.matches("(?s).*<h1>[A-Z]{2,15}</h1><p>A word of the dictionary.</p>.*"));
        }
    }
}
