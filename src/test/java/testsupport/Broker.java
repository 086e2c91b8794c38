/*
 * Starts a Moquette server on a loopback port found by briefly binding a ServerSocket to port 0,
 * using an in-memory configuration with no websockets, anonymous logins and no persistence. url()
 * gives the tcp address, publish() sends one message through a short-lived Paho client, and stop()
 * shuts the server down.
 */
package testsupport;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** An in-process MQTT broker (Moquette) on a free loopback port. */
public final class Broker {
    public final Server server = new Server();
    public final int port;

    public Broker() throws IOException {
        // The system picks a free port for socket 0, and the socket is closed again so the broker
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        // Anonymous logins let clients connect without credentials, and with persistence off
        // nothing is kept between tests.
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        server.startServer(new MemoryConfig(p));
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    public void publish(String topic, String payload) throws MqttException {
        // Opens a new client with a fixed id for each message, sends it at QoS 1 without retain,
        // then disconnects and closes the client.
        MqttClient client = new MqttClient(url(), "test-publisher", new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(java.nio.charset.StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    public void stop() {
        server.stopServer();
    }
}
