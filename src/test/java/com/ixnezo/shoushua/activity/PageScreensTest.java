/*
 * Robolectric tests for screens that mostly show content: web pages served by the test server, a
 * full-screen video over a page, the about and share screens, and the More tab's rows. Screens are
 * opened through the inherited open helper, with intent extras given as key and value pairs. A web
 * load is checked by fetching the URL the shadow web view last loaded and searching the returned
 * body for expected markup. Each test stands alone and shares only the inherited signed-in setup
 * and server.
 */
package com.ixnezo.shoushua.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.kaxiaozhu.four.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class PageScreensTest extends SignedInScreenTest {

    /**
     * Both web screens tested here keep their WebView under the same id, so one lookup serves
     * DetailsWebActivity and DetailsWebVideoActivity.
     */
    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.details_web);
    }

    /** The URL the screen's web view loaded, after checking the server answers it with the text. */
    static String loaded(Activity screen, String text) throws IOException {
        // Robolectric does not render pages and the shadow only records the URL, so the test
        // fetches that URL itself to prove the server serves the page.
        String url = shadowOf(web(screen)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream(); Scanner page = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            String html = page.useDelimiter("\\A").next();
            // The page body is the failure message, so a mismatch shows what the server actually
            // returned.
            assertTrue(html, html.contains(text));
        }
        return url;
    }

    @Test
    public void aPageScreenOpensItsPageUnderItsTitle() throws IOException {
        String url = server.url() + "/mobile/html/dayredbag/tradeRedEnvelope?saruLruid=" + saru();
        DetailsWebActivity details = open(DetailsWebActivity.class, "type", "paymentRedbag", "name", "交易红包", "url", url);
        assertEquals("交易红包", details.getTitle().toString());
        assertEquals(url, loaded(details, "<h3>交易红包</h3>"));
    }

    @Test
    public void aVideoPlaysFullScreenOverThePageUntilBackIsPressed() {
        DetailsWebVideoActivity screen = open(DetailsWebVideoActivity.class, "type", "pos", "name", "MPOS",
                "url", server.url() + "/mobile/v5/mall/shoporder/pos?saruLruid=" + saru() + "&type=1");
        View video = new View(screen);
        // A one-element array lets the lambda set a flag, because captured locals must be
        // effectively final.
        boolean[] hidden = {false};
        // The chrome client's onShowCustomView is called directly, with a hide callback that
        // records when the screen asks to end the custom view.
        shadowOf(web(screen)).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(screen.findViewById(R.id.details_web_frame), video.getParent());
        assertEquals(View.GONE, web(screen).getVisibility());

        // Back while the video is shown must undo the overlay: run the hide callback, detach the
        // video view and show the web view again.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0]);
        assertEquals(null, video.getParent());
        assertEquals(View.VISIBLE, web(screen).getVisibility());
    }

    @Test
    public void aboutUsShowsTheInstalledVersion() {
        AboutUsActivity screen = open(AboutUsActivity.class);
        assertEquals("版本 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void theScreenSizeTestPageOpens() {
        LoinActivity screen = open(LoinActivity.class);
        assertTrue(screen.findViewById(R.id.account_iv).isShown());
    }

    @Test
    public void theRecommendationIsSharedWithTheServersDownloadLink() {
        FuwuRecommActivity screen = open(FuwuRecommActivity.class);
        screen.findViewById(R.id.fuwu_recomm_share).performClick();
        // The share click starts a chooser, so the real send intent is the one wrapped under
        // EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(server.url() + "/download/"));
    }

    @Test
    public void theMoreTabOpensTheScreenOfTheTappedRow() {
        // A bare FragmentActivity hosts FragmentMore so the fragment is tested without the main
        // screen; commitNow creates its view before the list is looked up.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentMore()).commitNow();
        ListView list = host.findViewById(R.id.more_list);
        // The settings row is taken as the adapter's last row, and the next assertion pins that
        // order.
        int settings = list.getCount() - 1;
        assertEquals("设置", list.getAdapter().getItem(settings));

        // performItemClick accepts a null view; the row index is passed as both position and id.
        list.performItemClick(null, settings, settings);
        assertEquals("com.ixnezo.shoushua.activity.SettingActivity",
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
