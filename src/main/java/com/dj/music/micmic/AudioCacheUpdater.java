/*
 * Acts only on SET_DOWNLOADED requests. It takes the map from AudioCacheService when that file is
 * open there, so the change lands in the live map as well. Otherwise it reads the map from disk,
 * and starts an empty one when no file exists. The setters record the path, completion and
 * DOWNLOADED status, then AudioCacheSaver.save writes the file.
 */
package com.dj.music.micmic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: KEY downloaded to PATH) in the audio cache file
 * AUDIO_CACHE_FILENAME, which may not be the one the cache service has open, and broadcasts SAVED
 * with the request's extras, its autoplay ones among them, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.dj.music.micmic.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here, with no broadcast.
        if (!"com.dj.music.micmic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    // A file that exists but cannot be parsed throws IOException; the request ends
                    // in ERROR and the file is not overwritten.
                    cache = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e) {
                    // With no file yet, the download is recorded in a fresh map, which save then
                    // writes as a new file.
                    cache = new AudioCacheMap(null);
                }
            }
            // setPath also deletes a different file recorded earlier for this key.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setComplete(key, true);
            // A map found in AudioCacheService calls its status listener, if it has one; a map
            // read from disk here has none.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.dj.music.micmic.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the receiver gets back the KEY, PATH and autoplay
        // extras it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
