/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every step records a PlaylistStatus in
 * both the volatile status field and private SharedPreferences, so other components can poll
 * progress through readStatus and the is* helpers. A load reads a file through PlaylistLoader and
 * checks its age. An expand builds a new playlist from the static currentPlaylist plus four
 * string-array resources through PlaylistExpander, and can then save it. Cancel requests are
 * handled on the main thread in onStartCommand by setting flags that the worker checks after its
 * long steps.
 */
package com.mivorio.dev27966.app207444;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev27966.app207444.Playlist.PlaylistExpander;
import com.mivorio.dev27966.app207444.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio19841_PlaylistManager extends IntentService {
		/**
		 * Request actions; onHandleIntent and onStartCommand match them with equals, so the exact
		 * strings matter.
		 */
		private static final String ACTION_LOAD = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.action.CANCEL";
		/**
		 * Result actions sent only through the local broadcast manager; the error and not-loaded
		 * broadcasts carry the status name under EXTRA_STATUS.
		 */
		private static final String BC_PLAYLIST_LOADED = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BC_PLAYLIST_SAVED = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BC_ERROR = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.ERROR";
		static final String EXTRA_FILENAME = "com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME";
		static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID";
		private static final String PLAYLISTMGR_KEYPREFIX = "com.mivorio.dev27966.app207444.Audio19841.PlaylistManager";
		private static final String KEY_STATUS = "STATUS";
		private static final String EXTRA_STATUS = "com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS";
		
		/**
		 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
		 * them on the main thread to cancel work in progress.
		 */
		private volatile PlaylistLoader loader;
		private volatile PlaylistExpander expander;
		
		/**
		 * Mirrors the last updateStatus call; broadcastError and the not-loaded broadcast read it,
		 * so it must be updated before either is sent.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Only set to true, in onStartCommand; onHandleIntent checks it before expanding and after
		 * loading.
		 */
		private volatile boolean cancelled;
		
		private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    private LocalBroadcastManager broadcastManager;

		/**
		 * Static, so it outlives a single service instance; replaced after a successful load or
		 * expand, and read by expand and save.
		 */
		private static Playlist currentPlaylist;

		
		/**
		 * Gets the key prefix used by the playlist manager.
		 * @return the key prefix, ending with a dot.
		 */
		public static String getKeyPrefix() {
			// The same prefix without the dot names the preferences file used by readStatus and
			// writeStatus.
			return PLAYLISTMGR_KEYPREFIX + ".";
		}
		
		/**
		 * Gets the currently-loaded playlist.
		 * @return the current playlist
		 */
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}

		/**
		 * Sets the current loaded playlist.
		 * @param playlist the current playlist to set
		 */
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}
		
		/**
		 * Reads the status of the playlist manager from stored preferences.
		 * @param context The context for reading preferences.
		 * @return the current playlist status
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
			PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
			// Same file name and mode as writeStatus, so both read and write one shared status
			// entry.
			SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMGR_KEYPREFIX, Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains(KEY_STATUS)) {
				String currentStatusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// The default above is never used because contains was checked; valueOf throws
				// IllegalArgumentException if the stored text is not a PlaylistStatus constant
				// name.
				currentStatus = PlaylistStatus.valueOf(currentStatusString);
			}
			return currentStatus;
		}
		
		/**
		 * Indicates whether or not the playlist is currently expanding.
		 * @param context the context from which to get status (will be the PlaylistManager)
		 * @return whether the PlaylistManager is expanding.
		 */
		static boolean isExpanding(ContextWrapper context)
		{
			return readStatus(context) == PlaylistStatus.EXPANDING; 
		}
		
		/**
		 * True during a load or an expansion, read from preferences rather than the instance
		 * field.
		 */
		static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
		
		/**
		 * True during a save or an expansion.
		 */
		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}
		
		/**
		 * Builds an Intent to load a playlist with the specified filename.
		 * @param context The context in which to build the Intent.
		 * @param filename The filename of the playlist.
		 */
		 static Intent createLoadIntent(Context context, String filename) {
			// Explicit intent aimed at this service class.
			Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio19841_PlaylistManager.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 makes loadPlaylist accept a file of any age, since it skips the age
			// check when maxAgeMillis <= 0.
			loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return loadIntent;
		}
		
		/**
		 * Initializes a new instance of the PlaylistManager service.
		 */
		public Audio19841_PlaylistManager() {
			super("Audio19841_PlaylistManager");
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {		
			// The intent can be null when the system restarts the service; only cancel is handled
			// here.
			if (intent != null) {
				final String action = intent.getAction();
					// Handled here instead of in onHandleIntent because queued intents run one at
					// a time, so a queued cancel would only be seen after the current load or
					// expansion finished.
					if (ACTION_CANCEL.equals(action)) {
						cancelled = true;
						if (loader != null) {
					   		loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
						}
							if (expander != null) {
								expander.cancel();
							}
						// Stopping the service leads to onDestroy, which cancels any pending
						// loader or expander again.
						stopSelf();
					}
			}
			
			// The superclass still queues every intent, cancel included; onHandleIntent simply
			// returns for cancel.
			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public void onDestroy() {
			
			// Cancel any file I/O:
			if (status != PlaylistStatus.SAVING && loader != null)
			{
				// Loader cancellation is skipped while saving, because the loader then holds the
				// save in progress.
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
				}
			}
			
			// Cancel any playlist expansion:
					if (expander != null && (expander.isPending() || expander.isRunning())) {
						expander.cancel();
					}
			
			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
		    String action, filename, playlistId;
		    
		    if (intent != null) {		        
		        action = intent.getAction();
		        
		        if (ACTION_LOAD.equals(action)) {
		            // Set first so isLoadingOrExpanding reports true for the whole read.
		            updateStatus(PlaylistStatus.LOADING);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Defaults to one day when the extra is absent; for example, a file written
		            // two days earlier is then STALE and nothing is loaded.
		            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
		            // Empty and null names fail at once with ERROR_LOADING and an error broadcast
		            // that carries no filename when it is null.
		            if (filename == null || "".equals(filename)) {
		            	updateStatus(PlaylistStatus.ERROR_LOADING);
		            	broadcastError(filename, null);
		            	return;
		            }
		            Playlist newPlaylist = loadPlaylist(filename, maxAge);
		            // The expander field can still hold the one from an earlier expansion, so its
		            // cancelled state also marks this load as cancelled.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		            	updateStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        	return;
		            } else {
		                // By here loadPlaylist has set the status to STALE, NOT_FOUND or
		                // ERROR_LOADING, or left it unchanged when nothing was recorded.
		                if (newPlaylist == null) {
		                	// Not loaded on any failure condition (stale, file not there, etc):
		                	Intent broadIntent = new Intent();
		                	broadIntent.setAction(BC_PLAYLIST_NOT_LOADED);
		                	broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Carries why nothing was loaded: STALE or NOT_FOUND, or ERROR_LOADING
		                	// after an I/O error or a read that failed without throwing.
		                	broadIntent.putExtra(EXTRA_STATUS, status.name());
		                	broadIntent.putExtra(EXTRA_FILENAME, filename);
		                	broadcastManager.sendBroadcast(broadIntent);
		                } else {
		                	// The playlist was loaded.
		                    if (newPlaylist != null) {
		                    	Intent broadIntent = new Intent();
		                    	broadIntent.setAction(BC_PLAYLIST_LOADED);
		                    	broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	// Stored before the broadcast so receivers calling
		                    	// getCurrentPlaylist see the new playlist.
		                    	currentPlaylist = newPlaylist;
		                    	broadIntent.putExtra(EXTRA_FILENAME, filename);
		                    	broadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                    	broadcastManager.sendBroadcast(broadIntent);
		                    }
		                }
		            }
		        } else if (ACTION_EXPAND.equals(action)) {
		            // Set before the null check so isExpanding is true as soon as the request
		            // starts.
		            updateStatus(PlaylistStatus.EXPANDING);
		            Playlist playlist = currentPlaylist;
		            if (playlist == null) {
		            	updateStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, null);
		            	return;
		            }
		            playlistId = playlist.id;
		            Playlist expandedPlaylist = null;
			        // Resource ids default to 0 when the extra is missing.
			        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Saving needs the flag and a filename that is not empty; a null filename
			        // passes this test, and savePlaylist then reports ERROR_SAVING.
			        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        
			        // Checked before the resource reads so a cancel sent during an earlier request
			        // skips the expansion.
			        if (cancelled) {
			        	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlist.id);
			        	return;
			        } else if (playlist != null) {
			            Resources resources = getResources();
			            if (resources != null) {
			            	// A fresh expander per request; assigning the field lets
			            	// onStartCommand and onDestroy cancel this expansion.
			            	this.expander = new PlaylistExpander(playlist.id, playlist.name);
			            	if (expander != null) {
					            String[] files = resources.getStringArray(filesResId);
					            String[] titles = resources.getStringArray(titlesResId);
					            String[] descriptions = resources.getStringArray(descResId);
					            String[] trackTypes = resources.getStringArray(trackTypesResId);
					            expander.description = playlist.description;
					            expander.artist = playlist.artist;
					            expander.artwork = playlist.artwork;
					            expander.link = playlist.link;          
					            // The four arrays are passed together as parallel track data;
					            // build returns the expanded playlist.
					            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			            	}
			            }
			        }
			        
			        // Catches a cancel that arrived while addTracks was running.
			        if (expander != null && expander.isCancelled()) {
			        	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlist.id);
			        	return;
			        }
			        
		            if (expandedPlaylist != null) {
		                updateStatus(PlaylistStatus.EXPANDED);
		                // AudioService is told before the broadcast and before currentPlaylist is
		                // replaced.
		                AudioService.onPlaylistExpanded(expandedPlaylist);
		                
		            	Intent broadIntent = new Intent();
                		broadIntent.setAction(BC_PLAYLIST_EXPANDED);
                		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = expandedPlaylist;
                		broadIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                		broadcastManager.sendBroadcast(broadIntent);

			            // With save set, the expanded broadcast is followed by a saved or error
			            // broadcast, and the status moves to SAVED or ERROR_SAVING.
			            if (save) {
			            	savePlaylist(expandedPlaylist, filename);
		            		return;
			            }
		            } else {
		                updateStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
		            }
		        } else if (ACTION_SAVE.equals(action)) {
		        	// Recording SAVING here also stops onDestroy from cancelling the loader during
		        	// the write.
		        	updateStatus(PlaylistStatus.SAVING);
		        	Playlist playlist = currentPlaylist;
		        	filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null currentPlaylist or a bad filename ends in ERROR_SAVING and an error
		        	// broadcast.
		        	savePlaylist(playlist, filename);
		        	return;
		        } else if (ACTION_CANCEL.equals(action)) {
		        	return;
		        }
		    }		    
		}
		
		/**
		 * Loads a playlist from the given file.
		 * @return the playlist, or null if it is stale, missing or could not be read.
		 */
	    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    	// Replaces any earlier loader so cancellation reaches this read.
	    	this.loader = new PlaylistLoader();
	       	if (loader != null) { 
	       		Playlist result = null;
	       		try {
	       			// Captured before the read, so age is measured from the start of the load.
	       			long now = System.currentTimeMillis();
	       			loader.load(this, filename);
	       			// If the read is cancelled, the result is null and status stays as it was; if it
	       			// fails, the status is ERROR_LOADING.
	       			if (!loader.isCancelled() && !loader.hasFailed()) {
		       			// Example: now 10000, timestamp 4000 gives age 6000; with a max of 5000
		       			// the file is STALE. A timestamp after now gives a negative age, which is
		       			// also STALE unless the max is 0 or less.
		       			long age = now - loader.timestamp;
		       			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		       				result = loader.createPlaylist(this);
		           			updateStatus(PlaylistStatus.FRESH);
		           			// Only a playlist that passed the age check is reported to
		           			// AudioService.
		           			AudioService.onPlaylistLoaded(result);
		       			} else {
		       				updateStatus(PlaylistStatus.STALE);
		       			}
	       			} else if (loader.hasFailed()) {
	       				updateStatus(PlaylistStatus.ERROR_LOADING);
	       			}
	            } catch (FileNotFoundException fnfex) {
	            	// This catch must come before IOException, because FileNotFoundException is a
	            	// subclass of it.
	            	updateStatus(PlaylistStatus.NOT_FOUND);
	            } catch (IOException ioex) {
	                ioex.printStackTrace();
	            	updateStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            return result;
	        } else {
	        	return null;
	        }
	    }
	    
	    private void savePlaylist(Playlist playlist, String filename) {
	        // Null playlist, null filename or empty filename skips the write and falls through to
	        // ERROR_SAVING.
	        if (playlist != null && filename != null && !"".equals(filename)) {
	        	updateStatus(PlaylistStatus.SAVING);
	            // The loader built from the playlist does the write; storing it in the field is
	            // why onDestroy checks for SAVING before cancelling.
	            this.loader = new PlaylistLoader(playlist);          
	            if (loader == null) {
	                return;
	            }
	            try {
	                loader.save(this, filename);
	                // The status is saved before the broadcast so receivers reading preferences
	                // see SAVED.
	                updateStatus(PlaylistStatus.SAVED);                        
	                broadcastSaved(filename);
	                return;
	            } catch (IOException ioex) {
	                ioex.printStackTrace();
	            }                   
	        }
	        // Reached after invalid input or an IOException from the write.
	        updateStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }

	    private void writeStatus(String key, PlaylistStatus newStatus) {
		    SharedPreferences prefs = getSharedPreferences(PLAYLISTMGR_KEYPREFIX, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(key, newStatus.name());
					// commit writes synchronously, so a readStatus call that follows sees the new
					// value.
					editor.commit();
				}
			}
		}

		/**
		 * Records the new status and stores it in the preferences.
		 * @param newStatus the status to set
		 */
		private void updateStatus(PlaylistStatus newStatus) {
						// The field is set first because broadcastError reads it right after some
						// calls.
						this.status = newStatus;
						writeStatus(KEY_STATUS, newStatus);
		}

		private void broadcastSaved(String filename) {
			Intent broadIntent = new Intent();
			broadIntent.setAction(BC_PLAYLIST_SAVED);
			broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadIntent);
		}

		private void broadcastError(String filename, String playlistId) {
			Intent broadIntent = new Intent();
			broadIntent.setAction(BC_ERROR);
			broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Uses the current status, so callers set the failure status before calling this.
			broadIntent.putExtra(EXTRA_STATUS, status.name());
			// The filename and playlist id are added only when they are known.
			if (filename != null) {
				broadIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(broadIntent);
		}
	}
