/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by intents whose
 * actions start with prefix(). Each step records a PlaylistStatus in a volatile field and in a
 * private preferences file, so the static helpers can read the state from any context. Outcomes go
 * out as local broadcasts that carry the filename, the playlist id or the status name as extras. A
 * successful load or expansion is also kept in the static currentPlaylist, which EXPAND and SAVE
 * then read, so one of those must succeed before they have anything to work on. A CANCEL reaches
 * onStartCommand on the main thread, which flags the running loader or expander; the handlers
 * check those flags after the work returns.
 */
package com.dj.music.micmic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dj.music.micmic.Playlist.PlaylistExpander;
import com.dj.music.micmic.Playlist.PlaylistFile;
import com.dj.music.micmic.Playlist.PlaylistFile.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528337_PlaylistManager extends IntentService {
    /**
     * Mirrors the last setStatus call; volatile because onDestroy and onStartCommand read it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The PlaylistFile of the current load or save, kept so that a cancel can mark its state as
     * CANCELLED.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; nothing in this class clears it, so it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every send after that can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Ends with a dot so action and broadcast names can be appended directly; the preferences file
     * name is this string without that dot.
     */
    public static String prefix() {
        return "com.dj.music.micmic.Audio528337.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra falls back to one day (86400000 ms).
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(prefix() + "action.LOAD", null, context, Audio528337_PlaylistManager.class);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus persisted, giving UNKNOWN when the key is absent; the stored
     * string is always an enum name(), so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(prefix().substring(0, prefix().length() - 1), MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public Audio528337_PlaylistManager() {
        super("Audio528337_PlaylistManager");
    }

    /**
     * Static, so it outlives each service instance; it is set by setCurrent and by each successful
     * LOAD or EXPAND.
     */
    static private Playlist currentPlaylist;

    static void setCurrent(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrent() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING or EXPANDING; a save in progress does not count as busy here.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A cancelled
     * loader sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        // The clock is read before the load, so time spent reading does not count toward the
        // file's age.
        Playlist result = null;

        this.loader = new PlaylistFile();

        if (this.loader != null) {
            try {
                long timenow = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A failure sets the status but does not return, so the next check skips the
                // freshness test and the result stays null.
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!this.loader.hasFailed() && !this.loader.isCancelled()) {
                    long savetime = this.loader.timestamp;
                    long elapsed = timenow - savetime;

                    // Example: with maxage 60000 and a file saved 90000 ms before timenow, elapsed
                    // is 90000, so the file is STALE and no playlist is returned. A save time
                    // later than now gives a negative elapsed, which also counts as stale.
                    if (maxage > 0L && (elapsed < 0L || elapsed > maxage)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }

                return result;
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException while writing all fall
        // through to ERROR_SAVING; only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistFile(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                String bcastaction = prefix() + "broadcast.PLAYLIST_SAVED";
                i.setAction(bcastaction);
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    // The status is persisted so the static getters can read it
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the broadcast that follows,
        // and a receiver calling getStatus sees it.
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(prefix().substring(0, prefix().length() - 1), MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * The status extra is read from the field at send time, so callers set the status first;
     * either id extra is left out when it is null.
     */
    private void broadcastError(String filename, String playlist) {
        Intent i = new Intent();
        String bcastaction = prefix() + "broadcast.ERROR";
        i.setAction(bcastaction);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.dj.music.micmic.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            i.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlist != null) {
            i.putExtra("com.dj.music.micmic.PlaylistManager.extra.PLAYLIST_ID", playlist);
        }

        this.broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is flagged as cancelled unless the recorded status is SAVING,
        // which lets a save run on to completion.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = State.CANCELLED;
        }

        if (this.expander != null && (this.expander.isExpanding() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD first marks LOADING, then sends either PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
            // (stale, not found or read error, told apart by the status extra) or ERROR.
            if ((prefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME");
                long maxage = intent.getLongExtra("com.dj.music.micmic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxage);
                    // Cancellation wins over the result: a playlist that did load is dropped and
                    // CANCELLED_LOADING is reported instead.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            String bcastaction = prefix() + "broadcast.PLAYLIST_LOADED";
                            result.setAction(bcastaction);
                            result.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast, so a receiver that
                            // calls getCurrent gets this playlist.
                            currentPlaylist = playlist;
                            result.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", filename);
                            result.putExtra("com.dj.music.micmic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(result);
                        }

                        return;
                    }

                    Intent result = new Intent();
                    String bcastaction = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
                    result.setAction(bcastaction);
                    result.addCategory("android.intent.category.DEFAULT");
                    result.putExtra("com.dj.music.micmic.PlaylistManager.extra.STATUS", this.status.name());
                    result.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(result);
                    return;
                }

                // Reached only when the filename extra is null or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // EXPAND builds a new playlist from the current one plus four string-array resources
            // whose ids arrive as extras; all four must name string arrays, since the default 0
            // names none.
            if ((prefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist source = Audio528337_PlaylistManager.getCurrent();
                Playlist playlist = null;
                if (source != null) {
                    String sourceId = source.id;
                    int filesResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set it
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveafterexpanding = !"".equals(filename) && intent.getBooleanExtra("com.dj.music.micmic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                this.expander = new PlaylistExpander(source.id, source.name);
                                if (this.expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    PlaylistExpander builder = this.expander;
                                    // Metadata comes from the source playlist; the tracks come
                                    // from the resource arrays.
                                    builder.description = source.description;
                                    builder.language = source.language;
                                    builder.genre = source.genre;
                                    builder.coverUrl = source.coverUrl;
                                    playlist = builder.expand(files, titles, descriptions, trackTypes).getResult();
                                }
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrived during the expansion
                    // discards its result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourceId);
                        return;
                    }

                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent result = new Intent();
                            String bcastaction = prefix() + "broadcast.PLAYLIST_EXPANDED";
                            result.setAction(bcastaction);
                            result.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            result.putExtra("com.dj.music.micmic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(result);
                        }

                        // The save runs after PLAYLIST_EXPANDED is sent, so receivers see the
                        // expansion first and then PLAYLIST_SAVED or an error.
                        if (saveafterexpanding) {
                            this.savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourceId);
                        return;
                    }

                    return;
                } else {
                    // No current playlist exists to expand, so the error carries no playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

                return;
            }

            if ((prefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current, which is null until a load, an
                // expansion or setCurrent provides one.
                this.savePlaylist(Audio528337_PlaylistManager.getCurrent(), intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME"));
                return;
            }

            // The cancellation itself happens in onStartCommand; by the time this intent is
            // handled there is nothing left to do.
            if ((prefix() + "action.CANCEL").equals(action)) {
                return;
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((prefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
