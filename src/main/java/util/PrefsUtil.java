package util;

import android.content.Context;

import common.PrefStore;

/**
 * String flags of the push SDK's run-time state (noti_flag, alert_flag, do_not_disturb_flag, ...).
 */
public class PrefsUtil {
    /** "" when the key is unset. */
    public static String getString(Context context, String key) {
        return PrefStore.preferences(context).getString(key, "");
    }
}
