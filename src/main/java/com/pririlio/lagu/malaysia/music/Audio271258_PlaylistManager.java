/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread. It
 * reports progress through a status kept in private SharedPreferences and reports results through
 * broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a file through a
 * PlaylistStore and keeps the playlist only if it is recent enough, EXPAND builds a new playlist
 * from four string-array resources through a PlaylistExpander, and SAVE writes the current
 * playlist. The static playlist field passes data between these steps and other components, so an
 * EXPAND works on whatever an earlier LOAD or setPlaylist left there. A CANCEL arrives on the main
 * thread through onStartCommand and reaches the worker through volatile fields.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271258_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it holds the playlist from the last
     * successful load or expand, or whatever setPlaylist stored.
     */
    private static Playlist playlist;
    /**
     * The most recent store, created anew for each load and each save; it is volatile so a cancel
     * on the main thread sees the one the worker is using.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL and never cleared, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to preferences; broadcasts read their STATUS extra
     * from here.
     */
    private volatile PlaylistStatus status;

    public Audio271258_PlaylistManager() {
        super("Audio271258_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Reads the persisted value rather than the instance field, so other components can ask
     * without a service reference. It returns UNKNOWN when nothing has been stored yet; after a
     * LOAD of a recent file it returns FRESH.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the two checks below, this reads preferences, so it reports the last status any
     * instance of the service wrote.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // The worker notices this through isCancelled after load returns, in
                    // loadPlaylist and in onHandleIntent.
                    this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left as it is, so destroying the service does
        // not mark a save as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the extras are read, so observers see LOADING for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, 24 hours.
                long maxAge = intent.getLongExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loaded = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked only after load returns and takes priority over any
                    // playlist it produced. An expander cancelled during an earlier EXPAND on this
                    // instance also counts here.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast, so receivers that
                            // call getPlaylist get the new playlist.
                            playlist = loaded;
                            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store reported failure without
                        // throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // This branch is reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a later setPlaylist does not change the playlist this
                // expand started from.
                Playlist source = playlist;
                Playlist expanded = null;
                String id = null;
                boolean saveAfterExpanding = false;
                if (source != null) {
                    id = source.id;
                    // Each missing resource id extra defaults to 0.
                    int filesResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
                    // A null file name also passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expand succeeds.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (!this.cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field before it is used, so a CANCEL on
                            // the main thread can reach it mid-expand.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titleStrings = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // The metadata is copied from the source playlist, while the
                                // tracks come from the four resource arrays.
                                expander.updated = source.updated;
                                expander.author = source.author;
                                expander.version = source.version;
                                expander.tags = source.tags;
                                expanded = expander.expand(files, titleStrings, descriptions, types).getPlaylist();
                            }
                        }
                    }
                    // A cancel, early or through the expander from the main thread, wins over any
                    // result it may have built.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        // EXPANDED is set and broadcast before any save; a save that follows moves
                        // the status on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = expanded;
                            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever the static field holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if ("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded it without cancellation or failure and it is
     * within the age limit; every other outcome returns null and leaves its reason in the status.
     * A maxAgeMillis of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistStore();
        Playlist loaded = null;
        if (this.loader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        long age = now - this.loader.timestamp;
                        // A negative age, meaning a save time in the future, counts as
                        // stale. Example: with the default 86400000 ms, a file saved 25 hours
                        // ago is STALE and null is returned.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            loaded = this.loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * A null playlist, a missing or empty name, or an IOException all fall through to ERROR_SAVING
     * at the end; only success returns early, after broadcasting SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the same field as the loader so onDestroy can see it; the SAVING status
            // set just above keeps onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The STATUS extra comes from the field, so callers set the error status first. The file name
     * and playlist id are added only when they are non-null; a failed expand sends only the id,
     * and a failed load or save sends only the file name.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * commit writes the preferences before returning, on the worker thread, so a getStatus call
     * made afterwards from anywhere sees the new value. The file name and key must match those
     * read in getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
}
