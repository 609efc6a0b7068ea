package com.mivorio.dev27966.app207444;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import com.mivorio.dev27966.app207444.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by audio url. The service, the screens' sync tasks and
 * the saver and updater threads all use a map, so every access is synchronized. It holds at most
 * maxSize entries: adding one more drops the least recently used entry and deletes its downloaded
 * file, which deleteListener is told of.
 */
public class AudioCacheMap {
    /**
     * A shared placeholder that keeps nothing: with room for no entry, every entry put into it is
     * dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    DeleteListener deleteListener;
    CacheServiceHandle.StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                AudioCacheMap.this.dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the downloaded file of a dropped entry, if it has one on disk.
     */
    private void dropFile(String key, CacheItem item) {
        String path = this.pathOf(item.fileName);
        if (path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                boolean result = file.delete();
                if (this.deleteListener != null) {
                    this.deleteListener.onDeleted(key, path, result);
                }
            }
        }
    }

    /**
     * The folder the downloads go to, inside the app's cache folder.
     */
    public String getCacheDirectory() {
        Context context = NetworkState.appContext();
        return new File(context.getCacheDir(), "audio").getPath();
    }

    private String pathOf(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(this.getCacheDirectory(), fileName).getPath();
    }

    /**
     * A path in the cache folder for the url's download. The name starts with the url's hash, so
     * two urls that end in the same file name get different files.
     */
    public String generateFilePath(String url) {
        String name = String.format(Locale.US, "%08x_%s", url.hashCode(), URLUtil.guessFileName(url, null, null));
        return new File(this.getCacheDirectory(), name).getPath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItemState state) {
        CacheServiceHandle.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && this.items.containsKey(key);
    }

    /**
     * An entry whose download is marked usable.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null && item.pinned;
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItemState getState(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item.state : CacheItemState.NONE;
    }

    /**
     * The setters below add an entry for a url that has none. The status listener hears of a
     * change of state only.
     */
    public void setState(String key, CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = this.obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            this.notifyStatus(key, state);
        }
    }

    public void setProgress(String key, int progress, CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = this.obtain(key);
            item.progress = progress;
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            this.notifyStatus(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        this.obtain(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        this.obtain(key).pinned = downloaded;
    }

    /**
     * Keeps the name of the file; it is always in the cache folder.
     */
    public synchronized void setFilePath(String key, String path) {
        this.obtain(key).fileName = path != null ? new File(path).getName() : "";
    }

    /**
     * For a url with an entry, the path of its downloaded file ("" when it has none). Any other
     * name is taken as the name of a file in the cache folder, which is how the screens check a
     * CacheItem's fileName.
     */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = keyOrName != null ? this.items.get(keyOrName) : null;
        return this.pathOf(item != null ? item.fileName : keyOrName);
    }

    /**
     * The last segment of the url's path, "" for a url without an entry.
     */
    public synchronized String getDisplayName(String key) {
        if (!this.hasEntry(key)) {
            return "";
        }
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : key;
    }

    /**
     * Copies other's entries into this map; other's entry wins for a url both hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries as JSON, least recently used first, so reading them back keeps the order.
     */
    public void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("fileName", item.fileName);
                object.put("state", item.state.name());
                object.put("pinned", item.pinned);
                object.put("progress", item.progress);
                array.put(object);
            }
        }
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Reads what write wrote into a new map of the service's size, with no listeners.
     */
    public static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.state = CacheItemState.valueOf(object.getString("state"));
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
