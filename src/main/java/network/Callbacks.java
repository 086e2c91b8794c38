/*
 * Maps a Volley error to a short log text. It tests for a timeout first, then a lost connection,
 * then any HTTP status, and otherwise uses the error's own string form.
 */
package network;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Turns a Volley error into a message for the log.
 */
public class Callbacks {
    private static Callbacks instance;

    /**
     * The context is not used; every caller gets the same stateless object.
     */
    public static synchronized Callbacks getInstance(Context context) {
        if (instance == null) {
            instance = new Callbacks();
        }
        return instance;
    }

    public String getErrorMessage(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "timeout";
        }
        if (error instanceof NoConnectionError) {
            return "no connection: " + error.getMessage();
        }
        if (error.networkResponse != null) {
            return "http status " + error.networkResponse.statusCode;
        }
        return String.valueOf(error);
    }
}
