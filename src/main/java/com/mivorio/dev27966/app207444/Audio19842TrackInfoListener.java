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
		// Fields are filled before the dialog is shown so it shows this track. Title and
		// description always come from the item; a null info leaves the other fields blank.
		audio.removeDialog(Audio19841.GETTING_TRACK_INFO_DIALOG);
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
		audio.showDialog(Audio19841.TRACK_INFO_DIALOG);
	}
}
