/*
 * Presents one fixed set of audio tracks as a scrollable list with a transport bar. Playback runs
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when those arrays need expanding, loaded from and
 * expanded into a JSON file by Audio528831_PlaylistManager. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist, a sync with the player and
 * a list refresh. Shuffle and repeat modes live in shared preferences and are pushed into both
 * this playlist and the service's copy. Services are bound and receivers registered in onStart and
 * released in onStop, so every handler must cope with audioService or audioCacheService being
 * null.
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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives the control-bar clicks, and track taps and context-menu requests from PlaylistAdapter.
 * Context-menu entries carry the action in the group id and the track index in the item id.
 */
public class Audio528831 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.TrackSelectionListener,
	PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static, so one instance is shared by every activity instance; only isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio528831_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static boolean sFirstRun = true;

	// • Member variables

	protected android.support.v7.widget.RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track arrays must be expanded by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Keeps the refresh entry in the options menu; when this is false, onCreateOptionsMenu removes
	 * the entry and forgets refreshMenuItem.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation and the flag is cleared once the item is found.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	private Playlist playlist;

	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the one already on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Asks for track 0 to be played once the playlist and the player service both exist; only a
	 * fresh launch that did not come from the notification sets it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of refreshList or
	 * the player connection first sees both playlist and service uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The ringtone request type (1 ringtone, 2 notification, 3 alarm) and the track index, kept
	 * while the user visits the write-settings screen or answers the storage permission prompt. -1
	 * in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	// • Override base AndromoActivity methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio528831_activity_title);

		// The control bar comes from a stub. Without the stub, the buttons below are looked up
		// directly, and any the layout lacks are left without listeners.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) still
			// finds the control bar.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				// Nothing was inflated, so hide the stub
				musicControls.setVisibility(View.GONE);
			}
		}
		// The button fields may already be set, so they are only looked up while still null;
		// updatePlayPauseButtons uses the same lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Unlike the controls, the list view is not null-checked, so the layout must contain it.
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
		recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent as not yet computed; the value later feeds the fallback share name.
		if (defaultAccent == -1) {
			defaultAccent = AppInfo.getDefaultAccent(this);
		}

		// Becomes true when a track info lookup was running at save time; the playlist load below
		// then passes 0 instead of a one-day maximum age.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// Every key read here is written by onSaveInstanceState under the same name, so
			// renaming one on either side silently loses that value.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back so the recreated title view shows the same text as
			// before.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for track to auto-play based on the passed-in Intent
		boolean isFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// A launch from the player notification resumes the existing session, so it does not
			// count as a fresh launch for auto-play.
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Play the first track when initially opening this app from the launcher (i.e. not being restored)
		autoPlayOnStart = savedInstanceState == null && !isFromNotification;

		// When the manager is idle, this activity decides how to get its playlist. When the
		// manager is still loading or expanding, the result arrives later as a broadcast and
		// nothing is built here.
		if (!Audio528831_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio528831_track_types,
				R.array.Audio528831_track_files);
			// Expandable arrays are loaded from the saved JSON file. The manager answers with
			// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver call
			// expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a cached playlist up to a day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L);
			}
			else {
				// Plain arrays become a playlist right away, with the same id, expand mode, saved
				// modes and owner that expandPlaylist uses, and the list is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio528831/playlist_968851_591227_528831";
				Playlist.PlaylistBuilder tracksBuilder = builder.setTracks(this,
					R.array.Audio528831_track_files,
					R.array.Audio528831_track_titles,
					R.array.Audio528831_track_descriptions,
					R.array.Audio528831_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = loadShuffleMode();
				tracksBuilder.repeatMode = loadRepeatMode();
				tracksBuilder.ownerId = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else {
			// A restored instance already read playlistExpandable and needRefreshAction from the
			// bundle, so they are only recomputed on a fresh start.
			if (savedInstanceState == null) {
				// Playlist is still being loaded or expanded
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio528831_track_types,
					R.array.Audio528831_track_files);
			}
			// Only expanding shows the busy indicator; a plain load does not.
			if (Audio528831_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allows volume buttons to change to media (current music) stream instead
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady
		// calls it again later with a concrete colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.showContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchTextColor, int theColor) {
		// -1 means no swatch text colour was found, so the control bar keeps its background; the
		// theme colours are applied in either case.
		if (swatchTextColor != -1) {
			toolbarColor = swatchTextColor;
			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		// Also do theme color overrides
		applyThemeColors(theColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio player service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dj.music.micmic.audio.action.START", null,
				this, AudioService.class);
			// Player type 0 is also what the play button and the download-and-play intent send.
			intent.putExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
			bindService(intent,
				playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the audio cache service
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up receiver for audio service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dj.music.micmic.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dj.music.micmic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dj.music.micmic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dj.music.micmic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dj.music.micmic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dj.music.micmic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dj.music.micmic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Listens for the manager's replies; these actions share this activity's prefix with the
		// LOAD, SAVE and EXPAND actions sent by loadPlaylist, saveLoadedPlaylist and
		// expandPlaylist.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// This usually runs before the player connection arrives, so it shows the no-track state;
		// onServiceConnected calls it again once the service is known.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written back so its current index and modes persist. This is skipped
		// while the manager is saving or expanding, and an expansion started by expandPlaylist
		// saves when it ends.
		if (playlistExpandable) {
			// Save the loaded playlist to storage, unless it is still being saved or expanded
			if (!Audio528831_PlaylistManager.isSavingOrExpanding(this)) {
				saveLoadedPlaylist();
			}
		}

		// The cache sync task reads this activity's playlist and services, so it is cancelled
		// before they are released below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect the audio player service
		if (serviceBound || bindRequested) {
			// A bind still pending is let go too. Both flags reset, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so the next setTrackTitle and updateControls look them up
		// again. A null seekBar also stops progressUpdater from reposting itself.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. EXPANDED starts a fresh expansion,
		// SAVED reloads the file with a 86400000 ms (one day) limit, and any other status leaves
		// the playlist alone.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio528831_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The first fully visible row, the player state and the current track go to this
		// activity's preferences whenever it leaves the foreground; refreshList scrolls back to
		// that row.
		savePosition();

		// Cleared here and set again only in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the lookup and clearing trackInfoItem makes any late callback fail its
		// identity check, so nothing is shown on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read and stored only while the dialog is showing;
		// otherwise the key is not written and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 shows the collected track info. Its view is kept in trackInfoView so that
			// onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
			case 2: {  // Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both closing paths clear the flag, so a later restore does not
							// reopen the dialog and onPrepareDialog stops refilling it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			// Dialog 3 is the busy indicator; showing it makes onPrepareDialog start the actual
			// lookup.
			case 3: {  // Get track info progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clearing trackInfoItem makes the running task's callbacks discard their
						// result, and removeDialog drops the managed dialog so it is not restored
						// after recreation.
						if (trackInfoTask != null) {
							// Stop trying if canceled
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {  // Track info
				// Each optional field follows one rule: a non-empty value shows its heading,
				// divider and text, and an empty or null value hides all three, so the dialog
				// never shows an empty section.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title is replaced by the no-title string rather than hidden, so
						// the title row is always filled.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(text);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll back to where it was
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {  // Getting track info
				// The item is copied to a final local. Each callback compares it with
				// trackInfoItem by identity, so a result from a cancelled or replaced lookup is
				// dropped.
				if (trackInfoItem != null) {
					final AudioItem audioItem = trackInfoItem;
					AudioDownloadTask.Callback<StreamMetadata> callback;
					if (audioItem.trackType.isLiveStream()) {
						// Live streams are queried for stream metadata unless this uri is the one
						// whose last lookup failed without a message; in that case empty metadata
						// is shown at once.
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							callback = new AudioDownloadTask.Callback<StreamMetadata>() {
								public void onSuccess(StreamMetadata result) {
									if (audioItem == trackInfoItem) {
										showTrackInfo(audioItem, result);
									}
								}

								// Failures move to the main thread. A cancelled task shows
								// nothing. Otherwise a failure whose exception has no message
								// records the uri in lastBadHtml, so later live-stream lookups for
								// it are skipped, and the dialog opens with empty metadata.
								public void onFailure(Throwable t) {
									final Throwable throwable = t;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												if (audioItem == trackInfoItem) {
													AudioDownloadTask task = trackInfoTask;
													boolean isCancelled = (task != null ? task.isCancelled() : false);
													removeDialog(3);
													trackInfoTask = null;
													trackInfoItem = null;
													if (!isCancelled) {
														if (throwable.getMessage() == null) {
															lastBadHtml = audioItem.uri;
														}
														showTrackInfo(audioItem, StreamMetadata.empty());
													}
												}
											}
										});
									}
								}
							};
							ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
							trackInfoTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					}
					else {  // Not a live stream
						// Files get the same pair of callbacks; only the task type differs, chosen
						// by whether the item is a packaged asset or a remote uri.
						trackInfoItem = audioItem;
						callback = new AudioDownloadTask.Callback<StreamMetadata>() {
							public void onSuccess(StreamMetadata result) {
								if (audioItem == trackInfoItem) {
									showTrackInfo(audioItem, result);
								}
							}

							public void onFailure(Throwable t) {
								final Throwable throwable = t;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (audioItem == trackInfoItem) {
												AudioDownloadTask task = trackInfoTask;
												boolean isCancelled = (task != null ? task.isCancelled() : false);
												removeDialog(3);
												trackInfoTask = null;
												trackInfoItem = null;
												if (!isCancelled) {
													if (throwable.getMessage() == null) {
														lastBadHtml = audioItem.uri;
													}
													showTrackInfo(audioItem, StreamMetadata.empty());
												}
											}
										}
									});
								}
							}
						};
						if (audioItem.isAsset()) {
							LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
							trackInfoTask = localTask;
							try {
								// Asset names are relative to the playlist's asset folder when one
								// is set, so folder music and file a.mp3 open music/a.mp3, while
								// an empty or null folder opens a.mp3.
								String fileName = audioItem.uri;
								String assetsPath = playlist.assetFolder;
								if (assetsPath != null && !"".equals(assetsPath)) {
									fileName = assetsPath + "/" + fileName;
								}
								localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still opens with the
								// playlist's title and description; this is posted so that it
								// follows the current prepare call.
								e.printStackTrace();

								// Failed, just show what we have
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no item to look up, the busy dialog is removed on a later pass of the
					// main loop, not inside its own prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
			case R.id.refresh: {
				// Refresh button clicked
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				// Share button clicked
				// Get share text
				String shareText = "";
				// The share text prefers what the player reports. It skips the no-track
				// placeholder and appends the uri for web items, then falls back to the playlist's
				// current item and finally to the app's share name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasWebUrl()) {
							// Append URL if it is a web site
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				}
				else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							shareText = getNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getShareName(this, defaultAccent));
				}
				// Share via any app
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			// Shuffle items apply the mode even without a playlist but still report unhandled, so
			// the base class receives the item as well.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			// Repeat items count as handled only when a playlist exists; otherwise only the base
			// class sees them.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.stop: {
				// Stop button clicked
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettings. Instead of reading resultCode, the
		// permission itself is tested again.
		if (requestCode == 50) {
			// Returned from settings or back button pressed
			if (canWriteSettings()) {
				// A granted permission resumes the stored request, which then goes through the
				// storage permission check in setRingtoneWithPermission.
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {  // Still can't write settings
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = true;

		// The checked submenu entries come from the stored modes, not the playlist, so the menu
		// matches what setShuffleMode and setRepeatMode last saved.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		prepared = super.onPrepareOptionsMenu(menu);
		return prepared;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// An animation requested before the menu existed starts now that refreshMenuItem is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, as added in
		// onCreateTrackContextMenu and addTrackActions; an id of -1 is handed to the base class.
		if (item.getItemId() != -1) {
			Intent intent = null;
			int index = item.getItemId();
			switch (item.getGroupId()) {
				// Download and play: a PLAY intent for this track is wrapped in a PendingIntent
				// that the cache service fires when the download completes.
				case 11:  // Download and play when finished
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator.
								// PendingIntents whose intents differ only in extras would
								// otherwise match one another, and a later track would reuse the
								// first one's index.
								int playOnDownloadRequestCode = IdGenerator.next();
								Playlist shareContext = playlist;
								String titleText = audioItem.title;
								Intent playOnDownloadIntent = new Intent("com.dj.music.micmic.audio.action.PLAY", null,
									this, AudioService.class);
								playOnDownloadIntent.putExtra("com.dj.music.micmic.extra.TRACK_INDEX", index);
								playOnDownloadIntent.putExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
								if (shareContext != null) {
									playOnDownloadIntent.putExtra("com.dj.music.micmic.extra.PLAYLIST_ID", shareContext.id);
								}
								playOnDownloadIntent.putExtra("com.dj.music.micmic.extra.PLAYLIST_MANAGER_PREFIX", Audio528831_PlaylistManager.getActionPrefix());
								if (titleText != null && !titleText.isEmpty()) {
									playOnDownloadIntent.putExtra("com.dj.music.micmic.extra.TITLE", titleText);
								}
								// The nested load intent gives the player service a way to run the
								// manager's load of the saved playlist file.
								Intent loadIntent = Audio528831_PlaylistManager.createLoadIntent(this, "Audio528831_playlist.json");
								playOnDownloadIntent.putExtra("com.dj.music.micmic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent operation = PendingIntent.getService(this,
									playOnDownloadRequestCode,
									playOnDownloadIntent,
									0);
								if (operation != null) {
									// Start (or continue) download and play audio on completion
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(audioItem.uri, false, true, operation);
									}
									else {
										intent = new Intent("com.dj.music.micmic.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dj.music.micmic.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.dj.music.micmic.extra.AUTOPLAY", true);
										intent.putExtra("com.dj.music.micmic.extra.AUTOPLAY_INTENT", operation);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:  // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Live streams and non-cacheable items are not downloaded, which is
							// the same filter that decides whether addTrackActions offers these
							// entries.
							if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								}
								else {
									// Start download only
									intent = new Intent("com.dj.music.micmic.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dj.music.micmic.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dj.music.micmic.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound service; unlike download and delete, there is no
					// intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 (play) and 15 (resume) both go through playTrack, which restarts the
				// service on this index.
				case 14:
				case 15:  // Play track
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:  // Pause
					// Pause and stop act only when the service is playing this playlist and the
					// track is the current one; the start position and autoplay are reset before
					// the action is sent.
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:  // Stop
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:  // Reset position
					// For the current track, the player seeks to 0 and the cache record's progress
					// is zeroed. For any other track, only the stored progress is zeroed, which
					// needs the cache service. The list is then redrawn to show the change.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean skipTrack = isCurrent && playlist.isCurrentIndex(index);
						boolean deleteTrack = false;
						if (skipTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							deleteTrack = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							deleteTrack = true;
						}
						if (deleteTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:  // Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							}
							else {
								intent = new Intent("com.dj.music.micmic.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dj.music.micmic.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Ringtone, notification and alarm each pass two gates: the write-settings
				// permission, asked for through the system screen, and then the storage permission
				// inside setRingtoneWithPermission.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						}
						else {
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						}
						else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						}
						else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4:  // Share
					// Sharing one track uses getNowPlayingText, so the message includes album,
					// artist, year and web uri when known. A missing item or playlist shows an
					// error toast instead.
					if (shareEnabled) {
						int messageResId = 0;
						String title = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								title = getNowPlayingText(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfo.getShareName(this, defaultAccent));
								}
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
								intent = shareIntent;
							}
							else {
								messageResId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							messageResId = R.string.error_no_playlist;
						}
						if (intent != null) {
							startActivity(intent);
						}
						else if (messageResId != 0) {
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Track info only stores the item and shows the busy dialog; onPrepareDialog
				// starts the lookup for it.
				case 6:  // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type 1, 2 or 3 that was passed to requestPermissions,
		// translated here to the RingtoneManager constant; a denial does nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the outcome, including for codes handled by the
		// base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play button clicked
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.dj.music.micmic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause button clicked
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				// Stop button clicked
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous button clicked
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					// Update the adapter anyway
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Next button clicked
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// The local cursor is advanced with the MANUAL reason, as for a user skip.
					playlist.next(Playlist.TrackAdvanceReason.MANUAL);

					// Update the adapter anyway
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle indicator clicked
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The toggle reads the stored mode, not the playlist's field, so it always flips
				// what the preferences hold.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Enable shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					// Disable shuffle
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat indicator clicked
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
				switch (repeatMode) {
					case OFF: {
						// Enable repeat current song
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						// Enable repeat all songs
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						// Disable repeat
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		// Fill the context menu
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track info dialog through the busy dialog and lookup.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
				addTrackActions(contextMenu, audioItem, index);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony; setRingtone repeats the
			// check for the ringtone type.
			if (ringtoneEnabled && hasPhone()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Offers the play, pause, stop, download and cache entries that onContextItemSelected handles,
	 * each only where its handler would act on the track.
	 */
	private void addTrackActions(ContextMenu contextMenu, AudioItem audioItem, int index) {
		// isCurrent implies audioService is non-null, so the service calls guarded by isCurrent
		// below need no separate check.
		boolean isCurrent = isPlayingPlaylist() && playlist.isCurrentIndex(index);
		// A paused current track offers resume. A track that is not current, or is current but not
		// playing, offers play. A playing current track offers neither, only pause.
		if (isCurrent && audioService.isPaused()) {
			contextMenu.add(15, index, 0, R.string.audio_context_menu_resume);
		}
		else if (!isCurrent || !audioService.isPlaying()) {
			contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
		}
		if (isCurrent && audioService.isPlaying()) {
			contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
		}
		// Stop appears for the current track in every state except stopped.
		if (isCurrent && !audioService.isStopped()) {
			contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
		}
		// Without the cache service, CacheItem.empty() is used and inCache is false, so delete and
		// cancel are not offered.
		CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
		boolean inCache = audioCacheService != null && audioCacheService.isInCache(audioItem.uri);
		if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
			if (cacheItem.state == CacheItem.CacheStatus.QUEUED || cacheItem.state == CacheItem.CacheStatus.DOWNLOADING) {
				if (audioCacheService != null) {
					contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}
			}
			else if (!inCache) {
				contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
			}
		}
		// Reset position is offered for the current track, or for any track with stored progress
		// above 0.
		if (audioService != null && (isCurrent || cacheItem.progress > 0)) {
			contextMenu.add(18, index, 0, R.string.audio_context_menu_reset_position);
		}
		if (inCache) {
			contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback of another playlist does not change these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.dj.music.micmic.broadcast.STATE_CHANGED".equals(action)) {
				// Received state changed action
				String stateExtra = intent.getStringExtra("com.dj.music.micmic.extra.STATE");
				intent.getIntExtra("com.dj.music.micmic.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlayerState name, so
				// every STATE_CHANGED broadcast must carry it.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateExtra);
				switch (state) {
					// Stopped resets progress and time and clears the title, but leaves the
					// no-track placeholder in place if it is already shown.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Playing runs updateControls, which sets the seek bar maximum, the times and
					// title, and starts the one-second progressUpdater.
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					// Paused shows the play button and starts blinking the current time.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					default: {
						break;
					}
				}

				// Redraw the list for state changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dj.music.micmic.broadcast.POSITION_CHANGED".equals(action)) {
				// Received position changed action
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dj.music.micmic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dj.music.micmic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Received now playing text changed action
				String title = intent.getStringExtra("com.dj.music.micmic.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. Text arriving after playback stopped
				// blanks the title, unless the placeholder is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlayerState.Stopped) {
					// Clear the title once playback has stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.dj.music.micmic.broadcast.TRACK_CHANGED".equals(action)) {
				// Received track changed action
			}
			else if ("com.dj.music.micmic.broadcast.ERROR".equals(action)) {
				// Received error action
				String errorMessage = intent.getStringExtra("com.dj.music.micmic.extra.ERROR_MESSAGE");
				// Errors are shown in the title line, where the next state or text broadcast
				// replaces them.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's set and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dj.music.micmic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dj.music.micmic.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// autoPlay is computed before the field is replaced. It is true when the service has
			// no playlist or holds the same playlist this activity had.
			if ("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Received playlist loaded action
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(Audio528831.this.playlist));

				// The modes stored in preferences override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist playlist = Audio528831_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio528831.this.playlist = playlist;
					Audio528831.this.playlist.repeatMode = repeatMode;
					Audio528831.this.playlist.shuffleMode = shuffleMode;
					// The new playlist is synced with the service, shown, and then saved back so
					// the file records the synced index and modes.
					syncPlaylist(Audio528831.this.playlist);

					// Refresh the list now that it is created
					refreshList();

					// Show the current shuffle mode
					updateShuffleIcon(loadShuffleMode());

					// Show current repeat mode
					updateRepeatIcon(loadRepeatMode());

					// Save the sync'ed playlist to storage
					saveLoadedPlaylist();

					// When the service was free or on this playlist, it receives the new instance,
					// starting from position 0.
					if (autoPlay && audioService != null) {
						audioService.setPlaylist(Audio528831.this.playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					if (audioService != null) {
						// A paused player on this playlist gets its blinking time back after the
						// reload.
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								startBlink();
							}
						}
					}
				}
			}
			else if ("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Received playlist not loaded action, so expand
				expandPlaylist();
			}
			else if ("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Received playlist expanded action
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(Audio528831.this.playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Handled like a load, except nothing is saved here, because expandPlaylist asked
				// the manager to save after expanding. The busy indicator stops even when no
				// playlist arrived.
				Playlist playlist = Audio528831_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Audio528831.this.playlist = playlist;
					Audio528831.this.playlist.repeatMode = repeatMode;
					Audio528831.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist(Audio528831.this.playlist);

					// Refresh the list now that it is created
					refreshList();

					// Show the current shuffle mode
					updateShuffleIcon(loadShuffleMode());

					// Show current repeat mode
					updateRepeatIcon(loadRepeatMode());

					if (autoPlay && audioService != null) {
						audioService.setPlaylist(Audio528831.this.playlist);
						audioService.startPosition = 0;
					}
				}

				// Expanding complete, so stop the refresh animation
				stopRefreshAnimation();
			}
			else if ("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Received playlist saved action
			}
			else if ("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Received error action
				String status = intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.STATUS");
				// The status extra uses the common PlaylistManager prefix, not this activity's.
				// Only an expansion error changes the UI, by stopping the busy indicator.
				if (status != null) {
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
		Audio player controls
	*/

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs about once a second while the service plays, reposting itself on the seek bar.
			// It stops once the service stops playing or the seek bar or service reference is
			// gone. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Hands the given playlist to the service, first pointing its current index at the track the
	 * service is on and copying the service's player state. It returns without handing anything
	 * over when the service holds a playlist with a different id.
	 */
	private void syncPlaylist(Playlist playlist) {
		// Sync current audio item
		if (audioService != null && playlist != null) {
			Playlist newPlaylist = playlist;
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist simply takes the new one; no index or state is copied.
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service already holds the object now in this.playlist, no index search is
				// needed and only the player state is copied.
				if (!servicePlaylist.isSameObject(Audio528831.this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's own index is used only if it still points at the
					// service's current item. Otherwise the item is searched by identity and then
					// by uri; for example, a playing uri that moved from index 4 to 7 in the new
					// playlist yields 7.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOfItem(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							position = -1;
						}
					}
					// Only a valid position moves the new playlist's index; otherwise its index is
					// left as loaded.
					if (newPlaylist.isValidIndex(position)) {
						// Set new playlist index
						newPlaylist.setCurrentIndex(position);
					}
				}
				// Set player state before updating list
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	void savePosition() {
		if (layoutManager != null) {
			// Get first visible row index
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;  // If no item fully visible (shouldn't happen), show top
			}

			// Save in preferences
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously on the calling thread, unlike apply.
					editor.commit();
				}
			}
		}
	}

	void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created once, with this activity as both selection and context-menu
		// listener; later calls only swap its playlist.
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this,
				playlist,
				R.layout.audio_list_row_audio528831));
		}
		else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		// Scrolls to the row savePosition stored, or to 0 if none was stored.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play runs only once both playlist and service exist, and an explicit track wins
		// over the launch default of track 0. Playback starts when the service is stopped, or
		// paused on a different playlist; a paused session on this playlist is left alone. Either
		// way the request is used up.
		if (playlist != null && audioService != null) {
			boolean autoPlay = false;
			if (autoPlayTrack >= 0) {
				// An auto-play track index was passed in
				autoPlay = true;
				boolean trackChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !trackChanged)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				autoPlay = true;
				boolean trackChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !trackChanged)) {
					playTrack(0);
				}
			}
			if (autoPlay) {
				autoPlayOnStart = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file for the shuffle and repeat modes, separate from getPreferences,
		// which holds list row and player state.
		return getSharedPreferences("com.dj.music.micmic.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// Stored as the enum name with SEQUENTIAL as the default. valueOf never returns null,
			// so the fallbacks below run only when no preferences object is available.
			String stateString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(stateString);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist.ShuffleMode shuffleMode = mode;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles this playlist at once; turning it off only changes the
			// mode and keeps the current order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist gets the mode too, and is shuffled separately unless its
			// order already matches this playlist's.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle if already shuffled with same track order
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Show the current shuffle mode
		updateShuffleIcon(shuffleMode);

		// Save new shuffle mode in preferences
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Saving the name lets loadShuffleMode, onPrepareOptionsMenu and the indicator
				// click read the mode back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE only retints the current drawable with the theme colour; the other cases
				// also reset the drawable and use the secondary colour.
				case SHUFFLE: {
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String stateString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Same storage scheme as the shuffle mode, with OFF as the default and the same
			// fallback order.
			repeatMode = Playlist.RepeatMode.valueOf(stateString);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		Playlist.RepeatMode repeatMode = mode;

		// The service gets the mode through its setter, while this playlist's field is set
		// directly; both are updated so either playlist advances the same way.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Show the current repeat mode
		updateRepeatIcon(repeatMode);

		// Save new repeat mode in preferences
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (mode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS shares OFF's drawable and
				// differs from it only by tint.
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void saveLoadedPlaylist() {
		Intent intent = new Intent("com.dj.music.micmic.Audio528831.PlaylistManager.action.SAVE", null,
			this, Audio528831_PlaylistManager.class);
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", "Audio528831_playlist.json");
		// The playlist goes to the manager through its static holder, set before the SAVE intent
		// starts; the intent itself carries only the file name.
		Audio528831_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.dj.music.micmic.Audio528831.PlaylistManager.action.LOAD", null,
			this, Audio528831_PlaylistManager.class);
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", "Audio528831_playlist.json");
		// The manager receives the age limit; the calls here pass 86400000 (one day), or 0 when
		// track info was being shown.
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dj.music.micmic.Audio528831.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio528831_PlaylistManager.class);
		// An empty playlist with the same id, modes and owner as onCreate's non-expandable branch
		// goes into the manager's holder. The intent names the resource arrays and the file and
		// asks for a save once expansion ends; the result returns as PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio528831/playlist_968851_591227_528831";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerId = getClass().getName();
		Audio528831_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528831_track_files);
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528831_track_titles);
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528831_track_descriptions);
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528831_track_types);
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", "Audio528831_playlist.json");
		intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Started expanding (show waiting stuff)
		startRefreshAnimation();
	}

	private void requestWriteSettings(final int type, final int index) {
		// The request is stored before asking, because the answer arrives later, in
		// onActivityResult for request code 50 or in the dialog listeners below.
		pendingRequestType = type;
		pendingTrackIndex = index;

		// Ask the user to allow changing system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case Dialog.BUTTON_POSITIVE: {
							// Launch settings
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens the system write-settings page for this app
							// only.
							intent.setData(Uri.parse("package:com.dj.music.micmic"));
							startActivityForResult(intent, 50);  // Generates onActivityResult call
							break;
						}
						case Dialog.BUTTON_NEGATIVE:
						default: {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void startBlink() {
		// Blink on pause
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Leaves the time visible, so a blink cycle stopped during its hidden phase does not leave
		// the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is bound and holds the same playlist as this activity. Most
		// control paths use it to choose between driving the service and moving the local cursor.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API level M the permission is granted at install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateControls() {
		// Set up seek bar maximum and current position
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Before the service has prepared the track, only the progress is reset; the
				// maximum, times and title wait for a later call, such as the Playing broadcast.
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				}
				else {
					seekBar.setMax(audioService.getDuration());

					// Set up time views
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String currentTime;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					String totalTime;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				// Set up seek bar changed listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// When this playlist is not playing, every control resets to the placeholder state
				// and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// Set playlist index
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Start audio service with new track information
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			// Only the index is sent; the service already holds the playlist set just above.
			intent.putExtra("com.dj.music.micmic.extra.TRACK_INDEX", index);
			startService(intent);

			// Bind the audio service to initialize the playlist and update it
			trackTitleView = null;
			// If the binding was lost, it is requested again with the same play intent and
			// onServiceConnected refreshes the controls; otherwise they update at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// The task and item are cleared first, so no other callback of this lookup can also open
		// the dialog.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					// Metadata is used only when it is not the shared empty instance, compared by
					// identity. The song title becomes a second paragraph under the track title,
					// and the stream summary lists online status, current and unique listeners,
					// peak, maximum and bitrate, one per line.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineEnding = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineEnding + lineEnding + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}

						int status = metadata.status;
						int currentListeners = metadata.currentListeners;
						int uniqueListeners = metadata.uniqueListeners;
						int peakListeners = metadata.peakListeners;
						int maxListeners = metadata.maxListeners;
						int bitrate = metadata.bitrate;
						shoutcastInfo = getString(status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineEnding;
						shoutcastInfo += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + lineEnding;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, peakListeners) + lineEnding;
						shoutcastInfo += getString(R.string.metadata_max_listeners, maxListeners) + lineEnding;
						shoutcastInfo += getString(R.string.metadata_bitrate, bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// sections for dialogs opened this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					// Show new track info
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private String getTypeLabel(int type) {
		int labelResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelResId = R.string.alarm_sound;
				break;
			}
			default: {
				// Only the three RingtoneManager types are valid, and every call in this class
				// passes one of them.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(labelResId);
	}

	void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	void setTrackTitle(String trackTitle) {
		// statusText is saved across recreation and compared with the placeholder in several
		// places, so it is set together with the view text.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setRingtoneWithPermission(int type, int index) {
		// Setting a ringtone needs the WRITE_EXTERNAL_STORAGE permission
		pendingRequestType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user confirms, using
			// pendingRequestType as the code; cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, asynchronously, instead of just requesting the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							switch (id) {
								case Dialog.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio528831.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									// -> Calls onRequestPermissionsResult
									break;
								}
								case Dialog.BUTTON_NEGATIVE:
								default: {
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				// Immediately request the permission - no explanation needed
				ActivityCompat.requestPermissions(Audio528831.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
				// -> Calls onRequestPermissionsResult
			}
		}
		else {
			// Already have the permission
			switch (type) {
				case 1: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean isNewHtml(String html) {
		// False for null and for the uri whose last lookup failed without a message.
		return html != null && !html.equals(lastBadHtml);
	}

	private void setRingtone(int index, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, then a phone for the ringtone type only; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// External storage is available
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ?
					playlist.getItem(index) :
					null;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							// The ringtone service gets the item, the asset folder and the type,
							// and reports back with a broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dj.music.micmic.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dj.music.micmic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.dj.music.micmic.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External storage is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String titleText = audioItem.title;
			if (titleText != null && titleText.length() > 0) {
				String trackName = titleText;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validYear = year != null && year.length() > 0;
				// Details are added in album, artist, year order, joined by commas inside
				// parentheses; for example, title Song with no album, artist Band and year 1999
				// gives Song (Band, 1999).
				if (validAlbum || validArtist || validYear) {
					trackName += " (";
					if (validAlbum) {
						trackName += album;
						if (validArtist) {
							trackName += ", " + artist;
						}
						if (validYear) {
							trackName += ", " + year;
						}
					}
					else if (validArtist) {
						trackName += artist;
						if (validYear) {
							trackName += ", " + year;
						}
					}
					else if (validYear) {
						trackName += year;
					}
					trackName += ")";
				}

				// Append URL if it is a web site
				if (audioItem.hasWebUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.uri;
				}
				title = trackName;
			}
			else {
				// Use the URL if no title
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this playlist; otherwise play shows, so one of the two is
		// visible at a time.
		boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		progressPending = true;

		// Without the menu item yet, start once the options menu is created
		if (refreshMenuItem != null) {
			// A ProgressBar as the action view replaces the refresh icon until
			// stopRefreshAnimation clears it.
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			progressPending = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	private void applyThemeColors(int theColor) {
		// -1 takes the text colour of the toolbar theme; if no theme attribute is set, themeColor
		// keeps its previous value.
		if (theColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				theColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, theme));
				themeColor = theColor;
			}
		}
		else {
			themeColor = theColor;
		}

		// Set secondary color before button indicators
		secondaryColor = themeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.applyTheme(this, theme), themeColor);
		}

		// Indicators
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		// Transport buttons
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle mode indicator
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat mode indicator
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private int themeColor = -536870913;
	private int secondaryColor = -536870913;
	private AudioCacheService audioCacheService;
	private AudioCacheOperations audioCacheOperations;
	/**
	 * Created with the activity on its thread; every posted dialog change and failure callback
	 * runs through it.
	 */
	private final Handler handler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private int toolbarColor;
	private CacheSyncTask cacheSyncTask;
	private String statusText;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioDownloadTask trackInfoTask;
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	private boolean retainingInstance;
	int defaultAccent = -1;
	/**
	 * The uri of the last lookup that failed without a message; it is saved across recreation and
	 * checked by isNewHtml.
	 */
	volatile String lastBadHtml;
	private int displayRotation = -1;

	// Toggles the current time view while paused
	private Timer blinkTimer = new Timer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is this app's LocalBinder, so the service object is taken straight from
			// its reference.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();  // Get service
			serviceBound = true;
			updateControls();

			// Start blink timer if paused
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startBlink();
				}
			}

			// Bring the service playlist and this one in line
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is seeded from this one. A service holding the same
				// playlist becomes the source, so this activity and the adapter share its instance
				// and index.
				if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
					// Initialize the service playlist from the current one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// Use the service's instance of the same playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play requests not yet used by refreshList are used here, once the service
				// is known.
				if (autoPlayTrack >= 0) {
					// An auto-play track index was passed in
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// Update the playlist modes
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();  // Get service
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio528831_cache.dat");

			// Bring the cache records in line with the files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio528831.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheOperations = null;
		}
	};

	/**
	 * Reconciles each playlist track's cache record with the files on disk and the player's state,
	 * and returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio528831 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean isConnected = NetworkUtils.isConnected();
				boolean isWifi = NetworkUtils.isWifi();
				if (activity.audioService != null) {
					boolean isCurrent = false;
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getCount();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							isCurrent = item.isSameTrack(playItem);
							// For a tracked item, a complete record loses its complete flag unless
							// a connection, a file name and the file on disk are all present. A
							// DOWNLOADED record without the flag gets it when those hold, or falls
							// back to NONE.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									boolean cacheEndExists = isConnected &&
										activity.audioCacheService != null &&
										cacheItem.cacheFile != null &&
										cacheItem.cacheFile.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile)).exists();
									if (!cacheEndExists) {
										// Remove cache end setting
										activity.audioCacheService.setComplete(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cacheEndExists = isConnected &&
										activity.audioCacheService != null &&
										cacheItem.cacheFile != null &&
										cacheItem.cacheFile.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile)).exists();
									if (cacheEndExists) {
										// Auto-fix missing cache end setting
										activity.audioCacheService.setComplete(uri, true);
									}
									else {
										// Reset the cache state
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
								// status is the value read before the fixes above. Queued items
								// are queued again on Wi-Fi, and PLAYING or STREAMING records for
								// anything other than the current playing item become STOPPED.
								CacheItem.CacheStatus status = cacheItem.state;
								if (isWifi && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable()) {
										if (!item.trackType.isLiveStream()) {
											activity.audioCacheService.queueDownload(item.uri);
										}
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!isPlaying || !isCurrent) {
										// It's no longer playing
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}
							// The current item of this playlist gets STREAMING, PLAYING or PAUSED
							// from the service, whether or not it was tracked before.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									updated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the player service, only the complete-flag fixes run.
					int count = activity.playlist.getCount();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									boolean cacheEndExists = isConnected &&
										activity.audioCacheService != null &&
										cacheItem.cacheFile != null &&
										cacheItem.cacheFile.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile)).exists();
									if (!cacheEndExists) {
										// Remove cache end setting
										activity.audioCacheService.setComplete(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cacheEndExists = isConnected &&
										activity.audioCacheService != null &&
										cacheItem.cacheFile != null &&
										cacheItem.cacheFile.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile)).exists();
									if (cacheEndExists) {
										// Auto-fix missing cache end setting
										activity.audioCacheService.setComplete(uri, true);
									}
									else {
										// Reset the cache state
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
