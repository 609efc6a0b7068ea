/*
 * Relays a track info download for one item: a result goes to showTrackInfo with that item, and an
 * error keeps its response text on audio only for codes -3 and -1.
 */
package com.mivorio.dev27966.app207444;

final class Audio19836TrackInfoDownloadListener implements TrackInfoLoader.DownloadListener {
   final Audio19836 audio;
   final AudioItem item;

   Audio19836TrackInfoDownloadListener(Audio19836 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(String response, int code) {
      if(code == -3 || code == -1) {
         this.audio.lastBadHtml = response;
      }

   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      this.audio.showTrackInfo(this.item, trackInfo);
   }
}
