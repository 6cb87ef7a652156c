/*
 * Applies FileDownloader's progress broadcasts to the owning service's cache and passes most of
 * them on under AudioCache actions. Every branch ignores URIs the current cache does not hold. A
 * download that starts sets its status to DOWNLOADING and is rebroadcast with its target path. A
 * finished one is marked complete and DOWNLOADED and rebroadcast with its autoplay flag. A
 * canceled one only gets CANCELLED status, while an error sets ERROR and sends one of two error
 * broadcasts depending on whether a message came with it.
 */
package com.garvario.aghanitarabiaclassic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
        
            

    //## Constructors ////////////////////////////////////////////////////
    
    
    public FileDownloaderReceiver(AudioCacheService service)
    {
        // The receiver keeps no state of its own and reaches the cache through service.cache each
        // time, so a map swapped in by the loader receiver is used at once.
        this.service = service;
    }


    //## Variables ///////////////////////////////////////////////////////


    final AudioCacheService service;


    //## Methods /////////////////////////////////////////////////////////
    
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String        action        = intent.getAction();
        
        //  Item has begun downloading.
        if ("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri    = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI");
            
            // The hasItem check drops results for URIs that are not in the current cache, for
            // example after a different cache file was loaded while the download ran.
            if (
            fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri))
            {
                String  toPath   = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.TO_PATH");
                
                this.service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                
                // The target path is passed on exactly as the downloader sent it.
                this.service.broadcastDownloading(fromUri, toPath);
                
            }
        }
        
        //  Item finished downloading.
        if ("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String fromUri    = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI");
            
            if (
            fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri))
            {
                String  toPath   = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.TO_PATH");
                
                // Marking the item complete is what lets a later startDownload without overwrite
                // find it through isCached and skip downloading again.
                this.service.cache.setItemComplete(fromUri, true);
                this.service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
                
                // The autoplay flag that startDownload put on the download intent comes back here
                // and is passed on to the DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("com.garvario.aghanitarabiaclassic.extra.AUTOPLAY", false);
                
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
                
            }
        }
        //  File download was cancelled.
        else if ("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri    = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI");
            
            if (
            fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri))
            {
                // A cancel is recorded in the status only; no AudioCache broadcast is sent for it.
                this.service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
            }
        }
        //  Error while downloading.
        else if ("com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri    = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FROM_URI");
            
            if (
            fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri))
            {
                this.service.cache.setStatus(fromUri, DownloadStatus.ERROR);
                
                String  errorMsg    = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.ERROR_MESSAGE");
                
                // With no message, broadcastError sends an empty FILE extra and the URI is lost;
                // with a message, broadcastDownloadError sends both the URI and the text.
                if (
                errorMsg == null || errorMsg.length() == 0)
                {
                    this.service.broadcastError();
                }
                else
                {
                    this.service.broadcastDownloadError(fromUri, errorMsg);
                }
            }
        }
        
    }
    
    
}
