/*
 * Owns the map of downloaded audio items and hands each ICacheWrapper call on to it, guarding
 * against a null cache. It also coordinates three other services, FileDownloader, AudioCacheSaver
 * and AudioCacheLoader, by starting them with intents. Their results come back through three
 * receivers registered in onCreate, which write this class's package-private state directly and
 * rebroadcast events under AudioCache actions. Work arrives as onStartCommand actions or as direct
 * calls from bound clients through ServiceBinder. Switching cache files runs requestLoad, then
 * startSaving of the current file, then the saver receiver starting the pending load, and finally
 * the loader receiver installing the new map.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each ICacheWrapper method checks for a null cache first, because onDestroy sets cache to null
 * and the loader receiver replaces it at any time.
 */
public class AudioCacheService extends Service implements
ICacheWrapper
{
    
    //##//////////////////////////////////////////////////////////////////////
    //## Variables ////////////////////////////////////////////////////////////
    //##//////////////////////////////////////////////////////////////////////
    
    
    //## ICacheWrapper
    
    
    ICacheWrapper cache = new AudioCacheMap();
    
    
    //## CacheListener ------------------------------------------------------
    
    
    CacheListener listener = null;
    
    
    //## FileDownloader -----------------------------------------------------
    
    
    private FileDownloaderReceiver downloaderReceiver  = null;
    
    
    //## AudioCacheSaver ----------------------------------------------------
    
    
    private AudioCacheSaverReceiver saverReceiver = null;
    
    
    //## AudioCacheLoader ---------------------------------------------------
    
    
    private AudioCacheLoaderReceiver loaderReceiver  = null;
    
    
    private final Handler   handler       = new Handler();
    
    
    /**
     * Set true by startLoading; cleared by the loader receiver when a result arrives, and by
     * onCreate and onDestroy.
     */
    boolean     loading     = false;
    
    
    /**
     * Null until onCreate sets it to "". startLoading refuses a path equal to it, so the same file
     * is never requested twice while its load is running, and the loader receiver ignores results
     * for any other file.
     */
    String           loadingFile;
        
    
    /**
     * Set only by the loader receiver on success. requestLoad compares against it to decide
     * whether to save first, and onDestroy saves under this name; while it is "" nothing is
     * loaded, and startSaving skips the empty name.
     */
    String           loadedFile  = "";
    
    
    /**
     * Set by startSaving; cleared by the saver receiver, onCreate and onDestroy.
     */
    boolean     saving      = false;
    
    
    /**
     * Null until onCreate sets it to "". It plays the same role for saves that loadingFile plays
     * for loads: duplicate saves are refused and results for other files are ignored.
     */
    String          savingFile;
    
    
    /**
     * Set only by requestLoad to name the file to load once the current save finishes. The saver
     * receiver starts it; startLoading and the loader receiver clear it when the same file is
     * handled.
     */
    String pendingFile = "";
    
    
    //##//////////////////////////////////////////////////////////////////////
    //## Methods //////////////////////////////////////////////////////////////
    //##//////////////////////////////////////////////////////////////////////
    
    
    void broadcastCancelled(String fileName)
    {
        // Sent for both canceled loads and canceled saves, so only the FILENAME extra tells them
        // apart.
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.CANCELLED");
        // An intent with a category only matches filters that list that category, as the filters
        // built in onCreate do for incoming actions.
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
    
    
    void broadcastDeleted(String fromUri, String toPath)
    {
        // Tells listeners that the cached copy of fromUri at toPath was deleted.
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FROM_URI", fromUri);
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.TO_PATH",  toPath);
        sendBroadcast(broadcast);
    }
    
    
    void broadcastDownloaded(
    String fromUri, String toPath, boolean autoplay)
    {
        // The extras mirror those of the ALREADY_IN_CACHE broadcast in startDownload, so a client
        // can handle a fresh download and a cached file the same way, including autoplay.
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FROM_URI", fromUri);
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.TO_PATH",  toPath);
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }
    
    
    void broadcastDownloadError(String fromUri, String errorMsg)
    {
        
        //  Inform other Activities and Services that an error has
        //  occurred.
        Intent broadcast = new Intent();
        // broadcastError and broadcastFileError use the same ERROR action; this variant alone adds
        // ERROR_MESSAGE, and its FILE extra holds the source URI.
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.ERROR_MESSAGE", errorMsg);
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILE", fromUri);
        sendBroadcast(broadcast);
        
        
    }
    
    
    void broadcastDownloading(
    String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FROM_URI", fromUri);
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.TO_PATH",  toPath);
        sendBroadcast(broadcast);
    }
    
    
    void broadcastError()
    {
        
        //  Inform other Activities and Services that an error has
        //  occurred.
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // An empty FILE value marks an error that is tied to no particular file, as sent for load
        // and save failures.
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILE", "");
        sendBroadcast(broadcast);
        
        
    }
        
    
    void broadcastFileError(String fileName)
    {
        
        //  Inform other Activities and Services that an error has
        //  occurred.
        Intent broadcast = new Intent();
        // Same action as broadcastError, but FILE names the file and no message is added.
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILE", fileName);
        sendBroadcast(broadcast);
        
        
    }
    
    
    void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    
    
    void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    
    
    void broadcastStatusChange(String fromUri, DownloadStatus status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The status is sent as its enum constant name, so receivers get a string they can map
        // back with DownloadStatus.valueOf.
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.STATUS", status.name());
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }
    
    
    /**
     *  Cache ---------------------------------------------------------------
     */
    
    
    @Override
    public String createFilePath(String fromUri)
    {
        // This and the lookups below return neutral values ("", CacheItem.empty(),
        // DownloadStatus.NONE, false) instead of throwing once cache is null.
        return this.cache != null ? this.cache.createFilePath(fromUri) : "";
    }
    
    
    @Override
    public CacheItem findItem(String uri)
    {
        return this.cache != null ? this.cache.findItem(uri) : CacheItem.empty();
    }
    
    
    @Override
    public String getAudioCacheDir()
    {
        return this.cache != null ? this.cache.getAudioCacheDir() : "";
    }
    
    
    @Override
    public String getItemKey(String uri)
    {
        return this.cache != null ? this.cache.getItemKey(uri) : "";
    }
    
    
    @Override
    public String getItemPath(String uri)
    {
        return this.cache != null ? this.cache.getItemPath(uri) : "";
    }
    
    
    @Override
    public DownloadStatus getStatus(String uri)
    {
        return this.cache != null ? this.cache.getStatus(uri) : DownloadStatus.NONE;
    }
    
    
    @Override
    public boolean hasItem(String uri)
    {
        return this.cache != null ? this.cache.hasItem(uri) : false;
    }
    
    
    @Override
    public boolean isCached(String uri)
    {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }
    
    
    /**
     *  CacheListener -------------------------------------------------------
     */
    
    
    @Override
    public void setListener(CacheListener listener)
    {
        // Stores the listener on the service only; it is not passed on to cache, which keeps the
        // listener given to it in onCreate or by the loader receiver.
        this.listener = listener;
    }
    
    
    /**
     *  Cache Modifiers -----------------------------------------------------
     */
    
    
    /**
     *  setItemComplete: Mark the item as either complete or incomplete.
     *   @param 'isComplete' -- True if complete, false otherwise.
     */
    @Override
    public void setItemComplete(String fromUri, boolean isComplete)
    {
        // This and the other modifiers silently do nothing when cache is null.
        if (
        this.cache != null)
        {
            this.cache.setItemComplete(fromUri, isComplete);
        }
    }
    
    
    @Override
    public void setItemPath(String uri, String filePath)
    {
        if (
        this.cache != null)
        {
            this.cache.setItemPath(uri, filePath);
        }
    }
    
    
    @Override
    public void setItemSize(String uri, int fileSize)
    {
        if (
        this.cache != null)
        {
            this.cache.setItemSize(uri, fileSize);
        }
    }
    
    
    @Override
    public void setItemStatusAt(String startsWith, int statusIndex, DownloadStatus status)
    {
        if (
        this.cache != null)
        {
            // Passed straight through; how startsWith and statusIndex select items is decided by
            // the cache implementation.
            this.cache.setItemStatusAt(startsWith, statusIndex, status);
        }
    }
    
    
    /**
     *  Sets the download status of the CacheItem for the given URI.
     *   @param 'status' -- The new download status.
     *  @see    DownloadStatus
     */
    @Override
    public void setStatus(String fromUri, DownloadStatus status)
    {
        if (
        this.cache != null)
        {
            this.cache.setStatus(fromUri, status);
        }
        
    }
    
    
    /**
     * Returns true when the file was found already on disk or a download was queued, and false for
     * a missing cache, an empty URI, or no network connection.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay)
    {
        if (
        this.cache == null || fromUri == null || fromUri.length() == 0)
        {
            return false;
        }
        
        //  If the file already exists and we're not
        //  overwriting, stop downloading.
        if (
        !overwrite && this.cache.isCached(fromUri))
        {
            // A cached entry alone is not enough: if its file is gone from disk, the code falls
            // through and downloads the file again.
            String  toPath  = this.cache.getItemPath(fromUri);
            File    file    = new File(toPath);
            
            if (
            file.exists())
            {
            
                // READY plus ALREADY_IN_CACHE lets the caller use the file at once, with the same
                // extras a completed download would carry.
                this.cache.setStatus(fromUri, DownloadStatus.READY);
                
                //  Signal whoever is using the cache that the
                //  file is already downloaded.
                Intent broadcast = new Intent();
                broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FROM_URI", fromUri);
                broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.TO_PATH",  toPath);
                broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                
                return true;
                
            }
        }
        
        //  If we are connected send the intent to download the file.
        if (
        NetworkUtil.isConnected())
        {
            
            // The item stays QUEUED until the downloader reports DOWNLOADING through
            // FileDownloaderReceiver; cancelDownload does nothing while it is QUEUED.
            this.cache.setStatus(fromUri, DownloadStatus.QUEUED);
            
            File toDir = new File(this.cache.getAudioCacheDir());
            // The cache directory is created before the download starts, and any existing
            // directories are left as they are.
            toDir.mkdirs();
            
            String toPath = this.cache.createFilePath(fromUri);
            
            // The path is stored on the item before the intent is built, so the TO_PATH extra
            // below reads it back from the cache and the receivers find the same path later.
            this.cache.setItemPath(fromUri, toPath);
            
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI",      fromUri);
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.TO_PATH",       this.cache.getItemPath(fromUri));
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.AUTOPLAY",      autoplay);
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.OVERWRITE",     false);
            
            ArrayList<String> mimes   = new ArrayList<String>();
            mimes.add("text/html");
            intent.putStringArrayListExtra("com.garvario.aghanitarabiaclassic.extra.UNACCEPTABLE_MIME_TYPES", mimes);
            
            startService(intent);
           
            return true;
            
        }
        
        //  Not connected, nothing is queued.
        return false;
        
    }
    
    
    /**
     *  Android Service Methods ---------------------------------------------
     */
    
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service, through which clients call methods
        // such as startDownload and requestLoad directly.
        return new ServiceBinder(this);
    }
    
    
    @Override
    public void onCreate()
    {
        
        // The field initializer already creates a map, so this only replaces a null cache or the
        // shared EMPTY instance with one this service can change.
        if (
        this.cache == null || this.cache == AudioCacheMap.EMPTY)
        {
            this.cache = new AudioCacheMap();
            
        }
        
        // Cache changes are reported through ServiceCacheListener until the loader receiver
        // installs a map with its own listener.
        this.cache.setListener(new ServiceCacheListener(this));
        
        // Must run before startDownload or deleteItem call NetworkUtil.isConnected.
        NetworkUtil.init(this);
        
        if (
        this.downloaderReceiver == null)
        {
        
            // The actions added to each filter must match the branches in the matching receiver;
            // an action left out here is never delivered to it.
            IntentFilter filter = new IntentFilter("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
        
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            
            if (
            this.downloaderReceiver != null)
            {
                registerLocalReceiver(this.downloaderReceiver, filter);
                
            }
            
        }
        
        if (
        this.saverReceiver == null)
        {
            
            IntentFilter filter = new IntentFilter("com.garvario.aghanitarabiaclassic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvario.aghanitarabiaclassic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvario.aghanitarabiaclassic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            
            if (
            this.saverReceiver != null)
            {
            
                registerLocalReceiver(this.saverReceiver, filter);
                
                // Registration resets the saving state, so a save name left over in the fields
                // cannot block or match anything.
                this.saving       = false;
                this.savingFile   = "";
            
            }
        }
        
        if (
        this.loaderReceiver == null)
        {
            
            IntentFilter filter = new IntentFilter("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            
            if (
            this.loaderReceiver != null)
            {
                
                registerLocalReceiver(this.loaderReceiver, filter);
                
                // Loading state is reset the same way when the loader receiver is registered.
                this.loading        = false;
                this.loadingFile    = "";
                
            }
        }
        
    }
    
    
    /**
     * From Android 13 (TIRAMISU) the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
     * from reaching these receivers; older versions take no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            this.registerReceiver(receiver, filter);
        }
    }
    
    
    @Override
    public void onDestroy()
    {
        
        // Each receiver is unregistered and nulled, so that a later onCreate registers it again
        // instead of skipping it.
        if (
        this.downloaderReceiver != null)
        {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver  = null;
        }
        
        if (
        this.saverReceiver != null)
        {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver  = null;
            this.saving         = false;
            this.savingFile     = "";
        }
        
        if (
        this.loaderReceiver != null)
        {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading        = false;
            this.loadingFile    = "";
        }
        
        //  Save the cache on our way out.
        startSaving(this.loadedFile);
        
        // startSaving above runs while cache is still set, since it needs the map to parcel; its
        // result arrives after saverReceiver has been unregistered, so this service never hears
        // it.
        if (
        this.cache != null)
        {
            // The listener is detached so the map no longer reports changes to this service once
            // the service is gone.
            this.cache.setListener(null);
        }
        
        this.cache  = null;
        
    }
    
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // later.
        return true;
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        
        // The intent's action selects one branch below; an unknown action does nothing.
        String action = intent.getAction();
        
        //  Start the service.
        if (
        action.equals("com.garvario.aghanitarabiaclassic.AudioCache.action.START"))
        {
            
            //  Nothing else to do.
            
        }
        //  Tell the AudioCacheSaver to save the current cache into
        //  the given file (filename extra).
        else if (
        action.equals("com.garvario.aghanitarabiaclassic.AudioCache.action.SAVE_CACHE"))
        {
            String  fileName  = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            if (
            fileName == null || fileName.length() == 0)
            {
                // Both SAVE_CACHE and LOAD_CACHE fall back to this name when no FILENAME extra is
                // given.
                fileName = "com.garvario.aghanitarabiaclassic_cache.dat";
            }
            // Saving from here neither reads nor changes pendingFile.
            startSaving(fileName);
        }
        //  Tell the AudioCacheLoader to load the given file.
        else if (
        action.equals("com.garvario.aghanitarabiaclassic.AudioCache.action.LOAD_CACHE"))
        {
            String  fileName  = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            if (
            fileName == null || fileName.length() == 0)
            {
                fileName = "com.garvario.aghanitarabiaclassic_cache.dat";
            }
            // This calls startLoading directly, not requestLoad, so the cache loaded at the moment
            // is replaced without being saved first.
            startLoading(fileName);
        }
        else if (
        action.equals("com.garvario.aghanitarabiaclassic.AudioCache.action.SET_ITEM"))
        {
            
            //  Nothing to do.
            
        }
        //  Tell the FileDownloader to start downloading the file and
        //  saving it to the given destination path.
        else if (
        action.equals("com.garvario.aghanitarabiaclassic.AudioCache.action.DOWNLOAD"))
        {
            String  fromUri   = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvario.aghanitarabiaclassic.extra.OVERWRITE", false);
            boolean autoplay  = intent.getBooleanExtra("com.garvario.aghanitarabiaclassic.extra.AUTOPLAY", false);
            // The result of startDownload is not reported back for this action; callers learn the
            // outcome only from the broadcasts.
            startDownload(fromUri, overwrite, autoplay);
        }
        //  Delete the cached file of the given URI.
        else if (
        action.equals("com.garvario.aghanitarabiaclassic.AudioCache.action.DELETE"))
        {
            String  fromUri  = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI");
            // The boolean result is dropped here as well.
            deleteItem(fromUri);
        }
        
        //  The service is not restarted if it gets killed.
        return START_NOT_STICKY;
        
    }
    
    
    //## Others --------------------------------------------------------------
    
    
    /**
     *  cancelDownload: Cancels the download of the given URI if it is
     *  currently downloading.
     * 
     *   @param 'fromUri' -- The URI of the file download to cancel.
     */
    public void cancelDownload(String fromUri)
    {
        if (
        this.cache != null && fromUri != null && fromUri.length() > 0)
        {
            
            // The status is read from the cache, so only items the cache knows about can be
            // canceled.
            DownloadStatus status = this.cache.getStatus(fromUri);
            
            // The condition comes down to status == DOWNLOADING, so an item that is still QUEUED,
            // or in any other status, is left alone.
            if (
            status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING)
            {
                
                // FileDownloader receives the CANCEL action; its CANCELLED broadcast then reaches
                // FileDownloaderReceiver, which sets the status to CANCELLED.
                Intent intent = new Intent("com.garvario.aghanitarabiaclassic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI", fromUri);
                startService(intent);
                
            }
        }
    }
    
    
    /**
     * Returns true only when connected and the URI is cached; when offline it returns false and
     * changes nothing, even for a cached item.
     */
    public boolean deleteItem(String fromUri)
    {
        if (
        this.cache == null || fromUri == null || fromUri.length() == 0)
        {
            return false;
        }
        
        //  If we are connected start a background task
        //  that handles the file.
        if (
        NetworkUtil.isConnected())
        {
            if (
            this.cache.isCached(fromUri))
            {
                
                String toPath = this.cache.getItemPath(fromUri);
                
                if (
                toPath != null && toPath.length() > 0)
                {
                
                    File file = new File(toPath);
                    if (
                    file.exists())
                    {
                        // A file that exists is handed to FileCheckTask, and ExistingFileCallback
                        // decides what happens to it once the task finishes.
                        new FileCheckTask(new ExistingFileCallback(this, fromUri, toPath))
                        .execute(new String[] {toPath});
                    }
                    else
                    {
                        
                        //  The file is not on disk, mark the item
                        //  as incomplete.
                        this.cache.setItemComplete(fromUri, false);
                        // When the file is missing, the item is marked incomplete and set READY,
                        // so a later startDownload fetches it again.
                        this.cache.setStatus(fromUri, DownloadStatus.READY);
                        
                    }
                }
                
                // Returns true even when the item has no stored path and nothing was done.
                return true;
                
            }
        }
        
        //  Not connected or not cached.
        return false;
        
    }
    
    
    void startLoading(String filePath)
    {
        // The check against loadingFile stops a second start for a file already being loaded; a
        // different file can still be started while one load is running.
        if (
        filePath != null && filePath.length() > 0 && this.cache != null && !filePath.equals(this.loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME", filePath);
            
            // The loading state is set before the service starts, so a quick result broadcast
            // finds loadingFile already matching.
            this.loading        = true;
            this.loadingFile    = filePath;
            
            startService(intent);
            
            if (
            filePath.equals(this.pendingFile))
            {
                // For example, a LOAD_CACHE for "b.dat" while "b.dat" is pending clears the
                // pending entry, so the saver receiver does not load it a second time.
                this.pendingFile = "";
            }
        }
    }
    
    
    private void startSaving(String filePath)
    {
        // Skips an empty name, which is how onDestroy does nothing when no cache was ever loaded,
        // and skips a name equal to the save already running.
        if (
        filePath != null && filePath.length() > 0 && this.cache != null && !filePath.equals(this.savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map travels to the saver as a parcelable extra, so cache must be an
            // AudioCacheMap for this cast to succeed.
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME", filePath);
            
            this.saving     = true;
            this.savingFile = filePath;
            
            startService(intent);
        }
    }
    
    
    /**
     *  Loads the given cache file.  If another cache file is loaded,
     *  it is saved first and the given file is loaded afterwards.
     * 
     *   @param 'filePath' -- The file name of the cache.
     */
    public void requestLoad(String filePath)
    {
        // Three cases: with nothing loaded the file loads at once; a different file is queued in
        // pendingFile while the current one is saved; the file already loaded only clears any
        // pending request.
        if (
        filePath != null && filePath.length() > 0)
        {
            if (
            this.loadedFile == null || this.loadedFile.length() == 0)
            {
                startLoading(filePath);
            }
            else if (
            !filePath.equals(this.loadedFile))
            {
                // For example, with "a.dat" loaded, requestLoad("b.dat") stores "b.dat" and saves
                // "a.dat"; AudioCacheSaverReceiver then loads "b.dat".
                this.pendingFile    = filePath;
                startSaving(this.loadedFile);
                
            }
            else
            {
                this.pendingFile = "";
            }
        }
    }
    
    
}
