/*
 * Keeps URI-keyed CacheItems in a LinkedHashMap and answers every lookup through findItem, which
 * substitutes the shared empty item so getters never see null. Only setStatus adds items. The
 * other setters change an existing item and do nothing for an unknown URI. Status changes are the
 * only thing reported to the single attached listener. Item keys and cached file names both come
 * from the SHA-1 of the URI, and writeToParcel and CREATOR must keep one field order.
 */
package com.garvario.aghanitarabiaclassic;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URI, in the order the URIs were added. It is made without a
 * Context, so its folder comes from android.os.Environment. It travels between the services as a
 * Parcelable, and AudioCacheSaver and AudioCacheLoader keep its items in a file.
 */
public class AudioCacheMap implements ICacheWrapper, Parcelable
{
    
    /**
     * Shared stand-in for "no cache". AudioCacheService replaces it with a new map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    
    
    /**
     * Package-visible so AudioCacheSaver can serialize the map directly; insertion order is what
     * setItemStatusAt counts in and what the parcel preserves.
     */
    final LinkedHashMap<String, CacheItem> items;
    
    
    /**
     * setListener replaces it, and it is not written to the parcel, so a map rebuilt by CREATOR
     * starts with no listener.
     */
    private CacheListener listener = null;
    
    
    public AudioCacheMap()
    {
        this(new LinkedHashMap<String, CacheItem>());
    }
    
    
    /**
     * Wraps the given map as is, without copying, as AudioCacheLoader does with the map it reads
     * back.
     */
    AudioCacheMap(LinkedHashMap<String, CacheItem> items)
    {
        this.items = items;
    }
    
    
    @Override
    public String createFilePath(String fromUri)
    {
        // For a URI whose last segment is song.mp3, lastIndexOf finds the dot at 4 and the
        // extension is .mp3, giving the cache folder plus 40 hex digits plus .mp3. No dot, or no
        // path, gives no extension; x.tar.gz keeps only .gz.
        String name       = Uri.parse(fromUri).getLastPathSegment();
        int    dot        = name != null ? name.lastIndexOf('.') : -1;
        String extension  = dot >= 0 ? name.substring(dot) : "";
        return new File(getAudioCacheDir(), digest(fromUri) + extension).getPath();
    }
    
    
    @Override
    public CacheItem findItem(String uri)
    {
        CacheItem item = this.items.get(uri);
        // An unknown URI gets the empty item: key and path empty, size 0, not complete, status
        // NONE.
        return item != null ? item : CacheItem.empty();
    }
    
    
    @Override
    public String getAudioCacheDir()
    {
        // Resolves to Android/data/com.garvario.aghanitarabiaclassic/files/Music under the
        // external storage root.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.garvario.aghanitarabiaclassic/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }
    
    
    @Override
    public String getItemKey(String uri)
    {
        return findItem(uri).key;
    }
    
    
    @Override
    public String getItemPath(String uri)
    {
        return findItem(uri).filePath;
    }
    
    
    @Override
    public DownloadStatus getStatus(String uri)
    {
        return findItem(uri).status;
    }
    
    
    @Override
    public boolean hasItem(String uri)
    {
        return this.items.containsKey(uri);
    }
    
    
    @Override
    public boolean isCached(String uri)
    {
        return findItem(uri).complete;
    }
    
    
    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }
    
    
    @Override
    public void setItemComplete(String fromUri, boolean isComplete)
    {
        // Like setItemPath and setItemSize, this neither creates an item nor tells the listener.
        CacheItem item = this.items.get(fromUri);
        if (item != null)
        {
            item.complete = isComplete;
        }
    }
    
    
    @Override
    public void setItemPath(String uri, String filePath)
    {
        CacheItem item = this.items.get(uri);
        if (item != null)
        {
            item.filePath = filePath;
        }
    }
    
    
    @Override
    public void setItemSize(String uri, int fileSize)
    {
        CacheItem item = this.items.get(uri);
        if (item != null)
        {
            item.size = fileSize;
        }
    }
    
    
    /**
     * Among the URIs that start with startsWith, in the order they were added, the one at
     * statusIndex gets the status.
     */
    @Override
    public void setItemStatusAt(String startsWith, int statusIndex, DownloadStatus status)
    {
        int index = 0;
        for (String uri : this.items.keySet())
        {
            // index advances only for matching URIs, because && skips the increment otherwise.
            // With keys a/1, b/1, a/2, prefix a/ and statusIndex 1, the match is a/2; a negative
            // index or one past the matches changes nothing.
            if (uri.startsWith(startsWith) && index++ == statusIndex)
            {
                setStatus(uri, status);
                return;
            }
        }
    }
    
    
    /**
     * Creates the item for a new URI, and tells the listener of the change.
     */
    @Override
    public void setStatus(String fromUri, DownloadStatus status)
    {
        CacheItem item = this.items.get(fromUri);
        if (item == null)
        {
            // A new item's key is the same digest that createFilePath puts in the file name.
            item = new CacheItem(digest(fromUri));
            this.items.put(fromUri, item);
        }
        item.status = status;
        
        if (this.listener != null)
        {
            // Called on every setStatus, even when the status is unchanged.
            this.listener.onStatusChange(fromUri, status);
        }
    }
    
    
    /**
     * A file-name-safe key for the URI: the hex SHA-1 of its text.
     */
    private static String digest(String uri)
    {
        try
        {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8)))
            {
                // %02x prints each of the 20 bytes as two hex digits, negative bytes included, so
                // keys are 40 characters.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    
    //## Parcelable ----------------------------------------------------------
    
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The count goes first so createFromParcel knows how many records to read; each record's
        // fields must stay in this order to match it.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.key);
            out.writeString(item.filePath);
            out.writeInt(item.size);
            out.writeInt(item.complete ? 1 : 0);
            // Written by name, so the parcel does not depend on enum ordinals.
            out.writeString(item.status.name());
        }
    }
    
    
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero yields an empty map; entries go back in parcel order, keeping the
            // original insertion order.
            for (int count = in.readInt(); count > 0; count--)
            {
                String    uri  = in.readString();
                CacheItem item = new CacheItem(in.readString());
                item.filePath  = in.readString();
                item.size      = in.readInt();
                item.complete  = in.readInt() != 0;
                item.status    = DownloadStatus.valueOf(in.readString());
                map.items.put(uri, item);
            }
            return map;
        }
        
        
        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
    
}
