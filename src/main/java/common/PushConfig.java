/*
 * Reads each setting afresh from the manifest's application meta-data on every call. meta yields
 * null when the key, the meta-data bundle or the package is missing, and string, flag and number
 * turn the result into the getter's type or its default. Run-time state lives in the "tms_pref"
 * SharedPreferences file that PrefStore names; the pending read list is kept there as JSON text
 * that ReadMsgRequester reads and rewrites. The class also checks manifest receivers, turns a
 * push's JSON into a Bundle of strings and writes the thumbnail that NotificationBuilders later
 * loads.
 */
package common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * The push SDK's settings. Configuration (class names, actions, flags, colours, sizes, server URLs)
 * is read from the app manifest's meta-data, with plain defaults; run-time state (app user id, push
 * on/off, the pending read list) from the SDK's SharedPreferences (PrefStore).
 */
public class PushConfig {
    public static final String PREF_APP_USER_ID = "app_user_id";
    public static final String PREF_PUSH_SETTING = "push_setting";
    public static final String PREF_READ_MSG_LIST = "pref_read_msg_list";
    /**
     * Single file in the app's cache folder, shared by saveImageToCache and NotificationBuilders;
     * each save overwrites it.
     */
    public static final String THUMBNAIL_FILE = "tms_thumbnail.png";

    private static Object meta(Context ctx, String key) {
        try {
            // Asks PackageManager again on each call; nothing here is cached.
            Bundle metaData = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String string(Context ctx, String key, String def) {
        Object value = meta(ctx, key);
        // Any present value becomes text: an integer 5 gives "5", a boolean true gives "true".
        return value == null ? def : String.valueOf(value);
    }

    private static boolean flag(Context ctx, String key, boolean def) {
        Object value = meta(ctx, key);
        if (value == null) return def;
        String s = String.valueOf(value);
        // "true" or "Y", in any case, means on. Any other present value, such as "yes" or "1",
        // means off rather than falling back to def.
        return "true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s);
    }

    /** A number or a colour: "#AARRGGBB"/"#RRGGBB" strings are parsed as colours. */
    private static int number(Context ctx, String key, int def) {
        Object value = meta(ctx, key);
        // Numeric meta-data arrives as a Number and is used directly; a float is truncated by
        // intValue.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value == null) return def;
        String s = String.valueOf(value).trim();
        try {
            // "#FF0000" gives opaque red, 0xFFFF0000, and "16" gives 16. Color.parseColor and
            // Integer.parseInt both throw IllegalArgumentException or its subclass
            // NumberFormatException, so a bad string is logged and def returned.
            return s.startsWith("#") ? Color.parseColor(s) : Integer.parseInt(s);
        } catch (IllegalArgumentException e) {
            Logger.warn("bad value of " + key + ": " + s);
            return def;
        }
    }

    // ---- receivers, actions and classes ----
    public static String getClickAction(Context ctx) { return string(ctx, "tms_click_action", "com.tms.sdk.push.CLICK"); }
    /**
     * The empty-string defaults here mean nothing is configured in the manifest.
     */
    public static String getClickReceiver(Context ctx) { return string(ctx, "tms_click_receiver", ""); }
    public static String getDefaultClickClass(Context ctx) { return string(ctx, "tms_default_click_class", ""); }
    public static String getDismissAction(Context ctx) { return string(ctx, "tms_dismiss_action", "com.tms.sdk.push.DISMISS"); }
    public static String getDismissReceiver(Context ctx) { return string(ctx, "tms_dismiss_receiver", ""); }
    public static String getInterceptorAction(Context ctx) { return string(ctx, "tms_interceptor_action", "com.tms.sdk.push.INTERCEPT"); }
    public static String getInterceptorClass(Context ctx) { return string(ctx, "tms_interceptor_class", ""); }
    public static String getPopupActivityClass(Context ctx) { return string(ctx, "tms_popup_activity", ""); }
    /** The notification event receiver is the click receiver. */
    public static String getReceiverClassName(Context ctx) { return getClickReceiver(ctx); }
    public static String getReceiverAction(Context ctx) { return getClickAction(ctx); }

    // ---- flags ----
    public static boolean isBadgeEnabled(Context ctx) { return flag(ctx, "tms_badge_enabled", true); }
    public static boolean isBadgeUpdateEnabled(Context ctx) { return flag(ctx, "tms_badge_update", true); }
    public static boolean isNotiTrayRetained(Context ctx) { return flag(ctx, "tms_noti_tray_retained", true); }
    public static boolean isWakeUpEnabled(Context ctx) { return flag(ctx, "tms_wake_up", false); }
    public static boolean isPopupEnabled(Context ctx) { return flag(ctx, "tms_popup_enabled", true); }
    public static boolean isPopupRestricted(Context ctx) { return flag(ctx, "tms_popup_restricted", false); }
    /**
     * Kept as the raw meta-data text with default "N", unlike the boolean flags above.
     */
    public static String getMqttServiceFlag(Context ctx) { return string(ctx, "tms_mqtt_service_flag", "N"); }
    public static String getMqttRestartFlag(Context ctx) { return string(ctx, "tms_mqtt_restart_flag", "N"); }
    public static String getPrivateSetting(Context ctx) { return string(ctx, "tms_private_flag", ""); }

    // ---- servers ----
    public static String getServerUrl(Context ctx) { return string(ctx, "tms_mqtt_server_url", ""); }
    public static String getApiUrl(Context ctx) { return string(ctx, "tms_api_url", ""); }

    // ---- popup dialog ----
    public static int getTitleTextSize(Context ctx) { return number(ctx, "tms_title_size", 18); }
    /**
     * Colour getters accept manifest integers or "#RRGGBB"/"#AARRGGBB" strings through number.
     */
    public static int getTitleTextColor(Context ctx) { return number(ctx, "tms_title_color", Color.BLACK); }
    public static int getMessageTextSize(Context ctx) { return number(ctx, "tms_message_size", 14); }
    public static int getMessageTextColor(Context ctx) { return number(ctx, "tms_message_color", Color.DKGRAY); }
    public static String getLeftButtonText(Context ctx) { return string(ctx, "tms_left_button_text", ""); }
    public static int getLeftButtonTextColor(Context ctx) { return number(ctx, "tms_left_button_text_color", Color.BLACK); }
    public static int getLeftButtonBackgroundColor(Context ctx) { return number(ctx, "tms_left_button_bg_color", Color.LTGRAY); }
    public static String getLeftButtonAction(Context ctx) { return string(ctx, "tms_left_button_action", ""); }
    public static String getLeftButtonReceiver(Context ctx) { return string(ctx, "tms_left_button_receiver", ""); }
    public static String getRightButtonText(Context ctx) { return string(ctx, "tms_right_button_text", ""); }
    public static int getRightButtonTextColor(Context ctx) { return number(ctx, "tms_right_button_text_color", Color.BLACK); }
    public static int getRightButtonBackgroundColor(Context ctx) { return number(ctx, "tms_right_button_bg_color", Color.LTGRAY); }
    public static String getRightButtonAction(Context ctx) { return string(ctx, "tms_right_button_action", ""); }
    public static String getRightButtonReceiver(Context ctx) { return string(ctx, "tms_right_button_receiver", ""); }
    public static boolean isDismissOnOutsideTouch(Context ctx) { return flag(ctx, "tms_dismiss_outside", true); }
    public static boolean useDimBackground(Context ctx) { return flag(ctx, "tms_dim_background", true); }
    public static boolean useShadow(Context ctx) { return flag(ctx, "tms_shadow", true); }
    public static boolean useTransitionAnimation(Context ctx) { return flag(ctx, "tms_transition", true); }
    public static boolean showOnLockScreen(Context ctx) { return flag(ctx, "tms_lock_screen", false); }
    public static int getDialogBackgroundColor(Context ctx) { return number(ctx, "tms_dialog_bg_color", Color.WHITE); }
    public static int getCornerStyle(Context ctx) { return number(ctx, "tms_corner_style", 2); }

    /** The app's popup in full-screen mode: over the lock screen, on a dimmed overlay. */
    public static boolean isFullScreen(Context ctx) { return showOnLockScreen(ctx); }

    // ---- run-time state ----
    public static String getAppUserId(Context ctx) {
        // An empty string means no user id is stored; ReadMsgRequester sends it as it is.
        return PrefStore.preferences(ctx).getString(PREF_APP_USER_ID, "");
    }

    public static String getPushSetting(Context ctx) {
        return PrefStore.preferences(ctx).getString(PREF_PUSH_SETTING, "");
    }

    /** The read confirmations not yet accepted by the API server: msgIds. */
    public static JSONArray getReadMsgList(Context ctx) {
        try {
            // A missing key reads as an empty array, and stored text that does not parse is logged
            // and also gives an empty array, losing its ids.
            return new JSONArray(PrefStore.preferences(ctx).getString(PREF_READ_MSG_LIST, "[]"));
        } catch (JSONException e) {
            Logger.error(e.getMessage());
            return new JSONArray();
        }
    }

    public static void setReadMsgList(Context ctx, JSONArray list) {
        // Replaces the whole stored list with the JSON text of list, written with apply.
        PrefStore.preferences(ctx).edit().putString(PREF_READ_MSG_LIST, list.toString()).apply();
    }

    // ---- platform ----
    public static boolean isReceiverDeclared(Context ctx, String className) {
        try {
            // Flags 0 because only existence matters: a class not declared as a receiver of this
            // package throws NameNotFoundException and gives false.
            ctx.getPackageManager().getReceiverInfo(new ComponentName(ctx, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getTargetSdkVersion(Context ctx) {
        // The targetSdkVersion declared by the app, not the device's API level.
        return ctx.getApplicationInfo().targetSdkVersion;
    }

    /** The push's fields as strings, a nested object or array as its JSON text. */
    public static Bundle parseMessage(JSONObject json) {
        Bundle bundle = new Bundle();
        // {"t":"Hi","id":7,"d":{"a":1},"x":null} gives t "Hi", id "7" and d "{"a":1}", and no x
        // key, because null and JSONObject.NULL values are skipped.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value != null && value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /** Keeps the downloaded thumbnail in the cache folder, where NotificationBuilders reads it. */
    public static void saveImageToCache(Context ctx, Bitmap bitmap) {
        // try-with-resources closes the stream even when compress or the write fails; PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getCacheDir(), THUMBNAIL_FILE))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.error(e.getMessage());
        }
    }
}
