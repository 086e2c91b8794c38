package push;

import android.content.Context;
import android.content.Intent;

import common.IntentBuilder;

/**
 * Opens the app's screens for a push, from any context (a receiver's included).
 */
public class PushManager {
    private final Context context;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context);
    }

    public void launchActivity(IntentBuilder builder) {
        Intent intent = builder.toIntent(context);
        // started from the application context, so the screen needs a task of its own
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
