/*
 * Keeps one cache file's CacheItem per source URI in an access-ordered LinkedHashMap capped at
 * size entries. Every write goes through item or put, and put drops the least recently used entry
 * once the cap is passed, deleting its file through FileDeleter and reporting to deleteCallback.
 * Readers get CacheItem.empty() for unknown URIs without adding an entry. The whole map is saved
 * and loaded with Java serialization; the listener and delete callback are transient, so a loaded
 * map has neither until they are assigned.
 */
package com.syvivio.apps;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// The items of one audio cache file by URI, holding at most size of them and dropping the least recently used
public class AudioCacheMap implements Serializable {
    /**
     * Kept fixed so files written by save still load after the class is rebuilt, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * With size 0 every put evicts at once: adding one item makes the count 1, which is over 0, so
     * that same item is removed again. EMPTY therefore stays empty, and item on it returns a
     * CacheItem the map no longer holds.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface Callback {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * Not serialized: after load this and deleteCallback are null, and setStatus and put skip a
     * null one.
     */
    transient StatusListener statusListener;
    transient Callback deleteCallback;
    /**
     * Serialized with the items, so a loaded map keeps the cap it was saved with, whatever size a
     * newer map would use.
     */
    private final int size;
    // In access order: the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * deleteCallback may be null; evictions then still delete files but report nothing.
     */
    public AudioCacheMap(int size, Callback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    // The methods are synchronized because the saver and the updater use a map on their worker threads

    // Adds other's items; where both maps hold a URI, other's item wins
    synchronized void merge(AudioCacheMap other) {
        // Entries arrive oldest first in other's order, so other's most recent item ends up most
        // recent here. If the total passes size, each put evicts one entry, starting with this
        // map's oldest. The CacheItem objects are stored as they are, so both maps then hold the
        // same ones.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet())
            put(e.getKey(), e.getValue());
    }

    synchronized boolean isCached(String fromUri) {
        // An unknown URI is read from CacheItem.empty() and adds no entry.
        return getItem(fromUri).downloaded;
    }

    // "" while the URI has no file name
    synchronized String getFilePath(String fromUri) {
        return path(getFileName(fromUri));
    }

    synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // item creates a missing entry, which may evict another; the listener then runs on the
        // caller's thread while the lock is held.
        item(fromUri).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, status);
    }

    synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    // Android points java.io.tmpdir at the app's cache directory
    String getDirectory() {
        // Only builds the path; nothing here creates the directory. Unsynchronized because it
        // reads no map state.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // Named after a hash of the whole URI, so each URI has its own file; the URI's extension is kept
    String makeFileName(String fromUri) {
        // Example: a URI ending in song.mp3 gives extension mp3 and a name made of the URI's
        // name-based UUID plus .mp3. A URI without a recognized extension gets the bare UUID. The
        // same URI always yields the same name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    synchronized void setFileName(String fromUri, String filename) {
        // Like the other setters, creates the item if the URI is new, which can evict the oldest
        // one.
        item(fromUri).fileName = filename;
    }

    synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    synchronized void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    synchronized void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheStatus status) {
        // Both steps run under one hold of the lock, since synchronized is reentrant, so the
        // listener sees the new progress already in place.
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    // A URI the map does not hold reads as CacheItem.empty()
    synchronized CacheItem getItem(String fromUri) {
        // A held item is returned as the stored object, so changing it changes the map without
        // taking the lock.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    synchronized String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    // The item of fromUri, added as the most recently used one if missing
    private CacheItem item(String fromUri) {
        // Unsynchronized itself; every caller is a synchronized method, so the lock is already
        // held.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    // One item over size drops the least recently used one and deletes its downloaded file
    private void put(String fromUri, CacheItem item) {
        // Putting a URI already present replaces its item and makes it most recent without growing
        // the map, so nothing is evicted. Example with size 2 holding A then B: put C makes 3
        // entries, over 2, so A, first in access order, is removed. One removal per call is enough
        // because every add goes through here.
        items.put(fromUri, item);
        if (items.size() > size) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            // Key, path and flag are copied out before the entry is removed; the final ones are
            // captured by the callback, which runs after the deletion finishes.
            final String uri = eldest.getKey();
            final String path = path(eldest.getValue().fileName);
            boolean downloaded = eldest.getValue().downloaded;
            items.remove(uri);
            // An item that was never downloaded has no file, so it is dropped with no deletion and
            // no callback.
            if (downloaded) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (deleteCallback != null)
                            deleteCallback.onFileDeleted(uri, path, result);
                    }
                }).execute(path);
            }
        }
    }

    private String path(String filename) {
        // filename must not be null; an empty name means no file yet and maps to an empty path.
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    // Serialized under the lock, so a save sees no half-made change
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Writes size and items; the transient listener and callback are skipped.
        out.defaultWriteObject();
    }

    // Reads the map that save wrote to the app's private file filename
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException for a missing file, and a file holding
        // another type fails the cast with ClassCastException; the loader and updater catch both.
        try (InputStream file = context.openFileInput(filename); ObjectInputStream in = new ObjectInputStream(file)) {
            return (AudioCacheMap) in.readObject();
        }
    }

    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the whole file each time. writeObject(this) goes through the
        // synchronized writeObject, so the map stays locked for the whole write.
        try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE); ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(this);
        }
    }
}
