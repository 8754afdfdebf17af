package com.zenlanor.takedownload;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 游戏在后台时下载结束：显示完成（成功/失败）的通知，到自动消除时间后清掉
 */
public class MyLiveService extends Service {

	private Handler _handler = new Handler(Looper.getMainLooper());

	public class MyLiveBinder extends Binder {
		public MyLiveService getService() {
			return MyLiveService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MyLiveBinder();
	}

	/**
	 * ACTION_ATTACH_NOTIFICATION shows the finish notification of the type set with
	 * NotificationHelper.setFinishType. After that type's auto-clear time it is removed and the
	 * service stops itself; with no auto-clear time it stays.
	 */
	public void AddCommand(Intent intent) {
		if (intent == null) return;
		if (Constants.ACTION_ATTACH_NOTIFICATION.equals(intent.getAction())) {
			MyLog.i("MyLiveService::AddCommand:ACTION_ATTACH_NOTIFICATION");
			_handler.removeCallbacksAndMessages(null);
			long clearTime = NotificationHelper.getInstance().showFinishNotification();
			if (clearTime > 0) {
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						NotificationHelper.getInstance().cancelFinishNotification();
						stopSelf();
					}
				}, clearTime);
			}
		}
	}
}
