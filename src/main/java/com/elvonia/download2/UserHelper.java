/*
 * Runs user account calls through HttpHelper: a login request for a given uid whose outcome is
 * only logged, and a user info fetch that falls back to "{}".
 */
package com.elvonia.download2;

import com.elvonia.h.files.LoggerHolder;

public class UserHelper {

    private static String TAG = "UserHelper";

    private static UserHelper instance;

    /**
     * Lazily creates and returns one shared instance, using the TAG string as the lock object.
     */
    public static UserHelper getInstance() {
        if(instance == null) {
            synchronized(TAG) {
                instance = new UserHelper();
            }
        }
        return instance;
    }


    /**
     * auth=true makes get sign the login URL. Only an exact 200 counts as success, and the
     * outcome is only logged.
     */
    public void login(String uid) {
        try {
            String path = "/";
            String loginUrl = Constants.ApiUrls.loginRedirect + "&uid=" + uid + "&auth=true&useractive=true&path=" + path;
            // A fresh HttpHelper reloads the device id and IMEI that appendDeviceParams adds to
            // the login URL.
            HttpHelper httpHelper = new HttpHelper();
            HttpResult res = httpHelper.get(loginUrl);
            if(res.getStatusCode() == 200) {
                LoggerHolder.getLogger().getLogger().error(TAG + " Login Successfull");
            } else {
                LoggerHolder.getLogger().getLogger().error(TAG + " Login failed");
            }

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(TAG + " " + ex.getMessage());
        }
    }


    public String getUserInfo() {
        String userInfo = "{}";
        try {
            HttpHelper httpHelper = new HttpHelper();
            HttpResult res =  httpHelper.get(Constants.ApiUrls.getUserInfo);
            // Any other status, or an exception, keeps the "{}" default, so a failed call yields
            // an empty JSON object string.
            if (res.getStatusCode() == HttpResult.CODE_OK) {
                userInfo = res.getBody();
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error( TAG + "  getUserInfo() " + e.getMessage());
        }
        return userInfo;
    }
}
