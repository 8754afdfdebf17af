/*
 * Downloads one file over HTTP with resume support, keeping a record per URL in the engine's
 * _localData_midFile store so that a later run continues from the bytes already on disk.
 * download() matches that record against the file, then hands a DownloadThread to the engine. The
 * thread sends a Range request, writes the body to the file and raises _fileInfo._finished as
 * bytes arrive. The thread only sets flags; tick() calls checkAllFinished(), which deletes the
 * record and sends the success message. pause() and processError() stop the read loop through
 * volatile flags that the loop checks before each read.
 */
package com.zenlanor.takedownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask_MidFile extends DownloadTaskBase
{
	/**
	 * Shared with the inner thread, which reads its paths and adds to _finished while holding a
	 * lock on this object; clear() sets it to null.
	 */
	private DownloadFileInfo _fileInfo = null;
	
	/**
	 * When above 0, the thread reports each read's byte count to the engine through PushReadBytes.
	 */
	private int _maxBandwidth = 0;

	/**
	 * Volatile so that the download thread sees a pause set from another thread; once true, the
	 * read loop exits on its next pass, and this class never resets it.
	 */
	private volatile boolean _isPause = false;

	/**
	 * Milliseconds the read loop sleeps before every read; 0 means it does not wait.
	 */
	private long _sleepTime = 0;

	private DownloadThread _thread = null;
	
	public DownloadTask_MidFile(DownloadFileInfo fileInfo, int maxBandwidth)
	{
		this._fileInfo = fileInfo;
		this._maxBandwidth = maxBandwidth;
	}

	@Override
	public void download() 
	{
		// Without the record store nothing happens: no thread is started and no start message is
		// sent.
		if(TakeDownloadEngine.GetInstance()._localData_midFile == null)
			return;
		
		if(TakeDownloadEngine.GetInstance()._localData_midFile != null)
		{
			DBInfo_MidFile dbInfo = TakeDownloadEngine.GetInstance()._localData_midFile.queryDatas(_fileInfo._url);
			if(dbInfo != null)
			{
				// 说明本地下载路径已改变
				if(!dbInfo._downloadPath.equals(_fileInfo._downloadPath))
				{
					// The stored record points to a different path, so the record and both files
					// are removed, and the code below then treats the task as new.
					TakeDownloadEngine.GetInstance()._localData_midFile.deleteData(_fileInfo._url);
					FileUtils.delete(_fileInfo._downloadPath);
					FileUtils.delete(dbInfo._downloadPath);
				}
			}
		}
		
		DBInfo_MidFile dbFileInfo = null;
		
		boolean isDataExist = false;
		if(TakeDownloadEngine.GetInstance()._localData_midFile != null)
			isDataExist = TakeDownloadEngine.GetInstance()._localData_midFile.isExists(_fileInfo._url);
		
		// 如果数据库中保存有此记录
		if(isDataExist)
		{
			if(TakeDownloadEngine.GetInstance()._localData_midFile != null)
				dbFileInfo = TakeDownloadEngine.GetInstance()._localData_midFile.queryDatas(_fileInfo._url);
			
			// 进一步检查文件是否存在于指定目录
			File file = new File(dbFileInfo._downloadPath);
			if(file.exists())
			{
				// Resume point is the size of the file on disk; for example, 4096 bytes gives
				// _finished = 4096, and the thread later asks for "bytes=4096-".
				long fileSize = FileUtils.getFileSize(dbFileInfo._downloadPath);
				_fileInfo._finished = fileSize;
			}
			else
			{
				// 删除旧有的记录
				_fileInfo._finished = 0;	

				if(TakeDownloadEngine.GetInstance()._localData_midFile != null)
				{
					// The record exists but its file is gone, so it is replaced with a fresh
					// record built from the current info and the download restarts at byte 0.
					TakeDownloadEngine.GetInstance()._localData_midFile.deleteData(dbFileInfo._url);	
					
					// 重新保存一下数据
					dbFileInfo = new DBInfo_MidFile(_fileInfo._url, _fileInfo._isRedirect, _fileInfo._redirectUrl, _fileInfo._downloadPath);
					TakeDownloadEngine.GetInstance()._localData_midFile.insertData(dbFileInfo);
				}
			}
		}
		else
		{
			// 先判断文件是否存在，如果存在，先删除此文件
			File fileTemp = new File(_fileInfo._downloadPath);
			// With no record, any file already at the path has no known offset, so it is deleted
			// before starting from 0.
			if(fileTemp.exists())
				FileUtils.delete(_fileInfo._downloadPath);
			
			// 当前已下载字节数为0
			_fileInfo._finished = 0;
			
			// 将创建的任务保存到数据库中
			dbFileInfo = new DBInfo_MidFile(_fileInfo._url, _fileInfo._isRedirect, _fileInfo._redirectUrl, _fileInfo._downloadPath);
			
			if(TakeDownloadEngine.GetInstance()._localData_midFile != null)
			{
				TakeDownloadEngine.GetInstance()._localData_midFile.insertData(dbFileInfo);	
			}
		}
		
		// The thread takes the record for the URL, redirect and target path, but reads _fileInfo
		// from this outer instance.
		_thread = new DownloadThread(dbFileInfo, _maxBandwidth);
		TakeDownloadEngine.GetInstance().ExecuteThread(_thread);
		
		DownloadMessageInfo msg = new DownloadMessageInfo();
		msg.fileInfo = _fileInfo;
		
		// Sent as soon as the thread is handed to the engine, which can be before any byte has
		// been read.
		TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_START, msg);	
	}

	@Override
	public synchronized void pause() 
	{
		_isPause = true;
	}

	@Override
	public synchronized void sleep(long sleepTime) 
	{
		// run() reads _sleepTime on every pass, so a new value takes effect at the next read.
		_sleepTime = sleepTime;
	}
	
	@Override
	public synchronized void clear()
	{
		_fileInfo = null;
		if(_thread != null)
		{
			// A thread that has not yet reached its first check of _dbInfo returns without
			// connecting.
			_thread.clear();
			_thread = null;
		}
	}
	
	class DownloadThread extends Thread
	{
		private DBInfo_MidFile _dbInfo = null;
		
		private int _maxBandwidth = 0;

		/**
		 * Set through finish() and read by checkAllFinished().
		 */
		public boolean _isFinished = false;
		
		/**
		 * 1 when the server answered 416 and the file existed, 0 after a normal end of stream; it
		 * is passed on in the success message.
		 */
		public int _is416 = 0;
		
		private volatile boolean _exitWithError = false;
		
		public DownloadThread(DBInfo_MidFile dbInfo, int maxBandwidth)
		{
			this._dbInfo = dbInfo;
			this._maxBandwidth = maxBandwidth;
			this._exitWithError = false;
		}
		
		public synchronized void clear()
		{
			_dbInfo = null;
		}
		
		public synchronized void finish(int is416)
		{
			_isFinished = true;
			_is416 = is416;
		}
		
		public synchronized void exitWithError()
		{
			_exitWithError = true;
		}

		@Override
		public void run()
		{
			URL url = null;
			HttpURLConnection httpconn = null;
			InputStream is = null;
			FileOutputStream fos = null;

			// 从内存管理器中获取一个内存块
			MemoryDataPool.MemoryData memData = null;
			// The 404, 416, other-code, exception, pause, error and end-of-stream paths all hand
			// this block back through RecycleData.
			if(TakeDownloadEngine.GetInstance()._memDataPool != null)
				memData = TakeDownloadEngine.GetInstance()._memDataPool.FetchData();
			
			try
			{
				if(_dbInfo == null)
					return;
				
				// A stored redirect URL is used in place of the original URL.
				if(_dbInfo._isRedirect)
				{
					if(_dbInfo._redirectUrl == null)
						return;
					
					url = new URL(_dbInfo._redirectUrl);
				}
				else
				{
					if(_dbInfo._url == null)
						return;
					
					url = new URL(_dbInfo._url);	
				}
				
				if(url.getProtocol().equalsIgnoreCase("https"))
				{
					SSLUtils.hostnameVerify();
				}
				
				httpconn = (HttpURLConnection) url.openConnection();
				
				// The do/while(false) lets each response branch break straight to the finally
				// block.
				do
				{
					if(httpconn == null)
						break;
					
					httpconn.setInstanceFollowRedirects(true);
					
					// GetHttpTimeout() is in seconds; for example, 30 becomes 30000 ms for both
					// the connect and read timeouts.
					int timeout = TakeDownloadEngine.GetInstance().GetHttpTimeout() * 1000;
					httpconn.setConnectTimeout(timeout);
					httpconn.setReadTimeout(timeout);
					httpconn.setRequestMethod("GET");
				    httpconn.setRequestProperty("Connection", "Keep-Alive");
					// Asks for everything from the current offset onward; with _finished = 0 the
					// whole file is requested.
					httpconn.setRequestProperty("Range", "bytes=" + _fileInfo._finished + "-");
					
					File filePath = new File(_fileInfo._relativePath);
					if(!filePath.exists())
					{
						filePath.mkdirs();
					}
					
					File file = new File(_dbInfo._downloadPath);
					
					int code = httpconn.getResponseCode();
					if(code == 200)
					{
						// 服务器忽略了Range，返回整个文件：从头写入
						_fileInfo._finished = 0;
						is = httpconn.getInputStream();
						// A 200 means the server ignored Range, so the file is overwritten rather
						// than appended to.
						fos = new FileOutputStream(file, false);
					}
					else if(code == 206)
					{
						is = httpconn.getInputStream();
						// A 206 carries only the requested tail, so the body is appended after the
						// bytes already on disk.
						fos = new FileOutputStream(file, true);
					}
					else if(code == 404)
					{
						MyLog.outSpecial("DownloadTask_MidFile2222222222, http not found.,code:" + code);
						DownloadTask_MidFile.this.processError("DownloadTask_MidFile,http not found,code:" + code);

						if(TakeDownloadEngine.GetInstance()._memDataPool != null)
							TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
						
						break;
					}
					else if(code == 416)
					{
						// A 416 means the requested range cannot be satisfied; if the file exists
						// it is treated as complete with finish(1), otherwise it is reported as an
						// error.
						MyLog.outSpecial("DownloadTask_MidFile2222222222, code = 416");
						if(_fileInfo != null)
						{
							File tmpFile = new File(_fileInfo._downloadPath);
							if(tmpFile.exists())
							{
								long fileSize = FileUtils.getFileSize(_fileInfo._downloadPath);
								MyLog.i("DownloadTask_MidFile, code = 416, fileSize:" + fileSize);
								
								if(TakeDownloadEngine.GetInstance()._memDataPool != null)
									TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
								
								finish(1);
							}	
							else
							{
								DownloadTask_MidFile.this.processError("DownloadTask_MidFile, code = 416,file not exist");
								
								if(TakeDownloadEngine.GetInstance()._memDataPool != null)
									TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
							}
						}
						
						break;
					}
					else
					{
						MyLog.outSpecial("DownloadTask_MidFile2222222222,other code:" + code);
						DownloadTask_MidFile.this.processError("DownloadTask_MidFile,http other code:" + code);
						
						if(TakeDownloadEngine.GetInstance()._memDataPool != null)
							TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
						
						break;
					}
						
					int readLength = -1;
					
					long currentTime = System.currentTimeMillis();
					long startTime = currentTime;
					
					// Each pass sleeps, checks the error and pause flags, may push progress, then
					// reads one buffer.
					while(true)
					{
						try
						{
							// The interrupt is only logged, and the loop carries on.
							Thread.sleep(_sleepTime);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						// 下载出错
						if(_exitWithError)
						{
							MyLog.outSpecial("DownloadTask_MidFile4444444444,DownloadThread exit with error");
							if(TakeDownloadEngine.GetInstance()._memDataPool != null)
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);

							break;
						}
						
						// 暂停或停止
						if(_isPause)
						{
							MyLog.i("2222222222222222222,pause or stop,DownloadThread exit");
							
							if(TakeDownloadEngine.GetInstance()._memDataPool != null)
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);

							break;
						}
						
						currentTime = System.currentTimeMillis();
						// Progress goes out at most once per GetRefreshUITime() interval, measured
						// from the last send.
						if((currentTime - startTime) > TakeDownloadEngine.GetInstance().GetRefreshUITime())
						{
							// 推送最新的下载进度
							if(_fileInfo != null)
							{
								DownloadFileInfo fileInfo = null;
								
								synchronized (_fileInfo)
								{
									// The copy is made under the lock so that the message holds a
									// consistent snapshot while this thread keeps raising
									// _finished.
									fileInfo = new DownloadFileInfo(_fileInfo);	
								}
								
								DownloadMessageInfo msg = new DownloadMessageInfo();
								msg.fileInfo = fileInfo;
								
								TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_UPDATE, msg);
							}
							
							startTime = currentTime;
						}

						// Reads up to the block's buffer length; -1 marks the end of the stream.
						readLength = is.read(memData._readBuf);
						if(readLength != -1)
						{
							fos.write(memData._readBuf, 0, readLength);
							
							if(_fileInfo != null)
							{
								synchronized (_fileInfo)
								{
									// Locked because the progress copy and processError() read
									// this object from other threads.
									_fileInfo._finished += readLength;	
								}
							}
							
							// 计算当前网络传输带宽
							if(_maxBandwidth > 0)
								TakeDownloadEngine.GetInstance().PushReadBytes(readLength);
						}
						else
						{
							if(TakeDownloadEngine.GetInstance()._memDataPool != null)
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
							
							// 下载完成
							finish(0);
							break;
						}
					}
				}while(false);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				
				MyLog.outSpecial("DownloadTask_MidFile1111111111 exception, e:" + e.toString());
				DownloadTask_MidFile.this.processError("DownloadTask_MidFile exception, e:" + e.toString());
				
				if(TakeDownloadEngine.GetInstance()._memDataPool != null)
					TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
			}
			finally
			{
				// Runs on every exit, including the early returns, so the connection and streams
				// are always released.
				if (httpconn != null)
					httpconn.disconnect();
				
				try
				{
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				}
				catch (IOException e)
				{
					MyLog.outSpecial("DownloadTask_MidFile9999999999, exception, e:" + e.toString());
					e.printStackTrace();
				}
			}

			super.run();
		}

	}
	
	@Override
	public synchronized void checkAllFinished()
	{
		// Polled from tick(); it reads the thread's flags while holding this task's lock, not the
		// thread's.
		boolean isFinished = false;
		int is416 = 0;
		
		if(_thread != null)
		{
			isFinished = _thread._isFinished;
			is416 = _thread._is416;
		}
		
		if(isFinished)
		{
			// 从本地数据库中删除记录
			if(TakeDownloadEngine.GetInstance()._localData_midFile != null)
				TakeDownloadEngine.GetInstance()._localData_midFile.deleteData(_fileInfo._url);
			
			// 文件大小
			_fileInfo._realfileLength = FileUtils.getFileSize(_fileInfo._downloadPath);
			
			DownloadMessageInfo msgInfo = new DownloadMessageInfo();
			msgInfo.fileInfo = _fileInfo;
			msgInfo.is416 = is416;
			
			// 线程结束，文件下载完毕，发送通知
			TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_SUCCESS, msgInfo);
		}
	}

	@Override
	public void tick() 
	{
		checkAllFinished();
	}
	
	@Override
	public synchronized void processError(String error)
	{
		if(_fileInfo != null)
		{
			// Called from the download thread for 404, 416 without a file, other status codes and
			// exceptions; the failure message carries a copy of the file info.
			_fileInfo._downloadErrorCount++;
			
			MyLog.outSpecial("DownloadTask_MidFile3333333333, processError:" + error);
			
			// 通知下载错误信息
			DownloadMessageInfo msgInfo = new DownloadMessageInfo();
			msgInfo.fileInfo = new DownloadFileInfo(_fileInfo);
			msgInfo.errorTips = error;
			msgInfo.errorType = 1;
			
			TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_FAILURE, msgInfo);
		}
		
		// 线程退出
		if(_thread != null)
		{
			// Stops the read loop at its next pass if the thread is still running.
			_thread.exitWithError();					
		}
	}
}
