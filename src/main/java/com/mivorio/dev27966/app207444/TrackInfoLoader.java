package com.mivorio.dev27966.app207444;

/**
 * Holds only the listener type that the unused classes Audio198xxTrackInfoDownloadListener and
 * AudioItemDownloadListener implement.
 */
class TrackInfoLoader {
    interface DownloadListener {
        void onTrackInfo(TrackInfo2 trackInfo);

        void onError(String response, int code);
    }
}
