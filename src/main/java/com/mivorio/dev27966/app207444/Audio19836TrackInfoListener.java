/*
 * Fills the track info fields of an Audio19836 instance from one item and an optional TrackInfo,
 * then shows the track info dialog. Title and description always come from the item; artist, album
 * and year come from the result, or are set to empty strings when it is null, and the Shoutcast
 * field is always cleared.
 */
package com.mivorio.dev27966.app207444;

final class Audio19836TrackInfoListener implements TrackInfoCallback {
   final Audio19836 audio;
   final AudioItem item;

   Audio19836TrackInfoListener(Audio19836 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The progress dialog is dismissed before the track info fields are filled and the info
      // dialog is shown.
      this.audio.removeDialog(Audio19836.PROGRESS_TRACK_INFO);
      this.audio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio19836.DIALOG_TRACK_INFO);
   }
}
