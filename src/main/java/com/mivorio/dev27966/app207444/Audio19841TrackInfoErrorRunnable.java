/*
 * Ends a failed track info lookup: the progress dialog is removed, then a long toast reports the
 * failure, and no info dialog opens.
 */
package com.mivorio.dev27966.app207444;

import android.widget.Toast;

final class Audio19841TrackInfoErrorRunnable implements Runnable {
	final Audio19841 audio;

	@Override
	public final void run() {
		audio.removeDialog(Audio19841.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio19841TrackInfoErrorRunnable(Audio19841 audio) {
		this.audio = audio;
	}
}
