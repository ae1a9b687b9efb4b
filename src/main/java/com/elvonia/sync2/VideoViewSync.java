/*
 * Moves video view history between the local videoviewhistory table and the server, and fetches
 * the video display settings. updateVideoViewHistory fills in empty uids, then posts each
 * logged-in user's pending rows; after a 200 reply it deletes other users' uploaded rows and marks
 * the rest as uploaded. fetchServerVideoViewHistory pulls each sync user's server records from
 * their last sync timestamp and stores them locally. The loops return early whenever
 * Constants.SyncFlags.syncEnabled is true, and the static logger, config and stopped flag are
 * shared by all callers.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewSync {
    private static String TAG = "SyncVideo";
    private static Logger logger = LoggerHolder.getLogger().getLogger();
    private static AppConfig config = AppConfig.getInstance();
    /**
     * Only read and written through isStopped and setStopped.
     */
    private static boolean stopped = false;

    /**
     * Update video view history
     */
    public static void updateVideoViewHistory() {
        //get all video view logs from the local database and upload them to the central server
        try {
            // End times are refreshed first so the history read below for each user includes them.
            ObjectHandler.updateVideoViewEndTimes();

            final String uid = LoggerHolder.getLogger().getSessionStore().getUserId();
            // Rows recorded without a user are assigned to the current session user before any
            // per-user history is read.
            updateVideoViewHistoryUid(uid);

            HttpHelper instance = new HttpHelper();
            final String[] uids = ObjectHandler.getLoggedInUsers();

            for (int i = 0; i < uids.length; i++) {
                if(Constants.SyncFlags.syncEnabled){
                    return;
                }

                String data = ObjectHandler.getVideoViewHistory(uids[i]);
                // A batch that serialises to exactly an empty videoviewed array, or an empty
                // string, is skipped without a request.
                if (data.equals("{\"videoviewed\":[]}") || data.length() <= 0) {
                    continue;
                }

                // The post body is the same JSON text later parsed by deleteVideoViewHistoryRecord
                // and markContentAsUploaded.
                HttpResult responnse = instance.post(Constants.ApiUrls.videoViewHistory, data);

                // On success, other users' uploaded rows are deleted and this batch's rows are
                // marked uploaded.
                if (responnse.getStatusCode() == 200 && responnse.getBody() != null) {
                    //remove the uploaded entries of other users
                    deleteVideoViewHistoryRecord(data);
                    //mark that the content has been uploaded to the server
                    markContentAsUploaded(data, uids[i]);
                } else {
                    logger.info(TAG + "\n UpdateVideoViewHistory there is no data in server or some exception ");
                }
            }
        } catch (Exception e1) {
            logger.error(TAG + "\n updateVideoViewHistory = " + e1.getMessage());
        }
    }

    /**
     * Delete history record
     *
     * @param viewHistory
     */
    public static void deleteVideoViewHistoryRecord(String viewHistory) {
        try {
            JSONObject vvData = new JSONObject(viewHistory);
            JSONArray viewedArray = vvData.getJSONArray("videoviewed");
            JSONObject tmp;

            if (viewedArray.length() > 0) {
                for (int i = 0; i < viewedArray.length(); i++) {
                    tmp = viewedArray.getJSONObject(i);
                    // Entries of the current session user are kept (compared ignoring case) and
                    // are only marked by markContentAsUploaded; every other user's entry is
                    // deleted by resource id and uid.
                    if (tmp != null && !LoggerHolder.getLogger().getSessionStore().getUserId().equalsIgnoreCase(tmp.getString("uid"))) {
                        ObjectHandler.deleteVideoViewHistoryByResourceId(tmp.getString("resourceid"), tmp.getString("uid"));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(TAG + "\n deleteVideoViewHistoryRecord " + e.getLocalizedMessage());
        }
    }

    /**
     * Mark content as uploaded to the central server
     *
     * @param viewHistory
     * @param UID
     */
    public static void markContentAsUploaded(String viewHistory, String UID) {
        try {

            JSONObject vvData = new JSONObject(viewHistory);
            JSONArray viewedArray = vvData.getJSONArray("videoviewed");
            // The last entry's updatedtime is the cutoff; an empty array makes this lookup throw,
            // which is logged and nothing is marked.
            String serverTime = viewedArray.getJSONObject(viewedArray.length() - 1).getString("updatedtime");

            DatabaseManager temp = DatabaseManager.getInstance();
            SQLiteDatabase database = temp.getDatabase();

            if (database == null) {
                return;
            }
            ContentValues key = new ContentValues();
            key.put("server_time", "uploaded");

            // Only this user's rows not yet marked, with a non-zero duration and an integer
            // updated_time at or below the cutoff, are set to "uploaded"; with a cutoff of 500, a
            // row updated at 600 stays pending.
            String whereCondition = " uid = ? and server_time = '' and duration != '0.0' and CAST(updated_time AS INTEGER) <= ?";

            // Locks on the DatabaseManager instance so the update is serialised with other code
            // that holds the same lock.
            synchronized (temp) {
                database.update("videoviewhistory", key, whereCondition, new String[]{String.valueOf(UID), serverTime});
            }
        } catch (Exception e) {
            logger.error(TAG + "\n setContentAsUploaded " + e.getLocalizedMessage());
        }
    }


    /**
     * Get video view history from the central server
     */
    public static void fetchServerVideoViewHistory(boolean syncActive) {

        final HttpHelper instance = new HttpHelper();
        DatabaseManager.getInstance().getDatabase();
        String apiURL;
        String uid;

        // The loop returns early when syncEnabled is set, leaving later users unfetched.
        final String[] uids = SyncManager.getSyncUserIds(syncActive);
        for(int j=0; j< uids.length; j++) {
            if(Constants.SyncFlags.syncEnabled){
                return;
            }

            try {
                uid = uids[j];
                // A null or empty uid ends the whole method, not just this user.
                if (uid == null || (uid != null && uid.length() <= 0)) {
                    logger.error(TAG + "\n updateVideoViewHistory UID is not set ");
                    return;
                }

                final String last_time = SyncSettingsHelper.getVideoLastSyncTime(uid);
                // With no stored sync time the request asks from "0", which fetches the user's
                // full history.
                String ts = "0";
                if (last_time != null && last_time.length() > 0) {
                    ts = last_time;
                }
                apiURL = Constants.ApiUrls.getVideoViewHistory + "&ts=" + ts + "&uid=" + uid;

                HttpResult result = instance.get(apiURL);
                if (result.getStatusCode() == 200 && result.getBody() != null) {

                    String response = result.getBody();

                    JSONArray resultArr = new JSONArray(response);
                    JSONObject resultResource = null;

                    if ((resultArr).length() > 0) {
                        for (int m = 0; m < resultArr.length(); m++) {
                            if(Constants.SyncFlags.syncEnabled){
                                return;
                            }

                            resultResource = resultArr.getJSONObject(m);

                            if (resultResource != null) {
                                // keep the server's duration and reset the local one
                                resultResource.put("serverduration", resultResource.get("duration"));
                                // Setting duration to "0.0" also keeps these server rows out of
                                // the markContentAsUploaded update, which skips a duration of
                                // '0.0'.
                                resultResource.put("duration", "0.0");

                                //store record in the database
                                ObjectHandler.saveVideoViewHistory(resultResource);
                                // The sync time advances after each saved record, so an
                                // interrupted run resumes from the last record saved.
                                SyncSettingsHelper.setVideoLastSyncTime(uid, resultResource.getString("timestamp"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(TAG + "\n updateVideoViewHistory = " + e.getMessage());
            }

        }

    }


    /**
     * get video view settings from the server
     */
    public static void getVideoViewSettings() {
        try {
            final HttpHelper instance = new HttpHelper();
            HttpResult result = instance.get(Constants.ApiUrls.getVideoSettings);
            // The flag is checked only after the request has completed, so a stopped sync still
            // makes one request.
            if(Constants.SyncFlags.syncEnabled){
                return;
            }

            if (result.getStatusCode() == 200 && result.getBody() != null) {
                String response = result.getBody();
                JSONObject videoSettingsObj = new JSONObject(response);
                JSONObject finalData = new JSONObject();

                try {
                    // the setting may be a plain boolean

                    String data = videoSettingsObj.get("show_user_name").toString();
                    // A boolean or the strings true and false are stored as a plain boolean under
                    // show_user_name.
                    if (data.equalsIgnoreCase("false") || data.equalsIgnoreCase("true")) {
                        finalData.put("show_user_name", Boolean.parseBoolean(data));
                    } else {
                        LoggerHolder.getLogger().getLogger().error("getVideoViewSettings data " + data);
                        // Any other value throws to reach the object form below; an object value
                        // also lands here, since its text is neither true nor false.
                        throw new JSONException("");
                    }
                } catch (JSONException e) {

                    // If show_user_name is missing or not an object, this throws to the outer
                    // catch and nothing is saved.
                    JSONObject data = videoSettingsObj.getJSONObject("show_user_name");
                    finalData.put("time_interval", data.getString("time_interval"));
                    finalData.put("value", data.get("value"));
                    finalData.put("server_data", videoSettingsObj);
                    // user_info "1" maps to user_name and "2" to user_email; any other code leaves
                    // user_info out.
                    if (data.getString("user_info").equals("1")) {
                        finalData.put("user_info", "user_name");
                    } else if (data.getString("user_info").equals("2")) {
                        finalData.put("user_info", "user_email");
                    }
                }

                // Either form is saved under the same video_settings object, replacing the earlier
                // settings.
                ObjectHandler.saveObject("video_settings", "video_settings", "content", finalData.toString());
            }
        } catch (Exception e1) {
            LoggerHolder.getLogger().getLogger().error(TAG +  "\n getVideoViewSettings = " + e1.getMessage());
        }
    }

    /**
     * Upload complete video view history
     */
    public static void uploadCompleteVideoViewHistory(String uid) {
        //get all video view logs of the user from the local database and upload them to the central server
        try {

            final JSONArray videoViewedArr = ObjectHandler.getVideoViewHistoryForUser(uid);
            String data = videoViewedArr.toString();

            // Wraps the user's full local history as {"videoviewed" : [...]}, the same key the
            // incremental upload uses.
            String jsonEntity = "{\"videoviewed\" : " + data
                    + "}";

            String vvh = Constants.ApiUrls.uploadVvhLog + "&uid=" + uid;
            final HttpHelper instance = new HttpHelper();
            HttpResult result = instance.post(vvh, jsonEntity);
            // The status code is only logged, at error level; no local rows are marked or deleted
            // afterwards.
            LoggerHolder.getLogger().getLogger().error(TAG + " uploadCompleteVideoViewHistory " + result.getStatusCode());
        } catch (Exception e1) {
            LoggerHolder.getLogger().getLogger().error(TAG + " uploadCompleteVideoViewHistory Error: " + e1.getMessage());
        }
    }

    public static void setStopped(boolean stopped) {
        VideoViewSync.stopped = stopped;
    }
    private static void updateVideoViewHistoryUid(String uid) {
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
            ContentValues values = new ContentValues();
            values.put("uid",uid);

            // The where clause has no placeholders, so an empty argument array is passed; every
            // row with a null or empty uid gets the given uid.
            database.update("videoviewhistory",values,"uid is null OR uid = ''",new String[]{});
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " updateVideoViewHistoryUid " + ex.getMessage());
        }
    }

    public static boolean isStopped() {
        return stopped;
    }
}
