package service;

import androidx.core.app.NotificationCompat;

/**
 * Rich push "S": the same foreground notification as AlertPushService, shown without sound or
 * vibration.
 */
public class SilentPushService extends AlertPushService {
    @Override
    protected NotificationCompat.Builder style(NotificationCompat.Builder builder) {
        return super.style(builder).setOnlyAlertOnce(true).setDefaults(0).setSound(null).setVibrate(null);
    }
}
