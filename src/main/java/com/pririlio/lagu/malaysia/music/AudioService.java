/*
 * Plays the playlist a screen hands over, keeping one MediaPlayer for the current track. Commands
 * arrive through onStartCommand. play picks or resumes a track, startTrack builds and prepares a
 * new player, and the player's callbacks move on to the next track or stop. Every callback checks
 * that its MediaPlayer is still the player field, since releasePlayer clears that field before a
 * new track starts. Each state change goes first into the shared Playlist and then out as a
 * STATE_CHANGED broadcast.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.pririlio.lagu.malaysia.music.Playlist.RepeatMode;
import com.pririlio.lagu.malaysia.music.Playlist.ShuffleMode;

/**
 * Started and bound service that plays the playlist a screen hands over, one MediaPlayer per
 * track: assets from the playlist's folder in the APK, remote files and live streams by url.
 * The screens send it the action strings it hands out and follow it through broadcasts with
 * category DEFAULT. The shared playlist's current index and playback state follow the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The names travel as text in the STATE extra, so renaming a constant changes what receivers
     * get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * onStartCommand dispatches on these action strings; the get*Action methods hand them out.
     */
    static final String ACTION_START = "com.pririlio.lagu.malaysia.music.audio.action.START";
    static final String ACTION_PLAY = "com.pririlio.lagu.malaysia.music.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.pririlio.lagu.malaysia.music.audio.action.PAUSE";
    static final String ACTION_STOP = "com.pririlio.lagu.malaysia.music.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.pririlio.lagu.malaysia.music.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.pririlio.lagu.malaysia.music.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.pririlio.lagu.malaysia.music.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.pririlio.lagu.malaysia.music.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.pririlio.lagu.malaysia.music.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.pririlio.lagu.malaysia.music.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE";
    /**
     * All of these are built by newBroadcast, so they carry category DEFAULT and reach only this
     * app's package.
     */
    static final String BROADCAST_STATE_CHANGED = "com.pririlio.lagu.malaysia.music.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.pririlio.lagu.malaysia.music.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.pririlio.lagu.malaysia.music.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pririlio.lagu.malaysia.music.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.broadcast.ERROR";

    /** The track PLAY starts when its TRACK_INDEX is -1, and START starts under autoplay. */
    public int startIndex;
    /**
     * Read only by ACTION_START, which plays startIndex only when this is set and nothing is
     * playing.
     */
    private boolean autoPlay;
    /**
     * Taken from every start command's PLAYER_TYPE extra, keeping its last value when the extra is
     * absent, and echoed in every STATE_CHANGED.
     */
    private int playerType;

    // Read by the screens' background tasks as well, hence volatile.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile MediaPlayer player;
    private volatile boolean prepared;
    /**
     * Set by startTrack to the item's title, or to its url when the title is empty. It stays null
     * until the first track, when getTrackTitle falls back to the no_track string.
     */
    private String trackTitle;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client, whatever the intent's action, gets the service itself; binding plays nothing.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or an action-less intent changes nothing, not even playerType.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Read before the switch, so PAUSE and STOP also update the type the next STATE_CHANGED
        // reports.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (action) {
            case ACTION_START:
                // Sending START again while playing or paused does not restart anything.
                if (autoPlay && state == PlaybackState.Stopped) {
                    play(startIndex);
                }
                break;
            case ACTION_PLAY:
                // A missing TRACK_INDEX reads as -1, which play resolves to the current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                // The playlist decides whether there is a previous track; when it returns false
                // the current track goes on untouched.
                if (playlist != null && playlist.previous()) {
                    startTrack(playlist.currentIndex());
                }
                break;
            case ACTION_NEXT:
                // MANUAL marks a user skip, while onCompletion passes END_OF_TRACK for the same
                // call.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.currentIndex());
                }
                break;
            default:
                break;
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The native player is released with the service. No STATE_CHANGED is sent here, so the
        // playlist keeps its last state.
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps this very instance (or null); what is playing goes on playing. A list handed back is no
     * longer the one playing, so its rows show it stopped.
     */
    public void setPlaylist(Playlist playlist) {
        Playlist old = this.playlist;
        // Passing the same instance again leaves its state alone; passing null marks the old list
        // stopped.
        if (old != null && old != playlist) {
            old.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return trackTitle != null ? trackTitle : getString(R.string.no_track);
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    /** In ms; -1 when nothing is loaded or the track is a live stream. */
    public int getDuration() {
        MediaPlayer mp = player;
        // The duration is -1 while preparing, after a stop and for live streams.
        return prepared && mp != null && !currentItem.streamType.isLive() ? mp.getDuration() : -1;
    }

    /** In ms; -1 when nothing is loaded. */
    public int getPosition() {
        MediaPlayer mp = player;
        return prepared && mp != null ? mp.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Ignored until the player is prepared and for live streams. The broadcast carries the
        // requested ms, not the position the player reports afterwards.
        if (prepared && player != null && !currentItem.streamType.isLive()) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The current track comes over the network rather than from the APK. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // ASSET gives false, FILE and LIVE give true, and false before any track is set.
        return item != null && !item.isLocalAsset();
    }

    /** Nothing is playing or paused, so playback starts over. */
    public boolean shouldRestart() {
        return state == PlaybackState.Stopped;
    }

    public RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (-1: the list's current track, else startIndex). The paused
     * current track resumes; the one playing or preparing goes on.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (index == -1) {
            // Resolving -1: with currentIndex 3 the index is 3; with currentIndex -1 it is
            // startIndex.
            index = list.currentIndex() != -1 ? list.currentIndex() : startIndex;
        }
        // This is the same loaded track only when the index is the list's current one and the item
        // there still matches currentItem; a replaced item at that index starts over.
        if (player != null && index == list.currentIndex()
                && AudioItem.areSame(list.itemAt(index), currentItem)) {
            // Only a paused track reacts. For example, a paused track 2 resumes on PLAY 2, while
            // PLAY 5 falls through to startTrack. A playing or preparing track is left as it is.
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                }
                // A track paused before it finished preparing goes back to Preparing, so
                // onPrepared starts it.
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.itemAt(index) : null;
        // When the list gives no item for the index, nothing changes and the old track keeps
        // playing.
        if (item == null) {
            return;
        }
        // Released first, so the old player's late callbacks fail the mp == player checks and
        // prepared is reset.
        releasePlayer();
        // The index is set before the broadcasts, so receivers that read the list see the new
        // track.
        list.setCurrentIndex(index);
        currentItem = item;
        trackTitle = item.title != null && item.title.length() > 0 ? item.title : item.url;
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        sendBroadcast(text);
        setState(PlaybackState.Preparing);

        MediaPlayer mp = new MediaPlayer();
        // Assigned before prepareAsync so onPrepared's identity check passes for this player.
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = list.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                if (Build.VERSION.SDK_INT >= 24) {
                    // setDataSource(AssetFileDescriptor) exists from API 24 on. Below that, the
                    // offset and length pick the asset's slice out of the APK file.
                    mp.setDataSource(afd);
                }
                else {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // The descriptor may be closed once setDataSource returns; the player has what it
                // needs.
                afd.close();
            }
            else {
                mp.setDataSource(item.url);
            }
            mp.prepareAsync();
        }
        catch (Exception e) {
            // Any setup failure, such as a missing asset or a bad url, becomes an ERROR broadcast
            // followed by Stopped.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // Only a playing or preparing track changes state; pausing while paused or stopped does
        // nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused track paused.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // stop always calls stopSelf, but Stopped is broadcast only when the state actually
        // changes. A bound client keeps the service alive after stopSelf.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player released by a newer startTrack or by stop may still report; such reports are
        // ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // If the track was paused while preparing, it stays loaded but silent until a PLAY resumes
        // it through play.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The playlist picks the next track by its repeat and shuffle modes; at the end it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (mp != player) {
            return;
        }
        // A false advance means there is no next track, so the player is released and the state
        // goes to Stopped.
        if (list != null && list.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(list.currentIndex());
        }
        else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true keeps MediaPlayer from also calling onCompletion, which would move on to
        // the next track after a failure.
        return true;
    }

    /** ERROR carries only the message; the stop that follows is its own STATE_CHANGED. */
    private void fail(String reason) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        AudioItem item = currentItem;
        // error_playing_track takes the track title (empty when no track was set) and the reason;
        // a null exception message becomes "".
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track,
                item != null ? trackTitle : "", reason != null ? reason : ""));
        // The ERROR broadcast goes out before the player is released and the Stopped state change
        // follows.
        sendBroadcast(intent);
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // The field is cleared before release, so callbacks from this player no longer match. A
        // second call finds null and does nothing.
        player = null;
        prepared = false;
        if (mp != null) {
            mp.release();
        }
    }

    /** The shared playlist's state is updated first, since the screens redraw its rows on the broadcast. */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The broadcast is sent on every call, even when the state is unchanged; callers such as
        // stop guard against repeats.
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps every broadcast inside this app.
        intent.setPackage(getPackageName());
        return intent;
    }
}
