package com.mivorio.dev27966.app207444;

/**
 * Receives a track info task's result on the main thread. A cancelled task reports nothing.
 */
interface TrackInfoClient {
    void trackInfoReady(TrackInfo2 trackInfo);
}
