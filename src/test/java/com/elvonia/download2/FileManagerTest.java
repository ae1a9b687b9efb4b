package com.elvonia.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.AppProcess;
import com.elvonia.core.CoreApplication;
import com.elvonia.core.LogRecorder;
import com.elvonia.core.platform.PlatformFactory;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The download queue's rows on the schema DatabaseSchema creates, driven as the app drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SQLiteDatabase db;
    private String video;
    private String subtitle;

    @Before
    public void setUp() throws Exception {
        CoreApplication.setAppContext(RuntimeEnvironment.getApplication());
        LoggerHolder.setPlatformFactory(new PlatformFactory());
        // the config loads once per run, whichever test is first: the app's own, with the
        // folders set over it
        AppConfig config = AppConfig.getInstance();
        config.load(RuntimeEnvironment.getApplication().getAssets().open("config.txt"));
        String root = tmp.getRoot().getPath();
        String[][] values = {{"documentroot", root}, {"sdcarddocumentroot", ""}, {"datadir", root},
                {"PATH_ENCODE", "false"}, {"documentrootsize", "1000000MB"}};
        for (String[] kv : values) {
            config.setValue(kv[0], kv[1]);
        }
        video = config.getValue("OBJECT_VIDEO");
        subtitle = config.getValue("CONTENT_SUBTITLE");
        db = AppProcess.newDatabase();
        DatabaseSchema.migrate(3, 4);
    }

    @Test
    public void queuedVideoQueuesItsSubtitleUnderTheSameCategory() throws Exception {
        ObjectHandler.saveObject(video, "v1", video, "{\"nid\":\"v1\",\"filetype\":\"mp4\"}");
        ObjectHandler.saveObject(subtitle, "s1", "content",
                "{\"nid\":\"s1\",\"changed\":\"5\",\"filepath\":\"http://localhost/s1.vtt\",\"expiry\":\"48\"}");
        ObjectHandler.addRelation(video, "v1", subtitle, "s1", "1");

        FileManager.addAsyncDownload(new JSONObject().put("objectid", "v1").put("objecttype", video)
                .put("serverurl", "http://localhost/v1.mp4").put("localurl", "/video/v1/v1.mp4")
                .put("message", "").put("type", "content").put("youtubeid", "v1_1")
                .put("expiryduration", "").put("categoryid", "c9").put("courseid", "k1"));

        Cursor c = db.rawQuery("select categoryid, expiry_hours from fileexpirytable where objectid = 's1'", null);
        c.moveToFirst();
        assertEquals("c9", c.getString(0));
        assertEquals(48, c.getInt(1));
        c.close();

        FileManager.deleteAllDownloadsOfCategory("c9");
        assertEquals(0, count("fileexpirytable where objectid = 's1'"));
    }

    @Test
    public void playlistWithoutSegmentsIsNotMarkedDone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ",".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/index.m3u8";
            String local = tmp.getRoot().getPath() + "/video/v2/index.m3u8";
            FileManager.setAsyncDownloadFile(url, local, "");

            assertFalse(FileManager.downloadFile(url, local, "1"));
            assertEquals(0, count("filedownload where status = '2'"));
            assertFalse(new File(local).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void uploadPostsTheFileAndReturnsTheServersReply() throws Exception {
        final StringBuilder received = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received.append(exchange.getRequestMethod()).append(' ')
                    .append(new String(AppProcess.read(exchange.getRequestBody()), "UTF-8"));
            byte[] body = "[{\"fid\":\"42\"}]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            File file = tmp.newFile("note.txt");
            java.nio.file.Files.write(file.toPath(), "hello".getBytes("UTF-8"));

            HttpResult result = FileManager.uploadFile(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upload", file.getPath());

            assertEquals(200, result.getStatusCode());
            assertEquals("[{\"fid\":\"42\"}]", result.getBody());
            assertTrue(received.toString().startsWith("POST "));
            assertTrue(received.toString().contains("filename=\"note.txt\""));
            assertTrue(received.toString().contains("hello"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void databaseBackupZipsTheDataFolder() throws Exception {
        File data = tmp.newFolder("data");
        new File(data, "databases").mkdirs();
        java.nio.file.Files.write(new File(data, "databases/test.db").toPath(), "rows".getBytes("UTF-8"));
        AppConfig.getInstance().setValue("datadir", data.getPath());

        FileManager.sendDatabaseBackup();

        File upload = new File(tmp.getRoot(), "files/upload");
        String dbName = AppConfig.getInstance().getValue("database_name");
        File[] zips = upload.listFiles((dir, name) -> name.startsWith(dbName + "_") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertFalse(new File(upload, AppConfig.getInstance().getValue("client_name")).exists());
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zips[0]);
        assertEquals("rows", new String(AppProcess.read(zip.getInputStream(zip.getEntry("databases/test.db"))), "UTF-8"));
        zip.close();
    }

    @Test
    public void logCleanupDropsRowsOlderThanTenDaysBeforeTheNewest() {
        long now = System.currentTimeMillis();
        insertLog(now);
        insertLog(now - 9L * 24 * 3600 * 1000);
        insertLog(now - 11L * 24 * 3600 * 1000);

        LogRecorder.readLogs("0");
        assertEquals(1, count("log where log_created < " + (now - 5L * 24 * 3600 * 1000)));
    }

    private void insertLog(long created) {
        ContentValues values = new ContentValues();
        values.put("log_message", "m");
        values.put("log_type", "0");
        values.put("log_created", String.valueOf(created));
        db.insert("log", null, values);
    }

    private int count(String fromWhere) {
        Cursor c = db.rawQuery("select count(*) from " + fromWhere, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
