package com.mivorio.dev27966.app207444;

/**
 * Holds only the listener type that leftover classes nothing creates implement (Audio198xx$16,
 * AudioItemDownloadListener).
 */
class TrackInfoLoader {
    interface DownloadListener {
        void onTrackInfo(TrackInfo2 trackInfo);

        void onError(String response, int code);
    }
}
