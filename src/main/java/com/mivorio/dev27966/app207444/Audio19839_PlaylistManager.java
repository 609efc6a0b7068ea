/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through a local broadcast. Every status change is written to
 * private shared preferences under "STATUS", so the static helpers such as isLoading can read the
 * last state from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later EXPAND uses as its source and a SAVE writes out. A CANCEL is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks after each
 * step.
 */
package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19839_PlaylistManager extends IntentService {
	/**
	 * Prefix of every action, extra, broadcast and prefs name below, so changing it also changes
	 * the prefs file that stored statuses are read from.
	 */
	private static final String PACKAGE = "com.mivorio.dev27966.app207444";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used when a LOAD intent carries no
	 * EXTRA_MAX_AGE.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * LOAD, SAVE and EXPAND are dispatched in onHandleIntent, while CANCEL acts in onStartCommand.
	 */
	private static final String ACTION_LOAD = PACKAGE + ".Audio19839.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PACKAGE + ".Audio19839.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE + ".Audio19839.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE + ".Audio19839.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_MANAGER_PREFS = PACKAGE + ".Audio19839.PlaylistManager";

	/**
	 * Extra keys shared by request intents and result broadcasts; FILENAME, PLAYLIST_ID and STATUS
	 * appear on both sides.
	 */
	private static final String EXTRA_MAX_AGE = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".Audio19839.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".Audio19839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".Audio19839.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".Audio19839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PACKAGE + ".Audio19839.PlaylistManager.broadcast.ERROR";

	/**
	 * A max age of 0 fails the maxAge > 0 test in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio19839_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Uses a new loader held in the field so that onStartCommand and onDestroy can cancel it.
	 * Returns the playlist only when the load succeeds, isn't cancelled and passes the age check,
	 * and passes it to AudioService first; otherwise it returns null with status STALE,
	 * ERROR_LOADING or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent reading the file doesn't count toward the
				// document's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here and returns null, leaving the caller to
				// report it.
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						// Example: a timestamp two days old with maxAge 86,400,000 gives doc_age
						// 172,800,000, which is larger, so the status is STALE and null is
						// returned.
						long doc_age = now - playlistLoader.timestamp;
						// a positive max age rejects documents older than it (or dated in the future)
						if (maxAge > 0 && (doc_age < 0 || doc_age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last status any instance stored, which may be left over from an earlier run, or
	 * UNKNOWN if none was stored; a stored string that isn't a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getKeyPrefix() {
		return PLAYLIST_MANAGER_PREFS + ".";
	}

	/**
	 * Volatile because the worker thread assigns these and the main thread cancels them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives one service instance: a later EXPAND or SAVE, even on a new
	 * instance, starts from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a CANCEL sets this and nothing clears it, so every LOAD or EXPAND this instance still
	 * handles reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy that setStatus mirrors to prefs; onDestroy and the error broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio19839_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio19839_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast sent from the worker thread goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// With status SAVING the loader is writing a file, so it isn't cancelled; a load or
		// expansion that is pending or running is cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day limit, while createLoadIntent always passes 0,
				// which turns the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a CANCEL during loading gives
					// CANCELLED_LOADING even if loadPlaylist already built the playlist; that
					// playlist then isn't stored in currentPlaylist.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist set (STALE, NOT_FOUND or
							// ERROR_LOADING) so receivers can tell the causes apart.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no earlier loaded or expanded playlist, expansion ends in ERROR_EXPANDING
				// and an error broadcast with neither filename nor id.
				Playlist source = currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					// All four ids must name string-array resources; the default 0 is not a valid
					// resource id.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only an empty filename turns off the save; a missing one leaves save on, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						save = false;
					}
					Playlist playlist;
					// A CANCEL already received stops the work here, before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								// Assigned to the field before addTracks runs, so a CANCEL
								// arriving during expansion can reach it.
								playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] descriptions = res.getStringArray(descriptions_res_id);
									String[] track_types = res.getStringArray(track_type_res_id);
									Playlist.PlaylistExpander expander = playlistExpander;
									// The expanded playlist takes artist, artwork, album and
									// description from the source; id and name come through the
									// constructor.
									expander.artist = source.artist;
									expander.artwork = source.artwork;
									expander.album = source.album;
									expander.description = source.description;
									playlist = expander.addTracks(files, titles, descriptions, track_types).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel during expansion discards the result, so currentPlaylist keeps the
					// source.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// The save runs on the same worker thread after the expanded
							// broadcast, so SAVED or ERROR_SAVING replaces EXPANDED.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a loader that wraps the playlist. A null playlist, a null or empty filename,
	 * or an IOException all reach the single ERROR_SAVING path with an error broadcast, and
	 * success sends PLAYLIST_SAVED; other exceptions are not caught.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						savedOk = true;
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each change is written through to prefs at once, so readStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatusPref("STATUS", status);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() blocks the worker thread until the value has been written.
				ed.commit();
			}
		}
	}

	/**
	 * Always carries the current status; the filename and playlist id are added only when
	 * non-null, so receivers must allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i;
		i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i;
		i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() with no start id stops the service even when other intents are
				// queued; onDestroy then runs its own cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the stored status, not a live service, so they can report a state left by
	 * an instance that has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
