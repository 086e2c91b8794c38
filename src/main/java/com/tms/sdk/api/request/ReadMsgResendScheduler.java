/*
 * Schedules and carries out retries of read-receipt sends for the messages held in the list from
 * PushConfig.getReadMsgList, acting as its own broadcast receiver. Either start action arms one
 * exact alarm ten seconds ahead unless the stored retry count has reached five. The alarm delivers
 * the resend action back to onReceive, which raises the count and passes the whole list to
 * ReadMsgRequester.resendReadMsg. The count is kept in PrefStore under PREF_READMSG_RESEND_COUNT
 * and goes back to zero after a "000" result or once the limit is hit. Nothing is scheduled or
 * sent while the list is empty.
 */
package com.tms.sdk.api.request;

import common.DateFormatter;
import common.Logger;
import common.PushConfig;
import common.PrefStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Calendar;

import network.ApiClient.ResultListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * push 수신완료 메시지 재전송 스케쥴러
 */

public class ReadMsgResendScheduler extends BroadcastReceiver {
    private static final String ACTION_RESEND_START_FROM_READMSG = "ACTION_RESEND_START_FROM_READMSG";
    private static final String ACTION_RESEND_START_FROM_DEVICECERT = "ACTION_RESEND_START_FROM_DEVICECERT";
    private static final String ACTION_RESEND_RESEND = "ACTION_RESEND_RESEND";
    /**
     * Set only in the start branch of onReceive, just before scheduling.
     */
    private AlarmManager alarmManager;

    /**
     * Component, action and request code 901231 must match isResendScheduled exactly so both refer
     * to the same alarm; FLAG_IMMUTABLE is added when targeting Android 12 or later, where a
     * mutability flag is required.
     */
    private PendingIntent getResendPendingIntent(Context context){
        Intent intent = new Intent(context, ReadMsgResendScheduler.class);
        intent.setAction(ACTION_RESEND_RESEND);
        return PendingIntent.getBroadcast(context, 901231, intent, PushConfig.getTargetSdkVersion(context) >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean isResendScheduled(Context context) {
        Intent intent = new Intent(context, ReadMsgResendScheduler.class);//alarm intent
        intent.setAction(ACTION_RESEND_RESEND);
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a new PendingIntent,
        // so a non-null result means a matching one already exists.
        return (PendingIntent.getBroadcast(context, 901231, intent, PushConfig.getTargetSdkVersion(context) >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_NO_CREATE) != null);
    }

    private void scheduleAlarm(Context context, AlarmManager alarmManager){
        long waitingMillis = (10 * 1000L);
        // Example: with the clock at 1,000,000 ms the alarm fires at 1,010,000 ms.
        long firstMillis = Calendar.getInstance().getTimeInMillis() + waitingMillis;

        Logger.info("AlarmManager Scheduled, next alarm at "+ DateFormatter.format(firstMillis));
        int sdkVersion = Build.VERSION.SDK_INT;
        Logger.debug("Device os version: "+sdkVersion);

        try{
            // On Android 6.0 and later, plain setExact can be deferred in Doze, so the
            // allow-while-idle variant is used there.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                // scheduling for Doze mode(Android6.0)
                Logger.info("Alarm schedule using setExactAndAllowWhileIdle.");
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstMillis, getResendPendingIntent(context));
            }else{
                Logger.info("Alarm schedule using setExact.");
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstMillis, getResendPendingIntent(context));
            }
        }catch(Exception e){
            // Any exception, such as one thrown when exact alarms aren't permitted, is only
            // logged, and no alarm is set.
            Logger.error(e.getMessage());
        }

    }



    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null)
            return;
        if (TextUtils.isEmpty(intent.getAction()))
            return;

        final String action = intent.getAction();
        Logger.debug("[onReceive] action="+action );


        final JSONArray readMsgList = PushConfig.getReadMsgList(context);

        // An empty or null list means every receipt has gone out, so neither the count nor any
        // alarm is touched.
        if(readMsgList != null && readMsgList.length() > 0){
            PrefStore prefStore = new PrefStore(context);
            final int maxResendTryCount = 5;
            if (ACTION_RESEND_START_FROM_READMSG.equals(action) || ACTION_RESEND_START_FROM_DEVICECERT.equals(action)) {
                // The count rises only in the resend branch below, so five fired alarms without a
                // "000" result block further scheduling.
                int resendTryCount = prefStore.getInt("PREF_READMSG_RESEND_COUNT", 0);
                Logger.debug("[ReadMsgResend] resendCount="+ resendTryCount);
                if ( resendTryCount < maxResendTryCount ){

                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // An alarm that is already pending is replaced, so repeated start broadcasts
                    // push the send back ten seconds instead of stacking alarms.
                    if (isResendScheduled(context)) {
                        Logger.debug("[ReadMsgResend] already Scheduled");
                        alarmManager.cancel(getResendPendingIntent(context));
                    }
                    scheduleAlarm(context, alarmManager);
                }else{
                    Logger.debug("[ReadMsgResend] resend failed " + readMsgList.toString());
                    // Resetting here means the next start broadcast begins a fresh round of five
                    // tries; this one schedules nothing.
                    prefStore.putInt("PREF_READMSG_RESEND_COUNT", 0);
                }

            } else if (ACTION_RESEND_RESEND.equals(action)) {
                // The count is raised before the request, so a send that fails or never answers
                // still uses up a try; this branch does not schedule another alarm.
                final int count = prefStore.getInt("PREF_READMSG_RESEND_COUNT", 0);
                prefStore.putInt("PREF_READMSG_RESEND_COUNT", count + 1);

                ReadMsgRequester readMsgRequester = new ReadMsgRequester(context);
                readMsgRequester.resendReadMsg(readMsgList, new ResultListener() {
                    @Override
                    public void onResult(String code, JSONObject json) {
                        Logger.debug("[ReadMsgResend] code : " + code + " json : " + json.toString());
                        // Only "000" clears the count; any other code leaves it as raised above.
                        if("000".equals(code)){
                            prefStore.putInt("PREF_READMSG_RESEND_COUNT", 0);
                        }
                    }
                });
            }
        }else{
            Logger.debug("[ReadMsgResend] completed");
        }
    }


}
