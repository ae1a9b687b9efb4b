package com.elvonia.sync;

import static com.elvonia.core.AppProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.AppProcess;
import com.elvonia.core.BackgroundService;
import com.elvonia.core.MainActivity;
import com.elvonia.core.activity.CoreActivity;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.dialogs.GroupSyncProgressDialog;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.cron.CronManager;
import com.elvonia.cron.SyncRequest;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.objects.PendingEvents;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Content sync against the content server's stand-in: the objects-modified poll with its
 * follow-ups, from the page's manual sync and from a background pass, and group sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {
    private ContentServer server;
    private IJavascript platform;
    private MainActivity main;
    private ServiceController<BackgroundService> service;

    @Before
    public void setUp() throws Exception {
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        server = AppProcess.startContentServer(new File("stubs/contentserver/data"), 20, 3000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        platform = AppProcess.platform(main);
        // as the user's database from bootstrap holds it
        ObjectHandler.saveObject("group", "11", "content", "{\"nid\":\"11\",\"title\":\"Grade 7\"}");
        // no group sync state left from another test (Robolectric keeps statics)
        Field groupSync = GroupSyncManager.class.getDeclaredField("instance");
        groupSync.setAccessible(true);
        groupSync.set(null, null);
        // the user's objects were last synced before the server's content
        CronManager.addCron(new SyncRequest(1700000000L));
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        if (server != null)
            server.stop();
    }

    @Test
    public void manualSyncFromThePageBringsTheGroupsContent() throws Exception {
        platform.updateContent();
        shadowOf(Looper.getMainLooper()).idle();

        // the poll's time moves to the last entry's, and its follow-ups are all handled
        waitFor(() -> "1700000600".equals(cronTime()) && drained());
        assertEquals("[21]", ids(platform.getRelatedObjects("group", "11", "category")).toString());
        assertEquals("[31]", ids(platform.getRelatedObjects("category", "21", "course")).toString());
        assertEquals("[41]", ids(platform.getRelatedObjects("course", "31", "chapter")).toString());
        assertEquals("[51, 52]", ids(platform.getRelatedObjects("chapter", "41", "video")).toString());
        assertEquals("[53]", ids(platform.getRelatedObjects("chapter", "41", "supportdocs")).toString());
        // another group's category stays away
        assertEquals("", platform.getObjectProperty("category", "22", "content"));
    }

    @Test
    public void backgroundPassAppliesADeletionAndBringsAQuizWithItsResult() throws Exception {
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        server.data().put("video", new JSONObject().put("nid", "52").put("chapter", new JSONArray().put("41")).put("status", "0").put("changed", now));
        server.data().put("batch_schedule", new JSONObject().put("nid", "71").put("groups", new JSONArray().put("11")).put("status", "0").put("changed", now));
        server.data().add("quizresults", new JSONObject().put("result_id", "901").put("uid", "101").put("quiz_id", "81").put("is_evaluated", "1").put("changed", now));
        // what an earlier sync left, and a database update that already waits for the next start
        platform.saveObject("video", "52", "content", "{\"nid\":\"52\",\"title\":\"Mirrors (stream)\"}");
        platform.addRelation("chapter", "41", "video", "52");
        platform.saveObject("batch_schedule", "71", "content", "{\"nid\":\"71\",\"title\":\"Morning batch\"}");
        platform.addRelation("group", "11", "batch_schedule", "71");
        LoggerHolder.getLogger().getSessionStore().setUserData("database_download", "true");
        LoggerHolder.getLogger().getSessionStore().setUserData("user_force_sync", "true");
        // the pass's own form downloads (SyncManager.runFormSyncs) may leave their events to the next pass: it follows soon
        AppConfig.getInstance().setValue("background_job_freq", "2000");
        AppBootstrap.getInstance().startBackgroundJob();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);

        waitFor(() -> ids(platform.getRelatedObjects("chapter", "41", "video")).equals(java.util.Arrays.asList("51")));
        waitFor(() -> ids(platform.getRelatedObjects("quiz", "81", "quiz_result")).contains("901") && drained());
        assertEquals("", platform.getObjectProperty("video", "52", "content"));
        waitFor(() -> platform.getObjectProperty("batch_schedule", "71", "content").isEmpty());
        assertEquals("[]", ids(platform.getRelatedObjects("group", "11", "batch_schedule")).toString());
        assertEquals("[81]", ids(platform.getRelatedObjects("group", "11", "quiz")).toString());
        assertEquals(now, cronTime());
    }

    @Test
    public void manualSyncWaitsForGroupSyncWhosePendingCountsReachZero() throws Exception {
        // a group sync under way: the dialog shows once the page's splash goes
        GroupSyncManager.getInstance().incrementPending("category");
        ((CoreActivity.JavascriptBridge) shadowOf(main.getWebview()).getJavascriptInterface("JavascriptBridge")).removeDialog();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GroupSyncProgressDialog && dialog.isShowing());
        platform.updateContent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GroupSyncManager.getInstance().isRunning());

        platform.startGroupSync();

        // the dialog is closed on the main thread when the sync is done
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !dialog.isShowing() && GroupSyncManager.getInstance().getPendingCount() == 0 && !GroupSyncManager.getInstance().isRunning();
        });
        assertTrue(platform.getObjectProperty("group", "11", "content").contains("\"sync_status\":\"true\""));
        assertEquals("[31]", ids(platform.getRelatedObjects("category", "21", "course")).toString());
        // then the manual sync runs
        waitFor(() -> "1700000600".equals(cronTime()) && drained());
    }

    /** No pending event and no follow-up download left. */
    private static boolean drained() {
        return PendingEvents.getPendingEventsJson().isEmpty() && Form.countForms() == 0;
    }

    /** The user's objects-modified poll time. */
    private static String cronTime() {
        try (Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery("select cron_last_sync_time from syncsettings where uid = ?", new String[] {"101"})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private static java.util.List<String> ids(String related) throws Exception {
        java.util.List<String> ids = new java.util.ArrayList<>();
        JSONObject json = new JSONObject(related);
        JSONArray list = json.getJSONArray(json.keys().next());
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).optString("nid", list.getJSONObject(i).optString("result_id")));
        return ids;
    }
}
