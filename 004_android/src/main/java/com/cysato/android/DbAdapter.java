/*
 * Stores chat messages and name/value properties in a local SQLite database with two tables, msgs
 * and props. A nested SQLiteOpenHelper creates the schema and its indexes; on a version change it
 * copies every row into memory, drops and recreates both tables, then reinserts the rows. Callers
 * construct the adapter, call open before any instance method so the writable database exists, and
 * call close when done. Static overloads take an explicit SQLiteDatabase so the helper can reuse
 * them during an upgrade, while instance overloads pass the opened database. Rows become
 * ChatMessage and Property objects through the load and save methods.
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

public class DbAdapter {
    private static final String TAG="com.wanderplayer.android.controller.DbAdapter";

    // column names
    public static final String KEY_ROWID="_id";
    public static final String KEY_CONTEXT="_context";
    public static final String KEY_TYPE="_type";
    public static final String KEY_REMOTE_ID="_rid";
    public static final String KEY_SENDER="_sender";
    public static final String KEY_FROM="_from";
    public static final String KEY_TO="_to";
    public static final String KEY_BODY="_body";
    public static final String KEY_ATTRIBUTES="_attributes";
    public static final String KEY_CREATED="_created";
    /**
     * Maps to the props table's _modified column; the msgs table has no column of this name.
     */
    public static final String KEY_UPDATED="_modified";
    public static final String KEY_NAME="_name";
    public static final String KEY_VALUE="_value";
    public static final String KEY_QUEUED="_queued";
    public static final String KEY_SUBTYPE="_subtype";
    public static final String KEY_DISPLAYED="_displayed";

    // basic database stuff
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Context context;
    private String appid;

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * rebuilds both tables from the CREATE strings below.
     */
    private static final int DATABASE_VERSION=4;
    private static final String DATABASE_NAME="cysato";

    public static final String DATABASE_TABLE_MESSAGES="msgs";
    private static final String DROP_DATABASE_TABLE_MESSAGES="DROP TABLE IF EXISTS msgs";
    /**
     * _created is NOT NULL, so saveMessage fills it with the current time when the message has
     * none.
     */
    private static final String CREATE_DATABASE_TABLE_MESSAGES="create table msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
      "_type TEXT,"+
      "_subtype TEXT,"+
      "_context TEXT,"+
      "_rid TEXT,"+
      "_sender TEXT,"+
      "_from TEXT,"+
      "_body TEXT,"+
      "_attributes TEXT,"+
      "_created NUMERIC NOT NULL,"+
      "_queued NUMERIC,"+
      "_to TEXT,"+
      "_displayed NUMERIC)";

    public static final String DATABASE_TABLE_PROPS="props";
    private static final String DROP_DATABASE_TABLE_PROPS="DROP TABLE IF EXISTS props";
    private static final String CREATE_DATABASE_TABLE_PROPS="create table props (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
      "_name TEXT,"+
      "_value TEXT,"+
      "_created NUMERIC NOT NULL,"+
      "_modified NUMERIC)";

    /**
     * The Context passed in is what SQLiteOpenHelper uses to locate the database file named
     * DATABASE_NAME.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context=context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DATABASE_TABLE_MESSAGES);
            db.execSQL(CREATE_DATABASE_TABLE_PROPS);
            // These indexes cover the filter and sort columns of the queries below, for example
            // _queued,_created for fetchQueuedMessages and _context,_created for
            // fetchPendingMessages.
            db.execSQL("CREATE INDEX msgs__created ON msgs(_created)");
            db.execSQL("CREATE INDEX msgs__sender ON msgs(_sender)");
            db.execSQL("CREATE INDEX msgs__type__sender ON msgs(_type,_sender)");
            db.execSQL("CREATE INDEX msgs__type__to ON msgs(_type,_to)");
            db.execSQL("CREATE INDEX props__name ON props(_name)");
            db.execSQL("CREATE INDEX msgs__queued__created ON msgs(_queued,_created)");
            db.execSQL("CREATE INDEX msgs__context__created ON msgs(_context,_created)");
            db.execSQL("CREATE INDEX msgs__sender__displayed ON msgs(_sender,_displayed)");
            db.execSQL("CREATE INDEX msgs__type__to__sender ON msgs(_type,_to,_sender)");
            db.execSQL("CREATE INDEX msgs__type__to__sender__rid ON msgs(_type,_to,_sender,_rid)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // make copies of the existing messages and properties
            int cnt=getNumberOfMessages(db);
            LinkedList<ChatMessage> cms=null;
            LinkedList<Property> props=null;
            Cursor c;
            // The count is checked first because the do/while loops read the first row without
            // testing moveToFirst; on an empty table they would read from an invalid cursor
            // position.
            if(cnt>0) {
                cms=new LinkedList<ChatMessage>();
                c=fetchAllMessages(db,null);
                c.moveToFirst();
                do {
                    // Passing oldVersion<4 as markAsDisplayed means rows from a pre-version-4
                    // schema that have no display time are stored as displayed now. Columns absent
                    // in the old schema read as null, because the cursor getters return null for a
                    // missing column.
                    cms.add(loadMessage(c,oldVersion<4));
                }
                while(c.moveToNext());
                c.close();
            }
            cnt=getPropertyCount(db);
            if(cnt>0) {
                props=new LinkedList<Property>();
                c=fetchAllProperties(db,null);
                c.moveToFirst();
                do {
                    props.add(loadProperty(c));
                }
                while(c.moveToNext());
                c.close();
            }

            // Both tables are dropped only after all their rows are held in memory; onCreate then
            // recreates the current schema and indexes.
            db.execSQL(DROP_DATABASE_TABLE_MESSAGES);
            db.execSQL(DROP_DATABASE_TABLE_PROPS);
            onCreate(db);

            // now we repopulate the tables with the old values
            if(cms!=null) {
                for(ChatMessage m : cms) {
                    // Clearing id makes saveMessage insert rather than update, so each row gets a
                    // new autoincrement id, assigned in the _created order used by
                    // fetchAllMessages.
                    m.id=null;
                    saveMessage(db,m);
                }
            }
            if(props!=null) {
                for(Property p : props) {
                    p.id=null;
                    saveProperty(db,p);
                }
            }
        }
    }

    /**
     * Only stores the arguments; nothing touches the database until open is called.
     */
    public DbAdapter(Context context,String appid) {
        this.context=context;
        this.appid=appid;
    }

    /**
     * Must run before any instance method, since mDb stays null until then. getWritableDatabase
     * creates or upgrades the file through DatabaseHelper and may throw SQLException.
     */
    public void open() throws SQLException {
        mDbHelper=new DatabaseHelper(context);
        mDb=mDbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes mDb; open must be called again before further use.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Returns a cursor for all messages sorted by the given order clause (creation time ascending if null).
     */
    public static Cursor fetchAllMessages(SQLiteDatabase mDb,String orderBy) {
        // orderBy is spliced into the SQL text as-is rather than bound, so it must be a complete
        // ORDER BY expression such as "_created DESC".
        if(orderBy==null) orderBy="_created ASC";
        return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a ORDER BY "+orderBy,null);
    }

    public Cursor fetchSupportMessages(String orderBy) {
        // The device id is looked up in props under a fixed name on every call; the app id comes
        // from the constructor.
        return fetchSupportMessages(mDb,getProperty("com.cysato.android.KEY_DEVICEID"),appid,orderBy);
    }

    public Cursor fetchPeerMessages(String from, String orderBy) {
        return fetchPeerMessages(mDb,from,orderBy);
    }

    public static Cursor fetchSupportMessages(SQLiteDatabase mDb,String deviceid,String appid,String orderBy) {
        if(orderBy==null) orderBy="_created ASC";
        // Selects 'msg' rows sent by the app id, plus rows with no recipient whose remote id is
        // the literal '_'.
        return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a._type = 'msg' AND (a._sender = ? OR (a._to IS NULL AND a._rid = '_')) ORDER BY "+orderBy,new String[]{appid});
    }

    public static Cursor fetchPeerMessages(SQLiteDatabase mDb,String from,String orderBy) {
        if(orderBy==null) orderBy="_created ASC";
        // A peer conversation is every 'msg' row addressed to or sent by the given party, so the
        // same value is bound twice.
        return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a._type = 'msg' AND (a._to = ? OR a._sender = ?) ORDER BY "+orderBy,new String[]{from,from});
    }

    public static Cursor fetchAllProperties(SQLiteDatabase mDb,String orderBy) {
        if(orderBy==null) orderBy="_created ASC";
        return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_PROPS+" a ORDER BY "+orderBy,null);
    }

    public int getNumberOfMessages() throws SQLException {
        return getNumberOfMessages(mDb);
    }

    public static int getNumberOfMessages(SQLiteDatabase mDb) throws SQLException {
        int res=0;
        // COUNT yields a single row whose first column is the total; zero is returned if the
        // cursor is null or has no row.
        Cursor mCursor=mDb.rawQuery("SELECT COUNT(a."+KEY_ROWID+") FROM "+DATABASE_TABLE_MESSAGES+" a",null);
        if(mCursor!=null) {
            if(mCursor.moveToFirst()) res=mCursor.getInt(0);
            mCursor.close();
        }
        return res;
    }

    public static int getPropertyCount(SQLiteDatabase mDb) throws SQLException {
        int res=0;
        Cursor mCursor=mDb.rawQuery("SELECT COUNT(a."+KEY_ROWID+") FROM "+DATABASE_TABLE_PROPS+" a",null);
        if(mCursor!=null) {
            if(mCursor.moveToFirst()) res=mCursor.getInt(0);
            mCursor.close();
        }
        return res;
    }

    /**
     * Delete the message with the given row id
     *
     * @param id row id of the message to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteMessage(long id) {
        // delete returns the number of affected rows, so false means no row had that id.
        return mDb.delete(DATABASE_TABLE_MESSAGES,KEY_ROWID+"= ?",new String[]{String.valueOf(id)})>0;
    }

    public long saveMessage(ChatMessage m) {
        return saveMessage(mDb,m);
    }

    /**
     * Inserts when m.id is null and writes the new row id back into m; otherwise it updates the
     * row with that id. Either way it returns m.id, which after a failed insert is -1. An update
     * of an id with no matching row changes nothing and still returns that id.
     */
    public static long saveMessage(SQLiteDatabase mDb,ChatMessage m) {
        ContentValues iv=new ContentValues();

        // populate the content values with predetermined values. Note the use of helper method.
        setStringOrNull(m.type,KEY_TYPE,iv);
        setStringOrNull(m.subtype,KEY_SUBTYPE,iv);
        setStringOrNull(m.context,KEY_CONTEXT,iv);
        setStringOrNull(m.remoteId,KEY_REMOTE_ID,iv);
        setStringOrNull(m.sender,KEY_SENDER,iv);
        setStringOrNull(m.from,KEY_FROM,iv);
        setStringOrNull(m.body,KEY_BODY,iv);
        setStringOrNull(m.to,KEY_TO,iv);
        // A missing creation time becomes the current time, which keeps the NOT NULL rule on
        // _created.
        if(m.created==null) iv.put(KEY_CREATED,System.currentTimeMillis());
        else setLongOrNull(m.created,KEY_CREATED,iv);
        // Attributes are stored as JSON text, and null becomes "{}", so a saved row always holds a
        // JSON object.
        if(m.attributes!=null) setStringOrNull(m.attributes.toString(),KEY_ATTRIBUTES,iv);
        else setStringOrNull("{}",KEY_ATTRIBUTES,iv);
        setIntegerOrNull(m.queued,KEY_QUEUED,iv);
        setLongOrNull(m.displayed,KEY_DISPLAYED,iv);

        if(m.id==null) {
            m.id=mDb.insert(DATABASE_TABLE_MESSAGES,null,iv);
        }
        else {
            mDb.update(DATABASE_TABLE_MESSAGES,iv,KEY_ROWID+"= ?",new String[]{m.id.toString()});
        }
        return m.id.longValue();
    }

    /**
     * The Time fields are converted with toMillis(true). _modified is only put when updated is
     * set, so an update leaves the stored value untouched and an insert leaves it null.
     */
    public static long saveProperty(SQLiteDatabase mDb,Property p) {
        ContentValues iv=new ContentValues();

        // populate the content values with predetermined values. Note the use of helper method.
        setStringOrNull(p.name,KEY_NAME,iv);
        setStringOrNull(p.value,KEY_VALUE,iv);
        if(p.created==null) iv.put(KEY_CREATED,System.currentTimeMillis());
        else setLongOrNull(p.created.toMillis(true),KEY_CREATED,iv);
        if(p.updated!=null) setLongOrNull(p.updated.toMillis(true),KEY_UPDATED,iv);

        if(p.id==null) {
            p.id=mDb.insert(DATABASE_TABLE_PROPS,null,iv);
        }
        else {
            mDb.update(DATABASE_TABLE_PROPS,iv,KEY_ROWID+"= ?",new String[]{p.id.toString()});
        }
        return p.id.longValue();
    }

    /**
     * Returns null both when the cursor lacks the column and when the value is SQL NULL, so rows
     * from older schemas can be read.
     */
    public static Long getLong(Cursor c,String key) {
        int offset=c.getColumnIndex(key);
        if(offset==-1||c.isNull(offset)) return null;
        return c.getLong(offset);
    }

    public static Integer getInteger(Cursor c,String key) {
        int offset=c.getColumnIndex(key);
        if(offset==-1||c.isNull(offset)) return null;
        return c.getInt(offset);
    }

    public static Double getDouble(Cursor c,String key) {
        int offset=c.getColumnIndex(key);
        if(offset==-1||c.isNull(offset)) return null;
        return c.getDouble(offset);
    }

    public static String getString(Cursor c,String key) {
        return getString(c,key,null);
    }

    /**
     * defaultValue is returned in the same two cases where the other getters return null.
     */
    public static String getString(Cursor c,String key,String defaultValue) {
        int offset=c.getColumnIndex(key);
        if(offset==-1||c.isNull(offset)) return defaultValue;
        return c.getString(offset);
    }

    /**
     * An explicit NULL is written instead of leaving the key out, so an update clears the column
     * rather than keeping its old value.
     */
    public static void setLongOrNull(Long value,String key,ContentValues cv) {
        if(value!=null) cv.put(key,value);
        else cv.putNull(key);
    }

    public static void setIntegerOrNull(Integer value,String key,ContentValues cv) {
        if(value!=null) cv.put(key,value);
        else cv.putNull(key);
    }

    public static void setStringOrNull(String value,String key,ContentValues cv) {
        if(value!=null) cv.put(key,value);
        else cv.putNull(key);
    }

    public static void setDoubleOrNull(Double value,String key,ContentValues cv) {
        if(value!=null) cv.put(key,value);
        else cv.putNull(key);
    }

    public long saveProperty(String name,String value) {
        return saveProperty(mDb,name,value);
    }

    /**
     * Always inserts a new row, even when a property of that name already exists; _modified stays
     * null.
     */
    public static long saveProperty(SQLiteDatabase mDb,String name,String value) {
        ContentValues iv=new ContentValues();

        // populate the content values with predetermined values. Note the use of helper method.
        setStringOrNull(name,KEY_NAME,iv);
        setStringOrNull(value,KEY_VALUE,iv);
        iv.put(KEY_CREATED,System.currentTimeMillis());
        return mDb.insert(DATABASE_TABLE_PROPS,null,iv);
    }

    public void updateProperty(Long id,String name,String value) {
        updateProperty(mDb,id,name,value);
    }

    /**
     * Overwrites the name and value of the row with this id and stamps _modified with the current
     * time; _created is left unchanged.
     */
    public static void updateProperty(SQLiteDatabase mDb,Long id,String name,String value) {
        ContentValues iv=new ContentValues();

        // populate the content values with predetermined values. Note the use of helper method.
        setStringOrNull(name,KEY_NAME,iv);
        setStringOrNull(value,KEY_VALUE,iv);
        iv.put(KEY_UPDATED,System.currentTimeMillis());
        mDb.update(DATABASE_TABLE_PROPS,iv,KEY_ROWID+"= ?",new String[]{id.toString()});
    }

    public String getProperty(String name) {
        String ret=null;
        // saveProperty always inserts, so several rows may share a name; the value comes from
        // whichever row the cursor returns first. It is null when no row matches or the stored
        // value is NULL.
        Cursor cs=mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_PROPS+" a WHERE a."+KEY_NAME+"= ?",new String[]{name});
        if(cs!=null) {
            if(cs.moveToFirst()) ret=getString(cs,KEY_VALUE);
            cs.close();
        }
        return ret;
    }

    public boolean deleteProperty(String name) {
        // Removes every row with this name and returns true if at least one existed.
        return mDb.delete(DATABASE_TABLE_PROPS,KEY_NAME+"= ?",new String[]{name})>0;
    }

    public Cursor fetchQueuedMessages() {
        return fetchQueuedMessages(mDb);
    }

    /**
     * Fetch messages that are queued up for sending.
     */
    public static Cursor fetchQueuedMessages(SQLiteDatabase mDb) {
        // The queued marker is bound as the string form of ChatMessage.QUEUED; rows come out
        // oldest first.
        return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_QUEUED+" = ? ORDER BY a."+KEY_CREATED+" ASC",new String[]{ChatMessage.QUEUED.toString()});
    }

    public Cursor fetchPendingMessages() {
        return fetchPendingMessages(mDb);
    }

    /**
     * Fetch messages whose context is "pending".
     */
    public static Cursor fetchPendingMessages(SQLiteDatabase mDb) {
        // Matches the literal context "pending", oldest first.
        return mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+DbAdapter.KEY_CONTEXT+" = ? ORDER BY a."+KEY_CREATED+" ASC",new String[]{"pending"});
    }



    public ChatMessage loadMessage(Long id) {
        ChatMessage ret=null;
        // Returns null when no row has this id; the message is not marked as displayed.
        Cursor cs=mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_ROWID+"= ?",new String[]{id.toString()});
        if(cs!=null) {
            if(cs.moveToFirst()) ret=loadMessage(cs,false);
            cs.close();
        }
        return ret;
    }


    /**
     * Helper function that will create the message object corresponding to the current cursor position of the
     * parameter.
     */
    public static ChatMessage loadMessage(Cursor cs) {
        return loadMessage(cs,false);
    }

    /**
     * markAsDisplayed only sets the in-memory display time when it is null; nothing is written
     * back until the message is saved.
     */
    public static ChatMessage loadMessage(Cursor cs,boolean markAsDisplayed) {
        ChatMessage ret=null;
        ret=new ChatMessage(null);
        ret.id=getLong(cs,KEY_ROWID);
        ret.type=getString(cs,KEY_TYPE);
        // A NULL subtype defaults from the type: type "url" gives "url", and any other type,
        // including null, gives "text".
        ret.subtype=getString(cs,KEY_SUBTYPE,"url".equals(ret.type)?"url":"text");
        ret.context=getString(cs,KEY_CONTEXT);
        ret.remoteId=getString(cs,KEY_REMOTE_ID);
        ret.sender=getString(cs,KEY_SENDER);
        ret.from=getString(cs,KEY_FROM);
        ret.body=getString(cs,KEY_BODY);
        ret.created=getLong(cs,KEY_CREATED);
        // msgs has no _modified column, so getColumnIndex returns -1 and updated stays unset for
        // message rows.
        Long updated=getLong(cs,KEY_UPDATED);
        if(updated!=null) ret.updated=updated;
        String attributes=getString(cs,KEY_ATTRIBUTES);
        // Any exception, such as a null column or JSON that is not an object, is swallowed and
        // leaves attributes as the constructor set it.
        try {
            ret.attributes=(JSONObject)new JSONTokener(attributes).nextValue();
        }
        catch(Exception err) {
        }
        ret.queued=getInteger(cs,KEY_QUEUED);
        ret.to=getString(cs,KEY_TO);
        ret.displayed=getLong(cs,KEY_DISPLAYED);
        if(markAsDisplayed&&ret.displayed==null) ret.displayed=System.currentTimeMillis();
        return ret;
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    /**
     * created is always filled because _created is NOT NULL, while updated is only set when
     * _modified holds a value.
     */
    public static Property loadProperty(Cursor cs) {
        Property ret=new Property();
        ret.id=getLong(cs,KEY_ROWID);
        ret.name=getString(cs,KEY_NAME);
        ret.value=getString(cs,KEY_VALUE);
        ret.created=new Time();
        ret.created.set(getLong(cs,KEY_CREATED));
        Long updated=getLong(cs,KEY_UPDATED);
        if(updated!=null) {
            ret.updated=new Time();
            ret.updated.set(updated);
        }
        return ret;
    }

    public ChatMessage loadMessageUsingRemoteID(String remoteId) {
        ChatMessage ret=null;
        // If several rows share the remote id, the first one the cursor returns is loaded; null
        // when none match.
        Cursor cs=mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_REMOTE_ID+"= ?",new String[]{remoteId});
        if(cs!=null) {
            if(cs.moveToFirst()) ret=loadMessage(cs,false);
            cs.close();
        }
        return ret;
    }


}
