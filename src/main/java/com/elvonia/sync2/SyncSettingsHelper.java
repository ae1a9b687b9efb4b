/*
 * Keeps one row per user in the syncsettings table, keyed by uid, holding a last-sync mark as text
 * for each kind of synced content (quiz, deleted quiz, review, notes, video, subscription,
 * notification, scorm), and reads those marks back. Most setters use the same steps under a lock
 * on the shared DatabaseManager: look up the uid row, then insert a new row or update the existing
 * one. The review and scorm setters instead run an insert-if-missing statement and then an UPDATE.
 * The deleted-quiz, review and scorm setters do nothing while SyncFlags.syncEnabled is true.
 * Getters turn a blank uid, a missing row, SQL NULL or the text "null" into an empty string, and
 * every method logs and swallows database exceptions. A separate check reads an hour window from
 * the "sync_time" config value and tells callers whether syncing may run at the current hour.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.json.JSONObject;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants.SyncFlags;
import com.elvonia.h.files.LoggerHolder;

/**
 * All members are static and the class keeps no instance state; the only shared state is the
 * database reached through DatabaseManager.getInstance().
 */
public class SyncSettingsHelper {

    static String TAG = "SyncHelper";

    /**
     * The uid column keys each row, and each column below holds the mark for one content kind; a
     * row inserted by one setter leaves the other columns at their table defaults until their own
     * setters run.
     */
    private static final String SYNC_TABLE = "syncsettings";
    private static final String USER_ID = "uid";
    private static final String SYNC_TABLE_COLUMN_QUIZ_LAST_SYNC_TIME = "quiz_last_sync_time";
    private static final String SYNC_TABLE_COLUMN_DELETED_QUIZ_LAST_SYNC_TIME = "deleted_quiz_last_sync_time";
    private static final String SYNC_TABLE_COLUMN_REVIEW_LAST_SYNC_TIME = "review_last_sync_time";
    private static final String SYNC_TABLE_COLUMN_NOTES_LAST_SYNC_TIME = "notes_last_sync_time";
    private static final String SYNC_TABLE_COLUMN_VIDEO_LAST_SYNC_TIME = "video_last_sync_time";
    private static final String SYNC_TABLE_COLUMN_SUBSCRIPTION_LAST_SYNC_TIME = "subscription_last_sync_time";
    private static final String SYNC_TABLE_COLUMN_NOTIFICATION_LAST_SYNC_TIME = "notification_last_sync_time";
    private static final String SYNC_TABLE_COLUMN_SCORM_LAST_SYNC_TIME = "scorm_last_sync_time";

    /**
     * Upserts the quiz mark for uid; a null or empty uid writes nothing. Example: the first call
     * with uid "u1" and "t1" finds no row and inserts {uid: u1, quiz_last_sync_time: t1}; a later
     * call with "t2" finds that row and updates only the quiz column to t2, leaving the other
     * columns as they were.
     */
    public static void setQuizLastSyncTime(String uid, String quizLastSyncTime) {
        if (uid != null && !uid.isEmpty()) {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();
                // uid goes into the values as well, so an insert creates a correctly keyed row; on
                // update it is rewritten with the same value.
                ContentValues cv = new ContentValues();
                cv.put(USER_ID, uid);
                cv.put(SYNC_TABLE_COLUMN_QUIZ_LAST_SYNC_TIME, quizLastSyncTime);

                // The existence check and the write happen under one lock, so callers that also
                // lock this DatabaseManager cannot both see "no row" for the same uid and insert
                // two rows.
                synchronized (dbManager) {
                    cursor = database.query(SYNC_TABLE, null, USER_ID + " = ?", new String[]{uid}, null, null, null);

                    if (cursor != null) {
                        // moveToFirst is false only when no row matches uid, so the insert branch
                        // runs at most once per uid while writers hold the lock.
                        if (!cursor.moveToFirst()) {
                            database.insert(SYNC_TABLE, null, cv);
                        } else {
                            database.update(SYNC_TABLE, cv, USER_ID + " = ?", new String[]{uid});
                        }
                    }
                }

            } catch (Exception e) {
                // The failure is only logged and not rethrown, so the caller cannot tell whether
                // the mark was stored.
                LoggerHolder.getLogger().getLogger().error(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
            } finally {
                // The isClosed check keeps this close safe when the method ran without reaching
                // the query.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    /**
     * Returns the stored quiz mark, or an empty string for a blank uid, a missing row, a stored
     * NULL, the text "null" in any letter case, or any database error.
     */
    public static String getQuizLastSyncTime(String uid) {
        if (uid == null || uid.isEmpty()) return "";

        String quizLastSyncTime = "";
        Cursor cursor = null;
        String query = "";
        DatabaseManager dbManager = null;
        SQLiteDatabase database = null;
        try {
            dbManager = DatabaseManager.getInstance();
            database = dbManager.getDatabase();

            query = "SELECT " + SYNC_TABLE_COLUMN_QUIZ_LAST_SYNC_TIME + " FROM " + SYNC_TABLE + " where " + USER_ID + " = ?";

            synchronized (dbManager) {
                cursor = database.rawQuery(query, new String[]{uid});
                if (cursor.moveToFirst()) {
                    quizLastSyncTime = cursor.getString(0);
                    // A value stored as the literal text "null" is treated the same as SQL NULL,
                    // so callers only ever see a real mark or an empty string.
                    if (quizLastSyncTime == null || quizLastSyncTime.equalsIgnoreCase("null")) {
                        quizLastSyncTime = "";
                    }
                }

                // The cursor is closed while the lock is still held; the finally block checks
                // isClosed so it does not close it a second time.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(TAG + "\n getQuizLastSyncTime = " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return quizLastSyncTime;
    }

    /**
     * Reads the deleted-quiz mark with the same rules as the quiz getter: an empty string for a
     * blank uid, a missing row, NULL, the text "null" or an error.
     */
    public static String getDeletedQuizLastSyncTime(String uid) {
        String deletedQuizLastSyncTime = "";
        if (uid == null || uid.isEmpty()) return deletedQuizLastSyncTime;
        else {
            Cursor cursor = null;
            String query = "";
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();

                query = "SELECT " + SYNC_TABLE_COLUMN_DELETED_QUIZ_LAST_SYNC_TIME + " FROM " + SYNC_TABLE + " where " +
                        USER_ID + " = ?";

                synchronized (dbManager) {
                    cursor = database.rawQuery(query, new String[]{uid});
                    if (cursor.moveToFirst()) {
                        deletedQuizLastSyncTime = cursor.getString(0);
                        if (deletedQuizLastSyncTime == null || deletedQuizLastSyncTime.equalsIgnoreCase("null")) {
                            deletedQuizLastSyncTime = "";
                        }
                    }
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n uid = " + uid + " getDeletedQuizLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return deletedQuizLastSyncTime;
        }
    }

    /**
     * Upserts the deleted-quiz mark the same way as the quiz setter, but returns at once without
     * writing anything while SyncFlags.syncEnabled is true.
     */
    public static void setDeletedQuizLastSyncTime(String uid, String deletedQuizLastSyncTime) {
        if (SyncFlags.syncEnabled) return;

        if (uid != null && !uid.isEmpty()) {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();
                ContentValues cv = new ContentValues();
                cv.put(USER_ID, uid);
                cv.put(SYNC_TABLE_COLUMN_DELETED_QUIZ_LAST_SYNC_TIME, deletedQuizLastSyncTime);

                synchronized (dbManager) {
                    // The spacing in "uid =?" differs from the other queries, but the selection
                    // and bound argument match the update below.
                    cursor = database.query(SYNC_TABLE, null, USER_ID + " =?", new String[]{uid}, null, null, null);

                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            database.insert(SYNC_TABLE, null, cv);
                        } else {
                            database.update(SYNC_TABLE, cv, USER_ID + " = ?", new String[]{uid});
                        }
                    }
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    /**
     * Unlike the other getters, this one does not check for an empty uid first: an empty uid is
     * passed straight into the query and finds a row only if one is keyed by an empty string.
     * Errors are printed as a stack trace instead of going to the logger, and the result is still
     * an empty string.
     */
    public static String getReviewLastSyncTime(String uid) {
        String reviewLastSyncTime = "";
        Cursor cursor = null;
        String query = "";
        DatabaseManager dbManager = null;
        SQLiteDatabase database = null;
        try {
            dbManager = DatabaseManager.getInstance();
            database = dbManager.getDatabase();

            query = "SELECT " + SYNC_TABLE_COLUMN_REVIEW_LAST_SYNC_TIME + " FROM " + SYNC_TABLE + " where " + USER_ID + " = ?";

            synchronized (dbManager) {
                cursor = database.rawQuery(query, new String[]{uid});
                if (cursor.moveToFirst()) {
                    reviewLastSyncTime = cursor.getString(0);
                    if (reviewLastSyncTime == null || reviewLastSyncTime.equalsIgnoreCase("null")) {
                        reviewLastSyncTime = "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // close is called without an isClosed check because nothing closes this cursor earlier
            // in the method.
            if (cursor != null)
                cursor.close();
        }
        return reviewLastSyncTime;
    }

    /**
     * Upserts the notes mark for uid using the same query-then-insert-or-update steps under the
     * DatabaseManager lock as the quiz setter.
     */
    public static void setNotesLastSyncTime(String uid, String notesLastSyncTime) {
        if (uid != null && !uid.isEmpty()) {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();
                ContentValues cv = new ContentValues();
                cv.put(USER_ID, uid);
                cv.put(SYNC_TABLE_COLUMN_NOTES_LAST_SYNC_TIME, notesLastSyncTime);

                synchronized (dbManager) {
                    cursor = database.query(SYNC_TABLE, null, USER_ID + " = ?", new String[]{uid}, null, null, null);

                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            database.insert(SYNC_TABLE, null, cv);
                        } else {
                            database.update(SYNC_TABLE, cv, USER_ID + " = ?", new String[]{uid});
                        }
                    }
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n updateNotesLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    /**
     * Sets the review mark with SQL statements instead of ContentValues, and returns without
     * touching the database when SyncFlags.syncEnabled is true or when uid is null or empty. The
     * String result is whatever first column the statement's cursor yields. A plain UPDATE
     * produces no result rows, so in the usual case the method returns an empty string.
     */
    public static String setReviewLastSyncTime(String uid, String review_last_sync_time) {
        if (SyncFlags.syncEnabled) return "";
        String reviewLastSyncTime = "";
        if (uid == null || uid.isEmpty()) return reviewLastSyncTime;
        else {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            String query = "";
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();

                // A row for uid is inserted first when there is none, so the UPDATE always
                // stores the value.
                query = "UPDATE " + SYNC_TABLE + " SET " + SYNC_TABLE_COLUMN_REVIEW_LAST_SYNC_TIME + "=? where uid=?";

                synchronized (dbManager) {
                    // Both placeholders bind uid: the first is the value inserted and the second
                    // is checked in NOT EXISTS. Example: with no row for "u1" a row {uid: u1} is
                    // added; run again, the subquery finds it and nothing is inserted.
                    database.execSQL("INSERT INTO " + SYNC_TABLE + "(uid) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM " + SYNC_TABLE + " WHERE uid = ?)", new Object[]{uid, uid});
                    // the UPDATE only runs once the cursor is moved
                    cursor = database.rawQuery(query, new String[]{review_last_sync_time, uid});
                    // moveToFirst is what makes the UPDATE run; its boolean result only decides
                    // whether a column value is read back.
                    if (cursor.moveToFirst()) {
                        reviewLastSyncTime = cursor.getString(0);
                        if (reviewLastSyncTime == null || reviewLastSyncTime.equalsIgnoreCase("null")) {
                            reviewLastSyncTime = "";
                        }
                    }
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n updateScormLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return reviewLastSyncTime;
        }
    }

    /**
     * Reads the notes mark, returning an empty string for a blank uid, a missing row, NULL, the
     * text "null" or an error; the uid is included in the logged error message.
     */
    public static String getNotesLastSyncTime(String uid) {
        String notesLastSyncTime = "";
        if (uid == null || uid.isEmpty()) return notesLastSyncTime;
        else {
            Cursor cursor = null;
            String query = "";
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();

                query = "SELECT " + SYNC_TABLE_COLUMN_NOTES_LAST_SYNC_TIME + " FROM " + SYNC_TABLE + " where " + USER_ID + " = ?";

                synchronized (dbManager) {
                    cursor = database.rawQuery(query, new String[]{uid});
                    if (cursor.moveToFirst()) {
                        notesLastSyncTime = cursor.getString(0);
                        if (notesLastSyncTime == null || notesLastSyncTime.equalsIgnoreCase("null")) {
                            notesLastSyncTime = "";
                        }
                    }
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n uid " + uid + " getNotesLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return notesLastSyncTime;
        }
    }

    /**
     * Upserts the video mark for uid using the same query-then-insert-or-update steps under the
     * lock; a null or empty uid writes nothing.
     */
    public static void setVideoLastSyncTime(String uid, String videoLastSyncTime) {
        if (uid != null && !uid.isEmpty()) {

            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();
                ContentValues cv = new ContentValues();
                cv.put(USER_ID, uid);
                cv.put(SYNC_TABLE_COLUMN_VIDEO_LAST_SYNC_TIME, videoLastSyncTime);

                synchronized (dbManager) {
                    cursor = database.query(SYNC_TABLE, null, USER_ID + " =?", new String[]{uid}, null, null, null);

                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            database.insert(SYNC_TABLE, null, cv);
                        } else {
                            database.update(SYNC_TABLE, cv, USER_ID + " = ?", new String[]{uid});
                        }
                    }
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n updateVideoLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    /**
     * Upserts the subscription mark; the steps match the other upserting setters except for the
     * narrower existence query.
     */
    public static void setSubscriptionLastSyncTime(String uid, String subscriptionLastSyncTime) {
        if (uid != null && !uid.isEmpty()) {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();
                ContentValues cv = new ContentValues();
                cv.put(USER_ID, uid);
                cv.put(SYNC_TABLE_COLUMN_SUBSCRIPTION_LAST_SYNC_TIME, subscriptionLastSyncTime);

                synchronized (dbManager) {
                    // Only the uid column is projected because the cursor is used just to test
                    // whether a row exists.
                    cursor = database.query(SYNC_TABLE, new String[]{USER_ID}, USER_ID + " = ?", new String[]{uid}, null, null, null);

                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            database.insert(SYNC_TABLE, null, cv);
                        } else {
                            // The trailing space in the selection string does not change how
                            // SQLite matches the bound uid.
                            database.update(SYNC_TABLE, cv, USER_ID + " = ? ", new String[]{uid});
                        }
                    }
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n updateSubscriptionLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    /**
     * Upserts the notification mark for uid with the shared query-then-insert-or-update steps; a
     * failure is logged together with the uid.
     */
    public static void setNotificationLastSyncTime(String uid, String notificationLastSyncTime) {
        if (uid != null && !uid.isEmpty()) {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();
                ContentValues cv = new ContentValues();
                cv.put(USER_ID, uid);
                cv.put(SYNC_TABLE_COLUMN_NOTIFICATION_LAST_SYNC_TIME, notificationLastSyncTime);

                synchronized (dbManager) {
                    cursor = database.query(SYNC_TABLE, null, USER_ID + " = ?", new String[]{uid}, null, null, null);

                    if (cursor != null) {
                        if (!cursor.moveToFirst()) {
                            database.insert(SYNC_TABLE, null, cv);
                        } else {
                            database.update(SYNC_TABLE, cv, USER_ID + " = ?", new String[]{uid});
                        }
                    }
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n uid = " + uid + " updateNotificationLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    /**
     * Reads the notification mark, with an empty string for a blank uid, a missing row, NULL, the
     * text "null" or an error.
     */
    public static String getNotificationLastSyncTime(String uid) {
        String notificationLastSyncTime = "";
        if (uid == null || uid.isEmpty()) return notificationLastSyncTime;
        else {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            String query = "";
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();

                query = "SELECT " + SYNC_TABLE_COLUMN_NOTIFICATION_LAST_SYNC_TIME + " FROM " + SYNC_TABLE + " where " + USER_ID + " = ?";

                synchronized (dbManager) {
                    cursor = database.rawQuery(query, new String[]{uid});
                    if (cursor.moveToFirst()) {
                        notificationLastSyncTime = cursor.getString(0);
                        if (notificationLastSyncTime == null || notificationLastSyncTime.equalsIgnoreCase("null")) {
                            notificationLastSyncTime = "";
                        }
                    }
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n getNotificationLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        // Both paths reach this return: the blank-uid branch returns earlier with the same empty
        // default, and the else branch falls through to it.
        return notificationLastSyncTime;
    }

    /**
     * Reads the video mark, returning an empty string for a blank uid, a missing row, NULL, the
     * text "null" or an error; the uid is included in the logged error message.
     */
    public static String getVideoLastSyncTime(String uid) {
        String videoLastSyncTime = "";
        if (uid == null || uid.isEmpty()) return "";

        Cursor cursor = null;
        String query = "";
        DatabaseManager dbManager = null;
        SQLiteDatabase database = null;
        try {
            dbManager = DatabaseManager.getInstance();
            database = dbManager.getDatabase();

            query = "SELECT " + SYNC_TABLE_COLUMN_VIDEO_LAST_SYNC_TIME + " FROM " + SYNC_TABLE + " where " + USER_ID + " = ?";

            synchronized (dbManager) {
                cursor = database.rawQuery(query, new String[]{uid});
                if (cursor.moveToFirst()) {
                    videoLastSyncTime = cursor.getString(0);
                    if (videoLastSyncTime == null || videoLastSyncTime.equalsIgnoreCase("null")) {
                        videoLastSyncTime = "";
                    }
                }
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(TAG + "\n uid = " + uid + " getVideoLastSyncTime = " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return videoLastSyncTime;
    }

    /**
     * Reads the scorm mark under the same rules as the other getters; errors are logged without
     * the uid.
     */
    public static String getScormLastSyncTime(String uid) {
        String scormLastSyncTime = "";
        if (uid == null || uid.isEmpty()) return scormLastSyncTime;
        else {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            String query = "";
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();

                query = "SELECT " + SYNC_TABLE_COLUMN_SCORM_LAST_SYNC_TIME + " FROM " + SYNC_TABLE + " where " + USER_ID + " = ?";

                synchronized (dbManager) {
                    cursor = database.rawQuery(query, new String[]{uid});
                    if (cursor.moveToFirst()) {
                        scormLastSyncTime = cursor.getString(0);
                        if (scormLastSyncTime == null || scormLastSyncTime.equalsIgnoreCase("null")) {
                            scormLastSyncTime = "";
                        }
                    }
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n getScormLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return scormLastSyncTime;
        }
    }

    /**
     * Sets the scorm mark with the same insert-if-missing and UPDATE statements as the review
     * setter, and returns an empty string early while SyncFlags.syncEnabled is true or when uid is
     * blank. In the usual case the UPDATE yields no rows, so the result is also an empty string.
     */
    public static String setScormLastSyncTime(String uid, String scorm_last_sync_time) {
        if (SyncFlags.syncEnabled) return "";
        String scormLastSyncTime = "";
        if (uid == null || uid.isEmpty()) return scormLastSyncTime;
        else {
            Cursor cursor = null;
            DatabaseManager dbManager = null;
            SQLiteDatabase database = null;
            String query = "";
            try {
                dbManager = DatabaseManager.getInstance();
                database = dbManager.getDatabase();

                // A row for uid is inserted first when there is none, so the UPDATE always
                // stores the value.
                query = "UPDATE " + SYNC_TABLE + " SET " + SYNC_TABLE_COLUMN_SCORM_LAST_SYNC_TIME + "=? where uid=?";

                synchronized (dbManager) {
                    // This runs before the UPDATE and inside the same lock, so the row for uid
                    // already exists when the UPDATE is matched against it.
                    database.execSQL("INSERT INTO " + SYNC_TABLE + "(uid) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM " + SYNC_TABLE + " WHERE uid = ?)", new Object[]{uid, uid});
                    // the UPDATE only runs once the cursor is moved
                    cursor = database.rawQuery(query, new String[]{scorm_last_sync_time, uid});
                    // Reading the cursor runs the UPDATE; the value read back applies only if the
                    // statement yields a row.
                    if (cursor.moveToFirst()) {
                        scormLastSyncTime = cursor.getString(0);
                        if (scormLastSyncTime == null || scormLastSyncTime.equalsIgnoreCase("null")) {
                            scormLastSyncTime = "";
                        }
                    }
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(TAG + "\n updateScormLastSyncTime = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return scormLastSyncTime;
        }
    }

    /**
     * Returns true unless the current local hour is blocked by the "sync_time" config window.
     * Because both bounds are exclusive, the end hour and the start hour themselves are always
     * allowed.
     */
    public static boolean isSyncAllowedNow() {
        boolean isSyncAllowed = true;
        // sync is blocked while the current hour lies strictly between end_hour and start_hour
        try {
            // If the config value cannot be parsed as a JSON object, the exception is swallowed
            // and the method keeps its default of true.
            JSONObject jsonObject = new JSONObject(AppConfig.getInstance().getValue("sync_time"));
            // optInt returns 0 for a missing or non-numeric key. If both keys are missing, the
            // test becomes hour > 0 && hour < 0, which never holds, so sync is always allowed.
            int startHour = jsonObject.optInt("start_hour");
            int endHour = jsonObject.optInt("end_hour");
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Example: start_hour 8 and end_hour 1 block hours 2 through 7 (at hour 3, 3 > 1 and 3
            // < 8). If start_hour is not above end_hour + 1, for example start 6 and end 22, no
            // hour satisfies both tests and nothing is blocked.
            if (hour > endHour && hour < startHour) {
                isSyncAllowed = false;
            }
        } catch (Exception e) {

        }
        // The empty catch above leaves this at true on any failure, so a missing or broken config
        // never stops a sync.
        return isSyncAllowed;
    }

}
