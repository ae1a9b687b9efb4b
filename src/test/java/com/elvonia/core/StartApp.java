package com.elvonia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.download2.AppConfig;
import com.elvonia.h.files.LoggerHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The start command (README "Start the app"): Robolectric creates CoreApplication and MainActivity
 * (create, start, resume); each start prints the URL the WebView loaded and the local server's
 * answer to it. The first start loads the bootstrap page; a user signs in against the content
 * server's stand-in; the next start loads the start page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The data of the content server's stand-in (README "Stand-ins"). */
    private static final File DATA = new File("stubs/contentserver/data");

    @Test
    public void firstStartLoadsBootstrapPageAndNextStartAfterSignInTheStartPage() throws Exception {
        ActivityController<MainActivity> first = start("bootstrap.html");
        String username = signIn(first.get());
        assertEquals("completed", LoggerHolder.getLogger().getSessionStore().getBootstrapState());
        // the app closes (onDestroy stops the local server) and starts again
        first.pause().stop().destroy();
        assertFalse(AppBootstrap.getInstance().getServer().isAlive());
        IJavascript platform = AppProcess.platform(start("index.html").get());
        // what index.html shows
        System.out.println("Signed in as " + platform.getPreference("username"));
        assertEquals(username, platform.getPreference("username"));
    }

    /** Starts MainActivity, prints what it loaded and checks it is the page's asset. */
    private static ActivityController<MainActivity> start(String page) throws Exception {
        // setup() step by step: onResume ends with a javascript: URL, which would hide the page
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        String url = AppProcess.pageLoaded(controller, controller::create, controller::start,
                () -> controller.postCreate(null), controller::resume, controller::visible);
        assertFalse("the local server did not start: is port " + AppConfig.getInstance().getValue("application_port")
                + " free?", AppConfig.getInstance().getValue("LOCALDOMAIN").isEmpty());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        byte[] body = AppProcess.read(connection.getInputStream());
        System.out.println("WebView loaded: " + url);
        System.out.println("Local server answered " + connection.getResponseCode() + ":");
        System.out.println(new String(body, "UTF-8"));

        String path = "/app/" + AppConfig.getInstance().getValue("client_name") + "/html/" + page;
        assertTrue(url, url.startsWith(AppConfig.getInstance().getValue("LOCALDOMAIN") + path));
        assertArrayEquals(AppProcess.read(activity.getAssets().open(path.substring("/app/".length()))), body);
        return controller;
    }

    /**
     * Robolectric runs no JavaScript: the first user of the content server's data signs in through
     * the Platform bridge as bootstrap.html's script does. Returns the user name.
     */
    private static String signIn(MainActivity activity) throws Exception {
        ContentServer server = ContentServer.start(DATA, ContentServer.configuredPort());
        try {
            JSONObject user = new JSONArray(new String(AppProcess.read(new FileInputStream(new File(DATA, "users.json"))), "UTF-8")).getJSONObject(0);
            String uid = user.getString("uid");
            String username = user.getString("username");
            String groups = user.getJSONArray("groups").join(",").replace("\"", "");
            String json = new JSONObject().put("uid", uid).put("username", username).put("groups", groups).toString();
            IJavascript platform = AppProcess.platform(activity);
            platform.setUserID(uid);
            platform.setUserName(username);
            if (!(platform.isUserExistInDB(json) && platform.initializeUser(json))) {
                String result = platform.bootstrapUser(json);
                System.out.println("Platform.bootstrapUser(" + json + "): " + result);
            }
            platform.saveObject("currentuser", "1", "content", platform.getObjectProperty("user", uid, "content"));
            return username;
        } finally {
            server.stop();
        }
    }
}
