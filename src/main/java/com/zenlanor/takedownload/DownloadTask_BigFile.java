/*
 * Downloads one file over HTTP as several byte ranges fetched in parallel, resuming from progress
 * kept in the engine's big-file database. download either splits the file into ranges or reloads
 * the saved ones, records them, and starts one DownloadThread per range on the engine. Each thread
 * writes its range into the local file at its own offsets and adds what it reads to both its
 * range's count and the file's count. tick runs checkAllFinished, which deletes the stored rows
 * and reports success once every thread has marked itself finished. pause, sleep and processError
 * only set fields that running threads read on each loop pass.
 */
package com.zenlanor.takedownload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask_BigFile extends DownloadTaskBase{

	private DownloadFileInfo 		_fileInfo = null;
	private int                     _threadCount = 1;
	/**
	 * When above zero, each thread reports the bytes it reads to the engine through PushReadBytes;
	 * zero skips that.
	 */
	private int						_maxBandwidth=0;
	private volatile boolean		_isPause = false;		//是否暂停下载，用于控制下载
	/**
	 * Milliseconds each thread sleeps before every read; set through sleep, and zero means no
	 * delay.
	 */
	private long					_sleepTime = 0;
	/**
	 * Threads started by download, one per range; null before download and after clear.
	 */
	private List<DownloadThread>	_threadlist = null;
	
	public DownloadTask_BigFile(DownloadFileInfo fileInfo,int maxBandwidth){
		_fileInfo = fileInfo;
		// Strictly greater than, so a file exactly at the engine's big-file size still gets a
		// single thread.
		if(_fileInfo._realfileLength > TakeDownloadEngine.GetInstance().GetFileSizeForBigFile())
			_threadCount = TakeDownloadEngine.GetInstance().GetDownloadQueueForBigFile();
		else
			_threadCount = 1;
		
		_maxBandwidth = maxBandwidth;
	}    
	
	@Override
	public void download(){
		//判断本地多线程数据库
		if(TakeDownloadEngine.GetInstance()._localData_bigFile == null) return;
		List<DBInfo_BigFile> tmpList_db = null;
        if(TakeDownloadEngine.GetInstance()._localData_bigFile != null)
        	tmpList_db = TakeDownloadEngine.GetInstance()._localData_bigFile.queryDatas(_fileInfo._url);
        
		if(tmpList_db != null && tmpList_db.size()==0){
			//第一次，数据库中无数据，需要初始化
			
			long filelength = _fileInfo._realfileLength;
			// Integer division leaves the remainder to the last range. Example: 10 bytes over 3
			// threads gives block_size 3 and ranges 0-2, 3-5 and 6-9.
			long block_size = filelength/_threadCount; 
			
			for (int threadId = 0; threadId < _threadCount; threadId++) {   
				
				
				long startPos = threadId * block_size; // 线程开始下载的位置  
				long endPos = (threadId + 1) * block_size - 1; // 线程结束下载的位置  
				if (threadId == (_threadCount - 1)) // 如果是最后一个线程,将剩下的文件全部交给这个线程完成  
				{  
					endPos = filelength - 1;  
				}  
				// With fewer bytes than threads block_size is 0 and the early ranges compute -1.
				// Example: 2 bytes on 3 threads gives ranges 0-0, 0-0 and 0-1.
				if(endPos < 0)  
					endPos = 0;  
				
				// New rows start with 0 bytes finished and are only kept in the list here; the
				// loop below decides whether they are inserted.
				DBInfo_BigFile tmpDb = new DBInfo_BigFile(threadId, _fileInfo._url, _fileInfo._isRedirect, _fileInfo._redirectUrl, _fileInfo._downloadPath, startPos, endPos, 0);
				tmpList_db.add(tmpDb);
				
			}
			
		}
		else if(tmpList_db != null && tmpList_db.isEmpty() == false){
			//非第一次, 从数据库读出，并把已下载的长度加到总下载长度上
			
			for(DBInfo_BigFile tmpInfo_db:tmpList_db){
				// On resume, the file total starts from the bytes already saved for every range,
				// and the redirect settings come from the current request rather than the stored
				// rows. A range whose file is gone starts over; this is read before any thread
				// creates the file again.
				if(new File(tmpInfo_db._downloadPath).exists() == false)
					tmpInfo_db._finished = 0;
				_fileInfo._finished += tmpInfo_db._finished;
				tmpInfo_db._isRedirect = _fileInfo._isRedirect;
				tmpInfo_db._redirectUrl = _fileInfo._redirectUrl;
			}
		}
			_threadlist = new ArrayList<DownloadThread>();
			// Each row is checked against the database before its thread starts: a known row whose
			// file has vanished is saved with 0 finished, and an unknown row is inserted.
			if(tmpList_db != null && tmpList_db.isEmpty() == false){
				for(DBInfo_BigFile tmpInfoDb:tmpList_db){
					
					if(tmpInfoDb != null){
						
						 boolean isexists = false;  
						 if(TakeDownloadEngine.GetInstance()._localData_bigFile != null) 
							 isexists = TakeDownloadEngine.GetInstance()._localData_bigFile.isExists(tmpInfoDb._url, tmpInfoDb._downloadPath,tmpInfoDb._threadId);
						 if(isexists == true){
							 //TODO:文件存在，判断文件是否被删除过
							 
							 File localfile = new File(tmpInfoDb._downloadPath);
							 // On resume the first loop has already zeroed this row, so this step
							 // stores that 0.
							 if(localfile.exists() == false){
								 //文件被删除,先把插进数据库的数据起始和终止点长度保持不变，已下载的长度改为0，更新改条数据	 
								 tmpInfoDb._finished = 0;
								 if(TakeDownloadEngine.GetInstance()._localData_bigFile != null) 
									 TakeDownloadEngine.GetInstance()._localData_bigFile.updateData(tmpInfoDb._url, tmpInfoDb._threadId, tmpInfoDb._finished);
								 
							 }
						 }
						 else{
							//TODO:往数据库中插一条数据
							 if(TakeDownloadEngine.GetInstance()._localData_bigFile != null) 
								 TakeDownloadEngine.GetInstance()._localData_bigFile.insertData(tmpInfoDb);
						 }
						 DownloadThread oneThread = new DownloadThread(tmpInfoDb,_maxBandwidth);
						 // The thread is also kept in _threadlist so pause, clear, processError
						 // and checkAllFinished can reach it.
						 TakeDownloadEngine.GetInstance().ExecuteThread(oneThread);
						 _threadlist.add(oneThread);
					}
				}			
			}
			
			DownloadMessageInfo dmsgInfo = new DownloadMessageInfo();
			dmsgInfo.fileInfo = _fileInfo;
			// Sent even when the query returned null and no thread was started.
			TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_START, dmsgInfo);
			
			
		
	}
	
	@Override
	public synchronized void pause(){
		// Threads see this on their next loop pass, save their range progress and exit; nothing in
		// this class resets it.
		_isPause = true;
	}
	
	@Override
	public synchronized void sleep(long sleeptime){
		_sleepTime = sleeptime;
	}
	
	@Override
	public synchronized void clear(){
		
		// Running threads check _fileInfo for null before adding to the file total or sending UI
		// updates, so they skip both afterwards.
		_fileInfo = null;
		
		if(_threadlist != null){
			
			for(DownloadThread oneThread : _threadlist){
				
				if(oneThread != null)
					oneThread.clear();
			}
			
			_threadlist.clear();
			_threadlist = null; 
		}
		
	}
	
	@Override
	public synchronized void checkAllFinished(){
		// Starts true, so a null list or one holding only null threads counts as finished.
		boolean allFinished = true;

		if(_threadlist != null){	
	
			for(DownloadThread oneThread : _threadlist){
			
				if(oneThread != null){
				
					if(oneThread._isFinished == false){
					
						allFinished = false;
						break;
					}
				}
			}
		}
			
		if(allFinished == true){
			
			//删除本地数据库该记录
			if(TakeDownloadEngine.GetInstance()._localData_bigFile != null) 
				TakeDownloadEngine.GetInstance()._localData_bigFile.deleteData(_fileInfo._url);
			
			//发消息回去
			DownloadMessageInfo dmsgInfo = new DownloadMessageInfo();
			dmsgInfo.fileInfo = _fileInfo;
			dmsgInfo.is416 = 0;
			TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_SUCCESS, dmsgInfo);
		}
		
	}
	
	@Override
	public void tick(){
		// Completion is found only by this polling, since threads set nothing but their own flag.
		checkAllFinished();
	}
	
	@Override
	public synchronized void processError(String errorTips){
		
		if(_fileInfo != null){
			
			// Each thread that fails calls this, so one attempt can count several errors and send
			// several failure messages.
			_fileInfo._downloadErrorCount += 1;
			
			MyLog.outSpecial("DownloadTask_BigFile3333333333, processError:" + errorTips);
			DownloadMessageInfo dmsgInfo = new DownloadMessageInfo();
			dmsgInfo.fileInfo = new DownloadFileInfo(_fileInfo);
			dmsgInfo.errorTips = errorTips;
			dmsgInfo.errorType = 1;
			TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_FAILURE, dmsgInfo);
		}
		
		if(_threadlist != null){
			
			// Every thread, the caller included, stops at its next loop pass; a thread blocked in
			// read stops only once that read returns.
			for(DownloadThread oneThread : _threadlist){
				
				if(oneThread != null)
					oneThread.exitWithError();
			}
		}
		
	}
	
	/**
	 * Fetches one byte range and writes it at the same offsets in the local file. _isFinished is
	 * set only when the range was read to its end; a thread that pauses or fails leaves it false.
	 */
	class DownloadThread extends Thread{
		private DBInfo_BigFile 		_threadInfo = null;
		private int					_maxBandwidth=0;
		
		public  boolean				_isFinished = false;  //是否下载完成  
		private volatile boolean	_exitWithError = false;
		
		
		public DownloadThread(DBInfo_BigFile info,int maxBandwidth){
			super();
			_threadInfo = info;
			_maxBandwidth = maxBandwidth;
			_exitWithError = false;
		}
		
		@Override
		public void run(){
			int downloadedLength = 0;
			long totalWaitingLen = 0;
			// The pooled buffer is used for every read and handed back with RecycleData when the
			// loop ends, on error codes and on exceptions.
			MemoryDataPool.MemoryData oneData = null;
			if(TakeDownloadEngine.GetInstance()._memDataPool != null)
				oneData = TakeDownloadEngine.GetInstance()._memDataPool.FetchData();
			
			
			HttpURLConnection conn = null;
			InputStream inStream = null;
			RandomAccessFile fileAccess = null;
			
			try{
				URL url = null;
				if(_threadInfo == null) return;
				// On resume the redirect fields were copied from the current request, so this
				// follows the current redirect target.
				if(_threadInfo._isRedirect == true){
					if(_threadInfo._redirectUrl == null) return;
					url = new URL(_threadInfo._redirectUrl);
				}
				else{
					if(_threadInfo._url == null) return;
					url = new URL(_threadInfo._url);
				}
				
				String protocolName = url.getProtocol();
				if(protocolName.equalsIgnoreCase("https"))
					SSLUtils.hostnameVerify();
				
				conn = (HttpURLConnection) url.openConnection();				
				if(conn == null)
					return;
				
				conn.setInstanceFollowRedirects(true);
				// The engine's timeout is in seconds; HttpURLConnection takes milliseconds.
				conn.setConnectTimeout(TakeDownloadEngine.GetInstance().GetHttpTimeout()*1000); 
				conn.setReadTimeout(TakeDownloadEngine.GetInstance().GetHttpTimeout()*1000);
				conn.setRequestMethod("GET"); 					
				conn.setRequestProperty("Connection", "Keep-Alive");							
						 
				
				// Resumes inside the range. Example: range 3-5 with 1 byte finished requests
				// bytes=4-5, so fileLen is 2.
				long startPos = _threadInfo._start + _threadInfo._finished;//开始位置  
				long endPos = _threadInfo._end;//结束位置  	
				File file = new File(_threadInfo._downloadPath);
				
				long fileLen = endPos - startPos+1;
				       
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);//设置获取实体数据的范围，断点  
				// Mode rwd writes file content to storage synchronously on each write.
				fileAccess = new RandomAccessFile(file, "rwd");
				// Every thread sets the full length, so ranges can be written in any order into a
				// file of the right size.
				fileAccess.setLength(_fileInfo._realfileLength);
				fileAccess.seek(startPos);
				
				int responseCode = conn.getResponseCode();
				// Only 206 Partial Content shows the server honoured the Range header.
				if(responseCode == 206){
					
					inStream = conn.getInputStream();
					
					long refreshUITime = System.currentTimeMillis();
					long updateSqlTime = refreshUITime;
					
					while(true){
						
						try {
							// Read on each pass, so a new value from sleep applies to threads
							// already running.
							Thread.sleep(_sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(_exitWithError == true){
							MyLog.outSpecial("DownloadTask_BigFile4444444444,DownloadThread exit with error");
							if(TakeDownloadEngine.GetInstance()._memDataPool != null)
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
							break;
						}
						
						
						// Pause saves this range's progress so download can resume from it; the
						// error exit above does not, leaving the row at the last periodic save.
						if(_isPause == true ){ 
							
							MyLog.i("2222222222222222222,pause or stop,DownloadThread exit");   
							if(TakeDownloadEngine.GetInstance()._memDataPool != null)
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
							//TODO:更新数据库
							if(_threadInfo != null && TakeDownloadEngine.GetInstance()._localData_bigFile != null){
								 TakeDownloadEngine.GetInstance()._localData_bigFile.updateData(_threadInfo._url, _threadInfo._threadId, _threadInfo._finished);
							}  
							
							break;
						}
						
						
						
						long updateSqlCurrTime = System.currentTimeMillis();
						// Progress reaches the database at most about once a second.
						if(updateSqlCurrTime - updateSqlTime > 1*1000){
							
							if(_threadInfo != null && TakeDownloadEngine.GetInstance()._localData_bigFile != null){
								 TakeDownloadEngine.GetInstance()._localData_bigFile.updateData(_threadInfo._url, _threadInfo._threadId, _threadInfo._finished);
							}  
							
							updateSqlTime = updateSqlCurrTime;
						}
						
						long refreshUICurrTime = updateSqlCurrTime;
						
						// The UI snapshot is taken under the _fileInfo lock, the same lock the
						// total update below uses.
						if(refreshUICurrTime - refreshUITime > TakeDownloadEngine.GetInstance().GetRefreshUITime()){
							if(_fileInfo != null){
								
								DownloadFileInfo tmpFileInfo = null;
								synchronized(_fileInfo){
									
									tmpFileInfo = new DownloadFileInfo(_fileInfo);
								}
								DownloadMessageInfo dmsgInfo = new DownloadMessageInfo();
								dmsgInfo.fileInfo = tmpFileInfo;
								
								TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_UPDATE, dmsgInfo);
							}
							
							refreshUITime = refreshUICurrTime;
						}
						
						downloadedLength = inStream.read(oneData._readBuf);
						// End of stream marks the range finished even if fewer than fileLen bytes
						// arrived.
						if(downloadedLength == -1){
							// 数据流读完，本线程下载结束
							if(TakeDownloadEngine.GetInstance()._memDataPool != null)
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
							
							finish();
							break;
						}
						
						fileAccess.write(oneData._readBuf, 0, downloadedLength);
						
						if(_fileInfo != null){
							synchronized(_fileInfo)
							{
								_fileInfo._finished += downloadedLength;
							}
							//end synchronized
						}
						
						if(_threadInfo != null)
						{
							synchronized(_threadInfo) 
							{
								_threadInfo._finished += downloadedLength;
							}
						}
						
						if(_maxBandwidth > 0){
							TakeDownloadEngine.GetInstance().PushReadBytes(downloadedLength);
						}
						
						totalWaitingLen+=downloadedLength;
						
						// Stops as soon as the remaining length has arrived, without waiting for
						// end of stream.
						if(totalWaitingLen == fileLen){
							if(TakeDownloadEngine.GetInstance()._memDataPool != null)
								TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
							
							finish();
							break;
						}
					}
					 
				}
				else if(responseCode == 200){
					if(TakeDownloadEngine.GetInstance()._memDataPool != null)
						TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
					// A 200 reply means the server ignored the range, so this thread's part is
					// not in it: the task fails like any other code.
					processError("DownloadTask_BigFile,http code 200 without range");
				}					
				else if(responseCode == 404){
					MyLog.outSpecial("DownloadTask_BigFile2222222222, http not found:,code:"+responseCode);
					// processError counts the failure and tells every thread of the task to stop.
					processError("DownloadTask_BigFile,http not found");
					if(TakeDownloadEngine.GetInstance()._memDataPool != null)
						TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
					
				}
				else{
					MyLog.outSpecial("DownloadTask_BigFile2222222222,other code:"+responseCode);
					processError("DownloadTask_BigFile,http other code:"+responseCode);
					if(TakeDownloadEngine.GetInstance()._memDataPool != null)
						TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
				}
				
				
			}
			catch(Throwable e){
                e.printStackTrace();
                MyLog.outSpecial("DownloadTask_BigFile1111111111 exception, e:"+e.toString());
                // Any throwable, such as a malformed URL or a timeout, fails the whole task the
                // same way.
                processError("DownloadTask_BigFile exception, e:"+e.toString());
                if(TakeDownloadEngine.GetInstance()._memDataPool != null)
					TakeDownloadEngine.GetInstance()._memDataPool.RecycleData(oneData);
               
            }finally{
                if(conn != null) 
                	conn.disconnect();
                try {
                	// Nested so the file is closed even when closing the stream throws.
                	try {
                		if(inStream != null)
                			inStream.close();
                	} finally {
                		if(fileAccess != null)
                			fileAccess.close();
                	}
                } catch (IOException e) {
                	MyLog.outSpecial("DownloadTask_BigFile9999999999, exception, e:"+e.toString());
                	e.printStackTrace();
                }
            }
			
			// The thread was built without a Runnable, so this runs nothing.
			super.run();
		}
		
		public synchronized void clear(){
			// run checks _threadInfo for null before saving progress, so clearing it stops further
			// database updates.
			_threadInfo = null;
		}
		
		public synchronized void finish(){
			_isFinished = true;
		}
		
		public synchronized void exitWithError(){
			_exitWithError = true;
		}
		
	}
	
	
}
