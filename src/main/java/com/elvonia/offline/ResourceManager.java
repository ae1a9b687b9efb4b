/*
 * Plans and queues offline downloads of course content. The entry points syncCategoryCourses and
 * setupAndSyncCourse first call configure, which fills shared static settings. They then apply a
 * numeric sync policy to each course. A course sync walks its chapter resources, quizzes, chapter
 * support documents and ebooks. For each item a status code read from FileExpiryManager decides
 * whether downloadFile runs. downloadFile checks availability and hands JSON job descriptions for
 * the content and its poster to FileManager.addAsyncDownload, so every other path depends on
 * configure having set connectionMode and downloadMode first.
 */
package com.elvonia.offline;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.Constants.ApiUrls;
import com.elvonia.download2.Constants.ContentTypes;
import com.elvonia.download2.Constants.StoragePaths;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.FileManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.download2.Logger;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {
    /**
     * Created lazily by getInstance. configure pushes the download mode and sync policy into this
     * instance through its setters.
     */
    private static ResourceManager instance;
    /**
     * The five static fields are shared by every instance. initIdentity and configure write them
     * through instance code, so the most recent call decides the values for all instances and for
     * the static helpers.
     */
    private static String userId;
    private static String groupId;
    /**
     * When set to "online", isFileAvailable reports every file as not available, so downloads are
     * always queued. Any other value is passed on as the mode for the expiry-store lookup. While
     * it is still null, isFileAvailable ends in its catch and returns an empty string.
     */
    private static String connectionMode;
    private static String downloadMode;
    private static String syncPolicy;
    private String deviceId;
    /**
     * Starts empty. deleteCourseFiles adds a groupid filter only when the key it receives is
     * non-empty.
     */
    private String groupKey = "";
    private Logger logger = LoggerHolder.getLogger().getLogger();

    private FileHelper fileHelper = new FileHelper();

    /**
     * Construction refreshes the shared userId from the current session, so URLs built afterwards
     * carry that user.
     */
    public ResourceManager() {
        initIdentity();
    }

    /**
     * Creates the instance on first use and reuses it after that. The constructor is public, so
     * other instances can still exist, and they share the static fields.
     */
    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }


    /**
     * Builds the relative local path of a resource from its stored JSON, reading missing keys as
     * empty strings. Quiz-like and HTML or SCORM types get fixed zip names under video/<nid>.
     * Other types derive a file name from the url field and then adjust it for audio/video or pdf.
     * Any exception is printed and the method returns an empty string.
     */
    public static String getResourceLocalPath(JSONObject resourceObject) {
        String retVal = "";
        try {
            String subFolder = "/video";
            String resourcePath = subFolder;
            String type = resourceObject.has("type") ? resourceObject.getString("type") : "";
            String nid = resourceObject.has("nid") ? resourceObject.getString("nid") : "";
            String format = resourceObject.has("filetype") ? resourceObject.getString("filetype") : "";
            String resourceUrl = resourceObject.has("resourceurl") ? resourceObject.getString("resourceurl") : "";
            String referenceUrl = resourceObject.has("url") ? resourceObject.getString("url") : "";
 
            // Example: type PRACTICE, nid "42" and changed "7" give "video/42/42_7.zip". A missing
            // changed key throws, so the result is "". These paths have no leading slash, unlike
            // the "/video" paths built further down.
            if (type.equalsIgnoreCase("PRACTICE")
                    || type.equalsIgnoreCase("CERTIFICATE")
                    || type.equalsIgnoreCase(ContentTypes.quizObjectType)
                    || type.equalsIgnoreCase(ContentTypes.assessmentResourceType)) {
                resourcePath = "video/" + nid + "/" + nid + "_" + resourceObject.getString("changed") + ".zip";
            } else if (type.equalsIgnoreCase(ContentTypes.htmlResourceType) || type.toLowerCase().indexOf("scorm") >= 0) {
                resourcePath = "video/" + nid + "/content.zip";
            } else {
                if (resourceUrl.length() > 0 && !format.equalsIgnoreCase("html") && referenceUrl.indexOf("sites/default") > -1) {
                    referenceUrl = resourceUrl.split("\\?")[0].split("/")[3].concat("/");
                } else if (referenceUrl.indexOf("sites/default") > -1) {
                    if (referenceUrl.indexOf("sites/default/files") > -1) {
                        String[] urlStr = referenceUrl.split("sites/default/files/");
                        if (format.equalsIgnoreCase("mp3") || type.equalsIgnoreCase("Video")) {//Youtube or Audio
                            referenceUrl = urlStr[1] + ".mp4";
                        } else if(format.equalsIgnoreCase("pdf")) {
                            referenceUrl = urlStr[1] + ".zip";
                        } else {
                            referenceUrl = "";
                        }
                    } else if (referenceUrl.indexOf("sites/default/videos") > -1) {
                        String[] urlStr = referenceUrl.split("sites/default/videos/");
                        if (format.equalsIgnoreCase("mp3") || type.equalsIgnoreCase("Video")) {//Youtube or Audio
                            referenceUrl = urlStr[1] + ".mp4";
                        } else if(format.equalsIgnoreCase("pdf")) { 
                            referenceUrl = urlStr[1] + ".zip";
                        } else {
                            referenceUrl = "";
                        }
                    } else {
                        referenceUrl = "";
                    }
                } else if (referenceUrl.indexOf("sites") > -1) {
                    referenceUrl = referenceUrl.split("/")[3].concat("/");
                    if (format.equalsIgnoreCase("mp3") || type.equalsIgnoreCase("Video")) {
                        referenceUrl = referenceUrl + ".mp4";
                    } else  if(format.equalsIgnoreCase("pdf")) { 
                        referenceUrl = referenceUrl + ".zip";
                    } else {
                        referenceUrl = "";
                    }
                }

                // The mp3 and Video branch places the name under the "/video" folder and then
                // rewrites the extension and base name according to configuration.
                if (format.equalsIgnoreCase("mp3") || type.equalsIgnoreCase("Video")) {//Youtube or Audio
                    resourcePath = subFolder + "/" + referenceUrl;
                    
                    //Download stream
                    String streamMode = AppConfig.getInstance().getValue("DOWNLOAD_STREAM");
                    // With DOWNLOAD_STREAM set to m3u8, the stored file is the playlist rather
                    // than the mp4.
                    if (streamMode.equalsIgnoreCase("m3u8")) {
                        resourcePath = resourcePath.replace(".mp4", ".m3u8");
                    } 
                    //Resource format
                    String[] subPaths = resourcePath.split("\\.");
                    String fileName = subPaths[0].substring(0, subPaths[0].length() - 3);
                    String resFormat = AppConfig.getInstance().getValue("RESOURCE_FORMAT");
                    resourcePath = fileName + resFormat;
                    resourcePath = resourcePath + "." + subPaths[1];
 
                } else if(format.equalsIgnoreCase("pdf")) { 

                    //Check for ebook format
                    String ebookFormat = AppConfig.getInstance().getValue("DOCUMENT_FORMAT");
                    // Native documents are stored as <youtube_id>.pdf in the nid folder, and that
                    // branch throws when youtube_id is absent. Otherwise every "pdf" and "html"
                    // anywhere in the name becomes "zip", so "guide.pdf" becomes "guide.zip".
                    if (ebookFormat.equalsIgnoreCase("native")) {
                        resourcePath = subFolder + "/" + nid + "/" + resourceObject.getString("youtube_id") + ".pdf";
                    } else {
                        referenceUrl = referenceUrl.replace("pdf", "zip");
                        referenceUrl = referenceUrl.replace("html", "zip");
                        resourcePath = subFolder + "/" + referenceUrl;
                    }
                }
            }

            retVal = resourcePath;

        } catch (Exception ex) {
            System.out.println("function : getResourceLocalPath\n message" + ex.getMessage());
        }

        return retVal;
    }

    

    /**
     * Maps the resource type, together with the caller's folder, to two names: localId, the
     * availability record type, and resourceType, the stored-object type downloadResourceAsync
     * reads. It then queues the content and its poster unless a download is already in progress.
     * Exceptions are printed and swallowed.
     */
    public static void downloadFile(JSONObject o, String format, String progress, String callback, String courseid, String folder, String categoryid) {

        try {
            if (o == null) {
                System.out.println("function : fileDownload\n message : Unable to download file");
                return;
            }

            String id = o.getString("nid");
            String localId = "";
            String resourceType = "";
            // The availability key defaults to youtube_id. Quiz-like types use their changed stamp
            // instead, so each change of a quiz is tracked as a separate version.
            String key = o.has("youtube_id") ? o.getString("youtube_id") :  "";
            String type =  o.getString("type");

            if (type.equalsIgnoreCase("PRACTICE")
                    || type.equalsIgnoreCase("CERTIFICATE")
                    || type.equalsIgnoreCase(ContentTypes.quizObjectType)
                    || type.equalsIgnoreCase(ContentTypes.assessmentResourceType)) {
                resourceType = ContentTypes.quizObjectType;
                localId = ContentTypes.quizObjectType;
                key = o.getString("changed");//Sync
            } else if (type.equalsIgnoreCase(ContentTypes.videoObjectType)) {

                localId = "video";

                // A video found in the support-documents folder is read back from that folder's
                // stored objects rather than from the video type.
                if (!folder.equalsIgnoreCase(ContentTypes.supportDocsObjectType)) {
                    resourceType = ContentTypes.videoObjectType;
                } else {
                    resourceType = ContentTypes.supportDocsObjectType;
                }

            } else if (type.equalsIgnoreCase(ContentTypes.documentResourceType)) {
                localId = "ebook";

                // A document is read from the folder it was listed under: support documents, the
                // video type, or the book type for any other folder.
                if (folder.equalsIgnoreCase(ContentTypes.supportDocsObjectType)) {
                    resourceType = ContentTypes.supportDocsObjectType;
                } else {
                    if (folder.equalsIgnoreCase(ContentTypes.videoObjectType)) {
                        resourceType = ContentTypes.videoObjectType;
                    } else {
                        resourceType = ContentTypes.bookObjectType;
                    }
                }


            } else if (type.equalsIgnoreCase(ContentTypes.htmlResourceType) || type.equalsIgnoreCase(ContentTypes.assignmentResourceType) || type.toLowerCase().indexOf("scorm") >= 0 || type.toLowerCase().equalsIgnoreCase("html")) {
                localId = AppConfig.getInstance().getValue("ISAVAILABLE_HTML_TYPE");
            }

            // In online mode this response is always "Not Available", so the download is queued. A
            // response without filestatus, or one that is not JSON, throws and skips the download.
            String response = isFileAvailable(o.getString("nid"), key, courseid, localId, categoryid);
            JSONObject jData = new JSONObject(response);
            if(!jData.getString("filestatus").equalsIgnoreCase("In Progress")){
                // The event type "created" means the request URL has no youtubeid parameter. The
                // poster call needs thumbnail_id and thumbnail_filename in o; a missing key throws
                // after the content job has already been queued.
                downloadResourceAsync(o.getString("nid"), key, "created", progress, "", callback, courseid, resourceType, categoryid);
                downloadResourcePosterImage(id,AppConfig.getInstance().getValue("OBJECT_PRESET"), AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"), o.getString("thumbnail_id"), o.getString("thumbnail_filename"), "");
            }

        } catch (Exception ex) {
            System.out.println("function : fileDownload\n message:" + ex.getMessage());
        }
    }

        /**
         * Loads the stored object, builds the server request URL and the local path, and queues
         * one content job with FileManager. The result is false on every path, whether or not a
         * job was queued, and downloadFile ignores it. Exceptions are printed.
         */
        public static boolean downloadResourceAsync(String id, String key, String eventType, String progress, String netConnection, String callback, String courseid, String folder, String categoryid) {
      
        try {
            String content = "";
           
            // An empty folder reads the object from the video type, which is the case for
            // HTML-like resources coming from downloadFile.
            if (folder.length() > 0) {
                 content = ObjectHandler.getObjectProperty(folder, id, "content");
            } else {
                content = ObjectHandler.getObjectProperty(ContentTypes.videoObjectType, id, "content");
            }

            JSONObject objResource = new JSONObject(content);
            if (isEmptyJson(objResource)) {
                return false;
            }

            String fileName = getResourceLocalPath(objResource);
 
            // When ENABLE_LANG_SUPPORT is "true" and the object lists languages, the job is
            // skipped unless the session's lang value is among them.
            String lang = LoggerHolder.getLogger().getSessionStore().getUserValue("lang");
            String format = objResource.has("filetype") ? objResource.getString("filetype") : "";
 
            if (objResource.length() > 0) {
                String enableLanguageSupport = AppConfig.getInstance().getValue("ENABLE_LANG_SUPPORT");
                if (enableLanguageSupport != null && enableLanguageSupport.equalsIgnoreCase("true")) {
                    if (objResource.has("language")) {
                        JSONArray arrLang = objResource.getJSONArray("language");
	                        if(!CommonUtils.containsValue(arrLang, "", lang)){
	                            return false;
	                        }
	                    } 
		}
 
                String apiUrl = "";
                String reqUrl = "";
 
                String secondLevelLines = "";
                
                // pdf files request the DOCUMENT_FORMAT value and everything else requests
                // RESOURCE_FORMAT, passed as the format query parameter.
                String fileFormat = format != "undefined" && format !=null &&  format.equalsIgnoreCase("pdf") ?"&format="+AppConfig.getInstance().getValue("DOCUMENT_FORMAT") :  "&format="+AppConfig.getInstance().getValue("RESOURCE_FORMAT");
                //Download service URL
                if (AppConfig.getInstance().getValue("DOCUMENT_FORMAT").equalsIgnoreCase("original")) {
                    if (format != "undefined" && format !=null && format.equalsIgnoreCase("pdf") && AppConfig.getInstance().getValue("DOCUMENT_TRANSCODE").equalsIgnoreCase("true")) {
                        apiUrl = AppConfig.getInstance().getValue("APIDOMAIN")+"/api/download"+ ContentTypes.videoObjectType+"/zip"; 
                    } else {
                        apiUrl = AppConfig.getInstance().getValue("APIDOMAIN")+"/api/download"+ ContentTypes.videoObjectType;
                    } 
                }else{
                    apiUrl = AppConfig.getInstance().getValue("APIDOMAIN")+"/api/download"+ ContentTypes.videoObjectType;
                }
               
                // Course and category parameters
                secondLevelLines += courseid != null && courseid.length() > 0 ? "&courseid=" + courseid : "";
                // The category's tid, not its id, is sent as cat_id. A category object without tid
                // throws here and abandons the job.
                if (categoryid != null && categoryid.length() > 0) {
                    String obj = ObjectHandler.getObjectProperty(ContentTypes.categoryObjectType, categoryid, "content");
                    JSONObject  categoryObject = new JSONObject(obj);
                  secondLevelLines += "&cat_id="+ categoryObject.getString("tid");
                }
 
                //Video streaming 
                String stream = "";
                // Only the Video folder gets a stream parameter: ContentTypes.downloadStream when
                // it is set, otherwise m3u8.
                if (ContentTypes.downloadStream !=null && folder.equalsIgnoreCase("Video")) {
                    stream = "&stream=" + ContentTypes.downloadStream; 
                }  else {
                    //Default streaming set to m3u8
                    stream = folder.equalsIgnoreCase("Video") ? "&stream=m3u8" : "";
                }

                //Web service URL
                if (eventType.equalsIgnoreCase("modified")) {
                    reqUrl = apiUrl + "?nid=" + id + "&redirect=true"+ fileFormat + "&youtubeid=" + key + "&uid=" + userId + "&auth=" + AppConfig.getInstance().getValue("AUTH_ENABLED") + "&download=true"+secondLevelLines+stream;
                } else {
                    reqUrl = apiUrl + "?nid=" + id + "&redirect=true"+ fileFormat + "&uid=" + userId + "&auth=" + AppConfig.getInstance().getValue("AUTH_ENABLED") + "&download=true"+secondLevelLines+stream;
                }

                String expiryduration;
                // Quiz-like folders replace the whole URL with the quiz endpoint, which drops the
                // course, category, format and stream parameters, and leave the expiry duration
                // blank. Other folders use netConnection as the expiry duration.
                if (folder.equalsIgnoreCase("PRACTICE") || folder.equalsIgnoreCase("CERTIFICATE") || folder.equalsIgnoreCase(ContentTypes.quizObjectType) || folder.equalsIgnoreCase(ContentTypes.assessmentResourceType)) {// for Quiz
                    reqUrl = AppConfig.getInstance().getValue("APIDOMAIN") + "/api/download" + ContentTypes.quizObjectType + "?quizid=" + id + "&auth=" + AppConfig.getInstance().getValue("AUTH_ENABLED");
                    expiryduration = "";
                } else {
                    expiryduration = netConnection;
                }

                // A non-empty progress value turns into "<title> downloaded successfully". An
                // empty one is passed through unchanged, which is what the sync paths send.
                String message = progress.length() > 0 ? objResource.getString("title") + " downloaded successfully" : progress;
                String localpath = fileName;

                // The job record names the remote URL and the local path, and carries course,
                // category and group ids. It also holds the completion callback name and the key
                // used for later availability checks.
                JSONObject o1 = new JSONObject();
                o1.put("objectid", id);
                o1.put("objecttype", "resource");
                o1.put("serverurl", reqUrl);
                o1.put("message", message);
                o1.put("localurl", localpath);
                o1.put("sync", AppConfig.getInstance().getValue("FILE_DOWNLOAD_ASYNC"));
                o1.put("'expiryduration'", expiryduration);
                o1.put("courseid", courseid);
                o1.put("categoryid", categoryid);
                o1.put("groupid", groupId);
                o1.put("localurl", localpath);
                o1.put("onComplete", callback);
                o1.put("youtubeid", key);
                o1.put("format", AppConfig.getInstance().getValue("RESOURCE_FORMAT"));
                o1.put("type", "content");

                //Queue the download
                FileManager.addAsyncDownload(o1);
            }
        } catch (Exception ex) {
            System.out.println("function : downloadResourceAsync"+ ex.getMessage());
        }
         
        return false;
    }
 
   
    /**
     * Treats null and zero-length arrays alike as empty.
     */
    private boolean isEmptyArray(JSONArray jsonArray)
    {
        boolean bRet  = false;
        if(jsonArray == null){
            
            return true;
        }
        int i = jsonArray.length();
        if( i == 0 ){
            bRet = true;
        }
         
       return bRet;
    }

    /**
     * Looks up the expiry-store record for a file and returns its JSON text, or null on any
     * exception. Video lookups are redirected to the "m3u8" record type when the download stream
     * is m3u8.
     */
    public static String contentAvailable(String id, String key, String file, String mode) {
         

        try {
            String format = AppConfig.getInstance().getValue("RESOURCE_FORMAT");
            if(file.equalsIgnoreCase("video") && ContentTypes.downloadStream.equalsIgnoreCase("m3u8")){
                file = "m3u8";
            }

            // Quiz records are looked up first with the key and then without it. For example, key
            // "7" reported "Not Available" is retried with "", and the unkeyed result is returned
            // whatever it says.
            if (file.equalsIgnoreCase(ContentTypes.quizObjectType) || file.equalsIgnoreCase("quiz") || file.equalsIgnoreCase(ContentTypes.assessmentResourceType)) {
                String response = FileExpiryManager.isContentAvailable(id, key, format, mode, ContentTypes.quizObjectType);
                JSONObject o = new JSONObject(response);
                String filestatus = o.getString("filestatus");

                // Fall back to the entry without a key
                if (filestatus.equalsIgnoreCase("Not Available")) {
                    response = FileExpiryManager.isContentAvailable(id, "", format, mode, ContentTypes.quizObjectType);
                    o = new JSONObject(response);
                    response = o.toString();
                } else {
                    response = o.toString();
                }

                return response;
            } else {
                // Other types are passed straight through. Re-parsing the response rejects any
                // reply that is not JSON, sending it to the catch.
                String response = FileExpiryManager.isContentAvailable(id, key, format, mode, file);
                JSONObject o = new JSONObject(response);
 
                return o.toString();
            }
        } catch (Exception ex) {
           System.out.println("function : contentAvailable\n message:" + ex.getMessage());
        }

        return null;
    }

    /**
     * Availability check used by downloadFile. Only connectionMode is consulted; parent and
     * categoryid do not take part. It returns an empty string when an exception occurs, for
     * example when connectionMode is still null.
     */
    public static String isFileAvailable(String id, String key, String parent, String file, String categoryid) {
        
        try {
            if (connectionMode.equalsIgnoreCase("online")) {
                return "{ \"filestatus\": \"Not Available\" }";
            } else {
                return contentAvailable(id, key, file, connectionMode);
            }
        } catch (Exception ex) {
           System.out.println("function : isFileAvailable\n message:" + ex.getMessage());
        }
        return "";
    }
 
    /**
     * The user id feeds the uid parameter of download and poster URLs. deviceId holds the default
     * storage directory.
     */
    private void initIdentity() {
        this.userId = LoggerHolder.getLogger().getSessionStore().getUserId();
        this.deviceId = StoragePaths.getDefaultDirectory();
    }
 
    /**
     * Queues the poster image for an object unless it is already on disk or the format is pdf.
     * downloadFile passes an empty format, so only the presence check can skip the poster there.
     * Exceptions are printed.
     */
    public static void downloadResourcePosterImage(String objectId,  String preset, String sync, String thumbnailid, String thumbnailfilename, String format) {
 
        try {
            String reqUrl = AppConfig.getInstance().getValue("OBJECT_PORTAL_DOMAIN")  +"/api/downloadposter?nid=" + objectId + "&preset=" + AppConfig.getInstance().getValue("RESOURCE_PRESET") + "&uid=" + userId;
            String fileName = "";
            String localPath = "";
            // A thumbnail id of null or the text "null" falls back to the configured poster name
            // with ".jpg". Otherwise the object's own thumbnail file name is used.
            if (thumbnailid != null && !thumbnailid.equalsIgnoreCase("null")) {
                fileName =  "/video"+"/" + objectId + "/" + thumbnailfilename;
                localPath = AppConfig.getInstance().getValue("OBJECT_RESOURCE_FOLDER") + fileName;
            } else {
                fileName = "/video"+"/" + objectId + "/" + AppConfig.getInstance().getValue("POSTER_IMAGE_NAME") + ".jpg";
                localPath = AppConfig.getInstance().getValue("OBJECT_RESOURCE_FOLDER") + fileName;
            }

            //Check file availability; no poster for pdf
            if (FileManager.isFilePresent(fileName) || (format != null && format.length() > 0 && format.equalsIgnoreCase("pdf")))
                return;

            JSONObject jo = new JSONObject();
            jo.put("objectid", objectId);
            jo.put("objecttype", "resource");
            jo.put("serverurl", reqUrl);
            jo.put("localurl", localPath);
            jo.put("message", "");
            jo.put("sync", sync);
            jo.put("youtubeid", "");
            jo.put("format", "");
            jo.put("type", "poster");
            FileManager.addAsyncDownload(jo);

        } catch (Exception ex) {
            System.out.println("function : downloadResourcePosterImage\n message:" + ex.getMessage());
        }
    }

   
 
    /**
     * Excludes items that are HTML, link-sourced or jpg files, except assessments whose source is
     * a link or an upload. Everything else is downloadable. Missing type, source or filetype keys
     * throw, and the method then returns false.
     */
    public static boolean isContentDownloadable(JSONObject objSupportDoc) {
        try {
            String type = objSupportDoc.getString("type");
            String source = objSupportDoc.getString("source");
            String contentType = objSupportDoc.getString("filetype");
 
            if(type.equalsIgnoreCase("HTML") || source.equalsIgnoreCase(ContentTypes.linkResourceType) || contentType.equalsIgnoreCase("jpg")){
                if(type.equalsIgnoreCase(ContentTypes.assessmentResourceType)){
                   if(source.equalsIgnoreCase(ContentTypes.linkResourceType) || source.equalsIgnoreCase("Upload")){
                       return true;
                   } else {
                       return false;
                   }
                } else {
                    return false;
                }
            }  else {
               return true;
            }

           
        } catch (Exception ex) {
            System.out.println("function : isContentDownloadable\n message" + ex.getMessage());
        }

        return false;

    }
 
 
    /**
     * Writes the shared connection mode and group id, then passes mode and policy to the
     * singleton. Empty or null mode and policy values leave the previous settings in place.
     */
    private void configure(String groupId, String mode, String policy, String connection) {
        this.connectionMode = connection;
        this.groupId = groupId;
        ResourceManager.getInstance().setDownloadMode(mode);
        ResourceManager.getInstance().setSyncPolicy(policy);
    }

    /**
     * Treats null and objects with no keys alike as empty.
     */
    private static boolean isEmptyJson(JSONObject objJson) {
        boolean bRet  = false;
        if(objJson == null){
            return true;
        }
        int i = objJson.length();
        if( i == 0 ){
            bRet = true;
        }
         
       return bRet;
    }

    //returns Quiz info from its nid
    public static JSONObject getQuizByNid(String nid) {
        // Returns the stored quiz, or fetches it when nothing is stored and the network is
        // reported available. It returns null when a quiz lookup or fetch fails and an empty
        // object when there is no network.
        JSONObject objva = null;
        try {

            JSONArray arrResp = null;
            String content  = ObjectHandler.getObjectProperty(ContentTypes.quizObjectType, nid, "content");
            // Empty stored content is read as "{}", so it falls through to the remote fetch.
            JSONObject objResp = new JSONObject(content.isEmpty() ? "{}" : content);
            if (isEmptyJson(objResp) && LoggerHolder.getLogger().getAppSettings().isNetworkAvailable("true")) {
                String finalURL = ApiUrls.getQuizFromId + "&nid=" + nid;
                HttpHelper h = new HttpHelper();
                HttpResult response = h.get(finalURL);
                try {
                    if (response.getStatusCode() == 200) {
                        String jsonContent = response.getBody();
                        arrResp = new JSONArray(jsonContent);
                        // Only the first element of the returned array is cached and returned.
                        ObjectHandler.saveObject(ContentTypes.quizObjectType, nid, "content", arrResp.getJSONObject(0).toString());
                    }else {
                    	// A non-200 reply returns null, and callers such as syncChapterItems then
                    	// skip the quiz.
                    	return null;
                    }
                } catch (Exception ex) {
                    // A failure parsing the reply is logged with the URL only. The method then
                    // returns the empty stored object.
                    String strLog = "url :" + ApiUrls.getQuizFromId
                         +"&nid=" + nid;

                    LoggerHolder.getLogger().getLogger().error(strLog );
                }
            }

            objva = arrResp != null && arrResp.length() > 0 ? arrResp.getJSONObject(0) : objResp;

        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error("function : getQuizbyNid\n message:" + ex.getMessage());
        }

        return objva;
    }

    /**
     * Returns the course's related book objects, or null on malformed JSON. Other exceptions reach
     * the caller.
     */
    private JSONObject getEbookForCourse(String courseId) {

        try {
            String content = ObjectHandler.getRelatedObjects(ContentTypes.courseObjectType, courseId, ContentTypes.bookObjectType);
            JSONObject objEbook = new JSONObject(content);
            return objEbook;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts the expiry store's answer into a code. 2 means in progress, 1 means available in
     * the new version, 3 means available in the old version, and 0 means not available. 0 is also
     * the result for unmatched answers and for errors. Quiz types skip the object lookup and use
     * changeDate and resource as given.
     */
    public int getDownloadStatus(String nid, String resource, String context, String changeDate) {
        int status = 0;
        try {
            if (!resource.equals(ContentTypes.assessmentResourceType) && !resource.equals(ContentTypes.quizObjectType)) {
                
                String content = ObjectHandler.getObjectProperty(resource, nid, "content");
                JSONObject objresource = new JSONObject(content);
                String resourceCategory = objresource.getString("type");
                // The stored key replaces changeDate, and youtubeid wins when both youtube_id and
                // youtubeid exist.
                if (objresource.has("youtube_id")) {
                    changeDate = objresource.getString("youtube_id");
                }
                if (objresource.has("youtubeid")) {
                    changeDate = objresource.getString("youtubeid");
                }

                // The stored type picks the record type. Document maps to "ebook", assessment to
                // the quiz type, and HTML, assignment or SCORM to ISAVAILABLE_HTML_TYPE; anything
                // else maps to "video". These mirror the localId values downloadFile uses.
                resource = objresource.getString("type").equals("Document") ? "ebook" : objresource.getString("type").equals(ContentTypes.assessmentResourceType) ? ContentTypes.quizObjectType : resourceCategory.equals(AppConfig.getInstance().getValue("RESOURCE_TYPE_HTML")) || resourceCategory.equals(ContentTypes.assignmentResourceType) || resourceCategory.toLowerCase().indexOf("scorm") >= 0 || resourceCategory.toLowerCase().equals("html") ? AppConfig.getInstance().getValue("ISAVAILABLE_HTML_TYPE") : "video";
            }

            // The configured USER_PRODUCT_TYPE is sent as the mode here. downloadFile's path sends
            // connectionMode instead.
            String content = FileExpiryManager.isContentAvailable(nid, changeDate, "", AppConfig.getInstance().getValue("USER_PRODUCT_TYPE"), resource);
            JSONObject obj = new JSONObject(content);

            if (obj.getString("filestatus").equals("In Progress")) {
                status = 2;
            } else if (obj.getString("filestatus").equals("Available") && obj.getString("version").equals("new")) {
                status = 1;
            } else if (obj.getString("filestatus").equals("Not Available")) {
                status = 0;
            } else if (obj.getString("filestatus").equals("Available") && obj.getString("version").equals("old")) {
                status = 3;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return status;
    }
 
    /**
     * Gathers the downloadable video-type items from every chapter into one array under the video
     * key. That key always exists, empty when nothing matches or when an exception stops the scan.
     */
    public JSONObject filterResources(JSONObject objChapters, String courseid, String categoryid) {
        JSONObject objva = new JSONObject();
        try {
            objva.put(ContentTypes.videoObjectType, new JSONArray());
            JSONArray currPageArray = new JSONArray();
            for (int i = 0; i < objChapters.getJSONArray(ContentTypes.chapterObjectType).length(); i++) {

                String parent = objChapters.getJSONArray(ContentTypes.chapterObjectType).getJSONObject(i).getString("nid");
                String content = ObjectHandler.getRelatedObjects(ContentTypes.chapterObjectType, parent, ContentTypes.videoObjectType);
 
                JSONObject o12 = new JSONObject(content);
                for (int j = 0; j < o12.getJSONArray(ContentTypes.videoObjectType).length(); j++) {

                    JSONObject objSupportDoc = o12.getJSONArray(ContentTypes.videoObjectType).getJSONObject(j);

                    String filetype = objSupportDoc.has("filetype") ? objSupportDoc.getString("filetype") : "";
                    String source = objSupportDoc.has("source") ? objSupportDoc.getString("source") : "";
                    String type = objSupportDoc.has("type") ? objSupportDoc.getString("type") : "";


                    // Because && binds tighter than ||, an item is kept when it is not HTML, link
                    // or jpg, or when it is an assessment from a link or upload. This matches
                    // isContentDownloadable, except that missing keys count as empty here instead
                    // of throwing.
                    if (!(type.equalsIgnoreCase("HTML") || source.equalsIgnoreCase(ContentTypes.linkResourceType) || filetype.equalsIgnoreCase("jpg")) || type.equalsIgnoreCase(ContentTypes.assessmentResourceType) && (source.equalsIgnoreCase(ContentTypes.linkResourceType) || source.equalsIgnoreCase("Upload"))) {
                        currPageArray.put(objSupportDoc);

                    }
                }
            }

           if(currPageArray.length() > 0 ){
               objva.put(ContentTypes.videoObjectType, currPageArray);
           }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return objva;
    }

    
    
    /**
     * Ignores null or empty values, so the last non-empty mode stays in effect for every instance.
     */
    public void setDownloadMode(String mode){
        if(mode != null && mode.length() > 0){
            downloadMode = mode;
        }
    }

    /**
     * Policy "0" syncs the course, and "1" first deletes its downloaded files and records and then
     * syncs. "2" deletes the course files and the category's downloaded records without syncing.
     * Any other value, or none, does nothing.
     */
    public void applySyncPolicy(String categoryId, String courseId){
        try {

            if(syncPolicy == null){
                return ;
            }

            if(syncPolicy.equalsIgnoreCase("0") || syncPolicy.equalsIgnoreCase("1")){
                if(syncPolicy.equalsIgnoreCase("1")){
                    deleteCourseFiles(groupKey, courseId);
                }

                syncCourse(courseId, categoryId);

            }else if(syncPolicy.equalsIgnoreCase("2")){
                deleteCourseFiles(groupKey, courseId);
                ObjectHandler.deleteDownloadedFilesByCategory(categoryId);
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Configures the shared state, finds the category's courses that are related to the group, and
     * applies the sync policy to each course in turn.
     */
    public void syncCategoryCourses(String categoryId, String groupId, String mode, String policy, String connection){
        /** Initialization start ***/
        configure(groupId, mode, policy, connection);
        /** Initialization end ***/
         
        JSONArray arrCourses = null;

        try {
            // The filter limits the category's courses to those related to the given group.
            JSONArray filters = new JSONArray();
            JSONObject context = new JSONObject();
            context.put("object_type", "group");
            context.put("object_id", groupId);
            context.put("relation_object_type", ContentTypes.courseObjectType);
            filters.put(context);

            String content = ObjectHandler.getRelatedObjectsFilter(ContentTypes.categoryObjectType, categoryId, ContentTypes.courseObjectType, filters);

            // A null reply means no courses, and the method stops after configuring.
            if (content == null) {
                if (content == null) {
                    System.out.println("There is no courses under the category");
                    return;
                }
            }
            
            JSONObject objChapters = new JSONObject(content);
            arrCourses = objChapters.getJSONArray(ContentTypes.courseObjectType);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each course runs inside its own try, so one failing course does not stop the others.
        if (arrCourses != null && arrCourses.length() != 0) {
            for (int k = 0; k < arrCourses.length(); k++) {
                try {
                    applySyncPolicy(categoryId, arrCourses.getJSONObject(k).getString("nid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Single-course variant: it configures the shared state, then applies the policy to the given
     * course.
     */
    public void setupAndSyncCourse(String categoryId, String courseId, String groupId, String mode, String policy, String connection){
        /** Initialization start ***/
        configure(groupId, mode, policy, connection);
        /** Initialization end ***/
        applySyncPolicy(categoryId, courseId);
    }

    public void setSyncPolicy(String mode){
        if(mode != null && mode.length() > 0){
            syncPolicy = mode;
        }
    }

    /**
     * Chapter resources, quizzes, chapter support documents and course ebooks are synced in that
     * order. Each step catches its own exceptions, so a failure in one does not stop the rest. The
     * moduleId argument is passed on as the category id.
     */
    public void syncCourse(String courseId, String moduleId) {
        JSONObject objChapters = getChaptersForCourse(courseId);
        syncChapterItems(objChapters, courseId, moduleId);
        syncQuizzes(courseId, moduleId);
        syncEbookChapters(objChapters, courseId, moduleId);
        syncEbooksForCourse(courseId, moduleId);
    }

    /**
     * Queues each downloadable chapter resource. In download mode, items already in progress
     * (status 2) are skipped. Other modes queue everything. downloadMode must already be set,
     * because a null value throws and the catch ends the whole loop.
     */
    public void syncChapterItems(JSONObject objChapters, String courseId, String categoryId) {

        int status = 0;
        try {

            JSONObject objResources =  filterResources(objChapters, courseId, categoryId);
 
            for (int j = 0; j < objResources.getJSONArray(ContentTypes.videoObjectType).length(); j++) {
                String resource = ContentTypes.videoObjectType;

                JSONObject objVideo = objResources.getJSONArray(ContentTypes.videoObjectType).getJSONObject(j);
                // For an assessment, the item's url field holds the quiz nid. The quiz is
                // downloaded in the quiz folder, tagged with the item's nid as contentid.
                if (objVideo.getString("type").equals(ContentTypes.assessmentResourceType)) {

                    JSONObject objQuiz = getQuizByNid(objVideo.getString("url"));

                   if(objQuiz != null){

                       // The status lookup reads the object from the "content" type and uses
                       // youtube_id as the key; outside download mode the status is not checked.
                       status = downloadMode.equals("download") ? getDownloadStatus(objVideo.getString("nid"), "content", courseId, objVideo.getString("youtube_id")) : 0;
                       if (status != 2 || !downloadMode.equalsIgnoreCase("download")) {
                           objQuiz.put("contentid", objResources.getJSONArray(ContentTypes.videoObjectType).getJSONObject(j).getString("nid"));
                           downloadFile(objQuiz, "", "", "", courseId, ContentTypes.quizObjectType, categoryId);
                       }

                   }


                } else {
                    status = downloadMode.equals("download") ? getDownloadStatus(objVideo.getString("nid"), "content", courseId, objVideo.getString("youtube_id")) : 0;
                    if (status != 2 || !downloadMode.equalsIgnoreCase("download")) {
                        downloadFile(objVideo, AppConfig.getInstance().getValue("RESOURCE_FORMAT"), "", "", courseId, resource, categoryId);
                    }
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Returns the course's chapters as JSON, or null on error. The later sync steps then throw
     * inside their own catches.
     */
    public JSONObject getChaptersForCourse(String courseId) {

        try {

            String content = ObjectHandler.getRelatedObjects(ContentTypes.courseObjectType, courseId, ContentTypes.chapterObjectType);
            JSONObject objChapters = new JSONObject(content);
            return objChapters;

        } catch (Exception ex) {
            logger.error("function : getChaptersForCourse\n message:" +  ex.getMessage());
        }

        return null;
    }

    //-----------------Sync E-Books------------------------------------

    /**
     * Sync Ebook
     *
     * @param courseId    - course identifier
     * @param categoryId - categoryId identifier
     */
    public void syncEbooksForCourse(String courseId, String categoryId) {
        // The status is looked up with a null key, which the stored object's youtube_id or
        // youtubeid replaces when present. Each book has its own try, so one bad entry does not
        // stop the rest.
        try {
            JSONObject arrBookfiles = getEbookForCourse(courseId);
            if (isEmptyJson(arrBookfiles)) {
                System.out.println("No ebook is available for the course. " + courseId);
                return;
            }
            String eBookType = ContentTypes.bookObjectType;
            int status = 0;
            for (int j = 0; j < arrBookfiles.getJSONArray(eBookType).length(); j++) {
                try {
                    status = getDownloadStatus(arrBookfiles.getJSONArray(eBookType).getJSONObject(j).getString("nid"), eBookType, courseId, null);
                    if (status != 2 || !downloadMode.equalsIgnoreCase("download")) {
                        downloadFile(arrBookfiles.getJSONArray(eBookType).getJSONObject(j), AppConfig.getInstance().getValue("RESOURCE_FORMAT"), "", "", courseId, eBookType, categoryId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sync Ebook (Chapter Contents)
     *
     * @param objChapters - chapters of the course
     * @param courseId    - course identifier
     * @param categoryId - categoryId identifier
     */
    public void syncEbookChapters(JSONObject objChapters, String courseId, String categoryId) {
        // Collects the support documents of every chapter that pass isContentDownloadable, then
        // queues each one that is not already in progress, using DOCUMENT_FORMAT.
        try {
            JSONObject objSupportdocs = new JSONObject();
            String where = ContentTypes.supportDocsObjectType;

            objSupportdocs.put(where, new JSONArray());

            for (int i = 0; i < objChapters.getJSONArray(ContentTypes.chapterObjectType).length(); i++) {
                String parent = objChapters.getJSONArray(ContentTypes.chapterObjectType).getJSONObject(i).getString("nid");
                String content = ObjectHandler.getRelatedObjects(ContentTypes.chapterObjectType, parent, ContentTypes.supportDocsObjectType);
                JSONObject objContent = new JSONObject(content);
                // The same array is appended to across chapters, so the list accumulates the
                // documents of all chapters.
                JSONArray variantBundleArray = objSupportdocs.getJSONArray(where);

                for (int j = 0; j < objContent.getJSONArray(ContentTypes.supportDocsObjectType).length(); j++) {

                    JSONObject objSupportDoc = objContent.getJSONArray(ContentTypes.supportDocsObjectType).getJSONObject(j);
                    if (!isContentDownloadable(objSupportDoc)) {
                        continue;
                    }

                    variantBundleArray.put(objContent.getJSONArray(ContentTypes.supportDocsObjectType).getJSONObject(j));
                }
                objSupportdocs.put(where, variantBundleArray);

            }
            int status = 0;

            if (!isEmptyArray(objSupportdocs.getJSONArray(where))) {
                for (int k = 0; k < objSupportdocs.getJSONArray(where).length(); k++) {

                    JSONObject objSupportDoc = objSupportdocs.getJSONArray(where).getJSONObject(k);
                    // The empty key is replaced by the stored object's key when it has one.
                    status = getDownloadStatus(objSupportDoc.getString("nid"), where, courseId, "");
                    if (status != 2 || !downloadMode.equalsIgnoreCase("download")) {
                        downloadFile(objSupportDoc, AppConfig.getInstance().getValue("DOCUMENT_FORMAT"), "", "", courseId, where, categoryId);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Returns the course's related quizzes as JSON, or null on error.
     */
    public JSONObject getQuizForCourse(String courseId) {

        try {
            String quizObjectType = ContentTypes.quizObjectType;
            String content = ObjectHandler.getRelatedObjects(ContentTypes.courseObjectType, courseId, quizObjectType);
            JSONObject objChapters = new JSONObject(content);
            return objChapters;

        } catch (Exception ex) {
            logger.error("function : getQuizForCourse\n message:" + ex.getMessage());
        }

        return null;
    }
 
    /**
     * Deletes every file folder recorded for the course, then removes the expiry-store entries
     * matching the course (and group, when given) and the course's download records. Files go
     * first because their paths come from those records.
     */
    public void deleteCourseFiles(String groupKey, String courseId) {
        try {
            JSONObject o = new JSONObject();
            if (groupKey != null && groupKey.length() > 0) {
                o.put("groupid", groupKey);
            }
            o.put("courseid", courseId);

            /*
             * get list of all files downloaded for this course and delete them
             */
            ArrayList savedFileList = ObjectHandler.getAllFileDownloadPathByCourse(courseId);

            // Each recorded path p maps to the folder "/video/p/", which is resolved, encoded and
            // deleted recursively if it exists. Empty entries are skipped.
            for (int i = 0; i < savedFileList.size(); i++) {
                String filePath = savedFileList.get(i).toString();
                String localfile = filePath;
                if (localfile != null && localfile.length() > 0) {
                    String filepath = "/video"+"/" + localfile+"/";
                    String fileLocalPath = CommonUtils.resolveInternalPath(filepath);
                    String destinationPath = FileUtils.encodeDocumentPath(fileLocalPath);
                    File f = new File(destinationPath);
                    if (f.exists()) {
                        CommonUtils.deleteRecursively(destinationPath);
                    }
                }
            }
            FileExpiryManager.deleteDatabaseEntryByType(o);
            ObjectHandler.deleteDownloadedFilesByCourse(courseId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues each course quiz that is not in progress, using its changed stamp as the availability
     * key. When no quiz data can be read, the null result throws inside the catch and nothing is
     * queued.
     */
    public void syncQuizzes(String courseId, String categoryId) {
        try {

            JSONObject objQuiz = getQuizForCourse(courseId);
            String resourceType = ContentTypes.quizObjectType;
            int status = 0;
            if (!isEmptyArray(objQuiz.getJSONArray(resourceType))) {
                for (int k = 0; k < objQuiz.getJSONArray(resourceType).length(); k++) {

                    JSONObject objquiz = objQuiz.getJSONArray(resourceType).getJSONObject(k);

                    status = getDownloadStatus(objquiz.getString("nid"), resourceType, courseId, objquiz.getString("changed"));

                    if (status != 2 || !downloadMode.equalsIgnoreCase("download")) {
                        downloadFile(objquiz, "", "", "", courseId, resourceType, categoryId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   

  
}
