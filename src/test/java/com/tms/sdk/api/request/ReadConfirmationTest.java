/*
 * Robolectric tests of what NotificationReceiver does with a notification action. It stops the
 * rich push service of type A or S and confirms a read to the API server. When that confirmation
 * fails, it keeps the id in PushConfig's read list for ReadMsgResendScheduler to resend by alarm,
 * under a capped retry count. A local ApiServer answers each request with the code it was built
 * with.
 */
package com.tms.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.app;
import static testsupport.TestSupport.idleUntil;
import static testsupport.TestSupport.meta;
import static testsupport.TestSupport.pref;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import apistub.ApiServer;

import com.tms.sdk.push.NotificationReceiver;

import common.PrefStore;
import common.PushConfig;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import service.AlertPushService;
import service.SilentPushService;

@RunWith(RobolectricTestRunner.class)
public class ReadConfirmationTest {
    private ApiServer server;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, which port() reads back; "000" is the code it
        // answers.
        server = new ApiServer(0, "000");
        meta("tms_api_url", "http://127.0.0.1:" + server.port() + "/readMsg");
        // The user id set here must appear in the request body.
        pref("app_user_id", "USER1");
        alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent click(String msgId, String richPushType) {
        return new Intent(app(), NotificationReceiver.class).setAction("com.tms.sdk.push.CLICK")
                .putExtra("i", msgId).putExtra("richPushType", richPushType);
    }

    @Test
    public void receiverStopsTheRichPushService() {
        new NotificationReceiver().onReceive(app(), click("m1", "A"));
        // getNextStoppedService consumes the entry, so each check sees only the stop caused just
        // before it.
        assertEquals(AlertPushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        new NotificationReceiver().onReceive(app(), click("m1", "S"));
        assertEquals(SilentPushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // another action stops nothing
        new NotificationReceiver().onReceive(app(), click("m1", "A").setAction("com.tms.sdk.push.DISMISS"));
        assertNull(shadowOf(app()).getNextStoppedService());
    }

    private String read(String msgId) {
        NotificationReceiver receiver = new NotificationReceiver();
        receiver.onReceive(app(), click(msgId, ""));
        AtomicReference<String> code = new AtomicReference<>();
        // requestReadMsg is called on the same receiver that handled the click, which supplies the
        // id to send. The code stays null if the listener is never called, as happens with an
        // empty id.
        receiver.requestReadMsg((c, json) -> code.set(c));
        idleUntil(() -> code.get() != null);
        return code.get();
    }

    @Test
    public void readIsConfirmedToTheServer() {
        assertEquals("000", read("m2"));
        assertEquals(1, server.received().size());
        assertTrue(server.received().get(0).contains("\"m2\""));
        assertTrue(server.received().get(0).contains("USER1"));
        // A confirmed read leaves nothing in the list to resend.
        assertEquals(0, PushConfig.getReadMsgList(app()).length());

        // without a msgId nothing is sent
        assertNull(read(""));
        assertEquals(1, server.received().size());
    }

    @Test
    public void failedReadIsKeptAndResent() throws Exception {
        // With the server stopped, the connection fails and the listener gets "-1".
        server.stop();
        assertEquals("-1", read("m3"));
        assertEquals("m3", PushConfig.getReadMsgList(app()).getString(0));
        // the scheduler got the start action and set its alarm
        assertTrue(idleUntil(() -> alarms.peekNextScheduledAlarm() != null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent holds the resend broadcast; sending it by hand does what the
        // alarm would do when it fires.
        Intent resend = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("ACTION_RESEND_RESEND", resend.getAction());

        server = new ApiServer(0, "000");
        // The new server has a new port, so the URL setting is updated before the resend.
        meta("tms_api_url", "http://127.0.0.1:" + server.port() + "/readMsg");
        app().sendBroadcast(resend);
        assertTrue(idleUntil(() -> PushConfig.getReadMsgList(app()).length() == 0));
        assertTrue(server.received().get(0).contains("\"m3\""));
        // A successful resend sets the retry count back to 0, and the default of -1 shows that the
        // key was actually written.
        assertEquals(0, new PrefStore(app()).getInt("PREF_READMSG_RESEND_COUNT", -1));
    }

    @Test
    public void errorCodeCountsTowardTheLimit() throws Exception {
        server.stop();
        // This server answers with HTTP success but code "500", so the call does not fail in
        // transport, yet the read still counts as unconfirmed.
        server = new ApiServer(0, "500");
        meta("tms_api_url", "http://127.0.0.1:" + server.port() + "/readMsg");
        assertEquals("500", read("m4"));
        assertTrue(idleUntil(() -> alarms.peekNextScheduledAlarm() != null));

        PrefStore prefs = new PrefStore(app());
        app().sendBroadcast(new Intent(app(), ReadMsgResendScheduler.class).setAction("ACTION_RESEND_RESEND"));
        // Two requests in all: the first read and the resend.
        assertTrue(idleUntil(() -> server.received().size() == 2));
        // Runs the reply's work queued on the main looper before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("PREF_READMSG_RESEND_COUNT", 0));
        assertEquals(1, PushConfig.getReadMsgList(app()).length());

        // after five tries a start action sets no alarm and begins the count anew
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        // The earlier alarm was cancelled, so a later peek can only see an alarm set by the start
        // action. A count of 5 is the limit: the start action then schedules nothing, resets the
        // count to 0 and leaves the id stored.
        prefs.putInt("PREF_READMSG_RESEND_COUNT", 5);
        app().sendBroadcast(new Intent(app(), ReadMsgResendScheduler.class).setAction("ACTION_RESEND_START_FROM_READMSG"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, prefs.getInt("PREF_READMSG_RESEND_COUNT", -1));
        assertNotNull(PushConfig.getReadMsgList(app()).getString(0));
    }
}
