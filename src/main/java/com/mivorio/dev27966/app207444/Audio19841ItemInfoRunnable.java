/*
 * Closes the "getting track info" dialog and opens the track-info dialog for the bound item,
 * filling in only its title and description and blanking the artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev27966.app207444;

final class Audio19841ItemInfoRunnable implements Runnable {
	final Audio19841 audio;
	final AudioItem item;

	@Override
	public final void run() {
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

	Audio19841ItemInfoRunnable(Audio19841 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
