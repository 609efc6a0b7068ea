package com.mivorio.dev27966.app207444;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage checks the cache service and the screens' cache sync tasks make. Each
 * check asks the system at the moment it is called.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * The callers hold no Context, so the checks use the application the process runs, as
     * ActivityThread knows it. Null when no application is running.
     */
    static Context appContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static ConnectivityManager connectivityManager() {
        Context context = appContext();
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = connectivityManager();
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * A network is there to be used, though it may still be connecting.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    /**
     * A network is connected and can pass data.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * The connected network is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Downloads are allowed on a connected network that is not roaming.
     */
    public static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && !info.isRoaming();
    }

    /**
     * Downloads start by themselves only on a connected network that is not metered.
     */
    public static boolean isAutoDownload() {
        ConnectivityManager cm = connectivityManager();
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && !cm.isActiveNetworkMetered();
    }

    /**
     * Cached copies are kept while a network is connected or connecting.
     */
    public static boolean isKeepCache() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The storage media is mounted and writable (the caller's "mediaMounted").
     */
    public static boolean isMediaAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
