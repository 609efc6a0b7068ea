/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a playlist file, checks its age
 * and keeps the result in the static loadedPlaylist; EXPAND builds a new playlist from that stored
 * one plus string-array resources named in the intent, and may then save it; SAVE writes the
 * stored playlist to a file. Each status change goes both to a field and to a private preferences
 * file, so other components can poll it through the static helpers. A CANCEL intent is handled in
 * onStartCommand, on the main thread, so it can flag the running loader and expander while the
 * worker is busy.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19836_PlaylistManager extends IntentService {
   /**
    * Set in onCreate; every result and error is sent through it, so only receivers in this app
    * process see them.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
    * It is only ever set to true, so it stays set for the rest of this service instance.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the last value written by setStatus; the broadcasts read it to report the current
    * state.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the loader of the latest load or save, so CANCEL and onDestroy can reach the one in
    * progress.
    */
   private volatile Playlist.PlaylistLoader task;

   public Audio19836_PlaylistManager() {
      super("Audio19836_PlaylistManager");
   }

   /**
    * Builds an explicit LOAD intent for this service carrying the playlist file name.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.LOAD", null, context, Audio19836_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 disables the staleness check. Without this extra, onHandleIntent defaults
      // to one day.
      intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when the file is missing, unreadable, too old, from the
    * future, or the read was cancelled; each case except cancellation leaves its own status.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.task = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.task != null) {
         PlaylistStatus errorStatus;
         try {
            // The current time is taken before reading, so the age is measured from when the read
            // began. Example: a maximum of one day (86,400,000 ms) and a saved timestamp
            // 86,400,001 ms before now gives STALE.
            long now = System.currentTimeMillis();
            this.task.load(this, fileName);
            if(!this.task.isCancelled() && !this.task.hasFailed()) {
               long age = now - this.task.timestamp;
               // A positive maximum age rejects files saved too long ago or in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.task.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the new playlist before onHandleIntent sends the
               // PLAYLIST_LOADED broadcast.
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.task.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // A cancelled read returns null without changing the status, which stays as the caller
            // set it; a failed one reports ERROR_LOADING.
            return playlist;
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // map to NOT_FOUND instead of ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Reads the status last written by saveStatus, or UNKNOWN when none was stored. A stored name
    * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result = defaultStatus;
      if(preferences != null) {
         result = defaultStatus;
         if(preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   /**
    * A null playlist or a null or empty file name skips the write and goes straight to
    * ERROR_SAVING with an error broadcast; an IOException during the write ends the same way.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The save task replaces any loader in the task field; onDestroy leaves it running while
         // the status is SAVING.
         this.task = new Playlist.PlaylistLoader(playlist);
         if(this.task == null) {
            return;
         }

         try {
            this.task.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The field and the stored preference are updated together so in-process broadcasts and
    * cross-component polls agree.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   /**
    * Matches the start of the action, broadcast and preference file names, but not the extra keys,
    * which have no Audio19836 segment.
    */
   public static String getPrefix() {
      return "com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.";  }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running or pending loader is cancelled unless a save is under way, so a write already
      // started is allowed to finish.
      if(this.status != PlaylistStatus.SAVING && this.task != null && (this.task.isRunning() || this.task.isPending())) {
         this.task.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         int filesResId;
         int titlesResId;
         int descriptionsResId;
         int trackTypesResId;
         String fileName;
         String playlistId;
         if("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the read so isLoadingOrExpanding reports true for its whole
            // length.
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME");
            // Without the extra the maximum age defaults to one day; createLoadIntent passes 0,
            // which turns the check off.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // A result is broadcast only if nothing was cancelled; this also checks an expander
            // left over from an earlier EXPAND in this instance.
            if(!this.cancelled && (this.task == null || !this.task.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(playlist != null) {
                  if(playlist != null) {
                     intent = new Intent();
                     intent.setAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     intent.addCategory("android.intent.category.DEFAULT");
                     // The playlist is stored before the broadcast so receivers calling
                     // getLoadedPlaylist see it.
                     loadedPlaylist = playlist;
                     intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", fileName);
                     intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(intent);
                  }
               } else {
                  intent = new Intent();
                  intent.setAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  intent.addCategory("android.intent.category.DEFAULT");
                  // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS", this.status.name());
                  intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(intent);
               }
            } else {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on the playlist kept by the last LOAD or EXPAND; with none stored it
            // ends at ERROR_EXPANDING.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = loadedPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            playlistId = source.id;
            // The four extras are string-array resource ids, default 0, whose arrays are passed to
            // addTracks.
            filesResId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            fileName = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // Only an empty file name forces saving off; a missing one is null, which is not equal
            // to "", so the save flag is still read and savePlaylist then reports ERROR_SAVING.
            if(!"".equals(fileName)) {
               saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            } else {
               saveAfterExpanding = false;
            }

            Playlist expanded;
            if(!this.cancelled && source != null) {
               Resources resources = this.getResources();
               if(resources != null) {
                  this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     // Artist, album, default genre and artwork are copied from the source onto
                     // the expander before the tracks are added and the playlist is built.
                     Playlist.PlaylistExpander currentExpander = this.expander;
                     currentExpander.artist = source.artist;
                     currentExpander.album = source.album;
                     currentExpander.defaultGenre = source.defaultGenre;
                     currentExpander.artwork = source.artwork;
                     expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }
            } else {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, source.id);
               return;
            }

            // A cancel seen after building takes precedence, so a finished playlist is dropped and
            // CANCELLED_EXPANDING is reported.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
            } else if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService is told first, then the expanded playlist replaces the stored one
               // and PLAYLIST_EXPANDED is broadcast.
               AudioService.onPlaylistExpanded(expanded);
               if(expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  loadedPlaylist = expanded;
                  expandedIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
               }

               // Saving happens after the EXPANDED broadcast, so the status then moves on to
               // SAVING and ends at SAVED or ERROR_SAVING.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, fileName);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         } else if("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever playlist is stored at that moment, which is null if nothing was
            // loaded.
            Playlist toSave = loadedPlaylist;
            fileName = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME");
            this.savePlaylist(toSave, fileName);
            return;
         } else {
            "com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.CANCEL".equals(action);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is acted on here, before it reaches the worker queue, because onHandleIntent only
      // runs once the current request has finished.
      if(intent != null && "com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.task != null) {
            this.task.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping leads to onDestroy, which repeats the cancel checks on the loader and
         // expander.
         this.stopSelf();
      }

      // The intent is still handed to super and queued; onHandleIntent does nothing for CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The current status name tells receivers which operation failed and how; file name and
    * playlist id are added only when known.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so the new status is in the file before setStatus returns and
    * before the following broadcast.
    */
   private void saveStatus(String key, PlaylistStatus value) {
      // readStatus uses the same file name.
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev27966.app207444.Audio19836.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
            return;
         }
      }

   }

   /**
    * loadedPlaylist is static, so it outlives each service instance and is shared with the rest of
    * the process.
    */
   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * Written on the worker thread by LOAD and EXPAND, and from elsewhere through
    * setLoadedPlaylist.
    */
   private static Playlist loadedPlaylist = null;

   /**
    * These helpers read the persisted status, not the field, so a value left at LOADING, SAVING or
    * EXPANDING keeps them returning true after the service stops, until the next status is
    * written.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }
}
