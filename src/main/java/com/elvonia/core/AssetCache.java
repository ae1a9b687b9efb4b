package com.elvonia.core;

import android.content.Context;

import com.elvonia.core.update.ContentStore;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AssetCache {
    private static final String LOG_TAG = "a";
    private static AssetCache instance;

    private File changelistFile;
    private String assetDir;
    private Map<String, String> entries;
    private String clientName;

    private AssetCache() {
    }


    public static AssetCache getInstance() {
        if (instance == null) {
            synchronized (AssetCache.class) {
                if (instance == null) {
                    instance = new AssetCache();
                }
            }
        }
        return instance;
    }

    private synchronized void loadChangelist() {
        if (changelistExists()) {
            String fileContent = FileUtils.readFileToString(changelistFile.getAbsolutePath());
            String[] files = fileContent.split("\r\n");
            for (String entry : files) {
                entry = entry.replaceAll("\\\\", "/");
                entries.put(entry, entry);
            }
        }
    }

    private boolean downloadAsset(final String url) {
        String downloadPathWithZip = Constants.StoragePaths.getDownloadDirectory() + "/app/" + clientName + ".zip";
        FileUtils.deleteRecursively(new File(downloadPathWithZip));
        HttpResult res = new HttpHelper().downloadRange(url, downloadPathWithZip);
        if (res.getStatusCode() != 200) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " Error downloading asset update. Server response: " + res.getStatusCode());
            return false;
        }
        FileUtils.deleteRecursively(new File(assetDir));

        boolean success = FileUtils.unzipFile(downloadPathWithZip, assetDir);
        FileUtils.deleteRecursively(new File(downloadPathWithZip));

        return success;
    }

    private boolean isLoaded() {
        return entries != null;
    }

    public void init(final Context context) {
        entries = new HashMap<>();
        clientName = AppConfig.getInstance().getValue("client_name");
        assetDir = context.getApplicationInfo().dataDir + "/app/";
        changelistFile = new File(assetDir + clientName + "/changelist.info");
        loadChangelist();
    }

    public boolean hasAsset(final String pathInGit) {
        if (!isLoaded()) {
            return false;
        }
        return entries.containsKey(pathInGit);
    }

    public String getAssetPath(final String pathInGit) {
        return isLoaded() && entries.containsKey(pathInGit) ? assetDir + entries.get(pathInGit) : null;
    }

    public boolean changelistExists() {
        return changelistFile.exists();
    }

    public InputStream openAsset(final String filePath) {
        try {
            String assetPath = getAssetPath(filePath);
            if (assetPath == null) {
                return null;
            }
            File inFile = new File(assetPath);
            return new FileInputStream(inFile);
        } catch (FileNotFoundException e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " getFileInputStream " + e.getMessage());
        }

        return null;
    }

    /**
     * Downloads the asset bundle when the configured asset version is newer than the stored one.
     */
    public synchronized void checkForUpdate() {
        try {
            if (!isLoaded()) {
                return;
            }
            String dbConfigAssetVerStr;
            String clientConfigAssetVerStr;
            int dbConfigAssetVer;
            int clientConfigAssetVer;

            String allConfigs = ContentStore.getInstance().getJson();
            if (allConfigs == null || allConfigs.length() == 0) {
                return;
            }

            JSONObject json = new JSONObject(allConfigs);
            dbConfigAssetVerStr = LoggerHolder.getLogger().getSessionStore().getUserValue("asset_version");
            dbConfigAssetVer = Integer.parseInt(dbConfigAssetVerStr == null || dbConfigAssetVerStr.length() == 0 ?
                    AppConfig.getInstance().getValue("asset_version") : dbConfigAssetVerStr);
            if (json.has("asset_version")) {
                clientConfigAssetVerStr = json.getString("asset_version");
                clientConfigAssetVer = Integer.parseInt(clientConfigAssetVerStr);
            } else {
                clientConfigAssetVer = dbConfigAssetVer;
            }
            if (clientConfigAssetVer > dbConfigAssetVer) {
                String updateUrl = json.getString("asset_update_url");
                if (downloadAsset(updateUrl)) {
                    LoggerHolder.getLogger().getSessionStore().setUserData("asset_version", String.valueOf(clientConfigAssetVer));
                }
            }

        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " checkForUpdate " + e.getMessage());
        }
    }

}
