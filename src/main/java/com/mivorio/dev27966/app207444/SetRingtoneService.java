package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Makes a track the phone ringtone, the notification sound or the alarm sound. The screens start
 * it with the track, the playlist's asset folder and the RingtoneManager type, after they have
 * checked storage, telephony and permissions. The track's audio is copied into the public folder
 * of that kind, registered in MediaStore and made the default. The outcome goes back as a local
 * RINGTONE_SET broadcast, or ERROR when any step fails.
 *
 * onHandleIntent runs one request at a time on a worker thread.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * How long the worker waits for the cache service to connect. Without it the track is
     * downloaded instead.
     */
    private static final long CACHE_CONNECT_TIMEOUT_MILLIS = 3000;
    private static final int HTTP_TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_FOLDER");
        final int ringtoneType = intent.getIntExtra("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_TYPE", -1);

        boolean result = false;
        try {
            result = audioItem != null && setRingtone(audioItem, folder, ringtoneType);
        } catch (IOException | RuntimeException e) {
            // A missing asset, a failed download, a refused write or a refused settings change
            // all end in the ERROR broadcast.
            Log.w(TAG, "Unable to set sound of type " + ringtoneType, e);
        }

        Intent broadcast = new Intent();
        broadcast.setAction(result ? "com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev27966.app207444.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns false for a type other than ringtone, notification or alarm, and when MediaStore
     * does not take the file.
     */
    private boolean setRingtone(AudioItem audioItem, String folder, int ringtoneType) throws IOException {
        final String directory;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        // The public file keeps the track's own file name, for example "a.mp3" for the asset
        // "a.mp3" or for http://localhost/music/a.mp3.
        final String fileName = new File(Uri.parse(audioItem.uri).getPath()).getName();
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        final File file = new File(dir, fileName);

        InputStream in = openAudio(audioItem, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        final String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase());
        if (mimeType == null) {
            mimeType = "audio/*";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left by an earlier copy to the same path is replaced, since MediaStore keeps one
        // row per file.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri newUri = getContentResolver().insert(contentUri, values);
        if (newUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, newUri);
        return true;
    }

    /**
     * An asset track is read from the assets, under the playlist folder when one is set (folder
     * "audio" and uri "a.mp3" open "audio/a.mp3"). A remote file is read from the audio cache
     * when a copy is there, else downloaded.
     */
    private InputStream openAudio(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            String assetName = audioItem.uri;
            if (folder != null && !"".equals(folder)) {
                assetName = folder + "/" + assetName;
            }
            return getAssets().open(assetName);
        }

        final String cachedPath = getCachedFilePath(audioItem.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
        connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
        connection.setRequestProperty("Accept", "audio/*");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + audioItem.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Binds to AudioCacheService and asks it for the file of url. Returns null when the service
     * does not connect in time, the url is not cached, or its file is gone from disk. The lookup
     * runs in onServiceConnected, on the main thread where the cache service does its own work.
     */
    private String getCachedFilePath(final String url) {
        final AtomicReference<String> cachedPath = new AtomicReference<>();
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof ServiceBinder) {
                    AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    if (cacheService != null && cacheService.isInCache(url)) {
                        String path = cacheService.getFilePath(url);
                        if (path != null && path.length() > 0 && new File(path).exists()) {
                            cachedPath.set(path);
                        }
                    }
                }
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        try {
            if (bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE)) {
                connected.await(CACHE_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // The connection is released even when binding failed, as bindService asks.
            unbindService(connection);
        }
        return cachedPath.get();
    }
}
