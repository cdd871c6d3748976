/*
 * Shows a playlist of audio tracks with player controls and plays them through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. The playlist is
 * built straight from resource arrays, or, when it can be expanded, a playlist manager service
 * loads, expands and saves it and reports back through PlaylistManagerReceiver. The service
 * reports playback through AudioServiceReceiver broadcasts, and a one-second poll also runs while
 * a track plays. Both update the seek bar, times, title and play/pause buttons. Services are bound
 * and receivers registered in onStart and released in onStop. Context menu entries control
 * playback, caching, a track info dialog and setting a track as a system sound after two
 * permission steps.
 */
package com.dj.music.micmic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's selection and context-menu listeners, so the PlaylistAdapter built in
 * refreshAdapter calls back into this activity for taps and long presses on rows.
 */
public class Audio528337 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen. It is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy. Until the connection
     * arrives it is null, so callers check it for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connection callback until onStop unbinds or the connection
     * drops; onStart binds again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on every cache service connection and cancelled in onStop, so a sync never outlives
     * the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. It is reset to 0 for each new lookup and
     * saved in onSaveInstanceState, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by applyTrackInfo and read by onPrepareDialog. A null or
     * empty value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is set before progress dialog 3 is shown, cleared when
     * a result is shown or the dialog is cancelled, and compared by identity so that late results
     * for a replaced item are dropped.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed.
     */
    AudioDownloadTask trackInfoTask;
    /**
     * Uri of the last lookup that failed without a message. A later lookup for the same live
     * stream skips the network and shows the item with empty metadata. The field is volatile, so a
     * write is seen at once by any thread that reads it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once an
     * autoplay attempt has been made, so track 0 starts at most once.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the menu exists; onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show. Both dialog buttons clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * -1 means no accent has been chosen yet; onCreate replaces it with the app default before any
     * share text uses it.
     */
    int accentColor;
    private AudioCacheOperations audioCacheOperations;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pending request code (1 ringtone, 2 notification, 3 alarm) and the track index survive
     * the round trips through permission prompts and the settings screen. -1 in both means nothing
     * is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    private PlayerType playerType;
    /**
     * One toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast;
    /**
     * colorOn tints the active controls and colorOff the inactive mode indicators.
     * applyToolbarColor recomputes both from the toolbar theme or swatch.
     */
    private int colorOn;
    private int colorOff;
    /**
     * serviceBound flips when the connection arrives. serviceStarted marks a bind that has been
     * requested but may not have connected yet, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private boolean contextRingtoneEnabled;
    private boolean contextNotificationEnabled;
    private boolean contextAlarmEnabled;
    private boolean contextShareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. It queues dialog changes that come from lookup callbacks.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. A value of 0 or more
     * takes priority over shouldAutoPlay.
     */
    private int autoPlayTrack;

    /**
     * On connection the activity and service agree on one playlist before any autoplay starts. The
     * service's list is adopted when it holds the same playlist, ours is handed over when the
     * service has none, and a different playlist is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the LocalBinder's serviceReference. audioService can still be
            // null after this line, which every following step allows for.
            Audio528337.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            Audio528337.this.serviceBound = true;
            // The UI is redrawn first with whatever the service is doing now, before playlists are
            // reconciled below.
            Audio528337.this.refreshPlaybackUi();
            if (Audio528337.this.audioService != null && Audio528337.this.isServiceOnCurrentPlaylist()
                    && Audio528337.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio528337.this.startBlink();
            }
            if (Audio528337.this.playlist != null && Audio528337.this.audioService != null) {
                Playlist servicePlaylist = Audio528337.this.audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the local object, so
                // indices and player state match what is actually playing. A non-empty list of
                // another playlist is kept by the service untouched.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (Audio528337.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio528337.this.playlist = servicePlaylist;
                        Audio528337.this.audioService.startPosition = 0;
                        Audio528337.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio528337.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable list, so it is given ours with start position 0
                    // and autoplay off, which means nothing plays until a track is chosen.
                    Audio528337.this.audioService.setPlaylist(Audio528337.this.playlist);
                    Audio528337.this.audioService.startPosition = 0;
                    Audio528337.this.audioService.setAutoPlay(false);
                }
                // An explicit autoplay track wins over the plain first-track autoplay, and both
                // flags are cleared so refreshAdapter will not start playback a second time.
                // Unlike refreshAdapter, this path does not check whether the service is already
                // playing.
                if (Audio528337.this.autoPlayTrack >= 0) {
                    Audio528337.this.playTrack(Audio528337.this.autoPlayTrack);
                    Audio528337.this.autoPlayTrack = -1;
                    Audio528337.this.shouldAutoPlay = false;
                } else if (Audio528337.this.shouldAutoPlay) {
                    Audio528337.this.playTrack(0);
                    Audio528337.this.shouldAutoPlay = false;
                }
            }
            Audio528337.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio528337.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is switched to "audio_cache.dat" and then mergeAndDelete is called with
            // this screen's own cache file name, before the sync task reads any cache records.
            Audio528337.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio528337.this.cacheBound = true;
            Audio528337.this.audioCacheService.switchFile("audio_cache.dat");
            Audio528337.this.audioCacheService.mergeAndDelete("Audio528337_cache.dat");
            // The cache records are brought in line with the files and the player.
            Audio528337.this.cacheSyncTask = Audio528337.this.new CacheSyncTask();
            // The task reads the activity through this field instead of the outer instance, so the
            // field has to be set before execute.
            Audio528337.this.cacheSyncTask.activity = Audio528337.this;
            Audio528337.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio528337.this.cacheBound = false;
            // The cache operations depend on the cache service, so they are dropped together with the
            // connection.
            Audio528337.this.audioCacheOperations = null;
        }
    };
    // Makes the elapsed time blink while playback is paused.
    private Timer blinkTimer = new Timer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed-time label. Starting from blinkVisible false, the first
            // tick hides it, the second shows it, and so on.
            if (Audio528337.this.currentTimeView != null) {
                if (Audio528337.this.blinkVisible) {
                    Audio528337.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio528337.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio528337.this.blinkVisible = !Audio528337.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing and reposts itself through the seek bar,
     * so it runs on the UI thread. When playback stops the chain ends after one last update. A
     * position of -1 means the service has none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio528337.this.audioService != null && Audio528337.this.seekBar != null) {
                int position = Audio528337.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio528337.this.seekBar.setProgress(position);
                    Audio528337.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio528337.this.seekBar.setProgress(position);
                    Audio528337.this.setCurrentTime("0:00");
                }
                if (Audio528337.this.audioService.isPlaying()) {
                    Audio528337.this.seekBar.postDelayed(Audio528337.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Every -1 set here means "not chosen yet" (accent, pending permission, rotation, autoplay
     * track). The starting tints are replaced by applyToolbarColor during onCreate.
     */
    public Audio528337() {
        this.accentColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.colorOn = -536870913;
        this.colorOff = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.contextRingtoneEnabled = true;
        this.contextNotificationEnabled = true;
        this.contextAlarmEnabled = true;
        this.contextShareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text for one item. For example, title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". With an album, all three follow in album, artist, year
     * order. A web url is appended after a space, and an item with no title uses its uri alone. A
     * null item yields the string formatted with an empty argument.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                nowPlaying = audioItem.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The pending request and track are stored first because the permission answer arrives
     * asynchronously in onRequestPermissionsResult. Requests 1, 2 and 3 set the ringtone, the
     * notification sound and the alarm sound.
     */
    private void checkPermissionAndSet(int type, int index) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionTrack = index;
        // Without storage permission, Android decides whether to explain first. If so, the confirm
        // dialog asks before the system prompt. If not, the system prompt is shown directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button requests the permission with the stored request
                            // code. Negative, any other button, or cancelling abandon the pending
                            // request.
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio528337.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio528337.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Audio528337.this.pendingPermissionRequest = -1;
                                Audio528337.this.pendingPermissionTrack = -1;
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                Audio528337.this.pendingPermissionRequest = -1;
                                Audio528337.this.pendingPermissionTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio528337.this.pendingPermissionRequest = -1;
                        Audio528337.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The sound type doubles as the request code, so onRequestPermissionsResult can map
            // the answer back to ringtone, notification or alarm.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission is already held, so the sound is set at once and the pending values are
        // cleared below.
        switch (type) {
            case 1: {
                this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            default: {
                break;
            }
            case 2: {
                this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            // Request 3 is the alarm. Any other request code sets nothing but still clears the
            // pending values.
            case 3: {
                this.setAsSound(index, RingtoneManager.TYPE_ALARM);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
     * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which applies the list,
     * or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistFromManager(long maxAge) {
        Intent intent = new Intent("com.dj.music.micmic.Audio528337.PlaylistManager.action.LOAD", null, this, Audio528337_PlaylistManager.class);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", "Audio528337_playlist.json");
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info fields the dialog shows. Metadata counts as present only when non-null and
     * not the same reference as StreamMetadata.empty(). A song title is appended after a blank
     * line, so "Radio" and "Tune" give "Radio", an empty line, then "Tune". Artist, album and year
     * are always blanked, so values from an earlier dialog cannot remain.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        String status;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            status = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clearing the task and pending item first makes any later failure callback for this lookup
     * fail the identity test in showFailedTrackInfo. The dialog work is posted to the handler, so
     * it runs on the handler's looper whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, the fields are filled and the scroll is
                    // reset before showDialog(2), because onPrepareDialog reads those fields.
                    Audio528337.this.removeDialog(3);
                    Audio528337.this.applyTrackInfo(item, metadata);
                    Audio528337.this.trackInfoScrollY = 0;
                    Audio528337.this.showingTrackInfo = true;
                    Audio528337.this.showDialog(2);
                    Audio528337.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A lookup that failed still shows the title and description. One that failed with no message
     * marks its uri, so the next request for it skips the fetch. A cancelled one shows nothing.
     */
    private void showFailedTrackInfo(AudioItem item, Throwable t) {
        // Only the lookup still awaited counts. A result for another item, or one that arrives
        // after cancel or destroy cleared trackInfoTask, is ignored.
        if (item == this.pendingItem && this.trackInfoTask != null && !this.trackInfoTask.isCancelled()) {
            if (t.getMessage() == null) {
                this.lastBadHtml = item.uri;
            }
            this.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the off tint and shuffle keeps the icon in the on
     * tint. Any other mode falls back to the off look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.colorOff;
                    break;
                case SHUFFLE:
                    color = this.colorOn;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list, to the service's list and to the indicator, then stores
     * it under PLAYLIST_MODE so getSavedShuffleMode returns it next time. Turning shuffle on
     * reshuffles the local list immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the local one, or
            // when there is no local list, which keeps the two orders from drifting apart.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The toolbar buttons pass a message to confirm the change, while the menu entries pass
        // null and show no toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon in the off tint, one track uses the repeat-one icon, and all
     * tracks uses the plain icon. Both active modes end with the on tint from the last
     * setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.colorOff;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.colorOn;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.colorOn;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.colorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list, the indicator and REPEAT_MODE in
     * preferences, so both copies and the stored value agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service is on this screen's
     * playlist. Otherwise play shows, so another screen's playback never presents a pause button
     * here. Buttons are looked up lazily because onCreate may run before they exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isServiceOnCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's cache path exists.
     */
    private boolean isCachedOnDisk(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True when the uri is non-null and is not the last uri whose lookup failed without a message.
     * A false result lets a live-stream lookup skip the network.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Needed on API 23 and later before a system sound can be changed. OK opens this package's
     * write-settings screen with request code 50, and onActivityResult continues with the stored
     * type and track.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionRequest = type;
        this.pendingPermissionTrack = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dj.music.micmic"));
                        Audio528337.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio528337.this.pendingPermissionRequest = -1;
                        Audio528337.this.pendingPermissionTrack = -1;
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        Audio528337.this.pendingPermissionRequest = -1;
                        Audio528337.this.pendingPermissionTrack = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Audio528337.this.pendingPermissionRequest = -1;
                Audio528337.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Moves the service onto a freshly loaded list without losing its place. If the service holds
     * a different playlist, nothing is handed over. If it holds another object for the same
     * playlist, the playing item's index is carried across and the player state copied before the
     * new list replaces the old one.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is reused when it still names the item the
                    // service is playing. Otherwise the new list is searched by item, then by uri.
                    // For example, an item moved from index 4 to index 6 by an expansion is found
                    // again at 6. With nothing playing, the index is -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Plays one row. The local cursor moves first, the service receives the list with a start
     * position of 0 and autoplay off, and a play request carries the index. Nothing is sent when
     * the adapter has no item at that index or the service is not bound yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dj.music.micmic.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // When no connection exists yet, the same intent also binds, and onServiceConnected
            // redraws once the service arrives. Otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Writes into the total-time view, which holds the track's duration or "0:00".
     */
    private void setStatusText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are named. Any other value throws.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Also keeps the text in statusText, which refreshPlaybackUi and the service receiver compare
     * against the no-track string and which survives recreation through the saved state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty playlist
     * carrying the id, expand mode, saved modes and owner is registered as the manager's current
     * one, and the array ids tell it where the tracks come from. The manager saves the result
     * after expanding and answers with PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dj.music.micmic.Audio528337.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528337_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio528337/playlist_968851_591227_528337";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getSavedShuffleMode();
        playlistBuilder.repeatMode = this.getSavedRepeatMode();
        playlistBuilder.ownerId = this.getClass().getName();
        Audio528337_PlaylistManager.setCurrent(playlistBuilder.build());
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528337_track_files);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528337_track_titles);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528337_track_descriptions);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528337_track_types);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", "Audio528337_playlist.json");
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist, creating the adapter on first use, then scrolls to
     * the row saved by savePlaybackState. When the service is bound it also handles autoplay.
     * Without a bound service the autoplay flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        PlaylistAdapter playlistAdapter;
        boolean sameAsService;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528337));
        } else if ((playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
            playlistAdapter.setPlaylist(this.playlist);
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or when it is paused on a
                // different playlist. A service already playing, or paused on this list, is not
                // interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.shouldAutoPlay) {
                    return;
                }
                sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }
            this.shouldAutoPlay = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list position and player
     * state go to the activity's own preferences through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dj.music.micmic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name with no matching constant. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback order and valueOf rule
     * as the repeat mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, so refreshAdapter can
     * scroll back. With a playlist it also stores the player state name and current index. commit
     * writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Most UI
     * updates and service broadcasts depend on this test.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission to change system settings is granted at install, so only later
     * versions ask the user.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a device with no phone radio
        // has its ringtone options disabled.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The menu item may not exist yet, for example during onCreate before onCreateOptionsMenu. The
     * request is then remembered in startProgressWhenReady and started later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Puts the seek bar and elapsed time back to zero when the service reports a stop.
     */
    private void resetProgressUi() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Removes the spinner and clears a deferred request, so a later onCreateOptionsMenu does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the player area from the service's state. The seek bar is looked up every time
     * because onStop drops the reference. With no service, or a service on another playlist,
     * everything resets to the no-track look.
     */
    private void refreshPlaybackUi() {
        String currentTime;
        int position;
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isServiceOnCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setStatusText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        // Duration and position are read only once the service is prepared. Before that only the
        // bar is zeroed. Position and duration of -1 show as "0:00".
        if (this.audioService.isPrepared()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's title is used only when none is shown yet or the no-track text is
            // showing, so a now-playing text received by broadcast is not overwritten.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getTrackTitle());
            }
            if ((position = this.audioService.getCurrentPosition()) != -1) {
                this.seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                this.seekBar.setProgress(0);
                currentTime = "0:00";
            }
            this.setCurrentTime(currentTime);
            int duration = this.audioService.getDuration();
            this.setStatusText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // Starts the one-second poll while playing. progressUpdater keeps posting itself until
            // playback stops.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // A user drag seeks the service only when it is on this playlist, but the elapsed-time
        // label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Audio528337.this.audioService != null) {
                    if (Audio528337.this.isServiceOnCurrentPlaylist()) {
                        Audio528337.this.audioService.seekTo(progress);
                    }
                    Audio528337.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Registers the current list with the manager and asks it to write the playlist JSON. The
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dj.music.micmic.Audio528337.PlaylistManager.action.SAVE", null, this, Audio528337_PlaylistManager.class);
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", "Audio528337_playlist.json");
        Audio528337_PlaylistManager.setCurrent(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Only acts when the time view exists. It leaves the label visible, since the timer may have
     * stopped on an invisible tick.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Negative indices come from rows with no valid position and are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Audio528337.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the track index, so onContextItemSelected gets both back. The ringtone entry also
     * needs a phone radio. An invalid index shows no menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info (group 6) and the playback and cache entries appear only when the row has
            // an item. The sound and share entries are added either way.
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            this.addTrackActions(contextMenu, audioItem, index);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.contextRingtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.contextNotificationEnabled) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.contextAlarmEnabled) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.contextShareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Offers the play, pause, stop, download and cache entries that onContextItemSelected handles,
     * each only where its handler would act on the track.
     */
    private void addTrackActions(ContextMenu contextMenu, AudioItem audioItem, int index) {
        // onList means the service plays this playlist, and onTrack means this row is its current
        // track. Resume replaces play when this track is paused, and play is hidden only while
        // this same track is playing.
        boolean onList = this.isServiceOnCurrentPlaylist();
        boolean onTrack = onList && this.playlist.isCurrentIndex(index);
        if (onList && this.playlist.isCurrentIndex(index) && this.audioService.isPaused()) {
            contextMenu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else if (!onList || !this.playlist.isCurrentIndex(index) || !this.audioService.isPlaying()) {
            contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (onTrack && this.audioService.isPlaying()) {
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (onTrack && !this.audioService.isStopped()) {
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Without a cache service the item is treated as an empty cache record and as not cached.
        CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
        boolean inCache = this.audioCacheService != null && this.audioCacheService.isInCache(audioItem.uri);
        // Cache entries apply only to cacheable tracks that are not live streams. A queued or
        // downloading track offers cancel, and one not yet cached offers download-and-play and
        // download-only.
        if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
            if (cacheItem.state == CacheItem.CacheStatus.QUEUED || cacheItem.state == CacheItem.CacheStatus.DOWNLOADING) {
                if (this.audioCacheService != null) {
                    contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
            } else if (!inCache) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        // Reset position is offered for the service's current track, or for any track whose cache
        // record holds saved progress.
        if (this.audioService != null && (onTrack || cacheItem.progress > 0)) {
            contextMenu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        }
        if (inCache) {
            contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio528337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the static helper this activity and the string "material".
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * still pending, the storage-permission step runs next with the stored values. If it is still
     * denied, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.checkPermissionAndSet(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Prev and next move the service when it plays this playlist.
     * Otherwise they only move the local cursor and redraw the list without starting playback, or
     * toast when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the service this playlist and asks it to play the current index, or 0
            // when there is no list, with player type 0.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dj.music.micmic.extra.TRACK_INDEX", index);
                intent.putExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio528337.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isServiceOnCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isServiceOnCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.TrackAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between sequential and shuffle, starting from the stored
            // mode rather than the playlist's own.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each
            // step with a toast.
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index set in
     * onCreateTrackContextMenu. An item id of -1, or an unknown group, goes to the superclass.
     * Every case that breaks out still returns true at the end, so the event counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set a system sound. Write-settings access is checked first, then
            // storage permission in checkPermissionAndSet, and each step can pause for a prompt.
            case 1: {
                if (!this.contextRingtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSet(1, index);
                    return true;
                }
                this.requestWriteSettingsPermission(1, index);
                return true;
            }
            case 2: {
                if (!this.contextNotificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSet(2, index);
                    return true;
                }
                this.requestWriteSettingsPermission(2, index);
                return true;
            }
            case 3: {
                if (!this.contextAlarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSet(3, index);
                    return true;
                }
                this.requestWriteSettingsPermission(3, index);
                return true;
            }
            case 4: {
                if (!this.contextShareEnabled) break;
                // Shares the row's text. When the built text is empty, the app's share name is
                // used instead.
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String text = this.getNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, AppInfo.getShareName(this, this.accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) break;
                this.startActivity(intent);
                return true;
            }
            // Download and play. The play request is wrapped in a PendingIntent that the cache
            // service can fire when the download finishes. It carries the track index, playlist
            // id, manager prefix, title and a second PendingIntent that reloads the saved
            // playlist.
            case 11: {
                Intent intent;
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) break;
                // Each PendingIntent takes a fresh request code from IdGenerator. PendingIntents
                // with equal intents and the same request code are reused by the system, so
                // distinct codes keep downloads from sharing one play request.
                int requestCode = IdGenerator.next();
                String title = audioItem.title;
                Intent playIntent = new Intent("com.dj.music.micmic.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dj.music.micmic.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
                if (this.playlist != null) {
                    playIntent.putExtra("com.dj.music.micmic.extra.PLAYLIST_ID", this.playlist.id);
                }
                playIntent.putExtra("com.dj.music.micmic.extra.PLAYLIST_MANAGER_PREFIX", Audio528337_PlaylistManager.prefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dj.music.micmic.extra.TITLE", title);
                }
                Intent loadIntent = Audio528337_PlaylistManager.loadIntent(this, "Audio528337_playlist.json");
                playIntent.putExtra("com.dj.music.micmic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service queues the download directly. Otherwise the same request
                // goes out as a DOWNLOAD intent that also starts the service.
                if (this.audioCacheService != null) {
                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    intent = new Intent("com.dj.music.micmic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dj.music.micmic.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dj.music.micmic.extra.AUTOPLAY", true);
                    intent.putExtra("com.dj.music.micmic.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(intent);
                }
                Audio528337.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download only. The track is queued without autoplay through the bound service, or
            // through a DOWNLOAD intent when it is not bound.
            case 12: {
                Intent intent;
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.queueDownload(audioItem.uri);
                    return true;
                }
                intent = new Intent("com.dj.music.micmic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dj.music.micmic.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dj.music.micmic.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null) break;
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Reset position. On the service's current track it seeks to 0 and clears the stored
            // progress. On any other row only the stored progress is cleared, which needs the
            // cache service. The list redraws so progress marks update.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean reset = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                    }
                    reset = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                    reset = true;
                }
                if (!reset) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                return true;
            }
            // Resume and play both go through playTrack, so a paused track restarts from the
            // service's handling of a play request.
            case 15: 
            case 14: {
                this.playTrack(index);
                Audio528337.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                Intent intent;
                if (this.audioService == null || this.playlist == null) break;
                // Pause and stop act only on the current track of the playlist the service is
                // playing.
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                // startPosition and autoplay are reset before the pause request is sent.
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            case 17: {
                Intent intent;
                if (this.audioService == null || this.playlist == null) break;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))) break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return true;
            }
            // Delete removes the cached copy through the bound service, or through a DELETE intent
            // when it is not bound.
            case 19: {
                Intent intent;
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null) break;
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(audioItem.uri);
                    return true;
                }
                intent = new Intent("com.dj.music.micmic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dj.music.micmic.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            // Track info. The row becomes the pending item and progress dialog 3 is shown, and
            // onPrepareDialog starts the lookup.
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem == null) break;
                audioItem.trackType.isLiveStream();
                this.pendingItem = audioItem;
                this.showDialog(3);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state after recreation, reads the
     * autoplay extras, then obtains a playlist: from the manager when expandable, straight from
     * resources otherwise, or by waiting when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean fromNotification;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio528337_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them under R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as its click listener. Controls missing from the layout
        // are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getDefaultAccent(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // A restored info dialog or a pending lookup later forces a fresh playlist load
            // with maximum age 0 instead of reusing the cache.
            this.showingTrackInfo = restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingItem != null ? true : restoringTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to start, and fromNotification suppresses the automatic
            // start of track 0.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is attempted only on a fresh launch. Recreation after rotation restores a
        // bundle, so playback is not restarted.
        this.shouldAutoPlay = bundle == null && !fromNotification;
        // When the manager is idle, expandable track lists are loaded through it, and a plain list
        // is built from the four resource arrays and shown at once.
        if (!Audio528337_PlaylistManager.isBusy(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528337_track_types, R.array.Audio528337_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Cached playlist may be up to one day old unless track info is being shown.
                long maxAge = this.showingTrackInfo || restoringTrackInfo ? 0L : 86400000L;
                this.loadPlaylistFromManager(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio528337/playlist_968851_591227_528337";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.setTracks(this, R.array.Audio528337_track_files, R.array.Audio528337_track_titles, R.array.Audio528337_track_descriptions, R.array.Audio528337_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getSavedShuffleMode();
                tracksBuilder.repeatMode = this.getSavedRepeatMode();
                tracksBuilder.ownerId = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is busy with an earlier request, so its broadcast will deliver the list.
            // The spinner shows only while it is expanding.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528337_track_types, R.array.Audio528337_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio528337_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take its colours from the toolbar theme.
        // onToolbarSwatchReady can recolour later.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress shown during a lookup. The info
     * view is kept so onPrepareDialog can fill it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio528337.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio528337.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and clears it, and
                // removeDialog makes the next showDialog(3) build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio528337.this.trackInfoTask != null) {
                            Audio528337.this.trackInfoTask.cancel(true);
                            Audio528337.this.trackInfoTask = null;
                            Audio528337.this.pendingItem = null;
                            Audio528337.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is kept only when enabled, and refresh only when needRefreshAction is set. A spinner
     * requested before this menu existed starts now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // Share sits in the toolbar rather than the overflow menu.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup and clearing the pending item keep later callbacks from posting
     * dialogs for a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them. Repeat items do nothing
     * without a playlist. Refresh saves the list position, then rebuilds the playlist through the
     * manager.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio528337.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text comes from the prepared service: its title, unless it is the no-track
            // text, plus a web url if any. Without a prepared service it uses the playlist's
            // current item, and otherwise the app's share name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    AudioItem audioItem;
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    if ((audioItem = this.audioService.getCurrentItem()) != null && audioItem.hasWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getShareName(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each section's heading, divider and text are
     * shown only when its value is non-empty, so the rows blanked by applyTrackInfo stay hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title falls back to the no-title string rather than leaving the line
                // blank.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its text,
                        // since scrolling before layout would have no effect.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio528337.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item. With no pending item, for example
            // after cancel, the dialog is removed on the next handler turn and nothing is fetched.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Audio528337.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream statistics with the uri. A uri that last failed without a
            // message skips the fetch and shows the item with empty metadata straight away.
            if (audioItem.trackType.isLiveStream()) {
                if (!this.differsFromLastBad(audioItem.uri)) {
                    this.showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new AudioDownloadTask.Callback<StreamMetadata>() {

                    @Override
                    public void onSuccess(StreamMetadata streamMetadata) {
                        Audio528337.this.showTrackInfo(audioItem, streamMetadata);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Audio528337.this.showFailedTrackInfo(audioItem, t);
                    }
                });
                this.trackInfoTask = shoutcastInfoTask;
                shoutcastInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            this.pendingItem = audioItem;
            // For other tracks, success passes empty metadata to showTrackInfo, so the dialog
            // shows only the item's title and description.
            final AudioDownloadTask.Callback<StreamMetadata> trackInfoCallback = new AudioDownloadTask.Callback<StreamMetadata>() {

                @Override
                public void onSuccess(StreamMetadata trackInfo) {
                    Audio528337.this.showTrackInfo(audioItem, StreamMetadata.empty());
                }

                @Override
                public void onFailure(Throwable t) {
                    Audio528337.this.showFailedTrackInfo(audioItem, t);
                }
            };
            // Bundled assets are read from the playlist's asset folder, when one is set, joined
            // with the uri by "/". A file that cannot be opened clears the lookup and removes the
            // progress dialog.
            if (audioItem.isAsset()) {
                LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(trackInfoCallback);
                this.trackInfoTask = localTrackInfoTask;
                try {
                    String path = audioItem.uri;
                    String folder = this.playlist.assetFolder;
                    if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                    }
                    localTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Audio528337.this.removeDialog(3);
                            }
                        });
                    }
                }
                return;
            }
            // Any other track is read from its uri by the remote task.
            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
            this.trackInfoTask = remoteTrackInfoTask;
            remoteTrackInfoTask.execute(new String[]{audioItem.uri});
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && (subMenu = shuffleItem.getSubMenu()) != null) {
            Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
            menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null && (subMenu = repeatItem.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK: {
                    checkedId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    checkedId = R.id.repeat_mode_all;
                    break;
                }
                case OFF: {
                    checkedId = R.id.repeat_mode_off;
                }
            }
            menuItem = subMenu.findItem(checkedId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, and a sound is set only
     * when the first result is a grant. The pending values are cleared in every case, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists the content ad is refreshed and the manager's status decides the
     * reload. EXPANDED rebuilds from resources, and SAVED reloads the saved file under the same
     * one-day limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio528337_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFromManager(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingInstance before returning the superclass's retained object; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match those read in onCreate. The dialog's scroll offset is read from the
     * view only while the info dialog shows, otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START request unless a bind is pending or established,
     * binds the cache service, and registers each local receiver once. The UI is then redrawn from
     * whatever state the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before binding so a second onStart before the connection arrives
        // does not bind again.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.dj.music.micmic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.music.micmic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dj.music.micmic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dj.music.micmic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dj.music.micmic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dj.music.micmic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.music.micmic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dj.music.micmic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. Then it stops the
     * sync, unbinds, unregisters every receiver and drops view references, so the next onStart
     * starts from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio528337_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending is let go too. Unbinding resets both flags so the next onStart binds
        // again.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes the next setTrackTitle and refreshPlaybackUi look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the controls' background. Otherwise the controls area takes the swatch
     * colour. The text colour then re-tints every control through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void setAsSound(int index, int type) {
        AudioItem audioItem;
        // Setting a sound requires mounted external storage, a valid non-live track and, for
        // ringtones, telephony. Each failure shows a toast and starts nothing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist.isValidIndex(index)) {
            audioItem = this.playlist.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the asset folder used to resolve it and the
        // RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dj.music.micmic.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dj.music.micmic.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
        intent.putExtra("com.dj.music.micmic.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * Empty or null text is ignored. The toast is created once and its text replaced, so rapid
     * changes do not queue several toasts.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * A colour of -1 means "use the toolbar theme's text colour". If the theme has no toolbar
     * style, the current colorOn is kept. colorOff is the theme's secondary text colour derived
     * from colorOn, or colorOn itself when there is no theme. Playback controls, title and times
     * take colorOn, and the mode indicators take colorOff until updateModeIndicators recolours
     * them.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, themeRes));
                this.colorOn = color;
            }
        } else {
            this.colorOn = color;
        }
        this.colorOff = this.colorOn;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.colorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.applyTheme(this, themeRes), this.colorOn);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.colorOn);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.colorOn);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.colorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.colorOff, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.colorOff, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.colorOn);
        }
    }

    /**
     * Brings the cache records in line with files on disk, the network state and what the service
     * is playing. doInBackground runs on an AsyncTask worker thread and returns whether any record
     * changed. onPostExecute redraws the list only then.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio528337 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service, and the result is
            // then false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean isConnected = NetworkUtils.isConnected();
                boolean isWifi = NetworkUtils.isWifi();
                if (this.activity.audioService != null) {
                    boolean onServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Off the service's playlist, items are compared against AudioItem.empty(), so
                    // the per-track playback status is not updated for any of them.
                    AudioItem currentItem = onServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.getCount();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrack(currentItem);
                        if (this.activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                // A complete entry stays complete only while online and while
                                // its file still exists. A file deleted outside the app, or
                                // being offline, demotes it to incomplete.
                                if (!(isConnected && this.activity.isCachedOnDisk(cacheItem.cacheFile))) {
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isConnected && this.activity.isCachedOnDisk(cacheItem.cacheFile)) {
                                    this.activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus state = cacheItem.state;
                            // Entries still queued from earlier are re-queued only on Wi-Fi. Live
                            // streams and unplayable items are skipped because they cannot be cached.
                            if (isWifi && state == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    this.activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!onServicePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service state. A stopped service leaves its record unchanged and skips
                        // to the next item.
                        if (onServicePlaylist && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheStatus newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                service = this.activity.audioCacheService;
                                newState = CacheItem.CacheStatus.PAUSED;
                            }
                            service.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound playback service only the completeness checks run, and
                    // playback statuses are left as they are.
                    int size = this.activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.isTracked(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.complete) {
                            if (isConnected && this.activity.isCachedOnDisk(cacheItem.cacheFile)) continue;
                            this.activity.audioCacheService.setComplete(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheStatus.DOWNLOADED) continue;
                            if (isConnected && this.activity.isCachedOnDisk(cacheItem.cacheFile)) {
                                this.activity.audioCacheService.setComplete(uri, true);
                            } else {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dj.music.micmic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dj.music.micmic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new list with the stored
     * modes, move the service onto it and redraw. NOT_LOADED falls back to expanding from
     * resources. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceOnOldPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if ("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Recorded before the list is replaced: whether the service has no playlist or
                // plays the old one. Only then is it moved onto the new list after syncPlaylist.
                serviceOnOldPlaylist = Audio528337.this.audioService != null && (Audio528337.this.audioService.getPlaylist() == null || Audio528337.this.audioService.getPlaylist().isSamePlaylist(Audio528337.this.playlist));
                repeatMode = Audio528337.this.getSavedRepeatMode();
                shuffleMode = Audio528337.this.getSavedShuffleMode();
                loadedPlaylist = Audio528337_PlaylistManager.getCurrent();
                if (loadedPlaylist != null) {
                    Audio528337.this.playlist = loadedPlaylist;
                    Audio528337.this.playlist.repeatMode = repeatMode;
                    Audio528337.this.playlist.shuffleMode = shuffleMode;
                    Audio528337.this.syncPlaylist(Audio528337.this.playlist);
                    Audio528337.this.refreshAdapter();
                    Audio528337.this.updateModeIndicators();
                    // A loaded list is saved again right away, and the redraw afterwards restarts
                    // the pause blink when the service is paused on this playlist.
                    Audio528337.this.savePlaylist();
                    if (serviceOnOldPlaylist) {
                        Audio528337.this.audioService.setPlaylist(Audio528337.this.playlist);
                        Audio528337.this.audioService.startPosition = 0;
                    }
                    Audio528337.this.refreshPlaybackUi();
                    if (Audio528337.this.audioService != null && Audio528337.this.isServiceOnCurrentPlaylist() && Audio528337.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio528337.this.startBlink();
                    }
                }
                return;
            }
            if ("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio528337.this.expandPlaylist();
                return;
            }
            // An expansion installs the list the same way, without saving here, since the manager
            // saves after expanding, and then stops the refresh spinner.
            if ("com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceOnOldPlaylist = Audio528337.this.audioService != null && (Audio528337.this.audioService.getPlaylist() == null || Audio528337.this.audioService.getPlaylist().isSamePlaylist(Audio528337.this.playlist));
                repeatMode = Audio528337.this.getSavedRepeatMode();
                shuffleMode = Audio528337.this.getSavedShuffleMode();
                loadedPlaylist = Audio528337_PlaylistManager.getCurrent();
                if (loadedPlaylist != null) {
                    Audio528337.this.playlist = loadedPlaylist;
                    Audio528337.this.playlist.repeatMode = repeatMode;
                    Audio528337.this.playlist.shuffleMode = shuffleMode;
                    Audio528337.this.syncPlaylist(Audio528337.this.playlist);
                    Audio528337.this.refreshAdapter();
                    Audio528337.this.updateModeIndicators();
                    if (serviceOnOldPlaylist) {
                        Audio528337.this.audioService.setPlaylist(Audio528337.this.playlist);
                        Audio528337.this.audioService.startPosition = 0;
                    }
                }
                Audio528337.this.stopRefreshAnimation();
                return;
            }
            // For ERROR, the STATUS extra is read. Only ERROR_EXPANDING acts, by stopping the
            // spinner. PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
            // does not know.
            if (!"com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dj.music.micmic.Audio528337.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio528337.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts. Everything is ignored while the service plays a different
     * playlist, so this screen shows only its own tracks' state.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio528337.this.isServiceOnCurrentPlaylist()) {
                return;
            }
            if ("com.dj.music.micmic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dj.music.micmic.extra.STATE");
                intent.getIntExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
                // Playing redraws and stops blinking, paused starts the blink, stopped zeroes
                // progress and blanks a shown title, and preparing shows the service's title with
                // the pause button. The list is redrawn after every state change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    default: {
                        break;
                    }
                    case Playing: {
                        Audio528337.this.refreshPlaybackUi();
                        Audio528337.this.updatePlayPauseButtons(true);
                        Audio528337.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio528337.this.updatePlayPauseButtons(false);
                        Audio528337.this.startBlink();
                        break;
                    }
                    case Stopped: {
                        Audio528337.this.resetProgressUi();
                        Audio528337.this.updatePlayPauseButtons(false);
                        Audio528337.this.stopBlinking();
                        if (Audio528337.this.statusText != null && !Audio528337.this.statusText.equals(Audio528337.this.getString(R.string.no_track))) {
                            Audio528337.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio528337.this.audioService != null) {
                            Audio528337.this.setTrackTitle(Audio528337.this.audioService.getTrackTitle());
                        }
                        Audio528337.this.updatePlayPauseButtons(true);
                        Audio528337.this.stopBlinking();
                        if (Audio528337.this.seekBar != null) {
                            Audio528337.this.seekBar.setProgress(0);
                        }
                        Audio528337.this.setCurrentTime("0:00");
                    }
                }
                RecyclerView.Adapter adapter = Audio528337.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and the elapsed time. They are skipped while no seek
            // bar reference exists, as between onStop and the next refresh.
            if ("com.dj.music.micmic.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio528337.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dj.music.micmic.extra.SEEK_POSITION", 0);
                    Audio528337.this.seekBar.setProgress(position);
                    Audio528337.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes the no-track string. While the service is stopped and a title
            // other than no-track is showing, new text blanks the title instead.
            if ("com.dj.music.micmic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dj.music.micmic.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio528337.this.getString(R.string.no_track);
                } else if (Audio528337.this.audioService != null && Audio528337.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio528337.this.statusText != null && !Audio528337.this.statusText.equals(Audio528337.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio528337.this.setTrackTitle(text);
                return;
            }
            // An error broadcast replaces the title with its message when one is attached.
            if (!"com.dj.music.micmic.broadcast.TRACK_CHANGED".equals(action) && "com.dj.music.micmic.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dj.music.micmic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio528337.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
