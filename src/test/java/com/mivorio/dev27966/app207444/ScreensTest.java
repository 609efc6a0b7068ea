/*
 * Runs each of the four screens through launching, playback, play modes, sharing, recreation and
 * the download cache under Robolectric, with one test instance per screen name. setUp starts the
 * audio host and registers every source the screen can play with ShadowMediaPlayer, so preparing
 * any of them succeeds with a 60-second length. launch builds the named activity from a launcher
 * intent and waits until its list shows the expected rows. The helpers read row titles from the
 * AudioListAdapter, press views and menu items, and reach the running services through
 * ServiceHost, whose await idles the main looper while worker threads go on.
 */
package com.mivorio.dev27966.app207444;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev27966.app207444.stubs.AudioHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The four audio screens, each started from its launcher intent with the stand-in audio host on
 * the app's own address (http://localhost:18086, serving stubs/media). Three expand a remote
 * playlist entry into its two tracks; Audio19839 ships none, so it starts from its arrays alone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Ends in a slash, so a track's source is HOST + screen name + "/" + file name, the same
     * string setUp registers and the cache is asked about.
     */
    private static final String HOST = "http://localhost:" + AudioHostServer.DEFAULT_PORT + "/";
    /**
     * Length in milliseconds given to every registered source: it shows as "1:00", becomes the
     * seek bar's maximum, and idling DURATION + 10 ms lets a playing track end.
     */
    private static final int DURATION = 60000;

    /**
     * "{0}" names each run after its screen, so a failure shows which activity broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio19836"}, {"Audio19837"}, {"Audio19839"}, {"Audio19841"}});
    }

    private final String name;
    /**
     * True only for Audio19839, the screen that starts from its arrays without a remote playlist.
     */
    private final boolean fixed;
    /**
     * Rows expected after launch: 3 for the fixed screen, 5 for the others, whose playlist entry
     * becomes two tracks.
     */
    private final int rowCount;
    /**
     * Set to null by cancelsARunningDownload once it stops the host itself, so tearDown does not
     * stop it a second time.
     */
    private AudioHostServer host;
    /**
     * Replaced by each launch, so after a relaunch tearDown only deals with the latest activity.
     */
    private ActivityController<? extends Activity> controller;

    public ScreensTest(String name) {
        this.name = name;
        this.fixed = name.equals("Audio19839");
        this.rowCount = fixed ? 3 : 5;
    }

    @Before
    public void setUp() throws Exception {
        // The host runs before any launch, because the screens fetch their playlist and tracks
        // from it while starting.
        host = TrackInfoTest.startFixedHost();
        // Asset tracks are opened as file descriptors: all of them stand for one registered asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Registered once, since the transform maps every asset descriptor to this one source.
        media("asset");
        // The live stream row plays this source.
        media(HOST + "live");
        // Every file in the screen's media folder becomes a playable source; the folder must exist
        // for each screen name, or list() returns null and the loop throws.
        for (String file : new File("stubs/media/" + name).list()) {
            media(HOST + name + "/" + file);
        }
    }

    @After
    public void tearDown() {
        // Tests that destroyed their activity already are skipped, so a destroyed activity is not
        // driven through its lifecycle again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (host != null) {
            host.stop();
        }
    }

    private static void media(String source) {
        // A preparation delay of 0 lets a player prepare at once;
        // pausePressedWhilePreparingLeavesTheTrackPaused registers a delayed source to hold it in
        // Preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    private Activity launch() throws Exception {
        return launch(new Intent());
    }

    /** Launches the screen with the given extras on its launcher intent. */
    @SuppressWarnings("unchecked")
    private Activity launch(Intent extras) throws Exception {
        // The activity class shares the test's package, so "Audio19836" loads that class from it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        // Started like the home screen would start it; extras such as AutoPlayTrack are merged
        // onto this intent.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.mivorio.dev27966.app207444", type.getName());
        main.putExtras(extras);
        // setup() takes the activity through create, start, resume and visible, which binds the
        // services.
        controller = Robolectric.buildActivity(type, main).setup();
        // The playlist may arrive from the host on a worker thread; the wait's result is ignored
        // because the next assertion reports a miss with a message.
        ServiceHost.await(() -> rows().size() == rowCount, 20000);
        assertEquals("playlist shown", rowCount, rows().size());
        return controller.get();
    }

    private RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    private List<String> rows() {
        // Before the list or its adapter exists this gives an empty list, so await can keep
        // polling instead of throwing.
        AudioListAdapter adapter = list() != null ? (AudioListAdapter) list().getAdapter() : null;
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title);
        }
        return rows;
    }

    private String text(int id) {
        return String.valueOf(((TextView) controller.get().findViewById(id)).getText());
    }

    private int visibility(int id) {
        return controller.get().findViewById(id).getVisibility();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        // Click handlers may post work to the main looper; idling lets the screen update before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // Some entries are reported unhandled on purpose, so the result is not checked.
        toolbarMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static AudioService audio() {
        // Null while the service is not running, which callers such as playing check.
        return ServiceHost.running(AudioService.class);
    }

    private static AudioCacheService cache() {
        return ServiceHost.running(AudioCacheService.class);
    }

    /**
     * True only when the service plays and its current index is the given one; it tolerates a
     * missing service or playlist, so await can poll it from launch on.
     */
    private boolean playing(int index) {
        AudioService audio = audio();
        return audio != null && audio.isPlaying() && audio.getPlaylist() != null
                && audio.getPlaylist().getCurrentIndex() == index;
    }

    private View row(int position) {
        // A row far down the list has no view holder until it is scrolled in and laid out, which
        // the idle performs.
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** The row's context menu as the row builds it on a long press. */
    private ContextMenuBuilder contextMenu(int row) {
        // Builds the menu the row would show, by calling the row's own context menu creation,
        // without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(row).createContextMenu(menu);
        return menu;
    }

    /**
     * The tests tell context menu items apart by group id, so a menu is reduced to the list of its
     * groups.
     */
    private static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Picks the first item of the group and requires the activity to report it handled; without
     * such an item the error lists what the row offers, as in "no item 13 on row 1: [12, 14, 18]".
     */
    private void select(int row, int group) {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(controller.get().onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no item " + group + " on row " + row + ": " + groups(menu));
    }

    private String sharedText() {
        // The activity may send the share intent directly or wrapped in a chooser; both are
        // accepted.
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(sent);
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String string(String resName) {
        Activity activity = controller.get();
        // Looked up by name because resource names are built from the screen name, such as name +
        // "_activity_title".
        return activity.getString(activity.getResources().getIdentifier(resName, "string", activity.getPackageName()));
    }

    @Test
    public void opensThemedWithTitleListAndIdleControls() throws Exception {
        Activity activity = launch();
        // The manifest entry must name the app theme, and the theme must resolve colorPrimary to
        // the app's primary color.
        assertEquals(R.style.AppTheme, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        TypedValue primary = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true));
        assertEquals(activity.getColor(R.color.primary), primary.data);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        String title = string(name + "_activity_title");
        assertEquals(title, String.valueOf(toolbar.getTitle()));
        assertEquals(title, String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle()));
        // The remote playlist row became its two tracks; the fixed list shows its arrays' rows.
        String letter = rows().get(0).substring(rows().get(0).length() - 1);
        // The fixed screen keeps the first three titles only, through subList(0, 3).
        assertEquals(Arrays.asList("Bundled tone " + letter, "Remote track " + letter, "Live stream",
                "Playlist track 1", "Playlist track 2").subList(0, rowCount), rows());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        // Only screens with a remote playlist offer refresh.
        assertEquals(!fixed, toolbarMenu().findItem(R.id.refresh) != null);
        assertNotNull(toolbarMenu().findItem(R.id.share));
        // Both services were bound while starting; the cache service is let go on stop.
        assertNotNull(audio());
        assertNotNull(cache());
        // While the activity runs, no binding has been released yet.
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());
        controller.pause().stop();
        // The player's and the cache's connections (the player keeps its own to the cache).
        assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void rowTapPlaysAndTransportFollowsThePlayer() throws Exception {
        Activity activity = launch();
        row(1).performClick();
        // Row 1 is a local track on every screen, so playing begins without a download.
        assertTrue(ServiceHost.await(() -> playing(1), 5000));
        // The playlist the service plays is identified by the activity's class name.
        assertEquals(activity.getClass().getName(), audio().getPlaylist().id);
        assertEquals(rows().get(1), audio().getCurrentItem().title);
        // A condition that is never true just runs the main looper for about 200 ms, letting
        // progress updates reach the transport views.
        ServiceHost.await(() -> false, 200);
        assertEquals(rows().get(1), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(DURATION, seekBar.getMax());
        // Calling the listener with fromUser true acts like a drag to 30000 ms; the label shows
        // "0:30" at once, while the seek reaches the service only after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        ShadowLooper.idleMainLooper();
        assertEquals(30000, audio().getPosition());

        click(R.id.pause);
        assertTrue(ServiceHost.await(() -> audio().isPaused(), 5000));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // The time blinks while paused.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two half-second steps must see the current time in different visibility states.
        int first = visibility(R.id.time_current);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(ServiceHost.await(() -> playing(1), 5000));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // Resumed where it was paused.
        assertTrue(audio().getPosition() >= 30000 && audio().getPosition() < 31000);
        // next moves from index 1 to 2, and prev back to 1.
        click(R.id.next);
        assertTrue(ServiceHost.await(() -> playing(2), 5000));
        ServiceHost.await(() -> false, 200);
        assertEquals(rows().get(2), text(R.id.track_title));
        click(R.id.prev);
        assertTrue(ServiceHost.await(() -> playing(1), 5000));

        menu(R.id.stop);
        assertTrue(ServiceHost.await(() -> audio().isStopped(), 5000));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // With the player stopped there is no current track to show, so a toast says so.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausePressedWhilePreparingLeavesTheTrackPaused() throws Exception {
        launch();
        // Registered again with a one-second preparation delay, so the player stays in Preparing
        // long enough to press pause.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + name + "/remote_track.wav"),
                new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        row(1).performClick();
        assertTrue(ServiceHost.await(() -> audio().getPlaybackState() == AudioService.PlaybackState.Preparing, 5000));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        click(R.id.pause);
        // While preparing, the service reports -1 as the position.
        assertEquals(-1, audio().getPosition());
        // 1100 ms passes the 1000 ms delay, so preparation ends and the paused track sits at 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(audio().isPaused());
        assertEquals(0, audio().getPosition());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(ServiceHost.await(() -> playing(1), 5000));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() throws Exception {
        launch();
        String current = rows().get(0);
        // Shuffling reorders the rows and keeps the current track first; the new order is what
        // playback must follow.
        click(R.id.indicator_shuffle);
        List<String> order = rows();
        assertEquals(current, order.get(0));
        click(R.id.play);
        // Each track must play at its row, then DURATION + 10 ms of idling ends it and the next
        // one starts.
        for (int i = 0; i < rowCount; i++) {
            int index = i;
            assertTrue(ServiceHost.await(() -> playing(index), 5000));
            assertEquals(order.get(i), audio().getCurrentItem().title);
            assertEquals(order.get(i), ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        }
        // After the last track, playback stops instead of wrapping around.
        assertTrue(ServiceHost.await(() -> audio().isStopped(), 5000));
        assertEquals(order, rows());
    }

    @Test
    public void modesChangeAndAreRememberedAcrossStarts() throws Exception {
        Activity activity = launch();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each press of the repeat indicator moves on: first to one track, then to all tracks.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The toolbar menu is built again so its checked items reflect the modes just set.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        // The activity is destroyed and launched anew; the modes chosen through the menu must come
        // back checked.
        controller.pause().stop().destroy();

        launch();
        ShadowLooper.idleMainLooper();
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
        // From one-track repeat, the next press turns to all tracks, and shuffle goes from off to
        // on.
        click(R.id.indicator_repeat);
        assertEquals(controller.get().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(controller.get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesRefreshesAndSurvivesRecreation() throws Exception {
        Activity activity = launch();
        // Group 4 on a row shares that row's title.
        select(1, 4);
        assertTrue(sharedText().startsWith(activity.getString(R.string.listening_to, rows().get(1))));
        // A remote file: the first playlist track, or the fixed list's own remote track.
        int row = rowCount - 2;
        String title = rows().get(row);
        row(row).performClick();
        assertTrue(ServiceHost.await(() -> playing(row), 5000));
        menu(R.id.share);
        assertTrue(sharedText().startsWith(activity.getString(R.string.listening_to, title)));

        controller.recreate();
        // After recreation the new activity must show the same rows and the same track still
        // playing.
        assertTrue(ServiceHost.await(() -> rows().size() == rowCount && playing(row), 10000));
        ServiceHost.await(() -> false, 200);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));
        // The playing row is marked as activated.
        assertTrue(row(row).isActivated());
        // The fixed screen has no refresh item, so its checks end here.
        if (fixed) {
            return;
        }

        menu(R.id.refresh);
        // The refresh item shows its action view while loading and collapses it when done, leaving
        // the same five rows.
        assertTrue(toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(ServiceHost.await(() -> !toolbarMenu().findItem(R.id.refresh).isActionViewExpanded(), 10000));
        assertEquals(5, rows().size());
    }

    @Test
    public void autoPlayTrackIsNotRestartedByRecreation() throws Exception {
        // AutoPlayTrack 1 makes the screen play row 1 on its own once started.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(ServiceHost.await(() -> playing(1), 10000));
        audio().seekTo(20000);
        ShadowLooper.idleMainLooper();
        controller.recreate();
        assertTrue(ServiceHost.await(() -> rows().size() == rowCount, 10000));
        // Half a second gives a restart the time to happen; a position still at 20000 or later
        // shows the track kept playing.
        ServiceHost.await(() -> false, 500);
        assertTrue(playing(1));
        assertTrue(audio().getPosition() >= 20000);
    }

    @Test
    public void contextMenuDownloadsAndControlsTheRow() throws Exception {
        Activity activity = launch();
        // The cache service binds after launch; its menu entries need it.
        assertTrue(ServiceHost.await(() -> cache() != null, 5000));
        String remote = HOST + name + "/remote_track.wav";
        // Only a remote file can be downloaded; nothing plays yet, so the row offers play only.
        assertFalse(groups(contextMenu(0)).contains(11));
        assertFalse(groups(contextMenu(2)).contains(11));
        List<Integer> items = groups(contextMenu(1));
        assertTrue(items.toString(), items.containsAll(Arrays.asList(11, 12, 14, 18)));
        assertFalse(items.toString(), items.contains(13) || items.contains(16) || items.contains(17) || items.contains(19));

        // Group 11 downloads the remote track and plays it; the cached file is registered with the
        // player so it can prepare.
        select(1, 11);
        String path = cache().getFilePath(remote);
        media(path);
        assertTrue(ServiceHost.await(() -> playing(1), 10000));
        assertTrue(new File(path).isFile());
        assertTrue(cache().isInCache(remote));
        items = groups(contextMenu(1));
        // Once cached and playing, the row offers groups 16 to 19.
        assertTrue(items.toString(), items.containsAll(Arrays.asList(16, 17, 18, 19)));

        // Group 16 pauses, after which group 15 appears and resumes.
        select(1, 16);
        assertTrue(ServiceHost.await(() -> audio().isPaused(), 5000));
        assertTrue(groups(contextMenu(1)).contains(15));
        select(1, 15);
        assertTrue(ServiceHost.await(() -> playing(1), 5000));
        audio().seekTo(20000);
        ShadowLooper.idleMainLooper();
        // Group 18 sends the position back to 0 from 20000.
        select(1, 18);
        ShadowLooper.idleMainLooper();
        assertEquals(0, audio().getPosition());
        // Group 17 stops, and group 14 on row 2 plays that row.
        select(1, 17);
        assertTrue(ServiceHost.await(() -> audio().isStopped(), 5000));
        select(2, 14);
        assertTrue(ServiceHost.await(() -> playing(2), 5000));

        // Group 19 removes the file and the cache entry, after which the row no longer offers it;
        // group 12 downloads again.
        select(1, 19);
        assertTrue(ServiceHost.await(() -> !new File(path).exists() && !cache().isInCache(remote), 5000));
        assertFalse(groups(contextMenu(1)).contains(19));
        select(1, 12);
        assertTrue(ServiceHost.await(() -> new File(path).isFile() && cache().isInCache(remote), 10000));
        // The file goes behind the cache's back: the sync run when the cache service connects
        // again on the next start drops the entry.
        assertTrue(new File(path).delete());
        // Stopping and starting the activity binds the cache service anew, which runs the sync.
        controller.pause().stop().start();
        assertTrue(ServiceHost.await(() -> !cache().isInCache(remote), 5000));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        launch();
        assertTrue(ServiceHost.await(() -> cache() != null, 5000));
        String remote = HOST + name + "/remote_track.wav";
        // The host now answers nothing, so the download stays running until it is cancelled.
        host.stop();
        host = null;
        // Taking the port makes connections succeed while nothing is ever answered; closing the
        // socket makes accept throw and ends the acceptor thread.
        try (ServerSocket silent = new ServerSocket(AudioHostServer.DEFAULT_PORT)) {
            List<Socket> accepted = new ArrayList<>();
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Accepted sockets are kept open, so the download waits instead of failing
                        // on a closed connection.
                        accepted.add(silent.accept());
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            acceptor.start();
            select(1, 12);
            assertTrue(ServiceHost.await(() -> cache().getItem(remote).state == CacheItem.CacheItemState.DOWNLOADING, 5000));
            // Group 13 cancels the running download; afterwards the row no longer offers it and
            // nothing is cached.
            select(1, 13);
            assertTrue(ServiceHost.await(() -> cache().getItem(remote).state != CacheItem.CacheItemState.DOWNLOADING, 5000));
            assertFalse(cache().getItem(remote).state + "", groups(contextMenu(1)).contains(13));
            assertFalse(cache().isInCache(remote));
            // The accepted connections are closed before the server socket closes with the try
            // block.
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }
}
