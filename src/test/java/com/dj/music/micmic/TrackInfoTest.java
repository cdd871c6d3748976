/*
 * Opens the track info dialog from a row's context menu and checks which fields show for bundled
 * tracks, remote files and live streams. info chooses the menu entry, asserts that a
 * ProgressDialog is showing, runs the queued work and returns the dialog that replaces it. field
 * returns null for hidden views, so absent sections are asserted as null. podcastAndRadio starts a
 * WebServer with a remote file and saves a three-row list; closeServer closes the server after
 * each test. Hit counts on the server show what the dialog fetched.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The track info dialog of a row's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackInfoTest {
    /**
     * A comma-separated status line. The expected text in showsTheStatusAndSongOfALiveStream shows
     * how its fields map to the dialog's lines, with the last field as the song.
     */
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";

    private final Host host = new Host();
    /**
     * Set only by podcastAndRadio; tests that never call it leave it null, and closeServer skips
     * it.
     */
    private WebServer web;

    @After
    public void closeServer() {
        if (web != null) {
            web.close();
        }
    }

    /** Podcast and Radio with a saved list of a bundled track, a remote file and a live stream. */
    private Activity podcastAndRadio() throws Exception {
        // Serves 1000 zero bytes as audio/mpeg for the remote row.
        web = new WebServer().put("/song.mp3", "audio/mpeg", new byte[1000]);
        host.savePlaylist528337(new AudioItem("intro.wav", "Intro", "A tone.", AudioItem.TrackType.ASSET),
                new AudioItem(web.url("/song.mp3"), "Song", "A remote song.", AudioItem.TrackType.REMOTE),
                new AudioItem(web.url("/;"), "Radio", "A live radio.", AudioItem.TrackType.LIVE));
        return host.launch(Audio528337.class);
    }

    /** Asks for a row's info: the progress dialog shows, then the info dialog. */
    static Dialog info(Host host, Activity screen, int row) {
        Host.chooseOnly(screen, row, R.string.audio_context_menu_track_info);
        // The progress dialog is checked before host.run(), while the lookup is still queued.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a field of the dialog, or null when the field is hidden. */
    static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Anything not VISIBLE, whether INVISIBLE or GONE, counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void showsTheTitleAndDescriptionOfABundledTrack() {
        // Row 1 of the tones screen is Tone B.
        Dialog dialog = info(host, host.launch(Audio528831.class), 1);
        assertEquals("Tone B", field(dialog, R.id.title_text));
        assertEquals("A one-second 554 Hz tone.", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));

        dialog = info(host, host.launch(Audio528337.class), 0);
        assertEquals("Intro", field(dialog, R.id.title_text));
        assertEquals("A one-second 330 Hz tone.", field(dialog, R.id.description_text));
    }

    @Test
    public void checksARemoteFileAndShowsItsTitleAndDescription() throws Exception {
        Dialog dialog = info(host, podcastAndRadio(), 1);
        assertEquals("Song", field(dialog, R.id.title_text));
        assertEquals("A remote song.", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        // A single request shows that the remote file was checked exactly once.
        assertEquals(1, web.hits("/song.mp3"));
    }

    @Test
    public void showsTheStatusAndSongOfALiveStream() throws Exception {
        Activity screen = podcastAndRadio();
        web.put("/7.html", "text/html", STATUS_PAGE);
        Dialog dialog = info(host, screen, 2);
        // The song from the status page follows the track's title after a blank line.
        assertEquals("Radio\n\nArtist - Song", field(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        assertEquals("A live radio.", field(dialog, R.id.description_text));
        Host.savePicture(dialog.getWindow().getDecorView(), "track-info-live");
    }

    @Test
    public void showsTheTitleAndDescriptionWhenTheStatusFetchFails() throws Exception {
        Activity screen = podcastAndRadio();
        // No status page: a failure with a message; the next request fetches again.
        Dialog dialog = info(host, screen, 2);
        assertEquals("Radio", field(dialog, R.id.title_text));
        assertEquals("A live radio.", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        close(dialog);
        // A page that is not a status page: a failure with no message; the next request skips it.
        web.put("/7.html", "text/html", "<html><body>Welcome</body></html>");
        dialog = info(host, screen, 2);
        assertEquals("Radio", field(dialog, R.id.title_text));
        // Two hits: the missing page and the non-status page were each fetched.
        assertEquals(2, web.hits("/7.html"));
        close(dialog);
        // A valid page now is not requested at all, as the unchanged hit count below shows.
        web.put("/7.html", "text/html", STATUS_PAGE);
        dialog = info(host, screen, 2);
        assertEquals("Radio", field(dialog, R.id.title_text));
        assertEquals(2, web.hits("/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() {
        Activity screen = host.launch(Audio528831.class);
        Host.chooseOnly(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling must stop the info dialog: after the queue runs, the latest dialog is still
        // this progress dialog.
        progress.cancel();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
