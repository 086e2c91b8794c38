/*
 * Robolectric tests that open DefaultDialog with a push Intent and check what it shows and does.
 * They cover title, body and downloaded image, HTML or link content in the web view, the two
 * buttons' broadcasts, corner styles, rounded clipping, outside touches and a replacing intent.
 * Settings are changed with meta before the dialogs that should see them are opened.
 */
package com.tms.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.app;
import static testsupport.TestSupport.idleUntil;
import static testsupport.TestSupport.meta;
import static testsupport.TestSupport.pictureServer;
import static testsupport.TestSupport.url;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tms.sdk.push.NotificationReceiver;

import kr.co.zenneza.zenneza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DefaultDialogTest {

    /**
     * Starts every push with id "d1" and then adds key and value pairs in order, so a pair with
     * key "i" overrides that id. An odd number of arguments runs past the end of the array.
     */
    private static Intent push(String... pairs) {
        Intent intent = new Intent(app(), DefaultDialog.class).putExtra("i", "d1");
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return intent;
    }

    private static ActivityController<DefaultDialog> open(Intent intent) {
        // setup() drives create, start and resume, so the views are filled before the test reads
        // them.
        return Robolectric.buildActivity(DefaultDialog.class, intent).setup();
    }

    @Test
    public void showsTitleMessageAndImage() throws Exception {
        HttpServer server = pictureServer();
        try {
            // The picture comes from a local HTTP server, so the real download path runs.
            DefaultDialog dialog = open(push("title", "Hello", "body", "<b>World</b>", "imageUrl", url(server, "/p.png"))).get();
            assertEquals("Hello", ((TextView) dialog.findViewById(R.id.tms_title)).getText().toString());
            // The body's HTML markup is rendered, leaving only its text.
            assertEquals("World", ((TextView) dialog.findViewById(R.id.tms_body)).getText().toString());
            ImageView image = dialog.findViewById(R.id.tms_image);
            // The image loads asynchronously, so the test waits with idleUntil and requires it to
            // report the drawable set. Only after that is the progress bar expected to be gone.
            assertTrue(idleUntil(() -> image.getDrawable() != null));
            assertEquals(View.GONE, dialog.findViewById(R.id.tms_progress_bar).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.tms_webview).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void htmlAndLinkContentGoToTheWebView() {
        DefaultDialog html = open(push("type", "H", "content", "<meta content=\"width=device-width, target-densitydpi=device-dpi\"><p>x</p>")).get();
        WebView web = html.findViewById(R.id.tms_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The dialog removes the target-densitydpi entry, so "width=device-width,
        // target-densitydpi=device-dpi" becomes "width=device-width" and the rest of the HTML is
        // unchanged. HTML content also hides the title.
        assertEquals("<meta content=\"width=device-width\"><p>x</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, html.findViewById(R.id.tms_title).getVisibility());

        DefaultDialog link = open(push("type", "L", "content", "http://127.0.0.1/page")).get();
        assertEquals("http://127.0.0.1/page", shadowOf((WebView) link.findViewById(R.id.tms_webview)).getLastLoadedUrl());
    }

    @Test
    public void buttonsSendTheirActionsAndClose() {
        DefaultDialog dialog = open(push("title", "t")).get();
        Button left = dialog.findViewById(R.id.tms_btn_main);
        // Without a configured text, the left button reads "Close".
        assertEquals("Close", left.getText().toString());
        left.performClick();
        // Broadcasts sent by the app accumulate in the shadow, so the close button's broadcast is
        // at index 0 and the right button's below is at index 1.
        Intent sent = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(NotificationReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals("com.tms.sdk.push.DISMISS", sent.getAction());
        assertEquals("d1", sent.getStringExtra("i"));
        assertTrue(dialog.isFinishing());

        DefaultDialog second = open(push("title", "t")).get();
        ((Button) second.findViewById(R.id.tms_btn_second)).performClick();
        assertEquals("com.tms.sdk.push.CLICK", shadowOf(app()).getBroadcastIntents().get(1).getAction());
        assertTrue(second.isFinishing());

        // a button without text is hidden
        meta("tms_right_button_text", "");
        DefaultDialog one = open(push("title", "t")).get();
        assertEquals(View.GONE, one.findViewById(R.id.tms_btn_second).getVisibility());
    }

    @Test
    public void cornerStyles() {
        meta("tms_corner_style", "1");
        View square = open(push()).get().findViewById(R.id.tms_container);
        // getCreatedFromResId shows which drawable resource the background was inflated from.
        assertEquals(R.drawable.tms_shape_corner_square, shadowOf(square.getBackground()).getCreatedFromResId());
        meta("tms_corner_style", "2");
        View round = open(push()).get().findViewById(R.id.tms_container);
        assertEquals(R.drawable.tms_shape_corner_round, shadowOf(round.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, round.getRootView().findViewById(R.id.tms_webview).getVisibility());
        // an unknown style stops before the web view and image are set up
        meta("tms_corner_style", "3");
        DefaultDialog unknown = open(push()).get();
        // VISIBLE means the dialog never hid the web view, unlike under style 2 above.
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.tms_webview).getVisibility());
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which the corner checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedCornersFollowTheSize() {
        ViewGroup box = open(push()).get().findViewById(R.id.tms_linear_rounded_layer);
        // Removing the children leaves only the red background, so any transparent pixel can only
        // come from the clip.
        box.removeAllViews();
        box.setBackgroundColor(Color.RED);
        // Two sizes show that the clip is recomputed on layout: at 100 the pixel (99,99) is
        // transparent, at 200 the pixel (199,199) is, and the centre stays red both times.
        for (int size : new int[] {100, 200}) {
            box.layout(0, 0, size, size);
            Bitmap drawn = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            box.draw(new Canvas(drawn));
            // corners cut at this size, the middle kept
            assertEquals(0, Color.alpha(drawn.getPixel(size - 1, size - 1)));
            assertEquals(Color.RED, drawn.getPixel(size / 2, size / 2));
        }
    }

    @Test
    public void outsideTouchClosesOnlyWhenSet() {
        DefaultDialog dialog = open(push()).get();
        // A tap on the dialog's panel is not an outside touch, so it keeps the dialog open.
        dialog.findViewById(R.id.tms_container).performClick();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.layer).performClick();
        assertTrue(dialog.isFinishing());

        meta("tms_dismiss_outside", "false");
        DefaultDialog kept = open(push()).get();
        kept.findViewById(R.id.layer).performClick();
        assertFalse(kept.isFinishing());
    }

    @Test
    public void newIntentReplacesTheDialog() {
        ActivityController<DefaultDialog> controller = open(push("title", "first"));
        // A second push reaching the open dialog finishes it and starts a fresh DefaultDialog with
        // the new extras, which the id "d2" proves.
        controller.newIntent(push("title", "second").putExtra("i", "d2"));
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DefaultDialog.class.getName(), next.getComponent().getClassName());
        assertEquals("d2", next.getStringExtra("i"));
    }
}
