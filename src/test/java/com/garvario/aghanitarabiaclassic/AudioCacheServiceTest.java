/*
 * Drives a real AudioCacheService through onStartCommand and checks its broadcasts, its status map
 * and the files on disk. Robolectric only records the IntentServices the service starts, so each
 * test pulls the next recorded intent and runs it on the test thread. The test then idles the main
 * looper so that whatever the helper posted there runs. A loopback HttpServer serves a short audio
 * body, an HTML page, and a slow body that blocks halfway until the test releases it.
 */
package com.garvario.aghanitarabiaclassic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService driven with intents as a host app drives it. The services it starts are run
 * in turn, and the audio comes from an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PACKAGE = "com.garvario.aghanitarabiaclassic.";
	private static final String EXTRA = PACKAGE + "extra.";
	/**
	 * Only these bytes matter: the tests compare each cached file with this array.
	 */
	private static final byte[] AUDIO = "ID3 not really music".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * slowRequested signals that the first half of /slow.mp3 was sent, so the download is in
	 * progress. slowReleased lets the handler send the rest, and tearDown counts it down so that a
	 * failing test does not leave the handler waiting out its ten seconds.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	private final CountDownLatch slowReleased = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/songs/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// A length of 0 makes the body chunked; nothing is written, so the answer is an empty
			// HTML page.
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The body is chunked, so the first half can be flushed to the client while the rest
			// waits on slowReleased.
			exchange.sendResponseHeaders(200, 0);
			final OutputStream body = exchange.getResponseBody();
			body.write(AUDIO);
			body.flush();
			slowRequested.countDown();
			try {
				slowReleased.await(10, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag so the server thread can still see it.
				Thread.currentThread().interrupt();
			}
			body.write(AUDIO);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Makes AsyncTask work run inline on the calling thread instead of on a background
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Creates and starts the service with START, the way a host app would, before any test
		// command.
		service = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1).get();
	}

	@After
	public void tearDown() {
		slowReleased.countDown();
		server.stop(0);
	}

	private static Intent action(final String name) {
		return new Intent(PACKAGE + "AudioCache.action." + name);
	}

	private static Intent download(final String uri) {
		return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the IntentService that the service started last, then delivers its broadcasts. */
	private void runStartedService() throws Exception {
		final Intent started = shadowOf(app).getNextStartedService();
		// Resolves the intent's component to its class, so this one helper can run whichever
		// IntentService was started.
		final Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
		// handleIntent runs onHandleIntent on this thread, so the work is done when it returns.
		// idle() then delivers what it posted.
		Robolectric.buildIntentService(type, started).create().handleIntent();
		idle();
	}

	/** The service's own broadcasts, as "ACTION" or "STATUS_CHANGE:STATUS". */
	private List<String> cacheBroadcasts() {
		final List<String> names = new ArrayList<String>();
		for (final Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			final String action = broadcast.getAction();
			// Skips every other broadcast, including the AudioCacheLoader ones, whose action
			// prefix differs.
			if (!action.startsWith(PACKAGE + "AudioCache.broadcast.")) continue;
			final String name = action.substring(action.lastIndexOf('.') + 1);
			// For example, a STATUS_CHANGE broadcast whose STATUS extra is QUEUED becomes
			// "STATUS_CHANGE:QUEUED".
			names.add(name.equals("STATUS_CHANGE") ? name + ":" + broadcast.getStringExtra(EXTRA + "STATUS") : name);
		}
		return names;
	}

	private Intent last() {
		final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void command(final Intent intent) {
		// Calls the existing instance directly, so the map state from earlier commands carries
		// over.
		service.onStartCommand(intent, 0, 2);
	}

	@Test
	public void downloadsTwoUrisThenFindsThemInTheCache() throws Exception {
		final String one = base + "/songs/one.mp3";
		final String two = base + "/songs/two.mp3";
		command(download(one));
		runStartedService();
		// QUEUED is sent when the command is handled, before any helper runs; the later entries
		// come from running the downloader.
		assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"),
			cacheBroadcasts());
		command(download(two));
		runStartedService();
		for (final String uri : List.of(one, two)) {
			assertTrue(service.isCached(uri));
			assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		}
		shadowOf(app).clearBroadcastIntents();
		// A uri already cached starts no helper; the service marks it READY and answers
		// ALREADY_IN_CACHE at once.
		command(download(one));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(List.of("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), cacheBroadcasts());
	}

	@Test
	public void htmlAnswerIsAnErrorNamingTheUri() throws Exception {
		final String page = base + "/page.html";
		command(download(page));
		runStartedService();
		final Intent error = last();
		assertEquals(PACKAGE + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
		// The error message must name the content type the server answered with.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(DownloadStatus.ERROR, service.getStatus(page));
		// No file is left at the item's path after the HTML answer.
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void offlineStartsNothing() {
		// With no active network, NetworkUtil.isConnected() is false and the command is dropped
		// before anything is queued or broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		command(download(base + "/songs/one.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(cacheBroadcasts().isEmpty());
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		final String slow = base + "/slow.mp3";
		command(download(slow));
		final Intent started = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, started).create().get();
		// The downloader runs on its own thread so the test can cancel it while it is blocked
		// mid-body. create() without handleIntent keeps it from running here.
		final Thread worker = new Thread(() -> downloader.onHandleIntent(started));
		worker.start();
		// Waits until the first half has been sent, then idles so that the DOWNLOADING status
		// posted to the main thread is applied.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		idle();
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(slow));
		service.cancelDownload(slow);
		// cancelDownload starts a cancel intent, which is delivered to the same downloader
		// instance that is running rather than to a new one.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Releasing the server lets the blocked read finish so the worker can end; join waits up
		// to ten seconds.
		slowReleased.countDown();
		worker.join(10000);
		idle();
		assertEquals(DownloadStatus.CANCELLED, service.getStatus(slow));
		final String path = service.getItemPath(slow);
		assertFalse(new File(path).exists());
		// Neither the final file nor a .part file may remain after a cancel.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final String one = base + "/songs/one.mp3";
		command(download(one));
		runStartedService();
		final String path = service.getItemPath(one);
		// DELETE needs no helper service; idling the main looper is enough.
		command(action("DELETE").putExtra(EXTRA + "FROM_URI", one));
		idle();
		assertFalse(new File(path).exists());
		final Intent deleted = last();
		assertEquals(PACKAGE + "AudioCache.broadcast.DELETED", deleted.getAction());
		assertEquals(one, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.isCached(one));
		// Deleting resets the item to READY rather than removing it from the map.
		assertEquals(DownloadStatus.READY, service.getStatus(one));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceAndSwitchesFiles() throws Exception {
		final String one = base + "/songs/one.mp3";
		command(download(one));
		runStartedService();
		// Saving is done by a helper service, which runs here like the downloader.
		command(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "first.dat"));
		runStartedService();
		assertEquals(PACKAGE + "AudioCache.broadcast.SAVED", last().getAction());

		// A second service instance started with LOAD_CACHE reads first.dat; its map arrives when
		// the loader runs next.
		final AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class,
			action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.dat")).create().startCommand(0, 1).get();
		runStartedService();
		assertTrue(loaded.isCached(one));
		assertEquals(service.getItemPath(one), loaded.getItemPath(one));
		shadowOf(app).clearBroadcastIntents();
		// The loaded service still broadcasts STATUS_CHANGE, so the map it received reports
		// changes through this service.
		loaded.setStatus(one, DownloadStatus.READY);
		assertEquals(List.of("STATUS_CHANGE:READY"), cacheBroadcasts());

		// requestLoad starts two helpers: the first gives SAVED and the second LOADED. second.dat
		// was never written, so the loaded map is empty and the item is gone.
		loaded.requestLoad("second.dat");
		runStartedService();
		runStartedService();
		assertEquals(List.of("STATUS_CHANGE:READY", "SAVED", "LOADED"), cacheBroadcasts());
		assertFalse(loaded.hasItem(one));
	}

	@Test
	public void boundClientHearsStatusChanges() {
		// The binder returns the service instance itself, so client and service are one object
		// here.
		final AudioCacheService client = ((ServiceBinder) service.onBind(action("START"))).getService();
		final List<String> heard = new ArrayList<String>();
		client.setListener((uri, status) -> heard.add(status.name()));
		command(download(base + "/songs/one.mp3"));
		// The listener hears QUEUED as soon as the command is handled, before any helper runs.
		assertEquals(List.of("QUEUED"), heard);
	}
}
