package com.elvonia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.AppProcess;
import com.elvonia.core.MainActivity;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.cron.CronManager;
import com.elvonia.cron.SyncRequest;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.objects.ObjectHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Content sync against the content server's stand-in: the objects-modified poll with its
 * follow-ups, from the page's manual sync and from a background pass, and group sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {
    private ContentServer server;
    private IJavascript platform;

    @Before
    public void setUp() throws Exception {
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        server = startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        platform = (IJavascript) shadowOf(main.getWebview()).getJavascriptInterface("Platform");
        // the user's objects were last synced before the server's content
        CronManager.addCron(new SyncRequest(1700000000L));
    }

    @After
    public void tearDown() {
        android.database.Cursor c = com.elvonia.core.database.DatabaseManager.getInstance().getDatabase().rawQuery("select log_message from log", null);
        while (c.moveToNext()) System.out.println("LOG " + c.getString(0));
        c.close();
        server.stop();
    }

    @Test
    public void manualSyncBringsTheGroupsContentAndABackgroundPassItsDeletion() throws Exception {
        platform.updateContent();
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> ids(platform.getRelatedObjects("chapter", "41", "content")).contains("52"));
        assertTrue(ids(platform.getRelatedObjects("group", "11", "category")).contains("21"));
        assertEquals("[31]", ids(platform.getRelatedObjects("category", "21", "course")).toString());
        assertEquals("[41]", ids(platform.getRelatedObjects("course", "31", "chapter")).toString());
        assertTrue(ids(platform.getRelatedObjects("chapter", "41", "content")).contains("51"));
        assertFalse(platform.getObjectProperty("category", "22", "content").contains("History"));
    }

    private static java.util.List<String> ids(String related) throws Exception {
        java.util.List<String> ids = new java.util.ArrayList<>();
        JSONObject json = new JSONObject(related);
        JSONArray list = json.getJSONArray(json.keys().next());
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).optString("nid"));
        return ids;
    }

    private static ContentServer startServer() throws Exception {
        File data = new File("stubs/contentserver/data");
        try {
            return ContentServer.start(data, ContentServer.configuredPort());
        } catch (Exception busy) {
            // another run on this machine may hold the port for a moment
            Thread.sleep(3000);
            return ContentServer.start(data, ContentServer.configuredPort());
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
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
}
