package com.elvonia.h.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.AppProcess;
import com.elvonia.core.bootstrap.AppBootstrap;
import com.elvonia.core.utils.AppUtils;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.objects.ObjectHandler;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/**
 * The local server as AppBootstrap.initialize starts it, asked over a socket on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedServerTest {

    private String base;
    private String docRoot;

    @Before
    public void startServer() {
        assertTrue(AppBootstrap.getInstance().initialize(RuntimeEnvironment.getApplication()));
        base = AppConfig.getInstance().getValue("LOCALDOMAIN");
        docRoot = AppBootstrap.getInstance().getDocumentRoot();
        AppConfig.getInstance().setValue("local_auth", "false");
        AppConfig.getInstance().setValue("PATH_ENCODE", "false");
    }

    @Test
    public void servesPageUnderDocumentRootToSignedUrlOnly() throws Exception {
        byte[] page = "<html>home</html>".getBytes(StandardCharsets.UTF_8);
        write("pages/home.html", page);
        AppConfig.getInstance().setValue("local_auth", "true");

        HttpURLConnection signed = open(AppUtils.generateAuthUrl(base + "/pages/home.html"), null);
        assertEquals(200, signed.getResponseCode());
        assertEquals("text/html", signed.getContentType());
        assertArrayEquals(page, body(signed));

        assertEquals(403, open(base + "/pages/home.html", null).getResponseCode());
        assertEquals(403, open(base + "/pages/home.html?ts=1&mac=00", null).getResponseCode());
    }

    @Test
    public void servesAsset() throws Exception {
        byte[] asset = AppProcess.read(RuntimeEnvironment.getApplication().getAssets().open("config.txt"));
        HttpURLConnection c = open(base + "/app/config.txt", null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(asset, body(c));
    }

    @Test
    public void decryptsListedFileOnTheWayOut() throws Exception {
        byte[] text = random(5000);
        String path = encrypted("video/notes.txt", text);
        assertFalse(Arrays.equals(text, Files.readAllBytes(new File(path).toPath())));

        HttpURLConnection c = open(base + "/video/notes.txt", null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(text, body(c));
    }

    @Test
    public void answersRangeOfEncryptedMediaWithPartialContent() throws Exception {
        byte[] video = random(70000);
        encrypted("video/clip.mp4", video);

        HttpURLConnection c = open(base + "/video/clip.mp4", "bytes=65530-65549");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 65530-65549/70000", c.getHeaderField("Content-Range"));
        assertEquals("video/mp4", c.getContentType());
        assertArrayEquals(Arrays.copyOfRange(video, 65530, 65550), body(c));

        HttpURLConnection tail = open(base + "/video/clip.mp4", "bytes=69990-");
        assertEquals(206, tail.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(video, 69990, 70000), body(tail));
    }

    @Test
    public void answersApiLocalRoutes() throws Exception {
        SQLiteDatabase db = AppProcess.newDatabase();
        DatabaseSchema.migrate(3, 4);
        AppConfig.getInstance().setValue("OBJECT_COURSE", "course");
        AppConfig.getInstance().setValue("OBJECT_CHAPTER", "chapter");
        ObjectHandler.saveObject("course", "c1", "content", "{\"title\":\"Maths\"}");
        ObjectHandler.saveObject("chapter", "ch1", "content", "{\"title\":\"Sums\"}");
        ObjectHandler.addRelation("course", "c1", "chapter", "ch1", "0");
        write("course1/book.pdf", new byte[]{7, 8, 9});
        write("course7/a.html", new byte[]{1});
        ContentValues row = new ContentValues();
        row.put("file_id", "f1");
        row.put("local_url", "course1/book.pdf");
        row.put("download_timestamp", 0);
        row.put("expiry_hours", 0);
        row.put("objectid", "b1");
        row.put("objecttype", "book");
        row.put("content_path", "course1/book.pdf");
        row.put("status", "2");
        db.insert("fileexpirytable", null, row);

        JSONArray courses = new JSONArray(text(base + "/api/getmodifiedobjectbytype?type=course"));
        assertEquals("c1", courses.getJSONObject(0).getString("objectid"));

        JSONArray chapters = new JSONArray(text(base + "/api/getchaptersforcourse?nid=c1"));
        assertEquals(1, chapters.length());
        assertEquals("Sums", chapters.getJSONObject(0).getString("title"));

        HttpURLConnection content = open(base + "/api/downloadcontent?nid=b1&type=content", null);
        assertEquals(200, content.getResponseCode());
        assertArrayEquals(new byte[]{7, 8, 9}, body(content));

        // a route without parameters is asked without a query
        assertEquals("b1", new JSONArray(text(base + "/api/getlistofcontenttodownload")).getJSONObject(0).getString("objectid"));

        JSONArray files = new JSONArray(text(base + "/api/getlistoffilestodownload?path=course7"));
        assertEquals(1, files.length());
        assertEquals("/course7/a.html", files.getJSONObject(0).getString("localurl"));
    }

    @Test
    public void unknownPathIsNotFound() throws Exception {
        assertEquals(404, open(base + "/nothing/here", null).getResponseCode());
    }

    private static String text(String url) throws IOException {
        HttpURLConnection c = open(url, null);
        assertEquals(200, c.getResponseCode());
        return new String(body(c), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection open(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws IOException {
        return AppProcess.read(c.getInputStream());
    }

    private void write(String name, byte[] data) throws IOException {
        File f = new File(docRoot, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** Stores data the way downloads do: encrypted with the content key. */
    private String encrypted(String name, byte[] data) throws IOException {
        CryptoFactory.setKeys("0123456789abcdef0123456789abcdef", "AES", "content");
        File f = new File(docRoot, name);
        f.getParentFile().mkdirs();
        f.delete();
        try (OutputStream out = CryptoFactory.getEncryptOutputStream(f.getPath())) {
            out.write(data);
        }
        return f.getPath();
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }
}
