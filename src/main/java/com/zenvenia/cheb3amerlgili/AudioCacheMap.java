/*
 * Holds the cache state of each audio uri and moves it to and from a JSON file in app-private
 * storage. Setters create a missing item with CacheItem's defaults, and readers hand out copies.
 * merge folds another map in, deletes the downloaded files it orphans and reports each through
 * deleteListener. The saver, updater and loader services use save and load.
 */
package com.zenvenia.cheb3amerlgili;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio items of one cache file, by uri. Used from the main thread and from the workers'
 * threads, so every access to the items holds the map's lock; listeners are called outside it.
 * A cache file holds the map as JSON: {"uri": {"file", "status", "flagged", "progress"}, ...}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String toPath, boolean deleted);
    }

    /**
     * A shared instance built with no delete listener; its statusListener also starts out null.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are package-private and can be replaced at any time. Each use reads the field
     * once into a local, so a change to null between the check and the call cannot throw.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock, except load, which fills a map no other thread has seen yet. A
     * uri with no item gets a fresh default one, so every setter adds the item it touches.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Adds a missing item, then tells statusListener.
     */
    public final void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener gets the status passed in, not a re-read one, so it reports this call's
        // value even if another thread sets a new status first.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(uri, status);
        }
    }

    public final synchronized void setFlagged(String uri, boolean isFlagged) {
        item(uri).flagged = isFlagged;
    }

    public final synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public final synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returns a copy, so callers can't change the map's item without the lock. An unknown uri
        // gives a default item and adds nothing, so hasItem stays false.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public final synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        // Only the flag counts: a flagged item reads as cached whatever its status, even
        // DOWNLOADING.
        return item != null && item.flagged;
    }

    /**
     * The download folder plus the item's file name, or "" when the item has no file name.
     */
    public final synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        // For the file name "a.mp3" this gives <external storage>/AudioCache/a.mp3.
        return new File(getDirectory(), item.fileName).getPath();
    }

    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public final String makeFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null && name.length() > 0 ? name : Integer.toHexString(uri.hashCode());
    }

    /**
     * Other's items go into this map and win for the same uri. A cached file of this map that a
     * winning item no longer names is deleted, and the outcome goes to deleteListener.
     */
    public final void merge(AudioCacheMap other) {
        Map<String, CacheItem> winners = new HashMap<>();
        // Other's items are copied under other's lock, and that lock is released before this one
        // is taken. The two locks are never held together, and this map never shares CacheItem
        // objects with other.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                winners.put(entry.getKey(), entry.getValue().copy());
            }
        }
        Map<String, String> droppedPaths = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : winners.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: mine is flagged with "old.mp3" and the winner names "new.mp3", so
                // old.mp3's path is dropped. When the names match, or mine is unflagged or has an
                // empty name, the file is kept.
                if (mine != null && mine.flagged && mine.fileName.length() > 0 &&
                        !mine.fileName.equals(entry.getValue().fileName)) {
                    // The path must be taken before the put below; afterwards getFilePath would
                    // return the winner's file instead of the one being replaced.
                    droppedPaths.put(entry.getKey(), getFilePath(entry.getKey()));
                }
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Files are deleted after the lock is released, so disk work doesn't block other threads.
        // A path whose file is already gone is skipped without telling the listener.
        for (Map.Entry<String, String> dropped : droppedPaths.entrySet()) {
            File file = new File(dropped.getValue());
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(dropped.getKey(), dropped.getValue(), deleted);
                }
            }
        }
    }

    /**
     * Writes this map to the app-private file of that name.
     */
    final void save(Context context, String name) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Only building the JSON holds the lock. The write happens outside it, so changes made
        // after this point are not in this file.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("file", item.fileName)
                        .put("status", item.status.name())
                        .put("flagged", item.flagged)
                        .put("progress", item.progress));
            }
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the app-private file of that name; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // Malformed JSON or a missing key throws JSONException, and an unknown status name
            // makes valueOf throw IllegalArgumentException. AudioCacheLoader and AudioCacheUpdater
            // catch both as plain Exceptions.
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.fileName = entry.getString("file");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.flagged = entry.getBoolean("flagged");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
