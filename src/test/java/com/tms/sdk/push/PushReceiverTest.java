/*
 * Robolectric tests that feed JSON pushes to PushReceiver through TestSupport.push and check each
 * outcome: tray notifications, message history, badge broadcasts, started activities and services.
 * Settings are changed with pref or meta before a push, and each push idles the main looper so the
 * receiver has finished before the asserts run. The helpers read Robolectric shadows:
 * notifications() lists what the notification manager posted, started() finds a launched activity,
 * and lastBroadcast() finds the latest broadcast with a given action. Picture pushes load from a
 * local HTTP server and are awaited with idleUntil rather than a single idle.
 */
package com.tms.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.app;
import static testsupport.TestSupport.idleUntil;
import static testsupport.TestSupport.meta;
import static testsupport.TestSupport.pictureServer;
import static testsupport.TestSupport.pref;
import static testsupport.TestSupport.push;
import static testsupport.TestSupport.url;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tms.sdk.DefaultDialog;
import com.tms.sdk.push.mqtt.RestartReceiver;

import db.MessageHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.zenneza.zenneza.SimpleWebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import service.AlertPushService;
import service.SilentPushService;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * Both are set in setUp before each test, from the application the runner provides.
     */
    private NotificationManager nm;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowApp = shadowOf(app());
    }

    /**
     * Builds a complete push: id msgId, title "Title <id>", message "Message <id>" and msgType T,
     * then adds pairs as alternating key and value, so a later pair can replace a default. For
     * example json("m1", "type", "T") adds "type":"T" beside the four defaults. An odd number of
     * pairs throws at pairs[i + 1].
     */
    private static String json(String msgId, String... pairs) throws Exception {
        JSONObject o = new JSONObject().put("i", msgId).put("notiTitle", "Title " + msgId)
                .put("notiMsg", "Message " + msgId).put("msgType", "T");
        for (int i = 0; i < pairs.length; i += 2) o.put(pairs[i], pairs[i + 1]);
        return o.toString();
    }

    private List<Notification> notifications() {
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * getNextStartedActivity removes each intent it returns, so drained intents are kept here and
     * a second lookup can still find an activity drained by an earlier one. JUnit builds a new
     * instance for each test, so the list starts empty every time.
     */
    private final List<Intent> started = new java.util.ArrayList<>();

    private Intent started(Class<?> activity) {
        // Moves every intent still queued into the list before searching it.
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) started.add(i);
        for (Intent i : started) {
            if (activity.getName().equals(i.getComponent().getClassName())) return i;
        }
        // Fails the test when no started intent names that activity class.
        throw new AssertionError(activity + " not started");
    }

    /**
     * Returns the last matching broadcast, since later matches overwrite found, or null when none
     * was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowApp.getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    @Test
    public void pushIsShownSavedAndAnnounced() throws Exception {
        push(json("m1", "type", "T"));

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Title m1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message m1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The push also sends a badge count update.
        assertNotNull(lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE"));
        assertTrue(MessageHistory.getInstance(app()).hasMessage("m1"));

        // the interceptor opens the app's web screen, and the configured popup opens with the push
        assertEquals("m1", started(SimpleWebViewActivity.class).getStringExtra("i"));
        assertEquals("m1", started(DefaultDialog.class).getStringExtra("i"));

        // The dismiss broadcast is explicit, aimed at NotificationReceiver, and carries the push
        // id.
        Intent dismiss = lastBroadcast("com.tms.sdk.push.DISMISS");
        assertEquals(NotificationReceiver.class.getName(), dismiss.getComponent().getClassName());
        assertEquals("m1", dismiss.getStringExtra("i"));

        // the same msgId is not shown twice
        push(json("m1"));
        assertEquals(1, notifications().size());
    }

    /**
     * Names the interceptor class in the manifest meta-data and also registers that class as a
     * receiver of this package with the shadowed package manager.
     */
    private static void interceptor(String className) {
        meta("tms_interceptor_class", className);
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = app().getPackageName();
        info.name = className;
        shadowOf(app().getPackageManager()).addOrUpdateReceiver(info);
    }

    @Test
    public void interceptorSayingNoShowsNothing() throws Exception {
        interceptor(RejectingInterceptor.class.getName());
        push(json("m3"));
        assertTrue(notifications().isEmpty());
        // RejectingInterceptor still received the push even though nothing was shown.
        assertEquals("m3", RejectingInterceptor.seen.msgId);

        // a declared interceptor whose class can't be loaded intercepts nothing
        interceptor("kr.co.zenneza.zenneza.MissingInterceptor");
        push(json("m6"));
        // Only m6 is counted, because m3 was held back by the rejecting interceptor.
        assertEquals(1, notifications().size());
    }

    /**
     * Records the message it is handed in the static field seen, and answers false from
     * shouldIntercept, which the test expects to suppress the notification.
     */
    public static class RejectingInterceptor extends NotificationInterceptor {
        static message.PushMessage seen;

        @Override
        public void onReceive(Context context, Intent intent) {
            // seen is read only after super.onReceive has run; the test expects getMessage to
            // return the pushed message at that point.
            super.onReceive(context, intent);
            seen = getMessage();
        }

        @Override
        public boolean shouldIntercept() {
            return false;
        }
    }

    @Test
    public void flagsAndInvalidPushesShowNothing() throws Exception {
        // With noti_flag N, the push is neither shown nor stored in the message history.
        pref("noti_flag", "N");
        push(json("m4"));
        assertTrue(notifications().isEmpty());
        assertFalse(MessageHistory.getInstance(app()).hasMessage("m4"));

        pref("noti_flag", "Y");
        // A push with no notiMsg or msgType shows nothing and instead sends MQTT.FORCE_START to
        // RestartReceiver.
        push(new JSONObject().put("i", "m5").put("notiTitle", "t").toString());
        assertTrue(notifications().isEmpty());
        Intent restart = lastBroadcast("MQTT.FORCE_START");
        assertEquals(RestartReceiver.class.getName(), restart.getComponent().getClassName());

        // Text that is not JSON is dropped without showing anything.
        push("not json");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void doNotDisturbWindow() throws Exception {
        // HHmm in Locale.US gives four 24-hour digits, such as 2330 for 23:30.
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
        long now = System.currentTimeMillis();
        pref("do_not_disturb_flag", "Y");
        // a window around now, even one passing midnight, holds the push back
        pref("do_not_disturb_time", hhmm.format(new Date(now - 3600_000)) + hhmm.format(new Date(now + 3600_000)));
        push(json("d1"));
        assertTrue(notifications().isEmpty());

        // a window that has passed does not
        pref("do_not_disturb_time", hhmm.format(new Date(now + 3600_000)) + hhmm.format(new Date(now + 7200_000)));
        push(json("d2"));
        assertEquals(1, notifications().size());
    }

    /**
     * Waits through idleUntil for a notification titled "Title <msgId>" and then returns it.
     * String.valueOf turns a missing title into "null" instead of throwing, and if the wait fails
     * the assertTrue fails before get() is reached.
     */
    private Notification shown(String msgId) {
        assertTrue(idleUntil(() -> notifications().stream().anyMatch(n -> ("Title " + msgId)
                .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))));
        return notifications().stream().filter(n -> ("Title " + msgId)
                .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
    }

    @Test
    public void picturesAreFetchedForEachNotiType() throws Exception {
        // The server answers every path with the same PNG, so the paths only tell the requests
        // apart.
        HttpServer server = pictureServer();
        try {
            // notiType F with notiImg is expected to give BigPictureStyle with no large icon.
            push(json("p1", "notiType", "F", "notiImg", url(server, "/a.png")));
            Notification image = shown("p1");
            assertEquals("android.app.Notification$BigPictureStyle", image.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNull(image.getLargeIcon());

            // notiType Y with notiImg puts the picture in the large icon.
            push(json("p2", "notiType", "Y", "notiImg", url(server, "/b.png")));
            assertNotNull(shown("p2").getLargeIcon());

            // notiType C is expected to give a decorated custom view.
            push(json("p3", "notiType", "C", "notiImg", url(server, "/c.png")));
            assertEquals("android.app.Notification$DecoratedCustomViewStyle",
                    shown("p3").extras.getString(Notification.EXTRA_TEMPLATE));

            // notiType N takes its large icon from thumbnail rather than from notiImg.
            push(json("p4", "notiType", "N", "thumbnail", url(server, "/d.png")));
            assertNotNull(shown("p4").getLargeIcon());

            // a picture that can't be had gives the standard notification
            push(json("p5", "notiType", "F", "notiImg", url(server, "/e.png").replace(":" + server.getAddress().getPort(), ":1")));
            assertEquals("android.app.Notification$BigTextStyle", shown("p5").extras.getString(Notification.EXTRA_TEMPLATE));

            // a big-image push with only a thumbnail gives the standard notification, the thumbnail as icon
            push(json("p6", "notiType", "Y", "thumbnail", url(server, "/f.png")));
            Notification thumbnailOnly = shown("p6");
            assertEquals("android.app.Notification$BigTextStyle", thumbnailOnly.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(thumbnailOnly.getLargeIcon());
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void richPushStartsForegroundService() throws Exception {
        // richPushType A posts no tray notification and starts AlertPushService, and S starts
        // SilentPushService.
        push(json("r1", "richPushType", "A"));
        assertTrue(notifications().isEmpty());
        Intent alert = shadowApp.getNextStartedService();
        assertEquals(AlertPushService.class.getName(), alert.getComponent().getClassName());
        push(json("r2", "richPushType", "S"));
        Intent silent = shadowApp.getNextStartedService();
        assertEquals(SilentPushService.class.getName(), silent.getComponent().getClassName());

        // Runs the captured AlertPushService intent through create and onStartCommand, so the
        // foreground notification it posts can be checked for the r1 title.
        AlertPushService service = org.robolectric.Robolectric.buildService(AlertPushService.class, alert).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title r1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * Sends the badge action to PushReceiver as an explicit broadcast, with the type as an int
     * extra, reusing the caller's intent so its extras go along. It then idles the looper so the
     * receiver runs before the call returns.
     */
    private void badge(int type, Intent extras) {
        Intent i = extras.setClass(app(), PushReceiver.class).setAction("pushreceiver.badge.action")
                .putExtra("pushreceiver.badge.type", type);
        app().sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int storedBadge() {
        // -1 as the default tells a count that was never stored apart from a stored 0.
        return common.PrefStore.preferences(app()).getInt("pref_badge_count", -1);
    }

    @Test
    public void badgeActions() {
        // Type 3 carries a count of 7 in pushreceiver.badge.extra.
        badge(3, new Intent().putExtra("pushreceiver.badge.extra", 7));
        // on Android 8 and later the count sent and kept is 0
        assertEquals(0, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
        assertEquals(0, storedBadge());
        // Types 5, 1 and 4 each send one badge update, which together with the type 3 update makes
        // the four counted below.
        badge(5, new Intent());
        badge(1, new Intent());
        badge(4, new Intent());
        assertEquals(4, shadowApp.getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).count());
    }

    @Test
    public void decreasesPastFortyWithinFiveSecondsClearAll() throws Exception {
        push(json("b1"));
        assertEquals(1, notifications().size());
        common.PrefStore prefs = new common.PrefStore(app());
        // Stores the current time, so the next badge call falls inside the short window named by
        // the test, with the counter already past forty.
        prefs.putLong("pushreceiver.badge.type.time", System.currentTimeMillis());
        prefs.putInt("pushreceiver.badge.update.countInTime", 41);
        badge(1, new Intent());
        // Going past forty resets the in-window counter to 0.
        assertEquals(0, prefs.getInt("pushreceiver.badge.update.countInTime"));
        // a clear on count, not on the tray
        assertEquals(1, notifications().size());

        // The next decrease counts up from 0 again.
        badge(1, new Intent());
        assertEquals(1, prefs.getInt("pushreceiver.badge.update.countInTime"));
    }

    @Test
    public void notificationClickGoesToTheClickReceiver() throws Exception {
        push(json("c1"));
        Notification n = notifications().get(0);
        // The notification's content intent is a broadcast to PushReceiver. Sending it again
        // stands in for a tap and leads to a CLICK broadcast to NotificationReceiver carrying the
        // push id.
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushReceiver.class.getName(), click.getComponent().getClassName());
        app().sendBroadcast(click);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = lastBroadcast("com.tms.sdk.push.CLICK");
        assertEquals(NotificationReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals("c1", sent.getStringExtra("i"));
    }
}
