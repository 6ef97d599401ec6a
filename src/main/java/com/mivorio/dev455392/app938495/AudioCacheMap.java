/*
 * Records live in a LinkedHashMap whose insertion order stands for age, so iteration starts at the
 * eldest. Every setter follows one pattern: under the lock it gets or lazily creates the record
 * through entryFor, applies the change only if it differs, and keeps the state to report; after
 * the lock is released, reportChange trims and calls statusListener. merge takes the other map's
 * lock and this one in turn, never both, and trim starts file deletions only after releasing the
 * lock.
 */
package com.mivorio.dev455392.app938495;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, keyed by the track's source URI. Each record holds a CacheItem,
 * the local path of its file and an int (the stored playback position).
 *
 * Rules:
 * - A key without a record reads as CacheItem.empty(): state NONE, not pinned, no path, int 0.
 *   Setting such a default value on a missing key changes nothing and creates no record.
 * - Every change of a record is reported to statusListener with the record's state.
 * - At most maxSize records are kept. Adding one more removes the oldest record; if that record's
 *   file is in the cache, the file is deleted and the result reported to deleteListener.
 * - merge adds the other map's records; for a key in both, the other's record wins unless only
 *   this map's record has its file in the cache.
 *
 * The map is written by AudioCacheSaver and read by AudioCacheLoader with Java serialization;
 * the listeners are not saved. All methods are synchronized, since the saver, the loader and the
 * screens' sync tasks use the map off the main thread.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Receives the key, the deleted path and whether the deletion succeeded, for each file that
     * trim removes.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Has maxSize 0, so any record a setter creates is evicted again by the trim in reportChange,
     * and reads always give the defaults.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Not serialized, so a map read back from a file has no listeners until they are set again.
     */
    transient CacheHandle.CacheStatusListener statusListener;
    transient DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Insertion order is age: a new key goes to the end, and merge removes before re-putting so
     * merged keys move to the end too. Plain value updates keep a record's place.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    private static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        final CacheItem item = CacheItem.empty();
        String path = "";
        /**
         * Set through setItemInt and setItemIntStatus; 0 counts as the default and alone never
         * creates a record.
         */
        int value;
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * True for any record at all, whatever its state or pinned flag; null gives false, and
     * entryFor never stores a null key.
     */
    public synchronized boolean isDownloaded(String key) {
        return key != null && entries.containsKey(key);
    }

    /**
     * Tests pinned, the flag setItemFlag sets; trim also deletes a file only for a pinned record.
     */
    public synchronized boolean isReady(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.item.pinned;
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            // changed stays null unless the state really differs, so repeating the same state
            // neither reports nor trims.
            Entry entry = entryFor(key, state != CacheItem.CacheState.NONE);
            if (entry != null && entry.item.state != state) {
                entry.item.state = state;
                changed = state;
            }
        }
        reportChange(key, changed);
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.item.state : CacheItem.CacheState.NONE;
    }

    public void setItemFlag(String key, boolean value) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            Entry entry = entryFor(key, value);
            if (entry != null && entry.item.pinned != value) {
                entry.item.pinned = value;
                changed = entry.item.state;
            }
        }
        reportChange(key, changed);
    }

    public void setItemInt(String key, int value) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            Entry entry = entryFor(key, value != 0);
            if (entry != null && entry.value != value) {
                entry.value = value;
                changed = entry.item.state;
            }
        }
        reportChange(key, changed);
    }

    /**
     * Both fields are set together. A record is created if either is non-default, and a change of
     * either reports the new state. Example: value 0 with NONE on a missing key does nothing;
     * value 5 with NONE creates a record.
     */
    public void setItemIntStatus(String key, int value, CacheItem.CacheState state) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            Entry entry = entryFor(key, value != 0 || state != CacheItem.CacheState.NONE);
            if (entry != null && (entry.value != value || entry.item.state != state)) {
                entry.value = value;
                entry.item.state = state;
                changed = state;
            }
        }
        reportChange(key, changed);
    }

    /**
     * A copy of the key's record, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem copy = CacheItem.empty();
        Entry entry = entries.get(key);
        if (entry != null) {
            copy.pinned = entry.item.pinned;
            copy.fileName = entry.item.fileName;
            copy.state = entry.item.state;
        }
        return copy;
    }

    /**
     * The local path stored for the key, or "" when there is none.
     */
    public synchronized String getFilePath(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.path : "";
    }

    public synchronized String getFileName(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.item.fileName : "";
    }

    /**
     * The cache folder: "audio_cache" in the app's cache directory, which Android passes to every
     * app process as java.io.tmpdir. The system may clear it; the screens' sync tasks notice
     * missing files.
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the key: the file name the URI suggests, prefixed with the
     * key's hash so that equal names from different URIs do not collide.
     */
    public String createFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // Example: a key whose hashCode is 255 and whose suggested name is song.mp3 gives
        // ff_song.mp3 in the cache folder; a negative hash prints unsigned, so -1 gives ffffffff.
        return new File(getCachePath(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    public void setLocalPath(String key, String path) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            String newPath = path != null ? path : "";
            // A null path is stored as ""; a record is created only for a non-empty path, so
            // clearing the path of an unknown key does nothing.
            Entry entry = entryFor(key, newPath.length() > 0);
            if (entry != null && !entry.path.equals(newPath)) {
                entry.path = newPath;
                // Example: a path ending in /audio_cache/ff_song.mp3 gives the file name
                // ff_song.mp3, and "" gives "".
                entry.item.fileName = new File(newPath).getName();
                changed = entry.item.state;
            }
        }
        reportChange(key, changed);
    }

    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }

        // Copies are taken under the other map's lock and applied afterwards under this map's
        // lock, so the two locks are never held at the same time.
        Map<String, Entry> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                Entry theirs = e.getValue();
                Entry copy = new Entry();
                copy.item.pinned = theirs.item.pinned;
                copy.item.fileName = theirs.item.fileName;
                copy.item.state = theirs.item.state;
                copy.path = theirs.path;
                copy.value = theirs.value;
                copies.put(e.getKey(), copy);
            }
        }

        synchronized (this) {
            for (Map.Entry<String, Entry> e : copies.entrySet()) {
                Entry mine = entries.get(e.getKey());
                // Theirs wins unless only mine is pinned. Example: mine pinned and theirs not
                // keeps mine; both pinned, neither pinned, or mine missing takes theirs.
                if (mine == null || !mine.item.pinned || e.getValue().item.pinned) {
                    // Removing first makes the put append, so records taken over count as the
                    // newest for trim.
                    entries.remove(e.getKey());
                    entries.put(e.getKey(), e.getValue());
                }
            }
        }
        trim();
    }

    /**
     * The key's entry. A missing entry is created only when create is true.
     */
    private Entry entryFor(String key, boolean create) {
        Entry entry = entries.get(key);
        if (entry == null && create && key != null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    /**
     * Runs with the lock released, so the listener is called without holding it; a null state
     * means nothing changed and skips both the trim and the call.
     */
    private void reportChange(String key, CacheItem.CacheState state) {
        if (state != null) {
            trim();
            CacheHandle.CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Removes the oldest records over maxSize and deletes their cached files.
     */
    private void trim() {
        // Evicts one record per pass, taking the lock afresh each time, until the size is at most
        // maxSize. Example: maxSize 2 with four records removes the two eldest in two passes.
        while (true) {
            final String key;
            final String path;
            synchronized (this) {
                if (entries.size() <= maxSize) {
                    return;
                }
                Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
                Map.Entry<String, Entry> eldest = it.next();
                it.remove();
                key = eldest.getKey();
                // Only a pinned record's path is kept for deletion; for any other record, path is
                // "" and the record is just dropped.
                path = eldest.getValue().item.pinned ? eldest.getValue().path : "";
            }
            if (path.length() > 0) {
                // The deletion runs through FileDeleteTask outside the lock; deleteListener is
                // read when the result arrives, not when the task starts.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Holding the lock while default serialization writes maxSize and entries keeps other threads
     * from changing the records mid-write.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
