package com.mivorio.dev27966.app207444;

/**
 * What the track info tasks report: the values of a SHOUTcast v1 statistics page, or for a file,
 * the matching values from its own metadata. The screens compare against empty() by identity, so
 * that one shared instance means "no info".
 */
class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    // Non-zero means the server has a source on the air.
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    // In kbit/s, as the statistics page gives it.
    int bitrate;

    private final String description;

    TrackInfo2(String description) {
        // Never null: the screens take its length.
        this.description = description != null ? description : "";
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song title now playing (a stream) or the title stored in the file. */
    String getDescription() {
        return description;
    }
}
