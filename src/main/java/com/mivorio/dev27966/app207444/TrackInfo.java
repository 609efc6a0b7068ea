package com.mivorio.dev27966.app207444;

/**
 * A file's tags as the leftover TrackInfoCallback listeners read them (Audio198xx$17,
 * AudioItemTrackInfoListener). Nothing creates one.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
