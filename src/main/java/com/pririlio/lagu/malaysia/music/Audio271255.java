/*
 * Runs a track list screen that builds or loads a playlist, shows it in a RecyclerView, and drives
 * playback in a bound AudioService, while a bound AudioCacheService tracks downloads. onCreate
 * either builds the playlist straight from resource arrays or asks Audio271255_PlaylistManager to
 * load a saved JSON copy. The manager's broadcasts reach PlaylistManagerReceiver, which installs
 * the new playlist, rebuilds the list and hands the playlist to the service. onStart binds both
 * services and registers four receivers, and onStop undoes them, so the service fields are live
 * only between those calls. The playlist field is shared by the adapter, the service hand-offs,
 * the shuffle and repeat settings and the cache reconciliation task, and track info lookups run
 * through managed dialogs 3 (progress) and 2 (result).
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

import com.pririlio.lagu.malaysia.music.AudioService.PlaybackState;
import com.pririlio.lagu.malaysia.music.Playlist.RepeatMode;
import com.pririlio.lagu.malaysia.music.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, row click and row context-menu listener; setupAdapter passes this same
 * instance to the adapter for all three roles.
 */
public class Audio271255 extends AndromoActivity
        implements View.OnClickListener,
                   TrackListAdapter.ItemClickListener,
                   TrackListAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The list this screen shows. It can be replaced by a manager broadcast or by the service's
     * own instance on connect, so a reference taken before such a callback can go stale.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Latest reconciliation task. A new one is created on each cache service connect and on each
     * LOADED broadcast, and onStop cancels the current one.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Toolbar refresh item. It is null when onCreateOptionsMenu removed the item or hasn't run
     * yet, and both spinner methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshAnimation ran before refreshMenuItem existed; onCreateOptionsMenu then
     * starts the spinner. It is saved in the instance state, so a rotation during a refresh keeps
     * the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set
     * whenever the playlist is managed by the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the track type and file resource arrays exist. It selects the manager-based load
     * path and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupAdapter call with a known service plays from
     * track 0 and clears the flag. onCreate starts it at false.
     */
    private boolean refreshPending;
    /**
     * -1 means not yet resolved. onCreate fills it from AppDefaults once, and share texts later
     * pass it to AppDefaults.appName.
     */
    int defaultAccentColor = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Request code waiting for a permission answer: 1 for ringtone, 2 for notification, 3 for
     * alarm, and -1 for none. It lives in a field because the answer arrives in a later callback.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending request applies to, or -1. It is always reset together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * True between the cache service's onServiceConnected and either onStop's unbind or a
     * disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Overwritten on each onStart by PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast; showToast creates it on first use.
     */
    private Toast toast = null;
    /**
     * Tint for controls in their on state. applyToolbarTheme replaces it during onCreate and again
     * when a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat in their off state. applyToolbarTheme derives it from
     * activeColor and the toolbar theme.
     */
    private int inactiveColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop; progressUpdater stops
     * rescheduling once this field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrackAt and onStop set it to null so that the next updateSeekBar
     * rewrites the title.
     */
    private TextView trackTitleView;
    /**
     * Set on connect and cleared only in onDestroy. onServiceDisconnected leaves it set, so
     * serviceBound is the flag that tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * serviceStarting marks a bind that was requested but hasn't connected yet. onStart uses it to
     * avoid binding twice, and onStop still unbinds such a pending bind.
     */
    private boolean serviceStarting = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * Which context menu actions are offered. onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share item in the options menu is kept and pinned to the toolbar.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the paused-time blink; each blinkTimer tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks
     * update views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog. onPrepareDialog scrolls back to it, and a new lookup
     * result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; a null or empty value hides that section. All of them are written
     * to the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is requested or running. It is set before showDialog(3) and cleared
     * when the lookup ends, fails or is cancelled. A non-null value after recreation makes
     * onCreate load the playlist with a max age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True from showing dialog 2 until its OK button or a cancel closes it. It also forces a max
     * age of 0 in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Running lookup task for the info dialog, kept so that cancelling dialog 3 or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared by isDifferentFromLastHtml; a live item with this url skips the network lookup.
     * Volatile makes a write on one thread visible to readers on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Receives the audio service binding requested in onStart or playTrackAt, and reconciles the
     * activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; get() yields the instance that
            // the rest of the class calls directly.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The seek bar couldn't show progress before audioService was set, so it is refreshed
            // first.
            updateSeekBar();

            // A service that is already paused when we bind gets the same treatment as a Paused
            // broadcast: the blink timer is started.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist at index 0 without autoplay, so
                // the controls act on what the list shows.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter still points at the old instance and is switched to the
                    // service's one.
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that was waiting for the service plays track 0 now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Both indicators read the persisted modes through getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection;

    {
        // On connect, the cache is loaded from a fixed file name and the refresh task reconciles it
        // with the playlist. On disconnect the session is dropped, because it belongs to the lost
        // service.
        cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheServiceBound = true;

                // Loads this screen's cache file by name. AudioCacheServiceReceiver also starts a
                // refresh task whenever a LOADED broadcast arrives.
                audioCacheService.requestCache("Audio271255_cache.dat");
                // The task reaches the playlist and the services through its activity field, which
                // must be set before execute.
                cacheRefreshTask = new CacheRefreshTask();
                cacheRefreshTask.activity = Audio271255.this;
                cacheRefreshTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;
                cacheSession = null;
            }
        };
    }

    /**
     * Builds the controls and the list, restores the info dialog fields, then chooses between a
     * manager load and a direct build from resources. When the manager is already loading, only
     * the flags and the spinner are set here, and the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio271255_activity_title);

        // Inflates the controls layout into the stub. setInflatedId(NO_ID) lets the inflated view
        // keep its own id instead of taking the stub's.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Looked up only when unset, matching the lazy lookup in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The shuffle and repeat indicators share the click handler with the transport buttons;
        // onClick tells them apart by view id.
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the view is used without a null check
        // here and in playTrackAt.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1)
            defaultAccentColor = AppDefaults.accentColor(this);

        // True when a track info dialog was open or being fetched; it forces an immediate reload
        // below.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            // Every key read here must match the key written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title line from the saved status text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never carries a pending refresh over.
        refreshPending = false;

        // Asks the manager whether a load is already running, so a recreation during a load
        // doesn't start a second one.
        boolean loading = Audio271255_PlaylistManager.isLoading(this);
        if (!loading) {
            // Expandable means the arrays of track types and files exist, so the manager builds,
            // loads and saves the playlist.
            playlistExpandable = Playlist.hasResources(this, R.array.Audio271255_track_types,
                    R.array.Audio271255_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With an info dialog to restore, the max age is 0. Otherwise a saved copy younger
                // than 86400000 ms (24 × 60 × 60 × 1000, one day) is accepted.
                loadPlaylist(showingTrackInfo || getTrackInfo ? 0 : 86400000L);
            }
            else {
                // Without those arrays the playlist is built synchronously here from the file,
                // title, description and type arrays plus the persisted modes, with no manager
                // involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271255/playlist_754331_633959_271255";
                Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(this, R.array.Audio271255_track_files,
                                R.array.Audio271255_track_titles,
                                R.array.Audio271255_track_descriptions,
                                R.array.Audio271255_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                setupAdapter();
            }
        }
        else {
            // On a first start during a load no flags come from a bundle, so they are derived
            // here. After recreation they were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this, R.array.Audio271255_track_types,
                        R.array.Audio271255_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner for an expansion still in progress. If the menu isn't built
            // yet, startRefreshAnimation only records the request.
            if (Audio271255_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take colors from the toolbar theme; a swatch may replace
        // them later.
        applyToolbarTheme(-1);
    }

    /**
     * Sets the track at trackIndex as ringtone (1), notification (2) or alarm (3) once external
     * storage write permission is held. The code and index are stored first, because
     * onRequestPermissionsResult reads them back when the answer arrives. With permission already
     * granted, the action runs at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the request before the
            // system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog wires this listener to both buttons, so
                                // Cancel, like a cancel of the dialog, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which holds the
                                        // value passed in.
                                        ActivityCompat.requestPermissions(Audio271255.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, accepting a copy no older than
     * maxAgeInMillis. PlaylistManagerReceiver listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED;
     * the second leads to an expansion from resources.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.action.LOAD", null,
                Audio271255.this, Audio271255_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271255_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Shows a lookup result for a live item. The method may be called from a lookup callback, so
     * the dialog work is posted to the main-thread handler. The task and item fields are cleared
     * at once, so nothing restarts or cancels the finished lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        final Handler handler = Audio271255.this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes away before the info dialog opens.
                    removeDialog(3);
                    // A result that is null or equal to TrackResult.empty() shows only the item
                    // title and no listener section.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty name goes under the item title after a blank line. For
                        // example, title Radio and name Song give Radio, two line separators, then
                        // Song.
                        if (result.getName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + result.getName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines from string resources: online for a nonzero status and
                        // offline otherwise, then current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast =
                            (result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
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
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Tints the shuffle button for the given mode. SEQUENTIAL and unknown modes reset the drawable
     * and use the inactive tint; SHUFFLE keeps the current drawable and switches to the active
     * tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                //noinspection deprecation
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                //noinspection deprecation
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies mode to the activity's playlist and the service's playlist, updates the button,
     * persists the mode and toasts a non-empty message. The service's list is shuffled on its own
     * only when there is no activity playlist or sharesTracksWith reports no sharing with it.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMsg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.sharesTracksWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Shuffle and repeat settings live in a preferences file shared by name. It is separate
        // from the per-activity file that savePlaybackState uses, and getShuffleMode reads the
        // PLAYLIST_MODE key back.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Picks drawable and tint per repeat mode. ONE_TRACK uses the repeat-one icon with the active
     * tint, ALL_TRACKS uses the plain icon with the active tint, and OFF and unknown modes use the
     * plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
            case OFF:
                //noinspection deprecation
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                //noinspection deprecation
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                //noinspection deprecation
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                //noinspection deprecation
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the playlist, then updates the indicator, persists
     * REPEAT_MODE and toasts a non-empty message. A null service or playlist is skipped.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows a message with OK and Cancel wired to the same listener, which tells them apart by its
     * which argument. cancelListener handles a back press or a tap outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(R.string.ok, listener).
                setNegativeButton(R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Runs the stored action when the first result is granted, using the position kept in
     * pendingTrackIndex. A denial or an empty result array does nothing visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes are left to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the system write settings page opened by
     * requestSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            // Once writing settings is allowed, the flow re-enters setRingtoneWithPermission,
            // which next checks the storage permission. Otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the pause button while playing and the play button otherwise. playing is forced false
     * unless the service plays this very playlist, so playback of another list shows a play button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // Flipped after it is applied, so successive ticks alternate visible and
                // invisible. A missing view leaves the phase unchanged.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Records the pending action and offers to open the system page where the user lets this
     * package write settings. The answer comes back to onActivityResult with code 50.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this application
                                // only.
                                intent.setData(Uri.parse("package:com.pririlio.lagu.malaysia.music"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track position and
     * playback state when the service plays a version of the same list. Callers assign playlist =
     * newPlaylist first, so the matches test also compares against the new list. A service that
     * holds a list neither matching nor isSameAs the new one is left untouched, and a service with
     * no list simply receives newPlaylist.
     */
    private void restorePlaylistState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.reset() runs before any comparison.
                Playlist.reset();

                // When the lists match, no index is remapped and only the playback state is
                // copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when the item there is the one the
                    // service reports as current. Otherwise the current item is searched in the
                    // new list, first by item and then by url. For example, a current item whose
                    // url is third in the new list gives index 2.
                    int newIndex = servicePlaylist.currentIndex();
                    if (newIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.itemAt(newIndex),
                                           audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new list's own index unchanged.
                    if (newPlaylist.hasItemAt(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Every setPlaylist call in this class is followed by startIndex = 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Caches the view after the first lookup and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Picks the control colors. -1 takes activeColor from the primary color of the toolbar theme;
     * any other value is used as it is. inactiveColor starts equal to activeColor and becomes the
     * theme's secondary color when a toolbar theme exists. Transport buttons, title and times get
     * the active color, and shuffle and repeat get the inactive one until their update methods
     * retint them.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, activeColor keeps its previous value.
            if (toolbarThemeId != 0) {
                activeColor =
                    ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        }
        else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.secondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates one track and hands it to SetRingtoneService with the playlist folder and the
     * ringtone type. The checks run in order: external storage mounted, playlist present, index
     * valid, not a live stream, and, for the ringtone type only, a phone radio. Each failed check
     * shows a long toast. For example, choosing an alarm for a live stream shows
     * unable_to_set_live_stream filled with the alarm sound name.
     */
    private void setRingtoneType(int trackIndex, int type)
    {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.hasItemAt(trackIndex) ?
                        playlist.itemAt(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        String error = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. The group id encodes the action handled in onContextItemSelected
     * and the item id carries the track position, so one handler serves every row. A null item
     * still gets the action entries, under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.hasItemAt(position)) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtoneType.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Adds the adapter's playback entries; onContextItemSelected also handles groups 11 to
            // 19 beside the ones added above.
            TrackListAdapter.addPlaybackItems(menu, position);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control clicks. Play hands this playlist to the service and starts it at the
     * playlist's current index. Prev and next go to the service only while it plays this playlist,
     * and otherwise just move the list's own index and redraw. Shuffle toggles between two modes,
     * and repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Clicks before the service connects do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio271255.this, audioService.getClass());
                    intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    // Player type 0 is the same value onStart sends when binding.
                    intent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio271255.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio271255.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Audio271255.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Moves only the local selection; the adapter redraw shows the new current
                    // row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio271255.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                 // Any mode other than SEQUENTIAL counts as on, so the click turns shuffle off.
                 if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                     setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                 } else {
                     setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                 }
            }
            else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // A mode outside the three cases leaves repeat unchanged.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio271255_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE. A missing manager counts as
     * phone-capable, so the ringtone entry stays available then.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Before API 23 there is no runtime write settings permission, so the answer is true there.
     * From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Selects index in the playlist and asks the service to play it. Nothing is sent unless the
     * adapter has an item at index and the service object exists. The playlist is handed over
     * first, so the TRACK_INDEX extra refers to it.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The adapter's item is what confirms that index is valid for the rows on screen.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio271255.this, audioService.getClass());
            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar rewrite the title, since
            // that method sets the title only when this field is null.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind, and serviceStarting keeps
            // onStart from binding again. In that case the seek bar is refreshed on connect
            // instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the text in statusText before showing it, so the title survives recreation even when
     * the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Central test of whether service state belongs to this screen: the service exists and its
     * playlist isSameAs this one. The controls, the broadcast handling and the seek bar all use
     * it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Has the manager rebuild the playlist from the resource arrays and save the result. A fresh
     * expander playlist with the current modes goes into the manager's static slot first, and the
     * resource ids travel in the intent. PlaylistManagerReceiver stops the spinner started here on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271255_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271255/playlist_754331_633959_271255";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio271255_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271255_track_files);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271255_track_titles);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271255_track_descriptions);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271255_track_types);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271255_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls to the row that savePlaybackState stored. A pending refresh plays track 0 when the
     * service asks for a restart, or when it is paused on a different list. The flag is cleared
     * either way once the service is known.
     */
    private void setupAdapter()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio271255));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Defaults to row 0 when nothing was saved.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.shouldRestart() ||
                        audioService.isPaused() && !sameAsServicePlaylist) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads the persisted repeat mode, with OFF as the default. getString always supplies that
     * default, so the fallbacks to the playlist or the service run only when getSharedPreferences
     * returns null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                repeatMode = audioService != null ?
                        audioService.getRepeatMode() : RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = audioService != null ?
                        audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores in this activity's own preferences the first fully visible row (0 when none is),
     * which setupAdapter scrolls back to. When a playlist exists, its playback state name and
     * current index are stored too. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu radio items that match the persisted shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Starts at OFF so that an unknown mode still checks one item.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position is taken live from the dialog
     * only while it is open; otherwise no scroll key is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; its presence makes onCreate reload the playlist
        // immediately.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the list position and playback state on every pause, and clears the retain flag.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stops the blink, cancels a running info lookup and drops the references to the pending item
     * and the service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the activity comes back, an expandable playlist is rebuilt if the manager reports
     * status EXPANDED, or reloaded with a one-day max age if it reports SAVED. Other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio271255_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * Paints the controls bar with the swatch color unless it is -1, then retints the controls
     * with textColor. A textColor of -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in a freshly inflated view, and 3 is an
     * indeterminate progress dialog for the lookup. removeDialog discards a built dialog, so the
     * next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
        case 2:
            final LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is replaced on every creation, so it belongs to the dialog created
            // last.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by either path stops it from being restored after
                            // recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling cancels the running lookup and clears the pending item; with no task
            // running, the cancel changes nothing here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the views. For dialog 3, starts the lookup
     * for gettingTrackInfoItem, so preparing the progress dialog is what begins the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, rule and text together when its value
                // is empty, so no bare heading remains.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // The album, year, trackInfoShoutcast and description sections repeat the artist
                // pattern with their own views.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the ScrollView has laid out the
                            // new text. The offset is restored only in the branch where a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // A lookup starts only for a pending item.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams go through TrackLookup; other items read tag metadata from an asset
                // or from a remote file.
                if (item.streamType.isLive()) {
                    // A url equal to lastBadHtml skips the network and shows the item with an
                    // empty result.
                    if (isDifferentFromLastHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        TrackLookup trackLookup = new TrackLookup(new TrackLookupAndroid() {
                            @Override
                            public void onLookupComplete(String result) {
                                TrackResult trackResult;
                                // A null result means the lookup failed. An error runnable is
                                // posted, and the dialog still shows the item title.
                                if (result == null) {
                                    trackResult = TrackResult.empty();
                                    handler.post(new Audio271255_TrackInfoErrorRunnable(Audio271255.this));
                                }
                                else {
                                    trackResult = new TrackResult();
                                    // The expected reply is
                                    // name:bitrate:status,current,peak,max,unique. For example,
                                    // Song:128:1,10,50,100,8 gives name Song, bitrate 128, status
                                    // 1, 10 current, 50 peak, 100 maximum and 8 unique listeners.
                                    // A name that contains a colon splits into more than three
                                    // parts and gives an empty result.
                                    if (result.length() > 0) {
                                        String[] parts = result.split(":");
                                        if (parts.length == 3) {
                                            trackResult.setName(parts[0]);
                                            String[] statusFields = parts[2].split(",");
                                            // With a field count other than five, the counters
                                            // keep their defaults, but the name and bitrate still
                                            // apply.
                                            if (statusFields.length == 5) {
                                                trackResult.status = Integer.parseInt(statusFields[0]);
                                                trackResult.currentListeners = Integer.parseInt(statusFields[1]);
                                                trackResult.peakListeners = Integer.parseInt(statusFields[2]);
                                                trackResult.maxListeners = Integer.parseInt(statusFields[3]);
                                                trackResult.uniqueListeners = Integer.parseInt(statusFields[4]);
                                            }
                                            int bitRate = Integer.parseInt(parts[1]);
                                            // A zero or negative bitrate leaves the field at its
                                            // default.
                                            if (bitRate > 0) {
                                                trackResult.bitrate = bitRate;
                                            }
                                        }
                                        else {
                                            trackResult = TrackResult.empty();
                                        }
                                    }
                                    else {
                                        // An empty reply still shows the item title as the name.
                                        trackResult.setName(item.title);
                                    }
                                }

                                showTrackInfo(item, trackResult);
                            }

                            @Override
                            public boolean onLocalLookupComplete(String results) {
                                return false;
                            }
                        });
                        trackInfoTask = trackLookup;
                        trackLookup.execute(new String[] {item.url});
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackLookupAndroid lookup = new TrackLookupAndroid() {
                        @Override
                        public void onLookupComplete(String result) {
                            // Starts from the item's own title and description, which the reply
                            // may override.
                            String title = item.title;
                            String album = "";
                            String artist = "";
                            String year = "";
                            String description = item.description;
                            // The reply is key=value pairs joined by colons. For example,
                            // title=Song:artist=Band:year=1999 gives title Song, artist Band, year
                            // 1999 and an empty album. Pairs without exactly one equals sign and
                            // unknown keys are skipped, so a value containing a colon or an equals
                            // sign is lost.
                            if (result != null && result.length() != 0) {
                                String[] record = result.split(":");
                                for (String field : record) {
                                    String[] parts = field.split("=");
                                    if (parts.length == 2) {
                                        String fieldName = parts[0];
                                        if ("title".equals(fieldName)) {
                                            title = parts[1];
                                        }
                                        else if ("album".equals(fieldName)) {
                                            album = parts[1];
                                        }
                                        else if ("artist".equals(fieldName)) {
                                            artist = parts[1];
                                        }
                                        else if ("year".equals(fieldName)) {
                                            year = parts[1];
                                        }
                                        else if ("description".equals(fieldName)) {
                                            description = parts[1];
                                        }
                                    }
                                }
                            }

                            // A null reply posts an error runnable, yet the dialog below still
                            // opens with the item's own title and description.
                            if (result == null) {
                                handler.post(new Audio271255_TrackInfoErrorRunnable(Audio271255.this));
                            }
                            final String infoTitle = title;
                            final String infoAlbum = album;
                            final String infoArtist = artist;
                            final String infoYear = year;
                            final String infoDescription = description;
                            // The pending state ends here, before the result is posted to the main
                            // thread.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            final Handler handler = Audio271255.this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = infoTitle;
                                        trackInfoAlbum = infoAlbum;
                                        trackInfoArtist = infoArtist;
                                        trackInfoYear = infoYear;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoDescription;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public boolean onLocalLookupComplete(String results) {
                            return false;
                        }
                    };

                    // Local assets are opened from the app's assets. A non-empty playlist folder
                    // is prefixed to the name, so folder audio and url a.mp3 open audio/a.mp3.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(lookup);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                        }
                        catch (IOException e) {
                            // When the asset can't be opened, the pending state is cleared, the
                            // error runnable runs and an empty result shows the item alone.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            final Handler handler = Audio271255.this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audio271255_TrackInfoErrorRunnable(Audio271255.this).run();
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(lookup);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] {item.url});
                    }
                }
            }
            else {
                // Without a pending item the progress dialog is removed. The removal is posted, so
                // it runs after the current prepare call returns.
                final Handler handler = Audio271255.this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu and
     * TrackListAdapter.addPlaybackItems; the item id is the track position. Groups 1 to 3 need
     * write settings access first, then storage permission. Unknown groups and an item id of -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;
        final int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Without write settings access, the settings page is offered first, and
                    // onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemId);
                        if (audioItem != null) {
                            // An empty now-playing text falls back to a listening_to line that
                            // names the app.
                            String body = getNowPlayingText(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        AppDefaults.appName(this, defaultAccentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        // The item must be set before showDialog(3), because onPrepareDialog reads
                        // it to start the lookup.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    // Only downloadable, non-live items are fetched. With the cache service bound
                    // the call goes to it directly; otherwise a DOWNLOAD intent starts the service
                    // with the url and AUTOPLAY true. AudioCacheServiceReceiver plays a track
                    // whose broadcast carries AUTOPLAY true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true);
                        } else {
                            Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as group 11 but with autoplay off, so the track is only downloaded.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, false);
                        } else {
                            Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; this group has no intent path.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when this list is the service's list and the chosen track is
            // playable; the pause intent goes to the service as a whole.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean validTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                         playlist.isPlayableAt(itemId);
                    if (validTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                        null, Audio271255.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean validTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayableAt(itemId);
                    if (validTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio271255.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart: on the service's list, the service seeks to 0 and the cached progress for
            // the track is reset to 0. Otherwise only the cached progress is reset. The list is
            // redrawn whenever either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean validTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayableAt(itemId);
                    boolean refresh = false;
                    if (validTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        }
                        refresh = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached copy, either directly or through a DELETE intent when the cache
            // service isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                retVal = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Inflates the options menu, pins the share item to the toolbar or removes it, and keeps the
     * refresh item only when needRefreshAction is true. A spinner requested before the menu
     * existed starts here, now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the mode, refresh, stop and share items. The shuffle cases leave retVal false, so
     * the base class also sees them, and the repeat cases act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                retVal = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                retVal = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                retVal = true;
            }
            break;

        case R.id.goto_current_track:
            // This screen answers goto_current_track with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retVal = true;
            break;

        case R.id.refresh:
            // The list position is saved before the rebuild, so setupAdapter can scroll back to it
            // afterwards.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            retVal = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio271255.this, audioService.getClass());
                startService(intent);
            }
            retVal = true;
            break;

        // Share text comes from one of three sources. With a loaded track it is the service's
        // title inside listening_to, followed by the url for a stream. Otherwise it is the
        // playlist's current item through getNowPlayingText, and as a last resort listening_to
        // with the app name. The no_track placeholder never counts as a title.
        case R.id.share:
            String body = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                body = audioService.getTrackTitle();
                if (body != null && body.length() > 0 &&
                        !body.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, body);
                }
                else {
                    body = "";
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isStream()) {
                    if (body.length() > 0) {
                        body += " ";
                    }
                    body += audioItem.url;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1) {
                body = getNowPlayingText(playlist.currentItem());
            }
            if (body.length() == 0) {
                body = getString(R.string.listening_to, AppDefaults.appName(Audio271255.this, defaultAccentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(shareIntent);
            retVal = true;
            break;
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Undoes onStart: the binds and the four receivers. Unsaved playlist changes are saved unless
     * the manager is already saving.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio271255_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind still waiting for its connection is unbound too, which is why serviceStarting is
        // tested.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; a null seekBar also ends
        // the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the services and registers the receivers that onStop removes. serviceStarting prevents
     * a second bind while one is pending.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent serviceIntent = new Intent("com.pririlio.lagu.malaysia.music.audio.action.START", null,
                        Audio271255.this, AudioService.class);
                serviceIntent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service when needed; the START action and player
                // type 0 travel in the bind intent.
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            // The cache service is bound on each start while unbound; its connection callback
            // loads the cache and runs a refresh task.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and sets it to null, so each start and stop pair registers it once.
            IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED");
            filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.pririlio.lagu.malaysia.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar up to date with whatever the service was doing while the screen was
        // stopped.
        updateSeekBar();
    }

    /**
     * Reacts to cache broadcasts. LOADED reruns the reconciliation, and the other actions play a
     * track when their AUTOPLAY extra is true.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheRefreshTask = new CacheRefreshTask();
                cacheRefreshTask.activity = Audio271255.this;
                cacheRefreshTask.execute();
            }
            // A track downloaded for "download and play" starts once its copy is in the cache.
            else if (playlist != null && intent.getBooleanExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false)) {
                // The FROM_URI url is mapped back to a list position; a url that isn't in the list
                // does nothing.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.STATE");
                    intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                    // Each state sets the buttons, the blink and the progress, and the list is
                    // redrawn afterwards so the row states follow.
                    switch (PlaybackState.valueOf(state)) {
                    // Preparing resets progress to 0:00 and already shows the pause button before
                    // the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets the progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused leaves the progress as it is and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    if ("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED".equals(action)) {
                        // Position updates are dropped while seekBar is null; updateSeekBar or the
                        // Stopped case sets it.
                        if (seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormat.format(seekPosition));
                        }
                    } else {
                        // Empty text shows no_track. Non-empty text is blanked when the service is
                        // stopped and the title isn't already no_track. For example, a stopped
                        // service sending Song while the title reads Song leaves an empty title.
                        if ("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String statusText = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.NOW_PLAYING_TEXT");
                            String noTrack = getString(R.string.no_track);
                            if (statusText != null && statusText.length() != 0) {
                                if (audioService != null &&
                                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                                        Audio271255.this.statusText != null &&
                                        !Audio271255.this.statusText.equals(noTrack)) {
                                    statusText = "";
                                }
                            }
                            else {
                                statusText = noTrack;
                            }
                            setTrackTitle(statusText);
                        } else {
                            // Error broadcasts show their message in the title line; TRACK_CHANGED
                            // is registered but leads to no change here.
                            if (!"com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED".equals(action) &&
                                    "com.pririlio.lagu.malaysia.music.broadcast.ERROR".equals(action)) {
                                String errorMessage =
                                        intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current playlist with
     * the persisted modes, hand it to the service and rebuild the list. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service gets the new list only if it
                // has none or held the old one.
                boolean playPlaylist = audioService != null ?
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist)) : false;

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271255_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list is assigned before restorePlaylistState runs, because that
                    // method compares against this field.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistState(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once. The expanded branch below doesn't save,
                    // since expandPlaylist sends SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service starts the blink, as it does on a fresh bind.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else {
                if ("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // With no saved copy, the manager builds the list from resources.
                    expandPlaylist();
                }
                else {
                    if ("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean playPlaylist = audioService != null ?
                                (audioService.getPlaylist() == null ||
                                 audioService.getPlaylist().isSameAs(playlist)) : false;

                        RepeatMode repeatMode = getRepeatMode();
                        ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio271255_PlaylistManager.
                                                    getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            restorePlaylistState(playlist);
                            setupAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (playPlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        // Ends the spinner whether or not a playlist came back.
                        stopRefreshAnimation();
                    } else {
                        if (!"com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                                "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusName = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                // valueOf throws on an unknown status name; only ERROR_EXPANDING
                                // has an effect.
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                                switch (playlistStatus) {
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
            }
        }
    }

    /**
     * Publishes the current playlist to the manager's static slot and asks the manager to write it
     * to the JSON file. setCurrentPlaylist comes before startService so that the manager sees this
     * list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.action.SAVE", null,
                Audio271255.this, Audio271255_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271255_playlist.json");
        Audio271255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a share line for one item: the title, then artist, album and year in parentheses
     * joined by commas with empty ones skipped, then the url for a stream. For example, title
     * Song, artist Band and year 1999 give Song (Band, 1999), and an album alone gives Song
     * (Album). Without a title the url alone is used and nothing is added. The text is wrapped in
     * listening_to, and the result is empty for a null item or when there is neither title nor
     * url.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String metadataText = "";
        if (audioItem != null) {
            metadataText = audioItem.title;
            if (metadataText == null || metadataText.length() <= 0) {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    metadataText = audioItem.url;
                }
                else {
                    metadataText = "";
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    metadataText += " (";
                    if (hasArtist) {
                        metadataText += artist;
                        if (hasAlbum) {
                            metadataText += ", " + album;
                        }
                        if (hasYear) {
                            metadataText += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            metadataText += album;
                            if (hasYear) {
                                metadataText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                metadataText += year;
                            }
                        }
                    }
                    metadataText += ")";
                }
                if (audioItem.isStream()) {
                    if (metadataText.length() > 0)
                        metadataText += " ";
                    metadataText += audioItem.url;
                }
            }
        }

        return metadataText.length() > 0 ? getString(R.string.listening_to, metadataText) : "";
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether anything
     * changed. Downloaded flags are cleared when policy doesn't keep downloads or the file is
     * gone, and queued items are downloaded when policy allows. With a service present, the
     * PLAYING and STREAMING marks are moved to the track the service is actually on.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; every field access goes through it.
         */
        Audio271255 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // CachePolicy decides whether downloads are kept and whether queued items start
                // automatically.
                boolean keepDownloads = CachePolicy.keepCache();
                boolean autoDownloadQueuedItems = CachePolicy.downloadQueued();

                if (activity.audioService != null) {
                    boolean sameAsServicePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the lists differ, items are matched against AudioItem.empty(), and
                    // sameAsServicePlaylist already keeps every item from counting as current.
                    AudioItem serviceAudioItem = sameAsServicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early once the task is cancelled, as onStop does; changes already made
                    // remain.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(serviceAudioItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A download survives only when policy keeps downloads and its
                                    // file still exists at getFilePath.
                                    boolean keep = keepDownloads;
                                    if (keep) {
                                        keep = activity.audioCacheService != null &&
                                                url != null && url.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(url)).exists();
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when they are downloadable and
                                // not live.
                                if (autoDownloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.download(
                                            audioItem.url, false, false);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                                 state == CacheItem.CacheState.STREAMING) {
                                        if (!sameAsServicePlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setState(
                                                    url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's live state; this runs even when the url has no cache
                            // entry.
                            if (sameAsServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keep = keepDownloads;
                                    if (keep) {
                                        keep = activity.audioCacheService != null &&
                                                url != null && url.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(url)).exists();
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setDownloaded(url, false);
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

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a task that wasn't cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Swaps the refresh item for a progress view. If the menu isn't built yet, the request is kept
     * in startProgressWhenReady and onCreateOptionsMenu completes it.
     */
    private void startRefreshAnimation()
    {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Restores the normal refresh icon and drops any stored request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar from the service's state. It is enabled only while the service plays
     * this playlist, its max is the duration, and the current and total times come from the
     * position and duration. While playing, a once-a-second progressUpdater is started. A position
     * or duration of -1 shows 0:00, and a user drag seeks the service only when it plays this
     * list.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when the cached view is null, which playTrackAt
                    // and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.format(time));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh chain that progressUpdater continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress changes made by code are ignored; only user drags seek and
                        // update the time.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Every second while the service plays, moves the seek bar to the service's position and
     * reposts itself. The chain ends when playback stops, audioService is null or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormat.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
