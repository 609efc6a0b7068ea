/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * in the order they arrive. A cancel request is acted on at once in onStartCommand, by flagging
 * the loader and expander that the worker is using. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static status queries can read it from
 * other components. A loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE requests work on, so those requests need an earlier LOAD or setCurrentPlaylist. Outcomes
 * are reported to AudioService and as local broadcasts.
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

public class Audio19838_PlaylistManager extends IntentService {
	
	/**
	 * The worker thread writes it, and onStartCommand and onDestroy read or flag it from the main
	 * thread, hence volatile; loadPlaylist and savePlaylist each replace it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Each EXPAND request replaces it and it stays in place afterwards, so the cancel checks in a
	 * later LOAD still see the last expander.
	 */
	private volatile Playlist.PlaylistExpander expander; 
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives this service instance, which stops itself once its queue is empty;
	 * every request and every caller of the static accessors shares it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL request sets it, and nothing in this class clears it, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio19838_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio19838_PlaylistManager");
	}

	//--------------------------------------------------------------------------------------------------------------
	// Builds an intent that loads the given playlist file regardless of its age.
	//--------------------------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.action.LOAD", null,
				context, Audio19838_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Common prefix of the action and broadcast strings this service uses, such as the LOAD action
	 * and the ERROR broadcast.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.";
	}

	//--------------------------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//--------------------------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio19838_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	//--------------------------------------------------------------------------------------------------------------
	// Handles the actions received from onStartCommand().
	//--------------------------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String filename;
		long maxAge;
		int filesId;
		int titlesId;
		int descriptionsId;
		int trackTypesId;
		String action;
		Playlist playlist;
		Playlist currentPlaylist;
		Intent broadcastIntent;
		boolean saveAfterExpanding;
		
		if (intent != null) {
			action = intent.getAction();
			
			if ("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.action.LOAD".equals(action)) {
				// Loading a playlist.

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME");
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is absent;
				// createLoadIntent sends 0, which loadPlaylist treats as no age limit.
				maxAge = intent.getLongExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(24 * 60 * 60 * 1000)); //--- A day.
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				
					// A cancel can arrive from onStartCommand while loadPlaylist runs, so the
					// shared flag and both workers' cancel states are checked before any result is
					// reported; if any of them is set, the outcome is CANCELLED_LOADING even when
					// a playlist was built.
					if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null playlist here means loadPlaylist left the status as STALE,
						// NOT_FOUND or ERROR_LOADING, and the broadcast passes that status on so
						// listeners can tell the cases apart.
						if (playlist != null) {
							//--- Send an intent to tell anyone who is listening that a playlist has been loaded.
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success; a stale or failed
							// load leaves the previous one in place.
							Audio19838_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							
						} else {
							// Tell listeners that no playlist could be loaded.
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding a playlist.
				
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist kept from an earlier LOAD, EXPAND or setCurrentPlaylist;
				// with none, the request fails as ERROR_EXPANDING with no playlist id.
				currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					//--- Retrieve the list with the files to expand.
					filesId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID", 0);
					// A missing resource ID extra defaults to 0, which names no resource, so
					// getStringArray below throws Resources.NotFoundException; all four extras
					// must name string arrays.
					titlesId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes through, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A cancel that arrived before this point stops the request before any
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
						
					} else if (currentPlaylist != null) {
						
						//--- Open the package's resource bundle.
						Resources r = getResources();
						
						if (r != null) {
							//--- Expand the playlist.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							
							if (expander != null) {
								//--- Set the media file information.
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								// The expander starts from the current playlist's maxTrackId and
								// startTrackId and reuses its sourceResolver and trackHandler.
								expander.maxTrackId = currentPlaylist.maxTrackId;
								expander.startTrackId = currentPlaylist.startTrackId;
								expander.sourceResolver = currentPlaylist.sourceResolver;
								expander.trackHandler = currentPlaylist.trackHandler;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							} else {
								playlist = null;
								
							}
														
						} else {
							playlist = null;

						}

					} else {
						playlist = null;

					}

					// Cancellation is checked before success, so an expansion cancelled part way
					// reports CANCELLED_EXPANDING even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before listeners receive the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							//--- Send an intent to tell anyone who is listening that a playlist has been expanded.
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio19838_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving sets the status to SAVING and then to SAVED or ERROR_SAVING, so
						// after a save the stored status is no longer EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
			} else if ("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.action.SAVE".equals(action)) {
				// Saving a playlist.
				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, or with a null or empty filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME"));
				
				
			} else if ("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
				
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	// Handles a cancel request as soon as it arrives, before it is queued for onHandleIntent().
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			
			// This runs on the main thread while the worker may be inside onHandleIntent, so
			// setting these flags is what stops a long load or expansion early; the loader is
			// stopped through its cancelMode field and the expander through cancel().
			if ("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.action.CANCEL".equals(action)) {
				// Immediately kill playlist loading ...
				//*** This can only be done here, or the cancel will not be picked up whilst still in onHandleIntent.
				cancelled = true;
				
				if (fileLoader != null) {
					fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf ends the service, and onDestroy then cancels any worker that is still
				// running.
				stopSelf();
			}
		}
		
		// The superclass queues every intent for onHandleIntent, CANCEL included, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long whenLoaded;
		long age;
	
		// Stored in the field before load() starts, so onStartCommand and onDestroy can cancel
		// this load.
		fileLoader = new Playlist.PlaylistLoader();
		
		if (fileLoader != null) {
			try {
				// The timestamp is taken before loading. With timestamp 1,000 ms earlier and
				// maxAge 86,400,000, age is 1,000 and the file is FRESH.
				whenLoaded = System.currentTimeMillis();
				
				// FileNotFoundException is caught before the general IOException because it is a
				// subclass; in the other order it would be reported as ERROR_LOADING.
				fileLoader.load(this, filename);
				
				// A load that was cancelled without failing sets no status here and returns null,
				// and the caller then reports CANCELLED_LOADING.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					//--- The file age is in milliseconds.
					age = whenLoaded - fileLoader.timestamp;
									
					// Unless maxAge <= 0, a negative age (timestamp after whenLoaded) counts as
					// STALE, and so does any age above maxAge. Example: age 90,000,000 with a
					// one-day maxAge is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Only a fresh file becomes a Playlist and is passed to AudioService; a
						// stale file is read but the method returns null.
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
	
		return playlist;
	}

	//--------------------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path except a completed save falls through to ERROR_SAVING below: a null playlist,
		// a null or empty filename, or an IOException from save().
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing fileLoader here lets onDestroy see it, and onDestroy leaves it alone while
			// the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
					
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Needed by every broadcast below; onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		//--- Cancel the playlist file loader if it is still busy, but not while saving.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
			
		//--- Cancel the playlist expand process if it is still busy.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	//--------------------------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance's broadcasts, and the stored copy serves the static
		// queries, which other components can run without this instance.
		this.status = status;
		putStatus("STATUS", status);
	}

	//--------------------------------------------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager", Context.MODE_PRIVATE);

		// With no stored status the result is UNKNOWN; stored values come only from putStatus,
		// which writes a constant's name(), so valueOf can map them back.
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	//--------------------------------------------------------------------------------------------------------------
	private void putStatus(String tag, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			
			if (e != null) {
				e.putString(tag, value.name());
				// commit() writes synchronously on the calling thread, so each status is stored
				// before the next step or broadcast.
				e.commit();
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Reads the stored status, so the result is the last step recorded, not a live check of
		// work in progress.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//--------------------------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	//--------------------------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	//--------------------------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the reason for the error; filename and id are added only when
		// non-null, so listeners must handle either one being absent.
		intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	//--------------------------------------------------------------------------------------------------------------
	private void broadcastSaved(String filename) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app207444.Audio19838.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
}
