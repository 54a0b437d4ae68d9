/*
 * SQLite store of beacons, one row per beacon in a single table of database version 1. Call open
 * before any query or write, because mDatabase stays null until then, and call close when done.
 * disableAllBeacons clears every enabled flag, and addBeacon or updateBeacon then rewrite rows by
 * id. Run in that order, rows that are not rewritten are kept but stay disabled.
 */
package ixdevel.tiotom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local table of the beacons listed in the app config; _id is the config's beacon id.
 */
public class DBBeaconsAdapter {

	private static final String TABLE = "beacons";

	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;

	public DBBeaconsAdapter(Context context) {
		mHelper = new SQLiteOpenHelper(context, "beacons.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// _id is an INTEGER PRIMARY KEY, so it must be unique. Inserting an id that
				// already exists makes SQLiteDatabase.insert return -1 rather than throw, which is
				// why existing ids go through updateBeacon.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		mDatabase = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// A boolean is stored as 1 or 0 in the INTEGER column, and the null where clause applies
		// the change to every row.
		values.put("enabled", false);
		mDatabase.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Returns all rows with all columns and no ordering. The caller owns the cursor.
		return mDatabase.query(TABLE, null, null, null, null, null, null);
	}

	public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		mDatabase.insert(TABLE, null, beaconValues(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout));
	}

	public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		// Matches on _id and writes the same _id back. If no row has that id, nothing changes and
		// no row is added.
		mDatabase.update(TABLE, beaconValues(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout), "_id = ?", new String[] { String.valueOf(id) });
	}

	private ContentValues beaconValues(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
