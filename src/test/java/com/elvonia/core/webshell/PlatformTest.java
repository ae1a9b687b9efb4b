package com.elvonia.core.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;

import com.elvonia.auth.AuthUrlSigner;
import com.elvonia.core.AppProcess;
import com.elvonia.core.MainActivity;
import com.elvonia.core.activity.GoogleLoginActivity;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.utils.VideoPlayer;
import com.elvonia.core.utils.VideoRecorder;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.objects.PendingEvents;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The page's bridge: each purpose of the Platform object attached to the running MainActivity's
 * WebView, called as the page calls it, with input the test made and with an empty or wrong
 * argument.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private static final String USER = "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}";
    private Application app;
    private MainActivity main;
    private IJavascript platform;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppProcess.bootstrapped("101", USER);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        platform = AppProcess.platform(main);
        // what the start itself opened is not the page's doing
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void configLocalAuthAndHttpCallsReachTheLocalServer() throws Exception {
        assertEquals("http://localhost:8090", platform.getApiDomain());
        assertEquals("elvonia", new JSONObject(platform.getLocalConfig()).getString("client_name"));
        String local = platform.getLocalServerPath();
        assertEquals("http://localhost:" + platform.getServerListeningPort(), local);
        assertTrue(platform.getAppLocalURL(), platform.getAppLocalURL().matches(local + "/app/elvonia/html/index.html\\?.*mac=\\w+.*"));
        platform.setAppLoaded(true);
        assertTrue(platform.isAppLoaded());
        // a file of the document root, fetched from the local server with the URL signed as its check wants
        File note = new File(platform.getDocumentRoot(), "files/note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "hello".getBytes("UTF-8"));
        platform.enableLocalAuth();
        assertFalse(platform.isLocalAuthDisabled());
        String signedPath = platform.getLocalAuthURL("/files/note.txt");
        assertTrue(AuthUrlSigner.verify("/files/note.txt", signedPath));
        JSONObject signed = new JSONObject(platform.makeHttpGetCall(local + signedPath));
        assertEquals(200, signed.getInt("status"));
        assertEquals("hello", signed.getString("data"));
        platform.disableLocalAuth();
        assertTrue(platform.isLocalAuthDisabled());
        assertEquals(0, new JSONObject(platform.makeHttpGetCall("no url")).getInt("status"));
        assertEquals(0, new JSONObject(platform.makeHttpPostCall("no url", "{}")).getInt("status"));

        // signed URLs, hashes and navigation
        assertTrue(platform.getAuthenticatedURL("http://localhost:8090/api/x", "GET", "").matches(".*[?&]ts=\\d+&mac=\\w+.*"));
        String deviceId = "dev-1";
        assertTrue(platform.verifyHash("\"" + CommonUtils.md5Hex(deviceId + CryptoUtils.getMasterIv()) + "\"", deviceId));
        assertFalse(platform.verifyHash("0", deviceId));
        platform.navigate("http://localhost:8090/page.html");
        idle();
        assertTrue(shadowOf(main.getWebview()).getLastLoadedUrl().startsWith("http://localhost:8090/page.html?"));
        platform.openBrowser("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(app).getNextStartedActivity().getDataString());
        platform.openBrowser("/help");
        assertEquals("http://localhost:8090/help", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void localApiAndAsyncTaskCallsAnswerWithTheStoredObject() throws Exception {
        platform.saveObject("course", "31", "content", "{\"title\":\"Optics\"}");
        JSONObject posted = new JSONObject(platform.makeHttpPostCall(platform.getLocalServerPath() + "/api/getcoursefromid", "nid=31", "{\"X-Page\":\"1\"}"));
        assertEquals(200, posted.getInt("status"));
        assertEquals("{\"title\":\"Optics\"}", posted.getString("data"));

        platform.makeAsyncTaskCall(new JSONObject().put("message", "").put("showdialog", "false").put("url", "getObjectProperty")
                .put("data", "[\"course\",\"31\",\"content\"]").put("method", "internalapi").put("callback", "onCourse").put("classname", "Platform").toString());
        for (int i = 0; i < 50 && !shadowOf(main.getWebview()).getLastLoadedUrl().startsWith("javascript:onCourse"); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("javascript:onCourse({\"title\":\"Optics\"})", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void objectsPropertiesAndRelations() throws Exception {
        assertTrue(platform.saveObject("course", "31", "content", "{\"title\":\"Optics\"}"));
        assertTrue(platform.saveObject("course", "31", "meta", "{\"level\":\"2\"}"));
        // groups come only from the sync
        assertFalse(platform.saveObject("group", "11", "content", "{}"));
        assertTrue(platform.removeObjectProperty("course", "31", "meta"));
        assertEquals("", platform.getObjectProperty("course", "31", "meta"));
        assertTrue(platform.getObjectProperty("course", "31", "content").contains("Optics"));
        assertFalse(platform.removeObjectProperty("course", "31", "meta"));
        assertEquals("course", platform.getObjectType("31"));
        assertEquals("", platform.getObjectsOfType("quiz"));

        platform.saveObject("chapter", "41", "content", "{\"title\":\"Mirrors\"}");
        assertTrue(platform.addRelation("course", "31", "chapter", "41"));
        assertEquals(1, platform.getRelationObjectCountByType("course", "31", "chapter"));
        assertTrue(platform.getRelatedObjects("course", "31", "chapter").contains("Mirrors"));
        assertTrue(platform.removeRelation("course", "31", "chapter", "41"));
        assertEquals(0, platform.getRelationObjectCountByType("course", "31", "chapter"));
        assertTrue(platform.removeObject("course", "31"));
        assertEquals("", platform.getObjectProperty("course", "31", "content"));
    }

    @Test
    public void notesHistorySubscriptionsAndCourseStatus() throws Exception {
        assertTrue(platform.addOrUpdateNotes("{\"nid\":\"temp_1\",\"uid\":\"101\",\"resourceid\":\"51\",\"note\":\"focus\"}"));
        assertTrue(platform.getAllNotesByUserID("101", "51").contains("focus"));
        assertFalse(platform.addOrUpdateNotes("not json"));
        assertTrue(platform.addOrUpdateProductExpiry("{\"expiry\":\"2030-01-01\"}"));
        assertEquals("2030-01-01", ObjectHandler.getProductExpiry());
        assertFalse(platform.addOrUpdateProductExpiry("{}"));

        assertTrue(platform.addOrUpdateVideoViewHistory("{\"uid\":\"101\",\"groupid\":\"11\",\"subjectid\":\"21\",\"resourceid\":\"51\",\"duration\":\"12\",\"status\":\"completed\"}"));
        assertEquals(1, platform.getVideoViewHistoryCompletedCountByUserID("101"));
        assertEquals(12.0, Double.parseDouble(platform.getTotalVideoWatchedDuration("101")), 0);
        assertFalse(platform.addOrUpdateVideoViewHistory(""));
        platform.addPdfViewHistory("{\"uid\":\"101\",\"doc_id\":\"53\",\"page_number\":\"2\"}");
        assertTrue(ObjectHandler.getPdfViewHistory().toString().contains("53"));

        assertTrue(platform.addOrUpdateUserSubscription("{\"uid\":\"101\",\"nid\":\"61\",\"category_id\":\"21\"}"));
        assertEquals("21", new JSONArray(platform.getUserSubscription("{\"uid\":\"101\"}")).getJSONObject(0).getString("category_id"));
        assertEquals("21", new JSONArray(platform.getAllUserSubscribedCategory("101")).getJSONObject(0).getString("category_id"));
        assertFalse(platform.addOrUpdateUserSubscription(""));
        assertEquals("{}", platform.getUserSubscription(""));
        assertEquals("[]", IJavascript.getUserLearningPath("101"));

        platform.enableSubskill("31", "101", "7");
        assertEquals("1", new JSONArray(platform.getAllSubskillStatus("31")).getJSONObject(0).getString("status"));
        platform.disableSubskill("", "101", "7");
        assertEquals(1, new JSONArray(platform.getAllSubskillStatus("31")).length());
    }

    @Test
    public void inAppAndSystemNotifications() throws Exception {
        ObjectHandler.addOrUpdateUserNotification("101", "n1", "{\"nid\":\"n1\",\"title\":\"Quiz 3\"}", "1700000000", "0");
        assertEquals("1", platform.getNotificationUnReadCount("101"));
        assertTrue(platform.getUserNotificationByID("n1", "101").contains("Quiz 3"));
        platform.updateNotificationReadStatus("n1", "101", "1");
        assertEquals("0", platform.getNotificationUnReadCount("101"));
        assertEquals("{\"notification\":[]}", platform.getUserNotification("999"));

        platform.showNotification("New quiz");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New quiz", shown.extras.getString(Notification.EXTRA_TEXT));
        // a tap brings the launcher the notification's intent: the page hears of it
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.elvonia.core.webshell", tap.getAction());
        main.onNewIntent(tap);
        assertEquals("javascript:handleAndroidNotificationClick('')", shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void downloadsAndCatalogueReachTheQueue() throws Exception {
        assertEquals("", platform.downloadFile(new JSONObject().put("objectid", "51").put("objecttype", "content")
                .put("serverurl", "http://localhost:8090/files/video/51/mirrors.mp4").put("localurl", "/video/51/51_1.mp4")
                .put("message", "").put("type", "content").put("youtubeid", "51_1").put("expiryduration", "").put("sync", false).toString()));
        assertTrue(platform.isFileAddedForDownload("51"));
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", shadowOf(app).getNextStartedService().getAction());
        assertEquals("", platform.downloadFile("not json"));
        platform.pauseAllDownloads();
        assertTrue(platform.getAllFilePauseState());
        platform.resumeAllDownloads();
        assertFalse(platform.getAllFilePauseState());
        assertEquals("0", platform.getTotalFileAddedForDownloadByCourse("39"));
    }

    @Test
    public void filesPreferencesAndPendingEvents() throws Exception {
        assertTrue(platform.saveDataToFileSystem("/data/answers.json", "{\"q1\":\"b\"}"));
        assertEquals("{\"q1\":\"b\"}", platform.getDataFromInternalFileSystem("/data/answers.json"));
        assertTrue(platform.isFileAvailableInAssets("config.txt"));
        assertFalse(platform.isFileAvailableInAssets("none.txt"));
        assertEquals("", platform.getObfuscatedPath(""));
        File folder = new File(platform.getDataFolder());
        platform.deleteFile(folder.getPath());
        assertTrue(folder.exists());
        File answers = new File(platform.getDocumentRoot(), "data/answers.json");
        assertTrue(answers.isFile());
        platform.deleteFile(answers.getPath());
        assertFalse(answers.exists());

        platform.setPreference("theme", "dark");
        assertEquals("dark", platform.getPreference("theme"));
        platform.deletePreference("theme");
        assertEquals("", platform.getPreference("theme"));
        platform.setLastUrl("/app/elvonia/html/course.html");
        platform.setUserName("asha2");
        assertEquals("asha2", platform.getPreference("username"));
        assertEquals("/app/elvonia/html/course.html", platform.getLastUrl());
        assertEquals("0", platform.isDataSyncHappening());
        platform.setBootstrapStatus("started");
        assertEquals("started", platform.getBootstrapStatus());

        File event = new File(platform.getDocumentRoot(), "event.json");
        Files.write(event.toPath(), "[1]".getBytes("UTF-8"));
        PendingEvents.setPendingEvent("/api/save", "save", "post", event.getPath());
        assertEquals("/api/save", new JSONObject(platform.getPendingEvent()).getString("event_url"));
        platform.removeAllPendingEvent();
        assertEquals("", platform.getPendingEvent());
    }

    @Test
    public void userAndDatabaseLifecycle() throws Exception {
        assertTrue(platform.isUserExistInDB(USER));
        assertFalse(platform.isUserExistInDB("not json"));
        assertTrue(platform.isDBExist());
        assertFalse(platform.isSystemDateChanged());
        platform.setPreference("fcmregid", "token-1");
        assertTrue(platform.deleteDatabase());
        assertEquals("token-1", platform.getPreference("fcmregid"));
        assertEquals("", platform.getPreference("username"));
        assertFalse(platform.isDBExist());
    }

    @Test
    public void syncJobsQuizzesAndUpdate() throws Exception {
        IJavascript.registerCronJob("objectsmodified-101", 60, "http://localhost:8090/api/getModifiedObjects?ts=1700000000");
        assertEquals("1700000000", cronTime());
        IJavascript.registerCronJob("objectsmodified-101", 60, "http://localhost:8090/api/getModifiedObjects");
        assertEquals("1700000000", cronTime());
        platform.startBackGroundJOB("");
        assertEquals("true", platform.getPreference("user_force_sync"));
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", shadowOf(app).getNextStartedService().getAction());
        assertEquals("{\"quiz_result\":[]}", platform.getQuizResultsByUid("81", "101"));
        assertEquals("", platform.getNewUserSubscription(""));

        // the stored version JSON when the server can't be reached
        AppConfig.getInstance().setValue("version_url", "http://localhost:1/api/version");
        ContentValues version = new ContentValues();
        version.put("bin_version", "1");
        version.put("version_info", "{\"bin_version\":\"2\",\"show_dialog\":\"true\"}");
        DatabaseManager.getInstance().getDatabase().delete("version", null, null);
        DatabaseManager.getInstance().getDatabase().insert("version", null, version);
        assertEquals("2", new JSONObject(platform.isUpdateAvailable()).getString("bin_version"));
        version.put("version_info", "{\"bin_version\":\"2\",\"show_dialog\":\"false\"}");
        DatabaseManager.getInstance().getDatabase().update("version", version, null, null);
        assertEquals("", platform.isUpdateAvailable());
        AppConfig.getInstance().setValue("use_appstore", "true");
        platform.installApplication();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        for (int launch = 1; launch < 3; launch++)
            assertFalse(platform.rateMyApp());
        assertTrue(platform.rateMyApp());
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deviceInfoAndWindowControl() throws Exception {
        assertEquals("1.0", platform.getApplicationVersionName());
        assertEquals("1", platform.getApplicationVersionCode());
        platform.saveObject("sdcard", "1", "content", "{\"chipname\":\"chip1\",\"cid\":\"c0ffee\"}");
        assertEquals("c0ffee", platform.getSdCardCID("chip1"));
        assertTrue(platform.getSdCardCID("other").matches("[0-9a-f]{32}"));

        platform.setDeviceOrientation("landscape");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        platform.keepScreenOff();
        idle();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        platform.hideStatusBar(true);
        idle();
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        platform.hideNavigationBar(false);
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, main.getWindow().getDecorView().getSystemUiVisibility());
        platform.enableZoom(true);
        idle();
        assertTrue(main.getWebview().getSettings().getBuiltInZoomControls());
        platform.showMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        platform.closeApplication();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mediaCaptureStartsItsScreens() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        IJavascript.takePhoto("/upload/me.jpg");
        assertEquals("CAMERA|/upload/me.jpg", platform.getPreference("PREMISSIONCALLBACK"));
        // the user grants the camera: the deferred call runs, and the cropped photo goes to the page
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("", platform.getPreference("PREMISSIONCALLBACK"));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", android.net.Uri.fromFile(new File("/cache/me.jpg"))));
        assertEquals("javascript:resultcallback('/cache/me.jpg')", shadowOf(main.getWebview()).getLastLoadedUrl());

        IJavascript.sendVideo("/video/51/51_1.mp4");
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("/video/51/51_1.mp4", player.getStringExtra("filepath"));
        platform.recordVideo("");
        assertEquals(VideoRecorder.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        platform.recordAudio("/upload/a.mp3");
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag(BrowserShell.DIALOG_BOX));
    }

    @Test
    public void communicationAndSettingsShortcuts() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS);
        IJavascript.makeCall("5551234");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        IJavascript.share("Optics", "Look at this");
        assertEquals("Look at this", ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // a mail app that takes several attachments
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.example.gm";
        gmail.activityInfo.name = "com.example.gm.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), gmail);
        IJavascript.sendMailUsingGmail(new String[0], "Report", new String[]{"qa@example.com"}, "Hi");
        assertEquals("qa@example.com", shadowOf(app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        platform.sendSMS("5551234", "On my way");
        assertEquals("On my way", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        shadowOf(AccountManager.get(app)).addAccount(new Account("asha@example.com", "com.google"));
        assertEquals("asha@example.com", IJavascript.getGoogleAccount());
        IJavascript.loginToSocialNetwork("google");
        assertEquals(GoogleLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        IJavascript.loginToSocialNetwork("facebook");
        assertNull(shadowOf(app).getNextStartedActivity());

        platform.openSettings();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        platform.showLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void peerWifiJoinsAndLeavesTheHub() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(platform.connectToPeerServer("hub-elvonia", "secret"));
        assertEquals("javascript:beginSync(\"hub-elvonia\")", shadowOf(main.getWebview()).getLastLoadedUrl());
        assertTrue(configured(wifi, "\"hub-elvonia\""));
        platform.disableWiFi("hub");
        assertFalse(configured(wifi, "\"hub-elvonia\""));
        // the hotspot needs the system-settings permission first
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        platform.createWiFiHotSpot("hub");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("[]", platform.getPeerServerList());
    }

    private static boolean configured(WifiManager wifi, String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks())
            if (ssid.equals(config.SSID)) return true;
        return false;
    }

    private static String cronTime() {
        android.database.Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery("select cron_last_sync_time from syncsettings where uid = ?", new String[]{"101"});
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
