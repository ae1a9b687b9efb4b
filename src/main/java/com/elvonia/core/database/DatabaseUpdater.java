/*
 * Downloads a replacement database as a zip and swaps it in while carrying the device's local rows
 * across. checkForUpdate builds the download URL; downloadDatabase fetches and unzips the file
 * into update/ beside the live database, then sets the session flag database_download. The next
 * time DatabaseManager is created it calls applyUpdates, which passes each downloaded file to
 * migrateDatabaseFile. That step upserts the rows of a fixed table list from the live database
 * into the downloaded one, then renames files so the downloaded database takes the live name, with
 * the old one kept under backup/. applyUpdates and checkForUpdate are synchronized on the
 * singleton.
 */
package com.elvonia.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvonia.core.CoreApplication;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseUpdater {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    public static volatile DatabaseUpdater instance;
    /**
     * Prefixed to the download error message.
     */
    private static final String tag = "b";
    private Map<String, Boolean> tableFlags = new HashMap<>();
    private static final Object lock = new Object();

    private int clearTable(String table, SQLiteDatabase database) {
        // "1=1" matches every row, so the table is emptied and the number of deleted rows is
        // returned.
        return database.delete(table, "1=1", new String[0]);
    }

    public static DatabaseUpdater getInstance() {
        if (instance == null) {
            synchronized (DatabaseUpdater.class) {
                if (instance == null) {
                    instance = new DatabaseUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * Quotes and comma-joins names for an SQL IN list, e.g. ["a","b"] gives "'a','b'". The last
     * character is cut off to drop the trailing comma, so an empty list would make substring
     * throw; queryRows only calls it with a non-empty list.
     */
    private String joinQuoted(List<String> names) {
        StringBuilder result = new StringBuilder();
        for (String name : names) {
            result.append("'");
            result.append(name);
            result.append("'");
            result.append(",");
        }
        return result.toString().substring(0, result.toString().length() - 1);
    }

    private List<Map<String, String>> queryRows(SQLiteDatabase database, String table, List<String> objectTypes) {

        List<Map<String, String>> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            String where = "1=1";
            // A null or empty type list leaves the filter at "1=1", so every row of the table is
            // read.
            if (objectTypes != null && objectTypes.size() > 0) {
                where = "object_type in (" + joinQuoted(objectTypes) + ")";
            }
            // Columns come from the table's own schema, so each map holds every column of the
            // source table.
            String[] columns = getColumnNames(database, table);
            cursor = database.query(table, columns, where, new String[0], null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Map<String, String> entry = new HashMap<>();
                    for (int i = 0; i < columns.length; i++) {
                        // Every value is read as a string, so numbers arrive as text and SQL NULL
                        // becomes a null entry.
                        entry.put(columns[i], cursor.getString(i));
                    }
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // A failure is only printed; the rows collected so far, possibly none, are still
            // returned.
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    // Copies the rows of the listed tables from the source database into the target database
    private void migrateTables(SQLiteDatabase sourceDb, SQLiteDatabase targetDb) {

        // Only these tables are carried from the source database into the target; any other table
        // keeps the target's contents.
        List<String> newDbTableNames = new ArrayList<>();
        newDbTableNames.add("formupload");
        newDbTableNames.add("alertmessages");
        newDbTableNames.add("version");
        newDbTableNames.add("settings");
        newDbTableNames.add("location");
        newDbTableNames.add("fileupload");
        newDbTableNames.add("filedownload");
        newDbTableNames.add("fileexpirytable");
        newDbTableNames.add("videoviewhistory");
        newDbTableNames.add("usersubscription");
        newDbTableNames.add("usernotification");
        newDbTableNames.add("usernotes");
        newDbTableNames.add("syncsettings");
        newDbTableNames.add("categorydownload");
        newDbTableNames.add("coursedownload");
        newDbTableNames.add("testseries");
        newDbTableNames.add("usersession");
        newDbTableNames.add("coursestatus");
        newDbTableNames.add("objectstore");

        // The target's settings rows are removed first, so after the copy settings holds the
        // source's rows rather than a mix of both.
        int clearCount = clearTable("settings", targetDb);

        System.out.println("System settings value has been cleared - " + clearCount);

        for (String tableName : newDbTableNames) {

            List<String> objectTypes = new ArrayList<>();

            if (tableName.equals("objectstore") || tableName.equals("objectrelation")) {

                // objectstore is narrowed to rows whose object_type is in getTableNames; every
                // other table is copied whole.
                objectTypes = getTableNames();

            }

            // Each table is read in full before it is written, one table at a time, with no
            // transaction spanning the tables.
            List<Map<String, String>> rows = queryRows(sourceDb, tableName, objectTypes);
            upsertRows(rows, tableName, targetDb);
        }
    }

    private void migrateDatabaseFile(File databaseFolder, String databaseFolderPath) {
        String olddbPath = databaseFolder.getAbsolutePath();
        String oldDbName = databaseFolder.getName();

        // The parameter is the downloaded database file itself; its absolute path is passed as the
        // name so the helper opens exactly that file, with version 7.
        DatabaseHelper helper = new DatabaseHelper(CoreApplication.getAppContext(), olddbPath, null, 7);
        SQLiteDatabase oldDatabase = helper.getReadableDatabase();
        SQLiteDatabase newDatabase = null;
        String newDbPath = databaseFolderPath + AppConfig.getInstance().getValue("database_name");
        try {
            // The downloaded file is brought from schema 2 to 3 before any rows are copied into
            // it.
            DatabaseSchema.upgradeFrom(oldDatabase, 2, 3);

            // newDbPath is the live database under its configured name.
            helper = new DatabaseHelper(CoreApplication.getAppContext(), newDbPath, null, 7);
            newDatabase = helper.getReadableDatabase();

            // The live database is the source and the downloaded one the target, so the device's
            // local rows end up in the downloaded file.
            migrateTables(newDatabase, oldDatabase);
        } finally {
            // Both handles are closed before the files are renamed below.
            if (newDatabase != null) {
                newDatabase.close();
            }
            oldDatabase.close();
        }

        // The live file is moved to backup/ under the downloaded file's name, and then the
        // downloaded file takes the live name.
        boolean movebackup = moveDatabaseFiles(newDbPath, databaseFolderPath + "backup/" + oldDbName);
        boolean databaseUpdated = moveDatabaseFiles(olddbPath, newDbPath);

        // If the backup move worked but the second move failed, the backup is moved back so a
        // database still exists under the live name.
        if (movebackup && !databaseUpdated) {
            moveDatabaseFiles(databaseFolderPath + "backup/" + oldDbName, newDbPath);
        }
        if (databaseUpdated) {
            // Only after a successful swap is the downloaded file's update subfolder deleted;
            // otherwise it stays and is tried again on the next applyUpdates.
            FileUtils.deleteRecursively(new File(olddbPath).getParentFile());
        }

        System.out.println("update: database file move backup: " + movebackup + " update: " + databaseUpdated);
    }

    private void upsertRows(List<Map<String, String>> rows, String table, SQLiteDatabase database) {
        for (Map<String, String> row : rows) {
            upsertRow(row, table, database);
        }
    }

    /**
     * Updates a matching row or inserts a new one. For example, {id:"1", name:"x", type:"y"}
     * becomes SET name, type WHERE "name=? AND type=?" with args ["x","y"], or the reverse order,
     * since the map's key order decides it. Values and arguments are added in the same loop, so
     * each placeholder lines up with its argument.
     */
    private void upsertRow(Map<String, String> row, String table, SQLiteDatabase database) {
        try {
            ContentValues values = new ContentValues();
            StringBuilder upsertCondition = new StringBuilder();
            List<String> selectArgs = new ArrayList<>();

            for (String key : row.keySet()) {
                // id and vid are left out of both the values and the match, so rows are matched on
                // their content, and inserts carry no key from the source.
                if (!key.equals("id") && !key.equals("vid")) {
                    values.put(key, row.get(key));
                    upsertCondition.append(key);
                    upsertCondition.append("=? AND ");
                    selectArgs.add(row.get(key));
                }
            }
            String[] whereCond = new String[selectArgs.size()];
            selectArgs.toArray(whereCond);

            // The trailing " AND " (5 characters) is cut off. A row is inserted when no existing
            // row equals it on every copied column.
            if (database.update(table, values, upsertCondition.toString().endsWith(" AND ") ?
                    upsertCondition.toString().substring(0, upsertCondition.toString().length() - 5) :
                    upsertCondition.toString(), whereCond) <= 0) {
                database.insert(table, null, values);
            }
        } catch (Exception ex) {
            // A failing row is only printed, so the remaining rows are still copied.
            ex.printStackTrace();
        }
    }

    // Moves a database file together with its WAL/SHM or journal companion files
    private boolean moveDatabaseFiles(String oldPath, String newPath) {

        // Returns true only if every rename it tries succeeds.
        File file = new File(oldPath);
        File targetFile = new File(newPath);
        File targetParent = targetFile.getParentFile();
        // Creates the target folder (e.g. backup/) so the rename has somewhere to go.
        if (!targetParent.exists()) {
            targetParent.mkdirs();
        }
        boolean opMoved = true;
        // A -wal file is checked before a -journal file. If both exist, only the main file, -wal
        // and -shm are moved.
        if (new File(file.getAbsoluteFile() + "-wal").exists()) {
            File sourceWal = new File(oldPath + "-wal");
            File sourceShm = new File(oldPath + "-shm");
            File targetWal = new File(newPath + "-wal");
            File targetShm = new File(newPath + "-shm");

            System.out.println("update: Moving " + oldPath + " to " + newPath);
            System.out.println("update: Moving " + sourceWal + " to " + targetWal);
            System.out.println("update: Moving " + sourceShm + " to " + targetShm);

            // The || chain stops at the first failed rename, so the companion files are left in
            // place if the main file could not be moved.
            if (!file.renameTo(new File(newPath)) ||
                    !sourceWal.renameTo(targetWal) ||
                    !sourceShm.renameTo(targetShm)) {
                opMoved = false;
            }
        } else if (new File(file.getAbsoluteFile() + "-journal").exists()) {
            File sourceJournal = new File(oldPath + "-journal");
            File targetJournal = new File(newPath + "-journal");

            System.out.println("update: Moving " + oldPath + " to " + newPath);
            System.out.println("update: Moving " + sourceJournal + " to " + targetJournal);

            if (!file.renameTo(new File(newPath)) ||
                    !sourceJournal.renameTo(targetJournal)) {
                opMoved = false;
            }
        } else {
            opMoved = file.renameTo(new File(newPath));
        }

        return opMoved;
    }

    private String[] getColumnNames(SQLiteDatabase db, String tableName) {
        String[] result;
        Cursor cursor = null;

        try {
            List<String> columns = new ArrayList<>();

            String sql = "PRAGMA table_info(" + tableName + ")";
            cursor = db.rawQuery(sql, new String[0]);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    columns.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
            result = new String[columns.size()];
            columns.toArray(result);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    private boolean downloadDatabase(String host) {

        HttpHelper httpHelper;
        String fileName = null;
        String databaseFolder = null;
        try {

            String databaseFolderPath = DatabaseManager.getInstance().databasePath + "update/";
            httpHelper = new HttpHelper();
            HttpResult httpResult;

            String filePath = Constants.StoragePaths.getDownloadDirectory() + File.separator + "database" + File.separator;
            // The text before the first dot names both the zip and the unzip folder, e.g. "app.db"
            // gives "app" and "app.zip".
            databaseFolder = DatabaseManager.getInstance().databaseName.split("\\.")[0];
            fileName = databaseFolder.split("\\.")[0] + ".zip";
            httpResult = httpHelper.downloadRange(host, filePath + fileName);

            // Both OK and partial-content answers are accepted, since the file is fetched as a
            // range request.
            if (httpResult.getStatusCode() != HttpResult.CODE_OK && httpResult.getStatusCode() != HttpResult.CODE_PARTIAL) {
                LoggerHolder.getLogger().getLogger().error(String.format("%s Error downloading %s database with the url %s. status: %s", tag, DatabaseManager.getInstance().databaseName, host, httpResult.getStatusCode()));
                return false;
            }

            FileInputStream inputStream = new FileInputStream(filePath + fileName);

            // An earlier unzip into the same folder is removed first, so stale files are not mixed
            // with the new ones.
            File fileToDelete = new File(databaseFolderPath + databaseFolder);
            if (fileToDelete.exists()) {
                FileUtils.deleteRecursively(fileToDelete);
            }

            FileUtils.unzipStream(inputStream, databaseFolderPath + databaseFolder);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerHolder.getLogger().getLogger().error("Error occurred while saveUserObject" + ex.getMessage());
            return false;
        }
        // The flag is set only after a successful unzip; every failure path returns false before
        // reaching it.
        LoggerHolder.getLogger().getSessionStore().setUserData("database_download", "true");

        return true;
    }

    /**
     * Walks each subfolder of update/ and swaps in the database file it holds. If update/ does not
     * exist, it returns at once, which is the normal case when nothing was downloaded.
     */
    public synchronized void applyUpdates(String databaseFolderPath) {

        String updateFolder = databaseFolderPath + "update/";

        long start = System.currentTimeMillis();
        Log.d("Database Update", "Update started: " + start);

        File updatesFolder = new File(updateFolder);
        if (!updatesFolder.exists()) {
            return;
        }
        for (File databaseFolder : updatesFolder.listFiles()) {
            try {
                // Only the first entry of each subfolder is used, and listFiles gives no ordering
                // guarantee.
                File databaseFile = databaseFolder.listFiles()[0];
                migrateDatabaseFile(databaseFile, databaseFolderPath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        long end = System.currentTimeMillis();
        Log.d("Database Update", "Update end: " + (end - start));
    }

    public synchronized void checkForUpdate() {
        // The flag is reset before downloading, so a failed download leaves it false and no update
        // is applied on the next start.
        LoggerHolder.getLogger().getSessionStore().setUserData("database_download", "false");

        String dbVer = AppConfig.getInstance().getValue("database_version");
        String grp_id = LoggerHolder.getLogger().getSessionStore().getUserId();

        String usrGarp = ObjectHandler.getUserGroups(grp_id);
        // Only the first of the comma-separated groups is sent, e.g. "g1,g2" gives "g1".
        usrGarp = usrGarp.split(",")[0];

        String cdnHost = Constants.ApiUrls.downloadUserMeta + "&groups=" + usrGarp + "&uid=" + grp_id + "&version=" + dbVer;

        downloadDatabase(cdnHost);
    }

    /**
     * Returns the object_type values that migrateTables keeps when it copies objectstore. Repeated
     * entries do not change the IN list's result.
     */
    public List<String> getTableNames() {
        List<String> result = new ArrayList<>();

        result.add("coachmark");
        result.add("currentuser");
        result.add("license");
        result.add("search");
        result.add("userproducts");
        result.add("video_settings");
        result.add("cronUpdate");
        result.add("trailuserinfo");
        result.add("usergroups");
        result.add("lang");
        result.add("device");
        result.add("user");
        result.add("videofeedbackoption");
        result.add("videofeedback");
        result.add("syncsettings");
        result.add("preference");
        result.add("quiz_result");
        result.add("enc_key");
        result.add("video_settings");
        result.add("blocked_users");
        result.add("notes");
        result.add("sdcard");
        result.add("scorm_result");
        result.add("cronUpdate");

        // The configured BATCH_SCHEDULE value is appended as one more allowed object type.
        result.add(AppConfig.getInstance().getValue("BATCH_SCHEDULE"));
        return result;
    }

}
