/*
 * Opens the separate download_midfile.db database and its file_info table through one process-wide
 * helper that getInstance builds lazily. LocalData_MidFile uses this helper, and
 * OpenSQLUtils_MidFile closes it when its count reaches zero.
 */
package com.zenlanor.takedownload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper_MidFile extends SQLiteOpenHelper {

	/**
	 * volatile, so the unlocked first check in getInstance sees a fully constructed helper.
	 */
	private static volatile MySQLiteOpenHelper_MidFile sInstance;
	
	private volatile boolean isOpen = true;
	
	public MySQLiteOpenHelper_MidFile(Context ctx, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(ctx, name, factory, version);
	}

	public MySQLiteOpenHelper_MidFile(Context ctx, int version) {
		this(ctx, DB_NAME, null, version);
	}

	  /**
     * Get the singleton of MySQLiteOpenHelper.
     * @return sInstance
     */
    public static MySQLiteOpenHelper_MidFile getInstance(Context context) {
        if (sInstance == null) {
			// The lock is on SQLiteOpenHelper.class, the same lock the per-thread helper uses, so
			// building either helper briefly blocks the other.
			synchronized (SQLiteOpenHelper.class) {
				if (sInstance == null) {
					sInstance = new MySQLiteOpenHelper_MidFile(context, DB_VERSION);
				}
			}
        }
        return sInstance;
    }
	
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "download_midfile.db";
	/**
	 * The table has a finished column, but LocalData_MidFile never writes to it.
	 */
	private static final String  SQL_CREATE = "create table file_info(id integer primary key autoincrement, "
			+ "url text, downloadPath text, finished integer)";
	private static final String SQL_DROP = "drop table if exists file_info";

	@Override
	public void onCreate(SQLiteDatabase db) {
		MyLog.i("----------MySQLiteOpenHelper_MidFile:onCreate----------");
		db.execSQL(SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.i("-----------MySQLiteOpenHelper_MidFile:onUpgrade----------");
		// An upgrade discards all stored file records and recreates the empty table.
		db.execSQL(SQL_DROP);
		db.execSQL(SQL_CREATE);
	}

	@Override
	public synchronized void close() {
		super.close();
		
		isOpen = false;
	
	}
	
}
