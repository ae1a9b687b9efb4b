package com.elvonia.contentserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvonia.core.AppProcess;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.HttpHelper;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A user's first start against the content server's stand-in, through AppBootstrap as the page
 * calls it (Platform.bootstrapUser).
 */
@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppBootstrap.getInstance().initialize(context);
        server = ContentServer.start(AppProcess.copy(new File("stubs/contentserver/data")).toFile(), ContentServer.configuredPort());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void bootstrapDownloadsTheUsersObjectsAndKey() throws Exception {
        // an empty request and an unknown user fail as the code reports it
        assertEquals("failed", new JSONObject(AppBootstrap.getInstance().bootstrapUser("")).getString("bootstrap_status"));
        JSONObject unknown = new JSONObject(AppBootstrap.getInstance().bootstrapUser(
                "{\"uid\":\"999\",\"username\":\"nobody\",\"groups\":\"\"}"));
        assertEquals("failed", unknown.getString("bootstrap_status"));
        assertEquals("Download user meta failed", unknown.getString("bootstrap_message"));

        LoggerHolder.getLogger().getSessionStore().setUserId("101");
        JSONObject status = new JSONObject(AppBootstrap.getInstance().bootstrapUser(
                "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":\"[\\\"11\\\"]\"}"));

        assertEquals(status.toString(), "success", status.getString("bootstrap_status"));
        assertEquals("completed", LoggerHolder.getLogger().getSessionStore().getBootstrapState());
        // the user, their group's course with its chapter, and not the other group's category
        assertTrue(AppBootstrap.getInstance().userExistsInDb("{\"username\":\"asha\"}"));
        assertTrue(ObjectHandler.getRelatedObjects("course", "31", "chapter").contains("Reflection"));
        assertEquals("", ObjectHandler.getObjectProperty("category", "22", "content"));
        // the key round-trips: the stored key and algo decrypt to the key the server handed out
        assertTrue(AppBootstrap.getInstance().initResourceDecryption());
        String served = CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256,
                new HttpHelper().get(AppConfig.getInstance().getValue("key_url") + "&uid=101").getBody());
        assertEquals(new JSONObject(served).getString("key"), CryptoFactory.keyMap.get("content"));
        // the learning syncs and the schedule ran against the server's data
        assertEquals("2030-12-31", ObjectHandler.getProductExpiry());
        assertTrue(ObjectHandler.getObjectProperty("batch_schedule", "71", "content").contains("Morning batch"));
    }
}
