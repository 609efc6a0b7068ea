package com.mivorio.dev27966.app207444;

/**
 * Implemented only by leftover listeners that nothing creates (Audio198xx$17,
 * AudioItemTrackInfoListener).
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
