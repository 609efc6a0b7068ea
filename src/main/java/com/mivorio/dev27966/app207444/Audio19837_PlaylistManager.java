/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a stored playlist file, checks its
 * age and makes it the shared current playlist. Expand takes that current playlist, adds tracks
 * from four string-array resources, and can then save the result. Save writes the current playlist
 * to a file. Every step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static status checks can read progress from any context. A STOP intent, handled in
 * onStartCommand before queueing, sets the cancel flag and cancels the live loader or expander.
 */
package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev27966.app207444.Playlist.PlaylistExpander;
import com.mivorio.dev27966.app207444.Playlist.PlaylistLoader;
import com.mivorio.dev27966.app207444.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19837_PlaylistManager extends IntentService {
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_EXPAND = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.action.SAVE";
    public static final String ACTION_STOP = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.action.CANCEL";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared across service instances. Load and expand set it before their
     * success broadcasts, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand and read by the worker thread, hence volatile. Nothing resets it,
     * so once set it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can set its
     * cancel mode from another thread.
     */
    private volatile PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance. Error and not-loaded broadcasts send its name, so each
     * caller must set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio19837_PlaylistManager() {
        super("Audio19837_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio19837_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader ends
     * cancelled or failed (ERROR_LOADING). Only the fresh path reads the playlist, reports FRESH
     * and passes it to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so that a STOP arriving mid-load can reach it.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so time spent reading the file does
                // not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of one day (86,400,000 ms), a file stamped
                    // 90,000,000 ms before now gives STALE. A timestamp later than now gives a
                    // negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    // a max age of zero or less turns the staleness check off
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sets the
                        // current playlist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }

        }
        return playlist;
    }

    /**
     * Reads the status from SharedPreferences so other components can query it without a service
     * instance. A missing key gives UNKNOWN. The stored string must be a PlaylistStatus constant
     * name, otherwise valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs == null || !prefs.contains(PREF_STATUS) ? defaultStatus : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, defaultStatus.name()));
    }

    /**
     * Matches the leading part of the action strings above. The extra keys use a different prefix
     * that lacks the Audio19837 segment.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev27966.app207444.Audio19837.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist, which is stored in the loader field so
     * STOP can mark it cancelled. A null playlist or a null or empty filename gives ERROR_SAVING
     * and an error broadcast, with no write attempted.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                e.printStackTrace();
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both the field and the stored value, so the instance's broadcasts and the static
     * queries agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must handle
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so during an expand both isLoading and isSaving return
     * true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when it is running or pending and the status is not SAVING, so a
        // save still in progress is not cancelled.
        if (!(status == PlaylistStatus.SAVING || loader == null || !(loader.isRunning() || loader
                .isPending()))) {
            loader.cancelMode = CancelMode.CANCEL;
        }
        if (!(expander == null || !(expander.isRunning() || expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so the static checks report
                // loading from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day.
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the request as ERROR_LOADING, with no loader
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // The STOP flag, a cancelled loader or a cancelled expander each count. This
                // overrides any STALE, NOT_FOUND or ERROR_LOADING status left by loadPlaylist.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent broadcastIntent;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The current playlist is set before the broadcast, so receivers calling
                    // getCurrentPlaylist get the loaded one.
                    setCurrentPlaylist(loadedPlaylist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                // From here until a final status is set, both isLoading and isSaving report true.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // A missing id extra gives 0, and getStringArray rejects 0 with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving needs the flag and a filename that is not the empty string. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;

                // The STOP flag is checked before any resources are read, so a cancelled expand
                // does no work.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so STOP or onDestroy can cancel the build while it
                        // runs.
                        this.expander = new PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = playlist.description;
                            this.expander.album = playlist.album;
                            this.expander.artist = playlist.artist;
                            this.expander.artwork = playlist.artwork;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander gives CANCELLED_EXPANDING even if build returned a
                // playlist. The expanded playlist is then not made current.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the current playlist is replaced and before
                        // the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs within the same request, moving the status from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING. Its own saved or error
                        // broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again. With no current playlist it stores
                // ERROR_SAVING instead and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_STOP.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
