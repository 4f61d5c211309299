/*
 * Exercises AudioCacheService as a bound screen would, with the test playing the system: it hands
 * each service the cache starts its start command, and it serves files from a local HttpServer.
 * setUp points java.io.tmpdir at the app's cache directory, fills SONG with a repeating byte
 * pattern, starts three endpoints (a song, an HTML page and a stalling song) and starts the cache
 * service, waiting for its LOADED broadcast. tearDown releases any stalled response, stops the
 * server and restores tmpdir. Progress is watched by polling getStatus or the broadcasts
 * Robolectric records, idling the main looper between polls so work posted there runs.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.pririlio.lagu.malaysia.music.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven as a screen drives it (bound, requestCache, download/cancel/delete), with
 * the test playing the system: it runs the services the cache starts and serves the files over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * These strings must match the file name and the broadcast and extra prefixes the service
	 * uses, or the lookups below find nothing.
	 */
	private static final String CACHE_FILE = "Audio271255_cache.dat";
	private static final String BROADCAST = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.";
	private static final String EXTRA = "com.pririlio.lagu.malaysia.music.extra.";
	/**
	 * 100000 bytes, so the stalling endpoint can send its first 1000 and still hold most of the
	 * body back.
	 */
	private static final byte[] SONG = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a service started several times receives each later command on the
	 * same instance it was created as.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Counted down once, either by the cancel test or by tearDown, so a stalled response never
	 * holds the server past its test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private int startId;
	private String tmpdir;
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService svc;

	@Before
	public void setUp() throws Exception {
		// When it starts an app's process the platform points java.io.tmpdir at the app's cache
		// directory; Robolectric does not, so the test does.
		tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// The cast wraps every 256 bytes, so index 300 holds 44. A file that was cut or shifted
		// then fails assertArrayEquals.
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
		// Port 0 lets the system pick a free port, which url reads back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> answer(ex, "audio/mpeg", false));
		server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", ex -> answer(ex, "audio/mpeg", true));
		server.start();
		svc = startCacheService();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private void answer(HttpExchange exchange, String type, boolean stall) throws IOException {
		accept = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		// Announces the full length, so the client expects all 100000 bytes even while the stalled
		// half is held back.
		exchange.sendResponseHeaders(200, SONG.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(SONG, 0, 1000);
			// The flush pushes the first 1000 bytes out before any stall, so the client has bytes
			// in hand and can report DOWNLOADING.
			out.flush();
			// The wait's result is ignored. After 10 seconds without a release, the rest is sent
			// anyway.
			if (stall) release.await(10, TimeUnit.SECONDS);
			out.write(SONG, 1000, SONG.length - 1000);
		} catch (InterruptedException e) {
			// The handler lambdas may only throw IOException, so an interrupt is wrapped in one.
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Started, bound and asked for its cache file, as a screen does on connecting. */
	@SuppressWarnings("unchecked")
	private AudioCacheService startCacheService() throws Exception {
		Intent start = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.START", null, app, AudioCacheService.class);
		controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
		// The binder is cast unchecked and unwrapped to reach the service instance, as a screen
		// does on connecting.
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).serviceReference.get();
		// LOADED broadcasts are counted beforehand, so the wait below needs a new one. In the
		// restart test this ignores the first service's load.
		int loads = broadcasts("LOADED").size();
		service.requestCache(CACHE_FILE);
		// requestCache starts a service, which must be run here or the cache never loads.
		runStartedServices();
		await(() -> broadcasts("LOADED").size() > loads);
		return service;
	}

	/** The system's part: each started service gets its start command (IntentServices work on their own thread). */
	private void runStartedServices() throws Exception {
		// Drains Robolectric's queue of started-service intents, so services started by the ones
		// being run are handled in the same pass.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name)) {
				running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			}
			// Every command gets a fresh startId, counted across all services in the test.
			running.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds and fails with "timed out" past that.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling the main looper on each round lets broadcasts and callbacks posted there from
			// worker threads be delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + action).equals(intent.getAction())) found.add(intent);
		}
		return found;
	}

	private Intent last(String action) {
		List<Intent> found = broadcasts(action);
		// Null when no broadcast with that action was sent, which the delete tests wait on.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private String downloaded(String path) throws Exception {
		String url = url(path);
		assertTrue(svc.download(url, false, false));
		runStartedServices();
		await(() -> svc.getStatus(url) == CacheState.DOWNLOADED);
		return url;
	}

	@Test
	public void downloadEndsDownloadedThenAnswersAlreadyInCache() throws Exception {
		String url = url("/song.mp3");
		// The last argument is true here, and the DOWNLOADED broadcast must echo it as AUTOPLAY.
		assertTrue(svc.download(url, false, true));
		runStartedServices();
		await(() -> svc.getStatus(url) == CacheState.DOWNLOADED);

		File file = new File(svc.getFilePath(url));
		// The file must sit under the app's cache directory, which is also where tmpdir now
		// points.
		assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
		assertTrue(svc.getItem(url).downloaded);
		Intent done = last("DOWNLOADED");
		assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), done.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		List<String> statuses = new ArrayList<>();
		for (Intent change : broadcasts("STATUS_CHANGE")) statuses.add(change.getStringExtra(EXTRA + "STATUS"));
		// The exact sequence of statuses, with none skipped or repeated.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

		// A second request for a cached URL succeeds without starting any service, answers with
		// ALREADY_IN_CACHE and leaves the status at READY.
		assertTrue(svc.download(url, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheState.READY, svc.getStatus(url));
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		String url = url("/page.mp3");
		svc.download(url, false, false);
		runStartedServices();
		await(() -> svc.getStatus(url) == CacheState.ERROR);

		assertFalse(svc.isCached(url));
		assertFalse(new File(svc.getFilePath(url)).exists());
		// The ERROR broadcast's FILE extra must name the text/html type that caused the refusal.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String url = url("/slow.mp3");
		svc.download(url, false, false);
		runStartedServices();
		// DOWNLOADING is reached because the slow endpoint holds its body back after the first
		// 1000 bytes.
		await(() -> svc.getStatus(url) == CacheState.DOWNLOADING);

		svc.cancelDownload(url);
		// The cancel starts a service command, which is run before the stall is released.
		runStartedServices();
		// Releasing the stall lets the download thread leave its blocked read and act on the
		// cancel.
		release.countDown();
		await(() -> svc.getStatus(url) == CacheState.CANCELLED);

		String path = svc.getFilePath(url);
		assertFalse(svc.isCached(url));
		assertFalse(new File(path).exists());
		// No partial .part file may be left behind either.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		String url = downloaded("/song.mp3");
		File file = new File(svc.getFilePath(url));

		assertTrue(svc.deleteItem(url));
		// The delete finishes in the background, so the test waits for its DELETED broadcast.
		await(() -> last("DELETED") != null);

		assertFalse(file.exists());
		assertFalse(svc.getItem(url).downloaded);
		assertEquals(CacheState.READY, svc.getStatus(url));
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
		String url = downloaded("/song.mp3");
		File file = new File(svc.getFilePath(url));

		assertTrue(svc.deleteItem(url));
		// Destroying the service before the delete finishes must not lose the DELETED report.
		controller.destroy();
		await(() -> last("DELETED") != null);

		assertFalse(file.exists());
	}

	@Test
	public void cacheSavedOnDestroyLoadsBackInNewService() throws Exception {
		String url = downloaded("/song.mp3");
		String path = svc.getFilePath(url);

		controller.destroy();
		// Any service started by destroy is run too, so the cache file can be written before the
		// wait below.
		runStartedServices();
		await(() -> new File(app.getFilesDir(), CACHE_FILE).exists());
		// A new service reads the saved file and must report the same path and the DOWNLOADED
		// status.
		AudioCacheService again = startCacheService();

		assertTrue(again.isCached(url));
		assertEquals(path, again.getFilePath(url));
		assertEquals(CacheState.DOWNLOADED, again.getStatus(url));
	}
}
