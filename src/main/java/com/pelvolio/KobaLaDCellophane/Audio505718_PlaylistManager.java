/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a file through
 * Playlist.Storage, EXPAND builds a larger playlist from the current one and four string-array
 * resources, and SAVE writes the current playlist to a private file. Each step records a
 * PlaylistStatus in shared preferences, which other components read through readStatus and the is*
 * helpers, and reports its result through local broadcasts. The loaded or expanded playlist is
 * kept in a static field, so it outlives each service instance and feeds later EXPAND and SAVE
 * intents. A CANCEL intent is caught in onStartCommand on the main thread and flags the running
 * loader or expander; the worker checks those flags after they return.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505718_PlaylistManager extends IntentService
{
  /**
   * Static, so it survives the service stopping once its queue is empty; LOAD, EXPAND and
   * setCurrentPlaylist write it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Copy of the last status written by setStatus; volatile because onStartCommand and onDestroy
   * run on the main thread while onHandleIntent runs on the worker.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance reports
   * a cancelled status.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced at each load or save and kept so the main thread can mark the one in progress
   * cancelled.
   */
  private volatile Playlist.Storage playlistLoader;
  private volatile Playlist.Expander playlistExpander;

  public Audio505718_PlaylistManager()
  {
    super("Audio505718_PlaylistManager");
  }

  /**
   * Passes a maximum age of 0, which turns off the age check in loadPlaylist; without this extra,
   * onHandleIntent falls back to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.LOAD", null, context, Audio505718_PlaylistManager.class);
    intent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on a stale, missing, failed or cancelled load. A cancelled load, or one that ends
   * FAILED without an exception, leaves the status at LOADING. Only a fresh load sets FRESH and
   * notifies AudioService.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.playlistLoader = new Playlist.Storage();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the file's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.Storage.State.FAILED))
        {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000,
          // which exceeds the limit, so the status becomes STALE and the method returns null.
          long age = now - this.playlistLoader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException extends IOException, so this catch has to come first for NOT_FOUND
        // to be reported instead of ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any context even when the service is not running.
   * It yields UNKNOWN when nothing was stored. Enum.valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Matches the action, broadcast and preferences names, but not the extra keys, which lack the
   * Audio505718 segment.
   */
  public static String getPrefix()
  {
    return "com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onHandleIntent sends every result through this manager, so it has to be set before any
    // intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A null playlist or an empty or null name fails at once with ERROR_SAVING. Otherwise the status
   * moves from SAVING to SAVED or ERROR_SAVING, and only success sends PLAYLIST_SAVED with the
   * file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistLoader = new Playlist.Storage(playlist);
    if (this.playlistLoader == null)
      return;
    try
    {
      this.playlistLoader.state = Playlist.Storage.State.RUNNING;
      DataOutputStream out = null;
      try
      {
        // MODE_PRIVATE replaces any existing file of that name.
        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
        this.playlistLoader.write(out);
        this.playlistLoader.state = Playlist.Storage.State.DONE;
      }
      catch (IOException e)
      {
        this.playlistLoader.state = Playlist.Storage.State.FAILED;
        // Rethrown so the outer catch reports the error after the finally block has closed the
        // stream.
        throw e;
      }
      finally
      {
        if (out != null)
        {
          // close sits in a nested finally, so the file is closed even when flush throws; that
          // exception still reaches the outer catch.
          try
          {
            out.flush();
          }
          finally
          {
            out.close();
          }
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVED);
    Intent broadcast = new Intent();
    broadcast.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from this.status, so callers run setStatus before this method.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
    // expansion.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
    // loader or expander in progress instead of waiting its turn. The intent is still queued
    // afterwards, and onHandleIntent ignores it.
    if ((intent != null) && ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Covers all three cancel sources; the expander checked here may be left from an earlier
      // EXPAND intent.
      if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
      {
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", fileName);
            broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          return;
        }
        // Not cancelled but no playlist: the STATUS extra gives the reason, which is NOT_FOUND,
        // STALE or ERROR_LOADING, or still LOADING when the loader failed without an exception.
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String id = playlist.id;
        boolean saveAfterExpanding = false;
        // Each id must name a string-array resource; a missing extra gives 0, which getStringArray
        // cannot resolve, so it throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME");
        // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander starts from the current playlist's id and source, takes its name,
            // description, author and artwork, and build produces a new playlist from the four
            // arrays.
            this.playlistExpander = new Playlist.Expander(playlist.id, playlist.source);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.playlistExpander.name = playlist.name;
              this.playlistExpander.description = playlist.description;
              this.playlistExpander.author = playlist.author;
              this.playlistExpander.artwork = playlist.artwork;
              expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // Checked after expand returns, so a CANCEL that arrives during the expansion discards the
        // result even when it is complete.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist as it was before expansion; currentPlaylist is
          // replaced only afterwards.
          AudioService.playlistExpanded(playlist);
          if (expanded != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            broadcast.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            // The save changes the status from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
        return;
      }
      // Reached when no playlist was loaded, expanded or set through setCurrentPlaylist.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever is current, whether it was loaded or expanded; savePlaylist checks the
      // playlist and the name itself.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public void onDestroy()
  {
    // Skipped while saving so that an unfinished write is not marked cancelled; only loaders still
    // pending or running are flagged.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Storage.State.PENDING) || (this.playlistLoader.state == Playlist.Storage.State.RUNNING)))
      this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }
}
