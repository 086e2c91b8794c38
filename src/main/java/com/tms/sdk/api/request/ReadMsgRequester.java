/*
 * Posts read confirmations, the message ids with the app user id, through the shared send method.
 * requestReadMsg confirms one id. On any code other than "000" it appends that id to the pending
 * list in PushConfig and broadcasts a resend start to ReadMsgResendScheduler. resendReadMsg posts
 * a whole list and empties the stored pending list only on "000". In both paths the caller's
 * listener, if one is given, is told after this bookkeeping.
 */
package com.tms.sdk.api.request;

import android.content.Context;
import android.content.Intent;

import common.Logger;
import common.PushConfig;

import network.ApiClient;
import network.ApiClient.ResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends read confirmations to the API server. A confirmation that is not accepted (code "000")
 * stays in the pending list, and ReadMsgResendScheduler is asked to resend it.
 */
public class ReadMsgRequester {
    public static final String CODE_SUCCESS = "000";

    private final Context context;

    public ReadMsgRequester(Context context) {
        // Only the application context is kept, so the requester does not hold on to an activity
        // that created it.
        this.context = context.getApplicationContext();
    }

    public void requestReadMsg(final String msgId, final ResultListener listener) {
        send(new JSONArray().put(msgId), new ResultListener() {
            @Override
            public void onResult(String code, JSONObject json) {
                if (!CODE_SUCCESS.equals(code)) {
                    // Reads, appends and writes back the stored list; nothing checks for
                    // duplicates, so an id that fails twice is stored twice.
                    JSONArray pending = PushConfig.getReadMsgList(context);
                    pending.put(msgId);
                    PushConfig.setReadMsgList(context, pending);
                    Intent intent = new Intent(context, ReadMsgResendScheduler.class);
                    intent.setAction("ACTION_RESEND_START_FROM_READMSG");
                    context.sendBroadcast(intent);
                }
                if (listener != null) listener.onResult(code, json);
            }
        });
    }

    public void resendReadMsg(JSONArray list, final ResultListener listener) {
        send(list, new ResultListener() {
            @Override
            public void onResult(String code, JSONObject json) {
                if (CODE_SUCCESS.equals(code)) {
                    // Success replaces the stored list with an empty one; the ids in list are not
                    // compared with what is stored.
                    PushConfig.setReadMsgList(context, new JSONArray());
                }
                if (listener != null) listener.onResult(code, json);
            }
        });
    }

    private void send(JSONArray msgIds, ResultListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("appUserId", PushConfig.getAppUserId(context));
            body.put("msgIds", msgIds);
        } catch (JSONException e) {
            // A failed put is only logged, and the body is still posted with whatever fields were
            // set.
            Logger.error(e.getMessage());
        }
        Logger.debug("readMsg " + body);
        new ApiClient(context).post(body, listener);
    }
}
