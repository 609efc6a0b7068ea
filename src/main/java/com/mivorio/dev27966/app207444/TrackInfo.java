package com.mivorio.dev27966.app207444;

/**
 * A file's tags as the unused TrackInfoCallback listeners read them (Audio198xxTrackInfoListener,
 * AudioItemTrackInfoListener). Nothing creates one.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
