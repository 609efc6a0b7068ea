package com.mivorio.dev27966.app207444;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, the repeat and shuffle modes that move that
 * position, and the builders that make one from the resource arrays, expand remote playlist files
 * into tracks, and load or save one as a JSON file in the app's private files.
 *
 * Track types, one token per entry of the Audio198xx_track_types arrays:
 *   "asset"    a file bundled under assets/<folder>/, the file entry is its name in that folder
 *   "remote"   a remote audio file, the file entry is its http address
 *   "live"     a live stream (SHOUTcast), the file entry is its http address
 *   "playlist" a remote playlist file (M3U: one address per line, "#EXTINF:<secs>,<title>"
 *              lines name the next track, other "#" lines are skipped, relative addresses
 *              resolve against the playlist's own). Only expansion reads it, turning it into
 *              remote file tracks, so a list holding one is expandable.
 */
public class Playlist {
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_REMOTE_FILE = "remote";
    public static final String TYPE_LIVE_STREAM = "live";
    public static final String TYPE_REMOTE_PLAYLIST = "playlist";

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /**
     * Why the position moves on: MANUAL is the user's next button, COMPLETED the end of a track,
     * which under ONE_TRACK plays the same track again.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner's id (the screen's class name); managers and the audio service match on it. */
    public String id;
    /** The playlist key, "<folder>/<name>", for example "Audio19836/playlist_1". */
    public String name;
    /** The part of the key before its last "/": asset tracks are opened relative to it. */
    public String folder;
    public LoadMode loadMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Not saved: the screens copy the service's state into it to mark the rows. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata the playlist managers carry from the playlist being expanded to the expanded one.
    public String artist;
    public String album;
    public String defaultGenre;
    public String artwork;
    public String description;
    public String link;
    public int maxTrackId;
    public int startTrackId;
    public String sourceResolver;
    public String trackHandler;

    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        int slash = name != null ? name.lastIndexOf('/') : -1;
        this.folder = slash >= 0 ? name.substring(0, slash) : "";
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    /** Returns null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when nothing is current (an empty list). */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == this.currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /** Position of the first track that is the same item, -1 when none is. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first track with this address, -1 when none has it. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (TextUtils.equals(this.items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A completed track is played again under ONE_TRACK; past the last
     * track the position wraps to the first only under ALL_TRACKS.
     * @return false when there is no next track to play, the position then stays where it was
     */
    public boolean advance(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }
        if (this.repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL
                && isValidIndex(this.currentIndex)) {
            return true;
        }
        int next = this.currentIndex + 1;
        if (next >= this.items.size()) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        this.currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before. Before the first track the position wraps to the last only
     * under ALL_TRACKS.
     * @return false when there is no track before, the position then stays where it was
     */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        int prev = this.currentIndex - 1;
        if (prev < 0) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            prev = this.items.size() - 1;
        }
        this.currentIndex = prev;
        return true;
    }

    /**
     * Puts the current track first and the others after it in a random order, so that playing on
     * from it reaches every track once.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(this.items);
        if (current != null) {
            Collections.swap(this.items, 0, this.items.indexOf(current));
            this.currentIndex = 0;
        }
    }

    /**
     * The same logical playlist: the same id and the same tracks, in any order, so a shuffled
     * copy still matches.
     */
    public boolean matches(Playlist other) {
        if (other == null || !TextUtils.equals(this.id, other.id) || other.size() != size()) {
            return false;
        }
        List<String> uris = new ArrayList<String>();
        for (AudioItem item : this.items) {
            uris.add(item.uri);
        }
        for (AudioItem item : other.items) {
            if (!uris.remove(item.uri)) {
                return false;
            }
        }
        return true;
    }

    /** The very same instance. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!TextUtils.equals(this.items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A list is expandable when one of its entries is a remote playlist file, which only the
     * playlist manager can fetch and turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_REMOTE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Whether debug logging for playlists is on ("adb shell setprop log.tag.Playlist DEBUG"). */
    public static boolean debugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** The item for one entry of the resource arrays; the type token picks how it is played. */
    private static AudioItem createItem(String file, String title, String description, String type) {
        AudioItem.StreamType streamType;
        if (TYPE_ASSET.equals(type)) {
            streamType = AudioItem.StreamType.ASSET;
        } else if (TYPE_LIVE_STREAM.equals(type)) {
            streamType = AudioItem.StreamType.LIVE_STREAM;
        } else {
            streamType = AudioItem.StreamType.REMOTE_FILE;
        }
        return new AudioItem(file, title, description, streamType);
    }

    /**
     * Builds a fixed playlist, straight from the resource arrays or with no tracks at all (a
     * placeholder carrying the key, id and modes for the manager to expand).
     */
    public static class PlaylistBuilder {
        public String key;
        public String playlistId;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds one track per entry of the four parallel string arrays. */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                this.items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(this.playlistId, this.key, new ArrayList<AudioItem>(this.items));
            playlist.loadMode = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays on the manager's worker thread, fetching each
     * remote playlist file over HTTP and putting its tracks in its place. cancel() may come from
     * another thread; it also breaks off a fetch in progress.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLISECS = 15000;

        // Copied from the playlist being expanded; artist, album and genre also fill its tracks.
        public String artist;
        public String album;
        public String defaultGenre;
        public String artwork;
        public String description;
        public String link;
        public int maxTrackId;
        public int startTrackId;
        public String sourceResolver;
        public String trackHandler;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        // The loader's states serve here too: PENDING until addTracks, then RUNNING, then DONE,
        // FAILED (a remote playlist could not be read) or CANCELLED.
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (this.state != PlaylistLoader.LoaderState.PENDING) {
                    return this;
                }
                this.state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_REMOTE_PLAYLIST.equals(types[i])) {
                        fetchTracks(files[i], titles[i], descriptions[i]);
                    } else {
                        this.items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                finish(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                // A cancel breaks off the fetch, which then throws: that is no failure.
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Synchronized with cancel, so a cancel that comes at the end is not overwritten. */
        private synchronized void finish(PlaylistLoader.LoaderState endState) {
            if (this.state != PlaylistLoader.LoaderState.CANCELLED) {
                this.state = endState;
            }
        }

        /** The expanded playlist, or null when expansion failed or was cancelled. */
        public Playlist build() {
            if (this.state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            for (AudioItem item : this.items) {
                item.artist = this.artist;
                item.album = this.album;
                item.genre = this.defaultGenre;
            }
            Playlist playlist = new Playlist(this.id, this.name, new ArrayList<AudioItem>(this.items));
            playlist.artist = this.artist;
            playlist.album = this.album;
            playlist.defaultGenre = this.defaultGenre;
            playlist.artwork = this.artwork;
            playlist.description = this.description;
            playlist.link = this.link;
            playlist.maxTrackId = this.maxTrackId;
            playlist.startTrackId = this.startTrackId;
            playlist.sourceResolver = this.sourceResolver;
            playlist.trackHandler = this.trackHandler;
            return playlist;
        }

        public void cancel() {
            synchronized (this) {
                this.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection current = this.connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Adds the tracks of the M3U playlist file at this address as remote files. */
        private void fetchTracks(String address, String title, String description) throws IOException {
            URL url = new URL(address);
            HttpURLConnection current = (HttpURLConnection) url.openConnection();
            this.connection = current;
            try {
                current.setConnectTimeout(TIMEOUT_MILLISECS);
                current.setReadTimeout(TIMEOUT_MILLISECS);
                int code = current.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), "UTF-8"));
                try {
                    String trackTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String trackUri = new URL(url, line).toString();
                            this.items.add(new AudioItem(trackUri,
                                    !TextUtils.isEmpty(trackTitle) ? trackTitle : title,
                                    description, AudioItem.StreamType.REMOTE_FILE));
                            trackTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                this.connection = null;
                current.disconnect();
            }
        }
    }

    /**
     * Reads or writes one playlist as a JSON file in the app's private files. The file holds the
     * time it was saved, so the managers can tell a stale one. Reading stops when cancelMode is
     * set to CANCEL from another thread.
     */
    public static class PlaylistLoader {
        public enum CancelMode { CANCEL }

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile CancelMode cancelMode;
        /** When the file read was saved, in milliseconds since the epoch. */
        public long timestamp;

        private volatile LoaderState state = LoaderState.PENDING;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed without throwing.
         */
        public void load(Context context, String fileName) throws IOException {
            this.state = LoaderState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (this.cancelMode == CancelMode.CANCEL) {
                            this.state = LoaderState.CANCELLED;
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    this.timestamp = json.getLong("timestamp");
                    this.playlist = fromJson(json);
                    this.state = LoaderState.DONE;
                } catch (JSONException | IllegalArgumentException e) {
                    // IllegalArgumentException: a mode or stream type name that is no constant.
                    e.printStackTrace();
                    this.state = LoaderState.FAILED;
                }
            } finally {
                if (this.state == LoaderState.RUNNING) {
                    this.state = LoaderState.FAILED;
                }
            }
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            return this.playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            this.state = LoaderState.RUNNING;
            try {
                String text;
                try {
                    text = toJson(this.playlist, System.currentTimeMillis()).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                this.state = LoaderState.DONE;
            } finally {
                if (this.state == LoaderState.RUNNING) {
                    this.state = LoaderState.FAILED;
                }
            }
        }

        public boolean isCancelled() {
            return this.cancelMode == CancelMode.CANCEL || this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("defaultGenre", playlist.defaultGenre);
            json.put("artwork", playlist.artwork);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("maxTrackId", playlist.maxTrackId);
            json.put("startTrackId", playlist.startTrackId);
            json.put("sourceResolver", playlist.sourceResolver);
            json.put("trackHandler", playlist.trackHandler);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("genre", item.genre);
                track.put("streamType", item.streamType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.StreamType.valueOf(track.getString("streamType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.genre = track.optString("genre", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            if (json.has("loadMode")) {
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            }
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.defaultGenre = json.optString("defaultGenre", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.maxTrackId = json.optInt("maxTrackId");
            playlist.startTrackId = json.optInt("startTrackId");
            playlist.sourceResolver = json.optString("sourceResolver", null);
            playlist.trackHandler = json.optString("trackHandler", null);
            return playlist;
        }
    }
}
