package com.elvonia.contentserver;

// Stand-in for the content server (APIDOMAIN / PORTALDOMAIN, key_url, version_url, filebucket),
// which can't be had: a small HTTP server on localhost that answers the app's calls from the data
// in a folder (ContentData) plus what clients post. Not the real service: no accounts beyond
// users.json, no transcoding. README "Stand-ins" says how to start it.

import com.elvonia.auth.AuthUrlSigner;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

public class ContentServer extends NanoHTTPD {
    private final ContentData data;
    private final File work;
    private Map<String, String> routes;
    private String contentKey;
    private int nextId = 1000;

    private ContentServer(File dataDir, int port) throws Exception {
        super("localhost", port);
        data = new ContentData(dataDir);
        work = Files.createTempDirectory("contentserver").toFile();
    }

    /** Starts the server on localhost:port with the data in dataDir. */
    public static ContentServer start(File dataDir, int port) throws Exception {
        ContentServer server = new ContentServer(dataDir, port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    /** The port of the app's APIDOMAIN setting (config.txt), where the app looks for this server. */
    public static int configuredPort() throws Exception {
        return new URL(AppConfig.getInstance().getValue("APIDOMAIN")).getPort();
    }

    public ContentData data() {
        return data;
    }

    // ---- routing ----

    private static String path(String url) {
        if (url == null || url.isEmpty()) return "";
        int q = url.indexOf('?');
        String p = q < 0 ? url : url.substring(0, q);
        int scheme = p.indexOf("://");
        if (scheme >= 0) {
            int slash = p.indexOf('/', scheme + 3);
            p = slash < 0 ? "/" : p.substring(slash);
        }
        return p.toLowerCase();
    }

    /** Path -> name: the app's own URLs (Constants.ApiUrls) and the config's key, version and learning path URLs. */
    private synchronized Map<String, String> routes() {
        if (routes != null) return routes;
        routes = new HashMap<>();
        for (Field f : Constants.ApiUrls.class.getFields()) {
            try {
                routes.putIfAbsent(path((String) f.get(null)), f.getName());
            } catch (Exception ignored) {
            }
        }
        routes.put(path(AppConfig.getInstance().getValue("PORTALDOMAIN") + "/api/getalllanguages"), "getAllLanguages");
        for (String key : new String[]{"key_url", "version_url", "learning_path_url"}) {
            String p = path(AppConfig.getInstance().getValue(key));
            if (p.length() > 1) routes.put(p, key);
        }
        return routes;
    }

    /**
     * Each answer closes its connection: NanoHTTPD keeps the last request's query for a next
     * request without one on the same connection, which would fail its signature check.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response r = answer(session);
        r.closeConnection(true);
        return r;
    }

    private Response answer(IHTTPSession session) {
        try {
            String uri = session.getUri();
            String query = session.getQueryParameterString() == null ? "" : session.getQueryParameterString();
            // the signature is the last ts and mac (a call may carry its own ts before them); a
            // signed call must verify (uploads come unsigned)
            int signed = query.lastIndexOf("ts=", query.lastIndexOf("mac="));
            if (signed >= 0 && !AuthUrlSigner.verify(uri, uri + "?" + query.substring(signed))) {
                return text(Response.Status.UNAUTHORIZED, "bad signature");
            }
            Map<String, String> files = new HashMap<>();
            String body = "";
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                String type = session.getHeaders().get("content-type");
                if (type != null && type.startsWith("multipart/")) {
                    session.parseBody(files);
                } else {
                    body = readBody(session);
                }
            }
            Map<String, String> p = new HashMap<>();
            // the parameters the caller gave, without the signature's ts and mac
            String given = signed >= 0 ? query.substring(0, signed) : query;
            for (Map.Entry<String, List<String>> e : decodeParameters(given).entrySet()) {
                if (!e.getValue().isEmpty()) p.put(e.getKey(), e.getValue().get(0));
            }
            String name = routes().get(uri.toLowerCase());
            if (name == null && uri.toLowerCase().matches("/api/get.+fromid")) name = "getFromId";
            if (name == null && !files.isEmpty()) name = "upload";
            if (name == null) return file(session, uri);
            return handle(name, uri, p, body, files, session);
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    /** The raw body, its %XX escapes decoded (HttpHelper.post percent-encodes the JSON text). */
    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int n = length == null ? 0 : Integer.parseInt(length.trim());
        byte[] raw = new byte[n];
        int read = 0;
        while (read < n) {
            int r = session.getInputStream().read(raw, read, n - read);
            if (r < 0) break;
            read += r;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < read; i++) {
            if (raw[i] == '%' && i + 2 < read) {
                out.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        return out.toString("UTF-8");
    }

    private Response handle(String name, String uri, Map<String, String> p, String body, Map<String, String> files, IHTTPSession session) throws Exception {
        String uid = p.containsKey("uid") ? p.get("uid") : "";
        long ts = number(p.containsKey("ts") ? p.get("ts") : p.get("time"));
        switch (name) {
            // ---- bootstrap ----
            case "downloadUserMeta": {
                if (!data.users.containsKey(uid)) return text(Response.Status.NOT_FOUND, "no such user");
                Set<String> groups = data.groupsOf(uid);
                Set<String> asked = split(p.get("groups"));
                if (!asked.isEmpty()) groups.retainAll(asked);
                return serveFile(session, data.buildUserMeta(uid, groups, (int) number(p.get("version")), work), "application/zip");
            }
            case "key_url": {
                if (!data.users.containsKey(uid)) return text(Response.Status.NOT_FOUND, "no such user");
                JSONObject key = new JSONObject(contentKey());
                return text(Response.Status.OK, CryptoUtils.encryptString(CryptoUtils.getMasterKey(), 256, key.toString()));
            }
            case "registerDevice":
                return registerDevice(uid, p.get("deviceid"), p);
            case "getUserProducts":
            case "getUserProductsList": {
                JSONObject user = data.users.get(uid);
                if (user == null) return text(Response.Status.NOT_FOUND, "no such user");
                return json(user.has("products") ? user.getJSONArray("products") : new JSONArray());
            }
            case "getBatchScheduleByUser":
                return json(visibleOfType(ContentData.constant("BATCH_SCHEDULE"), data.groupsOf(uid)));
            case "getAllLanguages":
                return json(new JSONArray(data.ofType("lang")));
            case "learning_path_url":
                return record("learning_path_settings");
            case "getLearningPathAbstract":
                return json(data.listFor("learningpaths", uid, null, 0));
            case "getUserSubscriptions":
                return json(data.listFor("subscriptions", uid, "changed", ts));
            case "getAppSyncSettings":
                return record("appsyncsettings");
            case "getVideoSettings":
                return record("videosettings");
            case "version_url":
                return record("version");
            case "getUserInfo": {
                JSONObject user = data.users.get(uid);
                return user == null ? text(Response.Status.NOT_FOUND, "no such user") : json(new JSONArray().put(user));
            }
            case "loginRedirect":
                return text(data.users.containsKey(uid) ? Response.Status.OK : Response.Status.NOT_FOUND, "");
            case "validateChip": {
                boolean known = false;
                JSONArray cards = data.listFor("sdcards", uid, null, 0);
                for (int i = 0; i < cards.length(); i++) known |= cards.getJSONObject(i).optString("chipid").equals(p.get("chipid"));
                return json(new JSONArray().put(new JSONObject().put("status", known ? 200 : 403).put("message", known ? "valid" : "unknown card")));
            }
            case "getUserSdcardIds":
                return json(data.listFor("sdcards", uid, null, 0));

            // ---- content ----
            case "getModifiedObjects":
                return modifiedObjects(uid, p.get("userids"), ts);
            case "getFromId":
            case "getCategoryFromId":
            case "getCourseFromId":
            case "getChapterFromId":
            case "getVideoFromId":
            case "getQuizFromId":
            case "getFolderFromId":
            case "getBatchScheduleById":
            case "getClippingCaptionFromId": {
                // the type the path names (/api/get<type>fromid), else any type with the nid
                String named = name.equals("getBatchScheduleById") ? ContentData.constant("BATCH_SCHEDULE")
                        : uri.substring("/api/get".length(), uri.length() - "fromid".length());
                JSONObject o = null;
                for (String t : data.objects.keySet()) if (t.equalsIgnoreCase(named)) o = data.find(t, p.get("nid"));
                if (o == null) o = data.find(null, p.get("nid"));
                if (o == null) return text(Response.Status.NOT_FOUND, "[]");
                // subtitles and clipping captions come back as one object, the rest as an array
                String type = data.typeOf(o);
                boolean single = name.equals("getClippingCaptionFromId") || type.equals(AppConfig.getInstance().getValue("CONTENT_SUBTITLE"));
                o = data.decorate(type, o, null);
                return single ? json(o) : json(new JSONArray().put(o));
            }
            case "getCoursesForCategory":
                return json(withChildIds(children(ContentData.constant("OBJECT_COURSE"), ContentData.constant("OBJECT_CATEGORY"), p.get("nid"), p.get("groupid")),
                        ContentData.constant("OBJECT_CHAPTER"), ContentData.constant("OBJECT_COURSE")));
            case "getChaptersForCourse": {
                // each chapter with its resources and the categories of its courses
                String courseType = ContentData.constant("OBJECT_COURSE"), categoryType = ContentData.constant("OBJECT_CATEGORY");
                JSONArray chapters = withChildIds(children(ContentData.constant("OBJECT_CHAPTER"), courseType, p.get("nid"), null),
                        AppConfig.getInstance().getValue("OBJECT_VIDEO"), ContentData.constant("OBJECT_CHAPTER"));
                for (int i = 0; i < chapters.length(); i++) {
                    Set<String> categories = new LinkedHashSet<>();
                    for (String course : data.parents(chapters.getJSONObject(i)).getOrDefault(courseType, new ArrayList<>())) {
                        JSONObject c = data.find(courseType, course);
                        if (c != null) categories.addAll(data.parents(c).getOrDefault(categoryType, new ArrayList<>()));
                    }
                    chapters.getJSONObject(i).put(categoryType, new JSONArray(categories));
                }
                return json(chapters);
            }
            case "getVideosForChapter":
                return json(children(AppConfig.getInstance().getValue("OBJECT_VIDEO"), ContentData.constant("OBJECT_CHAPTER"), p.get("nid"), null));
            case "getSupportDocs":
                return json(children(ContentData.constant("OBJECT_SUPPORT_DOCS"), ContentData.constant("OBJECT_CHAPTER"), p.get("nid"), null));
            case "getBooksOfCourse":
                return json(children(ContentData.constant("OBJECT_BOOK"), ContentData.constant("OBJECT_COURSE"), p.get("nid"), null));
            case "getQuizzesOfCourse":
                return json(children(ContentData.constant("OBJECT_QUIZ"), "courses", p.get("nid"), null));
            case "getVideoIndex": {
                JSONArray result = new JSONArray();
                for (JSONObject o : data.ofType(AppConfig.getInstance().getValue("OBJECT_VIDEO_INDEX"))) {
                    if (o.optString("clipping_nid").equals(p.get("nid"))) result.put(o);
                }
                return json(result);
            }
            case "getCategoryDetails":
                return categoryDetails(p.get("nid"), groupsAsked(p.get("groups"), uid));
            case "getTagsById": {
                // &cat_id=<category tid>: the category's tags; &tag_id=<tid>: that tag
                String tagType = ContentData.constant("OBJECT_TAG");
                JSONArray tags = new JSONArray();
                for (JSONObject tag : data.ofType(tagType)) {
                    boolean ofCategory = p.containsKey("cat_id") && data.parents(tag).getOrDefault(ContentData.constant("OBJECT_CATEGORY"), new ArrayList<>()).contains(p.get("cat_id"));
                    if (ofCategory || tag.optString("tag_tid").equals(p.get("tag_id"))) tags.put(tag);
                }
                return json(new JSONArray().put(new JSONObject().put("tags", tags)));
            }
            case "getGroupsForUser":
                return json(visibleOfType(ContentData.groupType(), data.groupsOf(uid)));
            case "getAllCategories":
                return json(visibleOfType(ContentData.constant("OBJECT_CATEGORY"), groupsAsked(p.get("groupid"), uid)));
            case "downloadVideo":
            case "downloadVideoZip":
                return downloadResource(session, p);
            case "downloadQuiz":
                return quizZip(session, p.get("quizid"));
            case "downloadPoster": {
                JSONObject o = data.find(null, p.get("nid"));
                File f = o == null ? null : data.file(o.optString("thumbnail_filename"));
                return f == null || !f.isFile() ? text(Response.Status.NOT_FOUND, "") : serveFile(session, f, mime(f.getName()));
            }

            // ---- user data ----
            case "createNote":
            case "updateNote":
            case "deleteNote":
                return notes(name, uid, body);
            case "getNotesOfUser":
                return json(data.listFor("notes", uid, "changed", ts));
            case "getAllNotifications":
            case "getAllNotificationsNoAuth":
                return json(newestFirst(data.listFor("notifications", uid, "modified", ts), "modified"));
            case "deleteNotification":
                return removeRecord("notifications", "nid", p.get("nid"), uid);
            case "getScormAttempts": {
                String user = body.isEmpty() ? uid : new JSONObject(body).optString("uid", uid);
                return json(data.listFor("scorm", user, "updated", number(p.get("updated"))));
            }
            case "setScormValues":
                return json(store("scorm", uid, new JSONObject(body), "updated", "nid"));
            case "reviewQuizAttempt":
                return json(store("reviews", uid, new JSONObject(body), "reviewed_time", "result_id"));
            case "getUserQuizReviewDetails":
                return json(data.listFor("reviews", uid, "reviewed_time", ts));
            case "videoViewHistory": {
                JSONArray viewed = new JSONObject(body).getJSONArray("videoviewed");
                for (int i = 0; i < viewed.length(); i++) store("videoviewhistory", uid, viewed.getJSONObject(i), "timestamp", null);
                return json(new JSONObject().put("count", viewed.length()));
            }
            case "getVideoViewHistory":
                return json(data.listFor("videoviewhistory", uid, "timestamp", ts));
            case "updateDocumentViewCount":
                return json(storeAll("pdfviewhistory", uid, body, null));
            case "setUserContestData": {
                JSONObject contest = new JSONObject(body);
                if (!contest.has("objectid") || contest.optString("objectid").startsWith("temp")) contest.put("objectid", String.valueOf(nextId()));
                JSONObject stored = new JSONObject().put("objectid", contest.getString("objectid")).put("objectvalue", contest);
                contest.put("timestamp", now());
                store("contests", contest.optString("uid", uid), stored, null, "objectid");
                return json(new JSONObject().put("objectid", contest.getString("objectid")));
            }
            case "getUserContestData": {
                JSONArray result = new JSONArray();
                JSONArray all = data.listFor("contests", uid, null, 0);
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getJSONObject("objectvalue").optLong("timestamp") > ts) result.put(all.get(i));
                }
                return json(result);
            }
            case "setSubscriptionDetails":
                return json(storeAll("coursestatus", uid, body, "nid"));
            case "getSubscriptionDetails":
                return json(data.listFor("coursestatus", uid, null, 0));
            case "updateUserSearch":
                return json(storeAll("searches", uid, body, null));
            case "updateForumTopic":
                return json(storeAll("forumtopics", uid, body, null));
            case "submitQuiz": {
                JSONObject result = new JSONObject(body);
                result.put("result_id", String.valueOf(nextId()));
                store("quizresults", result.optString("uid", uid), result, "changed", null);
                return json(new JSONObject().put("result_id", result.getString("result_id")));
            }
            case "getQuizResults":
                return json(data.listFor("quizresults", uid, "changed", ts));
            case "getQuizResultFromId": {
                JSONArray all = data.list("quizresults");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).optString("result_id").equals(p.get("result_id"))) return json(all.getJSONObject(i));
                }
                return text(Response.Status.NOT_FOUND, "{}");
            }
            case "getDeletedQuizAttempts":
                return json(data.listFor("deletedquizattempts", uid, "changed", ts));
            case "uploadForum":
            case "uploadVvhLog":
            case "upload":
                return upload(uri, files);
            default:
                return text(Response.Status.NOT_FOUND, "not served: " + name);
        }
    }

    // ---- bootstrap helpers ----

    /** The content key the app decrypts with its master key: made once with the app's own generator, or given as key.json. */
    private synchronized String contentKey() throws Exception {
        if (contentKey == null) {
            File given = new File(data.dir, "key.json");
            contentKey = given.exists() ? new String(Files.readAllBytes(given.toPath()), StandardCharsets.UTF_8)
                    : new JSONObject().put("key", CryptoUtils.generateRandomKey()).put("algo", CryptoUtils.generateRandomKey().substring(0, 16)).toString();
        }
        return contentKey;
    }

    /** A user registers up to max_devices devices (when set); a further one is refused with 403. */
    private Response registerDevice(String uid, String deviceId, Map<String, String> p) throws Exception {
        JSONObject user = data.users.get(uid);
        if (user == null) return text(Response.Status.NOT_FOUND, "no such user");
        JSONArray devices = data.listFor("devices", uid, null, 0);
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).optString("deviceid").equals(deviceId)) {
                devices.getJSONObject(i).put("fcmregid", p.get("fcmregid"));
                return text(Response.Status.OK, "ok");
            }
        }
        if (user.has("max_devices") && devices.length() >= user.getInt("max_devices")) return text(Response.Status.FORBIDDEN, "device limit");
        data.add("devices", new JSONObject().put("uid", uid).put("deviceid", deviceId).put("fcmregid", p.get("fcmregid")).put("devicetype", p.get("devicetype")));
        return text(Response.Status.OK, "ok");
    }

    // ---- content helpers ----

    private Set<String> groupsAsked(String groupId, String uid) {
        return groupId == null || groupId.isEmpty() ? data.groupsOf(uid) : split(groupId);
    }

    private JSONArray visibleOfType(String type, Set<String> groups) {
        JSONArray result = new JSONArray();
        for (JSONObject o : data.ofType(type)) if (data.visible(type, o, groups, 0)) result.put(o);
        return result;
    }

    private JSONArray children(String type, String parentField, String parentId, String groupId) throws Exception {
        Set<String> groups = groupId == null || groupId.isEmpty() ? null : split(groupId);
        JSONArray result = new JSONArray();
        for (JSONObject o : data.children(type, parentField, parentId, groups)) result.put(data.decorate(type, o, groups));
        return result;
    }

    /** Copies of the objects, each with the ids of its children of childType (those listing it under parentField). */
    private JSONArray withChildIds(JSONArray list, String childType, String parentField) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = new JSONObject(list.getJSONObject(i).toString());
            JSONArray ids = new JSONArray();
            for (JSONObject child : data.children(childType, parentField, ContentData.id(o), null)) ids.put(ContentData.id(child));
            result.put(o.put(childType, ids));
        }
        return result;
    }

    /**
     * The category with its courses for the groups, each course with its chapters (each with its
     * resources and support_docs), quiz and ebook arrays, as group sync reads them.
     */
    private Response categoryDetails(String nid, Set<String> groups) throws Exception {
        String categoryType = ContentData.constant("OBJECT_CATEGORY"), courseType = ContentData.constant("OBJECT_COURSE");
        String chapterType = ContentData.constant("OBJECT_CHAPTER"), video = AppConfig.getInstance().getValue("OBJECT_VIDEO");
        JSONObject category = data.find(categoryType, nid);
        if (category == null) return text(Response.Status.NOT_FOUND, "{}");
        JSONObject result = withArray(category, ContentData.groupType());
        JSONArray courses = new JSONArray();
        for (JSONObject course : data.children(courseType, categoryType, nid, groups)) {
            JSONObject c = withArray(course, ContentData.groupType());
            JSONArray chapters = new JSONArray();
            for (JSONObject chapter : data.children(chapterType, courseType, ContentData.id(course), groups)) {
                JSONObject ch = new JSONObject(chapter.toString());
                ch.put(video, new JSONArray(data.children(video, chapterType, ContentData.id(chapter), groups)));
                ch.put("support_docs", new JSONArray(data.children(ContentData.constant("OBJECT_SUPPORT_DOCS"), chapterType, ContentData.id(chapter), groups)));
                chapters.put(ch);
            }
            c.put(chapterType, chapters);
            c.put("quiz", new JSONArray(data.children(ContentData.constant("OBJECT_QUIZ"), "courses", ContentData.id(course), groups)));
            c.put("ebook", new JSONArray(data.children(ContentData.constant("OBJECT_BOOK"), courseType, ContentData.id(course), groups)));
            courses.put(c);
        }
        return json(result.put(courseType, courses));
    }

    private static JSONObject withArray(JSONObject o, String field) throws Exception {
        JSONObject copy = new JSONObject(o.toString());
        if (copy.optJSONArray(field) == null) copy.put(field, new JSONArray());
        return copy;
    }

    /**
     * [{type, operation, nid, changed}] of the objects the users' groups see changed after ts,
     * oldest first. Categories go under OBJECT_CATEGORY_TYPE, support docs and books as
     * OBJECT_VIDEO with their content_type.
     */
    private Response modifiedObjects(String uid, String userIds, long ts) throws Exception {
        Set<String> groups = new LinkedHashSet<>(data.groupsOf(uid));
        for (String u : split(userIds)) groups.addAll(data.groupsOf(u));
        List<JSONObject> changed = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> e : new ArrayList<>(data.objects.entrySet())) {
            String type = e.getKey();
            // groups come by group sync, commands below
            if (type.equals(ContentData.groupType()) || type.equals("command")) continue;
            for (JSONObject o : data.ofType(type)) {
                if (number(o.optString("changed")) <= ts) continue;
                // a deleted object is announced to the groups it was in
                boolean deleted = data.deleted(o);
                if (!deleted && !data.visible(type, o, groups, 0)) continue;
                String feedType = type;
                JSONObject entry = new JSONObject();
                if (type.equals(ContentData.constant("OBJECT_CATEGORY"))) feedType = AppConfig.getInstance().getValue("OBJECT_CATEGORY_TYPE");
                if (type.equals(ContentData.constant("OBJECT_SUPPORT_DOCS")) || type.equals(ContentData.constant("OBJECT_BOOK"))) {
                    entry.put("content_type", type.equals(ContentData.constant("OBJECT_BOOK")) ? "ebook" : "supporting doc");
                    feedType = AppConfig.getInstance().getValue("OBJECT_VIDEO");
                }
                String op = deleted ? "delete"
                        : (o.optString("created").equals(o.optString("changed")) ? "created" : "modified");
                changed.add(entry.put("type", feedType).put("operation", op).put("nid", ContentData.id(o)).put("changed", o.optString("changed")));
            }
        }
        for (JSONObject command : data.ofType("command")) {
            if (number(command.optString("changed")) > ts && (!command.has("uid") || command.optString("uid").equals(uid))) {
                changed.add(new JSONObject(command.toString()).put("type", "command"));
            }
        }
        changed.sort((a, b) -> Long.compare(number(a.optString("changed")), number(b.optString("changed"))));
        return json(new JSONArray(changed));
    }

    /**
     * Without redirect: [{videourl:{format: url}}], the URL of the resource's file (its "url"
     * under files/); with redirect=true: that file, with Range. A pdf asked for in another format
     * than "original" is the zip beside it, as the transcoded document.
     */
    private Response downloadResource(IHTTPSession session, Map<String, String> p) throws Exception {
        JSONObject o = data.find(null, p.get("nid"));
        if (o == null) return text(Response.Status.NOT_FOUND, "[]");
        String relative = o.optString("url").replaceFirst("^https?://[^/]+/", "").replaceFirst("^/", "").replaceFirst("^files/", "");
        if (relative.endsWith(".pdf") && !"original".equals(p.getOrDefault("format", "original"))) relative = relative.replaceFirst("pdf$", "zip");
        if (!"true".equals(p.get("redirect"))) {
            String format = p.containsKey("format") ? p.get("format") : "original";
            String stored = "http://localhost:" + getListeningPort() + "/files/" + relative;
            return json(new JSONArray().put(new JSONObject().put("videourl", new JSONObject().put(format, stored))));
        }
        File f = data.file(relative);
        if ("m3u8".equals(p.get("stream"))) f = new File(f.getParentFile(), f.getName().replaceFirst("\\.[^.]+$", ".m3u8"));
        if (!f.isFile()) return text(Response.Status.NOT_FOUND, "");
        if (!f.getName().endsWith(".m3u8")) return serveFile(session, f, mime(f.getName()));
        // a playlist reached through this path names its segments by absolute URL with fname
        String folder = "http://localhost:" + getListeningPort() + "/files/" + data.dir.toPath().resolve("files").relativize(f.getParentFile().toPath()).toString().replace(File.separatorChar, '/') + "/";
        StringBuilder playlist = new StringBuilder();
        for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n")) {
            boolean segment = !line.isEmpty() && !line.startsWith("#") && !line.startsWith("http");
            playlist.append(segment ? folder + line + "?fname=" + line : line).append('\n');
        }
        return newFixedLengthResponse(Response.Status.OK, mime(f.getName()), playlist.toString());
    }

    /** The quiz's folder files/quiz/<nid>/ zipped, or else a zip holding the quiz as <nid>_<changed>.quiz, the name the app looks for. */
    private Response quizZip(IHTTPSession session, String nid) throws Exception {
        JSONObject quiz = data.find(ContentData.constant("OBJECT_QUIZ"), nid);
        if (quiz == null) return text(Response.Status.NOT_FOUND, "");
        File zip = new File(work, "quiz-" + nid + ".zip");
        File folder = data.file("quiz/" + nid);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] list = folder.listFiles();
            if (list == null) {
                out.putNextEntry(new ZipEntry(nid + "_" + quiz.optString("changed") + ".quiz"));
                out.write(quiz.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                Arrays.sort(list);
                for (File f : list) {
                    if (!f.isFile()) continue;
                    out.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), out);
                }
            }
            out.closeEntry();
        }
        return serveFile(session, zip, "application/zip");
    }

    // ---- user data helpers ----

    /**
     * Keeps a posted entry for the user, stamped with the server time; an entry of the user with
     * the same key (when given) is replaced.
     */
    private JSONObject store(String kind, String uid, JSONObject entry, String timeField, String key) throws Exception {
        if (!entry.has("uid") && uid.length() > 0) entry.put("uid", uid);
        if (timeField != null) entry.put(timeField, String.valueOf(now()));
        if (key != null) {
            JSONArray all = data.list(kind);
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject old = all.optJSONObject(i);
                if (old != null && old.optString("uid").equals(entry.optString("uid")) && old.optString(key).equals(entry.optString(key))) all.remove(i);
            }
        }
        data.add(kind, entry);
        return entry;
    }

    /** Stores a posted object, or each entry of a posted array. */
    private JSONArray storeAll(String kind, String uid, String body, String key) throws Exception {
        String trimmed = body.trim();
        JSONArray entries = trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONArray().put(new JSONObject(trimmed));
        for (int i = 0; i < entries.length(); i++) store(kind, uid, entries.getJSONObject(i), "changed", key);
        return entries;
    }

    /**
     * Notes posted as the app's usernotes rows: create gives each a server nid (the app keys its
     * copy by temp_notes_<resourceid>_<duration>), update replaces the text, delete marks the note
     * with op "delete" and answers [{nid}] with the posted nids.
     */
    private Response notes(String name, String uid, String body) throws Exception {
        JSONArray posted = new JSONArray(body.trim());
        JSONArray answer = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject in = posted.getJSONObject(i);
            String nid = in.optString("server_nid", in.optString("nid"));
            JSONObject note = null;
            JSONArray all = data.list("notes");
            for (int j = 0; j < all.length(); j++) if (all.getJSONObject(j).optString("nid").equals(nid)) note = all.getJSONObject(j);
            if (note == null) {
                if (name.equals("deleteNote")) {
                    answer.put(new JSONObject().put("nid", in.optString("nid")));
                    continue;
                }
                note = new JSONObject().put("nid", String.valueOf(nextId())).put("uid", in.optString("uid", uid));
                data.add("notes", note);
            }
            note.put("resourceid", in.optString("resourceid", in.optString("resource_id")));
            note.put("duration", in.optString("duration"));
            note.put("note", in.optString("note"));
            note.put("op", name.equals("deleteNote") ? "delete" : name.equals("createNote") ? "create" : "update");
            note.put("changed", String.valueOf(now()));
            answer.put(new JSONObject().put("nid", name.equals("deleteNote") ? in.optString("nid") : note.getString("nid")));
        }
        return json(answer);
    }

    /** Removes the user's entries (or entries for everyone) whose key has the value. */
    private Response removeRecord(String kind, String key, String value, String uid) throws Exception {
        JSONArray all = data.list(kind);
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject e = all.getJSONObject(i);
            if (e.optString(key).equals(value) && (!e.has("uid") || e.optString("uid").equals(uid))) all.remove(i);
        }
        return json(new JSONObject().put(key, value));
    }

    private static JSONArray newestFirst(JSONArray items, String field) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) list.add(items.getJSONObject(i));
        list.sort((a, b) -> Long.compare(number(b.optString(field)), number(a.optString(field))));
        return new JSONArray(list);
    }

    /** Keeps each uploaded part in the server's work folder (record "uploads"); answers [{fid, filepath}]. */
    private Response upload(String uri, Map<String, String> files) throws Exception {
        JSONArray answer = new JSONArray();
        File folder = new File(work, "uploads");
        folder.mkdirs();
        for (Map.Entry<String, String> part : files.entrySet()) {
            String fid = String.valueOf(nextId());
            File target = new File(folder, fid + "-" + part.getKey());
            Files.copy(new File(part.getValue()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            data.add("uploads", new JSONObject().put("fid", fid).put("path", uri).put("file", target.getAbsolutePath()));
            answer.put(new JSONObject().put("fid", fid).put("filepath", "uploads/" + target.getName()));
        }
        return json(answer);
    }

    // ---- files ----

    /** A file of files/ by its path (a leading /files/ is dropped), with Range. */
    private Response file(IHTTPSession session, String uri) throws Exception {
        String relative = uri.replaceFirst("^/", "").replaceFirst("^files/", "");
        File f = data.file(relative);
        if (relative.contains("..") || !f.isFile()) return text(Response.Status.NOT_FOUND, "not found: " + uri);
        return serveFile(session, f, mime(f.getName()));
    }

    /** 200 with the whole file, or 206 from a "bytes=N-" Range; 416 past the end. */
    private Response serveFile(IHTTPSession session, File f, String mime) throws Exception {
        long length = f.length();
        long start = 0;
        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6).split("-")[0].trim();
            start = from.isEmpty() ? 0 : Long.parseLong(from);
        }
        if (start >= length && length > 0) {
            Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            r.addHeader("Content-Range", "bytes */" + length);
            return r;
        }
        FileInputStream in = new FileInputStream(f);
        in.skip(start);
        Response r = newFixedLengthResponse(start > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, mime, in, length - start);
        r.addHeader("Accept-Ranges", "bytes");
        if (start > 0) r.addHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        return r;
    }

    private static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".vtt") || n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    // ---- small helpers ----

    private synchronized int nextId() {
        return nextId++;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long number(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "a,b" or "\"a\",\"b\"" into its ids. */
    private static Set<String> split(String list) {
        Set<String> ids = new LinkedHashSet<>();
        if (list == null) return ids;
        for (String s : list.replace("\"", "").replace("[", "").replace("]", "").split(",")) {
            if (!s.trim().isEmpty()) ids.add(s.trim());
        }
        return ids;
    }

    /** A record that is one object (settings, version), 404 when the data has none. */
    private Response record(String kind) {
        Object value = data.records.opt(kind);
        return value == null ? text(Response.Status.NOT_FOUND, "") : json(value);
    }

    private static Response json(Object value) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", String.valueOf(value));
    }

    private static Response text(Response.Status status, String body) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, body);
    }
}
