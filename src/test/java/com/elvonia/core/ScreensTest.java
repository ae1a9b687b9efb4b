package com.elvonia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvonia.core.camera.CameraActivity;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.notify.NotificationHelper;
import com.elvonia.core.notify.NotifyActivity;
import com.elvonia.core.platform.PlatformFactory;
import com.elvonia.core.utils.LogActivity;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.h.files.LoggerHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * Activities started the way their callers start them, each with one action taken on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LoggerHolder.setPlatformFactory(new PlatformFactory());
        AppConfig.getInstance().load(new ByteArrayInputStream(("{\"client_name\":\"demo\",\"database_name\":\"test.db\","
                + "\"database_version\":\"1\",\"datadir\":\"/nonexistent\"}").getBytes("UTF-8")));
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DatabaseSchema.createTables(db);
        DatabaseManager.getInstance().setDatabase(db);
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
    public void cameraScreenWritesThePictureToTheGivenFile() {
        File picture = new File(folder.getRoot(), "upload/photo_temp.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("file_path", picture.getPath());
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.camera_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }

        activity.takePicture(surface);

        assertTrue(picture.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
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
}
