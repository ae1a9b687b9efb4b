/*
 * Pushes each user's locally created, edited and deleted notes to the server and pulls the
 * server's note changes back into local storage, one user at a time from
 * SyncManager.getSyncUserIds(false). Every method reads Constants.SyncFlags.syncEnabled before
 * each user and after network work, and returns at once when it is true, which is how a running
 * pass is cut short. Each user is handled inside its own try block, so a failure for one user is
 * logged and the loop moves on to the next. SyncManager calls the methods in the order create,
 * update, pull, delete.
 */
package com.elvonia.sync2;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

public class NotesSync {
	private String TAG = "SyncDevice";
	private Logger logger = LoggerHolder.getLogger().getLogger();
	private AppConfig config = AppConfig.getInstance();

	private static NotesSync instance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards; the
	 * instance keeps no per-run state.
	 */
	public static NotesSync getInstance() {
		if (instance == null) {
			instance = new NotesSync();
		}
		return instance;
	}

	/**
	 * Sends all of a user's pending new notes as one JSON batch in a POST and only logs the
	 * outcome; this method does not change local note state.
	 */
	public void createNotes() {

		HttpHelper httpHelper = new HttpHelper();
		String[] uidList = SyncManager.getSyncUserIds(false);
		for (String uid : uidList) {
			try {
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				// Blank user ids are skipped without sending a request.
				if (uid.length() <= 0) {
					continue;
				}
				String jsonData = ObjectHandler.getAllNotesToCreate(uid);
				// An empty string or a literal "[]" (matched ignoring case) means nothing is
				// pending, so no request is made for this user.
				if (jsonData.length() <= 0 || jsonData.equalsIgnoreCase("[]"))  {
					// There no data to sync notes
					logger.info("" + TAG + "\n There is no notes to Create.. ");
					continue;
				}
				// The uid goes in the query string and the batch goes in the request body.
				String apiUrl = Constants.ApiUrls.createNote + "&uid=" + uid;
				HttpResult result = httpHelper.post(apiUrl, jsonData);

				// The flag is checked again after the request, so a cancelled pass stops before
				// logging, even though the server has already received the batch.
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				if (result.getStatusCode() == 200) {
					logger.info("Notes uploaded successfully");
				} else {
					logger.info("" + TAG + "\n Failed to upload the notes ");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.info("Error in create notes for user : " + uid + " message: " + ex.getMessage());
			}
		}
	}

	/**
	 * Works like createNotes, but takes the pending edits and posts them to the update endpoint;
	 * only a non-200 response is logged.
	 */
	public void updateNotes() {
		HttpHelper httpHelper = new HttpHelper();
		String[] uidList = SyncManager.getSyncUserIds(false);
		for (String uid : uidList) {
			try {
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				if (uid.length() <= 0) {
					continue;
				}
				String jsonData = ObjectHandler.getAllNotesToUpdate(uid);
				if (jsonData.length() <= 0 || jsonData.equalsIgnoreCase("[]") ) {
					// There no data to sync notes
					logger.info("" + TAG + "\n There is no notes to Create.. ");
					continue;
				}
				String apiUrl = Constants.ApiUrls.updateNote + "&uid=" + uid;
				HttpResult result = httpHelper.post(apiUrl, jsonData);
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				if (result.getStatusCode() != 200) {
					logger.info("" + TAG + "\n Failed to upload the notes ");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.info("Error in update notes for user" + uid + " message: " + ex.getMessage());
			}
		}
	}

	/**
	 * Pulls the notes changed since the user's last pull and applies each one locally, either as a
	 * delete or as an add-or-update.
	 */
	public void getAllNotes() {
		String[] uidList = SyncManager.getSyncUserIds(false);
		for (String uid : uidList) {
			try {
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				HttpHelper httpHelper = new HttpHelper();
				if (uid.length() <= 0) {
					continue;
				}

				// The last stored "changed" value is the resume point; when none is stored, the
				// request is sent with ts=0.
				String latestChanged = SyncSettingsHelper.getNotesLastSyncTime(uid);
				if (latestChanged == null || latestChanged.length() == 0) {
					latestChanged = "0";
				}
				String apiUrl = Constants.ApiUrls.getNotesOfUser + "&uid=" + uid + "&ts=" + latestChanged;
				HttpResult result = httpHelper.get(apiUrl);
				if (result.getStatusCode() == 200) {
					String jsonData = result.getBody();
					if (jsonData.length() > 0 || jsonData == null) {
						JSONArray array = new JSONArray(jsonData.trim());
						if (array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								if (Constants.SyncFlags.syncEnabled){
									return;
								}
								JSONObject object = array.getJSONObject(i);
								if (object != null) {
									// A "delete" entry removes the local note by its server nid
									// and does not move the sync time forward.
									if (object.getString("op").equalsIgnoreCase("delete")) {
										ObjectHandler.deleteUserNote(object.getString("nid"));
									} else {
										// Example: resourceid 42 and duration 90 give
										// temp_notes_42_90; if a note with that id exists for the
										// record's uid, the server nid moves to server_nid and the
										// record is stored under the temporary id.
										String tempNid = "temp_notes_" + object.getString("resourceid") + "_" + object.getString("duration");
										boolean isNoteAdded = ObjectHandler.isNoteAdded(object.getString("uid"), tempNid);
										if (isNoteAdded) {
											object.put("server_nid", object.getString("nid"));
											object.put("nid", tempNid);
										}
										ObjectHandler.addOrUpdateNotes(object.toString());
										// The sync time is saved after every stored item, so a
										// pass cancelled partway through the array resumes from
										// the last stored change rather than from the start.
										SyncSettingsHelper.setNotesLastSyncTime(uid, object.getString("changed"));
									}
								}
							}
						}
					}
				} else {
					logger.info("" + TAG + "\n Failed to Get All notes ");
				}
			} catch (Exception ex) {
				logger.info("Error in get All Notes = " + ex.getMessage());
			}
		}
	}

	/**
	 * Posts the user's pending deletions; the server's reply lists the notes it removed, and only
	 * those are deleted locally.
	 */
	public void deleteNotes() {

		String[] uidList = SyncManager.getSyncUserIds(false);
		for (String uid : uidList) {
			try {
				if (Constants.SyncFlags.syncEnabled){
					return;
				}
				HttpHelper httpHelper = new HttpHelper();
				if (uid.length() <= 0) {
					continue;
				}
				String jsonData = ObjectHandler.getAllNotesToDelete(uid);
				if (jsonData.length() <= 0 || jsonData.equalsIgnoreCase("[]") ) {
					// There no data to sync notes
					logger.info("" + TAG + "\n There is no notes to delete.. ");
					continue;
				}
				String apiUrl = Constants.ApiUrls.deleteNote + "&uid=" + uid;
				HttpResult result = httpHelper.post(apiUrl, jsonData);
				if (result.getStatusCode() == 200) {
					String response = result.getBody();

					// An empty reply body ends this user's step and leaves the local notes as they
					// are.
					if (response.length() <= 0) {
						continue;
					}
					JSONArray array = new JSONArray(response);
					if (array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							if (Constants.SyncFlags.syncEnabled){
								return;
							}
							JSONObject object = array.getJSONObject(i);
							if (object != null) {
								ObjectHandler.deleteUserNote(object.getString("nid"));
							}
						}
					}
				} else {
					logger.info("" + TAG + "\n Failed to delete the notes ");
				}
			} catch (Exception ex) {
				logger.info("Error in delete notes = " + ex.getMessage());
			}
		}
	}
}
