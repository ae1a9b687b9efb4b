package com.elvonia.download2;

import static com.elvonia.core.AppProcess.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.AppProcess;
import com.elvonia.core.BackgroundService;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.sync2.SyncManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A course made available offline, an upload and the expiry of a download, through the
 * Platform bridge and BackgroundService's passes against the content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineContentTest {
    private Application app;
    private ContentServer server;
    private ServiceController<BackgroundService> service;
    private IJavascript platform;
    private String root;
    private Path data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        data = AppProcess.copy(new File("stubs/contentserver/data"));
        server = AppProcess.startContentServer(data.toFile(), 30, 2000);
        root = AppConfig.getInstance().getValue("documentroot");
        platform = new IJavascript(app);
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        if (server != null)
            server.stop();
    }

    @Test
    public void courseDownloadPutsItsFilesAndStatusesInPlace() throws Exception {
        // the course's objects as the objects sync leaves them
        JSONObject objects = new JSONObject(new String(Files.readAllBytes(data.resolve("objects.json")), "UTF-8"));
        String[][] tree = {{"category", "course"}, {"course", "chapter"}, {"chapter", "video"}, {"chapter", "supportdocs"}};
        for (String[] link : tree) {
            JSONArray children = objects.getJSONArray(link[1]);
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                ObjectHandler.saveObject(link[1], child.getString("nid"), "content", child.toString());
                JSONArray parents = child.getJSONArray(link[0]);
                for (int j = 0; j < parents.length(); j++)
                    ObjectHandler.addRelation(link[0], parents.getString(j), link[1], child.getString("nid"), String.valueOf(i));
            }
        }
        // the category's tid goes with each file's request
        ObjectHandler.saveObject("category", "21", "content", objects.getJSONArray("category").getJSONObject(0).toString());

        platform.addOrUpdateCourseDownloadStatus("31", "11");
        platform.addCourseForDownload("21", "31", "11", "download", "0", "online");
        assertEquals("3", platform.getTotalFileAddedForDownloadByCourse("31"));
        platform.startService();
        serviceStarted();

        waitFor(() -> platform.getCourseDownloadedFileCount("31").equals("3"));
        JSONObject course = new JSONArray(platform.getAllDownloadStatusByCourse()).getJSONObject(0);
        assertEquals("31", course.getString("courseid"));
        assertEquals("1", course.getString("status"));
        // each file where its row says and available to the page: the mp4, the playlist with its
        // segments, and the document's zip unpacked beside its row's path
        JSONArray rows = new JSONArray(platform.getListOfContentToSync());
        assertEquals(3, rows.length());
        String[] kinds = {"video", "video", "ebook"};
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            assertEquals("2", row.getString("status"));
            File file = new File(row.getString("content_path"));
            assertEquals(new File(root + "/video/" + row.getString("objectid")), file.getParentFile());
            assertTrue(file.getPath(), i < 2 ? file.isFile() : new File(file.getParent(), row.getString("youtubeid") + ".pdf").isFile());
            assertEquals("Available", available(row.getString("objectid"), row.getString("youtubeid"), kinds[i]));
        }
        assertTrue(new File(new File(rows.getJSONObject(1).getString("content_path")).getParent(), "seg1.ts").isFile());

        // deleting the course's downloads takes its files and rows
        platform.deleteDownloadsForCourse("31");
        for (int i = 0; i < rows.length(); i++) {
            assertFalse(new File(root + "/video/" + rows.getJSONObject(i).getString("objectid")).exists());
            assertEquals("Not Available", available(rows.getJSONObject(i).getString("objectid"), rows.getJSONObject(i).getString("youtubeid"), kinds[i]));
        }
        assertEquals("0", platform.getCourseDownloadedFileCount("31"));
    }

    @Test
    public void uploadLandsOnTheServer() throws Exception {
        File file = new File(root, "notes/answer.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "my answer".getBytes("UTF-8"));

        platform.uploadFile(file.getPath(), AppConfig.getInstance().getValue("APIDOMAIN") + "/api/upload", true);

        JSONArray uploads = server.data().list("uploads");
        assertEquals(1, uploads.length());
        assertEquals("/api/upload", uploads.getJSONObject(0).getString("path"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(uploads.getJSONObject(0).getString("file")).toPath()));

        // a form with a file: the sync pass uploads the file, then posts the form with its fid
        String data = new JSONObject().put("title", "Mirrors").put("attachment", "file##"
                + AppConfig.getInstance().getValue("APIDOMAIN") + "/api/upload##" + file.getPath()).toString();
        platform.uploadForm(Constants.ApiUrls.updateForumTopic, "topic1", data);
        SyncManager.runAllSyncs();
        assertEquals(2, uploads.length());
        JSONObject topic = server.data().list("forumtopics").getJSONObject(0);
        assertEquals("Mirrors", topic.getString("title"));
        assertEquals(uploads.getJSONObject(1).getString("fid"), topic.getString("attachment"));
        assertEquals(0, Form.countForms());

        // a form without a file is posted by the sync pass too
        platform.uploadForm(Constants.ApiUrls.updateForumTopic, "topic2", new JSONObject().put("title", "Lenses").toString());
        SyncManager.runAllSyncs();
        assertEquals("Lenses", server.data().list("forumtopics").getJSONObject(1).getString("title"));
        assertEquals(0, Form.countForms());
    }

    @Test
    public void queuedUploadsAreSentByTheSyncPass() throws Exception {
        String url = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/upload";
        File[] files = {new File(root, "notes/a.txt"), new File(root, "notes/b.txt")};
        files[0].getParentFile().mkdirs();
        for (File file : files) {
            Files.write(file.toPath(), file.getName().getBytes("UTF-8"));
            platform.uploadFile(file.getPath(), url, false);
        }
        platform.uploadFile(root + "/notes/missing.txt", url, false);

        SyncManager.runAllSyncs();

        JSONArray uploads = server.data().list("uploads");
        assertEquals(2, uploads.length());
        for (int i = 0; i < 2; i++)
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(new File(uploads.getJSONObject(i).getString("file")).toPath()));
        // sent, sent, and the missing file still waiting
        java.util.List<String> statuses = new java.util.ArrayList<>();
        try (Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery("select status from fileupload order by id", null)) {
            while (c.moveToNext())
                statuses.add(c.getString(0));
        }
        assertEquals("[2, 2, 0]", statuses.toString());
    }

    @Test
    public void expiredDownloadIsDeletedByTheSyncPass() throws Exception {
        String path = "/video/51/51_1.mp4";
        platform.downloadFile(new JSONObject().put("objectid", "51").put("objecttype", "content")
                .put("serverurl", "http://localhost:" + ContentServer.configuredPort() + "/files/51/51_1_480.mp4")
                .put("localurl", path).put("message", "").put("type", "content").put("youtubeid", "51_1")
                .put("expiryduration", "0").put("sync", false).toString());
        serviceStarted();
        waitFor(() -> platform.getDownloadFileProgress(path, "51", "51_1").equals("100-100"));
        assertTrue(new File(root + path).isFile());

        // the background pass's syncs end by deleting what has expired
        Thread.sleep(1000);
        SyncManager.runAllSyncs();
        assertFalse(new File(root + "/video/51").exists());
        assertEquals("0-0", platform.getDownloadFileProgress(path, "51", "51_1"));
        assertFalse(platform.isFileAddedForDownload("51"));
    }

    private String available(String nid, String youtubeId, String kind) throws Exception {
        String format = AppConfig.getInstance().getValue("RESOURCE_FORMAT");
        return new JSONObject(IJavascript.isContentAvailable(nid, youtubeId, format, "online", kind)).getString("filestatus");
    }

    private void serviceStarted() {
        service = DownloadsTest.serviceStarted(app, service);
    }
}
