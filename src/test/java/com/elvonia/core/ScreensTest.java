package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.core.dialogs.ContentSyncDialog;
import com.elvonia.core.dialogs.GroupSyncProgressDialog;
import com.elvonia.core.notify.NotificationHelper;
import com.elvonia.core.notify.NotifyActivity;
import com.elvonia.core.settings.SettingsFragment;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.download2.AppConfig;
import com.elvonia.sync.GroupSyncManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

/**
 * Activities started the way their callers start them, each with one action taken on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // the config loads once per run, whichever test is first: the values are set over it
        AppProcess.configured("{\"database_name\":\"test.db\",\"database_version\":\"1\"}");
        AppConfig.getInstance().setValue("client_name", "demo");
        db = AppProcess.newDatabase();
    }

    @Test
    public void logScreenShowsLoggedLinesAndClearsThem() {
        LogRecorder.logMessage("content download finished");

        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).endsWith("content download finished"));

        activity.findViewById(android.R.id.button1).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(LogRecorder.readLogs("0").isEmpty());
    }

    @Test
    public void notificationDialogShowsTheMessageAndCloses() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationHelper.showNotification(page, "New quiz", "<b>Quiz 3</b> is open", null, 1, "");

        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(NotifyActivity.class.getName(), started.getComponent().getClassName());
        NotifyActivity activity = Robolectric.buildActivity(NotifyActivity.class, started).setup().get();
        assertEquals("New quiz", ((TextView) activity.findViewById(R.id.notification_title_text)).getText().toString());
        assertEquals("Quiz 3 is open", ((TextView) activity.findViewById(R.id.notification_context_text)).getText().toString());

        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsSyncItemCountOpensTheListOfPendingItems() {
        db.execSQL("insert into pending_event(event_type,event_url,event_name,data_file,object_type) values('post','/x','save','','course')");
        RecyclerView.ViewHolder syncCount = openSettingsUserItem(3);
        assertEquals("Sync Item Count", ((TextView) syncCount.itemView.findViewById(R.id.setting_name)).getText().toString());
        syncCount.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ContentSyncDialog && dialog.isShowing());
        ListView rows = dialog.findViewById(R.id.sync_dialog_list_view);
        View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        assertEquals("Course", ((TextView) row.findViewById(R.id.sync_item_view_name)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.sync_item_view_count)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void groupSyncOverlayCountsAndContinueLetsTheUserIn() throws Exception {
        AppConfig.getInstance().setValue("block_ui_during_group_sync", "true");
        BrowserShell shell = Robolectric.buildActivity(BrowserShell.class).get();
        GroupSyncManager sync = GroupSyncManager.getInstance();
        sync.incrementPending("g1");
        sync.incrementPending("g1");
        try {
            sync.showBlockingUiIfSyncing(shell);
            shadowOf(Looper.getMainLooper()).idle();

            Dialog overlay = ShadowDialog.getLatestDialog();
            assertTrue(overlay instanceof GroupSyncProgressDialog && overlay.isShowing());
            assertEquals("Item synced so far:2", ((TextView) overlay.findViewById(R.id.sync_complete_count)).getText().toString());
            overlay.findViewById(R.id.continue_btn).performClick();
            assertFalse(overlay.isShowing());

            // suspended: a later check leaves the user in
            sync.showBlockingUiIfSyncing(shell);
            assertSame(overlay, ShadowDialog.getLatestDialog());
        } finally {
            sync.setSuspended(false);
            sync.finishSync();
            AppConfig.getInstance().setValue("block_ui_during_group_sync", "");
        }
    }

    @Test
    public void settingsMailDatabaseZipsTheDatabasesAndOffersToMailThem() throws Exception {
        File data = folder.newFolder("data");
        File docs = folder.newFolder("docs");
        assertTrue(new File(data, "databases").mkdir());
        try (FileOutputStream out = new FileOutputStream(new File(data, "databases/test.db"))) {
            out.write("tables".getBytes("UTF-8"));
        }
        AppConfig config = AppConfig.getInstance();
        config.setValue("datadir", data.getPath());
        config.setValue("documentroot", docs.getPath());
        config.setValue("test_mail_id", "qa@example.com");

        openSettingsUserItem(2).itemView.performClick();

        try (ZipFile zip = new ZipFile(new File(docs, "files/upload/demo.zip"))) {
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("test.db")));
        }
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("qa@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** The settings screen in its activity, laid out; returns the row of the user list at position. */
    private RecyclerView.ViewHolder openSettingsUserItem(int position) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CoreApplication.setActivity(host);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView userList = host.findViewById(R.id.settingsView_usersettings_recyclerview);
        return userList.findViewHolderForAdapterPosition(position);
    }
}
