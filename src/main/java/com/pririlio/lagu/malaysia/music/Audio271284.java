/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat,
 * seek bar) and drives playback by binding to AudioService and sending it intents. The playlist is
 * either built at once from array resources or, when expandable, loaded or expanded by
 * Audio271284_PlaylistManager, which hands the list back through its static getter once its
 * broadcast arrives. The fields playlist, audioService and audioCacheService are set by the
 * service connections and receivers and are shared by every handler, so most steps first check
 * them for null. onStart binds the two services and registers the receivers, and onStop saves the
 * list, unbinds and unregisters, so the handlers only act between those two calls. A row's context
 * menu leads to ringtone setting through a write-settings then storage permission chain, sharing,
 * cache downloads and a track-info lookup. MetadataSyncTask then brings the cache service's
 * entries in line with the list and the player.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * context-menu listener, so row taps and menu entries all come back into this class.
 */
public class Audio271284 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it or starts its lookup on every showing.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Used both as runtime-permission request codes and as the value kept in pendingRequestCode;
     * onRequestPermissionsResult and requestStoragePermission map 1, 2 and 3 to the ringtone,
     * notification and alarm sound types.
     */
    private static final int REQUEST_SET_ITEM_AS_RINGTONE = 1;
    private static final int REQUEST_SET_ITEM_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ITEM_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from 1 to 3 so
     * onActivityResult can tell this return from the permission results.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids: the group picks the action in onContextItemSelected and the item id
     * carries the row position. Groups 1, 2, 3, 4 and 6 are added by onCreateItemContextMenu
     * itself.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_PLAY_NOW = 11;
    private static final int GROUP_CACHE_QUEUE = 12;
    private static final int GROUP_CACHE_REMOVE = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY_ITEM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_MARK_AS_UNPLAYED = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set true when the framework asks for a retained non-configuration instance and back to false
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner should appear once the options menu item exists;
     * showRefreshAction sets it while refreshMenuItem is still null, onCreateOptionsMenu acts on
     * it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set when the list can be expanded
     * from resources.
     */
    private boolean needRefreshAction;
    /**
     * True when the track type and file arrays exist, which routes the list through the playlist
     * manager; it also decides whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is meant to be up; the dialog's OK and cancel clear it, and
     * onCreate uses it to choose a fresh load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up; it is saved as a parcelable, so a recreated activity
     * still has it when onPrepareDialog runs again.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup task in progress; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose lookup returned nothing, or null. isNewBadHtml compares
     * against it, so the same failing stream goes straight to empty info, and it is kept in the
     * saved state.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog; onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    /**
     * Vertical scroll offset of the info dialog, saved and restored so a rotation keeps the
     * reader's place.
     */
    int infoScrollY;
    /**
     * Texts for the info dialog sections; onPrepareDialog hides any section whose text is null or
     * empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private int toolbarColor;
    /**
     * When true, the next service connection or refreshList starts the first track and then clears
     * the flag; onCreate sets it false.
     */
    private boolean refreshOnConnect;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no-track string when playback stops.
     */
    private String statusText;
    /**
     * Set when the player connection arrives and nulled in onDestroy; a disconnect leaves it as it
     * is and only clears serviceBound.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheMonitor;
    /**
     * Views are looked up lazily and cached; titleView and seekBar are nulled in onStop so they
     * are found again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * -1 means not chosen yet; onCreate replaces it with the app's accent color, which the share
     * text uses with the app name.
     */
    int defaultSwatchColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar: activeTint for enabled controls and inactiveTint for shuffle and
     * repeat when off; applyThemeColors overwrites both from the theme.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBinding marks a bindService call whose connection may not have arrived; onStart
     * checks both flags to avoid binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the row context-menu entries and the share action; onContextItemSelected checks
     * the same flags again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Carry a ringtone request across the permission and settings screens; -1 means none is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position paired with pendingRequestCode; -1 means none.
     */
    private int pendingPosition = -1;
    /**
     * Visibility the current-time view takes on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it update the views on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is non-null only while registered: onStart registers it and onStop unregisters
     * and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The single sync run being kept; startMetadataSync cancels it before replacing it and onStop
     * cancels it.
     */
    private MetadataSyncTask metadataTask;

    /**
     * Once connected, a non-empty service list that isSameAs ours is adopted as our own object, so
     * both sides share its index and state. A different non-empty list in the service is left
     * alone, and a missing or empty one is replaced by ours.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be this app's ServiceBinder. The service reference is read once per
            // connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar is brought up to date with the service first, so times and buttons are
            // right before the list work below.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off, so handing the list over does not start
                        // playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending request to start playback is served now that the service exists, and
                // then dropped.
                if (refreshOnConnect) {
                    playTrackAt(0);
                    refreshOnConnect = false;
                }
            }
            // Shuffle and repeat icons are set from the stored modes, which now agree with the
            // service.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value, so handlers still
            // null-check it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The index is loaded as soon as the connection exists so later cache lookups find
            // entries, and the sync task reconciles it with the list. The file name is specific to
            // this activity.
            audioCacheService.requestCache("Audio271284_cache.dat");
            startMetadataSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The monitor is dropped together with the binding.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so with the starting value false
            // the first tick hides the time and the next shows it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends by
     * itself after pause or stop; updateSeekBar starts it.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, then wraps it in
     * the listening_to string. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)"; album "B" and year "2001" with no artist give "Song (B, 2001)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String npText = "";

        if (audioItem != null) {
            npText = audioItem.title;
            if (npText != null && npText.length() > 0) {
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    npText += " (";
                    if (haveArtist) {
                        npText += artist;
                        if (haveAlbum) {
                            npText += ", " + album;
                        }
                        if (haveYear) {
                            npText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        npText += album;
                        if (haveYear) {
                            npText += ", " + year;
                        }
                    } else if (haveYear) {
                        npText += year;
                    }
                    npText += ")";
                }
                // A stream also gets its url, after a space: "Song (A) " followed by the url.
                if (audioItem.isStream()) {
                    if (npText.length() > 0) {
                        npText += " ";
                    }
                    npText += audioItem.url;
                }
            } else {
                // With no title, the url alone is used, without artist, album or year; with
                // neither, the text is empty.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    npText = audioItem.url;
                } else {
                    npText = "";
                }
            }
        }

        // The result is always the formatted string, so an empty npText still yields the
        // template's own text.
        return getString(R.string.listening_to, npText);
    }

    /**
     * Storage step of the ringtone chain, reached once write-settings access is confirmed.
     * pendingPosition holds the row position here, and the result handlers pass it back as the
     * position. The request code doubles as the permission request code, so only 1 to 3 reach
     * setAsRingtoneOrSound.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Storage already granted: act at once. Otherwise ask, showing the reason first if the
        // system says a rationale is due.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with pendingRequestCode as its
                                // request code, and the answer comes back in
                                // onRequestPermissionsResult; Cancel, other buttons and back clear
                                // the pending pair so nothing is left waiting.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio271284.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // No permission callback follows on this path, so the request code is mapped to its
            // sound type here and the pending pair is cleared right after.
            switch (requestCode) {
                case REQUEST_SET_ITEM_AS_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_ITEM_AS_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ITEM_AS_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the age limit in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.action.LOAD", null,
                this, Audio271284_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271284_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup ends. It clears the task state and posts the rest to the main-thread
     * handler, where it drops the progress dialog, fills the info fields and shows the info
     * dialog, which onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem queryItem, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A null result or the shared empty() result (compared by identity) shows only
                    // the item's title, with no stream status.
                    if (result == null || result == TrackResult.empty()) {
                        infoTitle = queryItem.title;
                        infoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        // A non-empty name is added under the title after a blank line: title
                        // "Live", name "Radio X" gives "Live", an empty line, then "Radio X".
                        if (result.getName().length() > 0) {
                            infoTitle = queryItem.title + br + br + result.getName();
                        } else {
                            infoTitle = queryItem.title;
                        }
                        // A status of 0 shows as offline and any other value as online. The
                        // next lines fill the listener and bitrate strings in that order.
                        infoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + br
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so those sections stay hidden; the
                    // description comes from the item and the scroll starts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = queryItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog if it already exists, and onPrepareDialog puts
                    // these field values into it each time.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(queryItem.url);
                }
            });
        }
    }

    /**
     * Empties the info fields and the scroll offset, so nothing from an earlier track remains.
     */
    void clearTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoYear = infoShoutcast = infoDescription = "";
        infoScrollY = 0;
    }

    /**
     * Drops an info dialog of an earlier track, so the next showDialog builds it anew.
     */
    void dismissTrackInfoDialog() {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * The shown info ends the lookup: the task and its item are let go, so no restore starts it
     * again.
     */
    void releaseTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Sequential mode shows the shuffle icon in the inactive tint; shuffle keeps the current
     * drawable and applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list, then stores it. The service
     * list is reshuffled only when there is no local list or sharesTracksWith reports a different
     * order, so a list whose order already matches is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the local list each time, even if it was shuffled
                // before.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesTracksWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE in a named preferences file, which getShuffleMode reads back;
        // commit writes it synchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active; only the tint tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local list, the icon and the REPEAT_MODE
     * preference that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this activity's list, so playback of
        // another list leaves the play button visible here; exactly one of the two is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and a file on disk at the path the
     * service gives for it.
     */
    private boolean isCacheFilePresent(String audioUri) {
        return audioCacheService != null && audioUri != null && audioUri.length() > 0
                && new File(audioCacheService.getFilePath(audioUri)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // True for any url other than the last failing stream; null is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First link of the chain when the app cannot write system settings. OK opens the system
     * screen for this package under REQUEST_WRITE_SETTINGS, and onActivityResult continues to
     * requestStoragePermission with the pending pair; other answers clear the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pririlio.lagu.malaysia.music"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with both a service and a new list; a service without a list simply receives
        // the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist svrPlaylist = audioService.getPlaylist();
            if (svrPlaylist != null) {
                Playlist.reset();
                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one. When matches holds, the index carry-over below
                // is skipped and only the player state is copied.
                if (!svrPlaylist.matches(playlist)) {
                    // A service list that is neither matching nor the same list leaves the service
                    // untouched, and the method returns before setPlaylist.
                    if (!svrPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is still the one playing. Otherwise
                    // the playing item is looked up in the new list, first as an item and then by
                    // url. Example: the service plays the track that moved from row 3 to row 5, so
                    // indexOf returns 5 and the new list is set to 5.
                    int trackIndex = svrPlaylist.currentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(svrPlaylist.itemAt(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // hasItemAt rules out -1 and indexes past the end, so the new list's own index
                    // stays when no match is found.
                    if (newPlaylist.hasItemAt(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied over, so the new list reports paused or playing
                // like the service does.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the single reused toast gets the new text and
     * is shown again.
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
     * A color of -1 takes the toolbar theme's primary color; inactiveTint then comes from the
     * theme's secondary color for that active tint, or equals activeTint when no toolbar theme
     * attribute is set. Shuffle and repeat get the inactive tint here until updateIndicators sets
     * their real state.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.secondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Runs only with external storage mounted, a list and an item at the position; live streams
     * are refused. The item, the list's folder and the sound type go to SetRingtoneService, which
     * answers with a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.hasItemAt(position)) {
                    audioItem = playlist.itemAt(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local index first, then only when the adapter has that row and the service exists:
     * hands the list over, starts play with the index and binds if not yet bound. Example: tapping
     * row 4 sends TRACK_INDEX 4.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped, so updateSeekBar takes the title from the service
            // again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEvent() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the saved state still holds the
        // text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a playlist from an expander carrying the key, stored modes and class name, and hands
     * it to the manager through its static setter before starting it. The intent names the four
     * track arrays and asks for a save after expanding; the spinner shows until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio271284_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio271284/playlist_754331_633959_271284";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio271284_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio271284_track_files);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio271284_track_titles);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio271284_track_descriptions);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio271284_track_types);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271284_playlist.json");
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls only swap in the current list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio271284));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores the row saved by saveListPosition, 0 if none was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshOnConnect && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts the first track when the service asks for a restart, or when it is paused
                // on a different list; && binds tighter than ||.
                if (audioService.shouldRestart() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshOnConnect = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored value, defaulting to OFF, decides whenever the preferences object exists;
            // valueOf throws on a stored name that is not a RepeatMode. The list and service below
            // are asked only if getSharedPreferences returned null.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pririlio.lagu.malaysia.music.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, wins over
            // the list and the service.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0 so refreshList scrolls to
            // the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // Uses the activity's own preferences file, separate from the named file that holds
            // the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both sides exist and the service holds this same list; most control
        // actions depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime write-settings check, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Visibility is restored after stopping, so a blink stopped while hidden does not
            // leave the time blank.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh icon for a progress view; with no menu item yet, the flag defers it to
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets the seek bar and the time to the start; the total time is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again. It is enabled only while the service plays this list,
     * and then gets max, position and times, starts the 1 s updater when playing, and gets a
     * listener that seeks the service on user drags. Example: duration -1 shows a total of 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag always moves the time text, but only seeks when this list is
                            // the one playing.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current list to the manager through its static setter and asks it to write the
     * JSON file, which it confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.action.SAVE", null,
                this, Audio271284_PlaylistManager.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.FILENAME", "Audio271284_playlist.json");
        Audio271284_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs the sync task once the list and the cache service are both there; it runs again when
     * either arrives later, and a run still going is cancelled first.
     */
    private void startMetadataSync() {
        if (playlist != null && audioCacheService != null) {
            if (metadataTask != null) {
                metadataTask.cancel(true);
            }
            metadataTask = new MetadataSyncTask();
            metadataTask.activity = this;
            metadataTask.execute();
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, as for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads
        // back. A row with no item gets the generic header and no track-info entry.
        if (playlist != null) {
            if (playlist.hasItemAt(position)) {
                AudioItem item = playlist.itemAt(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, the same check setAsRingtoneOrSound
                // makes.
                if (showRingtoneMenu && isPhoneAvailable()) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Adds the play, pause, stop and cache entries for the row from the adapter.
                TrackListAdapter.addPlaybackItems(menu, position);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio271284_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // pending, the chain goes on to the storage step; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // Every result also reaches the base class, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands the list to the service and starts it at the list's current index, or 0
            // without a list; PLAYER_TYPE is always 0 here.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they only move the local index and redraw the rows, so nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes from the stored one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = false;
        // The item id is the row position; -1 goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound type first needs write-settings access, then storage; the shown flag
                // is checked again, and the entry counts as handled even when nothing is done.
                case GROUP_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ITEM_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ITEM_AS_RINGTONE, position);
                        }
                    }
                    isHandled = true;
                    break;
                case GROUP_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ITEM_AS_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ITEM_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    isHandled = true;
                    break;
                case GROUP_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ITEM_AS_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ITEM_AS_ALARM_SOUND, position);
                        }
                    }
                    isHandled = true;
                    break;
                case GROUP_SHARE:
                    // Sharing sends the now-playing text for the row as plain text; the intent
                    // stays null on errors, so only the toast appears.
                    Intent intent = null;
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String npText = buildNowPlayingText(audioItem);
                                if (npText.length() == 0) {
                                    npText = getString(R.string.listening_to,
                                            AppDefaults.appName(this, defaultSwatchColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, npText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    isHandled = true;
                    break;
                case GROUP_TRACK_INFO:
                    // The item is kept as pending and the progress dialog is shown;
                    // onPrepareDialog starts the lookup for it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    isHandled = true;
                    break;
                // Download with play: the bound cache service is asked directly. Without a
                // binding, a DOWNLOAD intent with AUTOPLAY true starts it, and
                // AudioCacheServiceReceiver plays the row when the cache broadcasts with that
                // extra. Live streams and items that cannot be downloaded are skipped.
                case GROUP_CACHE_PLAY_NOW:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.streamType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    isHandled = true;
                    break;
                // Same as download-and-play, but with the autoplay argument and extra false, so
                // the track is only queued.
                case GROUP_CACHE_QUEUE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.streamType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    isHandled = true;
                    break;
                // Needs the bound cache service; no intent fallback is used here.
                case GROUP_CACHE_REMOVE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    isHandled = true;
                    break;
                case GROUP_PLAY_NOW:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    isHandled = true;
                    break;
                case GROUP_PLAY_ITEM:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    isHandled = true;
                    break;
                // Pause and stop act only when the service plays this list and the row is its
                // current track.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    isHandled = true;
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    isHandled = true;
                    break;
                // For the current track, the player seeks to 0 and the cache progress is reset;
                // for any other row, only the cache progress is reset, which needs the cache
                // service. The rows are redrawn when either happened.
                case GROUP_MARK_AS_UNPLAYED:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    isHandled = true;
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when not bound.
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.pririlio.lagu.malaysia.music.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    isHandled = true;
                    break;
                // Unknown groups go to the base class and return its answer directly.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Sets up the control bar and list, restores track-info and menu state from the bundle, and
     * then obtains the playlist: through the manager if the arrays allow expanding, otherwise
     * built at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio271284_activity_title);

        // The controls stub is inflated into the music_controls layout; it is hidden if inflation
        // returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        if (defaultSwatchColor == -1) {
            defaultSwatchColor = AppDefaults.accentColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was pending or the info dialog was
            // showing.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
        } else {
            restoringTrackInfo = false;
        }

        refreshOnConnect = false;
        // If the manager is already loading or expanding, as after a rotation, no new request is
        // made; its broadcast delivers the list.
        if (!Audio271284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResources(this, R.array.Audio271284_track_types, R.array.Audio271284_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reuse a saved playlist for up to a day unless track info is being restored
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The age limit is one day normally and 0 while track info is being restored.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A list that cannot be expanded is built here from the four arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio271284/playlist_754331_633959_271284";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio271284_track_files,
                        R.array.Audio271284_track_titles, R.array.Audio271284_track_descriptions, R.array.Audio271284_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out here; after
            // recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResources(this, R.array.Audio271284_track_types,
                        R.array.Audio271284_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner again.
            if (Audio271284_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Each dialog is built once per id until removeDialog. The info dialog's OK and cancel clear
     * showingTrackInfo. Cancelling the progress dialog cancels the lookup, clears the pending item
     * and removes the dialog, so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(infoDialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action on, the share item always shows on the toolbar with the share
        // icon.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls AndromoActivity's own menu hook with the inflater, the menu and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blinking and any lookup, and drops the service reference; unbinding already
        // happened in onStop.
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first, so the rebuilt list returns to the same
            // row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Repeat menu entries need a list; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries change the mode but still report unhandled, so the base class
                // also sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share: {
                String npText = "";
                // With a track loaded, the text comes from the service title, unless the title is
                // the no-track placeholder; a stream adds its url. Otherwise the list's current
                // item is described.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        String unknownTrackTitle = getString(R.string.no_track);
                        if (!title.equals(unknownTrackTitle)) {
                            npText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (npText.length() > 0) {
                            npText += " ";
                        }
                        npText += audioItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // Only reached when the list has a current index.
                    AudioItem audioItem = playlist.currentItem();
                    npText = buildNowPlayingText(audioItem);
                }

                // If no text was found, the share text uses the app's name instead.
                if (npText.length() == 0) {
                    npText = getString(R.string.listening_to, AppDefaults.appName(this, defaultSwatchColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, npText);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        // Handled items return true without calling the base class; others get its answer.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can scroll back.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section and hides the empty
     * ones. For the progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Fields are applied only while the dialog is meant to show and its view exists.
            if (showingTrackInfo && (infoDialogView != null)) {
                TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(infoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(infoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the description has
                        // its height; the saved offset then restores the reader's place.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // A recreated activity comes here with the item restored from the bundle, so the
            // lookup starts again.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Recorded files and streams that are not live are read for tags; live streams go
                // to the stream lookup below.
                if (!audioItem.streamType.isLive()) {
                    final TrackLookupAndroid callback;
                    pendingTrackItem = audioItem;
                    callback = new TrackLookupAndroid() {
                        public void onLookupComplete(String result) {
                            // The tags "title=..:artist=..:album=..:year=.." fill a TrackInfo for
                            // Audio271284_TrackInfoCallback. A file that cannot be read (null) gets a toast and
                            // the item's own title and description.
                            if (result != null) {
                                lastBadHtml = null;
                                new Audio271284_TrackInfoCallback(Audio271284.this, audioItem).onTrackInfo(TrackInfo.fromTags(result, audioItem));
                            } else {
                                new Audio271284_TrackInfoErrorRunnable(Audio271284.this).run();
                                new Audio271284_ItemInfoRunnable(Audio271284.this, audioItem).run();
                            }
                        }

                        public boolean onLocalLookupComplete(String results) {
                            return false;
                        }
                    };
                    // A file inside the app's assets is opened as a file descriptor and read by
                    // AssetInfoTask; anything else is fetched by url with RemoteMetadataTask.
                    if (audioItem.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The list's folder is put in front of the url. Example: folder
                            // "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup ends: an error runnable
                            // runs, then empty info with the item's title is shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        new Audio271284_TrackInfoErrorRunnable(Audio271284.this).run();
                                        showTrackInfo(audioItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                } else {
                    // A live stream that failed last time is not looked up again and gets empty
                    // info at once; otherwise TrackLookup runs with a listener that receives a
                    // found result.
                    if (isNewBadHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        final TrackLookupAndroid callback;
                        callback = new TrackLookupAndroid() {
                            public void onLookupComplete(String result) {
                                // A found result reaches showTrackInfo through Audio271284_TrackLookupListener.
                                if (result == null) {
                                    // The failing url is recorded, so the next request for it
                                    // skips the lookup.
                                    lastBadHtml = audioItem.url;
                                    handler.post(new Audio271284_TrackInfoErrorRunnable(Audio271284.this));
                                    showTrackInfo(audioItem, TrackResult.empty());
                                } else {
                                    lastBadHtml = null;
                                }
                                trackInfoTask = null;
                            }

                            public boolean onLocalLookupComplete(String results) {
                                return false;
                            }
                        };
                        TrackLookup trackLookup = new TrackLookup(callback);
                        trackLookup.setListener(new Audio271284_TrackLookupListener(this, audioItem));
                        trackInfoTask = trackLookup;
                        trackLookup.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                }
            } else if (handler != null) {
                // With no pending item, the progress dialog is removed in a posted runnable, after
                // this prepare call has finished.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, and below the one for the
        // stored repeat mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = subMenu.findItem(shuffleModeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(repeatModeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingPosition carries the row position. Nothing happens when grantResults is
        // empty, as when the request is interrupted. The pending values are cleared in every case.
        switch (requestCode) {
            // A denied or empty result does nothing; in every case the pending pair is cleared
            // after the switch.
            case REQUEST_SET_ITEM_AS_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_ITEM_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ITEM_AS_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes this class does not use go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on return. An expanded list is expanded again; a
        // saved one is loaded with a maximum age of one day.
        if (playlistExpandable) {
            // The ad is refreshed and the manager's last status decides between expanding again
            // and loading the saved list; other statuses do nothing.
            AdManager.refresh();
            PlaylistStatus status = Audio271284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a retained instance was requested for this configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only when present; onCreate reads it back with the same
        // key and restarts the lookup through onPrepareDialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view and stored only while the
        // dialog is shown.
        if (showingTrackInfo && (infoDialogView != null)) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can show the same title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound with its START action unless a binding exists or is in
        // progress; with BIND_AUTO_CREATE the service is created if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.pririlio.lagu.malaysia.music.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; its connection loads the cache index.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register the audioServiceReceiver to receive messages from the audioService
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            // The player broadcasts: state, now-playing text, position, track change and error.
            intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone service outcomes.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // A cache index loaded after the list was there is reconciled with it; a track downloaded
        // to play starts.
        if (audioCacheServiceReceiver == null) {
            // Cache index loaded, a download finished, or the item was already cached.
            IntentFilter intentFilter = new IntentFilter("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Brings the seek bar and buttons in line with the service if it is already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the current playlist unless the playlist manager is saving or expanding it
        if (playlistExpandable && !Audio271284_PlaylistManager.isSavingOrExpanding(this)) {
            // The pending sync is cancelled next, so it does not run after the services are
            // unbound.
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // disconnect from the audio service and unregister the receivers
        if (serviceBound || serviceBinding) {
            // A binding still connecting is unbound too; unbindService on a connection that was
            // never bound throws IllegalArgumentException.
            unbindService(playerConnection);
            // Both flags drop, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // View references are dropped so the next start finds them again, and the spinner is
        // hidden.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the control bar background as it is; the theme color still goes to
        // applyThemeColors, where -1 means use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's outcomes. A loaded or expanded list replaces the local one,
     * takes the stored modes, is synced to the service, shown and checked against the cache; a
     * list that could not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action
                    = intent.getAction();
            boolean servicePlaying = true;
            Playlist newPlaylist = null;

            if ("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as playing our list unless it is missing or holds a different
                // list; a service with no list counts as playing. The check uses the old list,
                // before it is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaying = false;
                }
                // Stored modes are read before the swap and override whatever the loaded list
                // carried.
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                newPlaylist = Audio271284_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startMetadataSync();
                    updateIndicators();
                    // The loaded list is written back at once, so the saved file matches what is
                    // shown.
                    savePlaylist();
                    // The service gets the new object only when it was playing the old list.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list makes the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist manually
                expandPlaylist();
            } else if ("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaying = false;
                }
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                newPlaylist = Audio271284_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    startMetadataSync();
                    updateIndicators();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden after an expansion even when no list came back.
                hideRefreshAction();
            } else if ("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pririlio.lagu.malaysia.music.Audio271284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING changes anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives both ringtone outcomes and takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action
                    = intent.getAction();
            if ("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A loaded cache index starts the sync. Other broadcasts play the row whose url matches
     * FROM_URI, but only when AUTOPLAY is true; a url not in the list does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pririlio.lagu.malaysia.music.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startMetadataSync();
            } else if (playlist != null && intent.getBooleanExtra("com.pririlio.lagu.malaysia.music.extra.AUTOPLAY", false)) {
                // A track downloaded for "download and play" starts once its copy is in the cache.
                int index = playlist.indexOfUrl(intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the service is playing this activity's list, so
     * another list's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action
                    = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.STATE");
                    intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE", 0);
                    // The state name from the broadcast is turned into a PlaybackState, which
                    // picks how the controls are updated.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state) {
                        // Preparing shows the new title, shows pause, stops blinking and zeroes
                        // the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and clears the title, unless the title is already
                        // the no-track text.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing restarts the seek bar updates through updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so each row's state matches the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates move both the bar and the time text.
                        int seekPos = intent.getIntExtra("com.pririlio.lagu.malaysia.music.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                } else if ("com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; while stopped, a non-empty text
                    // is blanked unless the current title is the no-track string.
                    if (title != null && title.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                String noTrack = getString(R.string.no_track);
                                if (statusText != null && !statusText.equals(noTrack)) {
                                    title = "";
                                }
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if ("com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pririlio.lagu.malaysia.music.broadcast.ERROR".equals(action)) {
                    // show the last error but keep the state the same
                    String errorMessage = intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Walks the list in the background and repairs cache entries: the downloaded flag is cleared
     * when caching is off or the file is gone, queued items are downloaded again when queuing is
     * on, other tracks lose PLAYING and STREAMING, and the current track gets STREAMING, PLAYING
     * or PAUSED. It returns whether anything changed, and onPostExecute redraws the rows.
     */
    final class MetadataSyncTask extends AsyncTask<Object, Object, Object> {
        Audio271284 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // The activity field must be set before execute; without a list or cache service
            // nothing changes.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.keepCache();
                boolean queuingEnabled = CachePolicy.downloadQueued();
                if (activity.audioService != null) {
                    boolean servicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one; with servicePlaying false the current-track branches are skipped
                    // anyway.
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each row, so a cancelled run stops part-way.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.url;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                // A downloaded entry stays downloaded only when caching is kept
                                // and its file exists.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCacheFilePresent(cacheKey))) {
                                    activity.audioCacheService.setDownloaded(cacheKey, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !isCurrentTrack)) {
                                    // A row shown as playing or streaming that is not the current
                                    // track of this list is set to STOPPED.
                                    activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state; a track that is neither
                            // playing nor paused keeps its entry as it is.
                            if (servicePlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.url;
                            if (activity.audioCacheService.contains(cacheKey)
                                    && activity.audioCacheService.getItem(cacheKey).downloaded
                                    && !(cachingEnabled && activity.isCacheFilePresent(cacheKey))) {
                                activity.audioCacheService.setDownloaded(cacheKey, false);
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run or one with no changes leaves the rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
