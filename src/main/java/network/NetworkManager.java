/*
 * Holds one lazily created Volley queue with no cache, so every download goes to the network.
 */
package network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * The one Volley RequestQueue that the SDK's image downloads share.
 */
public class NetworkManager {
    private static NetworkManager instance;
    private RequestQueue requestQueue;

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create and start only one queue; later calls
     * return it already running.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }
}
