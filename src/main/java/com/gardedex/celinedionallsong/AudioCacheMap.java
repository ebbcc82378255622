/*
 * Keeps one cache entry per track uri in a ConcurrentHashMap: a file name, a cached flag, a state
 * and a progress. Reads of unknown keys get CacheItem.empty(), while most setters create the entry
 * first through itemFor. setStatus reports to statusListener. writeTo and readFrom convert the map
 * to and from a JSON object keyed by uri. merge folds in another map and deletes the losing
 * entry's file in the background, reporting the result to deleteListener.
 */
package com.gardedex.celinedionallsong;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of the tracks, keyed by track uri; saved as JSON in an internal file.
 */
public class AudioCacheMap {

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean ok);
    }

    /**
     * Each listener is read once into a local before the call, so clearing it concurrently cannot
     * null it between the check and the call.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * The values are mutable CacheItems changed in place, so updates through one reference are
     * visible to every reader of the map.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(final String key) {
        return items.containsKey(key);
    }

    public boolean isInCache(final String key) {
        return getItem(key).cached;
    }

    /**
     * Never returns null: an unknown key gets CacheItem.empty(), which makes isInCache and
     * getStatus safe for any key.
     */
    public CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(final String key) {
        return getItem(key).state;
    }

    /**
     * Creates the entry if needed. The listener runs on the caller's thread.
     */
    public void setStatus(final String key, final CacheItem.CacheState status) {
        itemFor(key).state = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setFlag(final String key, final boolean cached) {
        itemFor(key).cached = cached;
    }

    public void setFileName(final String key, final String file) {
        itemFor(key).fileName = file;
    }

    /**
     * Unlike the other setters, this one does not create an entry, so progress for an untracked
     * key is dropped.
     */
    public void setProgress(final String key, final int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.gardedex.celinedionallsong/files/AudioCache";
    }

    /**
     * Prefixes the hex hashCode of the uri so that equal last segments from different uris get
     * different names. Characters outside letters, digits, dot, underscore and dash become "_", so
     * a last segment "a b.mp3" becomes "a_b.mp3". A missing or empty segment becomes "audio".
     */
    public String makeFileName(final String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment == null || segment.isEmpty()) {
            segment = "audio";
        }
        return Integer.toHexString(uri.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * An untracked key is used as the file name itself.
     */
    public String getPath(final String key) {
        CacheItem item = items.get(key);
        return getDirectory() + "/" + (item != null ? item.fileName : key);
    }

    /**
     * A key absent here takes their entry. Entries with the same file name keep mine. Otherwise
     * theirs replaces mine only when theirs is cached and mine is not, and the file of the dropped
     * entry is deleted unless its name is empty.
     */
    public void merge(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.putIfAbsent(key, theirs);
            if (mine == null || mine.fileName.equals(theirs.fileName)) {
                continue;
            }
            CacheItem dropped = theirs;
            if (theirs.cached && !mine.cached) {
                items.put(key, theirs);
                dropped = mine;
            }
            if (dropped.fileName.isEmpty()) {
                continue;
            }
            final String path = getDirectory() + "/" + dropped.fileName;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean ok) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, ok);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Each key maps to an object with file, cached, state (the enum name) and progress.
     * JSONException is rethrown as IOException, so callers handle a single type.
     */
    public void writeTo(final File f) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("file", item.fileName);
                value.put("cached", item.cached);
                value.put("state", item.state.name());
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the whole file before parsing. Bad JSON, a missing field or an unknown state name all
     * become IOException.
     */
    public static AudioCacheMap readFrom(final File f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = value.getString("file");
                item.cached = value.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.progress = value.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * putIfAbsent makes two threads creating the same key share one item; the loser takes the
     * winner's instance.
     */
    private CacheItem itemFor(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }
} // class AudioCacheMap
