package com.garvario.aghanitarabiaclassic;

/**
 * Told by the cache map each time an item's status changes.
 */
public interface CacheListener
{
    void onStatusChange(String uri, DownloadStatus status);
}
