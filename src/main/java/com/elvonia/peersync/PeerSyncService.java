/*
 * Compares object lists between this device and a peer reached at the configured HOTSPOTIP
 * address, and locates and lists local files under the document root. getModifiedObjects fetches
 * the peer's modified objects for a type, reads the local objects of that type through
 * ObjectHandler, and returns as JSON text the peer entries that are unknown locally or have a
 * newer timestamp. When PATH_ENCODE is true in configuration, names go through
 * FileUtils.encodeDocumentPath before being resolved. Errors end in null, "" or "[]" rather than
 * exceptions, most of them logged.
 */
package com.elvonia.peersync;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.download2.HttpHelper;
import com.elvonia.download2.HttpResult;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.h.files.FileUtils;
import com.elvonia.h.files.LoggerHolder;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeerSyncService {

    /**
     * Picks "contentpath" or "posterpath" from the object's expiry record by substring of type,
     * content winning when both match; a type matching neither resolves the empty name. The file
     * is returned only when it exists as a regular file; otherwise, and on any exception, null is
     * returned.
     */
    public File resolveContentFile(String objectId, String type) {
        try {
            JSONObject detail = FileExpiryManager.getExpiryFileDetail(objectId);
            String resolvedName = "";
            if (type.contains("content")) {
                String key = "contentpath";
                resolvedName = detail.getString(key);
            } else if (type.contains("poster")) {
                String key = "posterpath";
                resolvedName = detail.getString(key);
            }

            resolvedName = CommonUtils.resolveInternalPath(resolvedName);
            if (Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE"))) {
                resolvedName = FileUtils.encodeDocumentPath(resolvedName);
            }
            File f = FileUtils.resolveDocumentFile(resolvedName);
            if (f.isFile()) {
                return f;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public String getModifiedObjects(String type) {
        try {
            JSONArray jsonArray = new JSONArray();

            String serverContent1 = getContentFromServer(type);
            String localcontent1 = getObjectModified(type);
            // An empty peer response gives "[]"; a peer list with no local list comes back as the
            // peer's text unchanged.
            if (serverContent1.length() > 0) {
                if (localcontent1.length() > 0) {

                    JSONArray serverContent = new JSONArray(serverContent1);
                    JSONArray localcontent = new JSONArray(localcontent1);

                    for (int i = 0; i < serverContent.length(); i++) {
                        JSONObject obj = (JSONObject) serverContent.get(i);
                        // When the local array parses but is empty, every peer entry is added here
                        // and the inner loop does not run.
                        if (localcontent.length() == 0) {
                            jsonArray.put(obj);
                        }

                        // Example: with local ids a and b, peer entry c misses at j = 0, and at j
                        // = 1, the last index, it is added; peer a with timestamp 5 against local
                        // 3 is added, with 3 against 5 it is skipped.
                        for (int j = 0; j < localcontent.length(); j++) {
                            JSONObject object2 = (JSONObject) localcontent.get(j);

                            // A known object is taken only when the peer's copy is newer; one
                            // unknown after the last local entry is taken as new.
                            if (obj.getString("objectid").equals(object2.getString("objectid"))) {
                                if (obj.getLong("timestamp") > object2.getLong("timestamp")) {
                                    jsonArray.put(obj);
                                }
                                break;
                            } else if (j + 1 == localcontent.length()) {
                                jsonArray.put(obj);
                                break;
                            }
                        }
                    }
                } else {
                    // This will be initial case where no content was pushed before
                    return serverContent1;
                }
            }
            return jsonArray.toString();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" PeerSync getobjectmodified function error -" + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns, as text, the array stored under key in ObjectHandler's JSON reply; a parse failure
     * or missing key gives "[]".
     */
    public String getJsonArrayFromServer(String type, String objectType, String key) {
        try {
            String contentRequest = ObjectHandler.getRelatedObjects(type, objectType, key);
            JSONObject contentRequestObj = new JSONObject(contentRequest);
            return contentRequestObj.getJSONArray(key).toString();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" PeerSync getJsonArrayFromServer function error -" + ex.getMessage());
        }
        return "[]";
    }

    /**
     * Same as getJsonArrayFromServer, but through ObjectHandler's filtered lookup, which also
     * takes remoteMode.
     */
    public String getJsonArrayFromStore(String type, String objectType, String key, String remoteMode) {
        try {
            String contentRequest = ObjectHandler.getRelatedObjectsFilter(type, objectType, key, remoteMode);
            JSONObject contentRequestObj = new JSONObject(contentRequest);
            return contentRequestObj.getJSONArray(key).toString();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" PeerSync getJsonArrayFromStore function error -" + ex.getMessage());
        }
        return "[]";
    }

    public String getContentFromServer(String type) {
        try {
            AppConfig config = AppConfig.getInstance();
            // Any status other than 200 gives an empty string, which getModifiedObjects treats as
            // nothing to sync.
            String syncurl = config.getValue("HOTSPOTIP") + "/peersync/getmodifiedobjectbytype?type=" + type;
            HttpHelper httpHelper = new HttpHelper();
            HttpResult result = httpHelper.get(syncurl);
            if (result.getStatusCode() == 200) {
                return result.getBody();
            }
            return "";
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" PeerSync getContentFromServer function error -" + ex.getMessage());
        }
        return "";
    }

    public String getObjectModified(String type) {
        try {
            String objectString = ObjectHandler.getObjectsOfType(type);
            if (objectString.length() > 0) {
                try {
                    JSONObject objectJson = new JSONObject(objectString);
                    // The object list is kept under the type's own name; when that key is absent
                    // the method falls through to "".
                    if (objectJson.has(type)) {
                        return objectJson.getString(type);
                    }
                } catch (Exception ex) {
                    LoggerHolder.getLogger().getLogger().error(" PeerSync getobjectmodified function error -" + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" PeerSync getObjectModified function error -" + ex.getMessage());
        }
        return "";
    }

    /**
     * Walks every file below documentroot + url, recursively, skipping directories, and returns a
     * JSON array of objects whose "localurl" is each file's path with the document root removed.
     */
    public String listLocalFiles(String url) {
        JSONArray jsonArray = new JSONArray();
        try {
            String sdpath = AppConfig.getInstance().getValue("documentroot");
            sdpath = CommonUtils.normalizePath(sdpath);
            // Adds a trailing slash so root and url join as a path, e.g. "/data/docs" with "books"
            // gives "/data/docs/books/".
            if (!sdpath.endsWith("/")) {
                sdpath = sdpath + "/";
            }
            String dirPath = sdpath + url + "/";
            dirPath = FileUtils.encodeDocumentPath(dirPath);
            List<File> filesList = FileUtils.listFilesRecursively(dirPath);
            for (int i = 0; i < filesList.size(); i++) {
                File f = filesList.get(i);
                String filePath = f.getAbsolutePath();
                if (!f.isDirectory()) {

                    // Paths are decoded back only when the url counts as encoded; a leading slash
                    // is added to the url for that check.
                    if (CommonUtils.isEncodedPath(url.startsWith("/") ? url : ("/" + url))) {
                        filePath = FileUtils.decodeDocumentPath(f.getAbsolutePath());
                    }

                    // Compared against the configured root as given, not the normalized one, and
                    // replaceFirst reads it as a regex; root "/data/docs" and file
                    // "/data/docs/books/a.pdf" give "/books/a.pdf".
                    if (filePath.startsWith(AppConfig.getInstance().getValue("documentroot"))) {
                        filePath = filePath.replaceFirst(AppConfig.getInstance().getValue("documentroot"), "");
                    }
                    JSONObject json = new JSONObject();
                    json.put("localurl", filePath);
                    jsonArray.put(json);
                }
            }
            return jsonArray.toString();
        } catch (Exception ex) {
            LoggerHolder.getLogger().getLogger().error(" PeerSync listLocalFiles function error -" + ex.getMessage());
        }
        return "[]";
    }
}
