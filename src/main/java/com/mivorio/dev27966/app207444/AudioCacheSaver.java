package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, and
 * answers every request with SAVED, CANCELLED (no map is registered under the name) or ERROR,
 * each carrying FILENAME. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService must be answered with startForeground. The channel is the
        // one AudioCacheService creates before it starts this service.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            broadcast("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }

        try {
            write(this, filename, cache);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        broadcast("com.mivorio.dev27966.app207444.AudioCacheSaver.broadcast.SAVED", filename);
    }

    /**
     * The notification of a cache file being written, shown by the saver and the updater.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes cache to the private file filename; the updater writes this way too.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    private void broadcast(String action, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app207444.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
