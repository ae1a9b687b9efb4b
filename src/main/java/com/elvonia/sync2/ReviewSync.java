/*
 * Moves quiz reviews between the local objectstore and the server. Pending reviews are rows whose
 * object_id starts with temp_review. uploadReviews posts each one and, on success, re-keys the row
 * to the result_id inside it and points its relations at that id. getReviewsFromServer pulls
 * reviews changed since each user's stored review sync time and saves them under their result_id,
 * linked from the quiz_result of the same id. syncQuizResult moves quiz_result relations from a
 * temporary id to a real one, then writes that id into each linked review.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.h.files.HttpMessages;
import com.elvonia.objects.ObjectHandler;

public class ReviewSync {

    //region Constants
    private static String logTag = "SyncReview";
    //endregion


    //region All above

    private static String queryReviewsByPrefix(String tablePrefix) {
        // Builds a JSON array string of {object_id, object_value} pairs for rows whose object_id
        // begins with tablePrefix, leaving out rows whose value has a result_id starting with
        // temp_quiz. A row whose value is not JSON or has no result_id is skipped by the inner
        // catch, and the scan goes on. A failure outside the row loop returns "[]", so both return
        // paths give a parseable array.
        JSONArray reviewJsonArray = new JSONArray();
        Cursor mCursor = null;

        try {
            String query = "select object_id, object_value from objectstore where object_id like ?";

            DatabaseManager dbManager = DatabaseManager.getInstance();
            SQLiteDatabase db = dbManager.getDatabase();

            // The prefix is bound as a parameter with % appended, so "temp_review" matches ids
            // such as temp_review_7.
            mCursor = db.rawQuery(query, new String[]{tablePrefix + "%"});

            if (mCursor.moveToFirst()) {
                do {
                    try {
                        JSONObject reviewObject = new JSONObject();

                        reviewObject.put("object_id", mCursor.getString(0));
                        reviewObject.put("object_value", mCursor.getString(1));

                        JSONObject tempRes = new JSONObject(mCursor.getString(1));
                        String resultID = tempRes.getString("result_id");

                        //don't sync review without attempt (temp)
                        if(!resultID.startsWith("temp_quiz")) {
                            reviewJsonArray.put(reviewObject);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                } while (mCursor.moveToNext());
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(logTag + " getReviewsToBeSynced " + e.getMessage());
            return new JSONArray().toString();
        } finally {
            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();
        }

        return reviewJsonArray.toString();
    }

    /**
     * Repoints objectrelation rows of the given object_type from tempresultID to id, while holding
     * the DatabaseManager lock. Returns "0" unless the statement's cursor yields a first row. In
     * that case it returns the row's first column, with null or the text "null" turned into an
     * empty string. Errors are logged and also give "0".
     */
    public static String updateQuizRelation(String id, String tempresultID, String type) {
        String raw_guid = "0";

        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase _db = mgr.getDatabase();
        synchronized (mgr) {
            Cursor mCursor = null;

            try {
                String query = "UPDATE objectrelation SET object_id=? where object_id=? and object_type =?";
                mCursor = _db.rawQuery(query, new String[]{id, tempresultID, type});

                if (mCursor.moveToFirst()) {
                    raw_guid = mCursor.getString(0);
                    if (raw_guid == null || raw_guid.equalsIgnoreCase("null"))
                        raw_guid = "";
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(logTag + "\n updateQuizRelation = " + e.getLocalizedMessage());
            } finally {
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
            }
            return raw_guid;
        }
    }



    /**
     * Posts each pending temp_review row's stored value, one request per row. On CODE_OK the row
     * is renamed to the result_id in its value, then its relations are repointed. For example, a
     * row temp_review_3 holding {"result_id":"812",...} becomes review row 812. A row that fails
     * is logged and left under its temp id for a later run, and the loop continues.
     */
    public static void uploadReviews() {
        String tablePrefix = "temp_review";

        DatabaseManager dbInstance = DatabaseManager.getInstance();
        SQLiteDatabase db = dbInstance.getDatabase();
        if (db == null) return;

        String objects = queryReviewsByPrefix(tablePrefix);

        try {
            JSONArray reviewJsonArray = new JSONArray(objects);

            for (int i = 0; i < reviewJsonArray.length(); i++) {
                // The flag is checked before each post, so a set flag stops the run between rows.
                if (Constants.SyncFlags.syncEnabled) {
                    return;
                }
                try {
                    JSONObject reviewObject = reviewJsonArray.getJSONObject(i);
                    String objectName = reviewObject.getString("object_id");
                    String reviewString = reviewObject.getString("object_value");

                    String url = Constants.ApiUrls.reviewQuizAttempt;
                    HttpHelper mgr = new HttpHelper();

                    HttpResult hs = mgr.post(url, reviewString);

                    // A response that arrives after the flag is set is not applied, so that row
                    // keeps its temp id and is posted again on the next run.
                    if(Constants.SyncFlags.syncEnabled) return;

                    if (hs.getStatusCode() == HttpResult.CODE_OK) {
                        // re-key the uploaded review by its result id
                        JSONObject resultJson = new JSONObject(reviewObject.getString("object_value"));
                        String resultID = resultJson.getString("result_id");
                        // updateReview looks up objectName with type review, so only rows already
                        // stored as type review are renamed. The value written is the same JSON,
                        // re-serialized.
                        updateReview("review", resultID, "content", new JSONObject(reviewObject.getString("object_value")).toString(), objectName);
                        updateReviewRelation(resultID, "review");
                    }
                } catch (Exception e) {
                    LoggerHolder.getLogger().getLogger().error(logTag + " uploadReviews " + reviewJsonArray.get(i) + " i=" + i + "  err:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(logTag + " uploadReviews " + e.getMessage());
        }
    }


    /**
     * For each sync user, fetches reviews newer than that user's stored review sync time, sending
     * "0" when none is stored. Each review is saved under its result_id and linked from the
     * quiz_result of the same id. The sync time is set to that review's reviewed_time after each
     * save, so the stored time ends at the last element's value. One try wraps the whole user
     * loop, so an error for one user also skips every user after it.
     */
    public static void getReviewsFromServer(boolean isLogin) {
        try {
            String uids[] = SyncManager.getSyncUserIds(isLogin);
            for (String uid : uids) {
                String lastupdatetime = SyncSettingsHelper.getReviewLastSyncTime(uid);
                if ((lastupdatetime == null) || (lastupdatetime.length() == 0))
                    lastupdatetime = "0";

                String url = Constants.ApiUrls.getUserQuizReviewDetails + "&uid=" + uid + "&ts=" + lastupdatetime;
                HttpHelper mgr = new HttpHelper();

                HttpResult hs = mgr.get(url);

                if (hs.getStatusCode() == HttpMessages.Response.Status.OK.getRequestStatus()) {
                    // now parse data and save it in database
                    String data = hs.getBody();
                    JSONArray reviewArray = new JSONArray(data);

                    for (int i = 0; i < reviewArray.length(); i++) {
                        JSONObject reviewObject = reviewArray.getJSONObject(i);

                        String resultId = reviewObject.getString("result_id");
                        String updatedTime = reviewObject.getString("reviewed_time");
                        ObjectHandler.saveObject("review", resultId, "content", reviewObject.toString());
                        ObjectHandler.addRelation("quiz_result", resultId, "review", resultId, "");

                        SyncSettingsHelper.setReviewLastSyncTime(uid, updatedTime);
                    }

                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(logTag + " getReviewsFromServer " + e.getMessage());
        }
    }



    /**
     * Rewrites the objectstore row with this type and id_old so that its id becomes id, and
     * replaces its name, value and timestamp. The existence query runs first and its cursor is
     * closed before the update; if no row matches, nothing is written. Returns true only when the
     * update changed at least one row. Errors are logged and return false.
     */
    public static boolean updateReview(String type, String id, String name, String object, String id_old) {
        int raw_guid = 0;

        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase _db = mgr.getDatabase();
        synchronized (mgr) {
            Cursor mCursor = null;

            try {
                ContentValues cVals = new ContentValues();
                cVals.put("object_type", type);
                cVals.put("object_id", id);
                cVals.put("object_name", name);
                cVals.put("object_value", object);
                Calendar c = Calendar.getInstance();
                cVals.put("timestamp", c.getTimeInMillis());


                mCursor = _db.query("objectstore", null, "object_type = ? and object_id =? ",
                        new String[]{type, id_old}, null, null, null);
                if (mCursor.moveToFirst()) {
                    mCursor.close();
                    raw_guid = _db.update("objectstore", cVals, "object_type = ? and object_id =? ",
                            new String[]{type, id_old});
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(logTag + "\n updateReview = " + e.getLocalizedMessage());
            } finally {
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
            }
            return (raw_guid > 0);
        }
    }

    /**
     * Sets relation_object_id to tempResultID on objectrelation rows whose object_id is
     * tempResultID and whose relation_object_type is type. uploadReviews passes the result id, so
     * matching links end up naming a review whose id equals that result id. The return value
     * follows updateQuizRelation: "0" unless the cursor has a first row.
     */
    public static String updateReviewRelation(String tempResultID, String type) {
        String raw_guid = "0";

        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase _db = mgr.getDatabase();
        synchronized (mgr) {
            Cursor mCursor = null;

            try {
                String query = "UPDATE objectrelation SET relation_object_id=? where object_id=? and relation_object_type =?";
                mCursor = _db.rawQuery(query, new String[]{tempResultID, tempResultID, type});

                if (mCursor.moveToFirst()) {
                    raw_guid = mCursor.getString(0);
                    if (raw_guid == null || raw_guid.equalsIgnoreCase("null"))
                        raw_guid = "";
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(logTag + "\n updateReviewRelation = " + e.getLocalizedMessage());
            } finally {
                if (mCursor != null && !mCursor.isClosed())
                    mCursor.close();
            }
            return raw_guid;
        }
    }


    //review
    public static void updateReviewObject(String oldid,String newid)
    {
        // Finds the review ids related to quiz_result newid, joins them with
        // CommonUtils.joinJsonArray and splits the result on commas. It then sets result_id to
        // newid inside each review. A review that cannot be updated is logged, and the others are
        // still processed. An empty relation string does nothing.
        try{
            // relations were already moved to the new quiz result id
            String rel = ObjectHandler.getRelationsOfType("quiz_result",newid,"review");
            if(rel.length() > 0) {
                JSONArray reviewList = new JSONArray(rel);

                rel = CommonUtils.joinJsonArray(reviewList);
                String [] ids = rel.split(",");

                for(String id : ids){
                    int val = modifyReviewObjectResultID(id,newid);
                    if(val <=0){
                        LoggerHolder.getLogger().getLogger().error(logTag+" updateReviewObject is failed ");
                    }
                }

            }
        }catch (Exception e){
            LoggerHolder.getLogger().getLogger().error(logTag+" updateReviewObject "+e.getMessage());
        }
    }

    /**
     * Reads the object stored under id, sets its result_id to newid and writes it back. Returns
     * the count from ObjectHandler.updateObjectById, or 0 when reading, parsing or writing throws;
     * updateReviewObject logs a zero as a failure.
     */
    public static int modifyReviewObjectResultID(String id, String newid) {
        int val = 0;
        try {
            String object = ObjectHandler.getObjectById(id);
            JSONObject tempObject = new JSONObject(object);
            tempObject.put("result_id", newid);
            object = tempObject.toString();
            val = ObjectHandler.updateObjectById(id, object);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(logTag + "\n modifyReviewObjectResultID " + e.getLocalizedMessage());
        }
        return val;

    }

    /**
     * Repoints the quiz_result relations first, then updates the reviews found under newid. The
     * order matters, because updateReviewObject looks relations up by newid and would find none
     * before the move.
     */
    public void syncQuizResult(String newid, String oldid){
        try{
            updateQuizRelation(newid,oldid,"quiz_result");
            updateReviewObject(oldid,newid);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion

}
