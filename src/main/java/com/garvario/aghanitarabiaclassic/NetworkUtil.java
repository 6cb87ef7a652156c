package com.garvario.aghanitarabiaclassic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, for callers that hold no Context. AudioCacheService hands it the
 * application's Context in onCreate.
 */
public class NetworkUtil
{
    
    private static Context context = null;
    
    
    static void init(Context context)
    {
        NetworkUtil.context = context.getApplicationContext();
    }
    
    
    /**
     * True when the active network is connected; false with no network, or before init.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected()
    {
        if (context == null)
        {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
    
}
