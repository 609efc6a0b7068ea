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
        // Fills the same fields as the track-info callback does with no trackInfo. Here
        // access$5500 runs before the fields are set, not after.
        this.audio.removeDialog(3);
        Audio19839.access$5300(this.audio);
        Audio19839.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio19839.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
