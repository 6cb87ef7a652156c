package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time, in arrival order, on the IntentService worker
 * thread. CANCEL is acted on in onStartCommand() instead, because that runs as soon as the intent
 * arrives. The status is persisted under ACTIONS_PREFIX so other components can poll it with
 * readStatus().
 */
public class Audio66828_PlaylistManager extends IntentService {
	/** IntentService's Intent actions that we handle */
    private static final String ACTIONS_PREFIX = "com.garvario.aghanitarabiaclassic.Audio66828.PlaylistManager";
	private static final String ACTION_LOAD = ACTIONS_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + ".action.CANCEL";
    
    /** Extras used in incoming and broadcast Intents */
    private static final String EXTRAS_PREFIX = "com.garvario.aghanitarabiaclassic.PlaylistManager";
    /**
     * Extra keys lack the class-specific part that action names and the preferences file carry, so
     * senders and receivers use the same keys here.
     */
    private static final String EXTRA_FILENAME = EXTRAS_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRAS_PREFIX + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + ".extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + ".extra.PLAYLIST_ID";
    
    /** Constants */
    private static final long MILLISECS_IN_A_DAY = 1000l * 60l * 60l * 24l;
    /**
     * Key of the single status entry in the ACTIONS_PREFIX preferences file.
     */
    private static final String STATUS = "STATUS";
    
    /* Member variables */
    private volatile PlaylistStore cache;
    private volatile PlaylistExpander expander;
    /** The latest status (state) of the Playlist we are most recently dealing with */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** True if our self-destruction has been called for */
    private volatile boolean cancelled;
    /** Private so that it can only be retrieved with '#getCurrentPlaylist()' */
    private static Playlist currentPlaylist;
	
	public Audio66828_PlaylistManager() {
		super(Audio66828_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Retrieves a Playlist from the file cache (if it is available and fresh
	 * enough), or returns null otherwise.
	 * @param filename The name of file with the cached Playlist
	 * @param maxAgeMS The maximum number of milliseconds old a cache file may be
	 * 	before it's considered too old to use.
	 * @return A Playlist, or null if not (successfully) loaded from cache.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMS ) {
		Playlist playlist = null;
		this.cache = new PlaylistStore();
		if ( this.cache != null ) {
			try {
				// Time is taken before opening, so the time spent reading the file does not add to
				// the cache age.
				final long now = System.currentTimeMillis();
				this.cache.open( this, filename );
				// If the store is cancelled, null is returned and the status is left as the caller
				// set it, normally LOADING. If it has failed, the status is ERROR_LOADING.
				if ( ! this.cache.isCancelled() && ! this.cache.hasFailed() ) {	// not cancelled or error loading?
					final long cacheAge = now - this.cache.timestamp;
					// A maxAgeMS of 0 or less accepts any age. A timestamp later than now gives a
					// negative age and counts as stale. For example, with maxAgeMS 86400000, a
					// file stamped 90000000 ms ago is STALE.
					if ( ( maxAgeMS <= 0l ) || ( ( cacheAge >= 0l ) && ( cacheAge <= maxAgeMS ) ) ) {	// check if we have a valid cache file
						playlist = this.cache.readPlaylist( this );
						this.setStatus( PlaylistStatus.FRESH );	// cache file is only fresh if it was loaded successfully
					} else this.setStatus( PlaylistStatus.STALE );
				} else if ( this.cache.hasFailed() ) this.setStatus( PlaylistStatus.ERROR_LOADING );
			} catch ( final FileNotFoundException e ) {
				this.setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( final IOException e ) {
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;	
	}
    
	/**
	 * Returns the current Playlist status (as recorded in the application's
	 * shared preferences). This persists across application runs, and as such as
	 * callers can use this to see which operations are in progress. Callers
	 * should not rely on any returned value to indicate that a given operation
	 * was ultimately succesful, since it may not have completed.
	 * @param context A ContextWrapper (such as an Activity)
	 * @return A PlaylistStatus value
	 */
    static PlaylistStatus readStatus( final ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPreferences = context.getSharedPreferences( ACTIONS_PREFIX, MODE_PRIVATE );
    	if ( sharedPreferences != null ) {
    		if ( sharedPreferences.contains(STATUS) ) {
    			final String statusName = sharedPreferences.getString( STATUS, PlaylistStatus.UNKNOWN.name() );
    			// The stored name must match a PlaylistStatus constant; valueOf throws
    			// IllegalArgumentException otherwise.
    			status = PlaylistStatus.valueOf( statusName );
    		}
    	}
    	return status;
    }

    /**
     * Sets the Application's (static) current-Playlist variable in this process'
     * memory space. This is not persisted. The argument can be null and is
     * subject to regular garbage-collection rules.
     * @param playlist The Playlist/null
     */
	static void setCurrentPlaylist( final Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
    /**
     * Retrieves and returns the application's (static) current-Playlist
     * variable. This is not persisted, and will not survive an application
     * process-restart. The return value can be null.
     * @return The Playlist/null
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			this.setStatus( PlaylistStatus.SAVING );
			this.cache = new PlaylistStore( playlist );
			if ( this.cache == null ) return;
			try {
				this.cache.save( this, filename );
				// SAVED is stored before the broadcast, so a receiver calling readStatus() sees
				// it.
				this.setStatus( PlaylistStatus.SAVED );
				final Intent intent = new Intent();
		    	intent.setAction( ACTIONS_PREFIX + ".broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, filename );
		    	this.sendBroadcast( intent );
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
	}
	
	/**
	 * Keeps the in-memory field and the persisted value in step. commit() writes synchronously on
	 * the worker thread, so the new status is stored before any broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences( ACTIONS_PREFIX, MODE_PRIVATE );
		if ( sharedPreferences != null ) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putString( STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is carried so receivers can tell which step failed. setStatus() must be
	 * called first, or the previous status is sent.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
    	intent.setAction( ACTIONS_PREFIX + ".broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, this.status.name() );
		if (filename != null) intent.putExtra( EXTRA_FILENAME, filename );
		if (playlistID != null) intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
    	this.sendBroadcast( intent );
	}
	
	static boolean isExpanding( final ContextWrapper context ) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A store that is saving is not cancelled, so a write in progress is left to finish.
		if ( ( this.status != PlaylistStatus.SAVING ) && ( this.cache != null ) && ( this.cache.isPending() || this.cache.isRunning() ) )
			this.cache.state = TaskState.CANCELLED;
		if ( ( this.expander != null ) && ( this.expander.isPending() || this.expander.isRunning() ) ) this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				this.setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra, the cache may be at most one day old (86400000 ms).
				final long maxCacheAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY );
				if ( filename == null || "".equals(filename) ) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				} else {
					final Playlist playlist = this.loadPlaylist( filename, maxCacheAge );
					// Cancellation wins over a loaded playlist, so a playlist loaded after CANCEL
					// is never published.
					if ( this.cancelled || ( this.cache != null && this.cache.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
					else if ( playlist != null ) {
						if ( playlist != null ) {
							final Intent i = new Intent();
							i.setAction( ACTIONS_PREFIX + ".broadcast.PLAYLIST_LOADED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// The playlist is stored before the broadcast, so receivers can fetch
							// it with getCurrentPlaylist().
							setCurrentPlaylist( playlist );
							i.putExtra( EXTRA_FILENAME, filename );
							this.sendBroadcast( i );
						}
					} else {
						final Intent i = new Intent();
						i.setAction( ACTIONS_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED" );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						// The status tells receivers why nothing was loaded, for example NOT_FOUND
						// or STALE.
						i.putExtra( EXTRA_STATUS, this.status.name() );
						i.putExtra( EXTRA_FILENAME, filename );
						this.sendBroadcast( i );
					}
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				this.setStatus( PlaylistStatus.EXPANDING );
				// EXPAND works on the playlist set by an earlier LOAD or EXPAND in this process.
				Playlist playlist = getCurrentPlaylist();
				if ( playlist == null ) {
					this.setStatus(	PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				} else {
					// The id is kept because playlist may be set to null below, and error
					// broadcasts still name it.
					final String playlistID = playlist.getId();
					// All four array resource ids are expected from the sender, since each is
					// passed to getStringArray().
					final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist() then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if ( this.cancelled ) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlist.getId() );
						playlist = null;
					} else {
						if ( playlist != null ) {
							final Resources resources = this.getResources();
							if ( resources != null ) {
								// Stored in the field so onStartCommand() and onDestroy() can
								// cancel the build while it runs.
								this.expander = new PlaylistExpander( playlist.getId(), playlist.getSource() );	//cancellable
								if ( this.expander != null ) {
									final String[] files = resources.getStringArray(filesResID);
									final String[] titles = resources.getStringArray(titlesResID);
									final String[] descriptions = resources.getStringArray(descriptionsResID);
									final String[] trackTypes = resources.getStringArray(trackTypesResID);
									playlist = this.expander
										.setName( playlist.getName() )
										.setLastModified( playlist.getLastModified() )
										.setDownloadUrl( playlist.getDownloadUrl() )
										.setCreated( playlist.getCreated() )
										.setTracks( files, titles, descriptions, trackTypes )
										.build();
								} else playlist = null;
							} else playlist = null;
						} else playlist = null;
					}
					// Checked before success, so a cancelled build is not published even if
					// build() returned a playlist.
					if ( this.expander != null && this.expander.isCancelled() ) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlistID );
					} else if ( playlist != null ) {
						this.setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null ) {
							final Intent i = new Intent();
							i.setAction( ACTIONS_PREFIX + ".broadcast.PLAYLIST_EXPANDED" );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaces the current playlist before the broadcast, so receivers get
							// the expanded one.
							setCurrentPlaylist( playlist );
							i.putExtra( EXTRA_PLAYLIST_ID, playlist.getId() );
							this.sendBroadcast( i );
						}
						// Saving follows the EXPANDED broadcast, and the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) { this.savePlaylist( playlist, filename ); }
					} else if ( ! this.cancelled ) {	// a cancel seen above is already reported
						this.setStatus(	PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, playlistID );
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current in memory; if there is none, the result is
				// ERROR_SAVING.
				this.savePlaylist( getCurrentPlaylist(), filename );
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread when each intent arrives, even while onHandleIntent() is busy with
	 * an earlier one.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		// unless we handle an explicit CANCEL intent here, we can skip it & let onStartCommand() default handling work
		// any cancellation intent is deliberate, so set the 'cancelled' and will-self-destruct flags here
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				// The flag is never reset, so it holds for the rest of this service instance.
				this.cancelled = true;
				if ( this.cache != null ) this.cache.state = TaskState.CANCELLED;
				if ( this.expander != null ) this.expander.cancel();
				this.stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent() does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}
}
