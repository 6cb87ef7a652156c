package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

/**
 * Reads the app's private file named by FILENAME, as AudioCacheSaver wrote it, and broadcasts
 * LOADED with the map in AUDIO_CACHE. A file that does not exist yet loads as an empty map; an
 * unreadable one gives ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    
    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }
    
    
    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent)
    {
        String        fileName = intent.getStringExtra("com.garvario.aghanitarabiaclassic.extra.FILENAME");
        AudioCacheMap cache    = null;
        
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName)))
        {
            cache = new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readObject());
        }
        catch (FileNotFoundException e)
        {
            cache = new AudioCacheMap();
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            e.printStackTrace();
        }
        
        Intent broadcast = new Intent();
        broadcast.setAction(  "com.garvario.aghanitarabiaclassic.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(   "com.garvario.aghanitarabiaclassic.extra.FILENAME", fileName);
        if (cache != null)
        {
            broadcast.putExtra("com.garvario.aghanitarabiaclassic.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
    
}
