/*
 * Builds and posts one notification on its own thread. The caller sets message, title and extra
 * before start(). Tapping the notification reopens the given activity's class with extra under
 * PushUtils.EXTRA_KEY.
 */
package kr.co.zenneza.zenneza.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import common.NotificationBuilders;

import kr.co.zenneza.zenneza.MainActivity;
import kr.co.zenneza.zenneza.PushUtils;

/**
 * Posts a GCM push as a notification titled title, showing message, that opens MainActivity with
 * extra.
 */
public class NotificationThread extends Thread {
    /**
     * Serves as both the PendingIntent request code and the notification id, so each new push
     * replaces the shown notification. With FLAG_UPDATE_CURRENT it also replaces the extra that a
     * tap delivers.
     */
    private static final int NOTIFICATION_ID = 1001;

    public String message;
    public String title;
    public String extra;

    private final Context context;
    private final MainActivity activity;

    public NotificationThread(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void run() {
        // CLEAR_TOP brings an existing instance of the activity forward, closing activities above
        // it in its task, instead of stacking another one. activity must be non-null because its
        // class is read here.
        Intent open = new Intent(context, activity.getClass())
                .putExtra(PushUtils.EXTRA_KEY, extra)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationBuilders.channel(context))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
