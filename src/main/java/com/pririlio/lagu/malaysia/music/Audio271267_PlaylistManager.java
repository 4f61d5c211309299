/*
 * An Android IntentService that runs on its worker thread and does one of three jobs: it loads a
 * playlist file, expands the current playlist from string-array resources, or saves the current
 * playlist. It reports each outcome by broadcast. onHandleIntent dispatches on the Intent action.
 * Loading and saving use a PlaylistStore kept in a field, and expansion uses a PlaylistExpander
 * kept in a field, so onStartCommand and onDestroy on the main thread can cancel the work in
 * progress. The current playlist is held in a static field that a successful load or expansion
 * sets and that expansion and saving read. Progress is kept both in a volatile field and in
 * private SharedPreferences under "STATUS", so the static helpers can query it from any
 * ContextWrapper.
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

/**
 * Loads, saves and expands playlists.
 */
public class Audio271267_PlaylistManager extends IntentService
{
    /**
     * Last value given to setStatus. broadcastError reads it for its STATUS extra and onDestroy
     * reads it to decide whether to cancel the store. It is volatile because the main thread reads
     * it while the worker thread writes it.
     */
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist is shared by every instance of the service in the process and
     * outlives any one instance that set it.
     */
    private static Playlist         currentPlaylist;
    /**
     * Kept in a volatile field so that onStartCommand and onDestroy, on the main thread, can
     * cancel an expansion running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore    store;
    /**
     * Set to true only by a CANCEL in onStartCommand. Once set, it stays true for the life of this
     * instance, so any LOAD or EXPAND this instance handles afterwards ends as cancelled.
     */
    private volatile boolean        cancelled = false;

    public Audio271267_PlaylistManager()
    {
        // The string passed to the superclass names the IntentService worker thread.
        super("Audio271267_PlaylistManager");
    }

    /**
     * Loads a saved playlist.
     * 
     * @param filename Playlist file name to be loaded.
     * @param max_age  Maximum age in milliseconds that's OK for loading a playlist. If zero or negative,
     *                 playlists are loaded regardless of their age.
     * @return null when the file is older than max_age or could not be loaded; the loaded Playlist otherwise.
     */
    private Playlist loadPlaylist(String filename, long max_age)
    {
        // Stays null on every path except the FRESH branch, so callers see null for stale,
        // missing, failed, cancelled or unreadable files alike.
        Playlist     playlist   = null;
        // The new store goes into the field before loading starts so that a cancel arriving
        // meanwhile can reach it.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                long loadStart = System.currentTimeMillis();
                store.load(Audio271267_PlaylistManager.this, filename);
                // A cancelled or failed load returns without setting a status, so the LOADING
                // status that onHandleIntent set stays in place.
                if (store.isCancelled() || store.hasFailed()) {
                    return playlist;
                }
                // Age is measured from the moment loading began. For example, loadStart 1,000,000
                // and timestamp 900,000 give an age of 100,000 ms, which is well under the
                // 86,400,000 ms default, so the playlist is FRESH.
                long age = loadStart - store.timestamp;
                // A max_age of zero or less turns the check off. A negative age, meaning a
                // timestamp later than loadStart, counts as stale whenever the check is on.
                if (max_age > 0 && (age < 0 || age > max_age)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // A missing key yields UNKNOWN. A stored string that is not a constant name makes valueOf
        // throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences player_status = context.getSharedPreferences(
            "com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager", Context.MODE_PRIVATE);
        if (player_status != null && player_status.contains("STATUS")) {
            status = PlaylistStatus.valueOf(player_status.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist to file.
     * 
     * @param playlist The Playlist object to be saved.
     * @param filename Name of the file to be saved to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename all skip to the ERROR_SAVING tail
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While this save runs, status is SAVING, and onDestroy checks that to leave the store
            // uncancelled.
            store = new Playlist.PlaylistStore(playlist);

            if (store != null) {
                try {
                	store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast an Intent to tell whoever might be listening that we've successfully saved the playlist file.
                    Intent intent = new Intent();
                    intent.setAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returning here keeps the successful path from reaching the error tail.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Something went wrong.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING, because setStatus ran first. It carries the filename
        // only when that is non-null.
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences player_status = this.getSharedPreferences(
            "com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager", Context.MODE_PRIVATE);
        if (player_status != null) {
            SharedPreferences.Editor editor = player_status.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before this returns and
                // getStatus in other components sees it at once.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        // Broadcast an Intent to tell whoever might be listening about the error.
        Intent intent = new Intent();
        intent.setAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS",
            status.name());
        if (filename != null) {
            intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID",
                playlist_id);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A store is left alone during SAVING so the file write is not cut short. Otherwise a
        // running or pending store is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING && null != store && (store.isRunning() || store.isPending()))
            store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        if (null != expander && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Load, expand or save playlists on the IntentService's worker thread.
     * <p>
     * A playlist is loaded or saved on the basis of nothing more than the filename of a playlist file.
     * <p>
     * A playlist is expanded from the current playlist using the string array resources named in the Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers intents one at a time in arrival order, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
                // The default max age of 86,400,000 ms is 24 hours.
                final long max_age = intent.getLongExtra(
                    "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                // With no usable filename, the error broadcast goes out with ERROR_LOADING and
                // without a FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Something went wrong.
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, max_age);
                    // && binds tighter than ||, so this is true if the instance flag is set, or
                    // the store was cancelled, or an expander left in the field is cancelled.
                    if (cancelled || store != null && store.isCancelled() || expander != null
                        && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Something went wrong.
                        broadcastError(filename, null);
                    }
                    else {
                        // On success the status stays at FRESH, as set in loadPlaylist.
                        if (playlist != null) {
                            if (playlist != null) {

                                // Broadcast an Intent to tell whoever might be listening that we've successfully loaded the playlist.
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {

                            // Something went wrong.
                            Intent broadcast = new Intent();
                            // The STATUS extra tells receivers why loading failed, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the store
                            // reported failure.
                            broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS",
                                status.name());
                            broadcast.putExtra(
                                "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME",
                                filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Context context = this;
                Playlist current_playlist = getCurrentPlaylist();
                Playlist expanded_playlist = null;
                String id_playlist = null;

                if (current_playlist != null) {
                    // The id is captured early so that every error broadcast below can name the
                    // playlist that was being expanded.
                    id_playlist = current_playlist.id;

                    // Get the appropriate Resources object for this package and locale.
                    Resources resources = context.getResources();

                    // Each resource id defaults to 0 when the caller leaves out its extra.
                    final int array_files_id = intent.getIntExtra(
                        "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int array_titles_id = intent.getIntExtra(
                        "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int array_descriptions_id = intent.getIntExtra(
                        "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int array_track_types_id = intent.getIntExtra(
                        "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. If SAVE_AFTER_EXPANDING is
                    // true, savePlaylist then rejects the null name and ends in ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(
                            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // The caller may have cancelled while this thread was starting.
                    if (!cancelled && resources != null) {
                        // The new expander goes into the field before the resource arrays are
                        // read, so a cancel from onStartCommand can reach it.
                        expander = new Playlist.PlaylistExpander(current_playlist.id,
                            current_playlist.name);
                        if (expander != null) {
                            String[] array_files = resources.getStringArray(array_files_id);
                            String[] array_titles = resources.getStringArray(array_titles_id);
                            String[] array_descriptions = resources.getStringArray(array_descriptions_id);
                            String[] array_track_types = resources.getStringArray(array_track_types_id);
                            // Metadata is copied onto the expander before build, so the expanded
                            // playlist keeps the author, dates and description of the current one.
                            expander.author = current_playlist.author;
                            expander.created = current_playlist.created;
                            expander.description = current_playlist.description;
                            expander.updated = current_playlist.updated;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // track types.
                            expanded_playlist = expander
                                .expand(array_files, array_titles, array_descriptions,
                                    array_track_types).build();
                        }
                    }

                    // Check whether, having done all that work, we then receive a request to cancel. 
                    // An early cancel ends the same way.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        // If cancelled was already set, so that no expansion ran, the cancel is
                        // still reported as CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id_playlist);
                    }
                    else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded_playlist != null) {

                            // Broadcast an Intent to tell whoever might be listening that we've successfully expanded the playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one before receivers are
                            // told its id.
                            setCurrentPlaylist(expanded_playlist);
                            broadcast.putExtra(
                                "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID",
                                expanded_playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving happens after the EXPANDED broadcast. It overwrites the status
                        // with SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not
                        // persist.
                        if (save) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    }
                    else {

                        // Something went wrong.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id_playlist);
                    }
                }
                else {

                    // Something went wrong.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, id_playlist is still null, so this error broadcast
                    // carries neither a filename nor a playlist id.
                    broadcastError(null, id_playlist);
                }
            }
            else if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.SAVE".equals(action)) {

                // The SAVE action always writes the static current playlist. If none is set, the
                // result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                // The filename may be null or empty, and savePlaylist treats both as an error.
                String filename = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Allows client to cancel loading or expansion of a playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the Intent arrives, so a CANCEL can reach work
        // that the worker thread is busy with.
        if (intent != null && "com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // The store is cancelled by setting its state directly, as in onDestroy, but here
            // there is no SAVING exception.
            if (null != store) store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            if (null != expander) expander.cancel();
            // Every CANCEL also calls stopSelf, and the Intent is still handed to the superclass
            // below. It is then queued for onHandleIntent, which does nothing for CANCEL.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
