/*
 * Passes downloaded track info for the bound item to prepareTrackInfo; on error it keeps the
 * returned HTML only for response codes -3 and -1 and otherwise ignores the failure.
 */
package com.mivorio.dev27966.app207444;

final class Audio19841TrackInfoDownloadListener implements TrackInfoLoader.DownloadListener {
	final Audio19841 audio;
	final AudioItem item;

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.prepareTrackInfo(item, trackInfo);
	}

	Audio19841TrackInfoDownloadListener(Audio19841 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
