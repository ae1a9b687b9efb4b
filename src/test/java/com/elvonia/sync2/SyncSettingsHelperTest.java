package com.elvonia.sync2;

import static org.junit.Assert.assertEquals;

import com.elvonia.core.AppProcess;
import com.elvonia.download2.DatabaseSchema;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Per-user sync times in syncsettings, which every user-data sync reads before it pulls.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsHelperTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.configured("{\"database_name\":\"test.db\",\"database_version\":\"1\",\"datadir\":\"/nonexistent\"}");
        AppProcess.newDatabase();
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
