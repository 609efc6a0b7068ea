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
      // Fallback path: dialog 2 shows only the item's title and description, with every other
      // track field cleared to an empty string.
      this.audio.removeDialog(3);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
