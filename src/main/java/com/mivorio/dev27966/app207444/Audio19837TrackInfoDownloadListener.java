package com.mivorio.dev27966.app207444;

/**
 * Download callback for one track; the result goes to the activity together with the track
 * captured here.
 */
final class Audio19837TrackInfoDownloadListener implements TrackInfoLoader.DownloadListener {
    final Audio19837 audio;
    final AudioItem item;

    Audio19837TrackInfoDownloadListener(Audio19837 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml. Other error codes are dropped
        // and leave it unchanged.
        if ((code == -3) || (code == -1)) {
            this.audio.lastBadHtml = response;
        }
    }
}
