/*
 * Fills the track info dialog from the item alone: the progress dialog is removed, the activity's
 * info fields are set, and the info dialog is shown.
 */
package com.mivorio.dev27966.app207444;

final class Audio19837ItemInfoRunnable implements Runnable {
    final Audio19837 audio;
    final AudioItem item;

    Audio19837ItemInfoRunnable(Audio19837 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio19837.DIALOG_TRACK_INFO_PROGRESS);
        this.audio.infoTitle = this.item.title;
        // These fields are blanked so values from an earlier track never show.
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio19837.DIALOG_TRACK_INFO);
    }
}
