/*
 * Robolectric tests of PushPopupActivity, opened with a push id of p1 and extras given as key and
 * value pairs. For type T it checks the card's text, its image fetched from a local server, and
 * what its two buttons do. For types H and L it checks that content goes to the web view and that
 * tapped links either close the popup or dismiss it.
 */
package kr.co.zenneza.zenneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.app;
import static testsupport.TestSupport.idleUntil;
import static testsupport.TestSupport.pictureServer;
import static testsupport.TestSupport.url;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tms.sdk.push.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushPopupActivityTest {

    /**
     * pairs alternate key and value, and setup runs the activity's lifecycle through to resumed.
     */
    private static PushPopupActivity open(String... pairs) {
        Intent intent = new Intent(app(), PushPopupActivity.class).putExtra("i", "p1");
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return Robolectric.buildActivity(PushPopupActivity.class, intent).setup().get();
    }

    @Test
    public void cardShowsTheMessageAndImage() throws Exception {
        HttpServer server = pictureServer();
        try {
            // The title is given as HTML, and the assertion expects only its text, "Sale", on
            // screen.
            PushPopupActivity popup = open("type", "T", "title", "<i>Sale</i>", "body", "Today", "imageUrl", url(server, "/i.png"));
            assertEquals("Sale", ((TextView) popup.findViewById(R.id.tms_title)).getText().toString());
            assertEquals("Today", ((TextView) popup.findViewById(R.id.tms_body)).getText().toString());
            ImageView image = popup.findViewById(R.id.tms_image);
            // The image arrives in the background, so the test waits for a drawable and then
            // expects the progress bar hidden.
            assertTrue(idleUntil(() -> image.getDrawable() != null));
            assertEquals(View.GONE, popup.findViewById(R.id.tms_progress_bar).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void firstButtonClosesSecondDismisses() {
        // The main button only finishes the popup, with no broadcast, while the second button also
        // sends DISMISS to NotificationReceiver with the push id.
        PushPopupActivity popup = open("type", "T");
        ((Button) popup.findViewById(R.id.tms_btn_main)).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());

        PushPopupActivity other = open("type", "T");
        ((Button) other.findViewById(R.id.tms_btn_second)).performClick();
        Intent dismiss = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(NotificationReceiver.class.getName(), dismiss.getComponent().getClassName());
        assertEquals("com.tms.sdk.push.DISMISS", dismiss.getAction());
        assertEquals("p1", dismiss.getStringExtra("i"));
        assertTrue(other.isFinishing());
    }

    @Test
    public void webContentAndItsLinks() {
        // Type H loads content as HTML data and hides the card container.
        PushPopupActivity html = open("type", "H", "content", "<a href=\"exampleapp://close.example\">x</a>");
        WebView web = html.findViewById(R.id.tms_webview);
        assertEquals(View.GONE, html.findViewById(R.id.tms_container).getVisibility());
        // the card is hidden, the web view stays on screen
        assertTrue(web.isShown());
        assertEquals("<a href=\"exampleapp://close.example\">x</a>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // the close link closes, any other link dismisses
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "exampleapp://close.example");
        // The close link finishes the popup without sending anything.
        assertTrue(html.isFinishing());
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
        // Type L loads content as a URL.
        PushPopupActivity link = open("type", "L", "content", "https://127.0.0.1/offer");
        WebView linkWeb = link.findViewById(R.id.tms_webview);
        assertTrue(linkWeb.isShown());
        assertEquals("https://127.0.0.1/offer", shadowOf(linkWeb).getLastLoadedUrl());
        shadowOf(linkWeb).getWebViewClient().shouldOverrideUrlLoading(linkWeb, "https://127.0.0.1/other");
        // No broadcast was sent before this point, so index 0 is the dismiss caused by the other
        // link.
        assertEquals("com.tms.sdk.push.DISMISS", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(link.isFinishing());
    }
}
