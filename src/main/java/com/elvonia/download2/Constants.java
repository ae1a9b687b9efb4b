/*
 * Gathers server endpoints, storage paths and content-type names, many of them computed from
 * AppConfig when each nested class is first initialised. These are static values computed once, so
 * AppConfig must already be loaded, and later config changes do not reach them. Each URL is a
 * domain value (APIDOMAIN, PORTALDOMAIN or filebucket) followed by a fixed path, sometimes with
 * type names from ContentTypes spliced in. SyncFlags holds shared on/off state, and StoragePaths
 * resolves and creates the app directory.
 */
package com.elvonia.download2;

import com.elvonia.h.files.LoggerHolder;

import java.io.File;

public class Constants {

    public static enum SyncMode {MANUAL,AUTO}

    /**
     * Each URL is built once, when ApiUrls is first used, from getValue results, which are an
     * empty string for a missing key. For example, with PORTALDOMAIN set to D, loginUser is D
     * followed by /api/login/user?auth=true, and with no PORTALDOMAIN it is just that path. Using
     * ApiUrls also initialises ContentTypes, which several URLs read.
     */
    public static class ApiUrls {
        /**
         * The first group of endpoints is prefixed with APIDOMAIN. Later groups use PORTALDOMAIN,
         * and the two keys may hold different hosts.
         */
        public static final String createUser = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/createuser?auth=true";
        public static final String getModifiedObjects = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/getobjectsmodified?auth=true";
        public static final String getUserInfo = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/getuserinfo?auth=true";
        public static final String downloadUserMeta = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/download/usermeta?auth=true";
        public static final String getSmartCloud = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/get/smartcloud?auth=true";
        public static final String getUserProducts = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/getuserproducts?auth=true";
        public static final String getAppSyncSettings = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/getappsyncsettings?auth=true";
        public static final String getBatchScheduleByUser = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/getbatchschedulebyuser?auth=true";
        public static final String getQuizResultFromId = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/getquizresultfromid?auth=true";
        /**
         * The quiz type name sits inside the path. If OBJECT_QUIZ under client-constants were
         * quiz, this gives /api/reviewquizattempt?auth=true. If it is absent, getNestedValue
         * yields an empty string and the path becomes /api/reviewattempt?auth=true.
         */
        public static final String reviewQuizAttempt = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/review" + Constants.ContentTypes.quizObjectType + "attempt?auth=true";
        public static final String setUserContestData = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/setusercontestdata?auth=true";
        public static final String setUserContestDataLegacy = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/setusercontestdata?auth=true";
        public static final String getUserContestData = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/getusercontestdata?auth=true";
        public static final String updateUserSearch = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/update/user_search?auth=true";
        public static final String downloadPoster = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/downloadposter?auth=true";
        public static final String getQuizFromId = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.quizObjectType + "fromid?auth=true";
        public static final String createNote = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/notes/create?auth=true";
        public static final String updateNote = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/notes/update?auth=true";
        public static final String getNotesOfUser = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getnotesofuser?auth=true";
        public static final String deleteNote = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/notes/delete?auth=true";
        public static final String getAllNotifications = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getallnotifications?auth=false";
        public static final String submitQuiz = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/quiz/submit?auth=true";
        public static final String getQuizResults = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getquizresults?auth=true";
        public static final String setScormValues = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/scormsetvalues?auth=true";
        public static final String getScormAttempts = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getscormattempts?auth=true";
        public static final String validateChip = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/chip/validate?auth=true";
        public static final String videoViewHistory = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/videoviewhistory?auth=true";
        public static final String getVideoViewHistory = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getvideoviewhistory?auth=true";
        public static final String loginRedirect = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/login/redirect?auth=true";
        public static final String getAllNotificationsNoAuth = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getallnotifications?auth=false";
        /**
         * The path is stitched around two type names. With book type B and course type C it reads
         * /api/get, then B, then sof, then C, so B=book and C=course give /api/getbooksofcourse.
         */
        public static final String getBooksOfCourse = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.bookObjectType + "sof" + ContentTypes.courseObjectType + "?auth=true";
        public static final String getQuizzesOfCourse = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.quizObjectType + "of" + ContentTypes.courseObjectType + "?auth=true";
        public static final String getCoursesForCategory = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.courseObjectType + "sfor" + ContentTypes.categoryObjectType + "?auth=true";
        public static final String getBatchScheduleById = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getbatchschedulebyid?auth=true";
        public static final String getCategoryFromId = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.categoryObjectType + "fromid?auth=true";
        public static final String getCourseFromId = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.courseObjectType + "fromid?auth=true";
        public static final String getChapterFromId = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.chapterObjectType + "fromid?auth=true";
        public static final String getUserProductsList = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getuserproducts?auth=true";
        /**
         * This URL and the video URLs below read top-level config keys directly, rather than the
         * client-constants object that ContentTypes mostly uses.
         */
        public static final String getVideoIndex = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX") + "?auth=true";
        public static final String getFolderFromId = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getfolderfromid?auth=true";
        public static final String registerDevice = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/register/device?auth=true";
        public static final String getChaptersForCourse = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.chapterObjectType + "sfor" + ContentTypes.courseObjectType + "?auth=true";
        public static final String getSupportDocs = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.supportDocsObjectType + "?auth=true";
        public static final String getVideosForChapter = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "sfor" + ContentTypes.chapterObjectType + "?auth=true";
        public static final String downloadVideo = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/download" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "?auth=true";
        public static final String downloadVideoZip = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/download" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "/zip?auth=true";
        public static final String getGroupsForUser = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getgroupsforuser?auth=true";
        public static final String getAllCategories = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getall" + AppConfig.getInstance().getValue("OBJECT_CATEGORIES") + "?auth=true";
        public static final String getVideoFromId = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "fromid?auth=true";
        public static final String getClippingCaptionFromId = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + AppConfig.getInstance().getValue("CLIPPING_CAPTION_API") + "fromid?auth=true";
        public static final String downloadQuiz = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/download" + ContentTypes.quizObjectType + "?auth=true";
        public static final String getUserSubscriptions = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/user/subscriptions?auth=true";
        public static final String deleteNotification = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/delete/notification?auth=true";
        public static final String setSubscriptionDetails = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/setsubscriptiondetails?auth=true";
        public static final String getSubscriptionDetails = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getsubscriptiondetails?auth=true";
        public static final String loginUser = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/login/user?auth=true";
        public static final String getUserQuizReviewDetails = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getuser" + ContentTypes.quizObjectType + "reviewdetails?auth=true";
        public static final String uploadForum = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/forumupload?auth=true";
        public static final String updateForumTopic = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/update/forumtopic?auth=true";
        public static final String getTestCollectionTestsOfUser = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/gettest_collectiontestsofuser?auth=true";
        public static final String getLearningPathAbstract = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/abstract/learningpath?auth=true";
        public static final String getVideoSettings = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get/videosettings?auth=true";
        public static final String uploadVvhLog = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/upload/vvh_log?auth=true";
        /**
         * Unlike the other endpoints, logout carries no auth query parameter.
         */
        public static final String logout = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/logout";
        public static final String getUserSdcardIds = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get/usersdcardids?auth=true";
        /**
         * Built from filebucket, not from either API domain, and points to a fixed JSON file path.
         */
        public static final String programsListUrl = AppConfig.getInstance().getValue("filebucket") + "/learning_path/brightminds_programs_list.json";
        public static final String downloadFilesByTag = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/download/filesbytag?auth=true";
        public static final String getTagsById = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/gettagsbyid?auth=true";
        public static final String getDeletedQuizAttempts = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/quiz/getdeletedattempts?auth=true";
        public static final String updateDocumentViewCount = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/update/document/viewcount?auth=true";
        public static final String getCourseDetails = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/get" + ContentTypes.courseObjectType + "details?auth=true";
        public static final String getCategoryDetails = AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getcategorydetails?auth=true";
    }

    /**
     * These fields are static but not final, so any code can reassign them for the whole process.
     */
    public static class UploadConstants {

        public static String FLAG_NO = "0";
        public static String FLAG_YES = "1";
        public static String[] UPLOAD_TYPES = {"uploaduserfile"};
    }

    public static class CameraConstants {
        public static String DEFAULT_TAG = "";
        public static String TYPE_KEY = "type";
        public static String CAMERA_PACKAGE = "com.elvonia.core.camera";
        public static String ACTION_CAPTURE_IMAGE = "CAPTURE_IMAGE";
        public static String ACTION_CAPTURE_VIDEO = "CAPTURE_VIDEO";

    }

    /**
     * Where CameraActivity writes its picture when the caller names no file_path.
     */
    public static class Paths {
        /**
         * Computed once, on first use of Paths. Through getAppDirectory this also creates the app
         * directory. With no download directory configured the root is empty, so the path becomes
         * /download/camera_image.jpg.
         */
        public static String DEFAULT_IMAGE_PATH = StoragePaths.getDownloadDirectory() + "/camera_image.jpg";
    }

    /**
     * Both setters change the two flags together under one lock, so an enable and a disable never
     * interleave. Readers read the volatile fields directly, without the lock.
     */
    public static class SyncFlags {
        public static volatile boolean syncActive;
        public static volatile boolean syncEnabled;
        private static final Object lock = new Object();

        public static void enableSync() {
            synchronized (lock) {
                syncEnabled = true;
                syncActive = true;
            }
        }

        public static void disableSync() {
            synchronized (lock) {
                syncEnabled = false;
                syncActive = false;
            }
        }
    }

    public static class BootstrapStates {
        public static String STATE_FORCE_BOOTSTRAP = "force_bootstrap";
        public static String STATE_READY = "ready";
        public static String STATE_COMPLETED = "completed";
        public static String STATE_STARTED = "started";
    }

    public static class StoragePaths {
        /**
         * Returns an empty string when no download directory is configured. getAppDirectory checks
         * for that empty string.
         */
        public static String getStorageRoot() {
            File downloadDir = LoggerHolder.getLogger().getAppSettings().getDownloadDir();
            if(downloadDir == null) return "";
            return downloadDir.getAbsolutePath();
        }

        public static String getAppDirectory() {
            String appFolderPath = getStorageRoot();
            // An empty root ends here, so no directory is created from a relative path and an
            // empty string is returned.
            if (appFolderPath.length() == 0)
                return "";
            // Both comparisons are exact, so a systemtype in another letter case does not add the
            // subfolder. For example, root R with linux or windows gives R/Application, and any
            // other value gives R unchanged.
            if(AppConfig.getInstance().getValue("systemtype").equals("windows") || AppConfig.getInstance().getValue("systemtype").equals("linux"))
            {
                appFolderPath+="/"+"Application";
            }
            File file = new File(appFolderPath);
            // The result of mkdirs is not checked, so the path is returned even if the directory
            // could not be created.
            if(!file.exists()){
                file.mkdirs();
            }
            return appFolderPath;
        }

        // Same as getAppDirectory
        public static String getDefaultDirectory() {
            return getAppDirectory();
        }

        /**
         * Uses the configured local app folder when it is non-empty, otherwise /app/ plus
         * client_name, e.g. client name c gives /app/c. A null setting fails the equalsIgnoreCase
         * test and is returned as null. Any exception gives an empty string.
         */
        public static String getAppFolderName() {
            try {
                String appFolder = LoggerHolder.getLogger().getAppSettings().getLocalAppFolderUrl();
                if (!"".equalsIgnoreCase(appFolder))
                    return appFolder;
                else
                    return "/app/" + AppConfig.getInstance().getValue("client_name");
            } catch (Exception x) {
                x.printStackTrace();
                return "";
            }
        }

        /**
         * Only the app directory is created by this call; the download subfolder itself is not
         * made here.
         */
        public static String getDownloadDirectory() {
            return getAppDirectory() + "/download";
        }

    }

    public static class ContentTypes {
        /**
         * getNestedValue catches every exception, so the client-constants fields become an empty
         * string even before a config is loaded. The getValue-based fields, such as video and the
         * resource types, are read from top-level keys and need a loaded config.
         */
        public static final String quizObjectType =  AppConfig.getInstance().getNestedValue("client-constants", "OBJECT_QUIZ");
        public static final String bookObjectType = AppConfig.getInstance().getNestedValue("client-constants", "OBJECT_BOOK");
        public static final String courseObjectType = AppConfig.getInstance().getNestedValue("client-constants", "OBJECT_COURSE");
        public static final String categoryObjectType = AppConfig.getInstance().getNestedValue("client-constants", "OBJECT_CATEGORY");
        public static final String videoObjectType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
        public static final String chapterObjectType = AppConfig.getInstance().getNestedValue("client-constants", "OBJECT_CHAPTER");
        public static final String supportDocsObjectType = AppConfig.getInstance().getNestedValue("client-constants", "OBJECT_SUPPORT_DOCS");
        public static final String assessmentResourceType = AppConfig.getInstance().getValue("RESOURCE_TYPE_ASSESSMENT");
        public static final String linkResourceType = AppConfig.getInstance().getValue("RESOURCE_TYPE_LINK");
        public static final String assignmentResourceType = AppConfig.getInstance().getValue("RESOURCE_TYPE_ASSIGNMENT");
        public static final String documentResourceType = AppConfig.getInstance().getValue("RESOURCE_TYPE_DOCUMENT");
        public static final String htmlResourceType = AppConfig.getInstance().getValue("RESOURCE_TYPE_HTML");
        public static final String downloadStream = AppConfig.getInstance().getValue("DOWNLOAD_STREAM");
        public static final String groupObjectType =  AppConfig.getInstance().getValue("OBJECT_GROUP");
        public static final String videoIndexObjectType =  AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX");
        public static final String contentSubtitle =  AppConfig.getInstance().getValue("CONTENT_SUBTITLE");
        public static final String contentSubtitleAlt =  AppConfig.getInstance().getValue("CONTENT_SUBTITLE");
        public static final String tagObjectType =  AppConfig.getInstance().getNestedValue("client-constants", "OBJECT_TAG");
    }

    public static final String[] ALLOWED_DOMAINS = {"vendor-portal.example", "learning-partner.example"};

}
