/*
 * Static helpers shared by the Robolectric tests. meta writes into the package meta-data held by
 * the shadow package manager, and pref commits a string to the app's PrefStore preferences. push
 * delivers a payload to PushReceiver and idles the main looper, while idleUntil alternates looper
 * time with real sleeps so work on other threads can finish. pictureServer and url serve and
 * address a small test PNG.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tms.sdk.push.PushReceiver;

import common.PrefStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: settings, run-time state, the main looper, a local picture server. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Overrides one manifest meta-data setting. */
    public static void meta(String key, String value) {
        // Edits the stored package info in place, so later reads of the meta-data in the same test
        // see the new value.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    public static void pref(String key, String value) {
        // commit writes synchronously, so the value is readable as soon as this returns.
        PrefStore.preferences(app()).edit().putString(key, value).commit();
    }

    /** Runs the main looper until cond holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier cond) {
        // Each of the 200 rounds moves the looper clock on by 100 ms and sleeps 50 ms of real
        // time, which adds up to 10 s of real waiting and 20 s of looper time. An interrupt ends
        // the wait with false, and a last check runs after the final round.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return cond.getAsBoolean();
    }

    /** Delivers a push as the MQTT connection does. */
    public static void push(String json) {
        // An explicit broadcast with the MQTT received action and the payload under the MSG extra.
        // The idle that follows lets the receiver finish before push returns.
        app().sendBroadcast(new Intent(app(), PushReceiver.class)
                .setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An HTTP server on 127.0.0.1 answering every path with a 32x32 red PNG. */
    public static HttpServer pictureServer() throws IOException {
        // The PNG is encoded once and the same bytes are sent with status 200 and an exact length
        // for every request.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 leaves the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // Built from the port the server is actually bound to.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
