package com.elvonia.core;

import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.h.files.EmbeddedServer;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.offline.FileDownloadTask;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: the app's process as after a user's bootstrap. Robolectric keeps the app's statics
 * between tests, so the singletons are dropped and the app starts again on this test's folders
 * (the real config.txt, a new database with its default rows).
 */
public class AppProcess {

    public static void bootstrapped(String uid, String userJson) throws Exception {
        EmbeddedServer server = AppBootstrap.getInstance().getServer();
        if (server != null)
            server.stop();
        for (Class<?> singleton : new Class<?>[] {AppConfig.class, AppBootstrap.class, DatabaseManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Constants.SyncFlags.disableSync();
        FileDownloadTask.activeDownloads.clear();
        // port 9999 may be taken by another test run on this machine: the app then runs without it
        AppBootstrap.getInstance().initialize(RuntimeEnvironment.getApplication());
        CoreStarter.startAndReady();
        // as the user's first start leaves it: the later columns, the content key
        DatabaseSchema.migrate(3, 4);
        AppBootstrap.getInstance().verifyUserKey("asha");
        ObjectHandler.saveObject("user", uid, "content", userJson);
        // the page stores the signed-in user
        ObjectHandler.saveObject("currentuser", "1", "content", userJson);
        LoggerHolder.getLogger().getSessionStore().setUserId(uid);
        ObjectHandler.registerObjectsModifiedJob(uid);
        LoggerHolder.getLogger().getSessionStore().setBootstrapState("completed");
    }
}
