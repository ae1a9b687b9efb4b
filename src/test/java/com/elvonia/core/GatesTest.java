package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.sync2.NotificationSync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * The gates CoreActivity.isProductValid keeps on each start: an expired product, a clock set
 * back and a blocked user each get their page from the local server instead of the app
 * (StartApp shows a user whose product runs on getting index.html).
 */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    private static final String ASHA = "{\"uid\":\"101\",\"username\":\"asha\"}";

    @After
    public void tearDown() {
        // the app closes: its local server frees the port for the next test's app
        AppBootstrap.getInstance().getServer().stop();
    }

    @Test
    public void expiredProductLoadsTheExpiryPage() throws Exception {
        AppProcess.bootstrapped("102", "{\"uid\":\"102\",\"username\":\"ravi\"}");
        // user 102's product ended in 2020 (stubs/contentserver/data/users.json)
        ContentServer server = ContentServer.start(new File("stubs/contentserver/data"), ContentServer.configuredPort());
        try {
            String status = AppBootstrap.getInstance().bootstrapUser("{\"uid\":\"102\",\"username\":\"ravi\",\"groups\":\"12\"}");
            assertTrue(status, status.contains("\"success\""));
        } finally {
            server.stop();
        }
        assertEquals("productexpiry.html", start().pageLoaded);
    }

    @Test
    public void clockBeforeTheLastSyncLoadsTheInvalidDatePage() throws Exception {
        AppProcess.bootstrapped("101", ASHA);
        ObjectHandler.addOrUpdateLastSyncTime(System.currentTimeMillis() + 86400000L);
        assertEquals("invaliddate.html", start().pageLoaded);
    }

    @Test
    public void blockedUserGetsTheBlockPageOnEachStart() throws Exception {
        AppProcess.bootstrapped("101", ASHA);
        Start first = start();
        assertEquals("index.html", first.pageLoaded);
        NotificationSync.checkForNotifCommands("5", "<p>BLOCKUSER</p>", "101");
        shadowOf(Looper.getMainLooper()).idle();
        first.controller.pause().stop().destroy();
        assertEquals("productexpiry.html", start().pageLoaded);
    }

    private static class Start {
        ActivityController<MainActivity> controller;
        String pageLoaded;
    }

    /**
     * Starts MainActivity and gives the page it loaded (the last URL before onResume's javascript:
     * call), after checking the local server serves that page's asset.
     */
    private static Start start() throws Exception {
        Start s = new Start();
        s.controller = Robolectric.buildActivity(MainActivity.class);
        String url = AppProcess.pageLoaded(s.controller, s.controller::create, s.controller::start, s.controller::resume);
        String asset = new URL(url).getPath().substring("/app/".length());
        assertEquals(read(s.controller.get().getAssets().open(asset)), read(new URL(url).openStream()));
        s.pageLoaded = asset.substring(asset.lastIndexOf('/') + 1);
        return s;
    }

    private static String read(InputStream in) throws Exception {
        return new String(AppProcess.read(in), "UTF-8");
    }
}
