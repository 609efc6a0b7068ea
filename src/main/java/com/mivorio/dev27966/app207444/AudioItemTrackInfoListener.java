/*
 * Callback for one AudioItem's track-info lookup: it closes dialog 3, copies the item's title and
 * description and any returned artist, album and year into Audio19839's track-info fields, and
 * then opens dialog 2.
 */
package com.mivorio.dev27966.app207444;

final class AudioItemTrackInfoListener implements TrackInfoCallback {
    final Audio19839 audio;
    final AudioItem item;

    AudioItemTrackInfoListener(Audio19839 audio19839, AudioItem audioItem) {
        this.audio = audio19839;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so that none of
        // them keeps an earlier item's value.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Set after the info fields are filled, and before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
