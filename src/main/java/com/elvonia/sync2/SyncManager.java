/*
 * Coordinates the app's background sync: runAllSyncs runs the learning, configured, form, upgrade
 * and expired-file steps in that order, and each helper calls the per-area sync classes in a fixed
 * sequence. Between nearly every step the shared Constants.SyncFlags.syncEnabled flag is read, and
 * a true value ends the pass at once, leaving the later steps for the next run. Which areas run is
 * decided by keys in the "sync" config object, read through isSyncEnabled. Other helpers fetch
 * per-user schedules and languages and choose the user ids that the sync classes loop over.
 */
package com.elvonia.sync2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvonia.cron.CronManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.quiz.QuizService;
import com.elvonia.sync.ContentSyncManager;

public class SyncManager {
	private static String TAG = "SyncManager";
	/**
	 * Held for the whole of runAllSyncs, so two callers never run a full pass at the same time;
	 * the other public methods do not take this lock.
	 */
	private static final Object LOCK = new Object();
	public static void runAllSyncs() {
		synchronized (LOCK) {

			Thread.currentThread().setName("BACKGROUND_THREAD");
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			runLearningSyncs();
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			runConfiguredSyncs();
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			runFormSyncs();
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			upgradeApp();
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			FileExpiryManager.deleteExpiredFiles();

		}
	}

	/**
	 * Reads the named key from the "sync" config object and parses it with Boolean.parseBoolean,
	 * so only the text "true" (in any case) enables the area. A missing key or config object is
	 * logged and gives false.
	 */
	public static boolean isSyncEnabled(String settingName) {
		try {
			JSONObject jsonObject = AppConfig.getInstance()
					.getJsonObject("sync");
			boolean status = Boolean.parseBoolean(jsonObject
					.getString(settingName));
			return status;
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(TAG + " checkEnabled "+  e.getMessage());
		}
		return false;
	}

	/**
	 * Sets the user's per-kind sync times to time ("" to fetch everything again on the next pass).
	 * The objects-modified poll time is left as it is.
	 */
	public static void resetUser(String uid, String time) {
		SyncSettingsHelper.setQuizLastSyncTime(uid, time);
		SyncSettingsHelper.setDeletedQuizLastSyncTime(uid, time);
		SyncSettingsHelper.setReviewLastSyncTime(uid, time);
		SyncSettingsHelper.setNotesLastSyncTime(uid, time);
		SyncSettingsHelper.setVideoLastSyncTime(uid, time);
		SyncSettingsHelper.setSubscriptionLastSyncTime(uid, time);
		SyncSettingsHelper.setNotificationLastSyncTime(uid, time);
		SyncSettingsHelper.setScormLastSyncTime(uid, time);
	}

	/**
	 * With false the caller gets every logged-in user; with true it gets a one-element array
	 * holding the session's current user.
	 */
	public static String[] getSyncUserIds(boolean nonBlockedOnly){
		if (!nonBlockedOnly){
			return ObjectHandler.getLoggedInUsers();
		}
		// only the currently logged in user
		String[] uids = new String[1];
		uids[0] = LoggerHolder.getLogger().getSessionStore().getUserId();
		return uids;
	}

	/**
	 * Runs the timestamp check and the device sync, then the group sync if it is configured.
	 */
	public static void runFirstTimeSyncs() {
		try {
			CronManager.verifyTimestamp();

			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			DeviceSync.syncDevice();

			// to handle group sync based on parameter
			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			try {
				JSONObject jsonObject = AppConfig.getInstance().getJsonObject("sync");
				// Group sync runs only when "group_sync" exists and is true; any failure here is
				// logged as a missing parameter and does not stop the outer method.
				if (jsonObject.has("group_sync") && jsonObject.getBoolean("group_sync")) {
					ContentSyncManager syncManager = new ContentSyncManager();
					syncManager.saveAllGroupsForUser();
				} 
			} catch (Exception e) {
				LoggerHolder.getLogger().getLogger().info("Group sync parameter is not added in config");
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(TAG + " RunOnlyFirstTime "+  e.getMessage());
		}
	}

	/**
	 * Downloads the user's batch schedules, saves each one under the BATCH_SCHEDULE type, and
	 * links it to its groups.
	 */
	public static void saveUserSchedule(String uid){
		try {
			String urlString = Constants.ApiUrls.getBatchScheduleByUser + "&uid=" + uid;
			HttpResult httpResult = new HttpHelper().get(urlString);
			if (httpResult.getStatusCode() == HttpResult.CODE_OK) {
				String responseData = httpResult.getBody();
				JSONArray dataArray = new JSONArray(responseData);
				for (int i = 0; i < dataArray.length(); i++) {
					if (Constants.SyncFlags.syncEnabled){
						return;
					}
					JSONObject jsonObject = null;
					// Items may arrive either as JSON text or as objects; parsing the string form
					// first, with getJSONObject as the fallback, accepts both.
					try {
						jsonObject = new JSONObject(dataArray.getString(i));
					} catch (Exception e) {
						jsonObject = dataArray.getJSONObject(i);
					}
					ObjectHandler.saveObject(AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"),
							jsonObject.getString("nid"), "content", jsonObject.toString());
					// "groups" may be an array, giving one relation per id; when getJSONArray
					// throws, the value is read as a single group id.
					if(jsonObject.has("groups")){
						try {
							JSONArray groupjArray = jsonObject.getJSONArray("groups");
							
							for (int j = 0; j < groupjArray.length(); j++) {
								ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupjArray.getString(j), 
										AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), jsonObject.getString("nid"), "");
							}
						} catch (JSONException je) {
							String groupId = jsonObject.getString("groups");
							ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupId, 
									AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), jsonObject.getString("nid"), "");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LoggerHolder.getLogger().getLogger().info("saveUserSchedule for uid: " +uid +  " Error: " + e.getMessage());
		}
	}

	/**
	 * A single try covers the whole sequence, so an exception that escapes any step skips every
	 * later step in this pass.
	 */
	public static void runConfiguredSyncs() {
		try {
			// Sync SCROM Info
			if (SyncManager.isSyncEnabled("scrom_sync")) {
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				ScormSync.uploadScormResults();
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				ScormSync.getScormResultsFromServer(false);
			}

			if (SyncManager.isSyncEnabled("test_box_quiz_sync")) {
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				new QuizService().addActiveQuizesToDownload();

				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				new QuizService().getUnsubmittedQuizResultsOfCompletedQuizes();
			}

			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			// Quiz result download and upload, pending quiz upload and quiz download run on every
			// pass, with no config switch.
			QuizSync.downloadQuizResults(false);

			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			QuizSync.uploadQuizResults();

			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			QuizSync.uploadPendingQuizzes();

			if (SyncManager.isSyncEnabled("review_sync")) {
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				ReviewSync.uploadReviews();
				// Review upload and download run back to back, with no flag check between them.
				ReviewSync.getReviewsFromServer(false);
			}

			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			QuizSync.downloadQuizzes(false);

			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			// Sync Notifications
			if (SyncManager.isSyncEnabled("notification_sync")) {
				// Notification sync checks the stop flag itself between users.
				NotificationSync.syncNotifications();
			}
			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			// Sync notes
			if (SyncManager.isSyncEnabled("notes_sync")) {
				NotesSync.getInstance().createNotes();
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				NotesSync.getInstance().updateNotes();
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				NotesSync.getInstance().getAllNotes();
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				NotesSync.getInstance().deleteNotes();
			}

			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			// Sync Course Status
			if (SyncManager.isSyncEnabled("course_status_sync")) {
				CourseStatusSync.uploadCourseStatus();
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				CourseStatusSync.downloadCourseStatus(false);
			}

			// app settings sync
			if (SyncManager.isSyncEnabled("app_settings_sync")) {
				// Settings, search, contest and forum uploads run without stop checks between them
				// once this point is reached.
				DeviceSync.syncSettings();
			}

			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			// search sync
			if (SyncManager.isSyncEnabled("search_sync")) {
				SearchSync.uploadSearchData();
			}

			// Contest Sync
			if (SyncManager.isSyncEnabled("contest_sync")) {
				ContestSync.uploadContests();
				ContestSync.downloadContests(false);
			}

			if (SyncManager.isSyncEnabled("forum_question")) {
				QuestionUploader.uploadQuestions();
			}
			// Device sync runs last on every pass that reaches this point, whatever the config
			// says.
			DeviceSync.syncDevice();
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(TAG + " " + e.getMessage());
		}

	}

	/**
	 * Pulls learning paths, programs, products and subscriptions, then runs the video view history
	 * exchange and the content drive check.
	 */
	public static void runLearningSyncs() {
		JSONObject syncJSONObject = AppConfig.getInstance().getJsonObject(
				"sync");

		try {
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			// Learning Path Settings

			if (SyncManager.isSyncEnabled("learning_path")) {
				LearningPathSync.getLearningPathSettings();
				// learning path items
				LearningPathSync.getLearningPaths(false);
			}
			if (SyncManager.isSyncEnabled("program_list")) {
				LearningPathSync.getProgramList();
			}

			if (Constants.SyncFlags.syncEnabled){
				return;
			}

			if (SyncManager.isSyncEnabled("product_sync")) {
				DeviceSync.syncUserProducts();
			}
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			SubscriptionSync.updateSubscriptionFromServer(false);

			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			// video view history sync
			VideoViewSync.getVideoViewSettings();

			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			uploadVideoViewHistory();

			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			// check content drive validity
			SdCardIdSync.getInstance().checkContentDriveValid();

		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(TAG + " " + e.getMessage());
		}

	}

	/**
	 * Downloads forms, uploads forms, and then pushes queued file uploads.
	 */
	public static void runFormSyncs() {

		try {
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			//Download Forms
			Form.downloadAllForms();
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			//Upload Forms
			Form.uploadAllForms();
			// Uploads the page queued for later (upload id "0")
			JSONArray uploads = FileManager.getPendingUploads("0");
			// Upload status moves to "1" before sending and to "2" only on CODE_OK; a failed
			// upload stays at "1", and rows whose local file is missing keep their status.
			for (int i = 0; i < uploads.length(); i++) {
				JSONObject upload = uploads.getJSONObject(i);
				if (FileManager.fileExists(upload.getString("local_url"))) {
					FileManager.updateUploadStatus(upload.getString("id"), "1");
					if (FileManager.uploadFile(upload.getString("server_url"), upload.getString("local_url")).getStatusCode() == HttpResult.CODE_OK)
						FileManager.updateUploadStatus(upload.getString("id"), "2");
				}
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(TAG + " Syncjob 3"+  e.getMessage());
		}

	}

	public static void upgradeApp() {
		try {

			AppConfig appConfig = AppConfig.getInstance();
			Boolean useAppstore = Boolean.parseBoolean(appConfig.getValue("use_appstore"));
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(TAG + " upgradeApp "+  e.getMessage());
		}
	}

	/**
	 * Fetches every language for the current session user and stores each one under type "lang",
	 * keyed by its tid; a non-OK response changes nothing.
	 */
	public static void saveUserLanguages(){
		try {
			String uid = LoggerHolder.getLogger().getSessionStore().getUserId();
			String languageUrl = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getalllanguages";
			String urlString = languageUrl + "?uid="+ uid + "&auth=true";
			HttpResult httpResult = new HttpHelper().get(urlString);
			if (httpResult.getStatusCode() == HttpResult.CODE_OK) {
				String responseData = httpResult.getBody();
				JSONArray dataArray = new JSONArray(responseData);
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject jsonObject = dataArray.getJSONObject(i);
					ObjectHandler.saveObject("lang", jsonObject.getString("tid"), "content", jsonObject.toString());
				}
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().info(TAG + " saveUserLanguage "+  e.getMessage());
		}
	}

	/**
	 * Exchanges video view history and uploads PDF history, using VideoViewSync's stopped flag so
	 * that only one run happens at a time.
	 */
	public static void uploadVideoViewHistory(){

		// A set flag means another run is already in progress, so this call returns without doing
		// anything.
		if (VideoViewSync.isStopped()){
			LoggerHolder.getLogger().getLogger().info(TAG + "\n uploadVideoViewHistory Triggered by UIThread..");
			return;
		}

		try {
			VideoViewSync.setStopped(true);

			VideoViewSync.updateVideoViewHistory();
			if (Constants.SyncFlags.syncEnabled){
				// Returning here still passes through finally, so the flag is cleared; the server
				// fetch and the PDF upload are skipped.
				return;
			}

			VideoViewSync.fetchServerVideoViewHistory(false);

			PdfHistorySync.uploadAllPdfHistory();

		} finally {
			// The flag is cleared even when a step throws, so a failed run never blocks later
			// ones.
			VideoViewSync.setStopped(false);
		}
	}

}
