package com.mivorio.dev27966.app207444;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info off the main thread and hands it to the client. Failures come back as
 * TrackInfo2.empty(). After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so the
 * client hears nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {
    private final TrackInfoClient client;

    TrackInfoTask(TrackInfoClient client) {
        this.client = client;
    }

    @Override
    protected void onPostExecute(TrackInfo2 trackInfo) {
        if (client != null) {
            client.trackInfoReady(trackInfo);
        }
    }

    /**
     * Takes a file's metadata from a retriever whose data source is set. The
     * stored title stands where a stream gives its song title, and the bitrate (bit/s) becomes
     * kbit/s like the statistics page's. A file that could be read counts as online; it has no
     * listeners. A file with neither value gives TrackInfo2.empty().
     */
    static TrackInfo2 readMetadata(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return TrackInfo2.empty();
        }
        final TrackInfo2 info = new TrackInfo2(title);
        info.online = 1;
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
