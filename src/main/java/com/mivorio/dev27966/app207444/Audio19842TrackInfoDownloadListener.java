package com.mivorio.dev27966.app207444;

/**
 * Forwards loaded track info to Audio19841. On error, only statuses -3 and -1 keep the returned
 * HTML; the others are ignored.
 */
final class Audio19842TrackInfoDownloadListener implements TrackInfoLoader.DownloadListener
{
	final Audio19841 audio;
	final AudioItem item;
	
	Audio19842TrackInfoDownloadListener(final Audio19841 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		audio.prepareTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int status) 
	{
		if (status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}
}
