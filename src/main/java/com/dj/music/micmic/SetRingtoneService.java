/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the prefixed
 * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras and calls setSound. It then sends the outcome
 * as a local broadcast, with the type echoed back. setSound opens the source stream and works out
 * a MIME type from the file extension. It then finds or creates the media store row for that name
 * and folder, streams the bytes into it, and only then makes the row the default sound. Only an
 * IOException becomes an ERROR broadcast; any other exception propagates.
 */
package com.dj.music.micmic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types). It copies the track, a bundled asset or a downloaded copy, through the
 * media store into the shared storage folder for that type, and sets it with RingtoneManager. It broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dj.music.micmic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item must be present, because setSound reads it with no null check.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE when the extra is absent.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_URI", sound.toString());
        }
        catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Every category on a broadcast must also be listed in the receiver's filter. A receiver
        // must therefore list CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is added on success and on error, so a receiver knows which sound the result
        // refers to.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            name = new File(item.uri).getName();
        } else {
            // Anything other than an asset must already be in the audio_cache.dat cache. If it is
            // not, the FileNotFoundException, which is an IOException, becomes an ERROR broadcast.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            if (cache == null || !cache.isInCache(item.uri)) {
                throw new FileNotFoundException(item.title + " is not downloaded");
            }
            String path = cache.getCachePath(item.uri);
            in = new FileInputStream(path);
            name = new File(path).getName();
        }
        // Any type other than ringtone or notification, such as TYPE_ALARM, goes to the Alarms
        // folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // The MIME type comes from the file name's extension; for example, "song.mp3" gives
        // audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType == null) {
            // The input stream is closed before throwing, because the finally block further down
            // does not cover this exit.
            in.close();
            throw new IOException("Unknown audio type of " + name);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The trailing slash matches the string used in the query below, so an earlier copy is
        // found by exact comparison.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true for the chosen type. IS_MUSIC is false, so the
        // copy is not listed among music tracks.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A copy set before is written over, not listed twice.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound = null;
        Cursor copies = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{name, directory + "/"}, null);
        if (copies != null) {
            // Only the first matching row is reused and updated.
            if (copies.moveToFirst()) {
                sound = ContentUris.withAppendedId(table, copies.getLong(0));
                resolver.update(sound, values, null, null);
            }
            copies.close();
        }
        // Inserts a row when no earlier copy was found or the query returned no cursor; insert
        // itself may return null.
        if (sound == null) {
            sound = resolver.insert(table, values);
        }
        // Mode "wt" truncates the file. A shorter new track written over a longer earlier copy
        // therefore leaves no stale tail.
        OutputStream out = sound != null ? resolver.openOutputStream(sound, "wt") : null;
        if (out == null) {
            in.close();
            throw new IOException("The media store did not take " + name);
        }
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            // Both streams close even if a read or write throws, and then the default is not set.
            out.close();
            in.close();
        }
        // This runs only after the whole copy has succeeded, so the default is never pointed at a
        // partly written file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return sound;
    }
}
