/*
 * Holds the record for a mid-size download: the URL, whether it redirects, the redirect URL, and
 * the storage path, with no thread or byte-range data.
 */
package com.zenlanor.takedownload;

public class DBInfo_MidFile
{
	public DBInfo_MidFile()
	{
	}
	public DBInfo_MidFile(String url, boolean isRedict, String redirectUrl, String downloadPath)
	{
		_url = url;
		_isRedirect = isRedict;
		_redirectUrl = redirectUrl;
		_downloadPath = downloadPath;
	}

	/** 下载路径 */
	public String _url;
	/** 是否重定向*/
	public boolean _isRedirect;
	/** 重定向的url*/
	public String _redirectUrl;
	/** 下载存储各分区的文件的路径*/
	public String _downloadPath;
}
