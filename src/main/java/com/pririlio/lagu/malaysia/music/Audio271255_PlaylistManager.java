/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * by broadcast. A load reads a file through PlaylistStore and rejects it if it is older than a
 * maximum age. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources through PlaylistExpander, optionally saving it, and a save writes currentPlaylist.
 * Every stage records a PlaylistStatus both in a field and in shared preferences, so the static
 * helpers can report progress to any component. The cancel action is acted on in onStartCommand on
 * the main thread while the worker is still busy, and onHandleIntent checks the resulting flags
 * before reporting.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to manage the loading and saving of a playlist.
 *
 * This service broadcasts the following Intents:
 * com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_LOADED
 * com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_SAVED
 * com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.ERROR
 */
public class Audio271255_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by this service; the cancel action takes effect in onStartCommand, not in
     * the worker.
     */
    public static final String actionLoadPlaylist =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.action.LOAD";
    public static final String actionExpandPlaylist =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.action.EXPAND";
    public static final String actionSavePlaylist =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.action.SAVE";
    public static final String actionCancelPlaylistOperation =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.action.CANCEL";

    /**
     * Extras read from incoming intents and also attached to outgoing broadcasts (filename,
     * playlist id, status).
     */
    public static final String extraFilename =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME";
    public static final String extraPlaylistId =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extraFilesResId =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String extraTitlesResId =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extraDescriptionResId =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extraTrackTypesResId =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extraMaxAgeMillis =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcasts carry CATEGORY_DEFAULT, so receivers' filters need to match that category.
     */
    public static final String broadcastPlaylistLoaded =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcastPlaylistNotLoaded =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcastPlaylistExpanded =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String broadcastPlaylistSaved =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String broadcastError =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.ERROR";
    
    /**
     * Only honoured by the expand action.
     */
    public static final String extraSaveAfterExpanding =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name(), giving receivers the stage at which loading or saving
     * stopped.
     */
    public static final String extraPlaylistStatus =
            "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS";

    /**
     * Status is persisted here so that it outlives the service instance and is visible to callers
     * of the static helpers.
     */
    private static final String prefsName =
            "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager";
    private static final String prefPlaylistStatus =
            "STATUS";

    /**
     * Static, so a loaded or expanded playlist stays available after the service stops; expand and
     * save both operate on it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand/onDestroy and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistStore playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * In-memory copy of the last status, used when building broadcasts; the persisted copy is the
     * one the static helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //
    // Static access methods
    //

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        // UNKNOWN is returned when no status has been stored yet. The stored string always comes
        // from setStatus, so valueOf receives an enum constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(prefsName, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(prefPlaylistStatus))
            status = PlaylistStatus.valueOf(prefs.getString(prefPlaylistStatus,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper cw)
    {
        // EXPANDING counts as loading because expand replaces currentPlaylist.
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw)
    {
        // EXPANDING also counts as saving, since an expand may save when it finishes.
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //
    // Private methods
    //

    /**
     * Store status in shared preferences and set the status member variable
     *
     * @param status New status
     */
    private void setStatus(PlaylistStatus status)
    {
        // commit writes synchronously, so a status read through getStatus right after this returns
        // sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefPlaylistStatus, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error to activity
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The current status is attached so the receiver can tell which stage failed; null
        // filename or id extras are left out.
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPlaylistStatus, status.name());
        if (filename != null)
            intent.putExtra(extraFilename, filename);
        if (playlistId != null)
            intent.putExtra(extraPlaylistId, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Load playlist and return it to the caller
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // A fresh store is assigned to the field before loading so that a cancel from
        // onStartCommand or onDestroy reaches the one in use.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Ensure we loaded a non-stale playlist
                    long age = now - playlistStore.timestamp;
                    // A maxAge of 0 or less disables the check. A negative age means the timestamp
                    // lies in the future, which is treated as stale too. Example: with the default
                    // 86,400,000 ms, a file stamped 25 hours earlier has age 90,000,000 and is
                    // STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // A stale playlist returns null without creating anything; the caller then
                        // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist and update status
     * @param playlist Playlist to save
     * @param fileName File name to save to
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, a null or empty file name, or an IOException all fall through to
        // ERROR_SAVING plus an error broadcast carrying the file name.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            Intent intent;
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction(broadcastPlaylistSaved);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(extraFilename, fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    //
    // Overridden service life cycle methods
    //

    /**
     * Constructor
     */
    public Audio271255_PlaylistManager()
    {
        super("Audio271255_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A store that is saving is left running; other running or pending store work is marked
        // cancelled. The expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService handles intents one at a time on its worker, so a cancel queued behind
            // a running load or expand would arrive too late. Handling it here, on the main
            // thread, lets it reach the active store or expander at once.
            if (actionCancelPlaylistOperation.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Required parameters
        String filename;
        String playlistId;
        // Expander parameters
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        // Optional parameters
        boolean saveAfterExpanding;
        long maxAge;
        // State variables
        Playlist playlist;
        Playlist sourcePlaylist;

        saveAfterExpanding = false;

        if (intent != null) {

            final String action = intent.getAction();

            if (actionLoadPlaylist.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(extraFilename);
                // Without this extra the maximum age is 86,400,000 ms (24 hours).
                maxAge = intent.getLongExtra(extraMaxAgeMillis, 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Status is set to STALE, FRESH, NOT_FOUND or ERROR_LOADING inside loadPlaylist.
                // If the store reports cancellation or failure instead, the status stays LOADING.
                playlist = loadPlaylist(filename, maxAge);

                // A cancel is checked before the result, so it wins even if a playlist was
                // produced.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                              || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Notify caller
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcastPlaylistLoaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // reading getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(extraFilename, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Notify caller being very decriptive
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcastPlaylistNotLoaded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The not-loaded broadcast carries the status, e.g. STALE or NOT_FOUND, so the
                    // receiver can decide whether to expand from resources instead.
                    broadcast.putExtra(extraPlaylistStatus, status.name());
                    broadcast.putExtra(extraFilename, filename);
                    sendBroadcast(broadcast);
                }

            } else if (actionExpandPlaylist.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs an earlier load or setCurrentPlaylist; with no current playlist
                // it ends in ERROR_EXPANDING with neither filename nor id.
                sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Get the expander parameters to load
                    filesResId = intent.getIntExtra(extraFilesResId, 0);
                    titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    descriptionsResId = intent.getIntExtra(extraDescriptionResId, 0);
                    trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

                    // Similarly optional parameters
                    filename = intent.getStringExtra(extraFilename);
                    // A missing filename extra yields null, which passes this test. savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    playlist = null;

                    // The caller may have cancelled while this thread was starting
                    if (!cancelled) {
                        // Load the lists of default media files and expand the current playlist
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                // The four resource ids default to 0 when their extras are absent;
                                // each must name a string array.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source, so the expanded playlist
                                // keeps the same id, name, description, creation date, version and
                                // update date.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.created = sourcePlaylist.created;
                                playlistExpander.version = sourcePlaylist.version;
                                playlistExpander.updated = sourcePlaylist.updated;
                                // Unlike load, this path does not check playlistStore for
                                // cancellation, only the flag and the expander.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // A cancel, early or raised through the expander, takes precedence over any
                    // playlist it returned.
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Notify caller
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(broadcastPlaylistExpanded);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(extraPlaylistId, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Save the file if requested
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (actionSavePlaylist.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(extraFilename);

                // The status was already set to SAVING above; savePlaylist sets it again and then
                // to SAVED or ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (actionCancelPlaylistOperation.equals(action)) {
                // We'll get a onStartCommand call so do nothing here
            }
        }
    }
}
