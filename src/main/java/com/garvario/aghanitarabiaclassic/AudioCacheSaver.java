/*
 * Serializes the map's raw LinkedHashMap of items to a private app file on the IntentService
 * worker thread and reports the outcome by broadcast, echoing the file name so the receiver can
 * match it to the save in progress.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE into the app's private file named by FILENAME,
 * then broadcasts SAVED, or ERROR when it cannot. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService
{
    
    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String        fileName = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
        AudioCacheMap cache    = intent.getParcelableExtra("com.garvario.aghanitarabiaclassic.extra.AUDIO_CACHE");
        // Stays ERROR unless writeObject returns; a missing map or an empty name never opens a
        // file.
        String        result   = "ERROR";
        
        if (cache != null && fileName != null && fileName.length() > 0)
        {
            try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE)))
            {
                // Writing items rather than the AudioCacheMap leaves the listener out; the loader
                // wraps the map again.
                out.writeObject(cache.items);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
    
}
