package com.mivorio.dev27966.app207444;

/**
 * This is the no-lookup path. Only title and description come from the item, and the other fields
 * are blanked so earlier values never show.
 */
final class Audio19841ItemInfoRunnable implements Runnable {
	final Audio19841 this$0;
	final AudioItem val$a;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio19841ItemInfoRunnable(Audio19841 audio19841, AudioItem item) {
		this$0 = audio19841;
		val$a = item;
	}
}
