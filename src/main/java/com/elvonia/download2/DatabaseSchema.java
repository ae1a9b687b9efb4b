/*
 * Defines and evolves the app's local SQLite schema. createTables builds every table, the
 * full-text table and the indexes with IF NOT EXISTS, so it can run on an existing database
 * without error. migrate and upgradeFrom take a starting version and fall through a switch,
 * running each numbered step from that version onward. migrate fetches the shared database itself
 * and ends with migrateLatest, while upgradeFrom works on a database it is handed and stops after
 * migrateStep7. Each step wraps every statement in its own try/catch, so a table or column that
 * already exists makes only that one statement fail, and the statements after it still run.
 */
package com.elvonia.download2;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import com.elvonia.core.database.DatabaseManager;
import com.elvonia.h.files.LoggerHolder;

public class DatabaseSchema {
    /**
     * Read once, when the class is first loaded, from the app configuration under the key
     * database_name; later config changes are not seen unless the field is reassigned.
     */
    public static String databaseName = AppConfig.getInstance().getValue("database_name");
    public static int version = 1;
    public static boolean migrationRunning = false;
    /**
     * i picks the first step to run and j is only passed on; the step methods ignore both.
     * Versions outside 2 to 8 match no case and change nothing. Example: migrate(5, 9) runs
     * migrateStep5, migrateStep6, migrateStep7 and migrateLatest in that order. Any exception that
     * escapes, such as one from fetching the database, is swallowed without logging.
     */
    public static void migrate(int i, int j)
    {
        try {
            // Uses the shared database from DatabaseManager, unlike upgradeFrom, which works on
            // the one passed in.
            SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
            // Cases fall through so every later step runs as well
            switch (i)
            {
                case 2:
                    migrateStep2(database, i ,j );
                // Case 3 also calls migrateStep2, so starting at 2 runs it twice; the second pass
                // only meets existing columns and tables, and those failures are swallowed inside
                // the step.
                case 3:
                    migrateStep2(database, i ,j );
                case 4:
                    migrateStep4(database, i ,j );
                case 5:
                    migrateStep5(database, i ,j );
                case 6:
                    migrateStep6(database, i ,j );
                case 7:
                    migrateStep7(database, i ,j );
                case 8:
                    // Only migrate reaches migrateLatest, since upgradeFrom ends at step 7;
                    // starting at 8 runs just this step.
                    migrateLatest(database, i ,j );
            }
        }catch (Exception e)
        {
        }
    }
    /**
     * Builds the full current schema in one pass, so a fresh database already has most columns
     * that the steps later add with ALTER. Running a step on such a database afterwards mostly
     * raises duplicate-column errors, which the steps swallow. No statement here is in a
     * try/catch, so the first one that fails throws to the caller and all later statements are
     * skipped. The videoviewhistory table made here has no last_seen_time column; only
     * migrateStep7 and migrateLatest add it.
     */
    public static void createTables(SQLiteDatabase sqLiteDatabase) {
        LoggerHolder.getLogger().getLogger().info("started");
        sqLiteDatabase.execSQL("create table if not exists formupload(id integer primary key autoincrement,form_id text not null,status integer,url text,data text)");
        sqLiteDatabase.execSQL("create table if not exists form(id integer primary key autoincrement,form_id text not null,url text,status integer)");
        sqLiteDatabase.execSQL("create table if not exists settings(id integer primary key autoincrement,server_log_file_path text,last_sync datetime,serverpath text,is_paused text,password text,key text,product_expiry text,algo text,uid text,cron_last_sync_time text)");
        sqLiteDatabase.execSQL("create table if not exists version(id integer primary key autoincrement,serverpath text,app_version text,bin_version text,app_status text,bin_status text,last_sync datetime,version_info text)");
        sqLiteDatabase.execSQL("create table if not exists cron(id integer primary key autoincrement,url text not null,frequency integer not null,cron_id text not null)");
        sqLiteDatabase.execSQL("create table if not exists alertmessages( id integer primary key autoincrement,messageid text not null,message text not null,lastseen boolean)");
        sqLiteDatabase.execSQL("create table if not exists location(id integer primary key autoincrement,latitude text ,longitude text ,collected_time text )");

        sqLiteDatabase.execSQL("create table if not exists fileupload(id integer primary key autoincrement,status integer,server_url text not null,local_url text not null,upload_id text not null)");
        // The declared type of object_id is the two words 'type text'. SQLite still gives it text
        // affinity because the name contains TEXT, and the same pattern appears in several ALTER
        // statements below.
        sqLiteDatabase.execSQL("create table if not exists filedownload( id integer primary key autoincrement,status integer,server_url text not null,local_url text not null,is_paused text not null,update_oncomplete text,type text,object_id type text)");
        sqLiteDatabase.execSQL("create table if not exists objectstore(id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text,file_type text,type text)");
        sqLiteDatabase.execSQL("create table if not exists objectrelation(id integer primary key autoincrement,object_id text not null  ,object_type text not null,relation_object_id text not null ,relation_object_type text not null ,offset integer,uid text)");

        sqLiteDatabase.execSQL("create table if not exists pending_event(id integer primary key autoincrement,event_type text not null,event_url text not null,event_name text not null,data_file text not null,object_type text,created_timestamp text,modified_timestamp text)");
        sqLiteDatabase.execSQL("create table if not exists log( id integer primary key autoincrement,log_message text not null,log_type boolean ,log_created date )");
        sqLiteDatabase.execSQL("create table if not exists fileexpirytable( id integer primary key autoincrement,file_id text not null,local_url text not null,download_timestamp INTEGER not null,expiry_hours INTEGER not null,objectid text not null,objecttype text not null,youtubeid text,status text,poster_path text,content_path text,type text,format text,prev_youtubeid text,groupid text,categoryid text,courseid text,topicid text)");
        sqLiteDatabase.execSQL("create table if not exists videoviewhistory( id integer primary key autoincrement,uid text,group_id text,subject_id text not null,resource_id text not null,start_time text,end_time text,agent text,course_id text,chapter_id text,created_time text,updated_time text,view_count INTEGER not null,server_time text,duration text,server_duration text default '0.0' ,status text ,view_mode text)");
        // fts3 virtual table for full-text search over object fields. It repeats the first columns
        // of objectstore but has no file_type or type column, and no statement in this class fills
        // it.
        sqLiteDatabase.execSQL("create VIRTUAL table if not exists objectstorefts USING fts3 (id integer primary key autoincrement,object_id text not null,object_value text not null,object_type text not null,object_name text not null ,timestamp text not null ,server_time text,uid text)");
        // Unlike the other tables, the key column here is vid, not id.
        sqLiteDatabase.execSQL("create table if not exists usersubscription(vid integer primary key autoincrement,uid text,nid text,category_id text,collection_id text,sku_id text,expiry text,created_time text,server_time text,group_id text,type text,status text,category_nid text)");
        sqLiteDatabase.execSQL("create table if not exists usernotification(id integer primary key autoincrement,uid text,object_id text,object_value text,is_read text,created_time text,updated_time text,server_time text,is_shown text)");
        sqLiteDatabase.execSQL("create table if not exists usernotes(id integer primary key autoincrement,uid text,nid text,resource_id text,note text,duration text,created_time text,updated_time text,server_time text,delete_note text default '0')");
        sqLiteDatabase.execSQL("create table if not exists syncsettings(id integer primary key autoincrement,uid text,notes_last_sync_time text,notification_last_sync_time text,quiz_last_sync_time text,subscription_last_sync_time text,video_last_sync_time text,cron_last_sync_time text,scorm_last_sync_time text,review_last_sync_time text,contest_last_sync_time text,deleted_quiz_last_sync_time text)");
        // timestamp has no declared type, so SQLite gives it no type affinity and stores each
        // value as given.
        sqLiteDatabase.execSQL("create table if not exists objectlanguage(id integer primary key autoincrement,object_id text,object_type text,lang text,timestamp)");
        sqLiteDatabase.execSQL("create table if not exists categorydownload(id integer primary key autoincrement,categoryid text,status text,lang text,timestamp text,groupid text)");
        sqLiteDatabase.execSQL("create table if not exists coursedownload(id integer primary key autoincrement,courseid text,status text,lang text,timestamp text)");
        sqLiteDatabase.execSQL("create table if not exists testseries(id integer primary key autoincrement,quiz_id text,test_series_id text,start_time text,end_time text,attempt text,is_synced text)");

        // Indexes must come after the tables they cover, since CREATE INDEX on a missing table
        // fails; IF NOT EXISTS keeps repeat calls from failing.
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS index_objectstore on objectstore (object_id, object_type,object_name)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS index_objectstorerel on objectrelation (object_id, object_type,relation_object_id,relation_object_type)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS index_crontable on cron (cron_id)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS index_videoviewhistory ON videoviewhistory(uid,group_id,subject_id,resource_id) ");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS index_objectlanguage ON objectlanguage(object_id,object_type,lang) ");
        sqLiteDatabase.execSQL("create table if not exists usersession(id integer primary key autoincrement,uid text,created_time text,last_login_time text,last_active_time text,sessionid text,expiry text,data text,ip_addr text)");

        sqLiteDatabase.execSQL("create table if not exists coursestatus(id integer primary key autoincrement,nid text,status text,servertimestamp text,uid text,faculty_id text,created_time text,updated_time text)");
        // No id column: rows are keyed only by SQLite's implicit rowid.
        sqLiteDatabase.execSQL("create table if not exists learningpathtable (lp_id text,uid text,chapter_nid text,program text,title text,created_time text,updated_time text)");
        // id is integer primary key without autoincrement, so it aliases the rowid, and SQLite may
        // reuse the id of a deleted highest row.
        sqLiteDatabase.execSQL("create table if not exists pdfviewhistory( id integer primary key,uid text,group_id text,cat_id text,course_id text,chapter_id text,doc_id text,page_number text,action text,mode text,start_time text,end_time text,created_time text,updated_time text)");

    }

    /**
     * Same fall-through as migrate, but on the database passed in and without migrateLatest. Here
     * pdfviewhistory and the last_seen_time column come only from migrateStep7. i2 is passed on
     * but not used. Any exception that reaches the catch is logged with both version numbers and
     * its message, then dropped.
     */
    public static void upgradeFrom(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        try {
            // Cases fall through so every later step runs as well
            switch (i) {
                case 2:
                    migrateStep2(sqLiteDatabase, i ,i2 );
                case 3:
                    migrateStep2(sqLiteDatabase, i ,i2 );
                case 4:
                    migrateStep4(sqLiteDatabase, i ,i2 );
                case 5:
                    migrateStep5(sqLiteDatabase, i ,i2 );
                case 6:
                    migrateStep6(sqLiteDatabase, i ,i2 );
                case 7:
                    migrateStep7(sqLiteDatabase, i ,i2 );
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("updateDatabase i=" + i + " j=" + i2 + " Err: " + e.getMessage());
        }
    }
    /**
     * Adds server_duration and object_id and makes sure usernotes exists. Because each statement
     * has its own try, an 'already exists' error, such as a duplicate column on a database from
     * createTables, skips only that statement.
     */
    public static void migrateStep2(SQLiteDatabase database, int i ,int i2 )
    {
        try {
            // The default '0.0' is what every existing row reads for server_duration once the
            // column is added.
            database.execSQL("ALTER TABLE videoviewhistory ADD COLUMN server_duration type text default '0.0'");
        } catch (Exception e2) {

        }

        try {
            database.execSQL("ALTER TABLE filedownload ADD COLUMN object_id type text");
        } catch (Exception e3) {
        }
        try {
            database.execSQL("create table if not exists usernotes(id integer primary key autoincrement,uid text,nid text,resource_id text,note text,duration text,created_time text,updated_time text,server_time text,delete_note text default '0')");
        } catch (Exception e2) {

        }
    }
    /**
     * Repeats the usernotes creation from migrateStep2, which does nothing if the table exists. It
     * also adds status to videoviewhistory, where existing rows read NULL.
     */
    public static void migrateStep4(SQLiteDatabase database, int i ,int i2 )
    {
        try {
            database.execSQL("create table if not exists usernotes(id integer primary key autoincrement,uid text,nid text,resource_id text,note text,duration text,created_time text,updated_time text,server_time text,delete_note text default '0')");
        } catch (Exception e) {
        }
        try {
            database.execSQL("ALTER TABLE videoviewhistory ADD COLUMN status type text");
        } catch (Exception e2) {
        }
    }
    /**
     * Only makes sure syncsettings exists, with every sync-time column of the current schema. A
     * database that gains the table here needs none of the later syncsettings ALTERs, so those
     * fail and are skipped.
     */
    public static void migrateStep5(SQLiteDatabase database, int i ,int i2 )
    {
        try {
            database.execSQL("create table if not exists syncsettings(id integer primary key autoincrement,uid text,notes_last_sync_time text,notification_last_sync_time text,quiz_last_sync_time text,subscription_last_sync_time text,video_last_sync_time text,cron_last_sync_time text,scorm_last_sync_time text,review_last_sync_time text,contest_last_sync_time text,deleted_quiz_last_sync_time text)");
        } catch (Exception e) {
        }

    }
    /**
     * Creates the language, category and course download tables, plus usersession, coursestatus
     * and testseries. It also adds columns to fileexpirytable, usersubscription, objectstore,
     * syncsettings, usersession, learningpathtable, usernotification and coursestatus. Order
     * matters where a table is created before it is changed, as with objectlanguage before its
     * index and usersession before its ALTER. learningpathtable is not created in this step, so
     * its ALTERs fail and are skipped when the table is absent; migrateStep7 creates it later with
     * all columns.
     */
    public static void migrateStep6(SQLiteDatabase database, int i ,int i2 ) {
        try {
            database.execSQL("create table if not exists objectlanguage(id integer primary key autoincrement,object_id text,object_type text,lang text,timestamp)");

        } catch (Exception e) {
        }
        try {
            // Runs after the create above; if that create failed, this index creation fails too
            // and is skipped.
            database.execSQL("CREATE INDEX IF NOT EXISTS index_objectlanguage ON objectlanguage(object_id,object_type,lang) ");
        } catch (Exception e) {
        }
        try {
            database.execSQL("create table if not exists categorydownload(id integer primary key autoincrement,categoryid text,status text,lang text,timestamp text,groupid text)");

        } catch (Exception e) {
        }
        try {
            database.execSQL("create table if not exists coursedownload(id integer primary key autoincrement,courseid text,status text,lang text,timestamp text)");

        } catch (Exception e) {
        }
        try {
            database.execSQL("ALTER TABLE fileexpirytable ADD COLUMN groupid type text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("ALTER TABLE fileexpirytable ADD COLUMN categoryid type text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("ALTER TABLE fileexpirytable ADD COLUMN courseid type text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("ALTER TABLE fileexpirytable ADD COLUMN topicid type text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("ALTER TABLE usersubscription ADD COLUMN group_id type text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("ALTER TABLE usersubscription ADD COLUMN type type text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("ALTER TABLE usersubscription ADD COLUMN uid text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("ALTER TABLE objectstore ADD COLUMN file_type text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("ALTER TABLE objectstore ADD COLUMN type text");
        } catch (Exception e) {
        }
        try {
            // The ALTER and the fill share one try, so uid is filled only when the ALTER succeeds,
            // that is, the first time the column is added. On a database that already has uid, the
            // ALTER throws, the update is skipped and existing uid values stay.
            database.execSQL("alter table syncsettings ADD uid text");
            ContentValues contentValues = new ContentValues();
            contentValues.put("uid", LoggerHolder.getLogger().getSessionStore().getUserId());
            // A null where clause means every row of syncsettings gets the current session's user
            // id.
            database.update("syncsettings", contentValues, null, null);
        } catch (Exception e) {
        }
        try {
            database.execSQL("create table if not exists usersession(id integer primary key autoincrement,uid text,created_time text,last_login_time text,last_active_time text,sessionid text,expiry text,data text,ip_addr text)");
        } catch (Exception e) {
        }
        try {
            database.execSQL("alter table syncsettings ADD cron_last_sync_time text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("create table if not exists coursestatus(id integer primary key autoincrement,nid text,status text,servertimestamp text,uid text,faculty_id text,created_time text,updated_time text)");

        } catch (Exception e) {

        }
        try {
            // usersession was created just above with a data column, so this ALTER succeeds only
            // on a usersession made earlier without data.
            database.execSQL("alter table usersession ADD data text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("alter table syncsettings ADD review_last_sync_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table syncsettings ADD contest_last_sync_time text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("create table if not exists testseries(id integer primary key autoincrement,quiz_id text,test_series_id text,start_time text,end_time text,attempt text,is_synced text)");

        } catch (Exception e) {
        }
        try {
            database.execSQL("alter table learningpathtable ADD program text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("alter table usernotification ADD is_shown text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("alter table learningpathtable ADD created_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table learningpathtable ADD updated_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table coursestatus ADD created_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table coursestatus ADD updated_time text");
        } catch (Exception e) {
        }
    }

    /**
     * Repeats several ALTERs and creates from migrateStep6, so whichever of the two adds a column
     * first, the other fails on it and moves on. It also adds columns to videoviewhistory,
     * syncsettings, usersubscription, pending_event and usersession, and makes sure usersession,
     * learningpathtable and pdfviewhistory exist. Being private, it is reachable only through
     * migrate or upgradeFrom.
     */
    private static void migrateStep7(SQLiteDatabase database, int i ,int i2 ) {
        try {
            // Same paired ALTER and fill as in migrateStep6; once that step has added uid, this
            // ALTER fails and no rows are overwritten.
            database.execSQL("alter table syncsettings ADD uid text");
            ContentValues contentValues = new ContentValues();
            contentValues.put("uid", LoggerHolder.getLogger().getSessionStore().getUserId());
            database.update("syncsettings", contentValues, null, null);
        } catch (Exception e) {
        }
        try {
            database.execSQL("alter table syncsettings ADD cron_last_sync_time text");
        } catch (Exception e) {

        }

        try {
            database.execSQL("ALTER TABLE videoviewhistory ADD COLUMN view_mode type text");
        } catch (Exception e) {


        }
        try {
            database.execSQL("alter table syncsettings ADD scorm_last_sync_time text");
        } catch (Exception e) {
        }
        try {
            database.execSQL("alter table usersubscription ADD status text");
        } catch (Exception e) {

        }
        try {
            database.execSQL("create table if not exists usersession(id integer primary key autoincrement,uid text,created_time text,last_login_time text,last_active_time text,sessionid text,expiry text,data text,ip_addr text)");
        } catch (Exception e) {

        }
        try {
            // Created here with all columns, so the two ALTERs after it succeed only on a
            // learningpathtable made earlier with fewer columns.
            database.execSQL("create table if not exists learningpathtable (lp_id text,uid text,chapter_nid text,program text,title text,created_time text,updated_time text)");
        } catch (Exception e) {

        }
        try {
            database.execSQL("alter table learningpathtable ADD created_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table learningpathtable ADD updated_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table coursestatus ADD created_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table coursestatus ADD updated_time text");
        } catch (Exception e) {
        }

        try {
            database.execSQL("alter table pending_event ADD object_type text");
        } catch (Exception e) {

        }
        try {
            database.execSQL("alter table pending_event ADD created_timestamp text");
        } catch (Exception e) {

        }
        try {
            database.execSQL("alter table pending_event ADD modified_timestamp text");
        } catch (Exception e) {

        }

        try {
            database.execSQL("ALTER TABLE usersession ADD COLUMN last_active_time text");
        } catch (Exception e) {

        }
        try {
            database.execSQL("ALTER TABLE usersession ADD COLUMN ip_addr text");
        } catch (Exception e) {

        }

        try{
            database.execSQL("ALTER TABLE usersubscription ADD COLUMN category_nid text");

        }catch (Exception e)
        {
        }

        try {
            database.execSQL("alter table syncsettings ADD deleted_quiz_last_sync_time text");

        } catch (Exception e) {
        }

        try {
            database.execSQL("create table if not exists pdfviewhistory( id integer primary key,uid text,group_id text,cat_id text,course_id text,chapter_id text,doc_id text,page_number text,action text,mode text,start_time text,end_time text,created_time text,updated_time text)");

        } catch (Exception e) {
            // Only this failure, and the same one in migrateLatest, is printed to the error
            // stream; every other failure in this step is silent.
            e.printStackTrace();
        }

        try{
            // Adds last_seen_time, which createTables does not include; existing rows read NULL.
            database.execSQL("ALTER TABLE videoviewhistory ADD COLUMN last_seen_time type text");

        }catch (Exception e)
        {
        }

    }

    /**
     * Repeats the last two statements of migrateStep7. When migrate runs both, the second pass
     * finds the table and column already there: the CREATE does nothing, and the ALTER fails and
     * is skipped. Starting migrate at 8 runs only this method.
     */
    private static void migrateLatest(SQLiteDatabase database, int i ,int i2 ) {
        try {
            database.execSQL("create table if not exists pdfviewhistory( id integer primary key,uid text,group_id text,cat_id text,course_id text,chapter_id text,doc_id text,page_number text,action text,mode text,start_time text,end_time text,created_time text,updated_time text)");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            database.execSQL("ALTER TABLE videoviewhistory ADD COLUMN last_seen_time type text");

        }catch (Exception e)
        {
        }

    }
}
