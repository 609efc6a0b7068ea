package com.mivorio.dev27966.app207444;

/**
 * Download callback for one track; the result goes to the activity together with the track
 * captured here.
 */
final class Audio19837TrackInfoDownloadListener implements TrackInfoLoader.DownloadListener {
    final Audio19837 this$0;
    final AudioItem val$track;

    Audio19837TrackInfoDownloadListener(Audio19837 paramAudio19837, AudioItem paramAudioItem) {
        this.this$0 = paramAudio19837;
        this.val$track = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 paramTrackInfo2) {
        this.this$0.showTrackInfo(this.val$track, paramTrackInfo2);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 store the message in lastBadHtml. Other error codes are dropped
        // and leave it unchanged.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.this$0.lastBadHtml = paramString;
        }
    }
}
