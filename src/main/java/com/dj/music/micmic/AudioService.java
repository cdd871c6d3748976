/*
 * Keeps one MediaPlayer for the current track, and sends every state change out as STATE_CHANGED.
 * A PLAY for a playlist it does not hold is parked as a pending id and index, while the playlist's
 * PendingIntent asks its manager to load it. The manager's static callbacks reach the live
 * instance through running, and playPending then runs on the main thread. Play positions live in
 * the audio_cache.dat map. The listeners compare the player they are given with the current one,
 * so calls from a released player are ignored.
 */
package com.dj.music.micmic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with Android's MediaPlayer. Screens bind it for its state and
 * send it the PLAY, PAUSE, STOP, PREV and NEXT actions; it tells them what it does in local
 * broadcasts. An asset track plays from the app's assets, a remote one from its downloaded copy
 * when the audio cache holds it complete, and otherwise from the network. At a track's end it
 * moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Playing and Paused mean a prepared player; Preparing lasts from prepareAsync until
     * onPrepared.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Action names built from this prefix are what the getters below return and what
     * onStartCommand compares against.
     */
    private static final String ACTION = "com.dj.music.micmic.audio.action.";
    private static final String BROADCAST = "com.dj.music.micmic.broadcast.";
    private static final String EXTRA = "com.dj.music.micmic.extra.";
    /** The audio cache the screens keep their downloads and play positions in. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The instance between onCreate and onDestroy, or null; volatile because the playlist
     * callbacks read it from other threads.
     */
    private static volatile AudioService running;

    /** Where the next track starts, in milliseconds; 0 starts it where it was left. */
    public int startPosition;
    /** While set, a track waiting for its playlist to load plays once the playlist is there. */
    private boolean autoPlay;
    /**
     * Set together with autoPlay by a PLAY for a playlist that is not loaded; null and -1 when
     * nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    private LocalBroadcastManager broadcaster;
    /**
     * Tied to the main looper, so posts from playlist-manager threads run on the thread where the
     * player and its listeners run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Called by a playlist manager, on its own thread, with a playlist it has loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        // Loading and expanding are handled alike: either playlist may be the one a waiting track
        // needs.
        offerPlaylist(loaded);
    }

    /** Called by a playlist manager, on its own thread, with the playlist it has expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    private static void offerPlaylist(final Playlist offered) {
        final AudioService service = running;
        // With no service running the offer is dropped, and nothing plays.
        if (service != null && offered != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(offered);
                }
            });
        }
    }

    private void playPending(Playlist offered) {
        // Plays only when autoPlay is still on, the ids match and the index is valid. For example,
        // a PLAY for index 3 of "p2" waits; an offer of "p1" is ignored, and an offer of "p2" with
        // at least four tracks plays index 3.
        if (autoPlay && offered.id != null && offered.id.equals(pendingPlaylistId) && offered.isValidIndex(pendingIndex)) {
            // Saved before setAutoPlay(false), which resets pendingIndex to -1.
            int index = pendingIndex;
            setAutoPlay(false);
            setPlaylist(offered);
            play(index);
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** Off, it also drops a track that waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        // Turning it on only lets a waiting track play; the pending id and index come from
        // onStartCommand.
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            pendingIndex = -1;
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True once the current track is ready, while it plays or pauses. */
    public boolean isPrepared() {
        // Preparing does not count, so the position and duration getters return -1 while a track
        // loads.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** True when the current track comes from the network. */
    public boolean isStreaming() {
        // Set in play: false for an asset or a cached copy, true when the data source is the
        // track's uri.
        return streaming;
    }

    /** In milliseconds, or -1 when no track is ready. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, or -1 when no track is ready. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // SEEK_POSITION carries the requested position, not where the player actually landed.
            Intent broadcast = broadcast("POSITION_CHANGED");
            broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, shuffle reads SEQUENTIAL and repeat reads OFF, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set here so the static playlist callbacks find this instance.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or an unknown action, does nothing but return
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when the extra is missing.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Waits only when the PLAY names a playlist, carries a way to load it, and that
            // playlist is not the one held; otherwise the index plays in the current playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track is of another playlist: it plays once its manager has loaded that one.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    // The title shows at once, before the playlist and its player exist.
                    broadcastNowPlaying(title);
                }
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A PendingIntent that can no longer be sent clears the wait, so no later
                    // offer plays.
                    setAutoPlay(false);
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) && playlist != null) {
            // PREV and NEXT need a playlist; the index it chooses still goes through play's own
            // checks.
            play(playlist.previous());
        } else if (getNextAction().equals(action) && playlist != null) {
            play(playlist.next(Playlist.TrackAdvanceReason.MANUAL));
        }
        // The system does not restart the service after killing it; playback must be asked for
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only when it still points here, so a newer instance stays registered.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Plays a track of the playlist; the paused current track resumes. */
    private void play(int index) {
        // Nothing changes, not even the state, when there is no playlist or the index is not valid
        // for it.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // The paused player is reused only when the same track is asked for again; setCurrentIndex
        // has already run, so the playlist keeps up.
        if (state == PlayerState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // In every other case the old player is released first, and its later callbacks then fail
        // the checks against the current player.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Looked up before the type check, though only a remote track uses it.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // Asset tracks open under the playlist's asset folder when it has one: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The caller owns the descriptor, and MediaPlayer allows it to be closed once
                // setDataSource returns.
                asset.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // TRACK_CHANGED and the now-playing text go out before prepareAsync, so screens show
            // the new track while it loads.
            setState(PlayerState.Preparing);
            broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
            broadcastNowPlaying(item.title);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A bad path, an unreadable asset or a state error from MediaPlayer ends here, which
            // stops playback and broadcasts ERROR.
            fail();
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // Saved only for tracks the audio cache already tracks; see savePosition.
            savePosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // R.string.error_unable_to_play takes the track title as its argument.
        String message = getString(R.string.error_unable_to_play, getTrackTitle());
        stop();
        Intent broadcast = broadcast("ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onPrepared(MediaPlayer prepared) {
        if (prepared != player) {
            return;
        }
        // A positive startPosition wins over the saved one. With startPosition 0 and 42000 saved,
        // playback seeks to 42 s; with startPosition 5000, to 5 s. Zero from both starts at the
        // beginning.
        int position = startPosition > 0 ? startPosition : getSavedPosition();
        // Reset so that startPosition applies to one prepare only.
        startPosition = 0;
        if (position > 0) {
            player.seekTo(position);
        }
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer completed) {
        if (completed != player) {
            return;
        }
        // A finished track's saved position goes back to 0, so its next play starts from the
        // beginning.
        savePosition(0);
        // The playlist chooses the next index for a track's end; a negative result stops playback.
        int next = playlist != null ? playlist.next(Playlist.TrackAdvanceReason.TRACK_END) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer failed, int what, int extra) {
        if (failed == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist, so code that holds only the playlist sees the player's
            // state.
            playlist.playerState = newState;
        }
        Intent broadcast = broadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastNowPlaying(String text) {
        Intent broadcast = broadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(broadcast);
    }

    private Intent broadcast(String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    /** The downloaded copy of a track, when the audio cache holds it complete. */
    private String getCachedPath(AudioItem item) {
        // Only a complete record whose file is still on disk plays from the device; otherwise the
        // track streams.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (cache != null && cache.isInCache(item.uri)) {
            String path = cache.getCachePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private int getSavedPosition() {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // A track the cache does not track starts at 0.
        return cache != null && cache.isTracked(currentItem.uri) ? cache.getItem(currentItem.uri).progress : 0;
    }

    private void savePosition(int position) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // Does nothing for a track the cache does not track; it never creates a record.
        if (cache != null && currentItem != null && cache.isTracked(currentItem.uri)) {
            cache.setProgress(currentItem.uri, position);
        }
    }
}
