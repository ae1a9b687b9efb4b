/*
 * Sends pending course statuses to the server in one batch and pulls each synced user's statuses
 * back into local storage, stamping every saved status with the current Unix time. Both methods
 * log failures and return normally.
 */
package com.elvonia.sync2;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.objects.ObjectHandler;

public class CourseStatusSync {

    private static final String TAG = "b";

    public static void uploadCourseStatus()  {
        try {
            JSONArray statuses = ObjectHandler.getCourseStatusToBeUploaded();
            // A null or empty list makes no request.
            if(statuses == null || statuses.length() ==0) return;

            HttpHelper httpHelper = new HttpHelper();
            // The whole array goes in a single POST; a non-200 reply is only logged, and nothing
            // here marks the statuses as uploaded either way.
            HttpResult httpResponse = httpHelper.post(ApiUrls.setSubscriptionDetails, statuses.toString());
            if(httpResponse.getStatusCode() != HttpURLConnection.HTTP_OK){
                LoggerHolder.getLogger().getLogger().error(TAG + " uploadCourseStatus Error uploading data status: " + httpResponse.getStatusCode());
            }
        }catch (Exception e){
            LoggerHolder.getLogger().getLogger().error(TAG + " uploadCourseStatus " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void downloadCourseStatus(boolean isAuthorized){
        try {
            // isAuthorized is passed through to pick the user ids.
            String[] uids = SyncManager.getSyncUserIds(isAuthorized);
            for(String uid : uids) {
                try {
                    String urlString = ApiUrls.getSubscriptionDetails + "&uid=" + uid;
                    HttpHelper httpHelper = new HttpHelper();
                    HttpResult httpResult = httpHelper.get(urlString);

                    // A missing result or a non-200 status skips that user without logging.
                    if(httpResult ==null || httpResult.getStatusCode() != HttpURLConnection.HTTP_OK){
                        continue;
                    }

                    JSONArray jsonArray = new JSONArray(httpResult.getBody());

                    // An item missing any of nid, uid, status or faculty_id throws and abandons
                    // that user's remaining items; the next user is still tried.
                    for(int i =0; i <jsonArray.length(); i++){
                        JSONObject courseStatus = jsonArray.getJSONObject(i);
                        String nid = courseStatus.getString("nid");
                        String uidStatus = courseStatus.getString("uid");
                        String status = courseStatus.getString("status");
                        String facultyId = courseStatus.getString("faculty_id");

                        // The saved status uses the uid from the item, not the loop's uid, and the
                        // save time is taken again for each item.
                        ObjectHandler.saveCourseStatus(nid, uidStatus, status, facultyId, String.valueOf(CommonUtils.currentUnixTime()));
                    }

                }catch (Exception e){
                    LoggerHolder.getLogger().getLogger().error(TAG + " getCourseStatus uid: " + uid + " err: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            LoggerHolder.getLogger().getLogger().error(TAG + " getCourseStatus " + e.getMessage());
            e.printStackTrace();
        }
    }

}
