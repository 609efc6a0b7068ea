package com.mivorio.dev27966.app207444;

import android.widget.Toast;

final class Audio19837TrackInfoErrorRunnable implements Runnable {
    final Audio19837 this$0;

    Audio19837TrackInfoErrorRunnable(Audio19837 paramAudio19837) {
        this.this$0 = paramAudio19837;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and no info dialog follows. A duration of 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
