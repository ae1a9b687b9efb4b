/*
 * Opens and sets up the app's SQLite database through Android's SQLiteOpenHelper. When a new file
 * is created, tables are built only if the database is writable and
 * DatabaseManager.shouldCreateTables is set. createSchema then creates the schema, seeds one row
 * each into settings, version and location, bootstraps an empty user and clears the AppBootstrap
 * caches, in that order. On a version change, onUpgrade hands the open handle to DatabaseManager
 * before running the schema migration. DatabaseManager and DatabaseUpdater build this helper with
 * a file name or a full path.
 */
package com.elvonia.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.LoggerHolder;

import java.util.Calendar;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Logger logger = LoggerHolder.getLogger().getLogger();

    private static AppConfig appConfig = AppConfig.getInstance();

    /**
     * Resolved when this class is first loaded, so loading the helper also creates the
     * DatabaseManager singleton if it does not exist yet.
     */
    private static DatabaseManager databaseManager = DatabaseManager.getInstance();

    /**
     * Kept only for the package manager lookup in insertDefaultRows.
     */
    private Context context;

    public DatabaseHelper(Context applicationContext, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        super(applicationContext, dbName, factory, version);
        context = applicationContext;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
    }

    // Method is called during database creation

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the tables if read-only is false i.e read and write is allowed
        if (!db.isReadOnly()) {
            try {

                // The flag is false by default, so a freshly created file stays empty unless a
                // caller sets it before the first open.
                if (DatabaseManager.shouldCreateTables) {
                    createSchema(db);
                }

            } catch (SQLException e) {
                // The error is logged and not rethrown, so the helper still hands back the
                // database even if the schema was only partly created.
                Log.e("SQLException", "Could not create the tables", e);
            }
        }
    }

    public void createSchema(SQLiteDatabase db) {
        DatabaseSchema.createTables(db);
        insertDefaultRows(db);
        // Caches are cleared only after the default rows and the user bootstrap, so later reads
        // rebuild from the seeded data.
        AppBootstrap.getInstance().clearCaches();
    }

    private void insertDefaultRows(SQLiteDatabase database) {

        // extract apk and app version from the package manager
        int apkVersion = 0;
        // These fallbacks (0 and "1.0") are stored when the package lookup throws.
        String appVersion = "1.0";

        try {
            // Each line asks the package manager separately; if the first call throws, neither
            // value is replaced.
            apkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            logger.error("Insert Binary version failed");
        }

        // insert default values into SETTINGS table e.g. server path, log file path etc
        ContentValues initialValues = new ContentValues();
        initialValues.put("serverpath", appConfig.getValue("version_url"));
        initialValues.put("server_log_file_path", "");
        initialValues.put("is_paused", "false");
        initialValues.put("password", CryptoUtils.generateKey());

        database.insert("settings", null, initialValues);

        // insert default rows into VERSION table
        initialValues.clear();
        initialValues.put("serverpath", "");
        // Stored as epoch milliseconds of the moment the schema was created.
        initialValues.put("last_sync", Calendar.getInstance().getTime().getTime());
        initialValues.put("bin_version", apkVersion);
        initialValues.put("app_version", appVersion);
        initialValues.put("bin_status", "2");
        initialValues.put("app_status", "2");
        database.insert("version", null, initialValues);

        // insert default rows into LOCATION table
        initialValues.clear();
        initialValues.put("latitude", 0);
        initialValues.put("longitude", 0);
        initialValues.put("collected_time", 0);
        database.insert("location", null, initialValues);

        // Runs after all three seed rows are inserted, with an empty user name.
        AppBootstrap.getInstance().bootstrapUser("");
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // migrate takes no database argument, so the handle is registered first;
        // DatabaseManager.getDatabase then returns this handle instead of opening its own.
        DatabaseManager.getInstance().setDatabase(db);
        // The migration always runs with versions 3 and 4, whatever oldVersion and newVersion are.
        DatabaseSchema.migrate(3, 4);
    }
}
