/*
 * Shows a playlist of audio tracks in a RecyclerView and drives two bound services: an
 * AudioService player and an AudioCacheService downloader. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, cancels the
 * cache sync, unbinds and unregisters. The playlist is either built straight from string-array
 * resources or loaded and expanded by Audio19836_PlaylistManager, whose broadcasts swap in the new
 * list, merge it with the service's current track and refresh the rows. The buttons and menus send
 * action intents to the service when it holds this playlist, and otherwise move only the local
 * playlist index. Shuffle and repeat modes live in shared preferences, and track info is fetched
 * by background tasks behind a progress dialog whose state survives recreation through the
 * saved-instance bundle.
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

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's row click and row
 * context menu listener; refreshList passes this instance for all three roles when it creates the
 * AudioListAdapter.
 */
public class Audio19836 extends MivorioActivity implements View.OnClickListener, 
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    private static boolean debugEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached from here.
     */
    private static MivorioActivity.MivorioActivityHelper themeHelper = new MivorioActivity.MivorioActivityHelper();
    /**
     * Resource id of the app label, -1 until onCreate resolves it through AppInfo.getLabelRes;
     * both share paths use it for the fallback "listening to" text when a track gives no
     * description.
     */
    int labelResId = -1;
 
    /**
     * Returns the fixed string audio_event, the lowercased "Audio" joined to a suffix; it reads
     * and changes no state, so calling it has no side effect.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The context menu constants are used as menu group ids, while each entry's item id carries
     * the playlist row. The three sound constants also serve as runtime permission request codes,
     * which is how onRequestPermissionsResult knows which ringtone type to set once storage access
     * is granted.
     */
    private static final int CTXMENU_SET_RINGTONE = 1;
    private static final int CTXMENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CTXMENU_SET_ALARM_SOUND = 3;
    private static final int CTXMENU_SHARE_TRACK = 4;
    private static final int CTXMENU_SHOW_TRACK_INFO = 6;

    /**
     * Download and playback actions use 11 to 19, apart from the sound and info constants above,
     * so one switch on the group id in onContextItemSelected can tell every action apart.
     */
    private static final int CTXMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTXMENU_QUEUE_FOR_DOWNLOAD = 12;
    private static final int CTXMENU_CANCEL_DOWNLOAD = 13;
    private static final int CTXMENU_PLAY_SELECTED = 14;
    private static final int CTXMENU_RESUME_SELECTED = 15;
    private static final int CTXMENU_PAUSE_SELECTED = 16;
    private static final int CTXMENU_STOP_SELECTED = 17;
    private static final int CTXMENU_RESTART_SELECTED = 18;
    private static final int CTXMENU_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Maps a RingtoneManager type to the localized label used in setRingtone's failure toasts.
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any other value
     * throws IllegalArgumentException; the callers pass only those three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds the share text for a track. With a title, any artist, album and year that are present
     * are joined by ", " in that order inside parentheses, and a shareable item adds its uri after
     * a space. For example, title Song, artist Band, no album and year 1999 give "Song (Band,
     * 1999)". Without a title the uri alone is used. A null item, or one with neither title nor
     * uri, gives "".
     */
    private String describeTrack(AudioItem item) {
        String lineText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0; 
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is rather than becoming "Title ()".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);                        
                    }
                    title = String.format("%s (%s)", title, sb.toString());
                }
                if (item.isShareable()) {
                    // The enclosing branch already requires a non-empty title, so this check
                    // always passes and a single space separates the title from the uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                lineText = title;
            }
            else {
                // Without a title the raw uri stands in, with no details and no share suffix; a
                // null or empty uri leaves lineText empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    lineText = item.uri;
                }
            }
        }       
        // A non-empty result is wrapped in listening_to. An empty one stays empty, so the callers
        // fall back to the app name.
        return lineText.length() > 0 ? getString(R.string.listening_to, lineText) : lineText;
    }
        
    /**
     * pendingRequestCode and pendingTrackIndex carry the chosen sound action and playlist row
     * across the rationale dialogs, the permission prompt and the settings screen. -1 in either
     * field means nothing is pending, and each path through the flow resets both to -1 when it
     * ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound: checks WRITE_EXTERNAL_STORAGE. When access is already
     * granted, setRingtone runs at once and the pending state is cleared. Otherwise the request
     * goes out with the menu id as its request code, either directly or after a rationale dialog,
     * and onRequestPermissionsResult later resumes with the stored pendingTrackIndex.
     */
    private void requestSavePermission(int ctxMenuId, int trackIndex) {
        pendingRequestCode = ctxMenuId;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the platform says to show one, typically after an
            // earlier refusal. Only its positive button goes on to the permission prompt; the
            // negative button or a cancel drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio19836.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returning here leaves the pending fields set, because the dialog or the
                // permission result still needs them and clears them itself.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ctxMenuId);
            return;
        }
        // Only the three sound actions do anything here; any other id falls through to the reset
        // below without effect.
        switch (ctxMenuId) {
            case CTXMENU_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CTXMENU_SET_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CTXMENU_SET_ALARM_SOUND:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds a yes/no dialog in which both buttons share one listener, so that listener must
     * switch on the button id. The cancel listener covers the back key and touches outside the
     * dialog, which neither button sees.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Obtained in onCreate and used to register and unregister the three receivers below, so they
     * only get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
   
    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute. doInBackground reads the playlist, both services
         * and the cache-file check through it without a null check, so the task must not run
         * without an owner.
         */
        Audio19836 owner;
        
        /**
         * Walks the playlist in the background and returns true when any cache entry changed,
         * which tells onPostExecute to redraw the rows. With the player bound it also reconciles
         * queued, playing, streaming and paused states against the service; without it, only
         * pinned and downloaded entries are checked. Both loops stop early once the task is
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean syncPerformed = false;
            // With no playlist or no cache service there is nothing to reconcile, and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean networkConnected = NetworkState.isConnected();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // playlistIsPlaying means the service holds a playlist matching this one, in
                    // any playback state. When it does not, currentItem is AudioItem.empty()
                    // rather than null, so isSameItem below is always called with an object.
                    final boolean playlistIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    final AudioItem currentItem = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;                            
                            final boolean isCurrentAudioItem = item.isSameItem(currentItem);
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = owner.audioCacheService.getItem(uri);
                                // A pinned entry has its flag cleared when the device is offline
                                // or the cached file is gone, which counts as a change.
                                if (ci.pinned) {
                                    if (!networkConnected || !owner.isCacheFilePresent(ci.fileName)) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        syncPerformed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheItemState.DOWNLOADED){
                                    if (networkConnected && owner.isCacheFilePresent(ci.fileName)) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    syncPerformed = true;
                                }
                                final CacheItem.CacheItemState state = ci.state;
                                // A queued remote, non-live item starts downloading once downloads
                                // are allowed. The call is not counted as a change, so it alone
                                // does not trigger a redraw.
                                if (canDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheItemState.PLAYING || 
                                         state == CacheItem.CacheItemState.STREAMING)
                                {
                                    if (!playlistIsPlaying || !isCurrentAudioItem) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                        syncPerformed = true;
                                    }
                                }
                            }
                            // The current track of the playing playlist takes its state straight
                            // from the service, whether or not the cache had an entry for it
                            // above: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped service leaves the state unchanged.
                            if (playlistIsPlaying && isCurrentAudioItem) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setState(uri, 
                                            (owner.audioService.isStreaming() ? 
                                                    CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING));
                                    syncPerformed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                    syncPerformed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player bound, playback states cannot be checked, so this loop
                    // repeats only the pinned and downloaded reconciliation of the branch above.
                    final int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (owner.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = owner.audioCacheService.getItem(uri);
                                if (ci.pinned) {
                                    if (!networkConnected || !owner.isCacheFilePresent(ci.fileName)) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        syncPerformed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (networkConnected && owner.isCacheFilePresent(ci.fileName)) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    syncPerformed = true;
                                }
                            }
                        }
                    }                    
                }
            }
            return syncPerformed;
        }
        
        /**
         * Runs on the main thread. It redraws every row only when the task was not cancelled,
         * something changed and the recycler exists, since onStop may cancel the task while its
         * result is in flight.
         */
        @Override
        protected void onPostExecute(Boolean syncPerformed) {
            if (!isCancelled() && syncPerformed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }                
            }                        
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Started anew on each cache service connection, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the track info dialog. showTrackInfo resets it to 0
     * for new info, onSaveInstanceState captures it and onCreate restores it.
     */
    int trackInfoScrollY;
    
    /**
     * Binding callbacks for the player. On connect, the service is taken from the binder's
     * reference and the controls are refreshed. The time blinks if this playlist is paused, the
     * playlists of screen and service are reconciled, and a requested or pending track is played.
     * On disconnect only serviceBound is cleared, and audioService is left as it was.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            isPositionLoggingEnabled();
            // Restores the paused look after a recreation, since the blink is not part of the
            // saved state.
            if (audioService != null && isCurrentPlaylistPlaying() && 
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: this screen adopts that
                // playlist only when it matches, and a non-matching one is left alone. A service
                // with no playlist or an empty one is handed this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Switch to the service's instance of the same playlist.
                    if (playlist.matches(servicePlaylist)) {                        
                        // Sharing one instance means the index and state changes the service makes
                        // show up directly in the list rows.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // isRepeatBlocked returns false, so this clears the service's
                        // pending-playback flag. startIndex is reset to 0 before it, as at every
                        // hand-over in this class.
                        audioService.setPlaybackPending(isRepeatBlocked());
                        isRepeatBlocked();
                        // The adapter is always an AudioListAdapter, because refreshList creates
                        // only that type; it is null until refreshList first runs.
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlaybackPending(isRepeatBlocked());
                }
                isRepeatBlocked();
                // A track requested by the launching intent wins over a pending refresh. Each is
                // consumed once, and both flags are reset. As in refreshList, the track never
                // interrupts playback, so a recreated screen leaves a playing track alone.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;                    
                }
            }
            // The indicators are refreshed last, after the playlist may have been swapped for the
            // service's instance.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Binding callbacks for the cache service. On connect, the service is switched to the shared
     * CACHE_FILE_NAME, and mergeAndDelete is then called with this playlist's cache file, so it
     * acts on the file just selected. The sync task starts only now, because the cache states it
     * reconciles are readable only once the service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile(CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete(CACHE_PLAYLIST_FILE_NAME);
            // The list's cache states are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio19836.this;
            cacheSyncTask.execute();
            isRepeatBlocked();
        }

        // Clearing cacheBound lets the next onStart bind again, and keeps onStop from unbinding a
        // connection that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
            isRepeatBlocked();
        }
    };
    
    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
            // Each tick shows or hides the current time and then flips the phase.
            // titleBlinkVisible starts false, so the first tick hides the time. Before
            // currentTimeView has been looked up nothing happens, and stopTitleBlink forces the
            // view visible again.
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        (titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
    });

    /**
     * Set once in onCreate. playTrack, onClick and the broadcast receivers dereference it without
     * a check, so the layout must provide it.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by restoreListPosition and saveListPosition to scroll to, and to read, the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is reused by showToast, so quick toggles replace the shown text instead of queuing
     * a new toast each time.
     */
    private Toast toast = null;
    
    /**
     * Only one of play and pause is shown at a time; updatePlayPauseButtons swaps them and looks
     * them up again if they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; its action view is expanded
     * to show progress while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * These views are looked up lazily by their setters. titleView is set to null in playTrack and
     * onStop, and updateControls treats a null titleView as a reason to rewrite the title from the
     * service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Created on the main thread along with the activity, so runnables posted from the track info
     * callbacks run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time once from the service, and reschedules itself every 1000 ms
     * only while the service is playing, so pausing ends the loop. A position of -1 shows 0:00.
     * When seekBar is null nothing is shown and the loop ends.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }               
                isPositionLoggingEnabled();
            }
        }
    };
    
    /**
     * Looks up the seek bar again if onStop dropped it, then zeroes it and the current time; used
     * when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }                
        setCurrentTime("0:00");
    }
    
    /**
     * Only user drags act. The bar's maximum is the service's duration, set in updateControls, so
     * progress is a position in the same units as getPosition. The service seeks only when it
     * holds this playlist, but the time label follows the drag either way.
     */
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
            }
        }
    };
        
    /**
     * Row to start from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshList and the player connection first sees both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private int lastRotationValue = -1;

    /**
     * Last toolbar swatch, which also becomes the background of the music controls.
     */
    private int toolbarColor;
    /**
     * defaultColor tints the active controls and themedColor tints the idle shuffle and repeat
     * indicators; both keep their initial value until applyThemeColors runs.
     */
    private int defaultColor = -536870913;
    private int themedColor = -536870913;
    
    // Derives the control colors from the toolbar theme unless a color is given.
    private void applyThemeColors(int color) {
        // -1 means the color is derived from the toolbar theme's foreground; when that theme
        // attribute is missing (0), defaultColor keeps its previous value. themedColor is the
        // theme's icon color with defaultColor as fallback, or defaultColor itself without a
        // toolbar theme. Play, pause, previous, next, the title and both times get defaultColor.
        // Shuffle and repeat get themedColor until updateModeIndicators picks a tint per mode.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        else {
            defaultColor = color;
        }
        themedColor = defaultColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme), defaultColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView)findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultColor);
        }
        titleTextView = (TextView)findViewById(R.id.time_current);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
        }
        titleTextView = (TextView)findViewById(R.id.time_total);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are ignored;
     * any other row is played through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row and its group id the
     * action. Nothing is added for an invalid row or a missing playlist. A row whose item is null
     * gets a generic header and no info entry. The ringtone entry also needs a phone radio, and
     * play becomes resume when this row is the paused current track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTXMENU_SHOW_TRACK_INFO, position, 0, 
                        R.string.audio_context_menu_track_info);                
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(CTXMENU_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CTXMENU_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CTXMENU_SET_ALARM_SOUND, position, 0, 
                    R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CTXMENU_SHARE_TRACK, position, 0,
                    R.string.audio_context_menu_share);                
            }
            // The download entries follow the same rules as their handlers in
            // onContextItemSelected.
            if (item != null && item.isRemote() && !item.streamType.isLive()) {
                menu.add(CTXMENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CTXMENU_QUEUE_FOR_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_for_download);
            }
            // Cancel appears for a queued or downloading entry, and delete for anything isInCache
            // reports. Both need the cache service bound, so they stay hidden until it connects.
            if (item != null && audioCacheService != null) {
                final CacheItem.CacheItemState state = audioCacheService.getItem(item.uri).state;
                if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                    menu.add(CTXMENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService.isInCache(item.uri)) {
                    menu.add(CTXMENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
            // Pause and stop act only on the current track of the playlist the service plays,
            // where play resumes a paused track.
            final boolean isCurrent = audioService != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isCurrent && audioService.isPaused()) {
                menu.add(CTXMENU_RESUME_SELECTED, position, 0, R.string.audio_context_menu_resume);
            }
            else {
                menu.add(CTXMENU_PLAY_SELECTED, position, 0, R.string.play);
            }
            if (isCurrent) {
                menu.add(CTXMENU_PAUSE_SELECTED, position, 0, R.string.pause);
                menu.add(CTXMENU_STOP_SELECTED, position, 0, R.string.menu_stop);
            }
            // Restart is offered on any row once the player is bound; for rows other than the
            // current one, the handler only resets the stored cache progress.
            if (audioService != null) {
                menu.add(CTXMENU_RESTART_SELECTED, position, 0, R.string.audio_context_menu_restart);
            }
        }        
    }

    /**
     * First step of setting a sound on API 23 and later, when the app may not yet write system
     * settings. After the rationale, the positive button opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult then continues
     * with requestSavePermission. The negative button or a cancel drop the pending action.
     */
    private void requestWriteSettingsPermission(final int ctxMenuId, final int trackIndex) {
        pendingRequestCode = ctxMenuId;
        pendingTrackIndex = trackIndex;
        String showRationaleMsg = 
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(showRationaleMsg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app207444"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }                        
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
        });            
    }

    /**
     * Uri of the last live stream whose track info lookup came back empty. It is saved under
     * "LastBad7Html" across recreation, and while it matches, a new lookup of the same stream is
     * skipped and empty info is shown instead.
     */
    volatile String lastBadHtml;
    
    /**
     * True only for a non-null uri that differs from the last failure, so a null uri never starts
     * a lookup.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Item whose track info is being fetched. While it is non-null, the progress dialog is up and
     * a lookup is expected. It is saved as "GettingTrackInfo", so a recreated screen starts the
     * lookup again in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog is open, and cleared by its OK button or by a cancel; it is
     * saved, so a recreated screen prepares the dialog with the restored text.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, they are saved and restored
     * with the instance state, and onPrepareDialog renders them; a null or empty text hides its
     * whole section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The running lookup task. It is cancelled by cancelling the progress dialog and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The progress
     * dialog is removed rather than dismissed, so the next showDialog creates and prepares it
     * anew.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_TRACK_INFO = 3;
    
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * True when the playlist resources need expansion through Audio19836_PlaylistManager. It
     * decides whether onCreate loads a saved playlist, whether onStop saves it and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. It can be replaced by the service's matching instance on
     * connect, or by a loaded or expanded playlist from the manager broadcasts.
     */
    private Playlist playlist;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh progress should start once the options menu exists, since
     * showRefreshAction can run before onCreateOptionsMenu.
     */
    private boolean progressWhenReady;
    /**
     * When set, the next refreshList or player connection starts track 0. onCreate clears it, and
     * both consumers reset it after use.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    /**
     * These switches gate both the menu entries and their handlers, so an entry that was hidden
     * also does nothing if it is selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    
    /**
     * Runs the action of a long-pressed row; the item id is the row and the group id the action.
     * Sound actions go through the write-settings and storage permission steps. Download and queue
     * start the cache service by intent when it is not bound, and call it directly otherwise.
     * Every handled group returns true even when a guard skipped the work, and unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row, and the group id is the action set in
        // onCreateItemContextMenu.
        final int ctxMenuItemId = item.getItemId();
        // Entries without a row id are left to the superclass.
        if (ctxMenuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int ctxMenuGroupId = item.getGroupId();
        // Track info is fetched behind the progress dialog: showDialog leads to onPrepareDialog,
        // which starts the lookup for pendingTrackItem.
        if (ctxMenuGroupId == CTXMENU_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(ctxMenuItemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_TRACK_INFO);
                }                
            }
            return true;
        }
        Intent intent = null;
        switch (ctxMenuGroupId) {
            case CTXMENU_SET_RINGTONE:
                if (showRingtoneOption) {
                    // On API 23 and later the app must be allowed to write system settings before
                    // a sound can be set, so that permission is asked for first and storage access
                    // afterwards.
                    if (canWriteSettings()) {
                        requestSavePermission(CTXMENU_SET_RINGTONE, ctxMenuItemId);
                    }
                    else {
                        requestWriteSettingsPermission(CTXMENU_SET_RINGTONE, ctxMenuItemId);
                    }
                }
                break;
            case CTXMENU_SET_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSavePermission(CTXMENU_SET_NOTIFICATION_SOUND, ctxMenuItemId);
                    }
                    else {
                        requestWriteSettingsPermission(CTXMENU_SET_NOTIFICATION_SOUND, ctxMenuItemId);
                    }
                }
                break;
            case CTXMENU_SET_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSavePermission(CTXMENU_SET_ALARM_SOUND, ctxMenuItemId);    
                    }
                    else {
                        requestWriteSettingsPermission(CTXMENU_SET_ALARM_SOUND, ctxMenuItemId);
                    }
                }                   
                break;
            case CTXMENU_SHARE_TRACK:
                if (showShareOption) {    
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ctxMenuItemId);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            // An empty description, for a track with neither title nor uri, falls
                            // back to "listening to" plus the app label.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, 
                                        AppInfo.getLabel(this, labelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }                   
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CTXMENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ctxMenuItemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {                            
                        // A fresh request code per call keeps each PendingIntent separate. With
                        // flags 0, an intent equal apart from its extras and under the same code
                        // would return the earlier PendingIntent with its old extras, such as a
                        // previous track index.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev27966.app207444.audio.action.PLAY",
                                null, this, AudioService.class);                            
                        playIntent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", ctxMenuItemId);
                        playIntent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);                            
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio19836_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev27966.app207444.extra.TITLE", title);
                        }
                        // Besides the playlist id and the manager prefix, the service gets a
                        // PendingIntent that asks the playlist manager to load PLAYLIST_FILE_NAME.
                        final Intent loadIntent = Audio19836_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode,
                                playIntent, 0);                            
                        if (pi != null) {
                            // A bound cache service downloads directly with autoplay and fires pi.
                            // Otherwise the same request goes out as a DOWNLOAD intent, with
                            // AUTOPLAY true and the PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTXMENU_QUEUE_FOR_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ctxMenuItemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }                    
                break;
            case CTXMENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(ctxMenuItemId);
                    if (audioItem != null) {                            
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CTXMENU_PLAY_SELECTED:
            case CTXMENU_RESUME_SELECTED:
                playTrack(ctxMenuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CTXMENU_PAUSE_SELECTED:
                // Pause and stop check again that the row is still the current track of the
                // playlist the service holds, since the state may have changed while the menu was
                // open.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ctxMenuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlaybackPending(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case CTXMENU_STOP_SELECTED:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ctxMenuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlaybackPending(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case CTXMENU_RESTART_SELECTED:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the cached progress is
                    // reset. For any other row only the cached progress is reset, and only when
                    // the cache service is bound. Rows are redrawn only after a change.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(ctxMenuItemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlaybackPending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(ctxMenuItemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(ctxMenuItemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CTXMENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ctxMenuItemId);
                    if (audioItem != null) {
                        // Deletion works with or without a bound cache service: by a DELETE intent
                        // or by a direct call.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }                                
                    }
                }
                break;             
            default:
                return super.onContextItemSelected(item);
        }
        return true; 
    }
    
    /**
     * Before API 23 writing system settings needs only an install-time permission, so this is true
     * there; from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE, as
     * on a device without a phone radio, removes the ringtone option and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
    }
    
    /**
     * Asks the playlist manager service to rebuild the playlist from the four track resource
     * arrays and save it to PLAYLIST_FILE_NAME. First, a playlist built with the current modes and
     * this class name as id, but without resources, is put into the manager's static slot. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {        
        Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio19836_PlaylistManager.class);        
        Playlist.PlaylistBuilder builder = 
                new Playlist.PlaylistBuilder(this);
        builder.key = "Audio19836/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio19836_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio19836_track_files);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio19836_track_titles);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio19836_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio19836_track_types);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();        
    }
    
    /**
     * Constant switches. isRepeatBlocked feeds setPlaybackPending, so pending playback is cleared
     * wherever its value is passed.
     */
    private static boolean isRepeatBlocked() {
        return false;
    }

    private static boolean isPositionLoggingEnabled() {
        return false;
    }

    private static boolean isPlaybackLoggingEnabled() {
        return true;
    }

    private static boolean isTitleLoggingEnabled() {
        return true;
    }

    /**
     * Checks the cached file on disk through the cache service's path for the name. It is false
     * for a blank name or when the cache service is unbound. It touches the file system and is
     * called from the sync task's background thread.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Creates the AudioListAdapter on first use, later only swaps its playlist, and then restores
     * the saved scroll position. With both a playlist and the service present, it plays the
     * requested row, or track 0 when a refresh is pending, but only when the service is stopped or
     * is paused on another playlist. For example, autoPlayTrack 3 with the service paused on this
     * playlist plays nothing, and the request is still consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio19836));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!refreshPending) {
                    return;
                }
                final boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            // Reached only after a request was handled or consumed, since the case with nothing
            // pending returned above.
            refreshPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes in a private file shared by name, unlike the list
     * position, which uses the per-activity getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app207444.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the stored preference first, then the playlist's mode, then the service's, then OFF.
     * loadRepeatPref already defaults to OFF when nothing is stored, so the later fallbacks run
     * only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last resort; the stored preference,
     * which defaults to SEQUENTIAL, normally decides.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }        
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name that no longer names a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", 
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }
    
    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", 
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);            
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved. Nothing
     * scrolls until the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when there is a playlist. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // With no row fully visible, 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Starts a LOAD of PLAYLIST_FILE_NAME with the given maximum age; onCreate passes 0 while
     * track info is showing or pending, and a day otherwise. The receiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies, and the latter leads to an expansion
     * instead.
     */
    private void loadPlaylistCache(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.LOAD",
                null, this, Audio19836_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);        
    }
    
    /**
     * Checks, in this order, for mounted external storage, a playlist, a valid row, a non-live
     * track and, when a ringtone is wanted, a phone radio; each failure ends in a toast. When all
     * pass, SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)), 
                                Toast.LENGTH_LONG).show();
                    }   
                    else {
                        final boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds do not need a phone radio; only the
                        // ringtone does.
                        if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                            getRingtoneTypeLabel(ringtoneType)), 
                    Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped; callers check the playback state separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && 
                playlist.matches(audioService.getPlaylist());
    }

    // Keeps the service's current track when it plays the same playlist.
    private void mergeLoadedPlaylist(Playlist loadedList) {
        // When the service's playlist is not this screen's by isSameAs but matches the loaded
        // list, its current track is found again in the loaded list. The service's index is kept
        // if the item there is still the service's current item; otherwise the item is searched
        // for, first as an item and then by uri. For example, a current track that moved from row
        // 4 to row 6 is found at 6. The playback state is then copied, and the loaded list is
        // handed to the service.
        if (audioService != null && loadedList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.debugEnabled();
                // When isSameAs reports that the service holds this screen's playlist, no index
                // search is needed, only the playback state copy below.
                if (!current.isSameAs(playlist)) {
                    if (!current.matches(loadedList)) {
                        // A service holding an unrelated playlist keeps it, and the loaded list is
                        // not handed over.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                loadedList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }
            
    /**
     * Receives a lookup result and posts the dialog work to handler, so it runs on the main thread
     * whichever thread called it. The task and pending item are cleared first, so a recreation
     * does not restart the lookup. A real result yields the title plus description and a status
     * block of online state, listeners, peak, maximum and bitrate, one per line. The empty result
     * yields just the title. Artist, album and year are always empty here, so their sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {                
                public void run() {
                    removeDialog(PROGRESS_TRACK_INFO);
                    // TrackInfo2.empty() is compared by reference, as in the live callback, so
                    // only that instance counts as no result.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String LN = System.getProperty("line.separator");                        
                        trackInfoTitle = item.title;
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle += LN + LN + trackInfo.getDescription();
                        }
                        trackInfoShoutcast = 
                                getString(trackInfo.online != 0 ? 
                                        R.string.metadata_status_online : 
                                            R.string.metadata_status_offline) + LN +            
                                
                                getString(R.string.metadata_current_listeners, 
                                        trackInfo.currentListeners, 
                                        trackInfo.uniqueListeners) + LN +
                                
                                getString(R.string.metadata_peak_listeners, 
                                        trackInfo.peakListeners) + LN +
                                
                                getString(R.string.metadata_max_listeners, 
                                        trackInfo.maxListeners) + LN +
                                
                                getString(R.string.metadata_bitrate, 
                                        trackInfo.bitrate);       
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;                    
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Moves the playlist's current index first, so the row shows as selected even when nothing can
     * play yet. Playback needs an adapter item at the row and a service: the playlist is handed
     * over and a play intent with TRACK_INDEX is started. If no connection is bound, the same
     * intent is bound, and updateControls waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);            
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);   
            audioService.startIndex = 0;            
            audioService.setPlaybackPending(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", position);
            startService(intent);         
            // Dropping titleView makes the next updateControls rewrite the title for the new
            // track.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();                
        }
    }
    
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }        
    }    
    
    private void setCurrentTime(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }        
    }    
    
    /**
     * Phase of the blink: whether the next tick shows the current time.
     */
    private boolean titleBlinkVisible = false;
    
    /**
     * statusText is kept even when the view is missing, so it is saved with the instance state and
     * shown again by onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    private String statusText;
    
    /**
     * When the refresh item exists, its action view expands to show progress at once; otherwise
     * progressWhenReady tells onCreateOptionsMenu to do this once the menu is built.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);            
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;       
    }
    
    /**
     * Collapses the refresh progress and drops any deferred start, so a menu built later does not
     * show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // -1 means no swatch, and the transport background is then left as it is.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout transport = 
                    (LinearLayout)findViewById(R.id.music_controls);
            if (transport != null) {
                transport.setBackgroundColor(toolbarColor);
            }
        }
        // The title text color becomes the control tint, or -1 falls back to the theme.
        applyThemeColors(titleTextColor);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the mode
     * as the default for later starts. A toast appears only with a message: the repeat button
     * passes one, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The idle OFF mode uses the muted themedColor. ONE_TRACK switches to the repeat-one icon, and
     * ALL_TRACKS keeps the plain icon in the active defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themedColor, 
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultColor, 
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultColor, 
                            PorterDuff.Mode.SRC_IN);
                    break;                
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, and stores it. Choosing
     * SHUFFLE reshuffles this playlist; the service's playlist is reshuffled only when this one is
     * null or hasSameOrder reports a different order. Choosing SEQUENTIAL only records the mode
     * here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }        
    }

    /**
     * SHUFFLE only changes the tint to defaultColor and keeps the current icon; the other modes
     * reset the icon and use themedColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }        
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * Ignores empty messages, and reuses the single toast so its text is replaced in place.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * The shuffle items leave handled false, so super also gets them; the repeat items count as
     * handled only with a playlist. Share builds text from the service's now-playing text, skipped
     * when it is the no_track placeholder, plus the uri of a shareable current item. Without a
     * service track it describes the playlist's current row, and the app label is the last
     * fallback. Refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, 
                            AppInfo.getLabel(this, labelResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(share);
                handled = true;
                break;}
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;                
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19836_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] parents = 
                getResources().getStringArray(
                        R.array.activity_000_classes);
        return parents;
    }
    
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Runs each time the menu is shown and checks the shuffle and repeat entries that match the
     * current modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }            
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }            
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar when showShareAction holds, and removed otherwise.
     * The refresh item is kept and remembered only when needRefresh is set; if a progress start
     * was deferred, it begins now that the item exists. Without needRefresh the item is removed
     * and refreshMenuItem cleared, so showRefreshAction defers again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }            
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog. Cancelling the progress
     * dialog stops a running lookup and removes the dialog, so the next request creates it anew;
     * with no task running, the cancel changes nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)                        
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case PROGRESS_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Called on every showDialog. For the info dialog, each of the five sections is shown with its
     * text when non-empty and hidden otherwise, with a placeholder title when there is none. For
     * the progress dialog, a lookup is started for pendingTrackItem. Live streams use the remote
     * task unless their uri failed last time, assets are opened from the app's assets under the
     * playlist folder, and any other item uses the stream task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {            
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        final int trackInfoTitleLen = 
                                trackInfoTitle != null ? trackInfoTitle.length() : 0;
                        title.setText(trackInfoTitleLen > 0 ? trackInfoTitle : 
                                getString(R.string.track_has_no_title));
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView paragraph = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (paragraph != null) {
                            paragraph.setText(trackInfoArtist);
                            paragraph.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (paragraph != null) {
                            paragraph.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    paragraph = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (paragraph != null) {
                            paragraph.setText(trackInfoAlbum);
                            paragraph.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (paragraph != null) {
                            paragraph.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    paragraph = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (paragraph != null) {
                            paragraph.setText(trackInfoYear);
                            paragraph.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (paragraph != null) {
                            paragraph.setVisibility(View.GONE);
                        }
                    }
                    // The status block built by showTrackInfo has its own section, hidden for the
                    // empty result, where that text is "".
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    paragraph = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (paragraph != null) {
                            paragraph.setText(trackInfoShoutcast);
                            paragraph.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (paragraph != null) {
                            paragraph.setVisibility(View.GONE);
                        }
                    }
                    // The description section reuses the status section's variables.
                    shoutcastHeading = trackInfoView.findViewById(R.id.description_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.description_line);
                    paragraph = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (paragraph != null) {
                            paragraph.setText(trackInfoDescription);
                            paragraph.setVisibility(View.VISIBLE);
                            // Defer call to scrollTo until we draw the dialog
                            // for the first time.
                            final ScrollView scrollView = 
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {                                    
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });                                     
                            }
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (paragraph != null) {
                            paragraph.setVisibility(View.GONE);
                        }
                    }                    
                }
                break;
            case PROGRESS_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.streamType.isLive()) {
                        // A stream whose last lookup came back empty gets empty info at once
                        // instead of another request.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoClient client = new TrackInfoClient() {                            
                                public void trackInfoReady(TrackInfo2 trackInfo) {
                                    // Only an empty live result marks the uri as failed, so the
                                    // next attempt on the same stream is skipped.
                                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            RemoteTrackInfoTask liveTask = new RemoteTrackInfoTask(client);
                            metadataTask = liveTask;
                            liveTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoClient client = new TrackInfoClient() {                            
                            public void trackInfoReady(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(client);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                final String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder: folder music
                                // and uri a.mp3 open music/a.mp3, and an empty or null folder uses
                                // the uri as it is.
                                if (folder != null && !folder.equals("")) {
                                    uri = folder + "/" + uri;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(PROGRESS_TRACK_INFO);
                                            Toast.makeText(
                                                    Audio19836.this, 
                                                    getString(R.string.show_track_info_failed, 
                                                            item.title), 
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(client);
                            metadataTask = task;
                            task.execute(item.uri);                            
                        }
                    }
                }
                else {
                    // With nothing to look up, the progress dialog is removed; the removal is
                    // posted so it runs after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(PROGRESS_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
    
    /**
     * Sets up the controls, the list and the restored dialog state, and then picks the playlist
     * source. The services are bound only later, in onStart, so audioService is still null here
     * and any autoplay waits for the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio19836_activity_title);
        // The stub is replaced by the music_controls layout; if inflation gives no view, the stub
        // is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View added = musicControls.inflate();
            if (added == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (labelResId == -1) {
            labelResId = AppInfo.getLabelRes(this);
        }
        
        boolean trackInfoPending;
        // A lookup that was still running counts as pending track info, so the saved playlist is
        // requested with a maximum age of 0 below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");            
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");            
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        refreshPending = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, and a plain
        // one is built straight from the resources and shown. While the manager is already loading
        // or expanding, its broadcast will deliver the playlist, so only the flags and the
        // progress are set here.
        if (!Audio19836_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio19836_track_types, R.array.Audio19836_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to a day old is reused unless track info is shown or pending.
                long maxCacheAge;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 24 * 60 * 60 * 1000 ms is 86,400,000 ms.
                    maxCacheAge = 24L * 60L * 60L * 1000L;
                }
                else {
                    maxCacheAge = 0;
                }
                loadPlaylistCache(maxCacheAge);
            }
            else {
                Playlist.PlaylistBuilder builder = 
                        new Playlist.PlaylistBuilder(this);
                builder.key = "Audio19836/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, 
                        R.array.Audio19836_track_files,
                        R.array.Audio19836_track_titles,
                        R.array.Audio19836_track_descriptions,
                        R.array.Audio19836_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else { 
            // After a recreation these flags come from the saved state, so they are computed only
            // on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio19836_track_types, R.array.Audio19836_track_files);
            }
            if (Audio19836_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));        
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation(); 
        }
        // The colors start from the theme; onToolbarSwatchReady can replace them later.
        applyThemeColors(-1);
    }
    
    /**
     * Play hands the playlist to the service and starts its current row, or row 0 without a
     * playlist. Previous and next go through the service when it holds this playlist; otherwise
     * they only move the local index and redraw. The shuffle button toggles between SEQUENTIAL and
     * SHUFFLE, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
     * a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);                                                 
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;                    
                    intent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } 
            else if (viewId == R.id.pause) {
                if (audioService != null) {                    
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {                    
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {                        
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The request code is the sound action's menu id, so a grant in the first result resumes
     * setRingtone with the stored row. An empty result array, as after an interrupted request,
     * does nothing. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) 
    {
        switch (requestCode) {
            case CTXMENU_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CTXMENU_SET_NOTIFICATION_SOUND: { 
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);                   
                }
                break;
            }
            case CTXMENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * On return from the write-settings screen, the permission is read again with canWriteSettings
     * rather than taken from resultCode. When it is granted and an action is pending, the storage
     * step follows; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;                    
            }
        }
        super.onActivityResult(requestCode, resultCode, data); 
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition(); 
        retainingInstance = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();        
    }

    /**
     * Acts only for expandable playlists. An EXPANDED status makes the screen expand again, and
     * SAVED reloads the saved file, accepting one up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio19836_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistCache(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the ones onCreate reads. The scroll offset is taken from the open dialog's
     * view, so it is saved only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Tries the ad load again, into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the references to the pending item and the player.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private CacheServiceHandle cacheHandle;
    
    /**
     * bindPending is set whenever a player bind has been requested, in onStart or playTrack, and
     * makes onStop unbind. serviceBound is set only once the connection arrives.
     */
    private boolean bindPending;
    private boolean cacheBound;
    
    // Audio player service and connection
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the menu and context handlers reach
     * the cache service by intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean serviceBound;
    
    /**
     * File names passed to the playlist manager and the cache service; CACHE_FILE_NAME is the file
     * the cache service switches to on connect, and CACHE_PLAYLIST_FILE_NAME the one handed to
     * mergeAndDelete.
     */
    final static String PLAYLIST_FILE_NAME = "Audio19836_playlist.json";
    final static String CACHE_FILE_NAME = "audio_cache.dat";
    final static String CACHE_PLAYLIST_FILE_NAME = "Audio19836_cache.dat";

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or removed storage blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Binds the player once per start unless a bind is already pending, binds the cache service,
     * registers the three local receivers and refreshes the controls. Before the connections
     * arrive, updateControls works with whatever audioService holds, and the player connection
     * refreshes the controls again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);        
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev27966.app207444.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }       
        // cacheBound is set by the bind itself, so onStop unbinds even before the connection
        // arrives.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev27966.app207444.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = 
                new IntentFilter("com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = 
                    new IntentFilter("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev27966.app207444.SetRingtoneService.ERROR");            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = 
                    new IntentFilter("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.ERROR");            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * The playlist is handed over through the manager's static slot before SAVE starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.SAVE",
                null, this, Audio19836_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio19836_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * On every stop, an expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both services are unbound and the three receivers
     * unregistered. The lazily found views are dropped, so the next start finds and wires them
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio19836_PlaylistManager.isSavingOrExpanding(this)) { 
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;            
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);            
            audioServiceReceiver = null;
        }  
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);            
            ringtoneReceiver = null;
        }        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);            
            playlistReceiver = null;
        }
        titleView = null;        
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * When the service holds this playlist, the seek bar is enabled and set to the duration and
     * position, the title is rewritten when stale, and the progress loop starts if playing.
     * Otherwise the screen shows the idle state: a disabled bar, 0:00 for both times, the no_track
     * title, no blink, and redrawn rows.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {    
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text exists or the
                    // text is still the no_track placeholder, so a message set by a broadcast is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekbarListener);                   
                updatePlayPauseButtons(audioService.isPlaying());  
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }
    
    /**
     * Stopping needs the current time view, so that it can be forced visible; before that view is
     * found the blink is left running.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);                
        }        
    }
    
    /**
     * The pause button shows only while this screen's playlist is playing; any other state shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingCurrent = playing && isCurrentPlaylistPlaying(); 
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);        
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);        
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }            
        }        
    }
    
    /**
     * Handles player broadcasts only while the service holds this playlist, and ignores everything
     * else. A state change updates the title, buttons, blink and seek bar and then redraws the
     * rows; valueOf throws for a missing or unknown state name. A stopped service clears the title
     * to "" unless it already reads no_track, and the now-playing branch keeps it blank. Of
     * TRACK_CHANGED and ERROR, only ERROR acts, showing its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);                        
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped: 
                        resetSeekBar();                        
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))  {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackLoggingEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();                       
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }                
            }
            else if ("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev27966.app207444.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    isPositionLoggingEnabled();
                }
            }
            else if ("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleLoggingEnabled();
                String txt = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.NOW_PLAYING_TEXT");
                if (txt == null || txt.length() == 0) {
                    txt = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == 
                            AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        txt = "";
                    }
                }
                setTrackTitle(txt);
            }
            else if (!"com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev27966.app207444.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }        
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isRepeatBlocked();
        }        
    }

    /**
     * The LOADED and EXPANDED branches decide whether the service should follow before playlist is
     * replaced, so they compare the service with the old list; a service without a playlist counts
     * as following. The new list takes the stored modes, is merged with the service's current
     * track and is shown. Only LOADED saves again. NOT_LOADED falls back to expanding, and an
     * ERROR broadcast with an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean playlistsMatch = audioService != null && 
                        (audioService.getPlaylist() == null || 
                            audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Audio19836_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();                    
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackLoggingEnabled();
                    updateControls();
                    isPositionLoggingEnabled();
                    if (audioService != null && isCurrentPlaylistPlaying() && 
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) 
                    {
                        startTitleBlink();
                    }
                    isRepeatBlocked();
                }
            }
            else if ("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playlistsMatch = audioService != null && 
                        (audioService.getPlaylist() == null || 
                            audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedList = Audio19836_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isRepeatBlocked();
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app207444.SetRingtoneService.ERROR".equals(action);
            }
        }        
    }
}
