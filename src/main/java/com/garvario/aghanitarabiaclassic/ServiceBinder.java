package com.garvario.aghanitarabiaclassic;

import android.os.Binder;

/**
 * What AudioCacheService.onBind gives a client: the service itself, whose ICacheWrapper calls
 * and setListener the client then uses.
 */
public class ServiceBinder extends Binder
{
    
    private final AudioCacheService service;
    
    
    public ServiceBinder(AudioCacheService service)
    {
        this.service = service;
    }
    
    
    public AudioCacheService getService()
    {
        return this.service;
    }
    
}
