package service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import common.Logger;
import common.NotificationBuilders;

/**
 * Rich push "A": a foreground service that keeps the push's notification shown until it is
 * stopped (NotificationReceiver stops it when the notification is handled).
 */
public class AlertPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationCompat.Builder builder = NotificationBuilders.getInstance().buildStandardNotification(
                this, extras, true, extras.getBoolean("EXTRA_KEY_HAS_THUMBNAIL"));
        Logger.debug(getClass().getSimpleName() + " shows " + extras.getString("i"));
        startForeground(extras.getInt("notificationId"), style(builder).build());
        return START_NOT_STICKY;
    }

    /** Alerts with sound and vibration, as the channel sets them. */
    protected NotificationCompat.Builder style(NotificationCompat.Builder builder) {
        return builder.setCategory(Notification.CATEGORY_MESSAGE);
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
