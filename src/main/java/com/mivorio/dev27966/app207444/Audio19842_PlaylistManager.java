package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio19842_PlaylistManager extends IntentService {

	/**
	 * Status of last playlist operation.  Persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Cancel operations in progress.
	 */
	private volatile boolean cancelled;
	/**
	 * Current playlist. This is null unless a playlist has been loaded since last clearing.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Local Broadcast Manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist loader, used to load and save playlists, and to cancel those operations.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Playlist expander, used to expand playlists and to cancel those operations.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates playlist load intent.
	 * @param context context
	 * @param playlistFilename name of playlist file
	 * @return intent used to trigger playlist loading
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio19842_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero disables the age check in loadPlaylist. Intents without this extra get
		// DAY_IN_MILLIS instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns current playlist.
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so it is shared by all instances of the service. It stays null until a
		// load, an expand or setCurrentPlaylist sets it.
		return currentPlaylist;
	}
	// Actions handled by this service
	/**
	 * Load playlist file.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.action.LOAD";
	/**
	 * Expand previously loaded playlist.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.action.EXPAND";
	/**
	 * Save current playlist to the file named in EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.action.SAVE";
	/**
	 * Cancel load and expand operations.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.action.CANCEL";
	// Extra data names
	/**
	 * Name of the file holding playlist
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ID of the String array containing track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Resource ID of the String array containing track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the String array containing track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource ID of the String array containing file values.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Flag, set TRUE if the expanded playlist should be saved to EXTRA_FILENAME afterwards.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Max age, in milliseconds, of saved playlist.  If playlist is older, it should be reloaded (again).
	 * This value only affects the Load action.
	 * Default value = DateUtils.DAY_IN_MILLIS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Broadcast intent stuff
	/**
	 * Action name in broadcast intents that indicate playlist has loaded.
	 * EXTRA_STATUS will NOT be set.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Action name in broadcast intents that indicate playlist has not loaded.
	 * EXTRA_STATUS will be set.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Action name in broadcast intents that indicate playlist has expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Action name in broadcast intents that indicate playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Action name in broadcast intents that indicate playlist error.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of extra field holding playlist status as string.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS";
	/**
	 * id of playlist these values relate to.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the shared preferences file holding the persisted status.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager";

	/**
	 * Returns the value that prefixes all PlaylistManager actions
	 * @return the value that prefixes all PlaylistManager actions
	 */
	public static String getActionPrefix(){ return "com.mivorio.dev27966.app207444.Audio19842.PlaylistManager."; }
	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio19842_PlaylistManager() {
		// This name is used for the worker thread that runs onHandleIntent.
		super("Audio19842_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is created here so it exists before the first onHandleIntent call, which broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	@Override
	public void onDestroy() {
		// Stop a load in progress unless the playlist is being saved; stop any expansion in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)	{
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		if (expander != null)	{
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles requests to load, and expand and save a playlist. The intent actions determine the
	 * method of the service that is called.
	 *
	 * @param intent used to store options and set the action of the call.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((loader != null) && loader.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// loadPlaylist returns null for stale, missing, invalid or unreadable
						// files. Where it set a status, that status travels in the not-loaded
						// broadcast.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// The static field is read once into this local, so a concurrent
				// setCurrentPlaylist cannot change the playlist partway through the expansion.
				Playlist currentPlaylist = Audio19842_PlaylistManager.currentPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypeResId = 0;
				String oldPlaylistId = null;
				if (currentPlaylist != null) {
					oldPlaylistId = currentPlaylist.id;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it,
					// which is not caught here.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A missing (null) filename still
					// tries to save, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null)	{
						final Resources res = getResources();
						if (res != null) {
							// A new expander is made for each request and kept in the field so
							// onStartCommand and onDestroy can cancel it from other threads.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.artist = currentPlaylist.artist;
								currentExpander.artwork = currentPlaylist.artwork;
								currentExpander.album = currentPlaylist.album;
								currentExpander.defaultGenre = currentPlaylist.defaultGenre;
								playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// This is checked after build, so a cancel that arrives during addTracks or
					// build discards the built playlist, and currentPlaylist stays unchanged.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						// Status is persisted before broadcasting, so receivers calling readStatus
						// see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// This also replaces the static currentPlaylist with the expanded
						// playlist.
						broadcastPlaylistExpanded(playlist);
						// The save runs after the expanded broadcast. Its outcome (SAVED or
						// ERROR_SAVING) becomes the final persisted status.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves the static current playlist. If none has been loaded or set, the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, newFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is acted on here, on the calling thread, because onHandleIntent runs queued
			// intents one at a time and would only see CANCEL after the running load or expand had
			// finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)	{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// This stops the service, which leads to onDestroy, where loader and expander are
				// checked again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves playlist to filename provided.
	 * @param playlist	Playlist to save.
	 * @param filename	Name of file to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced by one holding this playlist. Because status is SAVING, onDestroy
		// will not cancel it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}

	/**
	 * Sets the value of status persistent and non-persistent status.
	 * @param newStatus PlaylistStatus
	 */
	private void setStatus (PlaylistStatus newStatus) {
		// Status is kept both in memory, for broadcasts, and in preferences, so the static checks
		// such as isExpanding can read it without a service instance.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Loads playlist.
	 * @param filename name of the file.
	 * @param maxAgeMilliseconds duration in milliseconds beyond which the file must be reloaded. Set
	 *                           to -1 to avoid reloading if file already exists.
	 * @return Playlist if successful, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started, not from when reading finished.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Either load cancelled, or playlist is invalid
					playlist = null;
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// playlist is valid
					long playlistAge = nowMillis - loader.timestamp;
					// A max age of zero or less disables the staleness check, so any valid file is
					// accepted. A negative age (saved timestamp later than now) always counts as
					// stale. Example: with maxAge 86,400,000 (one day), a file saved 90,000,000 ms
					// ago is STALE and null is returned.
					if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	/**
	 * Returns true if service is already attempting playlist expansion.
	 * @param context	context
	 * @return true if service is already attempting playlist expansion
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns true if service is already attempting playlist expansion or loading,
	 * @param context	context
	 * @return true if service is already attempting playlist expansion or loading
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns true if service is already attempting to save a playlist or expanding
	 * @param context	context
	 * @return true if service is already attempting to save a playlist or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns status of last playlist process. Value is saved across sessions.
	 * @param context Android Context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context)	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This is the same file that saveStatus writes.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no enum constant,
			// so renaming a PlaylistStatus constant breaks reading values saved earlier.
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Stores a status for later retrieval. Value is immediately persisted.
	 * @param key Name of preference
	 * @param value PlaylistStatus to store against key.
	 */
	private void saveStatus(final String key, PlaylistStatus value)	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus made right after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	/**
	 * Sends details about a playlist that has just been loaded.
	 * @param playlist Playlist
	 * @param filename name of file loaded from.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// this playlist.
			currentPlaylist = playlist;
			// add additional state values
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	/**
	 * Sends an error broadcast with the current status.
	 * @param filename name of file loaded from. This can be null.
	 * @param playlistId id of playlist, if loading from memory. This can be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add additional state values
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * sends details about a playlist that could not be loaded
	 * @param filename name of file that attempt was made to load the playlist from.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add additional state values
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * sends details about a playlist that has just been expanded.
	 * This handles both loaded and externally created playlists.
	 * @param playlist Playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	/**
	 * sends details about a playlist that has just been saved.
	 * This handles both loaded and externally created playlists.
	 * @param filename name of file playlist is being saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sets currentPlaylist.  Allows initialising with newly create playlists.
	 * @param playlist new current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
