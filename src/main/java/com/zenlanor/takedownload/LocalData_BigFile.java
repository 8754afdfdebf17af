/*
 * Stores and reads per-thread progress rows for multi-part downloads in the thread_info table, one
 * row per thread of a URL, with its byte range and the amount finished. Each data method is
 * synchronized and opens the database through getWritableDatabase or getReadableDatabase, which
 * first raises the shared count in OpenSQLUtils_BigFile. In its finally block, each method then
 * calls closeDatabase, which lowers that count and closes the shared helper once it reaches zero.
 * Every open is therefore paired with one release, and SQLite errors are logged rather than
 * thrown, leaving callers with an empty list, false or no change.
 */
package com.zenlanor.takedownload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

/**
 * 大文件本地库
 */
 class LocalData_BigFile {

	/**
	 * Shared singleton from MySQLiteOpenHelper_BigFile; clear sets it to null once the release
	 * there has closed it.
	 */
	private MySQLiteOpenHelper_BigFile _dbHelper = null;
	
	public LocalData_BigFile(Context context) {
		this._dbHelper = MySQLiteOpenHelper_BigFile.getInstance(context);
	}

	/**
	 * The count is raised before the open, so the closeDatabase call in each data method's finally
	 * block balances it even when the open throws.
	 */
	protected synchronized SQLiteDatabase getWritableDatabase()
	{
		OpenSQLUtils_BigFile.requireConnection();
		return this._dbHelper.getWritableDatabase();
	}

	protected synchronized SQLiteDatabase getReadableDatabase()
	{
		OpenSQLUtils_BigFile.requireConnection();
		return this._dbHelper.getReadableDatabase();
	}

	/**
	 * Closing goes by count, not by the given db: the count drops by one, and the shared helper
	 * closes only when the count is zero or below.
	 */
	protected synchronized void closeDatabase(SQLiteDatabase db)
	{
		OpenSQLUtils_BigFile.releaseHelper(this._dbHelper);
	}

	/**
	 * Null and already-closed cursors are skipped, and an error from close is logged, so the
	 * finally blocks still reach closeDatabase.
	 */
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
	 * Drops one count; if that closes the helper, this object stops holding it.
	 */
	public synchronized void clear() {
		if (OpenSQLUtils_BigFile.releaseHelper(this._dbHelper))
			this._dbHelper = null;
	}

	/**
	 * 插入
	 */
	public synchronized void insertData(DBInfo_BigFile data) {
		// Declared outside the try so that the finally block runs closeDatabase even if
		// getWritableDatabase throws after the count was raised.
		SQLiteDatabase writeDb = null;
		try {
			writeDb = getWritableDatabase();
			// These keys must match the column names in SQL_CREATE of MySQLiteOpenHelper_BigFile.
			ContentValues cv = new ContentValues();
			cv.put("thread_id", data._threadId);
			cv.put("url", data._url);
			cv.put("downloadPath", data._downloadPath);
			cv.put("startPos", data._start);
			cv.put("endPos", data._end);
			cv.put("finished", data._finished);
			// Nothing checks for uniqueness, so a second insert for the same url and thread adds
			// another row, and queryDatas returns both.
			writeDb.insert("thread_info", null, cv);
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
			// Removes the rows of every thread for this URL at once.
			writeDb.delete("thread_info",
					"url = ?", new String[] { url });
		} catch (SQLiteException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		}finally{
			closeDatabase(writeDb);
		}
	}

	/**
	 * 更新
	 */
	public synchronized void updateData(String url, int thread_id, long finished) {
		SQLiteDatabase writeDb = null;
		try {
			writeDb = getWritableDatabase();
			// Only finished changes, while startPos and endPos keep their inserted values; if no
			// row matches both url and thread_id, nothing is written.
			writeDb.execSQL("update thread_info set finished = ? where url = ? and thread_id = ?",
					new Object[] {finished, url, thread_id});
		} catch (SQLiteException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		}finally{
			closeDatabase(writeDb);
		}

	}

	/**
	 * 查询大文件记录
	 */
	public synchronized List<DBInfo_BigFile> queryDatas(String url) {
		// Returned even after an error, so callers see an empty list both when no rows exist and
		// when the query fails.
		List<DBInfo_BigFile> list = new ArrayList<DBInfo_BigFile>();
		SQLiteDatabase readDb = null;
		Cursor cursor = null;
		try {
			readDb = getReadableDatabase();
			cursor = readDb.query("thread_info", null,
					"url = ?", 
					new String[]{url}, 
					null, null, null);
			// One entry per matching thread row, in the order SQLite yields them, since no
			// ordering is requested.
			while (cursor.moveToNext()) {
				DBInfo_BigFile data = new DBInfo_BigFile();
				data._threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
				data._url = cursor.getString(cursor.getColumnIndex("url"));
				data._downloadPath = cursor.getString(cursor.getColumnIndex("downloadPath"));
				data._start = cursor.getLong(cursor.getColumnIndex("startPos"));
				data._end = cursor.getLong(cursor.getColumnIndex("endPos"));
				data._finished = cursor.getLong(cursor.getColumnIndex("finished"));
				list.add(data);
			}
		} catch (SQLiteException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		}catch (IllegalStateException e) {
			MyLog.i("insertData, exception message:" + e.getMessage());
		} finally {
			// The cursor is closed before the count is released.
			closeCursor(cursor);
			closeDatabase(readDb);
		}
		return list;
	}

	/**
	 * 判断记录是否存在
	 */
	public synchronized boolean isExists(String url, int threadId) {
		SQLiteDatabase readDb = null;
		Cursor cursor = null;
		boolean result = false;
		try {
			readDb = getReadableDatabase();
			cursor = readDb.query("thread_info", null,
					"url = ? and thread_id = ?",
			new String[]{url, threadId+""}, null, null, null);
			result = cursor.moveToNext();
		} catch (SQLiteException e) {
			MyLog.i("999999999999999, exception message:" + e.getMessage());
		}finally{
			closeCursor(cursor);
			closeDatabase(readDb);
		}
		return result;
	}
	
	/**
	 * <p>
	 * 判断下载记录是否存在<br/>
	 * </p>
	 * @param url 下载地址
	 * @param filePath 指定文件下载路径
	 * @return 存在返回true
	 */
	public synchronized boolean isExists(String url, String filePath, int threadId) {
		SQLiteDatabase readDb = null;
		Cursor cursor = null;
		boolean result = false;
		try {
			readDb = getReadableDatabase();
			cursor = readDb.query("thread_info", null,
					"url = ? and downloadPath = ? and thread_id = ?",
			new String[]{url, filePath, threadId+""}, null, null, null);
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
