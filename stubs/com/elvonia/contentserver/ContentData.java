package com.elvonia.contentserver;

// Stand-in for the content server's store (the real server can't be had): the users, groups and
// content loaded from a data folder, plus what clients post. See ContentServer and README.

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.DatabaseSchema;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Data folder (read at start, never written): users.json (array of users: uid, username, groups,
 * products, max_devices, ...), objects.json (object type -> array of objects, each keyed by nid or
 * tid; a field named after another type, or "groups"/"courses"/"subject", lists the parents it
 * belongs to), records.json (kind -> array or object: notifications, subscriptions, learningpaths,
 * ...; what clients post is added to these in memory), key.json (optional content key) and files/
 * (served as is, with Range).
 */
public class ContentData {
    final File dir;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, List<JSONObject>> objects = new LinkedHashMap<>();
    final JSONObject records;

    public ContentData(File dir) throws Exception {
        this.dir = dir;
        JSONArray userList = new JSONArray(read("users.json", "[]"));
        for (int i = 0; i < userList.length(); i++) {
            users.put(userList.getJSONObject(i).getString("uid"), userList.getJSONObject(i));
        }
        JSONObject byType = new JSONObject(read("objects.json", "{}"));
        for (Iterator<String> types = byType.keys(); types.hasNext(); ) {
            String type = types.next();
            List<JSONObject> list = new ArrayList<>();
            JSONArray array = byType.getJSONArray(type);
            for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
            objects.put(type, list);
        }
        records = new JSONObject(read("records.json", "{}"));
    }

    private String read(String name, String fallback) throws Exception {
        File f = new File(dir, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : fallback;
    }

    File file(String relative) {
        return new File(new File(dir, "files"), relative);
    }

    // ---- content ----

    static String id(JSONObject o) {
        return o.has("nid") ? o.optString("nid") : o.optString("tid");
    }

    static String groupType() {
        String t = AppConfig.getInstance().getValue("OBJECT_GROUP");
        return t == null || t.isEmpty() ? "group" : t;
    }

    static String constant(String name) {
        return AppConfig.getInstance().getNestedValue("client-constants", name);
    }

    synchronized List<JSONObject> ofType(String type) {
        List<JSONObject> list = objects.get(type);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    synchronized JSONObject find(String type, String nid) {
        for (Map.Entry<String, List<JSONObject>> e : objects.entrySet()) {
            if (type != null && !type.equals(e.getKey())) continue;
            for (JSONObject o : e.getValue()) if (id(o).equals(nid)) return o;
        }
        return null;
    }

    synchronized String typeOf(JSONObject o) {
        for (Map.Entry<String, List<JSONObject>> e : objects.entrySet()) if (e.getValue().contains(o)) return e.getKey();
        return "";
    }

    /** Adds or replaces an object (by type and id), stamping "changed" when it has none. */
    public synchronized void put(String type, JSONObject o) throws Exception {
        if (!o.has("changed")) o.put("changed", String.valueOf(System.currentTimeMillis() / 1000));
        List<JSONObject> list = objects.computeIfAbsent(type, k -> new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            if (id(list.get(i)).equals(id(o))) {
                list.set(i, o);
                return;
            }
        }
        list.add(o);
    }

    /** The type a parent field names: a type of the data, or groups/courses/subject. */
    String parentType(String field) {
        if (field.equals("groups") || field.equals(groupType())) return groupType();
        if (field.equals("courses")) return constant("OBJECT_COURSE");
        if (field.equals("subject")) return constant("OBJECT_CATEGORY");
        return objects.containsKey(field) ? field : null;
    }

    /** parent type -> ids, from the object's fields that name a parent type. */
    Map<String, List<String>> parents(JSONObject o) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String field = keys.next();
            String type = parentType(field);
            if (type == null) continue;
            List<String> ids = result.computeIfAbsent(type, k -> new ArrayList<>());
            Object v = o.opt(field);
            if (v instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) v).length(); i++) {
                    Object item = ((JSONArray) v).opt(i);
                    ids.add(item instanceof JSONObject ? id((JSONObject) item) : String.valueOf(item));
                }
            } else if (v != null && v != JSONObject.NULL && !String.valueOf(v).isEmpty()) {
                for (String s : String.valueOf(v).split(",")) ids.add(s.trim());
            }
        }
        return result;
    }

    boolean deleted(JSONObject o) {
        return "0".equals(o.optString("status")) || o.optBoolean("deleted");
    }

    /**
     * Seen by these groups: a group object in them, an object naming one of them, or (naming no
     * group) one whose parent is seen; an object with no parents is seen by all.
     */
    synchronized boolean visible(String type, JSONObject o, Set<String> groups, int depth) {
        if (type.equals(groupType())) return groups.contains(id(o));
        Map<String, List<String>> parents = parents(o);
        List<String> own = parents.remove(groupType());
        if (own != null && !own.isEmpty()) {
            for (String g : own) if (groups.contains(g)) return true;
            return false;
        }
        if (parents.isEmpty() || depth > 8) return true;
        for (Map.Entry<String, List<String>> p : parents.entrySet()) {
            for (String pid : p.getValue()) {
                JSONObject parent = find(p.getKey(), pid);
                if (parent != null && visible(p.getKey(), parent, groups, depth + 1)) return true;
            }
        }
        return false;
    }

    Set<String> groupsOf(String uid) {
        Set<String> groups = new LinkedHashSet<>();
        JSONObject user = users.get(uid);
        JSONArray g = user == null ? null : user.optJSONArray("groups");
        for (int i = 0; g != null && i < g.length(); i++) groups.add(g.optString(i));
        return groups;
    }

    /** The objects of the type seen by the groups whose parent field lists parentId; deleted ones are left out. */
    List<JSONObject> children(String type, String parentField, String parentId, Set<String> groups) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject o : ofType(type)) {
            List<String> ids = parents(o).get(parentType(parentField));
            if (ids != null && ids.contains(parentId) && !deleted(o) && (groups == null || visible(type, o, groups, 0))) result.add(o);
        }
        return result;
    }

    /**
     * The object as the server sends it: with the ids of its children of each type (a course's
     * chapters, a chapter's resources) and of its parents' parents other than groups (a chapter's
     * categories) where it names none itself.
     */
    JSONObject decorate(String type, JSONObject o, Set<String> groups) throws Exception {
        JSONObject d = new JSONObject(o.toString());
        if (type.equals(groupType())) return d;
        for (String childType : new ArrayList<>(objects.keySet())) {
            JSONArray ids = new JSONArray();
            for (JSONObject child : children(childType, type, id(o), groups)) ids.put(id(child));
            if (ids.length() > 0 && !d.has(childType)) d.put(childType, ids);
        }
        for (Map.Entry<String, List<String>> p : parents(o).entrySet()) {
            if (p.getKey().equals(groupType())) continue;
            for (String pid : p.getValue()) {
                JSONObject parent = find(p.getKey(), pid);
                if (parent == null) continue;
                for (Map.Entry<String, List<String>> gp : parents(parent).entrySet()) {
                    if (gp.getKey().equals(groupType()) || o.has(gp.getKey())) continue;
                    if (!d.has(gp.getKey())) d.put(gp.getKey(), new JSONArray());
                    JSONArray ids = d.getJSONArray(gp.getKey());
                    for (String gid : gp.getValue()) if (!ids.toString().contains("\"" + gid + "\"")) ids.put(gid);
                }
            }
        }
        return d;
    }

    // ---- the user's database ----

    /**
     * A zip holding one SQLite db made with the app's schema: the user, then every object the
     * groups see with its parent relations (offset = its place among the parent's children), and the
     * settings and version rows; its user_version is the version asked.
     */
    File buildUserMeta(String uid, Set<String> groups, int version, File work) throws Exception {
        work.mkdirs();
        File db = new File(work, "usermeta-" + uid + ".db");
        db.delete();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        try {
            DatabaseSchema.createTables(sqlite);
            sqlite.setVersion(version);
            String now = String.valueOf(System.currentTimeMillis());
            // the one settings row and version row the app updates (key, expiry, pause state)
            ContentValues settings = new ContentValues();
            settings.put("serverpath", AppConfig.getInstance().getValue("version_url"));
            settings.put("server_log_file_path", "");
            settings.put("is_paused", "false");
            settings.put("password", CryptoUtils.generateKey());
            settings.put("uid", uid);
            sqlite.insert("settings", null, settings);
            JSONObject serverVersion = records.optJSONObject("version");
            ContentValues versionRow = new ContentValues();
            versionRow.put("serverpath", "");
            versionRow.put("last_sync", now);
            versionRow.put("bin_version", serverVersion == null ? "1" : serverVersion.optString("bin_version", "1"));
            versionRow.put("app_version", serverVersion == null ? "1" : serverVersion.optString("asset_version", "1"));
            versionRow.put("bin_status", "2");
            versionRow.put("app_status", "2");
            sqlite.insert("version", null, versionRow);
            JSONObject user = new JSONObject(users.get(uid).toString());
            user.remove("products");
            user.remove("max_devices");
            user.put("groups", new JSONArray(groups));
            insertObject(sqlite, "user", uid, user.toString(), now);
            Map<String, Integer> offsets = new LinkedHashMap<>();
            synchronized (this) {
                for (Map.Entry<String, List<JSONObject>> e : objects.entrySet()) {
                    String type = e.getKey();
                    if (type.equals("lang")) continue;
                    for (JSONObject o : e.getValue()) {
                        if (deleted(o) || !visible(type, o, groups, 0)) continue;
                        insertObject(sqlite, type, id(o), decorate(type, o, groups).toString(), now);
                        for (Map.Entry<String, List<String>> p : parents(o).entrySet()) {
                            for (String pid : p.getValue()) {
                                String key = p.getKey() + "/" + pid + "/" + type;
                                int offset = offsets.merge(key, 1, Integer::sum);
                                ContentValues cv = new ContentValues();
                                cv.put("object_type", p.getKey());
                                cv.put("object_id", pid);
                                cv.put("relation_object_type", type);
                                cv.put("relation_object_id", id(o));
                                cv.put("offset", offset);
                                sqlite.insert("objectrelation", null, cv);
                            }
                        }
                    }
                }
            }
        } finally {
            sqlite.close();
        }
        File zip = new File(work, "usermeta-" + uid + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             FileInputStream in = new FileInputStream(db)) {
            out.putNextEntry(new ZipEntry("usermeta.db"));
            in.transferTo(out);
            out.closeEntry();
        }
        db.delete();
        return zip;
    }

    private static void insertObject(SQLiteDatabase db, String type, String id, String value, String now) {
        ContentValues cv = new ContentValues();
        cv.put("object_type", type);
        cv.put("object_id", id);
        cv.put("object_name", "content");
        cv.put("object_value", value);
        cv.put("timestamp", now);
        try {
            JSONObject json = new JSONObject(value);
            if (json.has("type")) cv.put("type", json.optString("type"));
            if (json.has("filetype")) cv.put("file_type", json.optString("filetype"));
        } catch (Exception ignored) {
        }
        long row = db.insert("objectstore", null, cv);
        ContentValues fts = new ContentValues();
        fts.put("docid", row);
        fts.put("object_type", type);
        fts.put("object_id", id);
        fts.put("object_name", "content");
        fts.put("object_value", value);
        fts.put("timestamp", now);
        db.insert("objectstorefts", null, fts);
    }

    // ---- records: user data, kept by kind ----

    /** The kind's entries, live (posted ones included). */
    public synchronized JSONArray list(String kind) {
        JSONArray a = records.optJSONArray(kind);
        if (a == null) {
            a = new JSONArray();
            try {
                records.put(kind, a);
            } catch (Exception ignored) {
            }
        }
        return a;
    }

    /** The kind's entries for the user (or for everyone, when an entry names no uid) after ts. */
    synchronized JSONArray listFor(String kind, String uid, String timeField, long ts) {
        JSONArray all = list(kind);
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            if (e == null) continue;
            if (uid != null && e.has("uid") && !e.optString("uid").equals(uid)) continue;
            if (timeField != null && e.optLong(timeField, 0) <= ts) continue;
            result.put(e);
        }
        return result;
    }

    /** Adds an entry of the kind (a record the server then answers from). */
    public synchronized void add(String kind, JSONObject entry) {
        list(kind).put(entry);
    }
}
