/*
 * Loads, expands and saves playlists on the background thread of an IntentService, one queued
 * intent at a time. Each step records its progress as a status that is kept in a field and also
 * written to SharedPreferences, and it reports the result through local broadcasts. A successful
 * load or expansion stores the playlist in the static loadedPlaylist, which later EXPAND and SAVE
 * requests read, so a playlist must be loaded or set before those requests can succeed. CANCEL
 * requests are caught in onStartCommand on the main thread, where they flag the file or expander
 * that the running request checks.
 */
package com.dj.music.micmic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528831_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance. A successful load, a successful expansion or
   * setLoadedPlaylist writes it, and it is the source for EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread; only a CANCEL intent sets it.
   */
  private volatile boolean cancelled;
  /**
   * Volatile for the same cross-thread reason, so onStartCommand and onDestroy can flag whichever
   * file or expander is current.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Copy of the last persisted status; broadcastError and the not-loaded broadcast read it for
   * their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio528831_PlaylistManager()
  {
    super("Audio528831_PlaylistManager");
  }

  /**
   * Puts a max age of 0 in the intent, so a saved playlist of any age is accepted, whereas an
   * intent without the extra gets a one-day limit in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.dj.music.micmic.Audio528831.PlaylistManager.action.LOAD", null, context, Audio528831_PlaylistManager.class);
    intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only if the file loaded without failing or being cancelled and is young
   * enough; otherwise it returns null with the status set. For example, with maxAgeMillis 86400000
   * and a file saved two days earlier, age is 172800000, which is over the limit, so the status is
   * STALE and the result is null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist.PlaylistFile file = this.playlistFile;
    Playlist playlist = null;
    if (file != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the age is measured from the start of the load. A
        // timestamp later than this gives a negative age, which is treated as stale.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        // A cancelled load returns null without setting a status, leaving it at LOADING; a failed
        // one sets ERROR_LOADING.
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          long age = now - this.playlistFile.timestamp;
          // a max age of zero or less accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistFile.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent sends the
          // PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the two catch blocks above.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored. Values are written only by setStatus using
   * name(), so valueOf gets a valid constant name back.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dj.music.micmic.Audio528831.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * Shared start of the action and broadcast strings; the extra keys use a different prefix that
   * lacks the Audio528831 part.
   */
  public static String getActionPrefix()
  {
    return "com.dj.music.micmic.Audio528831.PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE act on without running a load.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException during save all end at
   * ERROR_SAVING with an error broadcast. Only a successful save sends PLAYLIST_SAVED with the
   * file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously, so readStatus in another component sees the new value as soon
   * as this returns.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.dj.music.micmic.Audio528831.PlaylistManager", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Takes the status from the field, so setStatus must run first. A null file name or playlist id
   * is left out of the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.dj.music.micmic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * These checks read the persisted value rather than the field, so any component with a
   * ContextWrapper can use them. Because the value persists, a status left by an operation that
   * never finished is still reported.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any intent is handled, because every broadcast path uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled when status is SAVING; other active loads or saves are
    // marked CANCELLED, and a running or pending expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving())))
      this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isExpanding()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dj.music.micmic.Audio528831.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before the file name is checked, so even a rejected request moves through
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME");
        // Without the extra, a one-day limit (86400000 ms) applies.
        long maxAgeMillis = intent.getLongExtra("com.dj.music.micmic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any of the three cancel signals sends the request to CANCELLED_LOADING, even if
          // loadPlaylist returned a playlist.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // loadedPlaylist is set before the broadcast, so receivers that call
                // getLoadedPlaylist get the new playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.dj.music.micmic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // A null result arrives with the status loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.dj.music.micmic.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name is treated as a load error.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.dj.music.micmic.Audio528831.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static is copied to a local, so a concurrent setLoadedPlaylist cannot change the
        // source partway through.
        Playlist sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each of the four ids must name a string-array resource, because they are passed
          // straight to getStringArray.
          int filesResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dj.music.micmic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME");
          // A null file name passes this test because "".equals(null) is false; savePlaylist then
          // rejects it and sets ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.dj.music.micmic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel that arrived before expansion starts skips the expander entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander gets the source id and name, and its description, language, genre and
              // cover are copied from the source below.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.description = sourcePlaylist.description;
                this.playlistExpander.language = sourcePlaylist.language;
                this.playlistExpander.genre = sourcePlaylist.genre;
                this.playlistExpander.coverUrl = sourcePlaylist.coverUrl;
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during expansion wins over any result, so a finished playlist is dropped.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is told about the expanded playlist, which loadedPlaylist becomes.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.dj.music.micmic.Audio528831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.dj.music.micmic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The save runs after the EXPANDED broadcast, moving the status on through SAVING to
              // SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no loaded playlist there is nothing to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dj.music.micmic.Audio528831.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is loaded, savePlaylist gets null and reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.dj.music.micmic.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancel requests are handled in onStartCommand
      if ("com.dj.music.micmic.Audio528831.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, not after earlier intents finish. That
   * lets it flag the file and expander that the running onHandleIntent checks.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.dj.music.micmic.Audio528831.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued by super and later reaches onHandleIntent, which does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
