/*
 * Sends a JSON body by HTTP POST on one shared background thread and hands the parsed reply back
 * on the main thread. post reads the URL on the caller's thread, and send does the blocking
 * exchange. Any exception becomes a made-up reply, so a non-null listener is answered once per
 * post with a non-null object.
 */
package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import common.Logger;
import common.PushConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON POST to the API server (the tms_api_url setting). The reply's "code" and the reply go to
 * the listener on the main thread; a failed call answers code "-1" with the error as "msg".
 */
public class ApiClient {
    public static final String CODE_FAILED = "-1";
    /**
     * A single thread shared by all instances, so requests run one at a time, in the order post
     * was called.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface ResultListener {
        /** json is never null. */
        void onResult(String code, JSONObject json);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void post(final JSONObject body, final ResultListener listener) {
        // Read when post is called, so changing the setting later does not affect requests already
        // queued.
        final String url = PushConfig.getApiUrl(context);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply;
                try {
                    reply = new JSONObject(send(url, body.toString()));
                } catch (Exception e) {
                    Logger.error("api call failed: " + e);
                    reply = new JSONObject();
                    try {
                        reply.put("code", CODE_FAILED).put("msg", String.valueOf(e.getMessage()));
                    } catch (JSONException ignored) {
                    }
                }
                final JSONObject json = reply;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply without "code" also reports "-1". The null check runs here on
                        // the main thread, after the request has already been sent.
                        if (listener != null) listener.onResult(json.optString("code", CODE_FAILED), json);
                    }
                });
            }
        });
    }

    private static String send(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 301 / 100 = 3
            // and 500 / 100 = 5 throw.
            if (status / 100 != 2) {
                throw new Exception("http status " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop. Bytes are
                // gathered whole before decoding, so a multibyte UTF-8 character split across
                // chunks still decodes correctly.
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
