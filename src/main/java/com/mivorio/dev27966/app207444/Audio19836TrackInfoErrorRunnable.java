/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched, using the Audio19836 instance it was built with as the context.
 */
package com.mivorio.dev27966.app207444;

import android.widget.Toast;

final class Audio19836TrackInfoErrorRunnable implements Runnable {
   final Audio19836 audio;

   Audio19836TrackInfoErrorRunnable(Audio19836 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio19836.PROGRESS_TRACK_INFO);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
