package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new map and registers it under
 * that name with AudioCacheService. Every request is answered with LOADED, FILE_NOT_FOUND or ERROR;
 * the answer carries the request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.isFile()) {
            broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }

        AudioCacheMap cache;
        try {
            cache = read(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        AudioCacheService.registerCache(filename, cache);
        broadcast(this, "com.mivorio.dev27966.app207444.AudioCacheLoader.broadcast.LOADED", intent);
    }

    /**
     * The cache map in the private file filename; the updater reads it this way too.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Answers a request with action, carrying the request's extras; the updater answers this way too.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
