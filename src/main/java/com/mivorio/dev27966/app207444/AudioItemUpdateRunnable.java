/*
 * Shows track info for one AudioItem from the item alone: it closes dialog 3, fills only the title
 * and description, blanks the other track-info fields, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev27966.app207444;

final class AudioItemUpdateRunnable implements Runnable {
    final Audio19839 audio;
    final AudioItem item;

    AudioItemUpdateRunnable(Audio19839 audio19839, AudioItem audioItem) {
        this.audio = audio19839;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info callback does with no trackInfo.
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
