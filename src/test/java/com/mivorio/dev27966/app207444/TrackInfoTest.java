/*
 * Robolectric tests for a row's "Track info" entry, plus static helpers that SetRingtoneTest also
 * imports. The helpers start the AudioHostServer on its default port, launch a screen and wait for
 * its playlist. They also build a row's context menu as a long press does and select an entry by
 * title. Screens runs each test per screen class: selecting "Track info" shows a ProgressDialog
 * while a TrackInfoTask runs, and an AlertDialog with the results replaces it. StatisticsPage runs
 * RemoteTrackInfoTask alone against a host on a free port and checks the TrackInfo2 it delivers.
 */
package com.mivorio.dev27966.app207444;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev27966.app207444.stubs.AudioHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Track info: the row context menu's "Track info" on each screen, and the statistics
 * page reader on a host of its own. Also holds the screen helpers SetRingtoneTest uses.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {
    /**
     * The song title the fixed host reports. The live stream's info dialog shows it under the row
     * title.
     */
    static final String SONG = "Stand-in Artist - Stand-in Song";
    /**
     * The platform line separator, used to join the expected lines of dialog text.
     */
    static final String LN = System.getProperty("line.separator");
    /**
     * Adapter positions of the rows the tests use: the asset track, the remote file and the live
     * stream.
     */
    static final int ASSET = 0, REMOTE = 1, LIVE = 2;

    /** The stand-in host on the port the arrays name, as AppStart runs it; waits while another run holds the port. */
    static AudioHostServer startFixedHost() throws Exception {
        // Retries for up to 120 s, sleeping 200 ms after each BindException, and rethrows once the
        // time is up. Other exceptions propagate at once.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                // Read against StatisticsPage's argument order, the numbers give current 1, online
                // 1, peak 3, max 100, unique 2 and bitrate 128. liveStreamShowsItsStatisticsPage
                // expects exactly these.
                return AudioHostServer.start(AudioHostServer.DEFAULT_PORT, new File("stubs/media"),
                        AudioHostServer.DEFAULT_LIVE_PATH, "live.wav", 1, 1, 3, 100, 2, 128, SONG);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static Collection<Object[]> screens() {
        // Four screens, each wrapped as a one-element parameter array for the parameterized
        // runner.
        return Arrays.asList(new Object[][]{{Audio19836.class}, {Audio19837.class}, {Audio19839.class}, {Audio19841.class}});
    }

    /**
     * Launches a screen and waits until its playlist (five rows once expanded, Audio19839's three
     * fixed ones) shows the rows used here.
     */
    static Activity launch(Class<? extends Activity> screen) {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits up to 15 s for the adapter to hold its rows (3 or 5) and for the LIVE row's view
        // holder to be laid out, because menu() needs a view holder at the given position.
        assertTrue(ServiceHost.await(() -> rows(activity).getAdapter() != null
                && rows(activity).getAdapter().getItemCount() == (screen == Audio19839.class ? 3 : 5)
                && rows(activity).findViewHolderForAdapterPosition(LIVE) != null, 15000));
        return activity;
    }

    static RecyclerView rows(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static AudioItem item(Activity activity, int position) {
        // Reads the item from the adapter itself, so changing its fields changes what the screen
        // will act on.
        return ((AudioListAdapter) rows(activity).getAdapter()).getItem(position);
    }

    /** The row's context menu, built the way a long press builds it. */
    static Menu menu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu has the row's registered creator fill the builder, so the entries are
        // whatever the screen adds at that moment.
        rows(activity).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    static MenuItem find(Activity activity, Menu menu, int titleRes) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares with the CharSequence title. The first matching item is
            // returned, and null if none matches.
            if (activity.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void select(Activity activity, int position, int titleRes) {
        MenuItem item = find(activity, menu(activity, position), titleRes);
        assertNotNull(item);
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    /**
     * Whether the screen still manages a progress dialog. Robolectric's removeDialog only forgets
     * the dialog (Android dismisses it too), so a removed one is told by its absence.
     */
    static boolean progressShown(Activity activity) {
        for (int id = 0; id < 100; id++) {
            // Checks dialog ids 0 to 99 only.
            if (shadowOf(activity).getDialogById(id) instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    static boolean showing(Class<?> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False when there is no latest dialog, because isInstance(null) is false.
        return type.isInstance(dialog) && dialog.isShowing();
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> parameters() {
            return screens();
        }

        private final Class<? extends Activity> screen;
        private AudioHostServer host;

        public Screens(Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Before
        public void setUp() throws Exception {
            // Each test gets the fixed host. Tests that stop it set the field to null, which
            // tearDown checks.
            host = startFixedHost();
        }

        @After
        public void tearDown() {
            if (host != null) {
                host.stop();
            }
            // Clears the metadata sources and the descriptor transform registered by a test, so
            // they do not reach the next one.
            DataSource.reset();
        }

        private Activity askForInfo(int position) {
            Activity activity = launch(screen);
            select(activity, position, R.string.audio_context_menu_track_info);
            // The progress dialog must be showing and also be managed by the screen right after
            // selection.
            assertTrue(showing(ProgressDialog.class) && progressShown(activity));
            return activity;
        }

        private Dialog awaitInfo(Activity activity) {
            // Waits up to 10 s for the result dialog, then checks that the screen no longer
            // manages a progress dialog.
            assertTrue(ServiceHost.await(() -> showing(android.support.v7.app.AlertDialog.class), 10000));
            assertFalse(progressShown(activity));
            return ShadowDialog.getLatestDialog();
        }

        private static String text(Dialog dialog, int id) {
            TextView view = (TextView) dialog.findViewById(id);
            // A view that is not VISIBLE reads as null, so asserting null means the dialog hid
            // that field.
            return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }

        private String stats(Dialog dialog, String online, int current, int unique, int peak, int max, int bitrate) {
            // The expected statistics text: the status line, then current/unique, peak, max and
            // bitrate lines, joined with LN.
            return online + LN + dialog.getContext().getString(R.string.metadata_current_listeners, current, unique)
                    + LN + dialog.getContext().getString(R.string.metadata_peak_listeners, peak)
                    + LN + dialog.getContext().getString(R.string.metadata_max_listeners, max)
                    + LN + dialog.getContext().getString(R.string.metadata_bitrate, bitrate);
        }

        @Test
        public void liveStreamShowsItsStatisticsPage() {
            Activity activity = askForInfo(LIVE);
            AudioItem live = item(activity, LIVE);
            Dialog info = awaitInfo(activity);
            // The row title, a blank line, then the song the host reports.
            assertEquals(live.title + LN + LN + SONG, text(info, R.id.title_text));
            assertEquals(stats(info, activity.getString(R.string.metadata_status_online), 1, 2, 3, 100, 128),
                    text(info, R.id.shoutcast_text));
            assertEquals(live.description, text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
        }

        @Test
        public void unreachableStatisticsPageShowsNoInfo() {
            Activity activity = launch(screen);
            // With the host stopped before selection, the fetch fails. The dialog then shows only
            // the title and hides the statistics.
            host.stop();
            host = null;
            select(activity, LIVE, R.string.audio_context_menu_track_info);
            Dialog info = awaitInfo(activity);
            assertEquals(item(activity, LIVE).title, text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
        }

        @Test
        public void assetTrackShowsMetadataReadFromTheAsset() throws Exception {
            Activity activity = launch(screen);
            AudioItem asset = item(activity, ASSET);
            // The app hands the retriever the asset's fd; its key is the asset's place in the package.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            AssetFileDescriptor afd = activity.getAssets().openFd(screen.getSimpleName() + "/" + asset.uri);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone tag");
            // 64000 is given in bits per second. The dialog shows 64, as the expected stats text
            // below requires.
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_BITRATE, "64000");
            select(activity, ASSET, R.string.audio_context_menu_track_info);
            Dialog info = awaitInfo(activity);
            assertEquals(asset.title + LN + LN + "Tone tag", text(info, R.id.title_text));
            assertEquals(stats(info, activity.getString(R.string.metadata_status_online), 0, 0, 0, 0, 64),
                    text(info, R.id.shoutcast_text));
        }

        @Test
        public void remoteFileShowsMetadataReadFromItsUri() {
            Activity activity = launch(screen);
            AudioItem remote = item(activity, REMOTE);
            // Keyed by the row's URI with empty headers, which is how the retriever source for the
            // remote file must be keyed to match.
            DataSource source = DataSource.toDataSource(remote.uri, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Remote tag");
            select(activity, REMOTE, R.string.audio_context_menu_track_info);
            Dialog info = awaitInfo(activity);
            assertEquals(remote.title + LN + LN + "Remote tag", text(info, R.id.title_text));
            assertEquals(stats(info, activity.getString(R.string.metadata_status_online), 0, 0, 0, 0, 0),
                    text(info, R.id.shoutcast_text));
        }

        @Test
        public void assetThatCannotBeOpenedTakesTheScreensFailurePath() {
            Activity activity = launch(screen);
            AudioItem asset = item(activity, ASSET);
            // Changes the adapter's item in place, so opening the asset fails.
            asset.uri = "missing.wav";
            // Clears earlier toasts so the null check for Audio19839 means no toast came from this
            // selection.
            ShadowToast.reset();
            select(activity, ASSET, R.string.audio_context_menu_track_info);
            assertTrue(ServiceHost.await(() -> !progressShown(activity), 5000));
            // Each screen handles the failure its own way: a failure toast, a dialog without
            // metadata, nothing at all, or a toast with the asset name.
            switch (screen.getSimpleName()) {
                case "Audio19836":
                    assertEquals(activity.getString(R.string.show_track_info_failed, asset.title), ShadowToast.getTextOfLatestToast());
                    break;
                case "Audio19837":
                    // This screen opens the dialog without metadata.
                    Dialog info = awaitInfo(activity);
                    assertEquals(asset.title, text(info, R.id.title_text));
                    assertNull(text(info, R.id.shoutcast_text));
                    break;
                case "Audio19839":
                    assertNull(ShadowToast.getLatestToast());
                    assertFalse(showing(android.support.v7.app.AlertDialog.class));
                    break;
                default:
                    assertEquals("missing.wav", ShadowToast.getTextOfLatestToast());
                    break;
            }
        }

        @Test
        public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
            Activity activity = launch(screen);
            host.stop();
            host = null;
            AsyncTask<?, ?, ?> task;
            // A host that takes the statistics request and never answers keeps the fetch running.
            try (ServerSocket silent = new ServerSocket(AudioHostServer.DEFAULT_PORT, 5, InetAddress.getLoopbackAddress())) {
                select(activity, LIVE, R.string.audio_context_menu_track_info);
                task = runningTask(activity);
                assertNotNull(task);
                // Cancelling the progress dialog must cancel the task and clear the screen's
                // field.
                ShadowDialog.getLatestDialog().cancel();
                assertTrue(ServiceHost.await(task::isCancelled, 5000));
                assertNull(runningTask(activity));
            }
            // Leaving the try closed the socket, letting the blocked fetch finish. Idling the main
            // looper then runs what the task posts. Neither dialog may appear.
            assertTrue(ServiceHost.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
            ShadowLooper.idleMainLooper();
            assertFalse(showing(android.support.v7.app.AlertDialog.class));
            assertFalse(progressShown(activity));
        }

        /** The screen's field holding the running fetch (each screen names it its own way). */
        private static AsyncTask<?, ?, ?> runningTask(Activity activity) throws Exception {
            // Takes the first declared field whose type is exactly TrackInfoTask and fails the
            // test if there is none.
            for (Field field : activity.getClass().getDeclaredFields()) {
                if (field.getType() == TrackInfoTask.class) {
                    field.setAccessible(true);
                    return (AsyncTask<?, ?, ?>) field.get(activity);
                }
            }
            throw new AssertionError("no task field");
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class StatisticsPage {
        @Rule
        public TemporaryFolder folder = new TemporaryFolder();

        @Test
        public void offlineStatusAndSongTitleWithCommasAreRead() throws Exception {
            // A host on a free port serving statistics for "/stream". The listener numbers and the
            // title with commas are checked below.
            AudioHostServer host = AudioHostServer.start(0, folder.getRoot(), "/stream", null,
                    7, 0, 9, 50, 4, 96, "Artist, with commas - Song, too");
            try {
                AtomicReference<TrackInfo2> result = new AtomicReference<>();
                new RemoteTrackInfoTask(result::set).execute("http://localhost:" + host.getPort() + "/stream");
                assertTrue(ServiceHost.await(() -> result.get() != null, 10000));
                TrackInfo2 info = result.get();
                assertEquals("Artist, with commas - Song, too", info.getDescription());
                // The arguments map in order to current, online, peak, max, unique listeners and
                // bitrate: 7, 0, 9, 50, 4, 96.
                assertEquals(Arrays.asList(7, 0, 9, 50, 4, 96), Arrays.asList(info.currentListeners, info.online,
                        info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            } finally {
                host.stop();
            }
            // A host that is not there gives the shared empty value.
            AtomicReference<TrackInfo2> none = new AtomicReference<>();
            // The host has been stopped, so nothing answers on its port. The task must deliver the
            // shared TrackInfo2.empty() instance, which is compared by identity.
            new RemoteTrackInfoTask(none::set).execute("http://localhost:" + host.getPort() + "/stream");
            assertTrue(ServiceHost.await(() -> none.get() != null, 10000));
            assertSame(TrackInfo2.empty(), none.get());
        }
    }
}
