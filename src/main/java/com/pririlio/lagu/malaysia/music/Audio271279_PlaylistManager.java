/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through broadcasts and through a status name kept in private shared
 * preferences. A LOAD intent reads a stored playlist and rejects it when it is older than a
 * maximum age. An EXPAND intent rebuilds the current playlist from string-array resources, and a
 * SAVE intent writes the current playlist to a file. The result of a load or expand sits in a
 * static field, and cancellation arrives through onStartCommand on the main thread, which flags
 * the service and marks any active store or expander cancelled before the handler checks them.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271279_PlaylistManager
    extends IntentService {

  /**
   * Static, so it outlives each service instance; the service replaces it only after a successful,
   * uncancelled load or expand, and other code can replace it through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
   * broadcast read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can reach
   * the store or expander that the worker thread is using and cancel it.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audio271279_PlaylistManager() {
    super("Audio271279_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null unless the load completes and the data is fresh enough. For example, with maxage
   * 86400000 and a timestamp 25 hours old, age is 90000000, which is more than maxage, so the
   * status becomes STALE and null is returned. A maxage of zero or less turns off the age check,
   * and a timestamp in the future, giving a negative age, also counts as stale.
   */
  private Playlist loadPlaylist(String filename, long maxage) {
    Playlist playlist = null;
    this.playlistStore = new Playlist.PlaylistStore();
    if (this.playlistStore != null) {
      try {
        // The time is taken before loading, so the time spent loading is not added to the age.
        long currentMillis = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        // A cancelled or failed load sets no status here, so the caller's LOADING status remains
        // and null is returned.
        if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
          long age = currentMillis - this.playlistStore.timestamp;
          if (maxage > 0 && (age < 0 || age > maxage)) {
            this.setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.playlistStore.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch comes before the IOException catch because FileNotFoundException is a
        // subclass of IOException and would otherwise fall into the ERROR_LOADING branch.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status so that other components can check progress without a reference to
   * the service; returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
   * broadcast. A successful save broadcasts PLAYLIST_SAVED with the filename and returns before
   * reaching the error path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      // Replacing the field means that onDestroy sees this store, and onDestroy leaves it running
      // while the status is SAVING.
      this.playlistStore = new Playlist.PlaylistStore(playlist);
      if (this.playlistStore == null) {
        return;
      }
      try {
        this.playlistStore.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  /**
   * Uses commit rather than apply so the write finishes before the method returns, and getStatus
   * called from elsewhere sees the new value at once.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    SharedPreferences preferences = this.getSharedPreferences("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers must call setStatus before calling this method.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING ||
        playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING ||
        playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Stops a running or pending load when the service is destroyed, but leaves a save running so
    // that a partly written file is not abandoned.
    if (this.status != PlaylistStatus.SAVING) { // a save in progress is not cancelled
      if (this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
        this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      }
    }
    if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent == null)
      return;
    String action = intent.getAction();
    if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.LOAD".equals(action)) {
      this.setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
      // When the intent has no MAX_AGE extra, the default of 86400000 ms, one day, applies.
      long maxage = intent.getLongExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if (filename != null && !"".equals(filename)) {
        Playlist playlist = this.loadPlaylist(filename, maxage);
        // A cancellation outranks any loaded result, so a playlist loaded just before a cancel is
        // thrown away and currentPlaylist stays unchanged.
        if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
        } else {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcast);
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcast);
          }
        }
      } else {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
      }
    } else if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.EXPAND".equals(action)) {
      this.setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // EXPAND works on whatever playlist the last load, expand or setCurrentPlaylist left behind;
      // if there is none, the request fails with ERROR_EXPANDING and no playlist id.
      Playlist sourcePlaylist = Audio271279_PlaylistManager.currentPlaylist;
      if (sourcePlaylist != null) {
        String playlistId = sourcePlaylist.id;
        // Every resource id defaults to 0 when its extra is absent.
        int filesResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
        // Saving needs both the SAVE_AFTER_EXPANDING flag and a non-empty filename. A null
        // filename passes this check, but savePlaylist then rejects it with ERROR_SAVING.
        boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (!this.cancelled && sourcePlaylist != null) {
          Resources resources = this.getResources();
          if (resources != null) {
            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
              this.playlistExpander.author = sourcePlaylist.author;
              this.playlistExpander.version = sourcePlaylist.version;
              this.playlistExpander.description = sourcePlaylist.description;
              this.playlistExpander.category = sourcePlaylist.category;
              // The four arrays come from the intent's resource ids, and expand builds the tracks
              // from them, after the source playlist's metadata has been copied across.
              playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
            }
          }
        }
        // A cancel, early or during expansion, wins over any built playlist, and currentPlaylist
        // is not replaced.
        if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
        } else if (playlist != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.sendBroadcast(broadcast);
          }
          // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
          // PLAYLIST_SAVED or the save error.
          if (savePlaylist) {
            this.savePlaylist(playlist, filename);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
      } else {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
      }
    } else if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.SAVE".equals(action)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.savePlaylist(currentPlaylist, intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME"));
    } else if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.CANCEL".equals(action)) {
      ; // handled in onStartCommand, nothing to do here
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      // Check for cancel action while we're still alive, not in the handler thread
      String action = intent.getAction();
      if("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.playlistStore != null) {
          this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        this.stopSelf();
      }
    }
    // Every intent, CANCEL included, is still passed to the superclass, which queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

}
