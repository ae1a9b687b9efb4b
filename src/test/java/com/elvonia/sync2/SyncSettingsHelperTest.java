package com.elvonia.sync2;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.core.platform.PlatformFactory;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DatabaseSchema;
import com.elvonia.h.files.LoggerHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/**
 * Per-user sync times in syncsettings, which every user-data sync reads before it pulls.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsHelperTest {

    @Before
    public void setUp() throws Exception {
        AppConfig.getInstance().load(new ByteArrayInputStream(("{\"database_name\":\"test.db\",\"database_version\":\"1\","
                + "\"datadir\":\"/nonexistent\"}").getBytes("UTF-8")));
        LoggerHolder.setPlatformFactory(new PlatformFactory());
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DatabaseSchema.createTables(db);
        DatabaseManager.getInstance().setDatabase(db);
        DatabaseSchema.migrate(3, 4);
    }

    @Test
    public void timesAreKeptForAUserWithoutARowYet() {
        // the review and scorm setters update in place; a user's first time must still be stored
        SyncSettingsHelper.setScormLastSyncTime("u1", "1700");
        SyncSettingsHelper.setReviewLastSyncTime("u2", "1800");
        SyncSettingsHelper.setQuizLastSyncTime("u1", "1900");

        assertEquals("1700", SyncSettingsHelper.getScormLastSyncTime("u1"));
        assertEquals("1800", SyncSettingsHelper.getReviewLastSyncTime("u2"));
        assertEquals("1900", SyncSettingsHelper.getQuizLastSyncTime("u1"));
        assertEquals("", SyncSettingsHelper.getScormLastSyncTime("u2"));

        SyncSettingsHelper.setScormLastSyncTime("u1", "2000");
        assertEquals("2000", SyncSettingsHelper.getScormLastSyncTime("u1"));
    }
}
