package com.zenlanor.takedownload;

import android.os.Environment;

public class PathUtils {

	/**
	 * @return the app's folder on external storage, "<external storage>/Android/data/<packageName>/files"
	 *         (no trailing "/")
	 */
	public static String GetAppPathInExternalStoryage(String packageName) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName + "/files";
	}
}
