/*
 * Writes out a map that AudioCacheService holds in memory for the named file. A save therefore
 * needs that map to be registered first; when none is, the service reports ERROR and leaves the
 * file alone. The service goes to the foreground with a quiet notification before it works. Its
 * static startForeground and save also serve AudioCacheUpdater.
 */
package com.dj.music.micmic;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the audio cache map registered under FILENAME to the file of that name in the app's
 * files, and broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.dj.music.micmic.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started as a foreground service shows the audio cache's quiet notification. */
    static void startForeground(Service service) {
        // On Android 8 and later the notification goes to the channel with id audio_cache;
        // setOnlyAlertOnce keeps an update of the same notification from alerting again.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
        // The notification id is one fixed resource id, so the saver and the updater show the same
        // notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    /** Written beside the file and then moved over it, so a reader never sees half a file. */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits beside the real one, so renameTo moves it within the same
        // folder.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            // The whole map becomes one JSON string, written as UTF-8.
            out.write(cache.toJson().getBytes("UTF-8"));
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        finally {
            // Runs on every path; a failure before the rename leaves the real file as it was.
            out.close();
        }
        // A false result from renameTo is turned into an IOException, so the caller broadcasts
        // ERROR.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground before the first request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // Stays ERROR when no map is registered under the name or when the write fails.
        String result = "ERROR";
        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dj.music.micmic.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
