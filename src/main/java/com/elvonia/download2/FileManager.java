/*
 * Keeps track of file downloads and uploads in the SQLite tables filedownload and fileupload, and
 * checks, measures and deletes the matching files under the document root. A download request goes
 * into addAsyncDownload, which inserts a row with status "0", records an expiry entry through
 * FileExpiryManager, and for video requests queues the related subtitle files through
 * enqueueDownloadsForFolder and buildDownloadJson. getAllFilesToBeDownloaded hands back unpaused
 * rows with status "0" or "1". downloadFile moves a row to "1" while it works and to "2" on
 * success, or removes the row and its expiry entry on HTTP 404 or 403. Each direct database access
 * in this class runs inside synchronized(dbManager), so calls made through it are serialized on
 * the DatabaseManager singleton. Progress is reported as "done-total" strings.
 */
package com.elvonia.download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.NotificationMessages;
import com.elvonia.objects.ObjectHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the only shared state is the logger and the tag used in log messages.
 */
public class FileManager {
    private static Logger logger = LoggerHolder.getLogger().getLogger();
    private static String tag = "FileManager";

    /**
     * clear video and videos folder
     */
    public static void clearVideoFolders() {
        // Both folder paths are built from the documentroot setting and passed through
        // encodeDocumentPath before deletion.
        String videoFolder = FileUtils.encodeDocumentPath(AppConfig.getInstance().getValue("documentroot") + "/video");
        String videosFolder = FileUtils.encodeDocumentPath(AppConfig.getInstance().getValue("documentroot") + "/videos");
        deleteRecursively(videoFolder);// video folder clear
        deleteRecursively(videosFolder);// videos folder clear

        // This runs after both deletes whatever they found, because neither delete result is
        // checked.
        FileExpiryManager.clearExpiryTables();
    }

    public static void deleteRecursively(String filePath) {
        CommonUtils.deleteRecursively(filePath);
    }


    /**
     * Remove the trnasfer entry from the local db
     *
     * @param id
     * @param type
     */
    public static void removeTransferRecord(String id, String type) {

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        // The match is a case-sensitive substring test, so "FILEDOWNLOAD" or "X_FILEDOWNLOAD"
        // selects filedownload, while any other value, including lowercase "filedownload", selects
        // fileupload.
        String tableName = (type.contains("FILEDOWNLOAD")) ? "filedownload" : "fileupload";
        synchronized (dbManager) {
            // Nothing is checked afterward; an id with no row deletes nothing.
            db.delete(tableName, "id= ?", new String[]{id});

        }
    }


    /**
     * Inserts a download row for the exact paths given, with no path resolution, only when no row
     * already has the same server_url and local_url pair. The onComplete text is stored in the
     * notification table under the new row id, not in update_oncomplete.
     */
    public static void setAsyncDownloadFile(String serverUrl, String localUrl, String onComplete) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            synchronized (dbManager) {
                cursor = db.query("filedownload", new String[]{"server_url", "local_url"}, "server_url = ? and local_url = ? ", new String[]{
                        serverUrl, localUrl}, null, null, null);
                // No matching row means this pair has not been queued yet; a match leaves the
                // table unchanged.
                if (!cursor.moveToFirst()) {
                    // The query cursor is closed before the insert; the isClosed check below then
                    // closes it only on the path where a match was found.
                    cursor.close();
                    ContentValues values = new ContentValues();
                    values.put("server_url", serverUrl);
                    values.put("local_url", localUrl);
                    values.put("status", "0");
                    values.put("is_paused", "false");
                    values.put("update_oncomplete", "");
                    // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that id
                    // becomes the notification key.
                    long res = db.insert("filedownload", null, values);
                    if (res != -1) {
                        NotificationMessages.insertNotificationMessage(String.valueOf(res), onComplete);
                    } else {
                        logger.info("FILE_DOWNLOAD_TABLE insert query is failured.");
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets no signal that the row was not
            // queued.
            LoggerHolder.getLogger().getLogger().error("FileManager " + " setAsyncDownloadFile " + e.getMessage());

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Each id returned by getSubtitleNids for the folder becomes its own download request. The
     * second argument reaches buildDownloadJson's courseid parameter, and addAsyncDownload passes
     * its course id here.
     */
    public static void enqueueDownloadsForFolder(String folderName, String objectId, String categoryId, String groupId) {
        ArrayList<String> fileIds = FileExpiryManager.getSubtitleNids(folderName);
        for (String fileId : fileIds) {
            addAsyncDownload(buildDownloadJson(fileId, objectId, categoryId, groupId));
        }
    }

    /**
     * Reads localurl, serverurl, type and objectid from the request, plus message unless
     * remove_file_entry is true. Optional keys are usertype, onComplete, remove_file_entry,
     * expiryduration, categoryid, groupid and courseid. The request object is changed in place:
     * localurl is overwritten with the resolved path.
     */
    public static void addAsyncDownload(JSONObject currentpath) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        AppConfig config = AppConfig.getInstance();
        // The lock covers the whole method, including the subtitle requests queued below, which
        // call back into this method. Java monitors are reentrant, so the nested calls take the
        // same lock without blocking.
        synchronized (dbManager) {
            Cursor cursor = null;
            try {
                String localPath = currentpath.get("localurl").toString();
                // The SD card root is used only when sdcarddocumentroot is configured and usertype
                // equals "lab" in any case. For example, usertype "LAB" with the setting present
                // resolves onto the SD card, and a missing usertype resolves to internal storage.
                localPath = (!config.getValue("sdcarddocumentroot").isEmpty() && currentpath.has("usertype")
                        && currentpath.getString("usertype").equalsIgnoreCase("lab")) ? CommonUtils.resolveSdCardPath(localPath)
                        : CommonUtils.resolveInternalPath(localPath);
                // The resolved path is written back so that addFileExpiry and the stored row see
                // the same path as the duplicate check.
                currentpath.put("localurl", localPath);
                String serverUrl = currentpath.get("serverurl").toString();
                String onComplete = "";
                if (currentpath.has("onComplete")) {
                    onComplete = currentpath.get("onComplete").toString();
                }
                // This is a duplicate check on the server and local path pair. When a row exists,
                // nothing is inserted, but the subtitle step below still runs.
                cursor = db.query("filedownload", new String[]{"server_url", "local_url"}, "server_url = ? and local_url = ? ", new String[]{
                        serverUrl, localPath}, null, null, null);
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    ContentValues values = new ContentValues();
                    values.put("server_url", serverUrl);
                    values.put("local_url", localPath);
                    values.put("status", "0");
                    values.put("is_paused", "false");
                    values.put("update_oncomplete", onComplete);
                    values.put("type", currentpath.getString("type"));
                    values.put("object_id", currentpath.getString("objectid"));

                    long res = db.insert("filedownload", null, values);
                    if (res != -1) {
                        // With remove_file_entry true, the new row is deleted at once and only its
                        // generated id survives, as the key of the expiry entry; no notification
                        // is added.
                        if (currentpath.has("remove_file_entry") && currentpath.getBoolean("remove_file_entry")) {
                            db.delete("filedownload", " id = ? ", new String[]{String.valueOf(res)});
                            addFileExpiry(currentpath, res);
                        } else {
                            /* Add file info to file/content expiry table*/
                            addFileExpiry(currentpath, res);
                            /* Add entry in the notification table*/
                            NotificationMessages.insertNotificationMessage(String.valueOf(res), currentpath.get("message").toString());
                        }

                    } else {
                        logger.error("FILE_DOWNLOAD_TABLE insert query is failured.");
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                /**
                 * Insert the subtitle file into filedownload for Async downlads
                 */
                try {
                    // The test runs on the whole JSON text, so any key or value containing "mp4"
                    // or "m3u8" counts, such as a serverurl ending in .m3u8. Subtitle requests
                    // built by buildDownloadJson pass through this same test when they are added.
                    if (currentpath.toString().contains("mp4") || currentpath.toString().contains("m3u8")) {
                        String objectIid = currentpath.getString("objectid");
                        String categoryId = "";
                        // A JSON null categoryid is treated like a missing one and stays "".
                        if (currentpath.has("categoryid") && !currentpath.isNull("categoryid")) {
                            categoryId = currentpath.getString("categoryid");
                        }
                        String groupId = "";
                        // String.valueOf accepts ids stored as numbers as well as strings.
                        if (currentpath.has("groupid")) {
                            groupId = String.valueOf(currentpath.get("groupid"));
                        }
                        String courseId = "";
                        if (currentpath.has("courseid")) {
                            courseId = String.valueOf(currentpath.get("courseid"));
                        }
                        // The object id serves as the folder name whose subtitle ids are looked
                        // up.
                        enqueueDownloadsForFolder(objectIid, courseId,
                                categoryId, groupId);
                    }

                } catch (Exception ex) {
                    // This inner catch keeps a subtitle failure from reaching the outer handler
                    // once the main row is stored, and it logs the full request for context.
                    logger.error("Error adding subtitles for download. "+ex.getMessage());
                    logger.error(currentpath.toString());
                }

            } catch (Exception e) {
                logger.error("File asyn download failure = " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Resolves localurl with the same SD card or internal rule as addAsyncDownload and writes it
     * back into params. It then adds an expiry entry keyed by the row id. A non-empty
     * expiryduration in the request is kept as given. Otherwise it is filled in: "240" when no
     * product expiry is known, or the hours from today until the product expiry. Any exception,
     * such as a non-numeric hour count, is logged and no entry is added.
     */
    public static void addFileExpiry(JSONObject params, long id) {
        try {
            String localUrl = params.get("localurl").toString();
            String fileLocalPath = (!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty() && params.has("usertype")
                    && params.getString("usertype").equalsIgnoreCase("lab")) ? CommonUtils.resolveSdCardPath(localUrl)
                    : CommonUtils.resolveInternalPath(localUrl);
            params.put("localurl", fileLocalPath);
            // Despite its name, this variable holds the row id, and it is non-empty only when the
            // request already carries an expiryduration. For example, id 17 with expiryduration
            // "48" gives "17".
            String expiryDuration = params.has("expiryduration")
                    && params.getString("expiryduration").length() > 0 ? String.valueOf(id) : "";
            if (expiryDuration.length() > 0) {
                FileExpiryManager.insertFileEntry(String.valueOf(id), params);
            } else {
                String validUpto = ObjectHandler.getProductExpiry();
                // Calling equalsIgnoreCase on the literal tolerates a null validUpto, so the later
                // null check is reached without a NullPointerException. A stored string "null"
                // counts as no expiry.
                if ("null".equalsIgnoreCase(validUpto) || validUpto == null || validUpto.length() <= 0) {
                    params.put("expiryduration", "240");// Default expiry hours (10 days - 240 hours)
                    expiryDuration = String.valueOf(id);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    // Today's date in yyyy-MM-dd format is the start, and validUpto is passed
                    // unchanged as the end; Long.parseLong throws if the result is not a whole
                    // number.
                    String startDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                    long duration = Long.parseLong(CommonUtils.hoursBetweenDays(startDate, validUpto));

                    // Here the duration is stored as a long, while the default branch stores the
                    // string "240".
                    params.put("expiryduration", duration);
                    expiryDuration = String.valueOf(id);
                }
                FileExpiryManager.insertFileEntry(expiryDuration, params);
            }
        } catch (Exception e) {
            logger.error(" Add file expiry = " + e.getMessage());
        }
    }

    /**
     * This function calls httpclient with the name value pair set to be
     * uploaded to the url
     *
     * @param url
     * @param filePath
     * @return
     */
    public static HttpResult uploadFile(String url, String filePath) {
        // A new HttpHelper is created for every upload, so no helper state carries over between
        // calls.
        return new HttpHelper().uploadFile(url, filePath);
    }

    /**
     * Get list of files to be downloaded
     *
     * @return JSONArray
     */
    public static JSONArray getAllFilesToBeDownloaded() {
        // Returns the unpaused rows with status "0" (queued) or "1" (started by downloadFile but
        // not finished), as objects with id, server_url and local_url. The result is an empty
        // array when there are no rows or the query fails.
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        Cursor cursor = null;
        JSONArray jsonArray = new JSONArray();
        try {
            synchronized (dbManager) {
                cursor = db.query("filedownload", new String[]{"id", "server_url", "local_url"}, " (status = ? or status = ?) and is_paused = ?",
                        new String[]{"0", "1", "false"}, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        JSONObject json = new JSONObject();
                        json.put("id", cursor.getString(0));
                        json.put("server_url", cursor.getString(1));
                        json.put("local_url", cursor.getString(2));
                        jsonArray.put(json);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().info("FileManager " + " getAllFilesToBeDownloaded " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Builds a download request in the shape addAsyncDownload reads, from the stored content of a
     * subtitle object. The content must have nid, changed and filepath. For example, nid "42" with
     * changed "9" gives youtubeid "42_9" and a localurl of "/video/42/" followed by the resource
     * name. On any failure the stack trace is printed and the partly filled object is returned.
     */
    public static JSONObject buildDownloadJson(String fileId, String courseid, String categoryId, String groupId) {
        JSONObject json = new JSONObject();
        try {
            JSONObject content = new JSONObject(ObjectHandler.getObjectProperty(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), fileId,
                    "content"));
            json = new JSONObject();
            String expiry = "";
            // A missing or null expiry leaves expiryduration empty, which makes addFileExpiry
            // compute one.
            if (content.has("expiry") && !content.isNull("expiry")) {
                expiry = content.getString("expiry");
            }
            String nid = content.getString("nid");
            String youtubeid = nid + "_" + content.getString("changed");
            String serverUrl = content.getString("filepath");
            String localUrl = "/video/" + nid + "/"
                    + FileExpiryManager.getResourceName(nid, youtubeid, "", AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
            json.put("expiryduration", expiry);
            json.put("onComplete", "");
            json.put("localurl", localUrl);
            json.put("format", "");
            json.put("message", "");
            json.put("type", AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
            json.put("sync", false);
            json.put("serverurl", serverUrl);
            json.put("youtubeid", youtubeid);
            json.put("objecttype", AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
            json.put("objectid", nid);
            // Group, course and category ids are added only when non-empty, so addAsyncDownload's
            // has() checks see them as absent.
            if (groupId != null && groupId.length() > 0) {
                json.put("groupid", groupId);
            }
            if (courseid != null && courseid.length() > 0) {
                json.put("courseid", courseid);
            }
            if (categoryId != null && categoryId.length() > 0) {
                json.put("categoryid", categoryId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * To check file exist in the local memory
     *
     * @param fileurl ,for example /Course/<filename>
     * @return boolean
     */
    public static boolean fileExists(String fileurl) {
        // The prefix is stripped before the path goes to java.io.File, which checks only whether
        // the path exists, not whether it is a regular file.
        String fileName = CommonUtils.stripFilePrefix(fileurl);
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Download the file from url and save in the localPath
     *
     * @param url
     * @param localPath String filefullPath(Local path of the file)
     * @param fileId the download's row id
     */
    public static boolean downloadFile(String url, String localPath, String fileId) {
        // Each pass creates a new helper and marks the row "1". Passes repeat while the helper
        // reports CODE_PARTIAL. CODE_OK marks the row "2" and returns true, and any other code
        // ends the loop with false.
        try {
            HttpResult httpResult = null;
            do {
                HttpHelper httpHelper = new HttpHelper();
                httpResult = HttpResult.empty();
                updateDownloadStatus(localPath, "1");
                // The local path decides the transfer mode: a path ending in .m3u8 goes through
                // the playlist download, and any other path goes through the range download.
                if (!localPath.endsWith(".m3u8")) {
                    httpResult = httpHelper.downloadRange(url, localPath);
                } else {
                    httpResult = httpHelper.downloadM3u8(url, localPath);
                }
                if (httpResult.getStatusCode() == HttpResult.CODE_OK) {
                    updateDownloadStatus(localPath, "2");
                    return true;
                }

            } while (httpResult.getStatusCode() == HttpResult.CODE_PARTIAL);
            // Only 404 and 403 remove the row and its expiry entry; any other failure keeps the
            // row, so getAllFilesToBeDownloaded will list it again with status "1".
            if (httpResult.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND
                    || httpResult.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                // The log line depends on fileId being non-empty, but removeTransferRecord below
                // runs in either case.
                if (fileId != null && fileId.length() > 0) {
                    logger.info("file local url " + localPath + " is not found. Error code " + httpResult.getStatusCode());
                }
                removeTransferRecord(fileId, "FILEDOWNLOAD");
                // A server URL containing "downloadposter" removes the entry through
                // deleteFileEntryWithoutContent; any other URL goes through
                // deleteFileEntryByFileId.
                if (url.contains("downloadposter")) {
                    FileExpiryManager.deleteFileEntryWithoutContent(fileId);
                } else {
                    FileExpiryManager.deleteFileEntryByFileId(fileId);
                }
            }
        } catch (Exception e) {
            logger.error("File downloadFile failure = " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Copies the database directory into the client upload folder and zips it
     * into the upload directory.
     */
    public static void sendDatabaseBackup() {
        // Copies the datadir folder into files/upload/<client_name> under the document root, then
        // zips that copy into files/upload/<database_name>_<millis>.zip. For example,
        // database_name "app" at 1000 ms gives "app_1000.zip". The copy is always deleted in the
        // finally block.
        final String databaseFolder = AppConfig.getInstance().getValue("datadir");
        Constants.StoragePaths.getDownloadDirectory();
        final String sourceLocation = AppConfig.getInstance().getValue("documentroot") + "/files/upload/"
                + AppConfig.getInstance().getValue("client_name");
        final String destinationLocation = AppConfig.getInstance().getValue("documentroot") + "/files/upload/";
        final String stamp = String.valueOf(System.currentTimeMillis());
        String name = AppConfig.getInstance().getValue("database_name");
        final String databaseZipName = name + "_" + stamp + ".zip";
        try {
            File folder = new File(sourceLocation);
            // A copy left over from an earlier run is deleted first, so the zip holds only the
            // current database files.
            if (folder.exists()) {
                //Remove existing client folder if it exists
                CommonUtils.deleteRecursively(sourceLocation);
            }
            File databaseDirectory = new File(databaseFolder);
            File createZip = new File(destinationLocation + "/" + databaseZipName);

            // This is called before createNewFile, which throws an IOException when the parent
            // folder does not exist.
            FileUtils.ensureParentDirectory(sourceLocation);
            createZip.createNewFile();
            FileUtils.copyFileOrDirectory(databaseDirectory, new File(sourceLocation));

            new FileZipper().zipFile(sourceLocation, destinationLocation + "/" + databaseZipName);

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(tag + " mailDatabase " + e.getMessage());

        }finally {
            // The temporary copy is deleted whether or not zipping succeeded; the zip file itself
            // stays in place.
            CommonUtils.deleteRecursively(sourceLocation);
            File zipFile = new File(destinationLocation + "/" + databaseZipName);
            if(zipFile.exists()){

            }
        }
    }


    /**
     * Updates the files status
     *
     * @param id
     * @param status
     */
    public static void updateUploadStatus(String id, String status) {
        // The row is updated by its id; an id with no row changes nothing.
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        synchronized (dbManager) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("fileupload", values, "id = ?", new String[]{id});
        }

    }


    /**
     * Rows are matched on all three of server_url, local_url and upload_id, so the same file can
     * be queued once per upload id. A new row starts at status "0", and the insert result is not
     * checked.
     */
    public static void setAsUploadFile(String serverUrl, String localUrl, String uploadId) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        Cursor cursor = null;
        try {
            synchronized (dbManager) {
                cursor = db.query("fileupload", null, "server_url = ? and local_url = ? and upload_id = ?", new String[]{serverUrl, localUrl,
                        uploadId}, null, null, null);
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    ContentValues values = new ContentValues();
                    values.put("server_url", serverUrl);
                    values.put("local_url", localUrl);
                    values.put("status", "0");
                    values.put("upload_id", uploadId);
                    db.insert("fileupload", null, values);
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("FileManager " + " setAsUploadFile " + e.getMessage());

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Check file exist in the internal sd card
     *
     * @param fileUrl
     * @return
     */
    public static boolean isFileInInternalMemory(String fileUrl) {
        // Returns false for empty input and for a bare "/" or "\". A null argument throws inside
        // the try and also gives false.
        try {
            if (fileUrl.length() <= 0) {
                return false;
            }
            if (fileUrl.equalsIgnoreCase("/") || fileUrl.equalsIgnoreCase("\\")) {
                return false;
            }
            // A relative name is placed under the video folder, so "42/a.mp4" becomes
            // "/video/42/a.mp4". The path is encoded first and then resolved to internal storage.
            String fileName = fileUrl.startsWith("/") || fileUrl.startsWith("\\") ? "video/" + fileUrl : "/video/" + fileUrl;
            String filePath = CommonUtils.resolveInternalPath(FileUtils.encodeDocumentPath(fileName));
            return fileExists(filePath);
        } catch (Exception exp) {
            logger.error(tag + "isFileAvailableInInternalMemory" + exp.getLocalizedMessage());
        }
        return false;
    }

    public static String getDownloadProgress(String filePath, String objectId, String youtubeId) {
        // Returns "done-total". A file recorded as downloaded gives "100-100", and a playlist
        // defers to getPartProgress. Otherwise it returns the .part file size against the length
        // stored in the .len file. For example, a 5000-byte .part with "20000" in .len gives
        // "5000-20000", and a missing .len gives "0-0".
        String downloadProgress = "0-0";
        filePath = CommonUtils.resolveInternalPath(filePath);
        boolean status = FileExpiryManager.isFileDownloaded(objectId, youtubeId);
        if (status) {
            return "100-100";
        }
        if (filePath.endsWith(".m3u8")) {
            return getPartProgress(filePath);
        }
        status = FileExpiryManager.isFileDownloaded(objectId, youtubeId);
        if (status) {
            return "100-100";
        }
        File f = new File(filePath + ".part");
        File staticfile = new File(filePath + ".len");
        if (staticfile.exists()) {
            String len = FileUtils.readFileToString(filePath + ".len").toString();
            if (f.exists()) {
                downloadProgress = String.valueOf(f.length()) + "-" + len;
            } else {
                logger.info("DownloadFileProgress : .part file is not available");
                downloadProgress = "0" + "-" + len;
            }
        } else {
            downloadProgress = "0" + "-" + "0";
        }
        return downloadProgress;
    }

    /**
     * Updates the files status
     *
     * @param localPath
     * @param status
     */
    public static void updateDownloadStatus(String localPath, String status) {
        // Every filedownload row with this exact local_url is updated, so duplicate rows for one
        // path change together.
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        synchronized (dbManager) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("filedownload", values, "local_url = ?", new String[]{localPath});
        }
    }

    /**
     * Check file exist in the docroot
     *
     * @param fileUrl
     * @return
     */
    public static boolean isFileInDocRoot(String fileUrl) {
        // This applies the same checks and video-folder prefix as isFileInInternalMemory, but
        // resolves against the SD card root.
        try {
            if (fileUrl.length() <= 0) {
                return false;
            }
            if (fileUrl.equalsIgnoreCase("/") || fileUrl.equalsIgnoreCase("\\")) {
                return false;
            }
            String fileName = fileUrl.startsWith("/") || fileUrl.startsWith("\\") ? "video/" + fileUrl : "/video/" + fileUrl;
            String filePath = CommonUtils.resolveSdCardPath(FileUtils.encodeDocumentPath(fileName));
            return fileExists(filePath);
        } catch (Exception exp) {
            logger.error(tag + "isFilePresentInDocRoot" + exp.getLocalizedMessage());
        }
        return false;
    }

    public static JSONObject getFileExpiryInfo(String objectId, String youtubeId) {
        // Reads the first fileexpirytable row for the object and youtube id with status '2'. It
        // returns an empty object when no row matches and null when the query throws, so callers
        // have to tell those two cases apart.
        Cursor cursor = null;
        JSONObject jsonObject = new JSONObject();
        try {
            DatabaseManager dbManager = DatabaseManager.getInstance();
            SQLiteDatabase db = dbManager.getDatabase();
            synchronized (dbManager) {
                String condition = "SELECT local_url, download_timestamp, expiry_hours, objectid, poster_path,"
                        + " content_path FROM fileexpirytable WHERE objectid = ?" + " and" + " youtubeid = ?"
                        + " and" + " status = '2'";
                cursor = db.rawQuery(condition, new String[]{String.valueOf(objectId), String.valueOf(youtubeId)});
                if (cursor.moveToFirst()) {
                    jsonObject.put("local_url", cursor.getString(0));
                    jsonObject.put("download_timestamp", cursor.getString(1));
                    jsonObject.put("expiry_hours", cursor.getString(2));
                    jsonObject.put("objectid", cursor.getString(3));
                    jsonObject.put("poster_path", cursor.getString(4));
                    jsonObject.put("content_path", cursor.getString(5));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception exp) {
            logger.error(" isFileAvailableInFilesTable" + exp.getMessage());
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return jsonObject;
    }

    /**
     * The path is used without the video prefix and is tried on internal storage first, then on
     * the SD card. Here each path is resolved first and encoded afterward.
     */
    public static boolean isFilePresent(String fileUrl) {
        try {
            if (fileUrl.length() <= 0) {
                return false;
            }
            if (fileUrl.equalsIgnoreCase("/") || fileUrl.equalsIgnoreCase("\\")) {
                return false;
            }
            String filePath = CommonUtils.resolveInternalPath(fileUrl);
            filePath = FileUtils.encodeDocumentPath(filePath);
            File file = new File(filePath);
            boolean exists = file.exists();
            if (exists) {
                return true;
            }
            filePath = CommonUtils.resolveSdCardPath(fileUrl);
            filePath = FileUtils.encodeDocumentPath(filePath);
            file = new File(filePath);
            exists = file.exists();
            if (exists) {
                return true;
            }
        } catch (Exception exp) {
            logger.error(tag + "isFilePresentInDocRoot" + exp.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Since the last dot is used, "a.b.mp4" with "_x." becomes "a.b_x.mp4".
     */
    public static String appendToFileName(String filename, String tagName) {
        // The dot is not kept: "clip.mp4" with "_x" gives "clip_xmp4", so callers end the tag with
        // it. A name without a dot gets the tag at its end.
        if (filename.lastIndexOf(".") < 0) {
            return filename + tagName;
        }
        String extension = filename.substring(filename.lastIndexOf(".") + 1);
        return filename.substring(0, filename.lastIndexOf(".")) + tagName + extension;
    }

    public static void deleteFromDocRoot(String fileUrl) {
        try {
            // Subtitle cleanup runs before the input checks, so it is called even for an empty or
            // root-only argument.
            FileExpiryManager.deleteSubtitleFiles(fileUrl);
            if (fileUrl.length() <= 0) {
                return;
            }
            if (fileUrl.equalsIgnoreCase("/") || fileUrl.equalsIgnoreCase("\\")) {
                return;
            }
            // As in isFileInInternalMemory, "42" becomes "/video/42" before encoding and resolving
            // to internal storage.
            String fileName = fileUrl.startsWith("/") || fileUrl.startsWith("\\") ? "video/" + fileUrl : "/video/" + fileUrl;
            String filePath = CommonUtils.resolveInternalPath(FileUtils.encodeDocumentPath(fileName));
            if (new File(filePath).exists()) {
                deleteRecursively(filePath);
                // The argument itself is used as the object id, and the expiry entries are removed
                // only when the files existed on disk.
                FileExpiryManager.deleteEntryByObjectId(fileUrl);
            }
        } catch (Exception e) {
            logger.error("Exception in deleteFileFromDocRoot =" + e.getStackTrace());
        }
    }

    /**
     * Unlike deleteFromDocRoot, the path gets no video prefix, only internal storage is checked,
     * and no database entries are touched.
     */
    public static void deleteFile(String fileUrl) {
        try {
            if (fileUrl.length() <= 0) {
                return;
            }
            if (fileUrl.equalsIgnoreCase("/") || fileUrl.equalsIgnoreCase("\\")) {
                return;
            }
            String filePath = CommonUtils.resolveInternalPath(FileUtils.encodeDocumentPath(fileUrl));
            if (new File(filePath).exists()) {
                deleteRecursively(filePath);
            }
        } catch (Exception e) {
            logger.error("Exception in deleteFileFromDocRoot =" + e.getStackTrace());
        }
    }

    /***
     * Get the id of the filedownload table entry for the local url
     *
     * @param localUrl
     * returns the id, or an empty string if there is no entry
     */
    public static String getFileId(String localUrl) {
        // Returns the id of the first row with this exact local_url, or "" when there is none or
        // the query fails.
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        Cursor c = null;
        try {
            synchronized (dbManager) {
                c = db.query("filedownload", new String[]{"id"}, "local_url=?", new String[]{localUrl}, null, null, null);
                if (c.moveToFirst()) {
                    String id = c.getString(0);
                    // The cursor is closed before the early return; the finally block would also
                    // close it.
                    c.close();
                    return id;
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
        } catch (Exception e) {
            logger.error("getFileID " + e.getLocalizedMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return "";
    }

    public static JSONArray getPendingUploads(String courseId) {
        // Returns uploads with status "0" or "1" whose upload_id equals the course id or starts
        // with the course id followed by "##". For example, course "12" matches "12" and "12##7"
        // but not "123".
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        Cursor cursor = null;
        JSONArray jsonArray = new JSONArray();
        try {
            synchronized (dbManager) {
                cursor = db.query("fileupload", new String[]{"id", "server_url", "local_url", "upload_id"}, " (status = ? or status = ?)"
                        + " and (upload_id like ? or upload_id = ?)", new String[]{"0", "1", courseId + "##%", courseId}, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject json = new JSONObject();
                        json.put("id", cursor.getString(0));
                        json.put("server_url", cursor.getString(1));
                        json.put("local_url", cursor.getString(2));
                        json.put("upload_id", cursor.getString(3));
                        jsonArray.put(json);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("FileManager " + " getAllFilesToBeUploaded " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return jsonArray;
    }

    /**
     * Returns the row's status string ("0", "1" or "2" as set in this file), or "-1" when no row
     * matches the resolved internal path or the query fails.
     */
    public static String getDownloadStatus(String url) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        Cursor cursor = null;
        String status = "-1";
        try {
            synchronized (dbManager) {
                String downloadurl = CommonUtils.resolveInternalPath(url);
                cursor = db.query("filedownload", new String[]{"status"}, "local_url = ?", new String[]{downloadurl}, null, null, null);
                if (cursor.moveToFirst()) {
                    status = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("FileManager " + " getDownloadStatus " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * For playlists, the done count is the number of entries in the playlist's folder, and the
     * total is the .len content. For example, 12 entries with "40" in .len gives "12-40". A
     * missing or empty .len gives "0-0", and an exception, such as a missing folder, gives "".
     */
    public static String getPartProgress(String localPath) {
        try {
            String length = FileUtils.readFileToString(localPath + ".len");
            if (length == null || length.length() == 0) {
                return "0-0";
            }
            if (CommonUtils.isEncodedPath(localPath)) {
                localPath = FileUtils.encodeDocumentPath(localPath);
            }

            File current = new File(localPath);
            File currentParent = new File(current.getParent());
            File[] currentFiles = currentParent.listFiles();

            // The count includes every folder entry, the playlist and .len files among them.
            return String.valueOf(currentFiles.length) + "-" + length;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The argument is matched against server_url. When no row matches, an empty object is
     * returned.
     */
    public static JSONObject getDownloadedFileDetails(String localUrl) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase db = dbManager.getDatabase();
        Cursor cursor = null;
        JSONObject json = new JSONObject();
        try {
            synchronized (dbManager) {
                // SQLiteDatabase.query joins the column array with commas, so the first element
                // yields two columns and the cursor holds five, read below as indexes 0 through 4.
                cursor = db.query("filedownload", new String[]{"id,update_oncomplete", "type", "local_url", "object_id"}, "server_url=?",
                        new String[]{localUrl}, null, null, null);
                if (cursor.moveToFirst()) {
                    json.put("id", cursor.getString(0));
                    json.put("update_oncomplete", cursor.getString(1));
                    json.put("type", cursor.getString(2));
                    json.put("localurl", cursor.getString(3));
                    json.put("objectid", cursor.getString(4));
                } else {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(" GetDownloadedFileDetails " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return json;
    }

    /**
     * Get local path for the files
     *
     * @param objectid
     * @return
     */
    public static ArrayList<String> getLocalPathsForFolder(String objectid) {
        // Returns the local_url of every download row with the object id as a whole path segment.
        // For example, "42" matches ".../video/42/a.vtt" but not ".../142/a.vtt". The list is
        // empty when nothing matches or the query fails.
        ArrayList<String> localPaths = new ArrayList<>();
        Cursor cursor = null;
        try {
            DatabaseManager dbManager = DatabaseManager.getInstance();
            SQLiteDatabase db = dbManager.getDatabase();
            String where = "local_url like ?";
            String[] whereArgs = new String[]{"%/" + objectid + "/%"};
            synchronized (dbManager) {
                cursor = db.query("filedownload", new String[]{"local_url"}, where, whereArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        localPaths.add(cursor.getString(0));
                    }
                    while (cursor.moveToNext());
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            logger.error(" Get local path failed " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return localPaths;
    }

    /**
     * Only AES-128 key lines of an HLS playlist are changed. The quoted key URI is replaced by its
     * path without the leading slash, plus any query string, so a URI with path /k/key.bin and
     * query t=1 becomes k/key.bin?t=1. An HLS player resolves a relative URI against the
     * playlist's location. Other lines, and any line that fails to parse, are returned unchanged.
     */
    public static String rewriteEncryptionKeyUrl(String link) {
        if (link.contains("EXT-X-KEY:METHOD=AES-128")) {
            try {
                // The URI is taken from the second comma-separated field, so METHOD must come
                // first and URI second.
                String params = link.split(",")[1];
                String url = params.split("\"")[1];
                url = url.replace("\"", "");
                URL encUrl = new URL(url);
                String queryPath = encUrl.getPath();
                // Dropping the leading slash turns the absolute path into a relative one.
                queryPath = queryPath.substring(1);
                String query = encUrl.getQuery();
                if (query != null) {
                    queryPath += "?" + query;
                }
                link = link.replace(url, queryPath);
            } catch (Exception e) {
            }
        }
        return link;

    }

    /**
     * Deletes offline downloads contained in a category. Use this function to purge the downloads
     * associated with a category.
     * @param categoryId
     */
    public static void deleteAllDownloadsOfCategory(String categoryId) {

        try {
            // The request carries only categoryid and is used at the end to clear the matching
            // database entries.
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("categoryid", categoryId);
            List<String> objectids = ObjectHandler.getDownloadedObjectIdsByCategory(categoryId);

            for (String objectid : objectids) {
                // Empty ids are skipped because "/video/" + "" + "/" would resolve to the whole
                // video folder.
                if (objectid.length() > 0) {
                    String filePath = FileUtils.encodeDocumentPath(CommonUtils.resolveInternalPath(
                            "/video/" + objectid + "/"));
                    if (new File(filePath).exists()) {
                        // Files are removed per object folder before the database entries, and a
                        // missing folder is skipped without error.
                        CommonUtils.deleteRecursively(filePath);
                    }
                }
            }

            //Delete all local downloads corresponding to the request
            FileExpiryManager.deleteDatabaseEntryByType(jsonRequest);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("FileManager  deleteAllDownloadsOfCategory "+e.getMessage());
        }
    }

    /**
     * Deletes offline downloads contained in a course. Use this function to purge the downloads
     * associated with a course.
     * @param courseId
     */
    public static void deleteAllDownloadsOfCourse(String courseId) {

        // Same flow as the category purge, using the entries returned for the course as folder
        // names and a request keyed by courseid.
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("courseid", courseId);
            List<String> objectids = ObjectHandler.getAllFileDownloadPathByCourse(courseId);

            for (String objectid : objectids) {
                // Empty entries are skipped for the same reason: an empty one would point at the
                // whole video folder.
                if (objectid.length() > 0) {
                    String filePath = FileUtils.encodeDocumentPath(CommonUtils.resolveInternalPath(
                            "/video/" + objectid + "/"));
                    if (new File(filePath).exists()) {
                        CommonUtils.deleteRecursively(filePath);
                    }
                }
            }

            //Delete all local downloads corresponding to the request
            FileExpiryManager.deleteDatabaseEntryByType(jsonRequest);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("FileManager  deleteAllDownloadsOfCategory "+e.getMessage());
        }
    }
}
