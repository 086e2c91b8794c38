package model;

/**
 * A row of the received message history (db.MessageHistory).
 */
public class MessageRecord {
    public String msgId;
    public String readFlag;
    public String sendFlag;
    public String expireTime;
    public String retryCount;
}
