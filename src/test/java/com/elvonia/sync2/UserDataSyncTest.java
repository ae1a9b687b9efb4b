package com.elvonia.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.AppProcess;
import com.elvonia.core.MainActivity;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The user-data syncs of a background pass (SyncManager.runAllSyncs) against the content
 * server's stand-in: what the page stored through the Platform bridge goes up, what the server
 * holds for the user comes down and the user's sync time moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataSyncTest {
    private static final String NOW = String.valueOf(System.currentTimeMillis() / 1000);
    private ContentServer server;
    private IJavascript platform;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        // another user signed in on this device before, with nothing to send
        ObjectHandler.removeObject("user", "101");
        ObjectHandler.saveObject("user", "102", "content", "{\"uid\":\"102\",\"username\":\"ravi\",\"groups\":[\"12\"]}");
        ObjectHandler.saveObject("user", "101", "content", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        server = AppProcess.startContentServer(new File("stubs/contentserver/data"), 20, 3000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        platform = AppProcess.platform(main);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    @Test
    public void aPassSendsWhatThePageMadeAndBringsWhatTheServerHolds() throws Exception {
        // made on the device, as the pages store them
        platform.addOrUpdateNotes("{\"nid\":\"temp_notes_51_30\",\"uid\":\"101\",\"resourceid\":\"51\",\"duration\":\"30\",\"note\":\"plane mirror\"}");
        platform.saveObject("review", "temp_review_1", "content", "{\"result_id\":\"900\",\"uid\":\"101\",\"comment\":\"well done\"}");
        platform.saveObject("scorm_result", "temp_scorm_51", "content", "{\"uid\":\"101\",\"nid\":\"51\",\"score\":\"80\"}");
        platform.addOrUpdateVideoViewHistory("{\"uid\":\"101\",\"groupid\":\"11\",\"subjectid\":\"21\",\"courseid\":\"31\",\"chapterid\":\"41\",\"resourceid\":\"51\",\"duration\":\"12\"}");
        platform.saveObject("quiz_result", "temp_quiz_1", "content", "{\"uid\":\"101\",\"quiz_id\":\"81\",\"is_evaluated\":\"1\",\"score\":\"1\"}");
        platform.saveObject("contest", "temp_contest_1", "content", "{\"uid\":\"101\",\"resultid\":\"temp_quiz_1\",\"rank\":\"3\"}");
        platform.addRelation("quiz_result", "temp_quiz_1", "contest", "temp_contest_1");
        platform.enableSubskill("31", "101", "7");
        platform.saveObject("search", "searchObject", "content", "[{\"uid\":\"101\",\"keyword\":\"mirror\"}]");
        platform.addPdfViewHistory("{\"uid\":\"101\",\"doc_id\":\"53\",\"page_number\":\"2\"}");
        platform.saveObject("forum_topic", "temp_forum_1", "content", "{\"uid\":\"101\",\"title\":\"Why is the image virtual?\"}");
        platform.saveObject("sdcard", "SD1", "content", "{\"chipname\":\"SD1\",\"cid\":\"c-9\"}");
        // held by the server for the user
        server.data().add("notes", new JSONObject().put("nid", "701").put("uid", "101").put("resourceid", "52").put("duration", "5").put("note", "from the web").put("op", "create").put("changed", NOW));
        server.data().add("reviews", new JSONObject().put("result_id", "801").put("uid", "101").put("reviewed_time", NOW));
        server.data().add("scorm", new JSONObject().put("nid", "52").put("uid", "101").put("updated", NOW));
        server.data().add("videoviewhistory", new JSONObject().put("uid", "101").put("groupid", "11").put("subjectid", "21").put("resourceid", "52").put("duration", "40").put("timestamp", NOW));
        server.data().add("quizresults", new JSONObject().put("result_id", "802").put("uid", "101").put("quiz_id", "81").put("is_evaluated", "1").put("changed", NOW));
        server.data().add("contests", new JSONObject().put("objectid", "803").put("uid", "101").put("objectvalue", new JSONObject().put("resultid", "802").put("timestamp", NOW)));
        server.data().add("coursestatus", new JSONObject().put("nid", "32").put("uid", "101").put("status", "1").put("faculty_id", "9"));

        SyncManager.runAllSyncs();

        // up
        assertEquals("create", find(server.data().list("notes"), "note", "plane mirror").getString("op"));
        assertEquals("well done", find(server.data().list("reviews"), "result_id", "900").getString("comment"));
        assertEquals("80", find(server.data().list("scorm"), "nid", "51").getString("score"));
        assertEquals("12", find(server.data().list("videoviewhistory"), "resourceid", "51").getString("duration"));
        String resultId = find(server.data().list("quizresults"), "score", "1").getString("result_id");
        // the contest goes up with its result's new id
        JSONArray contests = server.data().list("contests");
        assertEquals(resultId, find(new JSONArray().put(contests.getJSONObject(contests.length() - 1).getJSONObject("objectvalue")), "rank", "3").getString("resultid"));
        assertEquals("7", find(server.data().list("coursestatus"), "nid", "31").getString("faculty_id"));
        assertEquals("mirror", server.data().list("searches").getJSONObject(0).getString("keyword"));
        assertEquals("2", server.data().list("pdfviewhistory").getJSONObject(0).getString("page_number"));
        assertEquals("Why is the image virtual?", server.data().list("forumtopics").getJSONObject(0).getString("title"));
        // re-keyed by the server's ids
        assertTrue(platform.getObjectProperty("quiz_result", resultId, "content").contains("\"score\":\"1\""));
        assertTrue(platform.getObjectProperty("review", "900", "content").contains("well done"));

        // down, with the user's sync times moved on
        assertTrue(platform.getAllNotesByUserID("101", "").contains("from the web"));
        assertTrue(platform.getObjectProperty("review", "801", "content").contains("801"));
        assertTrue(platform.getObjectProperty("scorm_result", "52", "content").contains("52"));
        assertTrue(platform.getObjectProperty("quiz_result", "802", "content").contains("802"));
        assertTrue(platform.getObjectProperty("contest", "803", "content").contains("802"));
        assertTrue(ObjectHandler.getAllCourseStatus("32").contains("\"faculty_id\":\"9\""));
        assertTrue(platform.getUserNotification("101").contains("Welcome"));
        assertTrue(platform.getVideoViewHistory("{\"uid\":\"101\",\"resourceid\":\"52\"}").contains("\"serverduration\":\"40\""));
        assertTrue(platform.getUserSubscription("{\"uid\":\"101\"}").contains("2030-12-31"));
        assertEquals("2030-12-31", ObjectHandler.getProductExpiry());
        assertTrue(platform.getObjectProperty("video_settings", "video_settings", "content").contains("show_user_name"));
        assertTrue(platform.getObjectProperty("syncsettings", "syncsettings-123", "content").length() > 0);
        find(server.data().list("devices"), "uid", "101");
        assertTrue(IJavascript.getUserLearningPath("101").contains("Optics path"));
        // a card the server does not know is dropped and the device error page shown
        assertEquals("", platform.getObjectsOfType("sdcard"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main.getWebview()).getLastLoadedUrl().contains(AppConfig.getInstance().getValue("ERROR_DEVICE")));
        assertAdvanced(SyncSettingsHelper.getVideoLastSyncTime("101"));
        assertAdvanced(SyncSettingsHelper.getNotesLastSyncTime("101"));
        assertAdvanced(SyncSettingsHelper.getReviewLastSyncTime("101"));
        assertAdvanced(SyncSettingsHelper.getScormLastSyncTime("101"));
        assertAdvanced(SyncSettingsHelper.getQuizLastSyncTime("101"));
        assertAdvanced(ObjectHandler.getContestLastSyncTime("101"));
        assertEquals("1700000800", SyncSettingsHelper.getNotificationLastSyncTime("101"));
    }

    @Test
    public void notificationCommandsTakeEffect() throws Exception {
        server.data().add("notifications", new JSONObject().put("nid", "2").put("uid", "101").put("modified", NOW).put("title", "Access")
                .put("c_type", "general").put("description", "<p>BLOCKUSER</p>"));
        server.data().add("notifications", new JSONObject().put("nid", "3").put("uid", "101").put("modified", NOW).put("title", "Update")
                .put("c_type", "general").put("description", "<p>FORCESYNC</p>"));

        NotificationSync.syncNotifications();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(main.getWebview()).getLastLoadedUrl().contains(AppConfig.getInstance().getValue("ERROR_PRODUCTEXPIRY")));
        assertEquals("true", LoggerHolder.getLogger().getSessionStore().getUserValue("user_force_sync"));
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // a command that ran is reported shown, and the server drops it
        assertEquals(-1, server.data().list("notifications").toString().indexOf("FORCESYNC"));
        assertEquals(NOW, SyncSettingsHelper.getNotificationLastSyncTime("101"));
    }

    /** A sync time at or past the server's items placed for this test. */
    private static void assertAdvanced(String time) {
        assertTrue(time, Long.parseLong(time) >= Long.parseLong(NOW));
    }

    private static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) return list.getJSONObject(i);
        }
        throw new AssertionError("no " + key + "=" + value + " in " + list);
    }
}
