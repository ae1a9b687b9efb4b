package com.elvonia.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.platform.PlatformFactory;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.h.files.EmbeddedServer;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.offline.FileDownloadTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Test helper: the app's process as after a user's bootstrap. Robolectric keeps the app's statics
 * between tests, so the singletons are dropped and the app starts again on this test's folders
 * (the real config.txt, a new database with its default rows). Beside it, the setup the tests
 * share: a start without a user, the store without a start, the content server's stand-in, and
 * waiting for and reading what the app does.
 */
public class AppProcess {

    public static void bootstrapped(String uid, String userJson) throws Exception {
        dropStatics(AppConfig.class, AppBootstrap.class, DatabaseManager.class);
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

    /** MainActivity set up as a new process would start it, with no user signed in yet (its config loaded again). */
    public static MainActivity startedAnew() throws Exception {
        dropStatics(AppConfig.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The app's local server stopped and the given singletons dropped, to be made again on first use. */
    private static void dropStatics(Class<?>... singletons) throws Exception {
        EmbeddedServer server = AppBootstrap.getInstance().getServer();
        if (server != null)
            server.stop();
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Runs MainActivity's lifecycle steps and gives the last URL its WebView loaded that is not a
     * javascript: call (onResume ends with one, which would hide the page).
     */
    public static String pageLoaded(ActivityController<MainActivity> controller, Runnable... steps) {
        String url = null;
        for (Runnable step : steps) {
            step.run();
            String last = shadowOf(controller.get().getWebview()).getLastLoadedUrl();
            if (last != null && !last.startsWith("javascript:"))
                url = last;
        }
        return url;
    }

    /** The page's Platform bridge, as CustomWebView attaches it to the activity's WebView. */
    public static IJavascript platform(MainActivity main) {
        return (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");
    }

    /**
     * The app's parts without its start: the logger on the app's platform and the given config
     * (the config loads once per run, whichever test is first).
     */
    public static void configured(String configJson) throws Exception {
        LoggerHolder.setPlatformFactory(new PlatformFactory());
        AppConfig.getInstance().load(new ByteArrayInputStream(configJson.getBytes("UTF-8")));
    }

    /** A new in-memory database with the app's tables, the one DatabaseManager hands out. */
    public static SQLiteDatabase newDatabase() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DatabaseSchema.createTables(db);
        DatabaseManager.getInstance().setDatabase(db);
        return db;
    }

    /**
     * Starts the content server's stand-in on its configured port. Another run on this machine may
     * hold the port for a while: up to the given tries, the given pause apart.
     */
    public static ContentServer startContentServer(File data, int tries, long pauseMillis) throws Exception {
        for (int tried = 1; ; tried++) {
            try {
                return ContentServer.start(data, ContentServer.configuredPort());
            } catch (Exception busy) {
                if (tried == tries)
                    throw busy;
                Thread.sleep(pauseMillis);
            }
        }
    }

    /** A copy of a folder (the stand-in's data) in a new temporary folder, for a test to change. */
    public static Path copy(File from) throws Exception {
        Path to = Files.createTempDirectory("csdata");
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to;
    }

    /** Waits up to 30 s for the app's threads to make the condition true (a throw counts as not yet). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try {
                if (condition.call())
                    return;
            } catch (Exception notYet) {
                // not there yet
            }
        }
        assertTrue("not done in 30 s", condition.call());
    }

    /** All of a stream's bytes; the stream is closed. */
    public static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
