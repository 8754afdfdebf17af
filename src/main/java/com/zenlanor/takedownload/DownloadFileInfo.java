/*
 * Describes one download task: ids, URLs, paths, lengths, progress, priority and error count. The
 * main constructor derives three extra fields from its inputs: a size class from the notify-bar
 * length, a folder path cut from the local path, and a file name cut from the URL. The copy
 * constructor carries those derived fields across without working them out again.
 */
package com.zenlanor.takedownload;

public class DownloadFileInfo
{

	public DownloadFileInfo(int downloadId, String url, boolean isRedirect, String redictUrl,String downloadPath, 
			long fileLengthForNotifyBar, String tag,
			int priority, long realFileLength, long finished,int downloadErrorCount)
	{
		_downloadId = downloadId;
		_url = url;
		_isRedirect = isRedirect;
		_redirectUrl = redictUrl;
		_downloadPath = downloadPath;
		_fileLengthForNotifyBar = fileLengthForNotifyBar;
		
		//下载引擎采用通知栏的的下载大小作为是否是大文件的标准
		if(_fileLengthForNotifyBar <= TakeDownloadEngine.GetInstance().GetFileSizeForSmallFile())
		{
			_fileType = Constants.FileType_SmallFile;
		}
		else if(_fileLengthForNotifyBar >= TakeDownloadEngine.GetInstance().GetFileSizeForBigFile())
		{
			_fileType = Constants.FileType_BigFile;
		}
		else
		{
			_fileType = Constants.FileType_MidFile;
		}
		
		_tag = tag;
		_priority = priority;
		_realfileLength = realFileLength;
		_finished = finished;
		//截断相对路径
		_relativePath = GetRelativePath(downloadPath);
		//截断文件名称
		_fileName = GetFileName(url);
		
		_downloadErrorCount = downloadErrorCount;

	}

	/**
	 * Copies every field one by one, including the derived type, path and name. String fields end
	 * up pointing at the same objects.
	 */
	public DownloadFileInfo(DownloadFileInfo downloadFileInfo)
	{
		_downloadId = downloadFileInfo._downloadId;
		_url = downloadFileInfo._url;
		_downloadPath = downloadFileInfo._downloadPath;
		_fileLengthForNotifyBar = downloadFileInfo._fileLengthForNotifyBar;
		_fileType =downloadFileInfo._fileType;
		_tag = downloadFileInfo._tag;
		_priority = downloadFileInfo._priority;
		_isRedirect = downloadFileInfo._isRedirect;
		_redirectUrl = downloadFileInfo._redirectUrl;
		_realfileLength = downloadFileInfo._realfileLength;
		_finished = downloadFileInfo._finished;
		_relativePath = downloadFileInfo._relativePath;
		_fileName = downloadFileInfo._fileName;
		_downloadErrorCount = downloadFileInfo._downloadErrorCount;

	}
	/**
	 * Leaves every field at its default value, so _fileType is 0 and matches none of the file-type
	 * constants.
	 */
	public DownloadFileInfo()
	{
		
	}
	
	/**
	 * "/sdcard/dl/My.apk" gives "/sdcard/dl", and "/x" gives "". An empty path or one with no "/"
	 * gives null, and a null path throws NullPointerException.
	 */
	private String GetRelativePath(String absolutePath)
	{
	    if(absolutePath.isEmpty()){
	        return null;
	    }
	    int index=absolutePath.lastIndexOf("/");
	    if(index<0){
	        return null;
	    }
	    return absolutePath.substring(0,index);
	}
	
	private String GetFileName(String url)
	{
	    int index=url.lastIndexOf("/");
	    return url.substring(index + 1);
	}

	/** 下载ID */
	public int _downloadId;
	/** 下载路径 */
	public String _url;
	/** 是否重定向*/
	public boolean _isRedirect;
	/** 重定向的url*/
	public String _redirectUrl;
	/** 本地路径 */
	public String _downloadPath;
	/** 应该用于通知栏进度计算的普通下载任务的fileLength*/
	public long _fileLengthForNotifyBar;
	/** 真实的下载文件大小*/
	public long _realfileLength;
	/** 已下载的文件大小*/
	public long _finished;
	/** 文件存储类型( 1小文件； 2中文件； 3大文件)*/
	public int _fileType;
	/** 标签 */
	public String _tag;
    /** 优先级 */
    public int _priority;
    /** 相对路径 downloadPath的相对路径*/
    public String _relativePath;
    /** 文件名 (My.apk)*/
    public String _fileName;
    /** 错误次数*/
    public int _downloadErrorCount;

};
