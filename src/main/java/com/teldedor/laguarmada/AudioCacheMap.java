package com.teldedor.laguarmada;

import android.content.Context;

import com.teldedor.laguarmada.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by URI, kept in least recently used order. An entry is made by the first
 * setter for its key, and each change of its flag, count or state is reported to listener. Each
 * URI has a file of its own in getDirectory(). Past the capacity the map was made with, the least recently used entry goes;
 * its file is deleted and the outcome reported to deleteListener.
 */
public class AudioCacheMap {

    public interface RemoveListener {

        void onRemove(String key, String path, boolean success);
    }

    /**
     * Holds nothing. Services treat it like no map at all and never write into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener listener;
    public RemoveListener deleteListener;

    private final int capacity;

    /**
     * Access order: get and put move an entry to the end, so iteration runs from least to most
     * recently used. containsKey leaves the order alone.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f,
                                                                                       true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

            // Runs after each put that adds a key. With capacity 0, as in EMPTY, the entry just
            // added is dropped at once and its file deleted.
            if (size() <= capacity)
                return false;
            final String path = getFilePath(eldest.getKey());
            final File file = new File(path);
            // Only the deletion of a file that exists is reported.
            if (file.exists()) {
                final boolean success = file.delete();
                if (deleteListener != null)
                    deleteListener.onRemove(eldest.getKey(), path, success);
            }
            // The entry leaves the map even when its file could not be deleted.
            return true;
        }
    };

    public AudioCacheMap(int capacity, RemoveListener deleteListener) {

        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder for the cached files. The map has no Context, so it uses the JVM's temp folder,
     * which on Android is the app's cache folder.
     */
    public String getDirectory() {

        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The URI's own file name: a hash of the whole URI, then its last path segment.
     */
    public String getItemName(String key) {

        final String segment = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return String.format("%08x_%s", key.hashCode(), segment);
    }

    public String getFilePath(String key) {

        return new File(getDirectory(), getItemName(key)).getPath();
    }

    public String getTempPath(String key) {

        return getFilePath(key) + ".part";
    }

    public synchronized boolean contains(String key) {

        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {

        final CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() and adds no entry. A known one becomes most
        // recently used.
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getState(String key) {

        return getItem(key).state;
    }

    public boolean hasFile(String key) {

        return getItem(key).cached;
    }

    public synchronized void setTempPath(String key, String path) {

        // Makes the entry if needed but, unlike the other setters, reports nothing.
        item(key).tempPath = path;
    }

    public synchronized void setFlag(String key, boolean cached) {

        final CacheItem item = item(key);
        item.cached = cached;
        changed(item);
    }

    public synchronized void setCount(String key, int count) {

        final CacheItem item = item(key);
        item.count = count;
        changed(item);
    }

    public synchronized void setState(String key, CacheState state) {

        final CacheItem item = item(key);
        item.state = state;
        changed(item);
    }

    public synchronized void setCountAndState(String key, int count, CacheState state) {

        final CacheItem item = item(key);
        item.count = count;
        item.state = state;
        changed(item);
    }

    /**
     * Adds the other map's entries; an entry of the other map replaces this map's entry for the
     * same key.
     */
    public void merge(AudioCacheMap other) {

        // Copies under the other map's lock, then puts under this one. No thread holds both, so
        // two maps merging into each other cannot deadlock.
        final List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            // The same CacheItem objects now sit in both maps, and each new key may evict this
            // map's eldest entry.
            for (CacheItem item : others)
                items.put(item.key, item);
        }
    }

    /**
     * Saves the entries to the app's file of that name, in order, least recently used first.
     */
    public synchronized void write(Context context, String fileName) throws IOException {

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: entry count, then for each entry its key, flag, count and state name. read
            // must follow the same order. tempPath is not saved.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeBoolean(item.cached);
                out.writeInt(item.count);
                // Saved by name, so renaming a CacheState constant makes older files fail in
                // valueOf.
                out.writeUTF(item.state.name());
            }
        }
    }

    /**
     * Reads a map saved by write; FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {

        // Default capacity, not the writer's. Entries past it are evicted while reading, oldest
        // first, and their files deleted with no listener told.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            new FileInputStream(context.getFileStreamPath(fileName))))) {
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.item(in.readUTF());
                item.cached = in.readBoolean();
                item.count = in.readInt();
                item.state = CacheState.valueOf(in.readUTF());
            }
        }
        return map;
    }

    /**
     * Unsynchronized: callers hold the lock or, as read does, use a map no other thread sees yet.
     */
    private CacheItem item(String key) {

        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(CacheItem item) {

        // Called with the map's lock held. A flag or count change is reported with the item's
        // unchanged state.
        if (listener != null)
            listener.onStatusChanged(item.key, item.state);
    }
}
