/*
 * Runs a music screen that lists a playlist, drives a bound playback service and a bound cache
 * service, and shows track details in dialogs. onStart binds both services and registers four
 * broadcast receivers, and onStop undoes all of that; audioService and audioCacheService are
 * therefore tested for null before use. The playlist comes from a playlist manager service as
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, or is built directly from resource arrays. It
 * is handed to the player through updateServicePlaylist and shown by a TrackListAdapter in the
 * RecyclerView. Player state broadcasts drive the play and pause buttons, the seek bar and the
 * blinking time text, and a CacheSyncTask brings cache records in line with the playlist.
 */
package com.pririlio.lagu.malaysia.music;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio271267
		extends AndromoActivity
		implements View.OnClickListener,
		TrackListAdapter.ItemClickListener,
		TrackListAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private static boolean firstLaunch = true;

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppDefaults.accentColor, and the share
	 * paths pass it to AppDefaults.appName for the fallback message.
	 */
	int accentColor = -1;

	/**
	 * Together with pendingPermissionArg, carries a pending sound request across the rationale
	 * dialog, the write-settings screen and onRequestPermissionsResult. The code is 1 ringtone, 2
	 * notification or 3 alarm, the argument is the track's list position, and -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionArg = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set from the binder when the player connects and cleared only in onDestroy, so between
	 * onStop and the next connection it can still refer to the earlier service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheSession pendingLoader;
	/**
	 * The most recent cache reconciliation run; replaced on each cache connection and each LOADED
	 * broadcast, then cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Views are looked up lazily on first use. onStop clears trackTitleView and seekBar, and
	 * playTrack clears trackTitleView, so the next use finds them in the current layout again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle. It goes into the saved instance state, and the Stopped
	 * handling compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Tint for the playback buttons, title and time texts, and for the shuffle and repeat
	 * indicators when their mode is on; applyThemeColors overwrites it from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
	 * from the toolbar theme's secondary color, falling back to activeColor.
	 */
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceStarting is set when a bind is requested and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
	 * the ringtone entry also needs telephony.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * True when the playlist comes from the resource arrays through the playlist manager. It
	 * enables the save in onStop and the reload in onRestart, and it is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; also kept in the
	 * instance state.
	 */
	private boolean needRefreshAction;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Null until the options menu exists, or when refresh is removed. While it is null,
	 * startRefreshAnimation records startProgressWhenReady instead of animating.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The screen's playlist. Once handed to the service through setPlaylist, or adopted from it in
	 * onServiceConnected, it may be the same instance the service plays, so index and mode changes
	 * made here reach the service directly.
	 */
	private Playlist playlist;
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; the track-info code uses it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Asks for the first track to start once both a playlist and the service exist;
	 * onServiceConnected or refreshList acts on it and clears it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainedInstance;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private int lastRotation = -1;
	/**
	 * True while the track-info dialog (id 2) should show. Its OK and cancel handlers clear it,
	 * onPrepareDialog fills the dialog only when it is set, and it is saved in the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog(2) and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Text for the track-info dialog sections; a null or empty value hides its section. All of
	 * these survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose details the progress dialog (id 3) is fetching. It is saved as a parcelable, so
	 * after recreation onCreate finds it and onPrepareDialog(3) starts the lookup again;
	 * showTrackInfo and cancelling clear it.
	 */
	AudioItem pendingTrack;
	/**
	 * Running lookup task; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a live stream's URL by differsFromLastHtml; when the two are equal, the lookup
	 * is skipped and empty info is shown. Saved in the instance state under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Player connection: stores the service, refreshes the seek bar, resumes blinking when paused,
	 * and settles which playlist the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceReference yields the
			// AudioService; any other binder fails the cast.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Runs after audioService is assigned, because updateSeekBar enables the bar only when
			// the service plays this screen's playlist.
			updateSeekBar();

			//
			// Start blinking if player is paused
			//
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}

			//
			// Give the service our playlist, if we have one, but don't
			// start playing yet
			//
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without starting playback; startIndex 0 and
				// autoplay off keep it idle until the user or pendingAutoPlay starts a track.
				if ((servicePlaylist == null)
						|| (servicePlaylist.size() == 0)
						)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The service already holds an equivalent playlist, so the screen adopts the
					// service's instance and the list shows the service's current index and
					// states. A different non-empty service playlist falls through both branches
					// and keeps playing untouched.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Show the service's copy of the playlist in the list
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Cleared here so refreshList does not start the first track a second time.
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators follow the saved preferences, which getShuffleMode and getRepeatMode
			// read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;

	/**
	 * Cache connection: stores the cache service, asks it to load this screen's cache file, then
	 * starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio271267_cache.dat");
			// The sync task then brings the cache records in line with the playlist.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio271267.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, blinking the time while
	 * paused. Stopping can leave the view invisible, so the state handlers set it visible again
	 * after stopping.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the bar and time text and posts itself again after 1000 ms while the service is
	 * playing; once playback stops it is simply not posted again. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the cache service's records in line with the playlist off the UI thread and reports
	 * whether any record changed, so the list is redrawn only in that case.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean>
	{
		Audio271267 activity;

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// onStop cancels the task; a cancelled run leaves the list alone.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... dummy)
		{
			boolean changed = false;

			// Without a playlist or a cache service there is nothing to reconcile, and the result
			// is false.
			if ((activity.playlist != null)
					&& (activity.audioCacheService != null)
					)
			{
				// Both loops stop early once the task is cancelled.

				final boolean keepCache = CachePolicy.keepCache();
				// keepCache and downloadQueued are each read once per run and apply to every item
				// below.
				final boolean shouldResume = CachePolicy.downloadQueued();

				if (activity.audioService != null)
				{
					// The playback-state fixes depend on this: when the service plays another
					// playlist, every PLAYING or STREAMING record is reset to STOPPED.
					final boolean playingCurrentPlaylist
							= activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// With another playlist playing, this value decides nothing, because each
					// later use is combined with playingCurrentPlaylist.
					AudioItem playingItem = (playingCurrentPlaylist)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null)
						{
							String audioUrl = audioItem.url;

							final boolean isSameAsPlayingItem = audioItem.matches(playingItem);

							if (activity.audioCacheService.contains(audioUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

								// A record marked downloaded keeps that mark only while keepCache
								// holds and its file exists at getFilePath. For example, with
								// keepCache false every downloaded record in the playlist is
								// marked not downloaded and changed becomes true.
								if (cacheItem.downloaded)
								{
									boolean fileExists = keepCache
											&& (activity.audioCacheService != null)
											&& (audioUrl != null)
											&& (audioUrl.length() > 0)
											&& new File(activity.audioCacheService.getFilePath(audioUrl)).exists();

									if (!fileExists)
									{
										activity.audioCacheService.setDownloaded(audioUrl, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// A QUEUED record restarts downloading when downloadQueued allows
								// it, and only for downloadable items that are not live streams;
								// the two false flags are the same ones the plain download menu
								// entry passes.
								if (shouldResume && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.streamType.isLive())
									{
										activity.audioCacheService.download(audioItem.url, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)
								)
										&& (!playingCurrentPlaylist || !isSameAsPlayingItem)
										)
								{
									// Only the item being played may stay in a playing state
									activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing item's record then takes the service's state: STREAMING
							// or PLAYING while playing, PAUSED while paused. In any other service
							// state the record keeps what the earlier steps left.
							if (playingCurrentPlaylist && isSameAsPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player only the downloaded-file check runs; playback states are
					// left as they are.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null)
						{
							String audioUrl = audioItem.url;

							if (activity.audioCacheService.contains(audioUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

								if (cacheItem.downloaded)
								{
									boolean fileExists = keepCache
											&& (activity.audioCacheService != null)
											&& (audioUrl != null)
											&& (audioUrl.length() > 0)
											&& new File(activity.audioCacheService.getFilePath(audioUrl)).exists();

									if (!fileExists)
									{
										activity.audioCacheService.setDownloaded(audioUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}
	}

	/**
	 * Registered in onStart for the cache service's DOWNLOADED, ALREADY_IN_CACHE and LOADED
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A cache index LOADED after the connection replaced the one the sync task saw.
			if ("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio271267.this;
				cacheSyncTask.execute();
			}
			// A track downloaded for "download and play" starts once its copy is in the cache.
			else if ((playlist != null) && intent.getBooleanExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false))
			{
				// The FROM_URI extra is mapped back to a list position; a URL not in the playlist
				// gives -1 and nothing plays.
				int index = playlist.indexOfUrl(intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI"));

				if (index != -1)
				{
					playTrack(index);
				}
			}
		}
	}

	/**
	 * Turns the player service's broadcasts into screen updates; registered in onStart for the
	 * five actions handled below.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignore any display state changes if we are no
			// longer playing our current playlist.

			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.STATE");
					intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws when the STATE extra is missing or names no
					// PlaybackState, so the sender must always include a valid name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state)
					{
						// Preparing resets the display for a new track: title from the service,
						// pause button, steady time text and zero progress.
						case Preparing:
						{
							if (audioService != null)
							{
								String trackTitle = audioService.getTrackTitle();
								setTrackTitle(trackTitle);
							}

							updatePlayPauseButtons(true);

							if ((blinkTask != null) && (currentTimeView != null))
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						}
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);

							if ((blinkTask != null) && (currentTimeView != null))
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}

						// Paused blinks the time text until a later state change stops the timer.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTask != null)
							{
								blinkTask.start();
							}

							break;

						case Stopped:
							// After onStop cleared seekBar, it is looked up again so the reset
							// still reaches the view.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if ((blinkTask != null) && (currentTimeView != null))
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it already shows the no_track text, so
							// that placeholder survives a stop.
							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track))
									)
							{
								setTrackTitle("");
							}
							break;

						default:
							// Do nothing
							break;
					}

					// Every state change redraws the list so rows reflect the new state;
					// recyclerView is set in onCreate, before onStart registers this receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int newPosition
								= intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormat.format(newPosition));
					}
				}
				else if ("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying
							= intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.NOW_PLAYING_TEXT");

					// An empty text shows the no_track string. When the service is stopped and the
					// title is not already that string, the text becomes empty instead, matching
					// the Stopped handling above.
					if ((nowPlaying == null)
							|| (nowPlaying.length() == 0)
							)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track))
									)
							{
								nowPlaying = "";
							}
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do for a track change
				}
				else if ("com.pririlio.lagu.malaysia.music.broadcast.ERROR".equals(action))
				{
					// A null message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Nothing to do for either result
			if ("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces this screen's
	 * copy, a failed load starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds one equivalent to the old copy, so the new one can be handed over without
				// taking away a playlist the service got elsewhere.
				boolean playlistWasPlaying =
						(audioService != null)
								&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSameAs(playlist)
						);

				// Read from preferences so the user's modes override whatever the loaded playlist
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The result is taken from the manager's static current playlist, not from the
				// intent.
				Playlist newlyLoadedPlaylist = Audio271267_PlaylistManager.getCurrentPlaylist();

				if (newlyLoadedPlaylist != null)
				{
					playlist = newlyLoadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already points at the new instance, which updateServicePlaylist
					// relies on.
					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service still playing this playlist resumes the time blink after
					// the redraw.
					if ((audioService != null)
							&& isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//
				// Create a playlist from the R.array resources
				//

				expandPlaylist();
			}
			else if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistWasPlaying =
						(audioService != null)
								&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSameAs(playlist)
						);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newlyLoadedPlaylist = Audio271267_PlaylistManager.getCurrentPlaylist();

				if (newlyLoadedPlaylist != null)
				{
					playlist = newlyLoadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshList();
					updateRepeatIndicator(getRepeatMode());
					updateShuffleIndicator(getShuffleMode());

					if (playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a playlist came back, ending the animation expandPlaylist
				// started.
				stopRefreshAnimation();
			}
			else if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				//
				// Currently there's nothing to do here.
				//
			}
			else if ("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
					// needs handling here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track and playback
	 * state. Both callers assign playlist to newPlaylist first, so the matches test compares the
	 * service's playlist with the new one. If that fails and isSameAs fails too, it returns early
	 * and the service keeps its list. A still-valid service index is reused as is: service index 3
	 * whose item is the current item sets index 3 on the new list; otherwise the current item is
	 * searched by identity, then by URL.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();

				if (!servicePlaylist.matches(playlist))
				{
					// Leave the service alone if it plays some other playlist
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int trackIndex = servicePlaylist.currentIndex();
					if ((trackIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.itemAt(trackIndex), audioService.getCurrentItem())
							)
					{
						trackIndex = -1;

						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUrl(audioItem.url);
							}
						}
					}

					// hasItemAt rejects -1 and out-of-range indexes, so a track that can't be found
					// leaves the new playlist's current index untouched.
					if (newPlaylist.hasItemAt(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copied whenever the service already had a playlist, so the new list carries the
				// service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * requestCode selects the sound type (1 ringtone, 2 notification, 3 alarm). trackIndex is the
	 * list position of the track and reaches setAsSound unchanged.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// Stored before any dialog so the rationale dialog, onRequestPermissionsResult and
		// onActivityResult can pick the request up later.
		pendingRequestCode = requestCode;
		pendingPermissionArg = trackIndex;

		if ((ContextCompat.checkSelfPermission
				(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				)
		) != PackageManager.PERMISSION_GRANTED
				)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					)
					)
			{
				// Show an explanation to the user; the permission is
				// requested again if the user agrees.
				showPermissionDialog
						(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
												// The request carries pendingRequestCode, so
												// onRequestPermissionsResult sees the same 1, 2 or 3
												// and reads the track from pendingPermissionArg.
												ActivityCompat.requestPermissions
														(Audio271267.this,
																new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																pendingRequestCode
														);
												break;

											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingRequestCode = -1;
												pendingPermissionArg = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										pendingRequestCode = -1;
										pendingPermissionArg = -1;
									}
								}
						);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions
						(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode
						);
				// The callback method gets the
				// result of the request.
			}
		}
		else
		{
			// Already granted: set the sound now. Any other code only reaches the reset below.
			switch (requestCode)
			{
				case 1:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxTimeSinceSaved
	 * as its MAX_AGE_MILLISECS extra; the outcome arrives at PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86,400,000 (1000 * 60 * 60 * 24), or 0
	 * from onCreate while track info is being restored.
	 */
	private void loadPlaylist(long maxTimeSinceSaved)
	{
		Intent i =
				new Intent
						("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.LOAD",
								null,
								Audio271267.this,
								Audio271267_PlaylistManager.class
						);

		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME",
				"Audio271267_playlist.json");

		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSinceSaved);

		startService(i);
	}

	/**
	 * Fills the track-info fields from an item and an optional stream status, then swaps the
	 * progress dialog (3) for the info dialog (2). The work is posted to handler, so callers on
	 * any thread are fine; the lookup state is cleared before posting.
	 */
	void showTrackInfo(final AudioItem mediaItem, final TrackResult trackResult)
	{
		currentTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					if ((trackResult == null) || (trackResult == TrackResult.empty()))
					{
						trackInfoTitle = mediaItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String NEWLINE = System.getProperty("line.separator");

						if (trackResult.getName().length() > 0)
						{
							// A non-empty stream name goes under the item title after a blank
							// line.
							trackInfoTitle = mediaItem.title + NEWLINE + NEWLINE + trackResult.getName();
						}
						else
						{
							trackInfoTitle = mediaItem.title;
						}

						StringBuilder sb = new StringBuilder();

						// Five lines follow, each from a formatted string resource: online or
						// offline (a status other than 0 means online), current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						sb.append
								(
										(trackResult.status != 0)
												? getString(R.string.metadata_status_online)
												: getString(R.string.metadata_status_offline)
								);

						sb.append(NEWLINE);

						sb.append
								(getString
										(R.string.metadata_current_listeners,
												trackResult.currentListeners,
												trackResult.uniqueListeners
										)
								);

						sb.append(NEWLINE);

						sb.append
								(getString
										(R.string.metadata_peak_listeners,

												trackResult.peakListeners
										)
								);

						sb.append(NEWLINE);

						sb.append
								(getString
										(R.string.metadata_max_listeners,

												trackResult.maxListeners
										)
								);

						sb.append(NEWLINE);

						sb.append
								(getString
										(R.string.metadata_bitrate,
												trackResult.bitrate
										)
								);

						trackInfoShoutcast = sb.toString();
					}

					// Artist, album and year stay empty on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = mediaItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					differsFromLastHtml(mediaItem.url);
				}
			});
		}
	}

	/**
	 * Empties the info fields and the scroll offset, so nothing from an earlier track remains.
	 */
	void clearTrackInfo()
	{
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Drops an info dialog of an earlier track, so the next showDialog(2) builds it anew.
	 */
	void dismissTrackInfoDialog()
	{
		removeDialog(2);
	}

	/**
	 * The screen takes over the shown info: the finished lookup and its item are let go, so no
	 * restore starts the lookup again.
	 */
	void releaseTrackInfoLookup()
	{
		currentTask = null;
		pendingTrack = null;
	}

	/**
	 * False for a null URL, which makes onPrepareDialog show empty info without a lookup; true
	 * when the URL differs from lastBadHtml, including while lastBadHtml is null.
	 */
	private boolean differsFromLastHtml(String url)
	{
		return (url != null)
				&& !url.equals(lastBadHtml)
				;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back or an outside touch goes to onCancelListener instead.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio271267.this)
				.setMessage(text)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Builds the listening-to text: the title plus a parenthesised list of the non-empty artist,
	 * album and year joined by ", ", then the URL for streams. For example, title "Song", artist
	 * "A" and album "B" give "Song (A, B)". An item without a title uses its URL alone and skips
	 * the extras; a null item puts an empty title into the same string resource.
	 */
	private String buildTrackTitle(AudioItem mediaItem)
	{
		String title = "";

		if (mediaItem != null)
		{
			title = mediaItem.title;
			if ((title == null) || (title.length() == 0))
			{
				if ((mediaItem.url != null)
						&& (mediaItem.url.length() > 0)
						)
				{
					title = mediaItem.url;
				}
				else
				{
					title = "";
				}
			}
			else
			{
				String artist = mediaItem.artist;
				String album = mediaItem.album;
				String year = mediaItem.year;

				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}

					title += ")";
				}

				// Streams also carry their URL, after a space when text precedes it.
				if (mediaItem.isStream())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += mediaItem.url;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Playing alone does not show the pause button: the service must also play this screen's
	 * playlist. The two buttons swap visibility, with pause visible only in that case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean isPlayingCurrentPlaylist
				= playing && isPlayingCurrentPlaylist();

		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null)
			{
				if (isPlayingCurrentPlaylist)
				{
					playButton.setVisibility(View.GONE);
				}
				else
				{
					playButton.setVisibility(View.VISIBLE);
				}
			}
		}

		{
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}

			if (pauseButton != null)
			{
				if (isPlayingCurrentPlaylist)
				{
					pauseButton.setVisibility(View.VISIBLE);
				}
				else
				{
					pauseButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Explains the need first; on OK the system write-settings screen opens for this package with
	 * request code 50, and onActivityResult then continues into requestStoragePermission with the
	 * saved code and track.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingPermissionArg = trackIndex;

		showPermissionDialog
				(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.pririlio.lagu.malaysia.music"));
										startActivityForResult(intent, 50);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPermissionArg = -1;
							}
						}
				);
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the last; null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Picks the two tints and applies them to the controls. A toolbarColor of -1 means none:
	 * activeColor then comes from the toolbar theme's primary color, and stays as it was if that
	 * theme attribute does not resolve. inactiveColor starts equal to activeColor and is replaced
	 * by the theme's secondary color when the theme resolves.
	 */
	private void applyThemeColors(final int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				activeColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, resId));
			}
		}
		else
		{
			activeColor = toolbarColor;
		}

		inactiveColor = activeColor;

		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				inactiveColor = ThemeUtils.secondaryColor
						(
								ThemeUtils.obtainTheme(this, resId),
								activeColor
						);
			}
		}

		{
			ImageView v = (ImageView)findViewById(R.id.play);
			if (v != null)
			{
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView v = (ImageView)findViewById(R.id.pause);
			if (v != null)
			{
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView t = (TextView)findViewById(R.id.track_title);
			if (t != null)
			{
				t.setTextColor(activeColor);
			}
		}

		{
			TextView t = (TextView)findViewById(R.id.time_current);
			if (t != null)
			{
				t.setTextColor(activeColor);
			}
		}

		{
			ImageView v = (ImageView)findViewById(R.id.prev);
			if (v != null)
			{
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView v = (ImageView)findViewById(R.id.next);
			if (v != null)
			{
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			// The indicators start in the inactive tint; updateShuffleIndicator and
			// updateRepeatIndicator switch them per mode.
			ImageView v = (ImageView)findViewById(R.id.indicator_shuffle);
			if (v != null)
			{
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
			if (v != null)
			{
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView t = (TextView)findViewById(R.id.time_total);
			if (t != null)
			{
				t.setTextColor(activeColor);
			}
		}
	}

	/**
	 * soundType must be one of the three RingtoneManager types, because getSoundTypeName throws for any
	 * other. External storage must be mounted. Live streams are refused, and a ringtone is refused
	 * on devices without telephony.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// hasItemAt screens the index, so a stale or -1 position reaches the error toast
				// below instead of itemAt.
				AudioItem item
						= (playlist.hasItemAt(trackIndex))
						? playlist.itemAt(trackIndex)
						: null;

				if (item != null)
				{
					if (item.streamType.isLive())
					{
						Toast.makeText
								(Audio271267.this,
										getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
										Toast.LENGTH_LONG
								)
								.show();
					}
					else if (!hasTelephony()
							&& (soundType == RingtoneManager.TYPE_RINGTONE)
							)
					{
						Toast.makeText
								(Audio271267.this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG
								)
								.show();
					}
					else
					{
						// SetRingtoneService gets the item, the playlist folder and the type; its
						// RINGTONE_SET and ERROR broadcasts are the ones SetRingtoneReceiver
						// listens for.
						Intent i =
								new Intent(Audio271267.this, SetRingtoneService.class);
						i.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(i);
					}
				}
				else
				{
					Toast.makeText(Audio271267.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio271267.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText
					(Audio271267.this,
							getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG
					)
					.show();
		}
	}

	/**
	 * Looks the view up once and caches it; without a view the text is dropped.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Plays the track at index: moves this playlist's index, gives the playlist to the service and
	 * sends the play action with TRACK_INDEX. The adapter item only confirms the index exists;
	 * with no adapter, item or service nothing is sent. If the service is not bound yet, it binds
	 * with the same intent and the connection refreshes the seek bar; otherwise the seek bar is
	 * refreshed now.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent i =
					new Intent
							(
									audioService.getPlayAction(),
									null,
									Audio271267.this,
									audioService.getClass()
							);

			i.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", index);

			startService(i);

			trackTitleView = null; // to force it to find it in updateSeekBar()

			// serviceStarting stops onStart from binding again while this bind is pending.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
				// Will call updateSeekBar() when finished
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Lower-cases the prefix at run time, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String msg = "";

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				msg = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msg = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				msg = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return msg;
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
	 * latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The placeholder playlist must be published through the static setCurrentPlaylist before the
	 * service starts, since the manager expands it from the resource arrays given below. The result
	 * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent i =
				new Intent
						("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.EXPAND",
								null,
								getApplicationContext(),
								Audio271267_PlaylistManager.class
						);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio271267.this);

		expander.key = "Audio271267/playlist_754331_633959_271267";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Playlist placeholderPlaylist = expander.build();

		Audio271267_PlaylistManager.setCurrentPlaylist(placeholderPlaylist);

		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio271267_track_files);
		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio271267_track_titles);
		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio271267_track_descriptions);
		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio271267_track_types);

		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME",
				"Audio271267_playlist.json");

		// Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
		// reads.
		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		// Shown on the refresh item now, or deferred until the menu exists.
		startRefreshAnimation();
	}

	/**
	 * Shows playlist in the list: the first call creates a TrackListAdapter with this activity as
	 * click and context-menu listener, and later calls swap the playlist into it. It then scrolls
	 * to the position saveListState stored under listIndex, or 0 if none.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter
						(new TrackListAdapter
								(Audio271267.this,
										Audio271267.this,
										Audio271267.this,
										playlist,
										R.layout.audio_list_row_audio271267
										)
						);
			}
			else
			{
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				//  Restore the saved scroll position
				int firstVisibleListItem = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(firstVisibleListItem);
				}
			}

			// Acts on pendingAutoPlay: the first track starts when the service asks to restart, or
			// when it is paused on a different playlist, and the flag is cleared either way.
			if (pendingAutoPlay
					&& (playlist != null)
					&& (audioService != null)
					)
			{
				boolean playlistWasPlaying =
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.shouldRestart()
						|| (audioService.isPaused() && !playlistWasPlaying)
						)
				{
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. valueOf never returns
	 * null, so the fallbacks below are reached only when no preferences object comes back; a
	 * stored name that is not a RepeatMode throws.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs =
				getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			repeatMode =
					Playlist.RepeatMode.valueOf
							(
									prefs.getString
											("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
							);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; setPlaylistMode
	 * writes the value.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs =
				getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			shuffleMode =
					Playlist.ShuffleMode.valueOf
							(
									prefs.getString
											("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
							);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under listIndex for refreshList, plus the playlist's
	 * playback state and index; commit writes synchronously before returning.
	 */
	private void saveListState()
	{
		//
		// Save the list position and the playlist's state
		// so they can be restored later.
		//

		if (layoutManager != null)
		{
			//  Save the current scroll position so we can return to this position after restart.
			int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, as with an empty list; 0 restores the top.
			if (firstVisibleListItem == -1)
			{
				firstVisibleListItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleListItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a service and a playlist that isSameAs the service's; seek, play-pause
	 * display, state broadcasts and prev/next all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist())
				;
	}

	/**
	 * Before Android M there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes this
	 * false, which hides the ringtone entry and refuses ringtones in setAsSound.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Replaces the refresh item's view with an indeterminate progress layout; without a menu yet
	 * it sets startProgressWhenReady so onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the action view and the deferred flag, so a later menu creation will not restart the
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Finds the seek bar again each time and enables it only while the service plays this
	 * playlist. With a loaded track it sets the maximum to the duration, shows position and total
	 * (0:00 for -1) and, while playing, posts progressUpdater after a second. It also installs the
	 * drag listener and syncs the play and pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null)
					&& isPlayingCurrentPlaylist()
					)
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());

					// This is how we find the trackTitleView if we don't have it yet
					if (trackTitleView == null)
					{
						String trackTitle = audioService.getTrackTitle();
						setTrackTitle(trackTitle);
					}

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				//
				// Set a listener to change the audio position when the user
				// drags the seek bar
				//
				seekBar.setOnSeekBarChangeListener
						(new SeekBar.OnSeekBarChangeListener()
						{
							// Only user drags seek, and only when this playlist is the one
							// playing; the time text follows the drag either way.
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								if (fromUser && (audioService != null))
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormat.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar)
							{
								//
								// nothing to do
								//
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar)
							{
								//
								// nothing to do
								//
							}
						}
								);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The static setCurrentPlaylist comes before startService so the manager saves this playlist and
	 * not an older one.
	 */
	private void savePlaylist()
	{
		Intent i =
				new Intent
						("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.SAVE",
								null,
								Audio271267.this,
								Audio271267_PlaylistManager.class
						);

		i.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271267_playlist.json");

		Audio271267_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	/**
	 * SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL and any other
	 * mode reset the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on this playlist and on the service's one, shuffling when SHUFFLE is
	 * chosen, then updates the indicator, stores PLAYLIST_MODE for getShuffleMode and toasts a
	 * non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist
				= (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's copy is shuffled only when sharesTracksWith says its order differs
				// from ours. When both hold the same instance, the order just made by
				// playlist.shuffle() is kept.
				boolean reshuffle =
						(playlist != null)
								? !servicePlaylist.sharesTracksWith(playlist)
								: true
								;

				if (reshuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs =
				getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive tint, ALL_TRACKS the same
	 * icon in the active tint, and ONE_TRACK the repeat-one icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the indicator and stores
	 * REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs =
				getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Negative positions are ignored; any other starts that row through playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row position and its
	 * group id names the action that onContextItemSelected switches on: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. addPlaybackItems adds more entries for the same position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.hasItemAt(position))
		{
			AudioItem audioItem = playlist.itemAt(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			TrackListAdapter.addPlaybackItems(menu, position);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio271267_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. The result code is not used;
	 * canWriteSettings is asked instead, and a granted setting moves on to the storage permission
	 * with the saved request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50 /* WRITE_SETTINGS request */:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingPermissionArg != -1))
					{
						requestStoragePermission(pendingRequestCode, pendingPermissionArg);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPermissionArg = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);  // it may be a different one
					audioService.startIndex = 0;
					Intent i =
							new Intent
									(
											audioService.getPlayAction(),
											null,
											Audio271267.this,
											audioService.getClass()
									);
					// Play starts at this playlist's current index, or 0 without a playlist.
					i.putExtra
							("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX",
									(playlist != null) ? playlist.currentIndex() : 0
							);
					i.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);

					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i =
							new Intent
									(
											audioService.getPauseAction(),
											null,
											Audio271267.this,
											audioService.getClass()
									);
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i =
							new Intent
									(
											audioService.getStopAction(),
											null,
											Audio271267.this,
											audioService.getClass()
									);
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays another playlist, prev and next only move this playlist's
				// index and redraw the list; nothing is sent to the service.
				if (isPlayingCurrentPlaylist())
				{
					Intent i =
							new Intent
									(
											audioService.getPrevAction(),
											null,
											Audio271267.this,
											audioService.getClass()
									);
					startService(i);
				}
				else if (playlist != null)
				{
					// The player is not playing this playlist, so only
					// move our own playlist to the previous item

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio271267.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent i =
							new Intent
									(
											audioService.getNextAction(),
											null,
											Audio271267.this,
											audioService.getClass()
									);
					startService(i);
				}
				else if (playlist != null)
				{
					// The player is not playing this playlist, so only
					// move our own playlist to the next item

					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio271267.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, based on the
				// stored mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
		}
	}

	/**
	 * Handles the long-press menu from onCreateItemContextMenu: the item id is the row position,
	 * the group id the action. Handled groups return true; unknown groups and an item id of -1 go
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		final int position = item.getItemId();
		Intent intent = null;

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				////////////////////////////////////////////////////////////////
				//
				//  Sound-setting options
				//
				////////////////////////////////////////////////////////////////

				case 1:
				{
					// With write-settings access the storage permission is checked next; without
					// it the settings screen comes first, and both lead to setAsSound with the
					// same code and position.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1 /* ringtone permission flag */, position);
						}
						else
						{
							requestSettingsPermission(1 /* ringtone permission flag */, position);
						}
					}
				}
				break;

				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2 /* notification permission flag */, position);
						}
						else
						{
							requestSettingsPermission(2 /* notification permission flag */, position);
						}
					}
				}
				break;

				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3 /* alarm permission flag */, position);
						}
						else
						{
							requestSettingsPermission(3 /* alarm permission flag */, position);
						}
					}
				}
				break;

				case 4:
				{
					if (shareAllowed)
					{
						if (playlist != null)
						{
							// The share text comes from buildTrackTitle; an empty result falls
							// back to the app's name inside the same string resource.
							AudioItem audioItem = playlist.itemAt(position);

							if (audioItem != null)
							{
								String message = buildTrackTitle(audioItem);

								if (message.length() == 0)
								{
									message = getString
											(R.string.listening_to,
													AppDefaults.appName(Audio271267.this, accentColor)
											);
								}

								// A plain-text ACTION_SEND lets the user pick any app that accepts
								// text.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Audio271267.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio271267.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}
				break;

				////////////////////////////////////////////////////////////////
				//
				//  Track info options
				//
				////////////////////////////////////////////////////////////////

				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null)
						{
							// Showing dialog 3 makes onPrepareDialog start the lookup for
							// pendingTrack.
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
				}
				break;

				////////////////////////////////////////////////////////////////
				//
				//  Playback options
				//
				////////////////////////////////////////////////////////////////

				case 14:
				{
					// Groups 14 and 15 both play the row.
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 15:
				{
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16:
				{
					// Pause and stop are sent only when the service plays this playlist and the
					// row is playable, so playback of another list is not interrupted from here.
					if ((audioService != null)
							&& (playlist != null)
							&& (
							playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isPlayableAt(position)
					)
							)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent i =
								new Intent
										(
												audioService.getPauseAction(),
												null,
												Audio271267.this,
												audioService.getClass()
										);

						startService(i);
					}
					break;
				}

				case 17:
				{
					if ((audioService != null)
							&& (playlist != null)
							&& (
							playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isPlayableAt(position)
					)
							)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent i =
								new Intent
										(
												audioService.getStopAction(),
												null,
												Audio271267.this,
												audioService.getClass()
										);

						startService(i);
					}
					break;
				}

				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						// Restart: when this playlist plays, the service seeks to 0; in both
						// branches the bound cache service's stored progress for the row's URL is
						// reset to 0, and the list is redrawn if anything changed.
						boolean changed = false;

						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isPlayableAt(position)
								)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.urlAt(position), 0);
							}

							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.urlAt(position), 0);

							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}

						}
					}
					break;
				}

				////////////////////////////////////////////////////////////////
				//
				//  Caching options
				//
				////////////////////////////////////////////////////////////////

				case 11:
				{
					// Download and play: a bound cache service is called directly; otherwise the
					// cache service is started with a DOWNLOAD intent carrying the URL and
					// AUTOPLAY true, which AudioCacheServiceReceiver acts on by playing the row.
					// Groups 11 and 12 differ only in that flag: true here, false in group 12.
					if (playlist != null)
					{
						AudioItem mediaItem = playlist.itemAt(position);
						if (mediaItem != null)
						{
							// Items that are not downloadable, and live streams, are skipped
							// without a message.
							if (mediaItem.isDownloadable())
							{
								if (!mediaItem.streamType.isLive())
								{

									if (audioCacheService != null)
									{
										audioCacheService.download(mediaItem.url, false, true);
									}
									else
									{
										Intent i =
												new Intent
														(
																"com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD",
																null,
																Audio271267.this.getApplicationContext(),
																AudioCacheService.class
														);

										i.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", mediaItem.url);
										i.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", true);
										startService(i);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
				}
				break;

				case 12:
				{
					if (playlist != null)
					{
						AudioItem mediaItem = playlist.itemAt(position);
						if (mediaItem != null)
						{
							if (mediaItem.isDownloadable())
							{
								if (!mediaItem.streamType.isLive())
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(mediaItem.url, false, false);
									}
									else
									{
										Intent i =
												new Intent
														(
																"com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD",
																null,
																Audio271267.this.getApplicationContext(),
																AudioCacheService.class
														);

										i.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", mediaItem.url);
										i.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false);
										startService(i);
									}
								}
							}
						}
					}
				}
				break;

				// Cancelling needs the bound service; without it nothing happens.
				case 13:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem mediaItem = playlist.itemAt(position);
							if (mediaItem != null)
							{
								audioCacheService.cancelDownload(mediaItem.url);
							}
						}
					}
				}
				break;

				// Delete falls back to a DELETE intent when the cache service is not bound.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem mediaItem = playlist.itemAt(position);

						if (mediaItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(mediaItem.url);
							}
							else
							{
								Intent i =
										new Intent
												(
														"com.pririlio.lagu.malaysia.music.AudioCache.action.DELETE",
														null,
														Audio271267.this.getApplicationContext(),
														AudioCacheService.class
												);

								i.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", mediaItem.url);
								startService(i);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the controls and the list, restores saved state, and starts getting the playlist:
	 * through the playlist manager when the resource arrays allow expansion, otherwise by building
	 * it in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio271267_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		{
			ImageButton button = (ImageButton)findViewById(R.id.prev);
			if (button != null)
			{
				button.setOnClickListener(this);
			}
		}

		{
			ImageButton button = (ImageButton)findViewById(R.id.next);
			if (button != null)
			{
				button.setOnClickListener(this);
			}
		}

		{
			ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (button != null)
			{
				button.setOnClickListener(this);
			}
		}

		{
			ImageButton button = (ImageButton)findViewById(R.id.indicator_repeat);
			if (button != null)
			{
				button.setOnClickListener(this);
			}
		}

		// The layout must contain R.id.recycler; the next line uses it without a check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; -1 marks it unset.
		if (accentColor == -1)
		{
			accentColor = AppDefaults.accentColor(Audio271267.this);
		}

		boolean restoringTrackInfo = false;

		// Restores the track-info and status fields. restoringTrackInfo is true when a lookup was
		// pending or the info dialog was up, and it later sets the playlist age limit to 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrack != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		//
		// Refresh the playlist in a background service
		//
		if (!Audio271267_PlaylistManager.isLoadingOrExpanding(Audio271267.this))
		{
			// Reached only while the manager is neither loading nor expanding; otherwise the else
			// branch only restores the flags and the refresh animation.
			playlistExpandable =
					Playlist.hasResources
							(
									Audio271267.this,
									R.array.Audio271267_track_types,
									R.array.Audio271267_track_files
							);

			if (playlistExpandable)
			{
				// Load the saved playlist; the playlist receiver expands
				// it from the resources if it could not be loaded.

				needRefreshAction = true;

				// A fresh start allows a day, 1000 * 60 * 60 * 24 = 86,400,000 ms; 0 is passed
				// while track info is being restored.
				long timeLimit
						= (!showingTrackInfo && !restoringTrackInfo)
						? (1000 * 60 * 60 * 24 /* milliseconds in a day */)
						: 0;

				loadPlaylist(timeLimit);
			}
			else
			{
				// This playlist can be built from the res array values

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio271267.this);
				expander.key = "Audio271267/playlist_754331_633959_271267";

				// hasResources was false, so the playlist is built here from the four arrays and
				// shown at once, without the manager.
				Playlist.PlaylistExpander builder = expander.withResources
						(
								Audio271267.this,
								R.array.Audio271267_track_files,
								R.array.Audio271267_track_titles,
								R.array.Audio271267_track_descriptions,
								R.array.Audio271267_track_types
						);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are computed; after recreation the values restored above
			// are kept.
			if (savedInstanceState == null)
			{
				needRefreshAction =
						playlistExpandable =
								Playlist.hasResources
										(
												Audio271267.this,
												R.array.Audio271267_track_types,
												R.array.Audio271267_track_files
										);
			}

			// An expansion still running shows its progress animation again.
			if (Audio271267_PlaylistManager.isExpanding(Audio271267.this))
			{
				startRefreshAnimation();
			}
		}

		//
		// Hook up the volume button
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//
		// Show the ads
		//
		AdManager.load
				(Audio271267.this,
						(LinearLayout)findViewById(R.id.contentAdLayout)
				);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 uses the theme's colors until onToolbarSwatchReady supplies a toolbar color.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
	 * shown during a lookup. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				// Kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(Audio271267.this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
								)
						.create();

				break;
			}

			case 3:
			{
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and forgets the item, so
						// a later recreation will not restart it; the dialog is removed so the
						// next showDialog(3) builds a fresh one.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				}
				);

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, keeps the share item as an always-shown action or removes it, and
	 * keeps or removes refresh by needRefreshAction; a deferred refresh animation starts here once
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		{
			if (showShareAction)
			{
				MenuItem shareAction = menu.findItem(R.id.share);

				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					if (shareAction != null)
					{
						shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareAction.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else
			{
				menu.removeItem(R.id.share);
			}
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer and cancels a running lookup, then drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinkTask.stop();

		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio271267.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Repeat items act only with a playlist; the shuffle items leave handled false, so the
			// base class also sees them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.share:
			{
				String message = "";

				// A prepared player supplies the share text. Otherwise the current list item is
				// used, and an empty message falls back to the app's name.
				if ((audioService != null) && audioService.isTrackLoaded())
				{
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null)
							&& (trackTitle.length() > 0)
							&& !trackTitle.equals(getString(R.string.no_track))
							)
					{
						message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null)
							&& currentItem.isStream()
							)
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1))
				{
					message = buildTrackTitle(playlist.currentItem());
				}

				if (message.length() == 0)
				{
					message = getString
							(R.string.listening_to,
									AppDefaults.appName(Audio271267.this, accentColor)
							);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent i =
							new Intent
									(
											audioService.getStopAction(),
											null,
											Audio271267.this,
											audioService.getClass()
									);
					startService(i);
				}

				handled = true;
				break;
			}

			// The scroll position is saved first, so refreshList can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the scroll position and playlist state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListState();

		retainedInstance = false;
	}

	/**
	 * Fills dialog 2 from the track-info fields and, for dialog 3, starts the lookup for
	 * pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				{
					TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (v != null)
					{
						// A missing title shows the track_has_no_title string.
						if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
						{
							v.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							v.setText(trackInfoTitle);
						}
					}
				}

				{
					// The artist, album, year, status and description sections each show heading,
					// divider and text only when their field is non-empty, and hide all three
					// otherwise.
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (!TextUtils.isEmpty(trackInfoArtist))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if (v != null)
						{
							v.setText(trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
				}

				{
					View header = trackInfoView.findViewById(R.id.album_heading);
					View divider = trackInfoView.findViewById(R.id.album_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (!TextUtils.isEmpty(trackInfoAlbum))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if (v != null)
						{
							v.setText(trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
				}

				{
					View header = trackInfoView.findViewById(R.id.year_heading);
					View divider = trackInfoView.findViewById(R.id.year_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (!TextUtils.isEmpty(trackInfoYear))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if (v != null)
						{
							v.setText(trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
				}

				{
					View header = trackInfoView.findViewById(R.id.shoutcast_heading);
					View divider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (!TextUtils.isEmpty(trackInfoShoutcast))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if (v != null)
						{
							v.setText(trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
				}

				{
					View header = trackInfoView.findViewById(R.id.description_heading);
					View divider = trackInfoView.findViewById(R.id.description_line);
					TextView v = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (!TextUtils.isEmpty(trackInfoDescription))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}

						if (v != null)
						{
							v.setText(trackInfoDescription);
							v.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a runnable posted to the
							// ScrollView, so it runs later on the UI thread instead of during
							// prepare.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}

						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}

						if (v != null)
						{
							v.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem mediaItem = pendingTrack;

			if (mediaItem != null)
			{
				// Live streams: a URL equal to lastBadHtml, or a null URL, skips the lookup and
				// shows empty info straight away.
				if (mediaItem.streamType.isLive())
				{
					if (differsFromLastHtml(mediaItem.url))
					{
						pendingTrack = mediaItem;

						// A found status reaches showTrackInfo through Audio271267_TrackLookupListener, which also
						// keeps a failed lookup's page. No data gives the failure toast and an
						// empty result.
						final TrackLookupAndroid lookupCallback = new TrackLookupAndroid()
						{
							public void onLookupComplete(String result)
							{
								if (result == null)
								{
									handler.post(new Audio271267_TrackInfoErrorRunnable(Audio271267.this));
									showTrackInfo
											(mediaItem,
													TrackResult.empty()
											);
								}
							}

							public boolean onLocalLookupComplete(String results)
							{
								return false;
							}
						};

						TrackLookup trackLookup = new TrackLookup(lookupCallback);
						trackLookup.setListener(new Audio271267_TrackLookupListener(this, mediaItem));

						currentTask = trackLookup;
						trackLookup.execute(new String[]{mediaItem.url});
					}
					else
					{
						showTrackInfo
								(mediaItem,
										TrackResult.empty()
								);
					}
				}
				else
				{
					pendingTrack = mediaItem;

					// The tags arrive as "title=..:artist=..:album=..:year=.." and Audio271267_TrackInfoCallback
					// shows them. A file that can't be read gives the failure toast and the title
					// and description only (Audio271267_ItemInfoRunnable).
					final TrackLookupAndroid lookupCallback = new TrackLookupAndroid()
					{
						public void onLookupComplete(String result)
						{
							if (result == null)
							{
								handler.post(new Audio271267_TrackInfoErrorRunnable(Audio271267.this));
								handler.post(new Audio271267_ItemInfoRunnable(Audio271267.this, mediaItem));
								return;
							}

							new Audio271267_TrackInfoCallback(Audio271267.this, mediaItem).onTrackInfo(TrackInfo.fromTags(result, mediaItem));
						}

						public boolean onLocalLookupComplete(String results)
						{
							return false;
						}
					};

					// Local assets are read through an asset file descriptor; the playlist's
					// folder, when set, prefixes the path, so folder "f" and URL "a.mp3" open
					// "f/a.mp3".
					if (mediaItem.isLocalAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(lookupCallback);
						currentTask = assetTask;

						try
						{
							String url = mediaItem.url;

							if ((playlist != null) && (playlist.folder != null) && !("").equals(playlist.folder))
							{
								url = playlist.folder + "/" + url;
							}

							assetTask.execute(getAssets().openFd(url));
						}
						catch (IOException e)
						{
							// An unreadable asset clears the lookup state and, as for a failed
							// lookup, posts the error toast and the title-and-description info.
							e.printStackTrace();

							currentTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new Audio271267_TrackInfoErrorRunnable(Audio271267.this));
								handler.post(new Audio271267_ItemInfoRunnable(Audio271267.this, mediaItem));
							}
						}
					}
					else
					{
						// Items that are neither live nor local assets go to RemoteMetadataTask
						// with their URL.
						RemoteMetadataTask metadataTask = new RemoteMetadataTask(lookupCallback);
						currentTask = metadataTask;
						metadataTask.execute(new String[]{mediaItem.url});
					}
				}
			}
			else
			{
				// Without an item there is nothing to look up, so the progress dialog is removed
				// in a runnable posted after prepare returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					}
					);
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes; any shuffle mode other than SEQUENTIAL
	 * checks shuffle on, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		{
			MenuItem item = menu.findItem(R.id.shuffle_mode);
			if (item != null)
			{
				SubMenu sub = item.getSubMenu();
				if (sub != null)
				{
					Playlist.ShuffleMode mode = getShuffleMode();

					int selectedItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on
							;

					item = sub.findItem(selectedItemId);
					if (item != null)
					{
						item.setChecked(true);
					}
				}
			}
		}

		{
			MenuItem item = menu.findItem(R.id.repeat_mode);
			if (item != null)
			{
				SubMenu sub = item.getSubMenu();
				if (sub != null)
				{
					Playlist.RepeatMode mode = getRepeatMode();
					int selectedItemId;

					switch (mode)
					{
						case OFF:
							selectedItemId = R.id.repeat_mode_off;
							break;
						case ONE_TRACK:
							selectedItemId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							selectedItemId = R.id.repeat_mode_all;
							break;
						default:
							selectedItemId = R.id.repeat_mode_off;
					}

					item = sub.findItem(selectedItemId);
					if (item != null)
					{
						item.setChecked(true);
					}
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound flags used by requestStoragePermission; a grant sets the sound
	 * for pendingPermissionArg and a denial does nothing. The pending pair is reset for every
	 * code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						)
				{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						)
				{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						)
				{
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Only resource-backed playlists refresh on return: an EXPANDED manager status expands again,
	 * SAVED reloads with a one-day age limit, and other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio271267_PlaylistManager.getStatus(Audio271267.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000 * 60 * 60 * 24 /* milliseconds in a day */);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info, status and menu flags that onCreate reads back. The scroll offset is
	 * written only while the info dialog shows and its view exists, taken from the live
	 * ScrollView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with the START action and player type 0 unless a bind is done or pending,
	 * binds the cache service, registers the four receivers onStop unregisters, and refreshes the
	 * seek bar, which stays disabled until the service plays this playlist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent i =
					new Intent
							(
									"com.pririlio.lagu.malaysia.music.audio.action.START",
									null,
									Audio271267.this,
									AudioService.class
							);
			i.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			// Will call updateSeekBar() when finished
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED");
			filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED");
			filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED");
			filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves a resource-backed playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services, unregisters the receivers and
	 * forgets the cached title and seek bar views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio271267_PlaylistManager.isSavingOrExpanding(Audio271267.this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A vibrantColor of -1 means no swatch color, and the control bar background stays as it is.
	 * themeColor goes to applyThemeColors, where -1 again selects the theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int themeColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the audio_main layout, which holds the music_controls stub and the recycler that
	 * onCreate looks up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
