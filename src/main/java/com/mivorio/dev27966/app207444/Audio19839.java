/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService
 * and tracks their downloads through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, cancels the
 * cache sync, unbinds and unregisters them, so each start is paired with one stop. The playlist is
 * either built straight from string-array resources or, when expandable, requested from
 * Audio19839_PlaylistManager, whose broadcasts replace currentPlaylist and hand it to the service.
 * The seek bar, times, title and play/pause buttons mirror the service only while currentPlaylist
 * matches the service's playlist, and show a stopped look otherwise. Context menu actions cover
 * playback, downloads, sharing, track info dialogs and setting a track as a ringtone, notification
 * or alarm sound.
 */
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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

/**
 * Serves as the click listener for the transport and mode buttons, and as the list adapter's item
 * click and context menu listener, so AudioListAdapter calls onItemClick and
 * onCreateItemContextMenu with a row position.
 */
public class Audio19839 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * Passed to switchFile when the cache service connects. PLAYLIST_CACHE_FILENAME is then passed
     * to mergeAndDelete, and only after both calls does the cache sync task start.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * File name given to the playlist manager for every load, save and expand request, and for the
     * load intent attached to a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio19839_playlist.json";
    private static final String PLAYLIST_CACHE_FILENAME = "Audio19839_cache.dat";
    /**
     * Menu group ids for the row context menu. onContextItemSelected switches on getGroupId, while
     * the item id carries the row position. The three sound ids (1, 2, 3) also serve as permission
     * request codes, so they must stay distinct from any other request code this screen uses.
     */
    private static final int CONTEXT_ID_TRACK_INFO = 6;
    private static final int CONTEXT_ID_RINGTONE = 1;
    private static final int CONTEXT_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_ID_SHARE = 4;
    private static final int CONTEXT_ID_DOWNLOAD = 11;
    private static final int CONTEXT_ID_PLAY_LATER = 12;
    private static final int CONTEXT_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ID_PLAY = 14;
    private static final int CONTEXT_ID_RESUME = 15;
    private static final int CONTEXT_ID_PAUSE = 16;
    private static final int CONTEXT_ID_STOP = 17;
    private static final int CONTEXT_ID_SEEK_START = 18;
    private static final int CONTEXT_ID_DELETE = 19;
    /**
     * Key given to every PlaylistBuilder here, both for the list built from resources and for the
     * one published before an expand.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio19839/playlist_4";
    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreate; a renamed
     * key silently drops that state on recreation.
     */
    private static final String SHOWING_TRACK_INFO_NAME = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLTO_NAME = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_NAME = "GettingTrackInfo";
    private static final String BAD7_NAME = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTIONBAR_READY_NAME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_NAME = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_NAME = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_NAME = "StatusText";
    /**
     * Extra read from the service's ERROR broadcast; a non-null message replaces the track title.
     */
    private static final String ERROR_MESSAGE_EXTRA = "com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE";
    private static boolean loadingEnabled = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable is its only user
     * in this class.
     */
    private static MivorioActivity.MivorioActivityHelper mivorioActivityHelper = new MivorioActivity.MivorioActivityHelper();
    /**
     * True while the track info dialog (id 2) should be shown. Its OK and cancel handlers clear
     * it, and it survives recreation so onPrepareDialog refills the recreated dialog.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from AppInfo.getLabelRes. Both share paths fall back to this
     * label when no track text can be built.
     */
    int defaultTitleId = -1;
    /**
     * Scroll offset of the info dialog's description; read from the live view on save and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. onPrepareDialog hides the heading, line and text of every
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), parcelled on save so a
     * recreated screen restarts the fetch, and cleared when the result arrives, the fetch is
     * cancelled or the asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info came back null or empty. It is written from the
     * task's callback, hence volatile, and a later request for the same uri shows empty info at
     * once instead of fetching again.
     */
    volatile String lastFailedUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so comparisons
     * with the no_track text and saving still work.
     */
    private String statusText;
    /**
     * -1 in both fields means no ringtone request is in flight; they carry the type and row across
     * permission and settings round trips.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Filled from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast and only its text changes, so a quick series of mode
     * changes shows the latest message.
     */
    private Toast toast = null;
    /**
     * Whether the track resources allow expanding. It decides between manager-driven loading and
     * building the list from resources in onCreate, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * The list being shown; null until the manager answers for an expandable list. Every control
     * path compares it with the service's playlist through matches to decide whether the UI
     * reflects the service.
     */
    private Playlist currentPlaylist;
    private boolean pendingAutoPlay;
    /**
     * Row to play from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by whichever of the connection callback and refreshList sees both the list and the service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Swatch received in onToolbarSwatchReady and used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Both start at the same value until applyToolbarColors replaces them. The active colour tints
     * play, pause, prev, next and the time and title texts; the inactive one tints shuffle and
     * repeat when they are off.
     */
    private int activeColor = -536870913,
            inactiveColor = -536870913;
    /**
     * Looked up lazily by the setters that use them. playTrack and onStop null trackTitleView, and
     * onStop nulls seekBar, so the next use looks the views up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Null until the play connection arrives and again after onDestroy, so nearly every use checks
     * it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call not yet undone, and onStop unbinds only when it is
     * set; serviceBound records that the connection actually arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound cache service; actions that need it fall back to sending an intent to
     * AudioCacheService when it is null, except cancel, which needs the binding.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceHandle cacheServiceHandle;
    /**
     * All true here. Each flag guards both adding its context entry and acting on the chosen
     * entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True pins share as an always-shown toolbar action with its own icon; false removes it from
     * the options menu.
     */
    private boolean shareInToolbar = true;
    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
     * until the info dialog is first created.
     */
    private View trackInfoView;
    /**
     * Null before the options menu is built or when needRefresh removed the entry;
     * startRefreshSpinner then only records progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Carries a spinner request until onCreateOptionsMenu finds the refresh item; saved across
     * recreation so an expand in progress keeps its spinner.
     */
    private boolean progressPending;
    /**
     * Set when state is retained for a configuration change and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Kept so onStop can cancel a sync that is still running.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Phase of the paused blink: true means the next tick shows the time text again.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the info tasks'
     * callbacks run there and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService; onServiceConnected runs on the main thread after bindService in
     * onStart or playTrack.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Adopts the service's playlist when it holds the same tracks, so the list shows the
            // service's current index and state. If the service has no playlist, ours is handed
            // over instead. startIndex 0 and setPlaybackPending(false) keep the handover from starting
            // playback by itself.
            Audio19839.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound is set before the UI refresh, and the refresh runs before the playlist
            // handover below, so it reflects whether the lists already matched at connect time.
            Audio19839.this.serviceBound = true;
            Audio19839.this.refreshPlaybackUi();
            // Paused playback of this list shows the blinking time text straight away.
            if (Audio19839.this.audioService != null && Audio19839.this.isPlaylistActive()
                    && Audio19839.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio19839.this.startBlink();
            }
            if (Audio19839.this.currentPlaylist != null && Audio19839.this.audioService != null) {
                Playlist playlist = Audio19839.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // matches compares content; on a match the service's own instance replaces
                    // ours and is pushed into the adapter.
                    if (Audio19839.this.currentPlaylist.matches(playlist)) {
                        Audio19839.this.currentPlaylist = playlist;
                        Audio19839.this.audioService.startIndex = 0;
                        Audio19839.this.audioService.setPlaybackPending(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio19839.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio19839.this.audioService.setPlaylist(Audio19839.this.currentPlaylist);
                    Audio19839.this.audioService.startIndex = 0;
                    Audio19839.this.audioService.setPlaybackPending(false);
                }
                // An explicit track from the launching intent wins over a generic auto-play. Each
                // request is consumed once here, so a later reconnect does not replay it. Both
                // wait while currentPlaylist is null, and refreshList picks them up once the list
                // arrives. As in refreshList, the track never interrupts playback, so a recreated
                // screen leaves a playing track alone.
                if (Audio19839.this.autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads: play when the service is stopped,
                    // or when it is paused on a different list.
                    if (Audio19839.this.audioService.isStopped() || Audio19839.this.audioService.isPaused()
                            && !Audio19839.this.currentPlaylist.matches(Audio19839.this.audioService.getPlaylist())) {
                        Audio19839.this.playTrack(Audio19839.this.autoPlayTrack);
                    }
                    Audio19839.this.autoPlayTrack = -1;
                    Audio19839.this.pendingAutoPlay = false;
                } else if (Audio19839.this.pendingAutoPlay) {
                    Audio19839.this.playTrack(0);
                    Audio19839.this.pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn on every connect, since the fallbacks in these getters can
            // read the service's modes.
            Audio19839.this.updateShuffleIndicator(Audio19839.this.getShuffleModeOrDefault());
            Audio19839.this.updateRepeatIndicator(Audio19839.this.getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later calls still reach that object.
            Audio19839.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio19839.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio19839.this.cacheBound = true;
            // The switch comes first and the merge second, then the sync task runs against the
            // resulting cache state.
            Audio19839.this.audioCacheService.switchFile(CACHE_FILENAME);
            Audio19839.this.audioCacheService.mergeAndDelete(PLAYLIST_CACHE_FILENAME);
            // The list's cache states are brought in line with the files and the player.
            Audio19839.this.cacheSyncTask = new PlaylistCacheSyncTask();
            // The task's background thread reads this activity's fields through this reference, so
            // it must be set before execute.
            Audio19839.this.cacheSyncTask.activity = Audio19839.this;
            Audio19839.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio19839.this.cacheBound = false;
            // Both cache fields are cleared so no later call goes through a dead binding.
            Audio19839.this.cacheServiceHandle = null;
        }
    };
    // Toggles the current time text while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens before the time view has been looked up. stopBlink sets VISIBLE
            // again, so the text is never left hidden after a stop.
            if (Audio19839.this.currentTimeView != null) {
                if (Audio19839.this.blinkOn) {
                    Audio19839.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio19839.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio19839.this.blinkOn = !Audio19839.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while playing and reschedules itself on the seek
     * bar; once isPlaying turns false it stops rescheduling, and refreshPlaybackUi or the Playing
     * broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio19839.this.audioService != null) {
                if (Audio19839.this.seekBar != null) {
                    int position = Audio19839.this.
                            audioService.getPosition();
                    // -1 means the service has no position; the bar gets that value as is and the
                    // text shows 0:00.
                    if (position != -1) {
                        Audio19839.this.seekBar.setProgress(position);
                        Audio19839.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio19839.this.seekBar.setProgress(position);
                        Audio19839.this.setCurrentTimeText("0:00");
                    }

                    if (Audio19839.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the repeat to that view; onStop nulls the
                        // field, so a tick after that finds no bar and ends the loop.
                        Audio19839.this.seekBar.postDelayed(Audio19839.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text such as title "Song", artist "Band", year "1999", uri "x.mp3" -> "Song
     * (Band, 1999) x.mp3", then wrapped by listening_to. With no title only the uri is used, and
     * with neither the empty string is returned unwrapped, so the caller falls back to the app
     * name.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item, or an item with neither title nor uri, returns the empty
        // string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Examples with title "Song": artist "Band" and album "Hits" gives "Song (Band,
                // Hits)"; album "Hits" and year "1999" gives "Song (Hits, 1999)"; only year "1999"
                // gives "Song (1999)"; none of the three leaves "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else{
                        if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Shareable items get the uri after a space, as in "Song (Band) x.mp3"; other
                // items share the decorated title alone.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    }
                    text += item.uri;
                } else {
                    text = title;
                }
            } else {
                // Untitled item: the bare uri is used if present, without the decoration.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The ringtone type (one of the CONTEXT_ID_* sound values) doubles as the permission request
     * code. onRequestPermissionsResult switches on the same constants, so these values must stay
     * aligned. The pending fields carry the track across the permission round trip and are reset
     * to -1 on every path that ends the request.
     */
    private void requestRingtoneAction(int requestRingtoneType, int trackIndex) {
        pendingRingtoneType = requestRingtoneType;
        pendingTrackIndex = trackIndex;
        // Storage permission already granted: the sound is set at once and the pending pair
        // cleared in the same call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestRingtoneType) {
                case CONTEXT_ID_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_ID_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_ID_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system says a rationale is due, our own dialog explains first. Only its yes
            // button requests the permission, reading the type back from pendingRingtoneType,
            // while no or cancel drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio19839.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio19839.this.pendingRingtoneType);
                                        break;

                                    default:
                                        Audio19839.this.pendingRingtoneType = -1;
                                        Audio19839.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio19839.this.pendingRingtoneType = -1;
                                Audio19839.this.pendingTrackIndex = -1;
                            }
                        } );
            } else {
                // No rationale needed: the request goes straight out with the sound type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestRingtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, with acceptableAgeMS as the
     * maximum age. PlaylistManagerReceiver listens for its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts; not loaded leads to an expand.
     */
    private void loadPlaylistFile(final long acceptableAgeMS) {
        Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.action.LOAD", null,
                this, Audio19839_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAgeMS);
        startService(intent);
    }

    /**
     * Called with the fetch result, from the info task's callback or directly when a live uri
     * failed before. Task and pending item are cleared at once, then the dialog work is posted to
     * the handler: the progress dialog (3) is removed, the trackInfo fields are filled and the
     * info dialog (2) is shown, where onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem =  null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title = "";
                    // The comparison with TrackInfo2.empty() is by reference, so only that shared
                    // empty instance, or null, counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        String description = info.getDescription();
                        if (description.length() > 0) {
                            // With a description the title reads, for example, "Song", a blank
                            // line, then the description text.
                            title = item.title + eol + eol + info.getDescription();
                        } else {
                            title = item.title;
                        }
                        // trackInfoTitle is fixed here; the local title is then reused to build
                        // the status block for the trackInfoShoutcast section.
                        trackInfoTitle = title;
                        // Any nonzero online value counts as online.
                        boolean online = info.online != 0;

                        title = getString(online ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // Lines follow in order: online status, current and unique listeners,
                        // peak, maximum, bitrate, each on its own line.
                        title += eol + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        title += eol + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);

                        title += eol + getString(R.string.metadata_max_listeners,
                                info.maxListeners);

                        title += eol + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        // No info: only the title is kept, and the status text becomes empty so
                        // onPrepareDialog hides that section.
                        title = item.title;
                        trackInfoTitle = title;
                        title = "";
                    }

                    trackInfoShoutcast = title;
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isUrlChanged(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE gets the active tint and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the icon and take the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to our list and to the service's list, the indicator is redrawn, the
     * mode name is stored under PLAYLIST_MODE and an optional toast is shown; null or empty
     * toastMessage shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the list immediately; switching back to SEQUENTIAL
                // only changes the mode field here.
                this.currentPlaylist.shuffle();
            }
        }
        if (this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                // The service's list is shuffled only when its order differs from ours, so a list
                // shared with or already matching ours is not shuffled twice; with no list of ours
                // it is always shuffled.
                if (mode == Playlist.ShuffleMode.SHUFFLE &&
                        (this.currentPlaylist != null ? !servicePlaylist.hasSameOrder(this.currentPlaylist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getSavedShuffleMode reads this key back with valueOf, so only ShuffleMode names
                // may be stored here.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK take the active tint, ONE_TRACK with the single-track icon; OFF and
     * any other mode show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its list;
     * our list's field is set too, and the mode name goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by which: BUTTON_POSITIVE for yes
     * and BUTTON_NEGATIVE for no. onCancelListener covers closing the dialog without a button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and this list is the
     * service's list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks whether the path the cache
     * service gives for that name exists. Called from the sync task's background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one, so with lastFailedUrl null every
     * non-null uri counts as changed; a null uri gives false.
     */
    private boolean isUrlChanged(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Used when write-settings access is missing. Yes opens the system page for this package with
     * request code 50, and onActivityResult resumes the ringtone request from the pending pair; no
     * or cancel drop it.
     */
    private void requestWriteSettingsAction(int requestRingtoneType, int trackIndex) {
        pendingRingtoneType = requestRingtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app207444"));
                                Audio19839.this.startActivityForResult(intent, 50);
                                break;

                            default:
                                Audio19839.this.pendingRingtoneType = -1;
                                Audio19839.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio19839.this.pendingRingtoneType = -1;
                        Audio19839.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the reloaded playlist to the service, keeping the track that is playing now.
    private void syncServicePlaylist(Playlist playlist) {
        // A null service or playlist makes this a no-op, leaving the service's list untouched.
        if (this.audioService != null && playlist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.debugEnabled();
                // When the service already holds our current list, only the playback state is
                // copied. Otherwise the new list must match the service's content, or nothing is
                // handed over at all.
                if (!audioServicePlaylist.isSameAs(this.currentPlaylist)) {
                    if (!audioServicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the one being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item, then by uri, so a reordered list still finds it at its new row.
                    int oldPlayingIndex = audioServicePlaylist.getCurrentIndex();
                    if (oldPlayingIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(oldPlayingIndex),
                                    this.audioService.getCurrentItem())) {

                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldPlayingIndex = playlist.indexOf(currentItem);
                            if (oldPlayingIndex == -1) {
                                oldPlayingIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldPlayingIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as loaded.
                    if (playlist.isValidIndex(oldPlayingIndex)) {
                        playlist.setCurrentIndex(oldPlayingIndex);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so the reloaded list is always handed
            // over, with startIndex reset to 0 as everywhere else a list is set.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color -1 means take the foreground colour of the toolbar theme; any other value is used as
     * is. The inactive colour starts as the active one and is replaced by the theme's icon colour
     * for that active colour whenever a toolbar theme exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, themeId),
                    this.activeColor);
        }
        // Transport controls and times take the active colour and shuffle and repeat start
        // inactive; their indicator methods retint them per mode afterwards.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid row, a non-live stream and, for
     * ringtones, a phone radio; each failure shows a toast and returns. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is set on our list even when nothing else happens. Playback starts only when the
     * adapter has an item at position and the service exists: the list is handed over, the play
     * action is sent with TRACK_INDEX, and either a bind is started or the UI refreshed.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setPlaybackPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi's title check pass, so the
            // new track's text replaces the old one.
            trackTitleView = null;
            // No live connection: the same intent is bound, and onServiceConnected refreshes the
            // UI when it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setTrackTitle(String text) {
        // statusText is set first, so it holds the text even when the view is absent.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes a playlist with the current modes and this class's name as id through
     * setCurrentPlaylist, then asks the manager to expand it from the four track resource arrays
     * and save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19839_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_CACHE_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.playlistId = getClass().getName();
        Audio19839_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio19839_track_files);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio19839_track_titles);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio19839_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio19839_track_types);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll position. Auto-play is then honoured as in the connection callback, so
     * whichever sees both list and service first consumes it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio19839));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list, so a
                // recreated screen leaves running playback alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: returns before pendingAutoPlay is touched.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preference file for the modes, separate from getPreferences, which holds the list
     * position per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app207444.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved choice wins. getSavedRepeatMode defaults to OFF when the key is absent, so the
     * list, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat getter, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex written by saveListPosition; a missing key gives 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's state
     * name and current index. Called from onPause and before a refresh, and nothing is saved
     * without a layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The test used throughout for whether the controls mirror the service: both exist and the
     * service's list has the same content.
     */
    private boolean isPlaylistActive() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime grant for this, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false,
     * which hides and blocks the ringtone choice.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise records the request so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * progressPending is cleared even without a menu, so a later menu build does not restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, since onStop nulls the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and position values use the same
                    // unit, so progress can be set directly.
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // it reads no_track, so an error message set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // A progress poll starts only while playing; paused or prepared tracks
                        // show a fixed position.
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Set on each active refresh. Only user drags act, and they seek only while this
                // list is the service's list.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio19839.this.audioService != null) {
                            if (Audio19839.this.isPlaylistActive()) {
                                Audio19839.this.audioService.seekTo(progress);
                            }
                            Audio19839.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive list: the bar is disabled and zeroed, the title shows no_track and blinking
            // stops.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Rows are redrawn so no row keeps a playing look.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published through the manager's static slot before startService, so the save
     * request finds it; PLAYLIST_SAVED is the answer.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.action.SAVE", null, this,
                Audio19839_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio19839_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Needs the time view looked up; the text is made visible again after the controller stops.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String action = getEventName();
        String source = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row, which
     * onContextItemSelected reads back. Nothing is added for an invalid row or a missing playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {

        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a phone radio the ringtone entry is left out, matching the check in
            // setRingtone.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(CONTEXT_ID_NOTIFICATION_SOUND, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(CONTEXT_ID_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(CONTEXT_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }

            // The download entries follow the same rules as their cases in
            // onContextItemSelected.
            if (item != null && item.isRemote() && !item.streamType.isLive()) {
                // Download-and-play and queue are offered only for remote, non-live items.
                menu.add(CONTEXT_ID_DOWNLOAD, position, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_ID_PLAY_LATER, position, 0,
                        R.string.audio_context_menu_queue_for_download);
            }

            // Cancel appears for queued or downloading items and delete for cached ones; both need
            // the bound cache service.
            if (item != null && this.audioCacheService != null) {
                CacheItem.CacheItemState state = this.audioCacheService.getItem(item.uri).state;
                if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                    menu.add(CONTEXT_ID_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                if (this.audioCacheService.isInCache(item.uri)) {
                    menu.add(CONTEXT_ID_DELETE, position, 0,
                            R.string.audio_context_menu_delete_download);
                }
            }

            // Pause and stop apply only to the current track of the service's list, where play
            // resumes a paused track.
            boolean playingOrPaused = this.audioService != null &&
                    this.currentPlaylist.matches(this.audioService.getPlaylist()) &&
                    this.currentPlaylist.isCurrentIndex(position);
            // A paused current track offers resume instead of play.
            if (playingOrPaused && this.audioService.isPaused()) {
                menu.add(CONTEXT_ID_RESUME, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(CONTEXT_ID_PLAY, position, 0, R.string.play);
            }

            if (playingOrPaused) {
                menu.add(CONTEXT_ID_PAUSE, position, 0, R.string.pause);
                menu.add(CONTEXT_ID_STOP, position, 0, R.string.menu_stop);
            }

            // Restart is offered whenever the service exists; for rows other than the playing one
            // it only resets the saved position.
            if (this.audioService != null) {
                menu.add(CONTEXT_ID_SEEK_START, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19839_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings page. If access is now granted the ringtone
     * request resumes through requestRingtoneAction, which still checks storage permission;
     * otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAction(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands our list to the service and plays its current index, or 0 with no
                // list; nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio19839.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String action = getEventName();
                    String source = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio19839.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio19839.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With an active list the service moves to the previous track. Otherwise only our
                // list's index moves and rows are redrawn, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio19839.this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio19839.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances an active list, otherwise our list
                // advances with a MANUAL reason.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio19839.this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio19839.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row; -1 falls through to super, as do unknown groups. Handled groups
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_ID_RINGTONE:
                    // Write-settings access is checked first; requestRingtoneAction then checks
                    // storage permission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(CONTEXT_ID_RINGTONE, position);
                        } else {
                            requestWriteSettingsAction(CONTEXT_ID_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_ID_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(CONTEXT_ID_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsAction(CONTEXT_ID_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_ID_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(CONTEXT_ID_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsAction(CONTEXT_ID_ALARM_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_ID_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.currentPlaylist != null) {
                            AudioItem audioItem = this.currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                // An empty text from buildNowPlayingText falls back to "listening
                                // to" plus the app label.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String title = AppInfo.getLabel(this, defaultTitleId);
                                    text = getString(R.string.listening_to, title);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio19839.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio19839.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case CONTEXT_ID_TRACK_INFO:
                    if (this.currentPlaylist != null) {
                        AudioItem selected = this.currentPlaylist.getItem(position);
                        if (selected != null) {
                            // onPrepareDialog for dialog 3 starts the fetch for pendingItem.
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    break;

                case CONTEXT_ID_DOWNLOAD:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
                                // A play intent for this row is wrapped in a PendingIntent handed
                                // to the cache service as its autoplay intent, with a second
                                // PendingIntent that reloads the playlist file. Each gets its own
                                // IdGenerator request code, so they stay distinct PendingIntents.
                                int id = IdGenerator.next();
                                Playlist playlist = this.currentPlaylist;
                                String title = audioItem.title;
                                Intent playItem = new Intent("com.mivorio.dev27966.app207444.audio.action.PLAY",
                                        null, Audio19839.this, AudioService.class);
                                playItem.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", position);
                                playItem.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playItem.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_ID", playlist.id);
                                }

                                playItem.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio19839_PlaylistManager.getKeyPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playItem.putExtra("com.mivorio.dev27966.app207444.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio19839_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);

                                playItem.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, id, playItem, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to AudioCacheService as a DOWNLOAD intent with
                                    // AUTOPLAY true.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    String action = getEventName();
                                    String source = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio19839.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_ID_PLAY_LATER:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                            // Queue only: AUTOPLAY false and no play intent.
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_ID_DELETE:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            Intent intent;
                            // The bound service deletes directly; otherwise a DELETE intent
                            // carries the uri.
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; without it the choice does nothing.
                    if (this.currentPlaylist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_ID_PLAY:
                // Resume takes the same path as play.
                case CONTEXT_ID_RESUME:
                    playTrack(position);
                    String action = getEventName();
                    String source = getActivityTitleForAnalytics();
                    break;

                case CONTEXT_ID_PAUSE:
                    // The check from menu creation is repeated, since playback may have changed
                    // while the menu was open; only the current track of the service's list is
                    // paused.
                    boolean playingOrPaused = this.audioService != null &&
                            this.currentPlaylist != null &&
                            this.currentPlaylist.matches(this.audioService.getPlaylist());

                    playingOrPaused = playingOrPaused && this.currentPlaylist.isCurrentIndex(position);

                    if (playingOrPaused) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlaybackPending(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, Audio19839.this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_ID_STOP:
                    // Same check as pause before sending stop.
                    playingOrPaused = this.audioService != null &&
                            this.currentPlaylist != null &&
                            this.currentPlaylist.matches(this.audioService.getPlaylist());

                    playingOrPaused = playingOrPaused && this.currentPlaylist.isCurrentIndex(position);

                    if (playingOrPaused) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlaybackPending(false);
                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, Audio19839.this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                // On the active list the current track is rewound to 0. In every case with a cache
                // service, the item's saved position is set to 0 and the list is redrawn.
                case CONTEXT_ID_SEEK_START:
                    // Needs both service and list; without a cache service a row that is not
                    // playing changes nothing and no redraw happens.
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean updated = false;
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist())
                                && this.currentPlaylist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlaybackPending(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and list, restores saved state, reads the auto-play extra and then
     * either requests the playlist from the manager or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio19839_activity_title);
        // The music controls are inflated into the stub; with NO_ID the inflated root keeps the id
        // given in its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control routes clicks to onClick; missing views are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultTitleId == -1) {
            this.defaultTitleId = AppInfo.getLabelRes(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_NAME);
            trackInfoPending = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString(BAD7_NAME);
            // A parcelled pendingItem means a fetch was under way; the recreated dialog 3 restarts
            // it in onPrepareDialog.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_NAME);
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_NAME);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_NAME);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_NAME);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_NAME);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_NAME);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_NAME);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLTO_NAME, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_NAME);
            // A restored status text is shown before the service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTIONBAR_READY_NAME);
            this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_NAME);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_NAME);
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // While the manager is already loading, no new request is made: expandability is computed
        // only on a fresh start, and the spinner resumes if an expand is running.
        if (!Audio19839_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio19839_track_types,
                    R.array.Audio19839_track_files);

            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A day, or 0 while track info was showing or being fetched.
                loadPlaylistFile(!this.showingTrackInfo &&
                        !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built straight from the four resource arrays with the
                // saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                        R.array.Audio19839_track_files,
                        R.array.Audio19839_track_titles,
                        R.array.Audio19839_track_descriptions,
                        R.array.Audio19839_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleModeOrDefault();
                tracksBuilder.repeatMode = getRepeatModeOrDefault();
                tracksBuilder.playlistId = getClass().getName();
                this.currentPlaylist = tracksBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio19839_track_types,
                        R.array.Audio19839_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio19839_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 builds the info dialog and keeps its view in trackInfoView; id 3 builds the progress
     * dialog shown during a fetch. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio19839.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio19839.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one; with no task, cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            Audio19839.this.trackInfoTask.cancel(true);
                            Audio19839.this.trackInfoTask = null;
                            Audio19839.this.pendingItem = null;
                            Audio19839.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // Share is pinned with its own icon or removed.
        if (this.shareInToolbar) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when refreshing applies, and a recorded spinner request
        // starts as soon as it exists.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * The fetch is cancelled and references dropped; unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, since refreshList restores it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selectionHandled = true;
                break;

            // Shuffle choices leave selectionHandled false, so super also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices act only with a playlist; otherwise super handles the item.
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, Audio19839.this, this.audioService.getClass());
                    startService(intent);
                }
                selectionHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio19839.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                selectionHandled = true;
                break;

            case R.id.share:
                // Prefers the service's now-playing text plus the shareable uri; otherwise builds
                // text from our list's current item; falls back to the app label.
                String msg = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareable()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += playingItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(this.currentPlaylist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    String appName = AppInfo.getLabel(this, this.defaultTitleId);
                    msg = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                selectionHandled = true;
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return selectionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved each time the screen is left.
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the fetch for pendingItem,
     * so each time the progress dialog is shown a fetch begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when the flag is off or the view was never inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView t = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        String title;
                        // An empty title shows the track_has_no_title text.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title = this.trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        t.setText(title);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(this.trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, once the description
                            // has its height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio19839.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams use RemoteTrackInfoTask unless the same uri failed last time, when
            // empty info is shown at once. Assets use AssetTrackInfoTask on a file descriptor, and
            // other items use StreamTrackInfoTask.
            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        boolean startTask = isUrlChanged(item.uri);
                        if (startTask) {
                            TrackInfoClient listener = new TrackInfoClient() {
                                public void trackInfoReady(TrackInfo2 info) {
                                    // Null or empty info records the uri as failed before the
                                    // dialog is shown, so asking again skips the network.
                                    if (info == null || info == TrackInfo2.empty()) {
                                        Audio19839.this.lastFailedUrl = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            this.pendingItem = item;
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        TrackInfoClient listener = new TrackInfoClient() {
                            public void trackInfoReady(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };

                        this.pendingItem = item;
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String folder = this.currentPlaylist.folder;
                                // The asset path joins folder and uri, for example folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3"; an empty folder leaves the
                                // uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.pendingItem = null;

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // No pending item, as after a cancel: the dialog is removed through a post.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the menu entries that match the current modes before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                int modeItem = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedMode = modeMenu.findItem(modeItem);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }

        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int modeItem;
                switch (mode) {
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        modeItem = R.id.repeat_mode_off;
                        break;

                    default:
                        modeItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedMode = modeMenu.findItem(modeItem);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the CONTEXT_ID sound values; a grant runs setRingtone for the pending row.
     * The pending pair is cleared afterwards on every path, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_ID_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_ID_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Expandable lists are expanded again if the manager last expanded them, or reloaded with a
     * day as maximum age if last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio19839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the change before super retains its state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while the info dialog shows; otherwise
     * no scroll key is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (this.pendingItem != null) {
            outBundle.putParcelable(GETTING_TRACK_INFO_NAME, this.pendingItem);
        }
        outBundle.putString(BAD7_NAME, this.lastFailedUrl);
        outBundle.putBoolean(SHOWING_TRACK_INFO_NAME, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt(TRACK_INFO_SCROLLTO_NAME, this.trackInfoScrollY);
            }
        }
        outBundle.putString(TRACK_INFO_TITLE_NAME, this.trackInfoTitle);
        outBundle.putString(TRACK_INFO_ALBUM_NAME, this.trackInfoAlbum);
        outBundle.putString(TRACK_INFO_ARTIST_NAME, this.trackInfoArtist);
        outBundle.putString(TRACK_INFO_YEAR_NAME, this.trackInfoYear);
        outBundle.putString(TRACK_INFO_SHOUTCAST_NAME, this.trackInfoShoutcast);
        outBundle.putString(TRACK_INFO_DESCRIPTION_NAME, this.trackInfoDescription);
        outBundle.putBoolean(START_PROGRESS_WHEN_ACTIONBAR_READY_NAME, this.progressPending);
        outBundle.putBoolean(NEED_REFRESH_ACTION_NAME, this.needRefresh);
        outBundle.putBoolean(PLAYLIST_IS_EXPANDABLE_NAME, this.playlistExpandable);
        outBundle.putString(STATUS_TEXT_NAME, this.statusText);
    }

    /**
     * The player is bound only when neither bound nor binding, so repeated starts bind once. The
     * receivers are registered only when null, and onStop unregisters and nulls them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev27966.app207444.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set by the bind itself, so onStop unbinds even before the connection
        // arrives.
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.mivorio.dev27966.app207444.AudioCache.action.START",
                    null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app207444.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app207444.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The controls reset to the stopped look until the connection arrives and refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio19839_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding goes by serviceBinding, so a bind whose connection never arrived is undone
        // too.
        if (this.serviceBinding) {
            unbindService(this.playServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again, which also ends a running
        // progress poll.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // A swatch of -1 keeps the background, while titleTextColor still goes to
        // applyToolbarColors, where -1 means the theme colour.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }

        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // Brings the cache states of the playlist items in line with the files and the player.
    final class PlaylistCacheSyncTask extends AsyncTask  {
        /**
         * Set before execute; doInBackground reads the activity's fields through it from a worker
         * thread.
         */
        Audio19839 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Without keeping the cache, every cached file counts as missing.
                boolean cacheKept = NetworkState.isKeepCache();
                boolean autoDownload = NetworkState.isAutoDownload();
                if (this.activity.audioService != null) {
                    boolean nowPlaying =
                            this.activity.currentPlaylist.matches(this.activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is compared instead, so no row
                    // counts as current.
                    AudioItem nowPlayingItem = nowPlaying ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(nowPlayingItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Pinned entries lose the flag when their file is missing or
                                // caching is off; downloaded entries drop to NONE in that case,
                                // and otherwise get the flag.
                                if (cacheItem.pinned) {
                                    boolean fileMissing = !cacheKept || !this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileMissing) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileMissing = !cacheKept || !this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileMissing) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    } else {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when auto
                                // download is on.
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING) && (!nowPlaying || !isCurrentItem)) {

                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state; any other state skips it through continue.
                            if (nowPlaying && isCurrentItem) {
                                CacheItem.CacheItemState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    state = CacheItem.CacheItemState.PAUSED;
                                } else {
                                    continue;
                                }
                                this.activity.audioCacheService.setState(uri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and play states are left as
                    // they are.
                    int count = this.activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileMissing = !cacheKept || !this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileMissing) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileMissing = !cacheKept || !this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileMissing) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    } else {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object update) {
            // The adapter is redrawn only when something changed and the task was not cancelled.
            Boolean updated = (Boolean) update;
            if (!isCancelled() && updated &&
                    this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev27966.app207444.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Every broadcast is ignored while this list is not the service's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState, or valueOf throws; after any
                    // handled state the rows are redrawn.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if (Audio19839.this.audioService != null) {
                                String title = Audio19839.this.audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            // Preparing already shows pause and a zero position, before playback
                            // begins.
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (Audio19839.this.seekBar != null) {
                                Audio19839.this.seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;

                        case Playing:
                            // Playing refreshes the whole UI, which also restarts the progress
                            // poll.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;

                        case Stopped:
                            if (Audio19839.this.seekBar == null) {
                                Audio19839.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Audio19839.this.seekBar != null) {
                                Audio19839.this.seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // A stopped track blanks the title unless it already reads no_track.
                            if (Audio19839.this.statusText != null && !Audio19839.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio19839.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio19839.this.seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev27966.app207444.extra.SEEK_POSITION", 0);
                        Audio19839.this.seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. When playback is stopped and the title is not
                    // no_track, the title is blanked instead.
                    String title = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (Audio19839.this.audioService != null
                            && Audio19839.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio19839.this.statusText != null
                            && !Audio19839.this.statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev27966.app207444.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title until a later title change.
                    String message = intent.getStringExtra(Audio19839.ERROR_MESSAGE_EXTRA);
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is taken before currentPlaylist is replaced: true when the service
                // has no list or its list matched the old one.
                samePlaylist = Audio19839.this.audioService != null && (Audio19839.this.audioService.getPlaylist() == null ||
                        Audio19839.this.audioService.getPlaylist().matches(Audio19839.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio19839.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio19839.this.getShuffleModeOrDefault();
                Playlist playlist = Audio19839_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio19839.this.currentPlaylist = playlist;
                    // The saved modes override those stored with the loaded list.
                    Audio19839.this.currentPlaylist.repeatMode = repeatMode;
                    Audio19839.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio19839.this.syncServicePlaylist(Audio19839.this.currentPlaylist);

                    Audio19839.this.refreshList();
                    Audio19839.this.updateShuffleIndicator(Audio19839.this.getShuffleModeOrDefault());
                    Audio19839.this.updateRepeatIndicator(Audio19839.this.getRepeatModeOrDefault());
                    // A loaded list is saved back at once, before it is handed to the service.
                    Audio19839.this.savePlaylist();
                    if (samePlaylist) {
                        Audio19839.this.audioService.setPlaylist(Audio19839.this.currentPlaylist);
                        Audio19839.this.audioService.startIndex = 0;
                    }
                    Audio19839.this.refreshPlaybackUi();

                    if (Audio19839.this.audioService != null && Audio19839.this.isPlaylistActive() &&
                            Audio19839.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio19839.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                Audio19839.this.expandPlaylist();
            } else if ("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, which the expand request already asked
                // for.
                samePlaylist = Audio19839.this.audioService != null && (Audio19839.this.audioService.getPlaylist() == null ||
                        Audio19839.this.audioService.getPlaylist().matches(Audio19839.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio19839.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio19839.this.getShuffleModeOrDefault();
                Playlist playlist = Audio19839_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio19839.this.currentPlaylist = playlist;
                    Audio19839.this.currentPlaylist.repeatMode = repeatMode;
                    Audio19839.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio19839.this.syncServicePlaylist(Audio19839.this.currentPlaylist);

                    Audio19839.this.refreshList();
                    Audio19839.this.updateShuffleIndicator(Audio19839.this.getShuffleModeOrDefault());
                    Audio19839.this.updateRepeatIndicator(Audio19839.this.getRepeatModeOrDefault());

                    if (samePlaylist) {
                        Audio19839.this.audioService.setPlaylist(Audio19839.this.currentPlaylist);
                        Audio19839.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                Audio19839.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app207444.Audio19839.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // STATUS must name a PlaylistStatus; only ERROR_EXPANDING acts, by stopping
                    // the spinner.
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            Audio19839.this.stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
