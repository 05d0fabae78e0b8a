/*
 * Keeps chat messages and named string properties in two SQLite tables and converts between their
 * rows and ChatMessage or Property objects. Instance methods work on the database opened by open()
 * and mostly delegate to static overloads that take an SQLiteDatabase, which the nested helper
 * also calls while upgrading. On a version change the helper reads every row into objects, drops
 * and recreates both tables, then saves the objects back. Writes go through ContentValues setters
 * that turn null into SQL NULL or a default, and reads go through cursor getters that tolerate
 * absent columns. Deletes and the support conversation query are scoped by the app id passed to
 * the constructor.
 */
package com.cysato.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Database access helper for stored chat messages and properties.
 */
public class DbAdapter {

    private static final String TAG = "com.wanderplayer.android.controller.DbAdapter";

    // Database keys
    public static final String KEY_ROWID = "_id";
    /**
     * Column names; messages and props share _id and _created, while the remaining keys belong to
     * only one of the two tables as the create statements below show.
     */
    public static final String KEY_CONTEXT = "_context";
    public static final String KEY_TYPE = "_type";
    public static final String KEY_REMOTE_ID = "_rid";
    public static final String KEY_SENDER = "_sender";
    public static final String KEY_FROM = "_from";
    public static final String KEY_TO = "_to";
    public static final String KEY_BODY = "_body";
    public static final String KEY_ATTRIBUTES = "_attributes";
    public static final String KEY_CREATED = "_created";
    /**
     * Only the props table has this column, so reading it from a message row always yields null.
     */
    public static final String KEY_UPDATED = "_modified";
    public static final String KEY_NAME = "_name";
    public static final String KEY_VALUE = "_value";
    public static final String KEY_QUEUED = "_queued";
    public static final String KEY_SUBTYPE = "_subtype";
    public static final String KEY_DISPLAYED = "_displayed";
    public static final String KEY_APP = "_app";
    public static final String KEY_SESSION = "_session";
    public static final String KEY_USER = "_user";
    /*
     * Database creation sql statement
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * SQLiteOpenHelper compares the stored schema version with DATABASE_VERSION and calls onCreate
     * or onUpgrade on the first writable open.
     */
    private static final String DATABASE_NAME = "cysato";
    public static final String DATABASE_TABLE_MESSAGES = "msgs";
    private static final String DROP_DATABASE_TABLE_MESSAGES = "DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES;
    private static final String CREATE_DATABASE_TABLE_MESSAGES =
            "create table " + DATABASE_TABLE_MESSAGES + " (" +
                    KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_TYPE + " TEXT," +
                    KEY_SUBTYPE + " TEXT," +
                    KEY_CONTEXT + " TEXT," +
                    KEY_REMOTE_ID + " TEXT," +
                    KEY_SENDER + " TEXT," +
                    KEY_FROM + " TEXT," +
                    KEY_BODY + " TEXT," +
                    KEY_ATTRIBUTES + " TEXT," +
                    KEY_CREATED + " NUMERIC NOT NULL," +
                    KEY_QUEUED + " NUMERIC," +
                    KEY_TO + " TEXT," +
                    KEY_DISPLAYED + " NUMERIC," +
                    KEY_APP + " TEXT," +
                    KEY_SESSION + " TEXT," +
                    KEY_USER + " TEXT)";
    /**
     * Property rows hold a name and a value; names are not unique, since the name-and-value
     * saveProperty always inserts a new row.
     */
    public static final String DATABASE_TABLE_PROPS = "props";
    private static final String DROP_DATABASE_TABLE_PROPS = "DROP TABLE IF EXISTS " + DATABASE_TABLE_PROPS;
    private static final String CREATE_DATABASE_TABLE_PROPS =
            "create table " + DATABASE_TABLE_PROPS + " (" +
                    KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    KEY_NAME + " TEXT," +
                    KEY_VALUE + " TEXT," +
                    KEY_CREATED + " NUMERIC NOT NULL," +
                    KEY_UPDATED + " NUMERIC" +
                    ")";

    /**
     * Context handed to the helper so it can locate and open the database file.
     */
    private Context context;

    /**
     * Both helper and database are assigned only by open(), so every instance method that uses
     * them needs open() to have run first.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    /**
     * Stamped on upgraded legacy messages and bound into the flush deletes and the support message
     * query.
     */
    private String appid;

    /**
     * Database helper class to create and update the database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The helper keeps its own copy of the app id because onUpgrade runs before the adapter
         * has a database handle.
         */
        private Context context;
        private String appid;

        DatabaseHelper(Context context, String appid) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
            this.appid = appid;
        }

        /*
         * (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created first because the index statements that follow name their
            // columns.
            db.execSQL(CREATE_DATABASE_TABLE_MESSAGES);
            db.execSQL(CREATE_DATABASE_TABLE_PROPS);
            // Indexes match the filters and orderings used below, such as queued plus created for
            // the queue fetch and context plus created for pending messages.
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_CREATED + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_CREATED + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_SENDER + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_SENDER + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_TYPE + "_" + KEY_SENDER + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + "," + KEY_SENDER + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_TYPE + "_" + KEY_TO + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + "," + KEY_TO + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_PROPS + "_" + KEY_NAME + " ON " + DATABASE_TABLE_PROPS + "(" + KEY_NAME + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_QUEUED + "_" + KEY_CREATED + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_QUEUED + "," + KEY_CREATED + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_CONTEXT + "_" + KEY_CREATED + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_CONTEXT + "," + KEY_CREATED + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_SENDER + "_" + KEY_DISPLAYED + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_SENDER + "," + KEY_DISPLAYED + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_TYPE + "_" + KEY_TO + "_" + KEY_SENDER + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + "," + KEY_TO + "," + KEY_SENDER + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_TYPE + "_" + KEY_TO + "_" + KEY_SENDER + "_" + KEY_REMOTE_ID + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + "," + KEY_TO + "," + KEY_SENDER + "," + KEY_REMOTE_ID + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_SESSION + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_SESSION + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "_" + KEY_SESSION + "_" + KEY_CREATED + " ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_SESSION + "," + KEY_CREATED + ")");
        }

        /*
         * (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // copy all rows out, recreate the tables, then store the rows back
            LinkedList<ChatMessage> allmsgs = null;
            LinkedList<Property> allprops = null;
            // A count above zero guarantees the cursor has a first row, so the do-while can read a
            // row before calling moveToNext.
            if (getNumberOfMessages(db) > 0) {
                allmsgs = new LinkedList<ChatMessage>();
                Cursor vc = DbAdapter.fetchAllMessages(db, null);
                vc.moveToFirst();
                do {
                    // For a database older than version 4, messages without a displayed time are
                    // marked displayed now; columns absent from the old schema simply load as null
                    // through the getters.
                    allmsgs.add(DbAdapter.loadMessage(vc, (oldVersion < 4)));
                } while (vc.moveToNext());
                vc.close();
            }
            // Properties are copied the same way; if either table is empty its list stays null and
            // nothing is written back for it.
            if (getPropertyCount(db) > 0) {
                allprops = new LinkedList<Property>();
                Cursor vc = DbAdapter.fetchAllProperties(db, null);
                vc.moveToFirst();
                do {
                    allprops.add(DbAdapter.loadProperty(vc));
                } while (vc.moveToNext());
                vc.close();
            }
            // Every version change rebuilds both tables from scratch, so any new column or index
            // only needs to be added to onCreate and the load and save code.
            db.execSQL(DROP_DATABASE_TABLE_MESSAGES);
            db.execSQL(DROP_DATABASE_TABLE_PROPS);
            onCreate(db);
            // store all messages/properties back.
            if (allmsgs != null) {
                for (ChatMessage c : allmsgs) {
                    // Clearing the id makes saveMessage insert into the empty new table instead of
                    // updating, so rows get fresh row ids after an upgrade.
                    c.id = null;
                    // messages from versions before 5 get the current app id.
                    if (oldVersion < 5) {
                        c.app = appid;
                    }
                    DbAdapter.saveMessage(db, c);
                }
            }
            if (allprops != null) {
                for (Property p : allprops) {
                    // Same reasoning as for messages: a null id forces an insert and the property
                    // gets a new row id.
                    p.id = null;
                    DbAdapter.saveProperty(db, p);
                }
            }
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx        the Context within which to work
     * @param platformid the application's ID.
     */
    public DbAdapter(Context ctx, String platformid) {
        this.context = ctx;
        this.appid = platformid;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @throws SQLException if the database could be neither opened or created
     */
    public void open() throws SQLException {
        // getWritableDatabase creates or upgrades the database through the helper callbacks before
        // returning the handle.
        mDbHelper = new DatabaseHelper(context, appid);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Throws if open() was never called, since the helper is only created there.
     */
    public void close() {
        mDbHelper.close();
    }

    public static Cursor fetchAllMessages(SQLiteDatabase db, String orderby) {
        // The order clause is concatenated into the SQL, so callers pass a column expression such
        // as "_created DESC"; null falls back to oldest first.
        if (orderby == null) orderby = KEY_CREATED + " ASC";
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a ORDER BY " + orderby, null);
    }

    public Cursor fetchSupportMessages(String orderby) {
        // Looks up the stored device-id property and hands it with this adapter's app id to the
        // static query below.
        return fetchSupportMessages(mDb, getProperty("com.cysato.android.KEY_DEVICEID"), appid, orderby);
    }

    public Cursor fetchPeerMessages(String id, String orderby) {
        return fetchPeerMessages(mDb, id, orderby);
    }

    public static Cursor fetchSupportMessages(SQLiteDatabase db, String guid, String appid, String orderby) {
        if (orderby == null) orderby = KEY_CREATED + " ASC";
        // With app id "A" this returns rows of type "msg" whose sender is "A", plus rows with no
        // recipient whose remote id is "_"; the app id is bound as a parameter.
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_TYPE + " = '" + ChatMessage.TYPE_MESSAGE + "' AND (a." + KEY_SENDER + " = ? OR (a." + KEY_TO + " IS NULL AND a." + KEY_REMOTE_ID + " = '_')) ORDER BY " + orderby, new String[]{appid});
    }

    public static Cursor fetchPeerMessages(SQLiteDatabase db, String peerID, String orderby) {
        if (orderby == null) orderby = KEY_CREATED + " ASC";
        // Returns both directions of the conversation: rows of type "msg" either addressed to the
        // peer or sent by it, with the peer id bound twice.
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_TYPE + " = '" + ChatMessage.TYPE_MESSAGE + "' AND (a." + KEY_TO + " = ? OR a." + KEY_SENDER + " = ?) ORDER BY " + orderby, new String[]{peerID, peerID});
    }

    public static Cursor fetchAllProperties(SQLiteDatabase db, String orderby) {
        if (orderby == null) orderby = KEY_CREATED + " ASC";
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_PROPS + " a ORDER BY " + orderby, null);
    }

    /**
     * Total number of message rows in the table, across all apps and users.
     */
    public int getNumberOfMessages() throws SQLException {
        return getNumberOfMessages(mDb);
    }

    public static int getNumberOfMessages(SQLiteDatabase db) throws SQLException {
        int res = 0;
        // COUNT returns exactly one row, so the null and moveToFirst checks only guard the
        // fallback of 0.
        Cursor cursor = db.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_MESSAGES + " a", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Same pattern as the message count, used by onUpgrade to decide whether any properties need
     * copying.
     */
    public static int getPropertyCount(SQLiteDatabase db) throws SQLException {
        int res = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_PROPS + " a", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * True when at least one row with that row id was removed.
     */
    public boolean deleteMessage(long rowId) {

        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_ROWID + "= ?", new String[]{String.valueOf(rowId)}) > 0;

    }

    public long saveMessage(ChatMessage msg) {
        return saveMessage(mDb, msg);
    }

    /**
     * Every column is put explicitly, so on the update path fields that are null in the message
     * overwrite existing values with NULL.
     */
    public static long saveMessage(SQLiteDatabase db, ChatMessage msg) {
        ContentValues values = new ContentValues();

        setStringOrNull(msg.type, KEY_TYPE, values);
        setStringOrNull(msg.subtype, KEY_SUBTYPE, values);
        setStringOrNull(msg.context, KEY_CONTEXT, values);
        setStringOrNull(msg.remoteId, KEY_REMOTE_ID, values);
        setStringOrNull(msg.sender, KEY_SENDER, values);
        setStringOrNull(msg.from, KEY_FROM, values);
        setStringOrNull(msg.body, KEY_BODY, values);
        setStringOrNull(msg.to, KEY_TO, values);
        // App and session are stored as an empty string rather than NULL when unset, so they can
        // be matched with "= ?".
        setString(msg.app, KEY_APP, values, "");
        setString(msg.session, KEY_SESSION, values, "");
        setStringOrNull(msg.user, KEY_USER, values);

        // The created column is NOT NULL, so a message without a creation time is stamped with the
        // current time in milliseconds.
        if (msg.created == null)
            values.put(KEY_CREATED, System.currentTimeMillis());
        else
            setLongOrNull(msg.created, KEY_CREATED, values);

        // Attributes are stored as JSON text; a null object becomes "{}" so loadMessage can always
        // parse something.
        if (msg.attributes != null) {
            setStringOrNull(msg.attributes.toString(), KEY_ATTRIBUTES, values);
        } else {
            setStringOrNull("{}", KEY_ATTRIBUTES, values);
        }
        setIntegerOrNull(msg.queued, KEY_QUEUED, values);
        setLongOrNull(msg.displayed, KEY_DISPLAYED, values);

        // A null id means a new row, and the returned row id is written back into the message;
        // otherwise the row with that id is updated and the existing id is returned.
        if (msg.id == null)
            msg.id = db.insert(DATABASE_TABLE_MESSAGES, null, values);
        else
            db.update(DATABASE_TABLE_MESSAGES, values, KEY_ROWID + "= ?", new String[]{msg.id.toString()});
        return msg.id;
    }

    /**
     * Time values are converted to epoch milliseconds; the updated column is written only when
     * set, so an update leaves a stored updated time in place if the property has none.
     */
    public static long saveProperty(SQLiteDatabase db, Property p) {
        ContentValues values = new ContentValues();

        setStringOrNull(p.name, KEY_NAME, values);
        setStringOrNull(p.value, KEY_VALUE, values);

        if (p.created == null)
            values.put(KEY_CREATED, System.currentTimeMillis());
        else
            setLongOrNull(p.created.toMillis(true), KEY_CREATED, values);
        if (p.updated != null)
            setLongOrNull(p.updated.toMillis(true), KEY_UPDATED, values);

        // Insert or update decided by the id exactly as in saveMessage.
        if (p.id == null)
            p.id = db.insert(DATABASE_TABLE_PROPS, null, values);
        else
            db.update(DATABASE_TABLE_PROPS, values, KEY_ROWID + "= ?", new String[]{p.id.toString()});
        return p.id;
    }

    /**
     * getColumnIndex returns -1 when the cursor lacks the column, which happens for old schemas
     * during upgrade; both that case and SQL NULL give null.
     */
    public static Long getLong(Cursor c, String key) {
        int idx = c.getColumnIndex(key);
        return (idx == -1 || c.isNull(idx) ? null : c.getLong(idx));
    }

    public static Integer getInteger(Cursor c, String key) {
        int idx = c.getColumnIndex(key);
        return (idx == -1 || c.isNull(idx) ? null : c.getInt(idx));
    }

    public static Double getDouble(Cursor c, String key) {
        int idx = c.getColumnIndex(key);
        return (idx == -1 || c.isNull(idx) ? null : c.getDouble(idx));
    }

    public static String getString(Cursor c, String key) {
        return getString(c, key, null);
    }

    /**
     * Returns defaultValue when the column is absent or NULL, for example a missing subtype in
     * loadMessage.
     */
    public static String getString(Cursor c, String key, String defaultValue) {
        int idx = c.getColumnIndex(key);
        return (idx == -1 || c.isNull(idx) ? defaultValue : c.getString(idx));
    }

    /**
     * These setters write SQL NULL for a null value so that an update clears the column instead of
     * leaving the old value.
     */
    public static void setLongOrNull(Long o, String k, ContentValues v) {
        if (o != null)
            v.put(k, o);
        else
            v.putNull(k);
    }

    public static void setIntegerOrNull(Integer o, String k, ContentValues v) {
        if (o != null)
            v.put(k, o);
        else
            v.putNull(k);
    }

    public static void setStringOrNull(String o, String k, ContentValues v) {
        if (o != null)
            v.put(k, o);
        else
            v.putNull(k);
    }

    /**
     * Unlike the OrNull setters, a null value is replaced by nullDefault, so the column never
     * receives SQL NULL from here unless nullDefault is null.
     */
    public static void setString(String o, String k, ContentValues v, String nullDefault) {
        if (o != null) {
            v.put(k, o);
        } else {
            v.put(k, nullDefault);
        }
    }

    public static void setDoubleOrNull(Double o, String k, ContentValues v) {
        if (o != null)
            v.put(k, o);
        else
            v.putNull(k);
    }

    public long saveProperty(String name, String value) {
        return saveProperty(mDb, name, value);
    }

    /**
     * Always inserts, even when a property with that name already exists; to change a value in
     * place use updateProperty with the row id.
     */
    public static long saveProperty(SQLiteDatabase db, String name, String value) {
        ContentValues vals = new ContentValues();
        setStringOrNull(name, KEY_NAME, vals);
        setStringOrNull(value, KEY_VALUE, vals);
        vals.put(KEY_CREATED, System.currentTimeMillis());
        return db.insert(DATABASE_TABLE_PROPS, null, vals);
    }

    public void updateProperty(Long pid, String name, String value) {
        updateProperty(mDb, pid, name, value);
    }

    /**
     * Refreshes the updated time on every call; pid must be non-null because it is turned into the
     * bound row id.
     */
    public static void updateProperty(SQLiteDatabase db, Long pid, String name, String value) {
        ContentValues vals = new ContentValues();
        setStringOrNull(name, KEY_NAME, vals);
        setStringOrNull(value, KEY_VALUE, vals);
        vals.put(KEY_UPDATED, System.currentTimeMillis());
        db.update(DATABASE_TABLE_PROPS, vals, KEY_ROWID + "= ?", new String[]{pid.toString()});
    }

    /**
     * Returns the value of the first matching row the query yields, or null when no row matches or
     * its value is NULL.
     */
    public String getProperty(String name) {
        String ret = null;
        Cursor cursor = mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_PROPS + " a WHERE a." + KEY_NAME + "= ?", new String[]{name});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = DbAdapter.getString(cursor, KEY_VALUE);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Removes every row with that name, so duplicates left by repeated saveProperty calls go
     * together.
     */
    public boolean deleteProperty(String name) {
        return mDb.delete(DATABASE_TABLE_PROPS, KEY_NAME + "= ?", new String[]{name}) > 0;
    }

    /**
     * Deletes this app's messages stored for the user and returns how many were deleted.
     */
    public int flushUserMessages(String user) {
        // Rows whose user column is NULL, such as messages from before version 7, never match "=
        // ?" and are kept.
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_APP + " = ? AND " + KEY_USER + " = ?", new String[]{appid, user});
    }

    /**
     * Deletes all of this app's messages and returns how many were deleted.
     */
    public int flushAppMessages() {
        // Removes messages of every user and session for this app id.
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_APP + " = ?", new String[]{appid});
    }

    /**
     * Deletes the user's messages of this app's support conversation (the messages that
     * fetchSupportMessages lists) and returns how many were deleted.
     */
    public int flushSupportMessages(String user) {
        // Same conditions as fetchSupportMessages with the "_" remote id bound as a parameter,
        // narrowed further to this app and user.
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_APP + " = ? AND " + KEY_USER + " = ? AND " + KEY_TYPE + " = ? AND (" + KEY_SENDER + " = ? OR (" + KEY_TO + " IS NULL AND " + KEY_REMOTE_ID + " = ?))",
                new String[]{appid, user, ChatMessage.TYPE_MESSAGE, appid, "_"});
    }

    /**
     * Deletes the user's messages of this app's conversation with the peer (the messages that
     * fetchPeerMessages lists) and returns how many were deleted.
     */
    public int flushPeerMessages(String peer, String user) {
        // Matches the conversation in both directions as fetchPeerMessages does, limited to this
        // app and user.
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_APP + " = ? AND " + KEY_USER + " = ? AND " + KEY_TYPE + " = ? AND (" + KEY_TO + " = ? OR " + KEY_SENDER + " = ?)",
                new String[]{appid, user, ChatMessage.TYPE_MESSAGE, peer, peer});
    }

    public Cursor fetchQueuedMessages() {
        return fetchQueuedMessages(mDb);
    }

    public static Cursor fetchQueuedMessages(SQLiteDatabase db) {
        // The queued flag is bound as the text of ChatMessage.QUEUED because rawQuery takes only
        // string arguments; results come oldest first.
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_QUEUED + " = ? ORDER BY a." + KEY_CREATED + " ASC", new String[]{ChatMessage.QUEUED.toString()});
    }

    public Cursor fetchPendingMessages() {
        return fetchPendingMessages(mDb);
    }

    public static Cursor fetchPendingMessages(SQLiteDatabase db) {
        // Pending messages are those whose context equals CONTEXT_PENDING, oldest first.
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_CONTEXT + " = ? ORDER BY a." + KEY_CREATED + " ASC", new String[]{ChatMessage.CONTEXT_PENDING});
    }

    /**
     * Needs open() to have run, since the database handle is only assigned there.
     */
    public boolean isOpen() {
        return mDb.isOpen();
    }

    /**
     * Reads the row the cursor currently points at; callers must have moved the cursor onto a row.
     */
    public static ChatMessage loadMessage(Cursor vc) {
        return DbAdapter.loadMessage(vc, false);
    }

    public static ChatMessage loadMessage(Cursor vc, boolean legacyMarkAsDisplayed) {
        // The constructor gives an empty attributes object and an empty session, which stays the
        // value when the stored JSON cannot be parsed.
        ChatMessage ret = new ChatMessage(null);
        ret.id = DbAdapter.getLong(vc, KEY_ROWID);
        ret.type = DbAdapter.getString(vc, KEY_TYPE);
        // A missing or NULL subtype defaults from the type: type "url" gives SUBTYPE_URL, anything
        // else gives SUBTYPE_TEXT.
        ret.subtype = DbAdapter.getString(vc, KEY_SUBTYPE, "url".equals(ret.type) ? ChatMessage.SUBTYPE_URL : ChatMessage.SUBTYPE_TEXT);
        ret.context = DbAdapter.getString(vc, KEY_CONTEXT);
        ret.remoteId = DbAdapter.getString(vc, KEY_REMOTE_ID);
        ret.sender = DbAdapter.getString(vc, KEY_SENDER);
        ret.from = DbAdapter.getString(vc, KEY_FROM);
        ret.body = DbAdapter.getString(vc, KEY_BODY);
        ret.created = DbAdapter.getLong(vc, KEY_CREATED);
        ret.app = DbAdapter.getString(vc, KEY_APP);
        ret.session = DbAdapter.getString(vc, KEY_SESSION);
        // Rows from versions before 7 have no user.
        ret.user = DbAdapter.getString(vc, KEY_USER);
        // The messages table has no _modified column, so for its rows updated stays unset.
        Long updated = DbAdapter.getLong(vc, KEY_UPDATED);
        if (updated != null) ret.updated = updated;
        String tv = DbAdapter.getString(vc, KEY_ATTRIBUTES);
        try {
            // A NULL attributes column or text that is not a JSON object throws here, and the
            // exception is swallowed, keeping the constructor's empty object.
            ret.attributes = (JSONObject) (new JSONTokener(tv)).nextValue();
        } catch (Exception ex) {
        }
        ret.queued = DbAdapter.getInteger(vc, KEY_QUEUED);
        ret.to = DbAdapter.getString(vc, KEY_TO);
        ret.displayed = DbAdapter.getLong(vc, KEY_DISPLAYED);

        // fix up the displayed date for a legacy message that may be being upgraded.
        if (legacyMarkAsDisplayed && ret.displayed == null) {
            // Only the upgrade path passes true, so ordinary loads never change the displayed
            // time.
            ret.displayed = System.currentTimeMillis();
        }

        return ret;
    }

    /**
     * The created column is NOT NULL, so the unboxing for Time.set has a value for any row written
     * by this class.
     */
    public static Property loadProperty(Cursor vc) {
        Property p = new Property();
        p.id = DbAdapter.getLong(vc, KEY_ROWID);
        p.name = DbAdapter.getString(vc, KEY_NAME);
        p.value = DbAdapter.getString(vc, KEY_VALUE);
        p.created = new Time();
        p.created.set(DbAdapter.getLong(vc, KEY_CREATED));
        Long tv = DbAdapter.getLong(vc, KEY_UPDATED);
        // Updated is left null when the property was never updated.
        if (tv != null) {
            p.updated = new Time();
            p.updated.set(tv);
        }
        return p;
    }

    public ChatMessage loadMessage(Long id) {
        ChatMessage ret = null;
        // Returns null when no row has that id; the id must be non-null to be bound.
        Cursor cursor = mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_ROWID + "= ?", new String[]{id.toString()});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = DbAdapter.loadMessage(cursor);
            }
            cursor.close();
        }
        return ret;
    }

    public ChatMessage loadMessageUsingRemoteID(String id) {
        ChatMessage ret = null;
        // Remote ids are not unique, so with duplicates this returns whichever matching row the
        // query yields first.
        Cursor cursor = mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_REMOTE_ID + "= ?", new String[]{id});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = DbAdapter.loadMessage(cursor);
            }
            cursor.close();
        }
        return ret;
    }
}
