package com.elvonia.download2;

import java.io.File;

/**
 * HttpHelper sends getUserId as macaddress and deviceid, and getDeviceId2 as deviceimei. It calls
 * clearSession before each range download.
 */
public interface AppSettings {
    boolean isEnabled(String key);
    boolean isAuthenticated();
    String getValue(String key);
    void setValue(String value);
    boolean isLoggedIn();
    String getUserId();
    String getUserName();
    String getToken();
    void setToken(String token);
    void remove(String key);
    String getLanguage();
    void saveSession(String userId, String userName, String token, String language);
    void saveUser(String userId, String userName, String token);
    String getDeviceId2();
    String getApiDomain();
    String getPortalDomain();
    String getUserAgent();
    String getClientName();
    String getMacAddress();
    String getApiVersion();
    File getDownloadDir();
    boolean isSmartHub();
    void reload();
    void clearSession();
}
