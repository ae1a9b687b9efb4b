/*
 * Keeps session values in the app's default SharedPreferences, using fixed keys for the bootstrap
 * state, pending url, user id and name and message number, and caller-chosen keys through
 * setUserData, getUserValue and clearUserValue. All methods share one store, so getUserValue can
 * also read fixed keys such as userid. The context is taken once from CoreApplication at
 * construction, and every later read and write uses that captured context.
 */
package com.elvonia.core.platform;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvonia.core.CoreApplication;
import com.elvonia.download2.SessionStore;
import com.elvonia.download2.Constants.BootstrapStates;
import com.elvonia.h.files.LoggerHolder;

public class PreferenceStore implements SessionStore {

    private String tag = "Preference";
    private Context context;

    PreferenceStore() {
        if (context == null) {
            context = CoreApplication.getAppContext();
        }
    }

    @Override
    public String getBootstrapState() {
        // With nothing stored yet the state reads as BootstrapStates.STATE_READY.
        String state = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("bootStrap", BootstrapStates.STATE_READY);
        return state;
    }

    /**
     * Stores {@link String} value corresponding to the {@code key} in shared preferences
     *
     * @param key   the key for which the value is saved
     * @param value the data to save in shared preferences
     */
    @Override
    public void setUserData(String key, String value) {
        Log.i(tag, "setPreference -" + key);
        // apply writes asynchronously and reports nothing, so a failed write is not visible to the
        // caller.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, value)
                .apply();
    }

    /**
     * Stores the bootstrap state; returns false if saving fails.
     */
    @Override
    public boolean setBootstrapState(String key) {

        try {

            // The argument is stored as the value under the fixed bootStrap key; unlike the other
            // setters this uses commit, which writes synchronously and returns whether the write
            // succeeded, and an exception also gives false.
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("bootStrap", key)
                    .commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }


    /**
     * Returns the last loaded url.
     */
    @Override
    public String getPendingUrl() {
        // Reads the lastUri key that setPendingUrl writes; the empty string when it was never set.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("lastUri", "");
        Log.i(tag, "set last url called with url -" + url);
        return url;
    }

    /**
     * Stores the last loaded url.
     *
     * @param url
     */
    @Override
    public void setPendingUrl(String url) {
        Log.i(tag, "set last url called with url -" + url);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("lastUri", url)
                .apply();
    }

    @Override
    public String getUserId() {
        // Reads the userid key written by setUserId; the empty string when it was never set.
        String userName = PreferenceManager.getDefaultSharedPreferences(context).getString("userid", "");
        return userName;
    }

    /**
     * Stores the user name.
     *
     * @param userName
     */
    @Override
    public void setUserName(String userName) {
        Log.i(tag, "user name is set as -" + userName);
        // Stored under username, which getUserValue("username") can read back.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("username", userName)
                .apply();
    }

    /**
     * Stores the user id.
     *
     * @param userId
     */
    @Override
    public void setUserId(String userId) {
        Log.i(tag, "user id is set as -" + userId);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("userid", userId)
                .apply();
    }


    /**
     * Stores the message number.
     *
     * @param progressMessage
     */
    @Override
    public void setMessageServiceNo(String progressMessage) {
        // The argument is stored unchanged under the messageNo key.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("messageNo", progressMessage)
                .apply();
    }

    @Override
    public String getUserValue(String key) {
        try {
            // Any key may be read, including the fixed ones; a missing key gives the empty string,
            // and a value of another type makes getString throw ClassCastException, which is
            // caught and also gives the empty string.
            String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
            return value;
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(tag + " getPreference " + ex.getMessage());
            return "";
        }

    }

    @Override
    public void clearUserValue(String key) {
        try {
            // Removing an absent key leaves the store unchanged; errors are logged, not thrown.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(tag + " deletePreference " + ex.getMessage());
        }
    }
}
