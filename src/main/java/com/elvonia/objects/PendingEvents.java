/*
 * Stores queued sync events in the pending_event table, where each row holds a URL, name, type and
 * the path of a data file on disk. setPendingEvent inserts a row or updates one matched by name
 * and type, then deletes the replaced data file. getPendingEventsJson turns the first row into a
 * hand-built JSON object with the file's contents embedded. removePendingEvent deletes one row by
 * id along with its file, and clearPendingEvents empties the table but leaves the files in place.
 * Every database access holds the DatabaseManager singleton's lock.
 */
package com.elvonia.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants.SyncFlags;
import com.elvonia.sync.SyncUtil;

/**
 * PendingEvents class stores and loads pending events.
 */
public class PendingEvents {
    private static final String TAG = "d";
	private static String LABEL = "Pending Event";
	/**
     * Builds a JSON object from the first pending event.
     * @return JSON with the pending event, or an empty string if there is none.
     */
	public static String getPendingEventsJson() {
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		SQLiteDatabase mDb = databaseManager.getDatabase();
        Cursor cursor = null;

		StringBuilder command = new StringBuilder("{ \n");
		try {
			synchronized (databaseManager) {
				String dataFile = "";
				// While the sync flag is set, the method returns "" without querying.
				if(SyncFlags.syncEnabled)
					return "";
				
				// There is no ORDER BY, so which row is first depends on SQLite.
				cursor = mDb.rawQuery("select id,event_url,event_name,event_type,data_file from pending_event", null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Column 4 holds a file path, and the file's text is inserted raw as
						// event_data, so it must already be JSON. Blank content becomes an empty
						// array.
						dataFile = FileUtils.readFileToString(cursor.getString(4));
						if(dataFile.trim().length()<=0)
							dataFile = "[]";
						try {
							// id, name and type are not escaped, unlike event_url.
							command.append("\"id\":\"" + cursor.getString(0) + "\",");
							// Quoted, since a sync URL can hold quotes (userids="101").
							command.append("\"event_url\":" + org.json.JSONObject.quote(cursor.getString(1)) + ",");
							command.append("\"name\":\"" + cursor.getString(2) + "\",");
							command.append("\"event_type\":\"" + cursor.getString(3) + "\",");
							command.append("\"event_data\":" + dataFile.trim());
						} catch (Exception e) {
							LoggerHolder.getLogger().getLogger().error(LABEL +" pending event" + e.getMessage());
						}
					}
					// The closing brace is added even when no row exists, which gives "{ \n}".
					command.append("}");
				}
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error(LABEL +" pending event" + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		// "{ \n}" is exactly 4 characters, so an empty table returns "". A null cursor leaves "{
		// \n" (3 characters) and also returns "". Any appended field makes the result longer than
		// 4.
		return (command.toString().length()>4)?command.toString():"";
	}

	/**
     * Remove the event based on given event Id.
     * @param eventId Req event id.
     */
	public static void removePendingEvent(String eventId) {
		// Only null is rejected. An empty id simply matches no row.
		if (eventId == null) {
			LoggerHolder.getLogger().getLogger().error(TAG +" removePendingEvent event id is empty");
			return;
		}
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		SQLiteDatabase mDb = databaseManager.getDatabase();
		Cursor cursor = null;
		String dataFile = "";
		try {
			synchronized (databaseManager) {
				// The file path is read before the row is deleted so the file can still be removed
				// afterwards.
				cursor = mDb.query("pending_event", new String[] { "data_file" }, "id = ?", new String[] { eventId },
						null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						dataFile = cursor.getString(0);
					if (!cursor.isClosed())
						cursor.close();

					// The delete runs even when no row matched, and then affects zero rows.
					mDb.delete("pending_event", "id = ?", new String[] { eventId });
				}
			}
			// File deletion runs after the synchronized block, so the lock is not held during disk
			// work.
			if (dataFile.length() > 0)
				CommonUtils.deleteRecursively(dataFile);
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error(LABEL +" removePendingEvent" + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
     * Insert or update the pending event for the given name and type.
     * @param url Req url.
     * @param name Req name.
     * @param type Req type.
     * @param data Req data file.
     */
	public static void setPendingEvent(String url, String name, String type, String data) {

		LoggerHolder.getLogger().getLogger().error("setting pending event " + url);
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		SQLiteDatabase mDb = databaseManager.getDatabase();
		Cursor cursor = null;
		String dataFile = "";
		try {
			synchronized (databaseManager) {
				ContentValues initialValues = new ContentValues();
				// The data path and URL are written on both the update and the insert path.
				initialValues.put("data_file", data);
				initialValues.put("event_url", url);

                String columns[] = new String[] { "id", "data_file" };
                String selection = " event_name = ? and event_type = ?";
                String args[] = new String[]{name, type};
				cursor = mDb.query("pending_event", columns, selection, args, null, null, null);

                // An early return here still passes through the finally block.
                if(cursor == null)
                    return;

				if (cursor.moveToFirst()) {
                    // An update refreshes only modified_timestamp. created_timestamp keeps its
                    // insert value.
                    initialValues.put("modified_timestamp", System.currentTimeMillis());

					// the previous data file is deleted once the row is updated
					dataFile = cursor.getString(1);
					cursor.close();
					// The update changes every row with this name and type, but only the first
					// row's old file path was read.
					mDb.update("pending_event", initialValues, " event_name = ? and event_type = ?", new String[] { name,type });
				} else {
					cursor.close();
					initialValues.put("event_type", type);
					initialValues.put("event_name", name);
                    long mCurrentTimestamp = System.currentTimeMillis();
                    initialValues.put("created_timestamp", mCurrentTimestamp);
                    initialValues.put("modified_timestamp", mCurrentTimestamp);

                    // object_type is set only on insert, and only when a type can be derived from
                    // the name.
                    String objectType = SyncUtil.getObjectTypeFromEventName(name);
                    if(objectType != null) {
                        initialValues.put("object_type",objectType);
                    }
					mDb.insert("pending_event", null, initialValues);
				}
			}
			// dataFile stays "" on insert, so only an update deletes a file.
			if (dataFile != null && dataFile.length() > 0)
				CommonUtils.deleteRecursively(dataFile);
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error(LABEL +" Set pending event failed " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

    /**
     * Clear Pending events from pending events table.
     */
    public static void clearPendingEvents() {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase mDb = databaseManager.getDatabase();

        synchronized (databaseManager) {
            // A null where clause removes every row.
            mDb.delete("pending_event", null, null);
        }
    }

}
