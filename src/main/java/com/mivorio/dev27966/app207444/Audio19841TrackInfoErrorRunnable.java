package com.mivorio.dev27966.app207444;

import android.widget.Toast;

final class Audio19841TrackInfoErrorRunnable implements Runnable {
	final Audio19841 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio19841TrackInfoErrorRunnable(Audio19841 audio19841) {
		this$0 = audio19841;
	}
}
