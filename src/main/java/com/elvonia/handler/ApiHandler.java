/*
 * Answers the local server's API requests. A /ping request gets a JSON client name at once. Any
 * other request has its query string URL-decoded and parsed into a map. The URI is then tested
 * against fragments built from configured object-type names, in a fixed order, and the first match
 * fetches its data from ObjectHandler, PeerSyncService or FileExpiryManager. The result goes back
 * as a text response, or as a file for downloadcontent, while an unmatched URI or any exception
 * yields null.
 */
package com.elvonia.handler;

import com.elvonia.download2.AppConfig;
import com.elvonia.download2.CommonUtils;
import com.elvonia.download2.FileExpiryManager;
import com.elvonia.h.files.HttpMessages;
import com.elvonia.h.files.PathResolver;
import com.elvonia.h.files.ResponseFactory;
import com.elvonia.h.files.RouteHandler;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.peersync.PeerSyncService;

import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

/**Handles some API request*/

public class ApiHandler implements RouteHandler {
    /**
     * Singleton configuration, read here only for the ping client name; the routing branches call
     * AppConfig.getInstance() directly on each request.
     */
    AppConfig settings = AppConfig.getInstance();

    @Override
    public HttpMessages.Response handle(String uri, HttpMessages.IHTTPSession session, PathResolver pathResolver) {
        String parameters = "";
        try {
            // /ping is checked before any parameter handling, so it works without a query string;
            // it is the only reply sent as application/json, in the form {"clientname": value}.
            if (uri.equals("/ping")) return ResponseFactory.createTextResponse(HttpMessages.Response.Status.OK, "application/json", new JSONObject().put("clientname", settings.getValue("client_name")).toString());
            // Without a query string, parameters stays "", so the parsing block below still runs
            // on an empty map.
            if(session.getQueryParameterString() != null) {
                parameters = session.getQueryParameterString();
            }
            if(HttpMessages.Method.POST.equals(session.getMethod())) {
                HashMap<String, String> files = new HashMap<>();
                // parseBody consumes the request body into the files map, and must run before the
                // body-derived entry postData can be read.
                session.parseBody(files);
                final String postData = files.get("postData");
                parameters = session.getQueryParameterString();
            }
            String jsonObj = "";
            // parameters is null only when a POST request has no query string, and then no branch
            // runs and the method falls through to return null.
            if(parameters != null) {
                // The whole string is decoded before it is split into pairs, so an encoded & or =
                // inside a value is treated as a separator.
                HashMap<String, String> params = CommonUtils.parseQueryString(URLDecoder.decode(parameters, "UTF8"));
                // A new PeerSyncService is created for every request that reaches routing.
                PeerSyncService peerSyncService = new PeerSyncService();
                String value = null;

                // nid is shared by most branches below and is null when the request omits it.
                String nid = params.get("nid");
                // Branches use contains() and the first match wins, so their order decides
                // routing; with OBJECT_COURSE set to course, /api/getcoursefromid?nid=5 skips the
                // earlier tests and reaches the course fromid branch.
                if (uri.contains("getmodifiedobjectbytype")) {
                    value = params.get("type");
                    jsonObj = peerSyncService.getObjectModified(value);
                } else if (uri.contains("/api/getfolderfromid")) {
                    // A folder lookup always answers OK with an empty body.
                    jsonObj = "";
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_CATEGORY") + "fromid")) {
                    value = AppConfig.getInstance().getValue("OBJECT_CATEGORY");
                    // Returns the content property of the object with this type and nid.
                    jsonObj = ObjectHandler.getObjectProperty(value, nid, "content");
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_COURSE") + "fromid")) {
                    value = AppConfig.getInstance().getValue("OBJECT_COURSE");
                    jsonObj = ObjectHandler.getObjectProperty(value, nid, "content");
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_CHAPTER") + "fromid")) {
                    value = AppConfig.getInstance().getValue("OBJECT_CHAPTER");
                    jsonObj = ObjectHandler.getObjectProperty(value, nid, "content");
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "fromid")) {
                    value = AppConfig.getInstance().getValue("OBJECT_VIDEO");
                    jsonObj = ObjectHandler.getObjectProperty(value, nid, "content");
                } else if (uri.contains("/api/getall" + AppConfig.getInstance().getValue("OBJECT_CATEGORIES"))) {
                    // groupid may be null and is passed on unchanged.
                    String groupId = params.get("groupid");
                    jsonObj = ObjectHandler.getAllCategoryJson(AppConfig.getInstance().getValue("OBJECT_CATEGORIES"), groupId);
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_COURSE") + "sfor" + AppConfig.getInstance().getValue("OBJECT_CATEGORIES"))) {
                    String groups = params.get("groups");
                    // A non-empty groups value makes the query go to the local store with a group
                    // filter; otherwise the list comes from the server.
                    if (groups != null && groups.length() > 0) {
                        // The groups value is placed into the JSON filter text exactly as
                        // received, with no escaping.
                        String filters = "[{\"object_type\":\"group\",\"object_id\":\"" + groups + "\",\"relation_object_type\":\"" + AppConfig.getInstance().getValue("OBJECT_COURSE") + "\"}]";
                        jsonObj = peerSyncService.getJsonArrayFromStore(AppConfig.getInstance().getValue("OBJECT_CATEGORIES"), nid, AppConfig.getInstance().getValue("OBJECT_COURSE"), filters);
                    } else {
                        jsonObj = peerSyncService.getJsonArrayFromServer(AppConfig.getInstance().getValue("OBJECT_CATEGORIES"), nid, AppConfig.getInstance().getValue("OBJECT_COURSE"));
                    }
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_CHAPTER") + "sfor" + AppConfig.getInstance().getValue("OBJECT_COURSE"))) {
                    value = AppConfig.getInstance().getValue("OBJECT_COURSE");
                    String value1 = AppConfig.getInstance().getValue("OBJECT_CHAPTER");
                    jsonObj = peerSyncService.getJsonArrayFromServer(value, nid, value1);
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_VIDEO") + "sfor" + AppConfig.getInstance().getValue("OBJECT_CHAPTER"))) {
                    value = AppConfig.getInstance().getValue("OBJECT_CHAPTER");
                    String value1 = AppConfig.getInstance().getValue("OBJECT_VIDEO");
                    jsonObj = peerSyncService.getJsonArrayFromServer(value, nid, value1);
                } else if (uri.contains("/api/get" + AppConfig.getInstance().getValue("OBJECT_BOOK") + "sfor" + AppConfig.getInstance().getValue("OBJECT_COURSE"))) {
                    value = AppConfig.getInstance().getValue("OBJECT_COURSE");
                    String value1 = AppConfig.getInstance().getValue("OBJECT_BOOK");
                    jsonObj = peerSyncService.getJsonArrayFromServer(value, nid, value1);
                } else if (uri.equals("/api/get" + AppConfig.getInstance().getValue("OBJECT_SUPPORT_DOCS"))) {
                    value = AppConfig.getInstance().getValue("OBJECT_CHAPTER");
                    String value1 = AppConfig.getInstance().getValue("OBJECT_SUPPORT_DOCS");
                    jsonObj = peerSyncService.getJsonArrayFromServer(value, nid, value1);
                } else if(uri.equals("/api/getlistofcontenttodownload")) {
                    // Lists downloaded files as the JSON text from toString of the
                    // FileExpiryManager result.
                    jsonObj = FileExpiryManager.getDownloadedFiles().toString();
                }  else if(uri.contains("/api/downloadcontent")) {
                    String type = params.get("type");
                    // The file is chosen from nid and type, while the MIME type comes from the
                    // request URI itself.
                    File targetedFile = peerSyncService.resolveContentFile(nid,type);
                    String mimeType = pathResolver.getMimeType(uri);
                    if (targetedFile.isFile()) {
                        return ResponseFactory.createFileResponse(HttpMessages.Response.Status.OK, mimeType, targetedFile);
                    }
                    // A missing file or a path that is not a regular file gets an internal-error
                    // reply, not a not-found reply.
                    return ResponseFactory.internalError("Download of resource failed");
                } else if (uri.contains("/api/getlistoffilestodownload")) {
                    String path = params.get("path");
                    jsonObj = peerSyncService.listLocalFiles(path);
                } else return null;
                // Every data branch replies OK with content type text/html, even when jsonObj is
                // empty.
                return ResponseFactory.createTextResponse(HttpMessages.Response.Status.OK, "text/html", jsonObj);
            }

        } catch (Exception x) {
            // Any failure, including a decoding or lookup error, is printed and turned into a null
            // result.
            x.printStackTrace();
            return null;
        }

        return null;
    }
}
