/*
 * An Android screen that lists tracks, plays them through a bound AudioService and keeps each
 * row's cache state, the track-info dialogs and set-as-sound requests in step with it. onCreate
 * either builds the list at once from resource arrays or asks Audio271286_PlaylistManager to load
 * or expand it. Those answers come back as broadcasts to PlaylistManagerReceiver, which swaps the
 * list in, syncs it into the service and refreshes the adapter. onStart binds AudioService and
 * AudioCacheService and registers four receivers, and onStop undoes all of it. Shuffle and repeat
 * modes live in shared preferences, and set-as-sound runs write-settings access, then storage
 * permission, then SetRingtoneService.
 */
package com.pririlio.lagu.malaysia.music;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The activity is itself the listener for the transport buttons and for the adapter's row clicks
 * and row context menus. refreshRecyclerAdapter hands `this` to TrackListAdapter three times, so
 * renaming or moving these callbacks changes how rows react.
 */
public class Audio271286
extends AndromoActivity
implements View.OnClickListener,
TrackListAdapter.ItemClickListener,
TrackListAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it about the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * The list this screen shows. It is replaced wholesale whenever a load or expand finishes.
     * After onServiceConnected adopts the service's list, it can be the very object the service
     * holds, so changes to its index or modes are then seen by both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text put in the title view. It is kept even when the view is missing, saved as
     * StatusText, and compared with no_track to decide whether a stop clears the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Starts at -1 and is filled in onCreate. It is only passed to AppDefaults.appName when share
     * text falls back to the app name.
     */
    int defaultTitleResId = -1;
    /**
     * The color for the transport icons and times. applyToolbarTheme overwrites this and tintColor
     * before they reach any control, so the initial values only matter if no theme call happens.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * True only from onServiceConnected until a disconnect or onStop. serviceBindRequested is set
     * as soon as bindService is called, so onStop unbinds even when the connection has not arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private Toast toast = null;
    /**
     * Which visibility the next blink tick applies. It flips on every tick that finds the time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The sync task of the latest cache connection or LOADED broadcast. onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Records a refresh animation asked for before the options menu existed. onCreateOptionsMenu
     * replays it, and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean refreshMenuPending;
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog (id 2) should be on screen. Its OK button and its cancel clear
     * it, and it is saved across recreation so the dialog's contents can be rebuilt.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). Non-null means a
     * lookup is pending or running. It is saved as GettingTrackInfo, so a recreated screen can
     * show the progress dialog again and onPrepareDialog restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    /**
     * Holds whichever lookup is running: TrackLookup for live items, AssetInfoTask for bundled
     * files, RemoteMetadataTask otherwise. The progress dialog's cancel and onDestroy use it to
     * cancel that lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml reads it: a live item whose url equals this value skips the lookup and gets an
     * empty result. It is volatile, so a write from any thread is visible to the reads on the main
     * thread. It is saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * These six texts are what the info dialog shows. showTrackInfo or showLocalTrackInfo fills
     * them, onPrepareDialog reads them, and they are saved and restored across recreation under
     * matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 in both fields means no set-as-sound request is waiting. The pair carries one request
     * across the write-settings screen, the permission prompt and the rationale dialog.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it to true only for an
     * expandable list.
     */
    private boolean needRefreshAction;
    /**
     * True when the track-type and track-file resource arrays exist. The list then comes through
     * the playlist manager, which loads, expands and saves it, instead of being built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Each of these enables one context-menu action. They are checked both when the menu is built
     * and when an item is picked, so switching one off hides the item and also ignores stale
     * picks.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps its share item and pins it as an always-shown action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private CacheSession cacheSession;
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs there and
     * may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Runs when AudioService binds. It adopts or supplies the list, syncs the seek bar, blink and
     * mode icons, and plays track 0 if a refresh asked for it.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, which is unwrapped here. The cast
            // requires the service to return a ServiceBinder.
            Audio271286.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio271286.this.serviceBound = true;
            // The seek bar can only be set up now, since it reads position and duration from the
            // service.
            Audio271286.this.refreshSeekBar();
            // A screen that binds to an already paused service shows the same blinking time as one
            // that received a Paused broadcast.
            if (Audio271286.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio271286.this.startBlinking();
            }
            if (Audio271286.this.playlist != null && Audio271286.this.audioService != null) {
                Playlist servicePlaylist = Audio271286.this.audioService.getPlaylist();
                // A non-empty service list that isSameAs this screen's list replaces the screen's
                // list, so index and playback state are shared. A missing or empty service list
                // receives this screen's list instead. Any other service list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio271286.this.playlist.isSameAs(servicePlaylist)) {
                        Audio271286.this.playlist = servicePlaylist;
                        // startIndex 0 with autoplay off is the same pair playTrackAt uses before
                        // sending a play request.
                        Audio271286.this.audioService.startIndex = 0;
                        Audio271286.this.audioService.setAutoPlay(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter)Audio271286.this.recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio271286.this.audioService.setPlaylist(Audio271286.this.playlist);
                    Audio271286.this.audioService.startIndex = 0;
                    Audio271286.this.audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts the first track once the list
                // is settled.
                if (Audio271286.this.refreshPending) {
                    Audio271286.this.playTrackAt(0);
                    Audio271286.this.refreshPending = false;
                }
            }
            // The modes come from preferences. The icons are redrawn here because the service
            // connection can arrive after onCreate drew them.
            Audio271286.this.updateShuffleIcon(Audio271286.this.getShuffleMode());
            Audio271286.this.updateRepeatIcon(Audio271286.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The audioService field keeps its reference until
            // onDestroy.
            Audio271286.this.serviceBound = false;
        }
    };
    /**
     * Runs when AudioCacheService binds. It names this screen's cache file and then starts a sync
     * pass over the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio271286.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio271286.this.cacheBound = true;
            // Passes this screen's cache file name to the cache service before the sync task reads
            // any item states from it.
            Audio271286.this.cacheService.requestCache("Audio271286_cache.dat");
            // The sync task reconciles the cache states with the playlist once the service is there.
            Audio271286.this.cacheTask = new CacheSyncTask();
            Audio271286.this.cacheTask.activity = Audio271286.this;
            Audio271286.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio271286.this.cacheBound = false;
            // Both are reset together, so code checking cacheBound also sees no session.
            Audio271286.this.cacheSession = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable(){

        // Called on each tick of the timer. INVISIBLE keeps the layout space so the neighbouring
        // controls do not shift.
        @Override
        public final void run() {
            // setCurrentTime looks currentTimeView up lazily, so ticks before that do nothing and
            // leave blinkVisible unchanged.
            if (Audio271286.this.currentTimeView != null) {
                if (Audio271286.this.blinkVisible) {
                    Audio271286.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio271286.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio271286.this.blinkVisible = !Audio271286.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. Each run updates the bar and the
     * time, then reposts itself only if the service still plays, so a pause or stop ends the loop.
     * Because onStop nulls progressBar, a pending run after onStop stops at the null check.
     * refreshSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio271286.this.audioService != null) {
                if (Audio271286.this.progressBar != null) {
                    int position = Audio271286.this.audioService.getPosition();
                    // -1 from getPosition means no position is known, and the shown time then
                    // falls back to 0:00.
                    if (position != -1) {
                        Audio271286.this.progressBar.setProgress(position);
                        Audio271286.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio271286.this.progressBar.setProgress(position);
                        Audio271286.this.setCurrentTime("0:00");
                    }
                    if (Audio271286.this.audioService.isPlaying()) {
                        Audio271286.this.progressBar.postDelayed(Audio271286.this.progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds the share text: the title, then artist, album and year in parentheses,
     * comma-separated, skipping empty parts. Title "Song" with artist "Band" and album "Live"
     * gives "Song (Band, Live)"; title "Song" with only album "Live" gives "Song (Live)". The key
     * is appended after a space when isStream() is true. Without a title the key alone is used, or
     * "" when there is no key either; a null item also gives "". The result always goes through
     * the listening_to format.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying;
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = nowPlaying + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    nowPlaying = text + ")";
                }
                if (audioItem.isStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.url;
                }
            } else {
                // An item with an empty title and url "a.mp3" passes "a.mp3" to listening_to. The
                // stream suffix is only added on the titled branch, so the url never appears
                // twice.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.url;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access. requestType is 1, 2 or 3
     * and doubles as the permission request code, so onRequestPermissionsResult can tell
     * the three apart. itemIndex is the list position. The pair stays in pendingRequestType and
     * pendingItemIndex until a result arrives and is reset to -1 on every other exit.
     */
    private void checkStoragePermission(final int requestType, final int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        // If storage access is already granted, the request finishes at once through setAsSound.
        // Otherwise the answer arrives in onRequestPermissionsResult under requestType as its
        // code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier denial, so an explanation dialog comes
            // first and its OK repeats the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The pending pair must survive the positive case because the permission
                        // result reads it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio271286.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio271286.this.pendingRequestType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio271286.this.pendingRequestType = -1;
                                Audio271286.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                        // Any button value other than the two handled above also drops the
                        // request.
                        Audio271286.this.pendingRequestType = -1;
                        Audio271286.this.pendingItemIndex = -1;
                    }

                }
                , new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio271286.this.pendingRequestType = -1;
                        Audio271286.this.pendingItemIndex = -1;
                    }

                });
            } else {
                // No explanation is needed, so the prompt is shown directly and its answer comes
                // back under requestType.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types,
            // the same mapping onRequestPermissionsResult uses. Any other code sets nothing but
            // still clears the pending pair.
            switch (requestType) {
                case 1: {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to read "Audio271286_playlist.json". maxAgeMillis is the maximum age.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.action.LOAD", null, this, Audio271286_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271286_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The reply is a broadcast, which reaches this screen only while PlaylistManagerReceiver
        // is registered, that is between onStart and onStop.
        this.startService(intent);
    }

    /**
     * Shows info for a live item from a station status lookup. The lookup bookkeeping is cleared
     * at once. Then, on the main thread, the progress dialog (id 3) closes, the info fields are
     * filled and the info dialog (id 2) opens. Artist, album and year are always blank on this
     * path, and the status block is built only for a non-null result other than
     * TrackResult.empty().
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio271286.this.removeDialog(3);
                    // The result is compared with what TrackResult.empty() returns by identity,
                    // not by content.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackResult.getName().length() > 0) {
                            // Example: item title "Station" and result name "Evening Show" give
                            // "Station", two line separators, then "Evening Show". An empty name
                            // leaves the title alone.
                            Audio271286.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getName();
                        } else {
                            Audio271286.this.trackInfoTitle = audioItem.title;
                        }
                        // The status block has five lines joined with the system line separator:
                        // online or offline (status not 0 counts as online), current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        Audio271286.this.trackInfoShoutcast = (trackResult.status != 0 ? Audio271286.this.getString(R.string.metadata_status_online) : Audio271286.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio271286.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)) + lineSeparator + Audio271286.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)) + lineSeparator + Audio271286.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)) + lineSeparator + Audio271286.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
                    } else {
                        Audio271286.this.trackInfoTitle = audioItem.title;
                        Audio271286.this.trackInfoShoutcast = "";
                    }
                    Audio271286.this.trackInfoArtist = "";
                    Audio271286.this.trackInfoAlbum = "";
                    Audio271286.this.trackInfoYear = "";
                    Audio271286.this.trackInfoDescription = audioItem.description;
                    // Each new result starts the dialog at the top. A saved offset only applies to
                    // a dialog that is being restored.
                    Audio271286.this.trackInfoScrollY = 0;
                    Audio271286.this.showingTrackInfo = true;
                    Audio271286.this.showDialog(2);
                    Audio271286.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Empties the info fields and the scroll offset, so nothing from an earlier track remains.
     */
    void clearTrackInfo() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = "";
        this.trackInfoShoutcast = this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog of an earlier track, so the next showDialog(2) builds it anew.
     */
    void dismissTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * The screen takes over the shown info: the finished lookup and its item are let go, so no
     * restore starts the lookup again.
     */
    void releaseTrackInfoLookup() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    // Shows the track info dialog for an item whose details come from the item itself or a metadata lookup
    private void showLocalTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio271286.this.removeDialog(3);
                    // A null trackInfo, from a failed read, falls back to the item's own title,
                    // artist, album, year and description.
                    if (trackInfo != null) {
                        Audio271286.this.trackInfoTitle = trackInfo.title;
                        Audio271286.this.trackInfoArtist = trackInfo.artist;
                        Audio271286.this.trackInfoAlbum = trackInfo.album;
                        Audio271286.this.trackInfoYear = trackInfo.year;
                        Audio271286.this.trackInfoDescription = trackInfo.description;
                    } else {
                        Audio271286.this.trackInfoTitle = audioItem.title;
                        Audio271286.this.trackInfoArtist = audioItem.artist;
                        Audio271286.this.trackInfoAlbum = audioItem.album;
                        Audio271286.this.trackInfoYear = audioItem.year;
                        Audio271286.this.trackInfoDescription = audioItem.description;
                    }
                    // Files have no station status, so that section stays hidden in the dialog.
                    Audio271286.this.trackInfoShoutcast = "";
                    Audio271286.this.trackInfoScrollY = 0;
                    Audio271286.this.showingTrackInfo = true;
                    Audio271286.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Hands a newly loaded list to the service without losing the service's place. With no service
     * list, the new list is simply installed. If the service list matches the screen's list, which
     * callers have just set to the new list, only the playback state is copied. If it differs but
     * isSameAs the new list, the current position is carried over. A service holding some other
     * list is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current. Otherwise the current item is searched in the
                    // new list, first as an item and then by url. Example: service index 3 holds a
                    // different item than the current one, so the index becomes wherever that
                    // current item sits in the new list, or -1.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.hasItemAt(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list, so playing or paused survives the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Builds a row's context menu. The group id picks the action in onContextItemSelected and the
     * item id carries the row position, so one handler serves every row. A row without an item
     * still gets the sound and share entries but no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.hasItemAt(position)) {
            AudioItem audioItem = this.playlist.itemAt(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is only offered on devices with telephony. setAsSound checks this again
            // for requests that arrive another way.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            TrackListAdapter.addPlaybackItems(contextMenu, position);
        }
    }

    /**
     * True for any non-null key that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null key passes.
     */
    private boolean isNewHtml(String key) {
        return key != null && !key.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service maps the key to. The sync task calls it from its background thread.
     */
    private boolean isCachedFile(String key) {
        return this.cacheService != null && key != null && key.length() > 0 && new File(this.cacheService.getFilePath(key)).exists();
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the name used in toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only the ringtone, notification or alarm type.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so a later save keeps the text. The
     * view is looked up once and cached until onStop or playTrackAt clears titleView.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached, and calls made before the layout has it do nothing.
     * setTotalTime follows the same pattern.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The blink timer's runnable flips the current time between visible and invisible on each
     * tick.
     */
    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Stopping also forces the time visible, because the timer can stop on an invisible phase.
     * Both the timer and the time view must exist, or the call does nothing.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00 for a stopped player.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * With color -1 the text color comes from the toolbar theme. tintColor is then derived from it.
     * Transport controls and times use textColor. Shuffle and repeat start in tintColor, and
     * updateShuffleIcon and updateRepeatIcon switch them to textColor for an active mode.
     */
    private void applyToolbarTheme(int color) {
        int themeResId;
        if (color == -1) {
            // A resource id of 0 means no toolbar theme is set, and textColor then keeps its
            // previous value.
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {
            this.textColor = color;
        }
        // tintColor starts as textColor and becomes the theme's secondary color, derived from
        // textColor, when a toolbar theme exists.
        this.tintColor = this.textColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.secondaryColor(ThemeUtils.obtainTheme(this, themeResId), this.textColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.textColor);
        }
    }

    /**
     * A row tap. Negative positions are ignored, and any other position goes to playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            Audio271286.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Last step of the set-as-sound flow; type is 1, 2 or 4 as in getSoundTypeName. The checks run
     * in this order, and each failure shows a long toast and stops: external storage not mounted,
     * no list, no item at itemIndex, a live stream, and a ringtone on a device without telephony.
     */
    private void setAsSound(int itemIndex, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.hasItemAt(itemIndex)) {
            audioItem = this.playlist.itemAt(itemIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.streamType.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The outcome comes back as a RINGTONE_SET or ERROR broadcast, for which onStart registers
        // SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * Request code 50 is the system write-settings screen opened by checkWriteSettingsPermission.
     * The result code is ignored and canWriteSettings is asked again. If access now exists, the
     * stored request moves on to the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                    this.checkStoragePermission(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the service on track index of the activity's list. The local current index moves
     * even when nothing is sent, which happens when the adapter has no item at index or no
     * service is bound.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
        // The service is only told to play when the adapter has an item at index and a service is
        // bound. Example: index 5 on a four-row list moves the local index and sends nothing.
        if ((trackListAdapter != null ? trackListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The intent is built from the bound service's own play action and class, so it
            // reaches that same service.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshSeekBar re-read the track title
            // from the service.
            this.titleView = null;
            // An unbound screen binds with the play intent, and onServiceConnected then does the
            // seek bar work. A bound screen refreshes the bar right away.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }
    }

    /**
     * Play, pause and stop need a bound service. Prev and next go to the service only while it
     * holds this screen's list; otherwise they just move the local current index and redraw the
     * rows. Shuffle toggles between two modes, and repeat cycles from OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            // Play always hands this screen's list to the service first, so it replaces any other
            // list the service held.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio271286.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            // When the service plays this list, prev is its job and the service's broadcasts
            // redraw the controls. Otherwise only the highlighted row moves.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Example: OFF becomes ONE_TRACK with the repeating_current_song toast, and ALL_TRACKS
        // wraps back to OFF.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row
     * position. An item id of -1 and unknown groups go to the superclass. Every handled group
     * returns true even when its guard did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 start set-as-sound, and the group number doubles as the request type.
            // With write-settings access they go straight to the storage step; otherwise they ask
            // for that access first.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, position);
                        break;
                    }
                    this.checkWriteSettingsPermission(1, position);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, position);
                        break;
                    }
                    this.checkWriteSettingsPermission(2, position);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, position);
                        break;
                    }
                    this.checkWriteSettingsPermission(3, position);
                }
                break;
            }
            // Shares the row's item, not the playing one, as plain text through the system
            // chooser.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.itemAt(position);
                        if (audioItem != null) {
                            String nowPlayingText = this.getNowPlayingText(audioItem);
                            // Empty text falls back to listening_to formatted with
                            // AppDefaults.appName.
                            String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppDefaults.appName(this, this.defaultTitleResId)) : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Opening the progress dialog is what starts the lookup. onPrepareDialog for id 3
            // reads pendingTrackInfoItem, so it must be set first.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(position);
                    if (audioItem != null) {
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Downloads with autoplay on, for downloadable items that are not live. A bound cache
            // service is called directly; otherwise the service is started with a DOWNLOAD intent
            // carrying AUTOPLAY true. AudioCacheServiceReceiver plays a row whose broadcast
            // carries AUTOPLAY true.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.url, false, true);
                        } else {
                            Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        Audio271286.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // The same as the download-and-play group, but with autoplay off.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.url, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service. Without one nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.itemAt(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Both play groups send the row to playTrackAt.
            case 14: {
                this.playTrackAt(position);
                Audio271286.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(position);
                Audio271286.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service holds this list and position can be
                // played.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Stop has the same guard as pause: the service must hold this list and the row must
            // be playable.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Resets the saved progress of the item to 0, and also seeks the player to 0 when
                // the service plays this list. Rows are redrawn only if something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.urlAt(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the row's cached copy, directly through a bound service or with a DELETE
            // intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.url);
                            break;
                        }
                        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                        this.startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio271286_activity_title);
        // The controls come from a stub. A failed inflate hides the stub, and the lookups below
        // then find nothing and skip their listeners.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id. onToolbarSwatchReady finds it as
            // R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need a listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since the view is used without a null check here
        // and in later adapter calls.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTitleResId == -1) {
            this.defaultTitleResId = AppDefaults.accentColor(this);
        }
        boolean restoringTrackInfo;
        // A restored pendingTrackInfoItem or showingTrackInfo means info was being fetched or
        // shown. That later makes loadPlaylist pass a max age of 0 instead of one day.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshMenuPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // If the manager is not already working, expandability is decided from the resource
        // arrays. An expandable list is loaded with the one-day (86400000 ms) limit, or 0 while
        // info is being restored. Otherwise the list is built right here.
        if (!Audio271286_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.hasResources(this, R.array.Audio271286_track_types, R.array.Audio271286_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built at once from the resource arrays. It uses
                // the same key as expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio271286/playlist_754331_633959_271286";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio271286_track_files, R.array.Audio271286_track_titles, R.array.Audio271286_track_descriptions, R.array.Audio271286_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshRecyclerAdapter();
            }
        } else {
            // While the manager is still loading, no new request is sent. A fresh start only works
            // out expandability, and a running expansion shows the refresh animation, which is
            // queued in refreshMenuPending until the menu exists.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasResources(this, R.array.Audio271286_track_types, R.array.Audio271286_track_files);
            }
            if (Audio271286_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the info dialog, whose view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress dialog shown
     * during a lookup. Managed dialogs are built once and reused until removeDialog, so removing
     * them forces a fresh build.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog by either route clears the flag, so a later save does
                        // not bring the dialog back.
                        Audio271286.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio271286.this.showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // its item, so a later recreation does not restart it.
                        if (Audio271286.this.trackInfoTask != null) {
                            Audio271286.this.trackInfoTask.cancel(true);
                            Audio271286.this.trackInfoTask = null;
                            Audio271286.this.pendingTrackInfoItem = null;
                            Audio271286.this.removeDialog(3);
                        }
                    }

                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned as an always-shown action with the share icon, or removed
        // entirely.
        if (this.shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. An animation requested before this
        // point is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshMenuPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer is stopped and any lookup cancelled, so no callback runs against a
        // destroyed screen. The item is dropped as well.
        this.blinkHelper.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // 1 stops the call here, and 0 passes the item on to the superclass.
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            // The scroll position is saved before the list is rebuilt, so refreshRecyclerAdapter
            // can scroll back to it.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                Audio271286.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // Prefers what the service is playing: its title, unless it is the no_track text, goes
            // inside listening_to, and a stream's url is appended. With no loaded track, the
            // list's current item goes through getNowPlayingText. Example: title "Song" on a
            // stream gives listening_to("Song"), a space, then the url. Empty text falls back to
            // the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String currentTitle = this.audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    nowPlayingText = this.getNowPlayingText(this.playlist.currentItem());
                }
                String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppDefaults.appName(this, this.defaultTitleResId)) : nowPlayingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            // Both shuffle items return 0, so the superclass also sees them after the mode is set.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        // handled is 1 when the item was handled here.
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row and the list's position are saved every time the screen
        // leaves the foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is true. Each section's heading, divider and text
            // are shown together, or all three hidden, depending on whether its value is non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title, since the title row has
                    // no hidden state.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after layout, so the
                        // saved offset takes effect once the text has been measured.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio271286.this.trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    if (this.isNewHtml(item.url)) {
                        this.pendingTrackInfoItem = item;
                        // A found result reaches showTrackInfo through Audio271286_TrackLookupListener,
                        // which also keeps a failed lookup's page. A lookup without data shows a toast
                        // and the dialog with an empty result.
                        TrackLookupAndroid lookupListener = new TrackLookupAndroid(){

                            @Override
                            public final void onLookupComplete(String result) {
                                if (result == null) {
                                    Audio271286.this.handler.post(new Audio271286_TrackInfoErrorRunnable(Audio271286.this));
                                    Audio271286.this.showTrackInfo(item, TrackResult.empty());
                                }
                            }

                            @Override
                            public final boolean onLocalLookupComplete(String results) {
                                return false;
                            }
                        };
                        TrackLookup trackLookup = new TrackLookup(lookupListener);
                        this.trackInfoTask = trackLookup;
                        trackLookup.setListener(new Audio271286_TrackLookupListener(this, item));
                        trackLookup.execute(new String[]{item.url});
                    } else {
                        // A url already recorded in lastBadHtml gets the empty result at once,
                        // without a network lookup.
                        this.showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackLookupAndroid infoListener = new TrackLookupAndroid(){

                        // The tags arrive as "title=..:artist=..:album=..:year=..". The item's
                        // title and description stay where the file has none. A null result, when
                        // the file cannot be read, shows a toast and the item's own fields.
                        @Override
                        public final void onLookupComplete(String result) {
                            TrackInfo trackInfo = null;
                            if (result != null) {
                                trackInfo = TrackInfo.fromTags(result, item);
                            } else {
                                Audio271286.this.handler.post(new Audio271286_TrackInfoErrorRunnable(Audio271286.this));
                            }
                            Audio271286.this.trackInfoTask = null;
                            Audio271286.this.pendingTrackInfoItem = null;
                            Audio271286.this.showLocalTrackInfo(item, trackInfo);
                        }

                        @Override
                        public final boolean onLocalLookupComplete(String results) {
                            return false;
                        }
                    };
                    // Bundled assets are opened from the playlist's folder. Example: folder
                    // "songs" and url "a.mp3" open "songs/a.mp3", while an empty or null folder
                    // opens "a.mp3".
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String key = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + key : key;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio271286_TrackInfoErrorRunnable(this));
                                this.showLocalTrackInfo(item, null);
                            }
                        }
                    } else {
                        // Any other non-live item has its tags read from the url by a background
                        // task.
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(infoListener);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio271286.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes. An unknown repeat mode checks the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkStoragePermission. Only a first result of GRANTED goes on to
     * setAsSound with the stored row. An empty array, as for an interrupted request, or a denial
     * does nothing. The pending pair is cleared afterwards in every case, including codes handled
     * by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from stopped, an expandable list is brought up to date from the manager's
        // recorded status. EXPANDED triggers a new expansion and SAVED a reload with the one-day
        // limit. Any other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio271286_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the info dialogs and menu state after recreation. The scroll
     * offset is read from the live view and written only while the info dialog is showing;
     * otherwise the key is absent and the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshMenuPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind from being issued before the first connects;
        // onStop resets both flags.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START intent binds with BIND_AUTO_CREATE, so the service is created if it is not
            // running. onServiceConnected then finishes the setup.
            Intent intent = new Intent("com.pririlio.lagu.malaysia.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start where it is not bound yet, and its connection
        // starts the sync task.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and clears
        // the field, so every start registers it exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls up to date in case the service is already bound. Otherwise the bar
        // stays disabled until the connection arrives.
        this.refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back to its file on every stop, unless a save is already
        // running.
        if (this.playlistExpandable && !Audio271286_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // An unbind is needed even when the bind is still pending, because the binding was
        // requested and must be released.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next lookups find the current layout. This also ends
        // the progress poll at its null check.
        this.titleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // swatchColor is -1 for none, in which case the controls keep their background.
        // textColor goes to applyToolbarTheme, where -1 means the theme's color.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Points the list view at the current playlist, reusing the existing adapter if there is one,
     * then scrolls to the listIndex that saveListState stored. A pending refresh starts track 0
     * only when the service asks for a restart or sits paused on another list. Either way the flag
     * is cleared.
     */
    private void refreshRecyclerAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271286));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.refreshPending && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.shouldRestart() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(0);
            }
            this.refreshPending = false;
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The stored preference wins, defaulting to OFF when unset. The playlist and service fallbacks
     * apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the list, redraws the icon and stores the mode's name
     * under REPEAT_MODE. commit writes synchronously, so the next getRepeatMode sees it at once. A
     * null or empty message shows no toast, which keeps the options-menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same lookup order as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE reshuffles the screen's list. The service's list is reshuffled only
     * when there is no screen list or sharesTracksWith says it shares no tracks with it. The mode
     * is then stored under PLAYLIST_MODE, and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesTracksWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only while the service holds this
     * screen's list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The active mode uses textColor and the inactive one tintColor, matching the colors
     * applyToolbarTheme set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
     * differ only in color, tintColor for off and textColor for all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to build the list from the resource ids in the extras. The list
     * passed through setLoadedPlaylist carries only key, source, modes and owner. With
     * SAVE_AFTER_EXPANDING the manager also writes "Audio271286_playlist.json". The answer arrives
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio271286_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio271286/playlist_754331_633959_271286";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio271286_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271286_track_files);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271286_track_titles);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271286_track_descriptions);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271286_track_types);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271286_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING
        // status, stops it in PlaylistManagerReceiver.
        this.startRefreshAnimation();
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshMenuPending and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshMenuPending = false;
            return;
        }
        this.refreshMenuPending = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Removing the action view brings back the plain refresh icon. The pending flag is
            // cleared in any case.
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshMenuPending = false;
    }

    /**
     * Re-reads the seek bar on each call and enables it only while the service holds this screen's
     * list. With a loaded track it sets max to the duration, sets the position and both times, and
     * starts the one-second poll while playing. A track that is not loaded shows position 0.
     */
    private void refreshSeekBar() {
        this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.progressBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.progressBar.setEnabled(false);
            return;
        }
        this.progressBar.setEnabled(true);
        if (!this.audioService.isTrackLoaded()) {
            this.progressBar.setProgress(0);
        } else {
            this.progressBar.setMax(this.audioService.getDuration());
            // The title is taken from the service only after the cached title view was cleared, as
            // onStop and playTrackAt do.
            if (this.titleView == null) {
                this.setTrackTitle(this.audioService.getTrackTitle());
            }
            int time = this.audioService.getPosition();
            if (time != -1) {
                this.progressBar.setProgress(time);
                this.setCurrentTime(TimeFormat.format(time));
            } else {
                this.progressBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            time = this.audioService.getDuration();
            if (time != -1) {
                this.setTotalTime(TimeFormat.format(time));
            } else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.progressBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only on this screen's list. Progress set from
                // code also fires this listener but is ignored here.
                if (fromUser && Audio271286.this.audioService != null) {
                    if (Audio271286.this.isPlayingThisPlaylist()) {
                        Audio271286.this.audioService.seekTo(progress);
                    }
                    Audio271286.this.setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * True whenever the service holds a list that isSameAs this screen's, whether it is playing,
     * paused or stopped. Most control updates and every player broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, or 0 when no row
     * is fully visible, plus the list's playback state and current index. Example: rows 3 to 9
     * fully visible store listIndex 3.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The list itself goes to the manager through setLoadedPlaylist, and only the file name
     * travels in the intent. The PLAYLIST_SAVED reply is not acted on by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.action.SAVE", null, this, Audio271286_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271286_playlist.json");
        Audio271286_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 no grant is needed, so the result is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * The first step of set-as-sound on API 23 and later. It stores the request, explains it, and
     * on OK opens the system write-settings screen for this package under request code 50, where
     * onActivityResult continues. Cancel, the negative button or backing out drop the request.
     */
    private void checkWriteSettingsPermission(final int requestType, final int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pririlio.lagu.malaysia.music"));
                        Audio271286.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio271286.this.pendingRequestType = -1;
                        Audio271286.this.pendingItemIndex = -1;
                        return;
                    }
                }
                Audio271286.this.pendingRequestType = -1;
                Audio271286.this.pendingItemIndex = -1;
            }

        }
        , new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio271286.this.pendingRequestType = -1;
                Audio271286.this.pendingItemIndex = -1;
            }

        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value. A back
     * press goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio271286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles cache broadcasts: a LOADED index restarts the sync pass, and a download broadcast
     * that carries AUTOPLAY true plays the matching row.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache index LOADED after the connection replaced the one the sync task saw.
            if ("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio271286.this.cacheTask = new CacheSyncTask();
                Audio271286.this.cacheTask.activity = Audio271286.this;
                Audio271286.this.cacheTask.execute();
            }
            // A track downloaded for "download and play" starts once its copy is in the cache.
            else if (Audio271286.this.playlist != null && intent.getBooleanExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false)) {
                // indexOfUrl gives -1 for a url that is not in this list, and such broadcasts are
                // ignored.
                int index = Audio271286.this.playlist.indexOfUrl(intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI"));
                if (index != -1) {
                    Audio271286.this.playTrackAt(index);
                }
            }
        }
    }

    /**
     * Handles player broadcasts. They are dropped unless the service holds this screen's list, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio271286.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.STATE");
                intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause at once and resets position and time, before the track
                    // can report any.
                    case Preparing: {
                        if (Audio271286.this.audioService != null) {
                            Audio271286.this.setTrackTitle(Audio271286.this.audioService.getTrackTitle());
                        }
                        Audio271286.this.updatePlayPauseButtons(true);
                        Audio271286.this.stopBlinking();
                        if (Audio271286.this.progressBar != null) {
                            Audio271286.this.progressBar.setProgress(0);
                        }
                        Audio271286.this.setCurrentTime("0:00");
                        break;
                    }
                    // A stop clears the title unless it already shows the no_track text.
                    case Stopped: {
                        Audio271286.this.resetProgress();
                        Audio271286.this.updatePlayPauseButtons(false);
                        Audio271286.this.stopBlinking();
                        if (Audio271286.this.statusText != null && !Audio271286.this.statusText.equals(Audio271286.this.getString(R.string.no_track))) {
                            Audio271286.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio271286.this.refreshSeekBar();
                        Audio271286.this.updatePlayPauseButtons(true);
                        Audio271286.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio271286.this.updatePlayPauseButtons(false);
                        Audio271286.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, so their play and pause marks follow the
                // service.
                RecyclerView.Adapter adapter = Audio271286.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio271286.this.progressBar != null) {
                    int position = intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.SEEK_POSITION", 0);
                    Audio271286.this.progressBar.setProgress(position);
                    Audio271286.this.setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio271286.this.audioService != null && Audio271286.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio271286.this.statusText != null && !Audio271286.this.statusText.equals(Audio271286.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio271286.this.getString(R.string.no_track);
                }
                Audio271286.this.setTrackTitle(text);
            } else if (!"com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED".equals(action) && "com.pririlio.lagu.malaysia.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio271286.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's replies to load, expand and save. Both success paths read the list
     * from getLoadedPlaylist, apply the stored modes and sync the service.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = true;
                // This is decided against the list held before the swap. It is false with no
                // service, or when the service holds a different list; a service with no list
                // counts as current.
                if (Audio271286.this.audioService == null || Audio271286.this.audioService.getPlaylist() != null && !Audio271286.this.audioService.getPlaylist().isSameAs(Audio271286.this.playlist)) {
                    isCurrentPlaylist = false;
                }
                // The modes in preferences override those stored in the loaded list.
                Playlist.RepeatMode repeatMode = Audio271286.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271286.this.getShuffleMode();
                Playlist loadedPlaylist = Audio271286_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio271286.this.playlist = loadedPlaylist;
                    Audio271286.this.playlist.repeatMode = repeatMode;
                    Audio271286.this.playlist.shuffleMode = shuffleMode;
                    Audio271286.this.syncServicePlaylist(Audio271286.this.playlist);
                    Audio271286.this.refreshRecyclerAdapter();
                    Audio271286.this.updateShuffleIcon(Audio271286.this.getShuffleMode());
                    Audio271286.this.updateRepeatIcon(Audio271286.this.getRepeatMode());
                    // A loaded list is written straight back to its file, unlike an expanded one,
                    // whose expand request already asked for a save.
                    Audio271286.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        Audio271286.this.audioService.setPlaylist(Audio271286.this.playlist);
                        Audio271286.this.audioService.startIndex = 0;
                    }
                    Audio271286.this.refreshSeekBar();
                    if (Audio271286.this.audioService != null && Audio271286.this.isPlayingThisPlaylist() && Audio271286.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio271286.this.startBlinking();
                    }
                }
            } else if ("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio271286.this.expandPlaylist();
            } else if ("com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (Audio271286.this.audioService == null || Audio271286.this.audioService.getPlaylist() != null && !Audio271286.this.audioService.getPlaylist().isSameAs(Audio271286.this.playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio271286.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio271286.this.getShuffleMode();
                Playlist loadedPlaylist = Audio271286_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio271286.this.playlist = loadedPlaylist;
                    Audio271286.this.playlist.repeatMode = repeatMode;
                    Audio271286.this.playlist.shuffleMode = shuffleMode;
                    Audio271286.this.syncServicePlaylist(Audio271286.this.playlist);
                    Audio271286.this.refreshRecyclerAdapter();
                    Audio271286.this.updateShuffleIcon(Audio271286.this.getShuffleMode());
                    Audio271286.this.updateRepeatIcon(Audio271286.this.getRepeatMode());
                    if (isCurrentPlaylist) {
                        Audio271286.this.audioService.setPlaylist(Audio271286.this.playlist);
                        Audio271286.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                Audio271286.this.stopRefreshAnimation();
            } else if (!"com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pririlio.lagu.malaysia.music.Audio271286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio271286.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player and the files on disk
    final class CacheSyncTask
    extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by the creator before execute. The background pass reads the activity's fields
         * directly through it.
         */
        Audio271286 activity;

        @Override
        protected final Boolean doInBackground(Object ... params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When keepCache is false every downloaded flag is cleared. When it is true, only
                // flags whose file is gone from disk are cleared.
                boolean cleanupEnabled = CachePolicy.keepCache();
                boolean queueEnabled = CachePolicy.downloadQueued();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another list, isCurrent is false, so the live-state block below never
                    // runs however matches behaves.
                    AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String key = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.cacheService.contains(key)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(key);
                                if (cacheItem.downloaded && !(cleanupEnabled && this.activity.isCachedFile(key))) {
                                    this.activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With queued downloading on, a QUEUED item is downloaded again
                                // without autoplay, but only if it is downloadable and not live.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        this.activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    this.activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the item the service holds as current gets STREAMING, PLAYING
                            // or PAUSED. A stopped service sets nothing here.
                            if (isCurrent && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String key = audioItem.url;
                            if (this.activity.cacheService.contains(key) && this.activity.cacheService.getItem(key).downloaded && !(cleanupEnabled && this.activity.isCachedFile(key))) {
                                this.activity.cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only after a finished pass that changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
