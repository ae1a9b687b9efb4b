/*
 * Syncs quiz contests between the local object store and the server. uploadContests posts each
 * locally pending contest, then maps its temporary id to the id the server returns.
 * downloadContests pulls, for each synced user, contests newer than that user's stored timestamp
 * and saves them with their quiz-result relation. updateContest points the quiz results related to
 * a contest at that contest id. Failures are logged rather than thrown, so callers get no error
 * signal.
 */
package com.elvonia.sync2;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.download2.Constants.SyncFlags;
import com.elvonia.objects.ObjectHandler;

public class ContestSync {

    private static String TAG = "SyncContest";

    public static void uploadContests(){
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        // Without an open database nothing is read or uploaded.
        if(databaseManager.getDatabase() ==null) return;
        try {
            // The pending list comes back as JSON text; each entry carries object_id, the local
            // id, and object_value, the payload that is posted as is.
            String content = ObjectHandler.getContestToBeSynced("temp_contest");
            JSONArray jsonArray = new JSONArray(content);

            for (int i = 0; i < jsonArray.length(); i++) {

                // While SyncFlags.syncEnabled is true the method returns at once; it is checked
                // before each item and again after each post, so a response received then is
                // dropped without updating local ids.
                if(SyncFlags.syncEnabled) return;

                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    String objectId = jsonObject.getString("object_id");
                    String urlString = ApiUrls.setUserContestData;

                    HttpHelper httpHelper = new HttpHelper();
                    HttpResult httpResponse = httpHelper.post(urlString, jsonObject.getString("object_value"));

                    if(SyncFlags.syncEnabled) return;

                    // Only an OK reply updates local data; any other status changes nothing here.
                    if (httpResponse.getStatusCode() == HttpResult.CODE_OK) {
                        String strRes = httpResponse.getBody();
                        JSONObject responseJObject = new JSONObject(strRes);
                        String latestId = responseJObject.getString("objectid");
                        // The server's objectid replaces the temporary one in both the review
                        // record and the relations; object_value is reparsed, so text that is not
                        // a JSON object makes this item fail.
                        ReviewSync.updateReview("contest",latestId, "content",new JSONObject(jsonObject.getString("object_value")).toString(), objectId);
                        ObjectHandler.updateRelationObjectId(latestId, objectId);
                    }
                } catch (Exception e) {
                    // A failure on one entry is logged with its index, and the loop moves on to
                    // the next.
                    LoggerHolder.getLogger().getLogger().error(TAG + " uploadContest " + jsonArray.get(i) + " i=" + i + "  err:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(TAG + " uploadContest " + e.getMessage());
        }
    }

    public static void downloadContests(boolean toAll) {
        try {

            // toAll is passed through to choose which user ids are synced.
            String[] userids = SyncManager.getSyncUserIds(toAll);
            for (String uid : userids) {
                String lastTimeStamp = ObjectHandler.getContestLastSyncTime(uid);
                // A user with no stored time sends ts=0.
                if(lastTimeStamp ==null || lastTimeStamp.length()==0){
                    lastTimeStamp = "0";
                }
                String urlString = ApiUrls.getUserContestData + "&uid=" + uid + "&ts=" + lastTimeStamp;

                HttpHelper httpHelper = new HttpHelper();
                HttpResult httpResponse = httpHelper.get(urlString);

                if (httpResponse.getStatusCode() == HttpMessages.Response.Status.OK.getRequestStatus()) {
                    String strRes = httpResponse.getBody();
                    JSONArray jsonArray = new JSONArray(strRes);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String objectid = jsonObject.getString("objectid");
                            JSONObject objectvalue = jsonObject.getJSONObject("objectvalue");
                            // Each item is saved and linked from its quiz result via resultid, and
                            // only then does the user's sync time move to its timestamp, so the
                            // stored time ends as that of the last item that went through fully.
                            ObjectHandler.saveObject("contest",objectid,"content", objectvalue.toString());
                            ObjectHandler.addRelation("quiz_result", objectvalue.getString("resultid") , "contest", objectid, "");
                            String timestamp = objectvalue.getString("timestamp");
                            ObjectHandler.updateContestLastSyncTime(uid, timestamp);

                        }catch (Exception e){
                            // A malformed item is logged and skipped; items after it are still
                            // processed.
                            LoggerHolder.getLogger().getLogger().error(TAG + " getContestFromServer Contest Object is not proper " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Anything thrown outside the per-item try, such as a body that is not a JSON array,
            // ends the loop, so the remaining user ids are not fetched in this call.
            LoggerHolder.getLogger().getLogger().error(TAG + " getContestFromServer " + e.getMessage());
        }
    }

    public void updateContest(String tempcontestid, String contestid){
        try {
            // Relations arrive as JSON array text; removing brackets and quotes and splitting on
            // commas yields the ids, so ["q1","q2"] becomes q1 and q2, while [] becomes a single
            // empty id.
            String relations = ObjectHandler.getRelationsOfType("quiz_result",contestid,"contest");
            if(relations.length()>0){
                relations = relations.replace("[", "");
                relations = relations.replace("]", "");
                relations = relations.replace("\"",  "");
                String[] quizs = relations.split(",");

                for(String quiz : quizs){
                    // A result of zero or less is logged, and the loop still continues with the
                    // next id.
                    int i = ObjectHandler.modifyContestResultId(quiz, contestid);
                    if(i<=0){
                        LoggerHolder.getLogger().getLogger().error(TAG + " updateContestObject is failed ");
                    }
                }
            }
        }catch (Exception e){
            LoggerHolder.getLogger().getLogger().error(TAG + " updateContestObject " + e.getMessage());
        }
    }
}
