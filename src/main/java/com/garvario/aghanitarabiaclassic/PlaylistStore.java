package com.garvario.aghanitarabiaclassic;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes one Playlist, with the time it was saved, in a file of the app's private
 * files. A manager sets `state` to CANCELLED from the main thread while a load runs; the load
 * checks it between steps and stops.
 */
class PlaylistStore {
	volatile TaskState state = TaskState.PENDING;
	/** When the playlist was saved, in milliseconds since the epoch. */
	volatile long timestamp;
	private Playlist playlist;

	PlaylistStore() {}

	PlaylistStore( final Playlist playlist ) {
		this.playlist = playlist;
	}

	/**
	 * Reads the save time and the playlist. A missing file throws FileNotFoundException, an
	 * unreadable one IOException.
	 */
	void load( final Context context, final String filename ) throws IOException {
		if ( ! moveTo( TaskState.PENDING, TaskState.RUNNING ) ) return;
		try ( final InputStream file = context.openFileInput( filename ) ) {
			final ObjectInputStream in = new ObjectInputStream( file );
			timestamp = in.readLong();
			if ( isCancelled() ) return;
			playlist = (Playlist) in.readObject();
		} catch ( final IOException | ClassNotFoundException | ClassCastException e ) {
			moveTo( TaskState.RUNNING, TaskState.FAILED );
			throw e instanceof IOException ? (IOException) e : new IOException( e );
		}
		moveTo( TaskState.RUNNING, TaskState.FINISHED );
	}
	void open( final Context context, final String filename ) throws IOException { load( context, filename ); }
	void readHeader( final Context context, final String filename ) throws IOException { load( context, filename ); }
	void read( final Context context, final String filename ) throws IOException { load( context, filename ); }

	/** The playlist that load() read; null before that, or when the load was cancelled. */
	Playlist readPlaylist( final Context context ) { return isCancelled() ? null : playlist; }
	Playlist read( final Context context ) { return readPlaylist( context ); }
	Playlist getPlaylist( final Context context ) { return readPlaylist( context ); }
	Playlist toPlaylist( final Context context ) { return readPlaylist( context ); }

	/** Writes the playlist with the current time, replacing the file. */
	void save( final Context context, final String filename ) throws IOException {
		state = TaskState.RUNNING;
		try ( final ObjectOutputStream out = new ObjectOutputStream( context.openFileOutput( filename, Context.MODE_PRIVATE ) ) ) {
			timestamp = System.currentTimeMillis();
			out.writeLong( timestamp );
			out.writeObject( playlist );
		} catch ( final IOException e ) {
			state = TaskState.FAILED;
			throw e;
		}
		state = TaskState.FINISHED;
	}
	void writePlaylist( final Context context, final String filename ) throws IOException { save( context, filename ); }
	void write( final Context context, final String filename ) throws IOException { save( context, filename ); }

	private synchronized boolean moveTo( final TaskState from, final TaskState to ) {
		if ( state != from ) return false;
		state = to;
		return true;
	}

	boolean isPending() { return state == TaskState.PENDING; }
	boolean isRunning() { return state == TaskState.RUNNING; }
	boolean isCancelled() { return state == TaskState.CANCELLED; }
	boolean hasFailed() { return state == TaskState.FAILED; }
	boolean isFailed() { return hasFailed(); }
	boolean hasError() { return hasFailed(); }
}
