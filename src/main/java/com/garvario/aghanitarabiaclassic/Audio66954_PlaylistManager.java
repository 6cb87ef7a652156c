/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading from a file,
 * expanding with tracks from string-array resources, saving to a file, and cancelling. Each
 * outcome is reported as a broadcast. onStartCommand sees every intent first on the main thread
 * and acts on CANCEL at once by flagging and stopping the current store or expander. Loaded or
 * expanded playlists go into the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. Every status change goes both to a volatile field and to
 * private SharedPreferences, where the static queries read it.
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

/**
 * An {@link IntentService} subclass for managing asynchronous task requests in a service on a separate handler thread.
 */
public class Audio66954_PlaylistManager extends IntentService {
    /**
     * Actions handled by this service.
     */
    private static final String ACTION_LOAD = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.action.LOAD";
    /**
     * onStartCommand acts on this action before it is queued, so a cancel takes effect while
     * another intent is still being handled.
     */
    private static final String ACTION_CANCEL = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.action.SAVE";

    /**
     * Broadcasts on completed tasks
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries EXTRA_STATUS with the status set just before the failure, plus EXTRA_FILENAME or
     * EXTRA_PLAYLIST_ID when known.
     */
    public static final String BROADCAST_ERROR = "com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast extra information
     */
    public static final String EXTRA_FILENAME = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME";
    /**
     * Unlike the action and broadcast names, these keys have no service-specific segment, so they
     * are identical in Audio66956_PlaylistManager.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS";

    /**
     * Parameters.
     */
    private static final String EXTRA_FILES_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four resource-ID extras name the string arrays for files, titles, descriptions and track
     * types that EXPAND passes together to addTracks.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string, and the save then uses that same
     * filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age of the stored playlist for LOAD. Zero or negative disables the age check, and
     * the absent default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * State and variables.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The field is static, so the result of a LOAD or EXPAND outlives the service instance for as
     * long as the process lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads what setStatus commits, so any component with a Context can poll progress without a
     * reference to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxw) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctxw.getSharedPreferences("com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager",
                Context.MODE_PRIVATE);
        // Returns UNKNOWN until the first setStatus. valueOf throws IllegalArgumentException if
        // the stored text is not a PlaylistStatus constant name.
        if(sp != null && sp.contains("STATUS"))
            stat = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return stat;
    }

    /**
     * Replaced on each EXPAND and read on the main thread by onStartCommand and onDestroy, hence
     * volatile.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStore storage;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Convenience queries
     */
    static boolean isExpanding(ContextWrapper ctxw) {
        // Because the status is persisted, this reflects the last committed value, even one
        // written by an earlier service instance.
        PlaylistStatus stat = readStatus(ctxw);
        return stat == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus stat = readStatus(ctxw);
        return stat == PlaylistStatus.LOADING ||
                stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus stat = readStatus(ctxw);
        return stat == PlaylistStatus.SAVING ||
                stat == PlaylistStatus.EXPANDING;
    }

    public Audio66954_PlaylistManager() {
        super("Audio66954_PlaylistManager");
    }

    /**
     * Returns a playlist only if the store loaded, was not cancelled and is young enough;
     * otherwise it returns null with the reason in status. A cancelled load sets no status here
     * and stays LOADING until onHandleIntent reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        storage = new PlaylistStore();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Example: a timestamp one hour before now gives 3,600,000, which is within
                    // the default 86,400,000, so the playlist is read and marked FRESH.
                    long ageInMilliSecs = now - storage.timestamp;
                    // A negative age, where the stored timestamp is later than now, fails the
                    // check and counts as STALE unless the maximum is zero or negative.
                    if(maxAgeMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMilliSecs)) {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Ends in SAVED with a SAVED broadcast, or in ERROR_SAVING with an error broadcast. A save run
     * after EXPAND therefore overwrites EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is rejected before any store is created; the error broadcast then
        // includes EXTRA_FILENAME only if filename is non-null.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the write so that onDestroy, seeing SAVING, does not mark this store
        // cancelled.
        setStatus(PlaylistStatus.SAVING);
        storage = new PlaylistStore(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field serves this instance's broadcasts and onDestroy; the preference serves readStatus
     * from other components.
     */
    private void setStatus(PlaylistStatus stat){
        status = stat;
        SharedPreferences sp = getSharedPreferences("com.garvario.aghanitarabiaclassic.Audio66954.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sp != null) {

            SharedPreferences.Editor editor = sp.edit();

            if(editor != null){
                editor.putString("STATUS", stat.name());
                // commit() writes synchronously, so a readStatus made after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling, so this reports the reason for the
        // failure.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running store cancelled unless a save is under way, and cancels a
        // pending or running expander, so the worker thread can see the stop.
        if(status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())){
            storage.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Event handlers.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; an action matching no branch is
        // ignored.
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename ends the request with ERROR_LOADING and no
                // NOT_LOADED broadcast.
                if(filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading because a cancel can arrive from the main thread while
                // load runs.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadBroadcastIntent = new Intent();
                        loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;

                        loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadBroadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null. The status it set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, travels as EXTRA_STATUS.
                    Intent loadBroadcastIntent = new Intent();
                    loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist, so this run works on one object even if
                // setCurrentPlaylist is called meanwhile.
                Playlist orgPlaylist = currentPlaylist;
                playlist = null;
                String playlistId = null;
                if (orgPlaylist != null) {
                    playlistId = orgPlaylist.getId();
                    // Each ID defaults to 0 when absent and is passed to getStringArray, so the
                    // caller supplies all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveToFile = false;
                    if (!"".equals(filename))
                        saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orgPlaylist.getId());
                    } else if (orgPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it
                            // during expand().
                            expander = new PlaylistExpander(orgPlaylist.getId(), orgPlaylist.getName());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the tracks, title, description and tags of the original,
                                // adds tracks from the four arrays, and expand() yields the new
                                // playlist; a null result leads to ERROR_EXPANDING.
                                playlist = expander.withTracks(orgPlaylist.getTracks()).withTitle(orgPlaylist
                                        .getTitle()).withDescription(orgPlaylist.getDescription()).withTags(orgPlaylist
                                        .getTags())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                            }
                        }
                    }

                    // Tested before the result so a cancel that arrived during expand() wins even
                    // if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandBroadcastIntent = new Intent();
                            expandBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;

                            expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(expandBroadcastIntent);
                        }

                        if (saveToFile)
                            savePlaylist(playlist, filename);
                    } else if (!cancelled) { // a cancel seen above is already reported
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so there is no id to include in the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL interrupts the intent
        // being handled instead of waiting behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if(storage != null) {
                // Sets the state directly; loadPlaylist and onHandleIntent test isCancelled()
                // after the store returns.
                storage.state = TaskState.CANCELLED;
            }
            if(expander != null)
                expander.cancel();

            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService's queue, and its onHandleIntent
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
