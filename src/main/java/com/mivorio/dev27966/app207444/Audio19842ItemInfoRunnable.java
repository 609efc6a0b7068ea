package com.mivorio.dev27966.app207444;

final class Audio19842ItemInfoRunnable implements Runnable
{
	final Audio19841 audio;
	final AudioItem item;
	
	Audio19842ItemInfoRunnable(final Audio19841 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{
		// Same display as the TrackInfoCallback version, but with only the item's title and
		// description.
		audio.removeDialog(Audio19841.GETTING_TRACK_INFO_DIALOG);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio19841.TRACK_INFO_DIALOG);
	}
}
