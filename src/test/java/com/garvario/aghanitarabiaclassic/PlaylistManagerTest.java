/*
 * Drives each of the eighteen IntentService playlist managers through LOAD, SAVE, EXPAND and
 * CANCEL intents under Robolectric and checks the broadcasts, status and cached playlist that
 * follow. The managers name their static accessors differently, so the call helper finds by
 * reflection the first declared method with any listed name and the right argument count. Every
 * test loops over MANAGERS and sets the static cached playlist through setCurrent before running
 * intents. The run helper clears the broadcast list and then has a fresh service instance handle
 * one intent synchronously. Files written to app storage persist across rows within a test, so
 * corrupt.dat is written once for all managers.
 */
package com.garvario.aghanitarabiaclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Every job of all eighteen playlist managers, driven by intents as a host app sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are this prefix plus a name, e.g. EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.";

	/** Each manager with a Playlist getter whose value its EXPAND copies into the new playlist. */
	private static final Object[][] MANAGERS = {
		{ Audio66822_PlaylistManager.class, "getCreated" }, { Audio66828_PlaylistManager.class, "getCreated" },
		{ Audio66841_PlaylistManager.class, "getFlags" }, { Audio66846_PlaylistManager.class, "getFlags" },
		{ Audio66847_PlaylistManager.class, "getLanguage" }, { Audio66850_PlaylistManager.class, "getLanguage" },
		{ Audio66860_PlaylistManager.class, "getIcon" }, { Audio66890_PlaylistManager.class, "getIcon" },
		{ Audio66929_PlaylistManager.class, "getMetadata" }, { Audio66931_PlaylistManager.class, "getMetadata" },
		{ Audio66934_PlaylistManager.class, "getSettings" }, { Audio66936_PlaylistManager.class, "getSettings" },
		{ Audio66954_PlaylistManager.class, "getTags" }, { Audio66956_PlaylistManager.class, "getTags" },
		{ Audio66957_PlaylistManager.class, "getDefaultTrackType" }, { Audio66963_PlaylistManager.class, "getDefaultTrackType" },
		{ Audio66964_PlaylistManager.class, "getExtras" }, { Audio66978_PlaylistManager.class, "getExtras" },
	};

	private final Application app = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	private static Class<? extends IntentService> manager(final Object[] row) {
		return (Class<? extends IntentService>) row[0];
	}

	/** "com.garvario.aghanitarabiaclassic.Audio66822.PlaylistManager" for Audio66822_PlaylistManager. */
	private static String prefix(final Class<?> manager) {
		return "com.garvario.aghanitarabiaclassic." + manager.getSimpleName().replace('_', '.');
	}

	/** Calls the first of the given static methods that the manager declares. */
	private static Object call(final Class<?> manager, final String names, final Object... args) throws Exception {
		// getDeclaredMethods includes private methods, hence setAccessible below. Matching is by
		// name and parameter count only, and the array has no fixed order, so a manager with two
		// matching names could run either.
		for (final Method method : manager.getDeclaredMethods()) {
			if (Arrays.asList(names.split(" ")).contains(method.getName()) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				// A null target works only for static methods; an instance method here would
				// throw.
				return method.invoke(null, args);
			}
		}
		// No match fails the test with the wanted names and the manager.
		throw new NoSuchMethodException(names + " in " + manager.getSimpleName());
	}

	private static Playlist current(final Class<?> manager) throws Exception {
		return (Playlist) call(manager, "getCurrentPlaylist getCachedPlaylist getPlaylist fetchPlaylist");
	}

	private static void setCurrent(final Class<?> manager, final Playlist playlist) throws Exception {
		call(manager, "setCurrentPlaylist setCachedPlaylist setPlaylist", playlist);
	}

	private PlaylistStatus status(final Class<?> manager) throws Exception {
		return (PlaylistStatus) call(manager, "readStatus getStatus", (ContextWrapper) app);
	}

	private static Intent intent(final Class<?> manager, final String action) {
		// For Audio66822_PlaylistManager and "SAVE" the action is
		// "com.garvario.aghanitarabiaclassic.Audio66822.PlaylistManager.action.SAVE"; setClass
		// makes the intent explicit.
		return new Intent(prefix(manager) + ".action." + action).setClass(RuntimeEnvironment.getApplication(), manager);
	}

	/** Runs one intent through a new manager and returns the broadcasts it sent. */
	private List<Intent> run(final Class<? extends IntentService> manager, final Intent intent) {
		// Clearing first means the returned list holds only what this one intent broadcast.
		shadowOf(app).clearBroadcastIntents();
		// create builds the service and handleIntent runs its work on the test thread, so all
		// broadcasts exist once this returns.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		return shadowOf(app).getBroadcastIntents();
	}

	private static void assertBroadcast(final Class<?> manager, final String name, final String status, final Intent broadcast) {
		// The simple name serves as the failure message, so a failing row can be identified inside
		// the loops.
		assertEquals(manager.getSimpleName(), prefix(manager) + ".broadcast." + name, broadcast.getAction());
		// A null status skips the STATUS extra check.
		if (status != null) assertEquals(manager.getSimpleName(), status, broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	private static Playlist sample() {
		// Gives non-empty values to created, flags, language, icon, tags, settings, metadata and
		// default track type, so expand's copy check compares set values rather than defaults.
		final Playlist playlist = new PlaylistExpander("classics", "Classics")
			.withTitle("Classic songs").setDescription("Songs of the golden age").setSource("shipped")
			.setCreated(1234567L).withFlags(3).with(Locale.forLanguageTag("ar")).with(URI.create("cover.png"))
			.withIcon("icon.png").withDefaultTrackType("audio")
			.withTags(Collections.singleton("classic")).setSettings(Collections.singletonMap("shuffle", "off"))
			.setMetadata(Collections.singletonMap("era", "1960s")).add(Collections.singletonMap("source", "radio"))
			.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "First" }, new String[] { "audio" })
			.build();
		return playlist;
	}

	private List<Intent> save(final Class<? extends IntentService> manager, final String filename) {
		// SAVE writes the manager's current static playlist, so callers set it first.
		return run(manager, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", filename));
	}

	private List<Intent> load(final Class<? extends IntentService> manager, final String filename, final long maxAge) {
		// A file older than maxAge milliseconds is reported STALE instead of loaded.
		return run(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	@Test
	public void saveThenLoadRoundTrip() throws Exception {
		for (final Object[] row : MANAGERS) {
			final Class<? extends IntentService> manager = manager(row);
			setCurrent(manager, sample());
			assertBroadcast(manager, "PLAYLIST_SAVED", null, save(manager, "round.dat").get(0));
			assertEquals(PlaylistStatus.SAVED, status(manager));
			// Clearing the cache before LOAD proves the checked values came back from the file.
			setCurrent(manager, null);
			assertBroadcast(manager, "PLAYLIST_LOADED", null, load(manager, "round.dat", 60000L).get(0));
			final Playlist loaded = current(manager);
			assertEquals("classics", loaded.getId());
			assertEquals("Songs of the golden age", loaded.getDescription());
			assertEquals(Locale.forLanguageTag("ar"), loaded.getLanguage());
			assertEquals(Collections.singletonMap("era", "1960s"), loaded.getMetadata());
			assertEquals("a.mp3", loaded.getTracks().get(0).file);
			// The file is far younger than the 60000 ms limit, so the status is FRESH rather than
			// STALE.
			assertEquals(PlaylistStatus.FRESH, status(manager));
			// After handleIntent returns, no loading, saving or expanding flag may still be set.
			assertFalse(manager.getSimpleName(), (Boolean) call(manager, "isLoadingOrExpanding isLoading", (ContextWrapper) app));
			assertFalse((Boolean) call(manager, "isSavingOrExpanding isSaving", (ContextWrapper) app));
			assertFalse((Boolean) call(manager, "isExpanding", (ContextWrapper) app));
		}
	}

	@Test
	public void loadReportsMissingStaleCorruptAndNamelessFiles() throws Exception {
		// Written once, before the loop; every manager reads the same file from the app's storage.
		try (OutputStream out = app.openFileOutput("corrupt.dat", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		for (final Object[] row : MANAGERS) {
			final Class<? extends IntentService> manager = manager(row);
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "NOT_FOUND", load(manager, "missing.dat", 60000L).get(0));
			setCurrent(manager, sample());
			save(manager, "old.dat");
			// Sleeping 5 ms makes old.dat older than the 1 ms limit below, giving STALE.
			Thread.sleep(5);
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "STALE", load(manager, "old.dat", 1L).get(0));
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", load(manager, "corrupt.dat", 60000L).get(0));
			// An empty filename yields the ERROR broadcast rather than PLAYLIST_NOT_LOADED, and it
			// is the last load, so status is ERROR_LOADING next.
			assertBroadcast(manager, "ERROR", "ERROR_LOADING", load(manager, "", 60000L).get(0));
			assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
		}
	}

	@Test
	public void expandFromShippedArraysThenSave() throws Exception {
		for (final Object[] row : MANAGERS) {
			final Class<? extends IntentService> manager = manager(row);
			final Playlist original = sample();
			setCurrent(manager, original);
			// The four ids name string arrays in the app's resources; SAVE_AFTER_EXPANDING makes
			// the manager also save, hence a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
			final List<Intent> broadcasts = run(manager, intent(manager, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.dat")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			assertBroadcast(manager, "PLAYLIST_EXPANDED", null, broadcasts.get(0));
			assertEquals("classics", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertBroadcast(manager, "PLAYLIST_SAVED", null, broadcasts.get(1));
			final Playlist expanded = current(manager);
			// row[1] names the Playlist getter whose value expand must carry over; it is invoked
			// on both playlists and the results must be equal.
			final Method copied = Playlist.class.getDeclaredMethod((String) row[1]);
			assertEquals(manager.getSimpleName(), copied.invoke(original), copied.invoke(expanded));
			final List<String> titles = new ArrayList<String>();
			for (final Playlist.Track track : expanded.getTracks()) titles.add(track.title);
			// Only the last three titles are compared, so the check holds whether or not the
			// sample's own track is kept in front of the expanded ones.
			assertEquals(manager.getSimpleName(), Arrays.asList("Track 1", "Track 2", "Track 3"), titles.subList(titles.size() - 3, titles.size()));
			assertEquals(PlaylistStatus.SAVED, status(manager));
		}
	}

	@Test
	public void expandWithoutCurrentPlaylistFails() throws Exception {
		for (final Object[] row : MANAGERS) {
			final Class<? extends IntentService> manager = manager(row);
			setCurrent(manager, null);
			// EXPAND without a current playlist and without extras must end in an ERROR broadcast
			// with status ERROR_EXPANDING.
			assertBroadcast(manager, "ERROR", "ERROR_EXPANDING", run(manager, intent(manager, "EXPAND")).get(0));
		}
	}

	/** Sends CANCEL to a new manager, then has it handle the given intent; returns the broadcasts. */
	private List<Intent> afterCancel(final Class<? extends IntentService> manager, final Intent intent) {
		// create only builds the service; the given intent is not handled until handleIntent
		// below.
		final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		// CANCEL reaches the service through onStartCommand before the pending intent is handled,
		// so the cancel is seen first.
		controller.get().onStartCommand(intent(manager, "CANCEL"), 0, 1);
		// Clearing here drops anything the cancel itself broadcast, so only the handled intent's
		// broadcasts are returned.
		shadowOf(app).clearBroadcastIntents();
		controller.handleIntent();
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void cancelThenLoadOrExpandIsReportedOnceAsCancelled() throws Exception {
		for (final Object[] row : MANAGERS) {
			final Class<? extends IntentService> manager = manager(row);
			setCurrent(manager, sample());
			// cancel.dat exists, so the load below would succeed without the cancel.
			save(manager, "cancel.dat");
			setCurrent(manager, null);
			assertBroadcast(manager, "ERROR", "CANCELLED_LOADING", afterCancel(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "cancel.dat")).get(0));
			// The cancelled load must not store the file's playlist in the cache.
			assertNull(manager.getSimpleName(), current(manager));
			setCurrent(manager, sample());
			final List<Intent> broadcasts = afterCancel(manager, intent(manager, "EXPAND"));
			// Exactly one broadcast: a cancelled expand sends ERROR alone, with no
			// PLAYLIST_EXPANDED.
			assertEquals(manager.getSimpleName(), 1, broadcasts.size());
			assertBroadcast(manager, "ERROR", "CANCELLED_EXPANDING", broadcasts.get(0));
			assertEquals(manager.getSimpleName(), PlaylistStatus.CANCELLED_EXPANDING, status(manager));
		}
	}

	@Test
	public void expanderRefusesArraysOfDifferentLengthsAndCancelledBuilds() {
		final String[] two = { "x", "y" };
		final String[] one = { "x" };
		// The third array has one entry against two in the others, so build yields null.
		assertNull(new PlaylistExpander("id", "name").addTracks(two, two, one, two).build());
		final PlaylistExpander cancelled = new PlaylistExpander("id", "name").addTracks(two, two, two, two);
		// Cancelling before build makes build yield null, even with arrays of equal length.
		cancelled.cancel();
		assertNull(cancelled.build());
	}
}
