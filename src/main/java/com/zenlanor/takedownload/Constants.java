/*
 * Holds the shared constants for the download code: action strings, message codes, foreground and
 * background states, finish states, file-size classes, error types for adding a task, and device
 * manufacturer names. Everything is a static final value with no logic. The file-type numbers are
 * the ones DownloadFileInfo assigns when it sorts a download by size. Action strings are told
 * apart only by their text, so each one needs a distinct value.
 */
package com.zenlanor.takedownload;

public class Constants {

	//Service Action
	public static final String ACTION_STOP = "ACTION_STOP";
	public static final String ACTION_PRESTART = "ACTION_PRESTART";
	public static final String ACTION_START_SERVICE = "ACTION_START_SERVICE";
	public static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";
	/**
	 * The string value has no underscore between STOP and FOREGROUND, so anything matching on the
	 * text must use "ACTION_STOPFOREGROUND" and not the constant's name.
	 */
	public static final String ACTION_STOP_FOREGROUND="ACTION_STOPFOREGROUND";
	
	public static final String ACTION_TICK = "ACTION_TICK";
	public static final String ACTION_START_TICK = "ACTION_START_TICK";
	public static final String ACTION_STOP_TICK = "ACTION_STOP_TICK";
	
	public static final String ACTION_REMOVE = "ACTION_REMOVE";
	public static final String ACTION_PAUSE = "ACTION_PAUSE";
	public static final String ACTION_FINISH = "ACTION_FINISH";
	public static final String ACTION_STOP_ALL = "ACTION_STOP_ALL";
	public static final String ACTION_PAUSE_ALL = "ACTION_PAUSE_ALL";
	
	public static final String ACTION_START_SLEEP = "ACTION_START_SLEEP";
	
	//app 前后台切换时用的添加移除通知栏
	public static final String ACTION_ATTACH_NOTIFICATION = "ACTION_ATTACH_NOTIFICATION";
	
	
	//开始下载任务动作
	public static final String ACTION_START_DOWNLOAD_SMALLFILE = "ACTION_START_DOWNLOAD_SMALLFILE";
	public static final String ACTION_START_DOWNLOAD_MIDFILE = "ACTION_START_DOWNLOAD_MIDFILE";
	public static final String ACTION_START_DOWNLOAD_BIGFILE = "ACTION_START_DOWNLOAD_BIGFILE";
	
	//-1初始态；1前台；2后台
	public static final int STATE_INVALIDGROUND  = -1;
	public static final int STATE_FOREGROUND  = 1;
	public static final int STATE_BACKGROUND  = 2;
	
	//完成时通知栏的显示状态 1成功；2失败
	public static final int FINISH_NOTIFICATION_SUCCESS = 1;
	public static final int FINISH_NOTIFICATION_FAILURE = 2;
	
	/**
	 * MSG_INIT and MSG_DOWNLOAD_PRESTART both have the value 0, so code that compares only the
	 * number treats them as the same message.
	 */
	public static final int MSG_INIT = 0x00;
	public static final int MSG_DOWNLOAD_PRESTART  = 0x00;
	public static final int MSG_DOWNLOAD_START  = 0x01;
	public static final int MSG_DOWNLOAD_STOP   = 0x02;
	public static final int MSG_DOWNLOAD_UPDATE = 0x03;
	public static final int MSG_DOWNLOAD_SUCCESS = 0x04;
	public static final int MSG_DOWNLOAD_FAILURE = 0x05;
	public static final int MSG_ALLDOWNLOAD_COMPLETE = 0x06;
	public static final int MSG_DOWNLOAD_REDICT = 0x07;
	
	
	//文件类型
	public static final int FileType_SmallFile = 1;
	public static final int FileType_MidFile = 2;
	public static final int FileType_BigFile = 3;
	
	//添加任务的功能的时候,错误类型
	public static final int OtherErrorType_NotificationDisable = 0;//通知栏不可用
	public static final int OtherErrorType_NoNetPermission = 1;//无网络权限
	public static final int OtherErrorType_DiskSpaceNotEnough = 2;//磁盘空间不足
	public static final int OtherErrorType_ClientNetDisconnect = 3;//网络断开
	public static final int OtherErrorType_TooManayDownloadError = 4;//同时下载任务太频繁
	
	//==============================厂商名称================================
	/**
	 * 厂商标识类，用以标识厂商。
	 *
	 */
	public static final String MANUFACTURER_HUAWEI = "HUAWEI";
	public static final String MANUFACTURER_MEIZU = "Meizu";
	public static final String MANUFACTURER_XIAOMI = "Xiaomi";
	public static final String MANUFACTURER_SONY = "Sony";
	public static final String MANUFACTURER_ZTE = "ZTE";
	public static final String MANUFACTURER_LENOVO = "LENOVO";
	public static final String MANUFACTURER_OPPO = "OPPO";
	public static final String MANUFACTURER_LG = "LG";
	public static final String MANUFACTURER_SAMSUNG = "samsung";
	public static final String MANUFACTURER_LETV = "Letv";
	public static final String MANUFACTURER_VIVO = "vivo";
	public static final String MANUFACTURER_YULONG = "YuLong";
	
	
	
}
