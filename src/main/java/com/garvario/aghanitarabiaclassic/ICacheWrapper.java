package com.garvario.aghanitarabiaclassic;

/**
 * The audio cache as AudioCacheService and its clients see it: items keyed by URI.
 */
public interface ICacheWrapper
{
    String createFilePath(String fromUri);
    
    CacheItem findItem(String uri);
    
    /**
     * The folder of the cached audio files. Not getCacheDir, which AudioCacheService, a Context,
     * already has with another meaning.
     */
    String getAudioCacheDir();
    
    String getItemKey(String uri);
    
    String getItemPath(String uri);
    
    DownloadStatus getStatus(String uri);
    
    boolean hasItem(String uri);
    
    boolean isCached(String uri);
    
    void setListener(CacheListener listener);
    
    void setItemComplete(String fromUri, boolean isComplete);
    
    void setItemPath(String uri, String filePath);
    
    void setItemSize(String uri, int fileSize);
    
    void setItemStatusAt(String startsWith, int statusIndex, DownloadStatus status);
    
    void setStatus(String fromUri, DownloadStatus status);
}
