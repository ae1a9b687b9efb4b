package com.elvonia.download2;

/**
 * getUserId supplies the uid parameter. getUserValue("lang") supplies lang when use_lang is true.
 */
public interface SessionStore {
    String getUserId();
    void setUserId(String userId);
    String getToken();
    boolean hasKey(String key);
    String getUserName();
    void setUserName(String userName);
    void setLanguage(String val);
    void setSessionToken(String token);
    String getUserValue(String key);
    void setUserData(String key, String value);
    void clearUserValue(String key);
}
