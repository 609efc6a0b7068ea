/*
 * An Android screen that lists a playlist of audio tracks in a RecyclerView and drives a
 * separately running AudioService by starting and binding it with intents. The screen mirrors the
 * service's state in its play and pause buttons, seek bar, time labels and title line. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio19841_PlaylistManager, whose results arrive as local broadcasts; the screen then shares the
 * playlist with the service whenever the two match. AudioServiceReceiver relays player state
 * changes, and progressRunnable polls the play position once a second while a track plays. When
 * the cache service connects, CacheSyncTask brings each track's cache entry in line with files on
 * disk, network state and the player. Binding and receiver registration happen in onStart and are
 * undone in onStop, while shuffle and repeat modes persist in SharedPreferences.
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

import com.mivorio.dev27966.app207444.AudioService.PlaybackState;
import com.mivorio.dev27966.app207444.CacheItem.CacheItemState;
import com.mivorio.dev27966.app207444.Playlist.RepeatMode;
import com.mivorio.dev27966.app207444.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio19841 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	/**
	 * Shared by every instance of this screen and used only by isParentReachable.
	 */
	private static MivorioActivity.MivorioActivityHelper activityHelper = new MivorioActivity.MivorioActivityHelper();
	private static boolean sFlag = true;
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it once, and both
	 * share paths use it for the fallback text when a track yields nothing to share.
	 */
	int appLabelRes = -1;

	// Request codes for permissions and other activities
	private static final int REQUESTTYPE_INVALID = -1;
	/**
	 * The three sound types double as runtime permission request codes: requestSoundPermission
	 * passes them to requestPermissions, and onRequestPermissionsResult switches on them to choose
	 * the RingtoneManager type.
	 */
	private static final int REQUESTTYPE_RINGTONE = 1;
	private static final int REQUESTTYPE_NOTIFICATION = 2;
	private static final int REQUESTTYPE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It sits
	 * apart from 1 to 3 so it is never taken for a sound type.
	 */
	private static final int REQUESTTYPE_WRITE_SETTINGS = 50;
	/**
	 * These two carry a sound request across the rationale dialog, the settings screen and the
	 * permission prompt. Every outcome (grant, deny, cancel, negative button) resets them to
	 * REQUESTTYPE_INVALID and -1.
	 */
	private int pendingRequestType = REQUESTTYPE_INVALID;
	private int pendingTrackIndex = -1;

	// Playlist and playback
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Toast
	private Toast toast = null;

	// Colors
	private int activeTint = 0xDFFFFFFF;
	/**
	 * Both tints start equal. applyToolbarColors replaces them from the toolbar theme: activeTint
	 * marks enabled shuffle and repeat states and colours the transport controls, inactiveTint
	 * marks disabled states.
	 */
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * Background colour for the music controls bar. It is only stored when onToolbarSwatchReady
	 * receives a value other than -1.
	 */
	private int swatchColor;

	// Audio Service
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
	 * onStop. bindRequested stops onStart and playTrack from binding a second time and tells
	 * onStop that there is a binding to undo.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Runs every time the player binding completes. It first refreshes the controls, then
	 * reconciles this screen's playlist with the service's, and only then plays any queued track,
	 * so playTrack sees the already shared playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through a reference whose get() may return null, which
			// is why each step below checks audioService again.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			// A recreated screen starts with the time label steady. If the service is still paused
			// on this playlist, blinking is restarted so the paused state stays visible.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// Sync the player with the loaded playlist
			if (playlist != null && audioService != null) {
				// An empty or missing service playlist is simply replaced by ours. When the
				// service already holds a matching playlist, the screen adopts the service's
				// instance instead and points the adapter at it, so both sides share one current
				// index and playback state.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlaybackPending(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlaybackPending(false);

						AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Play the track if one was queued up. As in setupRecycler, it never interrupts
				// playback, so a recreated screen leaves a playing track alone.
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so the queued track plays when the service is
					// stopped, or when it is paused on a different playlist. Example: paused on
					// this same playlist gives false || (true && false), which is false, so the
					// paused track is kept.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					// The request is consumed in both outcomes, so a later reconnect does not
					// replay it.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are refreshed last, because the modes read by getShuffleMode and
			// getRepeatMode can fall back on the service, which has only just become available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
	};

	/**
	 * Receives the player broadcasts registered in onStart. Every broadcast is ignored unless this
	 * screen's playlist matches the one the service holds, so playback started from another screen
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.STATE");
				intent.getIntExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; valueOf throws on null
				// or on any other string.
				PlaybackState state = PlaybackState.valueOf(stateName);
				if (state == PlaybackState.Playing) {
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					// Stop blinking
					stopBlinking();
				} else if (state == PlaybackState.Paused) {
					updatePlayPauseVisibility(false);
					// Start blinking
					if (blinkTask != null) {
						blinkTask.start();
					}
				} else if (state == PlaybackState.Stopped) {
					// onStop clears the cached seek bar, so a broadcast arriving after a restart
					// looks the view up again before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						// Reset progress
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseVisibility(false);
					// Stop blinking
					stopBlinking();
					// The title is cleared unless it already shows the no_track text, which is
					// left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
				} else if (state == PlaybackState.Preparing) {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				}
				// Every state change redraws the list rows so they reflect the new player state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares its units with the seek bar's maximum, which
					// updatePlaybackUi sets from the service's duration, and TimeFormat turns it
					// into the label text.
					int current = intent.getIntExtra("com.mivorio.dev27966.app207444.extra.SEEK_POSITION", 0);
					seekBar.setProgress(current);

					String currentTimeString = TimeFormat.format(current);
					setCurrentTime(currentTimeString);
				}
			} else if ("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. A non-empty text that arrives while the
				// service is stopped blanks the title, unless the title already shows no_track, so
				// stale track names do not return after a stop.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Ignore now playing text changes if the player is stopped
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev27966.app207444.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev27966.app207444.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Builds share text such as "Song (Artist, Album, Genre) uri". Missing parts are skipped along
	 * with their commas: title "Song", artist "A", genre "G" and no album give "Song (A, G)".
	 * Without a title, only the uri is used. The result is passed through listening_to unless
	 * nothing was collected; then it stays empty, so the caller falls back to the app label.
	 */
	private String buildNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			boolean haveTitle = title != null && title.length() > 0;
			if (haveTitle) {
				nowPlaying = title;
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				if (haveArtist || haveAlbum || haveGenre) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveGenre) {
							nowPlaying += ", " + genre;
						}
					} else {
						if (haveAlbum) {
							nowPlaying += album;
							if (haveGenre) {
								nowPlaying += ", " + genre;
							}
						} else if (haveGenre) {
							nowPlaying += genre;
						}
					}
					nowPlaying += ")";
				}
				// Only shareable items add their uri after the text, separated by one space.
				if (item.isShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				// On this branch the uri is added whether or not the item is shareable.
				haveTitle = item.uri != null && item.uri.length() > 0;
				if (haveTitle) {
					nowPlaying += item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	/**
	 * SEQUENTIAL and any unknown mode restore the plain shuffle drawable with the inactive tint.
	 * SHUFFLE changes only the tint and keeps the drawable already shown.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);	// shuffle off
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);	// shuffle on
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);	// shuffle off
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist first, reshuffling it when the mode is SHUFFLE, and
	 * then to the service's playlist. The service's copy is reshuffled only when it is absent from
	 * the local side or its order differs from the local playlist, so a playlist both sides share
	 * is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (servicePlaylist.shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// The mode is stored under SHUFFLE_MODE_KEY, where getShuffleMode reads it back before
		// looking at any playlist; commit writes it synchronously.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		// The options menu passes null to change the mode silently, while the toolbar buttons pass
		// a message to confirm the change.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat drawable with the inactive tint. ONE_TRACK and
	 * ALL_TRACKS both end with the active tint and are told apart by drawable: repeat-one versus
	 * plain repeat.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);	// repeat off
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);	// repeat single
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);	// repeat all
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);	// repeat off
					break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter, and the local playlist gets it as a field,
	 * so the mode holds whichever of the two the player ends up using. The mode is then persisted
	 * and confirmed like the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Yes and No share one click listener, which tells them apart by the button constant it
	 * receives. Dismissing the dialog any other way reaches onCancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, onClickListener)
		.setNegativeButton(android.R.string.no, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	/**
	 * Ringtone files go to external storage, so setting a sound requires MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
	 * and telephony present or a type other than ringtone. Only when all pass are the item,
	 * playlist folder and type handed to SetRingtoneService; each failure shows its own long
	 * toast.
	 */
	private void startSetRingtone(int id, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(id)) {
					audioItem = playlist.getItem(id);
				}
				if (audioItem != null) {
					boolean isStream = audioItem.streamType.isLive();
					if (!isStream) {
						// A ringtone requires a phone, but notification and alarm sounds are
						// allowed on devices without telephony.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio19841.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager types used here.
						Toast.makeText(Audio19841.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio19841.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio19841.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio19841.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev27966.app207444.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of loadPlaylistFromCache, expandPlaylist and savePlaylist from the
	 * playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to share the new playlist with the service is decided before the current
				// playlist is replaced. The service must hold no playlist, or one that matches the
				// current playlist, or else it is left alone.
				boolean shouldSyncPlaylistAndService = audioService != null;
				if (shouldSyncPlaylistAndService) {
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
						shouldSyncPlaylistAndService = false;
					}
				}

				// Save the current repeat/shuffle state
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio19841_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Restore the repeat/shuffle state from the old playlist
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// setPlaylistFromLoaded moves the service's current track index and playback
					// state onto the loaded playlist before the adapter is rebuilt around it.
					setPlaylistFromLoaded(playlist);

					setupRecycler();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A cache load saves the playlist again here. The expanded branch below does
					// not, because expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					// When the sync is allowed, the service is handed the playlist again with
					// startIndex reset to 0.
					if (shouldSyncPlaylistAndService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the playback UI
					updatePlaybackUi();

					// Start blinking if we are paused
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}

				}
			} else if ("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable cache (missing, unreadable or too old) falls back to a full expansion,
				// which also shows the refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldSyncPlaylistAndService = audioService != null;
				if (shouldSyncPlaylistAndService) {
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
						shouldSyncPlaylistAndService = false;
					}
				}

				// Save the current repeat/shuffle state
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio19841_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Restore the repeat/shuffle state from the old playlist
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					setPlaylistFromLoaded(playlist);

					setupRecycler();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (shouldSyncPlaylistAndService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress stops even when the manager returned no playlist, so the spinner never
				// outlives the expansion.
				hideRefreshProgress();
			} else if ("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING needs action here:
					// it stops the progress that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands the loaded playlist to the service while keeping the service on the track it already
	 * holds. It returns without touching the service when the service holds a playlist that is
	 * neither the current one nor matches the loaded one, so another screen's playback is left
	 * alone. If the service holds no playlist, the loaded one is handed over directly.
	 */
	private void setPlaylistFromLoaded(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.debugEnabled();
				// When the service plays a different playlist object than this screen's current
				// one, its current track must be found again in the loaded copy. Otherwise the
				// loaded playlist keeps its own index and only takes the playback state.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					// Find the service's current track in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while the item at that index is still
					// the item being played. Otherwise the loaded playlist is searched by item and
					// then by uri. Example: the service reports index 3 but plays a track that
					// moved to 5 after a refresh, so indexOf finds 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, meaning the track was not found, leaves the loaded
					// playlist's own current index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the list can show playing or paused on
				// the right row.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only while playing and while this
	 * screen's playlist is the one the service holds; a stop or a foreign playlist shows play.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The time label view is looked up lazily and cached, so calls that come before the controls
	 * are inflated do nothing.
	 */
	private void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	/**
	 * The total-time view is cached the same way as the current-time view.
	 */
	private void setTotalTime(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * The uri of the last live stream whose metadata fetch returned null or empty. It survives
	 * recreation through the saved state and makes later requests for the same uri skip the
	 * network.
	 */
	volatile String lastBadHtml;

	/**
	 * False for null and for the uri that last failed; true for any other uri.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file the cache
	 * service maps it to exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A single Toast is reused, so rapid shuffle or repeat taps replace the shown text instead of
	 * queuing one toast per tap.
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
	 * Maps a RingtoneManager type to the name used in error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch(ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so the check always
	 * passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request, then goes one of three ways: if storage permission is already granted,
	 * it sets the sound at once and clears the pending state; if a rationale is due, it asks
	 * first; otherwise it prompts directly with requestType as the request code.
	 */
	private void requestSoundPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = REQUESTTYPE_INVALID;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType equals requestType here, so
								// onRequestPermissionsResult receives the same code as with a
								// direct prompt.
								ActivityCompat.requestPermissions(
								Audio19841.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							default:
								pendingRequestType = REQUESTTYPE_INVALID;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = REQUESTTYPE_INVALID;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio19841.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch(requestType) {
				case REQUESTTYPE_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUESTTYPE_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUESTTYPE_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = REQUESTTYPE_INVALID;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package. onActivityResult then continues
	 * into requestSoundPermission with the stored type and track, so both permissions are asked
	 * for in sequence.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
		getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = REQUESTTYPE_INVALID;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev27966.app207444"));
						startActivityForResult(intent, REQUESTTYPE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestType = REQUESTTYPE_INVALID;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = REQUESTTYPE_INVALID;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * False whenever the service is unbound or no playlist has been loaded. Otherwise the answer
	 * comes from Playlist.matches against the service's playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		if (audioService != null && playlist != null) {
			isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
		}
		return isPlayingPlaylist;
	}

	/**
	 * statusText keeps the title text so it survives recreation through onSaveInstanceState and
	 * can be compared with no_track elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sets the local current index, then acts only if the adapter has an item at that index. The
	 * playlist goes to the service first so the play intent's index refers to it. startService
	 * keeps playback running independently of the binding, and the same intent binds when no
	 * binding exists yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		boolean haveItem = (adapter != null ? adapter.getItem(trackIndex) : null) != null;
		if (haveItem) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlaybackPending(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio19841.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// The cached title view is dropped so the next setTrackTitle looks the view up
				// again.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
	 * without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The control views are looked up lazily by their setters. titleView and seekBar are cleared
	 * in onStop and playTrack so they are found again after a restart.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Inflated in onCreateDialog. Its scroll offset is saved in onSaveInstanceState and restored
	 * through trackInfoScrollY.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Filled by buildTrackInfo, rendered by onPrepareDialog, and saved and restored across
	 * recreation so the info dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * trackInfoItem is the item whose info is being fetched, kept in the saved state. metadataTask
	 * is the running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask metadataTask;
	boolean showingTrackInfo;

	/**
	 * With real info, the title gets the description appended after a blank line, and the listener
	 * section lists online status, current and unique listeners, peak, maximum and bitrate, one
	 * per line. Without info, only the item title is used. Artist, album and year are always
	 * blank, so onPrepareDialog hides their rows.
	 */
	private void buildTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
		String shoutcastInfo;
		// The empty result is detected by identity with TrackInfo2.empty().
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackInfo.getDescription().length() > 0) {
				trackInfoTitle = audioItem.title + separator + separator + trackInfo.getDescription();
			} else {
				trackInfoTitle = audioItem.title;
			}
			shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
			shoutcastInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
			shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
			shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from the fetch callbacks. Task and item are cleared at once, so a later cancel finds
	 * nothing to stop, and the dialog swap is posted to the main handler so it runs on the UI
	 * thread.
	 */
	void prepareTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					buildTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Registers a builder that has no resource arrays as the manager's current playlist, then
	 * passes the four resource array ids to the manager service. That service expands them, saves
	 * the result under PLAYLIST_FILENAME and replies with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19841_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same key as the builder in onCreate, so expanded and resource-built playlists are
		// stored as one playlist.
		builder.key = "Audio19841/playlist_5";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio19841_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19841_track_files);
		expandIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19841_track_titles);
		expandIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19841_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19841_track_types);
		expandIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Set only when the menu keeps the refresh action; it stays null until onCreateOptionsMenu
	 * runs.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed. onCreateOptionsMenu replays it,
	 * and it is kept in the saved state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Expands the refresh item's action view to show progress. With no menu yet, the request is
	 * only recorded for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Collapses the progress and also clears any deferred request, so a menu created later does
	 * not start it.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * cacheTime is the maximum age in milliseconds. onCreate passes 0 while a track info dialog is
	 * being restored and PLAYLIST_REFRESH_DEFAULT_MILLISECONDS otherwise. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromCache(long cacheTime) {
		Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.action.LOAD", null, this, Audio19841_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
		startService(intent);
	}


	/**
	 * Both are created in onCreate; setupRecycler returns early while recycler is null.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * The manager service saves whatever playlist is registered as current, so this screen's
	 * playlist is registered before the save intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.action.SAVE", null, this, Audio19841_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app207444.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio19841_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reads from getPreferences, the screen's own preference file, which is separate from the
	 * getPrefs file. A missing entry scrolls to position 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int savedIndex = preferences.getInt(LIST_ITEM_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible. When a playlist
	 * exists, it also stores the playback state name and current index in the same commit.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_ITEM_KEY, position);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The named file that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. loadShuffleMode returns SEQUENTIAL when no mode was saved, so the
	 * playlist, service and default fallbacks apply only when getSharedPreferences yields null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode newShuffleMode = loadShuffleMode();
		if (newShuffleMode == null) {
			if (playlist != null) {
				newShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				newShuffleMode = audioService.getShuffleMode();
			} else {
				newShuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return newShuffleMode;
	}
	/**
	 * Same order as getShuffleMode: saved preference first, then the playlist, the service and
	 * finally OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode newRepeatMode = loadRepeatMode();
		if (newRepeatMode == null) {
			if (playlist != null) {
				newRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				newRepeatMode = audioService.getRepeatMode();
			} else {
				newRepeatMode = RepeatMode.OFF;
			}
		}
		return newRepeatMode;
	}

	/**
	 * valueOf throws if the stored string is not a ShuffleMode name.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getPrefs();
		ShuffleMode shuffleMode = settings != null ? ShuffleMode.valueOf(settings.getString(SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name())) : null;
		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored string is not a RepeatMode name.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences settings = getPrefs();
		RepeatMode repeatMode = settings != null ? RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name())) : null;
		return repeatMode;
	}

	/**
	 * Yields "audio_event", which is "Audio" lowercased with "_event" appended.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex >= 0) {
			playTrack(itemIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Entries are added only for a valid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem data = playlist.getItem(id);
			if (data != null) {
				menu.setHeaderTitle(data.title);
				menu.add(ITEM_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check in startSetRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(ITEM_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(ITEM_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ITEM_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(ITEM_SHARE, id, 0, R.string.audio_context_menu_share);
			}

			// The download entries follow the same rules as their cases in onContextItemSelected.
			if (data != null && data.isRemote() && !data.streamType.isLive()) {
				menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, id, 0, R.string.audio_context_menu_queue_for_download);
			}
			if (data != null && audioCacheService != null) {
				// Cancel appears while the download is queued or running; delete appears once the
				// file is in the cache.
				CacheItemState state = audioCacheService.getItem(data.uri).state;
				if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
					menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
				}
				if (audioCacheService.isInCache(data.uri)) {
					menu.add(19, id, 0, R.string.audio_context_menu_delete_download);
				}
			}

			// Pause and stop act only on the current track of the playlist the service plays,
			// where play resumes a paused track.
			boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
			// Resume (15) replaces play (14) only for the paused current track;
			// onContextItemSelected treats both the same.
			if (isCurrent && audioService.isPaused()) {
				menu.add(15, id, 0, R.string.audio_context_menu_resume);
			} else {
				menu.add(14, id, 0, R.string.play);
			}
			if (isCurrent) {
				menu.add(16, id, 0, R.string.pause);
				menu.add(17, id, 0, R.string.menu_stop);
			}
			// Restart is offered for any row while the service is bound; case 18 decides whether
			// to seek or only reset stored progress.
			if (audioService != null) {
				menu.add(18, id, 0, R.string.audio_context_menu_restart);
			}
		}
	}

	/**
	 * autoPlayPending asks for playback from track 0 once both service and playlist are ready;
	 * setupRecycler or onServiceConnected consumes it.
	 */
	private boolean autoPlayPending;
	private boolean wasRetained;
	// Context Menu items
	private static final int ITEM_RINGTONE = 1;
	private static final int ITEM_NOTIFICATION_SOUND = 2;
	private static final int ITEM_ALARM_SOUND = 3;
	private static final int ITEM_SHARE = 4;
	/**
	 * Group ids 11 to 19, used for the download, playback and cache entries, appear as literals in
	 * both context menu methods, so new constants must avoid them.
	 */
	private static final int ITEM_TRACK_INFO = 6;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * The preference file name and the two mode keys are used by getPrefs, loadShuffleMode,
	 * loadRepeatMode and the two mode setters.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev27966.app207444.AudioActivity";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * These three keys live in the getPreferences file written by saveScrollPosition, not in
	 * PREFS_NAME.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String LIST_ITEM_KEY = "listIndex";
	/**
	 * Passed to the playlist manager for loading, saving and expanding, and inside the pending
	 * load intent of download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio19841_playlist.json";

	/**
	 * When the cache service connects, CACHE_FILENAME becomes its file and METADATA_CACHE_FILENAME
	 * is merged into it and deleted.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String METADATA_CACHE_FILENAME = "Audio19841_cache.dat";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long   PLAYLIST_REFRESH_DEFAULT_MILLISECONDS = 86400000;

	/**
	 * Mirrors the text of the title line; see setTrackTitle.
	 */
	private String statusText;

	private AudioCacheService audioCacheService;
	/**
	 * Set from the result of bindService in onStart, so onStop unbinds even when the connection
	 * has not arrived yet.
	 */
	private boolean cacheServiceBound;

	/**
	 * Each connection selects the cache file and then starts a new CacheSyncTask against the
	 * current playlist; onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Set the cache filenames for the cache service
			audioCacheService.switchFile(CACHE_FILENAME);
			audioCacheService.mergeAndDelete(METADATA_CACHE_FILENAME);

			// Bring the list's cache states in line with the files and the player
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	// Used to post UI updates
	private final Handler handler = new Handler();

	/**
	 * True when the resource arrays need expansion by the manager. It decides between loading from
	 * cache and building from resources, gates saving in onStop and the refresh in onRestart, and
	 * survives recreation.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Keeps the refresh action in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private CacheServiceHandle cacheHandle;

	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1 when none was
	 * requested.
	 */
	private int autoPlayTrack = -1;

	// Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// TRACK_INFO_DIALOG wraps the inflated info layout, and both OK and cancel clear
		// showingTrackInfo so it is not shown again after recreation. GETTING_TRACK_INFO_DIALOG is
		// an indeterminate progress dialog whose cancel stops the fetch.
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog; progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The cancel only acts while a fetch is in flight; once prepareTrackInfo
						// has cleared metadataTask, it does nothing.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	 * Runs every time a managed dialog is shown. For the info dialog, each of the five sections
	 * shows its heading, separator and text only when its string is non-empty. For the progress
	 * dialog, it starts the fetch suited to the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Skipped after recreation when the info dialog had been dismissed, or when its view
			// was never inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
			View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistLabelView != null) {
					artistLabelView.setVisibility(View.VISIBLE);
				}
				if (artistSeparatorView != null) {
					artistSeparatorView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabelView != null) {
					artistLabelView.setVisibility(View.GONE);
				}
				if (artistSeparatorView != null) {
					artistSeparatorView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
			View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumLabelView != null) {
					albumLabelView.setVisibility(View.VISIBLE);
				}
				if (albumSeparatorView != null) {
					albumSeparatorView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabelView != null) {
					albumLabelView.setVisibility(View.GONE);
				}
				if (albumSeparatorView != null) {
					albumSeparatorView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
			View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearLabelView != null) {
					yearLabelView.setVisibility(View.VISIBLE);
				}
				if (yearSeparatorView != null) {
					yearSeparatorView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabelView != null) {
					yearLabelView.setVisibility(View.GONE);
				}
				if (yearSeparatorView != null) {
					yearSeparatorView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastLabelView != null) {
					shoutcastLabelView.setVisibility(View.VISIBLE);
				}
				if (shoutcastSeparatorView != null) {
					shoutcastSeparatorView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastLabelView != null) {
					shoutcastLabelView.setVisibility(View.GONE);
				}
				if (shoutcastSeparatorView != null) {
					shoutcastSeparatorView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionLabelView != null) {
					descriptionLabelView.setVisibility(View.VISIBLE);
				}
				if (descriptionSeparatorView != null) {
					descriptionSeparatorView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the newly set description has been
						// laid out; an earlier scrollTo could not reach the saved offset.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionLabelView != null) {
					descriptionLabelView.setVisibility(View.GONE);
				}
				if (descriptionSeparatorView != null) {
					descriptionSeparatorView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// The callbacks below run later, after prepareTrackInfo may have cleared the field, so
			// they use this copy.
			final AudioItem audioItem = trackInfoItem;	// keep in a local variable
			// With no item (for example a progress dialog restored after its fetch finished), the
			// dialog is removed. The removal is posted so it happens after the current show
			// completes.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				return;
			}
			// Live streams fetch remote metadata unless their uri produced nothing last time. An
			// empty or null result records the uri in lastBadHtml, and a repeated request for that
			// uri then shows the info dialog from the item alone.
			if (audioItem.streamType.isLive()) {
				boolean okToDownload = isDifferentFromLastHtml(audioItem.uri);
				if (okToDownload) {
					trackInfoItem = audioItem;
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoClient() {
						@Override
						public void trackInfoReady(TrackInfo2 trackInfo) {
							if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
								lastBadHtml = audioItem.uri;
							}
							prepareTrackInfo(audioItem, trackInfo);
						}
					});
					metadataTask = task;
					task.execute(new String[]{audioItem.uri});
				} else {
					prepareTrackInfo(audioItem, TrackInfo2.empty());
				}
				return;
			}
			trackInfoItem = audioItem;
			TrackInfoClient callback = new TrackInfoClient() {
				@Override
				public void trackInfoReady(TrackInfo2 trackInfo) {
					prepareTrackInfo(audioItem, trackInfo);
				}
			};
			// Assets are opened relative to the playlist folder when one is set. Example: folder
			// "music" and uri "a.mp3" open "music/a.mp3"; an empty folder opens "a.mp3".
			if (audioItem.isAsset()) {
				AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
				metadataTask = task;
				try {
					String uri = audioItem.uri;
					String playlistFolder = playlist.folder;
					String assetName = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + uri : uri;
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
				} catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								showToast(audioItem.uri);
							}
						});
					}
				}
			} else {
				// Any other item has its metadata read from the uri by StreamTrackInfoTask.
				StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
				metadataTask = task;
				task.execute(new String[]{audioItem.uri});
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * position. Queued auto-play follows the same rule as onServiceConnected; while the service is
	 * unbound, both requests are kept for onServiceConnected.
	 */
	private void setupRecycler() {
		if (recycler == null)
			return;
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19841));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			} else {
				// With nothing queued, the method returns without touching autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the controls and list, restores dialog and title state, reads any auto-play
		// request, and then obtains the playlist. It either defers to a manager job that is
		// already running, loads an expandable playlist from cache, or builds the playlist
		// straight from the resource arrays.
		super.onCreate(savedInstanceState);

		// For internal broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the custom toolbar title
		setToolbarTitle(R.string.Audio19841_activity_title);

		// Set up the play/pause buttons
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			// The controls layout is inflated into the stub; if nothing is inflated, the stub is
			// hidden.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must provide this recycler, since it is used without a null check. Rows keep
		// a fixed size.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}
		boolean haveTrackInfo = false;
		// The keys mirror onSaveInstanceState. haveTrackInfo becomes true when either the info
		// dialog was showing or a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				haveTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; setupRecycler or onServiceConnected consume any
			// other value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding (for example after a rotation), no new
		// job starts; its broadcast will deliver the playlist.
		boolean isReloadingPlaylist = Audio19841_PlaylistManager.isLoadingOrExpanding(this);
		if (!isReloadingPlaylist) {
			// Check if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio19841_track_types, R.array.Audio19841_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored track info dialog forces a maximum age of 0; otherwise a cached
				// playlist up to one day old is accepted.
				long maxAge = showingTrackInfo || haveTrackInfo ? 0L : PLAYLIST_REFRESH_DEFAULT_MILLISECONDS;
				loadPlaylistFromCache(maxAge);
			} else {
				// Playlists that need no expansion are built directly from the four resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio19841/playlist_5";
				builder = builder.withResources(this, R.array.Audio19841_track_files, R.array.Audio19841_track_titles, R.array.Audio19841_track_descriptions, R.array.Audio19841_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				setupRecycler();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation, the restored
			// flags are kept.
			if (savedInstanceState == null) {
				// If we're not already refreshing the playlist, check if the playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio19841_track_types, R.array.Audio19841_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A job still expanding shows its progress again, so the spinner survives recreation.
			if (Audio19841_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * -1 means the active tint is derived from the toolbar theme's foreground colour, keeping the
	 * previous tint when no theme is set; any other value is used directly. The inactive tint
	 * comes from the theme's icon colour for that active tint, or equals it without a theme.
	 */
	private void applyToolbarColors(int swatchToUse) {
		if (swatchToUse == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatchToUse = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				activeTint = swatchToUse;
			}
		} else {
			activeTint = swatchToUse;
		}
		inactiveTint = activeTint;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeTint);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);	// play
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);	// pause
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);	// prev
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);	// next
		}
		// Shuffle and repeat are given the inactive tint here whatever their mode;
		// updateShuffleIcon and updateRepeatIcon set the tint that matches the mode.
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);	// shuffle
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);	// repeat
		}

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeTint);
		}
	}

	/**
	 * A swatch of -1 keeps the controls' background, but the tint is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintToUse) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(tintToUse);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position, current track and playback state are saved each time the screen leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		wasRetained = false;
	}

	/**
	 * Reloads the ad into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	/**
	 * Only expandable playlists act on a restart: status EXPANDED runs a new expansion, while
	 * SAVED reloads the cached copy if it is less than a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus expandStatus = Audio19841_PlaylistManager.readStatus(this);
			if (expandStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expandStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(PLAYLIST_REFRESH_DEFAULT_MILLISECONDS);
			}
		}
	}

	/**
	 * Stops any running metadata fetch and drops the service reference, so callbacks that arrive
	 * late find nothing to act on.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds the player once with the START action, binds the cache service, and registers the
	 * three local receivers, each only if absent, so a repeated onStart does not double-register.
	 * It ends by refreshing the controls from the current state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev27966.app207444.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}

		// cacheServiceBound is set by the bind itself, so onStop unbinds even before the
		// connection arrives.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.mivorio.dev27966.app207444.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Create an IntentFilter instance.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app207444.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev27966.app207444.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver with the intent filter object.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Create an IntentFilter instance.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app207444.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev27966.app207444.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver with the intent filter object.
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Create an IntentFilter instance.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev27966.app207444.Audio19841.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver with the intent filter object.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Make sure the UI is up to date
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: it saves an expandable playlist unless the manager is busy with
	 * it, cancels the cache sync, unbinds both services, and unregisters all three receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio19841_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The test uses bindRequested rather than serviceBound, so a bind whose connection has not
		// arrived yet is still undone.
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so later updates look them up again.
		titleView = null;
		seekBar = null;

		// Don't leave the refresh progress running when the activity restarts.
		hideRefreshProgress();
	}

	private CacheSyncTask cacheTask;

	/**
	 * Runs off the UI thread over the activity's playlist and returns a Boolean telling whether
	 * any cache entry changed. onPostExecute redraws the list only when something changed and the
	 * task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio19841 activity = Audio19841.this;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Network state is read once per run, so every item in the pass is judged against
				// the same connectivity.
				boolean connected = NetworkState.isConnected();
				boolean wifiConnected = NetworkState.isWifiConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared against
					// AudioItem.empty(), so no item in this list is treated as the current track.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isSameTrack = item.isSameItem(currentItem);

							if (activity.audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A pinned entry has its flag cleared when offline or when its
								// file is missing. An unpinned DOWNLOADED entry gets the flag when
								// online with its file present, and is reset to NONE otherwise.
								if (cacheItem.pinned) {
									if (!(connected && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItemState.DOWNLOADED) {
									if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										activity.audioCacheService.setState(fromUri, CacheItemState.NONE);
									}
									changed = true;
								}

								CacheItemState itemState = cacheItem.state;
								// On Wi-Fi, queued remote non-live tracks start downloading. A
								// PLAYING or STREAMING entry that is not the player's current
								// track is marked STOPPED.
								if (wifiConnected && itemState == CacheItemState.QUEUED) {
									if (item.isRemote() && !item.streamType.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((itemState == CacheItemState.PLAYING || itemState == CacheItemState.STREAMING) && (!isCurrentPlaylist || !isSameTrack)) {
									activity.audioCacheService.setState(fromUri, CacheItemState.STOPPED);
									changed = true;
								}
							}

							// The current track takes its state from the player: streaming or
							// playing while it plays, PAUSED while it is paused. In any other
							// player state, the entry is left as it is.
							if (isCurrentPlaylist && isSameTrack) {
								CacheItemState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItemState.STREAMING;
									} else {
										newState = CacheItemState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItemState.PAUSED;
								}
								activity.audioCacheService.setState(fromUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player, only the file and flag checks run; no play states are
					// touched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.pinned) {
									if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItemState.DOWNLOADED) {
										continue;
									}
									if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										activity.audioCacheService.setState(fromUri, CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			Boolean applyResult = (Boolean) result;
			if (!isCancelled() && applyResult && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Toggles the current time visibility while paused
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time label between visible and invisible. Blinking starts when
			// the player pauses and ends through stopBlinking.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Flag set if the blinking text should toggle visibility
	private boolean blinkVisible = false;

	/**
	 * Polls the service position into the seek bar and time label. A position of -1 means no
	 * position and shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int current = audioService.getPosition();
				if (current != -1) {
					seekBar.setProgress(current);

					String currentTimeString = TimeFormat.format(current);
					setCurrentTime(currentTimeString);
				} else {
					seekBar.setProgress(current);
					setCurrentTime("0:00");
				}

				// The poll reschedules itself every 1000 ms only while the service is playing, so
				// the loop ends by itself on pause or stop; updatePlaybackUi starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Stopping also forces the label visible, so a blink cycle never leaves the time hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up on every call. When this playlist is the one the service holds,
	 * the bar, times, title and buttons follow the service. Otherwise every control resets to
	 * idle, with the no_track title and the bar disabled.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				// Enable the seekbar
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Set the max time
					seekBar.setMax(audioService.getDuration());

					// Display the track title if it's not already set
					if (titleView == null || statusText == null || statusText != null && statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int current = audioService.getPosition();
					String currentTimeString = null;
					if (current != -1) {
						seekBar.setProgress(current);
						currentTimeString = TimeFormat.format(current);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					int duration = audioService.getDuration();
					String totalTimeString = null;
					if (duration != -1) {
						totalTimeString = TimeFormat.format(duration);
					} else {
						totalTimeString = "0:00";
					}
					setTotalTime(totalTimeString);

					// Start the timer, if necessary
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed on every refresh. A drag seeks only while this
				// playlist plays, and the time label follows the finger either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTimeString = TimeFormat.format(progress);
							setCurrentTime(currentTimeString);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

				// The buttons follow the player's own playing flag.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {

				// Disable the seekbar
				seekBar.setEnabled(false);

				// Reset progress
				seekBar.setProgress(0);

				// Update the buttons
				updatePlayPauseVisibility(false);

				// Reset the times
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stop blinking
				stopBlinking();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The keys mirror the restore code in onCreate. The dialog's scroll offset is captured only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Back from the write-settings screen: with the permission now granted and a request still
	 * pending, the flow continues to the storage permission; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTTYPE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != REQUESTTYPE_INVALID && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = REQUESTTYPE_INVALID;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the first grant result is checked. The pending request is cleared after every result,
	 * including codes handed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUESTTYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUESTTYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUESTTYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = REQUESTTYPE_INVALID;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Previous and next go through the service only when this playlist is playing; otherwise they
	 * move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, and any mode other than
				// SEQUENTIAL counts as on.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Share is pinned as an always-visible action when enabled and removed otherwise. Refresh is
	 * kept only when needRefreshAction is set, and a progress request deferred by
	 * showRefreshProgress starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The radio entries are checked from the stored modes each time the menu opens, so they follow
	 * changes made with the toolbar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();

				MenuItem shuffleItem = null;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				MenuItem repeatItem = null;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
						break;
					case OFF:
					default:
						repeatItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
				}

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The repeat entries count as handled only when a playlist exists. The shuffle entries apply
	 * their mode but report unhandled, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.refresh:
				// Save the current scroll position
				saveScrollPosition();

				// Start refreshing the playlist
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the uri of a shareable current item. Without a service track,
				// the playlist's current item is used, and an empty result becomes the app label.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlaying(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(share);

				handled = true;
				break;
			// Stop is reported as handled even when no service is bound.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio19841.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The group id selects the action and the item id is the track index, as given in
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item id -1 carries no track index and goes straight to super.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		Intent actionIntent = null;
		boolean logEvent = false;
		switch(item.getGroupId()) {
			case ITEM_TRACK_INFO:
				if (playlist != null) {
					final AudioItem info = playlist.getItem(id);
					if (info != null) {
						trackInfoItem = info;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// The three sound entries check write-settings first; when it is missing, the storage
			// permission is requested only after the settings screen returns.
			case ITEM_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUESTTYPE_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUESTTYPE_RINGTONE, id);
					}
				}
				break;
			case ITEM_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUESTTYPE_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(REQUESTTYPE_NOTIFICATION, id);
					}
				}
				break;
			case ITEM_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUESTTYPE_ALARM, id);
					} else {
						requestWriteSettingsPermission(REQUESTTYPE_ALARM, id);
					}
				}
				break;
			case ITEM_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlaying(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
							}
							actionIntent = new Intent(Intent.ACTION_SEND);
							actionIntent.setType("text/plain");
							actionIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(Audio19841.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio19841.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (actionIntent != null) {
						startActivity(actionIntent);
					}
				}
				break;
			// Builds the play intent the cache service fires when the download completes. It
			// carries the track index, playlist id, manager prefix, optional title and a pending
			// intent for reloading the playlist from cache. Each PendingIntent gets a fresh
			// request code from IdGenerator, so earlier ones are not reused or overwritten.
			case 11:
				// Download the track and play it when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent intent = new Intent("com.mivorio.dev27966.app207444.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev27966.app207444.extra.TRACK_INDEX", id);
						intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_MANAGER_PREFIX", Audio19841_PlaylistManager.getKeyPrefix());

						// Add the title to the intent as a convenience
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev27966.app207444.extra.TITLE", trackTitle);
						}

						// Add an intent to the service for loading the playlist from cache
						Intent loadIntent = Audio19841_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						intent.putExtra("com.mivorio.dev27966.app207444.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues the download without autoplay, directly or through a DOWNLOAD intent when the
			// cache service is unbound.
			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
						if (audioCacheService == null) {
							actionIntent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
							actionIntent.putExtra("com.mivorio.dev27966.app207444.extra.AUTOPLAY", false);
							startService(actionIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancel the download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Resume goes through the same play path as play; playTrack leaves it to the service
			// to continue or restart the track.
			case 14:
			case 15:
				playTrack(id);
				logEvent = true;
				break;
			// Pause and stop re-check that the row is still the current track of the playlist
			// being played, since playback may have moved on while the menu was open.
			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setPlaybackPending(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio19841.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setPlaybackPending(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio19841.this, audioService.getClass());
					startService(intent);
				}
				break;
			// The current track seeks to 0 and has its stored progress reset. Any other track only
			// has its stored progress reset, which requires the cache service. The list is redrawn
			// only when something was reset.
			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null) {
					boolean requeue = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setPlaybackPending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						requeue = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						requeue = true;
					}
					if (requeue) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is unbound.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService == null) {
							actionIntent = new Intent("com.mivorio.dev27966.app207444.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.mivorio.dev27966.app207444.extra.FROM_URI", audioItem.uri);
							startService(actionIntent);
						} else {
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio19841_activity_title);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Supplies audio_main, the layout whose controls stub, recycler and ad container onCreate
	 * looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * The parent screens come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Reachability is decided by the shared static helper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Feature switches, all true here: the first four gate the matching context menu entries and
	 * their handlers, and shareMenuEnabled gates the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
}
