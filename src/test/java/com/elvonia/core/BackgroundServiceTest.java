package com.elvonia.core;

import static com.elvonia.core.AppProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.update.ContentStore;
import com.elvonia.cron.CronManager;
import com.elvonia.cron.SyncRequest;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.download.ContentDownloader;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.FileManager;
import com.elvonia.executor.TaskExecutor;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.quiz.QuizService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * BackgroundService's passes against the content server's stand-in, started as the app starts
 * them (AppBootstrap's start-service intent).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private Application app;
    private ContentServer server;
    private ServiceController<BackgroundService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        File data = AppProcess.copy(new File("stubs/contentserver/data")).toFile();
        server = AppProcess.startContentServer(data, 2, 3000);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
            // the pass's tasks (its download queuing among them) run on the service's own pool and outlive it:
            // they end here, or they would mark the next test's download ids as active
            service.get().thread.join(60000);
            Field pool = BackgroundService.class.getDeclaredField("threadPool");
            pool.setAccessible(true);
            Field executor = TaskExecutor.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) executor.get(pool.get(service.get()));
            tasks.shutdown();
            tasks.awaitTermination(60, TimeUnit.SECONDS);
        }
        server.stop();
    }

    @Test
    public void forcedPassRunsTheSyncsAndTheQueuedDownloads() throws Exception {
        LoggerHolder.getLogger().getSessionStore().setUserData("user_force_sync", "true");
        // the user's objects were last synced before the server's changes
        CronManager.addCron(new SyncRequest(1700000000L));
        new ContentDownloader().downloadFile(new JSONObject().put("serverurl", Constants.ApiUrls.downloadVideo + "&nid=51")
                .put("localurl", "/video/51/51_1.mp4").put("sync", false).put("type", "content").put("objectid", "51")
                .put("objecttype", "resource").put("message", "Mirrors").put("format", "").put("youtubeid", "51_1").toString());
        AppBootstrap.getInstance().setStartInBackground(false);
        // the quiz downloads that the pass's quiz sync queues may come after its download scan: the next pass follows soon
        AppConfig.getInstance().setValue("background_job_freq", "2000");

        startService(true);

        File video = new File(AppConfig.getInstance().getValue("documentroot") + "/video/51/51_1.mp4");
        waitFor(() -> FileManager.getAllFilesToBeDownloaded().length() == 0 && video.length() > 0);
        // the version JSON, the user's database update, the first-time device sync, the cron's objects
        waitFor(() -> ContentStore.getInstance().getJson().contains("asset_version"));
        waitFor(() -> LoggerHolder.getLogger().getSessionStore().getUserValue("database_download").equals("true"));
        waitFor(() -> "2030-12-31".equals(ObjectHandler.getProductExpiry()));
        waitFor(() -> ObjectHandler.getObjectProperty("course", "31", "content").contains("Light"));
        assertEquals("false", LoggerHolder.getLogger().getSessionStore().getUserValue("user_force_sync"));
    }

    @Test
    public void activeQuizZipIsDownloadedInTheBackground() throws Exception {
        ObjectHandler.saveObject("quiz", "81", "content", "{\"nid\":\"81\",\"title\":\"Light quiz\",\"changed\":\"1700000500\","
                + "\"quiz_open\":\"1700000000\",\"quiz_close\":\"1900000000\"}");
        ObjectHandler.addRelation("group", "11", "quiz", "81", "0");
        // a second quiz that opens at the same time leaves the first one active
        JSONObject second = new JSONObject().put("nid", "82").put("title", "Lens quiz").put("changed", "1700000500")
                .put("quiz_open", "1700000000").put("quiz_close", "1900000000");
        server.data().put("quiz", second);
        ObjectHandler.saveObject("quiz", "82", "content", second.toString());
        ObjectHandler.addRelation("group", "11", "quiz", "82", "0");

        new QuizService().addActiveQuizesToDownload();
        assertEquals("[\"81\"]", LoggerHolder.getLogger().getSessionStore().getUserValue("activequiz"));
        assertTrue(AppBootstrap.getInstance().isStartInBackground());

        startService(false);

        // the zip comes unpacked into the quiz's folder
        File quiz = new File(AppConfig.getInstance().getValue("documentroot") + "/video/81/81_1700000500.quiz");
        waitFor(() -> FileManager.getAllFilesToBeDownloaded().length() == 0 && quiz.isFile());
        // stored encrypted, as the local server reads it
        assertTrue(new String(AppProcess.read(CryptoFactory.getDecryptInputStream(quiz.getPath(), quiz.getPath())), "UTF-8").contains("Light quiz"));
        assertEquals("Available", new JSONObject(FileExpiryManager.isContentAvailable("81", "1700000500", "480", "hybrid", Constants.ContentTypes.quizObjectType)).getString("filestatus"));
    }

    /** The service as Android starts it for the intent the app sent. */
    private void startService(boolean force) {
        if (force)
            AppBootstrap.getInstance().startBackgroundJob();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", started.getAction());
        assertEquals(BackgroundService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
    }
}
