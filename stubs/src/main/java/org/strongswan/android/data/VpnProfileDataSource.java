/*
 * Stand-in for the strongSwan Android client's profile store
 * (org.strongswan.android.data.VpnProfileDataSource), which can't be had here. It keeps the profiles in
 * an SQLite database of the app.
 */
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores VPN profiles in the database "vpnprofiles.db". {@link #open()} must be called before the
 * other methods and {@link #close()} when done.
 */
public class VpnProfileDataSource {
    /** Column names; the first three are also the extras that start {@code CharonVpnService}. */
    public static final String KEY_ID = "_id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_NAME = "name";
    public static final String KEY_GATEWAY = "gateway";
    public static final String KEY_VPN_TYPE = "vpn_type";
    public static final String KEY_CERTIFICATE = "certificate";

    private static final String DATABASE_NAME = "vpnprofiles.db";
    private static final String TABLE_VPNPROFILE = "vpnprofile";
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_VPNPROFILE + " (" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_NAME + " TEXT NOT NULL, " +
            KEY_GATEWAY + " TEXT NOT NULL, " +
            KEY_VPN_TYPE + " TEXT NOT NULL, " +
            KEY_USERNAME + " TEXT, " +
            KEY_PASSWORD + " TEXT, " +
            KEY_CERTIFICATE + " TEXT)";

    private static final String[] ALL_COLUMNS = {KEY_ID, KEY_NAME, KEY_GATEWAY, KEY_VPN_TYPE,
            KEY_USERNAME, KEY_PASSWORD, KEY_CERTIFICATE};

    private final Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDatabase;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(CREATE_TABLE);
        }

        /**
         * Empty because this stub has a single schema version, whereas strongSwan's own profile
         * store alters the table here when upgrading from older versions.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }

    public VpnProfileDataSource(Context context) {
        mContext = context;
    }

    /**
     * Opens the database, creating it on first use.
     */
    public VpnProfileDataSource open() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext);
            mDatabase = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Stores the profile and sets its new id on it; returns null if it could not be stored.
     */
    public VpnProfile insertProfile(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, profile.getName());
        values.put(KEY_GATEWAY, profile.getGateway());
        values.put(KEY_VPN_TYPE, profile.getVpnType().name());
        values.put(KEY_USERNAME, profile.getUsername());
        values.put(KEY_PASSWORD, profile.getPassword());
        values.put(KEY_CERTIFICATE, profile.getCertificateAlias());
        long id = mDatabase.insert(TABLE_VPNPROFILE, null, values);
        if (id == -1) {
            return null;
        }
        profile.setId(id);
        return profile;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return mDatabase.delete(TABLE_VPNPROFILE, KEY_ID + " = ?",
                new String[]{String.valueOf(profile.getId())}) > 0;
    }

    /**
     * The stored profile with this id, or null.
     */
    public VpnProfile getVpnProfile(long id) {
        VpnProfile profile = null;
        Cursor cursor = mDatabase.query(TABLE_VPNPROFILE, ALL_COLUMNS, KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            profile = fromCursor(cursor);
        }
        cursor.close();
        return profile;
    }

    public List<VpnProfile> getAllVpnProfiles() {
        List<VpnProfile> profiles = new ArrayList<VpnProfile>();
        Cursor cursor = mDatabase.query(TABLE_VPNPROFILE, ALL_COLUMNS, null, null, null, null,
                KEY_ID);
        while (cursor.moveToNext()) {
            profiles.add(fromCursor(cursor));
        }
        cursor.close();
        return profiles;
    }

    private VpnProfile fromCursor(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        profile.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
        profile.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
        profile.setGateway(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GATEWAY)));
        profile.setVpnType(VpnType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_VPN_TYPE))));
        profile.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USERNAME)));
        profile.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PASSWORD)));
        profile.setCertificateAlias(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CERTIFICATE)));
        return profile;
    }
}
