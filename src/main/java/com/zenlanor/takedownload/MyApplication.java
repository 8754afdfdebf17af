package com.zenlanor.takedownload;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * 记录游戏是否在前台（不是Application，只是跟踪游戏的Activity）
 */
public class MyApplication {
	private static MyApplication _instance = null;

	public static synchronized MyApplication getInstance() {
		if (_instance == null) {
			_instance = new MyApplication();
		}
		return _instance;
	}

	private MyApplication() {}

	private boolean _hasInit = false;
	private int _startedActivityCount = 0;//处于started状态的Activity个数

	/**
	 * Watches the game's activities. It runs from InitSdk, when the game's activity is already in
	 * front, so that activity counts as started. A second call changes nothing.
	 */
	public void initSome() {
		if (_hasInit) return;
		Activity act = UnityPlayer.currentActivity;
		if (act == null) return;
		_hasInit = true;
		_startedActivityCount = 1;

		act.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityStarted(Activity activity) {
				_startedActivityCount++;
			}

			@Override
			public void onActivityResumed(Activity activity) {}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivityStopped(Activity activity) {
				_startedActivityCount--;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/**
	 * @return true when none of the game's activities is started (the game is in the background)
	 */
	public boolean isBackground() {
		return _startedActivityCount <= 0;
	}
}
