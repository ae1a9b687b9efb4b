/*
 * Refreshes each sync user's local subscriptions from the server. A non-empty JSON array reply
 * replaces that user's stored subscriptions: entries with status "0" are deleted, and the rest are
 * added or updated. syncSubscriptions is the entry point that passes isLogin as false. The method
 * returns true when the user loop finishes, and false on a set sync flag, an empty user id or an
 * uncaught error.
 */
package com.elvonia.sync2;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

public class SubscriptionSync {
    private static String logTag = "SubscriptionSync";
    /**
     * The logger and config are read once, when the class is initialized, and every call shares
     * them.
     */
    private static Logger logger = LoggerHolder.getLogger().getLogger();
    private static AppConfig config = AppConfig.getInstance();
    private static String userObjectKey = "userObject";

    public static boolean syncSubscriptions() {
        return updateSubscriptionFromServer(false);
    }

    public static boolean updateSubscriptionFromServer(boolean isLogin) {
        try {
            HttpHelper mgr = new HttpHelper();
            DatabaseManager dbmgr = DatabaseManager.getInstance();
            SQLiteDatabase db = dbmgr.getDatabase();

            String[] uids = SyncManager.getSyncUserIds(isLogin);

            // With no sync user ids, the session's current user id is used instead.
            if (uids == null || uids.length == 0) {
                uids = new String[]{LoggerHolder.getLogger().getSessionStore().getUserId()};
            }

            for (String uid: uids) {
                if (Constants.SyncFlags.syncEnabled) return false;

                // An empty or null id ends the whole run with false, so users after it are not
                // synced.
                if (uid == null || (uid != null && uid.length() <= 0))
                    return false;

                // The time parameter is always sent empty in the request.
                String timeStamp = "";
                if (timeStamp != null && timeStamp.equalsIgnoreCase("null"))
                    timeStamp = "";

                // get data from remote
                String url = Constants.ApiUrls.getUserSubscriptions + "&time=" + timeStamp + "&uid=" + uid;
                HttpResult hs = mgr.get(url);
                if (hs.getStatusCode() == 200 && hs.getBody() != null) {
                    String resp = hs.getBody();
                    resp = resp == null ? "" : resp;

                    JSONArray subscriptionsArray;
                    try {
                        subscriptionsArray = new JSONArray(resp);
                    } catch (Exception ex) {
                        logger.error(logTag + "\n updateSubscriptionFromServer data is not jsonarray = " + ex.getMessage());
                        // A body that is not a JSON array skips this user and moves on to the
                        // remaining users.
                        continue;
                    }
                    // An empty array leaves the stored subscriptions untouched. A non-empty one
                    // clears them first, so afterwards the user's local list holds only what this
                    // reply adds.
                    if (subscriptionsArray != null && subscriptionsArray.length() > 0) {
                        // now sync data to local
                        ObjectHandler.clearUserSubscriptions(uid);
                        for (int i = 0; i < subscriptionsArray.length(); i++) {
                            // Stopping here after the clear leaves only the entries processed so
                            // far.
                            if(Constants.SyncFlags.syncEnabled) return false;

                            try {
                                JSONObject jsonObj = subscriptionsArray.getJSONObject(i);
                                if (jsonObj != null) {
                                    String status = jsonObj.getString("status");
                                    if(status.equalsIgnoreCase("0")) {
                                        logger.error(logTag + "\n updateSubscriptionFromServer subscription delete = " + jsonObj.toString());
                                        // status 0: this subscription was deleted, so delete it from app
                                        ObjectHandler.deleteUserSubscription(jsonObj);
                                    }
                                    else {
                                        ObjectHandler.addOrUpdateUserSubscription(jsonObj);
                                    }
                                }


                            } catch (Exception e) {
                                logger.error(logTag + "\n updateSubscriptionFromServer = " + e.getMessage());
                            }
                        }
                    }

                }
            }
            return true;

        } catch (Exception e) {
            logger.error(logTag + "\n updateSubscriptionFromServer = " + e.getMessage());
        }
        return false;
    }



}
