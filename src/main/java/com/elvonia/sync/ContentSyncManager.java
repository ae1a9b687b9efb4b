/*
 * Turns server replies into stored content objects and the relations that tie groups, categories,
 * courses, chapters, resources, books, support documents, quizzes and subtitles together.
 * processEvent reads a pending event named "<type>-<id>..." with an event_data payload, picks a
 * handler by the first name segment, and the handler saves items through ObjectHandler, rebuilds
 * relations and removes the event. Handlers queue follow-up requests through Form.downloadForm
 * under keys matching the names processEvent dispatches on, so a sync unfolds as a chain of
 * events. Relation rows collect in two instance lists until a flush method writes them.
 * saveAllGroupsForUser instead pulls each unsynced group synchronously over HTTP.
 */
package com.elvonia.sync;

import android.util.Log;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.cron.CronManager;
import com.elvonia.cron.SyncRequest;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.ClientFlags;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.JsonLists;
import com.elvonia.download2.Logger;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.download2.Constants.ContentTypes;
import com.elvonia.download2.Constants.StoragePaths;
import com.elvonia.download2.Constants.SyncFlags;
import com.elvonia.objects.Form;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.objects.PendingEvents;
import com.elvonia.url.QueryUrl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSyncManager {

    /**
     * Prefix written before messages logged through LoggerHolder in several handlers.
     */
    private static final String LOG_TAG = "a";
    /**
     * Used as both the object type and the object id when saveAllGroupsForUser removes a stored
     * object after a user's groups have been processed.
     */
    private String USER_OBJECT_KEY = "userObject";
    /**
     * Set to true when saveSubtitlesForCourse or addGroupRelations gets a non-200 status;
     * saveAllGroupsForUser resets it to false before it starts.
     */
    private boolean failed;
    /**
     * Set to false together with failed when a caption fetch in saveSubtitlesForCourse returns a
     * non-200 status.
     */
    private boolean pendingRetry;
    /**
     * Stored content of the "currentuser" object with id "1", read in loadConfig; a null value
     * makes processEvent call loadConfig again before handling an event.
     */
    private JSONObject currentUser;
    /**
     * Queued relation removals, each a JSON object string with objecttype, objectid, relobjecttype
     * and relobjectid; flushPendingRemoveRelations sends them as one JSON array and empties the
     * list.
     */
    private ArrayList<String> pendingRemoveRelations;
    /**
     * Queued relation additions in the same string form, optionally with an offset that orders the
     * child under its parent; flushPendingAddRelations writes and clears them, so rows queued by a
     * step that failed before its flush are written by the next flush.
     */
    private ArrayList<String> pendingAddRelations;

    /**
     * Object type names read from the client-constants config by loadConfig; handlers compare
     * event and object types against them and use them as the type half of stored objects and
     * relations, so they must be loaded before an event is handled.
     */
    private String bookType;
    private String categoryType;
    private String chapterType;
    private String courseType;
    private String quizType;
    private String userId;
    private String videoIndexType;
    private String batchScheduleType;
    /**
     * Install date value from the session store; processEvent only checks it for null to decide
     * whether to reload the config.
     */
    private String installKey;
    private String supportDocsType;
    /**
     * Shared logger set by initLogger; it has to be set before loadConfig runs, because loadConfig
     * and getObjectProperty log through it on failure.
     */
    private Logger logger;


    /**
     * The logger is set first because loadConfig may log; the relation buffers exist before any
     * handler can queue into them.
     */
    public ContentSyncManager() {
        initLogger();
        this.pendingRemoveRelations = new ArrayList<>();
        this.pendingAddRelations = new ArrayList<>();
        loadConfig();
    }

    /**
     * Only payloads that parse as JSON and carry a "command" key go on; they are re-serialized and
     * handed to processViewHistoryDelete, which checks the command name itself. Parse errors are
     * logged, not thrown.
     */
    public static void processCommand(String data) {
        try {
            final JSONObject json = new JSONObject(data);
            if (!json.has("command")) {
                return;
            }
            processViewHistoryDelete(json.toString());
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(" processModifiedContent " + e.getMessage());
        }
    }

    private void onResourceSynced(final String resourceNid, final String preset, final String downloaded, final String thumbnailId, final String thumbnailFilename, final String fileType) {
        return;
    }


    /**
     * Builds a download descriptor for one stored resource and hands it to SyncUtil.downloadFile.
     * The resource's stored "content" is read under videoType, which defaults to the OBJECT_VIDEO
     * type when null; resources whose source is "Link" or whose filetype is "html" return before
     * any descriptor is built. PDFs ask for the original format and, with DOCUMENT_TRANSCODE set,
     * use the zip endpoint; other files use RESOURCE_FORMAT. Any missing key or storage error is
     * logged with the URL built so far.
     */
    private void downloadResourceAsync(final String resourceNid, final String youtubeId, final String operation, final String message, final String expiryDuration, final String onComplete, String courseId, String videoType) {
        JSONObject resourceObject = null;
        String url = "";
        try {
            if(videoType == null){
                videoType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
            }
            String resourceData = ObjectHandler.getObjectProperty(videoType, resourceNid, "content");
            resourceObject = new JSONObject(resourceData);
            // The local target path comes from getResourceLocalPath, which falls back to "/video"
            // for resources it does not map.
            String localurl = getResourceLocalPath(resourceObject);
            String format = "";
            if (resourceObject.getString("filetype").equals("pdf")) {
                format = "&format=original";
            } else {
                format = "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT");
            }
            if(resourceObject.getString("source").equals("Link") || resourceObject.getString("filetype").equals("html")){
                return;
            }
            String apiUrl;
            if ((resourceObject.getString("filetype").equals("pdf")) && (Boolean.parseBoolean(AppConfig.getInstance().getValue("DOCUMENT_TRANSCODE")))) {
                apiUrl = ApiUrls.downloadVideoZip;
            } else {
                apiUrl = ApiUrls.downloadVideo;
            }
            String ctxParams= "";
            if (courseId!=null && courseId.length()>0) {
                ctxParams = "&courseid="+courseId;
            }
            // Only "modified" requests carry the youtubeid parameter. For example nid 42,
            // youtubeId y7, operation "modified" and courseId 9 give apiUrl +
            // "&nid=42&redirect=true&format=...&youtubeid=y7&download=true&courseid=9"; a null or
            // empty courseId adds no courseid parameter.
            if (operation.equals("modified")) {
                url = apiUrl + "&nid=" + resourceNid + "&redirect=true"+format+"&youtubeid="+youtubeId+"&download=true"+ctxParams;
            } else {
                url = apiUrl + "&nid=" + resourceNid + "&redirect=true" + format + "&download=true"+ctxParams;
            }
            // The descriptor names the server and local locations, the message and onComplete
            // values passed in, and the FILE_DOWNLOAD_ASYNC setting as "sync"; its format field is
            // RESOURCE_FORMAT even for PDFs, whose URL asked for the original.
            final JSONObject data1 = new JSONObject();
            data1.put("objectid", resourceNid);
            data1.put("objecttype", "resource");
            data1.put("serverurl", url);
            data1.put("localurl", localurl);
            data1.put("message", message);
            data1.put("sync", AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
            data1.put("expiryduration", expiryDuration);
            data1.put("onComplete", onComplete);
            data1.put("youtubeid", youtubeId);
            data1.put("format", AppConfig.getInstance().getValue("RESOURCE_FORMAT"));
            data1.put("type", "content");
            SyncUtil.downloadFile(data1.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("Exception in downloadResourceAsync" + "\n url:" + url + "\n message" + ex.getMessage());
        }
    }

    /**
     * Queues one parent-to-child row per non-empty id in jsonArray, with parentid as objectid and
     * each array value as relobjectid. Nothing is queued for a null or empty parentid or an array
     * that isEmptyArray treats as empty. With updateOrder each row gets its 1-based position as
     * offset, so ["7","9"] under parent 3 yields offsets 1 and 2. Rows are only queued; the caller
     * must run flushPendingAddRelations.
     */
    private void addOneToManyRelation(final String objecttype, final String parentid, final String childtype, final JSONArray jsonArray, final boolean updateOrder) {
        try {
            if (isEmptyArray(jsonArray) || parentid == null || parentid.equals("")) {
                return;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {
                if (jsonArray.getString(i) != null && jsonArray.getString(i).length() > 0 && parentid.length() > 0) {
                    try {
                        if (updateOrder) {
                            // Here the offset is written as a bare JSON number, while
                            // addManyToOneRelationWithOffset writes its offset as a quoted string.
                            this.pendingAddRelations.add("{\"objecttype\":\"" + objecttype + "\",\"objectid\":\"" + parentid + "\",\"relobjecttype\":\"" + childtype + "\",\"relobjectid\":\"" + jsonArray.getString(i) + "\",\"offset\":" + (i + 1) + "}");
                        } else {
                            this.pendingAddRelations.add("{\"objecttype\":\"" + objecttype + "\",\"objectid\":\"" + parentid + "\",\"relobjecttype\":\"" + childtype + "\",\"relobjectid\":\"" + jsonArray.getString(i) + "\"}");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("FOR LOOP : method - addOneToManyRelation" + "\n nid - " + jsonArray.getString(i) + " data = " + jsonArray.getString(i) + " " + e.getMessage());
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in addOneToManyRelation" + "\n message:" + e.getMessage());
        }
    }


    /**
     * Requests one course by nid through Form.downloadForm. The key starts with courseType, so
     * processEvent routes the reply to downloadPendingCourses; with meta the key gets a "-created"
     * suffix, and processEvent reads only the first two name segments. An empty metasync setting
     * is sent as "false".
     */
    private void downloadSingleCourse(String courseNid, String changed, boolean meta) {

        try {
            String key =null;
            if(meta){
                key =this.courseType+"-"+courseNid+"-created";
            }else {
                key =this.courseType+"-"+courseNid;
            }
            String value = AppConfig.getInstance().getValue("metasync");
            if (value.length() == 0) {
                value = "false";
            }

            String url = ApiUrls.getCourseFromId + "&nid=" + courseNid
                    + "&metasync=" + value
                    + "&preset=" +  AppConfig.getInstance().getValue("OBJECT_PRESET")
                    + "&changed=" + changed
                    + "&version=" + AppConfig.getInstance().getValue("API_VERSION");
            Form.downloadForm(url, key);


        } catch (Exception ex) {
            logger.error("Exception in downloadSingleCourse" + " message" + ex.getMessage());
        }
    }

    /**
     * Queues one row per non-empty id in jsonArray with that id as the parent (objectid) and
     * relObjectId as the single child, e.g. courses ["4","5"] above quiz 9 give rows 4→9 and 5→9.
     * A null or empty array, or a null or empty relObjectId, queues nothing. The caller must
     * flush.
     */
    private void addManyToOneRelation(final String objecttype, final JSONArray jsonArray, final String relObjectType, final String relObjectId) {
        try {
            if (jsonArray != null && jsonArray.length() > 0 && relObjectId != null && !relObjectId.equals("")) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if (jsonArray.getString(i) != null && jsonArray.getString(i).length() > 0 && relObjectId.length() > 0) {
                        try {
                            this.pendingAddRelations.add("{\"objecttype\":\"" + objecttype + "\",\"objectid\":\"" + jsonArray.getString(i) + "\",\"relobjecttype\":\"" + relObjectType + "\",\"relobjectid\":\"" + relObjectId + "\"}");
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("FOR LOOP : method - addManyToOneRelation" + "\n nid - " + jsonArray.getString(i) + " data = " + jsonArray.getString(i) + "  " + e.getMessage());
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in addManyToOneRelation" + "\n message:" + e.getMessage());
        }
    }


    /**
     * Same as addManyToOneRelation but may attach one offset to every row: with updateOrder the
     * given offset string is written quoted on each row, so all parents share one position value
     * for this child. Arrays that isEmptyArray treats as empty, and a null or empty relObjectId,
     * queue nothing.
     */
    private void addManyToOneRelationWithOffset(final String objecttype, final JSONArray jsonArray, final String relObjectType, final String relObjectId, boolean updateOrder, String offset) {
        try {
            if (isEmptyArray(jsonArray) || relObjectId == null || relObjectId.equals("")) {
                return;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {

                if (jsonArray.getString(i) != null && jsonArray.getString(i).length() > 0 && relObjectId.length() > 0) {
                    try {
                        if (updateOrder) {
                            this.pendingAddRelations.add("{\"objecttype\":\"" + objecttype + "\",\"objectid\":\"" + jsonArray.getString(i) + "\",\"relobjecttype\":\"" + relObjectType + "\",\"relobjectid\":\"" + relObjectId + "\",\"offset\":\"" + offset + "\"}");
                        } else {
                            this.pendingAddRelations.add("{\"objecttype\":\"" + objecttype + "\",\"objectid\":\"" + jsonArray.getString(i) + "\",\"relobjecttype\":\"" + relObjectType + "\",\"relobjectid\":\"" + relObjectId + "\"}");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("FOR LOOP : method - addManyToOneRelation" + "\n nid - " + jsonArray.getString(i) + " data = " + jsonArray.getString(i) + "  " + e.getMessage());
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in addManyToOneRelation" + "\n message:" + e.getMessage());
        }
    }


    /**
     * Queues the full cross product of ids and relIds, one row per pair, so two categories and
     * three courses give six rows. There are no emptiness checks: an empty array queues nothing,
     * and a null array throws and is caught by the outer handler, ending the whole call.
     */
    private void addManyToManyRelation(final String objecttype, final JSONArray ids, final String relObjectType, final JSONArray relIds) {
        try {
            for (int i = 0; i < ids.length(); ++i) {
                for (int j = 0; j < relIds.length(); ++j) {
                    try {
                        this.pendingAddRelations.add("{\"objecttype\":\"" + objecttype + "\",\"objectid\":\"" + ids.getString(i) + "\",\"relobjecttype\":\"" + relObjectType + "\",\"relobjectid\":\"" + relIds.getString(j) + "\"}");
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("FOR LOOP : method - addManyToManyRelation" + "\n data = " + relIds.getString(i) + "  " + e.getMessage());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Exception in addManyToManyRelation" + "\n message:" + e.getMessage());
        }
    }

    /**
     * Saves one course taken from a category-details reply, where chapters, quizzes and ebooks
     * arrive nested. The nested arrays are pulled out and the course is stored with only its
     * chapter nids, while the full nested objects go to the chapter, quiz and book savers at the
     * end. i is the course's position in the category list and becomes the group offset i + 1. A
     * missing key throws JSONException to saveCategoryDetails, which then stops at this course.
     */
    private void saveCourseDetails(final String groupNid, final JSONObject course, final int i) throws JSONException {
        Log.d("timing","Start Getting Cahpter " + String.valueOf(CommonUtils.nowSeconds()));

        final JSONArray cahapters = course.getJSONArray(this.chapterType);
        Log.d("timing","Finished Getting Cahpter " + String.valueOf(CommonUtils.nowSeconds()));
        final JSONArray quiz = course.getJSONArray("quiz");
        Log.d("timing","Finished Getting Quiz " + String.valueOf(CommonUtils.nowSeconds()));
        final JSONArray books = course.getJSONArray("ebook");
        Log.d("timing","Finished Getting ebook " + String.valueOf(CommonUtils.nowSeconds()));
        // The removals must follow the three reads above; once removed, the nested arrays are
        // reachable only through the local variables.
        course.remove(this.chapterType);
        course.remove("quiz");
        course.remove("ebook");
        Log.d("timing","Finished Removeing Cahpter, quiz and ebook " + String.valueOf(CommonUtils.nowSeconds()));
        final JSONArray chapterNids = new JSONArray();
        for (int j = 0; j < cahapters.length(); ++j) {
            chapterNids.put(cahapters.getJSONObject(j).getString("nid"));
        }

        course.put(this.chapterType, chapterNids);
        final String courseNid = course.getString("nid");
        Log.d("timing","Start  Removeing group " + String.valueOf(CommonUtils.nowSeconds()));


        // Group relations are dropped for each group id that SyncUtil.getDeletedObjectIds returns
        // for this course and its current "group" array.
        final List<String> deletedIds = SyncUtil.getDeletedObjectIds(courseNid, course.getJSONArray("group"));
        for (final String groupId : deletedIds) {
            ObjectHandler.removeRelation(ContentTypes.groupObjectType, groupId, this.courseType, courseNid);
        }

        Log.d("timing","Finished  Removeing group " + String.valueOf(CommonUtils.nowSeconds()));

        // The group–course row is removed and then added with offset i + 1, so the position from
        // this reply replaces an earlier one; category parents are cleared and re-queued, and the
        // flush writes them before the children are saved.
        ObjectHandler.saveObject(this.courseType, courseNid, "content", course.toString());
        ObjectHandler.removeRelation(ContentTypes.groupObjectType, groupNid, this.courseType, courseNid);
        ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupNid, this.courseType, courseNid, String.valueOf(i + 1));
        ObjectHandler.clearParentRelations(this.categoryType, courseNid, this.courseType);
        addManyToOneRelationWithOffset(this.categoryType, course.getJSONArray(this.categoryType), this.courseType, courseNid, false, "");
        flushPendingAddRelations();
        final String nid = course.getString("nid");
        saveChaptersForCourse(cahapters, nid, i);
        saveQuizzesForCourse(quiz, nid, i);
        saveBooksForCourse(books, nid);
    }


    /**
     * Handles a test_collection event. Items whose available_offline value prints as "1" (number
     * or string) are stored, their group relations are rebuilt from "groups" and
     * processTestCollection runs; other items are deleted through
     * ObjectHandler.deleteTestCollection. The first failing item ends the loop, and the pending
     * event is removed afterwards whether or not the loop finished.
     */
    private void saveTestCollection(JSONArray eventData, String evetDataId) {


        try {


            for (int i = 0; i < eventData.length(); i++) {
                JSONObject data = eventData.getJSONObject(i);
                if (data.has("available_offline") && String.valueOf(data.get("available_offline")).equals("1")) {
                    ObjectHandler.saveObject("test_collection", data.getString("nid"), "content", data.toString());
                    JSONArray jsonArray = null;
                    try {
                        // groups may arrive as a JSON-encoded string; when that text does not
                        // parse, the value is read as an array instead.
                        jsonArray = new JSONArray(data.getString("groups"));
                    } catch (JSONException ex) {
                        jsonArray = data.getJSONArray("groups");
                    }

                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), data.getString("nid"), "test_collection");
                    String groupList = "";
                    for (int index = 0; index < jsonArray.length(); index++) {
                        String groupid = String.valueOf(jsonArray.get(index));
                        ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupid, "test_collection", data.getString("nid"), "");
                        if (groupList.length() == 0) {
                            groupList = groupList + groupid;
                        } else {
                            groupList = groupList + "," + groupid;
                        }

                    }
                    processTestCollection(data);
                } else {
                    ObjectHandler.deleteTestCollection(data.getString("nid"));
                }

            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " saveTestCollection " + e.getMessage());
        }
        PendingEvents.removePendingEvent(evetDataId);

    }

    /**
     * Stores each nested quiz and its questions, then rebuilds its relations: group parents are
     * cleared and re-queued without offset, and the course parents come from the quiz's own
     * "courses" field. A "courses" or "groups" value that is missing, null or an empty string
     * yields an empty array, so no rows are queued for it. Each quiz adds one to the
     * GroupSyncManager pending count for quizType.
     */
    private void saveQuizzesForCourse(JSONArray quizzes, String nid, int j) throws JSONException {
        for (int i = 0; i < quizzes.length(); i++) {

            JSONObject data = quizzes.getJSONObject(i);
            String quizNid = data.getString("nid");
            ObjectHandler.saveObject(quizType, quizNid, "content", data.toString());
            ObjectHandler.saveQuizQuestions(data);

            JSONArray courseNids = new JSONArray();
            if (data.has("courses") && !data.isNull("courses") && data.getString("courses").length() > 0) {
                courseNids = data.getJSONArray("courses");
            }

            JSONArray groupNIds = new JSONArray();
            if (data.has("groups") && !data.isNull("groups") && data.getString("groups").length() > 0) {
                groupNIds = data.getJSONArray("groups");
            }
            ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), quizNid, this.quizType);
            // Sends any removals still queued by earlier steps before the new group rows are
            // queued.
            flushPendingRemoveRelations();
            addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupNIds, this.quizType, quizNid, false, "");
            addManyToOneRelation(courseType, courseNids, quizType, quizNid);
            flushPendingAddRelations();

            GroupSyncManager.getInstance().incrementPending(this.quizType);
        }
    }

    /**
     * Saves the tags of a category and links them to it.
     */
    private void saveTagsForCategory(JSONArray response, String categoryId, String evetDataId) {
        try {
            // All category-to-tag rows are cleared first, so tags missing from this reply end up
            // unlinked. Each reply item carries a "tags" array; each tag is stored under its
            // tag_tid and linked to categoryId. The finally block removes the pending event also
            // when an item fails.
            ObjectHandler.clearRelations(this.categoryType, categoryId, ContentTypes.tagObjectType);
            for (int i = 0; i < response.length(); ++i) {
                final JSONArray categories = response.optJSONObject(i).getJSONArray("tags");
                for (int j = 0; j < categories.length(); ++j) {
                    final JSONObject data = categories.getJSONObject(j);
                    final String tagTid = data.getString("tag_tid");
                    ObjectHandler.saveObject(ContentTypes.tagObjectType, tagTid, "content", data.toString());
                    ObjectHandler.addRelation(ContentTypes.categoryObjectType, categoryId, ContentTypes.tagObjectType, tagTid, "");
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " saveTagsForCategory " + e.getMessage());
        } finally {
            PendingEvents.removePendingEvent(evetDataId);
        }
    }

    /**
     * Handles the chapter at index i of a plain chapter event; downloadPendingChapters calls it
     * once per index. A changed thumbnail_id deletes the previously stored image first. A chapter
     * that lists courses is not saved here: an ordered chapter request is queued for each of its
     * courses, and processEvent hands those "<chapterType>order-<course>" replies to
     * downloadPendingChaptersWithOrder. A chapter without courses is stored and detached from any
     * course. Either way its support documents and resources are requested.
     */
    private void downloadPendingChaptersforCourse(final JSONArray chapters, final JSONObject pendingObject, final int i) {
        try {
            final JSONObject data = this.getObjectProperty(this.chapterType, chapters.getJSONObject(i).getString("nid"), "content");
            if (!chapters.isNull(i)) {

                if (data != null && !data.isNull("thumbnail_id") && !data.getString("thumbnail_id").equals(chapters.getJSONObject(i).getString("thumbnail_id"))) {
                    this.deleteMetaImage(this.chapterType, data.getString("nid"));
                }

                if (!chapters.getJSONObject(i).isNull(this.courseType)) {
                    final JSONArray courses = chapters.getJSONObject(i).getJSONArray(this.courseType);
                    for (int j = 0; j < courses.length(); ++j) {
                        downloadChaptersForCourseWithOrderAsync(courses.getString(j));
                    }
                } else {
                    ObjectHandler.saveObject(this.chapterType, chapters.getJSONObject(i).getString("nid"), "content", chapters.getJSONObject(i).toString());

                    ObjectHandler.clearParentRelations(this.courseType, chapters.getJSONObject(i).getString("nid"), this.chapterType);
                }

                downloadSupportingDocsforChapterAsync(chapters.getJSONObject(i).getString("nid"));

                downloadResourcesForChapterAsync(chapters.getJSONObject(i).getString("nid"));
                downloadMetaImage(chapters.getJSONObject(i).getString("nid"), chapters.getJSONObject(i).getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
            }
        } catch (Exception e) {
            try {
                logger.error("FOR LOOP : method - downloadPendingChaptersforCourse" + "\n data = " + chapters.getJSONObject(i).toString() + "\n message:" + e.getMessage());
            } catch (Exception e1) {
                logger.error("Exception in downloadPendingChaptersforCourse" + "\n message:" + e1.getMessage());
                return;
            }
        }

        // The event is removed only while handling the last index, so it stays pending until the
        // caller has walked the whole array; an error on an item is logged and does not skip this
        // step, except when the failing item cannot even be read, where the method returns before
        // it.
        try {
            if (i == (chapters.length() - 1)) {
                pendingObject.getString("id");
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            }
        } catch (Exception ex) {
            logger.error("Exception in downloadPendingChaptersforCourse" + "\n message:" + ex.getMessage());
        }
    }


    /**
     * Handles the resource at index i of a resource list. Its group parents are cleared, but group
     * rows (offset i + 1) and the parent row under chapterType are queued only when courseNid is
     * non-null; processEvent passes the second event name segment for resourcesforchapter events
     * and null for plain resource or content events. Before saving, an html resource whose url
     * contains "sites/default" gets the url returned by getResourcePathFromUrl, which makes an
     * HTTP call. Webinar records and captions are fetched after the save.
     */
    private void downloadPendingResourcesforChapters(final JSONArray resources, final JSONObject pendingObject, final int i, String courseNid) {
        try {
            JSONArray courseNids = new JSONArray();
            JSONArray groups = null;

            try {
                final JSONObject data1 = this.getObjectProperty(AppConfig.getInstance().getValue("OBJECT_VIDEO"), resources.getJSONObject(i).getString("nid"), "content");
                if (!isEmptyObject(data1) && !data1.isNull("thumbnail_id") && !data1.getString("thumbnail_id").equals(resources.getJSONObject(i).getString("thumbnail_id"))) {
                    this.deleteMetaImage(AppConfig.getInstance().getValue("OBJECT_VIDEO"), data1.getString("nid"));
                }

                JSONObject resource = resources.getJSONObject(i);

                groups = new JSONArray();

                if (resource.has("group") && !resource.isNull("group")) {
                    groups = resource.getJSONArray("group");
                }

                ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), resource.getString("nid"), AppConfig.getInstance().getValue("OBJECT_VIDEO"));
                flushPendingRemoveRelations();
                if (resource.has("filetype") &&  !resource.isNull("filetype") && resource.getString("filetype").equals("html")) {
                    if(resource.getString("url").contains("sites/default")){
                        String url = getResourcePathFromUrl(resource.getString("nid"), resource.getString("filetype"));
                        resource.put("url", url);
                    }
                }
                ObjectHandler.saveObject(AppConfig.getInstance().getValue("OBJECT_VIDEO"), resource.getString("nid"), "content", resource.toString());

                if(courseNid != null) {
                    courseNids.put(courseNid);
                    addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groups, AppConfig.getInstance().getValue("OBJECT_VIDEO"), resource.getString("nid"), true, String.valueOf(i + 1));
                    // courseNid becomes the parent under chapterType, so for resourcesforchapter
                    // events the resource is linked to the chapter named in the event.
                    addManyToOneRelation(chapterType, courseNids, AppConfig.getInstance().getValue("OBJECT_VIDEO"), resource.getString("nid"));
                    flushPendingAddRelations();
                }


                final String contentType = CommonUtils.isEmptyJsonValue(resource, "type") ? null : resource.getString("type");
                final String webinarId = CommonUtils.isEmptyJsonValue(resource, "webinar_record_id") ? null
                                : resource.getString("webinar_record_id");

                        // A resource of type "webinar" with a webinar_record_id triggers
                        // saveWebinar, which fetches the record over HTTP and links it to this
                        // resource.
                        if ("webinar".equalsIgnoreCase(contentType) && webinarId != null) {
                            saveWebinar(webinarId, resource.getString("nid"));
                        }

                // Captions are taken only when the serialized resource mentions ".mp4" or ".m3u8"
                // anywhere; a captions value that is not an array is logged and skipped.
                if ((resource.toString().contains(".mp4") || resource.toString().contains(".m3u8") )&&
                    resource.has("captions")){
                    try{
                        downloadContentSubtitleResource(resource.getJSONArray("captions"), null);
                    }
                    catch (Exception ex){
                        logger.error("Content does not have captions");
                    }
                }

                final String thumbnailId = resource.isNull("thumbnail_id")?null:resource.getString("thumbnail_id");
                final String filetype = resource.isNull("filetype") ? null :resource.getString("filetype");
                final String thumbnailFilename = resource.isNull("thumbnail_filename") ? null : resource.getString("thumbnail_filename");
                this.onResourceSynced(resource.getString("nid"),AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"), thumbnailId, thumbnailFilename,filetype);
            } catch (Exception e) {
                logger.error("FOR LOOP : method - downloadPendingResourcesforChapters" + "\n data = " + resources.getJSONObject(i) + "\n message:" + e.getMessage());
            }

            // Removal happens at the last index, also when that item failed, since the inner catch
            // has already absorbed its error.
            if (i == (resources.length() - 1)) {

                PendingEvents.removePendingEvent(pendingObject.getString("id"));

            }

            return;
        } catch (Exception e) {
            logger.error("Exception in downloadPendingResourcesforChaptersTimeOut" + "\n message:" + e.getMessage());
        }

    }

    /**
     * Runs the per-index handler over the list; the handler removes the event when it reaches the
     * last index, so an empty list, which has no last index, is removed here directly.
     */
    private void downloadPendingResourcesForChapterList(final JSONArray resources, final JSONObject pendingObject, final String courseNid) {
        try {
            for (int i = 0; i < resources.length(); ++i) {
                downloadPendingResourcesforChapters(resources, pendingObject, i, courseNid);
            }
            if (resources.length() == 0) {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            }
        } catch (Exception ex) {
            logger.error("Exception in downloadPendingResourcesforChapters" + "\n message:" + ex.getMessage());
        }
    }



    /**
     * Runs after the last modified-object entry. The event is removed first; events whose name
     * ends in "-sync" stop there, while others schedule the next objects-modified poll through
     * CronManager from the "changed" value of the last entry. A last entry with changed "1500"
     * gives a request with ts=1500 and a SyncRequest carrying 1500L; an empty value becomes "0". A
     * non-numeric value fails Long.parseLong and is only logged, so no poll is scheduled, and an
     * empty data array schedules nothing.
     */
    private void removeObjectsModifiedPendingEvent(JSONObject pendingEventData, JSONArray data) {

        try {
            PendingEvents.removePendingEvent(pendingEventData.getString("id"));

            if (pendingEventData.getString("name").endsWith("-sync")) {
                return;
            }

            if (data.length() > 0) {

                String ts = data.getJSONObject(data.length() - 1).getString("changed");
                // userId is refilled from the session store when loadConfig left it empty, because
                // it names the cron entry.
                this.userId = (this.userId == null || this.userId.length() == 0) ? LoggerHolder.getLogger().getSessionStore().getUserId() : this.userId;
                final String name = "objectsmodified-" + this.userId;

                if (ts == null || ts.length() == 0) {
                    ts = "0";
                }
                final String url = ApiUrls.getModifiedObjects + "&ts=" + ts + "&version=" + AppConfig.getInstance().getValue("API_VERSION");

                CronManager.addCron(new SyncRequest(name, new QueryUrl(url), Long.valueOf(Long.parseLong(ts))));

            }


        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " removeObjectsModifiedPendingEvent " + e.getMessage());
        }
    }

    /**
     * Handles the course at index i of a "<courseType>order-<categoryNid>-<groupNid>" event, the
     * name downloadCoursesForCategoryAsync gives its request, so the third name segment is the
     * group id. Stale group links from SyncUtil.getDeletedObjectIds are dropped, the course is
     * stored, its category parents and chapter children are cleared and rebuilt from its own
     * arrays, and it is re-linked to the event's group. The event is removed only at the last
     * index.
     */
    private void downloadPendingCoursesforCategory(final JSONObject pendingObject, final JSONArray courses, final int i) {
        try {

            final String nid = pendingObject.getString("name").split("-")[2];
            final JSONObject course = courses.getJSONObject(i);

            try {
                final JSONObject data1 = this.getObjectProperty(this.courseType, course.getString("nid"), "content");
                if (!isEmptyObject(data1) && !data1.isNull("thumbnail_id") && !data1.getString("thumbnail_id").equals(course.getString("thumbnail_id"))) {
                    this.deleteMetaImage(this.courseType, data1.getString("nid"));
                }

                JSONArray id_groups = this.getCategoryGroups(course);

                ObjectHandler.saveObject(this.courseType, course.getString("nid"), "content", course.toString());
                String courseNid = course.getString("nid");
                final List<String> deletedIds = SyncUtil.getDeletedObjectIds(courseNid, id_groups);
                for (final String groupId : deletedIds) {
                    ObjectHandler.removeRelation(ContentTypes.groupObjectType, groupId, this.courseType, course.getString("nid"));
                }
                // The row to the event's own group is removed here and re-added below, so it
                // carries this reply's offset.
                ObjectHandler.removeRelation(ContentTypes.groupObjectType, nid, this.courseType, course.getString("nid"));
                ObjectHandler.clearParentRelations(this.categoryType, course.getString("nid"), this.courseType);
                ObjectHandler.clearRelations(this.courseType, course.getString("nid"), this.chapterType);
                flushPendingRemoveRelations();

                String nodeId =null;
                // With CHAPTER_ORDER_REQUIRED the group row gets offset i + 1, the course's
                // position in the reply; otherwise the offset is null.
                if (Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED"))) {
                    nodeId = String.valueOf(i + 1);
                }
                ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"),nid,this.courseType,course.getString("nid"),nodeId);
                addManyToOneRelationWithOffset(this.categoryType, course.getJSONArray(this.categoryType), this.courseType, course.getString("nid"), false, "");
                // Chapters are linked with their 1-based position in the course's chapter array as
                // offset.
                addOneToManyRelation(this.courseType, course.getString("nid"), this.chapterType, course.getJSONArray(this.chapterType), true);
                downloadMetaImage(course.getString("nid"), course.getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
                flushPendingAddRelations();
            } catch (Exception e) {
                logger.error("FOR LOOP : method - downloadPendingCoursesforCategory" + " data = " + courses.getJSONObject(i) + " message:" + e.getMessage());
            }

            if (i == (courses.length() - 1)) {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            }

        } catch (Exception ex) {
            logger.error("Exception in downloadPendingCoursesforCategory" + "\n message:" + ex.getMessage());
        }
    }


    /**
     * Applies a server "video_view_history_delete" command with operation "delete". Commands whose
     * changed value is not later than the stored install date are ignored: install 1000 with
     * changed 900 or 1000 returns early. Otherwise the records for param1 are deleted under the
     * course type, each related test collection loses its quiz results and is removed, and the
     * test_collection relations are cleared. courseType stays "course" unless client-constants
     * provides OBJECT_COURSE. Each result or collection failure is logged and the rest continue.
     */
    public static void processViewHistoryDelete(String data) {
        try {
            final JSONObject json = new JSONObject(data);
            String courseType = "course";

            if (AppConfig.getInstance().getJsonObject("client-constants") != null) {

                final JSONObject clientConstants = AppConfig.getInstance().getJsonObject("client-constants");


                try{

                    if (clientConstants.has("OBJECT_COURSE")) {
                        courseType = clientConstants.getString("OBJECT_COURSE");
                    }
                }
                catch (Exception ex){
                    LoggerHolder.getLogger().getLogger().error(LOG_TAG + " " + ex.getMessage());
                }
            }
            if (json.has("command")) {
                if (json.getString("command").equalsIgnoreCase("video_view_history_delete") && json.getString("operation").equalsIgnoreCase("delete")) {
                    // Both values are parsed as longs; a missing install date or a non-numeric
                    // changed value throws and is only logged by the outer handler.
                    long installDate = Long.parseLong(LoggerHolder.getLogger().getSessionStore().getUserValue("KEY_INSTALL_DATE"));
                    long modifiedActionDate = Long.parseLong(json.getString("changed"));
                    if (modifiedActionDate <= installDate) {
                        return;
                    }
                    String vvhid = json.getString("param1");

                    int recordCount=ObjectHandler.deleteRecords(vvhid,courseType);


                    LoggerHolder.getLogger().getLogger().error(" Total record  deleted for VVH ID "+vvhid+" record deleted "+recordCount);
                    String testCollection = ObjectHandler.getRelatedObjects(courseType, vvhid,"test_collection");
                    // getRelatedObjects returns text; only a non-empty value starting with "{" is
                    // parsed, so any other reply skips the test collection cleanup.
                    if ((testCollection.length() > 0) && (testCollection.startsWith("{"))) {
                        final JSONArray testCollectionResult = new JSONObject(testCollection).getJSONArray("test_collection");
                        for (int index = 0; index < testCollectionResult.length(); index++) {
                            String testCollectionId = testCollectionResult.getJSONObject(index).getString("nid");
                            try {
                                String testCollectionResultStr = ObjectHandler.getRelatedObjects("test_collection", testCollectionId, "quiz_result");
                                JSONArray deletedTestCollecionResult = new JSONObject(testCollectionResultStr).getJSONArray("quiz_result");
                                for (int indexQuiz = 0; indexQuiz < deletedTestCollecionResult.length(); indexQuiz++) {
                                    try {
                                        ObjectHandler.removeObject("quiz_result", deletedTestCollecionResult.getJSONObject(indexQuiz).getString("result_id"));
                                    } catch (Exception ex) {
                                        LoggerHolder.getLogger().getLogger().error(LOG_TAG + " Test Collection Result" + ex.getMessage());
                                    }
                                }

                                ObjectHandler.removeObject("test_collection", testCollectionId);
                            } catch (Exception ex) {
                                LoggerHolder.getLogger().getLogger().error(LOG_TAG + " Test Collection Result" + ex.getMessage());
                            }

                        }
                        ObjectHandler.clearRelations(courseType, vvhid,"test_collection");
                    }

                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(" processModifiedContent " + e.getMessage());
        }


    }


    /**
     * Requests fresh metadata for one object and picks the event key that routes the reply: video
     * gives "resourcecontent-<nid>" (downloadPendingResourceContentMeta), book "book-", support
     * doc "supportdoc-" and subtitle "contentSubtitle-", whose request also uses the
     * CLIPPING_CAPTION_API segment in place of OBJECT_VIDEO. A type matching none of these leaves
     * the key empty. For videos with VIDEO_INDEX_ENABLED a second request keyed "videoindex-<nid>"
     * is made first.
     */
    private void downloadSingleResourceMeta(String nid, String changed, String type) {
        try {
            long ts = new Date().getTime();
            String url = "";
            String value = "";
            String urlDownload = AppConfig.getInstance().getValue("OBJECT_VIDEO");
            if (type.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO"))) {
                value = "resourcecontent-" + nid;
            } else if (type.equals(this.bookType)) {
                value = "book-" + nid;
            } else if (type.equals(this.supportDocsType)) {
                value = "supportdoc-" + nid;
            }else if(type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))){
                urlDownload = AppConfig.getInstance().getValue("CLIPPING_CAPTION_API");
                value = "contentSubtitle-"+nid;
            }

           if(type.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO")) && Boolean.parseBoolean(AppConfig.getInstance().getValue("VIDEO_INDEX_ENABLED"))) {
               String videoIndexUrl = ApiUrls.getVideoIndex + "&nid=" + nid + "&ts=" + ts;
               Form.downloadForm(videoIndexUrl, "videoindex-" + nid);
            }

            // The URL splices the chosen segment between "/api/get" and "fromid" on the configured
            // PORTALDOMAIN instead of using an ApiUrls constant.
            url = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get"+ urlDownload + "fromid?nid=" + nid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&changed=" + changed + "&version=" + AppConfig.getInstance().getValue("API_VERSION") + "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT");

            Form.downloadForm(url, value);


        } catch (Exception ex) {
            logger.error("Exception in downloadSingleResourceMeta" + " message" + ex.getMessage());
        }
    }

    private void downloadMetaImage(String nid, String thumbnailFilename, String preset, String downloadAsync) {
    }

    /**
     * Queues the cross product of jsonArray and relJsonArray as removal rows; nothing is removed
     * until flushPendingRemoveRelations runs.
     */
    private void removeManyToManyRelation(final String objecttype, final JSONArray jsonArray, final String relObjectType, final JSONArray relJsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                for (int j = 0; j < relJsonArray.length(); ++j) {
                    try {
                        this.pendingRemoveRelations.add("{\"objecttype\":\"" + objecttype + "\",\"objectid\":\"" + jsonArray.getString(i) + "\",\"relobjecttype\":\"" + relObjectType + "\",\"relobjectid\":\"" + relJsonArray.getString(j) + "\"}");
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("FOR LOOP : method - removeManyToManyRelation" + "\n data = " + relJsonArray.getString(i) + "  " + e.getMessage());
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("Exception in removeManyToManyRelation" + "\n message:" + ex.getMessage());
        }
    }

    /**
     * Stores each group object under its nid; a failing entry is logged and the rest continue.
     * processEvent removes the event after this returns, since nothing here does.
     */
    private void saveGroupMeta (JSONArray groups) {

            if (groups == null || groups.length() == 0) {
                return;
            }

            for (int i=0;i<groups.length();i++) {
                try {
                    String group_nid = groups.getJSONObject(i).getString("nid");
                    ObjectHandler.saveObject(AppConfig.getInstance().getValue("OBJECT_GROUP"), group_nid, "content", groups.getJSONObject(i).toString());

                } catch (Exception ex){
                    logger.error("saveGroupMeta: " + ex.getMessage());
                }

            }

    }

    /**
     * Stores each batch schedule and links it to its groups. The finally block removes the event
     * on every path, including the early return for a null or empty list. A failing schedule is
     * logged with its index and the loop continues.
     */
    private void saveBatchSchedule(JSONArray batchSchedules, String eventId) {
        try {
            if (batchSchedules == null || batchSchedules.length() == 0) {
                return;
            }

            for (int i = 0; i < batchSchedules.length(); i++) {
                try {


                    String batchScheduleNid = batchSchedules.getJSONObject(i).getString("nid");

                    ObjectHandler.saveObject(this.batchScheduleType, batchScheduleNid, "content", batchSchedules.getJSONObject(i).toString());

                    if (batchSchedules.getJSONObject(i).has("groups")) {
                        try{
                            JSONArray groups = batchSchedules.getJSONObject(i).getJSONArray("groups");
                            for (int j = 0; j < groups.length(); j++) {
                                // The relation type is read from client-constants BATCH_SCHEDULE
                                // again here instead of from batchScheduleType.
                                ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), groups.getString(j), AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), batchSchedules.getJSONObject(i).getString("nid"),"");

                            }
                        }catch (JSONException ex){
                            // "groups" holds a single group id instead of an array
                            String batchScheduleNID = batchSchedules.getJSONObject(i).getString("groups");
                            ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_GROUP"), batchScheduleNID,AppConfig.getInstance().getJsonObject("client-constants").getString("BATCH_SCHEDULE"), batchSchedules.getJSONObject(i).getString("nid"),"");
                        }

                    }

                } catch (Exception ex) {
                    logger.error("saveBatchSchedule: i: "+i+" "+ ex.getMessage());

                }

            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error("saveBatchSchedule " + e.getMessage());
        } finally {
            PendingEvents.removePendingEvent(eventId);
        }
    }

    /**
     * Stores each chapter nested in a course with only the nids of its resources and support
     * documents, keeping the full nested objects for the savers called at the end. Group rows and
     * the course–chapter row get offset courseIndex + 1, the course's position, so each chapter of
     * a course at index 2 gets "3". The course–chapter row is removed before it is re-added with
     * that offset. Each chapter adds one to the pending count for chapterType.
     */
    private void saveChaptersForCourse(JSONArray chapters, String nid, int courseIndex) throws JSONException {
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.getJSONObject(i);
            String chapterNid = chapters.getJSONObject(i).getString("nid");

            // The videoObjectType and "support_docs" arrays must exist; a missing one throws
            // through saveCourseDetails and ends the remaining work for that category.
            JSONArray resources = chapter.getJSONArray(ContentTypes.videoObjectType);
            JSONArray supportDocs = chapter.getJSONArray("support_docs");
            chapter.remove(ContentTypes.videoObjectType);
            chapter.remove("support_docs");
            JSONArray resourceNids = new JSONArray();
            for (int k = 0; k < resources.length(); k++) {
                resourceNids.put(resources.getJSONObject(k).getString("nid"));
            }
            chapter.put(ContentTypes.videoObjectType, resourceNids);

            JSONArray supportDocNids = new JSONArray();
            for (int k = 0; k < supportDocs.length(); k++) {
                supportDocNids.put(supportDocs.getJSONObject(k).getString("nid"));
            }
            chapter.put("support_docs", supportDocNids);

            JSONArray groupNIds = new JSONArray();

            if (chapter.has("group") && !chapter.isNull("group")) {
                groupNIds = chapter.getJSONArray("group");
            }
            ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), chapterNid, this.chapterType);
            flushPendingRemoveRelations();
            addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupNIds, this.chapterType, chapterNid, true, String.valueOf(courseIndex + 1));
            flushPendingAddRelations();
            ObjectHandler.saveObject(this.chapterType, chapterNid, "content", chapter.toString());

            ObjectHandler.removeRelation(this.courseType, nid, this.chapterType, chapterNid);
            ObjectHandler.addRelation(this.courseType, nid, this.chapterType, chapterNid, String.valueOf(courseIndex + 1));


            saveSupportDocsForChapter(supportDocs);
            saveResourcesForChapter(resources, chapterNid);
            GroupSyncManager.getInstance().incrementPending(this.chapterType);
        }
    }

    /**
     * Stores each nested resource and links it to the chapter. i is incremented before use, so the
     * first resource gets offset "1" and the second "2" on both its group rows and the chapter
     * row. Objects and the chapter relation use ContentTypes.videoObjectType while group relations
     * use the OBJECT_VIDEO config value. saveSubtitlesForCourse then fetches each caption over
     * HTTP before the next resource is handled.
     */
    private void saveResourcesForChapter(JSONArray resources, String chapterNid) throws JSONException {
        int i = 0;
        while (i < resources.length()) {
            JSONObject resource = resources.getJSONObject(i);
            String resourceNid = resource.getString("nid");
            JSONArray groupIds = new JSONArray();
            if (resource.has("group") && !resource.isNull("group")) {
                groupIds = resource.getJSONArray("group");
            }
            ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), resourceNid, AppConfig.getInstance().getValue("OBJECT_VIDEO"));
            flushPendingRemoveRelations();
            String groupType = AppConfig.getInstance().getValue("OBJECT_GROUP");
            String videoType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
            i++;
            addManyToOneRelationWithOffset(groupType, groupIds, videoType, resourceNid, true, String.valueOf(i));
            flushPendingAddRelations();
            ObjectHandler.saveObject(ContentTypes.videoObjectType, resourceNid, "content", resource.toString());
            ObjectHandler.removeRelation(this.chapterType, chapterNid, ContentTypes.videoObjectType, resourceNid);
            ObjectHandler.addRelation(this.chapterType, chapterNid, ContentTypes.videoObjectType, resourceNid, String.valueOf(i));
            saveSubtitlesForCourse(resource);
            GroupSyncManager.getInstance().incrementPending(ContentTypes.videoObjectType);
        }
    }

    /**
     * Stores each webinar record and links it to the video nid taken from the event name. A
     * missing entry makes optJSONObject return null, which throws and ends the loop; the finally
     * block still removes the event.
     */
    private void saveWebinarRecord(JSONArray webinarRecords, String nid, String evetDataId) {
        try {
            for (int i = 0; i < webinarRecords.length(); i++) {
                JSONObject data = webinarRecords.optJSONObject(i);
                String webinarRecordNid = data.optString("nid");
                ObjectHandler.saveObject("webinar_record", webinarRecordNid, "content", data.toString());
                ObjectHandler.addRelation("webinar_record", webinarRecordNid, ContentTypes.videoObjectType, nid, "");
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " saveWebinarRecord " + e.getMessage());
        } finally {
            PendingEvents.removePendingEvent(evetDataId);
        }
    }



    /**
     * Handles a category event. Categories with status "0" are removed together with their
     * "subject" records and skipped. Others have a changed thumbnail's old image deleted, their
     * group parents replaced when OBJECT_GROUP is set, and their tags requested. When metasync is
     * off, an ordered course list is also requested for each of the user's groups under
     * "<courseType>order-<categoryNid>-<groupId>", which processEvent routes to
     * downloadPendingCoursesWithOrder. Per-item errors are logged and the loop continues; the
     * event is removed in finally.
     */
    private void downloadPendingCategories(final JSONArray data, final JSONObject pendingObject) {
        String eventId = null;
        try {
            eventId = pendingObject.getString("id");
            for (int i = 0; i < data.length(); i++) {
                try {
                    final JSONObject category = (JSONObject) data.get(i);
                    String categoryNid=String.valueOf(category.get("nid"));
                    if(category.has("status") && category.getString("status").equals("0")){

                        ObjectHandler.removeObject(this.categoryType, categoryNid);
                        ObjectHandler.deleteRecords(categoryNid,"subject");
                        continue;

                    }

                    JSONArray groups = this.getCategoryGroups(category);
                    LoggerHolder.getLogger().getSessionStore().getUserId();
                    JSONArray userGroupIds = ObjectHandler.getUserGroupIds();
                    final String storedCategory = ObjectHandler.getObjectProperty(this.categoryType, categoryNid, "content");
                    if (storedCategory != null && storedCategory.length() > 0 && !isEmptyObject(category)) {
                        final JSONObject data2 = new JSONObject(storedCategory);
                        // The stored copy is read before saveObject below, so the thumbnail
                        // comparison is against the previous version.
                        if (!data2.isNull("thumbnail_id") && !data2.getString("thumbnail_id").equals(category.getString("thumbnail_id"))) {
                            this.deleteMetaImage(this.categoryType, data2.getString("nid"));
                        }
                    }
                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), category.getString("nid"), this.categoryType);
                    ObjectHandler.saveObject(this.categoryType, category.getString("nid"), "content", category.toString());
                    // Group parents are cleared above even when OBJECT_GROUP is empty, but new
                    // ones are queued only when it is set.
                    if (AppConfig.getInstance().getValue("OBJECT_GROUP") != null && !AppConfig.getInstance().getValue("OBJECT_GROUP").equals("")) {
                        addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groups, this.categoryType, category.getString("nid"), false, "");
                        flushPendingAddRelations();
                    }
                    if (!isMetaSyncEnabled()) {
                        for (int j = 0; j < userGroupIds.length(); ++j) {
                            final long timestamp = new Date().getTime();
                            final String eventName = this.courseType + "order-" + category.getString("nid") + "-" + userGroupIds.getString(j);
                            this.downloadCoursesForCategoryAsync(category.getString("nid"), userGroupIds.getString(j), String.valueOf(timestamp), eventName);
                        }
                    }
                    downloadMetaImage(category.getString("nid"), category.getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
                    downloadTagsForCategoryAsync(category);
                } catch (Exception e) {
                    logger.error("invalid eventData Error: " + e.getMessage());
                }
            }
        } catch (Exception ex) {
            logger.error("Exception in downloadPendingCategories " + ex.getMessage());
        } finally {
            PendingEvents.removePendingEvent(eventId);
        }

    }


    /**
     * Handles book lists. intervalType is the course nid from a "booksforcourse-<nid>" event, or
     * null for a plain "book" event; when set, all course–book rows of that course are cleared
     * first and each listed book is linked back, so books absent from the list end up unlinked.
     * Non-html books whose url contains "sites/default" get the url from getResourcePathFromUrl.
     * Group rows get offset i + 1. A failing book is logged; the event is removed after the loop
     * unless reading the list itself fails.
     */
    private void downloadPendingBooksforCourse(final JSONArray books, final JSONObject pendingObject, final String intervalType) {
        try {
            JSONArray courses = new JSONArray();
            if (intervalType != null) {
                courses.put(0, intervalType);
                ObjectHandler.clearRelations(this.courseType, intervalType, this.bookType);
            }
            for (int i = 0; i < books.length(); ++i) {

                JSONObject book = books.getJSONObject(i);
                String bookNid = book.getString("nid");
                try {
                    // Read before saveObject so a thumbnail change can delete the previously
                    // stored image.
                    JSONObject data1 = this.getObjectProperty(this.bookType, bookNid, "content");
                    if(!book.getString("filetype").equals("html")){
                        if(book.getString("url").contains("sites/default")){
                            String url = getResourcePathFromUrl(bookNid, book.getString("filetype"));
                            book.put("url", url);
                        }
                    }
                    if (data1 != null && !data1.isNull("thumbnail_id") && !data1.getString("thumbnail_id").equals(book.getString("thumbnail_id"))) {
                        this.deleteMetaImage(this.bookType, data1.getString("nid"));
                    }
                    JSONArray groups = new JSONArray();
                    if (book.has("group") && !book.isNull("group")) {
                        groups = book.getJSONArray("group");
                    }

                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), bookNid, this.bookType);
                    addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groups, this.bookType, bookNid, true, String.valueOf(i + 1));
                    ObjectHandler.saveObject(this.bookType, bookNid, "content", book.toString());

                    if (intervalType != null) {
                        courses.put(0, intervalType);
                        addManyToOneRelation(this.courseType, courses, this.bookType, bookNid);
                    }
                    flushPendingAddRelations();
                } catch (Exception ex) {
                    logger.error("FOR LOOP : method - downloadPendingBooksforCourse" + "\n data = " + book.toString() + "\n message:" + ex.getMessage());
                }

            }

            final String eventId = pendingObject.getString("id");
            PendingEvents.removePendingEvent(eventId);
        } catch (Exception ex) {
            logger.error("Exception in downloadPendingBooksforCourse" + "\n message:" + ex.getMessage());
        }

    }

    /**
     * Handles the course at index i of a plain course event. With a group type configured and
     * CHAPTER_ORDER_REQUIRED, it compares the categories the course now lists with those each of
     * the user's groups already stores and, for the categories picked by JsonLists.intersect and
     * JsonLists.firstEquals, requests a fresh ordered course list. It then requests the course's
     * books and quizzes. The event is removed at the last index even when that course failed.
     */
    private void downloadPendingCourseRelations(final JSONObject pendingObject, final JSONArray departments, final int i) {


        try {

            JSONObject data1 = this.getObjectProperty(this.courseType, departments.getJSONObject(i).getString("nid"), "content");
            if (data1 != null && !data1.isNull("thumbnail_id") && !data1.getString("thumbnail_id").equals(departments.getJSONObject(i).getString("thumbnail_id"))) {
                this.deleteMetaImage(this.courseType, data1.getString("nid"));
            }

            if (departments.getJSONObject(i) != null) {

                if (AppConfig.getInstance().getValue("OBJECT_GROUP") != null && AppConfig.getInstance().getValue("OBJECT_GROUP").length() > 0 && Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED"))) {
                    if (pendingObject.getString("name").split("-")[1] != null) {
                        JSONArray departmentIds = ObjectHandler.getUserGroupIds();
                        if (departmentIds != null) {
                            for (int j = 0; j < departmentIds.length(); ++j) {

                                // For the meadowtextiles client, one fixed group id is left out.
                                if (!ClientFlags.meadowTextiles || !departmentIds.getString(j).equals("396390")) {
                                    // getGroupObjects returns a JSON array of JSON-encoded
                                    // objects, so each entry is parsed again to reach its nid.
                                    JSONArray previousIds = new JSONArray(ObjectHandler.getGroupObjects(this.categoryType, departmentIds.getString(j)));
                                    final JSONArray currentIds = departments.getJSONObject(i).getJSONArray(this.categoryType);
                                    final JSONArray previousNIds = new JSONArray();
                                    for (int k = 0; k < previousIds.length(); ++k) {
                                        JSONObject previousId = new JSONObject(previousIds.getString(k));
                                        previousNIds.put(previousId.getString("nid"));
                                    }

                                    JSONArray availableIds = JsonLists.intersect(currentIds, previousNIds);
                                    for (int l = 0; l < previousIds.length(); ++l) {
                                        JSONObject previousId = new JSONObject(previousIds.getString(l));
                                        String previousNId = previousId.getString("nid");
                                        if (JsonLists.firstEquals(availableIds, previousNId)) {
                                            // Event names follow
                                            // "<courseType>order-<categoryNid>-<groupId>", which
                                            // processEvent routes to
                                            // downloadPendingCoursesWithOrder.
                                            final double timestamp = CommonUtils.nowMillis();
                                            final String eventName = this.courseType + "order-" + previousNId + "-" + departmentIds.getString(j);
                                            this.downloadCoursesForCategoryAsync(previousNId, departmentIds.getString(j), String.valueOf(timestamp), eventName);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                downloadBooksforCourseAsync(departments.getJSONObject(i).getString("nid"));
                downloadQuizOfCourseAsync(departments.getJSONObject(i).getString("nid"));
                downloadMetaImage(departments.getJSONObject(i).getString("nid"), departments.getJSONObject(i).getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
            }
        } catch (Exception ex) {
            String message = null;
            try {
                message = "FOR LOOP : method - downloadPendingCoursesforCategory" + "\n data = " + departments.getJSONObject(i) + "\n message:" + ex.getMessage();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            logger.error(message);
        }

        if (i == (departments.length() - 1)) {
            try {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            } catch (JSONException ex) {
                logger.error(ex.getMessage());
            }
        }

    }

    private void initLogger() {

        this.logger = LoggerHolder.getLogger().getLogger();
    }

    /**
     * Replaces each folder object by removing it and saving the new content; a failing entry is
     * logged and the loop continues. The event is removed by processEvent, not here.
     */
    private void downloadModifiedFolders(final JSONArray data) {
        for (int i = 0; i < data.length(); ++i) {
            String message = null;
            try {
                final JSONObject folder = data.getJSONObject(i);
                if (folder == null) {
                    continue;
                }
                ObjectHandler.removeObject("folder", folder.getString("nid"));
                ObjectHandler.saveObject("folder", folder.getString("nid"), "content", folder.toString());

            } catch (Exception e) {
                try {
                    message = "FOR LOOP : method - downloadModifiedFolder" + "\n data = " + data.getJSONObject(i).toString();
                } catch (JSONException ex) {
                    logger.error("FOR LOOP : method - downloadModifiedFolder error while building error message: " + ex.getMessage());
                }
                logger.error(message + "  " + e.getMessage());
            }

        }
    }

    /**
     * Rewrites the stored user's "groups" with the server's group nids when
     * CommonUtils.differenceJsonArray(server ids, stored ids) is non-empty, and mirrors the list
     * into the "currentuser" object with id "1" when uId is the session user. Entries without a
     * nid are logged and left out. A stored user without a groups array ends in the JSONException
     * handler.
     */
    private void updateUserGroups(final JSONArray data, final String uId) {
        try {
            final JSONArray groupIds = new JSONArray();
            for (int l = 0; l < data.length(); ++l) {
                try {
                    groupIds.put(data.getJSONObject(l).getString("nid"));
                } catch (JSONException eGroupId) {
                    LoggerHolder.getLogger().getLogger().error(LOG_TAG + " updateUserGroup " + eGroupId.getMessage());
                }
            }
            final String userData = ObjectHandler.getObjectProperty("user", uId, "content");
            final JSONObject userObject = new JSONObject(userData);
            final JSONArray idsInLocal = userObject.getJSONArray("groups");
            final JSONArray idsNotLocal = CommonUtils.differenceJsonArray(groupIds, idsInLocal);
            if (idsNotLocal.length() > 0) {
                userObject.put("groups", groupIds);
                ObjectHandler.saveObject("user", uId, "content", userObject.toString());
                if (LoggerHolder.getLogger().getSessionStore().getUserId().equals(uId)) {
                    final JSONObject currentUserObject = new JSONObject(ObjectHandler.getObjectProperty("currentuser", "1", "content"));
                    currentUserObject.put("groups", groupIds);
                    ObjectHandler.saveObject("currentuser", "1", "content", currentUserObject.toString());
                }
            }
        } catch (JSONException e) {
            LoggerHolder.getLogger().getLogger().error("uid " + uId + " data " + data.toString());
            LoggerHolder.getLogger().getLogger().error("updateUserGroup " + e.getMessage());
        }
    }

    /**
     * Runs downloadPendingCourseRelations for each index; that method removes the event at the
     * last index, so only an empty list is removed here.
     */
    private void downloadPendingCourses(final JSONArray courses, final JSONObject pendingObject) {
        try {
            for (int i = 0; i < courses.length(); ++i) {
                downloadPendingCourseRelations(pendingObject, courses, i);
            }
            if (courses.length() == 0) {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            }



        } catch (Exception ex) {
            logger.error("Exception in downloadPendingCoursesforCategory" + "\n message:" + ex.getMessage());
        }

    }

    /**
     * Support-document counterpart of downloadPendingBooksforCourse: intervalType is the chapter
     * nid from "supportdocsforchapter-<nid>" or null for "supportdoc", and when set the
     * chapter–support-doc rows of that chapter are cleared and rebuilt from the list. A filetype
     * that is missing, null or the text "null" is treated as "content", which is not "html", so
     * such documents also go through the url rewrite.
     */
    private void downloadPendingSupportDocsforChapter(final JSONArray supportDocs, final JSONObject pendingObject, final String intervalType) {
        try {
            JSONArray chapters = new JSONArray();
            if (intervalType != null) {
                chapters.put(0, intervalType);
                ObjectHandler.clearRelations(this.chapterType, intervalType, this.supportDocsType);
            }
            for (int i = 0; i < supportDocs.length(); ++i) {

                JSONObject supportDoc = supportDocs.getJSONObject(i);
                String supportDocNid = supportDoc.getString("nid");
                try {
                    JSONObject supportDocMeta = this.getObjectProperty(this.supportDocsType, supportDocNid, "content");
                    String filetype = "content";
                    if (supportDoc.has("filetype") && !supportDoc.isNull("filetype") && !supportDoc.get("filetype").toString().equals("null")) {
                        filetype = supportDoc.getString("filetype");
                    }
                    if(!filetype.equals("html")){
                        if(supportDoc.getString("url").contains("sites/default")){
                            String url = getResourcePathFromUrl(supportDocNid, filetype);
                            supportDoc.put("url", url);
                        }
                    }
                    if (supportDocMeta != null && (!supportDocMeta.isNull("thumbnail_id") && !supportDocMeta.getString("thumbnail_id").equals(supportDoc.getString("thumbnail_id"))) ) {
                        this.deleteMetaImage(this.supportDocsType, supportDocMeta.getString("nid"));
                    }
                    JSONArray groups = new JSONArray();
                    if (supportDoc.has("group") && !supportDoc.isNull("group") )  {
                        groups = supportDoc.getJSONArray("group");
                    }

                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), supportDocNid, this.supportDocsType);
                    addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groups, this.supportDocsType, supportDocNid, true, String.valueOf(i + 1));
                    ObjectHandler.saveObject(this.supportDocsType, supportDocNid, "content", supportDoc.toString());

                    if (intervalType != null) {
                        chapters.put(0, intervalType);
                        addManyToOneRelation(this.chapterType, chapters, this.supportDocsType, supportDocNid);
                    }
                    flushPendingAddRelations();
                } catch (Exception ex) {
                    logger.error("FOR LOOP : method - downloadPendingSupportDocsforChapter" + "\n data = " + supportDoc.toString() + "\n message:" + ex.getMessage());
                }

            }
            final String eventId = pendingObject.getString("id");
            PendingEvents.removePendingEvent(eventId);
        } catch (Exception ex) {
            logger.error("Exception in downloadPendingSupportDocsforChapter" + "\n message:" + ex.getMessage());
        }

    }

    private void processTestCollection(final JSONObject testCollection) {
    }

    /**
     * Reads the content type names from client-constants and user values from the session store.
     * Only JSONException is caught: a missing key stops the remaining assignments and leaves those
     * fields null, which makes processEvent call this again before the next event.
     */
    private void loadConfig() {
        try {
            final JSONObject clientConstants = AppConfig.getInstance().getJsonObject("client-constants");
            this.categoryType = clientConstants.getString("OBJECT_CATEGORY");
            this.courseType = clientConstants.getString("OBJECT_COURSE");
            this.chapterType = clientConstants.getString("OBJECT_CHAPTER");
            this.quizType = clientConstants.getString("OBJECT_QUIZ");
            this.bookType = clientConstants.getString("OBJECT_BOOK");
            this.supportDocsType = clientConstants.getString("OBJECT_SUPPORT_DOCS");
            this.videoIndexType = AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX");
            this.installKey = LoggerHolder.getLogger().getSessionStore().getUserValue("KEY_INSTALL_DATE");
            this.userId = LoggerHolder.getLogger().getSessionStore().getUserId();
            this.currentUser = this.getObjectProperty("currentuser", "1", "content");
            this.batchScheduleType = clientConstants.getString("BATCH_SCHEDULE");

        } catch (JSONException e) {

            logger.error("Error getting config " + e.getMessage());
        }
    }

    /**
     * Requests a course's books under "booksforcourse-<nid>", which processEvent routes to
     * downloadPendingBooksforCourse with the nid as the course. The timestamp is held as a double,
     * so it is appended in exponent form, e.g. 1234567890123 becomes 1.234567890123E12.
     */
    private void downloadBooksforCourseAsync(final String nid) {
        try {
            final double ts = new Date().getTime();
            String url = ApiUrls.getBooksOfCourse + "&nid=" + nid + "&t=" + ts;
            Form.downloadForm(url, "booksforcourse-" + nid);


        } catch (Exception ex) {
            logger.error("Exception in downloadBooksforCourseAsync" + " message" + ex.getMessage());
        }
    }

    /**
     * Requests one tag under "<tagType>-<tagTid>", the event name processEvent hands to
     * saveTagsForCategory with tagTid in the category position; changed is sent as the ts
     * parameter.
     */
    private void downloadTagAsync(final String tagTid, final String changed) {
        final String url = ApiUrls.getTagsById + "&tag_id=" + tagTid + "&ts=" + changed;
        Form.downloadForm(url, ContentTypes.tagObjectType + "-" + tagTid);
    }

    /**
     * Stores each nested book, replaces its group parents without offset and links it to course
     * nid with offset i + 1. The group array is read from the key named by the OBJECT_GROUP value
     * itself, not from "group". Each book adds one to the pending count for bookType.
     */
    private void saveBooksForCourse(JSONArray books, String nid) throws JSONException {

        int i = 0;
        while (i < books.length()) {
            JSONObject book = books.getJSONObject(i);
            String bookNid = book.getString("nid");
            ObjectHandler.saveObject(this.bookType, bookNid, "content", book.toString());
            JSONArray groupIds = new JSONArray();
            String groupKey = AppConfig.getInstance().getValue("OBJECT_GROUP");
            if (book.has(groupKey) && !book.isNull(groupKey)) {
                groupIds = book.getJSONArray(groupKey);
            }

            ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), bookNid, this.bookType);
            addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupIds, this.bookType, bookNid, false, "");
            flushPendingAddRelations();
            int count = i + 1;
            ObjectHandler.addRelation(this.courseType, nid, this.bookType, bookNid, String.valueOf(count));


            GroupSyncManager.getInstance().incrementPending(this.bookType);

            ++i;
        }

    }

    /**
     * Requests a category's tags by its tid but names the event by its nid, so saveTagsForCategory
     * receives the category nid and links the tags under it.
     */
    private void downloadTagsForCategoryAsync(JSONObject category) {
        try {
            final String categoryId = category.getString("tid");
            final String categoryNid = category.getString("nid");
            String eventName = ContentTypes.tagObjectType + "-" + categoryNid;
            String url = ApiUrls.getTagsById + "&cat_id="+categoryId;
            Form.downloadForm(url, eventName);

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " saveTagsForCategory " + ex.getMessage());
        }
    }

    /**
     * Treats null, a zero-length array and an array holding a single null as empty; an error while
     * checking returns false.
     */
    private boolean isEmptyArray(final JSONArray object) {
        if (object == null) {
            return true;
        }
        try {
            return (object.length() == 1 && object.isNull(0)) || object.length() <= 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A missing or non-array "group" value is logged and yields an empty array, so callers clear
     * group relations without adding new ones.
     */
    private JSONArray getCategoryGroups(final JSONObject category) {
        JSONArray groups = new JSONArray();
        try {
            groups = category.getJSONArray("group");
        } catch (Exception e) {
            logger.error("Exception in getCategoryGroups" + "\n message:" + e.getMessage());
        }
        return groups;
    }

    /**
     * Requests the user's products under "product-<uid>", which processEvent routes to
     * downloadPendingUserProducts.
     */
    private void downloadUserProducts() {
        try {
            String url = ApiUrls.getUserProducts + "&uid=" + userId;
            Form.downloadForm(url, "product-" + userId);

        } catch (Exception e) {
            logger.error("Exception in downloadUserProducts" + " message" + e.getMessage());
        }
    }


    /**
     * Requests a course's quizzes under "quizofcourse-<nid>", routed by processEvent to
     * syncDownloadQuiz with the nid as the course; as in downloadBooksforCourseAsync the double
     * timestamp is appended in exponent form.
     */
    private void downloadQuizOfCourseAsync(String nid) {
        try {
            double ts = new Date().getTime();
            String url = ApiUrls.getQuizzesOfCourse + "&nid=" + nid + "&t=" + ts;
            Form.downloadForm(url, "quizofcourse-" + nid);

        } catch (Exception ex) {
            logger.error("Exception in downloadQuizOfCourseAsync" + " message" + ex.getMessage());
        }
    }

    /**
     * Requests one batch schedule under "<batchScheduleType>-<nid>", which processEvent routes to
     * saveBatchSchedule.
     */
    private void addBatchScheduleForDownload(String nid, String changed) {
        try {
            String url = ApiUrls.getBatchScheduleById + "&nid=" + nid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&auth=true&changed=" + changed + "&version=" + AppConfig.getInstance().getValue("API_VERSION");
            Form.downloadForm(url, this.batchScheduleType + "-" + nid);


        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("addBatchScheduleForDownload: nid: " + nid + " Error: " + ex.getMessage());
        }

    }

    /**
     * Stores each nested support document and rebuilds its links: group parents get offset i + 1
     * and the chapters listed in its own chapterType field become parents. The group array is read
     * from the key named by OBJECT_GROUP; a value that is missing, null or prints as empty text
     * leaves the array empty, so getJSONArray is never called on an empty string. Each document
     * adds one to the pending count for supportDocsType.
     */
    private void saveSupportDocsForChapter(JSONArray supportDocs) throws JSONException {

        int i = 0;
        while (i < supportDocs.length()) {
            JSONObject supportDoc = supportDocs.getJSONObject(i);
            String supportDocNid = supportDoc.getString("nid");

            JSONArray groupIds = new JSONArray();
            JSONArray chapterIds = new JSONArray();
            if (supportDoc.has(AppConfig.getInstance().getValue("OBJECT_GROUP")) && !supportDoc.isNull(AppConfig.getInstance().getValue("OBJECT_GROUP")) && supportDoc.get(AppConfig.getInstance().getValue("OBJECT_GROUP")).toString().length() > 0) {
                groupIds = supportDoc.getJSONArray(AppConfig.getInstance().getValue("OBJECT_GROUP"));
            }

            if (supportDoc.has(this.chapterType) && !supportDoc.isNull(this.chapterType) && supportDoc.get(this.chapterType).toString().length() > 0) {
                chapterIds = supportDoc.getJSONArray(this.chapterType);
            }

            ObjectHandler.saveObject(this.supportDocsType, supportDocNid, "content", supportDoc.toString());
            ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), supportDocNid, this.supportDocsType);
            flushPendingRemoveRelations();
            addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupIds, this.supportDocsType, supportDocNid, true, String.valueOf(i + 1));
            addManyToOneRelation(this.chapterType, chapterIds, this.supportDocsType, supportDocNid);
            flushPendingAddRelations();
            GroupSyncManager.getInstance().incrementPending(this.supportDocsType);

            ++i;
        }

    }

    /**
     * Handles a video index event whose name carries the content id as its second segment: that
     * content's video index relations are cleared, then each entry with a nid is stored and linked
     * under OBJECT_VIDEO to its clipping_nid. With LIMIT_BOOTSTRAP the description is dropped
     * before storing. The parsed copy is used only for its length; the event is removed in finally
     * once its id was read.
     */
    private void downloadPendingVideoIndex(final JSONArray data, final JSONObject pendingObject){

        String eventId = null;
        try{

            eventId = pendingObject.getString("id");
                ObjectHandler.clearRelations("content", pendingObject.getString("name").split("-")[1], this.videoIndexType);

                JSONArray cloneListArray = new JSONArray(data.toString());
                for (int i = 0; i < cloneListArray.length(); i++) {
                    final JSONObject videoIndex = data.getJSONObject(i);
                    if(!videoIndex.isNull("nid")){
                        if((Boolean.parseBoolean(AppConfig.getInstance().getValue("LIMIT_BOOTSTRAP"))) ){
                            videoIndex.remove("description");
                        }
                        ObjectHandler.saveObject(AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"),videoIndex.getString("nid"),"content",videoIndex.toString());
                        ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_VIDEO"),videoIndex.getString("clipping_nid"),AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"),videoIndex.getString("nid"),"");
                    }
                }


        }catch(Exception ex){
            logger.error("Exception in downloadPendingVideoIndex" + "\n message:" + ex.getMessage());
        }finally {
            if(eventId != null) {
                PendingEvents.removePendingEvent(eventId);
            }
        }
    }

    /**
     * Handles "quizofcourse-<nid>", where intervalType is the course nid. When set, all
     * course–quiz rows are cleared, then each quiz is stored with its questions, its group parents
     * are replaced without offset and it is linked to the course with offset i + 1. The first
     * failing quiz ends the loop; the finally block removes the event either way.
     */
    private void syncDownloadQuiz(final JSONArray questions, final JSONObject pendingObject, final String intervalType) {
        {
            try {
                if (intervalType != null && intervalType.length() > 0) {
                    ObjectHandler.clearRelations(this.courseType, intervalType, this.quizType);
                }
                for (int i = 0; i < questions.length(); ++i) {
                    ObjectHandler.saveObject(this.quizType, questions.getJSONObject(i).getString("nid"), "content", questions.getJSONObject(i).toString());
                    ObjectHandler.saveQuizQuestions(questions.getJSONObject(i));

                    JSONArray groups = new JSONArray();

                    if (questions.getJSONObject(i).has("groups") && !questions.getJSONObject(i).isNull("groups")) {
                        groups = questions.getJSONObject(i).getJSONArray("groups");
                    }
                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), questions.getJSONObject(i).getString("nid"), this.quizType);
                    flushPendingRemoveRelations();
                    addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), groups, this.quizType, questions.getJSONObject(i).getString("nid"), false, "");

                    ObjectHandler.addRelation(this.courseType, intervalType, this.quizType, questions.getJSONObject(i).getString("nid"), String.valueOf(i + 1));
                    flushPendingAddRelations();

                }
            } catch (Exception ex) {
                logger.error("Exception in syncdownloadQuiz" + " message" + ex.getMessage());
            } finally {
                try {
                    PendingEvents.removePendingEvent(pendingObject.getString("id"));
                } catch (JSONException ex2) {
                    logger.error("Exception in syncdownloadQuiz " + " PendingEvent.removePendingEvent" + " message" + ex2.getMessage());
                }
            }
        }
    }

    /**
     * Returns the stored product list text for uId, or an empty string when none is stored or the
     * read fails.
     */
    private String getUserProducts(String uId) {
        String products = "";
        try {
            products = ObjectHandler.getObjectProperty("userproducts", uId, "content");
            if (products == null) {
                products = "";
            }
        } catch (Exception e) {
            logger.error("Exception in getUserProducts" + " message" + e.getMessage());
        }
        return products;
    }


    /**
     * Maps a resource to its local file path. The resourceurl loses its query string and its first
     * three path segments (see trimPathPrefix) and is placed under "/video/" for mp3 files, type
     * "Video" and PDFs; with ENCRYPTION_ENABLED the mp3 and video paths have ".mp4" replaced by
     * ".emp4". Other resources, and a key that is missing when read, return "/video".
     */
    private String getResourceLocalPath(JSONObject resource) {

        String localFolder = "/video";
        try {
            String videoExtension = ".mp4";
            if (Boolean.parseBoolean(AppConfig.getInstance().getValue("ENCRYPTION_ENABLED"))) {
                videoExtension = ".emp4";
            }

            String resourceurl = trimPathPrefix(resource.getString("resourceurl").split("\\?")[0], 3);

            if ((resource.getString("filetype").equals("mp3")) || (resource.getString("type").equals("Video"))) {

                localFolder = "/video/" + resourceurl;
                if (videoExtension.equals(".emp4")) {
                    localFolder = this.toEmp4Path(localFolder);
                }
            } else if (resource.getString("filetype").equals("pdf")) {
                localFolder = "/video/" + resourceurl;
            }
        } catch (Exception e) {

            e.printStackTrace();
            logger.error("Exception in getResourceLocalPath" + "\n message" + e.getMessage());

        }

        return localFolder;
    }

    /**
     * The queued strings are joined by ArrayList.toString into "[{...}, {...}]", a valid JSON
     * array since each entry is a JSON object string; the list is cleared after the call so the
     * next flush does not resend them, and nothing is sent when it is empty.
     */
    private void flushPendingRemoveRelations() {
        if (pendingRemoveRelations.size() > 0) {
            ObjectHandler.removeRelations(pendingRemoveRelations.toString());
            pendingRemoveRelations.clear();
        }
    }


    /**
     * Requests one category with the ids of all logged-in users joined by commas, e.g. users 4 and
     * 9 give "&uid=&userids=4,9" with the uid value left empty. The key "<categoryType>-<nid>"
     * routes the reply to downloadPendingCategories; an empty metasync setting is sent as "false".
     */
    private void downloadSingleCategory(String nid, String changed) {
        try {
            String[] userIds = ObjectHandler.getLoggedInUsers();
            String value = "";
            StringBuilder uIdParam = new StringBuilder("&uid=" + value + "&userids=");
            for (int j = 0; j < userIds.length; j++) {
                uIdParam.append(userIds[j]);
                if (j < userIds.length - 1) {
                    uIdParam.append(",");
                }
            }

            String metaValue = AppConfig.getInstance().getValue("metasync");
            if (metaValue.length() == 0) {
                metaValue = "false";
            }
            String url = ApiUrls.getCategoryFromId + "&nid=" + nid
                    + "&metasync=" + metaValue
                    + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET")
                    + "&changed=" + changed
                    + uIdParam.toString()
                    + "&version=" + AppConfig.getInstance().getValue("API_VERSION");
            Form.downloadForm(url, this.categoryType + "-" + nid);

        } catch (Exception ex) {
            logger.error("Exception in downloadSingleCategory" + " message" + ex.getMessage());
        }

    }

    /**
     * Delegates each index to downloadPendingChaptersforCourse, which removes the event at the
     * last index; an empty list is removed here.
     */
    private void downloadPendingChapters(final JSONArray chapters, final JSONObject pendingObject) {
        try {
            for (int i = 0; i < chapters.length(); ++i) {
                downloadPendingChaptersforCourse(chapters, pendingObject, i);
            }
            if (chapters.length() == 0) {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            }
        } catch (Exception e) {
            logger.error("Error downloadPendingChaptersforCourse " + e.getMessage());
        }
    }

    /**
     * addOrUpdateCourseRelation runs first so courses missing from this reply are detached from
     * the category and group before the listed courses are saved. An empty list still goes through
     * that step, then the event is removed here.
     */
    private void downloadPendingCoursesWithOrder(final JSONArray courses, final JSONObject pendingObject) {
        addOrUpdateCourseRelation(pendingObject);
        for (int i = 0; i < courses.length(); ++i) {
            downloadPendingCoursesforCategory(pendingObject, courses, i);
        }
        if (courses.length() == 0) {
            try {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            } catch (JSONException e) {
                logger.error("Error getting id in downloadPendingCourse " + e.getMessage());
            }
        }
    }


    /**
     * Requests a chapter's support documents under "supportdocsforchapter-<nid>", routed to
     * downloadPendingSupportDocsforChapter with the nid as the chapter.
     */
    private void downloadSupportingDocsforChapterAsync(final String chapterNid) {
        try {
            final long ts = new Date().getTime();
            String url = ApiUrls.getSupportDocs + "&nid=" + chapterNid + "&t=" + ts;
            Form.downloadForm(url, "supportdocsforchapter-" + chapterNid);


        } catch (Exception e) {
            logger.error("Exception in downloadSupportingDocsforChapterAsync" + " message" + e.getMessage());
        }
    }

    /**
     * Logs instead of throwing, so a failed removal in processModifiedObject does not skip the
     * deleteRecords calls that follow it.
     */
    private void removeObject(String objecttype, String objectnid) {
        try {
            ObjectHandler.removeObject(objecttype, objectnid);

        } catch (Exception e) {
            logger.error("Exception in removeObject" + "\n message:" + e.getMessage());
        }

    }

    /**
     * Stores the user's product list and the latest expiry among its products. The first non-empty
     * expiry seeds playlistExpiry and each later one replaces it when the current value is before
     * it, both parsed as yyyy-MM-dd; unparseable or missing expiries are logged and skipped. The
     * event is removed on success and on failure, and a null list only removes it.
     */
    private void downloadPendingUserProducts(final JSONArray products, final JSONObject pendingObject) {
        try {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            if (products != null) {
                String playlistExpiry = "";
                for (int i = 0; i < products.length(); i++) {
                    try {
                        String expiry = products.getJSONObject(i).getString("expiry");
                        if (expiry == null || expiry.length() <= 0) {
                            continue;
                        }
                        if (playlistExpiry.equals("")) {
                            playlistExpiry = expiry;
                            continue;
                        }
                        final Date currentExpiry = df.parse(expiry);
                        final Date previousExpiry = df.parse(playlistExpiry);
                        if (previousExpiry.before(currentExpiry)) {
                            playlistExpiry = df.format(currentExpiry);
                        }
                    } catch (Exception e) {
                        LoggerHolder.getLogger().getLogger().error("downloadPendingUserProducts: " + e.getMessage());
                        LoggerHolder.getLogger().getLogger().error("pendingObjectData " + products.toString() + " error index " + i);
                    }

                }

                // No expiry given: default to two years from now
                if (playlistExpiry.length() == 0) {
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    // Calendar field 1 is Calendar.YEAR, so the two is added in years.
                    calendar.add(1, 2);
                    playlistExpiry = df.format(calendar.getTime());
                }


                ObjectHandler.saveProductExpiry(playlistExpiry);
                // The list is stored under this instance's userId, not per logged-in user.
                ObjectHandler.saveObject("userproducts", this.userId, "content", products.toString());
            }

            PendingEvents.removePendingEvent(pendingObject.getString("id"));
        } catch (Exception e2) {
            try {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            } catch (JSONException e4) {
                logger.error("Exception in downloadPendingUserProducts" + "\n message:" + e4.getMessage());
            }
            logger.error("Exception in downloadPendingUserProducts" + "\n message:" + e2.getMessage());
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so an empty or missing
     * setting means false.
     */
    private boolean isMetaSyncEnabled() {
        try {
            String metasyncvalue = AppConfig.getInstance().getValue("metasync");
            boolean metasync = Boolean.parseBoolean(metasyncvalue);
            return metasync;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * null and objects with no keys count as empty.
     */
    private boolean isEmptyObject(JSONObject object) {
        if (object == null) {
            return true;
        }
        try {
            return object.length() <= 0;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Requests a chapter's resources under "resourcesforchapter-<nid>", routed to
     * downloadPendingResourcesForChapterList with the nid as the parent.
     */
    private void downloadResourcesForChapterAsync(final String chapterNid) {
        try {
            long ts = new Date().getTime();
            String url = ApiUrls.getVideosForChapter + "&nid=" + chapterNid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT") + "&ts=" + ts;
            Form.downloadForm(url, "resourcesforchapter-" + chapterNid);
        } catch (Exception e) {
            logger.error("Exception in downloadResourcesForChapterAsync" + " message" + e.getMessage());
        }
    }

    /**
     * Maps type to one of the stored types, with any type other than video, subtitle or book
     * falling to supportDocsType, and deletes the resource's file from the document root by nid
     * when stored content exists for it. Empty content deletes nothing; a null read ends in the
     * handler.
     */
    private void deleteResource(String resourceNid, String type) {
        try {

            String type2 = type.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO")) ? AppConfig.getInstance().getValue("OBJECT_VIDEO") : (type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))) ? AppConfig.getInstance().getValue("CONTENT_SUBTITLE") : type.equals(this.bookType) ? this.bookType : this.supportDocsType;
            final String data = ObjectHandler.getObjectProperty(type2, resourceNid, "content");
            JSONObject resource = null;
            if (!data.equals("")) {
                resource = new JSONObject(data);
            }
            if (resource != null) {
                FileManager.deleteFromDocRoot(resourceNid);
            }

        } catch (Exception e) {
            logger.error("Exception in deleteResource" + " message" + e.getMessage());
        }
    }


    /**
     * Handles "resourcecontent-<nid>" replies from downloadSingleResourceMeta. For each resource
     * the previously stored copy (data1) drives four decisions: a changed thumbnail deletes the
     * old image, html5 and Scorm resources record a YouTube id suffix, the sync download picks
     * "created" or "modified", and with DELETE_DOC_THROUGH_SYNC an uploaded Document's old file is
     * deleted. Non-html resources whose url contains "sites/default" get a url from
     * getResourcePathFromUrl. Errors are logged per resource and the event is removed after the
     * loop.
     */
    private void downloadPendingResourceContentMeta(final JSONArray resources, final JSONObject pendingObject) {
        try {
            for (int i = 0; i < resources.length(); ++i) {
                try {
                    JSONObject resource = resources.getJSONObject(i);
                    final JSONObject data1 = this.getObjectProperty(AppConfig.getInstance().getValue("OBJECT_VIDEO"), resource.getString("nid"), "content");
                    if (data1 != null && !data1.isNull("thumbnail_id") && !data1.getString("thumbnail_id").equals(resource.getString("thumbnail_id"))) {
                        this.deleteMetaImage(AppConfig.getInstance().getValue("OBJECT_VIDEO"), data1.getString("nid"));
                    }

                    if (!resource.isNull("filetype") && !resource.getString("filetype").equals("")) {
                        if(!resource.getString("filetype").equals("html")){
                            if(resource.getString("url").contains("sites/default")){
                                String url = getResourcePathFromUrl(resource.getString("nid"), resource.getString("filetype"));
                                resource.put("url", url);
                            }
                        }
                    }
                    try {
                        // For html5 or Scorm resources with a stored copy, the map stored as
                        // "html5_changed_youtubeids" records, per nid, the part after "_" in the
                        // stored youtube_id. For nid 12, a stored "12_3" gives "3" and "12" gives
                        // "0"; "77" has no "_" and also gives "0", since split yields one part. A
                        // stored copy without youtube_id is logged and the map is saved unchanged.
                        if (resource.has("type") && !resource.isNull("type") && !resource.get("type").toString().equals("null") &&(resource.getString("type").equalsIgnoreCase("html5") || resource.getString("type").startsWith("Scorm")) && data1 != null) {
                            final String html5ChangedYouTubeIdsStr = ObjectHandler.getObjectById("html5_changed_youtubeids");
                            JSONObject html5ChangedYouTubeIds;
                            if (html5ChangedYouTubeIdsStr != null && html5ChangedYouTubeIdsStr.length() > 0) {
                                html5ChangedYouTubeIds = new JSONObject(html5ChangedYouTubeIdsStr);
                            } else {
                                html5ChangedYouTubeIds = new JSONObject();
                            }
                            String html5YouTubeId = "";
                            if (data1.has("youtube_id")) {
                                html5YouTubeId = data1.getString("youtube_id");

                                if (html5YouTubeId.contains("_") || !html5YouTubeId.equals(data1.getString("nid"))) {
                                    final String[] html5YouTubeIdParts = html5YouTubeId.split("_");
                                    html5YouTubeId = html5YouTubeIdParts.length > 1 ? html5YouTubeIdParts[1] : "0";
                                } else {
                                    html5YouTubeId = "0";
                                }
                                html5ChangedYouTubeIds.put(resource.getString("nid"), html5YouTubeId);
                            } else {
                                logger.error("resource does not have youtube id " + data1.toString());
                            }
                            ObjectHandler.saveObject("html5", "html5_changed_youtubeids", "content", html5ChangedYouTubeIds.toString());
                        }
                        ObjectHandler.saveObject(AppConfig.getInstance().getValue("OBJECT_VIDEO"), resource.getString("nid"), "content", resource.toString());
                        // Here captions are taken only when ".mp4" appears in the serialized
                        // resource; ".m3u8" alone does not qualify, unlike in
                        // downloadPendingResourcesforChapters.
                        if (resource.toString().contains(".mp4") &&
                        resource.has("captions")){
                            try{
                                downloadContentSubtitleResource(resource.getJSONArray("captions"), null);
                            }
                            catch (Exception ex){
                                logger.error("Content does not have captions");
                            }
                        }

                        boolean downloadContentWithIndex = Boolean.parseBoolean(AppConfig.getInstance().getValue("DOWNLOAD_CONTENT_THROUGH_SYNC"));

                            // With DOWNLOAD_CONTENT_THROUGH_SYNC, a non-html resource is queued
                            // for download as "created" when nothing was stored or the stored
                            // copy's local file is absent, and as "modified" with the stored
                            // youtube_id when that file is present.
                            if (downloadContentWithIndex){

                                if(!resource.getString("filetype").equals("html")){

                                    if (data1 == null) {
                                        downloadResourceAsync(resource.getString("nid"), resource.getString("youtube_id"), "created", resource.getString("title") + " downloaded successfully", null, null,null,null);
                                    }
                                    else {
                                        if (FileManager.isFilePresent(getResourceLocalPath(data1))) {
                                            downloadResourceAsync(resource.getString("nid"), data1.getString("youtube_id"), "modified", resource.getString("title") + " downloaded successfully", null, null,null,null);
                                        } else {
                                            downloadResourceAsync(resource.getString("nid"), resource.getString("youtube_id"), "created", resource.getString("title") + " downloaded successfully", null, null,null,null);
                                        }
                                    }
                                }
                        }
                        final String contentType1 = CommonUtils.isEmptyJsonValue(resource, "type") ? null : resource.getString("type");
                        final String webinarId1 = CommonUtils.isEmptyJsonValue(resource, "webinar_record_id") ? null
                                : resource.getString("webinar_record_id");

                        if ("webinar".equalsIgnoreCase(contentType1) && webinarId1 != null) {
                            saveWebinar(webinarId1, resource.getString("nid"));
                        }



                        final String thumbnailId = resource.isNull("thumbnail_id")?null:resource.getString("thumbnail_id");
                        final String filetype = resource.isNull("filetype") ? null :resource.getString("filetype");
                        this.onResourceSynced(resource.getString("nid"),AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"), thumbnailId, resource.getString("thumbnail_filename"),filetype);

                        // Runs after the new content is saved but checks data1, the copy read
                        // before the save, so it deletes the file of a previously stored uploaded
                        // Document; an empty url is logged instead.
                        boolean deleteVideoThroughSync = Boolean.parseBoolean(AppConfig.getInstance().getValue("DELETE_DOC_THROUGH_SYNC"));
                        if(deleteVideoThroughSync && data1 != null){
                            if(data1.has("type") && data1.getString("type").equals("Document") && data1.getString("source").equals("Upload")){
                                if(data1.has("url") && !data1.isNull("url") && data1.getString("url").length() > 0){
                                    FileManager.deleteFromDocRoot(data1.getString("nid"));
                                }
                                else{
                                    String message = "empty url for delete - downloadPendingResourceContentMeta\n data = " + resource.toString();
                                    logger.error(message);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("FOR LOOP : method - downloadPendingResourceContentMeta" + "\n data = " + resources.getJSONObject(i).toString() + "\n message:" + e.getMessage());
                    }
                } catch (Exception e) {
                    logger.error("FOR LOOP : method - downloadPendingResourceContentMeta" + "\n data = " + resources.getJSONObject(i).toString() + "\n message:" + e.getMessage());
                }
            }

            PendingEvents.removePendingEvent(pendingObject.getString("id"));

        } catch (Exception e) {
            logger.error("Exception in downloadPendingResourceContentMeta" + "\n message:" + e.getMessage());
        }

    }


    /**
     * Fetches each non-null caption of a resource over HTTP, stores it as CONTENT_SUBTITLE and
     * links it to the resource with offset k + 1, removing any existing row first. A non-200 reply
     * sets failed, clears pendingRetry and returns, so later captions of that resource are
     * skipped. Only JSONException is caught here.
     */
    private void saveSubtitlesForCourse(JSONObject content) {

        try {
            String contentSubTitle = AppConfig.getInstance().getValue("CONTENT_SUBTITLE");
            String videoObject = AppConfig.getInstance().getValue("OBJECT_VIDEO");


           if( content.has("captions")){
                JSONArray subtitleResources = content.getJSONArray("captions");
                for (int k = 0; k < subtitleResources.length(); ++k) {
                    if(subtitleResources.isNull(k))continue;
                    long changed = CommonUtils.nowMillis();


                    String url = ApiUrls.getClippingCaptionFromId + "&nid=" + subtitleResources.getJSONObject(k).getString("nid") + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&changed=" + changed + "&version=" + AppConfig.getInstance().getValue("API_VERSION") + "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT");


                    String responseStr = SyncUtil.makeHttpGetCall(url);
                logger.error(url);
                    JSONObject response = new JSONObject(responseStr);
                    if (response.getInt("status") != 200) {
                        this.pendingRetry = false;
                        this.failed = true;
                        return;
                    }

                    final JSONObject subtitleContent = new JSONObject(response.getString("data"));

                    ObjectHandler.saveObject(contentSubTitle, subtitleContent.getString("nid"), "content", subtitleContent.toString());
                    ObjectHandler.removeRelation(videoObject, content.getString("nid"), contentSubTitle, subtitleContent.getString("nid"));
                    ObjectHandler.addRelation(videoObject, content.getString("nid"), contentSubTitle, subtitleContent.getString("nid"), String.valueOf(k + 1));

                }
            }
        } catch (JSONException ex) {
            LoggerHolder.getLogger().getLogger().error("content  "+ content.toString());
            LoggerHolder.getLogger().getLogger().error("saveSubtitlesForCourse " + ex.getMessage());
            ex.printStackTrace();
        }



    }



    /**
     * Replaces every ".mp4" in the path, e.g. "/video/a.mp4" becomes "/video/a.emp4".
     */
    private String toEmp4Path(final String localFolder) {
        return localFolder.replace(".mp4", ".emp4");
    }

    /**
     * Requests one quiz under "quiz-<nid>", routed to downloadPendingQuizzes; the current time is
     * sent as t.
     */
    private void downloadQuizAsync(final String nid, final String changed) {
        try {
            final long t = new Date().getTime();
            String url = ApiUrls.getQuizFromId + "&nid=" + nid + "&t=" + t;
            Form.downloadForm(url, "quiz-" + nid);
        } catch (Exception e) {
            logger.error("Exception in syncdownloadQuiz" + " message" + e.getMessage());
        }

    }



    /**
     * Stores subtitle metadata and links each subtitle to its content_nid. A subtitle already
     * stored is first checked with FileExpiryManager: when the file status is "Available" and
     * SyncUtil.isFileAdded is false, its file is queued; the stored object is then removed before
     * the new one is saved. With DOWNLOAD_CONTENT_THROUGH_SYNC the file is also queued after
     * saving. Per-subtitle errors are logged. The event is removed only when one is passed, which
     * processEvent does; the resource handlers pass null.
     */
    private void downloadContentSubtitleResource(JSONArray contentSubTitles, JSONObject event) {
        try {
            for(int index = 0 ;index<contentSubTitles.length();index++) {
                try {
                    JSONObject contentSubTitle = contentSubTitles.getJSONObject(index);
                    String subTitleChanged = contentSubTitle.getString("changed");
                    String subtitleNid = contentSubTitle.getString("nid");
                    String localSubTitleObj = ObjectHandler.getObjectProperty(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), contentSubTitle.getString("nid"), "content");

                    if (localSubTitleObj != null && localSubTitleObj.length() > 0) {
                        try {
                            final JSONObject localSubTitle = new JSONObject(localSubTitleObj);

                            String validityData = FileExpiryManager.isContentAvailable(subtitleNid, subTitleChanged, "", AppConfig.getInstance().getValue("USER_PRODUCT_TYPE"), AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
                            JSONObject validityDatajsonData = new JSONObject(validityData);
                            boolean isSubTitleFileAdded = SyncUtil.isFileAdded(subtitleNid);
                            if(validityDatajsonData.getString("filestatus").equals("Available") && !isSubTitleFileAdded){
                                FileManager.addAsyncDownload(FileManager.buildDownloadJson(subtitleNid, "", "", ""));
                            }

                            ObjectHandler.removeObject(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), localSubTitle.getString("nid"));
                        } catch (Exception ex) {
                            logger.error("downloadContentSubtitleResource: Error removing existing subtitle object. " + ex.getMessage());
                        }
                    }

                    if (contentSubTitle.length() > 0) {
                        // Download the subtitle media file for the resource
                        try {
                            ObjectHandler.saveObject(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), subtitleNid, "content", contentSubTitle.toString());
                            if(Boolean.parseBoolean(AppConfig.getInstance().getValue("DOWNLOAD_CONTENT_THROUGH_SYNC"))){
                                FileManager.addAsyncDownload(FileManager.buildDownloadJson(subtitleNid, "", "", ""));
                            }
                        } catch (Exception ex) {
                            logger.error("downloadContentSubtitleResource: Error downloading subtitles meta data " + ex.getMessage());
                        }

                        // Link the subtitle to its resource
                        String contentNid = contentSubTitle.getString("content_nid");
                        ObjectHandler.addRelation(AppConfig.getInstance().getValue("OBJECT_VIDEO"), contentNid, AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), contentSubTitle.getString("nid"), "");

                    }
                }catch(Exception ex){
                    logger.error(ex.getMessage());

                }

            }

            if(event!=null) {
                PendingEvents.removePendingEvent(event.getString("id"));
            }
        } catch (JSONException ex) {
            logger.error("downloadContentSubtitleResource: " + ex.getMessage());
        }

    }

    /**
     * Detaches courses that an ordered course event no longer lists. From
     * "<courseType>order-<categoryNid>-<groupNid>" the second segment is the category and the
     * third is looked up as a group; names with fewer than three segments do nothing.
     */
    private void addOrUpdateCourseRelation(JSONObject evetData) {
        try {
            String[] commandParts = evetData.getString("name").split("-");
            if (commandParts.length >= 3) {
                String categoryNid = commandParts[1];
                // The third segment is resolved to a stored group's nid; a lookup result without
                // nid throws and ends the whole method in the handler.
                String groupNid = ObjectHandler.findObject("group", commandParts[2]).getString("nid");
                String groupRelation = "[{\"object_type\" : \"group\", \"object_id\" : \"" + groupNid + "\", \"relation_object_type\" : \"" + this.courseType + "\"}]";
                // Only the category's courses that are also in the group are considered; those
                // absent from event_data lose their category link below.
                String categoryRelations = ObjectHandler.getRelatedObjectsFilter(this.categoryType, categoryNid, this.courseType, groupRelation);
                JSONObject jsonCategoryRelations = new JSONObject(categoryRelations);
                List<String> relatedCourses = getNIDList(jsonCategoryRelations.getJSONArray(this.courseType));
                List<String> savedCourseIds = getNIDList(evetData.getJSONArray("event_data"));
                relatedCourses.removeAll(savedCourseIds);
                for (String deletedCourseId : relatedCourses) {
                    String courseRelations;
                    JSONObject jsonOject;
                    ObjectHandler.removeRelation(this.categoryType, categoryNid, this.courseType, deletedCourseId);
                    courseRelations=ObjectHandler.getReverseRelations(this.courseType, deletedCourseId, this.categoryType);
                    // An empty reverse-relation reply means no other category holds the course.
                    if ((courseRelations.length() == 0) ) {
                        //This will remove the object from group.
                        ObjectHandler.removeRelation("group", groupNid, this.courseType, deletedCourseId);
                        continue;
                    }
                    jsonOject = new JSONObject(courseRelations);
                    List<String> cateegiryIds = getNIDList(jsonOject.getJSONArray(this.categoryType));
                    if ((cateegiryIds == null) || (cateegiryIds.size() == 0) ) {
                        //This will remove the object from group.
                        ObjectHandler.removeRelation("group", groupNid, this.courseType, deletedCourseId);
                        continue;
                    }
                    else {
                        // Keep the course in the group while another of its categories is still in it
                        ArrayList<String> availibleRelations =  ObjectHandler.countRelations("group", groupNid, this.categoryType, cateegiryIds.toString());
                        int relationAvailable = 0;
                        // countRelations must return exactly two entries for its first to count; a
                        // first entry of "0", or any other length, removes the course from the
                        // group, while e.g. ["3", x] keeps it.
                        if(availibleRelations.size() == 2){
                            relationAvailable = Integer.parseInt(availibleRelations.get(0));
                        }
                        if(relationAvailable != 0 ){
                            continue;
                        }
                        else{
                            ObjectHandler.removeRelation("group", groupNid, this.courseType, deletedCourseId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " addOrUpdateCourseRelation " + ex.getMessage());
        }
    }

    /**
     * Asks the download endpoint for a resource's file URLs and turns the chosen one into a local
     * path. A non-200 status or any failure yields "", while a reply whose first item has no
     * videourl yields null; callers put the result into "url", and JSONObject.put with null
     * removes that key. The key read from videourl is "original" for PDFs and RESOURCE_FORMAT
     * otherwise, and the result loses its query and first three path segments.
     */
    private String getResourcePathFromUrl(String resourceNid, String filetype) {
        String url = "";
        try {
                String resourceformat = "";
                if (filetype.equals("pdf")) {
                    resourceformat = "&format=original";
                } else {
                    resourceformat = "&format=" + AppConfig.getInstance().getValue("RESOURCE_FORMAT");
                }

                String resData = SyncUtil.makeHttpGetCall(ApiUrls.downloadVideo + "&nid=" + resourceNid + resourceformat + "&auth=" + Boolean.valueOf(AppConfig.getInstance().getValue("AUTH_ENABLED")));
                JSONObject jsonRes = new JSONObject(resData);
                // The status is compared as text, so a numeric 200 and the string "200" both pass.
                if (!String.valueOf(jsonRes.get("status")).equals("200")) {
                    return "";
                }

            try {
                String data = jsonRes.getString("data");
                final JSONArray jsonArrayData = new JSONArray(data);
                final boolean hasVideoUrl = jsonArrayData.getJSONObject(0).has("videourl");
                data = (hasVideoUrl) ? jsonArrayData.getJSONObject(0).getJSONObject("videourl").toString() : "{}";
                if (data.equalsIgnoreCase("{}")) {
                    return null;
                }
                JSONObject videoUrls = new JSONObject(data);
                String extension = (filetype.equals("pdf")) ? "original" : AppConfig.getInstance().getValue("RESOURCE_FORMAT");
                url =videoUrls.getString(extension);
                url = trimPathPrefix(url.split("\\?")[0], 3);
            } catch (Exception e) {
                logger.error("resData : " + jsonRes.getString("data"));
                url = "";
            }

        } catch (Exception e) {
            logger.error("url : getResourcePathFromUrl " + e.getMessage());
            url = "";
        }

        return url;
    }

    /**
     * Stores each FAQ entry; a failing save is logged with its nid and the loop continues. The
     * event is removed after the loop unless reading the list fails.
     */
    private void downloadPendingFAQ(final JSONArray data, final JSONObject pendingObject) {
        try {
            for (int i = 0; i < data.length(); ++i) {
                final JSONObject question = data.getJSONObject(i);
                if (question != null) {
                    try {
                        ObjectHandler.saveObject("faq", question.getString("nid"), "content", question.toString());
                    } catch (Exception e) {
                        final String message = "FOR LOOP : method - downloadPendingFAQ" + "\n nid - " + question.getString("nid") + " data = " + question.toString();
                        logger.error(message);
                    }
                }
            }
            PendingEvents.removePendingEvent(pendingObject.getString("id"));
        } catch (Exception e2) {
            logger.error("Exception in downloadPendingFAQ" + "\n message:" + e2.getMessage());
        }
    }

    /**
     * Deletes a tag from local storage.
     */
    private void deleteTag(JSONObject data) {
        try {
            // The tag is found by the modified object's nid but removed and detached by its
            // tag_tid, the id saveTagsForCategory stores it under.
            final JSONObject tag = ObjectHandler.findObject(ContentTypes.tagObjectType, data.getString("nid"));
            final String tagTid = tag.getString("tag_tid");
            if (tagTid != null) {
                ObjectHandler.removeObject(ContentTypes.tagObjectType, tagTid);
                ObjectHandler.clearParentRelations(ContentTypes.categoryObjectType, tagTid, ContentTypes.tagObjectType);
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " deleteTag " + e.getMessage());
        }
    }



    /**
     * Fetches the webinar by id over HTTP and stores only the first record of the returned array
     * under webinarId, linked to the content video. A non-200 status or an empty array stores
     * nothing, and errors are only logged.
     */
    private static void saveWebinar(String webinarId, String contentVideoId) {

        try {
            final String url = ApiUrls.getVideoFromId + "&nid="+
                    webinarId;
            final HttpHelper httpHelper = new HttpHelper();
            final HttpResult resultWebinar = httpHelper.get(url);
            if (resultWebinar.getStatusCode() == 200) {
                final String jsonResultWebinar = resultWebinar.getBody();
                final JSONArray webinarResultData = new JSONArray(jsonResultWebinar);
                if (webinarResultData.length() > 0) {
                    final JSONObject webinarRecord = webinarResultData.getJSONObject(0);
                    ObjectHandler.saveObject("webinar_record", webinarId, "content", webinarRecord.toString());
                    ObjectHandler.addRelation("webinar_record", webinarId, ContentTypes.videoObjectType, contentVideoId, "");
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " saveWebinar " + e.getMessage());
        }

    }



    /**
     * Handles quiz events. Each quiz is stored with its questions and meta. Group parents are
     * replaced only when "groups" is present and prints as non-empty; otherwise existing group
     * links stay. Course and subject parents are cleared and rebuilt for each quiz reached: each
     * subject value is resolved with findObject to a category nid, and a lookup returning an empty
     * object adds nothing. The first failing quiz ends the loop; finally removes the event.
     */
    private void downloadPendingQuizzes(final JSONArray quizzes, final JSONObject pendingObject) {
        try {
            for (int i = 0; i < quizzes.length(); ++i) {
                final JSONObject quiz = quizzes.getJSONObject(i);
                ObjectHandler.saveObject(this.quizType, quiz.getString("nid"), "content", quiz.toString());
                ObjectHandler.saveQuizQuestions(quizzes.getJSONObject(i));
                ObjectHandler.saveQuizMeta(quizzes.getJSONObject(i));
                if (quiz.has("groups") && quiz.get("groups").toString().length() > 0) {
                    JSONArray groups = quiz.getJSONArray("groups");
                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), quiz.getString("nid"), this.quizType);
                    addManyToOneRelation("group", groups, this.quizType, quiz.getString("nid"));
                    flushPendingAddRelations();
                }
                JSONArray courses;
                if (quiz.has("courses") && !String.valueOf(quiz.get("courses")).equals("")) {
                    courses = quiz.getJSONArray("courses");
                } else {
                    courses = new JSONArray();
                }
                ObjectHandler.clearParentRelations(this.courseType, quiz.getString("nid"), this.quizType);
                for (int j = 0; j < courses.length(); ++j) {
                    ObjectHandler.addRelation(this.courseType, courses.getString(j), this.quizType, quiz.getString("nid"), "");
                }
                JSONArray subjects;
                if (quiz.has("subject") && !String.valueOf(quiz.get("subject")).equals("")) {
                    subjects = quiz.getJSONArray("subject");
                } else {
                    subjects = new JSONArray();
                }
                ObjectHandler.clearParentRelations(this.categoryType, quiz.getString("nid"), this.quizType);
                for (int j = 0; j < subjects.length(); ++j) {
                    final JSONObject subjectNid = ObjectHandler.findObject(this.categoryType, subjects.getString(j));
                    if (subjectNid.length() > 0) {
                        ObjectHandler.addRelation(this.categoryType, subjectNid.getString("nid"), this.quizType, quiz.getString("nid"), "");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception in syncdownloadQuiz" + " message" + e.getMessage());
        } finally {
            try {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            } catch (JSONException e3) {
                logger.error("Exception in syncdownloadQuiz   " + "PendingEvent.removePendingEvent" + " message" + e3.getMessage());
            }

        }


    }

    private void downloadNotifications(final JSONArray data, final JSONObject pendingObject) {

    }

    public String trimPathPrefix(final String path, final int skip) {
        final String parts[] = path.split("/");
        final StringBuilder trimmed = new StringBuilder();
        for (int i = skip; i < parts.length; ++i) {
            trimmed.append("/" + parts[i]);
        }
        return trimmed.toString();
    }

    /**
     * Collects each object's "nid", falling back to "objectid"; objects with neither are skipped.
     * An error stops the scan and returns the ids gathered so far.
     */
    public List<String> getNIDList(final JSONArray objectList) {
        final List<String> nids = new ArrayList<String>();
        try {
            for(int i =0;i<objectList.length();i++){
				JSONObject Object = objectList.getJSONObject(i);
                if (Object.has("nid")) {
                    nids.add(Object.getString("nid"));
                } else if (Object.has("objectid")) {
                    nids.add(Object.getString("objectid"));
                }
            }
        } catch (Exception e) {
            LoggerHolder.getLogger().getLogger().error(LOG_TAG + " getNIDList " + e.getMessage());
        }
        return nids;

    }

    /**
     * Parses a stored property as JSON. Returns an empty object for a null nid, null when nothing
     * or an empty string is stored, and null when parsing fails; callers test for null or use
     * isEmptyObject before reading.
     */
    public JSONObject getObjectProperty(final String key, final String nid, final String property) {
        JSONObject object = null;
        try {

            if (nid != null) {
                final String propertyData = ObjectHandler.getObjectProperty(key, nid, property);
                if (propertyData != null && propertyData.length() > 0) {
                    object = new JSONObject(propertyData);
                }
            } else {
                object = new JSONObject();
            }
        } catch (Exception e) {
            logger.error("Exception in getObjectProperty" + "\n message:" + e.getMessage());
        }
        return object;
    }

    /**
     * Same flush as flushPendingRemoveRelations for the add buffer: one ObjectHandler.addRelations
     * call with the rows as a JSON array, then the buffer is cleared.
     */
    public void flushPendingAddRelations() {
        if (pendingAddRelations.size() > 0) {
            ObjectHandler.addRelations(pendingAddRelations.toString());
            pendingAddRelations.clear();
        }
    }

    /**
     * Deletes the thumbnail file named in the currently stored content, so it must run before new
     * content is saved to remove the old image. The path loses its first three segments and its
     * query, and is left alone when it has a ".." segment, is not present, or equals the
     * documentroot setting or the text "OBJECT_RESOURCE_FOLDER".
     */
    public void deleteMetaImage(String objectType, final String nid) {
        try {

            final String nodeData = ObjectHandler.getObjectProperty(objectType, nid, "content");
            JSONObject node = new JSONObject(nodeData);
            if (!node.isNull("thumbnail_filename")) {
                String thumbnailFilePath = trimPathPrefix(node.getString("thumbnail_filename"), 3);
                thumbnailFilePath = thumbnailFilePath.split("\\?")[0];
                if (!hasParentSegment(thumbnailFilePath) && FileManager.isFilePresent(thumbnailFilePath) && !thumbnailFilePath.equals(AppConfig.getInstance().getValue("documentroot")) && !thumbnailFilePath.equals("OBJECT_RESOURCE_FOLDER")) {
                    FileManager.deleteFile(thumbnailFilePath);
                }
            }
        } catch (Exception ie) {
            logger.error("Error deleting metaImage. " + ie.getMessage());
        }


    }



    /**
     * Requests the ordered course list of a category for one group. The group is userGroup when
     * given, otherwise the nid of the CLIENT_GROUP group when that setting is non-null. Nothing is
     * requested when no group is found or the category is not stored, since its tid is needed.
     * Category nid 5 with tid 31 and group 8 sends nid=31 and groupid=8, with callers naming the
     * event "<courseType>order-5-8".
     */
    void downloadCoursesForCategoryAsync(String categoryNid, String userGroup, String changed, String eventDataName) {

        try {
            String groupAppend = "";
            if ((userGroup != null) && (!userGroup.equals(""))) {

                groupAppend = "&groupid=" + userGroup;
            } else if (AppConfig.getInstance().getValue("CLIENT_GROUP") != null) {

                JSONObject clientGroup = ObjectHandler.findObject(ContentTypes.groupObjectType, AppConfig.getInstance().getValue("CLIENT_GROUP"));

                String clientGroupNid = clientGroup.getString("nid");
                groupAppend = "&groupid=" + clientGroupNid;
            }
            JSONObject getcategoryData = getObjectProperty(this.categoryType, categoryNid, "content");
            if (getcategoryData != null && groupAppend.length() > 0) {
                final String categoryTid = getcategoryData.getString("tid");
                String url = ApiUrls.getCoursesForCategory + "&nid=" + categoryTid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + groupAppend + "&t=" + changed;
                Form.downloadForm(url, eventDataName);

            }


        } catch (Exception e) {
            logger.error("Exception in downloadCoursesForCategoryAsync" + " message" + e.getMessage());
        }

    }


    /**
     * Handles "<chapterType>order-<courseNid>" replies. For each chapter the content is stored,
     * its group and course parents and video children are cleared, removal of each listed
     * category–course pair is queued and flushed, then group and course parents are re-added with
     * offset i + 1, the category–course pairs re-added and the video children linked without
     * offset. Per-chapter errors are logged and the event is removed after the loop.
     */
    public void downloadPendingChaptersWithOrder(JSONArray chapters, JSONObject pendingObject) {

        try {
            for (int i = 0; i < chapters.length(); i++) {

                try {

                    JSONObject chapter = getObjectProperty(this.chapterType, chapters.getJSONObject(i).getString("nid"), "content");

                    if (chapters.get(i) == null) {
                        continue;
                    }
                    ObjectHandler.saveObject(this.chapterType, chapters.getJSONObject(i).getString("nid"), "content", chapters.getJSONObject(i).toString());

                    JSONArray groupIds = new JSONArray();

                    ObjectHandler.clearParentRelations( AppConfig.getInstance().getValue("OBJECT_GROUP"), chapters.getJSONObject(i).getString("nid"), this.chapterType);
                    ObjectHandler.clearParentRelations( this.courseType, chapters.getJSONObject(i).getString("nid"), this.chapterType);
                    removeManyToManyRelation(this.categoryType, chapters.getJSONObject(i).getJSONArray(this.categoryType), this.courseType, chapters.getJSONObject(i).getJSONArray(this.courseType));
                    ObjectHandler.clearRelations(this.chapterType, chapters.getJSONObject(i).getString("nid"), AppConfig.getInstance().getValue("OBJECT_VIDEO"));


                    if (chapter != null) {

                        if ((!chapter.isNull("thumbnail_id")
                                && !chapter.getString("thumbnail_id").equals(chapters.getJSONObject(i).getString("thumbnail_id")))) {

                            this.deleteMetaImage(this.chapterType, chapter.getString("nid"));
                        }

                    }

                    flushPendingRemoveRelations();

                    // Linking Groups with Chapter
                    JSONArray presentGroup = groupIds;
                    // A chapter without "group" uses the empty groupIds array, so its group
                    // parents stay cleared.
                    if (chapters.getJSONObject(i).has("group")) {
                        presentGroup = chapters.getJSONObject(i).getJSONArray("group");
                    }
                    addManyToOneRelationWithOffset( AppConfig.getInstance().getValue("OBJECT_GROUP"), presentGroup, this.chapterType, chapters.getJSONObject(i).getString("nid"), true, String.valueOf(i + 1));

                    //Linking Chapter with Course
                    addManyToOneRelationWithOffset( this.courseType, chapters.getJSONObject(i).getJSONArray(this.courseType), this.chapterType, chapters.getJSONObject(i).getString("nid"), true, String.valueOf(i + 1));

                    //Linking Course with Category
                    addManyToManyRelation( this.categoryType, chapters.getJSONObject(i).getJSONArray(this.categoryType), this.courseType, chapters.getJSONObject(i).getJSONArray(this.courseType));

                    // The video field is read as text; an empty or "null" value gives an empty
                    // list, while a missing key throws and skips the chapter.
                    String pendingRelResource = chapters.getJSONObject(i).get(AppConfig.getInstance().getValue("OBJECT_VIDEO")).toString();
                    JSONArray resouceIdsJSON = new JSONArray();
                    if (pendingRelResource != null && pendingRelResource.length() > 0 && !pendingRelResource.equals("null")) {
                        resouceIdsJSON = new JSONArray(pendingRelResource);
                    }
                    addOneToManyRelation(this.chapterType, chapters.getJSONObject(i).getString("nid"), AppConfig.getInstance().getValue("OBJECT_VIDEO"), resouceIdsJSON, false);
                    flushPendingAddRelations();
                    downloadMetaImage(chapters.getJSONObject(i).getString("nid"), chapters.getJSONObject(i).getString("thumbnail_filename"), AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));

                } catch (Exception ex) {
                    String message = "FOR LOOP : method - downloadPendingChaptersforCourse" + "\n data = " + chapters.getJSONObject(i) + "\n message:" + ex.getMessage();
                    logger.error(message);
                }

            }

            PendingEvents.removePendingEvent(pendingObject.getString("id"));
        } catch (Exception ex) {
            logger.error("Exception in downloadPendingChaptersforCourse" + "\n message:" + ex.getMessage());
        }

    }



    /**
     * Runs processModifiedObject for each entry; that method removes the event and schedules the
     * next poll at the last index, so an empty list is only removed here and schedules nothing.
     */
    public void downloadModifiedObjects(JSONArray data, JSONObject pendingObject, String pendingEvetId) {
        try {
            for (int i = 0; i < data.length(); ++i) {

                processModifiedObject(pendingObject, data, i, pendingEvetId);
            }
            if (data.length() == 0) {
                PendingEvents.removePendingEvent(pendingObject.getString("id"));
            }
        } catch (Exception ex) {
            logger.error("Exception in downloadModifiedObjects" + "\n message:" + ex.getMessage());
        }

    }

    /**
     * Entry point for one pending event. Nothing happens while SyncFlags.syncActive is set, so the
     * event stays pending. The config is reloaded whenever a type name or user value is still
     * null. The name is split on "-": the first part picks the handler and the second is passed to
     * those that need an id, e.g. "booksforcourse-42" calls downloadPendingBooksforCourse with
     * course "42". A name without "-", a missing payload or an exception thrown by a handler ends
     * in the catch, which removes the event.
     */
    public void processEvent(JSONObject event) {


        String pendingEvetId ="";
        try {
            pendingEvetId = String.valueOf(event.get("id"));

            if (SyncFlags.syncActive) {
                return;
            }
            if ((this.categoryType ==null || this.courseType == null
                    || this.chapterType == null || this.quizType == null ||
                    this.bookType == null || this.supportDocsType == null || this.installKey == null
                    || this.userId == null || this.currentUser == null)) {
                loadConfig();
            }
            String eventName = event.getString("name");
            String eventType = eventName.split("-")[0];
            String eventDataName = eventName.split("-")[1];
            JSONArray eventData = null;

            // contentSubtitle events carry a single object, wrapped here into a one-item array;
            // every other type must carry an array.
            if (eventType.equals("contentSubtitle")) {
                final JSONObject subtitleMetaData = event.getJSONObject("event_data");
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(subtitleMetaData);
                eventData = jsonArray;

            } else {
                eventData = event.getJSONArray("event_data");
            }

            // Branches are tried in order, so configured type names are matched before the literal
            // ones; handlers that do not remove their event themselves (notifications, folder,
            // group) have it removed right after them.
            if (eventType.equals(this.categoryType)) {

                downloadPendingCategories(eventData, event);

            } else if (eventType.equals(this.courseType)) {

                downloadPendingCourses(eventData, event);

            }
            else if (eventType.equals(this.courseType+"order")) {
                 downloadPendingCoursesWithOrder(eventData, event);
            }

            else if(eventType.equals(this.chapterType+"order")){
                downloadPendingChaptersWithOrder(eventData, event);
            }
            else if (eventType.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"))) {
                downloadPendingVideoIndex(eventData, event);


            } else if (eventType.equals(this.chapterType)) {
                downloadPendingChapters(eventData, event);

            } else if (eventType.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO"))) {

                downloadPendingResourcesForChapterList(eventData, event, null);
            } else if (eventType.equals("product")) {

                downloadPendingUserProducts(eventData, event);
            } else if (eventType.equals("book")) {

                downloadPendingBooksforCourse(eventData, event, null);
            } else if (eventType.equals("booksforcourse")) {

                downloadPendingBooksforCourse(eventData, event, eventDataName);
            } else if (eventType.equals("supportdoc")) {

                downloadPendingSupportDocsforChapter(eventData, event, null);
            } else if (eventType.equals("supportdocsforchapter")) {

                downloadPendingSupportDocsforChapter(eventData, event, eventDataName);
            } else if (eventType.equals("resourcesforchapter")) {

                downloadPendingResourcesForChapterList(eventData, event, eventDataName);
            } else if (eventType.equals("quizofcourse")) {

                syncDownloadQuiz(eventData, event, eventDataName);
            } else if (eventType.equals("content")) {

                downloadPendingResourcesForChapterList(eventData, event, null);
            } else if (eventType.equals("resourcecontent")) {

                downloadPendingResourceContentMeta(eventData, event);
            } else if (eventType.equals("faq")) {

                downloadPendingFAQ(eventData, event);
            } else if (eventType.equals("quiz")) {

                downloadPendingQuizzes(eventData, event);
            }  else if (eventType.equals("objectsmodified")) {
                downloadModifiedObjects(eventData, event, eventDataName);

            } else if (eventType.equals("notifications")) {

                downloadNotifications(eventData, event);
                PendingEvents.removePendingEvent(pendingEvetId);
            } else if (eventType.equals("folder")) {

                // Folder events replace the folder objects, then delete the path of the first
                // entry from disk; an empty list throws and the catch removes the event.
                this.downloadModifiedFolders(eventData);
                this.deleteModifiedFolder(eventData.getJSONObject(0));
                PendingEvents.removePendingEvent(event.getString("id"));
            } else if(eventType.equals("contentSubtitle")){
                downloadContentSubtitleResource(eventData, event);
            }else if(eventType.equals("group")){
                saveGroupMeta(eventData);
                PendingEvents.removePendingEvent(pendingEvetId);
            }else if(eventType.equals(this.batchScheduleType)){

                saveBatchSchedule(eventData, event.getString("id"));

            }else if(eventType.equals("test_collection")){
                saveTestCollection(eventData, event.getString("id"));
            }else if(eventType.equals(ContentTypes.tagObjectType)){
                saveTagsForCategory(eventData, eventDataName, pendingEvetId);
            }else if(eventType.equals("webinar_record")){
                saveWebinarRecord(eventData,eventDataName,pendingEvetId);
            }

            else {
                // Unknown types are logged and removed so they do not stay pending.
                LoggerHolder.getLogger().getLogger().error(LOG_TAG + " event type not supprorted "+ pendingEvetId);

                if(pendingEvetId != null && pendingEvetId.length() > 0){
                    PendingEvents.removePendingEvent(pendingEvetId);
                }
            }

        } catch (Exception ee) {
            logger.error("Error in download : " + ee.getMessage());

            if(pendingEvetId != null && pendingEvetId.length() > 0){
                PendingEvents.removePendingEvent(pendingEvetId);
            }


        }
    }

    /**
     * Fetches the categories visible to user uId in one group and saves each through
     * saveCategoryDetails with its position l, skipping entries without nid and removing those
     * with status "0" along with their subject records. A non-200 reply sets failed and throws
     * IllegalStateException, which this method does not catch, so it reaches saveAllGroupsForUser.
     * A null or empty group or uid only logs.
     */
    public void addGroupRelations (JSONObject group, String uId) {

        List<String> pendingChapterSync = new ArrayList<>();
        try {
            String categoryType = AppConfig.getInstance().getJsonObject("client-constants").getString("OBJECT_CATEGORY");

            if (group == null || uId == null || group.length() == 0 || uId.length() == 0) {
                logger.info("addGroupRelations group or uid empty group: " + group+ " uid: "+ uId);
                return;
            }
            String groupTitle = group.getString("title");
            String groupNid = group.getString("nid");
             double ts = CommonUtils.nowMillis();

            String url =  ApiUrls.getAllCategories + "&uid=" + uId + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&groupid=" + groupNid + "&t=" + ts;
            String result = SyncUtil.makeHttpGetCall(url);
            JSONObject json = new JSONObject(result);
            if (json.getInt("status") != 200) {
                this.failed = true;
                throw new IllegalStateException("API " + url + " returned status of " + json.getInt("status"));
            }
            JSONArray data = new JSONArray(json.getString("data"));
            for (int l = 0; l < data.length(); ++l) {
                JSONObject category = data.getJSONObject(l);
                if (!category.has("nid") || category.isNull("nid")) {
                    continue;
                }
                //Disable status when status=0
                if(category.has("status") && category.getString("status").equals("0")){

                    ObjectHandler.removeObject(categoryType, category.getString("nid"));
                    ObjectHandler.deleteRecords(category.getString("nid"),"subject");
                    continue;

                }
                String categoryNid = category.getString("nid");
                saveCategoryDetails(uId, groupNid, categoryNid, l);
                GroupSyncManager.getInstance().incrementPending(categoryType);

            }

        } catch (JSONException e) {
            LoggerHolder.getLogger().getLogger().error("uid " + uId + " data " + group.toString());
            LoggerHolder.getLogger().getLogger().error("addGroupRelations " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches one category's details, stores it with its course array reduced to nids, replaces
     * its group parents, and saves each nested course with its index through saveCourseDetails. A
     * non-200 status throws IllegalStateException past this method and addGroupRelations to
     * saveAllGroupsForUser; a JSONException, including one from a course, is logged and ends this
     * category.
     */
    private void saveCategoryDetails(String uId, String groupNID, String categoryNid, int i) {

                try {
                    String url = ApiUrls.getCategoryDetails + "&uid=" + uId + "&nid=" + categoryNid + "&groups="+groupNID;
                    HttpResult resultCoursStr = new HttpHelper().get(url);
                    if (resultCoursStr.getStatusCode() != 200) {
                        throw new IllegalStateException(" url "+url + " returned a response of "+ resultCoursStr.getStatusCode());
                    }

                    final String jsonResultCourse = resultCoursStr.getBody();
                    final JSONObject resultCategoryData = new JSONObject(jsonResultCourse);
                    // The full course objects stay reachable through courses while the stored
                    // category holds only their nids.
                    JSONArray categoryCourses = resultCategoryData.getJSONArray(this.courseType);

                    final JSONArray courses = categoryCourses;

                    resultCategoryData.remove(this.courseType);
                    JSONArray courseNIDs = new JSONArray();
                    for (int j = 0; j < categoryCourses.length(); j++) {
                        courseNIDs.put(categoryCourses.getJSONObject(j).getString("nid"));
                    }
                    resultCategoryData.put(this.courseType,courseNIDs);
                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), categoryNid, this.categoryType);
                    ObjectHandler.saveObject(this.categoryType, categoryNid, "content", resultCategoryData.toString());

                    if (AppConfig.getInstance().getValue("OBJECT_GROUP") != null && !AppConfig.getInstance().getValue("OBJECT_GROUP").equals("")) {
                        addManyToOneRelationWithOffset(AppConfig.getInstance().getValue("OBJECT_GROUP"), resultCategoryData.getJSONArray("group"), this.categoryType, categoryNid, false, "");
                        flushPendingAddRelations();
                    }
                    for (int j = 0; j < courses.length(); j++) {
                        saveCourseDetails(groupNID, courses.getJSONObject(j), j);
                    }

                } catch (JSONException e) {
                    LoggerHolder.getLogger().getLogger().error(LOG_TAG + " saveCategoryDetails " + e.getMessage());
                }
            }




    /**
     * Applies the entry at index i of an objects-modified list by its type and operation
     * ("created", "modified" or "delete"). Created or modified objects are re-requested through
     * the single-object downloaders; deletions remove stored objects, records and, for videos,
     * files. Categories are matched against the OBJECT_CATEGORY_TYPE setting, not categoryType.
     * After the last entry, removeObjectsModifiedPendingEvent runs even if that entry failed,
     * since the catch above swallows the error.
     */
    public void processModifiedObject(JSONObject pendingObject, JSONArray data, int i, String pendingEvetId) {
        try {
            final JSONObject modifiedObject = data.getJSONObject(i);
            final String type = modifiedObject.getString("type");
            if (type.equals(AppConfig.getInstance().getValue("OBJECT_CATEGORY_TYPE"))) {
                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                    this.downloadSingleCategory(modifiedObject.getString("nid"), modifiedObject.getString("changed"));
                } else if (modifiedObject.getString("operation").equals("delete")) {
                    ObjectHandler.removeObject(this.categoryType, modifiedObject.getString("nid"));
                    ObjectHandler.deleteRecords(modifiedObject.getString("nid"), "subject");
                }
            } else if (type.equals(this.courseType)) {
                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                    if (Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED"))) {
                        // With CHAPTER_ORDER_REQUIRED a created course is requested with the
                        // "-created" key suffix; a modified one, or any course without ordering,
                        // uses the plain key.
                        if (modifiedObject.getString("operation").equals("created")) {

                            this.downloadSingleCourse(modifiedObject.getString("nid"), modifiedObject.getString("changed"), true);

                        } else if (modifiedObject.getString("operation").equals("modified")) {
                            this.downloadSingleCourse(modifiedObject.getString("nid"), modifiedObject.getString("changed"), false);
                        }
                    } else {
                        this.downloadSingleCourse(modifiedObject.getString("nid"), modifiedObject.getString("changed"), false);
                    }
                } else if (modifiedObject.getString("operation").equals("delete")) {
                    // Under ordering, before a stored course is removed, the ordered course list
                    // is re-requested for each of its group and category pairs, e.g. two groups
                    // and three categories give six requests. deleteRecords runs either way.
                    if (Boolean.parseBoolean(AppConfig.getInstance().getValue("CHAPTER_ORDER_REQUIRED"))) {
                        final JSONObject course = this.getObjectProperty(this.courseType, modifiedObject.getString("nid"), "content");
                        if (course != null) {
                            final JSONArray groupIds = course.getJSONArray(AppConfig.getInstance().getValue("OBJECT_GROUP"));
                            final JSONArray categoryIds = course.getJSONArray(this.categoryType);
                            for (int j = 0; j < groupIds.length(); ++j) {
                                for (int k = 0; k < categoryIds.length(); ++k) {
                                    this.downloadCoursesForCategoryAsync(categoryIds.getString(k), groupIds.getString(j), modifiedObject.getString("changed"), this.courseType + "order-" + categoryIds.getString(k) + "-" + groupIds.getString(j));
                                }
                            }
                            ObjectHandler.removeObject(this.courseType, modifiedObject.getString("nid"));
                        }
                    }
                    ObjectHandler.deleteRecords(modifiedObject.getString("nid"), "course");
                }
            } else if (type.equals(this.chapterType)) {
                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                    this.downloadSingleChapter(modifiedObject.getString("nid"), modifiedObject.getString("changed"));
                } else if (modifiedObject.getString("operation").equals("delete")) {
                    this.removeObject(this.chapterType, modifiedObject.getString("nid"));
                    ObjectHandler.deleteRecords(modifiedObject.getString("nid"), "chapter");
                }
            } else if (type.equals(AppConfig.getInstance().getValue("OBJECT_VIDEO"))) {
                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                    String contentType = AppConfig.getInstance().getValue("OBJECT_VIDEO");

                    // A content_type containing "supporting doc" or "ebook" anywhere picks that type.
                    if (modifiedObject.has("content_type") && modifiedObject.getString("content_type").indexOf("supporting doc") >= 0) {
                        contentType = this.supportDocsType;
                    } else if (modifiedObject.has("content_type") && modifiedObject.getString("content_type").indexOf("ebook") >= 0) {
                        contentType = this.bookType;
                    }
                    this.downloadSingleResourceMeta(modifiedObject.getString("nid"), modifiedObject.getString("changed"), contentType);
                } else if (modifiedObject.getString("operation").equals("delete")) {
                    // Deletions look up the stored type of the nid; support docs and videos also
                    // lose their "resource" records, videos additionally their file and resource
                    // data, and a nid with no stored type does nothing.
                    final String contentType = ObjectHandler.getObjectType(modifiedObject.getString("nid"));
                    if (!contentType.equals("")) {
                        if (contentType.equals(this.supportDocsType)) {
                            this.removeObject(this.supportDocsType, modifiedObject.getString("nid"));
                            ObjectHandler.deleteRecords(modifiedObject.getString("nid"), "resource");
                        } else if (contentType.equals(this.bookType)) {
                            this.removeObject(this.bookType, modifiedObject.getString("nid"));
                        } else {

                            this.removeObject(AppConfig.getInstance().getValue("OBJECT_VIDEO"), modifiedObject.getString("nid"));
                            ObjectHandler.deleteRecords(modifiedObject.getString("nid"), "resource");
                            this.deleteResource(modifiedObject.getString("nid"), AppConfig.getInstance().getValue("OBJECT_VIDEO"));
                            ObjectHandler.deleteResourceData(modifiedObject.getString("nid"));
                        }
                    }
                }
            } else if (type.equals("faq")) {

            } else if(type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"))){
                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                    this.downloadSingleResourceMeta(modifiedObject.getString("nid"), modifiedObject.getString("changed"), AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
                }else if(modifiedObject.getString("operation").equals("delete")){
                    final String contentSubTitle = ObjectHandler.getObjectType(modifiedObject.getString("nid"));
                    if(!contentSubTitle.equals("")) {
                        this.removeObject(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"), modifiedObject.getString("nid"));
                        this.deleteResource(modifiedObject.getString("nid"), AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
                    }
                }
            } else if (type.equals("quiz")) {
                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                    this.downloadQuizAsync(modifiedObject.getString("nid"), modifiedObject.getString("changed"));
                } else if (modifiedObject.getString("operation").equals("delete")) {
                    this.removeObject("quiz", modifiedObject.getString("nid"));
                    this.removeObject(this.quizType, modifiedObject.getString("nid"));
                    ObjectHandler.deleteQuizData(modifiedObject.getString("nid"),this.quizType);
                }
            } else if (type.equals("product")) {
                // A product change matters only when its nid is already in the stored list; then a
                // created or modified product re-requests the whole list, and the scan stops at
                // the first match.
                final String products = this.getUserProducts(this.userId);
                if (products.length() > 0) {
                    final JSONArray existingProducts = new JSONArray(products);
                    for (int i2 = 0; i2 < existingProducts.length(); ++i2) {
                        if (!existingProducts.getJSONObject(i2).getString("nid").equals(modifiedObject.getString("nid"))) {
                            continue;
                        }
                        if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                            this.downloadUserProducts();
                        }
                        break;
                    }
                }
            } else if (type.equals("folder")) {

                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {

                    this.downloadSingleFolder(modifiedObject.getString("nid"), modifiedObject.getString("changed"));
                    // For a modified folder the stored folder's path is deleted from disk after
                    // the new folder is requested; a deleted folder is read before its object is
                    // removed so its path is still known.
                    if (modifiedObject.getString("operation").equals("modified")) {
                        final JSONObject data2 = this.getObjectProperty("folder", modifiedObject.getString("nid"), "content");
                        if (data2 != null) {
                            this.deleteModifiedFolder(data2);
                        }
                    }
                } else if (modifiedObject.getString("operation").equals("delete")) {
                    final JSONObject folderData = this.getObjectProperty("folder", modifiedObject.getString("nid"), "content");
                    this.removeObject("folder", modifiedObject.getString("nid"));
                    if (folderData != null) {
                        this.deleteModifiedFolder(folderData);
                    }
                }
            } else if (type.equals("command")) {
                // Commands go through the static processCommand, which acts only on the
                // view-history delete command.
                ContentSyncManager.processCommand(modifiedObject.toString());
            } else if (type.equals("batch_schedule")) {

                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {

                    this.addBatchScheduleForDownload(modifiedObject.getString("nid"), modifiedObject.getString("changed"));

                } else if (modifiedObject.getString("operation").equals("delete")) {
                    ObjectHandler.removeObject(this.batchScheduleType, modifiedObject.getString("nid"));
                    ObjectHandler.clearParentRelations(AppConfig.getInstance().getValue("OBJECT_GROUP"), modifiedObject.getString("nid"), this.batchScheduleType);
                }

            } else if(type.equals("test_collection")){
            } else if (type.equals("tags_properties")) {
                if (modifiedObject.getString("operation").equals("modified") || modifiedObject.getString("operation").equals("created")) {
                   this.downloadTagAsync(modifiedObject.getString("nid"), modifiedObject.getString("changed"));
                } else if (modifiedObject.getString("operation").equals("delete")) {
                    this.deleteTag(modifiedObject);
                }
            }
        } catch (Exception e) {
            logger.error("Error in objectsModifiedTimeOut " + e.getMessage());
        }

        if (i == (data.length() - 1)) {
            this.removeObjectsModifiedPendingEvent(pendingObject, data);
        }
    }

    /**
     * Synchronous full sync for all logged-in users. For each user the group list is fetched, the
     * stored user groups updated, and each group not already stored and synced is pulled through
     * addGroupRelations and counted in GroupSyncManager. If syncActive turns true the whole method
     * returns, skipping finishSync. An exception ends the rest of that user's groups.
     */
    public void saveAllGroupsForUser() {

        String[] userIds = ObjectHandler.getLoggedInUsers();
        this.failed = false;
        for (String uid : userIds) {

            String responseStr = SyncUtil.makeHttpGetCall(ApiUrls.getGroupsForUser + "&uid=" + uid);
            try {
                final JSONObject response = new JSONObject(responseStr);
                // A non-200 group reply skips that user entirely, including finishSync.
                if (response.getInt("status") == 200) {
                    final JSONArray data = new JSONArray(response.getString("data"));
                    updateUserGroups(data, uid);
                    GroupSyncManager.getInstance().markRunning();
                    for (int j = 0; j < data.length(); ++j) {
                        if (SyncFlags.syncActive) {
                            return;
                        }
                        final JSONObject group = data.getJSONObject(j);
                        final String groupNid = group.getString("nid");
                        if (ObjectHandler.hasGroup(groupNid) && ObjectHandler.isGroupSynced(groupNid)) {
                            continue;
                        } else {
                            // sync_status is written as "false" before the pull and "true" after
                            // it, so a group whose pull threw stays stored as "false".
                            group.put("sync_status", "false");
                            ObjectHandler.saveObject(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupNid, "content", group.toString());
                            final JSONArray syncEvent = new JSONArray();
                            final JSONArray llUid = new JSONArray();
                            syncEvent.put(group);
                            syncEvent.put(uid);
                            llUid.put(syncEvent);
                            addGroupRelations(group, uid);
                            group.put("sync_status", "true");
                            ObjectHandler.saveObject(AppConfig.getInstance().getValue("OBJECT_GROUP"), groupNid, "content", group.toString());
                            GroupSyncManager.getInstance().incrementPending(ContentTypes.groupObjectType);
                        }

                    }
                    // Removes the object stored under USER_OBJECT_KEY as both type and id, then
                    // tells GroupSyncManager the sync is done; both happen once per user with a
                    // 200 reply.
                    String key = this.USER_OBJECT_KEY;
                    ObjectHandler.removeObject(key, key);
                    GroupSyncManager.getInstance().finishSync();
                }

            } catch (Exception e) {
                LoggerHolder.getLogger().getLogger().error("saveAllGroupsForUser " + e.getMessage());
            }
        }
    }

    /**
     * Requests one chapter under "<chapterType>-<nid>", routed to downloadPendingChapters; an
     * empty metasync setting is sent as "false".
     */
    public void downloadSingleChapter(String nid, String changed){
        try {
            String metaValue = AppConfig.getInstance().getValue("metasync");
            if (metaValue.length() == 0) {
                metaValue = "false";
            }
            String url = ApiUrls.getChapterFromId + "&nid=" + nid
                    + "&metasync=" + metaValue
                    + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET")
                    + "&changed=" + changed
                    + "&version=" + AppConfig.getInstance().getValue("API_VERSION");
            Form.downloadForm(url, this.chapterType + "-" + nid);

        }catch (Exception ex){
            logger.error("Exception in downloadSingleChapter" + " message" + ex.getMessage());
        }
    }

    /**
     * Deletes a folder's path from disk when the path is non-empty, contains no ".." segment and
     * exists; paths with ".." are logged and left alone.
     */
    public void deleteModifiedFolder(final JSONObject folder) {
        try {
            if (folder.has("path") && !folder.get("path").equals("")) {
                String folderPath = folder.getString("path");
                if (hasParentSegment(folderPath)) {
                    logger.error("deleteModifiedFolder: path leaves content directory " + folderPath);
                    return;
                }
                if (FileManager.isFilePresent(folderPath)) {
                    FileManager.deleteFile(folderPath);
                }
            }
        } catch (Exception em) {
            logger.error("Exception in deleteModifiedFolder" + "\n message:" + em.getMessage());
        }

    }

    /**
     * Splits on both "/" and "\" and looks for a part equal to "..", so "a/../b" and "a\..\b"
     * match while "a..b" does not.
     */
    private boolean hasParentSegment(final String path) {
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests a course's chapters in order under "<chapterType>order-<nid>", which processEvent
     * routes to downloadPendingChaptersWithOrder.
     */
    protected void downloadChaptersForCourseWithOrderAsync(final String nid) {
        try {
            final long ts = new Date().getTime();
            String url = ApiUrls.getChaptersForCourse + "&nid=" + nid + "&preset=" + AppConfig.getInstance().getValue("OBJECT_PRESET") + "&ts=" + ts;
            Form.downloadForm(url, this.chapterType +"order-"+ nid);


        } catch (Exception e) {
            logger.error("Exception in downloadChaptersForCourseWithOrderAsync" + " message" + e.getMessage());
        }
    }

    /**
     * Requests one folder under "folder-<nid>"; processEvent's folder branch then replaces the
     * stored folder and deletes the path of the first entry.
     */
    public void downloadSingleFolder(String nid, String changed){
        try {
            String url = ApiUrls.getFolderFromId + "&nid=" + nid +"&changed=" + changed + "&version="+AppConfig.getInstance().getValue("API_VERSION");
            Form.downloadForm(url, "folder-" + nid);
        } catch (Exception ex) {
            logger.error("Exception in downloadSingleFolder" + " message" + ex.getMessage());
        }

    }
}
