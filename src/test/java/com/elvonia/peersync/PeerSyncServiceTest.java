package com.elvonia.peersync;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.AppProcess;
import com.elvonia.core.MainActivity;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.h.files.EmbeddedServer;
import com.elvonia.handler.ApiHandler;
import com.elvonia.objects.ObjectHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Peer sync between two devices: the other device is the app's local server (its ApiHandler on an
 * EmbeddedServer) answering from its own database file; this device asks it through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerSyncServiceTest {

    @Test
    public void takesThePeersNewerAndUnknownObjectsOverItsLocalRoute() throws Exception {
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\"}");
        IJavascript platform = AppProcess.platform(Robolectric.buildActivity(MainActivity.class).setup().get());
        ObjectHandler.saveObject("note", "1", "content", "{\"timestamp\":100,\"text\":\"old here\"}");
        ObjectHandler.saveObject("note", "2", "content", "{\"timestamp\":300,\"text\":\"new here\"}");
        ObjectHandler.saveObject("note", "4", "content", "{\"timestamp\":100,\"text\":\"only here\"}");
        // the other device's store; its server answers with it in place of this device's
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase local = manager.getDatabase();
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(new File(AppBootstrap.getInstance().getDocumentRoot(), "peer.db"), null);
        DatabaseSchema.createTables(other);
        manager.setDatabase(other);
        ObjectHandler.saveObject("note", "1", "content", "{\"timestamp\":200,\"text\":\"new there\"}");
        ObjectHandler.saveObject("note", "2", "content", "{\"timestamp\":200,\"text\":\"old there\"}");
        ObjectHandler.saveObject("note", "3", "content", "{\"timestamp\":200,\"text\":\"only there\"}");
        manager.setDatabase(local);
        EmbeddedServer peer = new EmbeddedServer(null, 0, AppBootstrap.getInstance().getDocumentRoot(), "", "");
        ApiHandler api = new ApiHandler();
        peer.addHandler((uri, session, resolver) -> {
            manager.setDatabase(other);
            try {
                return api.handle(uri, session, resolver);
            } finally {
                manager.setDatabase(local);
            }
        });
        peer.start();
        AppConfig.getInstance().setValue("HOTSPOTIP", "http://localhost:" + peer.getPort());
        try {
            JSONArray taken = new JSONArray(platform.getModifiedObjectbyType("note"));
            // the page stores what it is handed
            for (int i = 0; i < taken.length(); i++)
                platform.saveObject("note", taken.getJSONObject(i).getString("objectid"), "content", taken.getJSONObject(i).toString());
            assertEquals(2, taken.length());
        } finally {
            peer.stop();
        }
        assertEquals("new there", text("1"));
        assertEquals("new here", text("2"));
        assertEquals("only there", text("3"));
        assertEquals("only here", text("4"));
    }

    private static String text(String id) throws Exception {
        return new JSONObject(ObjectHandler.getObjectProperty("note", id, "content")).getString("text");
    }
}
