/*
 * Handles playlist jobs queued as intents (loading a stored playlist, expanding it from
 * string-array resources, saving it) on an IntentService worker thread, and announces each result
 * with an implicit broadcast. Every step records a PlaylistStatus in a volatile field and in a
 * private SharedPreferences file, which the static readers use to tell other components what is in
 * progress. LOAD goes through PlaylistStore and rejects files older than a maximum age. EXPAND
 * passes the current playlist and four resource arrays through PlaylistExpander and may save the
 * result, while SAVE writes the current playlist as it stands. The playlist itself sits in a
 * static field reached through getPlaylist and setPlaylist, and cancellation arrives through
 * onStartCommand on the main thread.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are queued and processed sequentially on one worker thread, and the service stops itself
 * once the queue drains.
 */
public class Audio66931_PlaylistManager extends IntentService {

    /**
     * Used as the SharedPreferences file name and as the prefix of every action and broadcast name
     * here.
     */
    static final String PREFS_NAME = "com.garvario.aghanitarabiaclassic.Audio66931.PlaylistManager";
    static final String EXTRA_PREFIX = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.";

    static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

    /**
     * Covers failures and cancellations alike; EXTRA_STATUS tells them apart.
     */
    static final String ERROR_BROADCAST = PREFS_NAME + ".broadcast.ERROR";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String PLAYLIST_LOADED_BROADCAST =    PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST =    PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST =    PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST =    PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Refer to whichever store or expander the current job created; the main thread reads them to
     * cancel that job.
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistExpander expander;
    /**
     * Raised by a CANCEL intent and never lowered in this class, so it applies to every later job
     * this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance and is what EXPAND and SAVE act on.
     */
    private static Playlist playlist;

    static Playlist getPlaylist() {
        return playlist;
    }

    public Audio66931_PlaylistManager() {
        super("Audio66931_PlaylistManager");
    }

    static void setPlaylist(Playlist p) {
        Audio66931_PlaylistManager.playlist = p;
    }

    /**
     * These read the persisted status rather than a field, so any component with a context can
     * call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Yields UNKNOWN until setStatus has stored a value.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            String val = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // Throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(val);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the worker thread, so CANCEL is handled earlier in onStartCommand; intents with
     * other actions fall through untouched.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
                // A missing or empty filename goes straight to ERROR_LOADING without touching
                // storage.
                if(filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any cancel signal outranks a loaded result: the playlist read is thrown away
                    // and CANCELLED_LOADING is sent.
                    if(cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if(p != null) {
                        if(p != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh load updates the shared playlist, and it is set before
                            // the broadcast, so receivers can call getPlaylist.
                            playlist = p;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent bcast = new Intent();
                        bcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                // Persisted up front so the static checks show EXPANDING while the job runs.
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // Taken once into a local, so a concurrent setPlaylist cannot swap it partway
                // through the branch.
                Playlist p = playlist;
                if(p != null) {
                    playlistId = p.getId();
                    // Absent ids read as 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an unknown id; it is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Null is not equal to "", so saveAfterExpanding can be true with no filename;
                    // savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancel check before doing any work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, p.getId());
                    } else if (p != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // Assigned to the field before building so a cancel from the main
                            // thread can reach it.
                            expander = new PlaylistExpander(p.getId(), p.getName());
                            if (expander != null) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                                // Copies the current playlist's fields into the expander, appends
                                // tracks from the four resource arrays, and builds the new
                                // playlist.
                                expandedPlaylist = expander
                                        .setDescription(p.getDescription())
                                        .setTracks(p.getTracks())
                                        .setCreatedAt(p.getCreatedAt())
                                        .setMetadata(p.getMetadata())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // If the expander was cancelled, any built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set ahead of the broadcast so receivers read the expanded playlist
                            // through getPlaylist.
                            playlist = expandedPlaylist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(bcast);
                        }
                        // Runs after EXPANDED is announced, moving the status to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) { // a cancel seen above is already reported
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No playlist to expand, so the error broadcast has neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A SAVE without a playlist or filename is caught in savePlaylist and ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for every intent before it is queued, so CANCEL takes effect while
     * a job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(storage != null) {
                // Setting state directly makes storage.isCancelled true for the worker.
                storage.state = TaskState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is left alone so an in-progress write can finish; otherwise a
        // pending or running store is marked cancelled. The expander is cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The broadcast helpers read the status field, so setStatus has to run before them.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, value.name());
                // commit is synchronous and writes to disk before returning.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gives back a playlist only for a file that opens cleanly and is within maxAge. Otherwise it
     * returns null, having set STALE, NOT_FOUND or ERROR_LOADING, or leaving LOADING when the
     * store was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;
        storage = new PlaylistStore();
        if(storage != null) {
            try {
                // Read before open, so time spent opening is not added to the age.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                // A cancelled store sets no status here; the caller turns that case into
                // CANCELLED_LOADING.
                if(!storage.isCancelled()) {
                    if (!storage.hasError()) {
                        long age = now - storage.timestamp;
                        // A maxAge of 0 or less skips the age test, and a negative age from a
                        // future timestamp counts as stale. Example: with maxAge 86400000, a file
                        // written 100000000 ms ago is STALE, while one written 60000 ms ago is
                        // read and becomes FRESH.
                        if(maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            p = storage.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Builds a new store from the playlist and writes it to filename. It reports SAVED with the
     * filename on success, and ERROR_SAVING plus the error broadcast on a null playlist, a null or
     * empty filename, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistStore(playlist);
            if(storage == null) {
                return;
            }
            try {
                storage.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction(PLAYLIST_SAVED_BROADCAST);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The filename and playlist id extras are optional, so receivers should handle either or both
     * being missing.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(ERROR_BROADCAST);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(bcast);
    }
}
