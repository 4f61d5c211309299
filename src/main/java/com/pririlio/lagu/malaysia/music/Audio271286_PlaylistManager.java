package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for loading, expanding, and saving Playlist objects off the UI thread.
 * It receives action intents to carry out the following:
 *
 * <ul>
 * <li>Load, optionally expand, and save a playlist from/to an XML file</li>
 *   <ul>
 *     <li>LOAD: Loads the playlist with the specified name, using the stale data limit optionally supplied in the intent.</li>
 *     <li>EXPAND: Expands the last playlist loaded via the LOAD action, as specified by the parameter data supplied
 *         in the intent. If the supplied filename is non-empty and saving is requested, saves the expanded playlist to the file.</li>
 *     <li>SAVE: Saves the last playlist loaded/expanded to the file named in the intent.</li>
 *     <li>CANCEL: Cancels loading or expanding a playlist.</li>
 *   </ul>
 * </ul>
 *
 * As operations complete, {@link Intent}s are broadcast with the category <tt>android.intent.category.DEFAULT</tt>.
 * All extra data is stored within the Intent with the prefix <tt>com.pririlio.lagu.malaysia.music.PlaylistManager.extra.</tt> The broadcast action
 * for each is formed from the prefix string <tt>com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.</tt> followed by
 * one of the following suffixes:
 * <ul>
 * <li><tt>PLAYLIST_LOADED</tt> for a successfully loaded Playlist.
 *    The extra data is <tt>FILENAME</tt>, containing the filename of the loaded playlist.</li>
 * <li><tt>PLAYLIST_NOT_LOADED</tt> for a Playlist which could not be loaded.
 *    The extra data is <tt>STATUS</tt>, containing the current {@link PlaylistStatus}, and <tt>FILENAME</tt>.</li>
 * <li><tt>PLAYLIST_EXPANDED</tt> for a successfully expanded Playlist.
 *    The extra data is <tt>PLAYLIST_ID</tt>, containing the value of the expanded playlist's {@link Playlist#id} field.</li>
 * <li><tt>PLAYLIST_SAVED</tt>         for a successfully saved Playlist.
 *    The extra data is <tt>FILENAME</tt>, containing the name of the file that contains the saved playlist's data.</li>
 * <li><tt>ERROR</tt> for a failed or cancelled operation.
 *    The extra data is <tt>STATUS</tt>, containing the current {@link PlaylistStatus}.
 *    A specified filename is appended as extra data <tt>FILENAME</tt> and a playlist ID is an extra <tt>PLAYLIST_ID</tt>.</li>
 * </ul>
 *
 * The {@link #isLoading} method returns <tt>true</tt> if a playlist is loading or expanding, and <tt>false</tt> otherwise.
 */
public class Audio271286_PlaylistManager extends IntentService
{
    /**
     * Use with {@link IntentService#onStartCommand(Intent, int, int)} to cancel processing of an IntentService
     */
    public static final String ACTION_CANCEL = "com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND = "com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD   = "com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE   = "com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.action.SAVE";

    /**
     * Base string for extras that must be delivered in the broadcast Intent
     */
    public static  final String BASE_EXTRA = "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.";

    private static final String BASE_BROADCAST = "com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.";

    public static  final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST + "PLAYLIST_EXPANDED";

    public static  final String BROADCAST_PLAYLIST_LOADED  = BASE_BROADCAST + "PLAYLIST_LOADED";

    public static  final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST + "PLAYLIST_NOT_LOADED";

    public static  final String BROADCAST_PLAYLIST_SAVED     = BASE_BROADCAST + "PLAYLIST_SAVED";

    public static  final String BROADCAST_ERROR      = BASE_BROADCAST + "ERROR";

    public static  final String EXTRA_DESCRIPTIONS_RES_ID      = BASE_EXTRA + "DESCRIPTIONS_RES_ID";

    public static  final String EXTRA_FILENAME             = BASE_EXTRA + "FILENAME";

    public static  final String EXTRA_FILES_RES_ID             = BASE_EXTRA + "FILES_RES_ID";

    public static  final String EXTRA_MAX_AGE_MILLISECS    = BASE_EXTRA + "MAX_AGE_MILLISECS";

    public static  final String EXTRA_PLAYLIST_ID          = BASE_EXTRA + "PLAYLIST_ID";

    public static  final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA + "SAVE_AFTER_EXPANDING";

    public static  final String EXTRA_STATUS               = BASE_EXTRA + "STATUS";

    public static  final String EXTRA_TITLES_RES_ID            = BASE_EXTRA + "TITLES_RES_ID";

    public static  final String EXTRA_TRACK_TYPES_RES_ID       = BASE_EXTRA + "TRACK_TYPES_RES_ID";

    /**
     * Static so a playlist loaded or expanded by one service instance stays available to later
     * instances and to callers through getLoadedPlaylist, for as long as the process lives. EXPAND
     * reads it, and SAVE writes it out.
     */
    private static Playlist loadedPlaylist = null;

    static       Playlist    getLoadedPlaylist()        {
		return loadedPlaylist;
	}

    /**
     * Names of backing storage for Playlist status information
     */
    private static final String PLAYLIST_MANAGER_STORE       = "com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager";

    private static final String PLAYLIST_MANAGER_STORE_STATUS = "STATUS";

    /**
     * Set when a CANCEL action arrives; checked while loading and expanding.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistStore    store;

    public Audio271286_PlaylistManager()
    {
        super("Audio271286_PlaylistManager");
    }

    /**
     * Spin up a PlaylistStore via its constructor
     * then use it to load the playlist.
      *
     * @param playlistXMLFileName Filename of the playlist to be loaded
     * @param maxDataAgeInMilliseconds Maximum age of playlist in milliseconds; zero or less accepts any age
     *
     * @return The loaded Playlist if it loaded successfully, null otherwise
     */
    private Playlist loadPlaylist(final String playlistXMLFileName, final long maxDataAgeInMilliseconds)
    {
        Playlist loadedPlaylist = null;
        // Kept in the field so that a CANCEL or onDestroy can set this store to CANCELLED while it
        // loads.
        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // The time is taken before loading, so the time spent loading does not add to the
                // data's age.
                final long timeNow = System.currentTimeMillis();
                store.load(this, playlistXMLFileName);
                // When the store fails without throwing, no status is set here, so the status
                // stays LOADING and PLAYLIST_NOT_LOADED reports LOADING.
                if (!store.isCancelled() && !store.hasFailed())
                {
                    // For example, a max age of 86400000 (24 h) and data saved 25 h earlier give
                    // dataAge 90000000, which is past the limit, so the status is STALE.
                    final long dataAge = timeNow - store.timestamp;
                    // data from the future counts as stale too
                    if (maxDataAgeInMilliseconds > 0 &&
                        (dataAge < 0 || dataAge > maxDataAgeInMilliseconds)
                       )
                    {
                        // A stale playlist is not returned. The caller gets null and broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = store.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e)
            {
                // This must be caught before IOException because FileNotFoundException is a
                // subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored string goes through
     * PlaylistStatus.valueOf, so it must match a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistManagerPref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STORE, MODE_PRIVATE);
        if (playlistManagerPref != null)
        {
            if (playlistManagerPref.contains(PLAYLIST_MANAGER_STORE_STATUS))
            {
                status = PlaylistStatus.valueOf(playlistManagerPref.getString(PLAYLIST_MANAGER_STORE_STATUS,
                                                                         PlaylistStatus.UNKNOWN.name()
                                                                        )
                                      );
            }
        }
        return status;
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        Audio271286_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Spin up a store via its constructor
     * then save the playlist to the filename specified.
     * If successful, broadcast a PLAYLIST_SAVED intent.
     * If the save fails, broadcast an ERROR intent with status ERROR_SAVING.
     * */
    private void savePlaylist(final Playlist playlist, final String playlistXMLFileName)
    {
        // On a null playlist or a null or empty name, ERROR is broadcast with status ERROR_SAVING,
        // along with any filename given. No store is created.
        if (playlist == null ||
            playlistXMLFileName == null ||
            "".equals(playlistXMLFileName)
           )
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistXMLFileName, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            // The new store replaces any loading store in the field. The SAVING status makes
            // onDestroy leave it running.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
            {
                // fail silently!
            }
            else
            {
                try
                {
                    store.save(this, playlistXMLFileName);
                    updateStatus(PlaylistStatus.SAVED);

                    // PLAYLIST_SAVED broadcast!
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, playlistXMLFileName);
                    sendBroadcast(intent);
                } catch (final IOException e)
                {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistXMLFileName, null);
                }
            }
        }
    }

    /**
     * Sets the field and also stores the name in shared preferences. readStatus, isLoading,
     * isExpanding and isSaving read that stored copy, so other components can see it without a
     * reference to the service.
     */
    private void updateStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences playlistManagerPref = getSharedPreferences(PLAYLIST_MANAGER_STORE, MODE_PRIVATE);
        if (playlistManagerPref != null)
        {
            final SharedPreferences.Editor playlistManagerPrefEdit = playlistManagerPref.edit();
            if (playlistManagerPrefEdit != null)
            {
                playlistManagerPrefEdit.putString(PLAYLIST_MANAGER_STORE_STATUS, newStatus.name());
                // commit() writes synchronously, so a readStatus call made after this returns
                // already sees the new value.
                playlistManagerPrefEdit.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers must call updateStatus before
     * this method.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus pmStatus = readStatus(contextWrapper);
        return (pmStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus pmStatus = readStatus(contextWrapper);
        return (pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an EXPAND request can end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus pmStatus = readStatus(contextWrapper);
        return (pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Only a store that is still running or pending is stopped here, and a save in progress is
     * never interrupted.
     */
    @Override
    public void onDestroy()
    {
        // if not saving a playlist,
        // interrupt a playlist's loading in progress
        // when the service is destroyed
        if (status != PlaylistStatus.SAVING &&
            store != null &&
            (store.isRunning() || store.isPending())
           )
        {
            store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        // interrupt an expansion in progress
        if (expander != null &&
            (expander.isRunning() || expander.isPending())
           )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes the passed-in {@link android.content.Intent}.
     * What this means is that the Intent's Action is examined
     * and the underlying logic for that Action executes.
     * For example, if an Intent has Action "foo", then the logic for "foo" executes.
     * An "overloaded" Action's logic varies based on what information is attached as extra data to the Intent
     * @param intent Intent whose Action tells what to do.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String intentAction = intent.getAction();
            if (ACTION_LOAD.equals(intentAction))
            {
                updateStatus(PlaylistStatus.LOADING);
                final String  playlistXMLFileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours. Passing zero or less as the extra accepts data of any
                // age.
                final long    maxDataAgeInMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                         86400000L
                                                                        );

                if (playlistXMLFileName == null || "".equals(playlistXMLFileName))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistXMLFileName, null);
                }
                else
                {
                    final Playlist loadedPlaylist = loadPlaylist(playlistXMLFileName, maxDataAgeInMillisec);
                    // Cancellation is checked before the result, so a playlist that has partly
                    // loaded is never reported as loaded once a CANCEL has arrived.
                    if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                       )
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistXMLFileName, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            // in case there's no receiver at this moment, still set it!
                            Audio271286_PlaylistManager.loadedPlaylist = loadedPlaylist;

                            // PLAYLIST_LOADED broadcast!
                            final Intent intent_loaded = new Intent();
                            intent_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intent_loaded.putExtra(EXTRA_FILENAME, playlistXMLFileName);
                            sendBroadcast(intent_loaded);
                        }
                    }
                    else
                    {
                        // PLAYLIST_NOT_LOADED broadcast
                        final Intent intent_notLoaded = new Intent();
                        // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING.
                        intent_notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent_notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_notLoaded.putExtra(EXTRA_STATUS, status.name());
                        intent_notLoaded.putExtra(EXTRA_FILENAME, playlistXMLFileName);
                        sendBroadcast(intent_notLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(intentAction))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                // Default status is success!
                boolean expandedSuccessfully = true;

                // if there's no loadedPlaylist, there's nothing do to!
                final Playlist modelPlaylist = loadedPlaylist;
                // The static is read once into a local variable, so the whole expansion works on
                // one playlist even if the static is replaced meanwhile.
                if (modelPlaylist != null)
                {
                    final String modelPlaylistId = modelPlaylist.id;

                    final int descResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int fileResID  = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                    final int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                    final int typeResID  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);

                    final String playlistXMLFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. When saving is requested, savePlaylist
                    // then rejects the null name and broadcasts ERROR with status ERROR_SAVING.
                    final boolean saveExpandedPlaylist = (!"".equals(playlistXMLFileName) &&
                                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                                         );

                    // if a CANCEL action has already set the cancelled flag, skip the expansion
                    Playlist expandedPlaylist = null;

                    if (!cancelled && modelPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources == null)
                        {
                            // fail silently if the resources are unobtainable
                        }
                        else
                        {
                            // Kept in the field so that a CANCEL or onDestroy can cancel it while
                            // it expands.
                            expander = new Playlist.PlaylistExpander(modelPlaylist.id, modelPlaylist.name);
                            if (expander != null)
                            {
                                final String[] descriptions = resources.getStringArray(descResID);
                                final String[] files        = resources.getStringArray(fileResID);
                                final String[] titles       = resources.getStringArray(titleResID);
                                final String[] trackTypes   = resources.getStringArray(typeResID);

                                // form the playlist attributes
                                // for this particular expander
                                ////////////////////////////////

                                expander.baseTrack = modelPlaylist.baseTrack;

                                // These settings are copied from the model so the expanded
                                // playlist keeps the model's encoding options.
                                expander.mp3Bitrate           = modelPlaylist.mp3Bitrate;
                                expander.mp3SampleRate    = modelPlaylist.mp3SampleRate;
                                expander.includeStereoVersionsOfMonoTracks = modelPlaylist.includeStereoVersionsOfMonoTracks;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                                               .getPlaylist();
                            }
                        }
                    }
                    // The cancel flags are checked before the result, so an early cancel or a partial
                    // expansion ends as CANCELLED_EXPANDING rather than EXPANDED.
                    if (cancelled || (expander != null &&
                        expander.isCancelled())
                       )
                    {
                        // expansion was aborted by a CANCEL action
                        expandedSuccessfully = false;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, modelPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                    }
                    else
                    {
                        expandedSuccessfully = false;
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, modelPlaylistId);
                    }

                    if (expandedSuccessfully)
                    {
                        if (expandedPlaylist != null)
                        {
                            // PLAYLIST_EXPANDED broadcast
                            final Intent intent_expanded = new Intent();
                            intent_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the model, so a later EXPAND or SAVE works on the expanded
                            // playlist. Error broadcasts carry the model's ID, while this
                            // broadcast carries the expanded playlist's ID.
                            loadedPlaylist = expandedPlaylist;
                            intent_expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            sendBroadcast(intent_expanded);
                        }

                        // This runs only after PLAYLIST_EXPANDED has been sent, so receivers get
                        // that broadcast before PLAYLIST_SAVED or a save ERROR.
                        if (saveExpandedPlaylist)
                        {
                            savePlaylist(expandedPlaylist, playlistXMLFileName);
                        }
                    }
                }
                else
                {
                    // There is nothing to expand until a LOAD has succeeded or setLoadedPlaylist
                    // has been called.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(intentAction))
            {
                // savePlaylist replaces this status with SAVED or ERROR_SAVING. A null loaded
                // playlist or an empty filename gives ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(intentAction))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Sets the cancelled flag when the Intent's Action is CANCEL,
     * stops any load or expansion underway at the earliest opportunity,
     * and stops the service.
     * @param intent {@link android.content.Intent} whose Action determines what to do.
     * @param flags start request flags
     * @param startId id for this start request
     *
     * @return the start mode returned by the superclass
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent works
        // through a queue on one worker thread; a CANCEL handled only in onHandleIntent would wait
        // until the current load or expansion had finished.
        if (intent != null)
        {
            final String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction))
            {
                cancelled = true;

                // NOTE: store might be null if cancelled before its instantiation!
                if (store != null)
                {
                    // signal processing can stop
                    store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                // similarly for expander
                if (expander != null)
                {
                    expander.cancel();
                }
                // Ends the service once the queue allows; onDestroy then stops any store or
                // expander still running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent later,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
