/*
 * When run, closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev27966.app207444;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio19839 audio;

    TrackInfoErrorRunnable(Audio19839 audio19839) {
        this.audio = audio19839;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
