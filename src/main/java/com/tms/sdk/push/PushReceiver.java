/*
 * Turns incoming broadcasts into app-icon badge updates or displayed push notifications.
 * Broadcasts with the action pushreceiver.badge.action change the badge count stored in PrefStore
 * under pref_badge_count. Any other action must carry a JSON payload. onReceive parses that
 * payload into the intent's extras and asks an optional interceptor whether to go on.
 * handlePushMessage then drops invalid, duplicate, disabled and do-not-disturb messages. Passing
 * messages run through loadNotiImage, loadThumbnail and dispatchNotification, which either starts
 * a rich-push service or calls showNotification and postNotification, which end in
 * handleMessageAlert. The fields pushImage, hasNotiImage and hasThumbnail are reset on each
 * broadcast and filled by the download callbacks that the builders later read.
 */
package com.tms.sdk.push;

import common.DateFormatter;
import common.HtmlUtils;
import common.Logger;
import common.NotificationBuilders;
import common.PrefStore;
import util.PrefsUtil;
import common.PushConfig;
import util.ThumbnailSupport;

import db.MessageHistory;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageLoader;

import cache.ImageCache;

import network.Callbacks;
import network.NetworkManager;

import service.AlertPushService;
import service.SilentPushService;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.tms.sdk.push.mqtt.RestartReceiver;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONObject;

import model.MessageRecord;
import message.PushMessage;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Created anew by acquireWakeLock on each alert; releaseWakeLockTask releases whatever lock
     * this field holds when it runs.
     */
    private PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler();
    private PrefStore prefs;

    /**
     * Bitmap from the notiImg download; it stays null when no image was fetched and is what the
     * image, big-image, thumbnail and custom builders receive.
     */
    private Bitmap pushImage;
    /**
     * Set true only by a successful notiImg download; together with hasThumbnail it decides in
     * showNotification whether any image-based layout is used.
     */
    private boolean hasNotiImage = false;
    /**
     * Set true only after the thumbnail bitmap arrived and was written to the image cache through
     * PushConfig; the builders and the rich-push services get this flag, not a bitmap.
     */
    private boolean hasThumbnail = false;

    private final Runnable releaseWakeLockTask = new Runnable() {
        @Override
        public void run() {
            // The isHeld check skips a lock that was created but never acquired because the screen
            // was already on.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    /**
     * PushConfig.getDefaultClickClass(context)가 비어 있을 때만 실행
     * */
    private void sendClickEvent(Context ctx, Bundle extras) {
        String action = PushConfig.getClickAction(ctx);     // AndroidMainifest.xml에 등록한 intent-filter의 값
        String receiverName = PushConfig.getClickReceiver(ctx); // AndroidMainifest.xml에 등록한 receiver의 name
        // Without a configured receiver name no click broadcast is sent at all.
        if (TextUtils.isEmpty(receiverName)) return;

        // A receiver name that is not declared in the manifest only logs a warning; nothing is
        // broadcast.
        if (PushConfig.isReceiverDeclared(ctx, receiverName)) {
            Intent innerIntent = null;
            try {
                /**
                 * [01]. AndroidMainifest.xml에 등록한 receiver를 찾는다.
                 *
                 *      receiverName에 해당하는 Class를 찿는다.
                 *      innerIntent 에 extras를 추가한다.
                 *      innerIntent 에 action을 설정한다.
                 *
                 * [02]. 해당 하는 값이 없다면, action에 정의한 BroadCast를 날린다.
                 */
                /** class를 찾음 */
                Class receiverClass = Class.forName(receiverName);
                /** innerIntent 에 extras 설정 */
                innerIntent = new Intent(ctx, receiverClass).putExtras(extras);
                /** innerIntent 에 action 설정 */
                innerIntent.setAction(action);
            } catch (ClassNotFoundException e) {
                // innerIntent stays null here, which selects the implicit broadcast carrying only
                // the action below.
                Logger.info("cannot found (" + receiverName + ")");
            }

            /** innerIntent가 없다면, action에 정의한 BroadCast를 날린다. */
            if (innerIntent == null) {
                innerIntent = new Intent(action).putExtras(extras);
            }

            Logger.info("sendClickEvent " + innerIntent.toString());
            ctx.sendBroadcast(innerIntent);

        } else {
            Logger.warn("you must declare " + receiverName
                    + " on your AndroidManifest.xml first");
        }

    }

    private void clearNotificationsAndBadge(Context context, final boolean isGlobal) {
        // With isGlobal true every notification of this app is cancelled first; the badge is reset
        // to 0 either way, subject to the checks in setBadgeCount.
        if (isGlobal) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        setBadgeCount(context, 0);
    }

    /** 배지 개수 정하기 */
    private void setBadgeCount(Context context, int count) {

        // When badges are disabled nothing is stored or broadcast, so pref_badge_count keeps its
        // old value.
        if (!PushConfig.isBadgeEnabled(context)) return;

        // On API 26 and later the stored and broadcast count is always 0: for example
        // increaseBadge reads 0, passes 1, and 0 is written again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Oreo 이상에서는 0으로 설정
            count = 0;
        }
        prefs.putInt("pref_badge_count", count);
        Intent badgeIntent;
        /**
         * [01]. 런처액티비티를 찾는다.
         *
         * manifest에 정의한 액티비티 중 intent-filter가 MAIN + LAUNCHER 인 것을 찾음
         *
         */
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app with no launcher activity gets no badge broadcast, although the count has already
        // been stored above.
        if (launchIntent == null) return;

        /**
         * [02]. launchComponent를 발견한 런처액티비티 intent의 컴포넌트로 설정한다.
         */
        ComponentName launchComponent = launchIntent.getComponent();
        // The badge update is a broadcast naming this app's package, its launcher class and the
        // count; whether anything shows it depends on which receivers listen for this action.
        badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count_package_name", launchComponent.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", launchComponent.getClassName());
        badgeIntent.putExtra("badge_count", count);
        Logger.debug("badge : " + count + " package : " + launchComponent.getPackageName() + " class : " + launchComponent.getClassName());
        context.sendBroadcast(badgeIntent);
    }


    /**
     * Returns true only when the keyguard is not locked and the foreground process whose reflected
     * processState equals 2 has a name containing launcher or locker, equals one of a few fixed
     * package names, or equals this app's package.
     */
    private boolean isLauncherOnTop(final Context context) {
        String activityName = "";
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked;
        // isKeyguardLocked is used from API 28 on, inKeyguardRestrictedInputMode before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locked = manager.isKeyguardLocked();
        } else {
            locked = manager.inKeyguardRestrictedInputMode();
        }
        if (!locked) {
            Logger.debug("screen is unlocked");
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.RunningAppProcessInfo topApp = null;
            Field field_procState;
            try {
                // The field is looked up once, outside the loop, and reused for every running
                // process.
                field_procState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (NoSuchFieldException e) {
                Logger.error(e.getMessage());
                field_procState = null;
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                // Only processes with foreground importance are considered, and the first one
                // whose state is 2 is taken.
                if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    continue;
                }
                Integer procState = null;
                try {
                    procState = field_procState.getInt(processInfo);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Logger.error(e.getMessage());
                }
                // processState 2 : 최상위(top) 프로세스
                if (procState != null && procState.intValue() == 2) {
                    topApp = processInfo;
                    break;
                }
            }
            // If no process matched, activityName stays empty, none of the checks below match, and
            // false is returned.
            if (topApp != null) activityName = topApp.processName;
            Logger.info("TOP Activity : " + activityName);

            return (activityName.toLowerCase().indexOf("launcher") != -1 || activityName.toLowerCase().indexOf("locker") != -1 || activityName.equals(
                    "com.google.android.googlequicksearchbox")
                    || activityName.equals("com.cashslide")
                    || activityName.equals("com.kakao.home")
                    || activityName.equals(context.getPackageName()));
        } else {
            Logger.debug("screen is locked");
        }
        return false;
    }

    /**
     * 설정된 dismiss receiver로 이벤트를 전달한다.
     * */
    private void sendDismissEvent(Context ctx, Bundle extras) {
        String action = PushConfig.getDismissAction(ctx);
        String receiverName = PushConfig.getDismissReceiver(ctx);
        if (TextUtils.isEmpty(receiverName))
            return;

        // Same lookup as sendClickEvent: a loadable class gives an explicit intent with the
        // dismiss action; otherwise an implicit broadcast carries just the action and the extras.
        if (PushConfig.isReceiverDeclared(ctx, receiverName)) {
            Intent innerIntent = null;
            try {
                Class receiverClass = Class.forName(receiverName);
                innerIntent = new Intent(ctx, receiverClass)
                        .putExtras(extras);
                innerIntent.setAction(action);
            } catch (ClassNotFoundException e) {
                Logger.info("cannot found ("
                        + receiverName + ")");
            }
            if (innerIntent == null) {
                innerIntent = new Intent(action).putExtras(extras);
            }

            if (innerIntent == null)
                return;

            // The package name is added as a category; for the implicit form an intent filter
            // matches only if it lists every category of the intent, so receivers must declare
            // this one.
            innerIntent.addCategory(ctx.getPackageName());
            ctx.sendBroadcast(innerIntent);
        } else {
            Logger.warn("you must declare " + receiverName
                    + " on your AndroidManifest.xml first");
        }
    }

    private boolean isDoNotDisturbTime(Context context) {

        // do_not_disturb_time
        try {
            // do_not_disturb_time is read as eight digits HHmmHHmm: for "22000700" the window
            // starts at 22:00 and ends at 07:00, both placed on today's date.
            String dnd_time = PrefsUtil.getString(context, "do_not_disturb_time");

            int startHour = Integer.parseInt(dnd_time.substring(0, 2));
            int startMin = Integer.parseInt(dnd_time.substring(2, 4));

            Date startDate = new Date();
            startDate.setHours(startHour);
            startDate.setMinutes(startMin);

            int endHour = Integer.parseInt(dnd_time.substring(4, 6));
            int endMin = Integer.parseInt(dnd_time.substring(6, 8));

            Date endDate = new Date();
            endDate.setHours(endHour);
            endDate.setMinutes(endMin);

            Date now = new Date();
            // DateFormatter.isBetween decides how a window whose end is earlier than its start, as
            // in that example, is handled.
            return DateFormatter.isBetween(startDate, endDate, now);

        } catch (Exception e) {
            // A missing, short or non-numeric value throws, is logged, and the method answers
            // false, so the notification is not suppressed.
            Logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * 푸시 메시지 처리를 시작
     * */
    private void handlePushMessage(Context context, Intent intent) {
        /** notiId를 세팅 한다. */
        intent.putExtra("notificationId", getNotificationId(intent.getExtras()));
        /** extras를 가저온다. */
        Bundle extras = intent.getExtras();
        /** 푸시 메시지 모델을 만들어 준다. */
        PushMessage pushMsg = new PushMessage(extras);
        // The notificationId was put into the intent before the extras were read, so this
        // PushMessage and every later step that calls intent.getExtras see it; postNotification
        // posts with it.
        Logger.debug("onPushMessage pushMsg : " + pushMsg);

        /** 푸시 메시지의 msgId, notiTitle, notiMsg, msgType이 채워져 있지 않다면,
         * 푸시 메시지의 형식이 아니다. */
        if (!pushMsg.isValid()) {
            Logger.info("msgId or notiTitle or notiMsg or msgType is null");

            // mqtt 서비스 flag와 restart flag가 Y 인 경우 MQTT 강제 시작을 요청함.
            if ("Y".equals(PushConfig.getMqttServiceFlag(context)) && "Y".equals(PushConfig.getMqttRestartFlag(context))) {
                // A payload that is not a displayable message can still restart MQTT: with both
                // flags "Y", RestartReceiver gets a MQTT.FORCE_START broadcast.
                Intent restartIntent = new Intent(context, RestartReceiver.class);
                restartIntent.setAction("MQTT.FORCE_START");
                context.sendBroadcast(restartIntent);
            }
            return;
        }

        MessageHistory mHistory = MessageHistory.getInstance(context);
        // Messages already in the history are dropped, so a repeated delivery is not shown twice;
        // handleMessageAlert adds the entry after posting.
        if (mHistory.hasMessage(pushMsg.msgId)) {
            Logger.info("already exist msg");
            return;
        }

        Logger.info("NOTI FLAG : " + PrefsUtil.getString(context, "noti_flag"));
        // Only the exact value "N" disables notifications; an empty or unset flag lets them
        // through.
        if ("N".equals(PrefsUtil.getString(context, "noti_flag"))) {
            Logger.warn("NotiFlag is N, notification won't be shown.");
            return;
        }

        if (PrefsUtil.getString(context, "do_not_disturb_flag").equals("Y")) {
            if (isDoNotDisturbTime(context)) {
                Logger.warn("it's DoNotDisturb time. notification won't be shown.");
                return;
            }
        }

        // From here the chain may go on inside the download callbacks, so this method can return
        // before anything is shown.
        loadNotiImage(context, intent);
    }

    /**
     * 화면이 꺼져 있으면 스크린을 켜주는 역할
     * */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // These flags ask the system to turn the screen on when the lock is acquired.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "myapp:tag");

        // The lock is acquired only if the screen is off, and its release is scheduled 30000 ms
        // (30 s) later on handler.
        if (!pm.isScreenOn()) {
            wakeLock.acquire();
            handler.postDelayed(releaseWakeLockTask, 30000);
        }
    }

    /**
     * URL에 http가 포함되어 있는지 검사
     * */
    private boolean isHttpUrl(String url) {
        // With thumbnail support disabled every URL is rejected, which skips both the notiImg and
        // the thumbnail download.
        if (!ThumbnailSupport.isEnabled())
            return false;
        if (TextUtils.isEmpty(url))
            return false;
        else
            return url.contains("http");
    }

    /**
     * 푸시 메시지에 따라 각각 다른 노티형 인스턴스를 만들어 주고, push 한다.
     *  notification 타입에 따라 다른 custom 타입을 build 해준다.
     * */
    private void showNotification(Context context, Intent intent) {
        /** extras를 가저온다. */
        Bundle extras = intent.getExtras();

        /** 푸시 메시지모델을 만들어 준다. */
        PushMessage msg = new PushMessage(extras);

        // Branch order matters: with neither image loaded the standard layout is used whatever the
        // type; otherwise C, F and Y choose the custom, image and big-image layouts, and any other
        // non-empty type falls to buildDefaultNotification. With only a thumbnail, pushImage is
        // still null when handed to those builders.
        Notification notification;
        /** 푸시 메시지의 NotiType : C, F, Y 등 */
        if (!TextUtils.isEmpty(msg.getNotiType())) {
            //썸네일(원형이미지),이미지(사각이미지)가 없다면 Standard Notificaition
            if (!hasNotiImage && !hasThumbnail) {
                NotificationCompat.Builder notificationBuilder = NotificationBuilders.getInstance().buildStandardNotification(context, extras, false, hasThumbnail);
                notification = notificationBuilder.build();
            }
            //커스텀 타입인 경우 CustomNotification
            else if ("C".equals(msg.getNotiType())) {
                notification = buildCustomNotification(context, extras);
            }
            //이미지 타입인 경우 NotificationImageBuilder
            else if ("F".equals(msg.getNotiType())) {
                NotificationCompat.Builder notificationBuilder = NotificationBuilders.getInstance().buildImageNotification(context, extras, pushImage, false, hasThumbnail);
                notification = notificationBuilder.build();
            } else if (!"Y".equals(msg.getNotiType())) {
                notification = buildDefaultNotification(context, extras);
            } else {
                NotificationCompat.Builder notificationBuilder = NotificationBuilders.getInstance().buildBigImageNotification(context, extras, pushImage, false, hasThumbnail);
                notification = notificationBuilder.build();
            }
        } else {
            // An empty type always uses buildDefaultNotification, which picks the thumbnail layout
            // when a notiImg bitmap exists.
            notification = buildDefaultNotification(context, extras);
        }

        postNotification(context, intent, notification);

    }

    /**
     * notification을 표시한 후 배지를 증가시키고 알림 처리를 한다.
     * */
    private void postNotification(Context context, Intent intent, Notification notification) {
        /**
         * 신규 notification message receive시 모든 notification 지울지 유무
         */
        if (!PushConfig.isNotiTrayRetained(context)) {
            // Clearing here also sets the badge to 0, so the increaseBadge call below leaves it at
            // 1 below API 26.
            clearNotificationsAndBadge(context, true);
        }

        /** extras를 가저온다. */
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle extras = intent.getExtras();
        // The id was set by handlePushMessage; posting with an id already in use replaces that
        // notification.
        nm.notify(extras.getInt("notificationId"), notification);

        increaseBadge(context);
        // dispatchNotification's service branches do not reach this method in this class; only
        // notifications posted here get the wake, popup, history and dismiss handling.
        handleMessageAlert(context, extras);
    }

    /**
     * 노티피케이션을 보여줘야 하는지 pushMessage에 대해서 검사 한다.
     * */
    private boolean shouldShowNotification(Context ctx, Bundle pushResult) {

        String action = PushConfig.getInterceptorAction(ctx);
        String receiver = PushConfig.getInterceptorClass(ctx);

        // With no interceptor configured, every message proceeds.
        if (TextUtils.isEmpty(receiver)) return true;

        // An interceptor name missing from the manifest also lets the message through, after a
        // warning.
        if (PushConfig.isReceiverDeclared(ctx, receiver)) {
            Intent innerIntent = null;
            Class receiverClass = null;
            try {
                /**
                 * [01]. AndroidMainifest.xml에 등록한 receiver를 찾는다.
                 *      receiverName에 해당하는 Class를 찿는다.
                 *      innerIntent 에 extras를 추가한다.
                 *      innerIntent 에 action을 설정한다.
                 */
                receiverClass = Class.forName(receiver);
                innerIntent = new Intent(ctx, receiverClass).putExtras(pushResult);
                innerIntent.setAction(action);
            } catch (ClassNotFoundException e) {
                Logger.info("NotificationInterceptor is not set or cannot found ("
                        + receiver + ")");
            }

            /** innerIntent가 없다면, action으로 intent를 만든다. */
            if (innerIntent == null) {
                Logger.debug("innerIntent == null");
                innerIntent = new Intent(action).putExtras(pushResult);
            }

            /** an interceptor class that can't be loaded intercepts nothing: the notification is shown */
            if (receiverClass == null) return true;

            try {
                /** interceptor 생성 후 shouldIntercept 값을 저장하는 변수 */
                boolean showNotification = false;
                // The interceptor is instantiated directly and its onReceive is called
                // synchronously, not through a broadcast, so its shouldIntercept answer is
                // available at once; that answer is returned as is, and false stops the message.
                NotificationInterceptor interceptor = (NotificationInterceptor) receiverClass.newInstance();
                interceptor.onReceive(ctx, innerIntent);
                showNotification = interceptor.shouldIntercept();
                if (!showNotification) {
                    Logger.info("Notification won't be notified because NotificationInterceptor#showNotification() return false");
                }

                return showNotification;
            } catch (IllegalAccessException | InstantiationException e) {
                // An instantiation failure falls through to the final return true, so the message
                // is still processed.
                e.printStackTrace();
            }
        } else {
            Logger.warn("you must declare " + receiver
                    + " on your AndroidManifest.xml first");
        }

        return true;
    }

    /**
     * 노티 팝업 액티비티를 보여주는 함수
     * */
    private void showPopupActivity(Context ctx, Bundle pushResult) {
        try {
            PushMessage pushMsg = new PushMessage(pushResult);
            // With popups enabled and popupFlag "T", a short toast of notiMsg replaces the
            // activity; a null popupFlag in that case throws, ends in the outer catch, and no
            // popup is shown.
            if (PushConfig.isPopupEnabled(ctx) && pushMsg.popupFlag.equals("T")) {
                Toast.makeText(ctx, pushMsg.notiMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            String defaultPopupName = PushConfig.getPopupActivityClass(ctx);
            // With no popup class configured, no popup is shown.
            if (HtmlUtils.isBlank(defaultPopupName)) {
                return;
            }

            Class popupActivity;
            try {
                popupActivity = Class.forName(defaultPopupName);
            } catch (ClassNotFoundException e) {
                Logger.info("PopupActivity is not set or cannot found ("
                        + defaultPopupName + ")");
                return;
            }

            Logger.info("pushPopupActivity :" + defaultPopupName);

            Intent intent = new Intent(ctx, popupActivity);
            // NEW_TASK is needed to start an activity from a receiver context; NO_HISTORY keeps
            // the popup off the back stack, and MULTIPLE_TASK allows it in separate tasks.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(pushResult);

            // When popups are restricted, the activity starts only while isLauncherOnTop answers
            // true for the current foreground process.
            if (PushConfig.isPopupRestricted(ctx)) {
                if (isLauncherOnTop(ctx)) {
                    ctx.startActivity(intent);
                }
            } else {
                ctx.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * OS 버전이 26 이상인 경우 startForegroundService()
     * */
    private void startServiceCompat(Context context, Intent intent) {
        // From API 26 a service started from the background has to go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 기본 notification을 build
     *     - hasNotiImage 에 따라 다른 notification으로 builder한다.
     * */
    private Notification buildDefaultNotification(Context ctx, Bundle pushResult) {
        NotificationCompat.Builder notificationBuilder;
        // Only hasNotiImage is checked: a thumbnail alone still gives the standard layout, with
        // hasThumbnail passed through.
        if (hasNotiImage) {
            notificationBuilder = NotificationBuilders.getInstance().buildThumbnailNotification(ctx, pushResult, pushImage, hasThumbnail);

        } else {
            notificationBuilder = NotificationBuilders.getInstance().buildStandardNotification(ctx, pushResult, false, hasThumbnail);
        }

        return notificationBuilder.build();
    }

    /**
     * 배지 개수 감소
     * */
    private void decreaseBadge(Context context) {
        // Decrements only when badge updates are enabled: a stored count of 3 becomes 2, and a
        // count of 0 stays 0.
        if (PushConfig.isBadgeUpdateEnabled(context)) {
            int count = prefs.getInt("pref_badge_count", 0);
            if (count > 0) setBadgeCount(context, --count);
            else setBadgeCount(context, 0);
        }
    }

    /**
     * 썸네일 URL이 있다면 로딩 한 후, dispatchNotification
     * - http 포함 -> 썸네일 파일을 받기 위한 request
     * - http 미포함 -> dispatchNotification()
     * */
    private void loadThumbnail(final Context context, final Intent intent) {
        // Reached once loadNotiImage has finished or skipped its download; without an http
        // thumbnail URL it goes straight to dispatchNotification.
        String image = intent.getExtras().getString("thumbnail");
        if (!isHttpUrl(image)) {
            dispatchNotification(context, intent);
            return;
        }

        try {
            RequestQueue requestQueue = NetworkManager.getInstance().getRequestQueue();
            ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageCache());

            imageLoader.get(image, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader can first report an immediate response with no bitmap
                    // while the request is still running; returning here waits for the later call
                    // that carries the bitmap, or for onErrorResponse.
                    if (response == null) return;
                    if (response.getBitmap() == null) return;

                    hasThumbnail = true;

                    /** 다운로드한 이미지를 cache에 저장 */
                    PushConfig.saveImageToCache(context, response.getBitmap());

                    dispatchNotification(context, intent);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed thumbnail download still shows the notification, with hasThumbnail
                    // left false.
                    Logger.error("onErrorResponse:" + Callbacks.getInstance(context).getErrorMessage(error));
                    dispatchNotification(context, intent);
                }
            });


        } catch (Exception e) {
            Logger.error(e.getMessage());
            // An exception while queuing the request also continues the chain, so the message is
            // not lost.
            dispatchNotification(context, intent);
        }
    }

    /**
     * 배지를 증가한다.
     * */
    private void increaseBadge(Context context) {
        // Reads pref_badge_count (0 if absent) and writes it back plus one through setBadgeCount;
        // for example 4 becomes 5 below API 26.
        if (PushConfig.isBadgeUpdateEnabled(context)) {
            int count = prefs.getInt("pref_badge_count", 0);
            setBadgeCount(context, ++count);
        }
    }

    /**
     * 커스텀 notification을 build
     * */
    private Notification buildCustomNotification(Context ctx, Bundle extras) {
        NotificationCompat.Builder builder;

        // OS와 targetSdkVersion이 모두 28 이상인 경우 별도의 builder를 사용한다.
        boolean useBackPort = false;
        // The V28 builder is chosen only when both the device and the app's target SDK are at API
        // 28 or above; a device on 30 with target 27 gets the thumbnail builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            int targetSdkLevel = PushConfig.getTargetSdkVersion(ctx);
            if(targetSdkLevel >= Build.VERSION_CODES.P) useBackPort = true;
        }

        if (useBackPort) {
            builder = NotificationBuilders.getInstance().buildCustomNotificationV28(ctx, extras, pushImage, hasThumbnail);
        } else {
            builder = NotificationBuilders.getInstance().buildThumbnailNotification(ctx, extras, pushImage, hasThumbnail);
        }

        return builder.build();
    }

    /**
     * 노티피케이션 이미지가 존재한다면 로딩 한다.
     * */
    private void loadNotiImage(final Context context, final Intent intent) {
        // First step of the download chain; a notiImg value without http skips straight to the
        // thumbnail step.
        String imageUrl = intent.getExtras().getString("notiImg");
        if (!isHttpUrl(imageUrl)) {
            loadThumbnail(context, intent);
            return;
        }

        try {
            RequestQueue requestQueue = NetworkManager.getInstance().getRequestQueue();
            ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageCache());
            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response == null) return;
                    // As in loadThumbnail, a response without a bitmap is an interim one and is
                    // ignored.
                    if (response.getBitmap() == null) return;

                    hasNotiImage = true;

                    /** 다운로드한 이미지를 필드에 저장한다. */
                    pushImage = response.getBitmap();

                    // The thumbnail download starts only after this image arrived, so the two
                    // requests run one after the other.
                    loadThumbnail(context, intent);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.error("onErrorResponse:" + Callbacks.getInstance(context).getErrorMessage(error));
                    // On failure the chain goes on without a notification image, and hasNotiImage
                    // stays false.
                    loadThumbnail(context, intent);
                }
            });

        } catch (Exception e) {
            Logger.error(e.getMessage());
            loadThumbnail(context, intent);
        }
    }

    /**
     * richPushType에 따라 서비스 또는 일반 노티피케이션으로 보여준다.
     * */
    private void dispatchNotification(Context context, Intent intent) {
        /** extras를 가져온다. */
        Bundle extras = intent.getExtras();
        /** extras로 pushMessage 객체를 만들어준다. */
        PushMessage msg = new PushMessage(extras);

        // Without a richPushType the plain notification path is taken.
        if (TextUtils.isEmpty(msg.richPushType)) {
            /** notification을 뿌려준다. */
            showNotification(context, intent);
            return;
        }

        boolean isForegroundPermissionMissing = NotificationBuilders.getInstance().isForegroundPermissionMissing(context);
        // The rich-push services need the foreground-service permission; when it is missing, the
        // message falls back to a normal notification.
        if (isForegroundPermissionMissing) {
            Logger.error("If you want to use NotificationAnimatedService, you must declare FOREGROUND_SERVICE permission in AndroidManifest.xml");
            showNotification(context, intent);
            return;
        }

        if ("A".equals(msg.richPushType)) {
            Intent alertIntent = new Intent(context, AlertPushService.class);
            // The fixed ids 236 (A) and 235 (S) overwrite the per-message id, so each rich push of
            // a type is sent with the same id.
            extras.putInt("notificationId", 236);
            extras.putString("richPushType", "A");
            // hasThumbnail travels as an extra because the service reads only its intent, not this
            // receiver's fields.
            extras.putBoolean("EXTRA_KEY_HAS_THUMBNAIL", hasThumbnail);
            alertIntent.putExtras(extras);
            alertIntent.setAction("NotificationAnimatedService.ACTION_START");

            startServiceCompat(context, alertIntent);

            // The tray is cleared after the service starts, but no badge increase or
            // handleMessageAlert follows on this path.
            if (!PushConfig.isNotiTrayRetained(context)) {
                clearNotificationsAndBadge(context, true);
            }

        } else if ("S".equals(msg.richPushType)) {
            Intent slideIntent = new Intent(context, SilentPushService.class);
            extras.putInt("notificationId", 235);
            extras.putString("richPushType", "S");
            extras.putBoolean("EXTRA_KEY_HAS_THUMBNAIL", hasThumbnail);
            slideIntent.putExtras(extras);
            slideIntent.setAction("NotificationSlideService.ACTION_START");

            startServiceCompat(context, slideIntent);

            if (!PushConfig.isNotiTrayRetained(context)) {
                clearNotificationsAndBadge(context, true);
            }
        } else {
            // Any other richPushType value falls back to a plain notification.
            showNotification(context, intent);
        }
    }

    /** 메시지를 insert 한다. */
    private void saveMessage(MessageHistory mHistory, String msgId) {
        Logger.info("msg inserted");
        MessageRecord mr = new MessageRecord();
        mr.readFlag = "N";
        mr.sendFlag = "N";
        // Every record starts unread and unsent, with zero retries and the fixed expireTime
        // string.
        mr.expireTime = "999999";
        mr.retryCount = "0";
        mr.msgId = msgId;

        mHistory.insert(mr);
    }

    /** notificationId를 반환 한다. */
    public int getNotificationId(Bundle pushResult) {
        // getInt returns 0 when the key is absent, and 0 is treated as having no id.
        int id = pushResult.getInt("notificationId");

        // For currentTimeMillis 2147483650 the remainder by Integer.MAX_VALUE (2147483647) is 3,
        // so the id is 3; the result always fits a non-negative int.
        if (id == 0) {
            /** id가 없으면 현재 시각을 Integer.MAX_VALUE로 나눈 나머지를 사용한다. */
            id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        }

        return id;
    }

    /**
     * 화면 깨우기, 팝업 표시, 메시지 저장, dismiss 이벤트 전송을 처리한다.
     * */
    public void handleMessageAlert(Context context, Bundle pushResult) {
        Logger.info("ALERT FLAG : " + PrefsUtil.getString(context, "alert_flag"));

        // Waking is only attempted; acquireWakeLock takes no lock when the screen is already on.
        if (PushConfig.isWakeUpEnabled(context)) {
            // 시작할 때 화면 깨우기
            acquireWakeLock(context);
        }

        // An alert_flag of "Y" or a blank value shows the popup; any other value suppresses it.
        if ("Y".equals(PrefsUtil.getString(context, "alert_flag")) || HtmlUtils.isBlank(PrefsUtil.getString(context, "alert_flag"))) {
            showPopupActivity(context, pushResult);
        }

        MessageHistory mHistory = MessageHistory.getInstance(context);
        // The history entry is keyed by the "i" extra, while handlePushMessage checks for
        // duplicates by PushMessage.msgId.
        saveMessage(mHistory, pushResult.getString("i"));
        sendDismissEvent(context, pushResult);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored.
        if (TextUtils.isEmpty(intent.getAction())) {
            Logger.warn("action is empty");
            return;
        }

        /** 등록 인텐트는 무시한다. */
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            return;
        }
        Logger.info("onReceive() -> " + intent.toString());

        // The per-message fields are reset before any branch, so values from an earlier broadcast
        // never carry into this one.
        prefs = new PrefStore(context);
        /** 리시버에 들어 왔을 때 변수값 초기화 */
        pushImage = null;
        hasNotiImage = false;
        hasThumbnail = false;
        /** intent action이 배지 액션인 경우 */
        if (intent.getAction().equals("pushreceiver.badge.action")) {
            // Badge types: 1 decreases with a rate limit, 2 handles a click, 3 sets, 4 clears, 5
            // increases; any other value does nothing.
            int badgeType = intent.getIntExtra("pushreceiver.badge.type", 0);
            switch (badgeType) {
                /** 감소 : 5초 안에 40회를 초과하면 초기화 */
                case 1:

                    // The decrease rate limit keeps a window start time and a counter in
                    // PrefStore. With no start recorded (0) the call opens a window with count 1.
                    // Within 5000 ms each call decreases and counts up without moving the start;
                    // the 42nd call sees 41 and clears the badge instead. A call after 5000 ms
                    // decreases normally. Both of these last cases restart the window at the
                    // current time with count 0.
                    long lastTime = prefs.getLong("pushreceiver.badge.type.time");
                    long currentTime = new Date().getTime();
                    int countInTime = prefs.getInt("pushreceiver.badge.update.countInTime");
                    if (lastTime == 0L) {
                        prefs.putLong("pushreceiver.badge.type.time", currentTime);
                        prefs.putInt("pushreceiver.badge.update.countInTime", ++countInTime);

                        decreaseBadge(context);
                    } else {
                        // 5초 안에 40회를 초과하면 초기화 시킨다.
                        if (currentTime - lastTime < 5000) {
                            if (countInTime > 40) {
                                // false keeps the notifications in the tray and only resets the
                                // badge.
                                clearNotificationsAndBadge(context, false);
                            } else {
                                decreaseBadge(context);
                                prefs.putInt("pushreceiver.badge.update.countInTime", ++countInTime);
                                return;
                            }
                        } else {
                            decreaseBadge(context);
                        }
                        prefs.putLong("pushreceiver.badge.type.time", currentTime);
                        prefs.putInt("pushreceiver.badge.update.countInTime", 0);
                    }

                    break;

                /** 초기화 */
                case 4:
                    // The boolean extra decides whether the tray is cleared as well as the badge;
                    // by default only the badge is reset.
                    clearNotificationsAndBadge(context, intent.getBooleanExtra("pushreceiver.badge.extra", false));
                    break;

                /** 증가 */
                case 5:
                    increaseBadge(context);
                    break;

                /** 특정 값으로 세팅 */
                case 3:
                    /** extra 값으로 배지 개수 지정 */
                    setBadgeCount(context, intent.getIntExtra("pushreceiver.badge.extra", 0));
                    break;


                /** 클릭 이벤트 */
                case 2:
                    /** getDefaultClickClass(Context context)가 비어 있으면 클릭 이벤트 전송 */
                    if (TextUtils.isEmpty(PushConfig.getDefaultClickClass(context))) {
                        // The click broadcast goes out only when no default click class is
                        // configured.
                        sendClickEvent(context, intent.getExtras());
                    }
                    /** richPushType이 비어 있으면 배지 개수 감소 */
                    if (TextUtils.isEmpty(intent.getStringExtra("richPushType"))) {
                        // Only clicks on non-rich notifications decrease the badge.
                        decreaseBadge(context);
                    }
                    break;
            }

            // Badge intents never reach the push-message handling below.
            return;
        }

        try {
            // The payload is a JSON string in this extra; a missing or malformed value throws, is
            // logged, and ends handling.
            String message = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");
            Logger.info("onReceive() message : " + message);
            /** 푸시를 파씽해서 intent에 넣어준다. */
            intent.putExtras(PushConfig.parseMessage(new JSONObject(message)));
        } catch (Exception e) {
            Logger.error(e.toString());
            return;
        }

        /** 인터셉터가 허용한 경우에만 메시지를 처리한다. */
        if (shouldShowNotification(context, intent.getExtras())) {
            // A false answer from the interceptor stops the message here, before the duplicate
            // check and the downloads.
            handlePushMessage(context, intent);
        }
    }

}
