package com.garvario.aghanitarabiaclassic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks in the background whether a file exists, and hands the answer to the callback on the
 * main thread.
 */
@SuppressWarnings("deprecation")
public class FileCheckTask extends AsyncTask<String, Void, Boolean>
{
    
    private final ExistingFileCallback callback;
    
    
    public FileCheckTask(ExistingFileCallback callback)
    {
        this.callback = callback;
    }
    
    
    @Override
    protected Boolean doInBackground(String... paths)
    {
        return paths.length > 0 && new File(paths[0]).exists();
    }
    
    
    @Override
    protected void onPostExecute(Boolean exists)
    {
        this.callback.onFileChecked(exists);
    }
    
}
