/*
 * Exercises Playlist.PlaylistExpander and Playlist.PlaylistFile against a local WebServer and the
 * Robolectric application. expand takes four parallel arrays of location, title, description and
 * type, and getResult returns the built Playlist. Feed entries are replaced by their episodes,
 * while other entries pass through unchanged. The cancel test runs expand on a second thread,
 * waits until isExpanding reports true, then cancels. The save test writes a playlist, reads it
 * into a fresh PlaylistFile and converts it back with toPlaylist.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** A playlist's feeds expand into their episodes; a saved playlist loads back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds an RSS 2.0 document whose image and enclosure addresses point back at the given
     * server. The middle item has no enclosure, and the expected titles show it is dropped,
     * leaving two episodes.
     */
    static String feed(WebServer web) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test Cast</title>"
                + "<description>A test podcast.</description><language>en-gb</language>"
                + "<image><url>" + web.url("/cover.png") + "</url><title>Test Cast</title></image>"
                + "<item><title>Episode 1</title><description>The first.</description>"
                + "<enclosure url=\"" + web.url("/e1.mp3") + "\" type=\"audio/mpeg\" length=\"100\"/></item>"
                + "<item><title>Notes</title><description>No audio.</description></item>"
                + "<item><title>Episode 2</title><description>The second.</description>"
                + "<enclosure url=\"" + web.url("/e2.mp3") + "\" type=\"audio/mpeg\" length=\"100\"/></item>"
                + "</channel></rss>";
    }

    /**
     * Reads titles through getCount and getItem, so the list follows the playlist's index order.
     */
    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.getCount(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandsAFeedIntoItsEpisodesAndPassesOtherTracks() throws Exception {
        try (WebServer web = new WebServer()) {
            web.put("/feed.xml", "application/rss+xml", feed(web));
            // The third entry points at a path never put on the server. The expected titles show
            // that such a feed adds no rows and does not stop the other entries.
            Playlist playlist = new Playlist.PlaylistExpander("list", "List").expand(
                    new String[]{"intro.wav", web.url("/feed.xml"), web.url("/missing.xml")},
                    new String[]{"Intro", "Test Cast", "Gone"},
                    new String[]{"A tone.", "", ""},
                    new String[]{"asset", "podcast", "podcast"}).getResult();
            assertEquals(List.of("Intro", "Episode 1", "Episode 2"), titles(playlist));
            // Index 2 of the result is Episode 2: Intro is 0, Episode 1 is 1, and the notes item
            // is gone.
            assertEquals(web.url("/e2.mp3"), playlist.getUri(2));
            assertEquals("The first.", playlist.getItem(1).description);
            assertTrue(playlist.getItem(1).isCacheable());
            // The channel's description, language and cover address are copied onto the playlist,
            // while its id comes from the expander's constructor.
            assertEquals("A test podcast.", playlist.description);
            assertEquals("en-gb", playlist.language);
            assertEquals(web.url("/cover.png"), playlist.coverUrl);
            assertEquals("list", playlist.id);
        }
    }

    @Test
    public void aCancelStopsAnExpansionThatWaitsForAFeed() throws Exception {
        try (WebServer web = new WebServer()) {
            // The 3000 ms delay keeps the expansion waiting on the feed long enough for the cancel
            // to arrive in the middle of the request.
            web.put("/feed.xml", "application/rss+xml", feed(web)).delay("/feed.xml", 3000);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
            Thread expansion = new Thread(() -> expander.expand(new String[]{web.url("/feed.xml")},
                    new String[]{"Test Cast"}, new String[]{""}, new String[]{"podcast"}));
            long start = System.currentTimeMillis();
            expansion.start();
            // Polling until isExpanding is true ensures cancel is not called before expand has
            // begun.
            while (!expander.isExpanding()) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            expander.cancel();
            expansion.join();
            // Finishing well under the 3000 ms delay shows that the cancel ended the wait instead
            // of letting the response arrive.
            assertTrue(System.currentTimeMillis() - start < 2500);
            assertTrue(expander.isCancelled());
            assertNull(expander.getResult());
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackWithItsTime() throws Exception {
        Host host = new Host();
        Playlist saved = new Playlist(List.of(new AudioItem("intro.wav", "Intro", "A tone.", AudioItem.TrackType.ASSET),
                new AudioItem("http://127.0.0.1/e1.mp3", "Episode 1", "The first.", AudioItem.TrackType.REMOTE)));
        saved.id = "list";
        saved.description = "A test podcast.";
        // Index 1 is set before saving so the load can show that the current index survives the
        // round trip.
        saved.setCurrentIndex(1);
        // Taken before save, so the stored timestamp must fall between this value and the time
        // after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(saved).save(host.app, "list.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "list.json");
        Playlist loaded = file.toPlaylist(host.app);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        // The reloaded copy must satisfy both isSamePlaylist and hasSameOrder against the
        // original.
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
        assertEquals(titles(saved), titles(loaded));
        assertEquals(AudioItem.TrackType.REMOTE, loaded.getItem(1).trackType);
        assertEquals("A test podcast.", loaded.description);
        assertEquals(1, loaded.getCurrentIndex());
        try {
            // A name with no file must raise FileNotFoundException rather than give an empty
            // playlist.
            new Playlist.PlaylistFile().load(host.app, "none.json");
            throw new AssertionError("A missing file loaded");
        }
        catch (FileNotFoundException expected) {
            // NOT_FOUND to the managers
        }
    }
}
