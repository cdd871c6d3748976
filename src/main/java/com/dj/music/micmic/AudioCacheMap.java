/*
 * Keeps each track's cache state in a concurrent map keyed by its remote uri, so the service
 * threads and the player's main thread can read and write it at the same time. Lookups never throw
 * on a null or unknown uri; they fall back to an empty record, "" or false. The setters create a
 * record on first use through track(), but EMPTY refuses every write. setStatus calls the status
 * listener only on a real change, and setPath deletes a superseded download and tells the delete
 * listener. toJson and fromJson carry the records to and from the cache file.
 */
package com.dj.music.micmic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records, one CacheItem per remote track's uri. The downloads lie in one
 * folder of the app's files. A cache file holds the records as JSON.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    /** A map that stands for "no cache"; nothing is recorded in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Null means deletions go unreported.
     */
    DeleteListener deleteListener;
    AudioCacheOperations.StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, which is why the public-facing methods check fromUri
     * for null before using it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean isTracked(String fromUri) {
        // A track counts as tracked once any setter has recorded it, even when nothing was
        // downloaded.
        return fromUri != null && items.containsKey(fromUri);
    }

    /** True when the track's whole file was downloaded. */
    boolean isInCache(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // A record marked complete still counts as missing when its file is empty or gone, since
        // File.length() gives 0 for a file that does not exist.
        return item != null && item.complete && item.cacheFile.length() > 0;
    }

    /** The track's record, or CacheItem.empty() when it has none. */
    CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Callers can read state, progress and cacheFile without a null check.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns the existing record, or stores and returns a blank one; only the setters call it,
     * after their null and EMPTY checks.
     */
    private CacheItem track(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The path of a track's downloaded file, by the track's uri or by the file's own path; "" for
     * anything else.
     */
    String getCachePath(String fromUriOrPath) {
        if (fromUriOrPath == null) {
            return "";
        }
        // A uri that has a record gives the record's path, which is "" when no download was ever
        // set for it.
        CacheItem item = items.get(fromUriOrPath);
        if (item != null) {
            return item.cacheFile;
        }
        return new File(fromUriOrPath).isAbsolute() ? fromUriOrPath : "";
    }

    CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (fromUri == null || this == EMPTY) {
            return;
        }
        CacheItem item = track(fromUri);
        // Setting the same status again changes nothing and calls no one.
        if (item.state != status) {
            item.state = status;
            // Read into a local, so a listener cleared by another thread between the check and the
            // call does not turn null under it.
            AudioCacheOperations.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    void setComplete(String fromUri, boolean complete) {
        if (fromUri != null && this != EMPTY) {
            track(fromUri).complete = complete;
        }
    }

    void setProgress(String fromUri, int progress) {
        if (fromUri != null && this != EMPTY) {
            track(fromUri).progress = progress;
        }
    }

    /** Records where the track's download goes. A different file downloaded before is deleted. */
    void setPath(String fromUri, String path) {
        if (fromUri == null || this == EMPTY) {
            return;
        }
        CacheItem item = track(fromUri);
        String oldPath = item.cacheFile;
        // A null path is stored as "", which keeps cacheFile non-null for the File calls below.
        item.cacheFile = path != null ? path : "";
        File oldFile = new File(oldPath);
        // The old file is deleted only when there was one, it differs from the new path, and it is
        // still on disk; setting the same path twice keeps the file.
        if (oldPath.length() > 0 && !oldPath.equals(item.cacheFile) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                // Reports whether the delete succeeded, with the path the file had.
                listener.onDeleted(fromUri, oldPath, deleted);
            }
        }
    }

    /** The folder of the downloads. */
    String getDirectory() {
        Context context = AppInfo.getContext();
        // A folder named audio_cache in the app's private files; this method does not create it.
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /** Where a track is downloaded to: a name made from its uri, with the uri's extension. */
    String getTempPath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // The same uri always gives the same file name, since String.hashCode depends only on the
        // characters.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + extension).getPath();
    }

    /** Takes the other map's records; where both have a track, the other's record wins. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // put replaces any record this map already had for that uri.
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // One object per uri, with the state's enum name, complete, cacheFile and progress;
            // fromJson reads back the same four keys.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("complete", item.complete).put("cacheFile", item.cacheFile).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        // The loaded map has no listeners; a caller that wants delete or status reports sets them
        // afterwards.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            // A missing key throws JSONException, and an unknown state name throws
            // IllegalArgumentException from valueOf.
            item.state = CacheItem.CacheStatus.valueOf(record.getString("state"));
            item.complete = record.getBoolean("complete");
            item.cacheFile = record.getString("cacheFile");
            item.progress = record.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
