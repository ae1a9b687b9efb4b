/*
 * Fetches learning path and program data from the server and stores each response body in the
 * local object store without parsing it. Learning paths are fetched and stored per synced user,
 * while learning path settings and the program list are single shared records.
 * flattenLearningPathJson reshapes name-keyed learning path JSON into an array.
 */
package com.elvonia.sync2;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.objects.ObjectHandler;

public class LearningPathSync {

    private static final String TAG = "f";

    /**
     * Turns an object keyed by path name into an array of its values and writes each key into its
     * value's title field, e.g. {"A":{"n":1}} becomes [{"n":1,"title":"A"}]; an existing title is
     * overwritten, order follows the object's key iteration, and a value that is not an object
     * throws JSONException.
     */
    public static String flattenLearningPathJson(String learningPathJson) throws JSONException {
        JSONObject learningPathObject = new JSONObject(learningPathJson);
        Iterator<String> learningPathKeys= learningPathObject.keys();
        JSONArray learningPathArray = new JSONArray();
        while(learningPathKeys.hasNext()){
            String learningPathName = learningPathKeys.next();
            JSONObject  learningPath = learningPathObject.getJSONObject(learningPathName);
            learningPath.put("title", learningPathName);
            learningPathArray.put(learningPath);
        }

        return  learningPathArray.toString();
    }

    public static void getLearningPathSettings(){
        try {
            // The URL comes from the learning_path_url config value; a reply that is not OK leaves
            // the stored settings as they were.
            HttpResult httpResult = new HttpHelper().get(AppConfig.getInstance().getValue("learning_path_url"));
            if(httpResult.getStatusCode() == HttpMessages.Response.Status.OK.getRequestStatus()){
                ObjectHandler.saveObject("learning_path_settings", "learning_path_settings", "content", httpResult.getBody());
            }
        }catch (Exception e){
            e.printStackTrace();
            LoggerHolder.getLogger().getLogger().error(TAG + " getLearningPathSettings " + e.getMessage());
        }
    }

    /**
     * Drops the session user's stored learning paths, so paths are shown again only once they are
     * fetched for that user.
     */
    public static void reset(){
        ObjectHandler.addOrUpdateLearningPath("[]", LoggerHolder.getLogger().getSessionStore().getUserId());
    }

    public static void getLearningPaths(boolean isAuthorized){
        // Called outside the try, so an exception here reaches the caller.
        String[] uids = SyncManager.getSyncUserIds( isAuthorized);


        // Each user is fetched separately; one user's failure is logged and the rest still run,
        // and a null result or a non-OK status leaves that user's stored paths unchanged.
        for(String uid: uids){
            try {
                String targetUrl = ApiUrls.getLearningPathAbstract + "&uid=" + uid;
                HttpResult httpResult = new HttpHelper().get(targetUrl);
                if(httpResult !=null && httpResult.getStatusCode() == HttpMessages.Response.Status.OK.getRequestStatus()){
                    ObjectHandler.addOrUpdateLearningPath(httpResult.getBody(), uid);
                }

            }catch (Exception e){
                e.printStackTrace();
                LoggerHolder.getLogger().getLogger().error(TAG + " error getting learning path for user: " + uid + " error: " + e.getMessage());
            }
        }

    }

    public static void getProgramList(){
        try {
            HttpResult httpResult = new HttpHelper().get(ApiUrls.programsListUrl);
            // Only an OK reply replaces the single program_list record.
            if(httpResult.getStatusCode() == HttpMessages.Response.Status.OK.getRequestStatus()){
                ObjectHandler.saveObject("program_list", "program_list", "content", httpResult.getBody());
            }
        }catch (Exception e){
            e.printStackTrace();
            LoggerHolder.getLogger().getLogger().error(TAG + " getProgramList " + e.getMessage());
        }
    }
}
