/*
 * Keeps a map of audio cache entries keyed by URL and runs downloads, deletions and map saves and
 * loads for it through other services and broadcasts. Commands come in through onStartCommand or
 * bound callers. Work goes to FileDownloader, AudioCacheSaver and AudioCacheLoader via
 * startService, and their results return as broadcasts to three inner receivers registered in
 * onCreate. Those receivers update the map and re-broadcast outcomes under this service's own
 * action names, while a listener on each map forwards status changes. savingFile, loadingFile and
 * pendingFile sequence saves and loads so that requestCache saves the current map before loading
 * another.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pririlio.lagu.malaysia.music.CacheItem.CacheState;
import com.pririlio.lagu.malaysia.music.FileDeleter.FileDeleterListener;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {
	/**
	 * Actions this service accepts in onStartCommand; START and SET_ITEM are accepted but do
	 * nothing.
	 */
	private static final String ACTION_START_SERVICE = "com.pririlio.lagu.malaysia.music.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.pririlio.lagu.malaysia.music.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.pririlio.lagu.malaysia.music.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.pririlio.lagu.malaysia.music.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.pririlio.lagu.malaysia.music.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the helper services; EXTRA_FILENAME also tags save, load and cancel
	 * results so they can be matched to the request in progress.
	 */
	private static final String EXTRA_FILENAME = "com.pririlio.lagu.malaysia.music.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.pririlio.lagu.malaysia.music.extra.AUDIO_CACHE";
	private static final String EXTRA_OVERWRITE = "com.pririlio.lagu.malaysia.music.extra.OVERWRITE";
	private static final String EXTRA_ACCEPT_HEADER = "com.pririlio.lagu.malaysia.music.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pririlio.lagu.malaysia.music.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Actions this service broadcasts to the rest of the app after translating helper results and
	 * map status changes.
	 */
	private static final String BROADCAST_DOWNLOADED = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADED_ALREADY_IN_CACHE = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_DOWNLOADING = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_CANCELLED = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.ERROR";
	private static final String BROADCAST_STATUS_CHANGE = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BROADCAST_DELETED = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_SAVED = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED";

	/**
	 * Extra keys on outgoing broadcasts; FROM_URI and AUTOPLAY are also read from incoming
	 * ACTION_DOWNLOAD and ACTION_DELETE intents.
	 */
	private static final String BROADCAST_EXTRA_FROM_URI = "com.pririlio.lagu.malaysia.music.extra.FROM_URI";
	private static final String BROADCAST_EXTRA_TO_PATH = "com.pririlio.lagu.malaysia.music.extra.TO_PATH";
	private static final String BROADCAST_EXTRA_STATUS = "com.pririlio.lagu.malaysia.music.extra.STATUS";
	private static final String BROADCAST_EXTRA_AUTOPLAY = "com.pririlio.lagu.malaysia.music.extra.AUTOPLAY";
	private static final String BROADCAST_EXTRA_FILE = "com.pririlio.lagu.malaysia.music.extra.FILE";
	private static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE";

	/**
	 * Action sent to FileDownloader to stop a running download, plus the actions it broadcasts
	 * back.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL = "com.pririlio.lagu.malaysia.music.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.ERROR";

	/**
	 * Result actions broadcast by AudioCacheSaver; each carries the file name that was saved.
	 */
	private static final String SAVER_BROADCAST_SAVED = "com.pririlio.lagu.malaysia.music.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.pririlio.lagu.malaysia.music.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Result actions broadcast by AudioCacheLoader; LOADED also carries the unparceled map under
	 * EXTRA_AUDIO_CACHE.
	 */
	private static final String LOADER_BROADCAST_LOADED = "com.pririlio.lagu.malaysia.music.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = "com.pririlio.lagu.malaysia.music.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.AudioCacheLoader.broadcast.ERROR";

	private boolean saving;
	private boolean loading;
	/**
	 * Name of the file currently being saved, or empty; a save request for the same name is
	 * ignored until a saver result clears it.
	 */
	private String savingFile;
	/**
	 * Name of the file currently being loaded, or empty; loader results for any other name are
	 * ignored.
	 */
	private String loadingFile;
	/**
	 * File to load once the save started by requestCache finishes; empty when nothing is queued.
	 */
	private String pendingFile;
	/**
	 * File the current map came from; empty until a load completes, and saveCache skips empty
	 * names.
	 */
	private String loadedFile;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private final Handler handler;
	/**
	 * Current map that every query and setter delegates to; it is replaced on each successful load
	 * and set to null in onDestroy.
	 */
	private CacheSession cache;
	/**
	 * Optional outside listener that receives the same status changes that are broadcast.
	 */
	private AudioCacheListener listener;

	/**
	 * Starts with an empty map so queries work before any cache file is loaded.
	 */
	public AudioCacheService() {
		this.loadedFile = "";
		this.pendingFile = "";
		this.cache = new AudioCacheMap();
		this.handler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Installs the forwarding listener and registers the three result receivers, each only once,
	 * so a repeated onCreate does not register a receiver twice.
	 */
	@Override
	public void onCreate() {
		// Replaces a missing map or the shared EMPTY_CACHE instance, so setListener below never
		// attaches this service to the shared empty map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
			this.cache = new AudioCacheMap();
		}

		// Every status change in the map is broadcast first and then passed to the outside
		// listener, if one is set.
		this.cache.setListener(new AudioCacheListener() {
			@Override
			public final void onStatusChanged(String url, CacheState status) {
				AudioCacheService.this.broadcastStatus(url, status);
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(url, status);
				}
			}
		});

		if (null == this.downloaderReceiver) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			// Helper broadcasts are built with CATEGORY_DEFAULT, so the filter must list it or
			// they would not match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.registerAppReceiver(this.downloaderReceiver, filter);
		}
		
		if (null == this.saverReceiver) {
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			this.registerAppReceiver(this.saverReceiver, filter);
			// Save tracking is reset only when the receiver is first registered, so results can be
			// matched from a clean state.
			this.saving = false;
			this.savingFile = "";
		}
		
		if (null == this.loaderReceiver) {
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.registerAppReceiver(this.loaderReceiver, filter);
			this.loading = false;
			this.loadingFile = "";
		}
	}
	
	/**
	 * Registers a receiver for broadcasts from this app, using the flag form where the platform
	 * requires it.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13, dynamically registered receivers must declare whether they are
		// exported; NOT_EXPORTED limits them to this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Unregisters the receivers, saves the loaded map one last time, then detaches and drops the
	 * map so later delegate calls return defaults.
	 */
	@Override
	public void onDestroy() {
		if (null != this.downloaderReceiver) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if (null != this.saverReceiver) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}

		if (null != this.loaderReceiver) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}

		// savingFile was cleared just above, so an earlier save of the same file in progress does
		// not block this final save. The saver's reply can no longer be received, and with nothing
		// loaded the name is empty and nothing is saved.
		this.saveCache(this.loadedFile);

		if (this.cache != null) {
			this.cache.setListener(null);
		}

		this.cache = null;
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Each command is handled synchronously and hands real work to another service;
	 * START_NOT_STICKY means the system does not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START_SERVICE)) {
			// nothing to do on start
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// fall back to the default cache file name
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0 ) {
				filename = "com.pririlio.lagu.malaysia.music_cache.dat";
			}
			this.saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			// fall back to the default cache file name
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0 ) {
				filename = "com.pririlio.lagu.malaysia.music_cache.dat";
			}
			this.loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do for this action
		} else if (action.equals(ACTION_DOWNLOAD)) {
			// A download request reads the URI from the same FROM_URI key that outgoing broadcasts
			// use, and both flags default to false.
			String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
			this.download(fromUri, overwrite, autoPlay);
		} else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
			this.deleteItem(fromUri);
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map parceled into the intent; the outcome arrives
	 * later in AudioCacheSaverReceiver.
	 */
	private void saveCache(String filename) {
		// Skips empty names, a destroyed service and a name already being saved; for example, two
		// quick saves of a.dat start only one saver run.
		if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the current map to be an AudioCacheMap, the type created here and
			// sent back by the loader.
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.saving = true;
			this.savingFile = filename;
			this.startService(intent);
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the file; the new map is installed only when
	 * AudioCacheLoaderReceiver gets a LOADED result with the matching name.
	 */
	final void loadCache(String filename) {
		// A second request for the name already being loaded is ignored, as in saveCache.
		if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.loading = true;
			this.loadingFile = filename;
			this.startService(intent);
			// Starting the load satisfies a queued request for the same file, so it is dropped to
			// keep the saver receiver from starting it again.
			if (filename.equals(this.pendingFile)) {
				this.pendingFile = "";
			}
		}
	}
	
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Error broadcast with an empty file extra, used when a save, load or download fails without a
	 * message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, "");
        this.sendBroadcast(intent);
	}
	
	/**
	 * The status travels as the enum constant's name string, so receivers can rebuild it with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(String url, CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, url);
        this.sendBroadcast(intent);
	}
	
	/**
	 * Reports a cancelled save or load under the file name it was started with.
	 */
	final void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.sendBroadcast(intent);
	}
	
	/**
	 * This setter and those below forward to the current map and do nothing after onDestroy has
	 * dropped it.
	 */
	@Override
	public final void setProgress(String url, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(url, progress);
		}
	}

	@Override
	public final void setProgressState(String url, int progress, CacheState progressState) {
		if (this.cache != null) {
			this.cache.setProgressState(url, progress, progressState);
		}
	}

	@Override
	public final void setState(String url, CacheState status) {
		if (this.cache != null) {
			this.cache.setState(url, status);
		}
	}

	@Override
	public final void setFilePath(String url, String filePath) {
		if (this.cache != null) {
			this.cache.setFilePath(url, filePath);
		}
	}

	@Override
	public final void setDownloaded(String url, boolean isDownloaded) {
		if (this.cache != null) {
			this.cache.setDownloaded(url, isDownloaded);
		}
	}
	
	/**
	 * These getters return a fixed default (false, NONE, empty string or empty item) when there is
	 * no map, instead of failing.
	 */
	@Override
	public final boolean contains(String url) {
		boolean result = false;
		if (this.cache != null) {
			result = this.cache.contains(url);
		}
		return result;
	}

	@Override
	public final boolean isCached(String url) {
		boolean result = false;
		if (this.cache != null) {
			result = this.cache.isCached(url);
		}
		return result;
	}

	@Override
	public final CacheState getStatus(String url) {
		CacheState result = CacheState.NONE;
		if (this.cache != null) {
			result = this.cache.getStatus(url);
		}
		return result;
	}

	@Override
	public final String getFilePath(String url) {
		String result = "";
		if (this.cache != null) {
			result = this.cache.getFilePath(url);
		}
		return result;
	}

	@Override
	public final String getFileName(String url) {
		String result = "";
		if (this.cache != null) {
			result = this.cache.getFileName(url);
		}
		return result;
	}

	@Override
	public final String getCacheDirPath() {
		String result = "";
		if (this.cache != null) {
			result = this.cache.getCacheDirPath();
		}
		return result;
	}

	@Override
	public final String createFilePath(String url) {
		String result = "";
		if (this.cache != null) {
			result = this.cache.createFilePath(url);
		}
		return result;
	}
	
	@Override
	public final CacheItem getItem(String url) {
		CacheItem result = CacheItem.empty();
		if (this.cache != null) {
			result = this.cache.getItem(url);
		}
		return result;
	}
	
	/**
	 * Only a DOWNLOADING entry can be stopped; a QUEUED entry is left as it is. The downloader's
	 * CANCELLED broadcast then sets the entry's state in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheState status = this.cache.getStatus(fromUri);
			if (status == CacheState.QUEUED) {
				// not sure how to cancel something that hasn't started yet?
			} else if (status == CacheState.DOWNLOADING) {
				// ask the downloader to cancel the running download
				final Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
		        this.startService(intent);
			}
		}
	}
	
	/**
	 * Returns true as soon as a cached entry is found, before the asynchronous delete has
	 * finished; the real outcome arrives as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String fromUri) {
		boolean result = false;
		// Deletion is gated by the same CachePolicy check as downloads; a blocked request returns
		// false and changes nothing.
		if (this.cache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isAllowed()) {
			// check for a downloaded file, delete if found
			final boolean isCached = this.cache.isCached(fromUri);
			if (isCached) {
				result = true;
				final String toPath = this.cache.getFilePath(fromUri);
				if (toPath != null && toPath.length() > 0) {
					final File file = new File(toPath);
					if (file.exists()) {
						// On success the entry returns to not-downloaded and READY, so a later
						// download will fetch the file again.
						FileDeleterListener listener = new FileDeleterListener() {
							@Override
							public final void onResult(boolean successful) {
								// The callback reads the cache field when it runs, so it updates
								// whichever map is current at that time, none once destroyed.
								if (successful) {
									if (AudioCacheService.this.cache != null) {
										AudioCacheService.this.cache.setDownloaded(fromUri, false);
										AudioCacheService.this.cache.setState(fromUri, CacheState.READY);
									}
						            AudioCacheService.this.broadcastDeleted(fromUri, toPath);
								} else {
						            AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
								}
							}
						};
						// FileDeleter removes the file off the calling path and reports back
						// through the listener above.
						FileDeleter deleter = new FileDeleter(listener);
						deleter.execute(toPath);
					} else {
						// With the file already gone there is nothing to delete, so the entry is
						// reset at once and no DELETED broadcast is sent.
						this.cache.setDownloaded(fromUri, false);
						this.cache.setState(fromUri, CacheState.READY);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Switches the service to another cache file. With nothing loaded it loads at once; with a
	 * different file loaded it saves that first. Example: with a.dat loaded, requestCache("b.dat")
	 * sets pendingFile to b.dat and saves a.dat, and the saver's result then loads b.dat.
	 */
	public final void requestCache(final String filename) {
		// The name must not be null; an empty name is ignored.
		if (filename.length() > 0) {
			if (this.loadedFile == null || this.loadedFile.length() == 0) {
				// nothing loaded so start loading
				this.loadCache(filename);
			} else if (!filename.equals(this.loadedFile)) {
				// current cache will be overwritten so need to check that it has been saved first
				this.pendingFile = filename;
				// The load happens in AudioCacheSaverReceiver once this save reports saved,
				// cancelled or error, so the map is not replaced before it is written.
				this.saveCache(this.loadedFile);
			} else {
				// The requested file is already loaded, so any file queued earlier is dropped.
				this.pendingFile = "";
			}
		}
	}
	
	/**
	 * Returns true when the file is already present or a download was queued, and false for empty
	 * input, no map, or a download blocked by policy.
	 */
	public final boolean download(final String fromUri, final boolean overwriteExisting, final boolean autoPlay) {
		boolean result = false;
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			// Without overwrite, an entry marked cached whose file still exists is reported as
			// ready at once and nothing is fetched. If the file has vanished, the code falls
			// through and downloads it again.
			if (!overwriteExisting && this.cache.isCached(fromUri)) {
				String path = this.cache.getFilePath(fromUri);
				File cachedFile = new File(path);
				if (cachedFile.exists()) {
					result = true;
					this.cache.setState(fromUri, CacheState.READY);

					final Intent intent = new Intent();
					intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
					intent.putExtra(BROADCAST_EXTRA_TO_PATH, path);
					intent.putExtra(BROADCAST_EXTRA_AUTOPLAY, autoPlay);
					this.sendBroadcast(intent);
				}
			}
			// check the download policy first
			if (!result && CachePolicy.isAllowed()) {
				result = true;
				// put on queue, no need to broadcast here
				this.cache.setState(fromUri, CacheState.QUEUED);
				
				// queue a download job
				// ensure that the cache directory exists
				final File cacheDir = new File(this.cache.getCacheDirPath());
				// The downloader writes into this directory, so it is created first; mkdirs has no
				// effect if it already exists.
				cacheDir.mkdirs();
				// make a filePath and save it
				final String filePath = this.cache.createFilePath(fromUri);
				this.cache.setFilePath(fromUri, filePath);
				// start the download service
				final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
				intent.putExtra(BROADCAST_EXTRA_TO_PATH, this.cache.getFilePath(fromUri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(BROADCAST_EXTRA_AUTOPLAY, autoPlay);
				intent.putExtra(EXTRA_OVERWRITE, false);
				final ArrayList<String> nogoods = new ArrayList<String>();
				nogoods.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, nogoods);
				this.startService(intent);
			}
		}
		return result;
	}
	
	/**
	 * Handles AudioCacheSaver results. Saved, cancelled and error all end the save in the same way
	 * and then start any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(SAVER_BROADCAST_SAVED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A result for a file other than the one being saved is ignored, so a late reply
				// cannot clear tracking for a newer save.
				if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastSaved(filename);
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					
					// Runs the load that requestCache queued behind this save; loadCache has
					// already cleared pendingFile when the names match.
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			} else if(SAVER_BROADCAST_CANCELLED.equals(action)) {
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
						AudioCacheService.this.broadcastCancelled(filename);
						AudioCacheService.this.saving = false;
						AudioCacheService.this.savingFile = "";
						
						if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
							AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
							AudioCacheService.this.pendingFile = "";
						}
					}
			} else if(SAVER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";
					
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Only LOADED replaces the map; cancelled and error keep the
	 * current map and end the load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(LOADER_BROADCAST_LOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The loader's reply must name the file being loaded, so a stale reply cannot
				// install an old map.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.loadedFile = filename;
					// From here every delegate method works on the loaded map. The previous map is
					// not saved at this point, which is why requestCache saves it first.
					AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (filename.equals(AudioCacheService.this.pendingFile)) {
						AudioCacheService.this.pendingFile = "";
					}

					// The new map gets the same forwarding listener as in onCreate, so its status
					// changes are broadcast too.
					AudioCacheService.this.cache.setListener(new AudioCacheListener() {
						@Override
						public final void onStatusChanged(String url, CacheState status) {
							AudioCacheService.this.broadcastStatus(url, status);
							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.onStatusChanged(url, status);
							}
						}
					});
					AudioCacheService.this.broadcastLoaded(filename);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			} else if(LOADER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			} else if(LOADER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Announces that the named file's map is now the current one.
	 */
	void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.sendBroadcast(intent);
	}

	/**
	 * Announces a finished save of the named file.
	 */
	void broadcastSaved(String filename) {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.sendBroadcast(intent);
	}

	/**
	 * Translates FileDownloader progress and results into map state changes and this service's
	 * broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// URLs missing from the current map are dropped, for example when another cache file
			// was loaded while the download was running.
			if(DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
					
					AudioCacheService.this.cache.setState(fromUri, CacheState.DOWNLOADING);
		        	AudioCacheService.this.broadcastDownloading(fromUri, toPath);
				}
			}
			
			// Marks the entry downloaded before its state changes, then passes the autoplay flag
			// from the original request back to listeners.
			if(DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					final String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
					
					// update the cache item
					AudioCacheService.this.cache.setDownloaded(fromUri, true);
					AudioCacheService.this.cache.setState(fromUri, CacheState.DOWNLOADED);
		        	final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY, false);
		            AudioCacheService.this.broadcastDownloaded(fromUri, toPath, autoPlay);
				}
			} else if(DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);

				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					AudioCacheService.this.cache.setState(fromUri, CacheState.CANCELLED);
				}
			} else if(DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
				// The entry is marked ERROR before any error broadcast, so listeners that query
				// the map see the failed state.
				if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
					AudioCacheService.this.cache.setState(fromUri, CacheState.ERROR);
					final String errorMessage = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
					// Here the message travels in the FILE extra, unlike the two-argument
					// broadcastError, which puts it in ERROR_MESSAGE.
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, errorMessage);
						AudioCacheService.this.sendBroadcast(errorIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Announces that the downloader has started writing fromUri to toPath.
	 */
	void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, toPath);
        this.sendBroadcast(intent);
	}

	/**
	 * Announces a finished download; listeners use the autoplay flag to decide whether to start
	 * playback.
	 */
	void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_AUTOPLAY, autoPlay);
        this.sendBroadcast(intent);
	}

	/**
	 * Announces that the cached file for fromUri was deleted from toPath.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_TO_PATH, toPath);
        this.sendBroadcast(intent);
	}

	/**
	 * Error broadcast with the URL in the FILE extra and a readable message in ERROR_MESSAGE, used
	 * for a failed deletion.
	 */
	void broadcastError(String fromUri, String errorMessage) {
		final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.BROADCAST_EXTRA_FILE, fromUri);
        this.sendBroadcast(intent);
	}
}
