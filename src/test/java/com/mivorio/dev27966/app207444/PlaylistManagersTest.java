/*
 * Tests the six playlist manager services by starting them with intents and collecting the local
 * broadcasts they send back. setUp writes a remote .m3u playlist for each screen into a temporary
 * folder that an AudioHostServer is given. It also installs a JVM-wide ProxySelector that sends
 * every request for port 18086 to whichever port hostPort names. Each test registers a receiver
 * through listen, starts a service, then polls the synchronized received list through await and
 * find, and reads status and playlist through the Manager's method references. tearDown restores
 * the proxy selector, releases any blocked slow-host handler, stops both servers and unregisters
 * every receiver.
 */
package com.mivorio.dev27966.app207444;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev27966.app207444.stubs.AudioHostServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The six playlist managers, started by intent as the screens start them. They are one design
 * under six sets of names, so each task runs on one of them and the round trip on all six.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Shared start of every action, broadcast and extra name; it ends with a dot so names can be
     * appended directly.
     */
    private static final String PKG = "com.mivorio.dev27966.app207444.";
    /**
     * Extra keys use the single name PlaylistManager for all six managers, unlike actions and
     * broadcasts, which use each manager's own prefix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    /** What differs between the managers: the class, its names, and the arrays its screen expands. */
    private static final class Manager {
        /**
         * The service class; action intents name it as their component.
         */
        final Class<? extends Service> type;
        /**
         * Built from the class name in the constructor; see below.
         */
        final String prefix;
        /**
         * Folder under the host and path segment in the expected URIs; for M38 and M42 it is the
         * screen whose arrays they share.
         */
        final String screen;
        /**
         * Array resource ids passed in the expand intent and used to read the expected titles.
         */
        final int files;
        final int titles;
        final int descriptions;
        final int types;
        /**
         * Access to the manager's static current playlist and stored status, so the test can seed
         * the playlist before a service starts and inspect results after it ends.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        final Function<ContextWrapper, PlaylistStatus> status;
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<? extends Service> type, String screen, int files, int titles, int descriptions, int types,
                Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent) {
            this.type = type;
            // For example, Audio19836_PlaylistManager becomes PKG + "Audio19836.PlaylistManager.",
            // because the underscore is replaced with a dot.
            this.prefix = PKG + type.getSimpleName().replace('_', '.') + ".";
            this.screen = screen;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
            this.loadIntent = loadIntent;
        }

        /**
         * For example, broadcast("PLAYLIST_SAVED") gives prefix + "broadcast.PLAYLIST_SAVED". The
         * broadcasts of different managers therefore never share an action.
         */
        String broadcast(String name) {
            return this.prefix + "broadcast." + name;
        }

        Intent action(Context context, String name) {
            // An explicit intent: the action carries the command and the component class picks the
            // service; there is no data URI.
            return new Intent(this.prefix + "action." + name, null, context, this.type);
        }
    }

    // Audio19838 is Audio19837 and Audio19842 is Audio19841: their managers expand those arrays.
    private static final Manager M36 = new Manager(Audio19836_PlaylistManager.class, "Audio19836",
            R.array.Audio19836_track_files, R.array.Audio19836_track_titles, R.array.Audio19836_track_descriptions,
            R.array.Audio19836_track_types, Audio19836_PlaylistManager::setLoadedPlaylist,
            Audio19836_PlaylistManager::getLoadedPlaylist, Audio19836_PlaylistManager::readStatus,
            Audio19836_PlaylistManager::createLoadIntent);
    private static final Manager M37 = new Manager(Audio19837_PlaylistManager.class, "Audio19837",
            R.array.Audio19837_track_files, R.array.Audio19837_track_titles, R.array.Audio19837_track_descriptions,
            R.array.Audio19837_track_types, Audio19837_PlaylistManager::setCurrentPlaylist,
            Audio19837_PlaylistManager::getCurrentPlaylist, Audio19837_PlaylistManager::getStatus,
            Audio19837_PlaylistManager::createLoadIntent);
    private static final Manager M38 = new Manager(Audio19838_PlaylistManager.class, "Audio19837",
            R.array.Audio19837_track_files, R.array.Audio19837_track_titles, R.array.Audio19837_track_descriptions,
            R.array.Audio19837_track_types, Audio19838_PlaylistManager::setCurrentPlaylist,
            Audio19838_PlaylistManager::getCurrentPlaylist, Audio19838_PlaylistManager::getStatus,
            Audio19838_PlaylistManager::createLoadIntent);
    // Audio19839's own arrays are fixed (no remote playlist entry): its manager expands Audio19836's.
    private static final Manager M39 = new Manager(Audio19839_PlaylistManager.class, "Audio19836",
            R.array.Audio19836_track_files, R.array.Audio19836_track_titles, R.array.Audio19836_track_descriptions,
            R.array.Audio19836_track_types, Audio19839_PlaylistManager::setCurrentPlaylist,
            Audio19839_PlaylistManager::getCurrentPlaylist, Audio19839_PlaylistManager::readStatus,
            Audio19839_PlaylistManager::createLoadIntent);
    private static final Manager M41 = new Manager(Audio19841_PlaylistManager.class, "Audio19841",
            R.array.Audio19841_track_files, R.array.Audio19841_track_titles, R.array.Audio19841_track_descriptions,
            R.array.Audio19841_track_types, Audio19841_PlaylistManager::setCurrentPlaylist,
            Audio19841_PlaylistManager::getCurrentPlaylist, Audio19841_PlaylistManager::readStatus,
            Audio19841_PlaylistManager::createLoadIntent);
    private static final Manager M42 = new Manager(Audio19842_PlaylistManager.class, "Audio19841",
            R.array.Audio19841_track_files, R.array.Audio19841_track_titles, R.array.Audio19841_track_descriptions,
            R.array.Audio19841_track_types, Audio19842_PlaylistManager::setCurrentPlaylist,
            Audio19842_PlaylistManager::getCurrentPlaylist, Audio19842_PlaylistManager::readStatus,
            Audio19842_PlaylistManager::createLoadIntent);

    /**
     * Its root is served by the host and holds one subfolder per screen, each with a playlist.m3u.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receivers add to this list, and the test thread reads it while services are still running.
     * Every iteration locks the list itself, as Collections.synchronizedList requires.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Kept so tearDown can unregister every receiver that listen registered.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private AudioHostServer host;
    /**
     * Created only by the cancel-expansion test; tearDown checks for null before stopping it.
     */
    private HttpServer slowHost;
    /**
     * slowRequested opens once the slow host has received the request; slowRelease lets its
     * handler return, and tearDown counts it down.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Volatile because the proxy selector reads it on the thread making the request, and the
     * cancel test switches it to the slow host.
     */
    private volatile int hostPort;
    private ProxySelector systemProxies;

    @Before
    public void setUp() throws IOException {
        // Each screen's remote playlist: a track with its own title, and one that takes the
        // entry's title, named relative to the playlist file.
        for (String screen : new String[] {"Audio19836", "Audio19837", "Audio19841"}) {
            // The first entry has its own title and a path relative to the playlist; the second
            // has an empty title and an absolute URL on port 18086.
            File m3u = new File(folder.newFolder(screen), "playlist.m3u");
            Files.write(m3u.toPath(), ("#EXTM3U\n#EXTINF:1,First of " + screen + "\nfirst.wav\n#EXTINF:1,\n"
                    + "http://localhost:18086/" + screen + "/second.wav\n").getBytes(StandardCharsets.UTF_8));
        }
        // The host is given the temporary folder's root, where each screen's folder was just
        // written. Its port is read back below for the proxy.
        this.host = AudioHostServer.start(0, folder.getRoot(), null, null, 0, 0, 0, 0, 0, 0, "");
        this.hostPort = this.host.getPort();
        // The app's arrays name the audio host at http://localhost:18086. Those requests go, as
        // through an HTTP proxy, to this test's own server on a free port: nothing here listens
        // on or connects to the fixed port.
        this.systemProxies = ProxySelector.getDefault();
        // Replaces the default for the whole JVM, so tearDown must put systemProxies back.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // getPort() is -1 when the URI names no port, so only URIs that name 18086
                // explicitly are proxied; everything else connects directly.
                return uri.getPort() == 18086
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                                new InetSocketAddress(InetAddress.getLoopbackAddress(), hostPort)))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            // Left empty, so a failed proxy connection is only reported by the request itself.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(this.systemProxies);
        // Releases a handler still blocked in slowRelease.await, so the slow host's handler thread
        // is not left waiting up to 60 s after stop.
        this.slowRelease.countDown();
        this.host.stop();
        if (this.slowHost != null) {
            this.slowHost.stop(0);
        }
        // Unregistered so no receiver from this test keeps adding to this test's list.
        for (BroadcastReceiver receiver : this.receivers) {
            LocalBroadcastManager.getInstance(this.app).unregisterReceiver(receiver);
        }
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsBack() {
        // Broadcasts carry each manager's own prefix, so receivers left registered for earlier
        // managers in this loop match none of the later ones.
        for (Manager m : Arrays.asList(M36, M37, M38, M39, M41, M42)) {
            // One file per manager, so no save overwrites another manager's.
            String fileName = m.type.getSimpleName() + ".json";
            listen(m);
            Playlist source = placeholder(m);
            // The expansion works on the manager's current playlist, so it must be set before the
            // service starts.
            m.setPlaylist.accept(source);
            this.app.startService(expandIntent(m, fileName));
            // SAVE_AFTER_EXPANDING is set, so SAVED is the last broadcast; waiting for it means
            // EXPANDED has come too.
            await(m.broadcast("PLAYLIST_SAVED"));
            // Exactly these two, in this order: no ERROR and nothing else.
            assertEquals(m.type.getSimpleName(), Arrays.asList(m.broadcast("PLAYLIST_EXPANDED"),
                    m.broadcast("PLAYLIST_SAVED")), actions());
            // received was empty for this manager before the service started, so index 0 is the
            // PLAYLIST_EXPANDED broadcast.
            assertEquals(source.id, this.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(this.app));

            // The remote playlist entry became its two tracks; the other entries stay as they are.
            Playlist expanded = m.playlist.get();
            String[] titles = this.app.getResources().getStringArray(m.titles);
            assertEquals(source.id, expanded.id);
            assertEquals(source.name, expanded.name);
            // Five tracks, worked out as the four array entries minus the remote playlist entry at
            // index 3, plus its two tracks.
            assertEquals(5, expanded.size());
            assertEquals(AudioItem.StreamType.ASSET, expanded.getItem(0).streamType);
            assertEquals(AudioItem.StreamType.REMOTE_FILE, expanded.getItem(1).streamType);
            assertEquals(AudioItem.StreamType.LIVE_STREAM, expanded.getItem(2).streamType);
            // The relative first.wav is resolved against the playlist's own URL, and the result
            // keeps port 18086, not the proxy's port.
            assertEquals("http://localhost:18086/" + m.screen + "/first.wav", expanded.getUri(3));
            assertEquals("First of " + m.screen, expanded.getItem(3).title);
            assertEquals(AudioItem.StreamType.REMOTE_FILE, expanded.getItem(3).streamType);
            assertEquals("http://localhost:18086/" + m.screen + "/second.wav", expanded.getUri(4));
            // The second #EXTINF has an empty title, so the track takes the title of array entry
            // 3, the remote playlist entry.
            assertEquals(titles[3], expanded.getItem(4).title);

            // Cleared so find cannot return a broadcast from the expansion.
            this.received.clear();
            // Cleared so that what get returns afterwards can only come from the load.
            m.setPlaylist.accept(null);
            this.app.startService(m.loadIntent.apply(this.app, fileName));
            Intent loaded = await(m.broadcast("PLAYLIST_LOADED"));
            assertEquals(fileName, loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(source.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist back = m.playlist.get();
            assertEquals(expanded.id, back.id);
            assertEquals(expanded.name, back.name);
            assertEquals(expanded.size(), back.size());
            for (int i = 0; i < back.size(); i++) {
                // Compared item by item with isSameItem, since the loaded items are new objects.
                assertTrue(back.getItem(i).isSameItem(expanded.getItem(i)));
            }
            // The load used the screens' default intent, and the file was saved moments before, so
            // the status is FRESH.
            assertEquals(PlaylistStatus.FRESH, m.status.apply(this.app));
            this.received.clear();
        }
    }

    @Test
    public void loadKeepsTheSavedPositionAndTellsStaleAndMissingFiles() {
        listen(M39);
        // M39's arrays are Audio19836's, which hold four entries including the unexpanded remote
        // playlist entry.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.app).withResources(this.app,
                M39.files, M39.titles, M39.descriptions, M39.types);
        builder.key = "Audio19839/playlist_1";
        builder.playlistId = PKG + "Audio19839";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.build();
        // A current index other than 0, so the load shows the position is restored and not reset.
        playlist.setCurrentIndex(2);
        Audio19839_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = M39.action(this.app, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json");
        this.app.startService(save);
        assertEquals("saved.json", await(M39.broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));

        Audio19839_PlaylistManager.setCurrentPlaylist(null);
        // One hour is far more than the time since the save, so this load succeeds.
        this.app.startService(loadIntent(M39, "saved.json", TimeUnit.HOURS.toMillis(1)));
        await(M39.broadcast("PLAYLIST_LOADED"));
        Playlist loaded = Audio19839_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.hasSameOrder(playlist));

        // Saved before the load above: older than a maximum age of 1 ms.
        this.received.clear();
        // Fails as STALE and leaves the current playlist as loaded above.
        this.app.startService(loadIntent(M39, "saved.json", 1));
        assertEquals(PlaylistStatus.STALE.name(),
                await(M39.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
        // The status is stored as well as broadcast, so it can still be read after the service
        // stops.
        assertEquals(PlaylistStatus.STALE, Audio19839_PlaylistManager.readStatus(this.app));

        this.received.clear();
        // A file that was never written gives NOT_FOUND, and the broadcast names the file.
        this.app.startService(loadIntent(M39, "missing.json", TimeUnit.HOURS.toMillis(1)));
        Intent missing = await(M39.broadcast("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", missing.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void aFileThatIsNoPlaylistIsALoadingError() throws IOException {
        // Written where getFileStreamPath points, the app's files directory, which the load
        // intents name by file name alone.
        Files.write(this.app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        for (Manager m : Arrays.asList(M36, M37, M38, M39, M41, M42)) {
            listen(m);
            // Every manager reads the same broken file; received is cleared after each one so the
            // next await sees only its own broadcast.
            this.app.startService(m.loadIntent.apply(this.app, "broken.json"));
            Intent notLoaded = await(m.broadcast("PLAYLIST_NOT_LOADED"));
            assertEquals(m.type.getSimpleName(), PlaylistStatus.ERROR_LOADING.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(this.app));
            this.received.clear();
        }
    }

    @Test
    public void savingWithNoPlaylistIsAnError() {
        listen(M41);
        // Null, so SAVE has nothing to write.
        Audio19841_PlaylistManager.setCurrentPlaylist(null);
        this.app.startService(M41.action(this.app, "SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        Intent error = await(M41.broadcast("ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("none.json", error.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio19841_PlaylistManager.readStatus(this.app));
        // The failed save leaves neither the saving nor the expanding flag set.
        assertFalse(Audio19841_PlaylistManager.isSavingOrExpanding(this.app));
        // No file is created when there is nothing to save.
        assertFalse(this.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void aRemotePlaylistThatIsNotThereFailsTheExpansion() throws IOException {
        // Only Audio19837's playlist is removed, so M37's fetch of it through the host finds
        // nothing.
        Files.delete(new File(folder.getRoot(), "Audio19837/playlist.m3u").toPath());
        listen(M37);
        Playlist source = placeholder(M37);
        Audio19837_PlaylistManager.setCurrentPlaylist(source);
        this.app.startService(expandIntent(M37, "failed.json"));
        Intent error = await(M37.broadcast("ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(source.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The failed expansion leaves the very same playlist object in place, not a partial copy.
        assertSame(source, Audio19837_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio19837_PlaylistManager.getStatus(this.app));
        // SAVE_AFTER_EXPANDING was set, but no save follows a failed expansion.
        assertFalse(this.app.getFileStreamPath("failed.json").exists());
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnTheRemotePlaylist() throws IOException {
        // A host that answers nothing until the test ends.
        this.slowHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records that the request arrived, then holds it without answering until
        // slowRelease opens or 60 s pass, and closes the exchange without sending a response.
        this.slowHost.createContext("/", exchange -> {
            this.slowRequested.countDown();
            try {
                this.slowRelease.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        this.slowHost.start();
        // From here the proxy sends port-18086 requests to the slow host; the AudioHostServer
        // keeps running but gets nothing.
        this.hostPort = this.slowHost.getAddress().getPort();
        listen(M42);
        Playlist source = placeholder(M42);
        Audio19842_PlaylistManager.setCurrentPlaylist(source);
        this.app.startService(expandIntent(M42, "cancelled.json"));
        // Waits until the fetch has reached the slow host, so the cancel below arrives while the
        // expansion is blocked reading.
        assertTrue(ServiceHost.await(() -> this.slowRequested.getCount() == 0, 20000));
        assertTrue(Audio19842_PlaylistManager.isExpanding(this.app));
        assertTrue(Audio19842_PlaylistManager.isLoadingOrExpanding(this.app));

        // Well within the expander's 15 s read time-out: the cancel breaks off the fetch.
        this.app.startService(M42.action(this.app, "CANCEL"));
        // Polled with find and not await, because this test makes no claim about ServiceHost's
        // wait beyond its result.
        assertTrue(ServiceHost.await(() -> find(M42.broadcast("ERROR")) != null, 10000));
        Intent error = find(M42.broadcast("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(source.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // ERROR alone: neither EXPANDED nor SAVED was sent.
        assertEquals(Collections.singletonList(M42.broadcast("ERROR")), actions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio19842_PlaylistManager.readStatus(this.app));
        assertSame(source, Audio19842_PlaylistManager.getCurrentPlaylist());
        // After the cancel, ServiceHost.running reports no running instance of this manager.
        assertNull(ServiceHost.running(Audio19842_PlaylistManager.class));
        assertFalse(this.app.getFileStreamPath("cancelled.json").exists());
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        // A named pipe keeps the load reading until the test writes a playlist into it, after the
        // cancel: cancelled, it is not reported as loaded.
        File pipe = this.app.getFileStreamPath("pipe.json");
        // Creates the files directory, which may not exist yet, because mkfifo needs it.
        pipe.getParentFile().mkdirs();
        // Needs the mkfifo command on the machine running the test; exit code 0 means the pipe was
        // made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        listen(M38);
        this.app.startService(Audio19838_PlaylistManager.createLoadIntent(this.app, "pipe.json"));
        // Waits until the load reports LOADING: opening a FIFO for reading blocks until a writer
        // opens it, so the load is still held there.
        assertTrue(ServiceHost.await(() -> Audio19838_PlaylistManager.getStatus(this.app) == PlaylistStatus.LOADING, 20000));
        assertTrue(Audio19838_PlaylistManager.isLoadingOrExpanding(this.app));

        this.app.startService(M38.action(this.app, "CANCEL"));
        // The service must be gone before the pipe is written, so the cancel happens before the
        // load could read anything.
        assertTrue(ServiceHost.await(() -> ServiceHost.running(Audio19838_PlaylistManager.class) == null, 20000));
        // Opening the pipe for writing unblocks the waiting reader. The JSON is a valid empty
        // playlist, so the cancel is the only reason it is not loaded.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(("{\"timestamp\":0,\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\","
                    + "\"currentIndex\":-1,\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
        }
        Intent error = await(M38.broadcast("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("pipe.json", error.getStringExtra(EXTRA + "FILENAME"));
        // Only the ERROR broadcast: no PLAYLIST_LOADED followed the data written into the pipe.
        assertEquals(Collections.singletonList(M38.broadcast("ERROR")), actions());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio19838_PlaylistManager.getStatus(this.app));
    }

    /** The playlist the screens hand the manager to expand: no tracks, their key, id and modes. */
    private Playlist placeholder(Manager m) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this.app);
        // The first ten characters of the class name, such as Audio19836 from
        // Audio19836_PlaylistManager, give the key "Audio19836/playlist_1".
        builder.key = m.type.getSimpleName().substring(0, 10) + "/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistId = PKG + m.type.getSimpleName().substring(0, 10);
        return builder.build();
    }

    /** As the screens' expandPlaylist builds it. */
    private Intent expandIntent(Manager m, String fileName) {
        // SAVE_AFTER_EXPANDING true makes the manager save to FILENAME once expanded, so
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return m.action(this.app, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", m.files)
                .putExtra(EXTRA + "TITLES_RES_ID", m.titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** As the screens' loadPlaylistCache builds it. */
    private Intent loadIntent(Manager m, String fileName, long maxAgeMillis) {
        // maxAgeMillis decides freshness: a file older than this is reported as STALE and not
        // loaded.
        return m.action(this.app, "LOAD").putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private void listen(Manager m) {
        // Covers all five broadcasts a manager can send under its prefix, so actions() can show
        // any broadcast that was not expected.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(m.broadcast(name));
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category still match;
        // broadcasts with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(this.app).registerReceiver(receiver, filter);
        this.receivers.add(receiver);
    }

    private Intent await(String action) {
        // On timeout, the failure message lists every action received so far.
        assertTrue(action + " " + actions(), ServiceHost.await(() -> find(action) != null, 30000));
        return find(action);
    }

    /**
     * Returns the first match in arrival order, so a test that repeats an action clears received
     * first.
     */
    private Intent find(String action) {
        synchronized (this.received) {
            for (Intent intent : this.received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Copies the actions in arrival order while holding the list's lock, so the result can be
     * compared after new broadcasts arrive.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        synchronized (this.received) {
            for (Intent intent : this.received) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }
}
