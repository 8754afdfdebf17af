package com.zenlanor.takedownload;

import android.content.Context;

/**
 * 按名字查找应用资源
 */
public class ResourcesUtil {
	private static Context _context = null;

	public static void init(Context context) {
		_context = context.getApplicationContext();
	}

	/**
	 * @param name drawable name without extension
	 * @return the drawable's id, 0 when the app has none of that name
	 */
	public static int getDrawableId(String name) {
		return _context.getResources().getIdentifier(name, "drawable", _context.getPackageName());
	}
}
