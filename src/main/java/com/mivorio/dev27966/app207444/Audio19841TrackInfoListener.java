package com.mivorio.dev27966.app207444;

final class Audio19841TrackInfoListener implements TrackInfoCallback {
	final Audio19841 this$0;
	final AudioItem val$a;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$a.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// never show. Title and description always come from the item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio19841TrackInfoListener(Audio19841 audio19841, AudioItem item) {
		this$0 = audio19841;
		val$a = item;
	}
}
