package com.elvonia.sync2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.quiz.QuizService;

/**
 * Moves quiz results between the device and the server. Results made on the device are stored as
 * objects of type quiz_result under a temp_quiz id until the server gives them an id; the new id
 * then replaces the temp id in the object, its relations, its reviews and its contests.
 */
public class QuizSync {

    //region Constants
    private static String logTag = "SyncQuiz";
    private static final String RESULT_TYPE = "quiz_result";
    private static final String TEMP_PREFIX = "temp_quiz";
    //endregion

    /**
     * Pulls results and the quiz files for the users (all logged-in users when toAll is false,
     * as SyncManager.getSyncUserIds gives them).
     */
    public static void sync(boolean toAll) {
        downloadQuizResults(toAll);
        downloadQuizzes(toAll);
    }

    /**
     * Uploads finished results and fetches back the ones the server has not evaluated yet.
     * Returns true when every finished result went up.
     */
    public static boolean upload() {
        boolean uploaded = submitResults();
        uploadPendingQuizzes();
        return uploaded;
    }

    public static void uploadQuizResults() {
        submitResults();
    }

    /**
     * Rows of quiz_result as {object_id, object_value}: those still under a temp id when temp is
     * true, else those with a server id.
     */
    private static JSONArray queryResults(boolean temp) {
        JSONArray results = new JSONArray();
        Cursor mCursor = null;
        try {
            String query = "select object_id, object_value from objectstore where object_type = ? and object_id "
                    + (temp ? "like" : "not like") + " ?";
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            mCursor = db.rawQuery(query, new String[]{RESULT_TYPE, TEMP_PREFIX + "%"});
            if (mCursor.moveToFirst()) {
                do {
                    JSONObject row = new JSONObject();
                    row.put("object_id", mCursor.getString(0));
                    row.put("object_value", mCursor.getString(1));
                    results.put(row);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(logTag + " queryResults " + e.getMessage());
        } finally {
            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();
        }
        return results;
    }

    /**
     * Posts each finished (is_evaluated "1") temp result. A 200 answer {result_id} re-keys it; any
     * other answer leaves it under its temp id for the next run.
     */
    private static boolean submitResults() {
        boolean allUploaded = true;
        JSONArray results = queryResults(true);
        for (int i = 0; i < results.length(); i++) {
            if (Constants.SyncFlags.syncEnabled) return false;
            try {
                String oldId = results.getJSONObject(i).getString("object_id");
                JSONObject result = new JSONObject(results.getJSONObject(i).getString("object_value"));
                if (!"1".equals(result.optString("is_evaluated"))) continue;

                HttpResult hs = new HttpHelper().post(Constants.ApiUrls.submitQuiz, result.toString());
                if (hs.getStatusCode() != HttpResult.CODE_OK) {
                    allUploaded = false;
                    continue;
                }
                String newId = new JSONObject(hs.getBody()).getString("result_id");
                result.put("result_id", newId);
                ReviewSync.updateReview(RESULT_TYPE, newId, "content", result.toString(), oldId);
                ObjectHandler.updateRelationObjectId(newId, oldId);
                new ReviewSync().syncQuizResult(newId, oldId);
                new ContestSync().updateContest(oldId, newId);
            } catch (Exception e) {
                allUploaded = false;
                LoggerHolder.getLogger().getLogger().error(logTag + " uploadQuizResults i=" + i + " err:" + e.getMessage());
            }
        }
        return allUploaded;
    }

    /**
     * Results the server holds but has not evaluated yet (is_evaluated "0") are fetched again and
     * stored once the server's copy is evaluated.
     */
    public static void uploadPendingQuizzes() {
        JSONArray results = queryResults(false);
        for (int i = 0; i < results.length(); i++) {
            if (Constants.SyncFlags.syncEnabled) return;
            try {
                String id = results.getJSONObject(i).getString("object_id");
                JSONObject result = new JSONObject(results.getJSONObject(i).getString("object_value"));
                if (!"0".equals(result.optString("is_evaluated"))) continue;

                HttpResult hs = new HttpHelper().get(Constants.ApiUrls.getQuizResultFromId + "&result_id=" + id);
                if (hs.getStatusCode() == HttpResult.CODE_OK) {
                    JSONObject serverResult = new JSONObject(hs.getBody());
                    if ("1".equals(serverResult.optString("is_evaluated"))) {
                        ObjectHandler.saveObject(RESULT_TYPE, id, "content", serverResult.toString());
                    }
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(logTag + " uploadPendingQuizzes i=" + i + " err:" + e.getMessage());
            }
        }
    }

    /**
     * Fetches each user's results changed since quiz_last_sync_time and links them from their
     * quiz, then drops the attempts deleted on the server since deleted_quiz_last_sync_time. Both
     * times advance after every item. A failing user is logged and the next one is fetched.
     */
    public static void downloadQuizResults(boolean toAll) {
        for (String uid : SyncManager.getSyncUserIds(toAll)) {
            if (Constants.SyncFlags.syncEnabled) return;
            try {
                String ts = SyncSettingsHelper.getQuizLastSyncTime(uid);
                HttpResult hs = new HttpHelper().get(Constants.ApiUrls.getQuizResults + "&uid=" + uid + "&ts=" + (ts.length() == 0 ? "0" : ts));
                if (hs.getStatusCode() == HttpResult.CODE_OK) {
                    JSONArray results = new JSONArray(hs.getBody());
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        String resultId = result.getString("result_id");
                        ObjectHandler.saveObject(RESULT_TYPE, resultId, "content", result.toString());
                        if (result.optString("quiz_id").length() > 0) {
                            ObjectHandler.addRelation(Constants.ContentTypes.quizObjectType, result.getString("quiz_id"), RESULT_TYPE, resultId, "");
                        }
                        SyncSettingsHelper.setQuizLastSyncTime(uid, result.getString("changed"));
                    }
                }

                ts = SyncSettingsHelper.getDeletedQuizLastSyncTime(uid);
                hs = new HttpHelper().get(Constants.ApiUrls.getDeletedQuizAttempts + "&uid=" + uid + "&ts=" + (ts.length() == 0 ? "0" : ts));
                if (hs.getStatusCode() == HttpResult.CODE_OK) {
                    JSONArray deleted = new JSONArray(hs.getBody());
                    for (int i = 0; i < deleted.length(); i++) {
                        String resultId = deleted.getJSONObject(i).getString("result_id");
                        ObjectHandler.removeObject(RESULT_TYPE, resultId);
                        ObjectHandler.clearParentRelations(Constants.ContentTypes.quizObjectType, resultId, RESULT_TYPE);
                        SyncSettingsHelper.setDeletedQuizLastSyncTime(uid, deleted.getJSONObject(i).getString("changed"));
                    }
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(logTag + " downloadQuizResults uid=" + uid + " err:" + e.getMessage());
            }
        }
    }

    /**
     * Queues the file of every quiz of the users' groups that is not on the device yet, the way
     * QuizService does for the day's quizzes.
     */
    public static void downloadQuizzes(boolean toAll) {
        QuizService quizService = new QuizService();
        for (String uid : SyncManager.getSyncUserIds(toAll)) {
            try {
                for (String groupId : ObjectHandler.getUserGroups(uid).split(",")) {
                    if (Constants.SyncFlags.syncEnabled) return;
                    if (groupId.length() == 0) continue;
                    String related = ObjectHandler.getRelatedObjects(Constants.ContentTypes.groupObjectType, groupId, Constants.ContentTypes.quizObjectType);
                    JSONArray quizzes = new JSONObject(related).getJSONArray(Constants.ContentTypes.quizObjectType);
                    for (int i = 0; i < quizzes.length(); i++) {
                        JSONObject quiz = quizzes.getJSONObject(i);
                        String status = FileExpiryManager.isContentAvailable(quiz.getString("nid"), quiz.getString("changed"), "480", "hybrid", Constants.ContentTypes.quizObjectType);
                        if (new JSONObject(status).getString("filestatus").equals("Not Available")) {
                            quizService.downloadQuiz(quiz);
                        }
                    }
                }
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(logTag + " downloadQuizzes uid=" + uid + " err:" + e.getMessage());
            }
        }
    }
}
