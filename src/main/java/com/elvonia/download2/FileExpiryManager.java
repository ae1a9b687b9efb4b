/*
 * Tracks downloaded content in the SQLite table fileexpirytable and answers whether an object's
 * file is on the device, and in which version. Availability questions enter through
 * isContentAvailable, which picks an ordered list of candidate file types and asks
 * isContentAvailableOnDevice about each one. That method combines table lookups (isFileAdded,
 * isFileDownloaded, isFileDownloadComplete) with disk probes (isFileAvailableOnDevice,
 * findOldFileInSdCard) and replies with a JSON string from buildAvailableContentResponse. On the
 * write side, insertFileEntry registers a download with timestamp "0" and status "0", and
 * setExpiry marks it complete (status "2") with a deadline. deleteExpiredFiles later removes rows,
 * folders and stored objects whose deadline has passed. Methods that lock do so on the
 * DatabaseManager singleton.
 */
package com.elvonia.download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

/**
 * Manager class for handling expiration of all the downloaded files.
 * The expiry information is kept in the fileexpirytable.
 */
public class FileExpiryManager {

    /**
     * Class-wide logger used by most methods; several methods instead fetch a logger from
     * LoggerHolder on each call.
     */
    private static Logger logger = LoggerHolder.getLogger().getLogger();
    /**
     * Simple class name, used as a prefix in some log messages.
     */
    private static String tag = FileExpiryManager.class.getSimpleName();

    /**
     * Providing file name as per the content type
     */
    public static String getResourceName(String nid, String id, String versionstamp, String type) {

        // Builds the bare file name that an object's content has inside its folder, chosen by
        // type. Type matching ignores case, except for the subtitle type. Any exception is logged
        // and yields an empty string, including a null type or an ebook id with no underscore.
        JSONObject clientconstants;
        // Holds the configured quiz type name. It comes from the OBJECT_QUIZ entry of
        // client-constants and falls back to "quiz" when that object or key is missing.
        String objectquiz = "";
        try {
            if (AppConfig.getInstance().getJsonObject("client-constants") != null) {
                clientconstants = AppConfig.getInstance().getJsonObject("client-constants");
                try {
                    objectquiz = clientconstants.getString("OBJECT_QUIZ");
                } catch (Exception e) {
                    /*used default quiz*/
                    objectquiz = "quiz";
                    logger.error("\n getFileExtension OBJECT_QUIZ not added " + e.getMessage());
                }
            } else {
                objectquiz = "quiz";
            }
            // For id "123" and versionstamp "480" the video name is "123_480.mp4"; the m3u8 branch
            // differs only in its extension.
            if (type.equalsIgnoreCase("video")) {
                return id + "_" + versionstamp + ".mp4";
            } else if (type.equalsIgnoreCase("m3u8")) {
                return id + "_" + versionstamp + ".m3u8";
            } else if (type.equalsIgnoreCase("ebook")) {
                // The ebook id must carry a version after an underscore, so id "55_7" gives
                // "page_7-1.page". Its "-1.page" suffix is the one getFileExtension reports.
                // Without an underscore, index 1 is out of range and the outer catch returns an
                // empty string.
                String versionNumber[] = id.split("_");
                return "page_" + versionNumber[1] + "-1.page";
            } else if (type.equalsIgnoreCase("html5")) {
                // Html5 content uses the id directly as the file name, with no version part.
                return id + ".html";
            } else if (type.equalsIgnoreCase("html5conversion")) {
                // Name taken from the stored object's url after "html5conversion/", or the nid
                // itself when the object cannot be read.
                return getFileNameFromNid(nid);
            } else if (type.equalsIgnoreCase(objectquiz)) {
                if(id.length()>0) {
                    return nid + "_" + id + ".quiz";
                }else {
                    return nid + ".quiz";
                }
            } else if (type.equalsIgnoreCase("quiz")) {
                if(id.length()>0) {
                    return nid + "_" + id + ".quiz";
                }else {
                    return nid + ".quiz";
                }
            } else if (type.equalsIgnoreCase("pdf")) {
                // PDF names are the id with a .pdf extension and no version part.
                return id + ".pdf";
            } else if (type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
                if (id.contains("_")) {
                    return id + ".srt";
                } else {
                    return nid + "_" + id + ".srt";
                }
            }else {
                // Unrecognised types fall back to the video naming rule, so the name always
                // carries the .mp4 extension.
                logger.error(" File type is not matching "+type+" Default video name we are assuming as filename");
                return id + "_" + versionstamp + ".mp4";
            }
        } catch (Exception e) {
            // A failure anywhere above, including reading client-constants, is logged here and the
            // empty string below is returned.
            LoggerHolder.getLogger().getLogger().error("getResourceName " + nid + " " + e.getMessage());
        }
        return "";
    }

    /**
     * Checks the device for the content, trying each candidate file type in turn.
     *
     * @param nid         Unique id of the file.
     * @param youtubeId   Version of the file.
     * @param versionstamp versionstamp of the file.
     * @return String  with compared information
     */
    public static String isContentAvailable(String nid, String youtubeId, String versionstamp, String usertype, String filetype) {
        // Starts with the requested type alone; the branches below may replace it with an ordered
        // list of candidate types to probe.
        String[] filetypes = {filetype};
        try {
            String regex = AppConfig.getInstance().getValue("regexternaldrive");
            boolean isUSBPreferred = false;
            boolean isAutoVersionUpgrade = false;
            JSONObject contentDetail = new JSONObject();
            // Offline and lab users, or a true regexternaldrive setting, also search the external
            // drive root (sdcarddocumentroot). They also skip the early Not Available exit that
            // isContentAvailableOnDevice takes when the table has no row.
            if (usertype.equalsIgnoreCase("offline") || usertype.equalsIgnoreCase("lab") || Boolean.parseBoolean(regex)) {
                isUSBPreferred = true;
            }
            // The client_name setting decides the ebook order: one configured client tries the
            // page file first and then pdf, every other client tries pdf first.
            if (filetype.equals("ebook")){
                if (AppConfig.getInstance().getValue("client_name").equalsIgnoreCase("iTutor2")){
                    filetypes = new String[]{filetype, "pdf"};
                }else {
                    filetypes = new String[]{"pdf", filetype};
                }
            }
            // Videos are probed as an m3u8 playlist first and then as an mp4 file.
            if (filetype.equals("video")){
                filetypes = new String[]{"m3u8", "video"};
            }
            // Quiz and assessment types with a version are tried twice with the same type. The
            // first pass uses the given youtubeId, the second an empty one, so an unversioned quiz
            // file can still be found.
            if (filetype.equalsIgnoreCase(Constants.ContentTypes.quizObjectType) || filetype.equalsIgnoreCase("quiz") || filetype.equalsIgnoreCase(Constants.ContentTypes.assessmentResourceType)) {
                if(youtubeId.length()>0){
                    filetypes = new String[]{filetype, filetype};
                    isAutoVersionUpgrade = true;
                }
            }
            // The loop breaks early only when the first candidate is Available. Otherwise the last
            // candidate's answer is kept: with ["m3u8", "video"] and no playlist, the mp4 answer
            // is returned whatever its status.
            for (String type : filetypes) {
                try {
                    // Each candidate gets its own probe with the same nid, versionstamp and root
                    // choice; only the type and, for quizzes, the version change.
                    String availableContentInfo = isContentAvailableOnDevice(nid, youtubeId, versionstamp, type, isUSBPreferred);
                    contentDetail = new JSONObject(availableContentInfo);
                    if (type.equals(filetypes[0]))
                        if (contentDetail.getString("filestatus").equals("Available")) {
                            break;
                        }
                    // Cleared after the first pass so the second quiz attempt uses an empty
                    // version; resetting the flag keeps this to a single change.
                    if(isAutoVersionUpgrade){
                        youtubeId = "";
                        isAutoVersionUpgrade = false;
                    }
                } catch (Exception e) {
                    // A failing candidate is skipped, and contentDetail keeps the previous answer,
                    // which may still be the empty object created above.
                    e.printStackTrace();
                }
            }
            // If no candidate produced an answer, contentDetail has no filestatus, so getString
            // throws and the outer catch returns "{}".
            if (!contentDetail.getString("filestatus").equals("Not Available")) {
                return contentDetail.toString();
            }
            // Reached only when nothing was found. HttpHelper.getSmartHubIp is called with an
            // empty string, and then the same Not Available answer is returned.
            HttpHelper.getSmartHubIp("");
            return contentDetail.toString();

        } catch (Exception e) {
            logger.error(" isContentAvailable" + e.getMessage());
            // Callers receive an empty JSON object rather than an exception, so they must handle a
            // missing filestatus.
            return "{}";
        }
    }
    /**
     * Checks whether the content is available on the device and which version of it is there.
     */
    public static String isContentAvailableOnDevice(String nid, String youtubeId, String versionstamp, String filetype, boolean isUSBPreferred) {
        // Works from three sources: whether a table row exists (filesyncentry), whether that row
        // records this exact version as complete, and which versioned file is actually on disk.
        // Answers are Available, In Progress or Not Available. The version is "new" when the
        // current or only copy is usable and "old" when the file found is older than the one
        // requested.
        try{
            // Null, and the literal strings "null" and "undefined", are all treated as an empty
            // version.
            if(youtubeId ==null || youtubeId.equals("null") || youtubeId.equals("undefined")){
                youtubeId = "";
            }
            boolean filesyncentry = isFileAdded(nid);
            // Without a row and without the external-drive search there is nothing to look up, so
            // the answer is Not Available at once.
            if(!filesyncentry && !isUSBPreferred){
                return buildAvailableContentResponse("Not Available", "", "", nid, filetype);
            }
            Boolean isDownloaded= isFileDownloaded(nid, youtubeId);
            // Fast path: the row holds this exact version with status 2, and the file named by
            // getResourceName exists on one of the roots.
            if (isDownloaded && isFileAvailableOnDevice(nid, youtubeId, versionstamp, filetype, isUSBPreferred)) {
                return buildAvailableContentResponse("Available", "new", youtubeId, nid, filetype);
            }
            // Check the old file is available to run, if old file is available provide information
            String oldFile = findOldFileInSdCard(nid, versionstamp, filetype, isUSBPreferred, filesyncentry);
            // Zero means no older file was found; any parsed version is expected to be positive.
            long olderversion =0;
            if (oldFile != null && oldFile.length() > 0) {
                // A value such as "55_7" yields 7 and a bare "7" yields 7. A non-numeric value
                // throws, and the catch below reports Not Available.
                if (oldFile.contains("_")) {
                    olderversion = Long.parseLong(oldFile.split("_")[1]);
                } else {
                    olderversion = Long.parseLong(oldFile);
                }
                // For html5 conversions the finder may return the nid itself, so the requested
                // version is used as the old version instead.
                if(oldFile.equals(nid) && filetype.equals("html5conversion") && youtubeId.length()>0){
                    if (youtubeId.contains("_")) {
                        olderversion = Long.parseLong(youtubeId.split("_")[1]);
                    } else {
                        olderversion = Long.parseLong(youtubeId);
                    }
                }
            }
            long youtubeVersion=0;
            // The requested version is parsed the same way: youtubeId "55_9" gives 9, and an empty
            // version stays 0.
            if(youtubeId!=null && youtubeId.length() >0){
                if (youtubeId.contains("_")) {
                    youtubeVersion = Long.parseLong(youtubeId.split("_")[1]);
                } else {
                    youtubeVersion = Long.parseLong(youtubeId);
                }
            }
            // A completed row (status 2) plus any matching file counts as Available. It is "old"
            // when the file's version is positive, lower than the requested one, and not just the
            // nid echoed back. Example: requested 9, found 7 gives Available/old/7; requested 7,
            // found 7 gives Available/new/7.
            if(isFileDownloadComplete(nid)  && oldFile.length() > 0){
                if(((youtubeVersion > olderversion) && !(String.valueOf(olderversion).equals(nid)) && (olderversion > 0))){
                    return buildAvailableContentResponse("Available", "old", String.valueOf(olderversion), nid, filetype);
                }else {
                    return buildAvailableContentResponse("Available", "new", String.valueOf(olderversion), nid, filetype);
                }
            }
            // A row that is not yet complete means a download is under way. It is In Progress/new
            // when no older file was found, and In Progress/old with that file's version
            // otherwise.
            if(filesyncentry && olderversion == 0){
                return buildAvailableContentResponse("In Progress", "new", youtubeId, nid, filetype);
            }else if(filesyncentry && olderversion>0){
                return buildAvailableContentResponse("In Progress", "old", String.valueOf(olderversion), nid, filetype);
            }
            else if ((youtubeVersion > olderversion) && olderversion >0) {
                return buildAvailableContentResponse("Available", "old", String.valueOf(olderversion), nid, filetype);
            } else if(olderversion>0){
                return buildAvailableContentResponse("Available", "new",String.valueOf(olderversion), nid, filetype);
            } else {
                return buildAvailableContentResponse("Not Available", "", "", nid, filetype);
            }

        } catch (Exception e) {
            // Parse and lookup failures are reported as Not Available rather than passed on to the
            // caller.
            LoggerHolder.getLogger().getLogger().error(tag+" isContentAvailableOnDevice "+ e.getMessage());

            return buildAvailableContentResponse("Not Available", "", "", nid, filetype);
        }
    }

    /**
     * Looks in the content folders for an older copy of the file and returns its version.
     *
     * @param nid               object unique id.
     * @param versionstamp      versionstamp of the file.
     * @param filetype          filetype of the object.
     * @param isUSBPreferred    also search the external drive path.
     * @param checkDocumentRoot also search the document root of the application.
     * @return version of the older file, or an empty string.
     */
    public static String findOldFileInSdCard(String nid, String versionstamp, String filetype, boolean isUSBPreferred, boolean checkDocumentRoot) {
        // Roots are searched in order, the document root before the external drive. With both
        // flags false the list is empty and the method returns an empty string without touching
        // the disk.
        ArrayList<String> appRoots = new ArrayList<>();
        if (checkDocumentRoot) {
            appRoots.add(AppConfig.getInstance().getValue("documentroot"));
        }
        if (isUSBPreferred) {
            appRoots.add(AppConfig.getInstance().getValue("sdcarddocumentroot"));
        }
        for (String approot : appRoots) {
            try {
                // An empty nid, or one that is only a path separator, would point the search at
                // the video root itself, so the result is empty instead.
                if (nid.length() <= 0) {
                    return "";
                } else if (nid.equalsIgnoreCase("/") || nid.equalsIgnoreCase("\\")) {
                    return "";
                }
                String rootpath = approot + "/video";
                // The folder is <root>/video/<nid>/, built without a doubled separator when the
                // nid already starts with one.
                if (nid.startsWith("/") || nid.startsWith("\\")) {
                    rootpath = rootpath + nid + "/";
                } else {
                    rootpath = rootpath + "/" + nid + "/";
                }
                // Names on disk are in encoded form: the folder path is encoded for listing, and
                // each entry's name is decoded before comparison.
                String folderPath = FileUtils.encodeDocumentPath(rootpath);
                File[] files = new File(folderPath).listFiles();
                // A missing or unreadable folder gives null from listFiles, and an empty folder
                // gives a zero-length array; both move on to the next root.
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String fileName = FileUtils.decodeDocumentPath(file.getName());
                        // The expected suffix depends only on the file type, e.g. ".m3u8" for m3u8
                        // and "-1.page" for ebook.
                        String extension = getFileExtension(nid, versionstamp, filetype);
                        // For html5 conversions the object's url tail is appended to the listed
                        // name, after cutting it to start at its first "/". For example,
                        // "abc/index.html" becomes "/index.html", so folder entry "x" is tested as
                        // "x/index.html" against ".html".
                        if (filetype.equals("html5conversion")) {
                            String htmlFileName = getFileNameFromNid(nid);
                            if (htmlFileName != null) {
                                try {
                                    if (htmlFileName.length() > 0) {
                                        if (htmlFileName.contains("/")) {
                                            htmlFileName = htmlFileName.substring(htmlFileName.indexOf("/"), htmlFileName.length());
                                        }
                                        fileName = fileName + htmlFileName;
                                    }
                                } catch (Exception e) {
                                    // the file name is used as it is
                                }
                            }
                        }
                        // The first entry with the right suffix that resolveExistingFile confirms
                        // on disk decides the result; entries it cannot confirm are skipped.
                        if (fileName.length() > 0 && fileName.endsWith(extension)) {
                            String version = resolveExistingFile(nid, fileName, filetype, versionstamp, rootpath);
                            if (version != null && version.length() > 0) {
                                return version;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An error on one root is logged with the inputs, and the next root is still
                // searched.
                logger.error("nid " + nid + " format " + versionstamp + " filetype " + filetype);
                logger.error("isOldFileAvailableInSDCard " + e.getLocalizedMessage());
            }
        }
        return "";
    }

    /**
     * Collect all the expired information from the DB.
     *
     * @return json array with all the expires object information.
     */
    public static JSONArray getAllExpiredFiles() {
        JSONObject responseObject;
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        String currentDateTime;
        Cursor cursor = null;
        // Stays empty when the query fails, so callers treat a database error the same as nothing
        // having expired.
        JSONArray expireArray = new JSONArray();

        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();
            synchronized (mDatabaseManager) {

                // The expiry check compares download_timestamp with the current time string from
                // CommonUtils. The second condition excludes rows still holding the "0" written
                // when a download was registered.
                currentDateTime = CommonUtils.nowDateTimeString();

                String whereClause = "download_timestamp <= ? and download_timestamp > 0 ";
                String whereArgs[] = new String[]{currentDateTime};

                cursor = sqLiteDatabase.query("fileexpirytable",
                        new String[]{"file_id"
                                , "local_url"
                                , "download_timestamp"
                                , "expiry_hours"
                                , "objectid"
                                , "objecttype"
                                }, whereClause, whereArgs, null, null, null);

                // Each row becomes an object with fileid, localurl, objectid and objecttype keys,
                // which is the shape deleteExpiredFiles reads.
                if (cursor.moveToFirst()) {
                    do {
                        responseObject = new JSONObject();
                        responseObject.put("fileid", cursor.getString(0));
                        responseObject.put("localurl", cursor.getString(1));
                        responseObject.put("objectid", cursor.getString(4));
                        responseObject.put("objecttype", cursor.getString(5));
                        expireArray.put(responseObject);
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed())
                    cursor.close();

            }
        } catch (Exception e) {
            logger.error(" getAllExpiredFiles Exception " + e.getMessage());

        } finally {
            // Closes the cursor when the query or a JSON put throws before the close inside the
            // lock; in that case the array may be partial or empty.
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
        return expireArray;
    }

    /**
     * Stores the downloaded file path and the expiry time of the downloaded file.
     *
     * @param responseJsonObject Download response JSON object
     */
    public static void setExpiry(String responseJsonObject) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        ContentValues contentValues;
        Cursor cursor = null;
        // The database handle is taken outside the try, so a failure to get it reaches the caller
        // instead of being logged.
        mDatabaseManager = DatabaseManager.getInstance();
        sqLiteDatabase = mDatabaseManager.getDatabase();
        contentValues = new ContentValues();
        try {
            JSONObject responseObject;
            // FileManager turns the raw download response into a details object. It must provide
            // type, objectid and localurl, or the catch skips the whole update.
            responseObject = FileManager.getDownloadedFileDetails(responseJsonObject);
            // For content downloads the file at the row's current content_path is deleted before
            // the row is pointed at the new file.
            if(responseObject.getString("type").equalsIgnoreCase("content"))
                deleteOldFile(responseObject.getString("objectid"));

            synchronized (mDatabaseManager) {

                // Used when the object has no row; a "0" timestamp is never selected as expired.
                String currentDateTime = "0";
                cursor = sqLiteDatabase.query("fileexpirytable",
                        new String[]{"expiry_hours"}, "objectid=?",
                        new String[]{responseObject.getString("objectid")}, null, null, null);
                if (cursor.moveToFirst()) {
                    String expiryhours = cursor.getString(0);
                    // The deadline is the current time plus the row's expiry_hours, for example 24
                    // hours after completion. It is stored in download_timestamp, which
                    // getAllExpiredFiles compares with the current time.
                    currentDateTime = CommonUtils.nowDateTimeString();
                    currentDateTime = CommonUtils.addHoursToDate(currentDateTime, expiryhours);

                }
                if (!cursor.isClosed())
                    cursor.close();
                // Downloads that are neither content nor subtitle change only poster_path. Content
                // and subtitle downloads set the deadline, mark the row complete with status 2,
                // and record where the file now lives.
                if (!responseObject.getString("type").equalsIgnoreCase("content") &&
                        !responseObject.getString("type").equalsIgnoreCase(AppConfig.getInstance().getValue("CONTENT_SUBTITLE")))
                    contentValues.put("poster_path", responseObject.getString("localurl"));
                else {
                    contentValues.put("download_timestamp", currentDateTime);
                    contentValues.put("status", "2");
                    contentValues.put("content_path", responseObject.getString("localurl"));
                }

                // Matches on objectid alone, so every row of that object, across groups,
                // categories, courses and topics, gets the same values.
                sqLiteDatabase.update("fileexpirytable", contentValues, "objectid = ?",
                        new String[]{responseObject.getString("objectid")});
                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            logger.error("setExpiry" + e.getMessage());

        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
    }


    /**
     * Overwrites download_timestamp on every row of the object with the given value; failures are
     * only logged. Writing "0" keeps those rows out of the expired list, and a past time makes
     * them due at the next cleanup.
     */
    public static void updateDownloadedTimestamp(String objectId, String downloadedTime) {
        try {
            SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().getDatabase();

            String strFilter = "objectid = ?";
            String[] args = new String[]{objectId};

            ContentValues values = new ContentValues();
            values.put("download_timestamp", downloadedTime);
            sqLiteDatabase.update("fileexpirytable", values, strFilter, args);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " updateDownloadedTimestamp " + e.getMessage());
        }
    }

    /**
     * To Insert the file entry to Expiry Table
     */

    public static void insertFileEntry(String fileId, JSONObject JSONObject) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;

        // The filter and its arguments grow together, so the placeholders and whereArgs stay in
        // the same order.
        String strFilter = "";
        ArrayList<String> listFilter = new ArrayList<String>();
        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();
            synchronized (mDatabaseManager) {
                ContentValues values = new ContentValues();
                // The lookup always matches objectid and adds groupid, categoryid, courseid and
                // topicid only when the input has them. Those optional ids are also copied into
                // the values that will be written.
                strFilter += " objectid = ? ";
                listFilter.add(JSONObject.getString("objectid"));
                if (JSONObject.has("groupid")) {
                    strFilter += " and groupid = ? ";
                    listFilter.add(JSONObject.getString("groupid"));
                    values.put("groupid", JSONObject.getString("groupid"));
                }
                if (JSONObject.has("categoryid")) {
                    strFilter += " and categoryid = ? ";
                    listFilter.add(JSONObject.getString("categoryid"));
                    values.put("categoryid", JSONObject.getString("categoryid"));
                }
                if (JSONObject.has("courseid")) {
                    strFilter += " and courseid = ? ";
                    listFilter.add(JSONObject.getString("courseid"));
                    values.put("courseid", JSONObject.getString("courseid"));
                }
                if (JSONObject.has("topicid")) {
                    strFilter += " and topicid = ? ";
                    listFilter.add(JSONObject.getString("topicid"));
                    values.put("topicid", JSONObject.getString("topicid"));
                }

                String whereArgs[] = listFilter.toArray(new String[listFilter.size()]);

                // Reads only the first match's youtubeid and status, which the update branch below
                // uses to decide on prev_youtubeid.
                cursor = sqLiteDatabase.query("fileexpirytable",
                        new String[]{"objectid", "youtubeid", "status"}, strFilter,
                        whereArgs, null, null, null);



                // These three columns are written for every type, posters included; a missing key
                // throws and the catch skips the write.
                values.put("objectid", JSONObject.getString("objectid"));
                values.put("local_url", JSONObject.getString("localurl"));
                values.put("objecttype", JSONObject.getString("objecttype"));

                // Content and subtitle entries are reset: download_timestamp "0" (no deadline
                // yet), the new version, and status "0" with an empty content_path. When
                // remove_file_entry is true, the row is instead recorded as complete (status 2) at
                // localurl.
                if (JSONObject.getString("type").equalsIgnoreCase("content") ||JSONObject.getString("type").equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
                    values.put("file_id", fileId);
                    values.put("download_timestamp", "0");
                    values.put("youtubeid", JSONObject.getString("youtubeid"));
                    if(JSONObject.has("remove_file_entry") && JSONObject.getBoolean("remove_file_entry")) {
                        values.put("status", "2");
                        values.put("content_path", JSONObject.getString("localurl"));
                    }else {
                        values.put("status", "0");
                        values.put("content_path", "");
                    }
                    values.put("expiry_hours", JSONObject.getString("expiryduration"));
                    values.put("poster_path", "");
                    values.put("type", JSONObject.getString("type"));
                    // format defaults to "480" when absent; a numeric format is stored in its
                    // string form.
                    values.put("format",  JSONObject.has("format")? String.valueOf(JSONObject.get("format")):"480");
                }
                else {
                    // For other types, poster_path is set only when remove_file_entry is true.
                    if(JSONObject.has("remove_file_entry") && JSONObject.getBoolean("remove_file_entry"))
                        values.put("poster_path", JSONObject.getString("localurl"));
                }

                // With no matching row, only content and subtitle entries are inserted; other
                // types write nothing here.
                if (!cursor.moveToFirst()) {
                    if (!JSONObject.getString("type").equalsIgnoreCase("content")) {
                        values.put("download_timestamp", "0");
                        values.put("expiry_hours", JSONObject.getString("expiryduration"));
                    }
                    if (JSONObject.getString("type").equalsIgnoreCase("content") || JSONObject.getString("type").equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) {
                        sqLiteDatabase.insert("fileexpirytable", null, values);
                    }
                } else {
                    // For an existing row, a completed content row that holds a different,
                    // non-empty version has that version saved as prev_youtubeid before it is
                    // overwritten. For example, stored "55_7" with incoming "55_9" sets
                    // prev_youtubeid "55_7", which deleteFileEntryByFileId later uses to keep the
                    // row.
                    String youtubeid = cursor.getString(1);
                    int filestatus = cursor.getInt(2);
                    if(JSONObject.getString("type").equalsIgnoreCase("content") && filestatus == 2 &&
                            youtubeid.length() > 0 && !("null".equalsIgnoreCase(youtubeid)) && !JSONObject.getString("youtubeid").equalsIgnoreCase(youtubeid) )
                        values.put("prev_youtubeid", youtubeid);
                    // The update matches objectid alone, even when the lookup was narrowed by
                    // group, category, course or topic.
                    sqLiteDatabase.update("fileexpirytable", values,
                            " objectid =? ", new String[]{JSONObject.getString("objectid")});
                }
                if (!cursor.isClosed())
                    cursor.close();

            }
        } catch (Exception e) {
            logger.error("NotificationMessageHandler InsertNotificationError"
                    + e.getMessage());
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
    }


    /**
     * Returns true when the first row of the object with a non-empty poster_path exists; youtubeId
     * and version take no part in the query. Errors yield false.
     */
    public static boolean isPosterAvailableInFilesTable(String objectId, String youtubeId, String version) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor = null;
        boolean posterAvailable = false;
        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();

            synchronized (mDatabaseManager) {
                cursor = sqLiteDatabase.rawQuery("SELECT poster_path FROM fileexpirytable WHERE objectid = ? and poster_path != ''",
                        new String[]{objectId});
                if (cursor.moveToFirst()) {
                    if(cursor.getString(0).length() != 0){
                        posterAvailable = true;
                    }
                }
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            logger.error(" isContentPosterAvailableInFilesTable " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return posterAvailable;
    }
    /**
     * To check filesync entry
     */

    public static boolean hasFileEntry(JSONObject JsonObject) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        String strFilter = "";
        ArrayList<String> listFilter = new ArrayList<String>();
        boolean isEntryExists = false;
        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();
            synchronized (mDatabaseManager) {
                ContentValues values = new ContentValues();
                // Uses the same filter as insertFileEntry: objectid, plus any of groupid,
                // categoryid, courseid and topicid present in the input. The result is true when
                // at least one row matches.
                strFilter += " objectid = ? ";
                listFilter.add(JsonObject.getString("objectid"));
                if (JsonObject.has("groupid")) {
                    strFilter += " and groupid = ? ";
                    listFilter.add(JsonObject.getString("groupid"));
                    values.put("groupid", JsonObject.getString("groupid"));
                }
                if (JsonObject.has("categoryid")) {
                    strFilter += " and categoryid = ? ";
                    listFilter.add(JsonObject.getString("categoryid"));
                    values.put("categoryid", JsonObject.getString("categoryid"));
                }
                if (JsonObject.has("courseid")) {
                    strFilter += " and courseid = ? ";
                    listFilter.add(JsonObject.getString("courseid"));
                    values.put("courseid", JsonObject.getString("courseid"));
                }
                if (JsonObject.has("topicid")) {
                    strFilter += " and topicid = ? ";
                    listFilter.add(JsonObject.getString("topicid"));
                    values.put("topicid", JsonObject.getString("topicid"));
                }

                String whereArgs[] = listFilter.toArray(new String[listFilter.size()]);

                cursor = sqLiteDatabase.query("fileexpirytable",
                        new String[]{"objectid", "youtubeid", "status"}, strFilter,
                        whereArgs, null, null, null);
                // Only the presence of a row matters; the selected columns are not read.
                isEntryExists = cursor.moveToFirst();

            }
        } catch (Exception e) {
            logger.error("NotificationMessageHandler InsertNotificationError"
                    + e.getMessage());
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
        return isEntryExists;
    }

    /**
     * Get file extension based on the file type.
     *
     * @param nid         object unique id.
     * @param youtubeId   format type.
     * @param filetype filetype of the object.
     * @return File extension.
     */
    public static String getFileExtension(String nid, String youtubeId, String filetype) {
        // Follows getResourceName's type rules but returns only the suffix used to recognise files
        // in a folder. Unlike getResourceName it catches no exceptions, so a null filetype throws
        // to the caller.
        JSONObject clientconstants;
        String objectquiz = "";
        if (AppConfig.getInstance().getJsonObject("client-constants") != null) {
            clientconstants = AppConfig.getInstance().getJsonObject("client-constants");
            try {
                objectquiz = clientconstants.getString("OBJECT_QUIZ");
            } catch (Exception e) {
                /*used default quiz*/
                objectquiz = "quiz";
                logger.error("\n getFileExtension OBJECT_QUIZ not added " + e.getMessage());
            }
        }else {
            objectquiz = "quiz";
        }
        if (filetype.equalsIgnoreCase("video")) {
            return ".mp4";
        } else if (filetype.equalsIgnoreCase("m3u8")) {
            return ".m3u8";
        } else if (filetype.equalsIgnoreCase("ebook")) {
            // Matches ebook names of the form page_<version>-1.page that getResourceName produces.
            return "-1.page";
        } else if (filetype.equalsIgnoreCase("html5")) {
            return ".html";
        } else if (filetype.equalsIgnoreCase("html5conversion")) {
            return ".html";
        } else if (filetype.equalsIgnoreCase(objectquiz)) {
            return ".quiz";
        } else if (filetype.equalsIgnoreCase("quiz")) {
            return ".quiz";
        } else if (filetype.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))){
            return ".srt";
        }  else if (filetype.equals("pdf")){
            return ".pdf";
        }else {
            // Unknown types fall back to ".mp4", the same default that getResourceName uses.
            logger.error(" File type is not matching "+filetype+" Default video name we are assuming as filename");
            return ".mp4";

        }
    }

    /**
     * Reads the version from the file name as per the filetype and returns it when the file exists.
     */
    public static String resolveExistingFile(String nid, String fileName, String filetype, String versionstamp, String filePath) {
        // Takes a listed file name, reads its version, and returns that version only if the file
        // exists under filePath. When no version can be read, it checks filePath itself and
        // returns the nid. Null means nothing was found on disk.
        String version = "";
        // For html5 conversions the version comes from the html5_changed_youtubeids object keyed
        // by nid, not from the file name. fileName is then checked as passed in, without filePath
        // prepended.
        if (filetype.equals("html5conversion")) {
            String htmlchangedynoutubeid = getHtml5ChangedYoutubeId(nid);
            version = htmlchangedynoutubeid == null ? "" : htmlchangedynoutubeid;
        } else if (filetype.equals("ebook")) {
            // Ebook names look like page_<version>-1.page, so "page_7-1.page" gives version "7". A
            // name without an underscore falls back to checking the folder path alone.
            String[] versionnames = fileName.split("_");
            if (versionnames.length < 2) {
                fileName = filePath;
                version = "";
            } else {
                String versionnumber[] = versionnames[1].split("-");
                version = versionnumber[0];
                getResourceName(nid, nid + "_" + version, versionstamp, filetype);
                fileName = filePath + fileName;
            }

        } else {
            // Other types use <id>_<version>.<ext>, so "123_480.mp4" gives "480". A name without
            // an underscore gets an empty version, so the full path is checked and the nid is
            // returned if it exists.
            String[] versionnames = new String[2];
            if(fileName.contains("_")){
                versionnames = fileName.split("_");
            }else {
                versionnames[0] = fileName;
                versionnames[1] = "";
            }
            if (versionnames.length < 2) {
                fileName = filePath;
                version = "";
            } else {
                version = versionnames[1];
                if(version.contains(".")){
                    version = version.substring(0,version.indexOf("."));
                }
                getResourceName(nid, version, versionstamp, filetype);
                fileName = filePath + fileName;
            }
        }
        if (fileName != null) {
            // The assembled path is encoded the same way as the folder listing, so the existence
            // check matches the on-disk form.
            String path = FileUtils.encodeDocumentPath(fileName);
            File file = new File(path);
            if (file.exists()) {
                // An empty version reports the nid, which isContentAvailableOnDevice compares
                // against to tell unversioned files apart.
                return version == null || version.equals("") ? nid : version;
            }
        }
        return null;
    }

    /**
     * We are deleting the file entry from the Database
     *
     * @param fileid
     */
    public static void deleteFileEntryByFileId(String fileid) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        String strFilter = " file_id = ? ";
        mDatabaseManager = DatabaseManager.getInstance();
        sqLiteDatabase = mDatabaseManager.getDatabase();
        // The object's prev_youtubeid decides the outcome. With none recorded (null, "null" or
        // empty), the row is deleted; otherwise it is kept with youtubeid cleared, still carrying
        // prev_youtubeid.
        String objectId = getObjectIdByFileId(fileid);
        String prevyoutubeid = getPrevYoutubeId(objectId);
        if (prevyoutubeid == null || "null".equalsIgnoreCase(prevyoutubeid) || prevyoutubeid.length() <=0) {
            String[] filterId = new String[]{fileid};
            synchronized (mDatabaseManager) {
                sqLiteDatabase.delete("fileexpirytable", strFilter, filterId);
            }

        } else { // update
            String[] filterId = new String[]{fileid};
            ContentValues values = new ContentValues();
            values.put("youtubeid", "");
            synchronized (mDatabaseManager) {
                sqLiteDatabase.update("fileexpirytable", values, strFilter, filterId);
            }
        }

    }


    /**
     * Deletes rows matching every filter key present in the input. The leading "1=1" lets each
     * condition be appended with "and", so an input with none of the keys deletes the whole table.
     */
    public static void deleteDatabaseEntryByType(JSONObject jsonObject) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase = null;
        String strFilter = " 1=1 ";
        ArrayList<String> listFilter = new ArrayList<>();
        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();
            if (jsonObject.has("categoryid")) {
                strFilter = strFilter + " and categoryid = ? ";
                listFilter.add(jsonObject.getString("categoryid"));
            }
            if (jsonObject.has("courseid")) {
                strFilter = strFilter + " and courseid = ? ";
                listFilter.add(jsonObject.getString("courseid"));
            }
            if (jsonObject.has("groupid")) {
                strFilter = strFilter + " and groupid = ? ";
                listFilter.add(jsonObject.getString("groupid"));
            }
            if (jsonObject.has("topicid")) {
                strFilter = strFilter + " and topicid = ? ";
                listFilter.add(jsonObject.getString("topicid"));
            }
            if (jsonObject.has("objecttype")) {
                strFilter = strFilter + " and objecttype = ? ";
                listFilter.add(jsonObject.getString("objecttype"));
            }
            if (jsonObject.has("status")) {
                strFilter = strFilter + " and status = ? ";
                listFilter.add(jsonObject.getString("status"));
            }
            // The argument order follows the order in which conditions were appended, which is
            // fixed by the sequence of checks above.
            String[] filterId = listFilter.toArray(new String[listFilter.size()]);
            synchronized (mDatabaseManager) {
                sqLiteDatabase.delete("fileexpirytable", strFilter, filterId);
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " deleteDatabaseEntryByType " + e.getMessage());
        }

    }

    /**
     * Delete expired files.
     * <p>
     * Removes each expired file's database entry, its folder in the document root and its stored object.
     * Returns false when nothing has expired or a sync is running.
     */
    public static boolean deleteExpiredFiles() {
        try {
            // An empty list returns false at once, so false can mean either that nothing expired
            // or that a sync is running.
            JSONArray expiredfilesarray = getAllExpiredFiles();
            if (expiredfilesarray.length() == 0)
                return false;
            for (int file = 0; file < expiredfilesarray.length(); file++) {
                // Checked before each file, so a sync that starts midway stops the cleanup after
                // some files were already removed.
                if(Constants.SyncFlags.syncEnabled) {
                    return false;
                }
                JSONObject expiredfile = (JSONObject) expiredfilesarray.get(file);
                String fileid = expiredfile.getString("fileid");
                String localurl = expiredfile.getString("localurl");

                String objectid = expiredfile.getString("objectid");
                String objecttype = expiredfile.getString("objecttype");

                // The row goes first, following the prev_youtubeid rule in
                // deleteFileEntryByFileId; the folder and stored object are removed after.
                deleteFileEntryByFileId(fileid);

                // The folder removed is local_url up to its last "/", so "/video/55/55_7.mp4"
                // gives "/video/55". A local_url without "/" makes substring throw, and the catch
                // ends the loop.
                localurl.substring(0, localurl.lastIndexOf("/"));
                // delete only folder
                FileManager.deleteRecursively(FileUtils.encodeDocumentPath(localurl.substring(0, localurl.lastIndexOf("/"))));
                //remove from json object
                ObjectHandler.removeObject(objecttype, objectid);

                logger.error(localurl + " form deleted successfully");
            }

        } catch (Exception e) {
            logger.error("DeleteExpiry Exception " + e.getLocalizedMessage());
        }
        // True is returned even when an exception stopped the loop partway.
        return true;
    }



    /**
     * Check whether the file with this version is downloaded completely
     *
     * @param objectId   object unique id.
     * @param youtubeId version id of the file
     * @return file return boolean about file availability.
     */
    public static boolean isFileDownloaded(String objectId, String youtubeId) {

        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor = null;
        boolean isAvailable = false;
        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();

            synchronized (mDatabaseManager) {
                // Requires an exact youtubeid match and status '2'. An empty youtubeId matches
                // only rows whose youtubeid is empty, not NULL ones.
                cursor = sqLiteDatabase.rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ? and youtubeid = ? and status = '2'",
                        new String[]{objectId, youtubeId});
                if (cursor.moveToFirst()) {
                    isAvailable = true;
                }
                if (!cursor.isClosed()) {
                    cursor.close();

                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " isFileDownloaded " + e.getMessage());
            // Any query error reports the version as not downloaded.
            isAvailable = false;
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        }
        return isAvailable;
    }

    /**
     * To check whether the file of the object exists on the device
     *
     * @param objectId       object unique id.
     * @param youtubeId      object version.
     * @param versionstamp   versionstamp of the file.
     * @param filetype       filetype of the object.
     * @param isUSBPreferred checking document root of the application or external drive path.
     * @return status of file that available or not.
     */
    public static boolean isFileAvailableOnDevice(String objectId, String youtubeId, String versionstamp, String filetype,
                                                  boolean isUSBPreferred) {
        ArrayList<String> appRoots = new ArrayList<>();

        // Unlike findOldFileInSdCard, the document root is always searched; the external drive is
        // added only when requested.
        appRoots.add(AppConfig.getInstance().getValue("documentroot"));
        if (isUSBPreferred) {

            appRoots.add(AppConfig.getInstance().getValue("sdcarddocumentroot"));

        }
        for (String approot : appRoots) {
            String rootpath = "";
            try {

                // An empty nid or a bare separator would point at the video root, so the answer is
                // false.
                if (objectId.length() <= 0) {
                    return false;
                } else if (objectId.equalsIgnoreCase("/") || objectId.equalsIgnoreCase("\\")) {
                    return false;
                }
                rootpath = approot + "/video";
                // The expected name comes from getResourceName, so only this version's file
                // counts. If getResourceName returns an empty string, the path is the object
                // folder itself, and its existence is reported.
                String fileName = getResourceName(objectId, youtubeId, versionstamp, filetype);
                if (objectId.startsWith("/") || objectId.startsWith("\\")) {
                    rootpath = rootpath + objectId + "/" + fileName;
                } else {
                    rootpath = rootpath + "/" + objectId + "/" + fileName;
                }

                rootpath = FileUtils.encodeDocumentPath(rootpath);

                File file = new File(rootpath);
                if (file.exists()) {
                    return true;
                }

            } catch (Exception e) {
                // Errors on one root are logged and the next root is tried.
                logger.error(" isFileAvailableOnDevice " + e.getLocalizedMessage());
                continue;
            }
        }

        return false;
    }

    /**
     * Serialises an availability answer as JSON with filestatus, version, youtubeid and type keys.
     * On a JSON error the result is an empty string, not a JSON object.
     */
    public static String buildAvailableContentResponse(String fileStatus, String version, String youtubeid, String nid, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("filestatus", fileStatus);
            jsonObject.put("version", version);

            // A youtubeid that is null, "0", empty or equal to the nid is treated as no version.
            if ((youtubeid == null) || (youtubeid.equals("0")) || (youtubeid.length() <= 0) || (youtubeid.equals(nid))) {
                youtubeid = "";
            }
            // A bare version gets the nid prefix, so nid "55" and "7" give "55_7"; a value that
            // already contains "_" is kept as it is.
            if (youtubeid != null && youtubeid.length() > 0 && !youtubeid.contains("_")) {
                youtubeid = nid + "_" + youtubeid;
            }

            JSONObject clientconstants;
            clientconstants = AppConfig.getInstance().getJsonObject("client-constants");
            String quiz = "quiz";
            if(clientconstants != null && clientconstants.has("OBJECT_QUIZ")){
                quiz = clientconstants.getString("OBJECT_QUIZ");
            }
            // For quiz types the nid prefix is stripped back off, so "55_7" is reported as "7";
            // other types keep the prefixed form.
            jsonObject.put("youtubeid", ((type.equals(quiz) || type.equalsIgnoreCase("quiz")) && youtubeid.contains("_"))
                    ? youtubeid.split("_")[1] : youtubeid);
            // type holds getMimeType's mapping of the file type, not the file type itself.
            jsonObject.put("type", getMimeType(type));
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.toString();
            return "";
        }
        return jsonObject.toString();

    }

    /**
     * Empties both filedownload and fileexpirytable under one lock, so other methods that lock on
     * the DatabaseManager never see one table cleared without the other.
     */
    public static void clearExpiryTables() {

        DatabaseManager mDatabaseManager = DatabaseManager.getInstance();
        SQLiteDatabase sqLiteDatabase = mDatabaseManager.getDatabase();

        synchronized (mDatabaseManager) {
            sqLiteDatabase.delete("filedownload", null, null);
            sqLiteDatabase.delete("fileexpirytable", null, null);
        }
    }


    /**
     * We will delete the row from the expiry table using objectid
     *
     * @param objectid
     */
    public static void deleteEntryByObjectId(String objectid) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        String strFilter = "objectid= ?";
        mDatabaseManager = DatabaseManager.getInstance();
        sqLiteDatabase = mDatabaseManager.getDatabase();
        synchronized (mDatabaseManager) {
            // Removes every row of the object, whatever its group, category, course or topic.
            sqLiteDatabase.delete("fileexpirytable", strFilter, new String[]{objectid});
        }
    }

    /**
     * Looks up the given key in the stored object html5_changed_youtubeids, which is read as a
     * JSON map to versions. Returns null when the object is missing or empty, the key is absent,
     * the value is empty, or the JSON does not parse.
     */
    public static String getHtml5ChangedYoutubeId(String youtubeId) {
        try {
            String html5youtubeids = ObjectHandler.getObjectById("html5_changed_youtubeids");
            if (html5youtubeids != null && html5youtubeids.length() > 0) {
                org.json.JSONObject html5objectids = new org.json.JSONObject(html5youtubeids);
                String changedyoutubeid;
                if (html5objectids.has(youtubeId)) {
                    changedyoutubeid = String.valueOf(html5objectids.get(youtubeId));
                } else {
                    changedyoutubeid = null;
                }
                if (changedyoutubeid != null && changedyoutubeid.length() > 0) {
                    return changedyoutubeid;
                }
            }
        } catch (org.json.JSONException e) {
            LoggerHolder.getLogger().getLogger().error("Error getYoutubeIdOfHTMLResource " + e.getMessage());

        }
        return null;
    }


    /**
     * Lists every completed row (status "2") with all tracked columns. Keys match column names
     * except file_id and local_url, which become fileid and localurl.
     */
    public static JSONArray getDownloadedFiles()
    {
        JSONArray expireArray = new JSONArray();
        Cursor cursor = null;

        try {

            DatabaseManager mDatabaseManager = DatabaseManager.getInstance();
            SQLiteDatabase sqLiteDatabase = mDatabaseManager.getDatabase();

            synchronized (mDatabaseManager) {

                // The column list is a single comma-joined string; the query builder inserts it as
                // written, so the cursor has thirteen columns in this order.
                cursor = sqLiteDatabase.query("fileexpirytable",
                        new String[]{"file_id ,local_url ,download_timestamp ,expiry_hours ,objectid ,objecttype ,youtubeid ,status ,poster_path ,content_path ,type ,format ,prev_youtubeid "},
                        "status = ?",
                        new String[]{"2"}, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        JSONObject responseObject = new JSONObject();
                        responseObject.put("fileid", cursor.getString(0));
                        responseObject.put("localurl", cursor.getString(1));
                        responseObject.put("download_timestamp", cursor.getString(2));
                        responseObject.put("expiry_hours", cursor.getString(3));
                        responseObject.put("objectid", cursor.getString(4));
                        responseObject.put("objecttype", cursor.getString(5));
                        responseObject.put("youtubeid", cursor.getString(6));
                        responseObject.put("status", cursor.getString(7));
                        responseObject.put("poster_path", cursor.getString(8));
                        responseObject.put("content_path", cursor.getString(9));
                        responseObject.put("type", cursor.getString(10));
                        responseObject.put("format", cursor.getString(11));
                        responseObject.put("prev_youtubeid", cursor.getString(12));
                        expireArray.put(responseObject);
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed())
                    cursor.close();

            }
        } catch (Exception e) {
            logger.error("getDownloadedFileId  getDownloadedFileIdError"
                    + e.getMessage());
        }

        finally
        {
            // Closes the cursor if an exception interrupted the loop; the array then holds only
            // the rows read so far.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return expireArray;
    }

    /**
     * True when any row exists for the object, whatever its status. isContentAvailableOnDevice
     * takes this as the sign that a download was registered.
     */
    public static boolean isFileAdded(String objectId) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        boolean responseFlag = false;

        try {

            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();
            synchronized (mDatabaseManager) {
                cursor = sqLiteDatabase
                        .rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ?", new String[]{objectId});
                if (cursor != null && cursor.moveToFirst()) {
                    responseFlag = true;
                }
                if (!cursor.isClosed())
                    cursor.close();

            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " isFileAdded " + e.getMessage());

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return responseFlag;
    }


    /**
     * We will get PrevYoutubeId based on the objectid
     *
     * @param objectid
     * @return
     */
    public static String getPrevYoutubeId(String objectid) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor = null;
        // Empty when no row exists or on error. A row whose prev_youtubeid is NULL returns null,
        // which callers check for along with the literal "null".
        String prevyoutubeid = "";
        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();

            synchronized (mDatabaseManager) {
                cursor = sqLiteDatabase.rawQuery("SELECT prev_youtubeid FROM fileexpirytable WHERE objectid = ?",
                        new String[]{objectid});
                if (cursor.moveToFirst()) {
                    prevyoutubeid = cursor.getString(0);
                }
                if(!cursor.isClosed())
                cursor.close();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " getPrevYoutubeID " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return prevyoutubeid;
    }


    /**
     * We will get ObjectId based on the fileId
     *
     * @param fileid
     * @return
     */
    public static String getObjectIdByFileId(String fileid) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor = null;
        // Empty string when no row has the file id; with several rows, the first one returned is
        // used.
        String objectid = "";
        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();

            synchronized (mDatabaseManager) {
                cursor = sqLiteDatabase.rawQuery("SELECT objectid FROM fileexpirytable WHERE file_id = ?",
                        new String[]{fileid});
                if (cursor.moveToFirst()) {
                    objectid = cursor.getString(0);
                }
                if(!cursor.isClosed())
                cursor.close();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " getObjectID " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return objectid;
    }


    /**
     * Get ExpiryFIleDetail object, we will get all the details related to file entryIn Files Table
     *
     * @param objectId
     * @return JsonObject
     */
    public static JSONObject getExpiryFileDetail(String objectId) {
        // Copies the first row of the object into JSON with compacted keys such as prevyoutubeid,
        // contentpath and posterpath. With no row the object is empty, so a later getString, as in
        // deleteOldFile, throws.
        JSONObject responseObject = new JSONObject();
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor = null;

        try {
            mDatabaseManager = DatabaseManager.getInstance();
            sqLiteDatabase = mDatabaseManager.getDatabase();
            synchronized (mDatabaseManager) {
                cursor = sqLiteDatabase.query("fileexpirytable",
                        new String[]{"file_id"
                                , "local_url"
                                , "download_timestamp"
                                , "expiry_hours"
                                , "objectid"
                                , "objecttype"
                                , "youtubeid"
                                , "prev_youtubeid"
                                , "content_path"
                                , "poster_path"
                                , "type"
                                , "format"
                                }, "objectid = ? ",
                        new String[]{objectId}, null, null, null);

                if (cursor.moveToFirst()) {
                    responseObject.put("localurl", cursor.getString(1));
                    responseObject.put("objectid", cursor.getString(4));
                    responseObject.put("objecttype", cursor.getString(5));
                    responseObject.put("youtubeid", cursor.getString(6));
                    responseObject.put("prevyoutubeid", cursor.getString(7));
                    responseObject.put("contentpath", cursor.getString(8));
                    responseObject.put("posterpath", cursor.getString(9));
                    responseObject.put("type", cursor.getString(10));
                    responseObject.put("format", cursor.getString(11));

                }
                if(!cursor.isClosed())
                cursor.close();


            }
        } catch (Exception e) {
            logger.error("getExpiryFileDetail Exception "
                    + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return responseObject;
    }



    /**
     * Reads the stored object for the nid and returns its url after the 16-character
     * "html5conversion/" marker, so ".../html5conversion/abc/index.html" gives "abc/index.html". A
     * JSON error, such as a missing url, returns the nid.
     */
    public static String getFileNameFromNid(String nid){

        try {
            JSONObject objectinformation =new JSONObject(ObjectHandler.getObjectById(nid));
            String url = objectinformation.getString("url");
            int tempstamp =url.indexOf("html5conversion/");
            url = url.substring(tempstamp+16);
            return url;
        } catch (JSONException e) {
            // the nid is returned as the file name
        }catch (Exception e){
            logger.error(tag + "getFileNameFromNid " + e.getMessage());
        }
        return  nid;
    }

    /**
     * Deletes the content_path currently recorded for the object, after passing it through
     * CommonUtils.resolveInternalPath. Without a row, getString throws and nothing is deleted.
     */
    public static void deleteOldFile(String objectid){
        try {
            JSONObject fileobject = getExpiryFileDetail(objectid);
            String filepath = fileobject.getString("contentpath");
            CommonUtils.deleteRecursively(CommonUtils.resolveInternalPath(filepath));
        } catch (Exception e) {
            logger.error(" DeleteOldFile " + e.getLocalizedMessage());
        }
    }




    /**
     * Like isFileDownloaded but version-blind: any completed row of the object counts.
     */
    private static boolean isFileDownloadComplete(String objectId) {
        Cursor cursor = null;
        boolean isAvailable = false;
        try {
            DatabaseManager mDatabaseManager = DatabaseManager.getInstance();
            SQLiteDatabase sqLiteDatabase = mDatabaseManager.getDatabase();
            synchronized (mDatabaseManager) {
                cursor = sqLiteDatabase.rawQuery("SELECT objectid FROM fileexpirytable WHERE objectid = ? and status = '2'",
                        new String[]{objectId});
                isAvailable = cursor.moveToFirst();
                if (!cursor.isClosed()) {
                    cursor.close();

                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " isFileDownloadComplete " + e.getMessage());

        } finally {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }

        }
        return isAvailable;
    }

    /**
     * Only video objects whose filetype is mp4 or m3u8 have their related subtitles removed.
     * Returns false when any lookup yields nothing, or at the first failing subtitle, which leaves
     * later subtitles untouched. Returns true once all were processed.
     */
    public static boolean deleteSubtitleFiles(String objectid) {

        if(objectid == null || objectid.length() == 0){
            return false;
        }

        try {

            // The video object is fetched with the OBJECT_VIDEO setting used both as the object
            // type and as the property name.
            String videojson = ObjectHandler.getObjectProperty(AppConfig.getInstance().getValue("OBJECT_VIDEO"), objectid, AppConfig.getInstance().getValue("OBJECT_VIDEO"));

            if(videojson == null || videojson.length() == 0){
                return false;
            }

            JSONObject videojsonobj = new JSONObject(videojson);

            // A missing or null filetype means the object cannot be identified as a playable
            // video, so nothing is deleted.
            if(videojsonobj.isNull("filetype"))
                return false;
            if(!videojsonobj.getString("filetype").equals("mp4") && !videojsonobj.getString("filetype").equals("m3u8"))
                return false;


            // Related subtitles are read as a JSON object whose array sits under the
            // CONTENT_SUBTITLE key.
            String subtitlejson = ObjectHandler.getRelatedObjects(AppConfig.getInstance().getValue("OBJECT_VIDEO"), objectid, AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));

            JSONObject subtitlesobj = new JSONObject(subtitlejson);

            JSONArray relatedsubtitles = subtitlesobj.getJSONArray(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));

            if(relatedsubtitles == null || relatedsubtitles.length() == 0){
                return false;
            }

            String nid;

            for (int i = 0; i < relatedsubtitles.length(); i++) {

                try {

                    nid = relatedsubtitles.getJSONObject(i).getString("nid");

                    String contentpath;

                    // The path is built like the object folders, without a doubled separator. Only
                    // the "/video/<nid>" part is encoded before the document root is prefixed.
                    if (nid.startsWith("/") || nid.startsWith("\\")) {
                        contentpath = "/video" + nid;
                    } else {
                        contentpath = "/video/" + nid;
                    }

                    contentpath = FileUtils.encodeDocumentPath(contentpath);

                    String srtfullpath = AppConfig.getInstance().getValue("documentroot") + contentpath;

                    File file = new File(srtfullpath);
                    if (file.exists()) {
                        // deleteFile refuses the protected app directories and otherwise removes
                        // the path recursively.
                        deleteFile(srtfullpath);
                    }
                    // The row is removed whether or not a file was found on disk.
                    deleteEntryByObjectId(nid);

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }


            }

            return true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    //Delete file or folder based on path

    public static void deleteFile(String path) {
        // Refuses to delete the app directory, the app folder name or the default directory,
        // matched as exact strings, and deletes any other path recursively. A refusal is logged,
        // not thrown.
        try {

            if (!(path.toString().contentEquals(Constants.StoragePaths.getAppDirectory().toString())
                    || path.toString().contentEquals(Constants.StoragePaths.getAppFolderName().toString()) || (
                    (path.toString().contentEquals(Constants.StoragePaths.getDefaultDirectory().toString()))))){
                FileManager.deleteRecursively(path);
            } else {
                LoggerHolder.getLogger().getLogger().error("Delete operation on " + path + " is not allowed");
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("FileExpiryManager deleteFile " + e.getLocalizedMessage());
        }
    }

    /**
     * Collects the NIDs of the subtitles related to the video object
     *
     * @param objectID
     * @return
     */
    public static ArrayList<String> getSubtitleNids(String objectID) {
        // Applies the same video and filetype checks as deleteSubtitleFiles but only collects the
        // subtitle nids. Entries without a nid are skipped, and any other failure returns whatever
        // was gathered so far.
        ArrayList<String> nidList = new ArrayList<>();

        if(objectID == null || objectID.length() == 0){
            return nidList;
        }

        try {
            String nid;
            String videojson = ObjectHandler.getObjectProperty(AppConfig.getInstance().getValue("OBJECT_VIDEO"), objectID, AppConfig.getInstance().getValue("OBJECT_VIDEO"));
            JSONObject videojsonobj = new JSONObject(videojson);

            if(videojsonobj.isNull("filetype"))
                return nidList;
            if(!videojsonobj.getString("filetype").equals("mp4") && !videojsonobj.getString("filetype").equals("m3u8"))
                return nidList;

            String subtitlejson = ObjectHandler.getRelatedObjects(AppConfig.getInstance().getValue("OBJECT_VIDEO"), objectID, AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));

            JSONObject subtitlesobj = new JSONObject(subtitlejson);

            JSONArray relatedsubtitles = subtitlesobj.getJSONArray(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));

            if(relatedsubtitles == null || relatedsubtitles.length() == 0){
                return nidList;
            }

            for (int i = 0; i < relatedsubtitles.length(); i++) {

                try {

                    nid = relatedsubtitles.getJSONObject(i).getString("nid");

                    nidList.add(nid);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            return nidList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nidList;
    }



    /**
     * Follows the prev_youtubeid rule of deleteFileEntryByFileId, limited to rows whose
     * content_path is NULL. Here an empty prev_youtubeid counts as present, so the row is kept
     * with youtubeid cleared.
     */
    public static void deleteFileEntryWithoutContent(String fileid) {
        DatabaseManager mDatabaseManager;
        SQLiteDatabase sqLiteDatabase;
        String strFilter = " file_id = ? AND content_path IS NULL";
        mDatabaseManager = DatabaseManager.getInstance();
        sqLiteDatabase = mDatabaseManager.getDatabase();
        String objectId = getObjectIdByFileId(fileid);
        String prevyoutubeid = getPrevYoutubeId(objectId);
        if (prevyoutubeid == null || "null".equalsIgnoreCase(prevyoutubeid)) {
            String[] filterId = new String[]{fileid};
            synchronized (mDatabaseManager) {
                sqLiteDatabase.delete("fileexpirytable", strFilter, filterId);
            }

        } else { // update
            String[] filterId = new String[]{fileid};
            ContentValues values = new ContentValues();
            values.put("youtubeid", "");
            synchronized (mDatabaseManager) {
                sqLiteDatabase.update("fileexpirytable", values, " file_id = ?  AND content_path IS NULL", filterId);
            }
        }

    }


    /**
     * Maps file types to the type reported in availability answers; anything else, including ebook
     * and quiz, is reported as "text/html". A null type throws, because a switch on a null string
     * fails.
     */
    public static String getMimeType(String fileType) {
        switch (fileType) {
            case "mp4":
            case "video":
                return "mp4";

            case "pdf":
                return "text/pdf";

            case "m3u8":
                return "m3u8";

            default:
                return "text/html";
        }
    }


    /**
     * Takes a URL-encoded JSON array of requests, each with nid, youtubeid, format, usertype and
     * filetype, and answers each with isContentAvailable plus its nid. format is passed as the
     * versionstamp.
     */
    public static String isMultipleContentAvailable(String requestobject) {

        JSONArray responseArray = new JSONArray();
        try {

            String decodedString = URLDecoder.decode(requestobject, "UTF-8");

            JSONArray multiplerequestobjs = new JSONArray(decodedString);


            if (multiplerequestobjs.length() > 0) {
                for (int count = 0; count < multiplerequestobjs.length(); count++) {

                    JSONObject requestObject = multiplerequestobjs.getJSONObject(count);
                    if (requestObject != null) {
                        String fileDetail = FileExpiryManager.isContentAvailable(requestObject.getString("nid"),
                                requestObject.getString("youtubeid"), requestObject.getString("format"),
                                requestObject.getString("usertype"), requestObject.getString("filetype"));
                        // An answer that is not JSON, such as the empty string from
                        // buildAvailableContentResponse, throws here. The catch then returns only
                        // the answers gathered before it.
                        JSONObject FilesyncContentAvailable = new JSONObject(fileDetail);
                        FilesyncContentAvailable.put("nid", requestObject.getString("nid"));
                        responseArray.put(FilesyncContentAvailable);
                    }

                }
            }

            return responseArray.toString();
        } catch (Exception e) {
            logger.error("isMultipleContentAvailable" + e.getLocalizedMessage());
            // Errors still yield a JSON array string, possibly empty or partial, never an
            // exception.
            return responseArray.toString();
        }
    }

}
