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
        Audio19839.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo still shows dialog 2, with artist, album and year set to empty strings,
        // not null.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio19839.access$5100(this.audio);
        // Set after the info fields are filled, and before access$5500 runs and dialog 2 is shown.
        this.audio.trackInfoReady = true;
        Audio19839.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
