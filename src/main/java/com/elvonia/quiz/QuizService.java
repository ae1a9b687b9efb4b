/*
 * Keeps the signed-in user's quizzes in step with local storage and the session, reading quiz and
 * quiz result JSON rows straight from the objectstore and objectrelation tables.
 * addActiveQuizesToDownload drives the main path: it takes the group quizzes whose open-to-close
 * window overlaps today from getCurrentActiveQuizes, queues the quiz zip and poster when the
 * content check reports them missing, stores the next unclosed quiz as the session's activequiz
 * and writes the whole list to quizlist.json. A separate path finds quizzes closed for more than
 * two hours and saves their temp_quiz results as evaluated. Failures are logged rather than
 * thrown.
 */
package com.elvonia.quiz;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download.ContentDownloader;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizService  {

    /**
     * Logs a warning; the session's activequiz keeps its nid. Brackets are stripped, for example
     * ["12","15"] gives "12","15".
     */
    private void warnOverlappingQuizzes(HashMap hashMap, Long timestamp) {
        // A timestamp that holds a single nid is the normal case, so only two or more nids sharing
        // the same adjusted open time are reported.
        if(((JSONArray) hashMap.get(timestamp)).length() > 1) {
            LoggerHolder.getLogger().getLogger().warn("The following quizes have same start time: " + ((JSONArray) hashMap.get(timestamp)).toString().replaceAll("\\[", "").replaceAll("\\]", ""));
        }
    }

    /**
     * Queues the quiz thumbnail through ContentDownloader; any failure, such as a missing nid, is
     * logged and the quiz zip download is not affected.
     */
    private void downloadQuizPoster(JSONObject quiz) {
        try {
            String nid = quiz.getString("nid");
            // The request carries the nid, a fixed large thumbnail preset and the current session
            // user's id.
            String posterUrl = Constants.ApiUrls.downloadPoster+"&nid="+nid+"&preset=video_thumbnail_large"+"&uid="
                    +LoggerHolder.getLogger().getSessionStore().getUserId();
            // Unlike the quiz zip path built in downloadQuiz, this local path begins with a slash.
            String localurl = "/video/"+nid+"/medium.jpg";
            JSONObject downloadObj = new JSONObject();

            downloadObj.put("localurl",localurl);
            downloadObj.put("format", "");
            downloadObj.put("message", "");
            downloadObj.put("type", "poster");
            downloadObj.put("sync", false);
            downloadObj.put("serverurl", posterUrl);
            downloadObj.put("youtubeid", "");
            downloadObj.put("objecttype", "resource");
            downloadObj.put("objectid", nid);

            new ContentDownloader().downloadFile(downloadObj.toString());
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("TestBoxService downloadPoster "+e.getMessage());
        }
    }

    /**
     * Closes out one stored quiz result and saves it back under the quiz_result type, keyed by its
     * own result_id.
     */
    private void markQuizAsCompleted(JSONObject jsonObject) {
        try {
            jsonObject.put("is_evaluated","1");
            // The end time is taken at the moment of sync, as Unix seconds.
            jsonObject.put("time_end",String.valueOf(CommonUtils.currentUnixTime()));
            ObjectHandler.saveObject("quiz_result",jsonObject.getString("result_id"),"content",jsonObject.toString());
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("TestBoxService markQuizAsCompleted "+ex.getMessage());
        }
    }

    private long getStartOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    private long getEndOfToday() {

        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to midnight at the start of
        // tomorrow rather than failing; the range is normally 24 hours after getStartOfToday.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Returns the quizzes linked to the user's groups whose window touches the current local day;
     * an empty array comes back on any query failure.
     */
    public JSONArray getCurrentActiveQuizes() {
        JSONArray quizes = new JSONArray();
        Cursor cursor = null;

        try {
            DatabaseManager instance = DatabaseManager.getInstance();
            SQLiteDatabase database = instance.getDatabase();
            // The text patterns drop quizzes whose quiz_open string is exactly "0" or "1", and the
            // relation join keeps only quizzes tied to a group returned for the session user.
            String whereCondition = "where ost.object_value not like '%quiz_open\":\"0\"%'"+" and "+"ost.object_type = 'quiz' and ost.object_value not like '%quiz_open\":\"1\"%' and ort.object_id in ("+ ObjectHandler.getUserGroups(LoggerHolder.getLogger().getSessionStore().getUserId())+")" ;
            String query = "select distinct object_value from objectstore ost INNER JOIN objectrelation ort on (ost.object_id == ort.relation_object_id) "+whereCondition;
            cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        String str = cursor.getString(0);
                        JSONObject quiz = new JSONObject(str);
                        // Both bounds are Unix seconds stored as strings; a missing or non-numeric
                        // value throws and the row is skipped by the inner catch.
                        long open = Long.parseLong(quiz.getString("quiz_open"));
                        long close = Long.parseLong(quiz.getString("quiz_close"));
                        long today_start_time = getStartOfToday()/1000;
                        long today_end_time = getEndOfToday()/1000;

                        // Keeps any overlap with today: with today as 1000 to 87400, a quiz open
                        // 500 to 2000 is kept, while one opening at 90000 is dropped because the
                        // end of today is not after it.
                        if (today_start_time < close && today_end_time > open ) {
                            quizes.put(quiz);
                        }
                    } catch (Exception ex) {
                        LoggerHolder.getLogger().getLogger().error("getCurrentActiveQuizes err " + ex.getMessage());
                    }
                } while(cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("getCurrentActiveQuizes "+ex.getMessage());
        } finally {
            // Closing in finally releases the cursor even when the query or a row throws.
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return quizes;
    }

    /**
     * Replaces the session's activequiz with a one-element array, so "12" is stored as ["12"] and
     * any earlier value is lost.
     */
    public void setQuizAsActive(String nid) {
        try {
            LoggerHolder.getLogger().getSessionStore().setUserData("activequiz", new JSONArray().put(nid).toString());
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("TestBoxService setQuizAsActive "+e.getMessage());
        }
    }

    /**
     * Builds a download request for the quiz package and hands it to ContentDownloader as JSON
     * text.
     */
    public void downloadQuiz(JSONObject quiz) {
        try {
            String nid = quiz.getString("nid");
            String changed = quiz.getString("changed");
            String title = quiz.getString("title");

            // The zip name is the quiz's changed value, so an edited quiz gets a new local file
            // instead of overwriting the old one.
            String save_to = "video/"+nid+"/"+changed+".zip";        //relative path
            String server_url = Constants.ApiUrls.downloadQuiz + "&quizid=" + nid;

            JSONObject downloadObj = new JSONObject();
            downloadObj.put("expiryduration", "");
            downloadObj.put("onComplete","");
            downloadObj.put("localurl", save_to);
            downloadObj.put("format", "480");
            downloadObj.put("message", title);
            downloadObj.put("type", "content");
            downloadObj.put("sync", false);
            downloadObj.put("serverurl",server_url );
            // The youtubeid slot carries the changed value here, matching the version passed to
            // isContentAvailable.
            downloadObj.put("youtubeid", changed);
            downloadObj.put("objecttype", "resource");
            downloadObj.put("courseid", "");
            downloadObj.put("objectid", nid);
            downloadObj.put("categoryid", "");

            new ContentDownloader().downloadFile(downloadObj.toString());
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("TestBoxService downloadQuiz "+e.getMessage());
        }
    }

    /**
     * Queue today's quizes for download and mark the next open one as active
     */
    public void addActiveQuizesToDownload() {
        try {
            JSONArray currentActiveQuizes = getCurrentActiveQuizes();
            JSONObject tmp,firstQuiz = null;
            String title,quiz_id,changed,output;
            long quiz_open;
            JSONObject fileSystemStatus;
            AppConfig config = AppConfig.getInstance();
            HashMap<Long,JSONArray> hashMap = new HashMap<>();

            // Any missing key or parse error on one quiz jumps to the outer catch, so activequiz
            // and quizlist.json are left untouched for that run.
            for(int i=0;i<currentActiveQuizes.length();i++) {
                tmp = currentActiveQuizes.getJSONObject(i);
                quiz_id = tmp.getString("nid");
                title = tmp.getString("title");
                changed = tmp.getString("changed");
                output = FileExpiryManager.isContentAvailable(quiz_id,changed,"480","hybrid",Constants.ContentTypes.quizObjectType);
                fileSystemStatus = new JSONObject(output);

                // Only the exact status "Not Available" triggers both downloads; any other status
                // skips them.
                if(fileSystemStatus.getString("filestatus").equals("Not Available")) {
                    downloadQuiz(tmp);
                    downloadQuizPoster(tmp);
                }

                // Open times are shifted 120 seconds earlier, so a quiz opening at 10000 is keyed
                // and compared as 9880.
                quiz_open = Long.parseLong(tmp.getString("quiz_open"))-(2*60);

                if(hashMap.containsKey(quiz_open)) {
                    JSONArray list = hashMap.get(quiz_open);
                    list.put(quiz_id);
                    hashMap.put(quiz_open,list);
                } else {
                    hashMap.put(quiz_open,new JSONArray().put(quiz_id));
                }

                long close = Long.parseLong(tmp.getString("quiz_close"));

                // The first quiz still open now with the smallest shifted open time wins; with
                // quizzes shifted to 9880 and 5000 and both still open, the 5000 one is chosen,
                // and a tie keeps the earlier one in the list.
                if (close > CommonUtils.currentUnixTime() && (firstQuiz == null || quiz_open < (Long.parseLong(firstQuiz.getString("quiz_open"))-(2*60) ))) {
                    firstQuiz = tmp;
                }
            }

            if(firstQuiz == null) {
                // With no quiz still open, activequiz is reset to an empty array instead of
                // keeping a stale nid.
                LoggerHolder.getLogger().getSessionStore().setUserData("activequiz",new JSONArray().toString());
            } else {
                setQuizAsActive(firstQuiz.getString("nid"));
            }

            // Runs after the active quiz is set; an overlap is only logged.
            hashMap.keySet().forEach(key -> warnOverlappingQuizzes(hashMap,key));

            // The file lists every quiz found for today, including those already closed.
            FileUtils.writeStringToFile(config.getValue("documentroot") + "/quizlist.json", currentActiveQuizes.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerHolder.getLogger().getLogger().error("TestBoxService addActiveQuizesToDownload "+e.getMessage());
        }
    }

    /**
     * Saves every temp_quiz result linked to a quiz from getAllCompletedQuizIds as evaluated,
     * through markQuizAsCompleted.
     */
    public JSONArray getUnsubmittedQuizResultsOfCompletedQuizes() {
        JSONArray unsubmittedQuizResults = new JSONArray();
        Cursor cursor = null;

        try {
            DatabaseManager instance = DatabaseManager.getInstance();
            SQLiteDatabase database = instance.getDatabase();
            ArrayList<String> allCompletedQuizIdList = getAllCompletedQuizIds();

            // One placeholder per id, so three completed ids give "?,?,?" and the ids are bound as
            // query arguments.
            String placeholders = Collections.nCopies(allCompletedQuizIdList.size(), "?").stream().collect(Collectors.joining(","));
            String whereCondition = "select ost.object_value from objectstore ost inner join objectrelation ort on (ost.object_id = ort.relation_object_id)  where ort.relation_object_type = 'quiz_result' and ort.object_id"+" in ("+placeholders+") and ost.object_id like 'temp_quiz%'";
            cursor = database.rawQuery(whereCondition, allCompletedQuizIdList.toArray(new String[0]));

            if(cursor != null && cursor.moveToFirst()) {
                do{
                    // This loop has no inner catch, so one unparsable row ends the loop and leaves
                    // the remaining rows unsaved.
                    JSONObject temp = new JSONObject(cursor.getString(0));
                    //Sync quiz when they are closed
                    markQuizAsCompleted(temp);
                } while(cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("TestBoxService getUnsubmittedQuizResultsOfCompletedQuizes " + ex.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return unsubmittedQuizResults;
    }

    /**
     * Returns nids of quizzes whose close time passed more than two hours ago, across all stored
     * quizzes with no group filter.
     */
    public ArrayList<String> getAllCompletedQuizIds() {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = null;

        try {
            DatabaseManager instance = DatabaseManager.getInstance();
            SQLiteDatabase database = instance.getDatabase();

            String query = "select object_value from objectstore where ";
            // Rows whose quiz_close string is exactly "0" or "1" are excluded before parsing.
            String whereCondition = "object_value not like '%quiz_close\":\"0\"%'"+" and "+"object_type = 'quiz' and object_value not like '%quiz_close\":\"1\"%'";
            cursor = database.rawQuery(query+whereCondition, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        JSONObject tmp = new JSONObject(cursor.getString(0));

                        // Adds a 7200-second grace period: a quiz closing at 1000 counts as
                        // completed once the current time passes 8200.
                        if((Long.parseLong(tmp.getString("quiz_close"))+(2*60*60)) < CommonUtils.currentUnixTime()) {
                            ids.add(tmp.getString("nid"));
                        }
                    } catch (Exception ex) {
                        // A bad row is logged and skipped while the remaining rows are still read.
                        LoggerHolder.getLogger().getLogger().error("TestBoxService getAllCompletedQuizID err " + ex.getMessage());
                    }
                } while(cursor.moveToNext());
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("TestBoxService getAllCompletedQuizID " + ex.getMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ids;
    }
}
