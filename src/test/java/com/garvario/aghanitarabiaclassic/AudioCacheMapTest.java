/*
 * Checks AudioCacheMap directly, and checks AudioCacheLoader by running it as an IntentService
 * under Robolectric and reading the last broadcast it sent. Each map test builds a fresh map, so
 * no item state carries from one test to the next.
 */
package com.garvario.aghanitarabiaclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache map's rules, and the loader's error branches. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private static final String SONG = "http://127.0.0.1/songs/one.mp3";

	@Test
	public void setStatusCreatesTheItemAndTellsTheListener() {
		final AudioCacheMap map = new AudioCacheMap();
		final List<String> heard = new ArrayList<String>();
		map.setListener((uri, status) -> heard.add(uri + " " + status));
		// Setting a path on an unknown uri does not create an item; the asserts show that only
		// setStatus does.
		map.setItemPath(SONG, "/ignored");
		assertFalse(map.hasItem(SONG));
		map.setStatus(SONG, DownloadStatus.QUEUED);
		assertTrue(map.hasItem(SONG));
		assertEquals(DownloadStatus.QUEUED, map.getStatus(SONG));
		assertEquals("[" + SONG + " QUEUED]", heard.toString());
		// The generated path is the cache directory, then the item key, then ".mp3", and it is
		// independent of the path set above.
		assertEquals(map.getAudioCacheDir() + "/" + map.getItemKey(SONG) + ".mp3", map.createFilePath(SONG));
	}

	@Test
	public void cachedOnlyWhenComplete() {
		final AudioCacheMap map = new AudioCacheMap();
		// DOWNLOADED alone is not enough for isCached; the complete flag must also be set.
		map.setStatus(SONG, DownloadStatus.DOWNLOADED);
		assertFalse(map.isCached(SONG));
		map.setItemComplete(SONG, true);
		assertTrue(map.isCached(SONG));
	}

	@Test
	public void unknownUriGivesNeutralValues() {
		final AudioCacheMap map = new AudioCacheMap();
		assertEquals("", map.getItemPath(SONG));
		assertEquals(DownloadStatus.NONE, map.getStatus(SONG));
		// Unknown uris get one shared empty item, so the check uses identity rather than equality.
		assertSame(CacheItem.empty(), map.findItem(SONG));
		assertFalse(map.isCached(SONG));
	}

	@Test
	public void setItemStatusAtCountsOnlyMatchingUrisInOrder() {
		final AudioCacheMap map = new AudioCacheMap();
		map.setStatus("http://a/1.mp3", DownloadStatus.READY);
		map.setStatus("http://b/1.mp3", DownloadStatus.READY);
		map.setStatus("http://a/2.mp3", DownloadStatus.READY);
		map.setItemStatusAt("http://a/", 1, DownloadStatus.ERROR);
		assertEquals(DownloadStatus.READY, map.getStatus("http://a/1.mp3"));
		assertEquals(DownloadStatus.READY, map.getStatus("http://b/1.mp3"));
		assertEquals(DownloadStatus.ERROR, map.getStatus("http://a/2.mp3"));
	}

	@Test
	public void parcelCarriesEveryItem() {
		final AudioCacheMap map = new AudioCacheMap();
		map.setStatus(SONG, DownloadStatus.DOWNLOADED);
		map.setItemPath(SONG, "/music/one.mp3");
		map.setItemSize(SONG, 1234);
		map.setItemComplete(SONG, true);
		map.setStatus("http://127.0.0.1/two.ogg", DownloadStatus.CANCELLED);
		final Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at its end, so it must be rewound before reading.
		parcel.setDataPosition(0);
		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		// Copying both key sets into lists makes the comparison check key order as well as
		// membership.
		assertEquals(new ArrayList<String>(map.items.keySet()), new ArrayList<String>(copy.items.keySet()));
		final CacheItem item = copy.findItem(SONG);
		assertEquals(map.getItemKey(SONG), item.key);
		assertEquals("/music/one.mp3", item.filePath);
		assertEquals(1234, item.size);
		assertTrue(item.complete);
		assertEquals(DownloadStatus.CANCELLED, copy.getStatus("http://127.0.0.1/two.ogg"));
	}

	/**
	 * Runs AudioCacheLoader synchronously on the test thread through handleIntent. It then checks
	 * that the newest broadcast names the same file before returning it.
	 */
	private Intent load(final String fileName) {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent intent = new Intent(app, AudioCacheLoader.class).putExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME", fileName);
		Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
		final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		final Intent broadcast = broadcasts.get(broadcasts.size() - 1);
		assertEquals(fileName, broadcast.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME"));
		return broadcast;
	}

	@Test
	public void loaderGivesAnEmptyMapForAMissingFileAndErrorForACorruptOne() throws Exception {
		// A file that was never written yields LOADED with an empty map, not ERROR.
		final Intent missing = load("missing.dat");
		assertEquals("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.LOADED", missing.getAction());
		final AudioCacheMap empty = missing.getParcelableExtra("com.garvario.aghanitarabiaclassic.extra.AUDIO_CACHE");
		assertTrue(empty.items.isEmpty());
		// Bytes that are not a stored cache make the loader broadcast ERROR instead.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("corrupt.dat", Context.MODE_PRIVATE)) {
			out.write("not a cache".getBytes("UTF-8"));
		}
		assertEquals("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.ERROR", load("corrupt.dat").getAction());
	}
}
