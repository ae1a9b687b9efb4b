/*
 * Records log text in the database's log table with a type of "0" for app messages or "1" for
 * WebView console messages, plus a creation time in milliseconds. When DatabaseManager has no open
 * database, the record is appended as text to log.txt in the download directory instead. readLogs
 * returns up to 100 newest entries of a type and prunes old rows, and clearLogs deletes rows by
 * type or all of them. Every database access is synchronized on the DatabaseManager instance.
 */
package com.elvonia.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.Constants;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class LogRecorder {

	private static String logFilePath;
	/**
	 * Assigned only in logMessage; readLogs uses it to report row errors, so logMessage must have
	 * run first.
	 */
	private static Logger logger;

	/**
	 * Each stage must succeed before the next: parent directory, then file, then appending the
	 * ContentValues' string form. The first failing stage's message is logged, and exceptions are
	 * logged rather than thrown.
	 */
	public static void writeFile(ContentValues values) {

		try {

			boolean isSuccess = false;
			String errorLog = "";

			// logFilePath is normally assigned in logMessage; set it here if logMessage has not run
			// yet.
			if (logFilePath == null) {
				logFilePath = Constants.StoragePaths.getDownloadDirectory() + File.separator + "log.txt";
			}
			if (com.elvonia.h.files.FileUtils.ensureParentDirectory(logFilePath)) {
				if (com.elvonia.h.files.FileUtils.createFileIfMissing(logFilePath)) {
					if (com.elvonia.h.files.FileUtils.writeStringToFile(logFilePath, values.toString(), true)) {
						isSuccess = true;
					} else {
						errorLog = "File witing is Failed";
					}

				} else {
					errorLog = "Create file Failed";
				}
			} else {
				errorLog = "Dir Creation Failed";
			}

			if (!isSuccess) {
				Log.e("Write Log File", errorLog);
			}

		} catch (Exception e) {
			Log.e("Write Log File", "Could not write the log into file", e);
		}
	}

	public static void logConsoleMessage(ConsoleMessage consoleMessage) {

		DatabaseManager databaseManager = DatabaseManager.getInstance();
		synchronized (databaseManager) {
			SQLiteDatabase database = databaseManager.getDatabase();
			String logText;

			if (consoleMessage.messageLevel().toString().contains("LOG")) {
				// The console message's source, line number, level and text are joined into one
				// newline-separated string.
				logText = " error_source : " + consoleMessage.sourceId();
				logText += "\n line_no : " + consoleMessage.lineNumber();
				logText += "\n message_level : " + consoleMessage.messageLevel();
				logText += "\n message : " + consoleMessage.message();
			} else {
				logText = " error_source : " + consoleMessage.sourceId();
				logText += "\n line_no : " + consoleMessage.lineNumber();
				logText += "\n message_level : " + consoleMessage.messageLevel();
				logText += "\n message : " + consoleMessage.message();
			}

			ContentValues values = new ContentValues();
			values.put("log_message", logText);
			values.put("log_type", "1");
			// Stored as epoch milliseconds in text form; readLogs divides by 1000 to get seconds.
			values.put("log_created", String.valueOf(Calendar.getInstance().getTimeInMillis()));

			if(database!=null){
				database.insert("log", null, values);
			}else{
				writeFile(values);
			}
			
		}
	}

	public static void logMessage(String text) {

		logger = LoggerHolder.getLogger().getLogger();

		// Recomputed on every call so that writeFile uses the current download directory.
		logFilePath = Constants.StoragePaths.getDownloadDirectory() + File.separator + "log.txt";

		DatabaseManager databaseManager = DatabaseManager.getInstance();
		synchronized (databaseManager) {
			SQLiteDatabase database = databaseManager.getDatabase();

			ContentValues values = new ContentValues();
			values.put("log_message", text);
			values.put("log_type", "0");
			values.put("log_created", String.valueOf(Calendar.getInstance().getTimeInMillis()));

			try {
				if(database!=null){
					database.insert("log", null, values);	
				}else{
					writeFile(values);
				}
				
			} catch (Exception e) {
				Log.e("LogException", "Could not insert the record in table", e);
			}
		}
	}

	public static ArrayList<String> readLogs(String type) {

		DatabaseManager databaseManager = DatabaseManager.getInstance();
		synchronized (databaseManager) {
			ArrayList<String> logList = new ArrayList<String>();
			Cursor cursor = null;

			try {
				SQLiteDatabase database = databaseManager.getDatabase();

				if(database==null) return logList;
				
				// Columns are the created time in seconds, that time formatted in local time, and
				// the message; rows are limited to the given type, newest first, at most 100.
				cursor = database.rawQuery("select log_created/1000, strftime('%Y-%m-%d %H:%M:%S',log_created/1000,'unixepoch','localtime') , log_message from log  where log_type = ?  order by log_created DESC limit 100",
								new String[] { type });
				if (cursor.moveToFirst()) {
					// The first row is the newest, so dateValue holds the newest entry's time in
					// seconds.
					long dateValue = cursor.getLong(0);
					do {
						try {
							// A row that fails to read is logged through logger and skipped.
							logList.add("created : " + cursor.getString(1) + " \n " + cursor.getString(2));
						} catch (Exception e) {
							logger.info("Log activity Log error" + e.getMessage());
						}
					} while (cursor.moveToNext());

					if (!cursor.isClosed()) {
						cursor.close();
					}

					// Cleanup runs only when the query returned at least one row. It keeps the ten
					// days (864000 s) before the newest entry; log_created holds milliseconds.
					long monthBegin = (dateValue - (864000l)) * 1000;
					// For example, a newest entry at 2,000,000 s gives a cutoff of (2,000,000 -
					// 864,000) * 1000 = 1,136,000,000 ms. The delete has no type filter, so older
					// rows of every type are removed.
					database.delete("log", "log_created < ?", new String[] { String.valueOf(monthBegin) });

				}
				// Guarded because the cleanup branch may already have closed the cursor.
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				// On failure the rows read so far are still returned.
				Log.e("LogException", "Could not read the logs", e);
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return logList;
		}

	}

	public static void clearLogs(String type) {

		DatabaseManager databaseManager = DatabaseManager.getInstance();
		synchronized (databaseManager) {
			SQLiteDatabase database = databaseManager.getDatabase();

			if(database==null) return;
			
			// A null type deletes every row; otherwise only rows with that log_type go.
			if (type == null) {
				database.delete("log", null, null);
			} else {
				database.delete("log", "log_type = ?", new String[] { type });
			}
		}

	}
	
}
