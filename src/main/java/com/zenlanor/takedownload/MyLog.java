package com.zenlanor.takedownload;

import android.util.Log;

/**
 * 日志输出（android.util.Log，tag "TakeDownload"）
 */
public class MyLog {
	private static final String TAG = "TakeDownload";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * Unusual situations (http errors, exceptions, low disk, lost network) go out as warnings.
	 */
	public static void outSpecial(String msg) {
		Log.w(TAG, msg);
	}
}
