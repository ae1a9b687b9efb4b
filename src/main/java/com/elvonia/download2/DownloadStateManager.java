/*
 * Keeps per-file and global download pause flags in the SQLite tables "filedownload" (keyed by
 * local_url) and "settings", and caches the last value read or written in two boolean fields.
 * Every database access runs inside a lock on the shared DatabaseManager instance. Paths are
 * normalized through CommonUtils before being used as keys: the SD-card form is chosen when the
 * "sdcarddocumentroot" config value is non-empty. Cancellation is held in memory: cancel queues
 * each file and then deletes its records and folder, and isCancelled consumes a queued entry once.
 * Exceptions are logged and swallowed, so callers get default values instead of errors.
 */
package com.elvonia.download2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.h.files.LoggerHolder;

/**
 * Tracks the paused and cancelled state of downloads.
 */
public class DownloadStateManager implements DownloadQueue {

    /**
     * Cached global flag. It is written by setAllPaused, setGlobalPaused and isAllPaused, and read
     * without a database query by isPaused() and hasActiveDownloads.
     */
    private boolean globalPaused = false;
    /**
     * Holds the flag of whichever file was last read or written, not of one particular file.
     */
    private boolean filePaused = false;
    /**
     * Each entry is a JSON object whose "filename" key holds the internal-resolved path.
     * isCancelled removes an entry on its first match.
     */
    private List<JSONObject> cancelledFiles = new LinkedList<JSONObject>();
    private String logTag = "DownloadStateManager";
    private String simpleName = DownloadStateManager.class.getSimpleName();

    @Override
    public void setPaused(String localUrl, String isPaused) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.getDatabase();

        Cursor cur = null;
        synchronized (dbm) {
            try {
                if(!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty()){
                    localUrl = CommonUtils.resolveSdCardPath(localUrl);
                } else {
                    localUrl = CommonUtils.resolveInternalPath(localUrl);
                }
                ContentValues vals = new ContentValues();
                vals.put("is_paused", isPaused);
                cur = db.query("filedownload",null,"local_url = ?", new String[]{localUrl}, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    // The cursor is closed here before the update, so the finally block closes it
                    // only when the update path was not reached.
                    cur.close();
                    db.update("filedownload", vals, "local_url = ?", new String[]{localUrl});
                    setFilePaused(Boolean.parseBoolean(isPaused));
                }
            }catch (Exception e){
                LoggerHolder.getLogger().getLogger().error("\n"+e.getLocalizedMessage());
            }
            finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
        }
    }

    public void setGlobalPaused(boolean globalPaused) {
        this.globalPaused = globalPaused;
    }

    @Override
    public boolean hasActiveDownloads() {
        return globalPaused;
    }

    @Override
    public boolean isDownloading(String filePath) {
        // Queries the row on every call and overwrites the shared file cache. A file with no row
        // reports as downloading, because isPaused defaults to false.
        filePaused = isPaused(filePath);

        return !filePaused;
    }

    /**
     * Updates the setting which determines whether the queue is active or paused.
     *
     * @param paused True if paused, false if not.
     */
    @Override
    public void setAllPaused(String paused) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.getDatabase();

        synchronized (dbm) {
            try {
                ContentValues vals = new ContentValues();
                vals.put("is_paused", paused);
                // With no where clause, is_paused is set on every row of settings.
                db.update("settings", vals, null, null);
                setGlobalPaused(Boolean.parseBoolean(paused));
            }
            catch(Exception e){
                LoggerHolder.getLogger().getLogger().error("\n"+e.getLocalizedMessage());
            }
        }


    }

    public void setFilePaused(boolean paused) {
        this.filePaused = paused;
    }

    @Override
    public boolean isAllPaused() {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.getDatabase();
        Cursor cur = null;
        // With no database, returns false and leaves the cached flag untouched.
        if (db == null) {
            return false;
        }
        String expStatus = null;
        synchronized (dbm) {
            try {
                cur = db.query("settings",new String[]{"is_paused"}, null, null, null, null, null);
                if (cur == null) {
                    return false;
                }
                // If settings has no rows, expStatus stays null and parseBoolean(null) gives
                // false, so the cache becomes false.
                if (cur.moveToFirst()) {
                    expStatus = cur.getString(0);
                    cur.close();
                }
                this.globalPaused = Boolean.parseBoolean(expStatus);
                return globalPaused;
            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("DownloadStateManager getAllFileSavedPauseState " + e.getMessage());
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            // Reached only after an exception, and returns the previously cached value.
            return globalPaused;
       }
    }

    @Override
    public boolean isPaused() {
        return globalPaused;
    }

    /**
     * Reads the database to determine whether a file is paused.
     *
     * @param localUrl The path of the file to look for.
     * @return true if paused, otherwise false.
     */
    @Override
    public boolean isPaused(String localUrl) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.getDatabase();

        if (db == null) {
            return false;
        }

        Cursor cur = null;
        // Defaults to "false", so a missing row or an exception before the read yields false.
        String expStatus = "false";
        try {
            synchronized (dbm) {
                String[] cols = {"is_paused"};
                // The path is first put in internal form and then resolved again by the same
                // config choice that setPaused uses.
                localUrl = CommonUtils.resolveInternalPath(localUrl);
                if(!AppConfig.getInstance().getValue("sdcarddocumentroot").isEmpty()){
                    localUrl = CommonUtils.resolveSdCardPath(localUrl);
                } else {
                    localUrl = CommonUtils.resolveInternalPath(localUrl);
                }
                cur = db.query("filedownload",cols, "local_url = ? ", new String[]{localUrl}, null, null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        expStatus = cur.getString(0);
                        cur.close();
                    }
                    if (cur != null && !cur.isClosed()) {
                        cur.close();
                    }
                    filePaused = Boolean.parseBoolean(expStatus);
                } else {
                    // A null cursor returns false without updating the file cache.
                    return false;
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(simpleName + " getSavedFilePauseState " + e.getMessage());
        }
        // The result comes from expStatus rather than the field, so a value already read is still
        // returned if a later step throws.
        return Boolean.parseBoolean(expStatus);
    }

    @Override
    public void cancel(String downloadUrl) {
        try {
            // Cancel every file found under the given location
            ArrayList<String> files = FileManager.getLocalPathsForFolder(downloadUrl);
            // Each path is queued before it is deleted, so isCancelled still reports it after its
            // files are gone.
            for (int i = 0; i < files.size(); i++) {
                queueCancel(files.get(i));
                deleteDownload(files.get(i));
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(logTag + "cancelDownloads" + e.getLocalizedMessage());
            }

    }

    public void queueCancel(String downloadUrl) {
        JSONObject file = new JSONObject();
        try {
            // The stored key is internal-resolved, and isCancelled compares it case-insensitively
            // against its argument as given, so callers must pass the same form.
            file.put("filename", CommonUtils.resolveInternalPath(downloadUrl));
            cancelledFiles.add(file);
        }catch(JSONException e){
            LoggerHolder.getLogger().getLogger().error("\n"+e.getLocalizedMessage());
        }
    }

    @Override
    public void deleteDownload(String downloadUrl) {
        try {
            // This resolved path drives every later step: the id lookup, the removal of the
            // transfer record and expiry entry, and finally the recursive deletion of everything
            // before the last slash. For example, /d/x/abc_720.mp4 deletes /d/x.
            downloadUrl = CommonUtils.resolveInternalPath(downloadUrl);
            // Get the file ID
            String fileid = FileManager.getFileId(downloadUrl);
            // Remove pending transfer record
            FileManager.removeTransferRecord(fileid, "FILEDOWNLOAD");
            // Delete FileExpiry entry by fileid
            FileExpiryManager.deleteFileEntryByFileId(fileid);
            // Kept as a separate try so that a subtitle failure is logged without skipping the
            // folder deletion that follows.
            try {

                // Example: /d/x/abc_720.mp4 splits to the last segment abc_720.mp4, and the text
                // before the first underscore, abc, is passed to deleteSubtitleFiles.
                String[] urlSplit = downloadUrl.split("/");
                // Take the part of the file name before the first underscore;
                // may throw if the url is malformed
                String fileParts = urlSplit[urlSplit.length - 1].split("_")[0];
                FileExpiryManager.deleteSubtitleFiles(fileParts);
            }catch(Exception e){
                LoggerHolder.getLogger().getLogger().error("deleteCanceledFile: Error deleting subtitles for url " + downloadUrl);
                e.printStackTrace();
            }
            // Use substring to get rid of the filename and just give me the folder
            FileManager.deleteRecursively(downloadUrl.substring(0, downloadUrl.lastIndexOf("/")));
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("\n"+e.getLocalizedMessage());

        }
    }

    @Override
    public boolean isQueued(String downloadURL) {
        // Reads this file's own row, as another file's read or update may have changed the cache.
        return isPaused(downloadURL);
    }

    @Override
    public boolean isCancelled(String downloadURL) {
        try{
            // Removes only the first match and returns, so each queued entry answers true exactly
            // once. A path that was queued twice needs two calls to clear.
            for (int i = 0; i < cancelledFiles.size(); i++) {
                if (cancelledFiles.get(i).get("filename").toString().equalsIgnoreCase(downloadURL)) {
                    cancelledFiles.remove(i);
                    return true;
                }
            }
        }catch(Exception e){
            LoggerHolder.getLogger().getLogger().error("\n"+e.getLocalizedMessage());
        }
        return false;
    }
}
