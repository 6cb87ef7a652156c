package com.garvario.aghanitarabiaclassic;

import java.io.Serializable;

/**
 * One cached URI: the key that names its file, the file's path and size, whether the file is
 * complete, and its download status.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private static final CacheItem EMPTY = new CacheItem("");
    
    final String    key;
    String          filePath    = "";
    int             size        = 0;
    boolean         complete    = false;
    DownloadStatus  status      = DownloadStatus.NONE;
    
    
    CacheItem(String key)
    {
        this.key = key;
    }
    
    
    /**
     * Stands for a URI that the cache does not hold.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
