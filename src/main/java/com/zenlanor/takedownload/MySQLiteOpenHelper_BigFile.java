/*
 * Opens download.db, which holds the thread_info progress table, through one process-wide helper
 * that getInstance builds lazily. Every LocalData_BigFile shares this instance, so closing it
 * affects all of them; the counter in OpenSQLUtils_BigFile decides when close runs.
 */
package com.zenlanor.takedownload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 大文件本地库
 */
public class MySQLiteOpenHelper_BigFile extends SQLiteOpenHelper {

	/**
	 * volatile, so the unlocked first check in getInstance sees a fully built helper that another
	 * thread published.
	 */
	private static volatile MySQLiteOpenHelper_BigFile sInstance;
	
	private volatile boolean isOpen = true;
	
	public MySQLiteOpenHelper_BigFile(Context ctx, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(ctx, name, factory, version);
	}

	public MySQLiteOpenHelper_BigFile(Context ctx, int version) {
		this(ctx, DB_NAME, null, version);
	}

	  /**
     * Get the singleton of MySQLiteOpenHelper.
     * @return sInstance
     */
    public static MySQLiteOpenHelper_BigFile getInstance(Context context) {
        // Double-checked locking on SQLiteOpenHelper.class, so only the first caller's context is
        // used to build the helper.
        if (sInstance == null) {
			synchronized (SQLiteOpenHelper.class) {
				if (sInstance == null) {
					sInstance = new MySQLiteOpenHelper_BigFile(context, DB_VERSION);
				}
			}
        }
        return sInstance;
    }
	
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "download.db";
	private static final String  SQL_CREATE_OLD = "create table thread_info(id integer primary key autoincrement, thread_id integer,"
			+ "url text, startPos integer, endPos integer, finished integer)";
	/**
	 * Current schema including downloadPath; LocalData_BigFile reads and writes these column
	 * names.
	 */
	private static final String  SQL_CREATE = "create table thread_info(id integer primary key autoincrement, thread_id integer,"
			+ "url text, downloadPath text, startPos integer, endPos integer, finished integer)";
	private static final String SQL_DROP = "drop table if exists thread_info";

	@Override
	public void onCreate(SQLiteDatabase db) {
		MyLog.i("----------MySQLiteOpenHelper:onCreate----------");
		db.execSQL(SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.i("-----------MySQLiteOpenHelper:onUpgrade----------");
		// Any version change drops the table along with all saved progress, then recreates it with
		// the current schema.
		db.execSQL(SQL_DROP);
		db.execSQL(SQL_CREATE);
	}

	@Override
	public synchronized void close() {
		super.close();
		
		// isOpen is set only after the framework close has returned.
		isOpen = false;
	}
	
}
