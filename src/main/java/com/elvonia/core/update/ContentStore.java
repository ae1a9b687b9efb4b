package com.elvonia.core.update;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.FileProvider;

import com.elvonia.core.CoreApplication;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.LoggerHolder;

import org.json.JSONObject;

import java.io.File;

/**
 * The server's version JSON (version_url: bin_version, show_dialog, asset_version,
 * asset_update_url, localized_text...), kept in the version table's version_info next to the
 * installed bin_version.
 */
public class ContentStore {

    private static ContentStore instance;

    public static synchronized ContentStore getInstance() {
        if (instance == null)
            instance = new ContentStore();
        return instance;
    }

    /**
     * Fetches the version JSON and stores it. A failed fetch or a body that is no JSON object
     * keeps the stored one.
     */
    public void sync() {
        try {
            DatabaseManager dbm = DatabaseManager.getInstance();
            String json = dbm.fetchServerVersion();
            if (json == null || json.length() == 0)
                return;
            new JSONObject(json);
            ContentValues values = new ContentValues();
            values.put("version_info", json);
            values.put("last_sync", System.currentTimeMillis());
            synchronized (dbm) {
                dbm.getDatabase().update("version", values, null, null);
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("ContentStore sync " + e.getMessage());
        }
    }

    /**
     * The stored version JSON, or "" when none was fetched yet.
     */
    public String getJson() {
        String json = readVersionColumn("version_info");
        return json == null ? "" : json;
    }

    public String getContentJson() {
        return getJson();
    }

    /**
     * The version JSON fetched now, or the stored one when the fetch fails.
     */
    public String getUpdateConfig() {
        sync();
        return getJson();
    }

    /**
     * The installed binary version stored in the version table, 0 when unknown.
     */
    public int getBinVersion() {
        return parseInt(readVersionColumn("bin_version"), 0);
    }

    /**
     * The installed asset version: the one stored after an asset update, else the config's.
     */
    public int getContentVersion() {
        String stored = LoggerHolder.getLogger().getSessionStore().getUserValue("asset_version");
        if (stored == null || stored.length() == 0)
            stored = AppConfig.getInstance().getValue("asset_version");
        return parseInt(stored, 0);
    }

    /**
     * The asset version the server offers, or the installed one when it names none.
     */
    public int getLatestContentVersion() {
        try {
            JSONObject json = new JSONObject(getJson());
            if (json.has("asset_version"))
                return parseInt(json.getString("asset_version"), 0);
        } catch (Exception e) {
            // no stored JSON
        }
        return getContentVersion();
    }

    /**
     * Downloads the package at url and hands it to the system installer.
     */
    public void installFromUrl(String url) {
        try {
            Context context = CoreApplication.getAppContext();
            File apk = new File(context.getExternalCacheDir(), "update.apk");
            HttpResult result = new HttpHelper().downloadFile(url, apk.getAbsolutePath(), true);
            if (result.getStatusCode() != HttpResult.CODE_OK) {
                LoggerHolder.getLogger().getLogger().error("ContentStore installFromUrl " + result.getStatusCode());
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName(), apk),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("ContentStore installFromUrl " + e.getMessage());
        }
    }

    private String readVersionColumn(String column) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        synchronized (dbm) {
            SQLiteDatabase db = dbm.getDatabase();
            if (db == null)
                return null;
            try (Cursor cursor = db.rawQuery("select " + column + " from version order by id limit 1", null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
