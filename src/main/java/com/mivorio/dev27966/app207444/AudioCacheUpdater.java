package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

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
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev27966.app207444.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            broadcast("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.CANCELLED", intent);
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null) {
            broadcast("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                File file = getFileStreamPath(filename);
                if (file.isFile()) {
                    InputStream in = openFileInput(filename);
                    try {
                        cache = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } else {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        broadcast("com.mivorio.dev27966.app207444.AudioCacheUpdater.broadcast.SAVED", intent);
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
