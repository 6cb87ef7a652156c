package com.garvario.aghanitarabiaclassic;

import java.io.File;

/**
 * Ends a delete that FileCheckTask checked: an existing file is deleted and DELETED broadcast,
 * or ERROR when it cannot be deleted. Either way a file no longer there leaves the item
 * incomplete and READY.
 */
public class ExistingFileCallback
{
    
    private final AudioCacheService service;
    private final String            fromUri;
    private final String            toPath;
    
    
    public ExistingFileCallback(AudioCacheService service, String fromUri, String toPath)
    {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath  = toPath;
    }
    
    
    void onFileChecked(boolean exists)
    {
        if (exists && !new File(this.toPath).delete())
        {
            this.service.broadcastFileError(this.toPath);
            return;
        }
        
        this.service.setItemComplete(this.fromUri, false);
        this.service.setStatus(this.fromUri, DownloadStatus.READY);
        
        if (exists)
        {
            this.service.broadcastDeleted(this.fromUri, this.toPath);
        }
    }
    
}
