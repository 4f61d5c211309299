package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand, so it does not wait behind queued work. Each status change is also
 * written to SharedPreferences, so readStatus works while no instance exists.
 */
public class Audio271284_PlaylistManager extends IntentService {

	/**
	 * readStatus and setStatus must use this same file name and key, or status reads fall back to
	 * UNKNOWN.
	 */
	private final static String PREFS_NAME = "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives the service instance. Only a successful LOAD or EXPAND, or
	 * setPlaylist, replaces it.
	 */
	private static Playlist loadedPlaylist;

	// When an Activity or Service loads a Playlist and receives a
	// PLAYLIST_LOADED broadcast it should call this method to
	// obtain and store a reference to the actual loaded playlist object.
	static Playlist getPlaylist() {

		return loadedPlaylist;
	} // end getPlaylist()

	// Helper method for onHandleIntent() for handling
	// the ACTION_LOAD action. Should not need to be called
	// except from onHandleIntent().
	private Playlist loadPlaylist(String fileName, long maxAge) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before the read, so read time is not counted as file age. With
				// maxAge of one day (86,400,000 ms), a file stamped 90,000,000 ms earlier is STALE
				// and null is returned.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);
				// A cancelled or failed read leaves status at LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;

					// A maxAge of 0 or less accepts any age. A timestamp later than now gives a
					// negative age, which is STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, since it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Use this method to get the status of the
	// PlaylistManager even if it's not instantiated.
	// (For example, if the PlaylistManager service has gone to sleep.)
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// Stays UNKNOWN until the first setStatus has run on this device.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREFS_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sp.getString(
						PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	} // end readStatus()

	// Replaces the stored playlist; pass null
	// to force a new LOAD command.
	static void setPlaylist(Playlist playlist) {

		loadedPlaylist = playlist;
	}

	// Helper method for onHandleIntent() for handling
	// the SAVE action and saving after EXPAND. Should not need
	// to be called except from onHandleIntent().
	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist or a null or empty name skips the write and ends in ERROR_SAVING plus an
		// error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, fileName);
				sendBroadcast(broadcast);
				// Returning here keeps the error path below for bad arguments and IOException
				// only.
				return;
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	} // end savePlaylist()

	// Use to update the status of the PlaylistManager and save it to Prefs.
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously on the worker thread, so a readStatus from another
		// component sees the new value at once.
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	} // end setStatus()

	// One method to broadcast error status messages consistently.
	private void broadcastError(String fileName, String playlistId) {

		// Reports the current status field, so callers must call setStatus before this.
		Intent broadcast = new Intent();

		broadcast.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());

		if (fileName != null)
			broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, fileName);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);

	} // end broadcastError()

	/**
	 * Static helper method that wraps
	 * the standard status-check idiom,
	 * returning true if PlaylistManager
	 * is currently expanding and false if not.
	 *
	 * @param cw The calling ContextWrapper
	 */
	static boolean isExpanding(ContextWrapper cw) {

		// Reads the stored status rather than the field, so it works whether or not the service is
		// running.
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	} // end isExpanding()

	/**
	 * Static helper method that wraps
	 * the standard LOADING|EXPANDING idiom,
	 * returning true if PlaylistManager
	 * is currently expanding and/or loading.
	 *
	 * @param cw The calling ContextWrapper
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {

		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	} // end isLoadingOrExpanding()

	/**
	 * Static helper method that wraps
	 * the standard SAVING|EXPANDING idiom,
	 * returning true if PlaylistManager
	 * is currently saving and/or expanding.
	 *
	 * @param cw The calling ContextWrapper
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {

		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	} // end isSavingOrExpanding()
/*
	 ******************************************************************************
	 * PlaylistManager Actions
	 ******************************************************************************
	 */

	/**
	 * Load a saved playlist.
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_FILENAME - filename to load from
	 * EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS - max age in milliseconds
	 */
	public final static String ACTION_PLAYLIST_MANAGER_LOAD = "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.action.LOAD";

	/**
	 * Expand the currently loaded Playlist
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_FILES_RES_ID - string array of file names
	 * EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID - string array of titles
	 * EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID - string array of descriptions
	 * EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID - string array of track types
	 * EXTRA_PLAYLIST_MANAGER_FILENAME - optional save file after expanding
	 * EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING - boolean; default is false
	 */
	public final static String ACTION_PLAYLIST_MANAGER_EXPAND = "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.action.EXPAND";

	/**
	 * Save the currently loaded Playlist
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_FILENAME - filename to save to
	 */
	public final static String ACTION_PLAYLIST_MANAGER_SAVE = "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.action.SAVE";

	/**
	 * Cancel whatever PlaylistManager is doing
	 * and shut down.
	 */
	public final static String ACTION_PLAYLIST_MANAGER_CANCEL = "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.action.CANCEL";

/*
	 ******************************************************************************
	 * PlaylistManager Broadcasts
	 ******************************************************************************
	 */

	/**
	 * Broadcast that a requested playlist load is complete.
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_FILENAME - filename from which the Playlist was loaded
	 */
	public final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED
			= "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast that PlaylistManager
	 * was not able to load the requested Playlist.
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_FILENAME - filename from which the Playlist failed to load
	 * EXTRA_PLAYLIST_MANAGER_STATUS - status value (depending on type of failure)
	 */
	public final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED
			= "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast that a requested playlist expansion is complete.
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID - id of the expanded playlist
	 */
	public final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED
			= "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast that a requested playlist save is complete.
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_FILENAME - filename to which the Playlist was saved
	 */
	public final static String ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED
			= "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast that PlaylistManager encountered an error.
	 * <p/>
	 * extras:
	 * EXTRA_PLAYLIST_MANAGER_FILENAME - filename associated with error (if known)
	 * EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID - playlist id associated with error (if known)
	 * EXTRA_PLAYLIST_MANAGER_STATUS - status value (depending on type of error)
	 */
	public final static String ACTION_PLAYLIST_MANAGER_ERROR
			= "com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.ERROR";

/*
	 ******************************************************************************
	 * PlaylistManager Extras
	 ******************************************************************************
	 */

	/**
	 * maximum age (in milliseconds) of a saved Playlist file;
	 * 0 or lower accepts any age.
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * resource id of string array of file names
	 * for expanding Playlist
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * filename (for ACTION_PLAYLIST_MANAGER_LOAD, SAVE, and EXPAND)
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_FILENAME
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME";

	/**
	 * resource id of string array of titles for expanding Playlist
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * resource id of string array of descriptions for expanding Playlist
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * resource id of string array of TrackTypes for expanding Playlist
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * id of the Playlist a broadcast refers to
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * perform an immediate save once a Playlist has expanded.
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * name of the current PlaylistManager status
	 */
	public final static String EXTRA_PLAYLIST_MANAGER_STATUS
			= "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS";

	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	public Audio271284_PlaylistManager() {

		// Names the worker thread that runs onHandleIntent.
		super("Audio271284_PlaylistManager");

	} // end ctor()

	@Override
	public void onCreate() {
		super.onCreate();

	} // end onCreate()

	/**
	 * A loader is not flagged cancelled while status is SAVING, so a write in progress is not
	 * marked CANCELLED.
	 */
	@Override
	public void onDestroy() {

		// Clean up.

		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();

	} // end onDestroy()

	/**
	 * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		String action = intent.getAction();

		if ((ACTION_PLAYLIST_MANAGER_LOAD).equals(action)) {

			// Set first so isLoadingOrExpanding reports true for the whole read.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
			// With no extra the limit is one day.
			long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// The cancel check comes before the result check. A cancelled load reports
				// CANCELLED_LOADING even if a playlist was read, and loadedPlaylist is left as it
				// was.
				playlist = loadPlaylist(filename, maxAge);

				// Check whether loading was cancelled.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();

						broadcast.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Assigned before the broadcast so receivers calling getPlaylist see the
						// new playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);

						sendBroadcast(broadcast);
					}
				} else {
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the read failed without an exception.
					Intent broadcast = new Intent();

					broadcast.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
					broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);

					sendBroadcast(broadcast);
				}
			}

		} else if ((ACTION_PLAYLIST_MANAGER_EXPAND).equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once so a setPlaylist from another thread cannot swap the source mid-expand.
			Playlist sparsePlaylist = loadedPlaylist;
			if (sparsePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String id = sparsePlaylist.id;
				// Each of the four ids must name a string array. A missing extra gives 0, which is
				// not a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// The boolean extra must be true and the name must not be "". A null name still
				// reaches savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// Checked before an expander is created, so a cancel that came first skips the
				// work.
				if (!cancelled && sparsePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(sparsePlaylist.id, sparsePlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = sparsePlaylist.description;
							currentExpander.author = sparsePlaylist.author;
							currentExpander.category = sparsePlaylist.category;
							currentExpander.artwork = sparsePlaylist.artwork;

							// If the expander is cancelled while this runs, the check below
							// reports CANCELLED_EXPANDING and loadedPlaylist is not replaced.
							expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes)
									.getPlaylist();
						}
					}

				}

				// Check whether expanding was cancelled, early or through the expander.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();

						broadcast.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers get the expanded playlist.
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so status moves on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}

		} else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));

		} else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
			// onStartCommand already acted on this intent when it arrived; by the time it is
			// dequeued, the earlier work has finished.
			; // Cancelling is handled in onStartCommand().
		}

	} // end onHandleIntent()

	/**
	 * Checks if the service has been tasked to cancel (stop) itself.
	 * If not, proceed as usual
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {

				// Runs on the main thread before the intent is queued, so it reaches work already
				// in onHandleIntent. The flag is never reset for this instance.
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf(); // Force the service to go away. onDestroy() will clean up.
			}
		}

		// The super call still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);

	} // end onStartCommand()


} // end public class Audio271284_PlaylistManager
