/*
 * Produces NotificationCompat builders for each push layout from the push's extras Bundle. base
 * does the shared work: it reads the extras as a PushMessage and makes a broadcast PendingIntent
 * to PushReceiver. It also sets the title and text, rendering HTML through format, handles ongoing
 * and auto-cancel, and uses the cached thumbnail as the large icon when asked. The public builders
 * add a style or a custom view on top; the picture variants fall back to the standard one when no
 * picture is given. The builders are returned, and none of these methods posts a notification.
 */
package common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tms.sdk.push.PushReceiver;

import java.io.File;
import java.util.Arrays;

import message.PushMessage;
import resource.Layouts;
import resource.ViewIds;

/**
 * Builds the push notifications: standard, image, big image, thumbnail and custom. Each opens
 * PushReceiver's click (badge action, type 2) with the push's extras.
 */
public class NotificationBuilders {
    /**
     * Id of the single channel every builder here uses.
     */
    public static final String CHANNEL_ID = "tms_push";
    private static final NotificationBuilders INSTANCE = new NotificationBuilders();

    public static NotificationBuilders getInstance() {
        return INSTANCE;
    }

    /** The push channel, made on first use. */
    public static String channel(Context ctx) {
        // Notification channels exist only from Android 8.0 (API 26); on earlier versions only the
        // id is returned. The channel is created once with high importance, and an existing one is
        // left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH));
            }
        }
        return CHANNEL_ID;
    }

    private NotificationCompat.Builder base(Context ctx, Bundle extras, boolean ongoing, boolean hasThumbnail) {
        PushMessage msg = new PushMessage(extras);
        // The whole extras Bundle travels with the click, so PushReceiver sees the same push
        // fields this notification was built from.
        Intent click = new Intent(ctx, PushReceiver.class)
                .setAction("pushreceiver.badge.action")
                .putExtras(extras)
                .putExtra("pushreceiver.badge.type", 2);
        // notificationId is the request code, so each notification id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when an id is reused. A missing key reads as 0,
        // so every such push shares one intent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(ctx, extras.getInt("notificationId"), click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channel(ctx))
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(format(msg.notiTitle))
                .setContentText(format(msg.notiMsg))
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Read from disk on every call; a missing or undecodable file gives null and no large
        // icon.
        Bitmap thumbnail = hasThumbnail ? cachedThumbnail(ctx) : null;
        if (thumbnail != null) {
            builder.setLargeIcon(thumbnail);
        }
        return builder;
    }

    private static Bitmap cachedThumbnail(Context ctx) {
        // Same file name that PushConfig.saveImageToCache writes into the cache folder.
        File file = new File(ctx.getCacheDir(), PushConfig.THUMBNAIL_FILE);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public NotificationCompat.Builder buildStandardNotification(Context ctx, Bundle extras, boolean ongoing, boolean hasThumbnail) {
        // BigTextStyle shows the whole message when expanded rather than one line.
        return base(ctx, extras, ongoing, hasThumbnail)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(format(new PushMessage(extras).notiMsg)));
    }

    /** The picture below the text; the thumbnail, if any, as the icon. Without a picture, the standard notification. */
    public NotificationCompat.Builder buildImageNotification(Context ctx, Bundle extras, Bitmap image, boolean ongoing, boolean hasThumbnail) {
        if (image == null) return buildStandardNotification(ctx, extras, ongoing, hasThumbnail);
        return base(ctx, extras, ongoing, hasThumbnail)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image)
                        .setSummaryText(format(new PushMessage(extras).notiMsg)));
    }

    /** The picture as the icon when collapsed, and full size when expanded. Without a picture, the standard notification. */
    public NotificationCompat.Builder buildBigImageNotification(Context ctx, Bundle extras, Bitmap image, boolean ongoing, boolean hasThumbnail) {
        if (image == null) return buildStandardNotification(ctx, extras, ongoing, hasThumbnail);
        return base(ctx, extras, ongoing, hasThumbnail)
                .setLargeIcon(image)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));
    }

    /** The thumbnail, else the picture, as the icon. */
    public NotificationCompat.Builder buildThumbnailNotification(Context ctx, Bundle extras, Bitmap image, boolean hasThumbnail) {
        NotificationCompat.Builder builder = base(ctx, extras, false, hasThumbnail);
        // When hasThumbnail is true, image is never used, even if the thumbnail file is missing
        // and base set no icon; ongoing is always false here.
        if (!hasThumbnail && image != null) {
            builder.setLargeIcon(image);
        }
        return builder;
    }

    /** Title, text and picture in the app's own layout, framed by the system (Android 9 and later). */
    public NotificationCompat.Builder buildCustomNotificationV28(Context ctx, Bundle extras, Bitmap image, boolean hasThumbnail) {
        PushMessage msg = new PushMessage(extras);
        RemoteViews views = new RemoteViews(ctx.getPackageName(), Layouts.customNotification);
        views.setTextViewText(ViewIds.notiTitle, format(msg.notiTitle));
        views.setTextViewText(ViewIds.notiBody, format(msg.notiMsg));
        // The picture is image when given, else the cached thumbnail; with hasThumbnail true, base
        // also sets that thumbnail as the large icon.
        Bitmap picture = image != null ? image : (hasThumbnail ? cachedThumbnail(ctx) : null);
        if (picture != null) {
            views.setImageViewBitmap(ViewIds.notiImage, picture);
        }
        return base(ctx, extras, false, hasThumbnail)
                .setCustomContentView(views)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
    }

    /** Whether the manifest lacks the FOREGROUND_SERVICE permission that the rich push services need. */
    public boolean isForegroundPermissionMissing(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            // A manifest requesting no permissions gives a null array, counted as missing, and so
            // does a failed package lookup below.
            return info.requestedPermissions == null
                    || !Arrays.asList(info.requestedPermissions).contains("android.permission.FOREGROUND_SERVICE");
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /** HTML text styled, other text as it is. */
    public CharSequence format(String text) {
        // HtmlUtils.isHtml looks for a tag; null or tag-free text is returned unchanged, so null
        // stays null.
        if (HtmlUtils.isHtml(text)) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return text;
    }
}
