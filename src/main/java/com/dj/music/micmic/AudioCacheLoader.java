/*
 * Handles each load request on the IntentService's one worker thread, one request at a time. load
 * reads and parses the file, and the map goes to AudioCacheService under the same filename. A
 * local broadcast whose action ends in the outcome then says which file it was and echoes the
 * merge flag, so the receiver decides what to do with the loaded map.
 */
package com.dj.music.micmic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache file FILENAME from the app's files, registers its map under that name,
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix shared with AudioCacheSaver and AudioCacheUpdater, so extras put by one are read back
     * under the same keys by another.
     */
    private static final String EXTRA = "com.dj.music.micmic.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try {
            // openFileInput throws FileNotFoundException, a kind of IOException, which passes to
            // the caller unchanged.
            return AudioCacheMap.fromJson(ShoutcastInfoTask.read(context.openFileInput(filename)));
        }
        catch (JSONException e) {
            // A parse failure becomes an IOException, so callers handle a corrupt file and a read
            // error the same way.
            throw new IOException("Unreadable audio cache file " + filename, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // Registers only on success; a missing or unreadable file registers nothing.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dj.music.micmic.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // False when the request carried no flag.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
