/*
 * Checks how the two screens obtain their playlists by watching the actions the Host records as
 * delivered and the rows each screen shows. managerActions filters host.delivered down to the
 * actions that carry the manager's prefix and strips that prefix, so a test can assert an ordered
 * list such as LOAD then EXPAND. The podcast-and-radio screen should expand only when it has no
 * saved list or when refresh is chosen; the tones screen builds its rows with no manager action.
 * Each test gets a fresh Host through the field initialiser.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How each screen gets its playlist: inline, or through its manager, saved and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * The prefix shared by every manager action; managerActions removes it so assertions compare
     * short names.
     */
    private static final String MANAGER = "com.dj.music.micmic.Audio528337.PlaylistManager.action.";

    private final Host host = new Host();

    /**
     * Keeps delivery order and drops anything without the prefix, so a delivered prefix plus
     * "LOAD" becomes "LOAD"; an action delivered twice appears twice.
     */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (String action : host.delivered) {
            if (action.startsWith(MANAGER)) {
                actions.add(action.substring(MANAGER.length()));
            }
        }
        return actions;
    }

    @Test
    public void podcastAndRadioExpandsItsListOnceAndThenShowsTheSavedOne() throws Exception {
        Activity first = host.launch(Audio528337.class);
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        // The first expansion leaves its result on disk under this name, and later launches read
        // it.
        assertTrue(host.app.getFileStreamPath("Audio528337_playlist.json").exists());
        assertEquals(List.of("Intro", "Example Radio"), ScreensTest.rowTitles(first));

        // Launched again within a day, it shows the saved list and expands nothing.
        host.savePlaylist528337(new AudioItem("intro.wav", "Saved track", "", AudioItem.TrackType.ASSET));
        // Clearing the record means the assertions below see only what the second launch
        // delivered.
        host.delivered.clear();
        Activity second = host.launch(Audio528337.class);
        assertEquals(List.of("Saved track"), ScreensTest.rowTitles(second));
        // get(0) throws on an empty list, so this also asserts that at least one manager action
        // was delivered.
        assertEquals("LOAD", managerActions().get(0));
        assertFalse(managerActions().contains("EXPAND"));

        // Back on screen after a stop, it loads its saved list again.
        host.controller.stop();
        host.run();
        host.delivered.clear();
        // restart, start and resume replay the lifecycle after the stop; host.run() then lets the
        // posted work finish before the checks.
        host.controller.restart().start().resume();
        host.run();
        assertEquals("LOAD", managerActions().get(0));
        assertEquals(List.of("Saved track"), ScreensTest.rowTitles(second));
    }

    @Test
    public void refreshExpandsTheListWithTheAnimationUntilItArrives() throws Exception {
        host.savePlaylist528337(new AudioItem("intro.wav", "Saved track", "", AudioItem.TrackType.ASSET));
        Activity screen = host.launch(Audio528337.class);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the expansion is pending, the refresh item's action view is a ProgressBar; running
        // the queued work delivers the result and clears the view.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertNull(refresh.getActionView());
        assertTrue(managerActions().contains("EXPAND"));
        assertEquals(List.of("Intro", "Example Radio"), ScreensTest.rowTitles(screen));
    }

    @Test
    public void tonesBuildsItsListInlineAndOffersNoRefresh() {
        Activity screen = host.launch(Audio528831.class);
        assertEquals(List.of("Tone A", "Tone B", "Tone C"), ScreensTest.rowTitles(screen));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // Every delivered action is checked, not only the prefixed ones, so the tones screen must
        // send nothing that names the playlist manager.
        for (String action : host.delivered) {
            assertFalse(action, action.contains("PlaylistManager"));
        }
    }
}
