/*
 * Reads a push's fields from a Bundle into final strings, using "" for every missing or null key
 * and treating a null Bundle as empty, so no field is null. isValid then decides whether the four
 * core fields make a usable push.
 */
package message;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * One push, read from the Bundle that PushConfig.parseMessage makes of it. Unset fields are "".
 */
public class PushMessage {
    public final String msgId;
    public final String notiTitle;
    public final String notiMsg;
    public final String msgType;
    public final String popupFlag;
    public final String richPushType;
    public final String notiType;
    public final String title;
    public final String body;
    public final String content;
    public final String imageUrl;
    /** The popup's content type (H: HTML, L: link, ...). */
    public final String type;

    public PushMessage(Bundle extras) {
        Bundle b = extras == null ? new Bundle() : extras;
        // The push id is stored under the one-letter key "i", not under "msgId".
        msgId = b.getString("i", "");
        notiTitle = b.getString("notiTitle", "");
        notiMsg = b.getString("notiMsg", "");
        msgType = b.getString("msgType", "");
        popupFlag = b.getString("popupFlag", "");
        richPushType = b.getString("richPushType", "");
        notiType = b.getString("notiType", "");
        title = b.getString("title", "");
        body = b.getString("body", "");
        content = b.getString("content", "");
        imageUrl = b.getString("imageUrl", "");
        type = b.getString("type", "");
    }

    public String getNotiType() {
        return notiType;
    }

    /** msgId, notiTitle, notiMsg and msgType make a push. */
    public boolean isValid() {
        // Empty and missing count alike, since missing keys were read as "". For example, a Bundle
        // with i, notiTitle and notiMsg but no msgType gives false.
        return !TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(notiTitle)
                && !TextUtils.isEmpty(notiMsg) && !TextUtils.isEmpty(msgType);
    }

    @Override
    public String toString() {
        return "PushMessage{msgId=" + msgId + ", notiTitle=" + notiTitle + ", notiMsg=" + notiMsg
                + ", msgType=" + msgType + ", type=" + type + ", notiType=" + notiType
                + ", richPushType=" + richPushType + ", popupFlag=" + popupFlag + "}";
    }
}
