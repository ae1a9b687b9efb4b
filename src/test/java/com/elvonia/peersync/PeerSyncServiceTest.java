package com.elvonia.peersync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elvonia.core.AppProcess;
import com.elvonia.core.MainActivity;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.webshell.IJavascript;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;

/**
 * Peer sync between two devices: the other device is the app's local server (its ApiHandler on an
 * EmbeddedServer) answering from its own database file; this device finds it and asks it through the bridge.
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
        // this device is 127.0.0.2 on the hotspot, whose host (the peer) is its gateway 127.0.0.1, on a port below its own
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        AppBootstrap.getInstance().getServer().stop();
        int port = AppBootstrap.getInstance().port - 2;
        EmbeddedServer peer = new EmbeddedServer("127.0.0.1", port, AppBootstrap.getInstance().getDocumentRoot(), "", "");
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
        try {
            assertEquals("http://127.0.0.1:" + port, platform.getHostAddress());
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
