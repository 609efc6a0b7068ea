package com.mivorio.dev27966.app207444;

final class Audio19836ItemInfoRunnable implements Runnable {
   final Audio19836 audio;
   final AudioItem item;

   Audio19836ItemInfoRunnable(Audio19836 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Fallback path: the track info dialog shows only the item's title and description, with
      // every other track field cleared to an empty string.
      this.audio.removeDialog(Audio19836.PROGRESS_TRACK_INFO);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio19836.DIALOG_TRACK_INFO);
   }
}
