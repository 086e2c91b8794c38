package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for the base class of Google's (GCM) push service, which can't be had here: an
 * IntentService that hands the "message" extra of each push intent it is started with to a(String).
 */
public abstract class a extends IntentService {
    public static final String EXTRA_MESSAGE = "message";

    protected a(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    protected abstract void a(String pushData);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_MESSAGE)) {
            a(intent.getStringExtra(EXTRA_MESSAGE));
        }
    }
}
