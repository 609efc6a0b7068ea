package com.mivorio.dev27966.app207444;

final class Audio19841TrackInfoDownloadListener implements TrackInfoLoader.DownloadListener {
	final Audio19841 this$0;
	final AudioItem val$a;

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned HTML. All other responses are ignored
		// here.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		this$0.prepareTrackInfo(val$a, trackinfo2);
	}

	Audio19841TrackInfoDownloadListener(Audio19841 audio19841, AudioItem item) {
		this$0 = audio19841;
		val$a = item;
	}
}
