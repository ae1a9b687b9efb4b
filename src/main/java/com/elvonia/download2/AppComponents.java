/*
 * Groups the logger, download queue, app settings and session store behind one accessor.
 */
package com.elvonia.download2;

public interface AppComponents {
    Logger getLogger();
    DownloadQueue getDownloadQueue();
    AppSettings getAppSettings();
    SessionStore getSessionStore();
}
