/*
 * Robolectric tests of the host app's push wiring. They check that launching MainActivity sends
 * MQTT.START and starts MQTTService, that NotificationInterceptReceiver opens a screen chosen by
 * push type, that SimpleWebViewActivity shows HTML or a URL, and that GCMIntentService posts a
 * notification leading back to MainActivity.
 */
package kr.co.zenneza.zenneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.app;
import static testsupport.TestSupport.idleUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.tms.sdk.push.mqtt.MQTTService;
import com.tms.sdk.push.mqtt.RestartReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherSetsThePushGoing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs the activity to resumed, and MainActivity.instance is expected to point at
        // it.
        assertSame(main, MainActivity.instance);
        // The first broadcast after launch is MQTT.START sent to RestartReceiver, and the service
        // carries the same action in its intentAction extra.
        Intent start = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(RestartReceiver.class.getName(), start.getComponent().getClassName());
        assertEquals("MQTT.START", start.getAction());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(MQTTService.class.getName(), service.getComponent().getClassName());
        assertEquals("MQTT.START", service.getStringExtra("intentAction"));
    }

    /**
     * Calls onReceive directly, so the receiver runs synchronously, then returns the next activity
     * it started.
     */
    private Intent intercept(String type) {
        Intent push = new Intent(app(), NotificationInterceptReceiver.class).setAction("com.tms.sdk.push.INTERCEPT")
                .putExtra("i", "x1").putExtra("type", type).putExtra("content", "<p>c</p>");
        new NotificationInterceptReceiver().onReceive(app(), push);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void interceptorOpensTheScreenForTheType() {
        // Types H, L and P all open PushPopupActivity without history.
        for (String type : new String[]{"H", "L", "P"}) {
            Intent opened = intercept(type);
            assertEquals(PushPopupActivity.class.getName(), opened.getComponent().getClassName());
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        }
        // Type T opens the web screen instead, keeps it in history, and passes the push id along.
        Intent web = intercept("T");
        assertEquals(SimpleWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("x1", web.getStringExtra("i"));
        assertEquals(0, web.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    @Test
    public void webViewScreenShowsTheContent() {
        Intent html = new Intent(app(), SimpleWebViewActivity.class).putExtra("content", "<p>c</p>");
        SimpleWebViewActivity a = Robolectric.buildActivity(SimpleWebViewActivity.class, html).setup().get();
        // The activity's content view is expected to be the WebView itself, as the first child of
        // the content frame.
        WebView web = (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // HTML content is loaded as data, while a URL in the same extra is loaded with loadUrl.
        assertEquals("<p>c</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        Intent url = new Intent(app(), SimpleWebViewActivity.class).putExtra("content", "http://127.0.0.1/a");
        SimpleWebViewActivity b = Robolectric.buildActivity(SimpleWebViewActivity.class, url).setup().get();
        WebView web2 = (WebView) ((android.view.ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/a", shadowOf(web2).getLastLoadedUrl());
    }

    @Test
    public void gcmPushPostsANotification() {
        // MainActivity is launched first with an EXTRA_KEY value, which the notification is
        // expected to carry back.
        Intent launch = new Intent(app(), MainActivity.class).putExtra(PushUtils.EXTRA_KEY, "deep/link");
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent gcm = new Intent(app(), GCMIntentService.class).putExtra("message", "New coupon");
        // handleIntent runs the intent service's work synchronously.
        Robolectric.buildIntentService(GCMIntentService.class, gcm).create().handleIntent();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title is the app name and the text is the GCM message.
        assertEquals(app().getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New coupon", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("deep/link", back.getStringExtra(PushUtils.EXTRA_KEY));
    }
}
