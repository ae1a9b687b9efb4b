/*
 * Keeps each user's last sync time in the syncsettings table and uses it to run the content sync.
 * executeCron reads that time and builds a SyncRequest from it. runCron fetches the request's URL,
 * saves a JSON array response to a file and registers that file as a pending event, and
 * SyncQueueProcessor is then started to work through the queue. Older per-URL jobs are kept in the
 * cron table. verifyTimestamp seeds the stored time from the smallest ts among those jobs,
 * clearing the table once the write reads back, or else from two months before now. Reads in
 * getLastSyncTime lock on the DatabaseManager instance, and executeCron runs one sync at a time
 * under a static lock.
 */
package com.elvonia.cron;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.PendingEvents;
import com.elvonia.sync.SyncQueueProcessor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CronManager {
	/**
	 * Held by executeCron for the whole sync, so a second caller waits until the first run has
	 * finished instead of overlapping with it.
	 */
	private static final Object LOCK = new Object();
	
	/**
	 * Returns the stored cron_last_sync_time for uid. It gives an empty string for a null uid or a
	 * null column, and "0" when no row matches or the query throws. Of these fallbacks only "0"
	 * survives Long.parseLong; an empty result makes that parse throw in the callers that parse
	 * it.
	 */
	private static String getLastSyncTime(String uid) {
		if (uid == null) return "";
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase database = dbManager.getDatabase();
		Cursor cursor = null;
		// Reads are serialized with any other code that locks this same DatabaseManager instance.
		synchronized(dbManager) {
			try {
				cursor = database.rawQuery("SELECT cron_last_sync_time from syncsettings where uid = ?", new String[] {uid});
				if ((cursor != null) && (cursor.moveToFirst())) {
					String lastSyncTime = cursor.getString(0);
					if (lastSyncTime == null) {
						lastSyncTime = "";
					}
					return lastSyncTime;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if ((cursor != null) && (!cursor.isClosed())){
					cursor.close();
				}
			}
			// Reached when no row matched or the query threw; hasLastSyncTime treats "0" as unset.
			return "0";
		}
	}

	/**
	 * Builds one SyncRequest per cron row from its url and cron_id. Each constructor call reads
	 * the ts query field, so a row whose URL fails to parse or whose ts is not a number throws.
	 * That error is logged and the requests gathered before it are returned. The elapsed time is
	 * logged to Logcat in the finally block.
	 */
	public static List<SyncRequest> getAllCronJobs() {
		long startTime = System.currentTimeMillis();
		List<SyncRequest> jobList = new ArrayList();
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase database = dbManager.getDatabase();
		String url = "";
		String cronId = "";
		Cursor cursor = null;
		try {
			String[] columns = {"cron_id", "url", "frequency"};
			cursor = database.query("cron", columns, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					url = cursor.getString(1);
					cronId = cursor.getString(0);
					jobList.add(new SyncRequest(url, cronId));
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {
			LoggerHolder.getLogger().getLogger().error("CronManager getAllCronJobs " + e.getMessage());
		} finally {
			if ((cursor != null) && (!cursor.isClosed())){
				cursor.close();
			}
			Log.d("Cron", "getAllCronJobs: " + (System.currentTimeMillis() - startTime) + " ms");
		}
		return jobList;
	}

	/**
	 * Does not insert into the cron table. It stores the request's timestamp as the current user's
	 * last sync time, replacing any earlier value.
	 */
	public static void addCron(SyncRequest params){
		try {
			String timestamp = params.getTimestamp();
			String userId = LoggerHolder.getLogger().getSessionStore().getUserId();
			updateSyncTime(timestamp, userId, null);
		}catch(Exception ex){
			LoggerHolder.getLogger().getLogger().error("CronManager Exception in add cron "+ex.getMessage());
		}
	}

	/**
	 * Runs one content sync for the current user while holding LOCK. The datasync user flag is
	 * true while the sync runs and is reset to false in finally. The same finally block shows the
	 * completion toast when the sync config enables it, including after an early return or a
	 * failure. If Constants.SyncFlags.syncEnabled is set, nothing is fetched and the queue is not
	 * processed.
	 */
	public static void executeCron(Constants.SyncMode  syncMode) {
		try {
			synchronized(LOCK) {
				Thread.currentThread().setName("BACKGROUND_THREAD");
				LoggerHolder.getLogger().getLogger().info("Executing content sync cron job");
				LoggerHolder.getLogger().getSessionStore().setUserData("datasync", "true");
				if (Constants.SyncFlags.syncEnabled) {
					return;
				}
				String userId = LoggerHolder.getLogger().getSessionStore().getUserId();
				// A missing row yields 0 here, so the request starts from ts 0. A blank stored
				// value makes parseLong throw, which skips the sync and lands in the catch.
				Long timestamp = Long.parseLong(getLastSyncTime(userId));
				SyncRequest jobToRun = new SyncRequest(timestamp);
				jobToRun.setSyncType(syncMode);
				runCron(jobToRun);
				// Queue processing starts only after runCron returns, so a file saved by runCron
				// is already registered as a pending event when the processor reads the queue.
				SyncQueueProcessor.init();
			}
		} catch(Exception e) {
			LoggerHolder.getLogger().getLogger().error("CronManager executeCron " + e.getMessage());
		} finally {
			try {
				LoggerHolder.getLogger().getSessionStore().setUserData("datasync", "false");
				JSONObject syncProps = AppConfig.getInstance().getJsonObject("sync");
				// The value is read through toString and Boolean.valueOf, so a JSON true and the
				// string "true" in any case both enable the toast.
				if (syncProps.has("show_sync_toast") && Boolean.valueOf(syncProps.get("show_sync_toast").toString())) {
					LoggerHolder.getLogger().getAppSettings().showToast("Sync completed successfully.");
				}
			} catch (Exception e) {
				LoggerHolder.getLogger().getLogger().error("CronManager Exception in show_sync_toast " + e.getMessage());
			}
		}
	}

	/**
	 * Upserts cron_last_sync_time for reqId, which is a user id at every call site here. It
	 * updates first and inserts a row with uid added only when no row matched. A null database
	 * means the shared one. Failures are logged, not thrown, so a caller learns of them only by
	 * reading the value back, as syncFromLeastTimestamp does.
	 */
	private static void updateSyncTime(String time, String reqId, SQLiteDatabase database) {
		if (database == null) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		try {
			LoggerHolder.getLogger().getLogger().info("CronManager setting cron_last_sync_time as " + time);
			ContentValues values = new ContentValues();
			values.put("cron_last_sync_time", time);
			int updatedRows = database.update("syncsettings", values, "uid=?", new String[] {reqId});
			if (updatedRows == 0) {
				values.put("uid", reqId);
				database.insert("syncsettings", null, values);
			}
		} catch(Exception e) {
			LoggerHolder.getLogger().getLogger().error("CronManager updateSyncTime " + e.getMessage());
		}
	}

	/**
	 * Deletes every row of the cron table, since the "1=1" clause matches all rows. The caller's
	 * stack trace is logged at error level before the delete.
	 */
	public static void removeAllCronJobs() {
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase database = dbManager.getDatabase();
		String where = "1=1";
		LoggerHolder.getLogger().getLogger().error("CronManager removing all cron jobs. stack: " + CommonUtils.getStackTraceString());
		database.delete("cron", where, new String[0]);
	}

	/**
	 * Fetches the request's URL after adding the device's fcmregid as a query field. A 200
	 * response whose body is a JSON array is written to a new file in the download directory and
	 * registered as a FORMDOWNLOAD pending event under the request id. A 404 stores the request's
	 * own timestamp as the last sync time, and any other status is only logged.
	 */
	private static void runCron(SyncRequest syncRequest) {
		HttpResult result;
		JSONArray status;
		try {
			String reqId = syncRequest.getId();
			String userId = LoggerHolder.getLogger().getSessionStore().getUserId();
			String deviceToken = LoggerHolder.getLogger().getSessionStore().getUserValue("fcmregid");
			syncRequest.getParams().setQueryField("fcmregid", deviceToken);
			String data = syncRequest.getData();
			HttpHelper httpclient = new HttpHelper();
			result = httpclient.get(data);
			// If the flag became set while the request was in flight, the response is dropped.
			if (Constants.SyncFlags.syncEnabled) {
				return;
			}
			int responseValid = 0;
			if (result.getStatusCode() == HttpResult.CODE_OK) {
				responseValid = 1;
				status = null;
				if (result.getBody().length() <= 0) {
					responseValid = 0;
					LoggerHolder.getLogger().getLogger().error("Cron Manager Cron with url " + data + " is failed  Content received as empty ");
				} else {
					try {
						String tmpData = result.getBody();
						// The body is accepted only when it both starts and ends with brackets and
						// parses as a JSONArray. For example, "[]" passes, while "{}" fails the
						// bracket check and "[1," fails the parse; either failure leaves
						// responseValid at 0.
						if (tmpData.startsWith("[") && tmpData.endsWith("]")) {
							responseValid = 1;
						} else {
							responseValid = 0;
						}
						status = new JSONArray(result.getBody());
					} catch (Exception e) {
						responseValid = 0;
						LoggerHolder.getLogger().getLogger().error("Cron Manager Cron with url " + data + " is failed " + e.getMessage());
					}
				}
				if (responseValid == 0) {
					return;
				}
				// The file is named by the current time in milliseconds, so a time of 12345 gives
				// <downloadDir>/12345.txt.
				String filePath = Constants.StoragePaths.getDownloadDirectory() + "/" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".txt";
				filePath.substring(0, filePath.lastIndexOf("/"));
				// The pending event is registered only when the directory, file and write steps
				// all succeed; each failure is logged with its own message.
				if (FileUtils.ensureParentDirectory(filePath)) {
					if (FileUtils.createFileIfMissing(filePath)) {
						if (FileUtils.writeStringToFile(filePath, result.getBody(), false)) {
							PendingEvents.setPendingEvent(data, reqId, "FORMDOWNLOAD", filePath);
						} else {
							LoggerHolder.getLogger().getLogger().error("CronManager Write file failed ");
						}
					} else {
						LoggerHolder.getLogger().getLogger().error("CronManager File creation failed ");
					}
				} else {
					LoggerHolder.getLogger().getLogger().error("CronManager DIR creation failed ");
				}
			} else {
				if (result.getStatusCode() == HttpResult.CODE_NOT_FOUND) {
					LoggerHolder.getLogger().getLogger().error("Cron Manager Cron is not found url " + data);
					// On a 404 the stored time moves to this request's ts, so the next executeCron
					// starts from it.
					updateSyncTime(String.valueOf(syncRequest.getTimestamp()), userId, null);
				} else {
					LoggerHolder.getLogger().getLogger().error("Cron Manager Cron with url " + data + " is failed ");
				}
				return;
			}
		} catch(Exception e) {
			LoggerHolder.getLogger().getLogger().error("Cron Manager Cron with url " + syncRequest.getData() + " is failed " + e.getMessage());
		}
	}

	/**
	 * Ensures a usable last sync time exists by trying three steps in order. It keeps a stored
	 * nonzero value if there is one, else takes the smallest ts from the cron table, else falls
	 * back to two months before now.
	 */
	public static void verifyTimestamp(){
		if (hasLastSyncTime()) return;
		if (syncFromLeastTimestamp()) return;
		resetTimestamp();
	}

	private static void resetTimestamp(){
		try {
			String userId = LoggerHolder.getLogger().getSessionStore().getUserId();
			LoggerHolder.getLogger().getLogger().warn("CronManager verifyTimestamp: Crontable and cron_last_sync_time both are empty");
			Calendar sCal = Calendar.getInstance();
			sCal.setTime(new Date());
			sCal.add(Calendar.MONTH, -2);
			// For example, 2,000,000,999 ms becomes "2000000" after the integer division.
			String timestamp = String.valueOf(sCal.getTimeInMillis() / 1000);//converting to seconds
			LoggerHolder.getLogger().getLogger().warn("CronManager verifyTimestamp: Setting cron_last_sync_time as "+timestamp);
			updateSyncTime(timestamp, userId, null);
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger().error("CronManager verifyTimestamp "+ex.getMessage());
		}
	}

	/**
	 * Scans all cron jobs for the smallest ts, where 0 means none has been found yet; ts values
	 * 300 then 200 give 200. It returns true once a positive minimum has been written, whether or
	 * not the write reads back. An empty table or a final minimum of 0 returns false, so
	 * verifyTimestamp falls through to resetTimestamp.
	 */
	private static boolean syncFromLeastTimestamp(){
		try {
			long leastTimestamp = 0;
			String userId = LoggerHolder.getLogger().getSessionStore().getUserId();
			LoggerHolder.getLogger().getLogger().info("CronManager verifyTimestamp: cron_last_sync_time is empty. Attempting to get least timestamp from crontable ");
			List<SyncRequest> syncRequests = getAllCronJobs();
			long currentTimestamp;
			for (SyncRequest syncRequest : syncRequests) {
				currentTimestamp = Long.parseLong(syncRequest.getTimestamp());
				if (leastTimestamp == 0 || leastTimestamp > currentTimestamp) {
					leastTimestamp = currentTimestamp;
				}
			}
			if (leastTimestamp > 0) {
				LoggerHolder.getLogger().getLogger().error("CronManager verifyTimestamp: updating cron_last_sync_time with the least timestamp from crontable. timestamp : " + leastTimestamp);
				updateSyncTime(String.valueOf(leastTimestamp), userId, null);
				// Reading the value back confirms the write before the jobs it came from are
				// deleted, because updateSyncTime does not report failure.
				if (leastTimestamp == Long.parseLong(getLastSyncTime(userId))) {
					removeAllCronJobs();
				} else {
					LoggerHolder.getLogger().getLogger().error("CronManager Error occured while saving cron_last_sync_time. ");
				}
				return true;
			}
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger().error("CronManager verifyTimestamp " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Returns true only when the stored value is neither blank nor "0" after trimming. A missing
	 * row gives "0" and a null column or null user gives an empty string, so all three count as
	 * unset.
	 */
	private static boolean hasLastSyncTime(){
		try {
			String userId = LoggerHolder.getLogger().getSessionStore().getUserId();
			String timestamp;
			timestamp = getLastSyncTime(userId);
			if (!org.apache.commons.lang3.StringUtils.isBlank(timestamp) && !timestamp.trim().equals("0")) {
				return true;
			}
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger().error("CronManager verifyTimestamp " + ex.getMessage());
		}
		return false;
	}
}
