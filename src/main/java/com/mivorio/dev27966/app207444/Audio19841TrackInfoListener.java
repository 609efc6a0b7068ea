/*
 * Closes the "getting track info" dialog and opens the track-info dialog for the bound item,
 * taking artist, album and year from the result.
 */
package com.mivorio.dev27966.app207444;

final class Audio19841TrackInfoListener implements TrackInfoCallback {
	final Audio19841 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio19841.GETTING_TRACK_INFO_DIALOG);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with those three fields set to empty rather than
		// left over from an earlier track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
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

	Audio19841TrackInfoListener(Audio19841 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
