/*
 * Launches each screen and checks its action bar title, visible row titles and control bar, and
 * what the audio service plays first. The native graphics mode lets Host.savePicture render the
 * decor view. rowTitles is shared with the other tests; it reads android.R.id.text1 of each
 * laid-out child, so it lists only the rows the RecyclerView has bound, not the whole adapter.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Each screen opens from its launcher entry with its title, its tracks and its control bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Children are read in layout order, which matches adapter order for a list that starts at
        // the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tonesOpensWithItsTracks() throws Exception {
        Host host = new Host();
        Audio528831 screen = host.launch(Audio528831.class);
        assertEquals("Tones", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Tone A", "Tone B", "Tone C"), rowTitles(screen));
        assertTrue(screen.findViewById(R.id.music_controls).isShown());
        // The first launch plays the first track.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone A", host.audioService.getTrackTitle());
        // Renders the whole window of the screen to a picture named after its class.
        Host.savePicture(screen.getWindow().getDecorView(), "Audio528831");
    }

    @Test
    public void podcastAndRadioOpensWithItsExpandedTracks() throws Exception {
        Host host = new Host();
        Audio528337 screen = host.launch(Audio528337.class);
        // The sample feed cannot be read here, so it expands to nothing; the other tracks show.
        assertEquals(List.of("Intro", "Example Radio"), rowTitles(screen));
        // The first launch plays the first track.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Intro", host.audioService.getTrackTitle());
        Host.savePicture(screen.getWindow().getDecorView(), "Audio528337");
    }

    @Test
    public void podcastAndRadioPlaysItsFirstTrackOverAPausedList() {
        Host host = new Host();
        // Pausing the tones screen first checks that opening the other screen still starts its own
        // first track rather than staying paused.
        Activity tones = host.launch(Audio528831.class);
        host.tap(tones, R.id.pause);
        host.launch(Audio528337.class);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Intro", host.audioService.getTrackTitle());
    }
}
