package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Intent;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * one in the file, else a new one) and writes that map to its file. The answer, SAVED or ERROR
 * (CANCELLED for any other action), carries the request's extras, KEY, PATH and the AUTOPLAY ones
 * among them. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService must be answered with startForeground. The channel is the
        // one AudioCacheService creates before it starts this service.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev27966.app207444.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            AudioCacheLoader.broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.CANCELLED", intent);
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null) {
            AudioCacheLoader.broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                if (getFileStreamPath(filename).isFile()) {
                    cache = AudioCacheLoader.read(this, filename);
                } else {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (Exception e) {
            e.printStackTrace();
            AudioCacheLoader.broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        AudioCacheLoader.broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.SAVED", intent);
    }
}
