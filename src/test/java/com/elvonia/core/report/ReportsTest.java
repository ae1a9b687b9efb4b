package com.elvonia.core.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.ConsoleMessage;

import com.elvonia.core.AppProcess;
import com.elvonia.core.LogRecorder;
import com.elvonia.core.ResourceIds;
import com.elvonia.core.Settings;
import com.elvonia.core.SettingsFragment;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The issue report, the content report (the settings screen's mail_meta item) and the log rows they read. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"email\":\"asha@example.com\",\"groups\":[\"11\"]}");
    }

    @Test
    public void issueReportWritesTheLogsAndMailsThem() throws Exception {
        LoggerHolder.getLogger().getLogger().info("sync started");
        LogRecorder.logConsoleMessage(new ConsoleMessage("player failed", "index.html", 12, ConsoleMessage.MessageLevel.ERROR));

        new IssueReportSender().sendReport();

        String dir = Constants.StoragePaths.getDownloadDirectory();
        assertTrue(read(dir + "/activitylog.csv").contains("INFO sync started"));
        assertTrue(read(dir + "/weblog.csv").contains("message : player failed"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("asha@example.com"));
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attached.size());
        assertTrue(attached.get(0).toString().endsWith("activitylog.csv"));
    }

    @Test
    public void readingTheLogsDropsRowsTenDaysOlderThanTheNewest() {
        LogRecorder.clearLogs(null);
        long now = System.currentTimeMillis();
        addLog("old", now - 11L * 24 * 3600 * 1000);
        addLog("recent", now - 9L * 24 * 3600 * 1000);
        addLog("new", now);

        assertEquals(3, LogRecorder.readLogs("0").size());
        ArrayList<String> kept = LogRecorder.readLogs("0");
        assertEquals(2, kept.size());
        assertTrue(kept.get(0).endsWith("new"));
        assertTrue(kept.get(1).endsWith("recent"));
    }

    @Test
    public void metaReportListsTheContentTree() throws Exception {
        ObjectHandler.saveObject("group", "11", "content", "{\"nid\":\"11\",\"title\":\"Grade 7\"}");
        ObjectHandler.saveObject("category", "21", "content", "{\"nid\":\"21\",\"title\":\"Science\"}");
        ObjectHandler.saveObject("course", "31", "content", "{\"nid\":\"31\",\"title\":\"Light\"}");
        ObjectHandler.saveObject("chapter", "41", "content", "{\"nid\":\"41\",\"title\":\"Reflection\"}");
        ObjectHandler.saveObject("video", "51", "content", "{\"nid\":\"51\",\"title\":\"Mirrors\"}");
        ObjectHandler.addRelation("group", "11", "category", "21", "0");
        ObjectHandler.addRelation("group", "11", "course", "31", "0");
        ObjectHandler.addRelation("category", "21", "course", "31", "0");
        ObjectHandler.addRelation("course", "31", "chapter", "41", "0");
        ObjectHandler.addRelation("chapter", "41", "video", "51", "0");
        // a second course with no chapter, only a quiz
        ObjectHandler.saveObject("course", "32", "content", "{\"nid\":\"32\",\"title\":\"Colour\"}");
        ObjectHandler.saveObject("quiz", "61", "content", "{\"nid\":\"61\",\"title\":\"Prisms\"}");
        ObjectHandler.addRelation("group", "11", "course", "32", "0");
        ObjectHandler.addRelation("category", "21", "course", "32", "0");
        ObjectHandler.addRelation("course", "32", "quiz", "61", "0");

        // a fresh sign-in: nothing has made the download folder yet
        CommonUtils.deleteRecursively(Constants.StoragePaths.getDownloadDirectory());
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Preference mailMeta = ((SettingsFragment) settings.getFragmentManager().findFragmentById(ResourceIds.IdRes.app)).findPreference("mail_meta");
        mailMeta.getOnPreferenceClickListener().onPreferenceClick(mailMeta);

        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.get(0).toString().endsWith("/meta.csv"));
        String csv = read(Constants.StoragePaths.getDownloadDirectory() + "/meta.csv");
        assertTrue(csv, csv.startsWith("Group\tcategory\tcourse\tchapter\tvideo\tsupportdocs\tbook\tquiz\n"));
        assertTrue(csv, csv.contains("Grade 7\tScience\tLight\tReflection\tMirrors(51)\t\t\t\n"));
        assertTrue(csv, csv.contains("Grade 7\tScience\tColour\t\t\t\t\t\n"));
        assertTrue(csv, csv.contains("Grade 7\tScience\tColour\t\t\t\t\tPrisms(61)\n"));
    }

    private static void addLog(String message, long created) {
        ContentValues values = new ContentValues();
        values.put("log_message", message);
        values.put("log_type", "0");
        values.put("log_created", String.valueOf(created));
        DatabaseManager.getInstance().getDatabase().insert("log", null, values);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
