/*
 * Builds the device the engine tests run on: fresh engine state, a started activity, INTERNET,
 * Wi-Fi, free storage, two created services that Robolectric will bind, and two local file
 * servers. The constructor must run before a test takes the engine, because it nulls the engine's
 * static instance and resets the SQLite helpers' counts. Tests then move time forward with
 * runUntil, which pumps the main looper in 50 ms steps while the servers answer on their own pool
 * threads. They read Unity messages through sent and methods, and close stops the run, the servers
 * and the SDK in that order.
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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The game and the device around TakeDownloadEngine under Robolectric: the game's activity, INTERNET granted,
 * Wi-Fi up, 1 GB free storage, the platform's https hostname check, DownloadService and MyLiveService created, bindable and listed as running,
 * and a local file server (http, and https with a self-signed certificate for "takedownload.test").
 */
public class TestDevice {
	public ActivityController<Activity> activity;
	public Application app;
	public DownloadService downloadService;
	public MyLiveService liveService;
	public final Server http = new Server(false), https = new Server(true);

	public TestDevice() throws Exception {
		// a fresh process: the plug-in's singletons and Unity's message list start empty
		for (Class<?> c : new Class<?>[]{TakeDownloadEngine.class, MyApplication.class, NotificationHelper.class,
				MySQLiteOpenHelper_MidFile.class, MySQLiteOpenHelper_BigFile.class})
			for (Field f : c.getDeclaredFields())
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					// Only static fields typed as their own class are nulled, so the next access
					// does not find the previous test's instance.
					f.setAccessible(true);
					f.set(null, null);
				}
		// instanceCount on the two SQLite helpers goes back to 0, along with their nulled
		// instances.
		for (Class<?> c : new Class<?>[]{OpenSQLUtils_MidFile.class, OpenSQLUtils_BigFile.class}) {
			Field f = c.getDeclaredField("instanceCount");
			f.setAccessible(true);
			f.set(null, 0);
		}
		UnityPlayer.sentMessages.clear();
		// Hostname checking returns to the platform check with an empty list. Tests change this
		// shared static state through SetHostnameVerifyType and AddHostnameForVerify.
		SSLUtils.setHostnameVerifyType(SSLUtils.VERIFY_TYPE_DEFAULT);
		SSLUtils.ClearHostnameForVerify();

		activity = Robolectric.buildActivity(Activity.class).setup();
		// UnityPlayer.currentActivity points at the started activity; for example,
		// showsNotifications reads the settings intent started from it.
		UnityPlayer.currentActivity = activity.get();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		wifi(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage(1L << 30);

		// The services are created, not started. bindable maps the binding intent to each
		// service's own binder.
		downloadService = Robolectric.buildService(DownloadService.class).create().get();
		liveService = Robolectric.buildService(MyLiveService.class).create().get();
		bindable(DownloadService.class, downloadService.onBind(null));
		bindable(MyLiveService.class, liveService.onBind(null));
		// ActivityManager reports both services as running.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (Class<?> c : new Class<?>[]{DownloadService.class, MyLiveService.class}) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, c);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);

		// The client trusts the https server's key store, so the self-signed handshake succeeds.
		// The host-name check is separate and is set through SSLUtils.
		SSLContext client = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(https.keyStore);
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
	}

	private void bindable(Class<?> service, android.os.IBinder binder) {
		// the engine binds with the intent it started the service with
		Intent intent = new Intent(app, service).setAction("ACTION_START_SERVICE");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
	}

	public void wifi(boolean up) {
		// Passing -1 clears the active network.
		network(up ? ConnectivityManager.TYPE_WIFI : -1);
	}

	/** A connected network of that type (ConnectivityManager.TYPE_*) is the active one; -1: none. */
	public void network(int type) {
		// The NetworkInfo is built for any type but is installed only when type is 0 or more.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null : info);
	}

	public void storage(long freeBytes) {
		// With a 4096-byte block size, 1 GB is 262144 blocks; total, free and available are all
		// set to that count.
		int blocks = (int) (freeBytes / 4096);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Runs the main looper (DownloadRun, the service's tick, the engine's messages) until done or 20 s. */
	public boolean runUntil(BooleanSupplier done) throws InterruptedException {
		return runUntil(done, 20000);
	}

	/**
	 * The condition is checked first, so a condition that is already true returns at once without
	 * any looper time. Each turn advances the main looper by 50 ms and runs what is due, then
	 * sleeps 5 ms of real time so server and download threads can progress. The deadline is
	 * wall-clock time, so false means ms passed with the condition unmet.
	 */
	public boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		return true;
	}

	public boolean runUntilFinished() throws InterruptedException {
		return runUntil(() -> TakeDownloadEngine.GetInstance().IsDownloadFinished());
	}

	/**
	 * Returns, in the order sent, the payloads (third element) of messages to that method; the
	 * lock on the list is held while copying.
	 */
	public static List<String> sent(String method) {
		List<String> out = new ArrayList<>();
		synchronized (UnityPlayer.sentMessages) {
			for (String[] m : UnityPlayer.sentMessages) if (m[1].equals(method)) out.add(m[2]);
		}
		return out;
	}

	/**
	 * Returns the method names of all messages, in the order sent.
	 */
	public static List<String> methods() {
		List<String> out = new ArrayList<>();
		synchronized (UnityPlayer.sentMessages) {
			for (String[] m : UnityPlayer.sentMessages) out.add(m[1]);
		}
		return out;
	}

	/**
	 * Order: stop the run, take the servers down, then destroy the SDK.
	 */
	public void close() {
		TakeDownloadEngine.GetInstance().StopDownload();
		http.stop();
		https.stop();
		TakeDownloadEngine.GetInstance().DestroySdk();
	}

	/**
	 * Serves files: a Range request gets 206 with Content-Range, a redirect 302, a code that code,
	 * a missing path 404. A delay (ms) is slept between 1 KB chunks. With ranges false, Range is
	 * ignored (200 and the whole body).
	 */
	public static class Server {
		/**
		 * Served bodies, keyed by path.
		 */
		public final Map<String, byte[]> files = new ConcurrentHashMap<>();
		public final Map<String, String> redirects = new ConcurrentHashMap<>();
		public final Map<String, Integer> codes = new ConcurrentHashMap<>();
		/**
		 * One entry per request: the path, a space, then the Range header, or "null" when absent;
		 * for example, "/big bytes=0-49999".
		 */
		public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
		/**
		 * Handler threads read this after every chunk, so a change applies to responses already in
		 * progress.
		 */
		public volatile int delay = 0;
		public volatile boolean ranges = true;
		private final HttpServer server;
		private KeyStore keyStore;

		/**
		 * Binds to port 0 to get a free port; url reads the port back. With tls, the PKCS12 key
		 * store from the test resources supplies the server certificate. keyStore then stays
		 * non-null, which url uses to pick https and which TestDevice loads as the client's trust
		 * store.
		 */
		Server(boolean tls) {
			try {
				if (tls) {
					keyStore = KeyStore.getInstance("PKCS12");
					keyStore.load(TestDevice.class.getResourceAsStream("tls.p12"), "secret123".toCharArray());
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(keyStore, "secret123".toCharArray());
					SSLContext ctx = SSLContext.getInstance("TLS");
					ctx.init(kmf.getKeyManagers(), null, null);
					HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
					s.setHttpsConfigurator(new HttpsConfigurator(ctx));
					server = s;
				} else {
					server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			server.createContext("/", this::handle);
			// A cached pool lets range threads be served in parallel.
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}

		public String url(String path) {
			return (keyStore != null ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		public byte[] file(String path, int size) {
			byte[] b = new byte[size];
			// Seeded with the size, so equal sizes give equal bytes on every run.
			new java.util.Random(size).nextBytes(b);
			files.put(path, b);
			return b;
		}

		public int hits(String path) {
			int n = 0;
			synchronized (requests) {
				// Matching on the path plus a space keeps "/m" from counting "/m2".
				for (String r : requests) if (r.startsWith(path + " ")) n++;
			}
			return n;
		}

		private void handle(HttpExchange ex) throws java.io.IOException {
			String path = ex.getRequestURI().getPath();
			String range = ex.getRequestHeaders().getFirst("Range");
			// Logged before the ranges flag is applied, so the log shows what the client asked for
			// even when the server ignores it.
			requests.add(path + " " + range);
			if (!ranges) range = null;
			byte[] body = files.get(path);
			try (OutputStream out = ex.getResponseBody()) {
				if (redirects.containsKey(path)) {
					ex.getResponseHeaders().set("Location", redirects.get(path));
					ex.sendResponseHeaders(302, -1);
				} else if (codes.containsKey(path) || body == null) {
					ex.sendResponseHeaders(codes.containsKey(path) ? codes.get(path) : 404, -1);
				} else {
					int from = 0, to = body.length - 1;
					if (range != null) {
						// substring(6) drops "bytes=". The -1 limit on split keeps the empty end
						// of "0-", so an open range runs to the last byte. For example,
						// "bytes=50000-99999" on 150000 bytes gives Content-Range "bytes
						// 50000-99999/150000" and a 50000-byte body.
						String[] r = range.substring(6).split("-", -1);
						from = Integer.parseInt(r[0]);
						if (!r[1].isEmpty()) to = Integer.parseInt(r[1]);
						// A start at or past the end gets 416.
						if (from >= body.length) {
							ex.sendResponseHeaders(416, -1);
							return;
						}
						ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
					}
					ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
					// Writes 1 KB at a time with the delay after each write; 3000 bytes go out as
					// 1024, 1024 and 952.
					for (int i = from; i <= to; i += 1024) {
						out.write(body, i, Math.min(1024, to + 1 - i));
						out.flush();
						if (delay > 0) Thread.sleep(delay);
					}
				}
			} catch (Exception e) {
				// the client went away (length probe, pause, stop)
			}
			ex.close();
		}

		public void stop() {
			server.stop(0);
		}
	}
}
