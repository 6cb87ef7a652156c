package com.garvario.aghanitarabiaclassic;

/**
 * Sends each status change of the service's cache out as a STATUS_CHANGE broadcast, and on to
 * the listener that a bound client set, if any.
 */
public class ServiceCacheListener implements CacheListener
{
    
    private final AudioCacheService service;
    
    
    public ServiceCacheListener(AudioCacheService service)
    {
        this.service = service;
    }
    
    
    @Override
    public void onStatusChange(String uri, DownloadStatus status)
    {
        this.service.broadcastStatusChange(uri, status);
        
        if (this.service.listener != null)
        {
            this.service.listener.onStatusChange(uri, status);
        }
    }
    
}
