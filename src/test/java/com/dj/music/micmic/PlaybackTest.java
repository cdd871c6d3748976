/*
 * Runs each playback test once per screen, Audio528831 and Audio528337, and keeps the other
 * screen's class for tests that need a second list. A fresh Host launches the screen in the
 * constructor. Rows are tapped and buttons and menu items clicked through Host. Time moves with
 * host.play, which idles the main looper for that long and then runs what was started. Checks
 * compare the player's state and title with the row texts, the control bar's texts and visibility,
 * and the stored shuffle and repeat preferences.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/** Playback from each screen's list, control bar and menu, through AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * Each entry pairs the screen under test with the other one, and {0} names the run after the
     * screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio528831.class, Audio528337.class},
                new Object[]{Audio528337.class, Audio528831.class});
    }

    private final Host host = new Host();
    private final Activity screen;
    private final Class<? extends Activity> otherScreen;

    /**
     * The screen is launched before any test step, so every test begins with it open and idle.
     */
    public PlaybackTest(Class<? extends Activity> screenClass, Class<? extends Activity> otherScreen) {
        this.screen = host.launch(screenClass);
        this.otherScreen = otherScreen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The title is read from the row's android.R.id.text1 view, the text the player's title is
     * compared with.
     */
    private String rowTitle(int index) {
        return ((TextView) Host.row(screen, index).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * The last row index, counted from ScreensTest.rowTitles of the open screen.
     */
    private int lastRow() {
        return ScreensTest.rowTitles(screen).size() - 1;
    }

    @Test
    public void playsATappedRow() throws Exception {
        host.tapRow(screen, 1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(rowTitle(1), host.audioService.getTrackTitle());
        assertEquals(rowTitle(1), text(R.id.track_title));
        // TRACK_MILLIS, 5000 ms, shows as 0:05. After 2500 ms of play the current time shows 0:02,
        // so partial seconds are dropped.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // The playing row is the only selected one.
        assertTrue(Host.row(screen, 1).isSelected());
        assertFalse(Host.row(screen, 0).isSelected());
        host.play(2500);
        assertEquals("0:02", text(R.id.time_current));
        // A picture of the whole window is written under target/screens, named after the screen
        // class with -playing.
        Host.savePicture(screen.getWindow().getDecorView(), screen.getClass().getSimpleName() + "-playing");
    }

    @Test
    public void pausesBlinksAndResumes() {
        host.tapRow(screen, 0);
        host.play(1000);
        host.tap(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        host.play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.play(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.play(500);
        host.tap(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(rowTitle(0), host.audioService.getTrackTitle());
        // Resume continues from the pause point, at least the 1000 ms already played.
        assertTrue(host.audioService.getCurrentPosition() >= 1000);
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void stopsFromTheButtonAndTheMenu() {
        host.tapRow(screen, 0);
        host.tap(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        // A stop clears the title and shows 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
        host.tapRow(screen, 0);
        // The options menu's stop item must stop playback as the button does.
        host.menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void movesToTheNextAndPreviousTrack() {
        host.tapRow(screen, 0);
        host.tap(screen, R.id.next);
        assertEquals(rowTitle(1), host.audioService.getTrackTitle());
        assertTrue(host.audioService.isPlaying());
        host.tap(screen, R.id.prev);
        assertEquals(rowTitle(0), host.audioService.getTrackTitle());
        // prev on the first row wraps to the last row.
        host.tap(screen, R.id.prev);
        assertEquals(rowTitle(lastRow()), host.audioService.getTrackTitle());
    }

    @Test
    public void movesOnlyItsCursorWhileAnotherListPlays() {
        // The other screen starts a track. next and prev here then move only this screen's
        // selected row, and the other list's track keeps playing.
        Activity other = host.launch(otherScreen);
        host.tapRow(other, 0);
        String playing = host.audioService.getTrackTitle();
        host.tap(screen, R.id.next);
        assertTrue(Host.row(screen, 1).isSelected());
        assertFalse(Host.row(screen, 0).isSelected());
        assertEquals(playing, host.audioService.getTrackTitle());
        host.tap(screen, R.id.prev);
        assertTrue(Host.row(screen, 0).isSelected());
        assertEquals(playing, host.audioService.getTrackTitle());
    }

    @Test
    public void movesOnAtATracksEndByTheRepeatMode() {
        host.menu(screen, R.id.repeat_mode_off);
        host.tapRow(screen, 0);
        // TRACK_MILLIS plus 100 ms passes the end of the track, so its completion is handled.
        host.play(Host.TRACK_MILLIS + 100);
        assertEquals(rowTitle(1), host.audioService.getTrackTitle());
        assertTrue(host.audioService.isPlaying());
        // With repeat off, the end of the last row stops playback.
        host.tapRow(screen, lastRow());
        host.play(Host.TRACK_MILLIS + 100);
        assertTrue(host.audioService.isStopped());

        host.menu(screen, R.id.repeat_mode_all);
        host.tapRow(screen, lastRow());
        // With repeat all, the end of the last row wraps to row 0.
        host.play(Host.TRACK_MILLIS + 100);
        assertEquals(rowTitle(0), host.audioService.getTrackTitle());
        assertTrue(host.audioService.isPlaying());

        // Repeat single is set while row 0 plays, so its end plays row 0 again.
        host.menu(screen, R.id.repeat_mode_single);
        host.play(Host.TRACK_MILLIS + 100);
        assertEquals(rowTitle(0), host.audioService.getTrackTitle());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void playsEachTrackOnceInShuffleOrderAndStops() {
        host.menu(screen, R.id.repeat_mode_off);
        host.menu(screen, R.id.shuffle_mode_on);
        host.tapRow(screen, 0);
        java.util.Set<String> played = new java.util.HashSet<>();
        // One track end per row with shuffle on and repeat off. The collected titles must equal
        // all row titles, so each plays once, and then the player stops.
        for (int i = 0; i <= lastRow(); i++) {
            played.add(host.audioService.getTrackTitle());
            host.play(Host.TRACK_MILLIS + 100);
        }
        assertEquals(new java.util.HashSet<>(ScreensTest.rowTitles(screen)), played);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void seeksWithTheSeekBar() {
        host.tapRow(screen, 0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and run
        // delivers the seek to the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        // The seek to 3000 ms shows as 0:03, and the bar keeps that progress.
        assertEquals(3000, host.audioService.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());
    }

    @Test
    public void keepsShuffleAndRepeatModesAndShowsThem() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's filter before any change stands for the off look, and both
        // indicators are compared with it.
        ColorFilter off = shuffle.getColorFilter();
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertNotEquals(off, shuffle.getColorFilter());
        host.tap(screen, R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(off, shuffle.getColorFilter());
        host.menu(screen, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));

        // The repeat indicator cycles ONE_TRACK, ALL_TRACKS, OFF, changing its icon on each step.
        // Its colour matches off again only at OFF.
        host.tap(screen, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.tap(screen, R.id.indicator_repeat);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals(off, repeat.getColorFilter());
        host.menu(screen, R.id.repeat_mode_all);

        // Both modes reach the service's playlist, and a screen opened again shows them.
        host.tapRow(screen, 0);
        // Tapping a row hands the stored modes to the service's playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // A new Host clears the static state, so what the new screen shows comes from the stored
        // preferences.
        Activity again = new Host().launch(screen.getClass());
        assertNotEquals(off, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    private String prefs(String key) {
        // Both screens store their modes in one preference file named after AudioActivity.
        return screen.getSharedPreferences("com.dj.music.micmic.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void showsAnErrorForATrackThatCannotPlay() {
        // Set before the tap, so the track's error is scheduled 100 ms in. 200 ms of play passes
        // it.
        host.failing = true;
        host.tapRow(screen, 1);
        host.play(200);
        assertTrue(host.audioService.isStopped());
        // The title shows error_unable_to_play filled with the row's title.
        assertEquals(screen.getString(R.string.error_unable_to_play, rowTitle(1)), text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }
}
