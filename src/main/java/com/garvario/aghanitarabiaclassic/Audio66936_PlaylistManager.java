package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.garvario.aghanitarabiaclassic.PlaylistStatus.*;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach a task while another intent is
 * still being handled. Each stage is written to shared preferences so other components can poll it
 * through the static is... methods.
 */
public class Audio66936_PlaylistManager extends IntentService
{
    //----------------------------------------------------------------------
    // NON-STATIC FIELDS
    //----------------------------------------------------------------------

    // The current stage of loading/expanding this playlist
    private volatile	PlaylistStatus		status=UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so once true it holds for the
     * rest of this service instance. It is volatile because it is written on the main thread and
     * read on the worker thread.
     */
    private volatile    boolean		        cancelled;

    // Used to load and save the playlist file
    private volatile	PlaylistStore	fileStore;

    // Used to expand the playlist from string array resources
    private volatile	PlaylistExpander	expander;

    //----------------------------------------------------------------------
    // STATIC FIELDS
    //----------------------------------------------------------------------

    // The playlist last loaded or expanded by this IntentService
    private static Playlist			currentPlaylist;

    //----------------------------------------------------------------------
    // CONSTRUCTORS
    //----------------------------------------------------------------------

    // Constructor
    public Audio66936_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio66936_PlaylistManager");
    }

    //----------------------------------------------------------------------
    // ACCESSORS
    //----------------------------------------------------------------------

    //--------------------------
    // fetchPlaylist()
    //--------------------------

    // Fetches the current playlist or null
    static Playlist fetchPlaylist()
    {
        return currentPlaylist;
    }

    // Sets the current playlist
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist=playlist;
    }

    // Read the current status for Audio66936_PlaylistManager from the shared preferences
    //
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus		status=UNKNOWN;

        SharedPreferences	sharedPreferences=
            contextWrapper.getSharedPreferences(
                "com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences!=null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant. The preferences name must match the one in setStatus,
                // or this always returns UNKNOWN.
                status=
                    PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS",UNKNOWN.name()));
            }
        }

        return status;
    }

    //--------------------------
    // loadPlaylist()
    //--------------------------

    // Loads a playlist from a named file using a PlaylistStore object
    //
    private Playlist loadPlaylist(String filename,long staleAge)
    {
        Playlist    playlist=null;

        // Create a fileStore to read the file
        fileStore=new PlaylistStore();

        if (fileStore!=null)
        {
            try
            {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                long	startTime=System.currentTimeMillis();

                fileStore.load(this,filename);

                // If reading was neither cancelled nor failed, the file has been read
                if (!(fileStore.isCancelled()) && !(fileStore.hasFailed()))
                {
                    // Example: with staleAge 86400000 (one day) and a file saved 90000000 ms
                    // before startTime, age is over staleAge and the file is STALE. A negative
                    // age, meaning a saved time later than startTime, is also stale. A staleAge of
                    // zero or less turns the check off. If the read was cancelled, null is
                    // returned and the status set by the caller stays as it is.
                    long	age=startTime-fileStore.timestamp;

                    // If the playlist file is older than staleAge...
                    if (staleAge>0 && (age<0 || age>staleAge))
                    {
                        // ... then it is stale
                        setStatus(STALE);
                    }
                    else
                    {
                        playlist=fileStore.getPlaylist(this);
                        setStatus(FRESH);
                    }
                }

                // A failed read gives ERROR_LOADING
                else if (fileStore.hasFailed())
                    setStatus(ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This must be caught before IOException because it is a subclass of it; otherwise
                // this catch could never be reached.
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        // Null unless the file was read and found fresh.
        return playlist;
    }

    // Saves a playlist to a file using a PlaylistStore object

    private void savePlaylist(Playlist playlist,String filename)
    {
        // If the playlist is not null and the filename is not null or empty...
        if (playlist!=null)
        {
            // A null or empty filename, like a null playlist, falls through to ERROR_SAVING below.
            if (filename!=null && !"".equals(filename))
            {
                // Make a fileStore to save the playlist
                setStatus(SAVING);

                fileStore=new PlaylistStore(playlist);

                if (fileStore!=null)
                {
                    try
                    {
                        fileStore.save(this,filename);
                        // The status is stored before the broadcast, so a receiver that calls
                        // readStatus sees SAVED.
                        setStatus(SAVED);

                        Intent	intent=new Intent();

                        intent.setAction("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME",filename);
                        sendBroadcast(intent);
                        // Skips the error path that follows.
                        return;
                    }
                    // If the file could not be saved...
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        setStatus(ERROR_SAVING);
        // The filename may be null or empty here; the FILENAME extra is left out only when it is
        // null.
        broadcastError(filename,null);
    }

    // Set the current status of this Audio66936_PlaylistManager and store it
    // in the shared preferences
    //
    private void setStatus(PlaylistStatus status)
    {
        this.status=status;

        SharedPreferences	sharedPreferences=getSharedPreferences(
				"com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager",
				Context.MODE_PRIVATE);

        if (sharedPreferences!=null)
        {
            SharedPreferences.Editor	editor=sharedPreferences.edit();

            if (editor!=null)
            {
                editor.putString("STATUS",status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    // Broadcasts an error with the current status; the filename is either the name of the
    // file that was being loaded/saved, or null, and the playlist ID is either null or the ID
    // of the playlist being expanded
    private void broadcastError(String filename,String playlistID)
    {
        // Sends the last status stored, so callers must set the status before calling this.
        Intent	intent=new Intent();

        intent.setAction("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");

        // The extra is the name of the current PlaylistStatus
        intent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS",status.name());

        if (filename!=null)
            intent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME",filename);

        if (playlistID!=null)
            intent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID",playlistID);

        sendBroadcast(intent);
    }

    // Indicate whether this particular PlaylistManager is expanding
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These read the stored status, not the status field. They answer from any component and
        // keep reporting the last stage written after the service has stopped.
        return (readStatus(contextWrapper)==EXPANDING);
    }

    // Indicate whether this particular PlaylistManager is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus	status=readStatus(contextWrapper);

        return (status==LOADING || status==EXPANDING);
    }

    // Indicate whether this particular PlaylistManager is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus	status=readStatus(contextWrapper);

        return (status==SAVING || status==EXPANDING);
    }

    //----------------------------------------------------------------------
    // CALLBACKS
    //----------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    // Cancels running file and expansion tasks when the service is destroyed
    //
    @Override
    public void onDestroy()
    {
        // If the file task is running and not saving, it needs to be told
        // that it should stop
        if (status!=SAVING)
        {
            // While the status is SAVING the file task is left to run. Otherwise a running or
            // pending file task is marked cancelled.
            if (fileStore!=null && (fileStore.isRunning() || fileStore.isPending()))
            {
                fileStore.state=TaskState.CANCELLED;
            }
        }

        // If this task is expanding, that process needs to be cancelled
        // as well
        if (expander!=null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    //--------------------------
    // onHandleIntent()
    //--------------------------

    @Override
    protected void onHandleIntent(Intent  intent)
    {
        if (intent!=null)
        {
            String action=intent.getAction();

            if ("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(LOADING);

                String  filename=intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                long    maxAgeMillisecs=intent.getLongExtra(
                    "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                // If the filename is valid...
                if (filename!=null && !"".equals(filename))
                {
                    // loadPlaylist replaces fileStore, so the checks below see the task for this
                    // load.
                    Playlist playlist=loadPlaylist(filename,maxAgeMillisecs);

                    // If the service, the fileStore or the expander was cancelled,
                    // set cancelled status
                    if (cancelled || (fileStore!=null && fileStore.isCancelled()) ||
                        (expander!=null && expander.isCancelled()))
                    {
                        // Cancellation is checked first. A load cancelled after the file was read
                        // still reports CANCELLED_LOADING and leaves the current playlist
                        // unchanged.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }

                    // Else if the playlist was loaded, broadcast it
                    else if (playlist!=null)
                    {
                        if (playlist!=null)
                        {
                            // Broadcast the loaded playlist
                            Intent	broadcastIntent=new Intent();

                            // The extra keys are shared with the other PlaylistManager classes.
                            // Receivers tell them apart by this class-specific action.
                            broadcastIntent.setAction("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast so receivers can get it through
                            // fetchPlaylist.
                            currentPlaylist=playlist;

                            // The filename of the loaded file
                            broadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME",filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }

                    // If no playlist was loaded, broadcast the status to the UI
                    else
                    {
                        Intent	broadcastIntent=new Intent();

                        broadcastIntent.setAction(
                            "com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");

                        // The extra is the name of the current PlaylistStatus
                        broadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.STATUS",status.name());
                        // The status here can be, for example, STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME",filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached for a null or empty filename.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }

            //--------------------------
            // ACTION_EXPAND
            //--------------------------

            // Expand the current playlist from the string array resources whose IDs are
            // given in the intent, and save it afterwards if asked to
            else if ("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(EXPANDING);

                Playlist	playlist;

                // Expand only if there is a current playlist
                if ((playlist=currentPlaylist)!=null)
                {
                    // Kept so that error broadcasts can still carry the ID after playlist has been
                    // set to null.
                    String  playlistID=playlist.getId();
                    // Each ID defaults to 0. getStringArray throws Resources.NotFoundException for
                    // an ID with no string array, so all four must be supplied.
                    int     filesResID=intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILES_RES_ID",0);
                    int     titlesResID=intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TITLES_RES_ID",0);
                    int     descriptionsResID=intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int     trackTypesResID=intent.getIntExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    // A null filename passes the empty-string test, so a save may still be
                    // attempted, and it then ends in ERROR_SAVING.
                    String  filename=intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME");

                    // Save the expanded playlist if asked to and the filename isn't empty
                    boolean saveExpandedFile=(
                        !"".equals(filename) && intent.getBooleanExtra(
                            "com.garvario.aghanitarabiaclassic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

                    Resources   resources;

                    // If this process was cancelled...
                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,(playlist!=null?playlist.getId():null));
                        playlist=null;
                    }

                    else if (playlist!=null && (resources=getResources())!=null)
                    {
                        // Create an expander for the current playlist
                        expander=new PlaylistExpander(
                            playlist.getId(),playlist.getName());

                        // All four arrays are read in full on the worker thread before the
                        // expander builds the playlist.
                        if (expander!=null)
                        {
                            // Get the string arrays from the resource IDs
                            String[]    files=resources.getStringArray(filesResID);
                            String[]    titles=resources.getStringArray(titlesResID);
                            String[]    descriptions=resources.getStringArray(descriptionsResID);
                            String[]    trackTypes=resources.getStringArray(trackTypesResID);

                            playlist=expander.
                                setTracks(playlist.getTracks()).
                                setCreated(playlist.getCreated()).
                                setSource(playlist.getSource()).
                                setSettings(playlist.getSettings()).
                                addResources(files,titles,descriptions,trackTypes).
                                build();
                        }
                        else
                            playlist=null;
                    }
                    else
                        playlist=null;

                    // If the playlist expansion was cancelled, broadcast the error
                    // and save the status
                    if ((expander!=null && expander.isCancelled()))
                    {
                        // Checked before the result, so a cancel during expansion wins even if
                        // build returned a playlist.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,playlistID);
                    }

                    // Else if the playlist was expanded, keep it and broadcast the status;
                    else if (playlist!=null)
                    {
                        setStatus(EXPANDED);

                        if (playlist!=null)
                        {
                            // Broadcast the expanded playlist
                            Intent	broadcastIntent=new Intent();

                            broadcastIntent.setAction("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers can fetch the expanded
                            // playlist.
                            currentPlaylist=playlist;

                            // The ID of the expanded playlist
                            broadcastIntent.putExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.PLAYLIST_ID",playlist.getId());
                            // Saving follows, moving the status from EXPANDED to SAVING and then
                            // to SAVED or ERROR_SAVING.
                            sendBroadcast(broadcastIntent);
                        }

                        // If the playlist was expanded and it is to be saved to a file
                        if (saveExpandedFile)
                            savePlaylist(playlist,filename);
                    }
                    // Else, unless a cancel was reported above, the expansion failed
                    else if (!cancelled)
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null,playlistID);
                    }
                }
                else
                {
                    // The playlist is null in this branch, so no PLAYLIST_ID extra is sent.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null,(playlist!=null?playlist.getId():null));
                }
            }

            //--------------------------
            // ACTION_SAVE
            //--------------------------

            // Save the current playlist to a file in the local directory for the app
            else if ("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again only when both the playlist and the filename can
                // be used.
                setStatus(SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra("com.garvario.aghanitarabiaclassic.PlaylistManager.extra.FILENAME"));
            }

            //--------------------------
            // ACTION_CANCEL
            //--------------------------

            // Cancelling is handled in onStartCommand()
            else if ("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    //--------------------------
    // onStartCommand()
    //--------------------------

    @Override
    public int onStartCommand(Intent intent,int flags,int startID)
    {
        if (intent!=null)
        {
            // Runs on the main thread before the intent is queued, which lets CANCEL stop work
            // that onHandleIntent is still doing.
            String	action=intent.getAction();

            // If the action is for cancelling playlist loading or expansion...
            if ("com.garvario.aghanitarabiaclassic.Audio66936.PlaylistManager.action.CANCEL".equals(action))
            {
                // Set the cancelled flag
                cancelled=true;

                // Stop any tasks that are reading the data file or expanding the playlist
                if (fileStore!=null)
                    fileStore.state=TaskState.CANCELLED;

                // The stopSelf call below has no start ID, so it stops the service even if other
                // intents are still queued.
                if (expander!=null)
                    expander.cancel();

                // Finish the Intent service
                stopSelf();
            }
        }

        // This still queues the intent for onHandleIntent; the CANCEL branch there does nothing.
        return super.onStartCommand(intent, flags, startID);
    }
}
