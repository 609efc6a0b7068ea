package com.mivorio.dev27966.app207444;

/**
 * How the screens have the audio service play. The play requests carry the ordinal as PLAYER_TYPE,
 * so STREAM is 0: AudioService plays each track with android.media.MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
