/*
 * Pulls general notifications for each logged-in user, stores them locally, shows a device
 * notification for each new or changed one not yet marked shown, and runs command words embedded
 * in the notification text. syncNotifications first replays the FCM notifications recorded in the
 * session store, then fetches from the server user by user. A paragraph whose whole text is a
 * command word triggers an app action; for six of the eight commands it also reports the
 * notification to the server, and on success the local row is removed. When
 * Constants.SyncFlags.syncEnabled is true, a run stops between users and between items.
 */
package com.elvonia.sync2;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.database.DatabaseUpdater;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.download2.UserHelper;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

public class NotificationSync {
	private static final String TAG = "i";
	private static Logger logger = LoggerHolder.getLogger().getLogger();
	private static AppConfig config = AppConfig.getInstance();

	/**
	 * The FCM replay runs first so its stored shown flags are in place before server items are
	 * compared with them.
	 */
	public static void syncNotifications() {
		updateShownFcmNotifications();
		String[] uidList = ObjectHandler.getLoggedInUsers();
		for (String uid : uidList) {
			if (Constants.SyncFlags.syncEnabled){
				return;
			}
			getNotificationsFromServer(uid);
		}
	}

	/**
	 * Fetches the user's notifications newer than the saved time and processes them one by one,
	 * saving progress as it goes.
	 */
	public static void getNotificationsFromServer(String uid) {
		try {
			HttpHelper httpHelper = new HttpHelper();
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();


			if (uid == null || (uid != null && uid.length() <= 0)) {
				logger.info("" + TAG + "\n SyncNotification UID is not set ");
				return;
			}
			String latestCreated = SyncSettingsHelper.getNotificationLastSyncTime(uid);

			// When no sync time is stored, the start is the user's "created" value from the first
			// user-info record minus one (for example 500 becomes 499); a value that is not a
			// number is used unchanged.
			if (latestCreated == null || (latestCreated != null && latestCreated.length() <= 0)) {
				try {
					String userTable = UserHelper.getInstance().getUserInfo();
					if (userTable != null && userTable.length() > 0) {
						// A "{}" user info leaves the time unset, and the check below turns that
						// into "0"; any parse failure also falls back to "0".
						if (!userTable.equals("{}")){
							JSONArray jsonArray = new JSONArray(userTable);
							JSONObject c = jsonArray.getJSONObject(0);
							latestCreated = c.getString("created");
							try {
								long oneMinPrior = Long.parseLong(latestCreated) - 1l;
								latestCreated = String.valueOf(oneMinPrior);
							} catch (Exception ex) {
								// ignore
							}
						}
					} else {
						latestCreated = "";
					}
				} catch (Exception ex) {
					latestCreated = "";
				}
			}

			if (latestCreated == null || latestCreated.length() == 0) {
				latestCreated = "0";
			}

			String apiUrl = Constants.ApiUrls.getAllNotifications + "&ts=" + latestCreated + "&type=general&uid=" + uid + "";
			HttpResult result = httpHelper.get(apiUrl);
			if (result.getStatusCode() == 200 && result.getBody() != null) {
				String json = result.getBody();

				JSONArray array = new JSONArray(json);
				if (array.length() > 0) {
					// The array is walked from its last element to its first.
					for (int i = array.length()-1; i >= 0; i--) {
						if (Constants.SyncFlags.syncEnabled){
							return;
						}
						try {
							JSONObject jsonObject = array.getJSONObject(i);
							// Items without a usable nid are skipped; the inner try means one
							// malformed item only loses that item.
							if (jsonObject == null || !jsonObject.has("nid") || jsonObject.isNull("nid")) {
								continue;
							} 
							String nid = jsonObject.getString("nid");
							
							//Set isShown value while updating object
							String shownValue = ObjectHandler.isNotificationShown(uid, nid);
							
							// The current shown flag is passed back in so the stored row keeps it;
							// only when the store reports a change does the item go on to commands
							// and display.
							boolean isUpdated = ObjectHandler.addOrUpdateUserNotification(uid, nid, jsonObject.toString(), jsonObject.getString("modified"), shownValue);
							if (isUpdated) {
								if (Constants.SyncFlags.syncEnabled){
									return;
								}
								String title = jsonObject.getString("title").replace("&nbsp;", " ");
								String type = jsonObject.getString("c_type");
								String baseUrl = AppConfig.getInstance().getValue("LOCALDOMAIN");
								String contentId = jsonObject.getString("nid");
								String description = "";
								String plainDescription ="";
								String imageUrl ="";
								if (jsonObject.has("description")) {
									description = jsonObject.getString("description");
								}
								// Tags are stripped with a regex and HTML entities are decoded,
								// giving the plain text used as the notification body.
								if(description != null && description.length() > 0)
									plainDescription = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(description.replaceAll("\\<.*?>","")).trim();
								else
									plainDescription =  description;
								
								// Commands and the image are read from the raw HTML, not from the
								// stripped text.
								if (description != null && description.length() > 0) {
									checkForNotifCommands(jsonObject.getString("nid"), description, uid);
									imageUrl = extractImageUrl(description);
								}

								// Items already marked "1" are stored but not shown again, so
								// changing an already shown notification never pops it up a second
								// time.
								if (!shownValue.equals("1")) {
									if( imageUrl != null && imageUrl.length() > 0) { 
										LoggerHolder.getLogger().getAppSettings().showImageNotification(title, jsonObject.toString(), imageUrl, plainDescription);
									} else {
										LoggerHolder.getLogger().getAppSettings().showNotification(title, jsonObject.toString(), plainDescription);
									}
								}
								// The time follows each updated item's "modified" value, so after
								// a full loop it holds the value of the lowest-index item that
								// changed.
								SyncSettingsHelper.setNotificationLastSyncTime(uid, jsonObject.getString("modified"));
							}

						} catch (Exception ex) {
							logger.info("" + TAG + "\n Notification object is not proper = " + ex.getMessage());
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.info("" + TAG + "\n getNotificationFromServer = " + ex.getMessage());
		}
	}

	/**
	 * Posts the notification id to the delete endpoint (in the query and as a JSON body) and, on
	 * CODE_OK, removes the local row.
	 */
	private static void reportNotificationShown(String nid, String uid) {
		try {
			// Ids starting with "fcm" are never reported, so their local rows stay.
			if (nid.startsWith("fcm")){
				return;
			}
			JSONObject object = new JSONObject();
			object.put("nid", nid);
			object.put("uid", uid);
			String apiUrl = Constants.ApiUrls.deleteNotification + "&nid="+nid + "&uid="+uid;
			HttpResult result = new HttpHelper().post(apiUrl, object.toString());
			if (result.getStatusCode() == HttpResult.CODE_OK) {
				deleteUserNotification(nid, uid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}


	/**
	 * Scans each <p> of the description for a command word; any error is logged and stops the
	 * scan.
	 */
	public static void checkForNotifCommands(String nid, String desc, String uid) {
		try {
			org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(desc);
			if (doc == null) {
				return;
			}

			org.jsoup.select.Elements pCollections = doc.select("p");
			if (pCollections == null) {
				return;
			}
			for (org.jsoup.nodes.Element p : pCollections) {
				if (p == null) {
					return;
				}
				String pNode = p.toString();
				// jsoup renders the element together with its tags, and only a bare "<p>" opener
				// is stripped, so a paragraph with attributes keeps its markup and never matches a
				// command.
				if (pNode.startsWith("<p>")) {
					pNode = p.toString();
					pNode = pNode.replace("<p>", "");
					pNode = pNode.replace("</p>", "");
				}
				// Example: "<p> Sync DB&nbsp;</p>" becomes " Sync DB&nbsp;", then "SyncDB&nbsp;",
				// then "SyncDB", and finally "SYNCDB".
				String text = pNode.trim().replace(" ", "").replace("&nbsp;", "").toUpperCase();

				switch (text) {
					case "SYNCDB":
						DatabaseUpdater.getInstance().checkForUpdate();
						break;
					case "UPLOADVVH":
						VideoViewSync.uploadCompleteVideoViewHistory(uid);
						break;
					case "MAILDB":
						FileManager.sendDatabaseBackup();
						break;
					case "LOGOFF":
						AppBootstrap.getInstance().logOffUser();
						break;
					case "CLEARDATA":
						AppBootstrap.getInstance().deleteUserData();
						break;
					// Here continue moves on to the next paragraph, so block, unblock and
					// unrecognised text all skip the report below.
					case "BLOCKUSER":
						AppBootstrap.getInstance().blockUser(uid);
						continue;
					case "UNBLOCKUSER":
						AppBootstrap.getInstance().unblockUser(uid);
						continue;
					case "FORCESYNC":
						LoggerHolder.getLogger().getSessionStore().setUserData("user_force_sync", "true");
						AppBootstrap.getInstance().startBackgroundJob();
						break;
					default:
						continue;
				}
				// This line is reached only through break, that is, after one of the six other
				// commands has run.
				reportNotificationShown(nid, uid);
			} // end of paragraph check
		} catch (Exception ex) {
			LoggerHolder.getLogger().getLogger().info( "checkForNotifCommands " + ex.getMessage());
		}
	}

	/**
	 * Returns the src of the first <img>, or an empty string when there is none or parsing fails.
	 */
	public static String extractImageUrl(String description) {
		String imgAbsUrl ="";
		try {
			org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(description);
			org.jsoup.nodes.Element img = doc.select("img").first();
			if (img != null) {
				imgAbsUrl = img.attr("src");
			}
			// "http:" is prepended, so a protocol-relative src beginning with "//" becomes an http
			// URL; https sources already start with "http" and are kept as they are.
			if (imgAbsUrl != null && imgAbsUrl.length() > 0 && !imgAbsUrl.startsWith("http")) {
				imgAbsUrl = "http:" + imgAbsUrl;
			}
		} catch (Exception ex){
			LoggerHolder.getLogger().getLogger().info("Error fetching the image url " + ex.getMessage());
		}
		return imgAbsUrl;
 	}


 	/**
 	 * Applies the FCM notifications queued in the session value "shown_fcm_notification", then
 	 * empties the queue.
 	 */
 	public static void updateShownFcmNotifications(){
 		try {
	 		String notificationList = LoggerHolder.getLogger().getSessionStore().getUserValue("shown_fcm_notification");
	 		JSONArray jArray = new JSONArray(notificationList);
	 		for (int i = 0; i < jArray.length(); i++) {
	 			// Each entry is a string holding a JSON object with uid, nid, value, serverTime
	 			// and isShown.
	 			JSONObject jObject = new JSONObject(jArray.getString(i));
	 			String uid = jObject.getString("uid");
	 			String nid = jObject.getString("nid");
	 			String value = jObject.getString("value");
	 			String serverTime = jObject.getString("serverTime");
	 			String isShown = jObject.getString("isShown");
	 			// Commands in the stored payload's description run before the row is saved, just
	 			// as they do for server notifications.
	 			String desc = new JSONObject(value).optString("description", "");
	 			checkForNotifCommands(nid, desc, uid);

	 			ObjectHandler.addOrUpdateUserNotification(uid, nid, value, serverTime, isShown);
	 		}
	 	} catch(Exception ex) {
	 		LoggerHolder.getLogger().getLogger().info(TAG + " updateShownFCMNotification " + ex.getMessage());
	 	} finally {
	 		// The queue is cleared in finally, so the entries after a failing one are dropped
	 		// rather than retried.
	 		LoggerHolder.getLogger().getSessionStore().setUserData("shown_fcm_notification", "[]");	
	 	}
 	}

	/**
	 * Deletes only the row whose object_id matches the notification id for this user; errors are
	 * printed and otherwise ignored.
	 */
	private static void deleteUserNotification(String nodeId, String uid) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		try {
			String where1 = "object_id = ? and uid = ?";
			db.delete("usernotification", where1, new String[]{nodeId, uid});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
