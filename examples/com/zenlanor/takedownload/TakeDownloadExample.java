/*
 * Sets up a simulated device under Robolectric and drives TakeDownloadEngine the way the Unity
 * game would. The device is given network permission, an active Wi-Fi connection, mounted storage
 * and a created DownloadService that bindService and the running-services list both hand out. The
 * engine is then configured, each file from takedownload.files is queued, the download is started,
 * and the main looper is pumped until the engine reports completion or ten minutes pass.
 */
package com.zenlanor.takedownload;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/**
 * Plays the Unity game and the device for the download plug-in.
 * Run: mvn -B test -Dtest=TakeDownloadExample -Dtakedownload.files="URL|SIZE|TAG;URL|SIZE|TAG;..."
 * (SIZE is the declared size in bytes, which picks small, mid or big handling).
 */
@RunWith(RobolectricTestRunner.class)
public class TakeDownloadExample {

	@Test
	public void run() {
		String files = System.getProperty("takedownload.files", "");
		Application app = RuntimeEnvironment.getApplication();

		// The device: INTERNET granted, Wi-Fi up, storage sized, DownloadService created and bound on request.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The volume has 1<<20 blocks, with 1<<19 free and 1<<19 available, so free-space checks
		// on external storage see half of it as usable.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		ComponentName serviceName = new ComponentName(app, DownloadService.class);
		// bindService for this component now hands the created service's binder to the connection.
		shadowOf(app).setComponentNameAndServiceForBindService(serviceName, service.onBind(new Intent()));
		// Listing DownloadService in getRunningServices makes it look already running.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = serviceName;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		// The game.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		TakeDownloadEngine engine = TakeDownloadEngine.GetInstance();
		engine.InitSdk(3, 10, 8192);
		engine.SetDownloadInfoForBigFile(10 * 1024 * 1024, 4);
		engine.SetRetryWhenDownloadFailure(1, 2);
		engine.SetMaxDownloadErrorCheck(true, 3);
		engine.SetNotificationBar(true, "Update", "Downloading", "Done", "Failed", "", "3000", "3000");
		for (String type : new String[]{"onDownloadStart", "onDownloadSuccess", "onDownloadFailure", "onDownloadUpdate",
				"onAllDownloadComplete", "onTagDownloadComplete", "onOtherError"}) {
			engine.RegisterMsgType(type);
		}
		System.out.println("save path: " + engine.GetSaveFullPath() + ", sdcard: " + engine.HasSdcard()
				+ ", net permission: " + engine.HasSystemPermission("net"));
		// Priorities count down from 100, so the first queued file gets 100, the second 99, and so
		// on.
		int priority = 100, added = 0;
		for (String file : files.split(";")) {
			// An empty property splits into one "" entry, which is skipped, as are entries left by
			// trailing or doubled ';'.
			if (file.trim().isEmpty()) continue;
			String[] parts = file.trim().split("\\|");
			String path = engine.GetSaveFullPath() + "/" + parts[0].substring(parts[0].lastIndexOf('/') + 1);
			int id = engine.AddDownload(parts[0], path, Long.parseLong(parts[1]), parts[2], priority--);
			System.out.println("AddDownload " + parts[0] + " -> id " + id);
			// Only a non-negative id counts as queued.
			if (id >= 0) added++;
		}
		if (added == 0) {
			System.out.println("No file was added: give the files as -Dtakedownload.files=\"URL|SIZE|TAG;URL|SIZE|TAG;...\""
					+ " (SIZE is the declared size in bytes)");
			engine.DestroySdk();
			return;
		}
		engine.StartDownload(0);

		// The wait is capped at ten minutes of wall-clock time, so a stalled download ends the
		// test instead of hanging it.
		long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
		while (!engine.IsDownloadFinished() && System.currentTimeMillis() < deadline) {
			// idleFor advances the main looper's clock by 200 ms and runs what falls due, so
			// callbacks posted to the main thread are delivered. The real 50 ms sleep gives worker
			// threads time between passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			sleep(50);
		}
		System.out.println("finished: " + engine.IsDownloadFinished() + ", percent: " + engine.GetDownloadPercent()
				+ ", bytes: " + engine.GetDownloadBytes() + ", accumulated: " + engine.GetAccumulateDownloadBytes());
		for (File saved : new File(engine.GetSaveFullPath()).listFiles()) {
			System.out.println("saved " + saved.getName() + ": " + saved.length() + " bytes");
		}
		engine.DestroySdk();
	}

	/**
	 * On interrupt this restores the flag and returns early. The polling loop still runs until its
	 * own condition ends it.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
