/*
 * Checks the Playlist rules that the screens and the audio service rely on, run under Robolectric
 * so the resource arrays can be read. The tests cover building a playlist from the arrays, moving
 * between tracks under each repeat mode, shuffling and matching, and finding tracks by item or by
 * URI. The helper fixed builds a new playlist on each call, so two calls give playlists with the
 * same content but distinct objects.
 */
package com.mivorio.dev27966.app207444;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist rules the screens and the audio service rely on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fixed playlist as a screen builds it from its arrays (four tracks). */
    private Playlist fixed(String id, int files, int titles, int descriptions, int types) {
        // Tracks come from the four parallel arrays, with one item per index.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.app)
                .withResources(this.app, files, titles, descriptions, types);
        builder.key = "Audio19836/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.playlistId = id;
        return builder.build();
    }

    private Playlist fixed36() {
        return fixed("Audio19836", R.array.Audio19836_track_files, R.array.Audio19836_track_titles,
                R.array.Audio19836_track_descriptions, R.array.Audio19836_track_types);
    }

    @Test
    public void aFixedPlaylistIsBuiltFromTheArrays() {
        Playlist playlist = fixed36();
        String[] files = this.app.getResources().getStringArray(R.array.Audio19836_track_files);
        String[] titles = this.app.getResources().getStringArray(R.array.Audio19836_track_titles);
        assertEquals("Audio19836", playlist.id);
        // The name is the key, and the folder is the part of the key before "/".
        assertEquals("Audio19836/playlist_1", playlist.name);
        assertEquals("Audio19836", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getUri(i));
            assertEquals(titles[i], playlist.getItem(i).title);
        }
        // Each stream type follows from the types array at the same index.
        assertEquals(AudioItem.StreamType.ASSET, playlist.getItem(0).streamType);
        assertEquals(AudioItem.StreamType.REMOTE_FILE, playlist.getItem(1).streamType);
        assertEquals(AudioItem.StreamType.LIVE_STREAM, playlist.getItem(2).streamType);
        // Shuffle mode SHUFFLE does not reorder at build time: the loop above found each file at
        // its array index, and the current index starts at 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), playlist.getCurrentItem());

        // The arrays hold a remote playlist entry; titles in place of types name none.
        assertTrue(Playlist.isExpandable(this.app, R.array.Audio19836_track_types, R.array.Audio19836_track_files));
        assertFalse(Playlist.isExpandable(this.app, R.array.Audio19836_track_titles, R.array.Audio19836_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = fixed36();
        int last = playlist.size() - 1;

        // With OFF, neither reason moves past the last track, and previous does not move before
        // the first.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(last);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(last - 1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 1, two steps back wrap round: 1 to 0, then 0 to last.
        assertTrue(playlist.previous());
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
        // Advancing from last wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // A completed track plays again; the next button still moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(last);
        // ONE_TRACK repeats only completed tracks, so a manual advance at the last track fails, as
        // under OFF.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.isCurrentIndex(last));
    }

    @Test
    public void shuffledPlaylistsStillMatchAndKeepTheirCurrentTrack() {
        Playlist playlist = fixed36();
        Playlist copy = fixed36();
        assertTrue(playlist.matches(copy));
        assertTrue(playlist.hasSameOrder(copy));
        // isSameAs is false for an equal copy and true only for the playlist itself; matches and
        // hasSameOrder compare content.
        assertFalse(playlist.isSameAs(copy));
        assertTrue(playlist.isSameAs(playlist));

        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        // Repeated because a shuffle can leave the order unchanged, which would make the checks
        // below pointless.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(copy));
        // The current track goes first, so playing on from it reaches every track.
        assertSame(current, playlist.getItem(0));
        assertSame(current, playlist.getCurrentItem());
        assertTrue(playlist.matches(copy));
        assertTrue(copy.matches(playlist));
        assertFalse(playlist.hasSameOrder(copy));

        // Another owner, or other tracks under the same owner, is another playlist.
        assertFalse(playlist.matches(fixed("Audio19837", R.array.Audio19836_track_files,
                R.array.Audio19836_track_titles, R.array.Audio19836_track_descriptions, R.array.Audio19836_track_types)));
        // Same id but the tracks of another screen's arrays.
        assertFalse(playlist.matches(fixed("Audio19836", R.array.Audio19837_track_files,
                R.array.Audio19837_track_titles, R.array.Audio19837_track_descriptions, R.array.Audio19837_track_types)));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void tracksAreFoundAsItemsOrByAddress() {
        Playlist playlist = fixed36();
        AudioItem second = playlist.getItem(1);
        AudioItem same = new AudioItem(second.uri, second.title, second.description, second.streamType);
        AudioItem retitled = new AudioItem(second.uri, "Another title", second.description, second.streamType);
        // indexOf compares the whole item, so a copy with the same fields is found, while a
        // changed title alone makes it -1.
        assertEquals(1, playlist.indexOf(same));
        assertEquals(-1, playlist.indexOf(retitled));
        // indexOfUri compares only the address, so the retitled item is found at 1.
        assertEquals(1, playlist.indexOfUri(retitled.uri));
        assertEquals(-1, playlist.indexOfUri("http://localhost/none.wav"));
        // A null item is not found, giving -1, and raises no exception.
        assertEquals(-1, playlist.indexOf(null));
    }
}
