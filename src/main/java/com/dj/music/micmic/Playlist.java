/*
 * Keeps a fixed list of AudioItem tracks, a play order of indexes into that list, and a cursor,
 * currentIndex, that always names a track index or -1, never a position in the order. shuffle,
 * next and previous move the cursor through the order, and next applies the repeat mode and the
 * reason for advancing. PlaylistBuilder makes a playlist from resource arrays, and
 * PlaylistExpander makes one while replacing podcast feed entries with their episodes read over
 * the network. PlaylistFile saves a playlist to a JSON file in app storage and reads it back. Both
 * builder and expander read the arrays through readTrack, so a track entry means the same in each.
 */
package com.dj.music.micmic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a screen lists, with a cursor on the current one and the order they play in. Two
 * playlists with the same id are the same list, even as different objects.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** When the playlist's feeds are expanded: AUTOMATIC, on a first launch and on refresh. */
    public enum ExpandMode {
        AUTOMATIC
    }

    public enum TrackAdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_END
    }

    /**
     * The identity isSamePlaylist compares; with a null id a playlist matches none, not even
     * itself.
     */
    public String id;
    public String name;
    public String description;
    public String language;
    public String genre;
    public String coverUrl;
    /** The assets folder the asset tracks are in; empty for the top of the assets. */
    public String assetFolder = "";
    public String ownerId;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Defaults to Stopped; nothing in this class changes it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Copied in the constructor and never changed afterwards, so the indexes held in order and
     * currentIndex stay valid.
     */
    private final List<AudioItem> items;
    /** The track indexes in the order they play. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * An index into items, not a position in order, or -1 when there is no current track.
     */
    private int currentIndex;

    /**
     * Example: three tracks give the order [0, 1, 2] with the cursor on 0; an empty list gives an
     * empty order and a cursor of -1.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when the resource arrays hold a feed to expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Pairs are read up to the shorter of the two arrays, and an expandable type with an empty
        // file entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** A playlist is shared by the screen and the service, so it is only changed on the main thread. */
    static void checkState() {
        // A background thread without a looper gets null here, which also differs from the main
        // looper and fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is changed off the main thread");
        }
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range clears the cursor: 5 in a three-track list gives -1.
     */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // The validity check makes this false for every index when the cursor is -1, including -1
        // itself.
        return isValidIndex(index) && index == currentIndex;
    }

    boolean isSamePlaylist(Playlist other) {
        // Two playlists are the same when their ids are equal, even as different objects.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameObject(Playlist other) {
        return this == other;
    }

    /** True when both play the same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.getCount() != getCount()) {
            return false;
        }
        // Walks both play orders position by position, so the same tracks in a different shuffle
        // give false.
        for (int i = 0; i < order.size(); i++) {
            if (!AudioItem.areSame(items.get(order.get(i)), other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches in list order, not play order, and returns the first match or -1.
     */
    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Each track's uri must be non-null; a null argument matches nothing and gives -1.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a new random order that starts with the current one. */
    void shuffle() {
        // Only the order is shuffled; the items and the cursor stay as they were.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf removes the current index by value; remove(int) would drop whatever
            // sits at that position. Example: with the order shuffled to [2, 0, 1] and the cursor
            // on 0, the result is [0, 2, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Moves to the track before the current one in the play order, from the first to the last. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no cursor, indexOf gives -1, which is treated like the first position and wraps to
        // the last. Example: with the order [0, 1, 2] and the cursor on 0, the move goes to 2.
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return currentIndex;
    }

    /**
     * Moves to the track after the current one in the play order and returns its index. At a
     * track's end, repeat ONE_TRACK stays on it, and after the last track only repeat ALL_TRACKS
     * goes on to the first: otherwise it returns -1 and the cursor stays. A manual move always goes
     * on, from the last track to the first.
     */
    int next(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // The stay on ONE_TRACK only applies at a track's end with a cursor set; a manual move
        // still goes on.
        if (reason == TrackAdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // With no cursor, indexOf gives -1, so the position is 0 and the first track in the order
        // is chosen.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Example: with the order [2, 0, 1] and the cursor on 1, the position becomes 3, past
            // the end. TRACK_END with repeat OFF returns -1, while MANUAL, or ALL_TRACKS, moves to
            // order[0], which is 2.
            if (reason == TrackAdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * files and types must hold index i; titles and descriptions may be shorter and then give "".
     */
    private static AudioItem readTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "", AudioItem.TrackType.parse(types[i]));
    }

    /** Builds a playlist from a screen's resource arrays and settings. */
    public static class PlaylistBuilder {
        /**
         * Set directly by package code before build(); any field left unset reaches the playlist
         * as null or as its default.
         */
        String playlistId;
        String name;
        String ownerId;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /** A screen's playlist is named by the screen's title. */
        PlaylistBuilder(Context context) {
            if (context instanceof Activity) {
                // String.valueOf turns a null title into the text "null".
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Tracks are read up to the shorter of files and types; each call appends to the
            // tracks already added.
            for (int i = 0; i < files.length && i < types.length; i++) {
                items.add(readTrack(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * The constructor copies the builder's track list, so tracks added after build() do not
         * reach the built playlist. The builder does not set description, language, genre or
         * coverUrl, so these stay null.
         */
        Playlist build() {
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.name = name;
            playlist.ownerId = ownerId;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** A playlist saved as JSON, with the time it was saved, in the app's files. */
    public static class PlaylistFile {
        public enum State {
            PENDING,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a state set on one thread is seen on others; once it is CANCELLED, finish
         * leaves it there.
         */
        volatile State state = State.PENDING;
        /** When the file was saved, in System.currentTimeMillis time. */
        long timestamp;
        private final Playlist playlist;
        /**
         * The object last loaded or saved; toPlaylist reads from it.
         */
        private JSONObject json;

        /**
         * For loading only: save reads the playlist's fields, so it needs a playlist from the
         * other constructor.
         */
        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Keeps a cancel that came in while loading or saving; a new load or save still sets its
         * own state first and so clears it.
         */
        private void finish(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String fileName) throws IOException {
            // Set unconditionally, so a new load overrides an earlier CANCELLED.
            state = State.LOADING;
            try {
                // The whole file must parse as one JSON object with a "timestamp"; without one,
                // getLong throws JSONException, which is reported as an IOException.
                JSONObject loaded = new JSONObject(ShoutcastInfoTask.read(context.openFileInput(fileName)));
                timestamp = loaded.getLong("timestamp");
                // json is replaced only after the timestamp is read, so a failed load keeps the
                // previous object.
                json = loaded;
                finish(State.LOADED);
            }
            catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            try {
                // org.json's put with a null value leaves the key out, so null fields are absent
                // from the file, and toPlaylist's null fallbacks bring them back as null.
                JSONObject out = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("language", playlist.language)
                        .put("genre", playlist.genre)
                        .put("coverUrl", playlist.coverUrl)
                        .put("assetFolder", playlist.assetFolder)
                        .put("ownerId", playlist.ownerId)
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The type is stored by its enum name so that TrackType.valueOf can restore it
                    // in toPlaylist.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                out.put("tracks", tracks);
                // Written beside the file and then moved over it, so a reader never sees half a file.
                File file = context.getFileStreamPath(fileName);
                File temp = new File(file.getPath() + ".tmp");
                FileOutputStream stream = new FileOutputStream(temp);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                finally {
                    stream.close();
                }
                // A failed rename is an error, and the timestamp and json keep their earlier
                // values.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                // Read back from the saved object, so the field holds exactly the time written
                // into the file.
                timestamp = out.getLong("timestamp");
                json = out;
                finish(State.SAVED);
            }
            catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
            catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** The loaded playlist. */
        Playlist toPlaylist(Context context) {
            // Needs an earlier successful load or save, because json is null before one.
            List<AudioItem> tracks = new ArrayList<>();
            JSONArray array = json.optJSONArray("tracks");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject track = array.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.valueOf(track.optString("type")));
                item.album = track.optString("album");
                item.artist = track.optString("artist");
                item.year = track.optString("year");
                tracks.add(item);
            }
            Playlist loaded = new Playlist(tracks);
            // The null fallbacks keep keys that save left out as null rather than "".
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.description = json.optString("description", null);
            loaded.language = json.optString("language", null);
            loaded.genre = json.optString("genre", null);
            loaded.coverUrl = json.optString("coverUrl", null);
            loaded.assetFolder = json.optString("assetFolder", "");
            loaded.ownerId = json.optString("ownerId", null);
            // A missing index means 0, and an index out of range for the loaded tracks clears the
            // cursor to -1.
            loaded.setCurrentIndex(json.optInt("currentIndex", 0));
            return loaded;
        }
    }

    /**
     * Builds a playlist from the four resource arrays, expanding each podcast feed (RSS 2.0) into
     * one track per item with an enclosure and passing the other tracks through. The first feed's
     * channel gives the playlist's description, language and cover image where they are unset. A
     * feed that cannot be read expands to nothing.
     */
    public static class PlaylistExpander {
        enum State {
            PENDING,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        private final String id;
        private final String name;
        /**
         * May be preset by the caller; readFeed fills each of description, language and coverUrl
         * only while it is null or empty, and never touches genre.
         */
        String description;
        String language;
        String genre;
        String coverUrl;
        private volatile State state = State.PENDING;
        /**
         * Volatile so that cancel() on another thread sees the connection readFeed has open and
         * can disconnect it.
         */
        private volatile HttpURLConnection connection;
        private Playlist result;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isExpanding() {
            return state == State.EXPANDING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops the expansion, also in the middle of reading a feed. */
        void cancel() {
            state = State.CANCELLED;
            // Read once into a local, so the null check and the disconnect use the same connection
            // even if readFeed clears the field in between.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /** The expanded playlist; null until it is expanded, and after a cancel. */
        Playlist getResult() {
            return result;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before expand starts means no work is done and the result stays null.
            if (isCancelled()) {
                return this;
            }
            state = State.EXPANDING;
            List<AudioItem> tracks = new ArrayList<>();
            // A cancel stops the loop between entries; an entry already being read stops inside
            // readFeed.
            for (int i = 0; i < files.length && i < types.length && !isCancelled(); i++) {
                AudioItem entry = readTrack(files, titles, descriptions, types, i);
                if (entry.trackType.isExpandable()) {
                    try {
                        // Example: files [feed, track] give the feed's episodes first, then the
                        // track, in array order.
                        tracks.addAll(readFeed(entry.uri));
                    }
                    catch (IOException | XmlPullParserException | RuntimeException e) {
                        Log.w("Playlist", "Unable to read the feed " + entry.uri, e);
                    }
                } else {
                    tracks.add(entry);
                }
            }
            // After a cancel the state stays CANCELLED and no playlist is built.
            if (!isCancelled()) {
                Playlist playlist = new Playlist(tracks);
                playlist.id = id;
                playlist.name = name;
                playlist.description = description;
                playlist.language = language;
                playlist.genre = genre;
                playlist.coverUrl = coverUrl;
                result = playlist;
                state = State.EXPANDED;
            }
            return this;
        }

        private List<AudioItem> readFeed(String feedUri) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection open = (HttpURLConnection) new URL(feedUri).openConnection();
            open.setConnectTimeout(15000);
            open.setReadTimeout(15000);
            // Published before connecting so that cancel() can disconnect it while the feed is
            // read.
            connection = open;
            try {
                // A cancel that came before the line above saw no connection to close, so it is
                // caught here instead.
                if (isCancelled()) {
                    return episodes;
                }
                InputStream in = open.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                boolean inItem = false;
                boolean inImage = false;
                String title = "";
                String text = "";
                String enclosure = null;
                String channelDescription = null;
                String channelLanguage = null;
                String channelImage = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Each item starts empty, so an item without a title or description does
                        // not carry over the previous item's.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            text = "";
                            enclosure = null;
                        } else if ("image".equals(tag) && !inItem) {
                            inImage = true;
                        } else if ("enclosure".equals(tag) && inItem) {
                            // Only the url attribute is kept; with several enclosures in one item,
                            // the last one wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag) && inItem) {
                            // nextText reads the text and leaves the parser on the closing tag,
                            // which the loop's next() then steps past.
                            title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            if (inItem) {
                                text = parser.nextText().trim();
                            } else if (!inImage) {
                                channelDescription = parser.nextText().trim();
                            }
                        } else if ("language".equals(tag) && !inItem) {
                            channelLanguage = parser.nextText().trim();
                        } else if ("url".equals(tag) && inImage) {
                            channelImage = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Only an item that closes with a non-empty enclosure url becomes a track,
                        // and every episode is typed REMOTE.
                        if ("item".equals(tag)) {
                            inItem = false;
                            if (enclosure != null && enclosure.length() > 0) {
                                episodes.add(new AudioItem(enclosure, title, text, AudioItem.TrackType.REMOTE));
                            }
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        }
                    }
                }
                in.close();
                // Channel values only fill fields that are still unset. So if the first feed has
                // no language and a later feed has one, the later feed's language is used.
                if (description == null || description.length() == 0) {
                    description = channelDescription;
                }
                if (language == null || language.length() == 0) {
                    language = channelLanguage;
                }
                if (coverUrl == null || coverUrl.length() == 0) {
                    coverUrl = channelImage;
                }
                return episodes;
            }
            finally {
                // Cleared first, so a cancel after this point finds no connection; the disconnect
                // runs whether or not reading succeeded.
                connection = null;
                open.disconnect();
            }
        }
    }
}
