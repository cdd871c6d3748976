/*
 * Drives the context-menu entries of the Audio528337 screen against a local web server, then
 * checks the cache record, the copy on disk and the player. Each test gets a fresh Host and a
 * saved playlist with an asset at row 0 and a remote song at row 1. The song's uri comes from the
 * server. The server is closed after each test. Menus are read by their shown labels, and the
 * record is looked up by the song's uri.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Downloads of a remote track from a row's context menu, through the audio cache. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The song the server serves. Only its length, 50000 bytes, is checked against the downloaded
     * copy.
     */
    static final byte[] SONG = new byte[50000];

    private final Host host = new Host();
    private final WebServer web;
    private final String song;

    /**
     * Row 1 takes its uri from the server, so the server must exist before the playlist is saved.
     * Saving here, before any launch, lets the screen find the list when a test opens it.
     */
    public DownloadTest() throws Exception {
        web = new WebServer().put("/song.mp3", "audio/mpeg", SONG);
        song = web.url("/song.mp3");
        host.savePlaylist528337(new AudioItem("intro.wav", "Intro", "A tone.", AudioItem.TrackType.ASSET),
                new AudioItem(song, "Song", "A remote song.", AudioItem.TrackType.REMOTE));
    }

    @After
    public void closeServer() {
        web.close();
    }

    /**
     * The menu is built fresh on each call, so a check made after an action sees the entries that
     * the row's new state produces.
     */
    static List<String> menu(Activity screen, int row) {
        ContextMenuBuilder menu = Host.contextMenu(screen, row);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(menu.getItem(i).getTitle().toString());
        }
        return labels;
    }

    /**
     * The cache's record for the song, fetched again by its uri each time, so each assertion reads
     * the record as it stands then.
     */
    private CacheItem record() {
        return host.cacheService.getCacheItem(song);
    }

    @Test
    public void downloadsATrackAndDeletesTheCopy() throws Exception {
        Activity screen = host.launch(Audio528337.class);
        // Only the remote row offers downloads. Row 0 is an asset and has no Download entry.
        assertTrue(menu(screen, 1).containsAll(List.of("Download", "Download and play")));
        assertFalse(menu(screen, 0).contains("Download"));
        // choose runs the main thread, the background work and the started services until idle, so
        // the download has finished when it returns.
        host.choose(screen, 1, R.string.audio_context_menu_download);
        assertTrue(record().complete);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, record().state);
        // The copy on disk must be as long as the served song: 50000 bytes.
        assertTrue(Files.readAllBytes(new File(record().cacheFile).toPath()).length == SONG.length);
        assertEquals("audio/*", web.accept("/song.mp3"));
        // The cache's record is saved in its file.
        assertTrue(AudioCacheLoader.load(host.app, "audio_cache.dat").isInCache(song));
        assertTrue(menu(screen, 1).contains("Delete download"));
        assertFalse(menu(screen, 1).contains("Download"));

        // The path is kept before the delete, so the file can still be checked once the record has
        // changed.
        String copy = record().cacheFile;
        host.choose(screen, 1, R.string.audio_context_menu_delete);
        assertFalse(new File(copy).exists());
        assertFalse(record().complete);
        // A deleted download leaves the record READY and not complete, and the row offers Download
        // again.
        assertEquals(CacheItem.CacheStatus.READY, record().state);
        assertTrue(menu(screen, 1).contains("Download"));
    }

    @Test
    public void downloadAndPlayLoadsTheListAndPlaysTheDownloadedCopy() {
        Activity screen = host.launch(Audio528337.class);
        // Launching Audio528831 leaves the player on its track Tone A, so Download and play must
        // switch the player to this screen's list.
        host.launch(Audio528831.class);
        assertEquals("Tone A", host.audioService.getTrackTitle());
        host.choose(screen, 1, R.string.audio_context_menu_download_and_play);
        assertTrue(record().complete);
        // Host records each delivered intent by its action. The player's list comes from a LOAD
        // handed to this screen's playlist manager.
        assertTrue(host.delivered.contains("com.dj.music.micmic.Audio528337.PlaylistManager.action.LOAD"));
        assertTrue(host.audioService.isPlaying());
        assertEquals(song, host.audioService.getCurrentItem().uri);
        assertEquals("Audio528337/playlist_968851_591227_528337", host.audioService.getPlaylist().id);
        // Not streaming: the downloaded copy is what plays.
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancelsADownloadThatRuns() throws Exception {
        // The server holds the song back by 1000, so the download is still running when the cancel
        // is chosen.
        web.delay("/song.mp3", 1000);
        Activity screen = host.launch(Audio528337.class);
        // Unlike choose, chooseOnly and start hand the work over without running it to the end.
        // waitFor then polls until the record turns DOWNLOADING.
        Host.chooseOnly(screen, 1, R.string.audio_context_menu_download);
        host.start();
        Host.waitFor(() -> record().state == CacheItem.CacheStatus.DOWNLOADING);
        assertFalse(menu(screen, 1).contains("Download"));
        // The cancel arrives while the download runs. Afterwards neither the copy nor its .part
        // file may remain.
        host.choose(screen, 1, R.string.audio_context_menu_cancel_download);
        assertEquals(CacheItem.CacheStatus.CANCELLED, record().state);
        assertFalse(record().complete);
        assertFalse(new File(record().cacheFile).exists());
        assertFalse(new File(record().cacheFile + ".part").exists());
        assertTrue(menu(screen, 1).contains("Download"));
    }

    @Test
    public void pausesStopsAndResetsTheCurrentRowFromItsMenu() {
        Activity screen = host.launch(Audio528337.class);
        // The track is downloaded before it is played, so playback uses the copy.
        host.choose(screen, 1, R.string.audio_context_menu_download);
        host.choose(screen, 1, R.string.audio_context_menu_play);
        // 2000 ms of playback pass. The pause must store at least that much as the record's
        // progress.
        host.play(2000);
        host.choose(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(host.audioService.isPaused());
        assertTrue(record().progress >= 2000);
        // Reset clears both the record's progress and the player's position to 0.
        host.choose(screen, 1, R.string.audio_context_menu_reset_position);
        assertEquals(0, record().progress);
        assertEquals(0, host.audioService.getCurrentPosition());
        host.choose(screen, 1, R.string.audio_context_menu_resume);
        assertTrue(host.audioService.isPlaying());
        host.choose(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(host.audioService.isStopped());

        // Played again, a track starts where its playback was left.
        host.choose(screen, 1, R.string.audio_context_menu_play);
        // Row 1 reaches 1500 ms and is paused, then row 0 plays. Playing row 1 again must resume
        // it from at least 1500, not from 0.
        host.play(1500);
        host.choose(screen, 1, R.string.audio_context_menu_pause);
        host.choose(screen, 0, R.string.audio_context_menu_play);
        host.choose(screen, 1, R.string.audio_context_menu_play);
        assertTrue(host.audioService.getCurrentPosition() >= 1500);
    }

    @Test
    public void anotherRowsMenuLeavesThePlayingTrackAlone() {
        Activity screen = host.launch(Audio528337.class);
        host.choose(screen, 1, R.string.audio_context_menu_download);
        host.choose(screen, 1, R.string.audio_context_menu_play);
        host.play(1500);
        host.choose(screen, 1, R.string.audio_context_menu_pause);
        // Row 0 now plays, so row 1's menu no longer offers Pause or Stop.
        host.choose(screen, 0, R.string.audio_context_menu_play);
        host.play(2000);
        assertFalse(menu(screen, 1).contains("Pause"));
        assertFalse(menu(screen, 1).contains("Stop"));
        // Resetting row 1 clears only its record. The playing row 0 keeps going past 2000 ms.
        host.choose(screen, 1, R.string.audio_context_menu_reset_position);
        assertEquals(0, record().progress);
        assertTrue(host.audioService.isPlaying());
        assertTrue(host.audioService.getCurrentPosition() >= 2000);
    }
}
