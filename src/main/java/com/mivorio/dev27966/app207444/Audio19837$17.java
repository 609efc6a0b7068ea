package com.mivorio.dev27966.app207444;

final class Audio19837$17 implements TrackInfoListener {
    final Audio19837 this$0;
    final AudioItem val$track;

    Audio19837$17(Audio19837 paramAudio19837, AudioItem paramAudioItem) {
        this.this$0 = paramAudio19837;
        this.val$track = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
        this.this$0.removeDialog(3);
        Audio19837.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$track.title;
        // A null result still opens the info dialog. Artist, album and year are blanked, while
        // title and description always come from the track.
        if (paramTrackInfo != null) {
            this.this$0.infoArtist = paramTrackInfo.artist;
            this.this$0.infoAlbum = paramTrackInfo.album;
            this.this$0.infoYear = paramTrackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$track.description;
        Audio19837.access$5100(this.this$0);
        // All fields and the ready flag are set before showDialog(2), so the dialog reads complete
        // values.
        this.this$0.trackInfoReady = true;
        Audio19837.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
