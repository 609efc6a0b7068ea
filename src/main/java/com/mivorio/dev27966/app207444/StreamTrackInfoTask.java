package com.mivorio.dev27966.app207444;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's metadata from its URI. A file the retriever cannot reach or read gives
 * TrackInfo2.empty().
 */
class StreamTrackInfoTask extends TrackInfoTask<String> {

    StreamTrackInfoTask(TrackInfoClient client) {
        super(client);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form takes http(s) URLs; the plain one only takes local paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException when the file
            // cannot be read.
            e.printStackTrace();
            return TrackInfo2.empty();
        }
        finally {
            release(retriever);
        }
    }
}
