/*
 * Handles push notification broadcasts: it keeps the latest context and intent and, when the
 * action is non-empty, stops the rich-push service chosen by the intent's richPushType extra. Code
 * that extends it calls super.onReceive first, then may use getMessage to build a PushMessage from
 * the intent extras or requestReadMsg to send a read receipt for that message's msgId through
 * ReadMsgRequester.
 */
package com.tms.sdk.push;

import common.Logger;
import common.PushConfig;

import service.SilentPushService;
import service.AlertPushService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tms.sdk.api.request.ReadMsgRequester;

import message.PushMessage;

import network.ApiClient.ResultListener;

/**
 * 푸시 알림 이벤트를 처리하는 리시버
 */

public class NotificationReceiver extends BroadcastReceiver {

    private Context context;
    private Intent intent;

    private void stopRichPushService(Intent intent){
        // Acts only on intents aimed at the receiver class and action configured in PushConfig;
        // any other broadcast leaves the services running.
        if(!PushConfig.getReceiverClassName(context).equals(intent.getComponent().getClassName()))
            return;

        if(!PushConfig.getReceiverAction(context).equals(intent.getAction()))
            return;

        String richPushType = intent.getStringExtra("richPushType");
        if(TextUtils.isEmpty(richPushType))
            return;

        Intent serviceIntent = null;
        // "A" selects AlertPushService and "S" selects SilentPushService; any other value returns
        // without stopping anything.
        if("A".equals(richPushType)){
            serviceIntent = new Intent(context, AlertPushService.class);
        }else if("S".equals(richPushType)){
            serviceIntent = new Intent(context, SilentPushService.class);
        }else{
            return;
        }

        context.stopService(serviceIntent);
    }


    /**
     * "NotificationReceiver.onReceive" 함수에서 "super.onReceive(context, intent)" 호출 후 사용 가능.
     *
     * @return 푸시메시지 객체를 반환
     */
    public PushMessage getMessage() {
        if (context == null || intent == null) {
            Logger.error("[NotificationReceiver] must be declared \"super.onReceive(context, intent);\" first");
            return null;
        }

        // A new PushMessage is built from the extras on each call, so callers get separate
        // objects.
        PushMessage push = new PushMessage(intent.getExtras());
        return push;
    }

    /**
     * push 수신완료 메시지 전송.
     *
     * @param listener : 수신완료 전송 결과값을 콜백 받기 위한 리스너.
     */
    public void requestReadMsg(ResultListener listener) {

        if (context == null || intent == null) {
            Logger.error("[NotificationReceiver] must be declared \"super.onReceive(context, intent);\" first");
            return;
        }
        // A null listener is only logged; the request is still sent, just with no callback.
        if(listener == null){
            Logger.debug("[NotificationReceiver] requestReadMsg() callback is null");
        }

        PushMessage push = new PushMessage(intent.getExtras());
        String msgId = push.msgId;
        // Without a msgId there is nothing to acknowledge, so no request is made.
        if(TextUtils.isEmpty(msgId)){
            Logger.debug("[NotificationReceiver] requestReadMsg() msgId is null");
            return;
        }

        ReadMsgRequester requester = new ReadMsgRequester(context);
        requester.requestReadMsg(msgId, listener);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored so getMessage and requestReadMsg work. Both return early until this has run.
        this.context = context;
        this.intent = intent;

        StringBuilder sb = new StringBuilder();
        sb.append("[NotificationReceiver] onReceive()");

        // With no action, only the log line is built and stopRichPushService is skipped.
        if(TextUtils.isEmpty(intent.getAction())){
            sb.append("intent action is null");
        }else{
            sb.append(" action="+intent.getAction());
            sb.append(" notificationKey="+intent.getStringExtra("richPushType"));
            stopRichPushService(intent);
        }

        Logger.debug(sb.toString());
    }

}
