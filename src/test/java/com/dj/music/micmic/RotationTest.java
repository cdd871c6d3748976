/*
 * Checks that state survives host.rotate(), which returns the recreated activity. The dialog test
 * opens track info through TrackInfoTest.info and, after rotation, reads the fields of the dialog
 * Robolectric reports as latest. The list test saves thirty rows so the list has to scroll, moves
 * it to row 12 and expects the recreated list to start there.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A rotated screen comes back with its info dialog, its title text and its list position. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {
    private final Host host = new Host();

    @Test
    public void bringsBackTheInfoDialogAndTheTitle() {
        Activity tones = host.launch(Audio528831.class);
        // Info is asked for row 1 while the current track stays at row 0, so after rotation the
        // dialog and the screen title must still hold different tracks.
        TrackInfoTest.info(host, tones, 1);
        Activity rotated = host.rotate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", TrackInfoTest.field(dialog, R.id.title_text));
        assertEquals("A one-second 554 Hz tone.", TrackInfoTest.field(dialog, R.id.description_text));
        assertEquals("Tone A", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void bringsBackTheListPosition() throws Exception {
        AudioItem[] tracks = new AudioItem[30];
        for (int i = 0; i < tracks.length; i++) {
            // Thirty identical bundled tracks with distinct titles give enough rows that position
            // 12 cannot be at the top without scrolling.
            tracks[i] = new AudioItem("intro.wav", "Track " + i, "", AudioItem.TrackType.ASSET);
        }
        host.savePlaylist528337(tracks);
        Activity radio = host.launch(Audio528337.class);
        RecyclerView list = radio.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(12, 0);
        // Lets the scroll lay out before rotating, so the saved state holds the new position.
        host.run();
        Activity rotated = host.rotate();
        RecyclerView rotatedList = rotated.findViewById(R.id.recycler);
        assertEquals(12, ((LinearLayoutManager) rotatedList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
