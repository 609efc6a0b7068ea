package com.mivorio.dev27966.app207444;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with android.media.MediaPlayer. The screens bind it with the
 * START action, hand it their playlist through setPlaylist and drive it with the action intents
 * (getPlayAction and so on). Every change is told through local broadcasts: STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 *
 * A PLAY request that names a playlist (PLAYLIST_ID, sent by the cache after a download) which the
 * service no longer holds is kept pending: the service fires the request's PLAYLIST_LOAD_INTENT,
 * and the playlist manager hands the loaded playlist back through onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The screens read the STATE extra back with valueOf, so the names must stay as they are.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_START = "com.mivorio.dev27966.app207444.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev27966.app207444.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev27966.app207444.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev27966.app207444.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev27966.app207444.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev27966.app207444.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app207444.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app207444.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app207444.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev27966.app207444.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev27966.app207444.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev27966.app207444.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev27966.app207444.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app207444.broadcast.ERROR";

    /**
     * The running service, so the playlist managers' static calls reach it. Set in onCreate and
     * cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The track a pending play starts at once its playlist has been loaded. The screens set it to
     * 0 whenever they hand over a playlist, so a play left over from an earlier request does not
     * start at its old row.
     */
    public volatile int startIndex;
    /**
     * Set while a play waits for its playlist (see onPlaylistLoaded). The screens clear it when
     * they hand over their own playlist, which then is not replaced by the loaded one.
     */
    private boolean playbackPending;
    private String pendingPlaylistId;
    /**
     * Set when the playlist manager has expanded the playlist this service holds: its rows no
     * longer are the ones the screens show, so a play request naming it loads it again.
     */
    private boolean playlistExpanded;
    /** Set by a pause that arrives while the track prepares: it is paused, not started, when ready. */
    private boolean pauseWhenPrepared;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * The track the player holds. It is kept apart from the playlist, whose current index the
     * screens may move while this track plays.
     */
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The cache service is bound for as long as this service lives, so a remote track that has
     * been downloaded is played from its cached file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                Context.BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (this.playlist != null && this.playlist.previous()) {
                    playTrack(this.playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(this.playlist.getCurrentIndex());
                }
            }
            // START only brings the service up.
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Only replaces the list: a track that plays goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.playlistExpanded = false;
    }

    public void setPlaybackPending(boolean pending) {
        this.playbackPending = pending;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode lives on the playlist, whose advance and previous rules apply it.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.playbackState == PlaybackState.Stopped;
    }

    /**
     * Whether the track comes over the network: a live stream or a remote file with no cached
     * copy.
     */
    public boolean isStreaming() {
        return this.streaming;
    }

    /**
     * A track is prepared, so position and duration can be read.
     */
    public boolean hasTrack() {
        return this.player != null
                && (this.playbackState == PlaybackState.Playing || this.playbackState == PlaybackState.Paused);
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getPosition() {
        return hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 without a prepared track (and for a stream without a length).
     */
    public int getDuration() {
        return hasTrack() ? this.player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            this.player.seekTo(position);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * The playlist managers call this on their worker thread with every playlist they have read
     * fresh from its file. A play waiting for that playlist is started with it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // The row is read now: the screens set startIndex to 0 when the PLAYLIST_LOADED
            // broadcast sent after this call reaches them, which may be before the post runs.
            final int index = service.startIndex;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist, index);
                }
            });
        }
    }

    /**
     * The playlist managers call this on their worker thread with the playlist they have expanded,
     * which keeps the id of the placeholder the screen handed them. When this service holds that
     * playlist, a later play request naming it loads the expanded one, whose rows the screens show.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist != null && TextUtils.equals(service.playlist.id, playlist.id)) {
                        service.playlistExpanded = true;
                    }
                }
            });
        }
    }

    private void playLoadedPlaylist(Playlist loaded, int index) {
        if (this.playbackPending && TextUtils.equals(loaded.id, this.pendingPlaylistId)) {
            this.playbackPending = false;
            this.pendingPlaylistId = null;
            setPlaylist(loaded);
            this.startIndex = 0;
            playTrack(index);
        }
    }

    /**
     * A request naming a playlist the service does not hold (or holds only in its unexpanded form)
     * waits for it: the request's load intent has the playlist manager read it, and
     * onPlaylistLoaded plays the row then. Any other request plays TRACK_INDEX of the playlist
     * held, or its current track when no index is given.
     */
    private void handlePlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id)
                || this.playlistExpanded)) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                this.pendingPlaylistId = playlistId;
                this.startIndex = index;
                this.playbackPending = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    this.playbackPending = false;
                    this.pendingPlaylistId = null;
                }
            }
            return;
        }
        if (this.playlist != null) {
            playTrack(index >= 0 ? index : this.playlist.getCurrentIndex());
        }
    }

    /**
     * A track paused on resumes where it stopped; any other track is prepared from its start.
     */
    private void playTrack(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        this.playlist.setCurrentIndex(index);
        if (this.playbackState == PlaybackState.Paused && this.player != null
                && AudioItem.areSame(item, this.currentItem)) {
            this.player.start();
            setState(PlaybackState.Playing);
            return;
        }
        prepare(item);
    }

    /**
     * Asset tracks are opened from the app's assets under the playlist's folder, remote files
     * from their cached copy when the cache holds one, everything else from its address.
     */
    private void prepare(AudioItem item) {
        releasePlayer();
        this.pauseWhenPrepared = false;
        this.currentItem = item;
        this.nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = this.playlist != null ? this.playlist.folder : null;
                String path = !TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                this.streaming = false;
            } else {
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                    this.streaming = false;
                } else {
                    mediaPlayer.setDataSource(item.uri);
                    this.streaming = true;
                }
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail(item);
            return;
        }
        broadcastTrackChanged();
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    /**
     * The path of the downloaded copy of a remote file, null when there is none (live streams are
     * never cached).
     */
    private String getCachedPath(AudioItem item) {
        if (this.audioCacheService != null && !item.streamType.isLive()
                && this.audioCacheService.isInCache(item.uri)) {
            String path = this.audioCacheService.getFilePath(item.uri);
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == this.player) {
            if (!this.pauseWhenPrepared) {
                mp.start();
            }
            setState(this.pauseWhenPrepared ? PlaybackState.Paused : PlaybackState.Playing);
        }
    }

    /**
     * The playlist's rule picks the next track: ONE_TRACK plays the same one again, ALL_TRACKS
     * wraps past the last, OFF stops after it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(this.playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            fail(this.currentItem);
        }
        // Handled: no completion call follows.
        return true;
    }

    private void pause() {
        if (this.playbackState == PlaybackState.Playing && this.player != null) {
            this.player.pause();
            setState(PlaybackState.Paused);
        } else if (this.playbackState == PlaybackState.Preparing) {
            this.pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        if (this.playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * The error goes out after the Stopped state, because the screens blank the title on Stopped
     * and then show the message in its place.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        String title = item != null ? (!TextUtils.isEmpty(item.title) ? item.title : item.uri) : "";
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, title));
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * The state is copied into the playlist too, so the list rows of a screen showing this very
     * instance follow it.
     */
    private void setState(PlaybackState state) {
        this.playbackState = state;
        if (this.playlist != null) {
            this.playlist.playbackState = state;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastTrackChanged() {
        Intent broadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
        if (this.playlist != null) {
            broadcast.putExtra(EXTRA_TRACK_INDEX, this.playlist.getCurrentIndex());
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNowPlayingText() {
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
