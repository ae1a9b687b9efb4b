/*
 * Platform-side settings and actions: device identity, version and URL values, connectivity
 * checks, toasts, notifications, page loading and download control, with stored values read by
 * string key.
 */
package com.elvonia.download2;

import java.io.File;

/**
 * HttpHelper sends getDeviceId as macaddress and deviceid, and getImei as deviceimei. It calls
 * updateDocumentRootSize before each range download.
 */
public interface AppSettings {
    boolean isNetworkAvailable(String key);
    boolean isBackgroundJobStarted();
    String getValue(String key);
    void setErrorUrl(String value);
    boolean isConnected();
    String getDeviceId();
    String getVersionName();
    String getConfFilePath();
    void showToast(String token);
    void loadPage(String key);
    String getIpAddress();
    void showImageNotification(String userId, String userName, String token, String language);
    /**
     * HttpHelper passes the message text, then the URL or a course action JSON, then an empty
     * string.
     */
    void showNotification(String userId, String userName, String token);
    String getImei();
    String getVersionCode();
    String getDatabaseVersion();
    String getLocalAppFolderUrl();
    String getErrorUrl();
    String getUserAgentDetail();
    String getBaseUrl();
    File getDownloadDir();
    boolean isUserBlocked();
    void startDownloads();
    void updateDocumentRootSize();
    String getLicenseKey();
}
