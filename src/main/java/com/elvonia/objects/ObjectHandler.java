package com.elvonia.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvonia.core.database.DatabaseManager;
import com.elvonia.crypto.CryptoUtils;
import com.elvonia.download2.AppConfig;
import com.elvonia.download2.Constants;
import com.elvonia.h.files.LoggerHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The object store on SQLite: objects ("objectstore"), the links between them ("objectrelation",
 * ordered by offset) and the per-user tables the sync jobs and the web page read and write
 * (notes, notifications, subscriptions, view history, download status, settings...).
 * Every method catches its own errors, logs them and returns the empty default; each statement
 * runs under the DatabaseManager instance lock, as in Form and PendingEvents.
 * A missing object is "", and related objects come back as {"relatedType":[...]} in offset order.
 */
public class ObjectHandler {
    private static final String TAG = "ObjectHandler ";
    private static final String NAME = "content";
    private static final String BLOCKED = "blocked_users";

    private static void log(String message) {
        try {
            LoggerHolder.getLogger().getLogger().error(TAG + message);
        } catch (Exception e) {
            System.out.println(TAG + message);
        }
    }

    // ---- query helpers: each takes the lock, and a missing database gives the empty default ----

    private static JSONArray rows(String sql, String... args) {
        JSONArray result = new JSONArray();
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return result;
        Cursor c = null;
        try {
            synchronized (manager) {
                c = db.rawQuery(sql, args);
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
                    }
                    result.put(row);
                }
            }
        } catch (Exception e) {
            log("query " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return result;
    }

    private static List<String> column(String sql, String... args) {
        List<String> result = new ArrayList<String>();
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return result;
        Cursor c = null;
        try {
            synchronized (manager) {
                c = db.rawQuery(sql, args);
                while (c.moveToNext()) {
                    result.add(c.isNull(0) ? "" : c.getString(0));
                }
            }
        } catch (Exception e) {
            log("query " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return result;
    }

    private static String first(String sql, String... args) {
        List<String> values = column(sql, args);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static int count(String sql, String... args) {
        try {
            return Integer.parseInt(first(sql, args));
        } catch (Exception e) {
            return 0;
        }
    }

    private static long insert(String table, ContentValues values) {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return -1;
        try {
            synchronized (manager) {
                return db.insert(table, null, values);
            }
        } catch (Exception e) {
            log("insert " + table + " " + e.getMessage());
            return -1;
        }
    }

    private static int update(String table, ContentValues values, String where, String... args) {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return 0;
        try {
            synchronized (manager) {
                return db.update(table, values, where, args);
            }
        } catch (Exception e) {
            log("update " + table + " " + e.getMessage());
            return 0;
        }
    }

    /** Updates the matching rows, or inserts values plus the key columns when none matched. */
    private static boolean upsert(String table, ContentValues values, String where, String[] args, ContentValues keys) {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return false;
        try {
            synchronized (manager) {
                if (db.update(table, values, where, args) > 0) return true;
                values.putAll(keys);
                return db.insert(table, null, values) != -1;
            }
        } catch (Exception e) {
            log("upsert " + table + " " + e.getMessage());
            return false;
        }
    }

    private static int delete(String table, String where, String... args) {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return 0;
        try {
            synchronized (manager) {
                return db.delete(table, where, args);
            }
        } catch (Exception e) {
            log("delete " + table + " " + e.getMessage());
            return 0;
        }
    }

    private static ContentValues values(String... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i + 1 < pairs.length; i += 2) cv.put(pairs[i], pairs[i + 1]);
        return cv;
    }

    /** Copies the keys of json that name a column into the values. */
    private static ContentValues fromJson(JSONObject json, String... columns) {
        ContentValues cv = new ContentValues();
        for (String col : columns) {
            if (json.has(col) && !json.isNull(col)) cv.put(col, json.optString(col));
        }
        return cv;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0 || s.equals("null") || s.equals("undefined");
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    /** A JSON array, or a comma list with optional brackets and quotes, as a list of trimmed ids. */
    private static List<String> idList(String ids) {
        List<String> result = new ArrayList<String>();
        if (blank(ids)) return result;
        try {
            JSONArray arr = new JSONArray(ids);
            for (int i = 0; i < arr.length(); i++) result.add(arr.optString(i).trim());
            return result;
        } catch (Exception e) {
            // not a JSON array: a plain list such as "12, 34" or "[12, 34]"
        }
        for (String id : ids.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
            if (id.trim().length() > 0) result.add(id.trim());
        }
        return result;
    }

    private static JSONArray parsedValues(List<String> values) {
        JSONArray result = new JSONArray();
        for (String value : values) {
            try {
                result.put(new JSONObject(value));
            } catch (Exception e) {
                result.put(value);
            }
        }
        return result;
    }

    private static String collection(String type, JSONArray items) {
        try {
            return new JSONObject().put(type, items).toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- objects ----

    public static boolean saveObject(String type, String id, String property, String value) {
        return saveObject(type, id, property, value, null, null);
    }

    /**
     * Inserts or replaces the object's property. The JSON "type" and "filetype" fill the type and
     * file_type columns (courseType, when given, is the type). The FTS copy is kept for search.
     */
    public static boolean saveObject(String type, String id, String property, String value, String userId, String courseType) {
        if (type == null || id == null || property == null || value == null) return false;
        ContentValues cv = values("object_value", value, "timestamp", now());
        try {
            JSONObject json = new JSONObject(value);
            if (json.has("type")) cv.put("type", json.optString("type"));
            if (json.has("filetype")) cv.put("file_type", json.optString("filetype"));
        } catch (Exception e) {
            // not JSON (e.g. an encrypted value): no type columns
        }
        if (!blank(courseType)) cv.put("type", courseType);
        if (!blank(userId)) cv.put("uid", userId);
        String where = "object_type = ? and object_id = ? and object_name = ?";
        String[] args = {type, id, property};
        boolean saved = upsert("objectstore", cv, where, args, values("object_type", type, "object_id", id, "object_name", property));
        if (saved) {
            // the search copy shares the row's id as its docid
            String rowId = first("select id from objectstore where " + where, args);
            delete("objectstorefts", "docid = ?", rowId);
            ContentValues fts = values("docid", rowId, "object_type", type, "object_id", id, "object_name", property, "object_value", value, "timestamp", now());
            if (!blank(userId)) fts.put("uid", userId);
            insert("objectstorefts", fts);
        }
        return saved;
    }

    public static String getObjectProperty(String type, String id, String property) {
        return first("select object_value from objectstore where object_type = ? and object_id = ? and object_name = ?", type, id, property);
    }

    public static String getObjectById(String id) {
        return first("select object_value from objectstore where object_id = ?", id);
    }

    public static String getObjectType(String id) {
        return first("select object_type from objectstore where object_id = ?", id);
    }

    public static int updateObjectById(String id, String value) {
        return update("objectstore", values("object_value", value, "timestamp", now()), "object_id = ?", id);
    }

    public static boolean removeObject(String type, String id) {
        delete("objectstorefts", "docid in (select id from objectstore where object_type = ? and object_id = ?)", type, id);
        return delete("objectstore", "object_type = ? and object_id = ?", type, id) > 0;
    }

    /** Deletes only the object's property row (and its search copy); the other properties stay. */
    public static boolean removeObjectProperty(String type, String id, String property) {
        String where = "object_type = ? and object_id = ? and object_name = ?";
        delete("objectstorefts", "docid in (select id from objectstore where " + where + ")", type, id, property);
        return delete("objectstore", where, type, id, property) > 0;
    }

    public static void removeObjectByType(String type) {
        delete("objectstorefts", "docid in (select id from objectstore where object_type = ?)", type);
        delete("objectstore", "object_type = ?", type);
    }

    /** {"type":[objects]} with "objectid" and "timestamp" added where absent; "" when none. */
    private static String listing(String type, JSONArray rows, boolean decrypt) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String value = row.optString("object_value");
            try {
                if (decrypt) value = CryptoUtils.decryptString(CryptoUtils.getMasterKey(), 256, value);
                JSONObject item = new JSONObject(value);
                if (!item.has("objectid")) item.put("objectid", row.optString("object_id"));
                if (!item.has("timestamp")) item.put("timestamp", row.optString("timestamp"));
                items.put(item);
            } catch (Exception e) {
                items.put(value);
            }
        }
        return items.length() == 0 ? "" : collection(type, items);
    }

    public static String getObjectsOfType(String type) {
        return listing(type, rows("select object_id, object_value, timestamp from objectstore where object_type = ? order by id", type), false);
    }

    public static String getDecryptedObjectsOfType(String type) {
        return listing(type, rows("select object_id, object_value, timestamp from objectstore where object_type = ? order by id", type), true);
    }

    /** Values of the objects stored under the type, or whose JSON "type" is it (webinars are videos). */
    public static List<String> getAllObjectsOfType(String type) {
        return column("select object_value from objectstore where object_type = ? or type = ? order by id", type, type);
    }

    public static String getObjects(String type, String matchKey, String matchValue) {
        JSONArray matching = new JSONArray();
        JSONArray all = rows("select object_id, object_value, timestamp from objectstore where object_type = ? order by id", type);
        for (int i = 0; i < all.length(); i++) {
            try {
                if (new JSONObject(all.getJSONObject(i).getString("object_value")).optString(matchKey).equals(matchValue))
                    matching.put(all.getJSONObject(i));
            } catch (Exception e) {
                // not JSON: no match
            }
        }
        return listing(type, matching, false);
    }

    /** The first object of the type whose id, or one of whose fields, equals value; empty if none. */
    public static JSONObject findObject(String type, String value) {
        List<String> byId = column("select object_value from objectstore where object_type = ? and object_id = ?", type, value);
        List<String> all = byId.isEmpty() ? column("select object_value from objectstore where object_type = ? order by id", type) : byId;
        for (String stored : all) {
            try {
                JSONObject json = new JSONObject(stored);
                if (!byId.isEmpty()) return json;
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    if (json.optString(keys.next()).equals(value)) return json;
                }
            } catch (Exception e) {
                // not JSON: skipped
            }
        }
        return new JSONObject();
    }

    /**
     * Full-text search of the type's objects, then up to three key=value filters (blank ones are
     * ignored), sorted by the JSON key in sort ("title" or "title desc") and cut to limit.
     */
    public static String searchObjects(String type, String search, String k1, String v1, String k2, String v2,
                                       String k3, String v3, String sort, String limit) {
        List<String> found = blank(search)
                ? column("select object_value from objectstorefts where object_type = ?", type)
                : column("select object_value from objectstorefts where object_type = ? and object_value match ?", type, search);
        String[][] filters = {{k1, v1}, {k2, v2}, {k3, v3}};
        List<JSONObject> kept = new ArrayList<JSONObject>();
        for (String value : found) {
            try {
                JSONObject json = new JSONObject(value);
                boolean ok = true;
                for (String[] f : filters) {
                    if (!blank(f[0]) && !json.optString(f[0]).equals(f[1])) ok = false;
                }
                if (ok) kept.add(json);
            } catch (Exception e) {
                // not JSON: skipped
            }
        }
        if (!blank(sort)) {
            final String[] parts = sort.trim().split("\\s+");
            final int direction = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? -1 : 1;
            java.util.Collections.sort(kept, new java.util.Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return direction * a.optString(parts[0]).compareTo(b.optString(parts[0]));
                }
            });
        }
        int max = kept.size();
        try {
            if (!blank(limit)) max = Math.min(max, Integer.parseInt(limit.trim()));
        } catch (NumberFormatException e) {
            // no usable limit: all
        }
        return collection(type, new JSONArray(kept.subList(0, max)));
    }

    /** The categories linked from the group, as a JSON array. */
    public static String getAllCategoryJson(String categoriesType, String groupId) {
        return parsedValues(column("select s.object_value from objectrelation r join objectstore s on s.object_id = r.relation_object_id and s.object_type = r.relation_object_type"
                + " where r.object_id = ? and r.relation_object_type = ? order by r.offset", groupId, categoriesType)).toString();
    }

    // ---- relations ----

    private static ContentValues offsetValue(String offset) {
        ContentValues cv = new ContentValues();
        if (blank(offset)) cv.putNull("offset");
        else cv.put("offset", offset);
        return cv;
    }

    /** Links parent (type, id) to child (relType, relId); an existing link gets the new offset. */
    public static boolean addRelation(String type, String id, String relType, String relId, String offset) {
        if (type == null || id == null || relType == null || relId == null) return false;
        return upsert("objectrelation", offsetValue(offset), "object_type = ? and object_id = ? and relation_object_type = ? and relation_object_id = ?",
                new String[]{type, id, relType, relId},
                values("object_type", type, "object_id", id, "relation_object_type", relType, "relation_object_id", relId));
    }

    /** [{"objecttype","objectid","relobjecttype","relobjectid","offset"?}], in one transaction. */
    public static boolean addRelations(String jsonArray) {
        return batchRelations(jsonArray, true);
    }

    public static boolean removeRelations(String jsonArray) {
        return batchRelations(jsonArray, false);
    }

    private static boolean batchRelations(String jsonArray, boolean add) {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return false;
        try {
            JSONArray relations = new JSONArray(jsonArray);
            synchronized (manager) {
                db.beginTransaction();
                try {
                    for (int i = 0; i < relations.length(); i++) {
                        JSONObject r = relations.getJSONObject(i);
                        String type = r.getString("objecttype"), id = r.getString("objectid");
                        String relType = r.getString("relobjecttype"), relId = r.getString("relobjectid");
                        if (add) addRelation(type, id, relType, relId, r.has("offset") && !r.isNull("offset") ? r.get("offset").toString() : null);
                        else removeRelation(type, id, relType, relId);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            return true;
        } catch (Exception e) {
            log("batchRelations " + e.getMessage());
            return false;
        }
    }

    public static boolean removeRelation(String type, String id, String relType, String relId) {
        return delete("objectrelation", "object_type = ? and object_id = ? and relation_object_type = ? and relation_object_id = ?", type, id, relType, relId) > 0;
    }

    public static boolean deleteRelation(String type, String id, String relId) {
        return delete("objectrelation", "object_type = ? and object_id = ? and relation_object_id = ?", type, id, relId) > 0;
    }

    public static boolean deleteObjectRelations(String id, String relType) {
        return delete("objectrelation", "object_id = ? and relation_object_type = ?", id, relType) > 0;
    }

    /** Removes every child of relType under (type, id). */
    public static void clearRelations(String type, String id, String relType) {
        delete("objectrelation", "object_type = ? and object_id = ? and relation_object_type = ?", type, id, relType);
    }

    /** Removes every parent of parentType above (childType, childId). */
    public static void clearParentRelations(String parentType, String childId, String childType) {
        delete("objectrelation", "object_type = ? and relation_object_id = ? and relation_object_type = ?", parentType, childId, childType);
    }

    public static boolean updateRelationObjectId(String newId, String oldId) {
        int parents = update("objectrelation", values("object_id", newId), "object_id = ?", oldId);
        int children = update("objectrelation", values("relation_object_id", newId), "relation_object_id = ?", oldId);
        return parents + children > 0;
    }

    private static final String RELATED = "select s.object_value from objectrelation r join objectstore s"
            + " on s.object_id = r.relation_object_id and s.object_type = r.relation_object_type";

    /**
     * Children of relType under (type, id) in offset order. Each filter {object_type, object_id
     * (one id or a comma list), relation_object_type} keeps the children it also links to: all
     * filters must hold, or any one when any is set. ids, when given, limits the children.
     */
    private static JSONArray related(String type, String id, String relType, JSONArray filters, boolean any, List<String> ids) {
        StringBuilder sql = new StringBuilder(RELATED).append(" where r.object_type = ? and r.object_id = ? and r.relation_object_type = ?");
        List<String> args = new ArrayList<String>();
        args.add(type);
        args.add(id);
        args.add(relType);
        if (ids != null) {
            sql.append(" and r.relation_object_id in (").append(placeholders(ids.size())).append(")");
            args.addAll(ids);
        }
        if (filters != null && filters.length() > 0) {
            sql.append(" and (");
            for (int i = 0; i < filters.length(); i++) {
                JSONObject f = filters.optJSONObject(i);
                if (f == null) f = new JSONObject();
                List<String> filterIds = idList(f.optString("object_id"));
                if (filterIds.isEmpty()) filterIds.add("");
                sql.append(i == 0 ? "" : any ? " or " : " and ")
                        .append("exists (select 1 from objectrelation f where f.object_type = ? and f.relation_object_type = ?")
                        .append(" and f.relation_object_id = r.relation_object_id and f.object_id in (").append(placeholders(filterIds.size())).append("))");
                args.add(f.optString("object_type").trim());
                args.add(f.optString("relation_object_type").trim());
                args.addAll(filterIds);
            }
            sql.append(")");
        }
        sql.append(" order by r.offset");
        return parsedValues(column(sql.toString(), args.toArray(new String[0])));
    }

    private static JSONArray filterArray(String filters) {
        try {
            return blank(filters) ? null : new JSONArray(filters);
        } catch (Exception e) {
            log("filter " + e.getMessage());
            return null;
        }
    }

    public static String getRelatedObjects(String type, String id, String relType) {
        return collection(relType, related(type, id, relType, null, false, null));
    }

    public static String getRelatedObjectsFilter(String type, String id, String relType, String filters) {
        return collection(relType, related(type, id, relType, filterArray(filters), false, null));
    }

    public static String getRelatedObjectsFilter(String type, String id, String relType, JSONArray filters) {
        return collection(relType, related(type, id, relType, filters, false, null));
    }

    /** As getRelatedObjectsFilter, but a child linked from any one of the filters is kept. */
    public static String getAllRelatedObjects(String type, String id, String relType, String filters) {
        return collection(relType, related(type, id, relType, filterArray(filters), true, null));
    }

    public static String getRelatedObjectsForIds(String type, String id, String relType, String relIds) {
        return collection(relType, related(type, id, relType, null, false, idList(relIds)));
    }

    /** Filtered children, paged by limitOffset "offset,count" (or just "count"). */
    public static String getRelatedObjectsByOffset(String type, String id, String relType, String filters, String limitOffset) {
        JSONArray all = related(type, id, relType, filterArray(filters), false, null);
        int start = 0, size = all.length();
        try {
            String[] parts = limitOffset.split(",");
            if (parts.length > 1) {
                start = Integer.parseInt(parts[0].trim());
                size = Integer.parseInt(parts[1].trim());
            } else {
                size = Integer.parseInt(parts[0].trim());
            }
        } catch (Exception e) {
            // no usable paging: all
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < all.length() && i < start + size; i++) page.put(all.opt(i));
        return collection(relType, page);
    }

    public static int getRelationObjectCount(String type, String id, String relType, String filters, String extraColumn) {
        return related(type, id, relType, filterArray(filters), false, null).length();
    }

    public static int getRelationObjectCountByType(String type, String id, String relType) {
        return count("select count(*) from objectrelation where object_type = ? and object_id = ? and relation_object_type = ?", type, id, relType);
    }

    /** Children of relType under the object id, whatever the parent's type. */
    public static String getRelations(String id, String relType) {
        return collection(relType, parsedValues(column(RELATED + " where r.object_id = ? and r.relation_object_type = ? order by r.offset", id, relType)));
    }

    /** The child ids as a JSON array, or "" when none. */
    public static String getRelationsOfType(String type, String id, String relType) {
        List<String> ids = column("select relation_object_id from objectrelation where object_type = ? and object_id = ? and relation_object_type = ? order by offset", type, id, relType);
        return ids.isEmpty() ? "" : new JSONArray(ids).toString();
    }

    /** As getRelationsOfType, keeping the children whose JSON has keyValue "key:value". */
    public static String getRelationsOfType(String type, String id, String relType, String keyValue) {
        String[] kv = keyValue == null ? new String[0] : keyValue.split(":", 2);
        if (kv.length < 2) return getRelationsOfType(type, id, relType);
        JSONArray rows = rows("select s.object_id, s.object_value from objectrelation r join objectstore s on s.object_id = r.relation_object_id and s.object_type = r.relation_object_type"
                + " where r.object_type = ? and r.object_id = ? and r.relation_object_type = ? order by r.offset", type, id, relType);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            try {
                if (new JSONObject(rows.getJSONObject(i).getString("object_value")).optString(kv[0].trim()).equals(kv[1].trim()))
                    ids.put(rows.getJSONObject(i).getString("object_id"));
            } catch (Exception e) {
                // not JSON: skipped
            }
        }
        return ids.length() == 0 ? "" : ids.toString();
    }

    /** The link rows from parents of parentType to (childType, childId), as a JSON array. */
    public static String getRelationObjects(String parentType, String childId, String childType) {
        return rows("select object_id, object_type, relation_object_id, relation_object_type, offset from objectrelation"
                + " where object_type = ? and relation_object_id = ? and relation_object_type = ?", parentType, childId, childType).toString();
    }

    /** The parents of parentType above (childType, childId) as {"parentType":[objects]}, or "". */
    public static String getReverseRelations(String childType, String childId, String parentType) {
        JSONArray parents = parsedValues(column("select s.object_value from objectrelation r join objectstore s on s.object_id = r.object_id and s.object_type = r.object_type"
                + " where r.relation_object_type = ? and r.relation_object_id = ? and r.object_type = ?", childType, childId, parentType));
        return parents.length() == 0 ? "" : collection(parentType, parents);
    }

    public static String getObjectFromRelations(String type, String id, String relName) {
        return first(RELATED + " where r.object_type = ? and r.object_id = ? and r.relation_object_type = ? order by r.offset", type, id, relName);
    }

    /** [count, ids] of the links from (type, id) to the relType children in relIdsList. */
    public static ArrayList<String> countRelations(String type, String id, String relType, String relIdsList) {
        List<String> ids = idList(relIdsList);
        List<String> args = new ArrayList<String>();
        args.add(type);
        args.add(id);
        args.add(relType);
        args.addAll(ids);
        List<String> found = column("select relation_object_id from objectrelation where object_type = ? and object_id = ? and relation_object_type = ?"
                + " and relation_object_id in (" + placeholders(ids.size()) + ")", args.toArray(new String[0]));
        ArrayList<String> result = new ArrayList<String>();
        result.add(String.valueOf(found.size()));
        result.add(new JSONArray(found).toString());
        return result;
    }

    /** Values (as strings) of the objects of type linked from the group. */
    public static String getGroupObjects(String type, String groupId) {
        return new JSONArray(column(RELATED + " where r.object_id = ? and r.relation_object_type = ? order by r.offset", groupId, type)).toString();
    }

    /** The links whose child is objectId, as a JSON array of rows. */
    public static String getObjectsWithRelationOfType(String objectId) {
        return rows("select object_id, object_type, relation_object_id, relation_object_type from objectrelation where relation_object_id = ?", objectId).toString();
    }

    // ---- users, groups and settings ----

    /** Uids of the users stored on the device. */
    public static String[] getLoggedInUsers() {
        return column("select object_id from objectstore where object_type = ? order by id", "user").toArray(new String[0]);
    }

    /** The user's group nids, comma-joined; "" when none. */
    public static String getUserGroups(String uid) {
        try {
            JSONArray groups = new JSONObject(getObjectProperty("user", uid, NAME)).getJSONArray("groups");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < groups.length(); i++) sb.append(i == 0 ? "" : ",").append(groups.getString(i));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The groups of the current user, or null. */
    public static JSONArray getUserGroupIds() {
        try {
            return new JSONObject(getObjectProperty("currentuser", "1", NAME)).getJSONArray("groups");
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasGroup(String nid) {
        return getObjectProperty(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, NAME).length() > 0;
    }

    public static boolean isGroupSynced(String nid) {
        try {
            return new JSONObject(getObjectProperty(AppConfig.getInstance().getValue("OBJECT_GROUP"), nid, NAME)).optString("sync_status").equals("true");
        } catch (Exception e) {
            return false;
        }
    }

    /** The stored language ids, comma-joined. */
    public static String getUserLanguages() {
        List<String> langs = column("select object_id from objectstore where object_type = ? order by id", "lang");
        StringBuilder sb = new StringBuilder();
        for (String lang : langs) sb.append(sb.length() == 0 ? "" : ",").append(lang);
        return sb.toString();
    }

    public static void blockUser(String uid, String page) {
        try {
            saveObject(BLOCKED, uid, NAME, new JSONObject().put("page", page).toString());
        } catch (Exception e) {
            log("blockUser " + e.getMessage());
        }
    }

    public static void unblockUser(String uid) {
        removeObject(BLOCKED, uid);
    }

    /** True when the session user is blocked; the page stored with the block becomes the error URL. */
    public static boolean shouldBlockSync() {
        try {
            String blocked = getObjectProperty(BLOCKED, LoggerHolder.getLogger().getSessionStore().getUserId(), NAME);
            if (blocked.length() == 0) return false;
            LoggerHolder.getLogger().getAppSettings().setErrorUrl(new JSONObject(blocked).optString("page"));
            return true;
        } catch (Exception e) {
            log("shouldBlockSync " + e.getMessage());
            return false;
        }
    }

    /** True when the clock stands before the last recorded sync. */
    public static boolean isSystemDateChanged() {
        try {
            String lastSync = first("select last_sync from settings order by id");
            return lastSync.length() > 0 && System.currentTimeMillis() < Long.parseLong(lastSync);
        } catch (Exception e) {
            return false;
        }
    }

    public static void addOrUpdateLastSyncTime(long millis) {
        update("settings", values("last_sync", String.valueOf(millis)), null);
    }

    public static String getKeyAndAlgo() {
        JSONArray settings = rows("select key, algo from settings order by id");
        return settings.length() == 0 ? "" : settings.optJSONObject(0).toString();
    }

    public static boolean updateSettings(String key, String algo) {
        return update("settings", values("key", key, "algo", algo), null) > 0;
    }

    public static String getProductExpiry() {
        return first("select product_expiry from settings order by id");
    }

    public static void saveProductExpiry(String date) {
        update("settings", values("product_expiry", date), null);
    }

    /** Saves the "expiry" date of the given JSON. */
    public static boolean addOrUpdateProductExpiry(String json) {
        try {
            return update("settings", values("product_expiry", new JSONObject(json).getString("expiry")), null) > 0;
        } catch (Exception e) {
            log("addOrUpdateProductExpiry " + e.getMessage());
            return false;
        }
    }

    /** Adds the user's modified-objects cron job, from the user's last cron sync time, if absent. */
    public static void registerObjectsModifiedJob(String uid) {
        if (blank(uid)) return;
        String cronId = "objectsmodified-" + uid;
        if (count("select count(*) from cron where cron_id = ?", cronId) > 0) return;
        String ts = first("select cron_last_sync_time from syncsettings where uid = ?", uid);
        String url = Constants.ApiUrls.getModifiedObjects + "&uid=" + uid + "&ts=" + (blank(ts) ? "0" : ts);
        ContentValues cv = values("cron_id", cronId, "url", url);
        cv.put("frequency", 1);
        insert("cron", cv);
    }

    /** {"objectType":count} of the pending events. */
    public static String getSyncItemCount() {
        JSONObject counts = new JSONObject();
        JSONArray rows = rows("select object_type, count(*) as total from pending_event where object_type is not null group by object_type");
        for (int i = 0; i < rows.length(); i++) {
            try {
                counts.put(rows.getJSONObject(i).getString("object_type"), rows.getJSONObject(i).getInt("total"));
            } catch (Exception e) {
                // skipped
            }
        }
        return counts.toString();
    }

    /**
     * {"count":n}: the objects of type objectid whose property (e.g. "content") JSON has
     * valueKey = valueOfKey and rendervalues = renderingsvalue; blank pairs are ignored.
     */
    public static String getSyncItemCount(String objectid, String property, String valueKey, String valueOfKey, String rendervalues, String renderingsvalue) {
        int n = 0;
        for (String value : column("select object_value from objectstore where object_type = ? and object_name = ?", objectid, blank(property) ? NAME : property)) {
            try {
                JSONObject json = new JSONObject(value);
                if ((blank(valueKey) || json.optString(valueKey).equals(valueOfKey))
                        && (blank(rendervalues) || json.optString(rendervalues).equals(renderingsvalue))) n++;
            } catch (Exception e) {
                // not JSON: not counted
            }
        }
        try {
            return new JSONObject().put("count", n).toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- download status ----

    public static ArrayList<String> getAllFileDownloadPathByCourse(String courseId) {
        return new ArrayList<String>(column("select distinct objectid from fileexpirytable where courseid = ?", courseId));
    }

    public static List<String> getDownloadedObjectIdsByCategory(String categoryId) {
        return column("select distinct objectid from fileexpirytable where categoryid = ?", categoryId);
    }

    public static void deleteDownloadedFilesByCourse(String courseId) {
        delete("coursedownload", "courseid = ?", courseId);
    }

    public static void deleteDownloadedFilesByCategory(String categoryId) {
        delete("categorydownload", "categoryid = ?", categoryId);
    }

    /** Marks the category's download as started ("0"). */
    public static void addOrUpdateCategoryDownloadStatus(String categoryId, String subscriptionId, String lang) {
        upsert("categorydownload", values("status", "0", "lang", lang, "timestamp", now(), "groupid", subscriptionId),
                "categoryid = ?", new String[]{categoryId}, values("categoryid", categoryId));
    }

    public static void addOrUpdateCourseDownloadStatus(String courseId, String subscriptionId) {
        upsert("coursedownload", values("status", "0", "timestamp", now()), "courseid = ?", new String[]{courseId}, values("courseid", courseId));
    }

    /** A course whose files are all downloaded (status "2") becomes complete ("1"). */
    public static void verifyIsCourseLevelDownloadCompleted() {
        verifyDownloads("coursedownload", "courseid");
    }

    public static void verifyCategoryLevelDownloadCompleted() {
        verifyDownloads("categorydownload", "categoryid");
    }

    private static void verifyDownloads(String table, String key) {
        for (String id : column("select " + key + " from " + table + " where status is null or status != ?", "1")) {
            int total = count("select count(*) from fileexpirytable where " + key + " = ?", id);
            int done = count("select count(*) from fileexpirytable where " + key + " = ? and status = ?", id, "2");
            if (total > 0 && total == done) update(table, values("status", "1", "timestamp", now()), key + " = ?", id);
        }
    }

    public static String getAllDownloadStatusByCourse() {
        return rows("select * from coursedownload").toString();
    }

    public static String getAllDownloadStatusByCategory() {
        return rows("select * from categorydownload").toString();
    }

    public static String getTotalFileAddedForDownloadByCourse(String courseId) {
        return String.valueOf(count("select count(*) from fileexpirytable where courseid = ?", courseId));
    }

    public static String getTotalFileAddedForDownloadByCategory(String categoryId, String name) {
        return String.valueOf(count("select count(*) from fileexpirytable where categoryid = ?", categoryId));
    }

    public static String getCourseDownloadedFileCount(String courseId) {
        return String.valueOf(count("select count(*) from fileexpirytable where courseid = ? and status = ?", courseId, "2"));
    }

    public static String getCategoryDownloadedFileCount(String categoryId, String name) {
        return String.valueOf(count("select count(*) from fileexpirytable where categoryid = ? and status = ?", categoryId, "2"));
    }

    // ---- quizzes, contests, questions ----

    /** Each entry of the quiz's "questions" array becomes a "question" object linked from the quiz in order. */
    public static void saveQuizQuestions(JSONObject quiz) {
        try {
            JSONArray questions = quiz.optJSONArray("questions");
            if (questions == null) return;
            String quizType = AppConfig.getInstance().getValue("OBJECT_QUIZ");
            clearRelations(quizType, quiz.getString("nid"), "question");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                String id = question.has("nid") ? question.getString("nid") : question.getString("id");
                saveObject("question", id, NAME, question.toString());
                addRelation(quizType, quiz.getString("nid"), "question", id, String.valueOf(i + 1));
            }
        } catch (Exception e) {
            log("saveQuizQuestions " + e.getMessage());
        }
    }

    /** The quiz's schedule (nid, changed, quiz_open, quiz_close, groups) as a "quiz_meta" object. */
    public static void saveQuizMeta(JSONObject quiz) {
        try {
            JSONObject meta = new JSONObject();
            for (String key : new String[]{"nid", "changed", "quiz_open", "quiz_close", "groups"}) {
                if (quiz.has(key)) meta.put(key, quiz.get(key));
            }
            saveObject("quiz_meta", quiz.getString("nid"), NAME, meta.toString());
        } catch (Exception e) {
            log("saveQuizMeta " + e.getMessage());
        }
    }

    /** Removes the quiz's questions, meta and links. */
    public static void deleteQuizData(String nid, String quizType) {
        for (String question : column("select relation_object_id from objectrelation where object_type = ? and object_id = ? and relation_object_type = ?", quizType, nid, "question")) {
            removeObject("question", question);
        }
        removeObject("quiz_meta", nid);
        delete("objectrelation", "object_id = ? and object_type = ?", nid, quizType);
        delete("objectrelation", "relation_object_id = ? and relation_object_type = ?", nid, quizType);
    }

    /** The user's quiz_result objects linked from the quiz. */
    public static JSONArray getQuizResultsByID(String quizId, String uid) {
        JSONArray results = new JSONArray();
        for (String value : column(RELATED + " where r.object_id = ? and r.relation_object_type = ?", quizId, "quiz_result")) {
            try {
                JSONObject result = new JSONObject(value);
                if (result.optString("uid").equals(uid)) results.put(result);
            } catch (Exception e) {
                // not JSON: skipped
            }
        }
        return results;
    }

    /** [{object_id, object_value}] of the objects whose id starts with the prefix. */
    public static String getContestToBeSynced(String idPrefix) {
        return rows("select object_id, object_value from objectstore where object_id like ?", idPrefix + "%").toString();
    }

    /** Sets the result id of the stored contest; returns the rows updated. */
    public static int modifyContestResultId(String contestId, String resultId) {
        try {
            JSONObject contest = new JSONObject(getObjectById(contestId));
            contest.put("resultid", resultId);
            return updateObjectById(contestId, contest.toString());
        } catch (Exception e) {
            log("modifyContestResultId " + e.getMessage());
            return 0;
        }
    }

    public static String getContestLastSyncTime(String uid) {
        return first("select contest_last_sync_time from syncsettings where uid = ?", uid);
    }

    public static void updateContestLastSyncTime(String uid, String ts) {
        upsert("syncsettings", values("contest_last_sync_time", ts), "uid = ?", new String[]{uid}, values("uid", uid));
    }

    /** Removes the test collection and its links. */
    public static void deleteTestCollection(String nid) {
        removeObject("test_collection", nid);
        delete("objectrelation", "relation_object_type = ? and relation_object_id = ?", "test_collection", nid);
        delete("objectrelation", "object_type = ? and object_id = ?", "test_collection", nid);
    }

    /** [{object_id, object_value}] of the forum questions waiting to be sent. */
    public static JSONArray getAllUnsubmittedQuestions() {
        return rows("select object_id, object_value from objectstore where object_type = ? order by id", "forum_topic");
    }

    /** Removes a deleted resource's links, to and from it. */
    public static void deleteResourceData(String nid) {
        delete("objectrelation", "object_id = ? or relation_object_id = ?", nid, nid);
    }

    /** Deletes the view history of the subject, course, chapter or resource; returns the count. */
    public static int deleteRecords(String id, String kind) {
        String col = kindColumn(kind);
        return col == null ? 0 : delete("videoviewhistory", col + " = ?", id);
    }

    // ---- video view history ----

    private static final String[][] VVH = {
            {"uid", "uid"}, {"groupid", "group_id"}, {"subjectid", "subject_id"}, {"resourceid", "resource_id"},
            {"courseid", "course_id"}, {"chapterid", "chapter_id"}, {"starttime", "start_time"}, {"endtime", "end_time"},
            {"agent", "agent"}, {"createdtime", "created_time"}, {"updatedtime", "updated_time"}, {"viewcount", "view_count"},
            {"duration", "duration"}, {"serverduration", "server_duration"}, {"status", "status"}, {"viewmode", "view_mode"},
            {"lastseentime", "last_seen_time"}, {"timestamp", "server_time"}};

    private static final String VVH_SELECT;

    static {
        StringBuilder sb = new StringBuilder("select ");
        for (int i = 0; i < VVH.length; i++) sb.append(i == 0 ? "" : ", ").append(VVH[i][1]).append(" as ").append(VVH[i][0]);
        VVH_SELECT = sb.append(" from videoviewhistory").toString();
    }

    /** The column of the kind ("subject", "course", "chapter", "resource", or a configured type), or null. */
    private static String kindColumn(String kind) {
        if (kind == null) return null;
        AppConfig config = AppConfig.getInstance();
        if (kind.equals("subject") || kind.equals(config.getValue("OBJECT_CATEGORY"))) return "subject_id";
        if (kind.equals("course") || kind.equals(config.getValue("OBJECT_COURSE"))) return "course_id";
        if (kind.equals("chapter") || kind.equals(config.getValue("OBJECT_CHAPTER"))) return "chapter_id";
        if (kind.equals("resource") || kind.equals(config.getValue("OBJECT_VIDEO"))) return "resource_id";
        if (kind.equals("group") || kind.equals(config.getValue("OBJECT_GROUP"))) return "group_id";
        return null;
    }

    /** Video views not yet uploaded, as {"videoviewed":[...]}. */
    public static String getVideoViewHistory(String uid) {
        return collection("videoviewed", rows(VVH_SELECT + " where uid = ? and (server_time is null or server_time = '') and duration != '0.0' order by id", uid));
    }

    /** Video views matching the given keys (e.g. uid, resourceid), as {"videoviewed":[...]}. */
    public static String getVideoViewHistory(JSONObject query) {
        StringBuilder where = new StringBuilder(" where 1 = 1");
        List<String> args = new ArrayList<String>();
        for (String[] col : VVH) {
            if (query.has(col[0])) {
                where.append(" and ").append(col[1]).append(" = ?");
                args.add(query.optString(col[0]));
            }
        }
        return collection("videoviewed", rows(VVH_SELECT + where + " order by id", args.toArray(new String[0])));
    }

    /**
     * Upserts one view by (uid, groupid, subjectid, resourceid). A server row ("timestamp" set)
     * keeps that time as server_time; a local one stays not uploaded.
     */
    public static boolean saveVideoViewHistory(JSONObject row) {
        ContentValues cv = new ContentValues();
        for (String[] col : VVH) {
            if (row.has(col[0]) && !row.isNull(col[0])) cv.put(col[1], row.optString(col[0]));
        }
        if (!cv.containsKey("server_time")) cv.put("server_time", "");
        if (!cv.containsKey("updated_time")) cv.put("updated_time", now());
        ContentValues keys = new ContentValues();
        if (!cv.containsKey("view_count")) keys.put("view_count", 1);
        if (!cv.containsKey("created_time")) keys.put("created_time", now());
        return upsert("videoviewhistory", cv, "uid = ? and group_id = ? and subject_id = ? and resource_id = ?",
                new String[]{row.optString("uid"), row.optString("groupid"), row.optString("subjectid"), row.optString("resourceid")}, keys);
    }

    public static void updateVideoViewDuration(JSONObject row) {
        String time = row.optString("updatedtime", now());
        update("videoviewhistory", values("duration", row.optString("duration"), "updated_time", time, "last_seen_time", time, "server_time", ""),
                "uid = ? and group_id = ? and subject_id = ? and resource_id = ?",
                row.optString("uid"), row.optString("groupid"), row.optString("subjectid"), row.optString("resourceid"));
    }

    /** Fills a missing end_time from the last seen (or updated) time. */
    public static void updateVideoViewEndTimes() {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase db = manager.getDatabase();
        if (db == null) return;
        try {
            synchronized (manager) {
                db.execSQL("update videoviewhistory set end_time = coalesce(nullif(last_seen_time, ''), updated_time) where end_time is null or end_time = ''");
            }
        } catch (Exception e) {
            log("updateVideoViewEndTimes " + e.getMessage());
        }
    }

    public static JSONArray getVideoViewHistoryForUser(String uid) {
        return rows(VVH_SELECT + " where uid = ? order by id", uid);
    }

    public static void deleteVideoViewHistoryByResourceId(String resourceId, String uid) {
        delete("videoviewhistory", "resource_id = ? and uid = ?", resourceId, uid);
    }

    /** Deletes the user's views of the kind (rows with a value in that kind's column). */
    public static int deleteVideoViewHistoryByType(String uid, String objectType) {
        String col = kindColumn(objectType);
        return col == null ? 0 : delete("videoviewhistory", "uid = ? and " + col + " is not null and " + col + " != ''", uid);
    }

    /** WHERE for the user's views of one object, plus filter "key:value" on a view key (e.g. "status:completed"). */
    private static String byType(String uid, String objectType, String objectId, String filter, List<String> args) {
        String col = kindColumn(objectType);
        if (col == null) return null;
        StringBuilder where = new StringBuilder(" where uid = ? and ").append(col).append(" = ?");
        args.add(uid);
        args.add(objectId);
        String[] kv = filter == null ? new String[0] : filter.split(":", 2);
        for (String[] c : VVH) {
            if (kv.length == 2 && c[0].equals(kv[0].trim())) {
                where.append(" and ").append(c[1]).append(" = ?");
                args.add(kv[1].trim());
            }
        }
        return where.toString();
    }

    public static String getVideoViewHistoryByType(String uid, String objectType, String objectId, String filter, String extra) {
        List<String> args = new ArrayList<String>();
        String where = byType(uid, objectType, objectId, filter, args);
        return collection("videoviewed", where == null ? new JSONArray() : rows(VVH_SELECT + where + " order by id", args.toArray(new String[0])));
    }

    public static int getVideoViewHistoryCountByType(String uid, String objectType, String objectId, String filter) {
        List<String> args = new ArrayList<String>();
        String where = byType(uid, objectType, objectId, filter, args);
        return where == null ? 0 : count("select count(*) from videoviewhistory" + where, args.toArray(new String[0]));
    }

    public static int getVideoViewHistoryCompletedCountByType(String uid, String objectType, String objectId, String filter, String extra) {
        List<String> args = new ArrayList<String>();
        String where = byType(uid, objectType, objectId, filter, args);
        if (where == null) return 0;
        args.add("completed");
        return count("select count(*) from videoviewhistory" + where + " and status = ?", args.toArray(new String[0]));
    }

    public static int getVideoViewHistoryCountByUserId(String uid) {
        return count("select count(*) from videoviewhistory where uid = ?", uid);
    }

    public static int getVideoViewHistoryCompletedCountByUserId(String uid) {
        return count("select count(*) from videoviewhistory where uid = ? and status = ?", uid, "completed");
    }

    public static String getTotalVideoWatchedDuration(String uid) {
        String total = first("select sum(cast(duration as real) + cast(server_duration as real)) from videoviewhistory where uid = ?", uid);
        return total.length() == 0 ? "0" : total;
    }

    public static String getVideoViewedStatus(String resourceId, String uid) {
        return first("select status from videoviewhistory where resource_id = ? and uid = ? order by id desc", resourceId, uid);
    }

    /** {"total":n,"viewed":m}: the resources linked from the chapter, and how many of them the user viewed. */
    public static JSONObject getResourceCountForChapter(String subjectId, String chapterId, String uid) {
        return resourceCount(column("select relation_object_id from objectrelation where object_id = ? and relation_object_type = ?",
                chapterId, AppConfig.getInstance().getValue("OBJECT_VIDEO")), subjectId, uid);
    }

    /** As getResourceCountForChapter, over the chapters of the subject's courses. */
    public static JSONObject getResourceCountForSubject(String subjectId, String uid) {
        AppConfig config = AppConfig.getInstance();
        return resourceCount(column("select c.relation_object_id from objectrelation s join objectrelation k on k.object_id = s.relation_object_id"
                        + " join objectrelation c on c.object_id = k.relation_object_id"
                        + " where s.object_id = ? and s.relation_object_type = ? and k.relation_object_type = ? and c.relation_object_type = ?",
                subjectId, config.getValue("OBJECT_COURSE"), config.getValue("OBJECT_CHAPTER"), config.getValue("OBJECT_VIDEO")), subjectId, uid);
    }

    private static JSONObject resourceCount(List<String> resources, String subjectId, String uid) {
        JSONObject result = new JSONObject();
        int viewed = 0;
        for (String resource : resources) {
            if (count("select count(*) from videoviewhistory where resource_id = ? and uid = ? and subject_id = ?", resource, uid, subjectId) > 0) viewed++;
        }
        try {
            result.put("total", resources.size()).put("viewed", viewed);
        } catch (Exception e) {
            log("resourceCount " + e.getMessage());
        }
        return result;
    }

    // ---- pdf view history ----

    private static final String[] PDF = {"uid", "group_id", "cat_id", "course_id", "chapter_id", "doc_id", "page_number", "action", "mode", "start_time", "end_time", "created_time", "updated_time"};

    public static void addPdfViewHistory(String json) {
        try {
            ContentValues cv = fromJson(new JSONObject(json), PDF);
            if (!cv.containsKey("created_time")) cv.put("created_time", now());
            insert("pdfviewhistory", cv);
        } catch (Exception e) {
            log("addPdfViewHistory " + e.getMessage());
        }
    }

    /** {"uid":[rows of that user]}. */
    public static JSONObject getPdfViewHistory() {
        JSONObject byUser = new JSONObject();
        JSONArray all = rows("select * from pdfviewhistory order by id");
        for (int i = 0; i < all.length(); i++) {
            try {
                JSONObject row = all.getJSONObject(i);
                String uid = row.optString("uid");
                if (!byUser.has(uid)) byUser.put(uid, new JSONArray());
                byUser.getJSONArray(uid).put(row);
            } catch (Exception e) {
                log("getPdfViewHistory " + e.getMessage());
            }
        }
        return byUser;
    }

    /** Deletes the uploaded rows (a JSON array of rows) by id. */
    public static void deletePdfHistoryRecord(String postedJson) {
        try {
            JSONArray posted = new JSONArray(postedJson);
            for (int i = 0; i < posted.length(); i++) {
                delete("pdfviewhistory", "id = ?", posted.getJSONObject(i).getString("id"));
            }
        } catch (Exception e) {
            log("deletePdfHistoryRecord " + e.getMessage());
        }
    }

    // ---- notes ----

    private static final String NOTES = "select uid, nid, resource_id as resourceid, note, duration, created_time as created, updated_time as changed, server_time, delete_note from usernotes";

    /**
     * Upserts a note by nid. A "server_nid" re-keys the temporary note to the server's nid. Notes
     * from the server are marked in sync (server_time = changed); local edits are to upload.
     */
    public static boolean addOrUpdateNotes(String json) {
        try {
            JSONObject note = new JSONObject(json);
            String nid = note.getString("nid");
            String changed = note.optString("changed", now());
            ContentValues cv = values("uid", note.optString("uid"), "resource_id", note.optString("resourceid"),
                    "note", note.optString("note"), "duration", note.optString("duration"), "updated_time", changed);
            if (note.has("server_nid")) cv.put("nid", note.getString("server_nid"));
            // a note from the server ("op" set by the sync) is in sync as stored
            if (note.has("server_nid") || note.has("op")) cv.put("server_time", changed);
            if (note.has("delete_note")) cv.put("delete_note", note.optString("delete_note"));
            return upsert("usernotes", cv, "nid = ?", new String[]{nid}, values("nid", cv.containsKey("nid") ? cv.getAsString("nid") : nid, "created_time", changed));
        } catch (Exception e) {
            log("addOrUpdateNotes " + e.getMessage());
            return false;
        }
    }

    public static boolean isNoteAdded(String uid, String tempNid) {
        return count("select count(*) from usernotes where uid = ? and nid = ?", uid, tempNid) > 0;
    }

    public static void deleteUserNote(String nid) {
        delete("usernotes", "nid = ?", nid);
    }

    public static String getAllNotesToCreate(String uid) {
        return rows(NOTES + " where uid = ? and nid like ? and delete_note = '0' order by id", uid, "temp_notes_%").toString();
    }

    /** Server notes changed here after their last sync. */
    public static String getAllNotesToUpdate(String uid) {
        return rows(NOTES + " where uid = ? and nid not like ? and delete_note = '0' and (server_time is null or cast(updated_time as integer) > cast(server_time as integer)) order by id",
                uid, "temp_notes_%").toString();
    }

    public static String getAllNotesToDelete(String uid) {
        return rows(NOTES + " where uid = ? and delete_note = '1' order by id", uid).toString();
    }

    /** The user's notes, of one resource when filter is given. */
    public static String getAllNotesByUserId(String uid, String filter) {
        if (blank(filter)) return rows(NOTES + " where uid = ? and delete_note = '0' order by id", uid).toString();
        return rows(NOTES + " where uid = ? and delete_note = '0' and resource_id = ? order by id", uid, filter).toString();
    }

    // ---- notifications ----

    /** Returns true when the notification is new or its value changed. */
    public static boolean addOrUpdateUserNotification(String uid, String nid, String valueJson, String serverTime, String isShown) {
        String stored = first("select object_value from usernotification where uid = ? and object_id = ?", uid, nid);
        if (stored.equals(valueJson)) {
            update("usernotification", values("is_shown", isShown), "uid = ? and object_id = ?", uid, nid);
            return false;
        }
        return upsert("usernotification", values("object_value", valueJson, "server_time", serverTime, "is_shown", isShown, "updated_time", now()),
                "uid = ? and object_id = ?", new String[]{uid, nid}, values("uid", uid, "object_id", nid, "is_read", "0", "created_time", now()));
    }

    public static String isNotificationShown(String uid, String nid) {
        String shown = first("select is_shown from usernotification where uid = ? and object_id = ?", uid, nid);
        return shown.length() == 0 ? "0" : shown;
    }

    public static void updateNotificationStatus(String uid, String nid, String status) {
        update("usernotification", values("is_read", status, "updated_time", now()), "uid = ? and object_id = ?", uid, nid);
    }

    public static void updateUserNotification(String nid, String uid, String status) {
        updateNotificationStatus(uid, nid, status);
    }

    public static String getUserNotifications(String uid) {
        return collection("notification", parsedValues(column("select object_value from usernotification where uid = ? order by id desc", uid)));
    }

    public static String getUserNotification(String nid, String uid) {
        return collection("notification", parsedValues(column("select object_value from usernotification where uid = ? and object_id = ?", uid, nid)));
    }

    public static String getUnreadNotificationCount(String uid) {
        return String.valueOf(count("select count(*) from usernotification where uid = ? and (is_read is null or is_read != '1')", uid));
    }

    // ---- subscriptions ----

    private static final String[] SUBSCRIPTION = {"uid", "nid", "category_id", "collection_id", "sku_id", "expiry", "created_time", "server_time", "group_id", "type", "status", "category_nid"};

    public static boolean addOrUpdateUserSubscription(JSONObject s) {
        return upsert("usersubscription", fromJson(s, SUBSCRIPTION), "uid = ? and nid = ?", new String[]{s.optString("uid"), s.optString("nid")},
                values("uid", s.optString("uid"), "nid", s.optString("nid")));
    }

    public static void deleteUserSubscription(JSONObject s) {
        delete("usersubscription", "uid = ? and nid = ?", s.optString("uid"), s.optString("nid"));
    }

    public static void clearUserSubscriptions(String uid) {
        delete("usersubscription", "uid = ?", uid);
    }

    /** The subscriptions of the "uid" given, as a JSON array. */
    public static String getUserSubscription(JSONObject query) {
        return rows("select * from usersubscription where uid = ? order by vid", query.optString("uid")).toString();
    }

    /** The categories of the user's subscriptions, of one product (nid) when given, as a JSON array. */
    public static String getAllUserSubscribedCategory(String uid, String productNid) {
        if (blank(productNid)) return rows("select category_id, category_nid, nid from usersubscription where uid = ? order by vid", uid).toString();
        return rows("select category_id, category_nid, nid from usersubscription where uid = ? and nid = ? order by vid", uid, productNid).toString();
    }

    // ---- course status and learning path ----

    /** Upserts by (nid, uid); a null serverTime marks a local change still to upload. */
    public static void saveCourseStatus(String nid, String uid, String status, String facultyId, String serverTime) {
        ContentValues cv = values("status", status, "faculty_id", facultyId, "updated_time", now());
        if (serverTime == null) cv.putNull("servertimestamp");
        else cv.put("servertimestamp", serverTime);
        upsert("coursestatus", cv, "nid = ? and uid = ?", new String[]{nid, uid}, values("nid", nid, "uid", uid, "created_time", now()));
    }

    public static JSONArray getCourseStatusToBeUploaded() {
        return rows("select nid, uid, status, faculty_id from coursestatus where servertimestamp is null or servertimestamp = '' order by id");
    }

    public static String getAllCourseStatus(String courseId) {
        return rows("select nid, uid, status, faculty_id, servertimestamp from coursestatus where nid = ? order by id", courseId).toString();
    }

    /** Replaces the user's learning paths with the server's ({"title":{...}} or an array). */
    public static void addOrUpdateLearningPath(String body, String uid) {
        try {
            String trimmed = body.trim();
            JSONArray paths = new JSONArray();
            if (trimmed.startsWith("[")) {
                paths = new JSONArray(trimmed);
            } else {
                JSONObject byTitle = new JSONObject(trimmed);
                for (Iterator<String> titles = byTitle.keys(); titles.hasNext(); ) {
                    String title = titles.next();
                    paths.put(byTitle.getJSONObject(title).put("title", title));
                }
            }
            delete("learningpathtable", "uid = ?", uid);
            for (int i = 0; i < paths.length(); i++) {
                JSONObject path = paths.getJSONObject(i);
                ContentValues cv = fromJson(path, "lp_id", "chapter_nid", "program", "title");
                if (!cv.containsKey("lp_id") && path.has("nid")) cv.put("lp_id", path.getString("nid"));
                if (!cv.containsKey("program")) cv.put("program", path.toString());
                cv.put("uid", uid);
                cv.put("created_time", now());
                cv.put("updated_time", now());
                insert("learningpathtable", cv);
            }
        } catch (Exception e) {
            log("addOrUpdateLearningPath " + e.getMessage());
        }
    }

    public static String getUserLearningPath(String uid) {
        return rows("select lp_id, uid, chapter_nid, program, title, created_time, updated_time from learningpathtable where uid = ?", uid).toString();
    }
}
