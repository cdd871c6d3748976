/*
 * Keeps one active AudioCacheMap for the current cache file, starts helper services that download
 * audio files and save, load or update cache maps, and turns their local broadcasts into item
 * status changes and its own broadcasts to the app. Requests arrive as onStartCommand actions or
 * as direct calls such as switchFile, enqueueDownload, cancelDownload and deleteCached. While
 * activeDownloads is above zero the service stays in the foreground with a progress notification.
 * When the count returns to zero it saves the current map if it changed and leaves the foreground.
 * startSaver registers a map under its filename and passes only that name to the saver, and after
 * a LOADED broadcast the map is looked up again by name in the static registry. onCreate must run
 * first, because it creates the broadcaster and registers the four receivers that every reply
 * depends on; onDestroy unregisters them and saves.
 */
package com.dj.music.micmic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dj.music.micmic.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements AudioCacheOperations; its three setters forward to the active map and do nothing
 * once cache is null.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * Static registry keyed by cache filename, shared by every instance of the service and created
     * on the first registerCache call. A ConcurrentHashMap rejects null values, so registerCache
     * removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Both times are System.currentTimeMillis values. lastChangeTime is bumped by status changes
     * and loads, and lastSaveTime only by a SAVED broadcast for savingFile, which sets it to the
     * time that save started. For example, a change at 2000 after a save at 1500 means the map is
     * unsaved.
     */
    private boolean hasChangedSinceSave() {
        // Both fields start at 0, so a new instance reports no change until its first status
        // change or load.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Action and extra names. Incoming broadcasts are matched to these with equals() and with
     * IntentFilters, so each value must be exactly the string the sending service uses.
     */
    private static class Constants {
        private static final String ACTION_DOWNLOAD               = "com.dj.music.micmic.AudioCache.action.DOWNLOAD";
        private static final String ACTION_DELETE                 = "com.dj.music.micmic.AudioCache.action.DELETE";
        private static final String ACTION_START                  = "com.dj.music.micmic.AudioCache.action.START";
        private static final String ACTION_SAVE_CACHE             = "com.dj.music.micmic.AudioCache.action.SAVE_CACHE";
        private static final String ACTION_LOAD_CACHE             = "com.dj.music.micmic.AudioCache.action.LOAD_CACHE";
        private static final String ACTION_SET_ITEM               = "com.dj.music.micmic.AudioCache.action.SET_ITEM";
        private static final String BROADCAST_SAVED               = "com.dj.music.micmic.AudioCache.broadcast.SAVED";
        private static final String BROADCAST_CANCELLED           = "com.dj.music.micmic.AudioCache.broadcast.CANCELLED";
        private static final String BROADCAST_DOWNLOADING         = "com.dj.music.micmic.AudioCache.broadcast.DOWNLOADING";
        private static final String BROADCAST_DOWNLOADED          = "com.dj.music.micmic.AudioCache.broadcast.DOWNLOADED";
        private static final String BROADCAST_ERROR               = "com.dj.music.micmic.AudioCache.broadcast.ERROR";
        private static final String BROADCAST_ALREADY_IN_CACHE    = "com.dj.music.micmic.AudioCache.broadcast.ALREADY_IN_CACHE";
        private static final String BROADCAST_DELETED             = "com.dj.music.micmic.AudioCache.broadcast.DELETED";
        private static final String BROADCAST_STATUS_CHANGE       = "com.dj.music.micmic.AudioCache.broadcast.STATUS_CHANGE";
        private static final String BROADCAST_LOADED              = "com.dj.music.micmic.AudioCache.broadcast.LOADED";

        /**
         * Used as the intent action, not as a broadcast, when cancelDownload asks the downloader
         * to stop one URI.
         */
        private static final String DOWNLOADER_ACTION_CANCEL             = "com.dj.music.micmic.FileDownloader.action.CANCEL";
        private static final String DOWNLOADER_BROADCAST_DOWNLOADING     = "com.dj.music.micmic.FileDownloader.broadcast.DOWNLOADING";
        private static final String DOWNLOADER_BROADCAST_DOWNLOADED      = "com.dj.music.micmic.FileDownloader.broadcast.DOWNLOADED";
        private static final String DOWNLOADER_BROADCAST_PROGRESS        = "com.dj.music.micmic.FileDownloader.broadcast.PROGRESS";
        private static final String DOWNLOADER_BROADCAST_CANCELLED       = "com.dj.music.micmic.FileDownloader.broadcast.CANCELLED";
        private static final String DOWNLOADER_BROADCAST_ERROR           = "com.dj.music.micmic.FileDownloader.broadcast.ERROR";

        private static final String SAVER_BROADCAST_SAVED                = "com.dj.music.micmic.AudioCacheSaver.broadcast.SAVED";
        private static final String SAVER_BROADCAST_CANCELLED            = "com.dj.music.micmic.AudioCacheSaver.broadcast.CANCELLED";
        private static final String SAVER_BROADCAST_ERROR                = "com.dj.music.micmic.AudioCacheSaver.broadcast.ERROR";

        private static final String LOADER_BROADCAST_LOADED              = "com.dj.music.micmic.AudioCacheLoader.broadcast.LOADED";
        private static final String LOADER_BROADCAST_FILE_NOT_FOUND      = "com.dj.music.micmic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        private static final String LOADER_BROADCAST_CANCELLED           = "com.dj.music.micmic.AudioCacheLoader.broadcast.CANCELLED";
        private static final String LOADER_BROADCAST_ERROR               = "com.dj.music.micmic.AudioCacheLoader.broadcast.ERROR";

        /**
         * Action used to ask the updater to record a finished download in a cache file other than
         * the current one.
         */
        private static final String UPDATER_ACTION_SET_DOWNLOADED        = "com.dj.music.micmic.AudioCacheUpdater.action.SET_DOWNLOADED";
        private static final String UPDATER_BROADCAST_SAVED              = "com.dj.music.micmic.AudioCacheUpdater.broadcast.SAVED";
        private static final String UPDATER_BROADCAST_CANCELLED          = "com.dj.music.micmic.AudioCacheUpdater.broadcast.CANCELLED";
        private static final String UPDATER_BROADCAST_ERROR              = "com.dj.music.micmic.AudioCacheUpdater.broadcast.ERROR";

        /**
         * These extras are shared by the intents this service sends and receives. Status and error
         * broadcasts carry the item key in EXTRA_FILE, while the download broadcasts use
         * EXTRA_FROM_URI.
         */
        private static final String EXTRA_FROM_URI                = "com.dj.music.micmic.extra.FROM_URI";
        private static final String EXTRA_TO_PATH                 = "com.dj.music.micmic.extra.TO_PATH";
        private static final String EXTRA_FILENAME                = "com.dj.music.micmic.extra.FILENAME";
        private static final String EXTRA_OVERWRITE               = "com.dj.music.micmic.extra.OVERWRITE";
        private static final String EXTRA_AUTOPLAY                = "com.dj.music.micmic.extra.AUTOPLAY";
        private static final String EXTRA_AUTOPLAY_INTENT         = "com.dj.music.micmic.extra.AUTOPLAY_INTENT";
        private static final String EXTRA_MERGE_AND_DELETE        = "com.dj.music.micmic.extra.MERGE_AND_DELETE";
        private static final String EXTRA_AUDIO_CACHE_FILENAME    = "com.dj.music.micmic.extra.AUDIO_CACHE_FILENAME";
        private static final String EXTRA_FILE                    = "com.dj.music.micmic.extra.FILE";
        private static final String EXTRA_ERROR_MESSAGE           = "com.dj.music.micmic.extra.ERROR_MESSAGE";
        private static final String EXTRA_ONLY_IF_CHANGED         = "com.dj.music.micmic.extra.ONLY_IF_CHANGED";
        private static final String EXTRA_STATUS                  = "com.dj.music.micmic.extra.STATUS";
        private static final String EXTRA_KEY                     = "com.dj.music.micmic.extra.KEY";
        private static final String EXTRA_PATH                    = "com.dj.music.micmic.extra.PATH";
        private static final String EXTRA_TIMESTAMP               = "com.dj.music.micmic.extra.TIMESTAMP";
        private static final String EXTRA_ACCEPT_HEADER           = "com.dj.music.micmic.extra.ACCEPT_HEADER";
        private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dj.music.micmic.extra.UNACCEPTABLE_MIME_TYPES";
        private static final String EXTRA_PROGRESS_BYTES          = "com.dj.music.micmic.extra.PROGRESS_BYTES";
        private static final String EXTRA_TOTAL_BYTES             = "com.dj.music.micmic.extra.TOTAL_BYTES";
    }

    /**
     * A null or empty filename is ignored. A null cache removes the name, and a second map under
     * the same name replaces the first. The registry is created here if absent, so the later null
     * check always passes.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null
                ? cacheMaps.get(filename) : null;
    }

    /// INTERNAL
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads that keep the service in the foreground. It rises only in
     * enqueueDownload and falls on each terminal event that counts as caught, and it is clamped at
     * zero. Reaching zero triggers saveCurrentCache and stopForeground(true).
     */
    private int activeDownloads = 0;
    /**
     * Name of the cache file that cache belongs to. It is empty until the first switchFile, and it
     * is sent with each download and cancel request so that replies can be matched with
     * forCurrentFile.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends. Each saver result handler loads it and clears it,
     * and loadFile also clears it when it starts loading that same name.
     */
    private String pendingFile = "";
    private long lastChangeTime = 0;
    private long lastSaveTime = 0;
    /**
     * Start time of the save in progress. It is copied to lastSaveTime only when that save reports
     * SAVED, so a change made while saving still counts. For example, a save starts at 1000, a
     * change comes at 1200 and SAVED arrives at 1500: lastSaveTime becomes 1000, which is less
     * than 1200, so the map is still unsaved.
     */
    private long saveStartTime = 0;
    /**
     * URIs with a download in flight that this service started or saw start. Every removal sets
     * the field back to null once the set is empty, so readers must check for null first, as
     * isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Saves only when the map has changed since the last successful save. startSaver further skips
     * the save if currentFile is empty or a save of that file is already running.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Static so it can take any Context. It sets a "notfound_"+filename flag in the service's
     * private preferences, which mergeAndDelete reads to skip that file. apply() writes the flag
     * in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a file already being saved. A second save of
     * the same file while one runs is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFile)) {
            final Intent pIntent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the filename, so the map is registered under that name
            // first.
            registerCache(filename, cache);
            pIntent.putExtra(Constants.EXTRA_FILENAME, filename);
            // savingFile and saveStartTime are set before the saver starts so that its result
            // broadcast matches savingFile and credits the right start time.
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, pIntent);
        }
    }

    /**
     * When no map is registered under filename, a new empty map with this service's listeners
     * becomes active, is registered and is loaded; the LOADED broadcast for the current file later
     * calls this method again, and that call takes the else branch. When a map is registered, it
     * gets the listeners, and with mergeIn set it absorbs the previously active map if that is a
     * different object. currentFile is set last, in both branches.
     */
    private void switchToFile(String filename, boolean mergeIn) {
        final AudioCacheMap existingCache = findCache(filename);
        if (existingCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            if (mergeIn && cache != null && existingCache != cache) {
                existingCache.mergeFrom(cache);
            }
            cache = existingCache;
        }
        currentFile = filename;
    }

    /**
     * Name of the save in progress, or empty. It is reset in onCreate, on every matching saver
     * result and in onDestroy; before onCreate it is null, and equals(null) simply returns false.
     */
    private String savingFile;
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created lazily. As an ArraySet it holds each URI once, even when both
     * enqueueDownload and a DOWNLOADING broadcast add the same URI.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The builder is built once and reused by both startForeground and progress updates, so each
     * update only changes its text and progress. The "audio_cache" channel id must match the
     * channel that onCreate creates on Android O and later. setOnlyAlertOnce keeps repeated
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Given to every map this service creates or adopts. A true result becomes a DELETED
     * broadcast; false becomes an ERROR for that URI whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, result) -> {
        if (result)
            broadcastDeleted(fromUri, toPath);
        else
            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
    };

    /**
     * The active map. Its initializer runs before onCreate, which replaces it when it is null or
     * EMPTY; onDestroy sets it to null, which is why the public methods check it first.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    private AudioCacheOperations.StatusListener externalListener;

    /**
     * Each status change updates lastChangeTime, so hasChangedSinceSave turns true. It then sends
     * a STATUS_CHANGE broadcast and forwards the change to externalListener when one is set.
     */
    private AudioCacheOperations.StatusListener statusListener = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(file, status);
        if (externalListener != null) externalListener.onStatusChanged(file, status);
    };

    /**
     * Sent when a map has been adopted, either by a load of the current file or by a merge;
     * EXTRA_FILENAME names the file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent when a save or a load of the named file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        final Intent pIntent = new Intent();
        pIntent.setAction(Constants.BROADCAST_CANCELLED);
        pIntent.addCategory(Intent.CATEGORY_DEFAULT);
        pIntent.putExtra(Constants.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(pIntent);
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles FileDownloader broadcasts. A reply applies to the active map only if it was
     * requested for currentFile or its URI is tracked by that map. A DOWNLOADED reply for another
     * cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Returns the text after the last '/' or, if there is none, after the last '\\'. For
         * example, "a/b/song.mp3" gives "song.mp3", "song.mp3" is returned whole and null gives
         * "". Because '/' is checked first, "x\\y/z" gives "z".
         */
        private String getFilenameFromPath(String src) {
            String dest = "";
            if (src != null) {
                int startIndex = src.lastIndexOf('/');
                if (startIndex < 0) startIndex = src.lastIndexOf('\\');
                if (startIndex >= 0)
                    dest = src.substring(startIndex + 1);
                else dest = src;
            }
            return dest;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String requestFilename = intent.getStringExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME);
            // Downloads started by enqueueDownload carry the currentFile of that moment. After a
            // switchFile, replies for the old file fail this test and fall back to
            // cache.isTracked.
            boolean forCurrentFile = requestFilename != null && requestFilename.equals(currentFile);
            if (Constants.DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                // Marks the item DOWNLOADING and adds it to pendingDownloads, so the later
                // terminal broadcast for it counts as caught.
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFile || cache.isTracked(fromUri))) {
                    final String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if (Constants.DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        // When autoplay was requested, the PendingIntent sent along with the
                        // download is fired. If it has been cancelled, the exception is ignored
                        // and the rest of the handling goes on.
                        if (intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false)) {
                            final PendingIntent pIntent = intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
                            if (pIntent != null)
                                try {
                                    pIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // | SWALLOW
                                }
                        }
                        // caught decides whether this download held one unit of activeDownloads.
                        // It must be read before the URI is removed from pendingDownloads, because
                        // isPending would be false afterwards.
                        boolean caught = false;
                        if (forCurrentFile || isPending(fromUri)) {
                            caught = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each caught download returns its unit. For example, with two downloads
                        // running, the first completion leaves 1 and keeps the foreground, and the
                        // second leaves 0, which saves the map if changed and removes the
                        // notification.
                        if (caught) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the URI is tracked in the active map. The updater
                    // gets all of the downloader's extras, which keeps the autoplay extras, plus
                    // the target cache filename, the key and the final path. Its reply arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!forCurrentFile) {
                        // Record the download in the cache file it was requested for
                        final String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                        if (toPath != null && toPath.length() > 0 &&
                                requestFilename != null && requestFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0) {
                            final Intent pIntent = new Intent(Constants.UPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) pIntent.putExtras(intent.getExtras());
                            pIntent.putExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME, requestFilename);
                            pIntent.putExtra(Constants.EXTRA_KEY, fromUri);
                            pIntent.putExtra(Constants.EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, pIntent);
                        }
                    }
                }
            }
            else if (Constants.DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFile || cache.isTracked(fromUri))) {
                    // Both byte counts default to 0 when missing and are cast to int for the
                    // notification. For example, 3,000,000 of 6,000,000 bytes shows a half-full
                    // bar.
                    long progress = intent.getLongExtra(Constants.EXTRA_PROGRESS_BYTES, 0);
                    long maximum = intent.getLongExtra(Constants.EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
                    String name = getFilenameFromPath(toPath);
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)maximum, (int)progress, false /* no indeterminate */)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated instead of a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if (Constants.DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                // A cancel does the same caught bookkeeping as a completion, but sets CANCELLED
                // and sends no broadcast of its own beyond the status change.
                final String fromUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFile || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    boolean caught = false;
                    if (forCurrentFile || isPending(fromUri)) {
                        caught = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (caught) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (Constants.DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                // Sets ERROR and then sends the service's error broadcast. A non-empty message is
                // passed to broadcastError(String); otherwise the form without an argument is
                // used, which sends an empty EXTRA_FILE.
                final String fromUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFile || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheStatus.ERROR);
                    final String errorStr = intent.getStringExtra(Constants.EXTRA_ERROR_MESSAGE);
                    if (errorStr != null && errorStr.length() > 0)
                        broadcastError(errorStr);
                    else broadcastError();
                    boolean caught = false;
                    if (forCurrentFile || isPending(fromUri)) {
                        caught = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (caught) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Only results for savingFile are handled; results for any other name are ignored. Every
     * outcome clears savingFile, which allows a new save of that file, and then starts any
     * pendingFile load, so a load never runs alongside the save that came before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Constants.SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error the
                    // map stays unsaved, and the next saveCurrentCache tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (Constants.SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if (Constants.SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles AudioCacheLoader results. A LOADED reply with MERGE_AND_DELETE folds the active map
     * into the loaded one. A plain LOADED reply for currentFile adopts the map. A LOADED reply for
     * any other file only clears loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Constants.LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path for a file other than the current one. The loaded map absorbs the
                    // active map, becomes the active map and is registered under currentFile. The
                    // source file is then deleted, flagged as not found and removed from the
                    // registry. If findCache has no map under the name, nothing happens.
                    if (intent.getBooleanExtra(Constants.EXTRA_MERGE_AND_DELETE, false)) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            final AudioCacheMap mergeCache = findCache(filename);
                            if (mergeCache != null) {
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = statusListener;
                                if (mergeCache != cache && cache != null) {
                                    mergeCache.mergeFrom(cache);
                                }
                                cache = mergeCache;
                                registerCache(currentFile, cache);

                                // The merged file is no longer needed
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of the deletion is ignored.
                                    new DeleteTask(success -> {

                                    }).execute(path);
                                }
                                // Mark it as not found so it is not merged again
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                // Marks the merged map as changed, so the next saveCurrentCache
                                // writes it out.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // switchToFile finds the map registered under this name and merges in the
                        // map that was active before. If no map is registered, it creates an empty
                        // one, and its loadFile call is skipped because loadingFile still holds
                        // this name until the line below.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFile)) pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // The load finished for a file that is no longer current, so its map is
                        // not adopted.
                        loadingFile = "";
                    }
                }
            } else if (Constants.LOADER_BROADCAST_CANCELLED.equals(action)) {
                // Only a cancel for the file being loaded is reported.
                final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (Constants.LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String requestFilename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // For a merge request, a missing file is flagged so that later mergeAndDelete
                // calls skip it. No error is broadcast, and loadingFile is not touched.
                if (intent.getBooleanExtra(Constants.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, requestFilename);
                    return;
                }
                if (requestFilename != null && requestFilename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if (Constants.LOADER_BROADCAST_ERROR.equals(action)) {
                final String requestFilename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // A failed merge load is not flagged, so a later mergeAndDelete will try the same
                // file again.
                if (intent.getBooleanExtra(Constants.EXTRA_MERGE_AND_DELETE, false)) {
                    return; // On this case just quit
                }
                if (requestFilename != null && requestFilename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file.
     * Results are keyed by EXTRA_KEY and EXTRA_PATH, not by the downloader's extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Constants.UPDATER_BROADCAST_SAVED.equals(action)) {
                final String fromUri = intent.getStringExtra(Constants.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra(Constants.EXTRA_PATH);
                    if (intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false)) {
                        final PendingIntent pIntent = intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
                        if (pIntent != null)
                            try {
                                pIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // | SWALLOW
                            }
                    }
                    // Only a URI still in pendingDownloads returns a unit of activeDownloads. A
                    // URI that the downloader receiver already removed is not counted twice, yet
                    // DOWNLOADED is broadcast either way.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(fromUri, toPath);
                }
            }
            else if (Constants.UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(Constants.EXTRA_KEY);
                // A cancel or an error from the updater only releases the pending URI and its
                // unit; it sends no broadcast to the app.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if (Constants.UPDATER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(Constants.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file on disk, or has
     * had its download started. It returns false when there is no map, when the URI is empty or
     * when no network is available. The counter is raised and the foreground entered before these
     * checks, and each path that starts no download gives the unit back. For example, a cache hit
     * starting from 0 goes to 1 and back to 0, then saves if changed and stops the foreground.
     */
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A repeat request for a URI in flight adds no second unit.
        if (isPending(fromUri)) return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Each call posts the notification again under the same id, with empty text until progress
        // arrives.
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached entry counts only if its file still exists. If the file
            // is missing, a new download starts.
            if (!overwrite && cache.isInCache(fromUri)) {
                String toPath = cache.getCachePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // The item is marked QUEUED, the cache directory is created and the temp path is
                // stored before getCachePath is read for the target path.
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String tempPath = cache.getTempPath(fromUri);
                cache.setPath(fromUri, tempPath);
                Intent dIntent = new Intent(this, FileDownloader.class);
                dIntent.putExtra(Constants.EXTRA_FROM_URI, fromUri);
                dIntent.putExtra(Constants.EXTRA_TO_PATH, cache.getCachePath(fromUri));
                dIntent.putExtra(Constants.EXTRA_ACCEPT_HEADER, "audio/*");
                dIntent.putExtra(Constants.EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the current file, so replies that arrive after a
                // switchFile can still be matched by forCurrentFile or sent on to the updater.
                dIntent.putExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                dIntent.putExtra(Constants.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (intent != null)
                    dIntent.putExtra(Constants.EXTRA_AUTOPLAY_INTENT, intent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                dIntent.putExtra(Constants.EXTRA_OVERWRITE, false);
                ArrayList<String> badSet = new ArrayList<>();
                badSet.add("text/html");
                dIntent.putStringArrayListExtra(Constants.EXTRA_UNACCEPTABLE_MIME_TYPES, badSet);
                startService(dIntent);
                addPending(fromUri);
                return true;
            }
        }
        // Reached for a null map, an empty URI or no network: the unit taken above is given back
        // and false is returned.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
        return false;
    }

    /**
     * False when the set is null, which covers the case of no downloads in flight.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /// PUBLIC
    public void switchFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (cache != null) {
                if (newFilename.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(newFilename, true);
                    return;
                }
                registerCache(currentFile, cache);
                saveFile(currentFile);
            }
            switchToFile(newFilename, false);
        }
    }

    /**
     * Skips files flagged as not found and the current file. Otherwise it asks the loader for the
     * file with MERGE_AND_DELETE; the result is handled in AudioCacheLoaderReceiver, and the
     * active file does not change.
     */
    public void mergeAndDelete(String newFilename) {
        if (newFilename.length() > 0) {
            boolean noMerge = false;
            if (newFilename != null && newFilename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    noMerge =
                            sharedPreferences.getBoolean("notfound_" + newFilename, false);
                }
            }
            if (!noMerge && !newFilename.equals(currentFile)) {
                final Intent pIntent = new Intent(this, AudioCacheLoader.class);
                pIntent.putExtra(Constants.EXTRA_FILENAME, newFilename);
                pIntent.putExtra(Constants.EXTRA_MERGE_AND_DELETE, true); // Don't switch, only load new map and delete it, cache still active
                startService(pIntent);
            }
        }
    }

    /**
     * A second request for the file already being loaded is dropped. loadingFile is set before the
     * loader starts so that its result can be matched.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent pIntent = new Intent(this, AudioCacheLoader.class);
            pIntent.putExtra(Constants.EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(pIntent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }
    /**
     * Empty after onCreate and null before it; cleared when a load finishes, is cancelled or
     * fails.
     */
    private String loadingFile;

    /**
     * Shorthand for a download without overwrite or autoplay.
     */
    public boolean queueDownload(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    public boolean isTracked(String fromUri) {
        // After onDestroy, these lookups return false, CacheItem.empty() or "" instead of touching
        // a map.
        return cache != null ? cache.isTracked(fromUri) : false;
    }

    public boolean isInCache(String fromUri) {
        return cache != null ? cache.isInCache(fromUri) : false;
    }

    public CacheItem getCacheItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public String getCachePath(String fromUri) {
        return cache != null ? cache.getCachePath(fromUri) : "";
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's reply comes back as
     * DOWNLOADER_BROADCAST_CANCELLED, which sets the CANCELLED status and returns the unit.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                final Intent dIntent = new Intent(Constants.DOWNLOADER_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                dIntent.putExtra(Constants.EXTRA_FROM_URI, fromUri);
                dIntent.putExtra(Constants.EXTRA_TIMESTAMP, System.currentTimeMillis());
                dIntent.putExtra(Constants.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(dIntent);
            }
        }
    }

    /**
     * Requires a map, a non-empty URI and an available network, as coded. It returns true for any
     * cached item. When the file exists, it is deleted in the background, and the item is then
     * marked incomplete and READY with a DELETED broadcast, or an ERROR if the deletion failed.
     * When the file is already gone, the item is reset at once with no broadcast. It returns false
     * when the item is not in the cache.
     */
    public boolean deleteCached(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()) {
            if (cache.isInCache(fromUri)) {
                final String path = cache.getCachePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new DeleteTask(success -> {
                            if (success)
                            {
                                cache.setComplete(fromUri, false);
                                cache.setStatus(fromUri, CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }).execute(path);
                        return true;
                    } else {
                        cache.setComplete(fromUri, false);
                        cache.setStatus(fromUri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Set in onCreate; every broadcast method and receiver registration depends on it.
     */
    LocalBroadcastManager broadcaster;

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(Constants.EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcast);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(Constants.EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcast);
    }

    void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string.
        broadcast.putExtra(Constants.EXTRA_STATUS, status.name());
        broadcast.putExtra(Constants.EXTRA_FILE, fromUri);
        broadcaster.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(Constants.EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(Constants.EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Error broadcast with a message and the affected item in EXTRA_FILE.
     */
    void broadcastErrorFor(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(Constants.EXTRA_FILE, file);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Error with no details: EXTRA_FILE is empty and there is no message.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FILE, "");
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Puts its argument in EXTRA_FILE. The downloader error handler passes the error message here.
     */
    void broadcastError(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FILE, file);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent only after a save of savingFile reports success.
     */
    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Constants.BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Constants.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        // Forwards to the active map; ignored after onDestroy.
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public void setComplete(String fromUri, boolean complete) {
        if (cache != null) cache.setComplete(fromUri, complete);
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    /// SERVICE BASE
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache" /* id */,
                                            getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // AudioCacheMap.EMPTY is swapped for a new map here, so the statusListener set below goes
        // on an instance owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);

        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter localFilter = new IntentFilter(Constants.DOWNLOADER_BROADCAST_DOWNLOADED);
            localFilter.addAction(Constants.DOWNLOADER_BROADCAST_DOWNLOADING);
            localFilter.addAction(Constants.DOWNLOADER_BROADCAST_PROGRESS);
            localFilter.addAction(Constants.DOWNLOADER_BROADCAST_CANCELLED);
            localFilter.addAction(Constants.DOWNLOADER_BROADCAST_ERROR);
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, localFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter localFilter =
                    new IntentFilter(Constants.SAVER_BROADCAST_SAVED);
            localFilter.addAction(Constants.SAVER_BROADCAST_CANCELLED);
            localFilter.addAction(Constants.SAVER_BROADCAST_ERROR);
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, localFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter localFilter =
                    new IntentFilter(Constants.LOADER_BROADCAST_LOADED);
            localFilter.addAction(Constants.LOADER_BROADCAST_FILE_NOT_FOUND);
            localFilter.addAction(Constants.LOADER_BROADCAST_CANCELLED);
            localFilter.addAction(Constants.LOADER_BROADCAST_ERROR);
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, localFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter localFilter =
                    new IntentFilter(Constants.UPDATER_BROADCAST_SAVED);
            localFilter.addAction(Constants.UPDATER_BROADCAST_CANCELLED);
            localFilter.addAction(Constants.UPDATER_BROADCAST_ERROR);
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, localFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (!action.equals(Constants.ACTION_START)) {
            if (Constants.ACTION_SAVE_CACHE.equals(action)) {
                 String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                 if ((filename == null || filename.length() == 0) && currentFile != null
                        && currentFile.length() > 0) filename = currentFile;
                boolean onlyIfChanged = intent.getBooleanExtra(Constants.EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    saveFile(filename);
                }
            }
            else if (Constants.ACTION_LOAD_CACHE.equals(action)) {
                 String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                 if ((filename == null || filename.length() == 0) && currentFile != null
                        && currentFile.length() > 0) filename = currentFile;
                loadFile(filename);
            }
            else if (Constants.ACTION_SET_ITEM.equals(action)) {
                // Nothing to do here
            }
            else if (Constants.ACTION_DOWNLOAD.equals(action)) {
                String fromUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(Constants.EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false);
                PendingIntent pIntent = intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
                enqueueDownload(fromUri, overwrite, autoplay, pIntent);
            }
            else if (Constants.ACTION_DELETE.equals(action)) {
                String path = intent.getStringExtra(Constants.EXTRA_FROM_URI);
                deleteCached(path);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
