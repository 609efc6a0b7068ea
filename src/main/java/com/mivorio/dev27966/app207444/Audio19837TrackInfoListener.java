/*
 * Takes a track-info result for one item, closes the progress dialog, copies the item's title and
 * description plus the result's artist, album and year into the Audio19837 info fields, and then
 * opens the track-info dialog.
 */
package com.mivorio.dev27966.app207444;

final class Audio19837TrackInfoListener implements TrackInfoCallback {
    final Audio19837 audio;
    final AudioItem item;

    Audio19837TrackInfoListener(Audio19837 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio19837.DIALOG_TRACK_INFO_PROGRESS);
        this.audio.infoTitle = this.item.title;
        // A null result blanks artist, album and year, so no values from an earlier item are left
        // in the dialog.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The Shoutcast field is cleared on every call, whatever the result.
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        // All fields and the ready flag are set before the dialog is shown, so it reads complete
        // values.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio19837.DIALOG_TRACK_INFO);
    }
}
