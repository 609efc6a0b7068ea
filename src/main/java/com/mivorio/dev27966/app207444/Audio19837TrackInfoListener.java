package com.mivorio.dev27966.app207444;

final class Audio19837TrackInfoListener implements TrackInfoCallback {
    final Audio19837 this$0;
    final AudioItem val$track;

    Audio19837TrackInfoListener(Audio19837 paramAudio19837, AudioItem paramAudioItem) {
        this.this$0 = paramAudio19837;
        this.val$track = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.this$0.removeDialog(3);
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
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$track.description;
        // All fields and the ready flag are set before showDialog(2), so the dialog reads complete
        // values.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
