package com.tms.sdk.push;

import common.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import message.PushMessage;

/**
 * 알림메시지를 가로채기 위해 정의하는 리시버.
 */
public class NotificationInterceptor extends BroadcastReceiver {
    private Context context;
    private Intent intent;

    /**
     * 해당 리시버를 타는 메시지가  인터셉트 할 메시지인지 결정.
     *
     * @return true : 인터셉트 함
     */
    public boolean shouldIntercept() {
        // Always true here. A subclass can override this to narrow which messages are intercepted.
        return true;
    }

    /**
     * "NotificationInterceptor.onReceive" 함수에서 "super.onReceive(context, intent)" 호출 후 사용 가능.
     *
     * @return 푸시메시지 객체
     */
    public PushMessage getMessage() {
        if (context == null || intent == null) {
            Logger.error("[NotificationInterceptor] must be declared \"super.onReceive(context, intent);\" first");
            return null;
        }

        PushMessage push = new PushMessage(intent.getExtras());
        return push;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for getMessage. A subclass must call super.onReceive first, or getMessage returns
        // null.
        this.context = context;
        this.intent = intent;

    }
}
