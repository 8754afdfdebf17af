package com.zenlanor.takedownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * 通知栏：下载进度（DownloadService的前台通知）和下载完成（成功/失败）的提示
 */
public class NotificationHelper {
	private static final String CHANNEL_ID = "TakeDownload";
	/** The id DownloadService gives startForeground. */
	private static final int UPDATE_NOTIFICATION_ID = 1;
	private static final int FINISH_NOTIFICATION_ID = 2;

	private static NotificationHelper _instance = null;

	public static synchronized NotificationHelper getInstance() {
		if (_instance == null) {
			_instance = new NotificationHelper();
		}
		return _instance;
	}

	private NotificationHelper() {}

	private String _title = "";
	private String _updateTips = "";
	private String _successTips = "";
	private String _failureTips = "";
	private String _smallIconName = "";
	private long _successAutoClearTime = 0;//ms
	private long _failureAutoClearTime = 0;//ms
	private boolean _returnToGame = false;//点击通知栏是否回到游戏
	private int _finishType = Constants.FINISH_NOTIFICATION_SUCCESS;

	private Notification.Builder _updateBuilder = null;
	private Notification _updateNotification = null;

	/**
	 * @param flag true: tapping the notification opens the game's activity
	 */
	public void ReturnToGameWhenClickPushBar(boolean flag) {
		_returnToGame = flag;
	}

	/**
	 * The auto-clear times are milliseconds. A value that is not a number above 0 leaves the
	 * finish notification up until it is tapped.
	 */
	public void SetContextInfo(String title, String updateTips, String successTips, String failureTips, String smallIconName, String successAutoClearTime, String failureAutoClearTime) {
		_title = title;
		_updateTips = updateTips;
		_successTips = successTips;
		_failureTips = failureTips;
		_smallIconName = smallIconName;
		_successAutoClearTime = parseTime(successAutoClearTime);
		_failureAutoClearTime = parseTime(failureAutoClearTime);
	}

	public void initUpdateNotification() {
		_updateBuilder = newBuilder(android.R.drawable.stat_sys_download)
				.setContentTitle(_title)
				.setContentText(_updateTips)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setProgress(100, 0, false);
		_updateNotification = _updateBuilder.build();
	}

	/**
	 * @return the progress notification, null until initUpdateNotification (and again after cancelUpdateNotification)
	 */
	public Notification getUpdateNotification() {
		return _updateNotification;
	}

	public void showUpdateNotification() {
		if (_updateNotification == null) {
			initUpdateNotification();
		}
		getManager().notify(UPDATE_NOTIFICATION_ID, _updateNotification);
	}

	/**
	 * @param percent     0~100
	 * @param kbPerSecond speed (KB/s)
	 * @param curMB       downloaded (MB)
	 * @param allMB       total (MB)
	 */
	public void refreshUpdateNotification(int percent, int kbPerSecond, float curMB, float allMB) {
		if (_updateBuilder == null) {
			initUpdateNotification();
		}
		String info = String.format(Locale.US, "%d%%  %dKB/s  %.1fMB/%.1fMB", percent, kbPerSecond, curMB, allMB);
		_updateBuilder.setProgress(100, percent, false)
				.setContentText(_updateTips + "  " + info);
		_updateNotification = _updateBuilder.build();
		getManager().notify(UPDATE_NOTIFICATION_ID, _updateNotification);
	}

	/**
	 * @param type 1 (Constants.FINISH_NOTIFICATION_SUCCESS) or 2 (Constants.FINISH_NOTIFICATION_FAILURE)
	 */
	public void setFinishType(int type) {
		_finishType = type;
	}

	/**
	 * Removes the progress notification; the next show builds it anew.
	 */
	public void cancelUpdateNotification() {
		getManager().cancel(UPDATE_NOTIFICATION_ID);
		_updateBuilder = null;
		_updateNotification = null;
	}

	/**
	 * Shows the success or the failure tips, by the finish type (used by MyLiveService).
	 *
	 * @return the auto-clear time of that type (ms)
	 */
	public long showFinishNotification() {
		boolean success = (_finishType == Constants.FINISH_NOTIFICATION_SUCCESS);
		Notification notification = newBuilder(android.R.drawable.stat_sys_download_done)
				.setContentTitle(_title)
				.setContentText(success ? _successTips : _failureTips)
				.setAutoCancel(true)
				.build();
		getManager().notify(FINISH_NOTIFICATION_ID, notification);
		return success ? _successAutoClearTime : _failureAutoClearTime;
	}

	public void cancelFinishNotification() {
		getManager().cancel(FINISH_NOTIFICATION_ID);
	}

	public void clear() {
		cancelUpdateNotification();
		cancelFinishNotification();
	}

	private Context getContext() {
		return UnityPlayer.currentActivity.getApplicationContext();
	}

	private NotificationManager getManager() {
		return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * A builder on the plug-in's channel (made on O+), with the small icon found by name, or
	 * fallbackIcon when the app has no drawable of that name.
	 */
	private Notification.Builder newBuilder(int fallbackIcon) {
		Context context = getContext();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "TakeDownload", NotificationManager.IMPORTANCE_LOW);
			getManager().createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		int icon = ResourcesUtil.getDrawableId(_smallIconName);
		builder.setSmallIcon(icon != 0 ? icon : fallbackIcon);

		if (_returnToGame) {
			Intent intent = new Intent(context, UnityPlayer.currentActivity.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder;
	}

	private static long parseTime(String time) {
		try {
			return Long.parseLong(time.trim());
		} catch (Throwable e) {
			return 0;
		}
	}
}
