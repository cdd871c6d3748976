/*
 * Checks each screen's playlist manager service by handing it LOAD, EXPAND, SAVE and CANCEL
 * intents through Host.handle and recording the local broadcasts it answers with. Each run gets
 * the manager's static playlist setter and getter and its four resource arrays: files, titles,
 * descriptions and track types. send clears the broadcasts, runs the work and reduces each
 * broadcast to its name plus any STATUS extra. status reads the STATUS the manager keeps in its
 * preferences.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each screen's playlist manager, through its LOAD, EXPAND, SAVE and CANCEL intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extras share one prefix for both managers, while the action names carry the screen's
     * name.
     */
    private static final String EXTRA = "com.dj.music.micmic.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The two managers expose their playlist through differently named static methods, so each
        // run gets its own setter and getter.
        Consumer<Playlist> set528831 = Audio528831_PlaylistManager::setLoadedPlaylist;
        Supplier<Playlist> get528831 = Audio528831_PlaylistManager::getLoadedPlaylist;
        Consumer<Playlist> set528337 = Audio528337_PlaylistManager::setCurrent;
        Supplier<Playlist> get528337 = Audio528337_PlaylistManager::getCurrent;
        return Arrays.asList(
                new Object[]{"Audio528831", set528831, get528831, new int[]{R.array.Audio528831_track_files,
                        R.array.Audio528831_track_titles, R.array.Audio528831_track_descriptions, R.array.Audio528831_track_types}},
                new Object[]{"Audio528337", set528337, get528337, new int[]{R.array.Audio528337_track_files,
                        R.array.Audio528337_track_titles, R.array.Audio528337_track_descriptions, R.array.Audio528337_track_types}});
    }

    private final Host host = new Host();
    private final String screen;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final int[] arrays;
    private final Service manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist, int[] arrays) {
        this.screen = screen;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.arrays = arrays;
        // The manager comes from Host.service, the same instance Host delivers to.
        this.manager = host.service("com.dj.music.micmic." + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // An intent filter matches only if every category of the intent is in the filter, so
        // broadcasts carrying CATEGORY_DEFAULT still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.dj.music.micmic." + screen + ".PlaylistManager.";
    }

    /** Hands the manager an intent and returns the names of the broadcasts it sends. */
    private List<String> send(Intent intent) {
        broadcasts.clear();
        Host.handle(manager, intent);
        host.run();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Both prefixes are cut off. For example, an ERROR broadcast with status ERROR_SAVING
            // becomes "ERROR ERROR_SAVING".
            names.add(broadcast.getAction().substring(prefix().length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /**
     * The file name travels as an extra. CANCEL is sent with null and SAVE with an empty name.
     */
    private Intent intent(String action, String fileName) {
        return new Intent(prefix() + "action." + action, null, host.app, manager.getClass())
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private String status() {
        return host.app.getSharedPreferences("com.dj.music.micmic." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    @Test
    public void loadsExpandsAndSaves() throws Exception {
        // No file exists yet, so the list is not loaded and the stored status is NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(intent("LOAD", "list.json")));
        assertEquals("NOT_FOUND", status());
        // A file that cannot be read is an error, not a cancel.
        host.app.openFileOutput("list.json", Context.MODE_PRIVATE).close();
        // An empty file exists but can't be read as a playlist, so the load reports ERROR_LOADING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(intent("LOAD", "list.json")));

        // A list built with only its id set stands for the list before expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.playlistId = screen + "/list";
        setPlaylist.accept(builder.build());
        // A track of the list waits in the player until the list is expanded.
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                .putExtra("com.dj.music.micmic.extra.TRACK_INDEX", 0).putExtra("com.dj.music.micmic.extra.PLAYLIST_ID", screen + "/list")
                .putExtra("com.dj.music.micmic.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, new Intent("none"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The four extras name the resource arrays to fill the list from. SAVE_AFTER_EXPANDING
        // makes the manager save right after, so two broadcasts come in that order.
        Intent expand = intent("EXPAND", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand));
        assertEquals("SAVED", status());
        Playlist expanded = getPlaylist.get();
        assertEquals(screen + "/list", expanded.id);
        // The player holds the very list object the manager expanded.
        assertSame(expanded, host.audioService.getPlaylist());
        // Only the first title is compared with the titles array.
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(arrays[1])).subList(0, 1),
                PlaylistTest.titles(expanded).subList(0, 1));

        // With the manager's list cleared, LOAD must read the file just saved, which counts as
        // FRESH.
        setPlaylist.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(intent("LOAD", "list.json")));
        assertEquals("FRESH", status());
        assertTrue(getPlaylist.get().isSamePlaylist(expanded) && getPlaylist.get().hasSameOrder(expanded));

        // After 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS, so the load is refused
        // as STALE.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                send(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        // An empty file name fails the save with ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING"), send(intent("SAVE", "")));
        setPlaylist.accept(null);
        // With no list loaded, EXPAND fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), send(intent("EXPAND", "list.json")));
    }

    @Test
    public void aCancelStopsTheExpansion() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.playlistId = screen + "/list";
        setPlaylist.accept(builder.build());
        Playlist shell = getPlaylist.get();
        // The cancel itself sends no broadcast. The EXPAND after it ends with CANCELLED_EXPANDING
        // and leaves the unexpanded list in place.
        assertEquals(List.of(), send(intent("CANCEL", null)));
        List<String> sent = send(intent("EXPAND", "list.json")
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), sent);
        assertSame(shell, getPlaylist.get());
    }
}
