/*
 * Collects playlist fields through chained setters, then build() appends one Track for each index
 * of four parallel arrays and returns the playlist. Cancellation goes through the shared state:
 * start() and finish() move it from PENDING to RUNNING to FINISHED under the object's lock, and
 * cancel() takes the same lock. The loop polls isCancelled() between tracks, so a cancel at any
 * point makes build() return null. An expander builds at most once, because nothing moves the
 * state back to PENDING.
 */
package com.garvario.aghanitarabiaclassic;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds a new Playlist from values copied off another one plus four parallel string arrays
 * (files, titles, descriptions, track types), one track per index. A manager cancels it from the
 * main thread while build() runs on the worker thread.
 */
class PlaylistExpander {
	/**
	 * The single Playlist that every setter writes into and that build() returns. It is not
	 * copied, so calling a setter after build() changes the returned object.
	 */
	private final Playlist playlist;
	/**
	 * Only the references are held until build(); a null array counts as length zero through
	 * length().
	 */
	private String[] files, titles, descriptions, trackTypes;
	/**
	 * Volatile, so the worker thread sees a cancel made on another thread at its next
	 * isCancelled() check.
	 */
	private volatile TaskState state = TaskState.PENDING;

	PlaylistExpander( final String id, final String name ) {
		this.playlist = new Playlist( id, name );
	}

	PlaylistExpander setName( final String name ) { playlist.name = name; return this; }
	PlaylistExpander withTitle( final String title ) { playlist.title = title; return this; }
	PlaylistExpander withSubtitle( final String subtitle ) { playlist.subtitle = subtitle; return this; }
	PlaylistExpander withDescription( final String description ) { playlist.description = description; return this; }
	PlaylistExpander setDescription( final String description ) { return withDescription( description ); }
	PlaylistExpander description( final String description ) { return withDescription( description ); }
	PlaylistExpander setSource( final String source ) { playlist.source = source; return this; }
	PlaylistExpander setDownloadUrl( final String downloadUrl ) { playlist.downloadUrl = downloadUrl; return this; }
	PlaylistExpander withDirectory( final String directory ) { playlist.directory = directory; return this; }
	PlaylistExpander withCategory( final String category ) { playlist.category = category; return this; }
	/**
	 * with(String) sets the category, while the URI and Locale overloads set the cover image and
	 * the language.
	 */
	PlaylistExpander with( final String category ) { return withCategory( category ); }
	PlaylistExpander withIcon( final String icon ) { playlist.icon = icon; return this; }
	PlaylistExpander withDefaultTrackType( final String type ) { playlist.defaultTrackType = type; return this; }
	PlaylistExpander with( final URI coverImage ) { playlist.coverImage = coverImage; return this; }
	PlaylistExpander with( final Locale language ) { playlist.language = language; return this; }
	PlaylistExpander withCreated( final long created ) { playlist.created = created; return this; }
	PlaylistExpander setCreated( final long created ) { return withCreated( created ); }
	PlaylistExpander setCreatedAt( final long created ) { return withCreated( created ); }
	PlaylistExpander setLastModified( final long lastModified ) { playlist.lastModified = lastModified; return this; }
	PlaylistExpander withFlags( final int flags ) { playlist.flags = flags; return this; }

	/**
	 * These merge into what is already there rather than replacing it, and a null argument throws
	 * NullPointerException from addAll or putAll. Tracks added here come before the ones build()
	 * makes from the arrays.
	 */
	PlaylistExpander add( final List<Playlist.Track> tracks ) { playlist.tracks.addAll( tracks ); return this; }
	PlaylistExpander withTracks( final List<Playlist.Track> tracks ) { return add( tracks ); }
	PlaylistExpander setTracks( final List<Playlist.Track> tracks ) { return add( tracks ); }
	PlaylistExpander add( final Set<String> tags ) { playlist.tags.addAll( tags ); return this; }
	PlaylistExpander withTags( final Set<String> tags ) { return add( tags ); }
	/**
	 * The map-taking add fills extras, not settings or options.
	 */
	PlaylistExpander add( final Map<String, String> extras ) { playlist.extras.putAll( extras ); return this; }
	PlaylistExpander withSettings( final Map<String, String> settings ) { playlist.settings.putAll( settings ); return this; }
	PlaylistExpander setSettings( final Map<String, String> settings ) { return withSettings( settings ); }
	PlaylistExpander withOptions( final Map<String, String> options ) { playlist.options.putAll( options ); return this; }
	PlaylistExpander setMetadata( final Map<String, String> metadata ) { playlist.metadata.putAll( metadata ); return this; }

	/** The four arrays that build() turns into tracks, one per index. */
	PlaylistExpander addTracks( final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes ) {
		// Only the references are kept, so changing an array's contents before build() changes the
		// tracks it makes. Calling this again replaces all four arrays.
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}
	PlaylistExpander setTracks( final String[] f, final String[] t, final String[] d, final String[] y ) { return addTracks( f, t, d, y ); }
	PlaylistExpander withTracks( final String[] f, final String[] t, final String[] d, final String[] y ) { return addTracks( f, t, d, y ); }
	PlaylistExpander withEntries( final String[] f, final String[] t, final String[] d, final String[] y ) { return addTracks( f, t, d, y ); }
	PlaylistExpander addResources( final String[] f, final String[] t, final String[] d, final String[] y ) { return addTracks( f, t, d, y ); }

	/**
	 * Returns the new playlist, or null when it was cancelled or the four arrays differ in
	 * length.
	 */
	Playlist build() {
		// start() succeeds only from PENDING. A cancelled expander, or a second call to build(),
		// therefore returns null without touching the playlist.
		if ( ! start() ) return null;
		final int count = length( files );
		// For example, files of length 3 and titles of length 2 fail here and leave the state
		// FAILED. Four null arrays give a count of 0 on every side, so the build goes on and adds
		// no tracks from arrays.
		if ( length( titles ) != count || length( descriptions ) != count || length( trackTypes ) != count ) {
			state = TaskState.FAILED;
			return null;
		}
		for ( int i = 0; i < count; i++ ) {
			// Checked before each track so that a cancel stops the loop at the next index. Tracks
			// already appended stay in the playlist object.
			if ( isCancelled() ) return null;
			playlist.tracks.add( new Playlist.Track( files[i], titles[i], descriptions[i], trackTypes[i] ) );
		}
		// finish() fails if a cancel arrived after the last loop check, so a late cancel still
		// yields null.
		return finish() ? playlist : null;
	}
	Playlist expand() { return build(); }

	private static int length( final String[] array ) { return array == null ? 0 : array.length; }

	private synchronized boolean start() {
		if ( state != TaskState.PENDING ) return false;
		state = TaskState.RUNNING;
		return true;
	}

	private synchronized boolean finish() {
		if ( state != TaskState.RUNNING ) return false;
		state = TaskState.FINISHED;
		return true;
	}

	/**
	 * Has no effect once the state is FINISHED or FAILED. Holding the lock keeps it from
	 * interleaving with start() and finish(), so neither of their moves can overwrite CANCELLED.
	 */
	synchronized void cancel() { if ( state == TaskState.PENDING || state == TaskState.RUNNING ) state = TaskState.CANCELLED; }
	/**
	 * These read the volatile state without locking, so an answer can already be stale when the
	 * caller acts on it.
	 */
	boolean isCancelled() { return state == TaskState.CANCELLED; }
	boolean isPending() { return state == TaskState.PENDING; }
	boolean isRunning() { return state == TaskState.RUNNING; }
	boolean isFinished() { return state == TaskState.FINISHED; }
}
