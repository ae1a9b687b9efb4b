/*
 * Holds one process-wide handle to the app's SQLite database and the folder it lives in. The
 * singleton reads the file name, schema version and data folder from AppConfig when it is built.
 * The first time it is built, it applies any update that DatabaseUpdater downloaded earlier, which
 * is signalled by the session value database_download. getDatabase opens the file lazily through
 * DatabaseHelper, openDatabase tunes journaling and locking, copyAndOpen seeds the file from a
 * stream, and deleteDatabase closes everything and removes the whole folder. The static name,
 * version and shouldCreateTables fields are read by DatabaseHelper and DatabaseUpdater.
 */
package com.elvonia.core.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.elvonia.core.CoreApplication;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import java.io.File;
import java.io.InputStream;
import java.net.CookieStore;

public class DatabaseManager {
    static DatabaseManager instance;

    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public static String databaseName = "";

    /**
     * Always ends in "/databases/"; DatabaseUpdater builds its update/ and backup/ folders beneath
     * it.
     */
    public String databasePath = "";

    public static int databaseVersion = 1;

    public static boolean shouldCreateTables = false;

    private final String logTag = DatabaseManager.class.getSimpleName();

    private Logger logger = LoggerHolder.getLogger().getLogger();

    public static CookieStore cookieStore;

    private DatabaseManager() {

        // The database_version value must be numeric, or parseInt throws and no instance is
        // created.
        databaseName = AppConfig.getInstance().getValue("database_name");
        databaseVersion = Integer.parseInt(AppConfig.getInstance().getValue("database_version"));
        // From API 17 the folder comes from the configured datadir, or the app's data dir when the
        // instance is built before initialize sets datadir (a log line written while config.txt
        // loads). Older releases build it from the package name under /data/data.
        if (Build.VERSION.SDK_INT >= 17)
            databasePath = (AppConfig.getInstance().getValue("datadir").length() > 0 ? AppConfig.getInstance().getValue("datadir")
                    : CoreApplication.getAppContext().getApplicationInfo().dataDir) + "/databases/";
        else
            databasePath = "/data/data/" + AppConfig.getInstance().getValue("package") + "/databases/";
    }

    public static DatabaseManager getInstance() {
        // The whole method locks on the class, so the pending-update check below runs at most
        // once, together with the first construction.
        synchronized (DatabaseManager.class)
        {
            if (instance == null) {
                instance = new DatabaseManager();
                //check for downloads
                String databaseDownloaded = LoggerHolder.getLogger().getSessionStore().getUserValue("database_download");
                // Comparison ignores case, so "TRUE" also triggers the update; a null or missing
                // value skips it.
                if (databaseDownloaded != null && databaseDownloaded.equalsIgnoreCase("true")) {
                    String databaseFolderPath = instance.databasePath;
                    // Swaps the downloaded database in before any caller receives the instance.
                    // The flag is then cleared so the next process start does not apply it again.
                    DatabaseUpdater.getInstance().applyUpdates(databaseFolderPath);
                    LoggerHolder.getLogger().getSessionStore().clearUserValue("database_download");

                    ObjectHandler.registerObjectsModifiedJob(LoggerHolder.getLogger().getSessionStore().getUserId());
                }
            }


            return instance;
        }
    }

    /**
     * A null argument is ignored, so an open handle can't be cleared through this method.
     */
    public void setDatabase(SQLiteDatabase database){
        if(database!=null)
            this.database = database;
    }

    /**
     * The stream is copied only when no handle is open yet; otherwise nothing is read and the
     * result is false.
     */
    public boolean copyAndOpen(InputStream is) {
        // Copy the given stream into the database file and open it

        if (database == null) {

            synchronized (databaseName) {

                helper = new DatabaseHelper(CoreApplication.getAppContext(), databaseName, null, databaseVersion);

                FileUtils.ensureParentDirectory(databasePath + databaseName);

                boolean done = FileUtils.copyStreamToFile(is, databasePath + databaseName);

                // Opened after the copy, so the helper sees the copied file rather than creating a
                // new one; the result reflects only whether the copy succeeded.
                database = helper.getReadableDatabase();

                return done;
            }

        }

        return false;
    }

    public boolean databaseExists() {
        try {
            return new File(databasePath + databaseName).exists();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error in open db" + e.getMessage());
        }
        return false;
    }

    public void openDatabase() {
        // Open the database for writing and tune its journaling

        if (database == null) {

            synchronized (databaseName) {

                // Checked again inside the lock so that two threads that both saw null open the
                // file only once.
                if (database != null) {
                    return;
                }

                try {
                    helper = new DatabaseHelper(CoreApplication.getAppContext(), databaseName, null, databaseVersion);
                    database = helper.getWritableDatabase();
                    // Sets synchronous to OFF, switches to write-ahead logging and waits up to
                    // 60000 ms (60 s) for a locked database instead of failing at once.
                    database.execSQL("PRAGMA synchronous=OFF");
                    database.execSQL("PRAGMA journal_mode=WAL");
                    database.execSQL("PRAGMA busy_timeout=60000;");

                } catch (Exception e) {
                    // If the helper fails to open, database stays null and the next getDatabase
                    // call tries again.
                    Log.e("new database exception ", e.getMessage());
                }

            }
        }
    }

    public boolean deleteDatabase() {

        File database = new File(databasePath + databaseName);

        if (this.database != null) {
            this.database.close();
        }
        if (helper != null) {
            helper.close();
        }
        // Removes the entire databases folder, including the WAL/SHM files and the update/ and
        // backup/ subfolders, not only the main file.
        CommonUtils.deleteRecursively(databasePath);
        if (this.database != null) {
            this.database = null;
        }

        // Returns true whatever the recursive delete did.
        return true;
    }

    public SQLiteDatabase getDatabase() {
        // The file is opened only if it already exists; before that, this returns null rather than
        // creating an empty database.
        if (database == null && databaseExists()) {
            openDatabase();
        }
        return database;
    }

    public String fetchServerVersion() {

        String url = AppConfig.getInstance().getValue("version_url");
        HttpHelper httpHelper = new HttpHelper();
        HttpResult httpResult = httpHelper.get(url);
        // Any status other than OK gives null, so callers can't tell a server error from a missing
        // version.
        if (httpResult.getStatusCode() != HttpResult.CODE_OK) {
            return null;
        }
        return httpResult.getBody();
    }
}
