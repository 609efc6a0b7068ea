package com.mivorio.dev27966.app207444;

/**
 * Implemented only by listeners that nothing creates (Audio198xxTrackInfoListener,
 * AudioItemTrackInfoListener).
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
