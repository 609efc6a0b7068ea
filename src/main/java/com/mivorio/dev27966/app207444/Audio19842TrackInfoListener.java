package com.mivorio.dev27966.app207444;

final class Audio19842TrackInfoListener implements TrackInfoCallback
{
	final Audio19841 audio;
	final AudioItem item;
	
	Audio19842TrackInfoListener(final Audio19841 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		// Fields are filled before showDialog(2) so the dialog shows this track. Title and
		// description always come from the item; a null info leaves the other fields blank.
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		if (info != null){
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
