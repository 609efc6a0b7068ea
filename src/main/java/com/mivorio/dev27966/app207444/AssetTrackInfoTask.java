package com.mivorio.dev27966.app207444;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata through the AssetFileDescriptor the screen opened, and closes it.
 * An asset the retriever cannot read gives TrackInfo2.empty().
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoClient client) {
        super(client);
    }

    @Override
    protected TrackInfo2 doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so the offset and length are needed.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable data.
            e.printStackTrace();
            return TrackInfo2.empty();
        }
        finally {
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
