/*
 * Keeps one SQLite row per push id, with every column stored as text. A caller can ask hasMessage
 * before showing a push and record it with insert afterwards. getInstance shares one helper per
 * application context, and SQLiteOpenHelper creates the database and its table on first use.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.MessageRecord;

/**
 * SQLite history of the pushes received, so that a push is shown once.
 */
public class MessageHistory extends SQLiteOpenHelper {
    private static final String TABLE = "message_history";
    private static MessageHistory instance;
    private final Context context;

    private MessageHistory(Context context) {
        super(context, "tms_message.db", null, 1);
        this.context = context;
    }

    public static synchronized MessageHistory getInstance(Context context) {
        // A new helper is made whenever the held application context is not the caller's, so the
        // helper returned belongs to the current application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MessageHistory(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (msg_id TEXT PRIMARY KEY, read_flag TEXT, send_flag TEXT,"
                + " expire_time TEXT, retry_count TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean hasMessage(String msgId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE + " WHERE msg_id = ?", new String[]{String.valueOf(msgId)})) {
            // True exactly when some row has this id; try-with-resources closes the cursor on
            // either result.
            return c.moveToFirst();
        }
    }

    public void insert(MessageRecord record) {
        ContentValues values = new ContentValues();
        values.put("msg_id", record.msgId);
        values.put("read_flag", record.readFlag);
        values.put("send_flag", record.sendFlag);
        values.put("expire_time", record.expireTime);
        values.put("retry_count", record.retryCount);
        // CONFLICT_REPLACE makes a repeated msg_id overwrite the old row instead of failing, so
        // inserting the same push twice leaves one row holding the newer values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
