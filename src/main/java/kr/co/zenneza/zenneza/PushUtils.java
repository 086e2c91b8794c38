package kr.co.zenneza.zenneza;

import android.app.Activity;

/**
 * The extra that a GCM notification carries back to MainActivity: the one MainActivity was opened
 * with, so that tapping the notification opens it as it was.
 */
public class PushUtils {
    public static final String EXTRA_KEY = "extra";

    /** "" when MainActivity was opened without one. */
    public static String getExtra(Activity activity) {
        String extra = activity.getIntent().getStringExtra(EXTRA_KEY);
        return extra == null ? "" : extra;
    }
}
