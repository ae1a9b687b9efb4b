/*
 * Provides static helpers for the sync flow. They list local group links whose ids the server no
 * longer reports, and act on notification payloads by downloading forms or by saving event data to
 * files registered as pending events. They also queue file downloads, wrap a GET call's body and
 * status in JSON, and map event names to object types. Most helpers log their failures and return
 * a fallback such as an empty list, false, a status -1 JSON or the event name rather than
 * throwing.
 */
package com.elvonia.sync;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.objects.PendingEvents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUtil {
	/**
	 * Filled with the skipped names on the first call of getObjectTypeFromEventName.
	 */
	private static List<String> skippedEvents = new ArrayList<String>();

	/**
	 * Returns the ids of the groups that the course (the first argument) is linked from locally and
	 * that are absent from activeCourses, the course's current group ids. Any failure is logged and
	 * returns the ids gathered so far, possibly none.
	 */
	public static List<String> getDeletedObjectIds(String groupId, JSONArray activeCourses) {
		List<String> deletedCourses = new ArrayList<String>();
		try {
			JSONArray offlineCourses = new JSONArray(ObjectHandler.getRelationObjects(Constants.ContentTypes.groupObjectType, groupId, Constants.ContentTypes.courseObjectType));
			// Active ids are put into a map so each local link is checked by key lookup. For
			// example, active [a, b] with local links a and c yields [c].
			Map<String, String> coursesTemp = new HashMap<String, String>();
			for (int i = 0; i < activeCourses.length(); i++) {
				coursesTemp.put(activeCourses.getString(i), "");
			}
			for (int i = 0; i < offlineCourses.length(); i++) {
				JSONObject offlineCourse = new JSONObject(offlineCourses.get(i).toString());
				String id = offlineCourse.getString("object_id");
				if (!coursesTemp.containsKey(id)) {
					deletedCourses.add(id);
				}
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error("SyncUtil getDeletedGroupsForChapter " + e.getMessage());
		}
		return deletedCourses;
	}

	/**
	 * Any exception from FileExpiryManager counts as not added.
	 */
	public static boolean isFileAdded(String fileId) {
		try {
			return FileExpiryManager.isFileAdded(fileId);
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error("SyncUtil isFileAddedForDownload failed " + e.getMessage());
			return false;
		}
	}

	/**
	 * Handles two action types, matched ignoring case, whose action_data is a JSON string holding
	 * a data array. add_Form downloads each listed form by url and formId, and add_pending_event
	 * writes each entry's trimmed data to its own file and registers it as a FORMDOWNLOAD pending
	 * event. Both then start the background job and return true. Any other type, or an exception
	 * part-way through, returns false after logging and leaves the items already handled in place.
	 */
	public static boolean handleNotificationActions(JSONObject jsonObject) {
		try {
			String actionType = jsonObject.getString("action_type");
			if (actionType.equalsIgnoreCase("add_Form")) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.getString("action_data"));
				JSONArray forms = jsonObject2.getJSONArray("data");
				for (int i = 0; i < forms.length(); i++) {
					JSONObject form = forms.getJSONObject(i);
					Form.downloadForm(form.getString("url"), form.getString("formId"));
				}
				AppBootstrap.getInstance().startBackgroundJob();
				return true;
			} else if (actionType.equalsIgnoreCase("add_pending_event")) {
				JSONObject jsonObject2 = new JSONObject(jsonObject.getString("action_data"));
				JSONArray pendingEvents = jsonObject2.getJSONArray("data");
				for (int i = 0; i < pendingEvents.length(); i++) {
					JSONObject pendingEvent = pendingEvents.getJSONObject(i);
					String url = pendingEvent.getString("url");
					String eventName = pendingEvent.getString("formId");
					String eventdata = pendingEvent.getString("data");
					// The file is named by the current time in milliseconds and the event's index,
					// and written without append.
					String filePath = Constants.StoragePaths.getDownloadDirectory() + "/" + Calendar.getInstance().getTimeInMillis() + "_" + i + ".txt";
					// An entry whose directory, file or write step fails is skipped without
					// logging, and the loop moves on to the next entry.
					if (FileUtils.ensureParentDirectory(filePath)) {
						if (FileUtils.createFileIfMissing(filePath)) {
							if (FileUtils.writeStringToFile(filePath, eventdata.trim(), false)) {
								PendingEvents.setPendingEvent(url, eventName, "FORMDOWNLOAD", filePath);
							}
						}
					}
				}
				AppBootstrap.getInstance().startBackgroundJob();
				return true;
			}
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error("SyncUtil checkForNotificationActions " + e.getMessage());
		}
		return false;
	}

	/**
	 * Queues an asynchronous download and starts downloads only when the sync field is false; when
	 * it is true, nothing happens here. A missing sync field or bad JSON throws JSONException,
	 * which is logged.
	 */
	public static void downloadFile(String fileDetails) {
		try {
			JSONObject jsonobj = new JSONObject(fileDetails);
			Boolean isAsync = jsonobj.getBoolean("sync");
			if (!isAsync) {
				FileManager.addAsyncDownload(jsonobj);
				LoggerHolder.getLogger().getAppSettings().startDownloads();
			}
		} catch (JSONException e) {
			LoggerHolder.getLogger().getLogger().error("SyncUtil downloadFile " + e.getMessage());
		}
	}

	/**
	 * Returns {"data": body, "status": code} from the GET, with the status as a number. If the
	 * call or the JSON building throws, the preset result is returned instead, with empty data and
	 * status "-1" as a string.
	 */
	public static String makeHttpGetCall(String url) {
		String result = "{\"data\" : \"\",\"status\":\"-1\"}";
		HttpResult httpResult = HttpResult.empty();
		try {
			HttpHelper httpClient = new HttpHelper();
			httpResult = httpClient.get(url);
			JSONObject jsonObj = new JSONObject();
			result = jsonObj.put("data", httpResult.getBody()).put("status", httpResult.getStatusCode()).toString();
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error("SyncUtil MakeHttpGetCall " + e.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Maps an event name to an object type using only the part before the first hyphen, so
	 * quizzes-17 maps to quizObjectType. Prefixes objectsmodified, notifications and folder return
	 * null. A prefix that matches no rule is returned as it is, and an exception returns the full
	 * original name.
	 */
	public static String getObjectTypeFromEventName(String eventName) {
		String defaultReturn = eventName;
		try {
			if (skippedEvents.size() == 0) {
				skippedEvents.add("objectsmodified");
				skippedEvents.add("notifications");
				skippedEvents.add("folder");
			}
			eventName = eventName.split("-")[0];
			if (skippedEvents.contains(eventName)) {
				return null;
			}
			if (Constants.ContentTypes.categoryObjectType.equals(eventName) || Constants.ContentTypes.courseObjectType.equals(eventName) || Constants.ContentTypes.chapterObjectType.equals(eventName) || Constants.ContentTypes.videoObjectType.equals(eventName)) {
				return eventName;
			}
			// Cuts the five characters of order, so a prefix xorder returns x; this runs before
			// the prefix rules below.
			if (eventName.endsWith("order")) {
				return eventName.substring(0, eventName.length() - 5);
			}
			if (eventName.startsWith("book")) {
				return Constants.ContentTypes.bookObjectType;
			}
			if (eventName.startsWith("resource")) {
				return Constants.ContentTypes.videoObjectType;
			}
			if (eventName.startsWith("quiz")) {
				return Constants.ContentTypes.quizObjectType;
			}
			if (eventName.startsWith("supportdoc")) {
				return Constants.ContentTypes.supportDocsObjectType;
			}
			if ("contentSubtitle".equals(eventName)) {
				return Constants.ContentTypes.contentSubtitle;
			}
			if ("group".equals(eventName)) {
				return Constants.ContentTypes.groupObjectType;
			}
			if ("test_collection".equals(eventName)) {
				return "test_collection";
			}
			defaultReturn = eventName;
		} catch (Exception e) {
			LoggerHolder.getLogger().getLogger().error("SyncUtil getObjectTypeFromEventName " + e.getMessage());
		}
		return defaultReturn;
	}
}
