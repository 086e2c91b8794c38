/*
 * Routes each intercepted push to a screen by message type once the base receiver has handled the
 * intent. Types H, L and P open PushPopupActivity, which shows P as a native card, and every other
 * type opens SimpleWebViewActivity; both get the intent's extras.
 */
package kr.co.zenneza.zenneza;

import common.IntentBuilder;

import android.content.Context;
import android.content.Intent;

import com.tms.sdk.push.NotificationInterceptor;

import common.Logger;

import push.PushManager;

import message.PushMessage;

public class NotificationInterceptReceiver extends NotificationInterceptor {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        PushMessage pushMsg = this.getMessage();
        PushManager pushManager = PushManager.getInstance(context);
        // The message is dereferenced here and below, so getMessage must return non-null.
        Logger.debug("PushMsg intercept: " + pushMsg.toString());
        if ("H".equals(pushMsg.type) || "L".equals(pushMsg.type)|| "P".equals(pushMsg.type)) {
            pushManager.launchActivity(new IntentBuilder.Builder()
                    .target(PushPopupActivity.class)
                    .options(true, true)
                    .extras(intent.getExtras()).build());
        } else {
            pushManager.launchActivity(new IntentBuilder.Builder()
                    .target(SimpleWebViewActivity.class)
                    .options(false, true).extras(intent.getExtras()).build());
        }
    }
}
