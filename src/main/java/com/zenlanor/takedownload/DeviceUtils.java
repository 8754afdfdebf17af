package com.zenlanor.takedownload;

import android.os.Environment;
import android.os.StatFs;

public class DeviceUtils {

	/**
	 * @return free bytes on external storage, where PathUtils puts the downloads
	 */
	public static long GetFreeDiskSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}
}
