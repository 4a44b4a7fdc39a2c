/*
 * Keeps one profiles table in an SQLite file opened through a private SQLiteOpenHelper. Callers
 * must call open before any insert, query or update, since all of them go through mDb, and call
 * close when done. open first makes sure the app can write the file, running chown and chmod as
 * root through ShellCommand if not. It then opens the database and lets checkDB add param4 to
 * param8 to a table created without them. Queries return cursors that the caller owns, with rows
 * sorted highest priority first.
 */
package com.valdaza.droidx.overclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DBHelper {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_PRIORITY = "priority";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_PROFILE_ID = "profile_id";
	public static final String KEY_MAX = "max";
	public static final String KEY_MIN = "min";
	public static final String KEY_GOVERNOR = "governor";
	public static final String KEY_PARAM1 = "param1";
	public static final String KEY_PARAM2 = "param2";
	public static final String KEY_PARAM3 = "param3";
	public static final String KEY_PARAM4 = "param4";
	public static final String KEY_PARAM5 = "param5";
	public static final String KEY_PARAM6 = "param6";
	public static final String KEY_PARAM7 = "param7";
	public static final String KEY_PARAM8 = "param8";
	/**
	 * Overwritten by Overclock.applyTheme with the real folder of the database. open joins it
	 * directly to DATABASE_NAME for the chown and chmod paths, so it must end in '/'.
	 */
	static String DATABASE_PATH = "/data/data/com.valdaza.droidx.overclock/databases/";
	static final String DATABASE_NAME = "profiles.dx2db";
	static final String DATABASE_TABLE = "profiles";
	private static final int DATABASE_VERSION = 1;
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Helper class
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the file has no table yet. The schema already holds param1 to param8, so
		 * checkDB finds param4 and changes nothing in a fresh database.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			if (Log.isDebug()) {
				Log.d("SQL - onCreate: create table " + DATABASE_TABLE + "( "
						+ KEY_ROWID + " integer primary key autoincrement, "
						+ KEY_PRIORITY + " integer, " + KEY_ENABLED + " integer, " + KEY_PROFILE_ID + " integer, " + KEY_MAX
						+ " integer, " + KEY_MIN + " integer, " + KEY_GOVERNOR
						+ " text, " + KEY_PARAM1 + " integer, " + KEY_PARAM2
						+ " integer, " + KEY_PARAM3 + " integer, " + KEY_PARAM4
						+ " integer, " + KEY_PARAM5 + " integer, " + KEY_PARAM6
						+ " integer, " + KEY_PARAM7 + " integer, " + KEY_PARAM8
						+ " integer" + ");");
			}

			db.execSQL("create table " + DATABASE_TABLE + "( " + KEY_ROWID
					+ " integer primary key autoincrement, " + KEY_PRIORITY
					+ " integer, " + KEY_ENABLED + " integer, " + KEY_PROFILE_ID + " integer, " + KEY_MAX
					+ " integer, " + KEY_MIN + " integer, " + KEY_GOVERNOR
					+ " text, " + KEY_PARAM1 + " integer, " + KEY_PARAM2
					+ " integer, " + KEY_PARAM3 + " integer, " + KEY_PARAM4
					+ " integer, " + KEY_PARAM5 + " integer, " + KEY_PARAM6
					+ " integer, " + KEY_PARAM7 + " integer, " + KEY_PARAM8
					+ " integer" + ");");
		}

		/**
		 * Left empty: with DATABASE_VERSION at 1 it is not reached, and older tables are brought
		 * up to date by checkDB on every open instead.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	public DBHelper(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Closes through the helper only once open has set mDb; calling it before open does nothing.
	 */
	public void close() {
		if (mDb != null)
			mDbHelper.close();
	}

	/**
	 * Returns true when the query finds no row and false when it finds one, so checkDB reads true
	 * as "the column is missing". The cursor is closed on both paths.
	 */
	private boolean field_exists(String query) {
		Cursor mCursor = mDb.rawQuery(query, null);
		if (mCursor != null && mCursor.moveToFirst()) {
			mCursor.close();
			return false;
		}
		mCursor.close();
		return true;
	}

	/**
	 * Looks in sqlite_master for the table's CREATE statement containing param4. With no match the
	 * five newer columns are added: param4 and param5 as NOT NULL defaulting to 0 so existing rows
	 * get a value, and param6 to param8 as nullable. Returns true only when it altered the table.
	 */
	private boolean checkDB() {
		boolean dbupdated = false;
		String query = "select * from sqlite_master where name = '"
				+ DATABASE_TABLE + "' and " + "sql like '%" + KEY_PARAM4
				+ "%' ";

		if (field_exists(query)) {
			// Do needed changes
			mDb.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM4 + " INTEGER NOT NULL DEFAULT '0';");
			mDb.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM5 + " INTEGER NOT NULL DEFAULT '0';");
			mDb.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM6 + " INTEGER;");
			mDb.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM7 + " INTEGER;");
			mDb.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM8 + " INTEGER;");

			// set the new db to true
			dbupdated = true;
		}
		return dbupdated;
	}

	/**
	 * param6 to param8 are not written, so new rows leave them null. insert returns the new row
	 * id, or -1 when SQLite rejects the row.
	 */
	public long createProfile(int priority, int enabled, int profile_id, int max, int min,
			String governor, int param1, int param2, int param3, int param4,
			int param5) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PARAM5, param5);
		initialValues.put(KEY_PARAM4, param4);
		initialValues.put(KEY_PARAM3, param3);
		initialValues.put(KEY_PARAM2, param2);
		initialValues.put(KEY_PARAM1, param1);
		initialValues.put(KEY_GOVERNOR, governor);
		initialValues.put(KEY_MIN, min);
		initialValues.put(KEY_MAX, max);
		initialValues.put(KEY_PROFILE_ID, profile_id);
		initialValues.put(KEY_ENABLED, enabled);
		initialValues.put(KEY_PRIORITY, priority);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * True only when a row with that _id existed and was removed.
	 */
	public boolean deleteProfile(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Every row with _id and param1 to param5, highest priority first; param6 to param8 are not
	 * fetched.
	 */
	public Cursor fetchAllProfiles() {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_PRIORITY,
				KEY_ENABLED, KEY_PROFILE_ID, KEY_MAX, KEY_MIN, KEY_GOVERNOR,
				KEY_PARAM1, KEY_PARAM2, KEY_PARAM3, KEY_PARAM4, KEY_PARAM5 },
				null, null, null, null, KEY_PRIORITY + " DESC");
	}

	/**
	 * The cursor is moved to its first row before it is returned. When no row has that _id the
	 * cursor is empty, and the caller must check before reading.
	 */
	public Cursor fetchProfile(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_PRIORITY, KEY_ENABLED, KEY_PROFILE_ID,
				KEY_MAX, KEY_MIN, KEY_GOVERNOR, KEY_PARAM1, KEY_PARAM2,
				KEY_PARAM3, KEY_PARAM4, KEY_PARAM5 }, KEY_ROWID + "=" + rowId, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * LIKE compares the enabled value as text, so 1 matches and 0 does not, but 10 or 12 would
	 * also match. _id is left out of the columns.
	 */
	public Cursor fetchService() {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_PRIORITY,
				KEY_ENABLED, KEY_PROFILE_ID, KEY_MAX, KEY_MIN, KEY_GOVERNOR, KEY_PARAM1,
				KEY_PARAM2, KEY_PARAM3, KEY_PARAM4, KEY_PARAM5 },
				KEY_ENABLED + " LIKE '1%'", null, null, null,
				KEY_PRIORITY + " DESC");
	}

	/**
	 * Calling open again first closes the previous helper, so only one connection is held. The
	 * permission step runs before getWritableDatabase, which needs write access to the file.
	 * checkDB runs on every open, readable or writable.
	 */
	public DBHelper open(Boolean writable) throws SQLException {

		if (mDb != null) {
			mDbHelper.close();
		}

		File dbfile = mCtx.getDatabasePath(DATABASE_NAME);

		// canWrite is also false when the file does not exist yet. The chown and chmod then act on
		// a missing path, and the helper creates the file as usual.
		if (dbfile.canWrite() != true) {
			// Permissions are not correct: the file should be the app's own, mode 660
			Log.i("SQL - Fixing permissions on DB file");
			int uid = android.os.Process.myUid();
			new ShellCommand().su.runWaitFor("busybox chown " + uid + ":" + uid + " " + DATABASE_PATH + DATABASE_NAME
					+ " && busybox chmod 660 " + DATABASE_PATH + DATABASE_NAME);
		}

		mDbHelper = new DatabaseHelper(mCtx);
		if (writable == true) {
			mDb = mDbHelper.getWritableDatabase();
		} else {
			mDb = mDbHelper.getReadableDatabase();
		}
		boolean dbupdated;
		// check if database needs upgrading and do so if it needs
		dbupdated = checkDB();

		if (dbupdated) {
			Log.i("Database Upgraded");
		}
		return this;
	}

	/**
	 * Changes only enabled; the other columns keep their values.
	 */
	public boolean updateEnable(long rowId, int enable) {
		ContentValues args = new ContentValues();
		args.put(KEY_ENABLED, enable);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Rewrites every column except _id and param6 to param8. Returns false when no row has that
	 * _id.
	 */
	public boolean updateProfile(long rowId, int priority, int enable, int profile_id, int max, int min,
			String governor, int param1, int param2, int param3, int param4,
			int param5) {
		ContentValues args = new ContentValues();
		args.put(KEY_PARAM5, param5);
		args.put(KEY_PARAM4, param4);
		args.put(KEY_PARAM3, param3);
		args.put(KEY_PARAM2, param2);
		args.put(KEY_PARAM1, param1);
		args.put(KEY_GOVERNOR, governor);
		args.put(KEY_MIN, min);
		args.put(KEY_MAX, max);
		args.put(KEY_PROFILE_ID, profile_id);
		args.put(KEY_ENABLED, enable);
		args.put(KEY_PRIORITY, priority);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

}
