/*
 * Static helpers that read and write rows through the shared DatabaseManager database, each
 * holding the manager's monitor while it works. One looks up a notification message by id in
 * alertmessages, one stores such a message, and one finds a downloaded file's id in filedownload
 * by its server URL. The lookups return an empty string when no row matches or the query fails,
 * and every failure is logged, not thrown.
 */
package com.elvonia.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;

public class NotificationMessages {
    private static Logger logger = LoggerHolder.getLogger().getLogger();

    public static String getNotificationMessage(String notes_id) {
        String notification_message = "";
        Cursor cursor = null;
        try {
            DatabaseManager dbHelper = DatabaseManager.getInstance();
            SQLiteDatabase db = dbHelper.getDatabase();
            synchronized (dbHelper) {
                // Column 1 of the result is message, so only that value is returned; if several
                // rows share the id, the first row's message wins.
                cursor = db.query("alertmessages", new String[]{"messageid", "message"}, "messageid=?", new String[]{notes_id}, null, null, null);
                if (cursor.moveToFirst()) {
                    notification_message = cursor.getString(1);
                    cursor.close();
                    return notification_message;
                }
                // Reached only when no row matched, so the method falls through and returns the
                // empty default.
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            logger.info("getNotificationMsg getNotificationError" + e.getMessage());
            return "";
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return notification_message;
    }

    /**
     * Inserts notification message to the sqlite database
     *
     */
    public static void insertNotificationMessage(String notes_id, String notification_message) {
        try {
            DatabaseManager dbHelper = DatabaseManager.getInstance();
            SQLiteDatabase db = dbHelper.getDatabase();
            synchronized (dbHelper) {
                ContentValues cv = new ContentValues();
                cv.put("messageid", notes_id);
                cv.put("message", notification_message);
                // No check for an existing row with the same id is made here, so repeated calls
                // may add duplicate rows, and the caller gets no result telling whether the insert
                // succeeded.
                db.insert("alertmessages", null, cv);
            }

        } catch (Exception e) {
            logger.info("NotificationMessageHandler  InsertNotificationError" + e.getMessage());
        }
    }

    public static String getDownloadedFileId(String server_url) {
        String id = "";
        Cursor c = null;
        try {
            DatabaseManager dbHelper = DatabaseManager.getInstance();
            SQLiteDatabase db = dbHelper.getDatabase();
            synchronized (dbHelper) {
                c = db.query("filedownload", new String[]{"id"}, "server_url=?", new String[]{server_url}, null, null, null);
                if (c.moveToFirst()) {
                    id = c.getString(0);
                    // Returning here skips the close below; the finally block closes the cursor
                    // instead.
                    return id;
                }
                if(!c.isClosed())
                    c.close();
            }
        } catch (Exception ex) {

            logger.info("getDownloadedFileId getDownloadedFileIdError" + ex.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return id;
    }
}
