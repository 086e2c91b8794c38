/*
 * Runs a Paho MQTT connection for the application context, subscribes to the topic named by the
 * client id and forwards each incoming message to PushReceiver as a UTF-8 string broadcast. Each
 * connect builds a fresh MqttAsyncClient and an MqttServiceBinder for it, first tearing down the
 * previous binder, unless the same URI and id are already connected. The binder tracks connected
 * and finished state and posts onServiceConnected and onFinished to its registered callbacks on
 * the main thread. The Paho callbacks act only on the binder captured when they were set up, so an
 * older connection's events never reach a newer binder.
 */
package com.tms.sdk.push.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tms.sdk.push.PushReceiver;

import common.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The MQTT connection (Eclipse Paho) that brings the pushes. It subscribes to the device's topic,
 * the app user id, and broadcasts each message to PushReceiver in the extra
 * "org.mosquitto.android.mqtt.MSG".
 */
public class MqttConnectionManager {
    /**
     * Action and extra key of the broadcast built in messageArrived; PushReceiver is named as the
     * explicit target.
     */
    public static final String ACTION_MESSAGE = "org.mosquitto.android.mqtt.MSGRECVD";
    public static final String EXTRA_MESSAGE = "org.mosquitto.android.mqtt.MSG";

    /**
     * The shared manager; getInstance(Context) replaces it when called with a different
     * application context.
     */
    private static MqttConnectionManager instance;

    private final Context context;
    /**
     * Every notification to an MqttServiceCallback is posted through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MqttAsyncClient client;
    private MqttServiceBinder binder;
    /**
     * Topic to subscribe to, set to the client id passed to the latest connect that did not return
     * early.
     */
    private String topic;

    /** Told on the main thread when the connection is up and when it ends. */
    public interface MqttServiceCallback {
        void onServiceConnected(MqttServiceBinder binder);

        void onFinished();
    }

    private MqttConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MqttConnectionManager getInstance(Context context) {
        // Application contexts are compared by identity; another one yields a new manager that has
        // no client or binder yet.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MqttConnectionManager(context);
        }
        return instance;
    }

    /** The manager made by getInstance(Context), or null before that. */
    public static synchronized MqttConnectionManager getInstance() {
        return instance;
    }

    /**
     * Null until the first connect; each connect that does not return early replaces it.
     */
    public MqttServiceBinder getBinder() {
        return binder;
    }

    /** The broker's URI for Paho: ssl/mqtts schemes are TLS, others plain TCP; port -1 takes the scheme's default. */
    static String brokerUri(String scheme, String host, int port) {
        boolean tls = "ssl".equalsIgnoreCase(scheme) || "mqtts".equalsIgnoreCase(scheme);
        if (port == -1) port = tls ? 8883 : 1883;
        return (tls ? "ssl://" : "tcp://") + host + ":" + port;
    }

    public synchronized void connect(String clientId, String scheme, String host, int port, int keepAlive) throws MqttException {
        String uri = brokerUri(scheme, host, port);
        // Returns early only when the current client is already connected to this URI under this
        // id; a connect still in progress is torn down and started again.
        if (client != null && client.isConnected() && client.getServerURI().equals(uri) && clientId.equals(topic)) {
            Logger.debug("(MQTT) already connected to " + uri);
            return;
        }
        // The old binder is disconnected on the caller's thread, waiting up to its timeout, and
        // its callbacks get onFinished. They are not carried over, so a caller that wants to hear
        // about the new connection registers again on getBinder().
        if (binder != null) {
            binder.disconnect();
        }
        topic = clientId;
        // With MemoryPersistence and the clean session set below, neither side keeps the
        // subscription between connections, which is why every successful connect subscribes
        // again.
        client = new MqttAsyncClient(uri, clientId, new MemoryPersistence());
        binder = new MqttServiceBinder(client);
        // Captured so the callbacks below keep acting on this connection's binder after a later
        // connect replaces the field.
        final MqttServiceBinder current = binder;
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Logger.warn("(MQTT) connection lost: " + cause);
                // A lost connection ends the binder; nothing in this class reconnects.
                current.finished();
            }

            @Override
            public void messageArrived(String t, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                Logger.debug("(MQTT) message on " + t + ": " + payload);
                Intent intent = new Intent(context, PushReceiver.class);
                intent.setAction(ACTION_MESSAGE);
                intent.putExtra(EXTRA_MESSAGE, payload);
                context.sendBroadcast(intent);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // keepAlive is in seconds, the unit of Paho's keep-alive interval.
        options.setKeepAliveInterval(keepAlive);
        options.setCleanSession(true);
        Logger.info("(MQTT) connecting to " + uri + " as " + clientId);
        client.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                try {
                    // QoS 1 subscription; the binder counts as connected only once the
                    // subscription succeeds, not when the socket is up.
                    current.client.subscribe(topic, 1, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken t) {
                            Logger.info("(MQTT) subscribed to " + topic);
                            current.connected();
                        }

                        @Override
                        public void onFailure(IMqttToken t, Throwable e) {
                            Logger.error("(MQTT) subscribe failed: " + e);
                            // This failure arrives on Paho's callback thread, so teardown goes
                            // through disconnectLater rather than calling disconnect here.
                            disconnectLater(current);
                        }
                    });
                } catch (MqttException e) {
                    Logger.error("(MQTT) subscribe failed: " + e);
                    disconnectLater(current);
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
                Logger.error("(MQTT) connect failed: " + e);
                // Marks the binder finished so its callbacks hear onFinished.
                current.finished();
            }
        });
    }

    /** Paho refuses a disconnect from its own callback thread, so it is done on another. */
    private static void disconnectLater(MqttServiceBinder binder) {
        // Each call starts a new thread, named "mqtt-disconnect", that ends when disconnect
        // returns.
        new Thread(binder::disconnect, "mqtt-disconnect").start();
    }

    /** One connection: its callbacks, its operation timeout and its end. */
    public class MqttServiceBinder {
        private final MqttAsyncClient client;
        private final List<MqttServiceCallback> callbacks = new ArrayList<>();
        /**
         * 30 seconds unless setTimeout changes it.
         */
        private long timeout = 30 * 1000L;
        /**
         * Set by a successful subscribe and cleared by finished().
         */
        private boolean connected;
        /**
         * Latches on the first finished() call, so each binder sends onFinished at most once.
         */
        private boolean finished;

        MqttServiceBinder(MqttAsyncClient client) {
            this.client = client;
        }

        /** Told at once when the connection is already up. */
        public void registerCallback(final MqttServiceCallback callback) {
            boolean now;
            // Adding the callback and reading connected under the same lock as connected() means a
            // callback is told exactly once. If it is registered before the subscribe succeeds, it
            // is told from connected()'s copy; if registered after, it is told here. A callback
            // registered after finished() is told neither.
            synchronized (this) {
                callbacks.add(callback);
                now = connected;
            }
            if (now) {
                mainHandler.post(() -> callback.onServiceConnected(this));
            }
        }

        /** How long, in milliseconds, an MQTT operation such as the disconnect may take. */
        public synchronized void setTimeout(long millis) {
            timeout = millis;
        }

        public synchronized long getTimeout() {
            return timeout;
        }

        public boolean isConnected() {
            // Reports the client's own state, which can be true before the subscription succeeds
            // and the binder counts as connected.
            return client.isConnected();
        }

        public void disconnect() {
            try {
                // Only a connected client is asked to disconnect; close then runs either way.
                // Because MqttException is caught, finished() runs even when disconnect or close
                // throws.
                if (client.isConnected()) {
                    client.disconnect(getTimeout()).waitForCompletion(getTimeout());
                }
                client.close();
            } catch (MqttException e) {
                Logger.error("(MQTT) disconnect: " + e);
            }
            finished();
        }

        private void connected() {
            List<MqttServiceCallback> toTell;
            // The list is copied under the lock and posted outside it, so registerCallback never
            // waits on the posting loop.
            synchronized (this) {
                connected = true;
                toTell = new ArrayList<>(callbacks);
            }
            for (MqttServiceCallback callback : toTell) {
                mainHandler.post(() -> callback.onServiceConnected(this));
            }
        }

        private void finished() {
            List<MqttServiceCallback> toTell;
            synchronized (this) {
                // A second end, such as connectionLost after disconnect, sends nothing.
                if (finished) return;
                finished = true;
                connected = false;
                toTell = new ArrayList<>(callbacks);
            }
            for (MqttServiceCallback callback : toTell) {
                mainHandler.post(callback::onFinished);
            }
        }
    }
}
