package com.mivorio.dev27966.app207444;

final class AudioItemDownloadListener implements TrackInfoLoader.DownloadListener {
    final Audio19839 audio;
    final AudioItem item;

    AudioItemDownloadListener(Audio19839 audio19839, AudioItem audioItem) {
        this.audio = audio19839;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -1 and -3 keep the message in lastFailedUrl; any other code is dropped.
        if (i == -3 || i == -1) {
            this.audio.lastFailedUrl = str;
        }
    }
}
