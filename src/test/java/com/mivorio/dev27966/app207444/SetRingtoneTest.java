/*
 * Robolectric tests for setting a track as the ringtone, notification sound or alarm sound, run as
 * two nested suites under the Enclosed runner. Screens runs once per screen class from
 * TrackInfoTest.screens(). It drives the row context menu and the permission dialogs, then checks
 * the toasts, the started services and the resulting MediaStore row and default sound. Service
 * starts SetRingtoneService directly, with the same extras a screen passes, against an
 * AudioHostServer on a free port. Both suites install LegacyMediaStore in setUp before anything
 * touches the "media" authority. Both learn the service's result from the local broadcasts
 * gathered by outcomes(), polling with ServiceHost.await until that list is non-empty.
 */
package com.mivorio.dev27966.app207444;

import static com.mivorio.dev27966.app207444.TrackInfoTest.ASSET;
import static com.mivorio.dev27966.app207444.TrackInfoTest.LIVE;
import static com.mivorio.dev27966.app207444.TrackInfoTest.find;
import static com.mivorio.dev27966.app207444.TrackInfoTest.launch;
import static com.mivorio.dev27966.app207444.TrackInfoTest.menu;
import static com.mivorio.dev27966.app207444.TrackInfoTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.pm.ProviderInfo;
import android.database.MatrixCursor;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivorio.dev27966.app207444.stubs.AudioHostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Set as ringtone: the row menu and permission flow on each screen, and
 * SetRingtoneService started by intent as the screens start it.
 */
@RunWith(Enclosed.class)
public class SetRingtoneTest {
    /**
     * Every extra name and broadcast action the service uses begins with this prefix. outcomes()
     * cuts it off, so a broadcast is recorded as "RINGTONE_SET" or "ERROR".
     */
    static final String PREFIX = "com.mivorio.dev27966.app207444.SetRingtoneService.";

    /** Collects the service's RINGTONE_SET / ERROR broadcasts. */
    static List<String> outcomes(Context context) {
        // The list is returned empty and the receiver fills it later, on delivery. Callers must
        // register before the service starts and then poll it, as setSound and the permission flow
        // test do.
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if the filter holds each of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, an action of PREFIX + "ERROR" is stored as "ERROR".
                actions.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        return actions;
    }

    static void setCanWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the WRITE_SETTINGS app-op for this uid and package to MODE_ALLOWED or MODE_ERRORED.
        // The assertion below makes a test fail here if Settings.System.canWrite does not follow
        // the op.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    static void setPhoneType(int type) {
        Application app = RuntimeEnvironment.getApplication();
        // GSM (the Screens default) makes the ringtone entry appear. PHONE_TYPE_NONE removes it
        // from newly built menus, as menuOffersRingtoneOnlyWithTelephony checks.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * MediaStore as a targetSdk 28 app (this one) sees it: rows keyed by their _data path.
     * Robolectric's FakeMediaProvider models scoped storage only (it refuses _data, and a delete
     * that matches nothing), so this one takes its place for the "media" authority.
     */
    static class LegacyMediaStore extends ContentProvider {
        /**
         * Copies of the inserted values, in insert order. lastId is the last id handed out. Ids
         * start at 1, and each install() makes a new store, so they restart with every test.
         */
        final List<ContentValues> rows = new ArrayList<>();
        int lastId;

        static void install() {
            LegacyMediaStore store = new LegacyMediaStore();
            // attachInfo gives the provider its context and runs onCreate before it is registered.
            store.attachInfo(RuntimeEnvironment.getApplication(), new ProviderInfo());
            // Resolver calls to MediaStore.AUTHORITY URIs now reach this instance in place of the
            // default provider.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The first insert into a table URI returns that URI with "/1" appended, the second
            // "/2", and so on.
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Only the "_data=?" selection is understood, and any other selection removes nothing.
            // The return value is the number of rows removed, so a delete that matches nothing
            // returns 0.
            rows.removeIf(row -> ("_data=?".equals(selection) && args[0].equals(row.getAsString("_data"))));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The selection text and sort are ignored. args[0] is always taken as the _data path,
            // so callers must pass the path first. A projected column absent from a row comes back
            // as null, because ContentValues.get returns null for a missing key.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                if (args[0].equals(row.getAsString("_data"))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change no row and report 0 rows changed.
            return 0;
        }
    }

    /** A MediaStore row left by an earlier copy to the same path. */
    static Uri seedEarlierRow(File file) {
        // Inserts through the same path-based audio URI that rows() queries. The returned row URI
        // lets a test check that the new default sound is a different row.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "earlier");
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        assertNotNull(row);
        return row;
    }

    /** The MediaStore rows (title, mime type, is_ringtone, is_notification, is_alarm) for a file. */
    static List<String> rows(File file) {
        // Each matching row becomes one string: title, mime type, then the three flags run
        // together with no separator. A notification sound reads "Song,audio/mpeg,falsetruefalse".
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                new String[]{"title", "mime_type", "is_ringtone", "is_notification", "is_alarm"},
                "_data=?", new String[]{file.getAbsolutePath()}, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + c.getString(3) + c.getString(4));
            }
        }
        return rows;
    }

    /**
     * Drains Robolectric's queue of started services until it finds SetRingtoneService. Services
     * started before it are consumed and lost, and those after it stay queued. Tests call it once
     * at the start to empty the queue, so a later false means no start happened after that point.
     */
    static boolean setRingtoneServiceStarted() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One run of every test for each screen class in TrackInfoTest.screens().
     */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> parameters() {
            return TrackInfoTest.screens();
        }

        private final Class<? extends Activity> screen;
        private AudioHostServer host;

        public Screens(Class<? extends Activity> screen) {
            this.screen = screen;
        }

        @Before
        public void setUp() throws Exception {
            // The fixed-port host serves the screens' playlists. GSM keeps the ringtone entry in
            // the menu, and mounted storage lets the copy proceed.
            host = TrackInfoTest.startFixedHost();
            setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            LegacyMediaStore.install();
        }

        @After
        public void tearDown() {
            host.stop();
        }

        /**
         * Asserts that the latest dialog is a showing AlertDialog whose message is the given
         * string resource, and returns it so the caller can press its buttons.
         */
        private static AlertDialog confirm(Activity activity, int messageRes) {
            assertTrue(TrackInfoTest.showing(AlertDialog.class));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            return dialog;
        }

        @Test
        public void menuOffersRingtoneOnlyWithTelephony() {
            Activity activity = launch(screen);
            Menu menu = menu(activity, ASSET);
            assertNotNull(find(activity, menu, R.string.audio_context_menu_ringtone));
            assertNotNull(find(activity, menu, R.string.audio_context_menu_notification_sound));
            assertNotNull(find(activity, menu, R.string.audio_context_menu_alarm_sound));
            // The menu is rebuilt after the switch, showing that telephony is checked each time
            // the menu is built. The notification and alarm entries stay.
            setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            menu = menu(activity, ASSET);
            assertNull(find(activity, menu, R.string.audio_context_menu_ringtone));
            assertNotNull(find(activity, menu, R.string.audio_context_menu_notification_sound));
            assertNotNull(find(activity, menu, R.string.audio_context_menu_alarm_sound));
        }

        @Test
        public void permissionFlowMakesTheAssetTrackTheRingtone() throws Exception {
            // With settings not writable, the write-settings page comes first. With the rationale
            // flag set, the storage request is preceded by the rationale dialog.
            setCanWriteSettings(false);
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            List<String> outcomes = outcomes(app);
            Activity activity = launch(screen);
            // The copy is expected under the public Ringtones directory with the asset's file
            // name.
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bundled_tone.wav");
            // Seeding an earlier row makes the single-row check below show that the old row was
            // replaced rather than added to.
            seedEarlierRow(copy);
            select(activity, ASSET, R.string.audio_context_menu_ringtone);

            // First the write-settings page.
            confirm(activity, R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the click handler's posted work, so the settings page has been started before
            // the test looks for it.
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
            assertEquals(Uri.parse("package:" + app.getPackageName()), page.intent.getData());
            // canWrite turns true before the result is delivered, as when the user allows it on
            // the page. The flow then moves on to storage.
            setCanWriteSettings(true);
            shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);

            // Then storage, after its rationale.
            confirm(activity, R.string.file_save_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // The shadow grants the permission before the result arrives, so a later permission
            // check agrees with the grant array passed in.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});

            assertTrue(ServiceHost.await(() -> !outcomes.isEmpty(), 10000));
            assertEquals("[RINGTONE_SET]", outcomes.toString());
            assertEquals(8044, copy.length());
            // Exactly one row is left for the copy's path: the seeded one is gone and one new row
            // is present.
            assertEquals(1, rows(copy).size());
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }

        @Test
        public void refusedStoragePermissionSetsNothing() {
            Activity activity = launch(screen);
            // Empties the started-service queue so the final check covers only what the menu
            // selection starts.
            setRingtoneServiceStarted();
            select(activity, ASSET, R.string.audio_context_menu_notification_sound);
            // No earlier refusal: the system asks at once, without a rationale.
            assertNull(ShadowDialog.getLatestDialog());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Denies the permission in the shadow as well as in the result array, so neither route
            // can let the service start.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertFalse(setRingtoneServiceStarted());
        }

        @Test
        public void liveStreamNoTelephonyAndNoStorageAreRefusedWithAToast() {
            // Storage is granted, so each toast below comes from the stream type, telephony or
            // storage state and not from the permission flow.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = launch(screen);
            setRingtoneServiceStarted();

            // A live stream cannot be copied. The toast names the sound type, here the alarm
            // sound.
            select(activity, LIVE, R.string.audio_context_menu_alarm_sound);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());

            // The entry was offered while the phone was there.
            MenuItem ringtone = find(activity, menu(activity, ASSET), R.string.audio_context_menu_ringtone);
            setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // The item is selected directly because a menu built now would no longer hold the
            // ringtone entry.
            activity.onContextItemSelected(ringtone);
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

            // Unmounted storage stops the notification sound before any copy, with a toast naming
            // the sound type.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            select(activity, ASSET, R.string.audio_context_menu_notification_sound);
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            // None of the three refused selections started SetRingtoneService.
            assertFalse(setRingtoneServiceStarted());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Service {
        @Rule
        public TemporaryFolder folder = new TemporaryFolder();

        /**
         * The app the tests bind services to, start services with and read default sounds from.
         */
        private final Application app = RuntimeEnvironment.getApplication();
        /**
         * The bytes served as music/song.mp3. Each copy must match them exactly.
         */
        private final byte[] audio = "RIFF stand-in audio bytes".getBytes();
        private AudioHostServer host;
        private String url;

        @Before
        public void setUp() throws Exception {
            new File(folder.getRoot(), "music").mkdirs();
            Files.write(new File(folder.getRoot(), "music/song.mp3").toPath(), audio);
            // Port 0 lets the host pick a free port, read back through getPort() for the URL.
            host = AudioHostServer.start(0, folder.getRoot(), null, null, 0, 0, 0, 0, 0, 0, "");
            url = "http://localhost:" + host.getPort() + "/music/song.mp3";
            // A screen keeps the audio cache service bound. (ServiceHost can only create a
            // service on the main thread, and the service binds it from its worker.)
            app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            // Service runs without the Screens setUp, so it mounts storage and installs the
            // MediaStore provider itself.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            LegacyMediaStore.install();
        }

        @After
        public void tearDown() {
            host.stop();
        }

        /**
         * Registers the outcome collector before starting the service so no broadcast is missed.
         * It then waits up to 15 s for the first outcome and returns the list. The asset folder is
         * empty for remote files.
         */
        private List<String> setSound(AudioItem item, String assetFolder, int type) {
            List<String> outcomes = outcomes(app);
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(PREFIX + "AUDIO_ITEM", item);
            intent.putExtra(PREFIX + "AUDIO_FOLDER", assetFolder);
            intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
            app.startService(intent);
            assertTrue(ServiceHost.await(() -> !outcomes.isEmpty(), 15000));
            return outcomes;
        }

        @Test
        public void remoteFileIsDownloadedRegisteredAndMadeTheDefault() throws Exception {
            // A remote file's copy goes to the Notifications directory under the last segment of
            // its URL.
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.mp3");
            Uri earlier = seedEarlierRow(copy);
            List<String> outcomes = setSound(new AudioItem(url, "Song", "", AudioItem.StreamType.REMOTE_FILE), "", RingtoneManager.TYPE_NOTIFICATION);
            assertEquals("[RINGTONE_SET]", outcomes.toString());
            // The copy's bytes are exactly those the host served.
            assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            // The earlier row is replaced by one for the notification sound.
            assertEquals("[Song,audio/mpeg,falsetruefalse]", rows(copy).toString());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            assertNotNull(sound);
            // The default notification sound points to the new row, not the seeded one.
            assertNotEquals(earlier, sound);
        }

        @Test
        public void remoteFileInTheAudioCacheIsCopiedFromThere() throws Exception {
            // Asks AudioCacheService to download the URL, then waits until the running service
            // reports it cached.
            Intent download = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
            download.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", url);
            app.startService(download);
            assertTrue(ServiceHost.await(() -> ServiceHost.running(AudioCacheService.class) != null
                    && ServiceHost.running(AudioCacheService.class).isInCache(url), 15000));
            // The new host serves an empty folder, so the URL no longer resolves and the copy can
            // only come from the cache.
            host.stop();
            host = AudioHostServer.start(0, folder.newFolder("empty"), null, null, 0, 0, 0, 0, 0, 0, "");

            // For an alarm, the copy goes to the Alarms directory.
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "song.mp3");
            seedEarlierRow(copy);
            List<String> outcomes = setSound(new AudioItem(url, "Song", "", AudioItem.StreamType.REMOTE_FILE), "", RingtoneManager.TYPE_ALARM);
            assertEquals("[RINGTONE_SET]", outcomes.toString());
            assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        }

        @Test
        public void missingAudioEndsInError() {
            // An asset name not present in the Audio19836 folder ends in ERROR, as does a remote
            // path the host does not serve.
            assertEquals("[ERROR]", setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.StreamType.ASSET),
                    "Audio19836", RingtoneManager.TYPE_RINGTONE).toString());
            String gone = "http://localhost:" + host.getPort() + "/music/gone.mp3";
            assertEquals("[ERROR]", setSound(new AudioItem(gone, "Gone", "", AudioItem.StreamType.REMOTE_FILE),
                    "", RingtoneManager.TYPE_ALARM).toString());
            // Neither failure left a default ringtone set.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
    }
}
