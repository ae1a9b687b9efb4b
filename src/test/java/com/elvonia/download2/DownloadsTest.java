package com.elvonia.download2;

import static com.elvonia.core.AppProcess.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elvonia.contentserver.ContentServer;
import com.elvonia.core.AppProcess;
import com.elvonia.core.BackgroundService;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.offline.FileDownloadTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

/**
 * Downloads the page asks for through the Platform bridge, run by BackgroundService's download
 * workers against the content server's stand-in. One test: HttpUtils keeps the download queue
 * of the app's first start in this process, and pausing a download midway goes through it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final int SIZE = 16 << 20;

    private Application app;
    private ContentServer server;
    private ServiceController<BackgroundService> service;
    private IJavascript platform;
    private String files;
    private String root;
    private Path data;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the local server needs port 9999, which another run on this machine may hold for a moment
        for (int tries = 1; ; tries++) {
            AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
            if (!AppConfig.getInstance().getValue("LOCALDOMAIN").isEmpty() || tries == 30)
                break;
            Thread.sleep(2000);
        }
        data = AppProcess.copy(new File("stubs/contentserver/data"));
        server = AppProcess.startContentServer(data.toFile(), 30, 2000);
        files = "http://localhost:" + ContentServer.configuredPort() + "/files/";
        root = AppConfig.getInstance().getValue("documentroot");
        // the page's bridge, as CustomWebView attaches it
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
    public void fileVideoAndPlaylistDownloadWithProgressPauseAndResume() throws Exception {
        // a document: paused midway, it keeps its part and resumes from it
        byte[] pdf = write("docs/54/big.pdf");
        String pdfPath = "/video/54/big.pdf";
        platform.downloadFile(request("54", files + "docs/54/big.pdf", pdfPath));
        serviceStarted();
        pauseMidway(pdfPath, () -> platform.pauseDownload("54"));
        String progress = platform.getDownloadFileProgress(pdfPath, "54", "54_1");
        long done = Long.parseLong(progress.split("-")[0]);
        assertTrue(progress, done > 0 && done < SIZE && progress.endsWith("-" + SIZE));
        assertEquals("1", platform.getFileDownloadStatus(pdfPath));
        assertTrue(platform.getFilePauseState("54"));

        platform.resumeDownload("54");
        serviceStarted();
        waitFor(() -> platform.getDownloadFileProgress(pdfPath, "54", "54_1").equals("100-100"));
        // kept encrypted, served plain
        assertFalse(Arrays.equals(pdf, Files.readAllBytes(new File(root + pdfPath).toPath())));
        assertArrayEquals(pdf, local(pdfPath, null));

        // a video: all downloads paused midway and resumed
        byte[] video = write("video/55/big.mp4");
        String videoPath = "/video/55/big.mp4";
        platform.downloadFile(request("55", files + "video/55/big.mp4", videoPath));
        serviceStarted();
        pauseMidway(videoPath, platform::pauseAllDownloads);
        assertTrue(platform.getAllFilePauseState());
        assertTrue(platform.getDownloadFileProgress(videoPath, "55", "55_1").endsWith("-" + SIZE));

        platform.resumeAllDownloads();
        serviceStarted();
        waitFor(() -> platform.getDownloadFileProgress(videoPath, "55", "55_1").equals("100-100"));
        byte[] stored = Files.readAllBytes(new File(root + videoPath).toPath());
        assertEquals(SIZE + 16, stored.length);
        assertFalse(Arrays.equals(Arrays.copyOf(video, 65536), Arrays.copyOf(stored, 65536)));
        assertArrayEquals(video, local(videoPath, null));
        assertArrayEquals(Arrays.copyOfRange(video, 65000, 70000), local(videoPath, "bytes=65000-69999"));

        // a download cancelled midway: its part, folder and rows go
        write("video/57/big.mp4");
        platform.downloadFile(request("57", files + "video/57/big.mp4", "/video/57/big.mp4"));
        serviceStarted();
        pauseMidway("/video/57/big.mp4", () -> platform.cancelDownloads("57"));
        assertFalse(new File(root + "/video/57").exists());
        assertEquals("-1", platform.getFileDownloadStatus("/video/57/big.mp4"));
        assertFalse(platform.isFileAddedForDownload("57"));

        // an HLS playlist, paused before it starts: its segments come next to it
        String playlistPath = "/video/52/index.m3u8";
        platform.downloadFile(request("52", files + "52/52_1_480.m3u8", playlistPath));
        platform.pauseDownload("52");
        serviceStarted();
        Thread.sleep(1500);
        assertEquals("0", platform.getFileDownloadStatus(playlistPath));
        assertFalse(new File(root + "/video/52/seg0.ts").exists());

        platform.resumeDownload("52");
        serviceStarted();
        waitFor(() -> platform.getDownloadFileProgress(playlistPath, "52", "52_1").equals("100-100"));
        for (String segment : new String[] {"seg0.ts", "seg1.ts"})
            assertArrayEquals(Files.readAllBytes(data.resolve("files/52/" + segment)),
                    Files.readAllBytes(new File(root + "/video/52/" + segment).toPath()));
        // the playlist as it came (its lines), kept encrypted, served plain
        assertFalse(new String(Files.readAllBytes(new File(root + playlistPath).toPath()), "UTF-8").contains("seg0.ts"));
        assertEquals(new String(Files.readAllBytes(data.resolve("files/52/52_1_480.m3u8")), "UTF-8").trim(),
                new String(local(playlistPath, null), "UTF-8").trim());
    }

    @Test
    public void pausingAnotherFileLeavesADownloadRunning() throws Exception {
        String playlistPath = "/video/52/index.m3u8";
        platform.downloadFile(request("52", files + "52/52_1_480.m3u8", playlistPath));
        platform.pauseDownload("52");
        write("docs/54/big.pdf");
        String pdfPath = "/video/54/big.pdf";
        platform.downloadFile(request("54", files + "docs/54/big.pdf", pdfPath));
        serviceStarted();
        // the page pauses the playlist again while the document comes
        pauseMidway(pdfPath, () -> platform.pauseDownload("52"));
        waitFor(() -> platform.getDownloadFileProgress(pdfPath, "54", "54_1").equals("100-100"));
        assertEquals("0", platform.getFileDownloadStatus(playlistPath));
    }

    /** The page's download request for a resource's file (Platform.downloadFile's JSON form). */
    private static String request(String nid, String serverUrl, String localUrl) throws Exception {
        return new JSONObject().put("objectid", nid).put("objecttype", "content").put("serverurl", serverUrl)
                .put("localurl", localUrl).put("message", "").put("type", "content").put("youtubeid", nid + "_1")
                .put("expiryduration", "").put("sync", false).toString();
    }

    /** Pauses (or cancels) once the part has grown past its first blocks; waits for its worker to stop. */
    private void pauseMidway(String localPath, Runnable pause) throws Exception {
        File part = new File(root + localPath + ".part");
        for (long end = System.currentTimeMillis() + 30000; part.length() < 256 * 1024; Thread.onSpinWait())
            assertTrue("no download started", System.currentTimeMillis() < end);
        pause.run();
        waitFor(() -> FileDownloadTask.activeDownloads.isEmpty());
        assertTrue(part.length() < SIZE);
    }

    /** The service started by the app's last start-service intent, or its next pass. */
    private void serviceStarted() {
        service = serviceStarted(app, service);
    }

    static ServiceController<BackgroundService> serviceStarted(Application app, ServiceController<BackgroundService> service) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", started.getAction());
        if (service == null)
            service = Robolectric.buildService(BackgroundService.class, started).create();
        service.startCommand(0, 1);
        while (shadowOf(app).getNextStartedService() != null) {
            // the page's later calls asked for the same service
        }
        return service;
    }

    /** The file as the local server gives it to the page's player. */
    private static byte[] local(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.getInstance().getValue("LOCALDOMAIN") + path).openConnection();
        if (range != null)
            c.setRequestProperty("Range", range);
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        return AppProcess.read(c.getInputStream());
    }

    private byte[] write(String name) throws Exception {
        byte[] bytes = new byte[SIZE];
        new Random(name.hashCode()).nextBytes(bytes);
        Files.createDirectories(data.resolve("files/" + name).getParent());
        Files.write(data.resolve("files/" + name), bytes);
        return bytes;
    }
}
