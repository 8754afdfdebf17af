/*
 * A bound Android service that holds the active download tasks in a map keyed by url and turns
 * command intents into calls on those tasks. Clients bind to get the service instance and pass
 * intents to AddCommand; the action string decides whether to start a task, pause, stop, remove or
 * finish one or all of them, put tasks to sleep, manage the foreground notification, or start or
 * stop a periodic tick. The tick is a Runnable posted on a Handler made in onCreate; each run
 * calls tick() on every stored task and then reposts itself. Before a real download, InitThread
 * probes the url on an engine thread and reports the outcome to the engine as a message. The task
 * map and the handler pair are each guarded by their own static lock.
 */
package com.zenlanor.takedownload;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadService extends Service {

    /**
     * Static, so it is shared by every instance of the service; it guards _tasks in AddCommand, in
     * the tick runnable and in onDestroy.
     */
    private static Object _lock_tasks = new Object();
    /**
     * Guards _tick_handler and _tick_run, which onDestroy nulls while a tick may be about to
     * repost itself.
     */
    private static Object _lock_tick_handler = new Object();

    /**
     * Set only after AttachNotification finishes without throwing, so a failed attach leaves it
     * false and a later attach request tries again.
     */
    private boolean _hasAttachNotification = false;  //是否已经创建了通知提醒
    /**
     * Keyed by the original url, not the redirect url, so PAUSE, STOP, REMOVE and FINISH must pass
     * that same url; LinkedHashMap keeps insertion order for the loops over all tasks.
     */
    private Map<String, DownloadTaskBase> _tasks = null;
    private Handler _tick_handler = null;
    private Runnable _tick_run = null;

    /**
     * Returns the outer service itself, so a bound client calls AddCommand directly instead of
     * going through startService.
     */
    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Handler() binds to the looper of the calling thread, which for service lifecycle callbacks
     * is the main thread, so the tick runnable and every task's tick() run there.
     */
    public void onCreate() {
        super.onCreate();

        MyLog.i("DownloadService::onCreate");
        _hasAttachNotification = false;
        _tasks = new LinkedHashMap<String, DownloadTaskBase>();

        _tick_handler = new Handler();
        _tick_run = new DownloadServiceRun();
    }

    public void onDestroy() {
        super.onDestroy();

        MyLog.i("DownloadService::onDestroy");

        // Pending ticks are removed before the fields are nulled; a tick that runs afterwards sees
        // the null handler and does not repost.
        synchronized (_lock_tick_handler) {
            if (_tick_handler != null) {
                _tick_handler.removeCallbacks(_tick_run);
                _tick_handler = null;
                _tick_run = null;
            }
        }

        synchronized (_lock_tasks) {
            if (_tasks != null) {
                _tasks.clear();
                _tasks = null;
            }
        }

        // Notification teardown sits in its own try so a failure there is logged and does not
        // escape onDestroy; stopForeground is limited to Android O and later, matching the
        // startForeground call in AttachNotification.
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }

            NotificationHelper.getInstance().cancelUpdateNotification();
        } catch (Throwable e) {
            MyLog.i("-------DownloadService::onDestroy exception-------");
            e.printStackTrace();
        }

    }

    /**
     * Lazily creates the shared update notification, shows it, and on Android O and later promotes
     * the service to foreground with id 1; it does not check _hasAttachNotification itself, so
     * callers test that flag first.
     */
    public void AttachNotification() {
        MyLog.i("DownloadService::AttachNotification start");

        try {
            if (NotificationHelper.getInstance().getUpdateNotification() == null) {
                NotificationHelper.getInstance().initUpdateNotification();
            }

            NotificationHelper.getInstance().showUpdateNotification();

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = NotificationHelper.getInstance().getUpdateNotification();
                if (notification != null) {
                    startForeground(1, notification);
                }
            }

            _hasAttachNotification = true;

        } catch (Throwable e) {
            MyLog.outSpecial("DownloadService::AttachNotification exception,e:" + e.toString());
            e.printStackTrace();
        }

        MyLog.i("DownloadService::AttachNotification end");
    }

    /**
     * Only two actions are handled here: ACTION_START_SERVICE is just logged and
     * ACTION_ATTACH_NOTIFICATION attaches once; every other action is carried out through
     * AddCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                if ("ACTION_START_SERVICE".equals(intent.getAction())) {
                    MyLog.i("TakeDownload", "DownloadService::onStartCommand::ACTION_START_SERVICE");
                } else if ("ACTION_ATTACH_NOTIFICATION".equals(intent.getAction())) {
                    MyLog.i("TakeDownload", "DownloadService::onStartCommand:ACTION_ATTACH_NOTIFICATION");
                    if (!_hasAttachNotification) {
                        //此处也要防止重入
                        AttachNotification();
                    }
                }

            } catch (Throwable e) {

                MyLog.i("-------DownloadService::onStartCommand-------");
                e.printStackTrace();
            }
        }

        // A null intent is still passed on, so the restart policy is returned on every call.
        return selfStartCommand(intent, flags, startId);
    }

    /**
     * START_REDELIVER_INTENT makes the system restart the service after its process is killed and
     * deliver the last intent again instead of a null one.
     */
    private int selfStartCommand(Intent intent, int flags, int startId) {

        onStart(intent, startId);
        return START_REDELIVER_INTENT;
    }

    /**
     * One try covers every branch, so an exception in any action is logged and the command is
     * dropped; missing int and long extras default to 0 and missing string extras come back null.
     */
    public void AddCommand(Intent intent) {
        if (intent != null) {
            try {
                if ("ACTION_ATTACH_NOTIFICATION".equals(intent.getAction())) {
                    MyLog.i("DownloadService::AddCommand:ACTION_ATTACH_NOTIFICATION");
                    if (!_hasAttachNotification) {
                        //此处也要防止重入
                        AttachNotification();
                    }
                } else if ("ACTION_START_TICK".equals(intent.getAction())) {
                    synchronized (_lock_tick_handler) {
                        if (_tick_handler != null && _tick_run != null) {
                            // Removing before posting keeps a single chain of the runnable: each
                            // run reposts itself, so two posts would tick twice per interval.
                            _tick_handler.removeCallbacks(_tick_run);
                            _tick_handler.postDelayed(_tick_run, 0);
                        }
                    }
                } else if ("ACTION_STOP_TICK".equals(intent.getAction())) {
                    synchronized (_lock_tick_handler) {
                        if (_tick_handler != null && _tick_run != null) {
                            _tick_handler.removeCallbacks(_tick_run);
                        }
                    }
                } else if ("ACTION_PRESTART".equals(intent.getAction())) {
                    // Runs InitThread on an engine thread to probe the url; the resulting task is
                    // not stored in _tasks, and the real file length starts at 0 until InitThread
                    // fills it in.
                    int downloadId = intent.getIntExtra("downloadId", 0);
                    String _url = intent.getStringExtra("url");
                    boolean isRedirect = intent.getBooleanExtra("isRedirect", false);
                    String redirectUrl = intent.getStringExtra("redirectUrl");
                    String downloadPath = intent.getStringExtra("downloadPath");
                    long fileLength = intent.getLongExtra("fileLengthForNotifyBar", 0);  //缩略信息
                    int downloadErrorCount = intent.getIntExtra("downloadErrorCount", 0);
                    String tag = intent.getStringExtra("tag");
                    int priority = intent.getIntExtra("priority", 0);
                    DownloadFileInfo fileInfo = new DownloadFileInfo(downloadId, _url, isRedirect, redirectUrl, downloadPath, fileLength, tag, priority, 0, 0, downloadErrorCount);
                    InitThread it = new InitThread(this, fileInfo);
                    TakeDownloadEngine.GetInstance().ExecuteThread(it);
                } else if ("ACTION_START_DOWNLOAD_BIGFILE".equals(intent.getAction())) {
                    int downloadId = intent.getIntExtra("downloadId", 0);
                    String _url = intent.getStringExtra("url");
                    boolean isRedirect = intent.getBooleanExtra("isRedirect", false);
                    String redirectUrl = intent.getStringExtra("redirectUrl");
                    String downloadPath = intent.getStringExtra("downloadPath");
                    long fileLength = intent.getLongExtra("fileLengthForNotifyBar", 0);
                    int downloadErrorCount = intent.getIntExtra("downloadErrorCount", 0);
                    String tag = intent.getStringExtra("tag");
                    int priority = intent.getIntExtra("priority", 0);
                    // Only the big-file branch reads the "fileLength" extra as the real length,
                    // separate from the "fileLengthForNotifyBar" value used for the notification.
                    long realFileLength = intent.getLongExtra("fileLength", 0);
                    int maxBandwidth = intent.getIntExtra("maxBandwidth", 0);
                    DownloadFileInfo fileInfo = new DownloadFileInfo(downloadId, _url, isRedirect, redirectUrl, downloadPath, fileLength, tag, priority, realFileLength, 0, downloadErrorCount);
                    DownloadTaskBase _dtb = new DownloadTask_BigFile(fileInfo, maxBandwidth);
                    // The download is started before the task is stored, so if download() throws,
                    // the catch runs and the task never reaches the map.
                    _dtb.download();

                    synchronized (_lock_tasks) {
                        // Removing before put moves the url to the end of the LinkedHashMap order;
                        // a plain put of an existing key would keep its old position.
                        if (_tasks.containsKey(fileInfo._url)) {
                            _tasks.remove(fileInfo._url);
                        }

                        _tasks.put(fileInfo._url, _dtb);
                    }
                } else if ("ACTION_START_DOWNLOAD_MIDFILE".equals(intent.getAction())) {

                    // Same as the big-file branch except the real length is passed as 0 and a
                    // DownloadTask_MidFile is built.
                    int downloadId = intent.getIntExtra("downloadId", 0);
                    String _url = intent.getStringExtra("url");
                    boolean isRedirect = intent.getBooleanExtra("isRedirect", false);
                    String redirectUrl = intent.getStringExtra("redirectUrl");
                    String downloadPath = intent.getStringExtra("downloadPath");
                    long fileLength = intent.getLongExtra("fileLengthForNotifyBar", 0);
                    int downloadErrorCount = intent.getIntExtra("downloadErrorCount", 0);
                    String tag = intent.getStringExtra("tag");
                    int priority = intent.getIntExtra("priority", 0);
                    int maxBandwidth = intent.getIntExtra("maxBandwidth", 0);
                    DownloadFileInfo fileInfo = new DownloadFileInfo(downloadId, _url, isRedirect, redirectUrl, downloadPath, fileLength, tag, priority, 0, 0, downloadErrorCount);
                    DownloadTaskBase _dtb = new DownloadTask_MidFile(fileInfo, maxBandwidth);
                    _dtb.download();

                    synchronized (_lock_tasks) {
                        if (_tasks.containsKey(fileInfo._url)) {
                            _tasks.remove(fileInfo._url);
                        }

                        _tasks.put(fileInfo._url, _dtb);
                    }

                } else if ("ACTION_START_DOWNLOAD_SMALLFILE".equals(intent.getAction())) {

                    // Same as the mid-file branch except a DownloadTask_SmallFile is built.
                    int downloadId = intent.getIntExtra("downloadId", 0);
                    String _url = intent.getStringExtra("url");
                    boolean isRedirect = intent.getBooleanExtra("isRedirect", false);
                    String redirectUrl = intent.getStringExtra("redirectUrl");
                    String downloadPath = intent.getStringExtra("downloadPath");
                    long fileLength = intent.getLongExtra("fileLengthForNotifyBar", 0);
                    int downloadErrorCount = intent.getIntExtra("downloadErrorCount", 0);
                    String tag = intent.getStringExtra("tag");
                    int priority = intent.getIntExtra("priority", 0);
                    int maxBandwidth = intent.getIntExtra("maxBandwidth", 0);
                    DownloadFileInfo fileInfo = new DownloadFileInfo(downloadId, _url, isRedirect, redirectUrl, downloadPath, fileLength, tag, priority, 0, 0, downloadErrorCount);
                    DownloadTaskBase _dtb = new DownloadTask_SmallFile(fileInfo, maxBandwidth);
                    _dtb.download();

                    synchronized (_lock_tasks) {
                        if (_tasks.containsKey(fileInfo._url)) {
                            _tasks.remove(fileInfo._url);
                        }

                        _tasks.put(fileInfo._url, _dtb);
                    }

                } else if ("ACTION_PAUSE".equals(intent.getAction())) {
                    // A url with no stored task, or a null url, does nothing; a paused task stays
                    // in the map, so it keeps receiving ticks and can be looked up again.
                    String _url = intent.getStringExtra("url");
                    synchronized (_lock_tasks) {
                        DownloadTaskBase dtb = _tasks.get(_url);
                        if (dtb != null) {
                            dtb.pause();
                        }
                    }
                } else if ("ACTION_PAUSE_ALL".equals(intent.getAction())) {

                    synchronized (_lock_tasks) {
                        if (!_tasks.isEmpty()) {
                            for (Map.Entry<String, DownloadTaskBase> entry : _tasks.entrySet()) {
                                DownloadTaskBase dtb = entry.getValue();
                                if (dtb != null) {
                                    dtb.pause();
                                }
                            }
                        }
                    }
                } else if ("ACTION_STOP".equals(intent.getAction())) {
                    // The task is paused and also removed, so it gets no further ticks and later
                    // commands for this url find nothing.
                    String _url = intent.getStringExtra("url");
                    synchronized (_lock_tasks) {
                        DownloadTaskBase dtb = _tasks.get(_url);
                        if (dtb != null) {
                            dtb.pause();
                            _tasks.remove(_url);
                        }
                    }
                } else if ("ACTION_STOP_ALL".equals(intent.getAction())) {

                    synchronized (_lock_tasks) {
                        if (!_tasks.isEmpty()) {
                            for (Map.Entry<String, DownloadTaskBase> entry : _tasks.entrySet()) {
                                DownloadTaskBase dtb = entry.getValue();
                                if (dtb != null) {
                                    dtb.pause();
                                }
                            }
                        }
                        // Clearing happens even when the map was already empty.
                        _tasks.clear();
                    }
                } else if ("ACTION_REMOVE".equals(intent.getAction())) {
                    int downloadId = intent.getIntExtra("downloadId", 0);
                    String _url = intent.getStringExtra("url");
                    String downloadPath = intent.getStringExtra("downloadPath");

                    synchronized (_lock_tasks) {
                        DownloadTaskBase dtb = _tasks.get(_url);
                        if (dtb != null) {
                            dtb.pause();
                            _tasks.remove(_url);
                        }
                    }
                } else if ("ACTION_FINISH".equals(intent.getAction())) {

                    // Calls clear() rather than pause() on the task before dropping it from the
                    // map.
                    String _url = intent.getStringExtra("url");

                    synchronized (_lock_tasks) {
                        DownloadTaskBase dtb = _tasks.get(_url);
                        if (dtb != null) {
                            dtb.clear();
                            _tasks.remove(_url);
                        }
                    }
                } else if ("ACTION_STOPFOREGROUND".equals(intent.getAction())) {

                    // _hasAttachNotification stays true here, so a later
                    // ACTION_ATTACH_NOTIFICATION does not attach the notification again.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                    }

                    NotificationHelper.getInstance().cancelUpdateNotification();
                } else if ("ACTION_START_SLEEP".equals(intent.getAction())) {

                    // A missing extra gives 0, which is passed unchanged to every stored task's
                    // sleep().
                    long sleepTime = intent.getLongExtra("sleepTime", 0);
                    synchronized (_lock_tasks) {
                        if (!_tasks.isEmpty()) {
                            for (Map.Entry<String, DownloadTaskBase> entry : _tasks.entrySet()) {
                                DownloadTaskBase dtb = entry.getValue();
                                if (dtb != null) {
                                    dtb.sleep(sleepTime);
                                }
                            }
                        }
                    }
                } else if ("ACTION_STOP_SERVICE".equals(intent.getAction())) {
                    MyLog.i("TakeDownload", "ACTION_STOP_SERVICE");
                    // stopSelf only asks the system to stop; onDestroy runs once no clients remain
                    // bound.
                    this.stopSelf();
                }
            } catch (Throwable e) {
                MyLog.i("-------DownloadService::AddCommand-------");
                e.printStackTrace();
            }
        }
    }//end AddCommand

    /**
     * Instance field shared by every InitThread of this service; it counts the 302 responses seen
     * and is read only in the log line.
     */
    int g_302Counter = 0;

    /**
     * Checks the url before a real download starts. Each outcome is reported to the engine as one
     * message; MSG_DOWNLOAD_FAILURE is used for every failure, always after incrementing _downloadErrorCount.
     */
    class InitThread extends Thread {
        private DownloadService _service = null;
        private DownloadFileInfo _fileInfo = null;

        public InitThread(DownloadService service, DownloadFileInfo fileInfo) {
            _service = service;
            _fileInfo = fileInfo;
        }

        /**
         * Makes one GET request and sends exactly one engine message, except when the url to use
         * is null, in which case it returns without any message.
         */
        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL currURL = null;
                // Once a 302 has been recorded, later probes go to the stored redirect url instead
                // of the original one.
                if (_fileInfo._isRedirect) {
                    if (_fileInfo._redirectUrl == null) {
                        return;
                    }
                    currURL = new URL(_fileInfo._redirectUrl);
                } else {
                    if (_fileInfo._url == null) {
                        return;
                    }

                    currURL = new URL(_fileInfo._url);
                }

                if (currURL.getProtocol().equalsIgnoreCase("https")) {
                    SSLUtils.hostnameVerify();
                }

                conn = (HttpURLConnection) currURL
                        .openConnection();

                // Java follows redirects only within the same protocol, so an http-to-https 302
                // still reaches the code below.
                conn.setInstanceFollowRedirects(true);
                // The engine value is in seconds; for example, 15 gives 15000 ms for both connect
                // and read.
                int timeout = TakeDownloadEngine.GetInstance().GetHttpTimeout() * 1000;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Encoding", "identity");    //解决gzip压缩、分块解码的问题
                conn.setRequestProperty("Connection", "Keep-Alive");

                // getResponseCode sends the request, so a connect or read timeout surfaces here
                // and is handled by the catch.
                int codeInit = conn.getResponseCode();
                // Only 302 is treated as a redirect and does not raise the error count; 301, 307
                // and other codes fall into the final else as failures.
                if (codeInit == 302) {
                    _fileInfo._isRedirect = true;
                    _fileInfo._redirectUrl = conn.getHeaderField("Location");
                    g_302Counter++;
                    MyLog.i("302 counter:" + g_302Counter + ",old url:" + _fileInfo._url + ",new url:" + _fileInfo._redirectUrl);
                    DownloadFileInfo df = new DownloadFileInfo(_fileInfo);
                    DownloadMessageInfo downloadMessageInfo = new DownloadMessageInfo();
                    downloadMessageInfo.fileInfo = df;
                    TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_REDICT, downloadMessageInfo);
                    return;
                } else if (codeInit == 404) {
                    MyLog.outSpecial("DownloadService22222, http not found:,code:" + codeInit);
                    _fileInfo._downloadErrorCount++;

                    DownloadFileInfo df = new DownloadFileInfo(_fileInfo);
                    DownloadMessageInfo downloadMessageInfo = new DownloadMessageInfo();
                    downloadMessageInfo.fileInfo = df;
                    downloadMessageInfo.errorTips = "DownloadService,http not found";
                    downloadMessageInfo.errorType = 0;
                    TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_FAILURE, downloadMessageInfo);

                    return;
                } else if (codeInit == 200) {
                    long fileLength = 0;

                    // getContentLengthLong exists from Android N; the int version returns -1 for a
                    // length above Integer.MAX_VALUE, so on older systems a 3 GB file takes the
                    // length < 0 failure path.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileLength = conn.getContentLengthLong();
                    } else {
                        fileLength = conn.getContentLength();
                    }

                    //小于零的长度特殊处理
                    if (fileLength < 0) {
                        // A length of -1 also comes back when the server sends no Content-Length
                        // header, such as a chunked response.
                        MyLog.outSpecial("DownloadService,InitThread:run,file length < 0, error,exit,url:" + _fileInfo._url);
                        _fileInfo._downloadErrorCount++;

                        DownloadFileInfo df = new DownloadFileInfo(_fileInfo);
                        DownloadMessageInfo downloadMessageInfo = new DownloadMessageInfo();
                        downloadMessageInfo.fileInfo = df;
                        downloadMessageInfo.errorTips = "DownloadService:file length < 0";
                        downloadMessageInfo.errorType = 0;
                        TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_FAILURE, downloadMessageInfo);

                        return;
                    }

                    // The mkdirs result is ignored; if the directory cannot be made, opening the
                    // file below throws and the catch reports MSG_DOWNLOAD_FAILURE.
                    File dirFile = new File(_fileInfo._relativePath);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }

                    // Stored before the branch so both the success and the prestart messages carry
                    // the real length.
                    _fileInfo._realfileLength = fileLength;
                    //若长度为0，创建空文件
                    if (fileLength == 0) {
                        // "rwd" creates the file if needed and setLength(0) truncates any old
                        // content, so an empty resource is finished here with no task at all.
                        File filenew = new File(_fileInfo._downloadPath);
                        RandomAccessFile raf = new RandomAccessFile(filenew, "rwd");
                        raf.setLength(fileLength);
                        raf.close();

                        DownloadFileInfo df = new DownloadFileInfo(_fileInfo);
                        DownloadMessageInfo downloadMessageInfo = new DownloadMessageInfo();
                        downloadMessageInfo.fileInfo = df;
                        TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_SUCCESS, downloadMessageInfo);
                    }
                    //否则正常通知主处理
                    else {
                        // For a nonzero length only the engine is told; the real transfer starts
                        // later through a START_DOWNLOAD action.
                        DownloadFileInfo df = new DownloadFileInfo(_fileInfo);
                        DownloadMessageInfo downloadMessageInfo = new DownloadMessageInfo();
                        downloadMessageInfo.fileInfo = df;
                        TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_PRESTART, downloadMessageInfo);
                    }
                } else {
                    // Covers every code not handled above, for example 301, 403 or 500.
                    MyLog.outSpecial("DownloadService3333333,other code:" + codeInit);
                    _fileInfo._downloadErrorCount++;

                    DownloadFileInfo df = new DownloadFileInfo(_fileInfo);
                    DownloadMessageInfo downloadMessageInfo = new DownloadMessageInfo();
                    downloadMessageInfo.fileInfo = df;
                    downloadMessageInfo.errorTips = "DownloadService,http other code:" + codeInit;
                    downloadMessageInfo.errorType = 0;
                    TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_FAILURE, downloadMessageInfo);
                    return;
                }
            } catch (Throwable e) {
                // Catches every throwable, including a malformed url, a timeout or a file error,
                // and reports it as a failure with the message text.
                MyLog.outSpecial("DownloadService1111111111 exception, e:" + e.toString());
                _fileInfo._downloadErrorCount++;
                DownloadFileInfo df = new DownloadFileInfo(_fileInfo);
                DownloadMessageInfo downloadMessageInfo = new DownloadMessageInfo();
                downloadMessageInfo.fileInfo = df;
                downloadMessageInfo.errorTips = "download exception in DownloadService:" + e.getMessage();
                downloadMessageInfo.errorType = 0;
                TakeDownloadEngine.GetInstance().SendMessage(Constants.MSG_DOWNLOAD_FAILURE, downloadMessageInfo);
                e.printStackTrace();
            } finally {

                // Runs on every path after the connection was opened, including the early returns.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Thread.run() with no Runnable target does nothing; it is reached only after the 200
            // branch or the catch, since the other branches return first.
            super.run();
        }
    }

    /**
     * The two locks are taken one after the other and never nested, so the tick cannot deadlock
     * with AddCommand or onDestroy.
     */
    class DownloadServiceRun implements Runnable {
        @Override
        public void run() {
            synchronized (_lock_tasks) {
                // _tasks is null after onDestroy, hence the null check.
                if (_tasks != null && !_tasks.isEmpty()) {
                    for (Map.Entry<String, DownloadTaskBase> entry : _tasks.entrySet()) {
                        DownloadTaskBase dtb = entry.getValue();
                        if (dtb != null) {
                            dtb.tick();
                        }
                    }
                }

            }

            synchronized (_lock_tick_handler) {
                if (_tick_handler != null && _tick_run != null) {
                    // postDelayed takes milliseconds, so the engine's sleep time sets the tick
                    // interval; the chain ends only when STOP_TICK or onDestroy removes the
                    // callback.
                    _tick_handler.postDelayed(_tick_run, TakeDownloadEngine.GetInstance().GetServiceSleepTime());
                }
            }

        }
    }
}
