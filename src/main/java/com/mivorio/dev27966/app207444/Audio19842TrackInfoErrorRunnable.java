package com.mivorio.dev27966.app207444;

import android.widget.Toast;

final class Audio19842TrackInfoErrorRunnable implements Runnable
{
    final Audio19841 audio;

    Audio19842TrackInfoErrorRunnable(final Audio19841 audio) 
    {
    	this.audio = audio;
    }
    
    @Override
    public final void run() 
    {
    	// The progress dialog is dismissed before the toast so it does not stay on screen after the
    	// failure.
    	audio.removeDialog(Audio19841.GETTING_TRACK_INFO_DIALOG);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
