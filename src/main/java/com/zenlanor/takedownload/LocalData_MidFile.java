/*
 * Keeps one record per downloaded URL, with its save path, in the file_info table of a separate
 * database, using the same open, count and release pattern as the per-thread store. Each
 * synchronized method opens the database through the counter in OpenSQLUtils_MidFile and runs one
 * statement. It releases in finally, which closes the shared MySQLiteOpenHelper_MidFile when the
 * count reaches zero. SQLite errors are logged and result in no change, null or false.
 */
package com.zenlanor.takedownload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * 中型文件本地库
 */
class LocalData_MidFile {
	
	private MySQLiteOpenHelper_MidFile _dbHelper = null;
	
	public LocalData_MidFile(Context context) {
		this._dbHelper = MySQLiteOpenHelper_MidFile.getInstance(context);
	}

	protected synchronized SQLiteDatabase getWritableDatabase()
	{
		OpenSQLUtils_MidFile.requireConnection();
		return this._dbHelper.getWritableDatabase();
	}

	protected synchronized SQLiteDatabase getReadableDatabase()
	{
		OpenSQLUtils_MidFile.requireConnection();
		return this._dbHelper.getReadableDatabase();
	}

	/**
	 * Lowers the shared count and closes the helper only when the count is zero or below; the
	 * given db is not used.
	 */
	protected synchronized void closeDatabase(SQLiteDatabase db)
	{
		OpenSQLUtils_MidFile.releaseHelper(this._dbHelper);
	}

	protected synchronized void closeCursor(Cursor cursor)
	{
		if(cursor != null && !cursor.isClosed())
			try
			{
				cursor.close();
			}
			catch (Throwable e)
			{
				MyLog.d("Couldn't close cursor correctly");
			}
	}

	/**
	 * 关闭数据库连接
	 */
	public synchronized void clear() {
		if (OpenSQLUtils_MidFile.releaseHelper(this._dbHelper))
			this._dbHelper = null;
	}
	
	/**
	 * 插入
	 */
	public synchronized void insertData(DBInfo_MidFile data) {
		SQLiteDatabase writeDb = null;
		try {
			writeDb = getWritableDatabase();
			// Only url and downloadPath are written, so the finished column of a new row stays
			// null.
			ContentValues cv = new ContentValues();
			cv.put("url", data._url);
			cv.put("downloadPath", data._downloadPath);
			writeDb.insert("file_info", null, cv);
		} catch (SQLiteException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		}finally{
			closeDatabase(writeDb);
		}
	}
	
	/**
	 * 删除记录
	 */
	public synchronized void deleteData(String url) {
		SQLiteDatabase writeDb = null;
		try {
			writeDb = getWritableDatabase();
			// Removes every row stored for this URL.
			writeDb.delete("file_info",
					"url = ?", new String[] { url });
		} catch (SQLiteException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		}finally{
			closeDatabase(writeDb);
		}
	}
	
	/**
	 * 查询
	 */
	public synchronized DBInfo_MidFile queryDatas(String url) {
		SQLiteDatabase readDb = null;
		Cursor cursor = null;
		try {
			readDb = getReadableDatabase();
			cursor = readDb.query("file_info", null,
					"url = ?", 
					new String[]{url}, 
					null, null, null);
			// Returns the first matching row on the loop's first pass, and the finally block still
			// closes the cursor and releases the count before the value leaves.
			while (cursor.moveToNext()) {
				DBInfo_MidFile data = new DBInfo_MidFile();
				data._url = cursor.getString(cursor.getColumnIndex("url"));
				data._downloadPath = cursor.getString(cursor.getColumnIndex("downloadPath"));
				return data;
			}
		} catch (SQLiteException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		}catch (IllegalStateException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		} finally {
			closeCursor(cursor);
			closeDatabase(readDb);
		}
		// Reached when no row matches or a query error was caught.
		return null;
	}
	
	/**
	 * <p>
	 * 判断下载记录是否存在<br/>
	 * </p>
	 * @param url 下载地址
	 * @return 存在返回true
	 */
	public synchronized boolean isExists(String url) {
		SQLiteDatabase readDb = null;
		Cursor cursor = null;
		boolean result = false;
		try {
			readDb = getReadableDatabase();
			cursor = readDb.query("file_info", null,
					"url = ?", 
			new String[]{url}, null, null, null);
			// True when at least one row for the URL exists.
			result = cursor.moveToNext();
		} catch (SQLiteException e) {
			MyLog.i("999999999999999, exception message:" + e.getMessage());
		}finally{
			closeCursor(cursor);
			closeDatabase(readDb);
		}
		return result;
	}
}
