/*
 * Processes playlist jobs sequentially on an IntentService worker thread. LOAD opens a saved
 * playlist file with PlaylistStore and checks its age, EXPAND builds a fuller playlist from the
 * current one plus four string-array resources with PlaylistExpander, and SAVE writes the current
 * playlist out. The static currentPlaylist links these jobs, so EXPAND and SAVE need an earlier
 * LOAD, EXPAND or setCurrentPlaylist. Each step persists a PlaylistStatus to private preferences
 * for the static status queries, results are announced by broadcast, and CANCEL is handled in
 * onStartCommand so it can interrupt the job in progress.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66890_PlaylistManager extends IntentService {
    /**
     * Static, so every job and every caller of the static accessors shares one playlist for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the main-thread callbacks onStartCommand and onDestroy read these fields
     * while the worker thread writes them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this and nothing clears it, so jobs still queued on this instance
     * see it too.
     */
    private volatile boolean cancelled;


    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Yields a playlist only when the store opens without failing or being cancelled and the file
     * is young enough. Otherwise it returns null with a status naming the reason, except after a
     * cancelled open, which keeps LOADING so the caller's cancel check decides.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Held in the field so the main thread can mark this store cancelled from onStartCommand
        // or onDestroy.
        store = new PlaylistStore();
        if (store == null) return null;

        try {
            long now = System.currentTimeMillis();
            store.open(this, filename);
            if (!store.isCancelled() && !store.isFailed()) {
                long age = now - store.timestamp;
                // For example, a limit of 3,600,000 ms and a file stamped 5,000,000 ms ago give an
                // age past the limit, so the status is STALE. A stamp in the future gives a
                // negative age and is stale as well. A non-positive limit skips the test.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException nf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Works from any component without a running service by reading the preference written by
     * setStatus. It gives UNKNOWN before anything has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * Reports SAVED and a broadcast carrying the filename on success. A null playlist, a missing
     * or empty filename, or a write IOException leads to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees it; while status is SAVING, onDestroy does not
            // mark it cancelled.
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit() is synchronous, so a receiver of the next broadcast that calls getStatus already
     * finds this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Includes the status name so receivers know what went wrong, and adds the filename and
     * playlist id only when they are given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * The status comes from preferences, not from a running job, so the last recorded step is
     * returned even when the service is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    public Audio66890_PlaylistManager() {
        // Names the IntentService worker thread.
        super("Audio66890_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) store.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
                // The default of 24*60*60*1000 equals 86,400,000 ms, one day, which still fits in
                // an int.
                final long maxAgeMillis = intent.getLongExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                Playlist loaded = null;
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMillis);
                    // A cancel is checked before the load result, so a playlist read during a
                    // cancelled job is dropped and currentPlaylist is not replaced.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loaded;
                        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left in status, for example STALE or
                        // NOT_FOUND.
                        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so calls to setCurrentPlaylist during the job do not change what
                // is expanded.
                final Playlist toExpand = currentPlaylist;
                String expandId = null;
                final Playlist expanded;
                if (toExpand != null) {
                    expandId = toExpand.getId();
                    // A missing extra leaves the id at 0, which Resources.getStringArray rejects
                    // with Resources.NotFoundException.
                    final int filesId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty-string FILENAME disables the save request; a null name gets
                    // through here and is refused by savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.getId());
                        expanded = null;
                    } else if (toExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(toExpand.getId(), toExpand.getName());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);
                                // The result takes id, name, directory, category, subtitle and
                                // icon from the current playlist and its entries from the four
                                // resource arrays.
                                expanded = expander.withDirectory(toExpand.getDirectory())
                                        .withCategory(toExpand.getCategory())
                                        .withSubtitle(toExpand.getSubtitle())
                                        .withIcon(toExpand.getIcon())
                                        .withEntries(files, titles, descriptions, types)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // A cancel raised during build() takes priority over any playlist build()
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else if (!cancelled) { // a cancel seen above is already reported
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandId);
                    }
                } else {
                    // Without a current playlist, the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This is the playlist left by the last LOAD, EXPAND or setCurrentPlaylist; when
                // there is none, savePlaylist reports ERROR_SAVING.
                final Playlist toSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
                savePlaylist(toSave, filename);

            } else if ("com.garvario.aghanitarabiaclassic.Audio66890.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
