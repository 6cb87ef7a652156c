/*
 * Applies the results that the cache loader reports by broadcast to the shared state of the owning
 * AudioCacheService, writing its package-private fields directly. Each of the three actions is
 * acted on only when its FILENAME extra equals service.loadingFile, which startLoading set. On
 * success the parceled map becomes the service's cache and loadedFile, and a matching pending
 * request is dropped. Every handled outcome is rebroadcast under an AudioCache action and then
 * clears loading and loadingFile, so a later startLoading for the same file is no longer blocked.
 */
package com.garvario.aghanitarabiaclassic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{

    //## Constructors ////////////////////////////////////////////////////


    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        // The receiver keeps no state of its own; everything it reads or changes lives on this
        // service.
        this.service = service;
    }


    //## Variables ///////////////////////////////////////////////////////


    final AudioCacheService service;


    //## Methods /////////////////////////////////////////////////////////
    
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String        action        = intent.getAction();
        
        //  Cache has finished loading.
        if ("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            
            // A result for any other file is dropped, for example a late LOADED for "a.dat" after
            // loading switched to "b.dat", so it cannot replace the cache in use.
            if (
            fileName == null || !fileName.equals(this.service.loadingFile))
            {
                return; //  Not the file being loaded.
            }
            
            this.service.loadedFile  = fileName;
            // The map carried in the broadcast replaces the service's whole cache, including every
            // item status held by the previous map.
            this.service.cache       = (AudioCacheMap) intent.getParcelableExtra("com.garvario.aghanitarabiaclassic.extra.AUDIO_CACHE");
            
            // A pending request for the same file is now satisfied, so it is cleared here and the
            // saver receiver will not start the same load again.
            if (
            fileName.equals(this.service.pendingFile))
            {
                this.service.pendingFile = "";
            }
            
            // The new map gets a LoaderCacheListener here, after it has replaced the old cache.
            this.service.cache.setListener(new LoaderCacheListener(this));
            
            this.service.broadcastLoaded(fileName);
            
            // The flags are cleared only after the broadcast has been sent.
            this.service.loading     = false;
            this.service.loadingFile = "";
        }
        //  Cache loading has been canceled.
        else if ("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            
            if (
            fileName == null || !fileName.equals(this.service.loadingFile))
            {
                return; //  Not the file being loaded.
            }
            
            // The cache and loadedFile stay as they were; only listeners are told, and the loading
            // flags are cleared.
            this.service.broadcastCancelled(fileName);
            
            this.service.loading     = false;
            this.service.loadingFile = "";
        }
        //  Error while loading cache file.
        else if ("com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            
            if (
            fileName == null || !fileName.equals(this.service.loadingFile))
            {
                return; //  Not the file being loaded.
            }
            
            // broadcastError sends an empty FILE extra, so listeners cannot tell from it which
            // cache file failed.
            this.service.broadcastError();
            
            this.service.loading     = false;
            this.service.loadingFile = "";
        }
        
    }
    
    
}
