/*
 * Tests AudioCacheService by starting it with intents and calling its cache methods, then checking
 * results after host.run(). A WebServer serves a real track at song.mp3 and an HTML page at
 * page.mp3, and counts hits per path. A local receiver records, in order, each broadcast's short
 * name, such as "SAVED". The constructor starts the service and switches it to audio_cache.dat
 * before any test runs. The tests check downloading and deleting, saving and reloading, changes
 * made during a save, merging an old cache file, and which cache file a download is recorded in.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService through its intents and binder calls, with its downloader, saver, loader and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.dj.music.micmic.AudioCache.";

    private final Host host = new Host();
    private final WebServer web;
    private final String song;
    private final List<String> broadcasts = new ArrayList<>();

    public AudioCacheServiceTest() throws Exception {
        // page.mp3 has a track's name but is served as text/html, so the service is given a page
        // that is not audio.
        web = new WebServer().put("/song.mp3", "audio/mpeg", DownloadTest.SONG)
                .put("/page.mp3", "text/html", "<html><body>Not a track</body></html>");
        song = web.url("/song.mp3");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Broadcasts sent with CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", so
                // "com.dj.music.micmic.AudioCache.broadcast.SAVED" is stored as "SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
        host.app.startService(new Intent(PREFIX + "action.START", null, host.app, AudioCacheService.class));
        host.cacheService.switchFile("audio_cache.dat");
        host.run();
    }

    @After
    public void closeServer() {
        // Stops the server after each test, because every test instance starts its own.
        web.close();
    }

    /**
     * Clears the recorded broadcasts first, so the list returned holds only what this request
     * caused. The list is the same shared object, so the next send clears it too.
     */
    private List<String> send(String action, String fromUri) {
        broadcasts.clear();
        host.app.startService(new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.dj.music.micmic.extra.FROM_URI", fromUri));
        host.run();
        return broadcasts;
    }

    @Test
    public void downloadsAndDeletesThroughItsIntentsAndRefusesAPage() throws Exception {
        // Once no download is left, the cache is saved.
        assertEquals(List.of("DOWNLOADED", "SAVED"), send("DOWNLOAD", song));
        String copy = host.cacheService.getCachePath(song);
        assertArrayEquals(DownloadTest.SONG, Files.readAllBytes(new File(copy).toPath()));
        assertTrue(host.cacheService.isInCache(song));
        assertEquals("ALREADY_IN_CACHE", send("DOWNLOAD", song).get(0));
        // Only one hit shows that the second request was answered from the cache without fetching.
        assertEquals(1, web.hits("/song.mp3"));

        String page = web.url("/page.mp3");
        // The HTML response is refused: the item is marked ERROR and no file is kept at its cache
        // path.
        assertEquals("ERROR", send("DOWNLOAD", page).get(0));
        assertEquals(CacheItem.CacheStatus.ERROR, host.cacheService.getCacheItem(page).state);
        assertFalse(host.cacheService.isInCache(page));
        assertFalse(new File(host.cacheService.getCachePath(page)).exists());

        assertEquals("DELETED", send("DELETE", song).get(0));
        assertFalse(new File(copy).exists());
        assertFalse(host.cacheService.isInCache(song));
    }

    @Test
    public void savesAndLoadsItsCacheFile() throws Exception {
        send("DOWNLOAD", song);
        host.cacheService.setProgress(song, 1234);
        // A save with no URI produces SAVED alone, and the file read back holds the progress value
        // set directly.
        assertEquals(List.of("SAVED"), send("SAVE_CACHE", null));
        assertEquals(1234, AudioCacheLoader.load(host.app, "audio_cache.dat").getItem(song).progress);

        // Another process loads the file back when it switches to it.
        Host again = new Host();
        // This is a fresh Host with its own service, so what it knows of the song comes from the
        // file.
        again.cacheService.switchFile("audio_cache.dat");
        again.run();
        assertTrue(again.cacheService.isInCache(song));
        assertEquals(1234, again.cacheService.getCacheItem(song).progress);
        // LOAD_CACHE takes in what the file holds now; where both have a track, the newer record in use wins.
        AudioCacheMap changed = AudioCacheLoader.load(again.app, "audio_cache.dat");
        // other.mp3 exists only in the file. The song's progress in the file is changed to 5,
        // while the service still holds 1234.
        changed.setProgress("http://127.0.0.1/other.mp3", 99);
        changed.setProgress(song, 5);
        AudioCacheSaver.save(again.app, "audio_cache.dat", changed);
        again.app.startService(new Intent(PREFIX + "action.LOAD_CACHE", null, again.app, AudioCacheService.class));
        again.run();
        assertEquals(99, again.cacheService.getCacheItem("http://127.0.0.1/other.mp3").progress);
        assertEquals(1234, again.cacheService.getCacheItem(song).progress);
    }

    @Test
    public void aChangeWhileTheCacheIsSavingIsSavedNextTime() throws Exception {
        host.app.startService(new Intent(PREFIX + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.start();
        // The short sleep lets the first save start before the song is marked QUEUED, so the
        // change happens during the save.
        Thread.sleep(5);
        host.cacheService.setStatus(song, CacheItem.CacheStatus.QUEUED);
        host.run();
        broadcasts.clear();
        host.app.startService(new Intent(PREFIX + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.dj.music.micmic.extra.ONLY_IF_CHANGED", true));
        host.run();
        // A save with ONLY_IF_CHANGED still happens, so the change made during the first save was
        // not counted as saved.
        assertEquals(List.of("SAVED"), broadcasts);
    }

    @Test
    public void mergesAnOldCacheFileOnceAndDeletesIt() throws Exception {
        // The old-format map holds one complete entry and is saved under the old file name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://127.0.0.1/old.mp3", "/old.mp3");
        old.setComplete("http://127.0.0.1/old.mp3", true);
        AudioCacheSaver.save(host.app, "Audio528337_cache.dat", old);
        host.cacheService.mergeAndDelete("Audio528337_cache.dat");
        host.run();
        assertTrue(host.cacheService.isInCache("http://127.0.0.1/old.mp3"));
        // After the merge, the old entry is in the current cache and the old file is gone.
        assertFalse(host.app.getFileStreamPath("Audio528337_cache.dat").exists());
        host.delivered.clear();
        host.cacheService.mergeAndDelete("Audio528337_cache.dat");
        host.run();
        // The second merge finds no file, so AudioCacheLoader is not among what host.delivered
        // recorded.
        assertFalse(host.delivered.contains(AudioCacheLoader.class.getName()));
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasAskedFor() throws Exception {
        Intent play = new Intent(host.audioService.getPlayAction(), null, host.app, AudioService.class);
        host.cacheService.switchFile("a.dat");
        host.run();
        // The play intent is wrapped as a PendingIntent and passed with the download request.
        host.cacheService.enqueueDownload(song, false, true, PendingIntent.getService(host.app, 1, play, 0));
        // Switches to b.dat before the download runs, so the download finishes after the switch.
        host.cacheService.switchFile("b.dat");
        host.delivered.clear();
        broadcasts.clear();
        host.run();
        assertTrue(host.delivered.contains("com.dj.music.micmic.AudioCacheUpdater.action.SET_DOWNLOADED"));
        // The download is recorded in a.dat, the file in use when it was asked for, and the
        // service, now on b.dat, does not track it.
        assertTrue(AudioCacheLoader.load(host.app, "a.dat").isInCache(song));
        assertFalse(host.cacheService.isTracked(song));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The autoplay extras came back with the updater's broadcast.
        assertTrue(host.delivered.contains(host.audioService.getPlayAction()));
    }
}
