/*
 * Stops DownloadService, if it is running, on any broadcast it receives; a shutdown action only
 * adds a log line first.
 */
package com.zenlanor.takedownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class KillProcessReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.i("KillProcessReceiver ");
		if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            Log.d("TakeDownload", "系统要关闭，执行强杀进程的操作");
        }
		
		// The service is matched by its full class name string, so moving or renaming the class
		// also needs this string changed.
		if(ServiceUtils.isServiceRunning(context,"com.zenlanor.takedownload.DownloadService")){
			Intent it = new Intent(context, DownloadService.class);
			context.stopService(it);
		}
	}
}
