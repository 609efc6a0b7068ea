package com.mivorio.dev27966.app207444;

import android.widget.Toast;

final class Audio19837TrackInfoErrorRunnable implements Runnable {
    final Audio19837 audio;

    Audio19837TrackInfoErrorRunnable(Audio19837 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and no info dialog follows.
        this.audio.removeDialog(Audio19837.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
