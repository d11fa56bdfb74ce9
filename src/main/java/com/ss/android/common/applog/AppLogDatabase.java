/*
 * Stores AppLog's sessions, events, page ends and misc logs in a four-table SQLite file, through
 * one shared helper per application context. Recorders insert rows as things happen, and
 * savePageEnd also adds each page's seconds to its session row. EventSender reads events in
 * batches with loadEvents and page ends with loadPageEnds, collecting their row ids, and after a
 * successful upload it passes exactly those ids to delete. Every method is synchronized on the one
 * instance, so calls run one at a time against each other. Events and page ends carry their
 * session's row id and are joined to the session table to get its uuid.
 */
package com.ss.android.common.applog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppLog's store: sessions, events, page ends and misc logs, until EventSender has sent them.
 */
class AppLogDatabase extends SQLiteOpenHelper {
    /**
     * Shared helper, replaced when a call brings a different application context.
     */
    private static AppLogDatabase instance;
    private final Context context;

    private AppLogDatabase(Context context) {
        // onCreate runs only when the file does not exist yet, so editing the table definitions
        // below does not change a database already on the device.
        super(context, "ss_app_log.db", null, 1);
        this.context = context;
    }

    static synchronized AppLogDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The application context is the key, so callers may pass an Activity; the identity test
        // with != swaps in a new helper whenever the application context differs from the stored
        // one.
        if (instance == null || instance.context != application) {
            instance = new AppLogDatabase(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, start_time INTEGER,"
                + " last_active INTEGER, duration INTEGER, event_index INTEGER, app_version TEXT,"
                + " version_code INTEGER, non_page INTEGER)");
        // session_id holds the session's row _id, not its uuid; loadEvents joins on it to fetch
        // the uuid.
        db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, tag TEXT, label TEXT,"
                + " value INTEGER, ext_value INTEGER, ext_json TEXT, user_id INTEGER, session_id INTEGER,"
                + " timestamp INTEGER, event_index INTEGER, is_ad INTEGER)");
        db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, name TEXT,"
                + " duration INTEGER, timestamp INTEGER)");
        db.execSQL("CREATE TABLE misc_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER,"
                + " log_type TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The session with that row id, or with 0 the latest one; null when there is none.
     */
    synchronized Session loadSession(long id) {
        // For an id of 0 or less the query has no filter, and "_id DESC" with limit "1" picks the
        // newest row. For example, with rows 1 to 3 stored, loadSession(0) gives row 3,
        // loadSession(2) gives row 2 and loadSession(5) gives null.
        String where = id > 0 ? "_id = ?" : null;
        String[] args = id > 0 ? new String[]{String.valueOf(id)} : null;
        // try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor c = getReadableDatabase().query("session", null, where, args, null, null, "_id DESC", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            Session session = new Session();
            session.id = c.getLong(c.getColumnIndexOrThrow("_id"));
            session.uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
            session.startTime = c.getLong(c.getColumnIndexOrThrow("start_time"));
            session.lastActiveTime = c.getLong(c.getColumnIndexOrThrow("last_active"));
            session.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
            session.eventIndex = c.getLong(c.getColumnIndexOrThrow("event_index"));
            session.appVersion = c.getString(c.getColumnIndexOrThrow("app_version"));
            session.versionCode = c.getInt(c.getColumnIndexOrThrow("version_code"));
            // active has no column, so a loaded session always starts with active false.
            session.nonPage = c.getInt(c.getColumnIndexOrThrow("non_page")) != 0;
            return session;
        }
    }

    synchronized long insertSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("uuid", session.uuid);
        values.put("start_time", session.startTime);
        values.put("last_active", session.lastActiveTime);
        values.put("duration", session.duration);
        values.put("event_index", session.eventIndex);
        values.put("app_version", session.appVersion);
        values.put("version_code", session.versionCode);
        values.put("non_page", session.nonPage ? 1 : 0);
        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted.
        return getWritableDatabase().insert("session", null, values);
    }

    synchronized long insertEvent(Event event) {
        ContentValues values = new ContentValues();
        values.put("category", event.category);
        values.put("tag", event.tag);
        values.put("label", event.label);
        values.put("value", event.value);
        values.put("ext_value", event.extValue);
        values.put("ext_json", event.extJson);
        values.put("user_id", event.userId);
        values.put("session_id", event.sessionId);
        values.put("timestamp", event.timestamp);
        values.put("event_index", event.eventIndex);
        values.put("is_ad", event.isAd ? 1 : 0);
        // As with sessions, the result is the new _id or -1; booleans go in as 0 or 1.
        return getWritableDatabase().insert("event", null, values);
    }

    /**
     * Stores the page end and adds its seconds to its session's duration.
     */
    synchronized void savePageEnd(PageEnd pageEnd, long now) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("session_id", pageEnd.sessionId);
        values.put("name", pageEnd.name);
        values.put("duration", pageEnd.duration);
        // The page row gets the given now as its timestamp, and that same now becomes the
        // session's last_active below.
        values.put("timestamp", now);
        db.insert("page", null, values);
        // The addition happens in SQL, so the session row need not be loaded first. For example, a
        // duration of 30 plus a page end of 12 gives 42. A sessionId with no matching row updates
        // nothing, but the page row above is still kept.
        db.execSQL("UPDATE session SET duration = duration + ?, last_active = ? WHERE _id = ?",
                new Object[]{pageEnd.duration, now, pageEnd.sessionId});
    }

    synchronized long insertMiscLog(long sessionId, String type, String value) {
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("log_type", type);
        values.put("value", value);
        return getWritableDatabase().insert("misc_log", null, values);
    }

    synchronized void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // Empties the tables but keeps them. With AUTOINCREMENT, SQLite keeps the id counters, so
        // new rows do not reuse old ids.
        for (String table : new String[]{"event", "page", "misc_log", "session"}) {
            db.delete(table, null, null);
        }
    }

    /**
     * Up to limit stored events, oldest first, as the log service takes them: event_v3 events
     * under "event_v3" and the others under "event", each with its session's uuid. The row ids
     * go into ids.
     */
    synchronized JSONObject loadEvents(int limit, List<Long> ids) throws JSONException {
        JSONArray v3 = new JSONArray();
        JSONArray v1 = new JSONArray();
        // The LEFT JOIN keeps events whose session row is gone, with a null uuid. Ordering by
        // e._id plus the LIMIT returns the oldest events first, at most limit of them.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT e.*, s.uuid FROM event e LEFT JOIN session s"
                + " ON e.session_id = s._id ORDER BY e._id LIMIT ?", new String[]{String.valueOf(limit)})) {
            while (c.moveToNext()) {
                // The id is recorded before ext_json is parsed. Invalid JSON aborts the whole load
                // with a JSONException while ids may already hold earlier rows.
                ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
                String category = c.getString(c.getColumnIndexOrThrow("category"));
                String extJson = c.getString(c.getColumnIndexOrThrow("ext_json"));
                JSONObject params = extJson == null ? new JSONObject() : new JSONObject(extJson);
                // The internal "_event_v3" key is removed from the params before upload.
                params.remove("_event_v3");
                JSONObject item = new JSONObject();
                item.put("session_id", c.getString(c.getColumnIndexOrThrow("uuid")));
                item.put("datetime", AppLog.formatTime(c.getLong(c.getColumnIndexOrThrow("timestamp"))));
                item.put("tea_event_index", c.getLong(c.getColumnIndexOrThrow("event_index")));
                long userId = c.getLong(c.getColumnIndexOrThrow("user_id"));
                // A user id of 0 or less is left out of the item.
                if (userId > 0) {
                    item.put("user_id", userId);
                }
                // The match ignores case, so "EVENT_V3" also goes to the v3 list. v3 items carry
                // only the event name and params; label, value, ext_value and is_ad are dropped.
                if ("event_v3".equalsIgnoreCase(category)) {
                    item.put("event", c.getString(c.getColumnIndexOrThrow("tag")));
                    item.put("params", params);
                    v3.put(item);
                } else {
                    item.put("category", category);
                    item.put("tag", c.getString(c.getColumnIndexOrThrow("tag")));
                    item.put("label", c.getString(c.getColumnIndexOrThrow("label")));
                    item.put("value", c.getLong(c.getColumnIndexOrThrow("value")));
                    item.put("ext_value", c.getLong(c.getColumnIndexOrThrow("ext_value")));
                    item.put("is_ad", c.getInt(c.getColumnIndexOrThrow("is_ad")));
                    item.put("ext_json", params);
                    v1.put(item);
                }
            }
        }
        JSONObject batch = new JSONObject();
        // Empty arrays are left out, so with no stored events the batch starts as an empty object.
        if (v3.length() > 0) {
            batch.put("event_v3", v3);
        }
        if (v1.length() > 0) {
            batch.put("event", v1);
        }
        return batch;
    }

    /**
     * The stored page ends, as the log service's "terminate" entries. The row ids go into ids.
     */
    synchronized JSONArray loadPageEnds(List<Long> ids) throws JSONException {
        JSONArray terminate = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT p.*, s.uuid FROM page p LEFT JOIN session s"
                + " ON p.session_id = s._id ORDER BY p._id", null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
                terminate.put(new JSONObject()
                        .put("session_id", c.getString(c.getColumnIndexOrThrow("uuid")))
                        .put("page", c.getString(c.getColumnIndexOrThrow("name")))
                        .put("duration", c.getInt(c.getColumnIndexOrThrow("duration")))
                        .put("datetime", AppLog.formatTime(c.getLong(c.getColumnIndexOrThrow("timestamp")))));
            }
        }
        return terminate;
    }

    /**
     * Deletes the given rows of table (event or page).
     */
    synchronized void delete(String table, List<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        // One delete per id; an id whose row is already gone deletes nothing.
        for (long id : ids) {
            db.delete(table, "_id = ?", new String[]{String.valueOf(id)});
        }
    }
}
