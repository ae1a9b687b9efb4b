/*
 * Synchronizes SCORM results between the objectstore and the server. getScormResultsFromServer
 * pages through each sync user's attempts changed since that user's stored SCORM sync time. It
 * saves each attempt as a scorm_result keyed by nid and links it from the content with that nid.
 * uploadScormResults posts every row whose object_id starts with temp_scorm, and on a 200 reply
 * updateScormResult re-keys the row from temp_scorm_<nid> to <nid>.
 * Constants.SyncFlags.syncEnabled is checked throughout and ends work early when set.
 */
package com.elvonia.sync2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

public class ScormSync {
    private static String logTag = "SyncScorm";
    private static String scormAttemptsPath = "/api/getscormattempts";


    /**
     * Each uid is handled in its own try, so an error is logged and the next uid runs. An empty or
     * null uid, however, ends the whole method.
     */
    public static void getScormResultsFromServer(boolean isLogin) {
        HttpHelper mgr = new HttpHelper();
        DatabaseManager mgrr = DatabaseManager.getInstance();
        SQLiteDatabase _db = mgrr.getDatabase();
        String uids[] = SyncManager.getSyncUserIds(isLogin);
        String timeStamp = "";
        for (String uid : uids) {
            if(Constants.SyncFlags.syncEnabled) return;
            try {
                if (uid == null || (uid != null && uid.length() <= 0)) {
                    LoggerHolder.getLogger().getLogger().error(logTag + "\n getScormResultsFromServer UID is not set ");
                    return;
                }
                String timeOrg = SyncSettingsHelper.getScormLastSyncTime(uid);

                if (timeStamp == null || (timeStamp != null && timeStamp.length() <= 0)) {
                    timeStamp = "";
                }
                // keep fetching while the server answers 201
                boolean updatetime = true;
                // Each request sends the last saved updated value. A 201 reply means more pages
                // follow; a 200 reply or an empty array ends the loop, and so does any other
                // status or a null body. For example, a request with updated=T0 that gets a 201
                // with items stamped T1 and T2 is followed by one with updated=T2.
                while (updatetime) {
                    if(Constants.SyncFlags.syncEnabled) return;

                    String url = Constants.ApiUrls.getScormAttempts + "&updated=" + timeOrg;
                    JSONObject data = new JSONObject();
                    data.put("uid", uid);
                    HttpResult hs = mgr.post(url, data.toString());

                    if ((hs.getStatusCode() == 200
                            || hs.getStatusCode() == 201) && hs.getBody() != null) {
                        if (hs.getStatusCode() == 200) {
                            updatetime = false;
                        }
                        String resp = hs.getBody();
                        JSONArray jsArray = new JSONArray(resp);
                        // An empty page ends the loop too, so a 201 with nothing in it is not
                        // requested again forever.
                        if (jsArray.length() == 0) updatetime = false;
                        if(jsArray.length()>0){
                            for(int i=0;i<jsArray.length();i++){
                                if(Constants.SyncFlags.syncEnabled) return;
                                JSONObject temp = jsArray.getJSONObject(i);
                                if(temp!=null){
                                    String nid = temp.getString("nid");
                                    timeStamp = temp.getString("updated");

                                    // save object in objectstore table
                                    ObjectHandler.saveObject("scorm_result", nid, "content", temp.toString());
                                    ObjectHandler.addRelation("content", temp.getString("nid"), "scorm_result", nid, "");
                                    // The sync time is stored after every item, so an interrupted
                                    // run resumes from the last saved item instead of the page
                                    // start.
                                    SyncSettingsHelper.setScormLastSyncTime(uid,timeStamp);
                                    timeOrg = timeStamp;
                                }
                            }
                        }
                    } else {
                        updatetime = false;
                    }
                }
            } catch (Exception ex) {
                LoggerHolder.getLogger().getLogger().error(logTag + "\n getScormResultsFromServer = " + ex.getMessage());
            }
        }
    }

    /**
     * Returns true when at least one result got a 200 reply. Any exception stops the remaining
     * uploads and returns false, even if earlier ones succeeded; this includes a 200 body that is
     * not a JSON object. A set sync flag also returns false.
     */
    public static boolean uploadScormResults() {
        String data = "";
        boolean isUploaded = false;
        try {
            DatabaseManager mgr = DatabaseManager.getInstance();
            SQLiteDatabase _db = mgr.getDatabase();

            if(_db==null)return false;

            data = getScormResultsToBeUploaded();

            if(data!=null && data.length()>0){

                JSONArray dataArray = new JSONArray(data);
                if(dataArray.length()>0){
                    for(int i=0;i<dataArray.length();i++){
                        if(Constants.SyncFlags.syncEnabled) return false;

                        // Each element is a string holding one stored row's JSON, so it is read
                        // with getString and parsed again.
                        JSONObject scormData = new JSONObject(dataArray.getString(i));
                        String uid = scormData.getString("uid");
                        String nid = scormData.getString("nid");

                        String url = Constants.ApiUrls.setScormValues + "&uid=" + uid + "&nid=" + nid;
                        HttpHelper mgr1 = new HttpHelper();
                        HttpResult hs = mgr1.post(url,scormData.toString());


                        if(hs.getStatusCode() == 200){

                            JSONObject jsonObj = new JSONObject(hs.getBody());
                            // A nid equal to the text null is not re-keyed, but the post still
                            // counts as uploaded.
                            if (nid != null && !"null".equalsIgnoreCase(nid)) {
                                scormData.put("nid",nid);
                                updateScormResult("scorm_result", "temp_scorm_"+nid, "content",
                                        scormData.toString(), nid);
                            }
                            isUploaded = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().info(logTag+"\n uploadScormResults "+ ex.getMessage());
            return false;
        }
        return isUploaded;
    }

    /**
     * Renames the first objectstore row of oldType whose id is oldID to id, replacing its
     * name, value and timestamp. Returns true only if a row was updated.
     */
    private static boolean updateScormResult(String oldType, String oldID, String oldName, String value, String id) {

        // re-key the temporary entry to the given id
        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase _db = mgr.getDatabase();
        synchronized (mgr) {
            Cursor mCur = null;
            ContentValues cVals;
            long updateResultCount = 0;
            try {
                // A set flag returns false before anything is queried or written.
                if(Constants.SyncFlags.syncEnabled) return false;

                cVals = new ContentValues();
                cVals.put("object_type", oldType);
                cVals.put("object_id", id);
                cVals.put("object_name", oldName);
                cVals.put("object_value", value);
                Calendar c = Calendar.getInstance();
                cVals.put("timestamp", c.getTimeInMillis());

                String query_sel = "Select object_id from objectstore where object_type = ? and object_id = ?";

                // Only the first match is re-keyed; the update then targets that exact id.
                mCur = _db.rawQuery(query_sel, new String[]{oldType, oldID});
                if (mCur.moveToFirst()) {
                    updateResultCount = _db.update("objectstore", cVals, "object_type = ? and object_id =? ",
                            new String[]{oldType, mCur.getString(0)});
                }
                mCur.close();
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error(logTag + "\n updateScormResult = " + e.getMessage());
            } finally {
                if (mCur != null && !mCur.isClosed())
                    mCur.close();
            }

            return updateResultCount > 0;
        }
    }

    /**
     * Returns a JSON array of the object_value strings of all temp_scorm rows. For two rows
     * holding {"a":1} and {"b":2}, the result is ["{\"a\":1}","{\"b\":2}"]. Returns an empty
     * string when the flag is set, the database is missing, no row matches or the query fails.
     */
    private static String getScormResultsToBeUploaded() {
        if(Constants.SyncFlags.syncEnabled) return "";
        DatabaseManager mgr = DatabaseManager.getInstance();
        SQLiteDatabase _db = mgr.getDatabase();

        if(_db==null){
            LoggerHolder.getLogger().getLogger().error(logTag+" getScormResultsToBeUploaded db is null");
            return "";
        }
        Cursor mCursor = null;
        try
        {
            String query = "SELECT object_value from objectstore";

            query += " where object_id like 'temp_scorm%'";

            mCursor = _db.rawQuery(query, null);
            if (mCursor != null && mCursor.moveToFirst()) {

                JSONArray jArray = new JSONArray();
                while (true) {
                    // A flag set partway through the scan discards the rows gathered so far; the
                    // finally block still closes the cursor.
                    if(Constants.SyncFlags.syncEnabled) return "";
                    String strData = mCursor.getString(0);
                    jArray.put(strData);
                    if (!mCursor.moveToNext()) {
                        break;
                    }
                }

                return jArray.toString();
            }
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();
        }
    }
}
