/*
 * Stores chat messages and named string properties in a local SQLite database, and converts rows
 * to ChatMessage and Property objects and back. An instance wraps one writable connection: open()
 * must run before the other instance methods, because they use mDb or mDbHelper. Many operations
 * come in pairs, where an instance method passes mDb to a static twin that takes an explicit
 * SQLiteDatabase. That lets the helper's upgrade reuse the same readers and writers while mDb is
 * still unassigned. Fetch methods return raw Cursors that the caller must close, and loaders turn
 * the current row into an object through null-tolerant column getters.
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
 * Database inserter, updater, deleter, selector
 * 
 */
public class DbAdapter {
	
	private static final String TAG = "com.wanderplayer.android.controller.DbAdapter";
    
    // column names
    public static final String KEY_ROWID = "_id";
    public static final String KEY_CONTEXT = "_context";
    public static final String KEY_TYPE = "_type";
    public static final String KEY_REMOTE_ID = "_rid";
    public static final String KEY_SENDER = "_sender";
    public static final String KEY_FROM = "_from";
    public static final String KEY_TO = "_to";
    public static final String KEY_BODY = "_body";
    public static final String KEY_ATTRIBUTES = "_attributes";
    public static final String KEY_CREATED = "_created";
    public static final String KEY_UPDATED = "_modified";
    public static final String KEY_NAME = "_name";
    public static final String KEY_VALUE = "_value";
    /**
     * Integer flag that fetchQueuedMessages compares against ChatMessage.QUEUED.
     */
    public static final String KEY_QUEUED = "_queued";
    public static final String KEY_SUBTYPE = "_subtype";
    /**
     * Time in milliseconds at which a message was marked displayed, or NULL; loadMessage can fill
     * it in.
     */
    public static final String KEY_DISPLAYED = "_displayed";
    
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases, which
     * rebuilds both tables and copies every row across.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "cysato";
    
    private Context context;
    /**
     * Sender value that the instance fetchSupportMessages matches against the _sender column.
     */
    private String appid;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    /**
     * Only stores its arguments; no database work happens until open().
     */
    public DbAdapter(Context ctx, String appid) {
        this.context = ctx;
        this.appid = appid;
    }
    
    /**
     * getWritableDatabase creates the database and runs onCreate on first use, or runs onUpgrade
     * when the stored version is older, before it returns.
     */
    public void open() throws SQLException {
        mDbHelper = new DatabaseHelper(context);
        mDb = mDbHelper.getWritableDatabase();
    }
    
    /**
     * Closing the helper closes the database it handed out, so mDb must not be used again until
     * open() runs.
     */
    public void close() {
        mDbHelper.close();
    }
    
    public static final String DATABASE_TABLE_MESSAGES = "msgs";
    
    private static final String DROP_DATABASE_TABLE_MESSAGES = "DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES;
    
    /**
     * _created is the only column declared NOT NULL, which is why saveMessage stamps the current
     * time when a message has none.
     */
    private static final String CREATE_DATABASE_TABLE_MESSAGES =
            "create table " + DATABASE_TABLE_MESSAGES
                    + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    +  KEY_TYPE + " TEXT,"
                    +  KEY_SUBTYPE + " TEXT,"
                    +  KEY_CONTEXT + " TEXT,"
                    +  KEY_REMOTE_ID + " TEXT,"
                    +  KEY_SENDER + " TEXT,"
                    +  KEY_FROM + " TEXT,"
                    +  KEY_BODY + " TEXT,"
                    +  KEY_ATTRIBUTES + " TEXT,"
                    +  KEY_CREATED + " NUMERIC NOT NULL,"
                    +  KEY_UPDATED + " NUMERIC,"
                    +  KEY_QUEUED + " NUMERIC,"
                    +  KEY_TO + " TEXT," 
                    +  KEY_DISPLAYED + " NUMERIC)";

    public static final String DATABASE_TABLE_PROPS = "props";

    private static final String DROP_DATABASE_TABLE_PROPS = "DROP TABLE IF EXISTS " + DATABASE_TABLE_PROPS;
    
    private static final String CREATE_DATABASE_TABLE_PROPS =
            "create table " + DATABASE_TABLE_PROPS
                    + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    +  KEY_NAME + " TEXT,"
                    +  KEY_VALUE + " TEXT,"
                    +  KEY_CREATED + " NUMERIC NOT NULL,"
                    +  KEY_UPDATED + " NUMERIC)";
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        private Context context;
        
        DatabaseHelper(Context obj) {
            super(obj, DATABASE_NAME, null, DATABASE_VERSION);
            context = obj;
        }
        
        /**
         * Creates both tables, then indexes that match the queries below: ordering by _created,
         * lookups by sender, type with recipient or sender, queued and context filters ordered by
         * _created, and property lookup by name.
         */
        public void onCreate(SQLiteDatabase db) {
            // create the tables
            db.execSQL(CREATE_DATABASE_TABLE_MESSAGES);
            db.execSQL(CREATE_DATABASE_TABLE_PROPS);
            // now create our indexes
            // messages
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__created ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_CREATED + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__sender ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_SENDER + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__type__sender ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + "," + KEY_SENDER + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__type__to ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + "," + KEY_TO + ")");
            // properties
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_PROPS + "__name ON " + DATABASE_TABLE_PROPS + "(" + KEY_NAME + ")");
            // pending messages
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__queued__created ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_QUEUED + "," + KEY_CREATED + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__context__created ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_CONTEXT + "," + KEY_CREATED + ")");
            // unread messages
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__sender__displayed ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_SENDER + "," + KEY_DISPLAYED + ")");
            
            // lookups by type, recipient, sender and remote id
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__type__to__sender ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + ","+ KEY_TO + "," + KEY_SENDER + ")");
            db.execSQL("CREATE INDEX " + DATABASE_TABLE_MESSAGES + "__type__to__sender__rid ON " + DATABASE_TABLE_MESSAGES + "(" + KEY_TYPE + ","+ KEY_TO + "," + KEY_SENDER + "," + KEY_REMOTE_ID + ")");
        }
        
        /**
         * Migrates by copying rather than by ALTER TABLE. Every row is read into memory through
         * loadMessage and loadProperty, which tolerate columns an older schema lacks because their
         * getters treat a getColumnIndex of -1 as null. Both tables are then dropped, recreated
         * with the current schema, and the rows are re-inserted. newVersion is not consulted, so
         * every upgrade rebuilds in the same way.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // now we have to get all the data and add them back again
        	int count = DbAdapter.getNumberOfMessages(db);
        	LinkedList<ChatMessage> messages = null;
        	LinkedList<Property> properties = null;
        	Cursor data = null;
        	// The count check ensures moveToFirst lands on a row, so the do-while never reads from
        	// an empty cursor.
        	if(count>0) {
        		// now we capture them
        		messages = new LinkedList<ChatMessage>();
        		data = DbAdapter.fetchAllMessages(db, null);
        		data.moveToFirst();
        		// Rows from versions before 4 are loaded with markAsDisplayed set, so any that
        		// lack _displayed get the current time and are written back as already displayed.
        		do {
        			// now create the message
        			messages.add(DbAdapter.loadMessage(data, (oldVersion < 4)));
        		} while(data.moveToNext());
        		data.close();
        	}
        	// Properties follow the same capture pattern, guarded by their own count for the same
        	// empty-cursor reason.
        	if(DbAdapter.getPropertyCount(db)>0) {
        		// now we capture them
        		properties = new LinkedList<Property>();
        		data = DbAdapter.fetchAllProperties(db, null);
        		data.moveToFirst();
        		do {
        			// now create the property
        			properties.add(DbAdapter.loadProperty(data));
        		} while(data.moveToNext());
        		data.close();
        	}
        	// now drop the tables
            db.execSQL(DROP_DATABASE_TABLE_MESSAGES);
            // Dropping a table also drops its indexes, so onCreate can recreate them under the
            // same names.
            db.execSQL(DROP_DATABASE_TABLE_PROPS);
            // recreate
            onCreate(db);
            // and replace the data
            if(messages != null) {
            	// Rows are re-inserted in _created order, the order in which fetchAllMessages read
            	// them, and each takes the _id the new table assigns, which need not equal its old
            	// one.
            	for(ChatMessage msg : messages) {
            		// clear the id so the message is inserted again
            		msg.id = null;
            		DbAdapter.saveMessage(db, msg);
            	}
            }
            if(properties != null) {
            	for(Property prop : properties) {
            		// clear the id so the property is inserted again
            		prop.id = null;
            		DbAdapter.saveProperty(db, prop);
            	}
            }
        }
    }
    
    /**
     * Selects messages for the app identified by appid; the static overload holds the exact
     * filter.
     */
    public Cursor fetchSupportMessages(String order) {
        return fetchSupportMessages(mDb, getProperty("com.cysato.android.KEY_DEVICEID"), appid, order);
	}
    
    public Cursor fetchPeerMessages(String did, String order) {
    	return fetchPeerMessages(mDb, did, order);
    }
    
    /**
     * A null order defaults to oldest first by _created. Any other order string is appended to the
     * SQL as given, so it must be a valid ORDER BY expression.
     */
    public static Cursor fetchAllMessages(SQLiteDatabase db, String order) {
    	if(order == null) {
    		order = KEY_CREATED+" ASC";
    	}
    	return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a ORDER BY " + order, null);
    }
    
    /**
     * Returns rows of type 'msg' sent by appid, plus rows that have no recipient and the remote id
     * '_'.
     */
    public static Cursor fetchSupportMessages(SQLiteDatabase db, String did, String appid, String order) {
    	if(order == null) {
    		order = KEY_CREATED+" ASC";
    	}
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_TYPE + " = 'msg' AND (a." + KEY_SENDER + " = ? OR (a." + KEY_TO + " IS NULL AND a." + KEY_REMOTE_ID + " = '_')) ORDER BY "+order, new String[] { appid });
    }
    
    /**
     * Returns rows of type 'msg' exchanged with one peer, meaning those addressed to did or sent
     * by did, with did bound twice.
     */
    public static Cursor fetchPeerMessages(SQLiteDatabase db, String did, String order) {
    	if(order == null) {
    		order = KEY_CREATED+" ASC";
    	}
    	return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_TYPE + " = 'msg' AND (a." + KEY_TO + " = ? OR a." + KEY_SENDER + " = ?) ORDER BY " + order, new String[] {did, did});
    }

    // The number of our messages
    public int getNumberOfMessages() throws SQLException {
        return DbAdapter.getNumberOfMessages(mDb);
    }
    /**
     * Counts non-null _id values, which equals the row count; returns 0 when the cursor is null or
     * empty.
     */
    public static int getNumberOfMessages(SQLiteDatabase db) throws SQLException {
        Cursor c = db.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_MESSAGES + " a", null);
    	int count = 0;
        if(c != null) {
        	if(c.moveToFirst()) {
        		count = c.getInt(0);
        	}
        	c.close();
        }
    	return count;
    }

    // Properties
    public static int getPropertyCount(SQLiteDatabase db) throws SQLException {
        // Same counting approach applied to the props table; onUpgrade uses it to decide whether
        // to capture properties.
        Cursor c = db.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_PROPS + " a", null);
        int count = 0;
	    if(c != null) {
	    	if(c.moveToFirst()) {
	    		count = c.getInt(0);
	    	}
	    	c.close();
	    }
    	return count;
    }

    public static Cursor fetchAllProperties(SQLiteDatabase db, String order) {
    	if(order == null) {
    		order = KEY_CREATED+" ASC";
    	}
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_PROPS + " a ORDER BY " + order, null);
    }
    
	/**
	 * Deletes by primary key and returns false when no row had that id.
	 */
	public boolean deleteMessage(long id) {
        return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_ROWID + "= ?", new String[] { String.valueOf(id) }) > 0;
	}
	
	public long saveMessage(ChatMessage msg) {
	    return DbAdapter.saveMessage(mDb, msg);
	}
	
	/**
	 * Writes an explicit SQL NULL for a null value, so an update clears the column instead of
	 * leaving it unchanged; the three helpers below follow the same rule.
	 */
	public static void setLongOrNull(Long val, String key, ContentValues obj) {
		if(val != null) {
			obj.put(key, val);
		} else {
			obj.putNull(key);
		}
	}
	
	public static void setIntegerOrNull(Integer val, String key, ContentValues obj) {
		if(val != null) {
			obj.put(key, val);
		} else {
			obj.putNull(key);
		}
	}
	
	public static void setStringOrNull(String val, String key, ContentValues obj) {
		if(val != null) {
			obj.put(key, val);
		} else {
			obj.putNull(key);
		}
	}
	
	public static void setDoubleOrNull(Double val, String key, ContentValues obj) {
		if(val != null) {
			obj.put(key, val);
		} else {
			obj.putNull(key);
		}
	}

	/**
	 * Inserts when msg.id is null and otherwise updates the row with that _id. The id from
	 * db.insert, which is -1 on error, is written back into msg, so a later call on the same
	 * object updates rather than inserting again.
	 */
	public static long saveMessage(SQLiteDatabase db, ChatMessage msg) {
        ContentValues args = new ContentValues();
        setStringOrNull(msg.type, KEY_TYPE, args);
        setStringOrNull(msg.subtype, KEY_SUBTYPE, args);
        setStringOrNull(msg.context, KEY_CONTEXT, args);
        setStringOrNull(msg.remoteId, KEY_REMOTE_ID, args);
        setStringOrNull(msg.sender, KEY_SENDER, args);
        setStringOrNull(msg.from, KEY_FROM, args);
        setStringOrNull(msg.body, KEY_BODY, args);
        setStringOrNull(msg.to, KEY_TO, args);
        if(msg.created == null) {
        	args.put(KEY_CREATED, System.currentTimeMillis());
        } else {
        	setLongOrNull(msg.created, KEY_CREATED, args);
        }
        // _updated is only put when present, so saving with a null updated keeps the stored value
        // instead of clearing it.
        if(msg.updated != null) {
        	setLongOrNull(msg.updated, KEY_UPDATED, args);
        }
        // Attributes are stored as JSON text; a null object is stored as '{}', which loadMessage
        // parses back as an empty JSONObject.
        if(msg.attributes != null) {
        	setStringOrNull(msg.attributes.toString(), KEY_ATTRIBUTES, args);
        } else {
        	setStringOrNull("{}", KEY_ATTRIBUTES, args);
        }
        // Unlike _updated, queued and displayed are written even when null, so saving such a
        // message clears those columns.
        setIntegerOrNull(msg.queued, KEY_QUEUED, args);
        setLongOrNull(msg.displayed, KEY_DISPLAYED, args);
        // if there's no ID, then we insert
        if(msg.id == null) {
        	msg.id = db.insert(DATABASE_TABLE_MESSAGES, null, args);
        } else {
        	// we're updating
        	db.update(DATABASE_TABLE_MESSAGES, args, KEY_ROWID+"= ?", new String[] { msg.id.toString() });
        }
        return msg.id;
	}

	/**
	 * Uses the same insert-or-update rule as saveMessage, keyed on prop.id; Time values become
	 * epoch milliseconds through toMillis(true), which ignores the daylight-saving flag.
	 */
	public static long saveProperty(SQLiteDatabase db, Property prop) {
        ContentValues args = new ContentValues();
        setStringOrNull(prop.name, KEY_NAME, args);
        setStringOrNull(prop.value, KEY_VALUE, args);
        if(prop.created == null) {
        	args.put(KEY_CREATED, System.currentTimeMillis());
        } else {
        	setLongOrNull(prop.created.toMillis(true), KEY_CREATED, args);
        }
        if(prop.updated != null) {
        	setLongOrNull(prop.updated.toMillis(true), KEY_UPDATED, args);
        }
        // if there's no ID, then we insert
        if(prop.id == null) {
        	prop.id = db.insert(DATABASE_TABLE_PROPS, null, args);
        } else {
        	// we're updating
        	db.update(DATABASE_TABLE_PROPS, args, KEY_ROWID+"= ?", new String[] { prop.id.toString() });
        }
        return prop.id;
	}

    /**
     * Overwrites the name and value of the row with this _id and stamps _updated, leaving _created
     * untouched; id must be non-null because toString is called on it.
     */
    public static void updateProperty(SQLiteDatabase db, Long id, String key, String value) {
    	ContentValues args = new ContentValues();
    	setStringOrNull(key, KEY_NAME, args);
    	setStringOrNull(value, KEY_VALUE, args);
    	args.put(KEY_UPDATED, System.currentTimeMillis());
        db.update(DATABASE_TABLE_PROPS, args, KEY_ROWID + "= ?", new String[] { id.toString() });
    }
    
    public long saveProperty(String key, String value) {
        return saveProperty(mDb, key, value);
    }
    
    /**
     * Always inserts, so saving the same key twice leaves two rows with that name.
     */
    public static long saveProperty(SQLiteDatabase db, String key, String value) {
        ContentValues args = new ContentValues();
        setStringOrNull(key, KEY_NAME, args);
        setStringOrNull(value, KEY_VALUE, args);
        args.put(KEY_CREATED, System.currentTimeMillis());
        return db.insert(DATABASE_TABLE_PROPS, null, args);
    }
    
    public void updateProperty(Long id, String key, String value) {
        updateProperty(mDb, id, key, value);
    }
    
	/**
	 * Returns the _value of the first row the query yields for name, or null when no row matches
	 * or the value is NULL.
	 */
	public String getProperty(String name) {
		String ret = null;
		Cursor c = mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_PROPS+" a WHERE a."+KEY_NAME+"= ?", new String[] { name });
		if(c != null) {
			if(c.moveToFirst()) {
				ret = getString(c, KEY_VALUE);
			}
			c.close();
		}
		return ret;
	}

	/**
	 * Removes every row with this name, including duplicates, and returns true if any row was
	 * deleted.
	 */
	public boolean deleteProperty(String key) {
        return mDb.delete(DATABASE_TABLE_PROPS, KEY_NAME + "= ?", new String[] { key }) > 0;
	}

	public Cursor fetchQueuedMessages() {
		return fetchQueuedMessages(mDb);
	}
	
	/**
	 * Oldest-first messages whose _queued equals ChatMessage.QUEUED, bound in its string form.
	 */
	public static Cursor fetchQueuedMessages(SQLiteDatabase db) {
		return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_QUEUED + " = ? ORDER BY a." + KEY_CREATED + " ASC", new String[] { ChatMessage.QUEUED.toString() });
	}

	public Cursor fetchPendingMessages() {
		return fetchPendingMessages(mDb);
	}
    
    /**
     * Oldest-first messages whose _context is the literal 'pending'; this filter is separate from
     * the _queued flag.
     */
    public static Cursor fetchPendingMessages(SQLiteDatabase db) {
        return db.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES + " a WHERE a." + KEY_CONTEXT + " = ? ORDER BY a." + KEY_CREATED + " ASC", new String[] { "pending" });
    }

	/**
	 * Looks a message up by _id and returns null if none exists; msgID must be non-null, and
	 * displayed is not filled in.
	 */
	public ChatMessage loadMessage(Long msgID) {
		ChatMessage ret = null;
		Cursor c = mDb.rawQuery("SELECT a.* FROM "+DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_ROWID+"= ?", new String[] { msgID.toString() });
		if(c != null) {
			if(c.moveToFirst()) {
				ret = loadMessage(c);
			}
			c.close();
		}
		return ret;
	}

    public static ChatMessage loadMessage(Cursor c) {
        return DbAdapter.loadMessage(c, false);
    }
    
    /**
     * Reads the cursor's current row without moving it; the caller positions and closes the
     * cursor. Missing or NULL columns become null, except subtype, which defaults to 'url' when
     * type is 'url' and to 'text' otherwise. With markAsDisplayed, a null displayed becomes the
     * current time on the object only, and nothing is stored until saveMessage runs.
     */
    public static ChatMessage loadMessage(Cursor c, boolean markAsDisplayed) {
	    ChatMessage msg = new ChatMessage(null);
	    msg.id = getLong(c, KEY_ROWID);
	    msg.type = getString(c, KEY_TYPE);
	    msg.subtype = getString(c, KEY_SUBTYPE, ("url".equals(msg.type) ? "url" : "text"));
	    msg.context = getString(c, KEY_CONTEXT);
	    msg.remoteId = getString(c, KEY_REMOTE_ID);
	    msg.sender = getString(c, KEY_SENDER);
	    msg.from = getString(c, KEY_FROM);
	    msg.body = getString(c, KEY_BODY);
	    msg.created = getLong(c, KEY_CREATED);
	    Long up = getLong(c, KEY_UPDATED);
	    if(up != null) {
	    	msg.updated = up;
	    }
	    String d = getString(c, KEY_ATTRIBUTES);
	    // Any failure, including the cast when the text is valid JSON but not an object, is
	    // swallowed and leaves attributes as the ChatMessage constructor set it.
	    try {
	    	msg.attributes = (JSONObject)(new JSONTokener(d).nextValue());
	    } catch(Exception e) { }
	    msg.queued = getInteger(c, KEY_QUEUED);
	    msg.to = getString(c, KEY_TO);
	    msg.displayed = getLong(c, KEY_DISPLAYED);
	    if(markAsDisplayed && msg.displayed == null) {
	    	msg.displayed = System.currentTimeMillis();
	    }
	    return msg;
	}

    
    public boolean isOpen() {
    	return mDb.isOpen();
    }

	/**
	 * _created is unboxed into Time.set, so the row must have it, as the schema requires; updated
	 * becomes a Time only when the column has a value.
	 */
	public static Property loadProperty(Cursor data) {
		Property prop = new Property();
		prop.id = getLong(data, KEY_ROWID);
		prop.name = getString(data, KEY_NAME);
		prop.value = getString(data, KEY_VALUE);
		prop.created = new Time();
		prop.created.set(getLong(data, KEY_CREATED));
		Long up = getLong(data, KEY_UPDATED);
	    if(up != null) {
	    	prop.updated = new Time();
	    	prop.updated.set(up);
	    }
		return prop;
	}

	/**
	 * _rid is not unique, so when several rows match, the first row the query returns is loaded;
	 * returns null when there is no match.
	 */
	public ChatMessage loadMessageUsingRemoteID(String remoteID) {
		ChatMessage msg = null;
		Cursor c = mDb.rawQuery("SELECT a.* FROM "+DbAdapter.DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_REMOTE_ID+"= ?", new String[] { remoteID });
		if(c != null) {
			if(c.moveToFirst()) {
				msg = DbAdapter.loadMessage(c);
			}
			c.close();
		}
		return msg;
	}
	
	/**
	 * getColumnIndex returns -1 for a column absent from the result, as with older schemas during
	 * onUpgrade, and both that case and SQL NULL map to null instead of throwing.
	 */
	public static Long getLong(Cursor c, String key) {
	    int idx = c.getColumnIndex(key);
	    if (idx == -1 || c.isNull(idx)) return null;
	    return c.getLong(idx);
	}
	
	public static Integer getInteger(Cursor c, String key) {
	    int idx = c.getColumnIndex(key);
	    if (idx == -1 || c.isNull(idx)) return null;
	    return c.getInt(idx);
	}
	
	public static Double getDouble(Cursor c, String key) {
	    int idx = c.getColumnIndex(key);
	    if (idx == -1 || c.isNull(idx)) return null;
	    return c.getDouble(idx);
	}
	
	public static String getString(Cursor c, String key) {
	    return DbAdapter.getString(c, key, null);
	}

    /**
     * Returns def when the column is missing or NULL, which lets loadMessage supply a default
     * subtype.
     */
    public static String getString(Cursor c, String key, String def) {
        int idx = c.getColumnIndex(key);
        if (idx == -1 || c.isNull(idx)) return def;
        return c.getString(idx);
    }
}
