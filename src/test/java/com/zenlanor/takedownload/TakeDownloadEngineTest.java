/*
 * Drives TakeDownloadEngine end to end under Robolectric against TestDevice's local http and https
 * servers, then checks the files written, the requests each server logged and the Unity messages
 * the engine sent. Each test gets a new TestDevice, which clears the engine's singletons; setUp
 * then takes the engine and configures it through init, and tearDown stops the run, the servers
 * and the SDK. A test adds files and calls StartDownload, then pumps the main looper with runUntil
 * or runUntilFinished until a condition holds, because the engine's dispatch and messages run
 * there while the servers answer on their own threads. The lists returned by sent and methods grow
 * across a whole test, so later checks index past earlier entries.
 */
package com.zenlanor.takedownload;

import static com.zenlanor.takedownload.TestDevice.methods;
import static com.zenlanor.takedownload.TestDevice.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TakeDownloadEngineTest {
	/**
	 * These are registered in init, but the engine sends its messages under capitalised names such
	 * as OnDownloadStart, and sent looks them up by those names.
	 */
	private static final String[] TYPES = {"onDownloadStart", "onDownloadSuccess", "onDownloadFailure", "onDownloadUpdate",
			"onAllDownloadComplete", "onTagDownloadComplete", "onOtherError"};
	private TestDevice d;
	private TakeDownloadEngine e;
	private String dir;

	/**
	 * The TestDevice must be built before GetInstance, because its constructor nulls the engine's
	 * static instance; taking the engine first would keep the previous test's object.
	 */
	@Before
	public void setUp() throws Exception {
		d = new TestDevice();
		e = TakeDownloadEngine.GetInstance();
		init(1);
	}

	/**
	 * resumesFromLocalStores calls this again after DestroySdk. The size bounds give three
	 * classes: up to 4096 bytes is small, 64 KB or more is big and split over 3 range threads, and
	 * anything between is mid. So the batch test's 2000, 20000 and 100000 byte files take one path
	 * each.
	 */
	private void init(int queue) {
		e.InitSdk(queue, 5, 1024);
		for (String t : TYPES) e.RegisterMsgType(t);
		e.SetDownloadInfoForSmallFile(4096);
		e.SetDownloadInfoForBigFile(64 * 1024, 3);
		dir = e.GetSaveFullPath();
	}

	@After
	public void tearDown() {
		// Stops any run and the servers, so no thread keeps writing into the next test.
		d.close();
	}

	/**
	 * Reads back what the engine wrote, for a byte-for-byte comparison with the served data.
	 */
	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Job 2: a batch of small, mid and big files lands, in priority order, with every message and getter. */
	@Test
	public void downloadsBatch() throws Exception {
		// Each size falls in a different class under init's bounds. The 2 ms sleep per 1 KB chunk
		// keeps the run long enough for speed samples.
		byte[] s = d.http.file("/s", 2000), m = d.http.file("/m", 20000), b = d.http.file("/b", 100000);
		d.http.delay = 2;
		e.SetRefreshUITime(10);
		// Each accepted file gets the next id. The second add reuses the /s URL and gets -1
		// without using up an id, so /m gets 1 and /b gets 2.
		assertEquals(0, e.AddDownload(d.http.url("/s"), dir + "/a/s", 2000, "A", 1));
		assertEquals(-1, e.AddDownload(d.http.url("/s"), dir + "/a/s2", 2000, "A", 1));
		assertEquals(1, e.AddDownload(d.http.url("/m"), dir + "/a/m", 20000, "A", 5));
		assertEquals(2, e.AddDownload(d.http.url("/b"), dir + "/b/b", 100000, "B", 3));
		// The 78000 passed here counts toward the accumulated figures: 78000 + 122000 downloaded =
		// 200000, which is also the accumulated total, hence 100%.
		e.StartDownload(78000);
		// Keeps the highest speed seen while the run is active; the check after the run needs just
		// one non-zero sample.
		int[] speed = {0};
		assertTrue(d.runUntil(() -> {
			speed[0] = Math.max(speed[0], e.GetDownloadSpeed());
			return e.IsDownloadFinished();
		}));

		assertArrayEquals(s, read(dir + "/a/s"));
		assertArrayEquals(m, read(dir + "/a/m"));
		assertArrayEquals(b, read(dir + "/b/b"));
		// Starts follow priority, highest first: /m (5, id 1), /b (3, id 2), then /s (1, id 0).
		List<String> starts = sent("OnDownloadStart");
		assertEquals(3, starts.size());
		assertEquals(1, new JSONObject(starts.get(0)).getInt("SerialId"));
		assertEquals(2, new JSONObject(starts.get(1)).getInt("SerialId"));
		assertEquals(0, new JSONObject(starts.get(2)).getInt("SerialId"));
		assertTrue(sent("OnDownloadUpdate").size() > 0);
		assertEquals(3, sent("OnDownloadSuccess").size());
		// Tag B holds only /b, which ends second; tag A completes only when its last file, /s,
		// ends.
		assertEquals(Arrays.asList("{\"Tag\":\"B\"}", "{\"Tag\":\"A\"}"), sent("OnTagDownloadComplete"));
		List<String> all = sent("OnAllDownloadComplete");
		assertEquals(1, all.size());
		JSONObject done = new JSONObject(all.get(0));
		assertEquals(3, done.getInt("FileNumDownloadSuccess"));
		// 2000 + 20000 + 100000 bytes.
		assertEquals(122000, done.getLong("DownloadBytesForSuccessUrl"));
		assertEquals("OnAllDownloadComplete", methods().get(methods().size() - 1));
		assertEquals(100, e.GetDownloadPercent());
		assertEquals(122000, e.GetDownloadBytes());
		assertEquals(200000, e.GetAccumulateDownloadBytes());
		assertEquals(100, e.GetAccumulateDownloadPercent());
		// Tag A's two files: 2000 + 20000.
		assertEquals(22000, e.GetDownloadBytesWithTag("A"));
		assertTrue(speed[0] > 0);
		assertTrue(e.IsDownloadFinished());
	}

	/** Job 1: InitSdk, the setters and the message registration take effect; path, sd card and permission. */
	@Test
	public void setsUp() throws Exception {
		// Most setters take neutral or off values here; the test checks that accepting them leaves
		// a small download working.
		e.SetRefreshUITime(1000);
		e.Support3G(false);
		e.SetRetryWhenDownloadFailure(1, 1);
		e.SetMaxDownloadErrorCheck(true, 0);
		e.SetDiskSpaceCheck(true, 1024, 10);
		e.SetMaxAllowCountForSendDownloadFailureMessage(5);
		e.SetMaxSpeed(0);
		e.SetClientNetCheck(true, 30000, 5000);
		e.SetSleepTime(100, 100);
		e.SetNotificationBar(false, "t", "u", "s", "f", "icon", "0", "0");
		// With the start and success types unregistered, only tag and all-complete messages reach
		// Unity for this 10-byte file. No update arrives within the 1000 ms refresh set above.
		e.UnRegisterMsgType("onDownloadStart");
		e.UnRegisterMsgType("onDownloadSuccess");
		// The save path is the package's external files folder, and it exists on disk.
		assertTrue(e.GetSaveFullPath().endsWith("/Android/data/com.zenlanor.takedownload/files"));
		assertTrue(new File(e.GetSaveFullPath()).isDirectory());
		assertTrue(e.HasSdcard());
		assertTrue(e.HasSystemPermission("net"));
		d.http.file("/s", 10);
		e.AddDownload(d.http.url("/s"), dir + "/s", 10, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		assertEquals(Arrays.asList("OnTagDownloadComplete", "OnAllDownloadComplete"), methods());
		// Revoking INTERNET after setup makes the same query return false.
		shadowOf(d.app).denyPermissions(Manifest.permission.INTERNET);
		assertFalse(e.HasSystemPermission("net"));
	}

	/** Job 3: a big file's length is probed, then three range threads fill one file; a 302 to https is followed by re-queueing. */
	@Test
	public void downloadsBigFileInRangesAfterRedirect() throws Exception {
		// The file is served only over https; the http server answers /big with a 302 to it.
		byte[] b = d.https.file("/big", 150000);
		d.http.redirects.put("/big", d.https.url("/big"));
		e.SetHostnameVerifyType(2);
		e.AddDownload(d.http.url("/big"), dir + "/big", 150000, "T", 0);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		assertArrayEquals(b, read(dir + "/big"));
		// The http server sees a single request; after the 302, every request goes to the https
		// URL.
		assertEquals(1, d.http.hits("/big"));
		List<String> req = new ArrayList<>(d.https.requests);
		Collections.sort(req);
		// One probe with no Range header (logged as null) plus three 50000-byte ranges, since
		// 150000 / 3 = 50000. The list is sorted as strings, so the 100000 range comes before the
		// 50000 one.
		assertEquals(Arrays.asList("/big bytes=0-49999", "/big bytes=100000-149999", "/big bytes=50000-99999", "/big null"), req);
		// Messages report the URL as it was added, not the redirect target.
		assertEquals(d.http.url("/big"), new JSONObject(sent("OnDownloadSuccess").get(0)).getString("DownloadUri"));
	}

	/** Job 5: 404 and 500 are retried per SetRetryWhenDownloadFailure, failures reported up to the cap, then too many failures (4). */
	@Test
	public void retriesAndReportsFailures() throws Exception {
		// /err answers 500 and /missing 404 because no file is served there. With a retry count of
		// 2, each is requested twice.
		d.http.codes.put("/err", 500);
		e.SetRetryWhenDownloadFailure(2, 1);
		// With the error check on and a limit of 1, the run stops after the second failed file.
		// /never, which has the lowest priority, is counted as failed without any request.
		e.SetMaxDownloadErrorCheck(true, 1);
		// Only the first failure is reported: /missing, at priority 3.
		e.SetMaxAllowCountForSendDownloadFailureMessage(1);
		e.AddDownload(d.http.url("/missing"), dir + "/missing", 100, "A", 3);
		e.AddDownload(d.http.url("/err"), dir + "/err", 10000, "A", 2);
		e.AddDownload(d.http.url("/never"), dir + "/never", 100, "A", 1);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		assertEquals(2, d.http.hits("/missing"));
		assertEquals(2, d.http.hits("/err"));
		assertEquals(0, d.http.hits("/never"));
		assertEquals(1, sent("OnDownloadFailure").size());
		assertTrue(sent("OnDownloadFailure").get(0).contains("/missing"));
		assertEquals(Arrays.asList("{\"ErrorType\":4,\"ErrorMessage\":\"too many download error,return\"}"), sent("OnOtherError"));
		JSONObject done = new JSONObject(sent("OnAllDownloadComplete").get(0));
		// All three files count as failed, including the one that was never requested.
		assertEquals(3, done.getInt("FileNumDownloadFail"));
		assertEquals(Arrays.asList("{\"Tag\":\"A\"}"), sent("OnTagDownloadComplete"));
	}

	/** Job 7: RemoveDownload(id) of a waiting and an active file, RemoveDownloads(tag), RemoveAllDownloads, StopDownload. */
	@Test
	public void stopsAndRemoves() throws Exception {
		for (int i = 0; i < 4; i++) d.http.file("/f" + i, 3000);
		// A 50 ms sleep per 1 KB chunk makes each 3000-byte file take about 150 ms (chunks of
		// 1024, 1024 and 952), long enough to remove files mid-run.
		d.http.delay = 50;
		e.AddDownload(d.http.url("/f0"), dir + "/f0", 3000, "X", 4);
		e.AddDownload(d.http.url("/f1"), dir + "/f1", 3000, "X", 3);
		e.AddDownload(d.http.url("/f2"), dir + "/f2", 3000, "Y", 2);
		e.AddDownload(d.http.url("/f3"), dir + "/f3", 3000, "Y", 1);
		e.StartDownload(0);
		// f0 (priority 4) is active; f1 is still waiting.
		assertTrue(d.runUntil(() -> sent("OnDownloadStart").size() == 1));
		// Removing a waiting id succeeds once; after that the id is gone.
		assertTrue(e.RemoveDownload(1));
		assertFalse(e.RemoveDownload(1));
		// Returns how many files carried the tag: f2 and f3.
		assertEquals(2, e.RemoveDownloads("Y"));
		// Removing the active file halts it. Its file stays short of 3000 bytes and nothing
		// succeeds.
		assertTrue(e.RemoveDownload(0));
		assertTrue(d.runUntilFinished());
		assertEquals(0, new JSONObject(sent("OnAllDownloadComplete").get(0)).getInt("FileNumDownloadSuccess"));
		assertEquals(1, d.http.hits("/f0"));
		assertEquals(0, d.http.hits("/f1") + d.http.hits("/f2") + d.http.hits("/f3"));
		assertTrue(new File(dir + "/f0").length() < 3000);

		e.AddDownload(d.http.url("/f1"), dir + "/f1", 3000, "X", 0);
		e.AddDownload(d.http.url("/f2"), dir + "/f2", 3000, "X", 0);
		e.StartDownload(0);
		// sent counts starts across the whole test, so 2 means one file of this batch has started.
		assertTrue(d.runUntil(() -> sent("OnDownloadStart").size() == 2));
		// Counts the active file and the waiting file alike.
		assertEquals(2, e.RemoveAllDownloads());
		assertTrue(d.runUntilFinished());
		// Removing everything still ends the run with an all-complete message.
		assertEquals(2, sent("OnAllDownloadComplete").size());

		e.AddDownload(d.http.url("/f3"), dir + "/f3", 3000, "Y", 0);
		e.StartDownload(0);
		assertTrue(d.runUntil(() -> sent("OnDownloadStart").size() == 3));
		shadowOf(d.app).clearStartedServices();
		// StopDownload stops DownloadService. Unlike the removals it sends no completion, so the
		// message count stays put for 1.5 s.
		e.StopDownload();
		assertEquals(DownloadService.class.getName(), shadowOf(d.app).getNextStoppedService().getComponent().getClassName());
		int count = UnityPlayer.sentMessages.size();
		d.runUntil(() -> false, 1500);
		assertEquals(count, UnityPlayer.sentMessages.size());
		assertTrue(new File(dir + "/f3").length() < 3000);
		// The same file can be added again after a stop, and with no delay it is written to full
		// length.
		e.AddDownload(d.http.url("/f3"), dir + "/f3", 3000, "Y", 0);
		d.http.delay = 0;
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		assertEquals(3000, new File(dir + "/f3").length());

		// the tag's other file ends, so the tag completes without the removed one
		e.AddDownload(d.http.url("/f1"), dir + "/z1", 3000, "Z", 1);
		// z2 is removed right after StartDownload, before the looper has run, so it is taken out
		// while still waiting.
		int z2 = e.AddDownload(d.http.url("/f2"), dir + "/z2", 3000, "Z", 0);
		e.StartDownload(0);
		assertTrue(e.RemoveDownload(z2));
		assertTrue(d.runUntilFinished());
		assertTrue(sent("OnTagDownloadComplete").contains("{\"Tag\":\"Z\"}"));
	}

	/** Job 4: a stopped mid file's bytes and a big file's ranges kept in SQLite carry on in the next run. */
	@Test
	public void resumesFromLocalStores() throws Exception {
		// Under init's bounds, /m is mid and /b is big (three 50000-byte ranges).
		byte[] m = d.http.file("/m", 30000), b = d.http.file("/b", 150000);
		d.http.delay = 20;
		// Re-initialised with 2 as InitSdk's first argument, in place of setUp's 1.
		init(2);
		e.AddDownload(d.http.url("/m"), dir + "/m", 30000, "A", 1);
		e.AddDownload(d.http.url("/b"), dir + "/b", 150000, "A", 0);
		e.StartDownload(0);
		// Waits until /b's probe and its three ranges have been requested (4 hits) and /m holds
		// more than 12000 bytes.
		assertTrue(d.runUntil(() -> d.http.hits("/b") == 4 && new File(dir + "/m").length() > 12000));
		e.StopDownload();
		// GetDownloadBytes for /b's URL turns positive once its progress is kept. The next init
		// reads that progress back after DestroySdk.
		assertTrue(d.runUntil(() -> e.GetDownloadBytes(d.http.url("/b")) > 0));
		e.DestroySdk();

		// Cleared so the checks below see only the second run's requests.
		d.http.requests.clear();
		d.http.delay = 0;
		init(2);
		e.AddDownload(d.http.url("/m"), dir + "/m", 30000, "A", 1);
		e.AddDownload(d.http.url("/b"), dir + "/b", 150000, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		assertArrayEquals(m, read(dir + "/m"));
		assertArrayEquals(b, read(dir + "/b"));
		assertEquals(1, d.http.hits("/m"));
		// /m resumes from its saved length in a single request, not from 0.
		assertFalse(d.http.requests.contains("/m bytes=0-"));
		// /b's first range picks up from its saved offset, not from its start.
		assertFalse(d.http.requests.contains("/b bytes=0-49999"));
		// After the success, the count kept for /b is back to 0.
		assertEquals(0, e.GetDownloadBytes(d.http.url("/b")));

		// saved ranges whose file was deleted start over, and the file's count starts at 0
		d.http.delay = 50;
		e.AddDownload(d.http.url("/b"), dir + "/b", 150000, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntil(() -> e.GetDownloadBytes(d.http.url("/b")) > 0));
		e.StopDownload();
		// Gives the stop 300 ms of looper time before the file is deleted.
		d.runUntil(() -> false, 300);
		assertTrue(e.GetDownloadBytes(d.http.url("/b")) > 0);
		// Deleting the file while its ranges are saved makes the next run start over.
		// CurrentLength then reports the full 150000, not the saved bytes plus the new ones.
		assertTrue(new File(dir + "/b").delete());
		d.http.delay = 0;
		e.AddDownload(d.http.url("/b"), dir + "/b", 150000, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		assertArrayEquals(b, read(dir + "/b"));
		List<String> ok = sent("OnDownloadSuccess");
		assertEquals(150000, new JSONObject(ok.get(ok.size() - 1)).getLong("CurrentLength"));
	}

	/** Rule: from a server that ignores Range (200, whole body), a mid file is saved whole and a big file fails. */
	@Test
	public void handlesServerIgnoringRange() throws Exception {
		byte[] m = d.http.file("/m", 20000);
		d.http.file("/b", 100000);
		// The server still logs the Range header the client asked for, but answers 200 with the
		// whole body.
		d.http.ranges = false;
		// One attempt per file, so /b's failure is reported without retries.
		e.SetRetryWhenDownloadFailure(1, 1);
		e.AddDownload(d.http.url("/m"), dir + "/m", 20000, "A", 1);
		e.AddDownload(d.http.url("/b"), dir + "/b", 100000, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		// /m asks from byte 0 anyway, so the whole body is exactly what it needs.
		assertArrayEquals(m, read(dir + "/m"));
		assertEquals(1, sent("OnDownloadSuccess").size());
		assertTrue(sent("OnDownloadFailure").get(0).contains("/b"));
	}

	/** Job 6: PauseDownload moves the running file back to waiting; ResumeDownload carries on from its bytes. */
	@Test
	public void pausesAndResumes() throws Exception {
		byte[] m = d.http.file("/m", 30000);
		// At 10 ms per 1 KB chunk, the 30000 bytes take about 300 ms, so the pause lands mid-file.
		d.http.delay = 10;
		e.AddDownload(d.http.url("/m"), dir + "/m", 30000, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntil(() -> new File(dir + "/m").length() > 3000));
		e.PauseDownload();
		assertTrue(e.IsDownloadPaused());
		// The first 300 ms lets writes in flight settle; the length must then hold for another 500
		// ms.
		d.runUntil(() -> false, 300);
		long paused = new File(dir + "/m").length();
		d.runUntil(() -> false, 500);
		assertEquals(paused, new File(dir + "/m").length());
		// Pausing made no new request.
		assertEquals(1, d.http.hits("/m"));
		e.ResumeDownload();
		assertFalse(e.IsDownloadPaused());
		assertTrue(d.runUntilFinished());
		assertArrayEquals(m, read(dir + "/m"));
		// Resume asks for the rest starting at the paused length; for example, "bytes=3072-" when
		// 3072 bytes are on disk.
		assertTrue(d.http.requests.contains("/m bytes=" + paused + "-"));
		assertEquals(1, sent("OnDownloadSuccess").size());
	}

	/** Job 8: with SetMaxSpeed the running task is told to sleep between reads. */
	@Test
	public void limitsSpeed() throws Exception {
		byte[] m = d.http.file("/m", 40000);
		d.http.delay = 5;
		// The test waits for the running task's sleep time to turn positive, then for all 40000
		// bytes.
		e.SetMaxSpeed(1000);
		e.AddDownload(d.http.url("/m"), dir + "/m", 40000, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntil(() -> taskSleep() > 0));
		assertTrue(d.runUntilFinished());
		assertArrayEquals(m, read(dir + "/m"));
	}

	/**
	 * Reads, by reflection, the _sleepTime field of the first task in DownloadService's _tasks
	 * map. It returns 0 while the map is empty, so the caller keeps waiting.
	 */
	private long taskSleep() {
		try {
			Field tasks = DownloadService.class.getDeclaredField("_tasks");
			tasks.setAccessible(true);
			for (Object task : ((Map<?, ?>) tasks.get(d.downloadService)).values()) {
				Field f = task.getClass().getDeclaredField("_sleepTime");
				f.setAccessible(true);
				return f.getLong(task);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return 0;
	}

	/** Job 9: the foreground progress notification, the finish notification in the background, the settings page. */
	@Test
	public void showsNotifications() throws Exception {
		d.http.file("/m", 20000);
		d.http.delay = 10;
		e.SetRefreshUITime(50);
		// Turns the notification bar on with a title, a progress text, a done text and a failed
		// text.
		e.SetNotificationBar(true, "Title", "Updating", "Done", "Failed", "none", "1000", "1000");
		e.AddDownload(d.http.url("/m"), dir + "/m", 20000, "A", 0);
		e.StartDownload(0);
		NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 is the progress one; its text gains a KB/s speed once a 50 ms refresh has
		// run.
		assertTrue(d.runUntil(() -> shadowOf(nm).getNotification(1) != null
				&& shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString().contains("KB/s")));
		// DownloadService's foreground notification carries the same title and has a content
		// intent set.
		Notification fg = shadowOf(d.downloadService).getLastForegroundNotification();
		assertEquals("Title", shadowOf(fg).getContentTitle());
		assertNotNull(fg.contentIntent);
		// Moves the game's activity to the background, the only case in which the finish
		// notification appears.
		d.activity.pause().stop();
		assertTrue(d.runUntilFinished());
		// Notification 2 is the finish one. By then notification 1 is gone, and 2 is cleared
		// within 300 ms, after which MyLiveService has stopped itself.
		d.runUntil(() -> shadowOf(nm).getNotification(2) != null);
		assertEquals("Done", shadowOf(shadowOf(nm).getNotification(2)).getContentText());
		assertNull(shadowOf(nm).getNotification(1));
		d.runUntil(() -> false, 300);
		assertNull(shadowOf(nm).getNotification(2));
		assertTrue(shadowOf(d.liveService).isStoppedBySelf());

		// Opens the system page for this package's notification settings, started from the current
		// activity.
		e.OpenNotificationInSetting();
		Intent settings = shadowOf(d.activity.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("com.zenlanor.takedownload", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	/** Rule: the finish notification shows only with the game in the background, with the failure tips when a file failed. */
	@Test
	public void showsFinishNotificationOnlyInBackground() throws Exception {
		NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
		e.SetNotificationBar(true, "Title", "Updating", "Done", "Failed", "none", "0", "0");
		e.SetRetryWhenDownloadFailure(1, 1);
		// With the game in front, a failed download shows no finish notification within 500 ms.
		assertFalse(download(d.http.url("/missing")));
		assertFalse(d.runUntil(() -> shadowOf(nm).getNotification(2) != null, 500));
		d.activity.pause().stop();
		// With the game in the background, the same failure shows the finish notification with the
		// failed text.
		assertFalse(download(d.http.url("/missing")));
		assertTrue(d.runUntil(() -> shadowOf(nm).getNotification(2) != null));
		assertEquals("Failed", shadowOf(shadowOf(nm).getNotification(2)).getContentText());
	}

	/** Rule: with the net check on, a connected mobile network dispatches no new file until Support3G(true). */
	@Test
	public void waitsForWifiUnless3G() throws Exception {
		d.http.file("/m", 40000);
		d.http.file("/s", 10);
		d.http.delay = 50;
		// With the net check on and 3G off, /m (priority 1) starts on Wi-Fi before the switch.
		e.SetClientNetCheck(true, 30000, 1000);
		e.Support3G(false);
		e.AddDownload(d.http.url("/m"), dir + "/m", 40000, "A", 1);
		e.AddDownload(d.http.url("/s"), dir + "/s", 10, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntil(() -> sent("OnDownloadStart").size() == 1));
		// Switching to mobile lets the running /m finish but dispatches nothing new: /s stays
		// unrequested for 1.5 s.
		d.network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(d.runUntil(() -> sent("OnDownloadSuccess").size() == 1));
		d.runUntil(() -> false, 1500);
		assertEquals(0, d.http.hits("/s"));
		// Allowing 3G releases /s.
		e.Support3G(true);
		assertTrue(d.runUntilFinished());
		assertEquals(2, sent("OnDownloadSuccess").size());
	}

	/** Job 10: https host names pass by the added names (type 1), or any name (type 2). */
	@Test
	public void verifiesHostnames() throws Exception {
		d.https.file("/s", 100);
		// The certificate is for takedownload.test while the URLs use 127.0.0.1. Type 1 passes
		// only names on the added list, type 2 passes any name, and type 0 uses the platform
		// check, which rejects the mismatch.
		e.SetHostnameVerifyType(1);
		e.AddHostnameForVerify("127.0.0.1");
		assertTrue(download(d.https.url("/s")));
		e.ClearHostnameForVerify();
		assertFalse(download(d.https.url("/s")));
		e.SetHostnameVerifyType(2);
		assertTrue(download(d.https.url("/s")));
		e.SetHostnameVerifyType(0);
		assertFalse(download(d.https.url("/s")));
	}

	/**
	 * Downloads url to dir/x as a 100-byte small file. It returns true only if a new
	 * OnDownloadSuccess arrived and x is non-empty. The old x is deleted first, so a file left by
	 * an earlier call cannot pass the length check.
	 */
	private boolean download(String url) throws Exception {
		new File(dir + "/x").delete();
		int before = sent("OnDownloadSuccess").size();
		e.AddDownload(url, dir + "/x", 100, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		return sent("OnDownloadSuccess").size() > before && new File(dir + "/x").length() > 0;
	}

	/** Job 11: the shutdown broadcast stops the service; DestroySdk drops everything. */
	@Test
	public void shutsDown() throws Exception {
		d.http.file("/m", 20000);
		d.http.delay = 20;
		e.AddDownload(d.http.url("/m"), dir + "/m", 20000, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntil(() -> sent("OnDownloadStart").size() == 1));
		// The system shutdown broadcast stops DownloadService within 100 ms of looper time.
		d.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		d.runUntil(() -> false, 100);
		assertEquals(DownloadService.class.getName(), shadowOf(d.app).getNextStoppedService().getComponent().getClassName());
		e.DestroySdk();
		// After DestroySdk, AddDownload is refused with -1 and no message follows within 500 ms.
		assertEquals(-1, e.AddDownload(d.http.url("/m"), dir + "/m", 20000, "A", 0));
		int count = UnityPlayer.sentMessages.size();
		d.runUntil(() -> false, 500);
		assertEquals(count, UnityPlayer.sentMessages.size());
	}

	/** Rule: small up to and including its bound (no Range), big from its bound (probe and ranges, several threads only above it), mid between. */
	@Test
	public void classifiesByDeclaredSize() throws Exception {
		// Small bound 1000; big bound 5000 with 2 threads. Each file's priority is its size, so
		// the largest runs first.
		e.SetDownloadInfoForSmallFile(1000);
		e.SetDownloadInfoForBigFile(5000, 2);
		for (int n : new int[]{1000, 1001, 5000, 6000}) {
			d.http.file("/" + n, n);
			e.AddDownload(d.http.url("/" + n), dir + "/" + n, n, "A", n);
		}
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		List<String> req = new ArrayList<>(d.http.requests);
		Collections.sort(req);
		// Expected requests: 1000 gets one plain request (small, bound included). 1001 gets one
		// open Range from 0 (mid). 5000 gets a probe plus one range over all 5000 bytes (big at
		// its bound, one thread). 6000 gets a probe plus two 3000-byte ranges.
		assertEquals(Arrays.asList("/1000 null", "/1001 bytes=0-", "/5000 bytes=0-4999", "/5000 null",
				"/6000 bytes=0-2999", "/6000 bytes=3000-5999", "/6000 null"), req);
		assertEquals(4, sent("OnDownloadSuccess").size());
	}

	/** Rule: a failed file is retried while its error count is below the retry count, at the front (1) or the back (2). */
	@Test
	public void retriesAtFrontOrBack() throws Exception {
		// /a is never served, so it gets a 404; /b and /c are served.
		d.http.file("/b", 10);
		d.http.file("/c", 10);
		// With the error check off, failures never end the run early.
		e.SetMaxDownloadErrorCheck(false, 0);
		for (int type = 1; type <= 2; type++) {
			d.http.requests.clear();
			// With a retry count of 2, /a is requested twice. Type 1 puts the retry in front (a,
			// a, b, c); type 2 puts it behind the rest (a, b, c, a). sent accumulates across both
			// passes, so failure counts of 1 and then 2 mean one failure per pass.
			e.SetRetryWhenDownloadFailure(2, type);
			e.AddDownload(d.http.url("/a"), dir + "/a", 10, "A", 3);
			e.AddDownload(d.http.url("/b"), dir + "/b", 10, "A", 2);
			e.AddDownload(d.http.url("/c"), dir + "/c", 10, "A", 1);
			e.StartDownload(0);
			assertTrue(d.runUntilFinished());
			assertEquals(type == 1 ? Arrays.asList("/a null", "/a null", "/b null", "/c null")
					: Arrays.asList("/a null", "/b null", "/c null", "/a null"), d.http.requests);
			// without a cap set, each file of the run may report its failure
			assertEquals(type, sent("OnDownloadFailure").size());
		}
	}

	/** Rule: percentages never go down (a removed active file takes its bytes away); earlyInit counts in the accumulated ones. */
	@Test
	public void keepsProgressFromGoingDown() throws Exception {
		d.http.file("/a", 40000);
		d.http.file("/b", 40000);
		d.http.delay = 10;
		// Each file is 40000 bytes, sent at 10 ms per 1 KB, with a UI refresh every 20 ms.
		e.SetRefreshUITime(20);
		e.AddDownload(d.http.url("/a"), dir + "/a", 40000, "A", 1);
		e.AddDownload(d.http.url("/b"), dir + "/b", 40000, "A", 0);
		// The 80000 passed in plus the 80000 declared gives 160000 as the base for the accumulated
		// percent. At 20% of this run (16000 bytes), accumulated is (80000 + 16000) / 160000 =
		// 60%.
		e.StartDownload(80000);
		assertTrue(d.runUntil(() -> e.GetDownloadPercent() >= 20));
		assertTrue(e.GetAccumulateDownloadPercent() >= 60);
		int percent = e.GetDownloadPercent(), accumulated = e.GetAccumulateDownloadPercent();
		// Removing the active /a (id 0) takes its bytes out of the sums. The lambda below asserts
		// on every turn that neither percentage drops.
		assertTrue(e.RemoveDownload(0));
		int[] last = {percent, accumulated};
		assertTrue(d.runUntil(() -> {
			assertTrue(e.GetDownloadPercent() >= last[0] && e.GetAccumulateDownloadPercent() >= last[1]);
			last[0] = e.GetDownloadPercent();
			last[1] = e.GetAccumulateDownloadPercent();
			return e.IsDownloadFinished();
		}));
		assertEquals(100, e.GetDownloadPercent());
		// 80000 passed in plus /b's 40000, with /a's bytes gone; 120000 / 160000 = 75%.
		assertEquals(120000, e.GetAccumulateDownloadBytes());
		assertEquals(75, e.GetAccumulateDownloadPercent());

		// a second batch after the run ended on its own counts from its own files
		e.AddDownload(d.http.url("/a"), dir + "/a2", 40000, "A", 0);
		e.StartDownload(40000);
		// The new run's own percent starts at 0, and accumulated ends at (40000 + 40000) / 80000 =
		// 100%.
		assertEquals(0, e.GetDownloadPercent());
		assertTrue(d.runUntilFinished());
		assertEquals(100, e.GetAccumulateDownloadPercent());
	}

	/** Rule: OnOtherError 0 notifications off (the run goes on), 1 no INTERNET (no run), 2 disk low (by the estimate after a success), 3 offline too long. */
	@Test
	public void reportsOtherErrors() throws Exception {
		NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
		d.http.file("/s", 10);
		d.http.file("/m", 40000);
		e.SetMaxDownloadErrorCheck(false, 0);
		// With notifications off, the engine reports error type 0 and the download still succeeds.
		shadowOf(nm).setNotificationsEnabled(false);
		assertTrue(download(d.http.url("/s")));
		assertEquals("{\"ErrorType\":0,\"ErrorMessage\":\"please open notification in setting\"}", sent("OnOtherError").get(0));
		shadowOf(nm).setNotificationsEnabled(true);

		shadowOf(d.app).denyPermissions(Manifest.permission.INTERNET);
		// With INTERNET denied, StartDownload reports type 1 at once, without any looper time, and
		// no run begins; the added /s stays queued.
		e.AddDownload(d.http.url("/s"), dir + "/s", 10, "A", 0);
		e.StartDownload(0);
		assertEquals("{\"ErrorType\":1,\"ErrorMessage\":\"no net permission\"}", sent("OnOtherError").get(1));
		assertFalse(e.IsDownloadFinished());
		shadowOf(d.app).grantPermissions(Manifest.permission.INTERNET);

		// Free space is set to 100 MB plus 32 KB. /m (priority 1) downloads; then the estimate
		// after its success finds too little space, so the queued /s fails with the disk message
		// and no request.
		d.storage(100 * 1024 * 1024 + 32768);
		e.AddDownload(d.http.url("/m"), dir + "/m", 40000, "A", 1);
		e.StartDownload(0);
		assertTrue(d.runUntilFinished());
		assertEquals(1, d.http.hits("/m"));
		assertEquals(1, d.http.hits("/s"));
		assertEquals("{\"ErrorType\":2,\"ErrorMessage\":\"disk space is not enough\"}", sent("OnOtherError").get(2));
		assertTrue(sent("OnDownloadFailure").get(0).contains("disk space is not enough"));
		d.storage(1L << 30);

		d.http.delay = 10;
		// After Wi-Fi goes, /m2, already in progress, still completes. /t is never requested and
		// fails as "net not available", and error type 3 follows.
		e.SetClientNetCheck(true, 2, 1);
		e.AddDownload(d.http.url("/m"), dir + "/m2", 40000, "A", 1);
		e.AddDownload(d.http.url("/t"), dir + "/t", 10, "A", 0);
		e.StartDownload(0);
		assertTrue(d.runUntil(() -> sent("OnDownloadStart").size() == 3));
		d.wifi(false);
		assertTrue(d.runUntilFinished());
		assertEquals(40000, new File(dir + "/m2").length());
		assertEquals(0, d.http.hits("/t"));
		assertEquals("{\"ErrorType\":3,\"ErrorMessage\":\"net disconnect too long \"}", sent("OnOtherError").get(3));
		assertTrue(sent("OnDownloadFailure").get(1).contains("net is not available"));
	}
}
