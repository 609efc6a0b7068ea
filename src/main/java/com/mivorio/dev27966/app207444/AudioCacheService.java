/*
 * Keeps a map of cached audio entries keyed by url for one named cache file, and drives the other
 * services that download files and load, save and update those maps. Requests arrive as
 * onStartCommand actions or as direct calls from a bound client. Results come back as local
 * broadcasts to four inner receivers, which update the current map, the pending-url set, the
 * active-download counter and the save and load bookkeeping, then send their own AudioCache
 * broadcasts. A static registry maps cache file names to maps, and a map is registered before the
 * saver is started with only its name. Each started download raises a foreground notification, and
 * when the counter falls to zero the map is saved if it changed and the notification is removed.
 */
package com.mivorio.dev27966.app207444;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev27966.app207444.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every field below is used by both the public methods and the inner receivers.
 * LocalBroadcastManager delivers broadcasts on the main thread, so receiver updates run on the
 * thread that normally calls the public methods.
 */
public class AudioCacheService extends Service implements CacheServiceHandle {
    /**
     * The four receiver fields are created and registered in onCreate and unregistered and nulled
     * in onDestroy. Their null checks keep each receiver from being registered twice.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast this class sends goes through it, so they reach only
     * receivers registered in this app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created lazily by notificationBuilder() and then reused, so download() and the PROGRESS
     * handler change the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up by one in showForegroundNotification and down by one when a counted download
     * finishes, is cancelled or fails. Reaching zero or below resets it to zero, triggers
     * saveIfChanged and stops the foreground state.
     */
    private int activeDownloads;
    /**
     * Set to the current time by the status listener and after a load or merge. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Only a SAVED reply for the file being saved moves this value, and it is set to the start
     * time of that save.
     */
    private long lastSaveTime;
    /**
     * Recorded when a save starts and copied into lastSaveTime once that save is confirmed.
     */
    private long savingStartTime;
    /**
     * Name of the cache file whose map is in cache. Empty means none has been chosen yet, which
     * switchFile handles on its own path. download() and cancelDownload() send it to the
     * downloader.
     */
    private String currentFilename = "";
    /**
     * A cache file to load once the current save ends. Each saver reply (saved, cancelled or
     * error) starts loading it, and startLoading clears it when it starts that name.
     */
    private String queuedFilename = "";
    /**
     * Name of the file now being saved. It blocks a second save of the same name, and saver
     * replies for any other name are ignored. It is reset to empty when the save ends and when the
     * saver receiver is registered or unregistered.
     */
    private String savingFilename;
    /**
     * Name of the file now being loaded. It blocks a repeated load of the same name, and
     * cancelled, not-found and error replies are handled only when they match it.
     */
    private String loadingFilename;
    /**
     * Urls with a download in flight. The set is created on first use and set back to null as soon
     * as it empties, so null and empty mean the same thing to isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every map this class creates or adopts. It turns the result of a map's delete into
     * a DELETED broadcast or an ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                // The error message is the unable_to_delete_file string with the path formatted
                // into it, and it is sent under the key.
                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
            }

        }
    };
    /**
     * The map of the current cache file. switchCache and a merge-and-delete load replace it, and
     * onDestroy sets it to null. Most public methods check it for null first and then do nothing
     * or return an empty value.
     */
    private AudioCacheMap cache;
    /**
     * When set, it is told about each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheServiceHandle.StatusListener externalListener;
    /**
     * Attached to whichever map is current, so that every state change made through the map
     * reaches the broadcast below.
     */
    private CacheServiceHandle.StatusListener cacheStatusListener;
    /**
     * Static, so all instances of this class share it. It is created on first registration as a
     * ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * First constructor argument for every AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Creates a map at construction, so cache is never null before onCreate. The status listener
     * is built here because it refers to this instance.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        this.cacheStatusListener = new CacheServiceHandle.StatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItemState status) {
                // This timestamp makes hasUnsavedChanges true until a save that started later is
                // confirmed.
                AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The state is sent as its enum constant name, so a receiver can read it back with
                // CacheItemState.valueOf.
                broadcast.putExtra("com.mivorio.dev27966.app207444.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILE", filename);
                AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                if (AudioCacheService.this.externalListener != null) {
                    AudioCacheService.this.externalListener.onStatusChanged(filename, status);
                }

            }
        };
    }

    /**
     * Built once with the same channel id as onCreate. setOnlyAlertOnce keeps the repeated
     * progress updates from alerting again, and setOngoing keeps the notification from being
     * dismissed while downloads run.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name that is already being saved.
     * The intent carries only the file name, and the map is registered under that name first.
     * startForegroundService means the saver must call startForeground soon after it starts on
     * Android O and later.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    saveIntent.putExtra("com.mivorio.dev27966.app207444.extra.FILENAME", filename);
                    savingFilename = filename;
                    // The start time is taken here rather than when the save completes. Example: a
                    // save starts at 1000 ms and a change arrives at 1500 ms. SAVED then sets
                    // lastSaveTime to 1000, so 1500 > 1000 still counts as unsaved.
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name or for the name already loading. The loader is started
     * with plain startService, and the result comes back to AudioCacheLoaderReceiver. Starting the
     * queued name here removes it from the queue, so a save reply will not start it again.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev27966.app207444.extra.FILENAME", filename);
                loadingFilename = filename;
                this.startService(loadIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Every status change stamps lastActivityTime, and a SAVED reply for the file being saved
     * sets lastSaveTime to the time that save started. Example: a change at 5000 ms with the last
     * confirmed save started at 4000 ms gives true; a save started later at 6000 ms makes it false.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename. When no file has been chosen yet, startSaving gets an empty
     * name and does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Saves without checking for changes, and is called by switchFile before it leaves the current
     * file.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Always saves the current map, under whatever name is given. Example: SAVE_CACHE naming "b"
     * while "a" is current writes the map of "a" under "b" and registers it as "b".
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Makes filename the current cache file. If no map is registered for it, a new map becomes
     * current at once and the stored file is loaded in the background. If a map is registered, the
     * listeners are moved onto it. Either way, when merge is set temp.mergeFrom(cache) runs before
     * the switch, so the previous map's entries are carried over.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap temp = getCache(filename);
        if (temp == null) {
            // The new map stays empty until the loader answers. Downloads and state changes made
            // before that go into this map.
            temp = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (merge && cache != null) {
                temp.mergeFrom(cache);
            }
            cache = temp;
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            // When the LOADED reply for this name arrives, the loader receiver calls switchCache
            // again with merge. If a different map is registered under the name by then, it takes
            // over and gets the entries added to this map in the meantime.
            startLoading(filename);
        } else {
            // The registry is static and onDestroy clears the listeners of the map it held, so a
            // map found here may have none. Attaching them again restores delete and status
            // broadcasts.
            temp.deleteListener = deleteListener;
            temp.statusListener = cacheStatusListener;
            if (merge && cache != null) {
                // This check keeps a map from being merged into itself when the current map is the
                // registered one.
                if (temp != cache) {
                    temp.mergeFrom(cache);
                }
            }
            cache = temp;
        }
        // Updated last. From here on, download intents carry this name, and downloader replies are
        // compared with it.
        currentFilename = filename;
    }

    /**
     * The ArraySet is created on the first add. A url that is already pending is not added twice.
     */
    private void addPending(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }

    /**
     * Null-safe: a null key or a null set gives false.
     */
    final boolean isPending(String cacheKey) {
        return pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey);
    }

    /**
     * Each call counts one more download. startForeground with the same id each time replaces the
     * one notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Carries the url key and the local path. ALREADY_IN_CACHE and DELETED use the same two
     * extras, so listeners tell them apart only by the action.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only by download() when the entry is cached and its file exists on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Called by the map's delete listener and by the deleteCached callback.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Callers pass the url key as the first argument, so the FILE extra holds that key.
     */
    final void broadcastError(String path, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILE", path);
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries no message and an empty FILE. Loader errors, saver errors and downloader errors
     * without a message all use it.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the cache file name in FILENAME. It is sent after a normal load of the current file
     * and after a merge-and-delete.
     */
    final void broadcastLoaded(String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILENAME", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both a cancelled load and a cancelled save, so a listener cannot tell the two apart
     * by action alone.
     */
    final void broadcastCancelled(String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILENAME", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An empty or null name is ignored. ConcurrentHashMap rejects null values, so a null map
     * removes the name instead of storing null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }

        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or for a name with no
     * map.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences, so "a" becomes "notfound_a". apply() writes asynchronously. Nothing in this
     * class removes the flag, so mergeAndDelete skips that name from then on, across restarts.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String prefKey = "notfound_".concat(String.valueOf(filename));

                    editor.putBoolean(prefKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. A null or empty name, or a name that was never
     * marked, gives false.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String prefKey = "notfound_".concat(String.valueOf(filename));

                result = prefs.getBoolean(prefKey, false);
            }
        }

        return result;
    }

    /**
     * Each bind returns a new ServiceBinder that holds this service, so a bound client can call
     * the public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so download notifications make no sound. The id "audio_cache" must
            // match the one used by notificationBuilder().
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor already made a map. A shared AudioCacheMap.EMPTY is replaced with a
        // fresh map, so state changes are never written into that shared value.
        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        } else if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // The listener is attached here because the map made by the constructor has none.
        cache.statusListener = cacheStatusListener;

        IntentFilter filter;
        // Listens for every downloader outcome. Each reply is matched to the current cache file by
        // its AUDIO_CACHE_FILENAME extra.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev27966.app207444.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app207444.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The service starts with no save in progress, so the first save of any name is
                // allowed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as in progress at start.
                loadingFilename = "";
            }
        }

        // Gets the results of AudioCacheUpdater, which records downloads for cache files that are
        // not current.
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can reach the instance while it is shutting
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so its SAVED reply is never seen here.
        // startSaving has registered the map, so it stays reachable through the static registry.
        saveIfChanged();
        if (cache != null) {
            // Detaches this instance from the map, which can outlive it in the registry.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on, the public methods find no map and return empty results.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM change nothing. START_NOT_STICKY keeps
     * the system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        if (!action.equals("com.mivorio.dev27966.app207444.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev27966.app207444.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                // A SAVE_CACHE without a file name falls back to the current file.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                // If ONLY_IF_CHANGED is missing, the save runs unconditionally.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.mivorio.dev27966.app207444.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                // LOAD_CACHE falls back to the current file the same way.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                startLoading(filename);
            } else if (action.equals("com.mivorio.dev27966.app207444.AudioCache.action.SET_ITEM")) {
                ;
            } else if (action.equals("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD")) {
                // For DOWNLOAD and DELETE, this variable holds the url key, not a cache file name.
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
                boolean overWrite = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT");
                this.download(filename, overWrite, autoPlay, autoPlayIntent);
            } else if (action.equals("com.mivorio.dev27966.app207444.AudioCache.action.DELETE")) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
                // The boolean result of deleteCached is dropped here.
                this.deleteCached(filename);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * The name must be non-null. The same name does nothing. The first selection adopts the name
     * and merges the current entries into its map without saving. Otherwise the old file is saved
     * first and the switch runs without a merge. Example: current "a", switchFile("b") saves "a"
     * and then switches to "b". With no map (after onDestroy), only the switch runs.
     */
    public final void switchFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                saveCurrentCache();
            }

            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set. The LOADED reply
     * merges the current map into it and deletes the stored file. The current file and any name
     * already flagged not found are skipped.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev27966.app207444.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev27966.app207444.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * A download with no overwrite, no autoplay and no result intent.
     */
    public final boolean download(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * A url that is already pending returns true and nothing else happens. A call that starts a
     * download raises the foreground notification and counts one active download. The result is
     * true when the file is already cached and present on disk, or when a download was started. It
     * is false when there is no map, the url is null or empty, or the network is unavailable.
     */
    public final boolean download(String url, boolean overWrite, boolean autoPlay, PendingIntent pendingResult) {
        if (!isPending(url)) {
            if (cache != null) {
                if (url != null && url.length() > 0) {
                    // overWrite skips this check, so even a cached file is downloaded again.
                    if (!overWrite && cache.isInCache(url)) {
                        String path = cache.getFilePath(url);
                        // An entry whose file is missing on disk falls through to a new download.
                        if ((new File(path)).exists()) {
                            cache.setState(url, CacheItemState.READY);
                            this.broadcastAlreadyInCache(url, path);
                            return true;
                        }
                    }

                    // If NetworkState.isAvailable() reports false, nothing is started and the
                    // method returns false.
                    if (NetworkState.isAvailable()) {
                        // The text is cleared because the shared builder may still hold the last
                        // file name.
                        Notification notification = notificationBuilder().setContentText("").build();
                        this.showForegroundNotification(notification);
                        cache.setState(url, CacheItemState.QUEUED);
                        (new File(cache.getCacheDirectory())).mkdirs();
                        String localPath = cache.generateFilePath(url);
                        // The path is stored in the map first, so that the TO_PATH extra and later
                        // lookups agree.
                        cache.setFilePath(url, localPath);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", url);
                        downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.TO_PATH", cache.getFilePath(url));
                        downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the cache file that is current now. A reply that
                        // arrives after a switch can then be routed to the AudioCacheUpdater.
                        downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingResult != null) {
                            downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT", pendingResult);
                        }

                        downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<>();
                        unacceptableTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mivorio.dev27966.app207444.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                        startService(downloadIntent);
                        // Marked pending only after the downloader has started, so a repeated call
                        // for the same url returns true without a second download.
                        this.addPending(url);
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Acts only on a QUEUED or DOWNLOADING entry, and other states are ignored. The downloader
     * reports the outcome with its CANCELLED broadcast, which updates the state and the counter.
     */
    public final void cancelDownload(String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {
                CacheItemState status = cache.getState(url);
                if (status == CacheItemState.QUEUED || status == CacheItemState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev27966.app207444.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", url);
                    cancelIntent.putExtra("com.mivorio.dev27966.app207444.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    this.startService(cancelIntent);
                }

            }
        }
    }

    /**
     * Requires a map, a non-empty url, an available network and a cached entry, and returns false
     * otherwise. It returns true once the entry is found, even if the stored path is empty and
     * nothing is done.
     */
    public final boolean deleteCached(final String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {
                if (NetworkState.isAvailable()) {
                    if (cache.isInCache(url)) {
                        final String path = cache.getFilePath(url);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            // Deletion runs asynchronously. The callback reads the cache field
                            // when it completes, so it updates whichever map is current at that
                            // moment, none once the service has been destroyed.
                            if (file.exists()) {
                                (new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onComplete(boolean result) {
                                        if (result) {
                                            if (AudioCacheService.this.cache != null) {
                                                AudioCacheService.this.cache.setDownloaded(url, false);
                                                AudioCacheService.this.cache.setState(url, CacheItemState.READY);
                                            }
                                            AudioCacheService.this.broadcastDeleted(url, path);
                                        } else {
                                            AudioCacheService.this.broadcastError(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                                        }

                                    }
                                })).execute(path);
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // DELETED broadcast is sent.
                                cache.setDownloaded(url, false);
                                cache.setState(url, CacheItemState.READY);
                            }
                        }

                        return true;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * This method and the ones below pass through to the current map. With no map they do nothing
     * or return an empty value.
     */
    public final void setState(String filename, CacheItemState state) {
        if (cache != null) {
            cache.setState(filename, state);
        }

    }

    public final void setProgress(String filename, int progress, CacheItemState status) {
        if (cache != null) {
            cache.setProgress(filename, progress, status);
        }

    }

    public final void setProgress(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }

    }

    /**
     * The flag is the map's downloaded marker.
     */
    public final void setFlag(String filename, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(filename, flag);
        }

    }

    public final CacheItem getItem(String filename) {
        if (cache != null) {
            return cache.getItem(filename);
        } else {
            // Without a map, callers get CacheItem.empty() instead of null.
            return CacheItem.empty();
        }
    }

    public final boolean hasEntry(String filename) {
        return cache != null ? cache.hasEntry(filename) : false;
    }

    public final boolean isInCache(String filename) {
        return cache != null ? cache.isInCache(filename) : false;
    }

    public final String getFilePath(String filename) {
        return cache != null ? cache.getFilePath(filename) : "";
    }

    public final String getDisplayName(String filename) {
        return cache != null ? cache.getDisplayName(filename) : "";
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for a download
     * tagged with another cache file. The replies carry KEY and PATH instead of FROM_URI and
     * TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.PATH");
                    boolean pendingAutoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", false);
                    // Autoplay is fired only when the reply asks for it and carries a
                    // PendingIntent.
                    if (pendingAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // If the PendingIntent was cancelled, autoplay is skipped.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a key still pending here counts against activeDownloads. If
                    // FileDownloaderReceiver already removed it, only DOWNLOADED is broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        // Example: a counter of 1 drops to 0, the map is saved if changed, and
                        // stopForeground(true) removes the notification. A stray reply that takes
                        // it to -1 is reset to 0.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.KEY");
                // Cancelled and failed updates send no broadcast, and they release only keys that
                // are still pending.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles every FileDownloader reply. A reply is used when it is tagged with the current cache
     * file or when its url already has an entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cachePath = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.AUDIO_CACHE_FILENAME");
            // whether the download belongs to the cache file that is currently active
            boolean isCurrent = false;
            if (cachePath != null && cachePath.equals(currentFilename)) {
                isCurrent = true;
            }

            String key;
            // DOWNLOADING also marks the key pending, so a download not started by this instance
            // can still be released by the later handlers.
            if ("com.mivorio.dev27966.app207444.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.TO_PATH");
                    cache.setState(key, CacheItemState.DOWNLOADING);
                    addPending(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", key);
                    broadcast.putExtra("com.mivorio.dev27966.app207444.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            String path;
            if ("com.mivorio.dev27966.app207444.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
                // A reply without a url is dropped before any routing.
                if (key == null || key.length() <= 0) {
                    return;
                }

                // A url that is unknown to the current map skips these updates, but it can still
                // be handed to the updater below.
                if (isCurrent || cache.hasEntry(key)) {
                    path = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.TO_PATH");
                    cache.setDownloaded(key, true);
                    cache.setState(key, CacheItemState.DOWNLOADED);
                    boolean pendingAutoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", false);
                    if (pendingAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    boolean fromPendingDownload = isCurrent;
                    // The download counts against activeDownloads when it is tagged with the
                    // current file or still pending.
                    if (!isCurrent && !isPending(key)) {
                        fromPendingDownload = false;
                    } else {
                        fromPendingDownload = true;
                    }

                    // The key is removed from the pending set here, so a later SAVED reply from
                    // the updater for the same key only broadcasts DOWNLOADED.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    if (fromPendingDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                if (!isCurrent) {
                    // the download belongs to another cache file, let the updater record it there
                    path = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.TO_PATH");
                    if (cachePath != null && !cachePath.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updateIntent = new Intent("com.mivorio.dev27966.app207444.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the original extras are copied first, so the autoplay extras
                            // go along. The three puts that follow then set the cache name, key
                            // and path.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUDIO_CACHE_FILENAME", cachePath);
                        updateIntent.putExtra("com.mivorio.dev27966.app207444.extra.KEY", key);
                        updateIntent.putExtra("com.mivorio.dev27966.app207444.extra.PATH", path);
                        // Started as a foreground service, so the updater must call
                        // startForeground soon after it starts on Android O and later.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev27966.app207444.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.mivorio.dev27966.app207444.extra.TOTAL_BYTES", 0L);
                    path = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        // The notification text is the part after the last '/', or after the last
                        // '\' if there is no '/'. Example: "/d/x/song.mp3" gives "song.mp3". A
                        // path with neither separator is used whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            ++index;
                            name = path.substring(index);
                        } else {
                            name = path;
                        }
                    }

                    // Posting with the startForeground id updates the foreground notification in
                    // place.
                    Notification notification = notificationBuilder().setContentText(name).setProgress((int) max, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev27966.app207444.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    // The state becomes CANCELLED, but no cancel broadcast is sent for downloads.
                    cache.setState(key, CacheItemState.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasEntry(key))) {
                    cache.setState(key, CacheItemState.ERROR);
                    // The error message is sent in the FILE extra. An absent or empty message falls
                    // back to an ERROR broadcast with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    // Released under the same rule as a finished download: the download must be
                    // tagged with the current file or still pending.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles the loader's replies, both for loading the current file and for merge-and-delete
     * requests made by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isMerge = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.MERGE_AND_DELETE", false);
                    if (isMerge) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // The loader's result is looked up in the static registry under
                                // its name. If nothing is registered there, no merge happens and
                                // nothing is broadcast.
                                AudioCacheMap temp = AudioCacheService.getCache(filename);
                                if (temp != null) {
                                    temp.deleteListener = deleteListener;
                                    temp.statusListener = cacheStatusListener;
                                    if (temp != cache && cache != null) {
                                        // The current entries are merged into the loaded map,
                                        // which then becomes current and is registered under the
                                        // current file name.
                                        temp.mergeFrom(cache);
                                    }

                                    cache = temp;
                                    AudioCacheService.registerCache(currentFilename, cache);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs asynchronously and its
                                    // result is ignored.
                                    File oldCache = AudioCacheService.this.getFileStreamPath(filename);
                                    String path = oldCache.getAbsolutePath();
                                    if (oldCache.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        });
                                        task.execute(path);
                                    }

                                    // Flags the name and drops its registry entry, so
                                    // mergeAndDelete will not request it again.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }

                                    merged = true;
                                }
                            }
                        }

                        if (merged) {
                            // The activity stamp makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Stamped so the next saveIfChanged writes back the loaded map together
                        // with any entries merged into it.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                // A cancel reply is handled only when it matches the load in progress.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.MERGE_AND_DELETE", false);
                // A merge target that does not exist is only flagged, with no error. A normal load
                // that finds no file reports an ERROR with an empty FILE.
                if (isMerge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }

                }
            } else if ("com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.mivorio.dev27966.app207444.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are silent.
                if (!isMerge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }

                }
            }

        }
    }

    /**
     * Handles the saver's replies. Each one is matched against savingFilename, and every outcome
     * clears it and starts the queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;
                    Intent broadcast = new Intent();
                    // Listeners get their own SAVED broadcast, which carries the file name.
                    broadcast.setAction("com.mivorio.dev27966.app207444.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // The queued file is loaded only after the save ends, so the load does not
                    // overlap the save.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged, so the changes still count as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged after an error, so the next saveIfChanged
                    // tries again.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

        }
    }
}
