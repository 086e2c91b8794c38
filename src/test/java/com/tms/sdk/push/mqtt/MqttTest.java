/*
 * Robolectric tests of the MQTT push connection against a real in-process broker started for each
 * test. setUp points the tms_mqtt_server_url setting at the broker and sets app_user_id to USER1,
 * which the test publisher uses as the topic. Tests fire RestartReceiver actions, then check the
 * connection through the MqttConnectionManager singleton or by listing the broker's connected
 * clients. tearDown disconnects any binder and stops the broker, so no connection carries over
 * into the next test.
 */
package com.tms.sdk.push.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.app;
import static testsupport.TestSupport.idleUntil;
import static testsupport.TestSupport.meta;
import static testsupport.TestSupport.pref;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import testsupport.Broker;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private Broker broker;

    @Before
    public void setUp() throws Exception {
        broker = new Broker();
        meta("tms_mqtt_server_url", broker.url());
        pref("app_user_id", "USER1");
    }

    @After
    public void tearDown() {
        MqttConnectionManager manager = MqttConnectionManager.getInstance();
        // Guarded with null checks because a test that never connected may leave no manager or no
        // binder.
        if (manager != null && manager.getBinder() != null) manager.getBinder().disconnect();
        broker.stop();
    }

    private void restart(String action) {
        // Sends the action to RestartReceiver as an explicit broadcast, then idles so the receiver
        // has run.
        app().sendBroadcast(new Intent(app(), RestartReceiver.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean connected() {
        MqttConnectionManager manager = MqttConnectionManager.getInstance(app());
        // A binder whose timeout is 60000 ms is what these tests take as a live connection.
        return manager.getBinder() != null && manager.getBinder().getTimeout() == 60_000L;
    }

    @Test
    public void startConnectsAndPushesArrive() throws Exception {
        restart("MQTT.START");
        assertTrue(idleUntil(this::connected));

        // The topic USER1 matches the app_user_id set in setUp, and the payload is a complete
        // push.
        broker.publish("USER1", "{\"i\":\"q1\",\"notiTitle\":\"Over MQTT\",\"notiMsg\":\"hello\",\"msgType\":\"T\"}");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Over MQTT", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * Gives background work 300 ms of real time to act and idles the looper again, then requires
     * that the broker has no clients at all.
     */
    private void assertNoConnection(String action) throws InterruptedException {
        restart(action);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broker.server.listConnectedClients().isEmpty());
    }

    @Test
    public void guardsKeepItFromConnecting() throws Exception {
        // PING alone does not open a connection.
        assertNoConnection("MQTT.PING");
        // Each step below disables exactly one requirement and restores the previous one, so each
        // assertion tests a single guard.
        pref("push_setting", "N");
        assertNoConnection("MQTT.FORCE_START");
        pref("push_setting", "Y");
        pref("app_user_id", "");
        assertNoConnection("MQTT.FORCE_START");
        pref("app_user_id", "USER1");
        meta("tms_mqtt_server_url", "");
        assertNoConnection("MQTT.START");
        meta("tms_mqtt_server_url", broker.url());
        meta("tms_private_flag", "N");
        assertNoConnection("MQTT.START");
        // Removing tms_private_flag altogether blocks START just as N does.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.remove("tms_private_flag");
        assertNoConnection("MQTT.START");
    }

    private ServiceController<MQTTService> service() {
        // The service reads its action from the intentAction extra, not from the intent's action.
        Intent intent = new Intent(app(), MQTTService.class).putExtra("intentAction", "MQTT.START");
        return Robolectric.buildService(MQTTService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void serviceTakesTheWakeLockAndClosesTheConnection() throws Exception {
        // The screen is reported as off before the connection starts.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        restart("MQTT.START");
        assertTrue(idleUntil(this::connected));

        ServiceController<MQTTService> controller = service();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // null here means the service has not stopped itself.
        assertEquals(null, shadowOf(app()).getNextStoppedService());

        // a second start within 30 s takes a new lock; both are let go within 30 s of their start
        controller.startCommand(0, 2);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        assertTrue(second != first && second.isHeld());
        // Advancing the looper clock by 31 s passes the 30 s limit on both locks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertFalse(first.isHeld() || second.isHeld());

        // Destroying the service is expected to close the MQTT connection.
        controller.destroy();
        assertFalse(MqttConnectionManager.getInstance().getBinder().isConnected());
    }

    @Test
    public void serviceWithoutAppUserIdStopsItself() {
        // With an empty user id, the service is expected to record a stop request for itself.
        pref("app_user_id", "");
        service();
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(MQTTService.class.getName(), stopped.getComponent().getClassName());
    }
}
