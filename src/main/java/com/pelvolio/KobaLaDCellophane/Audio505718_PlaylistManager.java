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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the worker thread. Each status is also
 * written to shared preferences so other components can poll it through the static helpers.
 */
public class Audio505718_PlaylistManager extends IntentService
{
  /**
   * Shared by the whole process; replaced only by a successful LOAD or EXPAND, or through
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Never cleared, so once CANCEL arrives, every later LOAD or EXPAND handled by this instance
   * reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.Storage playlistLoader;
  private volatile Playlist.Expander playlistExpander;

  public Audio505718_PlaylistManager()
  {
    super("Audio505718_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check. An intent without the extra gets 86,400,000
   * ms (24 hours) instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.LOAD", null, paramContext, Audio505718_PlaylistManager.class);
    localIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when cancelled, failed, stale or unreadable. A cancelled or FAILED load leaves
   * the status unchanged; the other outcomes set FRESH, STALE, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.Storage();
    Playlist.Storage localStorage = this.playlistLoader;
    Playlist localPlaylist1 = null;
    if (localStorage != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.Storage.State.FAILED))
        {
          // Example: with a limit of 86,400,000 ms and a file written 25 hours ago, the age is
          // 90,000,000 ms, so the result is STALE.
          long l2 = l1 - this.playlistLoader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist1 = new Playlist(this.playlistLoader, this, (byte)0);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(localPlaylist1);
          return localPlaylist1;
        }
        return localPlaylist1;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist1;
  }

  /**
   * An absent key yields UNKNOWN. valueOf throws on a string that names no constant; in this class
   * only setStatus writes the key, always with an enum name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * Same text as the preferences file name plus a trailing dot; the action and broadcast strings
   * start with it.
   */
  public static String getPrefix()
  {
    return "com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty file name, fails at once with ERROR_SAVING.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, (String)null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistLoader = new Playlist.Storage(paramPlaylist);
    if (this.playlistLoader == null)
      return;
    try
    {
      // RUNNING marks an active write; onDestroy leaves the loader alone while the status is
      // SAVING.
      this.playlistLoader.state = Playlist.Storage.State.RUNNING;
      DataOutputStream localDataOutputStream = null;
      try
      {
        // Mode 0 is private and replaces any existing file of that name.
        localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
        this.playlistLoader.write(localDataOutputStream);
        this.playlistLoader.state = Playlist.Storage.State.DONE;
      }
      catch (IOException localIOException)
      {
        this.playlistLoader.state = Playlist.Storage.State.FAILED;
        throw localIOException;
      }
      finally
      {
        // A failure in flush or close also reaches the outer catch, so it reports ERROR_SAVING
        // even after the state was set to DONE.
        if (localDataOutputStream != null)
        {
          try
          {
            localDataOutputStream.flush();
          }
          finally
          {
            localDataOutputStream.close();
          }
        }
      }
    }
    catch (IOException localIOException1)
    {
      localIOException1.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, (String)null);
      return;
    }
    setStatus(PlaylistStatus.SAVED);
    Intent localIntent = new Intent();
    localIntent.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.STATUS", this.status.name());
    // File name and playlist id are added only when non-null; the status extra is always present.
    if (paramString1 != null)
      localIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread because onHandleIntent would reach it only after
    // the running request finishes. The intent is still queued, where it does nothing.
    if ((paramIntent != null) && ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.LOAD".equals(str1))
    {
      // LOADING is stored before the file name is checked, so an empty name moves straight on to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String str5 = paramIntent.getStringExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str5 == null) || ("".equals(str5)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str5, (String)null);
        return;
      }
      Playlist localPlaylist5 = loadPlaylist(str5, l);
      // Any cancellation signal wins even if a playlist was loaded; the status becomes
      // CANCELLED_LOADING and currentPlaylist is kept.
      if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
      {
        if (localPlaylist5 != null)
        {
          if (localPlaylist5 != null)
          {
            Intent localIntent6 = new Intent();
            localIntent6.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent6.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist5;
            localIntent6.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", str5);
            localIntent6.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.PLAYLIST_ID", localPlaylist5.id);
            this.broadcastManager.sendBroadcast(localIntent6);
          }
          return;
        }
        // The status extra tells receivers why nothing loaded, such as STALE or NOT_FOUND.
        Intent localIntent5 = new Intent();
        localIntent5.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent5.addCategory("android.intent.category.DEFAULT");
        localIntent5.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.STATUS", this.status.name());
        localIntent5.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", str5);
        this.broadcastManager.sendBroadcast(localIntent5);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(str5, (String)null);
      return;
    }
    if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on currentPlaylist; without one, the request fails with ERROR_EXPANDING
      // and no id.
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 != null)
      {
        String str2 = localPlaylist1.id;
        int n = 0;
        int i = paramIntent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME");
        // A missing file name passes this check, so saving then fails in savePlaylist with
        // ERROR_SAVING.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          n = 1;
        Playlist localPlaylist2;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, localPlaylist1.id);
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.Expander(localPlaylist1.id, localPlaylist1.source);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.Expander localExpander = this.playlistExpander;
              localExpander.name = localPlaylist1.name;
              localExpander.description = localPlaylist1.description;
              localExpander.author = localPlaylist1.author;
              localExpander.artwork = localPlaylist1.artwork;
              localPlaylist2 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
        }
        else
        {
          localPlaylist2 = null;
        }
        // A cancel that arrived during expansion discards the built playlist and reports
        // CANCELLED_EXPANDING.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, str2);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the original playlist, before currentPlaylist is replaced by the
          // expanded one.
          AudioService.playlistExpanded(localPlaylist1);
          if (localPlaylist2 != null)
          {
            Intent localIntent4 = new Intent();
            localIntent4.setAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent4.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist2;
            localIntent4.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent4);
          }
          // Saving runs only after the expanded broadcast, and it writes the expanded playlist.
          if (n != 0)
          {
            savePlaylist(localPlaylist2, str3);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, str2);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError((String)null, (String)null);
      return;
    }
    if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      // With no current playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.CANCEL".equals(str1);
  }

  @Override
  public void onDestroy()
  {
    // A write in progress is not cancelled while the status is SAVING; only PENDING or RUNNING
    // work is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Storage.State.PENDING) || (this.playlistLoader.state == Playlist.Storage.State.RUNNING)))
      this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }
}
