/*
 * Holds one record for a big-file download: the URL, redirect data, partition file path, and a
 * start, end and finished byte position for one thread id.
 */
package com.zenlanor.takedownload;

public class DBInfo_BigFile
{
	public DBInfo_BigFile()
	{
	}
	/**
	 * Copies each argument into the field of the same role without checking, so the positions hold
	 * whatever the caller passes.
	 */
	public DBInfo_BigFile(int id, String url, boolean isRedict, String redirectUrl,String downloadPath,
			long start, long end, long finished)
	{
		_threadId = id;
		_url = url;
		_isRedirect = isRedict;
		_redirectUrl = redirectUrl;
		_downloadPath = downloadPath;
		_start = start;
		_end = end;
		_finished = finished;
	}

	/** id */
	public int _threadId;
	/** 下载路径 */
	public String _url;
	/** 是否重定向*/
	public boolean _isRedirect;
	/** 重定向的url*/
	public String _redirectUrl;
	/** 下载存储各分区的文件的路径*/
	public String _downloadPath;
	/** 开始位置 */
	public long _start;
	/** 结束位置 */
	public long _end;
	/** 完成度 */
	public long _finished;
}
