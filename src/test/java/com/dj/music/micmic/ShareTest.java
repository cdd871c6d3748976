/*
 * Checks the text sent by the share menu item and by a row's share entry. shared takes the next
 * activity start Robolectric recorded, so each share must be read before the next one, or an
 * earlier intent would be checked. It also asserts that the intent is a plain-text send.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's share and a row's share send the "listening to" text. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Host host = new Host();

    private static String shared(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesThePlayingTrackOrTheChosenRow() {
        Activity tones = host.launch(Audio528831.class);
        host.menu(tones, R.id.share);
        assertEquals("Listening to Tone A", shared(tones));
        // Row 2 is the third tone, so a row's share names that row rather than the one playing.
        host.choose(tones, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", shared(tones));

        // With nothing playing, the menu shares the current row; a web track adds its address.
        Host radioHost = new Host();
        Activity radio = radioHost.launch(Audio528337.class);
        radioHost.menu(radio, R.id.share);
        assertEquals("Listening to Intro", shared(radio));
        radioHost.choose(radio, 1, R.string.audio_context_menu_share);
        // For the live stream row, its address follows the title.
        assertEquals("Listening to Example Radio http://radio.example.com:8000/;", shared(radio));
    }

    @Test
    public void sharesTheAppsNameWhenNothingDescribesTheTrack() throws Exception {
        // With an empty title and description, only the app's name is left for the share text.
        host.savePlaylist528337(new AudioItem("intro.wav", "", "", AudioItem.TrackType.ASSET));
        Activity radio = host.launch(Audio528337.class);
        // Tapping the row makes it current before the menu's share.
        host.tapRow(radio, 0);
        host.menu(radio, R.id.share);
        assertEquals("Listening to Mic Mic", shared(radio));
    }
}
