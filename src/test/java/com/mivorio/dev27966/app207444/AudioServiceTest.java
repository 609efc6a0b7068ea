/*
 * Tests the audio player service under Robolectric by driving it the way the app's screens do.
 * setUp writes a small WAV into a temporary folder and serves it through an AudioHostServer. It
 * registers shadow media info for the bundled asset, the served file and the live URL so the
 * shadow player can prepare each one, and it records every local broadcast the service sends. Each
 * test binds the service, gives it a playlist and sends start intents whose actions come from the
 * service. It then waits with ServiceHost.await, which runs the main looper until a condition
 * holds. finishTrack advances the looper clock past a track's length to end it, and last and
 * states read the recorded broadcasts.
 */
package com.mivorio.dev27966.app207444;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev27966.app207444.stubs.AudioHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player: AudioService bound and driven by the intents the screens send, its
 * broadcasts, end-of-track rules, and the download-and-play request with its playlist load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix joined to every action, extra and broadcast name the service uses, so P +
     * "extra.TRACK_INDEX" gives the full extra key.
     */
    private static final String P = "com.mivorio.dev27966.app207444.";
    /**
     * Length in milliseconds that every registered media reports; getDuration is checked against
     * it, and finishTrack idles 1010 ms, just past it.
     */
    private static final int DURATION = 1000;

    /**
     * Gives each test a fresh root directory, which the host serves and which is removed after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in order of receipt; tests compare its size and the indexes within it, so order
     * matters.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioHostServer host;
    private AudioItem asset;
    private AudioItem remote;
    private AudioItem live;

    @Before
    public void setUp() throws Exception {
        // The folder and file name must match the path handed to the host at the next step and the
        // remote URI built below.
        File media = folder.newFolder("Audio19836");
        Files.write(new File(media, "remote.wav").toPath(), new byte[4096]);
        // The port is read back with getPort, so the URIs follow whatever port the host is
        // listening on.
        host = AudioHostServer.start(0, folder.getRoot(), "/live", "Audio19836/remote.wav", 1, 1, 1, 10, 1, 128, "Song");
        String base = "http://localhost:" + host.getPort();
        asset = new AudioItem("bundled_tone.wav", "Tone", "asset", AudioItem.StreamType.ASSET);
        remote = new AudioItem(base + "/Audio19836/remote.wav", "Remote", "file", AudioItem.StreamType.REMOTE_FILE);
        live = new AudioItem(base + "/live", "Live", "stream", AudioItem.StreamType.LIVE_STREAM);
        // AudioService opens an asset as (fd, offset, length) of the package: the offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The fd, offset and length become a key through the transform set above; it must equal
        // the key the service produces for the same asset, or the shadow player has no media for
        // it.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio19836/bundled_tone.wav");
        addMedia(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        // The key keeps only the offset, so the descriptor can be closed once it is registered.
        afd.close();
        addMedia(DataSource.toDataSource(remote.uri));
        addMedia(DataSource.toDataSource(live.uri));
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action the service sends is ignored.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An IntentFilter rejects an intent carrying a category that the filter lacks, so
        // broadcasts with the default category need it here to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the LocalBroadcastManager instance that ServiceHost
        // discards when a test ends, so it does not carry into the next test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the server so each test starts its own host.
        host.stop();
    }

    private static void addMedia(DataSource source) {
        // A preparation delay of 0 lets the shadow player prepare at once; one test registers 500
        // instead to keep a track in Preparing.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Bound the way the screens' onStart binds it. */
    private AudioService bind() {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Uses a one-element array so the anonymous connection can hand the instance back to this
        // method.
        AudioService[] bound = new AudioService[1];
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = (AudioService) ((ServiceBinder) service).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback only runs while the main looper turns, which await drives; the
        // bind fails the test if no service arrives within 5 s.
        assertTrue(ServiceHost.await(() -> bound[0] != null, 5000));
        return bound[0];
    }

    /** The screen's own playlist (key Audio19836/playlist_1, so its asset folder is Audio19836). */
    private static Playlist playlist(String id, AudioItem... items) {
        // Copies the items into a mutable list so the playlist can reorder them, as shuffle does.
        return new Playlist(id, "Audio19836/playlist_1", new ArrayList<>(Arrays.asList(items)));
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index means a command that takes no track, such as pause, next, previous or
        // stop.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        app.startService(intent);
        // ServiceHost posts onStartCommand to the main looper; awaiting a condition that never
        // holds just runs the looper for about 50 ms so the command is handled.
        ServiceHost.await(() -> false, 50);
    }

    private void play(AudioService service, int index, AudioItem expected) {
        send(service.getPlayAction(), index);
        // Checks the item by identity as well, because the previous track may still report playing
        // until the switch completes.
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() == expected, 5000));
    }

    /** Lets the playing track run to its end. */
    private static void finishTrack() {
        // Advances the shadow clock by 1010 ms, past the 1000 ms duration, so the player reports
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    private Intent last(String action) {
        // Walks backward so the most recent broadcast of that action wins; returns null if none
        // was sent.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Of the five recorded actions, only STATE_CHANGED ends with this suffix.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /** The PLAY request the screens' download-and-play puts in the cache's autoplay intent. */
    private Intent downloadPlayRequest(Playlist list, int row) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", row);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", list.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio19836_PlaylistManager.getPrefix());
        play.putExtra(P + "extra.TITLE", list.getItem(row).title);
        // Loads from the same file name that the tests save playlists to with PlaylistLoader.
        Intent load = Audio19836_PlaylistManager.createLoadIntent(app, Audio19836.PLAYLIST_FILE_NAME);
        // With flags 0, an equal intent with the same request code would yield the existing
        // PendingIntent, so each one gets its own code.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
        return play;
    }

    @Test
    public void playsAssetRemoteFileAndLiveStream() {
        AudioService service = bind();
        Playlist list = playlist("Audio19836", asset, remote, live);
        service.setPlaylist(list);
        assertSame(list, service.getPlaylist());
        // Before any play the service is stopped, has no track, and reports position -1.
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());

        play(service, 0, asset);
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals(0, service.getPosition());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // Exactly two states, because the asset prepares with no delay and nothing was recorded
        // before this play.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // The served file and the live URL are both played over HTTP, so both count as streaming,
        // unlike the asset.
        play(service, 1, remote);
        assertTrue(service.isStreaming());
        assertEquals(1, list.getCurrentIndex());
        play(service, 2, live);
        assertTrue(service.isStreaming());
        assertEquals("Live", service.getNowPlayingText());
    }

    @Test
    public void pauseResumeSeekPreviousNextAndStop() {
        AudioService service = bind();
        service.setPlaylist(playlist("Audio19836", asset, remote, live));
        play(service, 1, remote);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertTrue(service.hasTrack());
        // Seeks while paused; the POSITION_CHANGED broadcast carries the new position.
        service.seekTo(400);
        assertTrue(ServiceHost.await(() -> last("POSITION_CHANGED") != null, 5000));
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        int tracks = broadcasts.size();
        // Playing the paused track again resumes it where it was.
        play(service, 1, remote);
        assertEquals(400, service.getPosition());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Resuming adds exactly one broadcast, the Playing state, with no new track or title
        // broadcast, and keeps the 400 ms position.
        assertEquals(tracks + 1, broadcasts.size());

        // From index 1, next goes to index 2 and previous returns to index 1.
        send(service.getNextAction(), -1);
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() == live, 5000));
        send(service.getPreviousAction(), -1);
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() == remote, 5000));
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop, the duration is -1, like the position before any play.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aPauseWhilePreparingIsDroppedByTheNextTrack() {
        AudioService service = bind();
        // Re-registers the served file with a 500 ms preparation delay, so it is still preparing
        // when the pause arrives about 50 ms later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote.uri), new ShadowMediaPlayer.MediaInfo(DURATION, 500));
        service.setPlaylist(playlist("Audio19836", asset, remote));
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        // Another row asked for while the paused track prepares starts as before.
        play(service, 0, asset);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        AudioService service = bind();
        Playlist list = playlist("Audio19836", asset, remote);
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, 1, remote);
        // A repeated track is the same object, so the replay is detected as a later TRACK_CHANGED
        // broadcast rather than by item.
        int tracks = broadcasts.indexOf(last("TRACK_CHANGED"));
        finishTrack();
        assertTrue(ServiceHost.await(() -> service.isPlaying() && broadcasts.indexOf(last("TRACK_CHANGED")) > tracks, 5000));
        assertSame(remote, service.getCurrentItem());

        // At the last index (1), ALL_TRACKS wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() == asset, 5000));
        assertEquals(0, list.getCurrentIndex());

        // With repeat OFF, index 0 ends into index 1, and the end of index 1 stops the service
        // while it keeps remote as the current item.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() == remote, 5000));
        finishTrack();
        assertTrue(ServiceHost.await(service::isStopped, 5000));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertSame(remote, service.getCurrentItem());
    }

    @Test
    public void shufflePlaysTheShuffledOrder() {
        AudioService service = bind();
        Playlist list = playlist("Audio19836", asset, remote, live);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reshuffles until the first two items differ from asset then remote, because with three
        // items that pair means the unshuffled order, and playing in list order would then pass by
        // accident.
        do {
            list.shuffle();
        } while (list.getItem(0) == asset && list.getItem(1) == remote);
        service.setPlaylist(list);
        play(service, 0, list.getItem(0));
        // Each end of track must move to the next item in the shuffled order; the end of the third
        // item stops the service.
        for (int i = 1; i < 3; i++) {
            AudioItem next = list.getItem(i);
            finishTrack();
            assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() == next, 5000));
        }
        finishTrack();
        assertTrue(ServiceHost.await(service::isStopped, 5000));
    }

    @Test
    public void trackThatCannotBePlayedBroadcastsAnError() {
        AudioService service = bind();
        // No media info is registered for this URI, so preparing it fails.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.StreamType.ASSET);
        service.setPlaylist(playlist("Audio19836", asset, missing));
        play(service, 0, asset);
        send(service.getPlayAction(), 1);
        assertTrue(ServiceHost.await(service::isStopped, 5000));
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The error follows the Stopped state, whose handler blanks the title.
        assertEquals(broadcasts.size() - 1, broadcasts.indexOf(last("ERROR")));
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        // A failure while the track plays ends it the same way.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The error is scheduled 100 ms into playback, and the 200 ms idle below passes that
        // point.
        failing.scheduleErrorAtOffset(100, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote.uri), failing);
        service.setPlaylist(playlist("Audio19836", remote));
        // Cleared so that an ERROR broadcast left over from the first half cannot satisfy the
        // check below.
        broadcasts.clear();
        play(service, 0, remote);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ServiceHost.await(service::isStopped, 5000));
        assertEquals("Unable to play Remote", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        AudioService service = bind();
        Playlist list = playlist(Audio19836.class.getName(), asset, remote, live);
        service.setPlaylist(list);
        // The cache service must already be running; the test fails if no instance was started or
        // bound.
        AudioCacheService cache = ServiceHost.running(AudioCacheService.class);
        assertNotNull(cache);
        PendingIntent autoplay = PendingIntent.getService(app, IdGenerator.next(), downloadPlayRequest(list, 1), 0);
        assertTrue(cache.download(remote.uri, false, true, autoplay));
        // The service plays the downloaded copy from its local path, which needs its own media
        // info for the shadow player to prepare it.
        addMedia(DataSource.toDataSource(cache.getFilePath(remote.uri)));
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() == remote, 10000));
        assertTrue(cache.isInCache(remote.uri));
        // Not streaming shows that the cached file was played rather than the URL.
        assertFalse(service.isStreaming());
        assertSame(list, service.getPlaylist());
    }

    @Test
    public void playRequestLoadsThePlaylistTheServiceNoLongerHolds() throws Exception {
        AudioService service = bind();
        Playlist list = playlist(Audio19836.class.getName(), asset, remote, live);
        // Saves the playlist to the file that the request's load intent reads.
        new Playlist.PlaylistLoader(list).save(app, Audio19836.PLAYLIST_FILE_NAME);
        service.setPlaylist(playlist("another", live));
        // A playlist loaded with no play waiting for it is not taken over.
        AudioService.onPlaylistLoaded(list);
        ServiceHost.await(() -> false, 50);
        assertEquals("another", service.getPlaylist().id);

        // The request names a playlist id the service does not hold, so it goes through the load
        // intent; this gets 10 s because the load and the play are both asynchronous.
        app.startService(downloadPlayRequest(list, 1));
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() != null, 10000));
        assertEquals(remote.uri, service.getCurrentItem().uri);
        // The playlist is compared with matches rather than by identity, since it is rebuilt from
        // the saved file.
        assertTrue(list.matches(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(0, service.startIndex);
    }

    @Test
    public void playRequestAfterExpansionLoadsTheExpandedPlaylist() throws Exception {
        AudioService service = bind();
        Playlist list = playlist(Audio19836.class.getName(), asset, remote);
        service.setPlaylist(list);
        Playlist expanded = playlist(list.id, asset, remote, live);
        // The three-item version is saved under the same id as the two-item playlist the service
        // holds.
        new Playlist.PlaylistLoader(expanded).save(app, Audio19836.PLAYLIST_FILE_NAME);
        // The manager reports the placeholder the screen's expandPlaylist handed it: key, id, modes.
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(app);
        placeholder.key = "Audio19836/playlist_1";
        placeholder.loadMode = Playlist.LoadMode.AUTOMATIC;
        placeholder.playlistId = list.id;
        AudioService.onPlaylistExpanded(placeholder.build());

        // Row 2 exists only in the expanded playlist; playing live and having size 3 show that the
        // saved version replaced the one the service held.
        app.startService(downloadPlayRequest(expanded, 2));
        assertTrue(ServiceHost.await(() -> service.isPlaying() && service.getCurrentItem() != null, 10000));
        assertEquals(live.uri, service.getCurrentItem().uri);
        assertEquals(3, service.getPlaylist().size());
    }
}
