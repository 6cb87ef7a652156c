/*
 * Reads the source URI, target path, Accept header, refused MIME types and flags from the start
 * intent, and skips the network when the target already exists and overwrite is off. Otherwise it
 * checks the HTTP status and content type, streams the body into a .part file beside the target
 * and renames it into place. The main thread records a cancelled URI in a volatile field that the
 * copy loop polls. Every broadcast is built by broadcast(), so each carries FROM_URI.
 */
package com.garvario.aghanitarabiaclassic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time on the IntentService worker thread.
 * The data goes to a temporary file that becomes TO_PATH only when complete. Progress goes out as
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED broadcasts. CANCEL is acted on in
 * onStartCommand, because that runs while a download is still running.
 */
public class FileDownloader extends IntentService
{
    
    /**
     * Actions are BROADCAST_PREFIX plus a name, such as DOWNLOADED; extras are EXTRA_PREFIX plus a
     * name, such as FROM_URI.
     */
    private static final String ACTION_CANCEL    = "com.garvario.aghanitarabiaclassic.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.garvario.aghanitarabiaclassic.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX     = "com.garvario.aghanitarabiaclassic.extra.";
    
    
    /**
     * URI of the download that CANCEL asked to stop. Set on the main thread, read on the worker
     * thread.
     */
    private volatile String cancelledUri = null;
    
    
    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Only one URI is held, so a later CANCEL replaces an earlier one.
            this.cancelledUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        }
        // CANCEL is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        
        String            fromUri   = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String            toPath    = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        String            accept    = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
        boolean           autoplay  = intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false);
        boolean           overwrite = intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false);
        ArrayList<String> refused   = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        File              target    = new File(toPath);
        File              part      = new File(toPath + ".part");
        
        // An existing target counts as done: DOWNLOADED goes out with no DOWNLOADING before it and
        // no request made.
        if (!overwrite && target.exists())
        {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        
        sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA_PREFIX + "TO_PATH", toPath));
        
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 304, becomes an IOException and so an
            // ERROR broadcast.
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            
            String type = connection.getContentType();
            // For Audio/MPEG; charset=x the check uses audio/mpeg, the text before the first
            // semicolon, trimmed and lowercased. contains is case sensitive, so listed types match
            // only when written in lowercase.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type: " + type);
            }
            
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                {
                    // Checked after each read, so a read that blocks delays the cancel; the chunk
                    // just read is dropped.
                    if (fromUri.equals(this.cancelledUri))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            
            if (cancelled)
            {
                part.delete();
                // Cleared only once acted on, so a later download of the same URI is not stopped
                // by this cancel.
                this.cancelledUri = null;
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            
            // Both streams are closed by the try block before this, so the part file holds every
            // byte written.
            if (!part.renameTo(target))
            {
                throw new IOException("Cannot write " + toPath);
            }
            
            broadcastDownloaded(fromUri, toPath, autoplay);
        }
        catch (IOException | RuntimeException e)
        {
            part.delete();
            sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every way out of the try, including the cancel return.
                connection.disconnect();
            }
        }
    }
    
    
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA_PREFIX + "TO_PATH", toPath).putExtra(EXTRA_PREFIX + "AUTOPLAY", autoplay));
    }
    
    
    private Intent broadcast(String name, String fromUri)
    {
        // Every broadcast carries the DEFAULT category and FROM_URI, which the receiver uses to
        // find the item.
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
        return broadcast;
    }
    
}
