/*
 * Checks each locally stored SD card against the server for the session's user. The card list
 * comes from the sdcard objects, read decrypted unless the systemtype setting is android. Each
 * card's chipname and cid are sent in a GET request. When a reply's first entry has a status other
 * than 200, all sdcard objects are removed and the app loads the page named by the ERROR_DEVICE
 * setting.
 */
package com.elvonia.sync2;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

/**
 * This class will have functions related to SD Card Id Sync
 */
public class SdCardIdSync {
    //region Constants
    private static String logTag = "SyncSDCardIDS";
    //endregion

    //region Member Variables
    private static SdCardIdSync instance;
    //endregion

    //region Getters
    public static SdCardIdSync getInstance() {
        // The instance is created on a call that finds the field null, and the stored one is
        // returned after that.
        if (instance == null) {
            synchronized (logTag) {
                instance = new SdCardIdSync();
            }
        }
        return instance;
    }
    //endregion

    //region All
    public void checkContentDriveValid() {
        Logger logObj = LoggerHolder.getLogger().getLogger();
        AppConfig config = AppConfig.getInstance();
        String url = Constants.ApiUrls.validateChip;

        try {
            HttpHelper mgr = new HttpHelper();
            String uid = LoggerHolder.getLogger().getSessionStore().getUserId();

            // Without a session user id, nothing is checked.
            if (uid.length() <= 0) return;

            String data = "";

            if (!AppConfig.getInstance().getValue("systemtype").equals("android")) {
                data = ObjectHandler.getDecryptedObjectsOfType("sdcard");
            } else {
                data = ObjectHandler.getObjectsOfType("sdcard");
            }
            // Stops when there is no card data or it is an empty JSON object; otherwise the data
            // must hold an sdcard array.
            if(data==null || data.length()<=0 || data.equals("{}"))return;

            JSONObject resultJSON = new JSONObject(data);
            JSONArray sdcardIDS = resultJSON.getJSONArray("sdcard");
            for (int i = 0; i < sdcardIDS.length(); i++) {
                JSONObject card = sdcardIDS.getJSONObject(i);
                // Both values are URL-encoded as UTF-8, so spaces or & in a chip name do not break
                // the query string.
                String finalUrl = url + "&uid=" + uid + "&chipname=" + URLEncoder.encode(card.getString("chipname"), "UTF-8") + "&chipid=" + URLEncoder.encode(card.getString("cid"), "UTF-8");
                HttpResult hs = mgr.get(finalUrl);

                if(Constants.SyncFlags.syncEnabled) return;

                if (hs.getStatusCode() == 200) {
                    try {
                        String resultStr = hs.getBody();

                        if (resultStr == null || resultStr.length() <= 0) {
                            logObj.error(logTag + "\n isContentDriveValid result data is empty");
                        } else {
                            resultStr = resultStr.trim();
                            // Only a reply that is a JSON array is examined, and only its first
                            // entry; any other 200 body is ignored.
                            if (resultStr.startsWith("[")) {
                                JSONArray res = new JSONArray(resultStr);
                                JSONObject obj = res.getJSONObject(0);
                                int status = obj.getInt("status");
                                String message = obj.getString("message");
                                if (status != 200) {
                                    logObj.error(logTag + "\n isContentDriveValid " + message);
                                    // Removal changes only the stored data; the loop keeps
                                    // checking the cards already read into sdcardIDS.
                                    ObjectHandler.removeObjectByType("sdcard");
                                    String errorPath = LoggerHolder.getLogger().getAppSettings().getBaseUrl() + config.getValue("ERROR_DEVICE");
                                    LoggerHolder.getLogger().getAppSettings().loadPage(errorPath);
                                }
                            }
                        }
                    } catch (Exception ExCR) {
                        logObj.error(logTag + "\n isContentDriveValid " + ExCR.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logObj.error(logTag + "\n isContentDriveValid " + e.getMessage());
        }
    }
    //endregion
}
