/*
 * Lists the tracks of one audio playlist, drives playback through a bound AudioService and shows
 * each track's download state from a bound AudioCacheService. The playlist manager service loads
 * or expands the playlist and announces it to PlaylistManagerReceiver, which hands it to the
 * player service and the track list. Player and cache broadcasts then update the title, seek bar,
 * play and pause buttons and list rows, but player broadcasts only while the service plays this
 * screen's playlist. Shuffle and repeat modes live in a shared preferences file and are applied to
 * both the local and the service's playlist. A row's context menu can set the track as a ringtone,
 * notification or alarm sound through chained write-settings and storage permission checks, share
 * a description, manage downloads, or open a track-info dialog fed by a background lookup.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is both of TrackListAdapter's listeners, so refreshTrackList builds the adapter
 * with this instance for row clicks and for row context menus. Button clicks from the music
 * controls come back through onClick.
 */
public class Audio271279 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {

    /**
     * Sound types handed to setAsSound and on to SetRingtoneService. Ringtone and notification use
     * the same numbers as their context-menu group ids. The alarm's menu group is 3, not 4, so for
     * the alarm the menu group and the sound type must be mapped separately.
     */
    private static final int ID_RINGTONE = 1;
    private static final int ID_NOTIFICATION = 2;
    private static final int ID_ALARM = 4;

    /**
     * Ids for the platform's managed dialogs. showDialog builds a dialog once per id through
     * onCreateDialog and calls onPrepareDialog on every show, until removeDialog discards the
     * instance.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes. Both onRequestPermissionsResult and the granted branch of
     * checkStoragePermission map 1, 2 and 3 to the sound types ID_RINGTONE, ID_NOTIFICATION and
     * ID_ALARM.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. Only onActivityResult matches it, and it
     * travels apart from the permission request codes above.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int displayRotation = -1;
    private Playlist playlist;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it, so a recreated dialog opens where the user left it.
     */
    int infoScrollY;
    /**
     * Texts for the info dialog's sections. onPrepareDialog hides a section whose text is null or
     * empty, so an empty string here means that section is not shown.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. The info choice in the context menu sets it, a finished or
     * cancelled lookup clears it, and it is saved as a parcelable across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. It is kept so that cancelling the progress dialog and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    View infoDialogView;
    /**
     * URL compared by isDifferentFromLastBad. A live stream whose URL equals it skips the network
     * lookup and shows its info at once. It is volatile, so a write from any thread is visible to
     * the main thread, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be on screen. The OK button and cancelling clear it,
     * and onPrepareDialog fills the dialog only while it is set. onCreate also uses it to pick a
     * maximum age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    private CacheSession cacheListener;
    /**
     * Set when showRefreshIndicator runs before the options menu exists. onCreateOptionsMenu then
     * replays the spinner. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set only when the playlist
     * comes from resources that Playlist.hasResources accepts.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.hasResources for this screen's track arrays. It decides between loading
     * and building the playlist in onCreate, whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts the first track and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The refresh item, or null while the menu is not built or has no refresh item. The progress
     * spinner is shown as this item's action view.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation and compared with the no_track text when playback stops.
     */
    private String statusText;
    /**
     * The current cache sync pass. onStop cancels it; the cache connection and the cache LOADED
     * broadcast replace it with a new pass.
     */
    private CacheSyncTask cacheTask;

    /**
     * Gates for the row context menu. onCreateItemContextMenu reads each one to decide whether to
     * add its entry, and onContextItemSelected reads it again before acting, so turning one off
     * removes both the entry and its action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps a share action, shown always with its icon, or drops
     * it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Request code and list position of a sound change waiting on a permission. -1 in both means
     * none is pending. Every refusal, cancel and permission result resets both, and
     * onActivityResult continues only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Visibility that the blink runnable applies on its next tick. Each tick flips it, so the
     * current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread with no looper argument, so it posts to the
     * main looper. Lookup results are routed through it before they touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    private static boolean autoPlayEnabled = true;

    /**
     * serviceBindRequested turns true as soon as bindService is called; serviceBound only turns
     * true once the connection arrives. onStart and playTrackAt check them to avoid a second bind
     * while one is pending, and onStop unbinds when either is set.
     */
    private AudioService playerService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Cache service and its bound flag. Calls to cacheService are preferred when it is set;
     * otherwise download and delete requests go out as service intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Tint for controls that are on and for controls that are off. applyThemeColors replaces both
     * from the toolbar theme or the toolbar swatch, so the values set here only hold until
     * onCreate ends.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Each receiver is registered in onStart only when its field is null, then unregistered and
     * nulled in onStop. A start and stop pair therefore registers each receiver exactly once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Last toolbar color received, also used as the controls' background.
     */
    private int toolbarColor;

    /**
     * 0xffffffff is -1 as a Java int, so onCreate's check for -1 is true on first creation and
     * replaces this value with the app's accent color. The share paths pass it to
     * AppDefaults.appName.
     */
    int defaultColor=0xffffffff;


    /**
     * Connection to the player service. It is bound in onStart, or from playTrackAt when the flag
     * is clear, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service object, brings the seek bar and blink state up to date, makes this
        // screen and the service agree on a playlist, and redraws the shuffle and repeat icons
        // from the stored preferences rather than from the service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so this activity calls the
            // service's methods directly.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            playerService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Runs after playerService and serviceBound are set, since updateSeekBar needs the
            // service to read position and duration.
            updateSeekBar();
            // A service already paused starts the time label blinking, whichever playlist it
            // holds.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // A service without tracks takes this screen's list. A service already on a list that
            // isSameAs this one keeps its own instance, and the screen and adapter switch to that
            // object, so both see one current index and playback state. A service on another list
            // is left alone.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that arrived before the connection starts the first track now that the
                // service can take it.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The icons follow the preferences, so a mode stored by another screen sharing the
            // preferences file shows here too.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the flag is cleared; playerService keeps its reference until onDestroy nulls it.
        // The next playTrackAt sees the cleared flag and binds again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it loads this screen's cache index and starts a
     * sync pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The cache index file name is fixed per screen, so each screen's downloads are
            // tracked in their own file.
            cacheService.requestCache("Audio271279_cache.dat");
            // The sync task reconciles the cache states with the playlist.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio271279.this;
            cacheTask.execute();
        }

        // The cache reference is kept; callers that check cacheService for null still reach the
        // old object.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so two ticks make one full blink. Each
        // site that stops the timer also sets the label visible, so a stop never leaves it hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds a one-line share text: the title, then the non-empty artist, album and year in
     * parentheses joined by commas, then a stream's URL. Without a title, the URL alone is used.
     * The result is always wrapped in the listening_to string. Example: title Song, empty artist,
     * album Live, year 1999 and not a stream give Song (Live, 1999). A null item, or one with
     * neither title nor URL, formats listening_to with an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A stream's URL is added after the title part with one space. This only happens
                // when there is a title; without one, the branch below uses the URL by itself.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound, reached once write-settings access is known. With storage
     * write permission it calls setAsSound at once; otherwise it asks for the permission. The
     * answer reaches onRequestPermissionsResult, which reads pendingItemId, so the pending fields
     * must stay set until then.
     */
    private void checkStoragePermission(int requestCode, final int itemId) {
        // Stored before any dialog opens, so the rationale dialog's OK button and the permission
        // result can find this request.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, as after an earlier refusal,
            // the rationale dialog comes first. OK requests the permission; any other button, or
            // cancelling, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, which equals requestCode unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio271279.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Already granted: request codes 1, 2 and 3 become sound types ID_RINGTONE,
            // ID_NOTIFICATION and ID_ALARM, and the pending request is cleared. Any other code
            // just clears the request.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_STORAGE_RINGTONE:
                    setAsSound(itemId, ID_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION:
                    setAsSound(itemId, ID_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_STORAGE_ALARM:
                    setAsSound(itemId, ID_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, no older than
     * maxAgeMillis. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.LOAD", null, this,
                Audio271279_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271279_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a lookup. The task and item are dropped at once, so onSaveInstanceState no longer saves
     * the item. Then, on the main thread, the progress dialog is removed, the info fields are
     * filled and the info dialog is shown. Artist, album and year are emptied here, so only the
     * title, the status block and the description can show.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // A null result, or one identical to TrackResult.empty(), keeps just the
                    // item's title and an empty status block. Otherwise a non-empty name goes two
                    // line separators below the title. Example: title Radio One and name Morning
                    // Show give Radio One, a blank line, then Morning Show.
                    if (result == null || result == TrackResult.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else {
                        if (result.getName().length() > 0) {
                            infoTitle = item.title + eol + eol + result.getName();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // A non-zero status shows the online status. The remaining lines are
                        // listener counts and bitrate, separated by the platform line separator.
                        infoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields reach the views in onPrepareDialog, which showDialog calls on
                    // every show, including for a dialog built earlier.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * A lookup that got nothing: the failure toast, then the dialog with the item's title and
     * description only. Both are posted, so they run after the current dialog call returns.
     */
    private void showTrackInfoFailed(AudioItem item) {
        if (mainHandler != null) {
            mainHandler.post(new Audio271279_TrackInfoErrorRunnable(this));
            mainHandler.post(new Audio271279_ItemInfoRunnable(this, item));
        }
    }

    /**
     * Empties the info fields and the scroll offset, so nothing from an earlier track remains.
     */
    void clearTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoYear = "";
        infoShoutcast = infoDescription = "";
        infoScrollY = 0;
    }

    /**
     * Drops an info dialog of an earlier track, so the next showDialog builds it anew.
     */
    void dismissTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The screen takes over the shown info: the finished lookup and its item are let go, so no
     * recreation starts the lookup again.
     */
    void releaseTrackInfoLookup() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Sets the shuffle button's tint: the active color for SHUFFLE. SEQUENTIAL, and any other
     * value, sets the shuffle drawable again and tints it with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // Default to sequential
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's, redraws the icon, stores
     * the mode name under PLAYLIST_MODE and toasts a non-empty message. Switching to SHUFFLE
     * reorders the lists at once; switching to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no local playlist, or when
            // sharesTracksWith reports false for it. A list that shares tracks with the local one,
            // already shuffled above, is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesTracksWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // This named file is shared by the shuffle and repeat loaders, unlike the per-activity
        // file that getPreferences gives savePlaybackState. commit writes synchronously, so the
        // next loadShuffleMode sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint, active or inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    // Default to off
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setRepeatMode instead of through
     * the service's playlist. The local playlist, icon and REPEAT_MODE preference then follow, and
     * a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * touching outside goes to the cancel listener, so callers must clear their pending state in
     * both.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
     * service holds this screen's playlist, so playback started elsewhere leaves play showing
     * here. The buttons are looked up on first use and kept.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean shouldShowPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL and for the URL held in lastBadHtml; true for any other. Example: with
     * lastBadHtml null, any non-null URL gives true.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * One Toast is made on first use and reused, so a new message replaces the text on the same
     * toast instead of queueing another. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not write system settings. A dialog explains why, and OK opens the
     * system screen for this package. Its result returns to onActivityResult, which continues into
     * checkStoragePermission with the stored request. Refusing or cancelling clears the pending
     * request.
     */
    private void checkWriteSettingsPermission(int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the system screen open this app's entry directly.
                        intent.setData(Uri.parse("package:" + "com.pririlio.lagu.malaysia.music"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * The view is looked up on first use. A layout without time_total drops the text without an
     * error.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * An argument of -1 means no color was given. The active color then comes from the toolbar
     * theme's primary color, or stays as it was if the attribute is missing. The inactive color
     * starts equal to the active one and becomes the theme's secondary color when a toolbar theme
     * exists. Play, pause, prev, next and the texts get the active color; shuffle and repeat get
     * the inactive one.
     */
    private void applyThemeColors(int passedInActiveColor) {
        if (passedInActiveColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else {
            activeColor = passedInActiveColor;
        }
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.secondaryColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These two icons are reset to the inactive tint whatever their mode, until
        // updateShuffleIcon or updateRepeatIcon runs again.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, an item at itemId, not a live
     * stream, and for ringtones a device with telephony. Each failure shows its own long toast. On
     * success SetRingtoneService receives the item, the playlist's folder and the type, and
     * reports back to SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasItemAt(itemId)) {
                    item = playlist.itemAt(itemId);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String typeString = getSoundTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only ringtones need telephony. A device without a phone radio can still
                        // take notification and alarm sounds.
                        if (!hasTelephony() && type == ID_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = getSoundTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use and kept; the blink runnable and the stop paths use the
     * same field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor, gives the service the whole playlist and starts playback at position
     * with an explicit play intent. Nothing past the cursor move happens when the adapter has no
     * item there or playerService is null. Dropping trackTitleView makes updateSeekBar look it up
     * again and show the new track's title.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                playerService.setAutoPlay(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this,
                        playerService.getClass());
                intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // Reached when playerService is still set but the connection flag is clear, as
                // after onServiceDisconnected or onStop. The play intent doubles as the bind
                // intent, and the new connection runs updateSeekBar.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Lower-cases the joined text, which gives audio_event.
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Gives a sound type's label for toasts. Any value other than ID_RINGTONE, ID_NOTIFICATION or
     * ID_ALARM throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeLabel(int type) {
        String typeString = null;
        switch (type) {
            case ID_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case ID_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case ID_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it survives recreation
     * and the Stopped handling can compare it with no_track.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays inside the manager service. An
     * expander with this screen's key, stored modes and class name, but without resources, becomes
     * the manager's current playlist; the array ids travel as extras, and the expanded list is
     * saved to the same JSON file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271279_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271279/playlist_754331_633959_271279";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio271279_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271279_track_files);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271279_track_titles);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271279_track_descriptions);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271279_track_types);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271279_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Puts playlist into the list. The first call creates the adapter with this activity as click
     * and menu listener; later calls only swap the playlist. The list then scrolls to the row
     * savePlaybackState stored, or row 0 if none was stored.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio271279));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }
            // A waiting refresh is handled only once both the playlist and the service exist;
            // otherwise the flag stays set for onServiceConnected.
            if (pendingPlaylistRefresh && playlist != null && playerService != null) {
                boolean playlistsSameId = playlist.isSameAs(playerService.getPlaylist());
                // Playback restarts from the first row when the service says it should restart, or
                // when it is paused on a list that is not isSameAs this one.
                if (playerService.shouldRestart() ||
                        (playerService.isPaused() && !playlistsSameId)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared file, with OFF when the key is absent. Enum.valueOf either
     * returns a constant or throws IllegalArgumentException for an unknown stored name. So the
     * fallbacks below run only if no preferences object comes back, and then they prefer the local
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (playerService != null) {
                    repeatMode = playerService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for PLAYLIST_MODE: a missing key gives SEQUENTIAL, an unknown name
     * throws, and the local playlist, service and SEQUENTIAL fallbacks apply only without a
     * preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (playerService != null) {
                    shuffleMode = playerService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, and the playlist's playback state and current index, in
     * this activity's own preferences. Nothing is stored before the layout manager exists.
     * refreshTrackList reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list or one tall row, and that is stored as 0.
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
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
     * True only when both objects exist and the service's playlist isSameAs this screen's. Most
     * reactions to the service are gated on it, so playback of another screen's list does not
     * drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playerService != null && playlist != null &&
                playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings is granted at install time, so true is returned.
     * From M on the user grants it on a system screen, and Settings.System.canWrite reports
     * whether they did.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a device that reports
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Before the menu exists the
     * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removing the action view brings back the plain refresh icon. The deferred flag is cleared
     * either way, so a menu built later shows no spinner.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Polls the service once a second while it reports playing, reposting itself on the seek bar.
     * It ends by itself at the first run where the service is null, the seek bar is gone or
     * playback is not running. A position of -1 sets progress -1, which the bar clamps to 0, and
     * the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The bar is looked up on every call, since onStop nulls it. It is enabled only while the
     * service plays this screen's playlist. Then its max is the track duration, progress and both
     * time labels follow the service with -1 shown as 0:00, polling starts while playing, and user
     * drags seek. With no track loaded the bar stays enabled and is reset to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.isTrackLoaded()) {
                    seekBar.setMax(playerService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call, so only one listener is ever
                // attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set by code also calls this with fromUser false and is ignored.
                        // The playlist check is repeated because the service may have switched
                        // lists after the listener was set; the time label still follows the drag
                        // either way.
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseVisibility(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist through its static current-playlist slot, which is set just
     * before the save intent starts, and writes it to this screen's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.SAVE", null, this,
                Audio271279_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271279_playlist.json");
        Audio271279_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the player service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list, and a service without a playlist simply
        // receives the new one. Otherwise, unless the service's list matches playlist, it must be
        // isSameAs the new list or the method returns without handing the list over. At both
        // receiver call sites playlist already is newPlaylist, so both checks compare the
        // service's list with the new one.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while the item at that index still
                    // matches the service's current item. Otherwise the current item is looked up
                    // in the new list, first as an item and then by URL. An index of -1 (not
                    // found, or no current item) fails hasItemAt, so the new list keeps its own
                    // index.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index),
                            playerService.getCurrentItem())) {
                        AudioItem audioItem = playerService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.hasItemAt(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and controls show what
                // the player is really doing.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row plays
     * through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action, and
     * onContextItemSelected decodes both. Groups are 6 for info, only when the row has an item; 1
     * for ringtone, only with telephony; 2 for notification; 3 for alarm; 4 for share.
     * addPlaybackItems adds the rest. A position the playlist lacks gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.hasItemAt(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            TrackListAdapter.addPlaybackItems(menu, position);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker, with the key material, whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, the flow goes on to the storage check with the stored position. Without access, the
     * pending request is dropped. Every request code also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    checkStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music controls by view id. Play, pause and stop go to the service as intents;
     * prev and next work without a service on this list; shuffle and repeat change the stored
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play gives this screen's playlist to the service and starts at the local cursor, or
            // at 0 without a playlist, with player type 0. Without a service the click does
            // nothing.
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this list it changes tracks itself. Otherwise only the
                // local cursor moves, and the list redraws to show it, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getPrevAction(), null, this,
                            playerService.getClass()));
                }
                else {
                    if (playlist != null) {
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
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this,
                            playerService.getClass()));
                }
                else {
                    if (playlist != null) {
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
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle starts from the stored preference, not the playlist's field, so it
                // stays correct even before a playlist exists.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes entries from onCreateItemContextMenu: the item id is the position and the group id
     * the action. An id of -1, and any group not listed, goes to super. The three sound groups
     * check canWriteSettings first: with access the storage check runs at once, otherwise the
     * write-settings explanation comes first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case ID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSIONS_REQUEST_STORAGE_RINGTONE, position);
                        }
                        else {
                            checkWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case ID_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSIONS_REQUEST_STORAGE_NOTIFICATION, position);
                        }
                        else {
                            checkWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                // The alarm's group is 3, while its request code is
                // PERMISSIONS_REQUEST_STORAGE_ALARM and its sound type ID_ALARM (4).
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSIONS_REQUEST_STORAGE_ALARM, position);
                        }
                        else {
                            checkWriteSettingsPermission(PERMISSIONS_REQUEST_STORAGE_ALARM, position);
                        }
                    }
                    break;
                // Shares describeItem's text as plain text through ACTION_SEND, falling back to
                // listening_to with the app's name when the text is empty. A missing playlist or
                // item shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    String title =  AppDefaults.appName(this, defaultColor);
                                    text = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // This only records the item and opens the progress dialog. The lookup starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and play. A bound cache service is called directly; otherwise the cache
                // service is started with a DOWNLOAD intent carrying AUTOPLAY true, which
                // AudioCacheServiceReceiver acts on when a cache broadcast carries that flag. Live
                // streams and items that are not isDownloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // The same as group 11 without autoplay. The download is only queued, and nothing
                // plays when it finishes.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback, so the choice is ignored while unbound.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, like a row click.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, and stop in group 17, act only when the service holds this list and
                // isPlayableAt is true for the row; otherwise the choice is ignored.
                case 16:
                    if (playerService != null && playlist != null) {
                        boolean selectedCurrentTrack = playlist.isSameAs(playerService.getPlaylist())
                                && playlist.isPlayableAt(position);
                        if (selectedCurrentTrack) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            startService(new Intent(playerService.getPauseAction(), null, this,
                                    playerService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null) {
                        boolean selectedCurrentTrack = playlist.isSameAs(playerService.getPlaylist())
                                && playlist.isPlayableAt(position);
                        if (selectedCurrentTrack) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            startService(new Intent(playerService.getStopAction(), null, this,
                                    playerService.getClass()));
                        }
                    }
                    break;
                // Restart from the beginning. For the list the service holds, the service seeks to
                // 0 and the cache's saved progress for the row is reset. For any other list only
                // the saved progress is reset. The rows redraw only when something changed.
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean selectedCurrentTrack = playlist.isSameAs(playerService.getPlaylist())
                                && playlist.isPlayableAt(position);
                        boolean stateChanged = false;
                        if (selectedCurrentTrack) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            stateChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                            stateChanged = true;
                        }
                        if (stateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached copy, through the bound service or else a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the controls and the list, restores the saved dialog and menu state, then picks the
     * playlist's source. Binding and receivers wait for onStart, so results of the load started
     * here arrive once PlaylistManagerReceiver is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gettingTrackInfo = false;
        setToolbarTitle(R.string.Audio271279_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(NO_ID) keeps the inflated
        // root's own id, so later lookups of music_controls find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // This activity receives every control click through onClick; buttons missing from the
        // layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True on first creation, since 0xffffffff equals -1.
        if (defaultColor == -1) {
            defaultColor = AppDefaults.accentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup or info dialog open before recreation counts as getting track info, and
            // that lowers the playlist load's maximum age to 0 below.
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // A load starts only when the manager is idle; while it is loading or expanding, the
        // screen waits for its broadcast.
        if (!Audio271279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResources(this, R.array.Audio271279_track_types,
                    R.array.Audio271279_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load asks for a maximum age of 86400000, or 0 while track info is being
                // fetched or shown.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000 : 0;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Without expandable resources the playlist is built here from the resource arrays
                // and shown at once. No manager service is involved and no refresh item is kept.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio271279/playlist_754331_633959_271279";
                expander = expander.withResources(this,
                        R.array.Audio271279_track_files,
                        R.array.Audio271279_track_titles,
                        R.array.Audio271279_track_descriptions,
                        R.array.Audio271279_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is worked out again; after
            // recreation the restored value stands. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this, R.array.Audio271279_track_types,
                        R.array.Audio271279_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271279_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager =(WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors for now; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Builds a dialog the first time an id is shown after a removeDialog. The info dialog keeps
     * its inflated view in infoDialogView for onPrepareDialog to fill, and both ways of closing it
     * clear showingTrackInfo. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next request builds a fresh one. Without a running task the dialog just
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With a refresh item kept, a spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer and any running lookup so neither touches this activity afterwards,
     * and drops the service reference. Unbinding already happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkHandler.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
    }

    /**
     * Handles the options menu. Entries that set result stop here; the rest also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The list position is saved first, so refreshTrackList scrolls back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String text = "";
                // The service's loaded track comes first: its title unless it is the no_track
                // text, then a stream's URL after a space. Otherwise the local playlist's current
                // item goes through describeItem.
                if (playerService != null && playerService.isTrackLoaded()) {
                    String title = playerService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    text = describeItem(playlist.currentItem());
                }
                // With no usable title, the share text is built from the app's name instead.
                if (text.length() == 0) {
                    String title =  AppDefaults.appName(this, defaultColor);
                    text = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
                result = true;
                break;
            // The shuffle choices leave result false, so they also reach super. The repeat choices
            // count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saving on every pause keeps the stored scroll row and playback state current for the next
     * refreshTrackList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the info fields.
     * For the progress dialog it starts the lookup that suits the pending item's kind, or removes
     * the dialog after this call when there is no pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set. An empty title shows track_has_no_title
            // instead of hiding the title.
            if (showingTrackInfo && infoDialogView != null) {
                boolean isVisible = false;
                View headingView = null;
                TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    isVisible = infoTitle != null && infoTitle.length() > 0;
                    if (isVisible) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Heading, divider and text are shown or hidden together. The same pattern repeats
                // for album, year, the status block and the description.
                headingView = infoDialogView.findViewById(R.id.artist_heading);
                View lineView = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                isVisible = infoArtist != null && infoArtist.length() > 0;
                if (isVisible) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                headingView = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                isVisible = infoAlbum != null && infoAlbum.length() > 0;
                if (isVisible) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                headingView = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                isVisible = infoYear != null && infoYear.length() > 0;
                if (isVisible) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                isVisible = infoShoutcast != null && infoShoutcast.length() > 0;
                if (isVisible) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                headingView = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                isVisible = infoDescription != null && infoDescription.length() > 0;
                if (isVisible) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the saved offset is applied after the view has laid out
                            // the description.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean differsFromLastBad = false;
                // Live streams use TrackLookup, unless the URL equals lastBadHtml; then the dialog
                // shows at once with an empty result.
                if (item.streamType.isLive()) {
                    differsFromLastBad = isDifferentFromLastBad(item.url);
                    if (differsFromLastBad) {
                        pendingTrackItem = item;
                        // A found status reaches showTrackInfo through the listener, which also
                        // keeps a failed lookup's page; no data shows the title and description.
                        TrackLookupAndroid callback = new TrackLookupAndroid() {
                            public final void onLookupComplete(String result) {
                                if (result == null) {
                                    showTrackInfoFailed(item);
                                }
                            }
                            public final boolean onLocalLookupComplete(String results) {
                                return false;
                            }
                        };
                        TrackLookup lookup = new TrackLookup(callback);
                        lookup.setListener(new Audio271279_TrackLookupListener(this, item));
                        infoTask = lookup;
                        lookup.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    // The tags arrive as "title=..:artist=..:album=..:year=.."; null when the file
                    // could not be read.
                    final TrackLookupAndroid callback = new TrackLookupAndroid() {
                        public final void onLookupComplete(String result) {
                            if (result == null) {
                                showTrackInfoFailed(item);
                                return;
                            }
                            new Audio271279_TrackInfoCallback(Audio271279.this, item).onTrackInfo(TrackInfo.fromTags(result, item));
                        }
                        public final boolean onLocalLookupComplete(String results) {
                            return false;
                        }
                    };
                    // Bundled files are read from the app's assets, under the playlist's folder
                    // when it has a non-empty one. Example: folder music and URL a.mp3 open
                    // music/a.mp3.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup and falls back to the
                            // info dialog with only the title and description. It is posted, so it
                            // runs after this prepare call.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other item is read over the network from its URL by
                        // RemoteMetadataTask.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // No pending item, for example after a cancel: the dialog is removed by a post,
                // which runs after this prepare call and the show that follows it.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries that match the stored shuffle and repeat modes
     * are checked; an unexpected repeat value checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleMode = submenu.findItem((loadShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Calls setAsSound with the stored position only when the first result is a grant. An empty
     * result array, as when the request is interrupted, counts as a refusal. Unknown codes go to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, ID_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, ID_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, ID_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, so a late second answer has no position
        // to act on.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * On return to the screen, an expandable playlist refreshes the ad and resyncs from the
     * manager's last status: after an expansion it expands again, after a save it reloads the file
     * no older than 86400000. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio271279_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the info fields, the spinner and menu flags and the title
     * text for onCreate to read. The scroll offset is read from the live view only while the info
     * dialog is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player and cache services, registers the four receivers and
     * updates the seek bar. Everything here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        boolean bound = false;
        // The player service is bound only once per start: serviceBindRequested blocks a second
        // bindService while the first connection is pending.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                bound = true;
            }
        }
        if (bound) {
            Intent intent = new Intent("com.pririlio.lagu.malaysia.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not bound yet; its connection starts a sync
        // pass.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Registered at run time, these receivers hear broadcasts only between onStart and onStop,
        // so anything sent while stopped is missed and onStart's updateSeekBar catches up.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Brings the seek bar up to date in case the service is already connected.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the sync pass, unbinds both services, unregisters the receivers, drops cached views
     * and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable &&
                !Audio271279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only the request was made: after bindService the connection stays
        // registered until unbindService, whether or not it has connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and the state handlers look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * A toolbar color of -1 leaves the controls background alone. The swatch is always passed on,
     * and a swatch of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatch) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(
                    R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync it into the service and redraw the list and icons. LOADED also saves
     * it and updates the seek bar and blinking; EXPANDED hides the spinner. NOT_LOADED falls back
     * to expanding, and SAVED needs nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. The service takes the new list
                // afterwards if it had no list, or if its list was the one this screen showed.
                boolean restartPlayer = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio271279_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded file carried, so the
                    // preferences win over the saved playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    if (restartPlayer) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (playerService != null && isPlayingCurrentPlaylist()) {
                        if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from resources, and PLAYLIST_EXPANDED
                // follows through this receiver.
                expandPlaylist();
            }
            else if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayer = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio271279_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (restartPlayer) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                hideRefreshIndicator();
            }
            else if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING is acted on, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache index LOADED after the connection replaced the one the sync task saw.
            if ("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio271279.this;
                cacheTask.execute();
            }
            // A track downloaded for "download and play" starts once its copy is in the cache.
            else if (playlist != null && intent.getBooleanExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false)) {
                // A URL that is not in this playlist gives -1, and nothing plays.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates. Each broadcast is ignored unless the service plays
     * this screen's playlist, so another screen's player never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.STATE");
                    intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, shows pause before sound starts, stops
                        // blinking and resets progress and time.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getTrackTitle());
                            }

                            updatePlayPauseVisibility(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing syncs the seek bar, which also starts the one-second polling,
                        // and ends any blinking.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time label blinking.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        // Stopped resets the position, shows play and ends blinking. The title is
                        // cleared unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows redraw after every state change, so they reflect the player's new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives while the player is
                    // stopped blanks the title instead, unless the title already shows no_track.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    }
                    else {
                        if (playerService != null) {
                            AudioService.PlaybackState state = playerService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        titleText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(titleText);
                }
                else if ("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.pririlio.lagu.malaysia.music.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a broadcast without one
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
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
     * Background pass that reconciles cache entries with the playlist and the player. A downloaded
     * entry whose file is gone is marked not downloaded. With a player service, queued entries are
     * downloaded again when the policy allows, playing or streaming entries other than the current
     * item become STOPPED, and the current item takes STREAMING, PLAYING or PAUSED. The list
     * redraws only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by whoever creates the task, before execute; every field the pass reads comes
         * through it.
         */
        Audio271279 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When keepCache is false, the file check below is skipped and every downloaded
                // entry is marked not downloaded.
                boolean deleteEnabled = CachePolicy.keepCache();
                boolean queueEnabled = CachePolicy.downloadQueued();
                if (activity.playerService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead,
                    // and each use of matchesCurrent is also guarded by playing.
                    AudioItem currentItem = playing ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on each row lets onStop's cancel end the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean matchesCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays marked only when deleting is
                                    // enabled, its URL is non-empty and the file exists at the
                                    // cache service's path.
                                    boolean exists = deleteEnabled && (activity.cacheService != null && url != null && url.length() > 0);
                                    if (exists) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again only when the policy allows
                                // it and the item is downloadable and not live.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming entry keeps its state only while the
                                    // service plays this list and the entry is the current item.
                                    if (!playing || !matchesCurrent) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the player whether or not the
                            // entry was found in the cache above. A stopped player leaves it
                            // unchanged.
                            if (playing && matchesCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded-file check runs; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = deleteEnabled && (activity.cacheService != null && url != null && url.length() > 0);
                                    if (exists) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(url, false);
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
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // Runs on the main thread; the list redraws only when the pass reports a change and
            // the task was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
