/*
 * Builds one logger, download state manager, Android platform and preference store on
 * construction, and each getter then returns that same instance. If a constructor throws, the
 * message is printed and that field and every later one stays null, so their getters return null.
 */
package com.elvonia.core.platform;

import com.elvonia.download2.AppComponents;
import com.elvonia.download2.AppSettings;
import com.elvonia.download2.DownloadQueue;
import com.elvonia.download2.DownloadStateManager;
import com.elvonia.download2.Logger;
import com.elvonia.download2.SessionStore;

public class PlatformFactory implements AppComponents {


    LogWriter logger;
    /**
     * Held as a DownloadStateManager but handed out through getDownloadQueue as a DownloadQueue.
     */
    DownloadStateManager downloadQueue;
    AndroidPlatform platform;
    PreferenceStore preferences;

    public PlatformFactory() {
        try {
            logger = new LogWriter();
            downloadQueue = new DownloadStateManager();
            platform = new AndroidPlatform();
            preferences = new PreferenceStore();
        } catch (Exception ex) {
            System.out.println(ex.getLocalizedMessage());
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public DownloadQueue getDownloadQueue() {
        return downloadQueue;
    }

    @Override
    public AppSettings getAppSettings() {
        return platform;
    }

    @Override
    public SessionStore getSessionStore() {
        return preferences;
    }
}
