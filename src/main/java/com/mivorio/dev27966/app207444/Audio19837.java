package com.mivorio.dev27966.app207444;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio19837 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {
    /**
     * Launch intent extra naming a track index to auto-play; onCreate reads it into autoPlayIndex,
     * with -1 when it is absent.
     */
    private static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys of the instance state bundle: onSaveInstanceState writes each of them and onCreate
     * reads them back when the activity is recreated.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastBadHtml, the URI of the last live stream whose info fetch gave nothing, so a
     * recreated activity still skips refetching it.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saves progressStartPending, so a refresh progress that was waiting for the menu still starts
     * after recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    /**
     * Saves playlistExpandable, because onCreate recomputes it only when the manager is idle or
     * there is no saved state.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Name of the private preference file that holds the shuffle and repeat modes, opened through
     * getAppPreferences.
     */
    private static final String PREFS_NAME = "com.mivorio.dev27966.app207444.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stored in the activity's own preference file from getPreferences, not in PREFS_NAME,
     * together with the playerState and currentTrack keys.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    /**
     * File the playlist manager loads, saves and expands into; the same name goes into every LOAD,
     * SAVE and EXPAND intent and into the reload intent used by download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio19837_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age passed with a LOAD request; onCreate
     * passes 0 instead while a track info dialog is shown or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Extra keys sent to AudioService: the track index to play, the player type (0 at every use
     * here) and, for the cache service, the source URI.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app207444.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app207444.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app207444.extra.FROM_URI";
    /**
     * Action that asks AudioCacheService to download a URI; used when the cache service is not
     * bound yet.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
            "com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD";

    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as values of
     * permissionRequest, so onRequestPermissionsResult can tell the three ringtone kinds apart; 50
     * marks the return from the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; onContextItemSelected switches on the group id and reads the row
     * position from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * These values are also passed as group ids to menu.add, so they must not collide with the
     * GROUP_ values above or with each other.
     */
    private static final int ITEM_MENU_PLAY_LOCAL_AS_POPUP = 11;
    private static final int ITEM_MENU_DOWNLOAD = 12;
    private static final int ITEM_MENU_CANCEL = 13;
    private static final int ITEM_MENU_PLAY = 14;
    private static final int ITEM_MENU_PLAY_AS_POPUP = 15;
    private static final int ITEM_MENU_PAUSE = 16;
    private static final int ITEM_MENU_STOP = 17;
    private static final int ITEM_MENU_CLEAR = 18;
    private static final int ITEM_MENU_DELETE = 19;

    /**
     * Key given to every PlaylistBuilder in this class, for the direct build and for the empty
     * template sent to the manager.
     */
    public static final String PLAYLIST_PATH = "Audio19837/playlist_2";

    /**
     * Ringtone kinds passed to SetRingtoneService; getRingtoneTypeName maps exactly these three
     * values and throws for any other.
     */
    public static final int RINGTONE_TYPE_RINGTONE = 1;
    public static final int RINGTONE_TYPE_NOTIFICATION = 2;
    public static final int RINGTONE_TYPE_ALARM = 4;

    private static boolean initialized = true;
    /**
     * One helper shared by all instances, consulted by isParentReachable.
     */
    private static MivorioActivity.MivorioActivityHelper reachability =
            new MivorioActivity.MivorioActivityHelper();

    /**
     * Extra key under which the download-and-play intent carries a PendingIntent that reloads the
     * playlist file.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev27966.app207444.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Label resource for the share fallback text; -1 until onCreate looks it up through
     * AppInfo.getLabelRes.
     */
    int labelResId = -1;

    /**
     * permissionRequest and pendingTrackIndex hold an in-progress ringtone request across
     * permission prompts and the settings screen; -1 in both means none is in progress. They are
     * not saved in instance state.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so mode changes update one Toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // UI
    private int toolbarColor;
    /**
     * Both colors start at the same fixed value until applyThemeColors replaces them with the
     * theme or swatch colors.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * Created in onCreate; many methods call recyclerView.getAdapter() without a null check, so
     * onCreate must have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * playlistBound is true from onServiceConnected until a disconnect or onStop.
     */
    private boolean playlistBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds; onStop tests this flag
     * rather than playlistBound, so a bind whose connection never arrived is still undone.
     */
    private boolean playlistBinding = false;
    /**
     * Set when the audio service connects and cleared only in onDestroy; every use checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * The refresh menu item while refreshPending is true, otherwise null; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu then
     * starts the progress.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshPending;
    /**
     * Whether the resource arrays need the playlist manager to expand them; it decides between the
     * manager path and the direct build, and it gates onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide when a title
     * may be replaced or blanked.
     */
    private String statusText;

    /**
     * Each flag gates both adding its context or options menu entry and acting on it; all start
     * true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled by each run of the blinker to alternate the visibility of the current time view.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * autoPlayPending starts the first track once; onCreate sets it to false, so only an explicit
     * autoPlayIndex from the intent starts playback.
     */
    private boolean autoPlayPending;
    /**
     * Track index to auto-play, consumed once by whichever of onServiceConnected or
     * refreshPlaylistAdapter first has both a playlist and the service.
     */
    private int autoPlayIndex = -1;
    /**
     * Set from the return value of bindService in onStart and cleared in onStop and on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle cacheStatus;

    /**
     * Connection to AudioService: on connect it syncs the UI, hands over or adopts a playlist and
     * runs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's reference; the null checks below allow it to be
            // null.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();

            playlistBound = true;

            // Runs before the playlist handover below, so the controls first reflect whatever the
            // service already plays.
            refreshPlaybackUi();

            // Restart the blinking time while paused on this playlist
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Nothing is handed over until both a playlist and the service exist; when the
            // playlist arrives later, the manager receiver or refreshPlaylistAdapter does it.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so it takes this playlist without starting
                // playback. setPlaybackPending(false) stops it from playing on its own.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlaybackPending(false);
                } else {
                    // When the service already holds a list matching this one, the activity adopts
                    // the service's instance, so both work on one object with one current index
                    // and playback state.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;

                        // Reset current position
                        audioService.startIndex = 0;
                        audioService.setPlaybackPending(false);

                        // The adapter is pointed at the adopted instance so rows show the
                        // service's state.
                        final AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track index from the launching intent takes priority over a plain
                // auto-play, which starts track 0. Both flags are cleared so auto-play runs only
                // once per connection. As in refreshPlaylistAdapter, the track never interrupts
                // playback, so a recreated screen leaves a playing track alone.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Icons show the resolved modes, where stored preferences win over the playlist and
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playlistBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it prepares the cache files and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();

            cacheBound = true;

            // Both calls run on every connection, before the sync task below reads any cache
            // entry.
            cacheService.switchFile("audio_cache.dat");

            cacheService.mergeAndDelete(CACHE_STATUS_FILENAME);

            // The list's cache states are brought in line with the files and the player.
            syncTask = new CacheSyncTask();
            // The activity goes into a field before execute because doInBackground reads its
            // playlist and both services from the background thread.
            syncTask.activity = Audio19837.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Each run of the Runnable flips the current time view between visible and invisible;
     * startTitleBlink runs it while paused and resetTitleBlink stops it.
     */
    private BlinkController titleBlinker =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Visibility is taken from titleVisible before the flag flips, so
                        // successive runs alternate: visible, invisible, visible.
                        if (titleVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Copies the service position to the seek bar and time text, then reposts itself one second
     * later while the service is playing; once playback stops the chain ends, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            final int CurrentPosition = audioService.getPosition();
            // A position of -1 means the service has none; the time text then shows 0:00.
            if (CurrentPosition != -1) {
                seekBar.setProgress(CurrentPosition);
                setCurrentTimeText(TimeFormat.format(CurrentPosition));
            } else {
                seekBar.setProgress(CurrentPosition);
                setCurrentTimeText("0:00");
            }

            // Rescheduling only while playing means a pause or stop ends the one-second loop by
            // itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The stored preference wins; the playlist's mode, then the service's mode, then OFF are used
     * only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Compares with matches rather than identity, so a different instance of the same list still
     * counts as the current one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) no runtime check for writing system settings exists, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Used to hide the ringtone menu entry and to refuse a ringtone in setRingtone; a phone type
     * of PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone entry stays
        // available.
        if (manager == null) {
            hasTelephony = true;
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * External storage must be mounted before setRingtone starts the ringtone service.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item: the title, with album, year and artist in parentheses
     * joined by ", ", and a trailing URI when the item is shareable, wrapped in
     * R.string.listening_to. Example: title "Song", album "Blue", artist "Band", no year gives
     * "Song (Blue, Band)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String tail = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String year = audioItem.year;
                final String artist = audioItem.artist;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;

                // The parentheses are added only when at least one of album, year or artist is
                // non-empty, so a bare title stays "Song".
                if (hasAlbum || hasYear || hasArtist) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }

                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasYear) {
                        title += year;

                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasArtist) {
                        title += artist;
                    }

                    title += ")";
                }

                tail = title;

                // A shareable item gets its URI appended after a space, e.g. "Song (Band) "
                // followed by the URI.
                if (audioItem.isShareable()) {
                    if (tail.length() > 0) {
                        tail += " ";
                    }
                    tail += audioItem.uri;
                }
            } else {
                // An item without a title falls back to its URI alone. Without either, as for a
                // null item, the tail stays empty and is returned unwrapped, so the caller falls
                // back to the app label.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    tail = audioItem.uri;
                }
            }
        }

        // An empty tail is returned as an empty string rather than wrapped, so callers can tell
        // there is nothing to share and substitute the app label.
        String text = tail.length() > 0 ? getString(R.string.listening_to, tail) : tail;

        return text;
    }

    /**
     * Runs a ringtone request behind the storage permission. The request id and track index are
     * kept in fields because the permission callbacks only return the request code. Both fields go
     * back to -1 when the flow ends or is declined.
     */
    private void ensureStoragePermission(final int requestId, final int trackIndex) {
        permissionRequest = requestId;
        pendingTrackIndex = trackIndex;

        // Without WRITE_EXTERNAL_STORAGE the flow continues in onRequestPermissionsResult; with
        // it, the ringtone is set at once below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the app's own yes/no dialog comes first; only
            // yes leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // permissionRequest still equals requestId here, because
                                        // it was stored at the start of this method.
                                        ActivityCompat.requestPermissions(Audio19837.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, permissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Asks the system directly; the answer arrives in onRequestPermissionsResult with
                // this request code.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestId);
            }
        } else {
            // Maps the request code back to its ringtone kind; any other code sets nothing.
            switch (requestId) {
                case REQUEST_SET_RINGTONE: {
                    // Permission already granted
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    // Permission already granted
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND: {
                    // Permission already granted
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // The request is finished, so both fields return to -1.
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks whether to open the system screen that lets this package write
     * settings; the result comes back to onActivityResult under REQUEST_WRITE_SETTINGS, which
     * resumes the flow through ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestId, final int trackIndex) {
        permissionRequest = requestId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI tells the settings screen which app to show.
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app207444"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The result code from the settings screen is not used; the permission is checked again with
     * canWriteSettings.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values are needed to resume; after a recreation they are -1 because
                // they are not saved, and the flow ends here.
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(permissionRequest, pendingTrackIndex);
                }
            } else {
                // Permission still missing: the pending request is dropped.
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Yes and No share one listener, which tells them apart by the which argument; cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service plays this
     * playlist, play otherwise. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Only show the playing icon if we're actually playing the current playlist
        final boolean showPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle drawable and the dim color; SHUFFLE keeps
     * the current drawable and gets the accent color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                }
                // No drawable is set for SHUFFLE; only the tint changes.
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                // Returns early after applying the filter itself, so the shared filter call below
                // is skipped.
                default: {
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, reshuffling where
     * needed, then updates the icon, stores the mode name and shows the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist current =
                audioService != null ? audioService.getPlaylist() : null;
        // The service's list can be a separate object from this.playlist, so it gets the mode as
        // well.
        if (current != null) {
            current.shuffleMode = mode;

            // The service's list is reshuffled only when its order differs from the list just
            // shuffled, or when the activity has no playlist; the same object, already shuffled
            // above, is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !current.hasSameOrder(playlist) : true)) {
                current.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so the stored mode is in place before loadShuffleMode can
        // read it again.
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; OFF
     * and unknown modes are dimmed, the others use the accent color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;

            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the accent SRC_IN filter at the end
                    // of the method.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the icon, stores the
     * mode name with a synchronous commit and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * for the file at the path the cache service gives for that name.
     */
    private boolean isCacheFilePresent(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI other than the last one whose info came back empty; a null URI gives
     * false. Used to decide whether to fetch a live stream's page again.
     */
    private boolean isHtmlChanged(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded or expanded list to the service, carrying over the service's current
     * track and playback state when the service plays a matching but different object, and resets
     * startIndex.
     */
    private void syncServicePlaylist(final Playlist loaded) {
        if (audioService != null && loaded != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.debugEnabled();
                // When the service already holds this.playlist itself, the index search is
                // skipped.
                if (!currentPlaylist.isSameAs(playlist)) {
                    // A service playing some other list keeps it; the method returns without
                    // touching the service.
                    if (!currentPlaylist.matches(loaded)) {
                        return;
                    }

                    // The service list's current index is kept only when it points at the
                    // service's current item; otherwise the item is looked up in the loaded list,
                    // first by item and then by URI. Example: a stale index 3 while the service
                    // plays the item stored at 5 gives 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, meaning not found or no current item, leaves the loaded
                    // list's current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service holds a list, including when
                // it is the same object.
                loaded.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset with every playlist swap, so the next play starts at the
            // beginning instead of at a position left over from the previous instance.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created with empty text once and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {    // don't move this if - toast could be assigned above
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the accent color, from the toolbar theme's foreground when swatchLight is -1 and from
     * the swatch otherwise, derives the dim color from it, then tints play, pause, prev, next,
     * title and times with the accent and the shuffle and repeat indicators with the dim color.
     */
    private void applyThemeColors(final int swatchLight) {
        // -1 means no swatch; onCreate passes it before onToolbarSwatchReady reports a real one.
        if (swatchLight == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            accentColor = swatchLight;
        }

        // Without a toolbar theme the dim color equals the accent color.
        dimColor = accentColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for a ringtone only, the device has telephony; each failure shows its
     * own long toast. Only then does it start SetRingtoneService with the item, the playlist
     * folder and the ringtone kind.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        boolean storageMounted = isExternalStorageMounted();
        if (storageMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams have no fixed file, so no kind of sound can be set from one.
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;

                        // Missing telephony blocks only the ringtone kind; notification and alarm
                        // sounds still go ahead.
                        if (!hasTelephony()) {
                            if (ringtoneType == RINGTONE_TYPE_RINGTONE) {
                                canSet = false;
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        // The service reports back by RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        if (canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current in the playlist, hands the playlist to the service and sends the
     * play action with the index. The item is read from the adapter, so nothing happens before the
     * adapter exists or for an index it does not have.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        // recyclerView is set in onCreate, so this runs only after onCreate.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        final AudioItem item = (adapter != null) ?
                adapter.getItem(which) : null;
        if (item != null) {
            if (audioService != null) {
                // The service takes this playlist even if it was playing another one, with
                // startIndex 0 and no pending playback.
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;
                audioService.setPlaybackPending(false);

                // The play action goes through startService, so the service keeps running after
                // this activity unbinds.
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, which);
                startService(intent);

                // Clearing titleView makes the titleView == null check in refreshPlaybackUi true,
                // so the title is rewritten from the service's now-playing text.
                titleView = null;
                // Without a connection the method binds; onServiceConnected then refreshes the
                // controls instead of the direct call below.
                if (!playlistBound) {
                    playlistBinding = true;
                    bindService(intent, playlistConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Looked up once and cached; the blinker also hides and shows this view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RINGTONE_TYPE_ values to their display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks see the
     * latest text.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * into PLAYLIST_FILENAME, then shows the refresh progress. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio19837_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // The empty template carries the key, the current shuffle and repeat modes and this class
        // name as playlist id into the expanded result.
        builder.key = PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        final Playlist emptyPlaylist = builder.build();

        // The manager reads its input from this static slot, so the template must be in place
        // before startService.
        Audio19837_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio19837_track_files);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio19837_track_titles);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio19837_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio19837_track_types);
        // SAVE_AFTER_EXPANDING is true, so the expanded list is written to the file without a
        // separate SAVE request from this class.
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The progress runs until PlaylistManagerReceiver collapses it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call or gives the existing one the current playlist,
     * restores the saved scroll position, then runs a pending auto-play in the same way as
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and reused; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            final AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio19837);
            recyclerView.setAdapter(adapter);
        } else {
            final AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every swap resets the list to the row saved by saveListScroll.
        restoreListScroll();

        // Auto-play needs both the playlist and the service; if either is missing the flags stay
        // set for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // If track index specified, play it
                final boolean isCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    // If player is stopped, or is paused on
                    // a different playlist, play chosen track
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // ... otherwise play first track
                final boolean isCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    // If player is stopped, or is paused on
                    // a different playlist, play first track
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preference file shared by the shuffle and repeat helpers.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored. A stored text that is not a ShuffleMode name
     * would make valueOf throw IllegalArgumentException; setShuffleMode stores mode.name(), which
     * valueOf reads back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getAppPreferences();
        final Playlist.ShuffleMode mode =
                (prefs != null) ?
                        Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }

    /**
     * Returns OFF when nothing is stored; like loadShuffleMode, valueOf throws on text that is not
     * a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getAppPreferences();
        final Playlist.RepeatMode mode =
                (prefs != null) ?
                        Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE,
                                Playlist.RepeatMode.OFF.name())) : null;
        return mode;
    }

    /**
     * Reads the row saved by saveListScroll from the activity's own preference file, defaulting to
     * row 0, and scrolls there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_KEY_LIST_INDEX, 0/*default*/);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row and, when there is a playlist, the playback state
     * name and current index under playerState and currentTrack. Runs in onPause and before a
     * refresh.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Fall back to the top when no row is completely visible
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, index);
                    // Saved only with a playlist, so a missing playlist leaves the earlier values
                    // in place.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressStartPending so onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }

        // Remember to start the progress once the menu item exists
        progressStartPending = startWhenReady;
    }

    /**
     * Collapses the action view if present and drops any pending start, so a menu built later does
     * not show the progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service plays this playlist they show its track; otherwise everything resets to 0:00 and the
     * no_track title.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The seek bar range is the track duration, in the same units as
                // getPosition and TimeFormat.
                if (audioService.hasTrack()) {
                    // Set max on the seek bar
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no title is known,
                    // or it reads no_track, so a title set by a broadcast, such as an error
                    // message, is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The seek bar range is the duration, so a position of -1 shows 0 and 0:00.
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        final String s = TimeFormat.format(currentPosition);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int time = audioService.getDuration();
                    final String s =
                            (time != -1) ? TimeFormat.format(time) : "0:00";
                    setTotalTimeText(s);

                    // The updater starts only while playing; a paused track shows a fixed
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. A user drag seeks only while the
                // service still plays this playlist, but the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String s = TimeFormat.format(progress);
                            setCurrentTimeText(s);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // isPlaying combines with isPlayingCurrentPlaylist inside updatePlayPauseButtons.
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // The service plays nothing from this list: the seek bar is disabled and all texts
                // are reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false /*isPlaying*/);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // Rows are redrawn so they no longer show state from the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the current playlist to the manager through its static slot and starts a SAVE into
     * PLAYLIST_FILENAME; the slot must be set before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.action.SAVE",
                null, this, Audio19837_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        // This is the same static slot that expandPlaylist fills, so the latest call decides what
        // the manager sees.
        Audio19837_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts the blinker that alternates the current time view's visibility.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping alone could leave the time view hidden on the blinker's invisible phase, so it is
     * made visible again; nothing happens while the view is not cached.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons; prev and next move the service when it plays this playlist and
     * otherwise only move the list's current index.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // The service takes this playlist and plays its current index, or index 0 when there
            // is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    final Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A playlist with no current index passes its value as it is; the service
                    // decides what that means.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Pause and stop go to whatever the service is playing, even a track from another
            // list.
            case R.id.pause: {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Previous and next only send service actions for this playlist, so they never change
            // playback of another list.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Same split as previous: a service action for this list, otherwise the list
                // advances with reason MANUAL and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode, where the
            // stored preference wins.
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(final int which) {
        if (which < 0) {
            return;
        }

        playTrack(which);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu; every entry carries the row position as its item id and its action
     * as the group id, which onContextItemSelected reads back. Nothing is added for positions
     * outside the playlist.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info appears only for rows with an item; a null item shows the generic
                // menu title instead.
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The download entries follow the same rules as their cases in
            // onContextItemSelected.
            if (item != null && item.isRemote() && !item.streamType.isLive()) {
                // Download entries appear only for remote, non-live items, the same checks the
                // handlers repeat.
                menu.add(ITEM_MENU_PLAY_LOCAL_AS_POPUP, position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(ITEM_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_for_download);
            }

            // Cache entries appear only while the cache service is bound: cancel while the item is
            // queued or downloading, delete once it is in the cache.
            if (item != null && cacheService != null) {
                final CacheItem.CacheItemState state = cacheService.getItem(item.uri).state;
                if (state == CacheItem.CacheItemState.QUEUED ||
                        state == CacheItem.CacheItemState.DOWNLOADING) {
                    menu.add(ITEM_MENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Cancel and delete are independent, so both can appear for one row.
                if (cacheService.isInCache(item.uri)) {
                    menu.add(ITEM_MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }

            // Pause and stop act only on the current track of the list the service plays, where
            // play resumes a paused track.
            final boolean isSameList = audioService != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
            // A paused current track gets resume; every other row gets play. Both route to
            // playTrack.
            if (isSameList && audioService.isPaused()) {
                menu.add(ITEM_MENU_PLAY_AS_POPUP, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(ITEM_MENU_PLAY, position, 0, R.string.play);
            }

            if (isSameList) {
                menu.add(ITEM_MENU_PAUSE, position, 0, R.string.pause);
                menu.add(ITEM_MENU_STOP, position, 0, R.string.menu_stop);
            }

            // Restart appears whenever the service is bound; its handler decides between seeking
            // and resetting stored progress.
            if (audioService != null) {
                menu.add(ITEM_MENU_CLEAR, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /**
     * Runs the action chosen from a row menu; the item id is the row position and the group id the
     * action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        // Id -1 cannot be a row position, so such items go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone flow: without write-settings permission the settings screen comes first,
            // and its result leads on to the storage check and then setRingtone.
            case GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }
            case GROUP_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            }
            // pendingItem must be set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the fetch.
            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem is also saved in instance state, so a recreation during the
                        // fetch starts it again.
                        pendingItem = audioItem;

                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Shares the item's now-playing text as plain text through ACTION_SEND, falling back
            // to the app label when that text is empty.
            case GROUP_SHARE: {
                if (shareMenuEnabled) {
                    String text = "";
                    Intent message = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = getNowPlayingText(audioItem);

                            // An empty text means the item had neither title nor URI, so the app
                            // label is shared instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, labelResId));
                            }

                            message = new Intent(Intent.ACTION_SEND);
                            message.setType("text/plain");
                            message.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (message != null) {
                        startActivity(message);
                    }
                }
                break;
            }
            // Play and resume both go through playTrack, which hands this playlist to the service.
            case ITEM_MENU_PLAY:
            case ITEM_MENU_PLAY_AS_POPUP: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the current row of the list the service plays; other rows
            // are ignored.
            case ITEM_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    final boolean isSameList =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setPlaybackPending(false);

                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets startIndex and pending playback before the stop action, as the pause case
            // does.
            case ITEM_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    final boolean isSameList =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setPlaybackPending(false);

                        final Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restart: for the current row of the playing list the service seeks to 0 and the
            // cached progress is reset; for any other row only the cached progress is reset, which
            // needs the cache service.
            case ITEM_MENU_CLEAR: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    final boolean isSameList =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setPlaybackPending(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0 /*position*/);

                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Download-and-play: builds a PendingIntent that plays this row on AudioService once
            // the cache has the file, and hands it to the cache service, directly when bound or
            // through a DOWNLOAD intent otherwise.
            case ITEM_MENU_PLAY_LOCAL_AS_POPUP: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        // Each PendingIntent gets a fresh request code; with flags 0, matching
                        // intents under one code would share a single PendingIntent and lose this
                        // row's extras.
                        final int requestCode = IdGenerator.next();

                        final Playlist list = playlist;
                        final String title = audioItem.title;

                        final Intent playIntent =
                                new Intent("com.mivorio.dev27966.app207444.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_ID",
                                    list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio19837_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev27966.app207444.extra.TITLE", title);
                        }

                        // The nested load intent lets the play side reload the saved playlist file
                        // before playing the index.
                        final Intent loadIntent =
                                Audio19837_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);

                        // Request code drawn separately from the play intent's code, for the same
                        // reason.
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        final PendingIntent playPending =
                                PendingIntent.getService(this,
                                        requestCode, playIntent, 0);

                        // The PendingIntent is checked for null before any download starts, and a
                        // toast is shown instead.
                        if (playPending != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        playPending);
                            } else {
                                // Not bound: the cache service is started with the URI, AUTOPLAY
                                // true and the play PendingIntent as extras.
                                final Intent cacheIntent =
                                        new Intent(ACTION_CACHE_DOWNLOAD,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT",
                                        playPending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a remote, non-live item for download without playing it, directly or through
            // the service intent with AUTOPLAY false.
            case ITEM_MENU_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        if (cacheService == null) {
                            final Intent cacheIntent =
                                    new Intent(ACTION_CACHE_DOWNLOAD,
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; without it the choice does nothing.
            case ITEM_MENU_CANCEL: {
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Delete works bound or not, falling back to a DELETE intent for the cache service.
            case ITEM_MENU_DELETE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        if (cacheService == null) {
                            final Intent cacheIntent =
                                    new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                // Not handled
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads the auto-play
     * index, then gets a playlist: it requests a load from the manager for expandable lists,
     * builds one from resources otherwise, or waits when the manager is already loading.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        boolean trackInfoPending = false;

        // super.onCreate runs setContentView, so views can be looked up from here on.
        super.onCreate(savedInstanceState);

        // All receivers are registered with this in-process broadcast manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio19837_activity_title);

        // The controls come from a ViewStub; the music_controls id is looked up again in
        // onToolbarSwatchReady.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id the inflated root keeps the id given in its own layout
            // file.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }

        }
        // Fills the lazy button fields early so the click listeners can be attached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is used without null checks in many handlers, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label is looked up once per instance; the share fallback uses it.
        if (labelResId == -1) {
            labelResId = AppInfo.getLabelRes(this);
        }

        // Restores the track info dialog state, the bad URI, the status text, the refresh flags
        // and whether the list is expandable.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            // Restores the live-stream URI whose info was empty, so a new fetch of the same page
            // is skipped.
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            // A saved pendingItem means a fetch was in progress; the track info path treats that
            // as pending.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The title is shown at once from the saved text, before any service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // getIntent returns the launching intent; its extra decides auto-play.
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher named no track.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Cleared on every create, so only an explicit index starts playback.
        autoPlayPending = false;

        // The manager is asked for a playlist only when it is not already loading; a load in
        // progress reports to the receiver registered in onStart.
        if (!Audio19837_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio19837_track_types,
                            R.array.Audio19837_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A max age of 0 goes with the request while the track info dialog is up or
                // pending; otherwise the saved file may be at most 24 hours old.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Not expandable: the list is built at once from the four resource arrays with the
                // resolved modes, and the adapter is filled.
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_PATH;
                final Playlist.PlaylistBuilder trackBuilder = builder
                        .withResources(this,
                                R.array.Audio19837_track_files,
                                R.array.Audio19837_track_titles,
                                R.array.Audio19837_track_descriptions,
                                R.array.Audio19837_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                this.playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // After a recreation the saved flag is kept; only a fresh start recomputes it and the
            // refresh flag.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio19837_track_types,
                                R.array.Audio19837_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio19837_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress while expanding
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded when the screen is created.
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the theme's colors until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and cached; onPrepareDialog fills them on each show,
     * and removeDialog drops the cache so the next show builds afresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                int resId = R.string.track_info_dialog_title;

                final LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                infoDialogView =
                        factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(resId)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears pendingItem;
                // removeDialog runs only when a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an icon action when enabled, and keeps the refresh
     * item only for expandable lists, starting its progress if it was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing disabled the share item is removed from the menu.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set here, so showRefreshAction can expand it from now on.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Text shown in the track info dialog, filled by fillTrackInfo and kept in instance state so
     * the dialog survives recreation.
     */
    String infoDescription;
    String infoShoutcast;
    String infoYear;
    String infoArtist;
    String infoAlbum;
    String infoTitle;
    /**
     * Content view of the info dialog, set in onCreateDialog.
     */
    private View infoDialogView;
    int infoScrollY;
    /**
     * True while the track info dialog is up; OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null marks a fetch in progress, and onPrepareDialog
     * for the progress dialog starts the fetch from it.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose info came back null or empty; isHtmlChanged compares
     * against it to skip a refetch.
     */
    volatile String lastBadHtml;

    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * A delayed ad load fills the same content ad layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Clean up resources
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items that leave handled false are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Share prefers the service's now-playing text plus the shareable URI of its current
            // item; without a service track it uses the playlist's current item; with neither it
            // uses the app label.
            case R.id.share: {
                String text = "";

                // The service text is shared only when it is non-empty and not the no_track text.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else {
                    // Audio service is not running - see if there's a playlist
                    if (playlist != null) {
                        // -1 means the playlist has no current track, and text stays empty.
                        final int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            // Index is valid
                            final AudioItem currentItem = playlist.getCurrentItem();
                            text = getNowPlayingText(currentItem);
                        }
                    }
                }

                // Empty text at this point means nothing was found to share, so the app label
                // stands in the message.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getLabel(this, labelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The shuffle items apply the mode but leave handled false, so the base class also
            // sees them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat items act only when a playlist exists; otherwise they go to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // The base class runs only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so restoreListScroll finds it after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog: for the info dialog it fills each section from the info fields,
     * and for the progress dialog it starts the fetch task that fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is filled only while the dialog is meant to be shown and its view
                // exists.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView title = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((infoTitle != null && infoTitle.length() > 0) ?
                                infoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView =
                            infoDialogView.findViewById(R.id.artist_heading);
                    final View artistLineView =
                            infoDialogView.findViewById(R.id.artist_line);
                    final TextView artist =
                            (TextView) infoDialogView.findViewById(R.id.artist_text);
                    // Each section works the same way: heading, divider line and text are shown
                    // when the field has text and hidden otherwise.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(infoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView =
                            infoDialogView.findViewById(R.id.album_heading);
                    final View albumLineView =
                            infoDialogView.findViewById(R.id.album_line);
                    final TextView album =
                            (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(infoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView =
                            infoDialogView.findViewById(R.id.year_heading);
                    final View yearLineView =
                            infoDialogView.findViewById(R.id.year_line);
                    final TextView year =
                            (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(infoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView =
                            infoDialogView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView =
                            infoDialogView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast =
                            (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(infoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView =
                            infoDialogView.findViewById(R.id.description_heading);
                    final View descriptionLineView =
                            infoDialogView.findViewById(R.id.description_line);
                    TextView description =
                            (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(infoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    infoDialogView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            if (scrollView != null) {
                                // Scroll a little later
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Copies pendingItem into a local, so the callbacks below keep the item even after
                // the field is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        // A live stream's page is fetched only when its URI differs from the last
                        // one that gave no info; otherwise the dialog opens at once with empty
                        // info.
                        if (isHtmlChanged(item.uri)) {
                            pendingItem = item;

                            final RemoteTrackInfoTask task =
                                    new RemoteTrackInfoTask(new TrackInfoClient() {
                                        @Override
                                        public void trackInfoReady(TrackInfo2 info) {
                                            // A null or empty result marks this URI, so reopening
                                            // the dialog skips the network.
                                            if (info == null || info == TrackInfo2.empty()) {
                                                // Don't fetch this page again
                                                lastBadHtml = item.uri;
                                            }
                                            showTrackInfo(item, info);
                                        }
                                    });
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // We've already tried with this URL
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        final TrackInfoClient callback = new TrackInfoClient() {
                            @Override
                            public void trackInfoReady(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };

                        // Assets are read through the AssetManager; a non-empty playlist folder is
                        // prefixed, e.g. folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoTask = assetTask;

                            try {
                                String uri = item.uri;

                                // The playlist must exist here; asset items only come from it.
                                final String path = playlist.folder;
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }

                                // openFd throws IOException for a missing asset; the catch below
                                // handles that case.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                // The failed fetch is forgotten, so state saved later does not
                                // restart it.
                                infoTask = null;
                                pendingItem = null;

                                // The dialog swap is posted because this runs inside
                                // onPrepareDialog of the progress dialog.
                                if (handler != null) {
                                    // Show the dialog without metadata
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            fillTrackInfo(item, null);
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items, such as remote files, are read from their URI by the
                            // stream task.
                            final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, such as after a fetch has ended, the progress dialog
                    // is removed through a post, outside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the info fields for the dialog. With info: the title plus two line breaks and the
     * description, and a five-line block of status, listeners, peak, maximum and bitrate. Without:
     * the plain title and an empty block. Artist, album and year are set empty, so those sections
     * are hidden.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;

        // null and the shared empty instance both mean no info.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            String track;
            // A description is appended below the title only when it is non-empty.
            if (info.getDescription().length() > 0) {
                track = item.title + newline + newline +
                        info.getDescription();
            } else {
                track = item.title;
            }

            infoTitle = track;

            // A non-zero online value picks the online text.
            String status = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            String listeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);

            String peakListeners = getString(R.string.metadata_peak_listeners,
                    info.peakListeners);

            String maxListeners = getString(R.string.metadata_max_listeners,
                    info.maxListeners);

            String bandwith = getString(R.string.metadata_bitrate,
                    info.bitrate);

            // Lines are joined with the system line separator.
            shoutcast = status + newline
                    + listeners + newline
                    + peakListeners + newline
                    + maxListeners + newline
                    + bandwith;
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }

        // Set any metadata from shoutcast page
        infoShoutcast = shoutcast;
        // The description comes from the item, not from the fetched info.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        // The fetch is over, so state saved later does not restart it.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted so the dialog swap runs on the handler's thread after the callback returns:
            // the progress dialog is removed and rebuilt next time, and the info dialog opens
            // scrolled to the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    fillTrackInfo(item, info);
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Ticks the submenu items that match the resolved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            final SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                final MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode mode = getRepeatMode();

                MenuItem item = null;

                switch (mode) {
                    // Unknown modes tick the off item.
                    default:
                    case OFF: {
                        item = sub.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item = sub.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = sub.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the ringtone request after the system permission prompt. pendingTrackIndex holds
     * the track index saved before the prompt.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // Codes other than the three ringtone kinds go to the base class.
        boolean handled = true;

        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted

                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted

                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted

                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Only unknown codes reach the base class.
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The request is finished whether or not it was granted.
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists only: a list left expanded by the manager is expanded again, and a
     * saved one is reloaded with the 24-hour maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads refresh only on this path, for expandable lists.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio19837_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the pending fetch, the bad URI, the refresh flags and the
     * status text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A saved pendingItem tells onCreate that the fetch should restart.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise
        // infoScrollY is not written.
        if (showingTrackInfo && infoDialogView != null) {
            final View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, infoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshPending);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each guarded so an
     * earlier bind or registration is not repeated, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // playlistBinding prevents a second bind while the first connection is still on its way.
        if (!playlistBound) {
            if (!playlistBinding) {
                playlistBinding = true;
                // Bind to the audio service
                final Intent intent =
                        new Intent("com.mivorio.dev27966.app207444.audio.action.START", null,
                                this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(intent, playlistConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // cacheBound is set by the bind itself, so onStop unbinds even before the connection
        // arrives.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev27966.app207444.AudioCache.action.START",
                            null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service events arrive through the in-process LocalBroadcastManager, so only broadcasts
        // from this app reach the receiver.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register it to receive broadcast events
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Registers for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app207444.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register it to receive broadcast events
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Registers for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are updated from any service that was already connected, before a new
        // connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the sync task, unbinds
     * both services, unregisters the receivers and clears the views that refreshPlaybackUi looks
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves are not started.
        if (playlistExpandable &&
                !Audio19837_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Tests playlistBinding, which is set as soon as bindService is called, so a connection
        // still on its way is unbound too.
        if (playlistBinding) {
            unbindService(playlistConnection);
            playlistBound = false;
            playlistBinding = false;
        }

        // cacheBound holds the bindService result, so the unbind pairs with a bind that succeeded.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The next refreshPlaybackUi looks these views up again.
        titleView = null;
        seekBar = null;

        // The refresh progress stops with the screen.
        hideRefreshAction();
    }

    /**
     * Paints the controls background with the swatch when there is one and hands swatchLight to
     * applyThemeColors, where -1 means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchLight) {
        if (swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchLight);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillisecs; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent = new Intent(
                "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.action.LOAD",
                null, this, Audio19837_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app207444.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded list replaces the activity's playlist with
     * the user's modes restored, a missing file triggers an expansion, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: true when the service is bound and
                // either has no list or its list matches the old playlist, false when the service
                // is missing or plays another list.
                boolean updatePosition = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    updatePosition = false;
                }

                // The modes are resolved before the replacement, so the loaded file's modes do not
                // override the user's choice.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager publishes its result in the same static slot that savePlaylist and
                // expandPlaylist fill.
                final Playlist loadedPlaylist =
                        Audio19837_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the user's modes on the loaded playlist
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The service's current track and state carry over to the new list before the
                    // adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right away writes the restored modes back to the file.
                    savePlaylist();

                    // The service takes the new list only when it was playing the old one or
                    // nothing at all.
                    if (updatePosition) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Restart the blinking time while paused on this playlist
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file: the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without a save (the expand request already asks the
                // manager to save) and ending with the refresh progress hidden.
                boolean updatePosition = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    updatePosition = false;
                }

                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist expandedPlaylist =
                        Audio19837_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Restore the user's modes on the expanded playlist
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePosition) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for other text.
                final String statusText =
                        intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING changes the screen, by stopping the refresh progress.
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Status file merged into the cache when the cache service connects.
     */
    private static final String CACHE_STATUS_FILENAME =
            "Audio19837_cache.dat";

    /**
     * Applies playback events from AudioService to the controls, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Events from a different list are dropped, so another screen's playback does not
            // change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText =
                        intent.getStringExtra("com.mivorio.dev27966.app207444.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playbackStateText);
                switch (state) {
                    // Preparing shows the new title and the pause button, with position and time
                    // reset.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and buttons and blanks the title unless it
                    // already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // Blanking is skipped for the no_track text, so an empty list keeps its
                        // message.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs the full refresh, which also restarts the one-second updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // Paused starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so row markers follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position pushed by the service; ignored while the seek bar is not looked
                // up.
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.mivorio.dev27966.app207444.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String positionText = TimeFormat.format(position);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes no_track. While the service is stopped, other text is blanked
                // unless the title already reads no_track. Example: a stopped service sending
                // "Song" with title "Old" gives "".
                String title =
                        intent.getStringExtra("com.mivorio.dev27966.app207444.extra.NOW_PLAYING_TEXT");
                // null and empty text are treated alike.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev27966.app207444.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; without a message nothing
                // changes.
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files and the
     * player, returning whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute.
         */
        Audio19837 activity;

        /**
         * Runs on a worker thread and reads the activity's playlist and both services without
         * locking; it does nothing while either the playlist or the cache service is missing.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            final Audio19837 activity = this.activity;

            boolean changed = false;

            // Media and network state are read once for the whole pass.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean isMediaAvailable =
                        NetworkState.isMediaAvailable();
                final boolean isConnected =
                        NetworkState.isConnected();

                // With the service bound, the pass also fixes play states; the branch below only
                // checks files.
                if (activity.audioService != null) {
                    final boolean isPlayingCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item counts only when it plays this list; otherwise
                    // AudioItem.empty() is compared.
                    final AudioItem audioItem =
                            (isPlayingCurrentPlaylist) ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // The count is taken once before the loop, so the loop runs over the list size
                    // at the start of the pass.
                    for (int loop = 0, end = count; loop < end; ++loop) {
                        // Checked per item, so onStop's cancel stops the pass promptly.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(loop);
                        if (item != null) {
                            final String key = item.uri;

                            // Compared with the service's current item to find the row being
                            // played.
                            final boolean isPlayingItem = item.isSameItem(audioItem);

                            // Items with no cache entry skip the file and state checks but can
                            // still be marked as playing below.
                            if (activity.cacheService.hasEntry(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                // Pinned entries are only marked missing when the media or the
                                // file is gone; they are never reset here.
                                if (cacheItem.pinned) {
                                    if (!(isMediaAvailable &&
                                            activity.isCacheFilePresent(cacheItem.fileName))) {
                                        // Make sure it's marked as missing
                                        activity.cacheService.setFlag(key,
                                                false /*mediaMounted*/);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheItemState.DOWNLOADED) {
                                    // A downloaded entry is flagged as mounted when its file is
                                    // present and reset to NONE otherwise; both cases count as a
                                    // change.
                                    if (isMediaAvailable &&
                                            activity.isCacheFilePresent(cacheItem.fileName)) {
                                        // Make sure file-based item is marked as available
                                        activity.cacheService.setFlag(key,
                                                true /*mediaMounted*/);
                                    } else {
                                        // Make sure file-based item is marked as none
                                        activity.cacheService.setState(key,
                                                CacheItem.CacheItemState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheItemState actualState;
                                actualState = cacheItem.state;
                                // A queued remote, non-live item is requested again while the
                                // device is connected, since the download was not running.
                                if (isConnected && actualState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.streamType.isLive()) {
                                            // Queued item needs to be requeued
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (actualState == CacheItem.CacheItemState.PLAYING ||
                                        actualState == CacheItem.CacheItemState.STREAMING) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // when the service is not playing it from this list.
                                    if (!isPlayingCurrentPlaylist || !isPlayingItem) {
                                        activity.cacheService.setState(key,
                                                CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service plays gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it unchanged.
                            if (isPlayingCurrentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(key,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(key,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.cacheService.setState(key,
                                            CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not bound: only the file checks run, and play states stay as they
                    // are.
                    final int count = activity.playlist.size();
                    for (int loop = 0, end = count; loop < end; ++loop) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(loop);
                        if (item != null) {
                            final String key = item.uri;

                            if (activity.cacheService.hasEntry(key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (!(isMediaAvailable &&
                                            activity.isCacheFilePresent(cacheItem.fileName))) {
                                        // Make sure it's marked as missing
                                        activity.cacheService.setFlag(key,
                                                false /*mediaMounted*/);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheItemState.DOWNLOADED) {
                                    if (isMediaAvailable &&
                                            activity.isCacheFilePresent(cacheItem.fileName)) {
                                        // Make sure file-based item is marked as available
                                        activity.cacheService.setFlag(key,
                                                true /*mediaMounted*/);
                                    } else {
                                        // Make sure file-based item is marked as none
                                        activity.cacheService.setState(key,
                                                CacheItem.CacheItemState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread after the pass.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // No redraw after a cancel or when nothing changed.
            if (isCancelled() || !changed.booleanValue()) {
                return;
            }

            if (activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled pass does nothing further; onPostExecute is not called for it.
         */
        @Override
        protected final void onCancelled() {
        }
    }

}
