package com.mivorio.dev27966.app207444;

final class Audio19837ItemInfoRunnable implements Runnable {
    final Audio19837 this$0;
    final AudioItem val$track;

    Audio19837ItemInfoRunnable(Audio19837 paramAudio19837, AudioItem paramAudioItem) {
        this.this$0 = paramAudio19837;
        this.val$track = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTitle = this.val$track.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$track.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
