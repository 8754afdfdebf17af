/*
 * Runs a download queue for a Unity app, reporting progress, per-file results and errors to the
 * "TakeDownload" object through UnitySendMessage. Callers add URLs and then start, pause, resume
 * or stop a run. StartDownload moves the added files, highest priority first, into
 * _needDownloadFiles and the per-tag trackers, starts and binds DownloadService, and schedules
 * DownloadRun on a Handler created by InitSdk. Each DownloadRun tick checks the failure count,
 * disk space and network, sends files to the service as intents while slots are free, and
 * refreshes the notification bar. Service threads report back through SendMessage, and
 * DownloadHandler moves each reported item out of _isDownloadingFiles into the success or failure
 * maps or back into the queue. InitSdk must run first, and DestroySdk tears the pieces down again.
 */
package com.zenlanor.takedownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责逻辑的处理（负责管理数据,和Service交互）
 */
public class TakeDownloadEngine{
    /**
     * Single shared engine, created lazily by GetInstance. DownloadRun and checkNotify read this
     * field directly, so they rely on GetInstance having been called before them.
     */
    private static TakeDownloadEngine instance;

    /**
     * Private so that GetInstance is the only way to get an engine.
     */
    private TakeDownloadEngine() {}

    /**
     * Double-checked creation. The unlocked test skips the monitor once the engine exists, and the
     * second test inside the lock stops two threads that both saw null from each building an
     * engine.
     */
    public static TakeDownloadEngine GetInstance(){
        if (instance == null) {
            synchronized (TakeDownloadEngine.class) {
                if (instance == null) {
                    instance = new TakeDownloadEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Read from the application context in InitSdk. When it comes back empty, InitSdk stops before
     * the save path, notification helper and tick handler are set up.
     */
    private String _packageName = "";//包名
    /**
     * Built from the package name by PathUtils and created on disk by InitSdk. GetSaveFullPath
     * returns it, and it stays empty if InitSdk stopped before reaching it.
     */
    private String _appPathInExternalStoryage = "";//保存路径（带包名）
    /**
     * Cached pool created in InitSdk and used by ExecuteThread. It is guarded by _lock_theadPool
     * and set to null by DestroySdk, after which submitted work is dropped.
     */
    private ExecutorService _threadPool = null;//线程池
    /**
     * Local stores for mid-sized and big-file progress. GetDownloadBytes(String) sums the big-file
     * rows of one URL and rebuilds the big-file store if DestroySdk has cleared it.
     */
    public LocalData_MidFile _localData_midFile = null;
    public LocalData_BigFile _localData_bigFile = null;
    /**
     * In-memory store built in InitSdk and cleared under _lock_memoryDataPool in DestroySdk.
     */
    public MemoryDataPool _memDataPool = null;

    /**
     * Receives the progress reports posted by SendMessage. Its no-argument construction in InitSdk
     * ties it to the Looper of the thread that called InitSdk, so handleMessage runs on that
     * thread.
     */
    private DownloadHandler _downloadHandler = null;

    //设置信息
    private boolean _isSupport3G = false;//是否支持3G下载
    /**
     * Upper bound on _isDownloadNum. A DownloadRun tick takes files from the waiting list only
     * while the slot counter is below this value.
     */
    private int _maxDownloadQueue = 2;//最大下载线程数
    /**
     * This buffer size and the size thresholds below are only stored here and handed out through
     * their getters; nothing else in this class reads them.
     */
    private int _httpReadBufferSize = 1024;//http buffer大小
    private int _fileSizeForSmallFile = 1024 * 1024;//小文件的分界线
    private int _fileSizeForBigFile = 100 * 1024 * 1024;//大文件的分界线
    private int _maxDownloadQueueForBigFile = 5;//大文件下载线程数
    /**
     * Compared with the error count reported in MSG_DOWNLOAD_FAILURE: while that count is below
     * this value the file is queued again, otherwise the failure is final. With the default 1, a
     * report carrying count 0 is retried and one carrying 1 is final.
     */
    private int _retryCountWhenDownloadFailure = 1;//下载失败重试的次数
    /**
     * Read only in the retry branch of MSG_DOWNLOAD_FAILURE. With a value other than 1 or 2, the
     * item leaves _isDownloadingFiles and is added to neither list.
     */
    private int _addTypeWhenRetryDownload = 1;//1：插入到最前，2：插入到最后
    /**
     * Seconds, handed out only through GetHttpTimeout.
     */
    private int _httpTimeout = 10;//http超时时间（秒）
    /**
     * Milliseconds. DownloadRun fails the rest of the waiting queue once the accumulated offline
     * time exceeds this value.
     */
    private int _maxTimeForClientNetDisconnect = 30 * 1000;//客户端网络断开最长时间（毫秒）
    /**
     * True means the previous network check found the device online. It decides whether the next
     * offline check adds _checkNetInterval to the disconnect time, so the first offline check
     * after being online adds nothing.
     */
    private boolean _netStateSinceLastCheck = false;//true：当前网络可用，false：当前网络不可用
    /**
     * When true, ticks between two network checks return before sending any file, repeating the
     * blocked result of the last check. Each new check clears it first.
     */
    private boolean _netBlockedSinceLastCheck = false;//上次网络检测时不能下载（断网，或不支持3G时非wifi）
    /**
     * Grows by _checkNetInterval for each consecutive offline check after the first one. It
     * returns to 0 as soon as a check finds the network available.
     */
    private int _timeForClientNetDisconnect = 0;//客户端网络已经断开的时间（毫秒）
    /**
     * Bytes per second. A value of 0 turns off both the sleep requests in DownloadRun and the
     * tuning of _taskSleepTime. The value is also passed to the service with each start command.
     */
    private int _maxBandwidth = 0;//最大下载限制0：无限，>0相应数值

    /**
     * When on, a tick that finds _fileNumDownloadFail above _maxAllowCountForDownloadFailure fails
     * every file still waiting in _needDownloadFiles. With the default limit of 0, the first final
     * failure is enough.
     */
    private boolean _openMaxDownloadErrorCheck = true;//是否开启过多下载失败检测
    private int _maxAllowCountForDownloadFailure = 0;//下载失败的文件个数，超过这个数就返回

    /**
     * While the set count is negative, StartDownload replaces this with the number of files
     * queued in that run, so by default every failing file may be reported once.
     */
    private int _maxAllowCountForSendDownloadFailureMessage = -1;//最大允许发送失败消息的个数
    /**
     * The value given to SetMaxAllowCountForSendDownloadFailureMessage. A negative value means the
     * per-run default described above is used.
     */
    private int _setCountForSendDownloadFailureMessage = -1;//设置的个数（负数：每次为本次的文件个数）
    /**
     * Counts OnDownloadFailure reports in the current run. It is raised before the message-type
     * flag is checked, so skipped reports count too. StartDownload resets it to 0.
     */
    private int _sendNumForDownloadFailureMessage = 0;//已经发送失败消息的个数

    /**
     * When on, DownloadRun compares _freeDiskSpace with _minDiskSpace on each tick and fails the
     * waiting queue when free space is lower.
     */
    private boolean _openDiskCheck = true;//是否开启磁盘空间检查
    /**
     * Cached free space. It is refreshed from DeviceUtils only after every _checkDiskInterval
     * finished files, and lowered by each success's real length in between, so ticks work from an
     * estimate.
     */
    private long _freeDiskSpace = 0L;//当前剩余的空间
    private long _minDiskSpace = 100 * 1024 * 1024;//磁盘剩余空间至少
    /**
     * Measured in finished files (successes and failures), not in time.
     */
    private int _checkDiskInterval = 50;//检测磁盘剩余空间的间隔（文件个数）
    /**
     * Files finished since the last space query. StartDownload and StopDownload set it one above
     * the interval, so the first tick of a run queries the disk.
     */
    private int _fileNumSinceLastCheck = 0;//当前下载报文件（成功和失败）个数的累计（和上次相比）检测间隔（个数）

    /**
     * Switch and period in milliseconds for the network check in DownloadRun.
     */
    private boolean _openNetCheck = true;
    private int _checkNetInterval = 5 * 1000;
    /**
     * Delay between DownloadRun ticks in milliseconds. A paused run re-posts after a fixed 1000 ms
     * instead.
     */
    private int _mainThreadSleepTime = 300;//主线程休眠时间(ms)
    /**
     * Only handed out through GetServiceSleepTime.
     */
    private int _serviceSeeepTime = 500;//service线程休眠时间(ms)
    /**
     * Minimum gap in milliseconds between notification refreshes. Speed and percent are recomputed
     * only once this much time has passed.
     */
    private int _refreshUITime = 1000;//刷新UI的间隔（毫秒）

    //数据对象
    private Map<String, DownloadFileInfo> _addDownloadFiles = null;//已经添加到下载列表中的文件
    /**
     * Files waiting to be sent to the service, in sending order. Retries, redirects and paused
     * items are put back into it. _addDownloadFiles above is keyed by URL and fills up only
     * between StartDownload calls.
     */
    private ArrayList<DownloadFileInfo> _needDownloadFiles = null;//等待下载的文件
    /**
     * Copies of the items already sent. Handler reports find their entry by URL, so a URL is
     * expected at most once per run; AddDownload's duplicate check supports this.
     */
    private ArrayList<DownloadFileInfo> _isDownloadingFiles = null;//正在下载的文件
    /**
     * One tracker per tag, built in StartDownload. DownloadRun reports and removes a tag once its
     * tracker says it is finished, so the paths that end a file call RemoveOne on that file's
     * tracker.
     */
    private Map<String, TagForNeedDownloadFile> _tag_needDownloadFiles = null;//键是tag，值是文件（对应tag的文件完成后，通知主工程）

    /**
     * Keyed by tag, and each list holds copies of finished items. StopDownload empties both maps.
     */
    private Map<String, ArrayList<DownloadFileInfo>> _hasDownloadFiles_success = null;//下载成功的文件
    private Map<String, ArrayList<DownloadFileInfo>> _hasDownloadFiles_failure = null;//下载失败的文件

    /**
     * A separate monitor for each structure. AddDownload, RemoveDownload and RemoveDownloads also
     * hold the engine's own monitor, which DestroySdk and StopDownload take while clearing.
     */
    private Object _lock_needDownloadFiles = new Object();
    private Object _lock_isDownloadingFiles = new Object();
    private Object _lock_hasDownloadFiles_success = new Object();
    private Object _lock_hasDownloadFiles_failure = new Object();
    private Object _lock_tag_needDownloadFiles = new Object();

    /**
     * Monitors for the shared helpers. DestroySdk sets each guarded field to null inside its lock,
     * and ExecuteThread and SendMessage check for null inside the same lock.
     */
    private Object _lock_theadPool = new Object();
    private Object _lock_memoryDataPool = new Object();
    private Object _lock_localData_bigFile = new Object();
    private Object _lock_localData_midFile = new Object();
    private Object _lock_downloadHandler = new Object();


    /**
     * Occupied slots, tracked apart from the list size. DownloadRun raises it for each file it
     * sends; the handler cases, the remove methods, PauseDownload and StopDownload give slots
     * back.
     */
    private int _isDownloadNum = 0;//当前正在下载的个数
    /**
     * Next task id handed out by AddDownload. It starts at 0 and nothing in this class resets it,
     * so ids stay distinct across runs.
     */
    private int _curDownloadId = 0;//从0开始

    /**
     * Bytes completed before this run, passed to StartDownload as earlyInit. It is added to the
     * current bytes to get the accumulated figures.
     */
    private long _alreadyDownloadBytesForSuccessUrl = 0L;//上一次下载已经下载的字节数（统计下载成功的url)，用来算总下载进度的

    /**
     * earlyInit plus the length of this run's files. It is the denominator of the accumulated
     * percent.
     */
    private long _allBytesForAllUrl = 0L;//字节数（所有的url)，用来算总下载进度的（包括上次下载）
    /**
     * Denominator of _curPercent. StartDownload rebuilds it from the queued files, and the remove
     * methods subtract the length of each item they remove.
     */
    private long _allFileLengthForCurDownload = 0L;//本次所有的下载（下载失败的+成功的+正在下载的）
    private long _downloadSuccessLength = 0L;//已经下载成功的字节数
    private long _downloadFailLength = 0L;//已经下载失败的字节数
    /**
     * Total bytes of finished files plus the partial bytes of waiting and running ones, as of the
     * last refresh.
     */
    private long _curDownloadBytes = 0L;//已经下载（下载成功的+下载失败的+正在下载的）
    private long _accumulateDownloadBytes = 0l;//累计下载（上一次的+这次的）
    /**
     * Bytes per second from the last refresh. SetMaxSpeed also writes the limit here, and
     * GetDownloadSpeed returns that limit until the next refresh.
     */
    private int _curDownloadSpeed = 0;//当前下载速度(bytes/s)
    /**
     * Both percents only rise within a run, because a lower recomputed value is ignored. Removing
     * files mid-run therefore does not pull the shown progress back.
     */
    private int _curPercent = 0;//一次下载(上传)的进度(0~100)
    private int _accumulateDownloadPercent = 0;//累计下载(earlyInit~_curDownload)的进度(0~100)
    /**
     * Cleared by AddDownload and when the notification opens. It is set when the completing tick
     * of a run finishes.
     */
    private boolean _isDownloadFinished = false;// 是否本次下载完毕(全部完毕，包括成功和失败）
    /**
     * Public and read by DownloadRun on each tick. PauseDownload sets it and ResumeDownload clears
     * it.
     */
    public boolean _isPaused = false;//是否暂停下载

    /**
     * Multiplier from bytes to megabytes: 52428800 bytes times 1/1048576 gives 50.0.
     */
    private float bytesToMegabytes = (float) (1.0 / (1024*1024));//bytes to Megabytes 是 1.0 / (1024*1024)
    /**
     * Gate that lets only one run be active. StartDownload clears it and returns early while it is
     * false; StopDownload and the completion branch of DownloadRun set it again.
     */
    private boolean _canStart = true;

    /**
     * Start of the current refresh window. The speed is the bytes added since then divided by the
     * elapsed time.
     */
    private long _lastShowNotificationTime = 0;//上次显示通知栏的时间
    private long _lastCheckClientNetTime = 0;//上一次检测网络的时间（ms)
    /**
     * Byte total seen at the previous refresh. It is subtracted from the new total to get the
     * change used for the speed.
     */
    private long _lastDownloadLength = 0;//上一次刷新通知栏时已下载的字节数

    /**
     * Also marks a run in progress. The completion branch of DownloadRun runs only while it is
     * true, so completion is reported once per run.
     */
    private boolean _hasOpenNotifyBar = false;//本次任务是否显示通知栏（没有任务，或者已经显示了通知栏就不显示了）

    /**
     * Counts for this run, reset by StartDownload and reported in OnAllDownloadComplete. A failure
     * is counted only once its retries are used up or when the file is failed in bulk.
     */
    private int _fileNumDownloadSuccess = 0;//下载成功的文件的个数
    private int _fileNumDownloadFail = 0;//下载错误的文件个数（累计+终止的）

    /**
     * Shared helper from NotificationHelper.getInstance. It is null before InitSdk reaches it and
     * after DestroySdk, and each use checks for null.
     */
    private NotificationHelper _notificationBar;//通知栏

    /**
     * Each flag gates one Unity callback. RegisterMsgType and UnRegisterMsgType set and clear them
     * by name, and all start off, so nothing is sent until a type is registered.
     */
    private boolean _msgType_onDownloadStart = false;
    private boolean _msgType_onDownloadSuccess = false;
    private boolean _msgType_onDownloadFailure = false;
    private boolean _msgType_onDownloadUpdate = false;
    private boolean _msgType_onAllDownloadComplete = false;
    private boolean _msgType_onTagDownloadComplete = false;
    private boolean _msgType_onOtherError = false;

    /**
     * One-shot guards, so each kind of OnOtherError is sent at most once. StopDownload clears
     * them; StartDownload does not.
     */
    private boolean _hasSendOtherErrorMsg_DiskSpaceNotEnough = false;
    private boolean _hasSendOtherErrorMsg_ClientNetDisconnect = false;
    private boolean _hasSendOtherErrorMsg_TooManayDownloadError = false;

    private Object _lock_bytesReadBandWidth = new Object();
    /**
     * Bytes read since the last sleep request. PushReadBytes adds to it, and DownloadRun resets it
     * once it passes _maxBandwidth.
     */
    private int _bytesReadBandWidth = 0;

    /**
     * Sleep length in milliseconds asked of the service when the byte counter passes the limit.
     * DownloadRun raises or lowers it by 2 per refresh toward the target speed, and it does not go
     * below 0.
     */
    private int _taskSleepTime = 30;


    /**
     * 初始化
     *
     * @param maxDownloadQueue 最大下载线程数
     * @param httpTimeout Http超时时间（秒）
     * @param httpReadBufferSize Http读Buffer大小
     */
    public void InitSdk(int maxDownloadQueue, int httpTimeout, int httpReadBufferSize){
        MyLog.i("InitSdk,maxDownloadQueue:" + maxDownloadQueue);
        MyLog.i("InitSdk,httpTimeout:" + httpTimeout);
        MyLog.i("InitSdk,httpReadBufferSize:" + httpReadBufferSize);

        this._maxDownloadQueue = maxDownloadQueue;
        this._httpTimeout = httpTimeout;
        this._httpReadBufferSize = httpReadBufferSize;

        // These two resets overwrite any earlier Support3G or SetMaxSpeed call, so those setters
        // take effect only when called after InitSdk.
        this._isSupport3G = false;//是否支持3G下载
        this._maxBandwidth = 0;//最大下载限制0：无限

        // A cached pool has no fixed thread count. The number of files sent at once is bounded
        // instead by _maxDownloadQueue in DownloadRun.
        this._threadPool = Executors.newCachedThreadPool();//创建线程池

        // Insertion-ordered maps keep the add order, which the stable priority sort in
        // StartDownload keeps among equal priorities.
        this._addDownloadFiles = new LinkedHashMap<String, DownloadFileInfo>();
        this._needDownloadFiles = new ArrayList<DownloadFileInfo>();
        this._isDownloadingFiles = new ArrayList<DownloadFileInfo>();
        this._tag_needDownloadFiles = new LinkedHashMap<String, TagForNeedDownloadFile>();

        this._hasDownloadFiles_success = new LinkedHashMap<>();
        this._hasDownloadFiles_failure = new LinkedHashMap<>();

        this._canStart = true;

        // InitSdk reads UnityPlayer.currentActivity several times and calls methods on it, so it
        // must run while an activity is current.
        Activity act = UnityPlayer.currentActivity;
        this._localData_midFile = new LocalData_MidFile(act);//初始化本地数据库
        this._localData_bigFile = new LocalData_BigFile(act);//初始化本地数据库
        this._memDataPool = new MemoryDataPool();//内存数据库

        // Created before the early returns below, so service reports can be handled even when the
        // save path could not be made.
        this._downloadHandler = new DownloadHandler();//初始化handler对象

        //获取包名
        _packageName = UnityPlayer.currentActivity.getApplicationContext().getPackageName();
        // An empty package name stops setup here. The notification helper and the tick handler
        // then stay null, so StartDownload posts no ticks.
        if (_packageName.isEmpty()) {
            MyLog.outSpecial("onCreate:Get package name failed!");
            return;
        }

        //初始化下载路径，判断路径是否存在
        _appPathInExternalStoryage = PathUtils.GetAppPathInExternalStoryage(_packageName);
        boolean saveExist;
        File saveFullPath = new File(_appPathInExternalStoryage);
        // The directory is created if it is missing. If mkdirs fails, setup stops at the same
        // point as for an empty package name.
        if (!saveFullPath.exists()){
            saveExist = saveFullPath.mkdirs();
        } else {
            saveExist = true;
        }
        if (!saveExist) {
            MyLog.outSpecial("onCreate:Download path is not exist!");
            return;
        }

        //初始化MyApplication
        MyApplication.getInstance().initSome();

        this._notificationBar = NotificationHelper.getInstance();

        ResourcesUtil.init(UnityPlayer.currentActivity.getApplicationContext());

        //启动开始下载的任务，该任务负责启动Service，并且控制，通知栏
        this._startDownload_handler = new Handler();
        // The tick handler is created on the thread running InitSdk, so DownloadRun ticks run on
        // that thread's Looper. Only StartDownload posts the runnable.
        this._startDownload_run = new DownloadRun();
    }



    /**
     * 销毁TakeDownload（会将Model对象全部设置为null）
     */
    public void DestroySdk() {
        MyLog.i("DestroySdk");
        // Teardown order: the thread pool first, so no new work runs, then the message handler and
        // the tick, then the stores, then the queues and service bindings. Any Throwable is logged
        // and skips the remaining steps.
        try {
            synchronized (_lock_theadPool) {
                if (_threadPool != null) {
                    try {
                        // shutdown refuses new tasks, awaitTermination blocks the caller for up to
                        // 10 seconds while running ones finish, and shutdownNow in finally
                        // interrupts whatever is left, including when the wait is interrupted.
                        _threadPool.shutdown();
                        _threadPool.awaitTermination(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        _threadPool.shutdownNow();
                    }
                    _threadPool = null;
                }
            }

            // With the handler gone, SendMessage drops later service reports instead of posting
            // them.
            synchronized (_lock_downloadHandler) {
                if (_downloadHandler != null) {
                    _downloadHandler = null;
                }
            }

            // Removing the callback stops the tick loop. This block runs only when both the
            // handler and the runnable exist.
            if (_startDownload_handler != null && _startDownload_run != null) {
                _startDownload_handler.removeCallbacks(_startDownload_run);
                _startDownload_handler = null;
                _startDownload_run = null;
            }

            synchronized (_lock_memoryDataPool) {
                if (_memDataPool != null) {
                    _memDataPool.clear();
                    _memDataPool = null;
                }
            }

            synchronized (_lock_localData_midFile) {
                if (_localData_midFile != null) {
                    _localData_midFile.clear();
                    _localData_midFile = null;
                }
            }

            synchronized (_lock_localData_bigFile) {
                if (_localData_bigFile != null) {
                    _localData_bigFile.clear();
                    _localData_bigFile = null;
                }
            }

            // Same monitor as the synchronized add and remove methods, so those cannot run while
            // the queues are emptied.
            synchronized (this) {
                if (_addDownloadFiles != null){
                    _addDownloadFiles.clear();
                    _addDownloadFiles = null;
                }

                if (_needDownloadFiles != null){
                    _needDownloadFiles.clear();
                    _needDownloadFiles = null;
                }

                if (_isDownloadingFiles != null){
                    _isDownloadingFiles.clear();
                    _isDownloadingFiles = null;
                }

                if (_hasDownloadFiles_success != null) {
                    _hasDownloadFiles_success.clear();
                    _hasDownloadFiles_success = null;
                }

                if (_hasDownloadFiles_failure != null) {
                    _hasDownloadFiles_failure.clear();
                    _hasDownloadFiles_failure = null;
                }

                if (_tag_needDownloadFiles != null){
                    _tag_needDownloadFiles.clear();
                    _tag_needDownloadFiles = null;
                }

                if (_notificationBar != null) {
                    _notificationBar.clear();
                    _notificationBar = null;
                }

                // The services are unbound here through their stored connections, not stopped.
                UnBindDownloadService(UnityPlayer.currentActivity);
                UnBindMyLiveService(UnityPlayer.currentActivity);
                this._downloadServiceConnection = null;
                this._myLiveServiceConnection = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置刷新UI界面的时间间隔
     * @param time ms
     */
    public void SetRefreshUITime(int time){
        this._refreshUITime = time;
    }

    /**
     * 小文件的设置
     * @param fileSize 文件大小
     */
    public void SetDownloadInfoForSmallFile(int fileSize) {
        this._fileSizeForSmallFile = fileSize;
    }

    /**
     * 大文件的设置
     * @param fileSize 文件大小
     * @param downloadQueue 同时下载的个数
     */
    public void SetDownloadInfoForBigFile(int fileSize, int downloadQueue){
        this._fileSizeForBigFile = fileSize;
        this._maxDownloadQueueForBigFile = downloadQueue;
    }

    /**
     * 是否支持3G下载
     * @param isSupport
     */
    public void Support3G(boolean isSupport){
        this._isSupport3G = isSupport;
    }


    /**
     * 设置通知栏
     * @param flag              false:点击通知栏不回到游戏界面，true:返回游戏界面
     * @param title             标题
     * @param updateTips        更新提示
     * @param finishSuccessTips 更新完成提示：更新完成，比如下载完成
     * @param finishFailureTips 更新完成提示：更新失败，比如下载失败,部分下载失败
     * @param smallIconName     通知栏标志的名字（不包括扩展名）
     * @param finishSuccessAutoClearTime 更新成功后的自动消除时间
     * @param finishFailureAutoClearTime 更新失败后的自动消除时间
     */
    public void SetNotificationBar(boolean flag, String title, String updateTips, String finishSuccessTips, String finishFailureTips, String smallIconName, String finishSuccessAutoClearTime, String finishFailureAutoClearTime){
        MyLog.i("SetNotificationBar,returnToGameWhenClickPushBar:" + flag);
        MyLog.i("SetNotificationBar,title:" + title);
        MyLog.i("SetNotificationBar,updateTips:" + updateTips);
        MyLog.i("SetNotificationBar,successTips:" + finishSuccessTips);
        MyLog.i("SetNotificationBar,failureTips:" + finishFailureTips);
        MyLog.i("SetNotificationBar,smallIconColor:" + smallIconName);
        if (_notificationBar == null) return;
        this._notificationBar.ReturnToGameWhenClickPushBar(flag);
        this._notificationBar.SetContextInfo(title, updateTips, finishSuccessTips, finishFailureTips, smallIconName, finishSuccessAutoClearTime, finishFailureAutoClearTime);
     }

    /**
     * 打开系统的通知设置的按钮
     */
    public void OpenNotificationInSetting(){
        MyLog.i("OpenNotificationInSetting");
        if (UnityPlayer.currentActivity == null) return;
        Context context;
        context = UnityPlayer.currentActivity;

        Intent localIntent = new Intent();
        // Android 8.0 and later open the app's notification page using the standard package extra.
        // 5.0 to 7.1 pass the package and uid as plain extras, and older releases fall back to the
        // app details page.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra("app_package", context.getPackageName());
            localIntent.putExtra("app_uid", context.getApplicationInfo().uid);

        } else {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets the settings screen start as its own task.
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(localIntent);
    }

    /**
     * 下载失败后重试机制
     * @param count 重试的次数
     * @param type 1:下载失败后，重新把url插入到最前，2，下载失败后，把url重新插入到list最后面
     */
    public void SetRetryWhenDownloadFailure(int count, int type){
        MyLog.i("retryCountWhenDownloadFailure:" + count + "addTypeWhenRetryDownload:" + type);
        this._retryCountWhenDownloadFailure = count;
        this._addTypeWhenRetryDownload = type;
    }

    /**
     * 失败过多释放回调的设置
     * @param flag 是否打开过多下载失败检测
     * @param allowCount 下载失败的文件个数，超过这个数就返回
     */
    public void SetMaxDownloadErrorCheck(boolean flag, int allowCount){
        MyLog.i("openMaxDownloadErrorCheck:" + flag + "maxAllowCountForDownloadFailure:" + allowCount);
        this._openMaxDownloadErrorCheck = flag;
        this._maxAllowCountForDownloadFailure = allowCount;
    }

    /**
     * 磁盘空间检测设置
     * @param flag  是否设置磁盘空间检测
     * @param limitSpace 磁盘剩余空间至少
     * @param interval 多少个文件检测一次磁盘空间
     */
    public void SetDiskSpaceCheck(boolean flag, long limitSpace, int interval) {
        MyLog.i("SetDiskSpaceCheck,openDiskCheck:" + flag);
        MyLog.i("SetDiskSpaceCheck,minDiskSpace:" + limitSpace);
        MyLog.i("SetDiskSpaceCheck,checkInterval:" + interval);
        this._openDiskCheck = flag;
        this._minDiskSpace = limitSpace;
        this._checkDiskInterval = interval;
    }

    /**
     * 设置最大允许发送失败消息的个数
     * @param count 最大允许发送失败消息的个数
     */
    public void SetMaxAllowCountForSendDownloadFailureMessage(int count) {
        // Chained assignment stores the count both as the live cap and as the set value. A
        // non-negative count stays fixed across runs; a negative one makes StartDownload use each
        // run's file count.
        this._maxAllowCountForSendDownloadFailureMessage = this._setCountForSendDownloadFailureMessage = count;
    }

    /**
     * 设置：最大限速下载
     * @param size 最大速度
     */
    public void SetMaxSpeed(int size) {
        this._maxBandwidth = size;
        // Also written into the current speed, so GetDownloadSpeed reports the limit until
        // DownloadRun's next refresh replaces it.
        this._curDownloadSpeed = size;
        MyLog.i("SetMaxSpeed,maxBandwidth:" + size);
    }

    /**
     * 设置：客户端网络检测
     * @param flag
     * @param disconnectTime
     * @param interval
     */
    public void SetClientNetCheck(boolean flag, int disconnectTime, int interval) {
        // Both times are milliseconds. Offline time grows in steps of interval, so the limit is
        // passed only after a whole number of intervals.
        this._openNetCheck = flag;
        this._maxTimeForClientNetDisconnect = disconnectTime;
        this._checkNetInterval = interval;
    }

    /**
     * 设置：主线程，service线程休眠时间(ms)
     * @param mainThreadSleepTime 主线程休眠时间(ms)
     * @param serviceSleepTime  service线程休眠时间(ms)
     */
    public void SetSleepTime(int mainThreadSleepTime, int serviceSleepTime) {
        this._mainThreadSleepTime = mainThreadSleepTime;
        this._serviceSeeepTime = serviceSleepTime;
    }

    /**
     * 记录读取了多少数据（供给Service使用）
     * @param length
     */
    public void PushReadBytes(int length) {
        // The lock is shared with DownloadRun, which compares and resets the same counter on the
        // tick thread.
        synchronized (_lock_bytesReadBandWidth) {
            _bytesReadBandWidth += length;
        }
    }

    /**
     * Hostname settings go straight to SSLUtils; the engine keeps none of them.
     */
    public void AddHostnameForVerify(String hostname){ SSLUtils.addHostname(hostname); }
    public void ClearHostnameForVerify(){ SSLUtils.ClearHostnameForVerify(); }
    public void SetHostnameVerifyType(int type){ SSLUtils.setHostnameVerifyType(type); }

/////////////////////////////////////////////////////////////////////////////////////////////////////公有方法

    /**
     * 添加一个需要下载的文件
     *
     * @param url         url
     * @param downloadPath 文件的下载路径
     * @param fileSize    文件大小
     * @param tag         标志
     * @param priority    优先级，越大越优先
     *
     * @return 该下载文件对应的任务id
     */

    public synchronized int AddDownload(String url, String downloadPath, long fileSize, String tag, int priority) {
        // -1 covers both an engine that is not initialised and a duplicate URL, so the return
        // value alone does not tell them apart.
        if (_addDownloadFiles == null){
            return -1;
        }

        // Duplicates are checked by URL only against files added since the last StartDownload. The
        // waiting and running lists are not searched.
        if (_addDownloadFiles.get(url) != null) {
            MyLog.i("已经在下载列表:" + url);
            return -1;
        }

        _isDownloadFinished = false;

        // StartDownload resets this sum and rebuilds it from the queued files, so this addition
        // only matters until then.
        this._allFileLengthForCurDownload += fileSize;
        DownloadFileInfo item = new DownloadFileInfo(this._curDownloadId, url, false, null, downloadPath, fileSize, tag, priority, 0L, 0L, 0);
        _addDownloadFiles.put(item._url, item);
        // The id is taken before the increment, so the first file gets 0 and the next gets 1.
        this._curDownloadId++;
        return item._downloadId;
    }

   /**
    * 删除一个指定downloadid的下载任务（本地并不删除，只从下载任务列表中删除）
    *
    * @param downloadId 下载任务id
    * @return true:删除成功。flase:删除失败
    */
    public synchronized boolean RemoveDownload(int downloadId) {//不删除本地文件，只删除内存

        //从待下载列表中删
        synchronized(this._lock_needDownloadFiles) {
            // Waiting files are searched first. A match there needs no service command, because
            // the service has not been given that file.
            if (this._needDownloadFiles != null) {
                Iterator<DownloadFileInfo> iter = this._needDownloadFiles.iterator();
                while(iter != null && iter.hasNext()) {
                    DownloadFileInfo item = iter.next();
                    if (item != null && item._downloadId == downloadId) {
                        // Shrinking the denominator keeps the percent based on the files that
                        // remain.
                        this._allFileLengthForCurDownload -= item._fileLengthForNotifyBar;
                        synchronized (_lock_tag_needDownloadFiles) {//从tag对象中删除，使tag的其余文件结束时能报完成
                            TagForNeedDownloadFile tag = _tag_needDownloadFiles != null ? _tag_needDownloadFiles.get(item._tag) : null;
                            if (tag != null) tag.RemoveOne(item);
                        }
                        iter.remove();
                        // Returns at the first match, since ids are unique.
                        return true;
                    }
                }
            }
        }

        //从正在下列表中删
        synchronized(this._lock_isDownloadingFiles) {
            if (_isDownloadingFiles != null) {
                Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                while(iter != null && iter.hasNext()) {
                    DownloadFileInfo item = iter.next();
                    if (item != null && item._downloadId == downloadId) {
                        this._allFileLengthForCurDownload -= item._fileLengthForNotifyBar;//先减字节数

                        //发送service命令
                        Activity act = UnityPlayer.currentActivity;
                        // ACTION_REMOVE carries the id, URL and path of the running task.
                        // AddServiceCommand drops the command when no service is bound, but the
                        // item is removed here either way.
                        Intent intent = new Intent(act, DownloadService.class);
                        intent.setAction("ACTION_REMOVE");
                        intent.putExtra("downloadId", item._downloadId);
                        intent.putExtra("url", item._url);
                        intent.putExtra("downloadPath", item._downloadPath);
                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent);

                        synchronized (_lock_tag_needDownloadFiles) {//从tag对象中删除，使tag的其余文件结束时能报完成
                            TagForNeedDownloadFile tag = _tag_needDownloadFiles != null ? _tag_needDownloadFiles.get(item._tag) : null;
                            if (tag != null) tag.RemoveOne(item);
                        }
                        // Frees the slot this file held.
                        this._isDownloadNum--;
                        iter.remove();
                        return true;
                    }
                }
            }
        }
        // False when the id is in neither list. This includes files added but not yet queued by
        // StartDownload and files that have already finished.
        return false;
    }

   /**
   * 删除某一个tag的下载任务
   *
   * @param tag tag
   * @return 删除的任务个数
   */
    public synchronized int RemoveDownloads(String tag) {//不删除本地文件，只删除内存
        // Matches by tag in both lists and returns the total removed. Running matches get an
        // ACTION_REMOVE command and free their slot, as in RemoveDownload.
        int count = 0;

        //删掉待下载列表
        synchronized(this._lock_needDownloadFiles) {
            if (this._needDownloadFiles != null) {
                Iterator<DownloadFileInfo> iter = this._needDownloadFiles.iterator();
                while(iter != null && iter.hasNext()) {
                    DownloadFileInfo item = iter.next();
                    if (item != null && item._tag.equals(tag)) {
                        this._allFileLengthForCurDownload -= item._fileLengthForNotifyBar;
                        iter.remove();
                        count++;
                    }
                }
            }
        }

        //删除正在下载的
        synchronized(this._lock_isDownloadingFiles) {
            if (this._isDownloadingFiles != null) {
                Iterator<DownloadFileInfo> iter = this._isDownloadingFiles.iterator();
                while(iter != null && iter.hasNext()) {
                    DownloadFileInfo item = iter.next();
                    if (item != null && item._tag.equals(tag)) {
                        this._allFileLengthForCurDownload -= item._fileLengthForNotifyBar;//先减字节数

                        //发送service命令
                        Activity act = UnityPlayer.currentActivity;
                        Intent intent = new Intent(act, DownloadService.class);
                        intent.setAction("ACTION_REMOVE");
                        intent.putExtra("downloadId", item._downloadId);
                        intent.putExtra("url", item._url);
                        intent.putExtra("downloadPath", item._downloadPath);
                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent);

                        this._isDownloadNum--;
                        iter.remove();
                        count++;
                    }
                }
            }
        }
        return count;
    }


   /**
   * 删除所有下载任务（本地不删除，只从内存中删除）
   *
   * @return 删除的任务个数
   */
    public int RemoveAllDownloads(){
        // Empties both lists the same way, counting every non-null entry. The tag trackers and the
        // success and failure maps are not touched.
        int count = 0;
        synchronized(this._lock_needDownloadFiles) {
            if (this._needDownloadFiles != null) {
                Iterator<DownloadFileInfo> iter = this._needDownloadFiles.iterator();
                while(iter != null && iter.hasNext()) {
                    DownloadFileInfo item = iter.next();
                    if (item != null) {
                        this._allFileLengthForCurDownload -= item._fileLengthForNotifyBar;
                        iter.remove();
                        count++;
                    }
                }
            }
        }
        
        synchronized(this._lock_isDownloadingFiles) {
            if (this._isDownloadingFiles != null) {
                Iterator<DownloadFileInfo> iter = this._isDownloadingFiles.iterator();
                while(iter != null && iter.hasNext()) {
                    DownloadFileInfo item = iter.next();
                    if (item != null) {
                        this._allFileLengthForCurDownload -= item._fileLengthForNotifyBar;//先减字节数

                        //只需要发个命令给service即可
                        Activity act = UnityPlayer.currentActivity;
                        Intent intent = new Intent(act, DownloadService.class);
                        intent.setAction("ACTION_REMOVE");
                        intent.putExtra("downloadId", item._downloadId);
                        intent.putExtra("url", item._url);
                        intent.putExtra("downloadPath", item._downloadPath);
                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent);

                        this._isDownloadNum--;
                        iter.remove();
                        count++;
                    }
                }
            }
        }
        return count;
    }


    /**
     * 开始下载
     *
     * @param earlyInit 已经下载过的文件大小(earlyInit文件大小总和)（byte)
     */
    public void StartDownload(long earlyInit) {
        MyLog.i("..........StartDownload...............");

        // Returns quietly when nothing has been added since the last start, and also when there is
        // no activity.
        if (_addDownloadFiles == null || _addDownloadFiles.isEmpty()) return;
        //检测上下文
        Activity act = UnityPlayer.currentActivity;
        if (act == null) return;

        // Without the INTERNET permission, OnOtherError is sent if registered and nothing starts.
        // _canStart is not touched yet, so a later call can try again.
        if (!checkDownloadPermission()) {
            if (_msgType_onOtherError) {
                JSONObject data = new JSONObject();
                try {
                    data.putOpt("ErrorType", Constants.OtherErrorType_NoNetPermission);
                    data.putOpt("ErrorMessage", "no net permission");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("TakeDownload", "OnOtherError", data.toString());
            }
            return;
        }

        // Checked after the permission test. A second StartDownload during a run is ignored, and
        // the files added for it stay in _addDownloadFiles for the next run.
        if (!_canStart) {
            return;
        }
        _canStart = false;



        this._fileNumSinceLastCheck = this._checkDiskInterval + 1;//设置成一个大于_checkDiskInterval的值，这样就会开始检查磁盘
        this._timeForClientNetDisconnect = 0;
        this._netStateSinceLastCheck = true;
        this._netBlockedSinceLastCheck = false;

        // Resets the slot counter and all byte and percent totals, so figures from the previous
        // run do not leak into the new percent.
        this._isDownloadNum = 0;

        this._downloadSuccessLength = 0L;
        this._downloadFailLength = 0L;
        this._allFileLengthForCurDownload = 0L;//下面按本次的文件重新累计
        this._curDownloadBytes = 0L;
        this._curPercent = 0;
        this._accumulateDownloadBytes = 0L;
        this._accumulateDownloadPercent = 0;

        // Both timers start now, so the first refresh and the first network check each wait a full
        // interval.
        this._lastShowNotificationTime = this._lastCheckClientNetTime = System.currentTimeMillis();
        this._lastDownloadLength = 0L;//到现在为止，这次任务耗了多少流量

        this._hasOpenNotifyBar = false;
        this._fileNumDownloadSuccess = 0;//下载成功的文件的个数
        this._fileNumDownloadFail = 0;

        this._sendNumForDownloadFailureMessage = 0;

        // Anything left from a previous run is dropped before refilling, so only files added since
        // then are queued.
        if (this._needDownloadFiles != null) this._needDownloadFiles.clear();
        if (this._tag_needDownloadFiles != null) this._tag_needDownloadFiles.clear();

        //安优先级顺序，将文件加进需要下载的队列(_addDownloadFiles->_needDownloadFiles)
        if (_addDownloadFiles != null) {
            // Collections.sort is stable, so entries with equal priority keep their add order.
            // Example: priorities added as 1, 5, 3, 5 come out as the first 5, the second 5, then
            // 3, then 1.
            List<Map.Entry<String, DownloadFileInfo>> list = new ArrayList<Map.Entry<String, DownloadFileInfo>>(_addDownloadFiles.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, DownloadFileInfo>>() {
                @Override
                public int compare(Map.Entry<String, DownloadFileInfo> o1, Map.Entry<String, DownloadFileInfo> o2) {
                    DownloadFileInfo info1 = o1.getValue();
                    DownloadFileInfo info2 = o2.getValue();
                    return info2._priority - info1._priority;//极大值在前
                }
            });

            for (Map.Entry<String, DownloadFileInfo> mapping : list) {
                DownloadFileInfo info = mapping.getValue();//按顺序取
                // The run's byte total is rebuilt from the _fileLengthForNotifyBar of each queued
                // file.
                this._allFileLengthForCurDownload += info._fileLengthForNotifyBar;
                if (this._needDownloadFiles != null) {
                    this._needDownloadFiles.add(info);
                }

                if (this._tag_needDownloadFiles != null) {
                    // Each tag gets one tracker the first time it appears, and each file of that
                    // tag is then added to it.
                    if (!this._tag_needDownloadFiles.containsKey(info._tag)) {
                        this._tag_needDownloadFiles.put(info._tag, new TagForNeedDownloadFile(info._tag));
                    }

                    TagForNeedDownloadFile tag = this._tag_needDownloadFiles.get(info._tag);
                    if (tag != null)
                        tag.AddOne(info);
                }
            }

            if (this._addDownloadFiles != null){//添加进去之后，原有列表就不需要了
                this._addDownloadFiles.clear();
            }
        }

        // Example: an earlyInit of 40 MB and 60 MB queued now give a 100 MB total, so the
        // accumulated percent starts at 40 while the run percent starts at 0.
        _alreadyDownloadBytesForSuccessUrl = earlyInit;
        _allBytesForAllUrl = earlyInit + _allFileLengthForCurDownload;

        // The service is started and bound with the same intent. The bound reference only arrives
        // later in onServiceConnected, and AddServiceCommand drops commands until then.
        Intent intent = new Intent(act, DownloadService.class);//启动service
        intent.setAction("ACTION_START_SERVICE");
        StartMyService(act, intent, false);

        BindDownloadService(act, intent);

        MyLog.i("StartDownload,needDownloadFiles num:" + _needDownloadFiles.size());

        // removeCallbacks first keeps only one tick pending. The first tick comes 1000 ms after
        // the start.
        if (this._startDownload_handler != null) {
            this._startDownload_handler.removeCallbacks(_startDownload_run);
            this._startDownload_handler.postDelayed(_startDownload_run, 1000);
        }

        // With the default negative setting, each file of this run may produce one failure report;
        // for example, 12 queued files allow 12 reports.
        if (this._setCountForSendDownloadFailureMessage < 0){
            this._maxAllowCountForSendDownloadFailureMessage = this._needDownloadFiles.size();
        }

        // Only reports disabled notifications; the run starts either way.
        checkNotify();
    }

    /**
     * 暂停下载
     */
    public void PauseDownload(){
        MyLog.e(String.format("..........PauseDownload..............."));
        Activity act = UnityPlayer.currentActivity;
        // Without a running service, only the slot count and the paused flag change.
        if (act != null && ServiceUtils.isServiceRunning(act, "com.zenlanor.takedownload.DownloadService")) {
            //遍历暂停正在下载的任务，并放回待下载列表
            synchronized (this._lock_isDownloadingFiles) {
                if (this._isDownloadingFiles != null && !this._isDownloadingFiles.isEmpty()) {
                    Iterator<DownloadFileInfo> iter = this._isDownloadingFiles.iterator();
                    while(iter != null && iter.hasNext()) {
                        DownloadFileInfo item = iter.next();
                        if (item != null) {
                            //发送service命令
                            Intent intent = new Intent(act, DownloadService.class);
                            // Each running file gets an ACTION_PAUSE command, and a copy goes to
                            // the end of the waiting list, so ticks after ResumeDownload send it
                            // again.
                            intent.setAction("ACTION_PAUSE");
                            intent.putExtra("downloadId", item._downloadId);
                            intent.putExtra("url", item._url);
                            intent.putExtra("downloadPath", item._downloadPath);
                            TakeDownloadEngine.GetInstance().AddServiceCommand(intent);

                            DownloadFileInfo newitem = new DownloadFileInfo(item);
                            if (this._needDownloadFiles != null) {
                                this._needDownloadFiles.add(newitem);
                            }
                            iter.remove();
                        }
                    }
                }

            }

            // Pairs with the ACTION_START_TICK sent by ResumeDownload.
            Intent intent = new Intent(act, DownloadService.class);//停止计时
            intent.setAction("ACTION_STOP_TICK");
            TakeDownloadEngine.GetInstance().AddServiceCommand(intent);
        }

        // The slot count goes to 0 whether or not the service was running.
        this._isDownloadNum = 0;
        // DownloadRun sees this on its next tick and only re-posts itself every 1000 ms until the
        // run is resumed.
        this._isPaused = true;
    }

    /**
     * 恢复暂停
     */
    public void ResumeDownload(){
        MyLog.e(String.format("..........ResumeDownload..............."));
        // Clearing the flag lets the next tick go on. The items paused earlier are sent again from
        // the waiting list as new start commands.
        this._isPaused = false;
        Activity act = UnityPlayer.currentActivity;
        Intent intent = new Intent(act, DownloadService.class);//开始计时
        // Dropped by AddServiceCommand if the service is not bound.
        intent.setAction("ACTION_START_TICK");
        TakeDownloadEngine.GetInstance().AddServiceCommand(intent);
    }

   /**
   * 停止所有的下载任务，并清空下载列表
   * 如果需要获取下载成功或下载失败的任务，需要在调用此方法之前保存相关的信息
   */
    public void StopDownload() {
        MyLog.i(String.format("..........StopDownload..............."));

        // Cancels the pending tick first, so no file is sent while the service is being shut down.
        if (this._startDownload_handler != null) this._startDownload_handler.removeCallbacks(_startDownload_run);

        Activity act = UnityPlayer.currentActivity;
        if (act != null) {
            //关闭service
            boolean running = ServiceUtils.isServiceRunning(act, "com.zenlanor.takedownload.DownloadService");//Service已经在开启了
            // Commands are queued on the bound service to stop its threads, tick and foreground
            // state. The connection is then unbound and the service stopped.
            if (running) {//关闭service
                //先让线程停下来
                Intent intent = new Intent(act, DownloadService.class);//停止所有的线程
                intent.setAction("ACTION_STOP_ALL");
                TakeDownloadEngine.GetInstance().AddServiceCommand(intent);

                Intent intent1 = new Intent(act, DownloadService.class);//停止计时
                intent1.setAction("ACTION_STOP_TICK");
                TakeDownloadEngine.GetInstance().AddServiceCommand(intent1);

                Intent intent2 = new Intent(act, DownloadService.class);//停止通知
                intent2.setAction("ACTION_STOPFOREGROUND");
                TakeDownloadEngine.GetInstance().AddServiceCommand(intent2);

                Intent intent3 = new Intent(act, DownloadService.class);//停止service
                UnBindDownloadService(act);
                act.stopService(intent3);
            }

            // Also stops the MyLiveService that a background completion may have started.
            running = ServiceUtils.isServiceRunning(act, "com.zenlanor.takedownload.MyLiveService");//Service已经在开启了
            if (running) {//关闭service
                Intent intent = new Intent(act, MyLiveService.class);//停止service
                UnBindMyLiveService(act);
                act.stopService(intent);
            }
        }

        //清空各个数据结构
        this._hasOpenNotifyBar = false;
        // Cleared under the engine's monitor, the same one the add and remove methods hold.
        synchronized(this) {
            if (this._isDownloadingFiles != null) {
                this._isDownloadingFiles.clear();
            }
            if (this._needDownloadFiles != null){
                this._needDownloadFiles.clear();
            }
            if (this._hasDownloadFiles_success != null) {
                this._hasDownloadFiles_success.clear();
            }
            if (this._hasDownloadFiles_failure != null) {
                this._hasDownloadFiles_failure.clear();
            }
            if (this._tag_needDownloadFiles != null) {
                this._tag_needDownloadFiles.clear();
            }
        }

        this._fileNumSinceLastCheck = this._checkDiskInterval + 1;//设置成一个大于_checkDiskInterval的值，这样就会开始检查磁盘
        this._timeForClientNetDisconnect = 0;
        this._netStateSinceLastCheck = true;
        this._netBlockedSinceLastCheck = false;

        this._isDownloadNum = 0;
        this._allFileLengthForCurDownload = 0;
        this._downloadSuccessLength = 0L;
        this._downloadFailLength = 0L;
        this._curDownloadBytes = 0L;
        this._curDownloadSpeed = 0;
        this._curPercent = 0;
        this._accumulateDownloadBytes = 0L;
        this._accumulateDownloadPercent = 0;

        // Unlike StartDownload, StopDownload also re-arms the one-shot error reports.
        this._hasSendOtherErrorMsg_DiskSpaceNotEnough = false;
        this._hasSendOtherErrorMsg_TooManayDownloadError = false;
        this._hasSendOtherErrorMsg_ClientNetDisconnect = false;

        // Reopens the start gate. The completion branch of DownloadRun is the only other place
        // that does this.
        this._canStart = true;
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////内部方法

    /**
     * 将command添加到Service的消息队列中(供Task来调用)
     */
    public void AddServiceCommand(Intent intent){
        if (intent == null) return;
        // Reading the field once into a local keeps the null test and the call on the same object,
        // even if onServiceDisconnected clears the field in between. Commands sent while unbound
        // are lost.
        DownloadService downloadService = this._downloadService;
        if (downloadService != null){
            downloadService.AddCommand(intent);
        }
    }

    /**
     * 开启Service
     */
    private void StartMyService(Context context, Intent intent, boolean fromUser) {
        if (context == null) return;
        if (intent == null) return;

        // Each call in this class passes fromUser false, so startService is used at every API
        // level. Exceptions, such as Android 8.0's IllegalStateException for a start from the
        // background, are logged and swallowed.
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (fromUser) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } else {

                context.startService(intent);

            }
        }catch (Throwable e){
            MyLog.outSpecial("TakeDownloadEngine.StartService exception, e:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * BindDownloadService
     */
    private void BindDownloadService(Context context, Intent intent){
        if (context == null) return;
        if (intent == null) return;

        try {
            // The bindService result becomes the bound flag, and the connection is stored so
            // UnBindDownloadService can pass the same object back. BIND_IMPORTANT asks the system
            // to treat the service as important to this client.
            _isBound2DownloadService = context.bindService(intent, this._downloadServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MyLog.i("1111111onDownloadServiceConnected");
                    // The binder must be DownloadService's own DownloadBinder; the cast gives
                    // direct access to the service object.
                    DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
                    _downloadService = binder.getService();
                    if (_downloadService != null) {
                        // The first command after binding asks the service to attach the
                        // notification.
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.setAction("ACTION_ATTACH_NOTIFICATION");//告诉Service要attach notification

                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    MyLog.i("1111111onDownloadServiceDisconnected");
                    // Clearing the reference makes AddServiceCommand drop commands until a new
                    // connection arrives.
                    _downloadService = null;
                }
            }, Context.BIND_IMPORTANT);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void UnBindDownloadService(Context context){
        if (context == null) return;
        // Acts only when a bind succeeded and its connection is still stored. It clears both, so a
        // second call does nothing.
        if (_isBound2DownloadService){
            if (_downloadServiceConnection != null) {
                context.unbindService(_downloadServiceConnection);
                _downloadServiceConnection = null;
                _isBound2DownloadService = false;
            }
        }
    }

    private void BindMyLiveService(Context context, Intent intent){
        if (context == null) return;
        if (intent == null) return;

        try {
            // Same pattern as BindDownloadService, but the attach command goes straight to
            // MyLiveService instead of through AddServiceCommand.
            _isBound2MyLiveService = context.bindService(intent, this._myLiveServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MyLog.i("1111111onMyLiveServiceConnected");
                    MyLiveService.MyLiveBinder binder = (MyLiveService.MyLiveBinder) service;
                    _myLiveService = binder.getService();
                    if (_myLiveService != null){
                        Intent intent = new Intent(context, MyLiveService.class);
                        intent.setAction("ACTION_ATTACH_NOTIFICATION");//告诉Service要attach notification

                        _myLiveService.AddCommand(intent);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    MyLog.i("1111111onMyLiveServiceDisconnected");
                    _myLiveService = null;
                }
            }, Context.BIND_IMPORTANT);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void UnBindMyLiveService(Context context){
        if (context == null) return;
        // Does nothing unless BindMyLiveService succeeded and its connection is still stored.
        if (_isBound2MyLiveService){
            if (_myLiveServiceConnection != null) {
                context.unbindService(_myLiveServiceConnection);
                _myLiveServiceConnection = null;
                _isBound2MyLiveService = false;
            }
        }
    }

    /**
     * 获取当前下载速度
     *
     * @return 当前下载速度(bytes/s)
     */
    public int GetDownloadSpeed() {
        // Value from the most recent refresh, not an instant reading.
        return this._curDownloadSpeed;
    }

    /**
     * 获取当前已下载的字节数(byte)
     *
     * @return 当前已下载的字节数(byte)
     */
    public long GetDownloadBytes() {
        // Snapshot taken at the last refresh or in the completion branch.
        return this._curDownloadBytes;
    }

    /**
     * Used when a file is counted as failed, to add its partial bytes to _downloadFailLength.
     */
    private long GetDownloadBytes(DownloadFileInfo queueFileInfo){
        long bytes = 0;
        // Small files and mid files report in-memory progress. Any other type sums every
        // row stored for the URL in the big-file database.
        if (queueFileInfo._fileType == Constants.FileType_SmallFile) {
            bytes = queueFileInfo._finished;//小文件
        } else if (queueFileInfo._fileType == Constants.FileType_MidFile){
            bytes = queueFileInfo._finished;//中等文件
        } else {//大文件：从本地数据库获取的下载字节数
            bytes = GetDownloadBytes(queueFileInfo._url);
        }
        return bytes;
    }

    /**
     * 获取url地址下载了多少字节
     * @param url
     * @return
     */
    public long GetDownloadBytes(String url) {
        long bytes = 0;
        // A null or empty URL gives 0 without touching the store.
        if (url == null || url.length() == 0) return bytes;
        //从本地数据库获取的下载字节数
        synchronized (_lock_localData_bigFile) {
            //检测LocalData是否存在，不存在就重建
            if (this._localData_bigFile == null) {
                // Rebuilt here if DestroySdk has cleared it. The query below runs outside this
                // lock.
                Activity act = UnityPlayer.currentActivity;
                this._localData_bigFile = new LocalData_BigFile(act);
            }
        }

        // Example: two rows with 2 MB and 3 MB finished give 5 MB.
        List<DBInfo_BigFile> onelist = this._localData_bigFile.queryDatas(url);
        if (onelist != null && onelist.size() != 0) {
            for (DBInfo_BigFile data : onelist) {
                bytes += data._finished;
            }
        }

        return bytes;
    }

    /**
     * 查询tag已经下载的字节数
     * @param tag
     * @return 已下载的字节数
     */
    public long GetDownloadBytesWithTag(String tag){
        // Successes count their full real length, failures and running files their partial
        // _finished, and waiting files nothing. Example: one 2 MB success, one failure stopped at
        // 300 KB and one running file at 1 MB give 3.3 MB.
        long bytes = 0;

        //下载成功的
        synchronized(this._lock_hasDownloadFiles_success) {
            if (_hasDownloadFiles_success != null && !_hasDownloadFiles_success.isEmpty()) {
                ArrayList<DownloadFileInfo> onelist = this._hasDownloadFiles_success.get(tag);
                if (onelist != null) {
                    Iterator<DownloadFileInfo> iter = onelist.iterator();
                    while(iter != null && iter.hasNext()) {
                        DownloadFileInfo item = iter.next();
                        if (item != null) {
                            bytes += item._realfileLength;
                        }
                    }
                }
            }
        }

        //下载失败的
        synchronized(this._lock_hasDownloadFiles_failure) {
            if (_hasDownloadFiles_failure != null && !_hasDownloadFiles_failure.isEmpty()) {
                ArrayList<DownloadFileInfo> onelist = this._hasDownloadFiles_failure.get(tag);
                if (onelist != null) {
                    Iterator<DownloadFileInfo> iter = onelist.iterator();
                    while(iter != null && iter.hasNext()) {
                        DownloadFileInfo item = iter.next();
                        if (item != null) {
                            bytes += item._finished;
                        }
                    }
                }
            }
        }

        //正在下载的
        synchronized(this._lock_isDownloadingFiles) {
            if (_isDownloadingFiles != null) {
                Iterator<DownloadFileInfo> iter = this._isDownloadingFiles.iterator();
                while(iter != null && iter.hasNext()) {
                    DownloadFileInfo item = iter.next();
                    if (item != null && item._tag.equals(tag)) {
                        bytes += item._finished;
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * 获取当前下载进度(0~100)
     *
     * @return 当前下载进度(0~100)
     */
    public int GetDownloadPercent() {
        return this._curPercent;
    }

    /**
     * 累计下载: 上次+本次
     * @return 下载字节数
     */
    public long GetAccumulateDownloadBytes(){
        return this._accumulateDownloadBytes;
    }

    /**
     * 累计下载: 上次+本次
     * @return 下载百分比
     */
    public int GetAccumulateDownloadPercent(){
        return this._accumulateDownloadPercent;
    }

    /**
     * 下载是否完成(成功或者失败）
     *
     * @return true:完成。false:未完成
     */
    public boolean IsDownloadFinished() {
        return this._isDownloadFinished;
    }

    /**
     * @return 获取刷新UI的间隔（毫秒）
     */
    public int GetRefreshUITime() {
        return this._refreshUITime;
    }

    public int GetHttpTimeout(){
        return this._httpTimeout;
    }

    public int GetHttpReadBufferSize(){
        return this._httpReadBufferSize;
    }

    public int GetFileSizeForSmallFile(){
        return this._fileSizeForSmallFile;
    }

    public int GetFileSizeForBigFile(){
        return this._fileSizeForBigFile;
    }

    public int GetDownloadQueueForBigFile(){
        return this._maxDownloadQueueForBigFile;
    }

    public int GetServiceSleepTime(){
        return this._serviceSeeepTime;
    }

    /**
     * 获取是否暂停状态 true：暂停，false：运行
     * @return
     */
    public boolean IsDownloadPaused(){
        return this._isPaused;
    }

    /**
     * 将外部线程加入到线程池当中（被Service使用）
     * @param thread
     */
    public void ExecuteThread(Thread thread) {
        // The Thread is used only as a Runnable: the pool calls its run method on a pool thread,
        // and the Thread object itself is not started. Work is dropped once the pool is gone.
        if (thread == null) return;
        try {
            synchronized (_lock_theadPool) {
                if (_threadPool != null) {
                    _threadPool.execute(thread);
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void SendMessage(int what, DownloadMessageInfo msgInfo){
        // obtainMessage reuses a pooled Message. The report is posted to the handler's Looper, so
        // the lists are changed on that thread rather than the caller's. Without a handler the
        // report is discarded.
        if (msgInfo == null) return;
        synchronized(this._lock_downloadHandler) {
            if (this._downloadHandler != null) {
                Message message = this._downloadHandler.obtainMessage(what);
                if (message != null) {
                    message.obj = msgInfo;
                    this._downloadHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * One tick of the run loop, which re-posts itself on the tick handler. Each tick reports
     * finished tags, chooses between completing the run and opening the notification, refreshes
     * progress, runs the three checks, then sends files; several checks return early after
     * scheduling the next tick.
     */
    class DownloadRun implements Runnable {
        @Override
        public void run() {
            try {
                // While paused, nothing else runs, including tag reports and checks; the tick only
                // re-posts every 1000 ms.
                if (_isPaused == true) {
                    MyLog.i("startDownload_run,aaaaaaaaaaaa,pause");
                    if (_startDownload_handler != null) {
                        _startDownload_handler.postDelayed(_startDownload_run, 1000);
                    }
                    return;
                }

                //检测上下文
                Activity act = UnityPlayer.currentActivity;
                // With no activity the tick ends without re-posting, so the loop stays stopped
                // until StartDownload posts it again.
                if (act == null) return;

                //限速：读取的字节数超过最大值时，让Service休眠
                if (_maxBandwidth > 0) {
                    // Example: with a 500000 B/s limit and 520000 bytes counted since the last
                    // request, one ACTION_START_SLEEP is sent with the current _taskSleepTime and
                    // the counter returns to 0.
                    synchronized (_lock_bytesReadBandWidth) {
                        if (_bytesReadBandWidth > _maxBandwidth) {
                            Intent intent = new Intent(act, DownloadService.class);//休眠
                            intent.putExtra("sleepTime", (long)_taskSleepTime);
                            intent.setAction("ACTION_START_SLEEP");
                            TakeDownloadEngine.GetInstance().AddServiceCommand(intent);

                            _bytesReadBandWidth = 0;
                        }
                    }
                }

                // Each finished tag is reported once and removed from the map, so later ticks do
                // not report it again.
                synchronized (_lock_tag_needDownloadFiles) {//遍历
                    if (_tag_needDownloadFiles != null && !_tag_needDownloadFiles.isEmpty()) {
                        Iterator<Map.Entry<String, TagForNeedDownloadFile>> iter1 = _tag_needDownloadFiles.entrySet().iterator();
                        while (iter1 != null && iter1.hasNext()) {
                            Map.Entry<String, TagForNeedDownloadFile> entry1 = iter1.next();
                            TagForNeedDownloadFile value = entry1.getValue();
                            if (value != null && value.IsFinished() == true) {//完毕
                                if (TakeDownloadEngine.instance._msgType_onTagDownloadComplete) {
                                    JSONObject data = new JSONObject();
                                    try {
                                        data.putOpt("Tag", value._tag);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    UnityPlayer.UnitySendMessage("TakeDownload", "OnTagDownloadComplete", data.toString());
                                }
                                iter1.remove();
                            }
                        }
                    }
                }

                // Both sizes are read once under their locks and used for the rest of the tick, so
                // they can lag behind handler updates.
                int needDownloadCount = 0;//在需要下载的队列中
                synchronized (_lock_needDownloadFiles) {
                    if (_needDownloadFiles != null) {
                        needDownloadCount = _needDownloadFiles.size();
                    }
                }

                int downloadingCount = 0;//在正在下载的队列中
                synchronized (_lock_isDownloadingFiles){
                    if (_isDownloadingFiles != null){
                        downloadingCount = _isDownloadingFiles.size();
                    }
                }

                //下载结束的时候（_isDownloadingFiles里面的所有url停止，才能删除通知栏）
                if ((needDownloadCount <= 0) && (downloadingCount <= 0)){
                    // The end of a run is handled only while the notification is open, which keeps
                    // completion to once per run.
                    if (_hasOpenNotifyBar) {
                        // With nothing waiting or running, the final figures use finished files
                        // only. Example: 90 MB succeeded and 10 MB counted as failed in a 100 MB
                        // run give 100 percent.
                        long downloadbytes = _downloadSuccessLength + _downloadFailLength;
                        int percent = 0;
                        if (_allFileLengthForCurDownload > 0) {//防止两个都是0的情况
                            percent = (int) (downloadbytes * 100 / _allFileLengthForCurDownload);
                        }
                        if (percent > _curPercent) {//进度只增不减
                            _curPercent = percent;
                        }

                        _curDownloadBytes = downloadbytes;
                        _accumulateDownloadBytes = _alreadyDownloadBytesForSuccessUrl + _curDownloadBytes;
                        int accumulatePercent = 0;
                        if (_allBytesForAllUrl > 0) {//防止两个都是0的情况
                            accumulatePercent = (int) (_accumulateDownloadBytes * 100 / _allBytesForAllUrl);
                        }
                        if (accumulatePercent > _accumulateDownloadPercent) {//进度只增不减
                            _accumulateDownloadPercent = accumulatePercent;
                        }

                        if (_notificationBar != null) {
                            // Example: 250000 bytes/s times 0.001 gives 250 for the notification.
                            int tempSpeed = (int) (_curDownloadSpeed * 0.001f);//速度bytes/s转换成 kb/s
                            float curLength = _accumulateDownloadBytes * bytesToMegabytes;
                            float allLength = _allBytesForAllUrl * bytesToMegabytes;

                            _notificationBar.refreshUpdateNotification(_accumulateDownloadPercent, tempSpeed, curLength, allLength);
                        }

                        MyLog.i("all download complete，_fileNumDownloadSuccess:" + _fileNumDownloadSuccess + ",_fileNumDownloadFail:" + _fileNumDownloadFail);
                        //通知完毕
                        if (TakeDownloadEngine.instance._msgType_onAllDownloadComplete) {
                            JSONObject data = new JSONObject();
                            try {
                                // Counts and byte totals cover this run only; the bytes passed as
                                // earlyInit are not included.
                                data.putOpt("FileNumDownloadSuccess", _fileNumDownloadSuccess);
                                data.putOpt("DownloadBytesForSuccessUrl", _downloadSuccessLength);//就是本次成功下载的字节数
                                data.putOpt("FileNumDownloadFail", _fileNumDownloadFail);
                                data.putOpt("DownloadBytesForErrorUrl", _downloadFailLength);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            UnityPlayer.UnitySendMessage("TakeDownload", "OnAllDownloadComplete", data.toString());
                        }

                        //stop计时(关闭通知栏 + service)
                        Intent intent2 = new Intent(act, DownloadService.class);//关闭计时
                        // The service is wound down in the same order as in StopDownload: tick,
                        // foreground state, then unbind and stop.
                        intent2.setAction("ACTION_STOP_TICK");
                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent2);

                        Intent intent4 = new Intent(act, DownloadService.class);//停止通知
                        intent4.setAction("ACTION_STOPFOREGROUND");
                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent4);

                        Intent intent3 = new Intent(act, DownloadService.class);//停止service
                        TakeDownloadEngine.GetInstance().UnBindDownloadService(act);
                        act.stopService(intent3);

                        // Reopens the start gate, so the next StartDownload can begin a new run.
                        TakeDownloadEngine.GetInstance()._canStart = true;

                        //app切后台的 刷新通知栏
                        MyApplication myApp = MyApplication.getInstance();
                        // When the app is in the background, the finish style is set (success when
                        // nothing failed, failure otherwise), and MyLiveService is started and
                        // bound for the final notification.
                        boolean background = myApp.isBackground();
                        if (background) {
                            if (_notificationBar != null) {
                                if (_fileNumDownloadFail == 0) {
                                    _notificationBar.setFinishType(Constants.FINISH_NOTIFICATION_SUCCESS);
                                } else if (_fileNumDownloadFail > 0) {
                                    _notificationBar.setFinishType(Constants.FINISH_NOTIFICATION_FAILURE);
                                }
                            }

                            Intent intent5 = new Intent(act, MyLiveService.class);
                            intent5.setAction("ACTION_START_SERVICE");
                            StartMyService(act, intent5, false);

                            BindMyLiveService(act, intent5);
                        }

                        MyLog.i("startDownload_run,22222222222222222222,close notify bar");
                        // Clearing the open flag ends this run; later ticks with empty lists pass
                        // through without reporting again.
                        _hasOpenNotifyBar = false;
                        _isDownloadFinished = true;
                    }
                } else {//还有文件下载，drawNotification
                    // Opens once per run. The refresh timer and the network timer restart here, so
                    // each waits a full interval from now.
                    if (!_hasOpenNotifyBar) {
                        MyLog.i("startDownload_run,11111111111111111111,open notify bar");
                        _lastShowNotificationTime = System.currentTimeMillis();
                        _lastCheckClientNetTime = _lastShowNotificationTime;//detecting net

                        if (_notificationBar != null) {
                            _notificationBar.showUpdateNotification();
                        }
                        _hasOpenNotifyBar = true;
                        _isDownloadFinished = false;

                        //start计时
                        Intent intent = new Intent(act, DownloadService.class);
                        intent.setAction("ACTION_START_TICK");
                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent);
                    }
                }

                //通知栏的刷新
                if (_hasOpenNotifyBar) {
                    long nowTime = System.currentTimeMillis();//获取当前的系统时间 ms
                    // The refresh runs only when elapsed exceeds _refreshUITime, so with a
                    // non-negative refresh time the division below never divides by zero.
                    long elapsed = nowTime - _lastShowNotificationTime;
                    if (elapsed > _refreshUITime) {//更新通知栏
                        _lastShowNotificationTime = nowTime;
                        // Finished files count by their totals, and waiting and running items by
                        // the _finished bytes they carry.
                        long curDownloadBytes = _downloadSuccessLength + _downloadFailLength;

                        //重新计算正在下载的和等待下载的
                        synchronized (_lock_needDownloadFiles) {
                            if (_needDownloadFiles != null && !_needDownloadFiles.isEmpty()) {
                                Iterator<DownloadFileInfo> iter = _needDownloadFiles.iterator();
                                while (iter != null && iter.hasNext()) {
                                    DownloadFileInfo item = iter.next();
                                    curDownloadBytes += item._finished;
                                }
                            }
                        }

                        synchronized (_lock_isDownloadingFiles) {
                            if (_isDownloadingFiles != null && !_isDownloadingFiles.isEmpty()) {
                                Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                                while (iter != null && iter.hasNext()) {
                                    DownloadFileInfo item = iter.next();
                                    curDownloadBytes += item._finished;
                                }
                            }
                        }

                        //更新数据
                        long changeLength = curDownloadBytes - _lastDownloadLength;
                        // Integer arithmetic divides before it multiplies. Example: 50000 new
                        // bytes over 1200 ms give 50000/1200 = 41, then times 1000 = 41000
                        // bytes/s.
                        _curDownloadSpeed = (int) (changeLength / elapsed * 1000);//速度bytes/s
                        // A drop in the total, for example after a removal takes an item's bytes
                        // out of the lists, would give a negative speed, so it is clamped to 0.
                        if (_curDownloadSpeed < 0) _curDownloadSpeed = 0;

                        // Example: with _taskSleepTime at 30 and three refreshes above the limit,
                        // it becomes 36. Refreshes below the limit lower it by 2 each time, down
                        // to 0.
                        if (_maxBandwidth > 0) {
                            if (_curDownloadSpeed > _maxBandwidth) {
                                _taskSleepTime += 2;//网速太快，增加
                            } else if (_curDownloadSpeed < _maxBandwidth) {
                                _taskSleepTime -= 2;//网速太慢，减少
                            }

                            if (_taskSleepTime < 0) _taskSleepTime = 0;
                        }

                        _lastDownloadLength = curDownloadBytes;

                        int percent = 0;
                        if (_allFileLengthForCurDownload > 0) {//防止两个都是0的情况
                            // Example: 30 MB done of a 120 MB run gives 25; a smaller value from a
                            // later refresh leaves _curPercent at 25.
                            percent = (int) (curDownloadBytes * 100 / _allFileLengthForCurDownload);
                        }
                        if (percent > _curPercent) {//进度只增不减
                            _curPercent = percent;
                        }

                        _curDownloadBytes = curDownloadBytes;
                        _accumulateDownloadBytes = _alreadyDownloadBytesForSuccessUrl + _curDownloadBytes;
                        int accumulatePercent = 0;
                        if (_allBytesForAllUrl > 0) {//防止两个都是0的情况
                            accumulatePercent = (int) (_accumulateDownloadBytes * 100 / _allBytesForAllUrl);
                        }
                        if (accumulatePercent > _accumulateDownloadPercent) {//进度只增不减
                            _accumulateDownloadPercent = accumulatePercent;
                        }

                        int tempSpeed = (int) (_curDownloadSpeed * 0.001f);//速度bytes/s转换成 kb/s
                        float curLength = _accumulateDownloadBytes * bytesToMegabytes;
                        float allLength = _allBytesForAllUrl * bytesToMegabytes;

                        if (_notificationBar != null) {
                            _notificationBar.refreshUpdateNotification(_accumulateDownloadPercent, tempSpeed, curLength, allLength);
                        }
                    }
                }

                //1.监测过多失败
                if (_openMaxDownloadErrorCheck) {
                    // Once final failures pass the allowed count, every waiting file is failed at
                    // once; files already running are not touched.
                    if (_fileNumDownloadFail > _maxAllowCountForDownloadFailure) {
                        MyLog.outSpecial("_fileNumDownloadFail > _maxAllowCountForDownloadFailure");
                        if (_msgType_onOtherError) {
                            if (!_hasSendOtherErrorMsg_TooManayDownloadError) {
                                _hasSendOtherErrorMsg_TooManayDownloadError = true;
                                JSONObject data = new JSONObject();
                                try {
                                    data.putOpt("ErrorType", Constants.OtherErrorType_TooManayDownloadError);
                                    data.putOpt("ErrorMessage", "too many download error,return");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                UnityPlayer.UnitySendMessage("TakeDownload", "OnOtherError", data.toString());
                            }
                        }

                        synchronized (_lock_needDownloadFiles) {//通知并删除
                            if (_needDownloadFiles != null && _needDownloadFiles.size() > 0) {
                                // Each bulk-failed file is treated like a final failure in the
                                // handler: its partial bytes and the counts are added, a copy is
                                // stored by tag, its tag tracker is updated, and a report is sent
                                // while under the message cap.
                                Iterator<DownloadFileInfo> iter = _needDownloadFiles.iterator();
                                while (iter != null && iter.hasNext()) {
                                    DownloadFileInfo info = iter.next();
                                    //失败统计
                                    _downloadFailLength += GetDownloadBytes(info);
                                    _fileNumDownloadFail++;
                                    // Failed files also advance the disk-check counter, so a bulk
                                    // failure can bring the next space query forward.
                                    _fileNumSinceLastCheck++;

                                    //存入下载失败的队列
                                    synchronized (_lock_hasDownloadFiles_failure) {
                                        if (_hasDownloadFiles_failure != null) {
                                            if (!_hasDownloadFiles_failure.containsKey(info._tag)) {
                                                _hasDownloadFiles_failure.put(info._tag, new ArrayList<DownloadFileInfo>());
                                            }

                                            ArrayList<DownloadFileInfo> list = _hasDownloadFiles_failure.get(info._tag);
                                            if (list != null) {
                                                list.add(new DownloadFileInfo(info));
                                            }
                                        }
                                    }

                                    //从tag对象中删除
                                    synchronized (_lock_tag_needDownloadFiles) {
                                        if (_tag_needDownloadFiles != null) {
                                            TagForNeedDownloadFile tag = _tag_needDownloadFiles.get(info._tag);
                                            if (tag != null) {
                                                tag.RemoveOne(info);
                                            }
                                        }
                                    }

                                    // One cap covers every failure path of the run, including the
                                    // handler's failure case.
                                    if (_sendNumForDownloadFailureMessage < _maxAllowCountForSendDownloadFailureMessage) {
                                        _sendNumForDownloadFailureMessage++;//共发送了多少个错误消息

                                        //通知
                                        if (_msgType_onDownloadFailure) {
                                            JSONObject data = new JSONObject();
                                            try {
                                                data.putOpt("SerialId", info._downloadId);
                                                data.putOpt("DownloadPath", info._downloadPath);
                                                data.putOpt("DownloadUri", info._url);
                                                data.putOpt("ErrorMessage", "too many error,return other");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            UnityPlayer.UnitySendMessage("TakeDownload", "OnDownloadFailure", data.toString());
                                        }
                                    }
                                }

                                // Cleared after the loop, so nothing is left waiting to be sent
                                // this tick.
                                if (_needDownloadFiles != null) {
                                    _needDownloadFiles.clear();
                                }
                            }
                        }
                    }
                }

                //2.监测磁盘空间（每下载_checkDiskInterval个文件检测一次）
                if (_openDiskCheck) {
                    // Example: with an interval of 50, StartDownload leaves the counter at 51, so
                    // the first tick queries the disk; the next query comes after 51 more finished
                    // files.
                    if (_fileNumSinceLastCheck > _checkDiskInterval) {
                        _fileNumSinceLastCheck = 0;
                        _freeDiskSpace = DeviceUtils.GetFreeDiskSpace();
                        MyLog.i("free disk space is :" + _freeDiskSpace);
                    }
                    // The comparison runs on every tick against the cached value, so a low reading
                    // keeps failing files that are queued again until a later query finds more
                    // space.
                    if (_freeDiskSpace < _minDiskSpace) {
                        MyLog.outSpecial("_minDiskSpace:" + _minDiskSpace);
                        MyLog.outSpecial("disk space is not enough,freeDiskSpace:" + _freeDiskSpace);
                        if (_msgType_onOtherError) {
                            if (!_hasSendOtherErrorMsg_DiskSpaceNotEnough) {
                                _hasSendOtherErrorMsg_DiskSpaceNotEnough = true;
                                JSONObject data = new JSONObject();
                                try {
                                    data.putOpt("ErrorType", Constants.OtherErrorType_DiskSpaceNotEnough);
                                    data.putOpt("ErrorMessage", "disk space is not enough");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                UnityPlayer.UnitySendMessage("TakeDownload", "OnOtherError", data.toString());
                            }
                        }

                        // Same bulk failure as the error-count check, with a disk-space message.
                        synchronized (_lock_needDownloadFiles) {//通知并删除
                            if (_needDownloadFiles != null && _needDownloadFiles.size() > 0) {
                                Iterator<DownloadFileInfo> iter = _needDownloadFiles.iterator();
                                while(iter != null && iter.hasNext()) {
                                    DownloadFileInfo info = iter.next();
                                    //失败统计
                                    _downloadFailLength += GetDownloadBytes(info);
                                    _fileNumDownloadFail++;
                                    _fileNumSinceLastCheck++;

                                    //存入下载失败的队列
                                    synchronized (_lock_hasDownloadFiles_failure) {
                                        if (_hasDownloadFiles_failure != null) {
                                            if (!_hasDownloadFiles_failure.containsKey(info._tag)) {
                                                _hasDownloadFiles_failure.put(info._tag, new ArrayList<DownloadFileInfo>());
                                            }

                                            ArrayList<DownloadFileInfo> list = _hasDownloadFiles_failure.get(info._tag);
                                            if (list != null) {
                                                list.add(new DownloadFileInfo(info));
                                            }
                                        }
                                    }

                                    //从tag对象中删除
                                    synchronized (_lock_tag_needDownloadFiles) {
                                        if (_tag_needDownloadFiles != null) {
                                            TagForNeedDownloadFile tag = _tag_needDownloadFiles.get(info._tag);
                                            if (tag != null) {
                                                tag.RemoveOne(info);
                                            }
                                        }
                                    }

                                    //通知
                                    if (_sendNumForDownloadFailureMessage < _maxAllowCountForSendDownloadFailureMessage) {
                                        _sendNumForDownloadFailureMessage++;//共发送了多少个错误消息

                                        if (_msgType_onDownloadFailure) {
                                            JSONObject data = new JSONObject();
                                            try {
                                                data.putOpt("SerialId", info._downloadId);
                                                data.putOpt("DownloadPath", info._downloadPath);
                                                data.putOpt("DownloadUri", info._url);
                                                data.putOpt("ErrorMessage", "disk space is not enough");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            UnityPlayer.UnitySendMessage("TakeDownload", "OnDownloadFailure", data.toString());
                                        }
                                    }
                                }

                                if (_needDownloadFiles != null) {
                                    _needDownloadFiles.clear();
                                }
                            }
                        }
                    }
                }

                //3.网络监测和超时时间检测
                if (_openNetCheck) {
                    long nowTime = System.currentTimeMillis();//获取当前的系统时间ms
                    long elapsed = nowTime - _lastCheckClientNetTime;
                    // The network is examined only once per _checkNetInterval; the ticks in
                    // between keep to the result of the last check. When _openNetCheck is false,
                    // neither the offline state nor the non-wifi state is checked at all.
                    if (elapsed > _checkNetInterval) {//检测网络

                        //超时检测和网络检测(网络断开超时检测)
                        _lastCheckClientNetTime = nowTime;
                        _netBlockedSinceLastCheck = false;

                        // With nothing waiting or running, the check only restarts the timer and
                        // clears the blocked flag.
                        if (needDownloadCount > 0 || downloadingCount > 0) {

                            boolean netState = NetworkUtils.isNetWorkAvailable(act);
                            if (!netState) {//网络不可用
                                MyLog.outSpecial("startDownload_run,aaaaaaaaaaaa,net is not available");
                                // Example: with a 5000 ms interval and a 30000 ms limit, the first
                                // offline check adds nothing and each later one adds 5000, so the
                                // eighth consecutive offline check reaches 35000 and fails the
                                // queue.
                                if (!_netStateSinceLastCheck) {//上次已经断网
                                    _timeForClientNetDisconnect += _checkNetInterval;//记录总时间
                                }
                                _netStateSinceLastCheck = false;

                                //网络断开超时检测
                                if (_timeForClientNetDisconnect > _maxTimeForClientNetDisconnect) {//断网太久
                                    MyLog.outSpecial("net is disconnect for time:" + _timeForClientNetDisconnect);
                                    if (_msgType_onOtherError) {
                                        if (!_hasSendOtherErrorMsg_ClientNetDisconnect) {
                                            _hasSendOtherErrorMsg_ClientNetDisconnect = true;
                                            JSONObject data = new JSONObject();
                                            try {
                                                data.putOpt("ErrorType", Constants.OtherErrorType_ClientNetDisconnect);
                                                data.putOpt("ErrorMessage", "net disconnect too long ");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            UnityPlayer.UnitySendMessage("TakeDownload", "OnOtherError", data.toString());
                                        }
                                    }

                                    // Same bulk failure as the other checks. Later offline checks
                                    // repeat it, failing any file that was queued again since.
                                    synchronized (_lock_needDownloadFiles) {//通知并删除
                                        if (_needDownloadFiles != null && _needDownloadFiles.size() > 0) {
                                            Iterator<DownloadFileInfo> iter = _needDownloadFiles.iterator();
                                            while (iter != null && iter.hasNext()) {
                                                DownloadFileInfo info = iter.next();
                                                //失败统计
                                                _downloadFailLength += GetDownloadBytes(info);
                                                _fileNumDownloadFail++;
                                                _fileNumSinceLastCheck++;

                                                //存入下载失败的队列
                                                synchronized (_lock_hasDownloadFiles_failure) {
                                                    if (_hasDownloadFiles_failure != null) {
                                                        if (!_hasDownloadFiles_failure.containsKey(info._tag)) {
                                                            _hasDownloadFiles_failure.put(info._tag, new ArrayList<DownloadFileInfo>());
                                                        }

                                                        ArrayList<DownloadFileInfo> list = _hasDownloadFiles_failure.get(info._tag);
                                                        if (list != null) {
                                                            list.add(new DownloadFileInfo(info));
                                                        }
                                                    }
                                                }

                                                //从tag对象中删除
                                                synchronized (_lock_tag_needDownloadFiles) {
                                                    if (_tag_needDownloadFiles != null) {
                                                        TagForNeedDownloadFile tag = _tag_needDownloadFiles.get(info._tag);
                                                        if (tag != null) {
                                                            tag.RemoveOne(info);
                                                        }
                                                    }
                                                }

                                                if (_sendNumForDownloadFailureMessage < _maxAllowCountForSendDownloadFailureMessage) {
                                                    _sendNumForDownloadFailureMessage++;//共发送了多少个错误消息
                                                    //通知
                                                    if (_msgType_onDownloadFailure) {
                                                        JSONObject data = new JSONObject();
                                                        try {
                                                            data.putOpt("SerialId", info._downloadId);
                                                            data.putOpt("DownloadPath", info._downloadPath);
                                                            data.putOpt("DownloadUri", info._url);
                                                            data.putOpt("ErrorMessage", "net is not available");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        UnityPlayer.UnitySendMessage("TakeDownload", "OnDownloadFailure", data.toString());
                                                    }
                                                }

                                            }
                                            if (_needDownloadFiles != null) {
                                                _needDownloadFiles.clear();
                                            }
                                        }
                                    }
                                }

                                // While offline, this tick and the ticks up to the next check
                                // return before dispatch, so no new file is started. Downloads
                                // already running are not stopped by this path.
                                _netBlockedSinceLastCheck = true;
                                if (_startDownload_handler != null) {
                                    _startDownload_handler.postDelayed(_startDownload_run, _mainThreadSleepTime);
                                }
                                return;
                            } else {//网络可用
                                // An online result resets the offline time, so the limit applies
                                // to a single unbroken outage.
                                _timeForClientNetDisconnect = 0;
                                _netStateSinceLastCheck = true;

                                //非wifi下进一步检测
                                if (_isSupport3G == false && !NetworkUtils.isWifi(act)) {
                                    // Without 3G support and off wifi, sending is blocked as it is
                                    // when offline, but no offline time is added and nothing is
                                    // failed.
                                    MyLog.i("startDownload_run,bbbbbbbbbbbb,net is not wifi");
                                    _netBlockedSinceLastCheck = true;
                                    if (_startDownload_handler != null) {
                                        _startDownload_handler.postDelayed(_startDownload_run, _mainThreadSleepTime);
                                    }
                                    return;
                                }
                            }
                        }
                    } else if (_netBlockedSinceLastCheck) {//两次检测之间沿用上次的结果
                        if (_startDownload_handler != null) {
                            _startDownload_handler.postDelayed(_startDownload_run, _mainThreadSleepTime);
                        }
                        return;
                    }
                }

                //从待下载队列读取，添加到正在下载队列
                synchronized (_lock_needDownloadFiles) {
                    if (_needDownloadFiles != null && !_needDownloadFiles.isEmpty()) {
                        Iterator<DownloadFileInfo> iter = _needDownloadFiles.iterator();
                        // The loop stops once the slots are full, so the remaining files keep
                        // their order for later ticks. With _maxDownloadQueue at 2 and one file
                        // running, one more file is sent.
                        while(iter != null && iter.hasNext() && _isDownloadNum < _maxDownloadQueue) {
                            DownloadFileInfo info = iter.next();
                            // A null entry is skipped and left in the list.
                            if (info != null) {
                                //发送service命令

                                Intent intent = new Intent(act, DownloadService.class);
                                if (info._fileType == Constants.FileType_SmallFile){//小文件
                                    intent.setAction("ACTION_START_DOWNLOAD_SMALLFILE");
                                } else if (info._fileType == Constants.FileType_MidFile) {//中等文件
                                    intent.setAction("ACTION_START_DOWNLOAD_MIDFILE");
                                } else {//大文件
                                    // Big files are not downloaded directly. ACTION_PRESTART asks
                                    // the service for the real length, and the service replies
                                    // with MSG_DOWNLOAD_PRESTART, which then sends
                                    // ACTION_START_DOWNLOAD_BIGFILE.
                                    intent.setAction("ACTION_PRESTART");
                                }
                                // The service gets the item's full state, so a retried or
                                // redirected copy carries its earlier redirect target and error
                                // count.
                                intent.putExtra("downloadId", info._downloadId);
                                intent.putExtra("url", info._url);
                                intent.putExtra("isRedirect", info._isRedirect);
                                intent.putExtra("redirectUrl", info._redirectUrl);
                                intent.putExtra("downloadPath", info._downloadPath);
                                intent.putExtra("fileLengthForNotifyBar", info._fileLengthForNotifyBar);
                                intent.putExtra("downloadErrorCount", info._downloadErrorCount);
                                intent.putExtra("tag", info._tag);
                                intent.putExtra("priority", info._priority);
                                intent.putExtra("maxBandwidth", _maxBandwidth);
                                TakeDownloadEngine.GetInstance().AddServiceCommand(intent);
                                MyLog.i("download start000,id: " + info._downloadId + " ,file name:" + info._fileName + ",priority:" + info._priority);

                                //添加到下载列表
                                DownloadFileInfo newitem = new DownloadFileInfo(info);
                                // A copy, not the queued object, goes into the running list, so
                                // handler updates change only that copy.
                                synchronized(_lock_isDownloadingFiles) {
                                    if (_isDownloadingFiles != null) {
                                        _isDownloadingFiles.add(newitem);
                                    }
                                }

                                // Every dispatch must be matched by exactly one decrement: on
                                // success, error, redirect, removal, or the reset in
                                // Pause or Stop. Otherwise slots leak or overrun.
                                _isDownloadNum++;
                                iter.remove();
                            }
                        }
                    }
                }

                // Normal end of a tick; the early-return paths post their own next tick.
                if (_startDownload_handler != null) {
                    _startDownload_handler.postDelayed(_startDownload_run, _mainThreadSleepTime);
                }
            } catch (Throwable e) {
                // The re-post is inside the try, so a tick that throws schedules no further tick.
                e.printStackTrace();
            }

        }
    }

    /**
     * 文件处理Handler
     */
    @SuppressLint("HandlerLeak")
    public class DownloadHandler extends Handler {

        /**
         * Runs on the handler's Looper thread and applies each service report by URL to the first
         * matching running item. A report for a URL that is no longer running, such as after a
         * removal, changes no list.
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Second half of a big-file start. The real length the service found is stored on
                // the running copy and sent back with ACTION_START_DOWNLOAD_BIGFILE as fileLength.
                case Constants.MSG_DOWNLOAD_PRESTART://大文件开始下载：记录文件大小，通知Service下载大文件
                    synchronized (_lock_isDownloadingFiles){
                        if (_isDownloadingFiles != null) {
                            DownloadMessageInfo info = (DownloadMessageInfo) msg.obj;
                            if (_isDownloadingFiles.size() > 0) {
                                Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                                while (iter != null && iter.hasNext()) {
                                    DownloadFileInfo item = iter.next();
                                    if (item._url.equals(info.fileInfo._url)) {
                                        item._realfileLength = info.fileInfo._realfileLength;
                                        break;
                                    }
                                }

                                //发送service命令
                                Activity act = UnityPlayer.currentActivity;
                                Intent intent = new Intent(act, DownloadService.class);
                                intent.setAction("ACTION_START_DOWNLOAD_BIGFILE");
                                intent.putExtra("downloadId", info.fileInfo._downloadId);
                                intent.putExtra("url", info.fileInfo._url);
                                intent.putExtra("isRedirect", info.fileInfo._isRedirect);
                                intent.putExtra("redirectUrl", info.fileInfo._redirectUrl);
                                intent.putExtra("downloadPath", info.fileInfo._downloadPath);
                                intent.putExtra("fileLengthForNotifyBar", info.fileInfo._fileLengthForNotifyBar);
                                intent.putExtra("downloadErrorCount", info.fileInfo._downloadErrorCount);
                                intent.putExtra("tag", info.fileInfo._tag);
                                intent.putExtra("priority", info.fileInfo._priority);
                                intent.putExtra("fileLength", info.fileInfo._realfileLength);
                                intent.putExtra("maxBandwidth", _maxBandwidth);
                                TakeDownloadEngine.GetInstance().AddServiceCommand(intent);
                            }
                        }
                    }
                    break;
                // Records the offset the service starts from. For example, a resumed file already
                // at 4 MB reports 4 MB, so the next refresh counts those bytes at once.
                case Constants.MSG_DOWNLOAD_START://下载开始
                    synchronized (_lock_isDownloadingFiles){
                        if (_isDownloadingFiles != null) {
                            DownloadMessageInfo info = (DownloadMessageInfo) msg.obj;
                            Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                            while (iter != null && iter.hasNext()) {
                                DownloadFileInfo item = iter.next();
                                if (item._url.equals(info.fileInfo._url)) {
                                    item._finished = info.fileInfo._finished;
                                    break;
                                }
                            }

                            if (_msgType_onDownloadStart){
                                JSONObject data = new JSONObject();
                                try {
                                    data.putOpt("SerialId", info.fileInfo._downloadId);
                                    data.putOpt("DownloadPath", info.fileInfo._downloadPath);
                                    data.putOpt("DownloadUri", info.fileInfo._url);
                                    data.putOpt("CurrentLength", info.fileInfo._finished);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                UnityPlayer.UnitySendMessage("TakeDownload", "OnDownloadStart" ,data.toString());
                            }
                        }
                    }
                    break;
                // Only updates the running copy's byte count; speed and percent are recomputed at
                // the next refresh, not here.
                case Constants.MSG_DOWNLOAD_UPDATE://下载进度更新
                    synchronized (_lock_isDownloadingFiles) {
                        if (_isDownloadingFiles != null) {
                            DownloadMessageInfo info = (DownloadMessageInfo) msg.obj;
                            Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                            while (iter != null && iter.hasNext()) {
                                DownloadFileInfo item = iter.next();
                                if (item._url.equals(info.fileInfo._url)) {//在主线程中更新数据，以保存数据的安全性
                                    item._finished = info.fileInfo._finished;
                                    break;
                                }
                            }

                            if (_msgType_onDownloadUpdate) {
                                JSONObject data = new JSONObject();

                                try {
                                    data.putOpt("SerialId", info.fileInfo._downloadId);
                                    data.putOpt("DownloadPath", info.fileInfo._downloadPath);
                                    data.putOpt("DownloadUri", info.fileInfo._url);
                                    data.putOpt("CurrentLength", info.fileInfo._finished);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                UnityPlayer.UnitySendMessage("TakeDownload", "OnDownloadUpdate", data.toString());
                            }
                        }
                    }
                    break;
                // The running copy takes the redirect target, and a copy goes to the end of the
                // waiting list, so a later tick sends it again with isRedirect and redirectUrl.
                // Its slot is freed now.
                case Constants.MSG_DOWNLOAD_REDICT://记录重定向信息，重新加入待下载列表
                    synchronized (_lock_isDownloadingFiles){
                        if (_isDownloadingFiles != null) {
                            DownloadMessageInfo info = (DownloadMessageInfo) msg.obj;
                            if (_isDownloadingFiles.size() > 0) {
                                Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                                while (iter != null && iter.hasNext()) {
                                    DownloadFileInfo item = iter.next();
                                    if (item == null) continue;
                                    if (item._url.equals(info.fileInfo._url)) {
                                        item._isRedirect = info.fileInfo._isRedirect;
                                        item._redirectUrl = info.fileInfo._redirectUrl;

                                        //添加到待下载列表
                                        DownloadFileInfo newitem = new DownloadFileInfo(item);
                                        if (_needDownloadFiles != null) {
                                            _needDownloadFiles.add(newitem);
                                        }

                                        TakeDownloadEngine.this._isDownloadNum--;
                                        iter.remove();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // A success adds the real length to the run totals, frees the slot, stores a copy
                // under its tag and lowers the cached free space by the same amount.
                case Constants.MSG_DOWNLOAD_SUCCESS://下载成功
                    synchronized (_lock_isDownloadingFiles){
                        if (_isDownloadingFiles != null) {
                            DownloadMessageInfo info = (DownloadMessageInfo) msg.obj;
                            Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                            while (iter != null && iter.hasNext()) {
                                DownloadFileInfo item = iter.next();
                                if (item != null && item._url.equals(info.fileInfo._url)) {
                                    item._realfileLength = info.fileInfo._realfileLength;

                                    //统计
                                    _downloadSuccessLength += item._realfileLength;
                                    _fileNumDownloadSuccess++;
                                    TakeDownloadEngine.this._fileNumSinceLastCheck++;
                                    TakeDownloadEngine.this._isDownloadNum--;

                                    //保存到downloadSuccess队列中（方便查询下载成功的文件列表）
                                    synchronized (_lock_hasDownloadFiles_success) {
                                        if (_hasDownloadFiles_success != null) {
                                            if (!_hasDownloadFiles_success.containsKey(item._tag)){
                                                _hasDownloadFiles_success.put(item._tag, new ArrayList<DownloadFileInfo>());
                                            }

                                            ArrayList<DownloadFileInfo> list = _hasDownloadFiles_success.get(item._tag);
                                            if (list != null) {
                                                list.add(new DownloadFileInfo(item));
                                            }
                                        }
                                    }

                                    //从tag对象中删除
                                    synchronized (_lock_tag_needDownloadFiles){
                                        if (_tag_needDownloadFiles != null){
                                            TagForNeedDownloadFile tag = _tag_needDownloadFiles.get(item._tag);
                                            if (tag != null){
                                                tag.RemoveOne(item);
                                            }
                                        }
                                    }

                                    iter.remove();
                                    // Keeps the disk estimate current between space queries; for
                                    // example, 500 MB free and a 20 MB file leave 480 MB.
                                    _freeDiskSpace -= item._realfileLength;

                                    if (info.fileInfo._isRedirect){
                                        MyLog.i("302 file,download success,id: " + info.fileInfo._downloadId + " ,file name:" + info.fileInfo._fileName + ",length:" + info.fileInfo._finished + ",priority:" + info.fileInfo._priority);
                                    }

                                    //发送service命令
                                    Activity act = UnityPlayer.currentActivity;
                                    Intent intent = new Intent(act, DownloadService.class);
                                    intent.setAction("ACTION_FINISH");
                                    intent.putExtra("url", info.fileInfo._url);
                                    TakeDownloadEngine.GetInstance().AddServiceCommand(intent);

                                    //msgtype
                                    if (TakeDownloadEngine.this._msgType_onDownloadSuccess) {
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.putOpt("SerialId", info.fileInfo._downloadId);
                                            data.putOpt("DownloadPath", info.fileInfo._downloadPath);
                                            data.putOpt("DownloadUri", info.fileInfo._url);
                                            data.putOpt("CurrentLength", info.fileInfo._finished);
                                            data.putOpt("Is416", info.is416);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        UnityPlayer.UnitySendMessage("TakeDownload", "OnDownloadSuccess", data.toString());
                                    }
                                }
                            }
                        }
                    }
                    break;
                // The slot is freed and the item removed before the retry decision, so a retry
                // comes back as a new waiting copy.
                case Constants.MSG_DOWNLOAD_FAILURE://下载error(任务唯一)
                    synchronized (_lock_isDownloadingFiles) {
                        if (_isDownloadingFiles != null) {
                            DownloadMessageInfo info = (DownloadMessageInfo) msg.obj;
                            Iterator<DownloadFileInfo> iter = _isDownloadingFiles.iterator();
                            while (iter != null && iter.hasNext()) {
                                DownloadFileInfo item = iter.next();
                                if (item != null && item._url.equals(info.fileInfo._url)) {
                                    TakeDownloadEngine.this._isDownloadNum--;
                                    iter.remove();

                                    // Only errorType 1 sends ACTION_FINISH for the URL; other
                                    // error types send no finish command.
                                    if(info.errorType==1){
                                        Context act = UnityPlayer.currentActivity;
                                        Intent intent = new Intent(act, DownloadService.class);
                                        intent.setAction("ACTION_FINISH");
                                        intent.putExtra("url", info.fileInfo._url);
                                        TakeDownloadEngine.GetInstance().AddServiceCommand(intent);
                                    }

                                    item._downloadErrorCount = info.fileInfo._downloadErrorCount;
                                    // The decision uses the count reported by the service. That
                                    // count is copied onto the item, so a requeued copy carries it
                                    // to the next send.
                                    if (item._downloadErrorCount < _retryCountWhenDownloadFailure) {
                                        MyLog.i("download fail count " + item._downloadErrorCount + " < " + _retryCountWhenDownloadFailure + ", download id: " + info.fileInfo._downloadId + ", file name:" + info.fileInfo._fileName);

                                        synchronized (_lock_needDownloadFiles) {
                                            if (_needDownloadFiles != null) {
                                                DownloadFileInfo newItem = new DownloadFileInfo(item);
                                                if (_addTypeWhenRetryDownload == 1){//插入到最前
                                                    _needDownloadFiles.add(0, newItem);
                                                } else if (_addTypeWhenRetryDownload == 2){//插入到最后
                                                    _needDownloadFiles.add(newItem);
                                                }
                                            }
                                        }
                                    } else {
                                        //失败统计
                                        _downloadFailLength += GetInstance().GetDownloadBytes(item);
                                        // A final failure counts the file once and adds its
                                        // partial bytes, found by the small, mid or big-file rule
                                        // in GetDownloadBytes, to the run's failure bytes.
                                        _fileNumDownloadFail++;
                                        TakeDownloadEngine.this._fileNumSinceLastCheck++;

                                        //存入下载失败的队列
                                        synchronized (_lock_hasDownloadFiles_failure) {
                                            if (_hasDownloadFiles_failure != null) {
                                                if (!_hasDownloadFiles_failure.containsKey(item._tag)) {
                                                    _hasDownloadFiles_failure.put(item._tag, new ArrayList<DownloadFileInfo>());
                                                }

                                                ArrayList<DownloadFileInfo> list = _hasDownloadFiles_failure.get(item._tag);
                                                if (list != null) {
                                                    list.add(new DownloadFileInfo(item));
                                                }
                                            }
                                        }

                                        //从tag对象中删除
                                        synchronized (_lock_tag_needDownloadFiles) {
                                            if (_tag_needDownloadFiles != null) {
                                                TagForNeedDownloadFile tag = _tag_needDownloadFiles.get(item._tag);
                                                if (tag != null) {
                                                    tag.RemoveOne(item);
                                                }
                                            }
                                        }

                                        MyLog.i("download fail count >= _retryCountWhenDownloadFailure,remove it,id: " + info.fileInfo._downloadId + " ,file name:" + info.fileInfo._fileName);

                                        // Reports stop once the cap is reached, but the counts and
                                        // the failure map still record each failure.
                                        if (_sendNumForDownloadFailureMessage < _maxAllowCountForSendDownloadFailureMessage) {
                                            _sendNumForDownloadFailureMessage++;//共发送了多少个错误消息

                                            //通知
                                            if (_msgType_onDownloadFailure) {
                                                JSONObject data = new JSONObject();
                                                try {
                                                    data.putOpt("SerialId", info.fileInfo._downloadId);
                                                    data.putOpt("DownloadPath", info.fileInfo._downloadPath);
                                                    data.putOpt("DownloadUri", info.fileInfo._url);
                                                    data.putOpt("ErrorMessage", info.errorTips);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                UnityPlayer.UnitySendMessage("TakeDownload", "OnDownloadFailure", data.toString());
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 是否存在SD卡
     *
     * @return
     */
    public boolean HasSdcard() {
        // True only when external storage reports MEDIA_MOUNTED.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 判断是否有相应的应用权限
     */
    private boolean HasPermission(String permission) {

        // Uses checkCallingOrSelfPermission on the application context. Any exception, such as
        // having no current activity, counts as not granted.
        MyLog.i("HasPermission::" + permission);
        try {
            int permissionState = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission);
            MyLog.i("context.checkCallingOrSelfPermission:" + permissionState);
            return (permissionState == PackageManager.PERMISSION_GRANTED);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the name "net" is recognised; any other name returns false.
     */
    public boolean HasSystemPermission(String info) {
        if (info.equals("net")) {
            return checkDownloadPermission();
        }

        return false;
    }

    /**
     * Only INTERNET is checked.
     */
    private boolean checkDownloadPermission() {
        boolean hasPermission = true;
        boolean internetPermission = HasPermission("android.permission.INTERNET");

        if (!internetPermission) {
            MyLog.e(String.format("TakeDownload没有网络权限，请加android.permission.INTERNET"));
            hasPermission = false;
        }

        return hasPermission;
    }


    /**
     * Notifications can only be queried from Android 7.0 on, so older releases report nothing.
     * This check does not stop the run.
     */
    public void checkNotify() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            if (!manager.areNotificationsEnabled()){
                MyLog.outSpecial("please open notification in setting");
                if (instance._msgType_onOtherError) {
                    JSONObject data = new JSONObject();
                    try {
                        data.putOpt("ErrorType", Constants.OtherErrorType_NotificationDisable);
                        data.putOpt("ErrorMessage", "please open notification in setting");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("TakeDownload", "OnOtherError", data.toString());
                }
            }
        }
    }

    /**
     * 返回下载路径的全路径
     *
     * @return
     */
    public String GetSaveFullPath() {
        return this._appPathInExternalStoryage;
    }

    /**
     * Unknown names are ignored, and matching is exact and case-sensitive.
     */
    public void RegisterMsgType(String type){
        if (type.equals("onDownloadStart")) {
            _msgType_onDownloadStart = true;
        } else if (type.equals("onDownloadSuccess")) {
            _msgType_onDownloadSuccess = true;
        } else if (type.equals("onDownloadFailure")) {
            _msgType_onDownloadFailure = true;
        } else if (type.equals("onDownloadUpdate")) {
            _msgType_onDownloadUpdate = true;
        } else if (type.equals("onAllDownloadComplete")) {
            _msgType_onAllDownloadComplete = true;
        } else if (type.equals("onTagDownloadComplete")) {
            _msgType_onTagDownloadComplete = true;
        } else if (type.equals("onOtherError")) {
            _msgType_onOtherError = true;
        }
    }

    public void UnRegisterMsgType(String type) {
        if (type.equals("onDownloadStart")) {
            _msgType_onDownloadStart = false;
        } else if (type.equals("onDownloadSuccess")) {
            _msgType_onDownloadSuccess = false;
        } else if (type.equals("onDownloadFailure")) {
            _msgType_onDownloadFailure = false;
        } else if (type.equals("onDownloadUpdate")) {
            _msgType_onDownloadUpdate = false;
        } else if (type.equals("onAllDownloadComplete")) {
            _msgType_onAllDownloadComplete = false;
        } else if (type.equals("onTagDownloadComplete")) {
            _msgType_onTagDownloadComplete = false;
        } else if (type.equals("onOtherError")) {
            _msgType_onOtherError = false;
        }
    }


//////////////////////////////////////////////////////////////////////////////////
    //通知栏
    boolean g_popNotifyTips = false;

    /**
     * Tick handler and its DownloadRun, created together in InitSdk and cleared together in
     * DestroySdk. A null handler means no ticks are posted.
     */
    Handler _startDownload_handler = null;
    Runnable _startDownload_run = null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; AddServiceCommand reads it.
     */
    private DownloadService _downloadService = null;
    private ServiceConnection _downloadServiceConnection = null;
    private boolean _isBound2DownloadService = false;

    /**
     * MyLiveService reference set by BindMyLiveService's connection and used for its attach
     * command.
     */
    private MyLiveService _myLiveService = null;
    private ServiceConnection _myLiveServiceConnection = null;
    private boolean _isBound2MyLiveService = false;
    int _lastGroundState = 1;

}
