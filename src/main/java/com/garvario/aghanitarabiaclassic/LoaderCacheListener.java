package com.garvario.aghanitarabiaclassic;

/**
 * The listener of a map that a load put in place: status changes go through the loader
 * receiver's service, as with ServiceCacheListener.
 */
public class LoaderCacheListener extends ServiceCacheListener
{
    
    public LoaderCacheListener(AudioCacheLoaderReceiver receiver)
    {
        super(receiver.service);
    }
    
}
