package kr.co.zenneza.zenneza;

import com.google.android.gcm.a;
import kr.co.zenneza.zenneza.push.NotificationThread;

public class GCMIntentService extends a {
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    // Hands the received push data to a background thread that shows it under the app's name.
    @Override
    protected final void a(String pushData) {
        // MainActivity.instance must be set before a push arrives, or the calls below throw a
        // NullPointerException.
        MainActivity mainActivity = MainActivity.instance;
        NotificationThread notificationThread = new NotificationThread(mainActivity.getApplicationContext(), mainActivity);
        String title = mainActivity.getString(R.string.app_name);
        String extra = PushUtils.getExtra(mainActivity);
        // Fields are set before start(), so the new thread is guaranteed to see these values.
        notificationThread.message = pushData;
        notificationThread.title = title;
        notificationThread.extra = extra;
        notificationThread.start();
    }
}
