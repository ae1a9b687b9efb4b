package com.elvonia.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvonia.core.AppProcess;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.download2.DatabaseSchema;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The object store on the schema DatabaseSchema creates, called as its callers call it.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectHandlerTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.configured("{\"database_name\":\"test.db\",\"database_version\":\"1\","
                + "\"datadir\":\"/nonexistent\",\"OBJECT_GROUP\":\"group\",\"OBJECT_VIDEO\":\"resource\",\"OBJECT_COURSE\":\"course\"}");
        AppProcess.newDatabase();
        // as the app's start does, the later columns (e.g. last_seen_time) come from the migration
        DatabaseSchema.migrate(3, 4);
    }

    @Test
    public void savedObjectIsReadBackAndReplaced() throws Exception {
        assertEquals("", ObjectHandler.getObjectProperty("course", "7", "content"));
        assertEquals("", ObjectHandler.getObjectsOfType("course"));

        assertTrue(ObjectHandler.saveObject("course", "7", "content", "{\"nid\":\"7\",\"title\":\"Old\"}"));
        assertTrue(ObjectHandler.saveObject("course", "7", "content", "{\"nid\":\"7\",\"title\":\"New\"}"));

        assertEquals("New", new JSONObject(ObjectHandler.getObjectProperty("course", "7", "content")).getString("title"));
        JSONArray listed = new JSONObject(ObjectHandler.getObjectsOfType("course")).getJSONArray("course");
        assertEquals(1, listed.length());
        assertEquals("7", listed.getJSONObject(0).getString("objectid"));

        // the search copy follows the object: the replaced title is no longer found
        assertEquals(1, searchCourses("new").length());
        assertEquals(0, searchCourses("old").length());

        assertTrue(ObjectHandler.removeObject("course", "7"));
        assertEquals("", ObjectHandler.getObjectById("7"));
        assertEquals(0, searchCourses("new").length());
    }

    private static JSONArray searchCourses(String word) throws Exception {
        return new JSONObject(ObjectHandler.searchObjects("course", word, "", "", "", "", "", "", "title", "10")).getJSONArray("course");
    }

    @Test
    public void relatedObjectsComeInOffsetOrderAndFilterByGroup() throws Exception {
        for (String nid : new String[]{"a", "b", "c"}) {
            ObjectHandler.saveObject("course", nid, "content", "{\"nid\":\"" + nid + "\"}");
        }
        ObjectHandler.addRelation("category", "1", "course", "c", "10");
        ObjectHandler.addRelation("category", "1", "course", "a", "2");
        ObjectHandler.addRelation("category", "1", "course", "b", "9");
        // a second add moves the link instead of duplicating it
        ObjectHandler.addRelation("category", "1", "course", "b", "1");

        JSONArray courses = new JSONObject(ObjectHandler.getRelatedObjects("category", "1", "course")).getJSONArray("course");
        assertEquals(3, courses.length());
        assertEquals("b", courses.getJSONObject(0).getString("nid"));
        assertEquals("a", courses.getJSONObject(1).getString("nid"));
        assertEquals("c", courses.getJSONObject(2).getString("nid"));

        // only "a" also belongs to group 12 (the filter as MetaReportBuilder writes it)
        ObjectHandler.addRelation("group", "12", "course", "a", "");
        String filtered = ObjectHandler.getRelatedObjectsFilter("category", "1", "course",
                new JSONArray("[{'object_type':'group','object_id':12,'relation_object_type': 'course'}]"));
        JSONArray inGroup = new JSONObject(filtered).getJSONArray("course");
        assertEquals(1, inGroup.length());
        assertEquals("a", inGroup.getJSONObject(0).getString("nid"));

        ObjectHandler.clearParentRelations("category", "a", "course");
        assertEquals(2, ObjectHandler.getRelationObjectCountByType("category", "1", "course"));
        assertEquals("{\"course\":[]}", ObjectHandler.getRelatedObjects("category", "2", "course"));
    }

    @Test
    public void notesAreAddedRekeyedUpdatedAndListed() throws Exception {
        String tempNid = "temp_notes_r1_12";
        assertTrue(ObjectHandler.addOrUpdateNotes("{\"nid\":\"" + tempNid + "\",\"uid\":\"u1\",\"resourceid\":\"r1\",\"duration\":\"12\",\"note\":\"first\",\"changed\":\"100\"}"));
        assertEquals(1, new JSONArray(ObjectHandler.getAllNotesToCreate("u1")).length());

        // the server's copy comes back: NotesSync re-keys the temporary note to the server nid
        assertTrue(ObjectHandler.isNoteAdded("u1", tempNid));
        assertTrue(ObjectHandler.addOrUpdateNotes("{\"nid\":\"" + tempNid + "\",\"server_nid\":\"55\",\"uid\":\"u1\",\"resourceid\":\"r1\",\"duration\":\"12\",\"note\":\"first\",\"changed\":\"200\"}"));
        assertEquals("[]", ObjectHandler.getAllNotesToCreate("u1"));
        assertEquals("[]", ObjectHandler.getAllNotesToUpdate("u1"));

        // a local edit after the sync is to be uploaded
        assertTrue(ObjectHandler.addOrUpdateNotes("{\"nid\":\"55\",\"uid\":\"u1\",\"resourceid\":\"r1\",\"duration\":\"12\",\"note\":\"edited\",\"changed\":\"300\"}"));
        assertEquals(1, new JSONArray(ObjectHandler.getAllNotesToUpdate("u1")).length());
        JSONArray listed = new JSONArray(ObjectHandler.getAllNotesByUserId("u1", "r1"));
        assertEquals(1, listed.length());
        assertEquals("edited", listed.getJSONObject(0).getString("note"));
        assertEquals("55", listed.getJSONObject(0).getString("nid"));
    }

    @Test
    public void videoViewsAreSavedOnceCountedAndOnlyLocalOnesUploaded() throws Exception {
        JSONObject view = new JSONObject("{\"uid\":\"u1\",\"groupid\":\"g\",\"subjectid\":\"s\",\"resourceid\":\"r1\",\"duration\":\"5.0\",\"status\":\"started\"}");
        assertTrue(ObjectHandler.saveVideoViewHistory(view));
        view.put("duration", "9.0").put("status", "completed");
        assertTrue(ObjectHandler.saveVideoViewHistory(view));
        // a row from the server (VideoViewSync) keeps the server time and no local duration
        assertTrue(ObjectHandler.saveVideoViewHistory(new JSONObject("{\"uid\":\"u1\",\"groupid\":\"g\",\"subjectid\":\"s\",\"resourceid\":\"r2\",\"duration\":\"0.0\",\"serverduration\":\"4.0\",\"timestamp\":\"1000\"}")));

        assertEquals(2, ObjectHandler.getVideoViewHistoryCountByUserId("u1"));
        assertEquals(1, ObjectHandler.getVideoViewHistoryCompletedCountByUserId("u1"));
        assertEquals("completed", ObjectHandler.getVideoViewedStatus("r1", "u1"));

        JSONArray toUpload = new JSONObject(ObjectHandler.getVideoViewHistory("u1")).getJSONArray("videoviewed");
        assertEquals(1, toUpload.length());
        assertEquals("r1", toUpload.getJSONObject(0).getString("resourceid"));
        assertEquals("9.0", toUpload.getJSONObject(0).getString("duration"));
        assertEquals("{\"videoviewed\":[]}", ObjectHandler.getVideoViewHistory("u2"));
    }

    @Test
    public void objectsModifiedJobIsRegisteredOncePerUser() {
        ObjectHandler.registerObjectsModifiedJob("u1");
        ObjectHandler.registerObjectsModifiedJob("u1");
        android.database.Cursor c = DatabaseManager.getInstance().getDatabase()
                .rawQuery("select url from cron where cron_id = ?", new String[]{"objectsmodified-u1"});
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // SyncRequest(url, cronId) reads the user and the "ts" field back from the url
            assertTrue(c.getString(0).endsWith("&uid=u1&ts=0"));
        } finally {
            c.close();
        }
    }
}
