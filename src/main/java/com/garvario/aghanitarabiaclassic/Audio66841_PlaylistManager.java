/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast. LOAD returns a stored playlist
 * only if its timestamp falls within a maximum age. EXPAND builds a larger playlist from the
 * cached one plus four string-array resources and may then save it. SAVE writes the cached
 * playlist to a file. The static cachedPlaylist links these steps: LOAD and EXPAND replace it on
 * success, EXPAND and SAVE read it, so a LOAD or setCachedPlaylist must come first. A CANCEL is
 * seen at once in onStartCommand on the main thread, which flags the volatile fields the worker
 * checks.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    Manage loading, saving, and expansion tasks for potentially large playlists.
*/
public class Audio66841_PlaylistManager extends IntentService {
    // The most recently loaded or expanded playlist.
    private static Playlist cachedPlaylist;
    
    /*
        Manager state variables.
    */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the current load or save, replaced by each of them; volatile because onStartCommand
     * and onDestroy read it on the main thread while the worker thread assigns it.
     */
    private volatile PlaylistStore fileStore;
    /**
     * Expander of the current or last EXPAND; kept in a field so a CANCEL or onDestroy can call
     * cancel() on it during build().
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading, EXPAND checks it both
     * before and after building.
     */
    private volatile boolean cancelled; // Asynchronous cancellation request.
    
    /**
     * Static, so any component in the process can take the result after a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast, without the playlist being put in the intent.
     */
    static Playlist getCachedPlaylist() { return cachedPlaylist; }
    
    /*
        Load a serialized Playlist object from the given filename in the app data directory.
    */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        // Create a file store instance to deserialize the playlist.
        Playlist playlist = null;
        // Assigned to the field before any reading starts, so a CANCEL arriving mid-read can mark
        // this very store cancelled.
        fileStore = new PlaylistStore();
        if( fileStore != null ) {
            // Outcomes map to statuses: STALE, FRESH, ERROR_LOADING or NOT_FOUND; only the FRESH
            // path yields a non-null playlist.
            try {
                // Check that the file is not too old.
                long now = System.currentTimeMillis();
                // readHeader fills in timestamp and may mark the store cancelled or failed. A
                // cancelled store sets no status here, so the caller's LOADING remains.
                fileStore.readHeader( this, filename );
                // Age is checked only when the header was read completely; a failed store becomes
                // ERROR_LOADING without an age check.
                if( !fileStore.isCancelled() && !fileStore.isFailed() ) {
                    long fileAge = now - fileStore.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off. Example with the
                    // default 86,400,000: a file written 7,200,000 ms ago has fileAge 7,200,000,
                    // within range, so it loads as FRESH; one written 90,000,000 ms ago is STALE
                    // and returns null.
                    if( maxAgeMillisecs > 0 && ( fileAge < 0 || fileAge > maxAgeMillisecs ) )
                        // File is too old, or file's date/time were messed with such that its seen as a future date.
                        setStatus( PlaylistStatus.STALE );
                    else {
                        // Load the playlist from local file storage.
                        playlist = fileStore.readPlaylist( this );
                        // Set only after readPlaylist returns; if it throws, the catch blocks
                        // choose the status and playlist stays null.
                        setStatus( PlaylistStatus.FRESH );
                    }
                } else if( fileStore.isFailed() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
            } catch( FileNotFoundException fnfe ) {
                // Local file not available.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException ex) {
                // Any IOException other than FileNotFoundException, from either the header or the
                // body read, ends here.
                ex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        // Null on every path but FRESH; the caller reads status to learn why.
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Works from any ContextWrapper, so components
     * outside the service can poll the last state set by setStatus.
     */
    static PlaylistStatus readStatus( ContextWrapper cw ) {
        // Read the previously-set status of the manager thread.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // File name and "STATUS" key must match those in setStatus, or the status written there is
        // never seen here.
        SharedPreferences prefs = cw.getSharedPreferences( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager", MODE_PRIVATE );
        if( prefs != null ) {
            if( prefs.contains( "STATUS" ) ) {
                String statusName = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
                // The stored text is always an enum name written by setStatus; a name matching no
                // constant would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf( statusName );
            }
        }
        return status;
    }

    /**
     * Lets a caller seed the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCachedPlaylist( Playlist playlist ) {
        cachedPlaylist = playlist;
    }

    /**
     * Precondition: a non-null playlist and a non-empty filename; otherwise ERROR_SAVING is set
     * and an error is broadcast before any store is made.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        // Replaces any earlier store in the field, so a later CANCEL or onDestroy acts on this
        // save.
        fileStore = new PlaylistStore( playlist );
        try {
            if( fileStore != null ) {
                fileStore.writePlaylist( this, filename );
                // SAVED is set only if writePlaylist returned without an exception.
                setStatus( PlaylistStatus.SAVED );

                // Notify of success.
                Intent savedIntent = new Intent();
                savedIntent.setAction( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The filename lets receivers tell which save finished.
                savedIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( savedIntent );
            }
        } catch( IOException ioe ) {
            // Failure sets ERROR_SAVING first, so the error broadcast carries that status.
            ioe.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Every status change goes through here, writing both the field and the preference; commit()
     * writes synchronously, so a readStatus call right after returns the new value.
     */
    private void setStatus( PlaylistStatus value ) {
        status = value;
        // Persist the status in shared preferences so that other components can read it.
        SharedPreferences prefs = getSharedPreferences( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager", MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor spe = prefs.edit();
            if( spe != null ) {
                spe.putString( "STATUS", value.name() );
                spe.commit();
            }
        }
    }

    /**
     * Takes the status extra from the current field, so callers must call setStatus before this to
     * report the right error. Null filename or id leaves that extra out.
     */
    private void broadcastError( String filename, String id ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name() );
        if( filename != null )
            errorIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename );
        if( id != null )
            errorIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", id );
        sendBroadcast( errorIntent );
    }

    /**
     * True only while an expansion is running, per the persisted status.
     */
    static boolean isExpanding( ContextWrapper cw ) {
        return readStatus( cw ) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so an expansion in progress reads as busy here.
     */
    static boolean isLoading( ContextWrapper cw ) {
        PlaylistStatus status = readStatus( cw );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end in a save.
     */
    static boolean isSaving( ContextWrapper cw ) {
        PlaylistStatus status = readStatus( cw );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio66841_PlaylistManager() {
        super( "Audio66841_PlaylistManager" );
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread once stopSelf is called or the queue is drained.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled.
        if( status != PlaylistStatus.SAVING ) {
            // Only a pending or running store is marked cancelled; the state is set directly on
            // the field.
            if( fileStore != null && ( fileStore.isPending() || fileStore.isRunning() ) )
                fileStore.state = TaskState.CANCELLED;
        }
        // The expander is cancelled whatever the status, since no save runs through it.
        if( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent != null ) {
            String action = intent.getAction();
            // LOAD ends in one broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or ERROR when
            // cancelled or given no filename.
            if( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.action.LOAD".equals( action ) ) {
                /*
                    Load a given Playlist object from local storage.
                */
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME" );
                // Check the date/time of the file.
                long cutoffAge = intent.getLongExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                // A null or empty filename never reaches loadPlaylist.
                if( filename != null && !"".equals( filename ) ) {
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is dropped and not cached.
                    Playlist playlist = loadPlaylist( filename, cutoffAge );
                    // The call to loadPlaylist() might have returned because of an asynchronous cancel request.
                    if( cancelled || 
                            ( fileStore != null && fileStore.isCancelled() ) ||
                            ( expander != null && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else {
                        // Set on the FRESH path only.
                        if( playlist != null ) {
                            if( playlist != null ) {
                                // Something was loaded from storage.
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Cached before the broadcast so a receiver calling
                                // getCachedPlaylist gets this playlist.
                                cachedPlaylist = playlist;
                                loadedIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename );
                                sendBroadcast( loadedIntent );
                            }
                        } else {
                            // Not loaded.
                            Intent notLoadedIntent = new Intent();
                            // The status extra tells why, e.g. STALE for a file past its age,
                            // NOT_FOUND for a missing file, ERROR_LOADING for a read failure.
                            notLoadedIntent.setAction( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Encode any error in the intent.
                            notLoadedIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name() );
                            notLoadedIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( notLoadedIntent );
                        }
                    }
                } else {
                    // A null filename gives an error broadcast with no FILENAME extra.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.action.EXPAND".equals( action ) ) {
                /*
                    Expand the playlist referenced by a previously cached Playlist object.
                */
                setStatus( PlaylistStatus.EXPANDING );
                // Expands whatever was cached by an earlier LOAD, EXPAND or setCachedPlaylist.
                Playlist playlist = cachedPlaylist;
                if( playlist != null ) {
                    // Captured first so every outcome broadcast below can carry the playlist id.
                    String id = playlist.getId();
                    // Get the references to resources we want to expand.
                    int filesResID = intent.getIntExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID", 0 );
                    // Each resource id extra defaults to 0 when absent.
                    int titlesResID = intent.getIntExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResID = intent.getIntExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResID = intent.getIntExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    // The intent also contains the filename to use for caching the playlist.
                    String filename = intent.getStringExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME" );
                    // Save the expanded playlist to storage?
                    boolean save = false;
                    // A null filename also passes this test, so save may be true; savePlaylist
                    // then sets ERROR_SAVING and broadcasts an error.
                    if( !"".equals( filename ) )
                        save = intent.getBooleanExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    // Stays null if cancelled here, if resources are unavailable, or if build()
                    // returns null.
                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before this point skips the expansion.
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.getId() );
                    } else {
                        if( playlist != null ) {
                            // We'll need a reference to the resources so we can get data from them.
                            Resources resources = getResources();
                            if( resources != null ) {
                                // Create a playlist expander object for the playlist we want to expand.
                                expander = new PlaylistExpander( playlist.getId(), playlist.getTitle() );
                                if( expander != null ) {
                                    // Get the resources we want to use for expansion.
                                    String[] filePaths = resources.getStringArray( filesResID );
                                    // The four arrays are passed to addTracks in the order files,
                                    // titles, descriptions, types.
                                    String[] titles = resources.getStringArray( titlesResID );
                                    String[] descs = resources.getStringArray( descriptionsResID );
                                    String[] types = resources.getStringArray( trackTypesResID );
                                    // The expander starts from the cached playlist's tracks,
                                    // flags, settings and options, appends the resource tracks,
                                    // and build() yields the new playlist.
                                    newPlaylist = 
                                            expander.withTracks( playlist.getTracks() ).
                                                withFlags( playlist.getFlags() ).
                                                withSettings( playlist.getSettings() ).
                                                withOptions( playlist.getOptions() ).
                                                addTracks( filePaths, titles, descs, types ).
                                                build();
                                }
                            }
                        }
                    }
                    // A cancel during build() wins over any result, so a partly built playlist is
                    // never cached or broadcast.
                    if( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    } else if( newPlaylist != null ) {
                        // EXPANDED is set before any save, so a save that follows may move the
                        // final status to SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        if( newPlaylist != null ) {
                            // Create a new Intent object.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The cache is replaced only on success, and before the broadcast.
                            cachedPlaylist = newPlaylist;
                            expandedIntent.putExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId() );
                            sendBroadcast( expandedIntent );
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
                        if( save )
                            savePlaylist( newPlaylist, filename );
                    } else if( !cancelled ) {    // a cancel seen above is already reported
                        // Reached when build() returned null or no expander was made.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, id );
                    }
                } else {
                    // With no cached playlist there is no id to report.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.action.SAVE".equals( action ) ) {
                // Saves the cached playlist; if none is cached, savePlaylist sets ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( cachedPlaylist, intent.getStringExtra( "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME" ) );
            } else if( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.action.CANCEL".equals( action ) ) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts at
     * once while the worker is still busy.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if( intent != null ) {
            String action = intent.getAction();
            if( "com.garvario.aghanitarabiaclassic.Audio66841.PlaylistManager.action.CANCEL".equals( action ) ) {
                /*
                    Cancel any running load, save or expansion task.
                */
                cancelled = true;
                // Marks the live store and expander cancelled so their running work can stop
                // early.
                if( fileStore != null )
                    fileStore.state = TaskState.CANCELLED;
                if( expander != null )
                    expander.cancel();
                // Destroy the service.
                stopSelf();
            }
        }
        // The superclass queues the intent, CANCEL included, for onHandleIntent and returns its
        // restart mode.
        return super.onStartCommand( intent, flags, startId );
    }
}
