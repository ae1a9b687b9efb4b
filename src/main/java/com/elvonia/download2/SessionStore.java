/*
 * Holds the signed-in user's id, bootstrap state, pending URL and keyed user values; HttpHelper
 * reads the user id and the "lang" value.
 */
package com.elvonia.download2;

public interface SessionStore {
    String getUserId();
    void setUserName(String userName);
    String getBootstrapState();
    boolean setBootstrapState(String state);
    String getPendingUrl();
    void setPendingUrl(String url);
    void setMessageServiceNo(String val);
    void setUserId(String userId);
    String getUserValue(String key);
    void setUserData(String key, String value);
    void clearUserValue(String key);
}
