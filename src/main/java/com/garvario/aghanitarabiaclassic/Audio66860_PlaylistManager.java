/*
 * Runs playlist jobs one at a time on an IntentService worker thread. A LOAD reads a playlist file
 * through PlaylistStore, an EXPAND rebuilds the current playlist with entries from four
 * string-array resources through PlaylistExpander, and a SAVE writes the current playlist to a
 * file. The static currentPlaylist carries results between jobs, so EXPAND and SAVE act on
 * whatever the last LOAD, EXPAND or setCurrentPlaylist left there. Every step records a
 * PlaylistStatus in a private preferences file that the static getStatus helpers read back,
 * outcomes go out as broadcasts, and CANCEL is caught in onStartCommand so it can reach a job
 * already running.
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

public class Audio66860_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared by every job and by callers
     * using the static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so later jobs queued on this instance also
     * see it.
     */
    private volatile boolean cancelled;


    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns the stored playlist only when the store opens without failing or being cancelled and
     * its timestamp is within maxAgeMillis. Other paths return null and set a status giving the
     * reason. A cancelled open sets none and leaves LOADING for the caller's cancellation check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field rather than a local, so a CANCEL or onDestroy on the main thread can
        // mark this store cancelled while it works.
        store = new PlaylistStore();
        if (store == null) return null;

        try {
            long now = System.currentTimeMillis();
            store.open(this, filename);
            if (!store.isCancelled() && !store.isFailed()) {
                long age = now - store.timestamp;
                // With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives an
                // age above the limit, so the status is STALE. A timestamp later than now gives a
                // negative age and is also stale. A maxAgeMillis of zero or below turns the check
                // off.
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
     * Reads back what setStatus committed, so any component can poll it without a service
     * instance. The result is UNKNOWN until the first status is written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * Success sets SAVED and broadcasts the filename. A null playlist, a null or empty filename,
     * or an IOException from write all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so onDestroy can see it; onDestroy leaves the store alone while
            // status is SAVING.
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * commit() writes synchronously, so the stored status already matches by the time the
     * following broadcast reaches a receiver that calls getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager",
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
     * The status name tells receivers which step failed or was cancelled. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These read the persisted status rather than a live job, so they report the last recorded
     * step even after the service has stopped.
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



    public Audio66860_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio66860_PlaylistManager");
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
            if ("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.action.CANCEL".equals(action)) {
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
            if ("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
                // The default limit is 24 hours, or 86,400,000 ms; this fits in an int before it
                // is widened to long.
                final long maxAgeMillis = intent.getLongExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                Playlist loaded = null;
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result, so a cancel that arrives during loading wins even
                    // if a playlist was read; currentPlaylist then keeps its old value.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loaded;
                        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds the reason set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole job works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist toExpand = currentPlaylist;
                String expandId = null;
                final Playlist expanded;
                if (toExpand != null) {
                    expandId = toExpand.getId();
                    // An id is 0 when its extra is missing, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    final int filesId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesId = intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving is honoured only when FILENAME is not the empty string; savePlaylist
                    // itself rejects a null name with ERROR_SAVING.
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
                                // The new playlist keeps the current one's id, name, directory,
                                // category, subtitle and icon, and takes its entries from the four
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

                    // Checked first, so a cancel during build() is reported as a cancellation even
                    // if build() still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(broadcast);
                        }
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                        // after the EXPANDED broadcast has gone out.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else if (!cancelled) { // a cancel seen above is already reported
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist toSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
                savePlaylist(toSave, filename);

            } else if ("com.garvario.aghanitarabiaclassic.Audio66860.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
