/*
 * Applies the results that the cache saver reports by broadcast to the owning AudioCacheService
 * and continues any queued cache switch. Each action is acted on only when its FILENAME extra
 * equals service.savingFile, which startSaving set. After rebroadcasting the outcome and clearing
 * the saving flags, every branch starts loading service.pendingFile if requestLoad left one. The
 * next load therefore begins whether the save succeeded, was canceled or failed.
 */
package com.garvario.aghanitarabiaclassic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    
    

    //## Constructors ////////////////////////////////////////////////////


    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        // The receiver keeps no state of its own and works only through this service's fields and
        // methods.
        this.service = service;
    }


    //## Variables ///////////////////////////////////////////////////////


    final AudioCacheService service;


    //## Methods /////////////////////////////////////////////////////////
    
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String        action        = intent.getAction();
        
        //  Cache has finished saving to disk.  
        if ("com.garvario.aghanitarabiaclassic.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String  fileName    = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            
            // A result for any other file than the one being saved is dropped and leaves
            // pendingFile untouched.
            if (
            fileName == null || !fileName.equals(this.service.savingFile))
            {
                return; //  Not the file being saved.
            }
            
            this.service.broadcastSaved(fileName);
            
            // The saving state is cleared before the pending load is started, so the service is no
            // longer marked as saving by the time loading begins.
            this.service.saving     = false;
            this.service.savingFile = "";
            
            if (
            this.service.pendingFile != null && this.service.pendingFile.length() > 0)
            {
                // For example, requestLoad("b.dat") while "a.dat" is loaded sets pendingFile to
                // "b.dat" and saves "a.dat"; the SAVED result for "a.dat" arrives here and starts
                // loading "b.dat".
                this.service.startLoading(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }
        //  Cache saving has been canceled.
        else if ("com.garvario.aghanitarabiaclassic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            
            if (
            fileName == null || !fileName.equals(this.service.savingFile))
            {
                return; //  Not the file being saved.
            }
            
            // The same CANCELLED action is sent for a canceled load, so only the FILENAME extra
            // tells listeners which file it concerned.
            this.service.broadcastCancelled(fileName);
            
            this.service.saving     = false;
            this.service.savingFile = "";
            
            // A queued load still goes ahead after a canceled save, so the cache is replaced even
            // though the old one was not written.
            if (
            this.service.pendingFile != null && this.service.pendingFile.length() > 0)
            {
                this.service.startLoading(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }
        //  Error while saving the file.
        else if ("com.garvario.aghanitarabiaclassic.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
            
            if (
            fileName == null || !fileName.equals(this.service.savingFile))
            {
                return; //  Not the file being saved.
            }
            
            this.service.broadcastError();
            
            this.service.saving     = false;
            this.service.savingFile = "";
            
            // The same happens after a failed save: the pending file is loaded regardless of the
            // error.
            if (
            this.service.pendingFile != null && this.service.pendingFile.length() > 0)
            {
                this.service.startLoading(this.service.pendingFile);
                this.service.pendingFile = "";
            }
        }
        
    }
    
    
}
