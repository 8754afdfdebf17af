/*
 * Downloads one file over a single HTTP GET into its download path, replacing whatever was there.
 * download() removes the old copy, zeroes the progress count, hands a new DownloadThread to the
 * engine and sends a start message. The thread streams the body into the file, adds each chunk to
 * the shared _fileInfo._finished and sends periodic update messages. tick() runs
 * checkAllFinished(), which sends success once the thread has flagged completion. pause() and
 * processError() only set flags, and the thread polls them before every read, so it stops on its
 * next loop pass rather than at once.
 */
package com.zenlanor.takedownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//小文件的下载
public class DownloadTask_SmallFile extends DownloadTaskBase {
	/**
	 * Shared with the worker thread, which reads its URLs and paths from it and adds to _finished
	 * under a lock on this object; clear() sets it to null.
	 */
	private DownloadFileInfo _fileInfo = null;
	/**
	 * Passed to the thread; when above zero each chunk read is also reported to the engine through
	 * PushReadBytes, and zero or less skips that.
	 */
	private int _maxBandwidth = 0;
	/**
	 * volatile so the worker sees a pause set from another thread; nothing in this class sets it
	 * back to false.
	 */
	private volatile boolean _isPause = false;
	/**
	 * Milliseconds the worker sleeps before every read; zero means reads follow each other with no
	 * pause.
	 */
	private long _sleepTime = 0;
	
	private DownloadThread _thread = null;
	
	public DownloadTask_SmallFile(DownloadFileInfo fileInfo,int maxBandwidth){
		_fileInfo = fileInfo;
		_maxBandwidth = maxBandwidth;
	}
	
	@Override
	public void download(){
		// Any file or directory already at the target path is removed first, so the zeroed count
		// below starts from an empty file.
		File f = new File(_fileInfo._downloadPath);
		if(f.exists()){
			FileUtils.delete(_fileInfo._downloadPath);
		}
		
		// Progress restarts at zero because the whole body is fetched again; the worker adds each
		// chunk it writes.
		_fileInfo._finished = 0;
		_thread = new DownloadThread(_maxBandwidth);
		TakeDownloadEngine.GetInstance().ExecuteThread(_thread);
		
		DownloadMessageInfo downInfo = new DownloadMessageInfo();
		downInfo.fileInfo = _fileInfo;
		TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_START, downInfo);
	}
	
	@Override
	public synchronized void pause(){
		// The worker notices this after its next sleep and returns without calling finish(), so
		// that thread's _isFinished stays false.
		_isPause = true;
	}
	
	@Override
	public synchronized void sleep(long sleep){
		// Takes effect before the worker's next read.
		_sleepTime = sleep;
	}
	
	@Override
	public synchronized void clear(){
		// Drops the file info and thread reference; the thread's own clear() has an empty body and
		// sets no flag.
		_fileInfo = null;
		if(_thread != null){
			_thread.clear();
			_thread = null;
		}
	}
	
	@Override
	public synchronized void checkAllFinished(){
		// With no thread, either never started or cleared, the task counts as finished.
		boolean isFinished = false;
		if(_thread != null){
			isFinished = _thread._isFinished;
		}
		else{
			isFinished = true;
		}
		if(isFinished){
			// The length is taken from the file on disk, so it is what was actually written, and 0
			// if the file is missing.
			_fileInfo._realfileLength = FileUtils.getFileSize(_fileInfo._downloadPath);
			
			DownloadMessageInfo downInfo = new DownloadMessageInfo();
			downInfo.fileInfo = _fileInfo;
			downInfo.is416 = 0;
			TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_SUCCESS, downInfo);
		}
	}
	
	@Override
	public void tick(){
		// Once the thread is finished, each further tick sends another success message.
		checkAllFinished();
	}
	
	@Override
	public synchronized void processError(String errorTips){
		//异常情况，通知
		if(_fileInfo != null){
			//记录下错误
			_fileInfo._downloadErrorCount++;
			
			MyLog.outSpecial("DownloadTask_SmallFile3333333333, processError:" + errorTips);
			//通知
			DownloadMessageInfo downInfo = new DownloadMessageInfo();
			// A new DownloadFileInfo built from the current one is sent instead of the live object
			// the worker keeps updating.
			downInfo.fileInfo = new DownloadFileInfo(_fileInfo);
			downInfo.errorTips = errorTips;
			downInfo.errorType = 1;
			TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_FAILURE, downInfo);
		}
		
		if(_thread != null){
			// The worker returns on its next loop pass; when called from the worker itself after a
			// bad status or exception, the loop has already ended.
			_thread.exitWithError();
		}
	}
	
	/**
	 * Worker that performs the single request and writes the body; it sees the outer task's fields
	 * and flags directly.
	 */
	class DownloadThread extends Thread{
		private int _maxBandwidth = 0;
		
		/**
		 * Set only by finish() after end of body is read; polled by checkAllFinished().
		 */
		public boolean _isFinished = false;
		/**
		 * volatile so processError() on another thread stops the read loop at its next pass.
		 */
		private volatile boolean _exitWithError = false;
		public DownloadThread(int maxBandwidth){
			_maxBandwidth = maxBandwidth;
			_exitWithError = false;
		}
		
		public synchronized void clear(){
		}
		
		public synchronized void finish(){
			_isFinished = true;
		}
		
		public synchronized void exitWithError(){
			_exitWithError = true;
		}
		
		@Override
        public void run(){
			// Borrowed from the engine's pool when one exists; the loop reads into its _readBuf,
			// and the pause, error, end-of-body and failure paths hand it back with RecycleData.
			MemoryDataPool.MemoryData memData = null;
			if(TakeDownloadEngine.GetInstance()._memDataPool != null){
				memData = TakeDownloadEngine.GetInstance()._memDataPool.FetchData();
			}
			
			HttpURLConnection connection = null;
		    InputStream inputStream = null;
		    FileOutputStream outputStream = null;
		    try {
		    	URL url = null;
		    	// Once a redirect is recorded, the stored redirect URL replaces the original; a
		    	// null URL ends the thread without a message or finish().
		    	if(_fileInfo._isRedirect){
		    		if(_fileInfo._redirectUrl == null){
		    			return;
		    		}
		    		url = new URL(_fileInfo._redirectUrl);
		    	}
		    	else{
		    		if(_fileInfo._url == null){
		    			return;
		    		}
		    		url = new URL(_fileInfo._url);
		    	}
		        
		        if (url.getProtocol().equalsIgnoreCase("https")) {
		        	SSLUtils.hostnameVerify();
		        }
		        
		        connection = (HttpURLConnection) url.openConnection();
		        if(connection == null){
		        	return;
		        }
		    	
		        connection.setInstanceFollowRedirects(true);
		        
		        // The engine value is multiplied by 1000 because both timeouts take milliseconds,
		        // e.g. 30 becomes 30000.
		        int timeout = TakeDownloadEngine.GetInstance().GetHttpTimeout() * 1000;
		        connection.setConnectTimeout(timeout);
		        connection.setReadTimeout(timeout);
		        connection.setRequestMethod("GET");
		        connection.setRequestProperty("Connection", "Keep-Alive");
		        
		        //检测目录是否存在
		        File fsubdir = new File(_fileInfo._relativePath);
		        // The target directory is created before any response arrives, so it exists even
		        // when the request later fails.
		        boolean subisExist = fsubdir.exists();
				if(!subisExist){
					fsubdir.mkdirs();
				}
				File file = new File(_fileInfo._downloadPath);
				
				int code = connection.getResponseCode();
				// Only 200 writes the file; 404 and any other status, such as 206 or a redirect
				// not followed, go to processError().
				if(code == 200){
					//200的话就直接覆盖文件
					inputStream = connection.getInputStream();
					// Opened without append, so the body overwrites from the start.
					outputStream = new FileOutputStream(file, false);
					long msec = System.currentTimeMillis();
					//每次读取前先休眠，再检查是否出错或暂停
					while (true) {
						try {
							Thread.sleep(_sleepTime);
						} catch (InterruptedException e) {
							// An interrupt is only printed; the loop carries on with the flag
							// checks.
							e.printStackTrace();
						}
						if(_exitWithError){
							MyLog.outSpecial("DownloadTask_SmallFile4444444444,DownloadThread exit with error");
							if(TakeDownloadEngine.GetInstance()._memDataPool != null){
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
							}
							return;
						}
						if(_isPause){
							MyLog.i("2222222222222222222,pause or stop,DownloadThread exit");
							if(TakeDownloadEngine.GetInstance()._memDataPool != null){
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
							}
							return;
						}
						long curTime = System.currentTimeMillis();
						//达到刷新时间
	        	        if(curTime - msec > TakeDownloadEngine.GetInstance().GetRefreshUITime()){
	        	        	if(_fileInfo != null){
		        	        	DownloadFileInfo newObj = null;
		        	        	synchronized(_fileInfo){
		        	        		newObj = new DownloadFileInfo(_fileInfo);
		        	        	}
		        	        	DownloadMessageInfo downInfo = new DownloadMessageInfo();
		        	        	downInfo.fileInfo = newObj;
		        	        	TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_UPDATE, downInfo);
	        	        	}
	        	        	msec = curTime;
	        	        }
						// Returns up to the buffer's length in bytes, or -1 at end of body; it
						// blocks up to the read timeout.
						int hasRead = inputStream.read(memData._readBuf);
						if (hasRead != -1) {
							outputStream.write(memData._readBuf, 0, hasRead);
							if(_fileInfo != null){
								synchronized (_fileInfo) {
									_fileInfo._finished += hasRead;
								}
							}
							if(_maxBandwidth > 0){
								TakeDownloadEngine.GetInstance().PushReadBytes(hasRead);
							}
							
						} else { //finish
							
							if(TakeDownloadEngine.GetInstance()._memDataPool != null){
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
							}
							
							// Only marks the thread done; the success message comes from a later
							// checkAllFinished().
							finish();
							break;
						}
					}
				}
				else if(code == 404){
					MyLog.outSpecial("DownloadTask_SmallFile2222222222, http not found:,code:" + code);
					// Sends the failure message; the exit flag it sets has no further effect here
					// since the loop was never entered.
					processError("DownloadTask_SmallFile,http not found,code:" + code);
					if(TakeDownloadEngine.GetInstance()._memDataPool != null){
						TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
					}
				}
				else{
					MyLog.outSpecial("DownloadTask_SmallFile2222222222,other code:" + code);
					processError("DownloadTask_SmallFile,http other code:" + code);
					if(TakeDownloadEngine.GetInstance()._memDataPool != null){
						TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
					}
				}
		    }catch(Throwable e){
		    	// Any Throwable, from a bad URL through a failed read, becomes a failure message.
		    	e.printStackTrace();
		    	MyLog.outSpecial("DownloadTask_SmallFile1111111111 exception, e:" + e.toString());
		    	processError("DownloadTask_SmallFile exception, e:" + e.toString());
		    	if(TakeDownloadEngine.GetInstance()._memDataPool != null){
					TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(memData);
				}
		    }
		    finally {
		    	// Runs after the early returns too, so the connection is released on every path
		    	// out of the try.
		    	if (connection != null) {
		    		connection.disconnect();
                }
		    	
		    	// The output is closed first; an IOException there skips closing the input.
		    	try {
		    		if(outputStream != null){
		    			outputStream.close();
		    		}
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                	MyLog.outSpecial("DownloadTask_SmallFile9999999999, exception, e:" + e.toString());
                    e.printStackTrace();
                }
		    }
			// Thread.run() with no Runnable target does nothing here.
			super.run();
        }
	}

}
