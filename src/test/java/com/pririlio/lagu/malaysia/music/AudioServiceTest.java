/*
 * Drives AudioService by calling onStartCommand with the play, pause, stop, next and previous
 * intents a screen sends, and follows it through the state and error broadcasts it sends. setUp
 * registers media-player info with Robolectric for two assets and the remote URL, plus an
 * IOException for the bad URL. It then binds the service and hands it a four-track list with
 * startIndex 0 and autoplay off. Playback moves only as the main looper's simulated clock
 * advances, so each send idles once and the tests idle further to reach prepared, ended or
 * advanced states.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by the intents the screens send, followed through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The localhost:8765 URLs are never contacted, because the shadow media player answers from
     * the info registered in setUp.
     */
    private static final String REMOTE = "http://localhost:8765/Audio271255/lagu3.ogg";
    private static final String BAD = "http://localhost:8765/missing.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in broadcast order by the receiver, so the tests can compare whole sequences.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Track 1 lasts 1 s, track 2 2 s; the remote file plays, the bad url does not open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("Audio271255/lagu1.ogg")), new MediaInfo(1000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("Audio271255/lagu2.ogg")), new MediaInfo(2000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(3000, 10));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("not found"));

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE"));
                }
                else {
                    states.add(intent.getStringExtra("com.pririlio.lagu.malaysia.music.extra.STATE"));
                }
            }
        }, filter);

        // As a screen connects: bind, hand over its list with autoplay off.
        service = Robolectric.buildService(AudioService.class).create().get();
        // The built service is replaced by the instance the binder hands back, the same path a
        // screen takes.
        service = (AudioService)((ServiceBinder)service.onBind(new Intent("com.pririlio.lagu.malaysia.music.audio.action.START",
                null, app, AudioService.class))).serviceReference.get();
        playlist = new Playlist.PlaylistExpander("Audio271255/test", "Test").expand(
                new String[] {"lagu1.ogg", "lagu2.ogg", BAD, REMOTE}, new String[] {"Lagu 1", "Lagu 2", "Bad", "Lagu 3"},
                null, new String[] {"asset", "asset", "file", "file"}).getPlaylist();
        service.setPlaylist(playlist);
        // startIndex is used when play arrives with index -1, as the second test shows.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private void send(String action, Integer trackIndex) {
        Intent i = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            i.putExtra("com.pririlio.lagu.malaysia.music.extra.TRACK_INDEX", (int)trackIndex);
        }
        service.onStartCommand(i, 0, 1);
        // Idling for zero runs only tasks already due, so the immediate broadcasts arrive but
        // nothing time-based does.
        idle(0);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String lastState() {
        // Throws if no state has been broadcast yet.
        return states.get(states.size() - 1);
    }

    @Test
    public void playPauseAndResumeTheTrackAsTheScreenAsks() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing"), states);
        assertEquals("Lagu 2", service.getTrackTitle());
        idle(20);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(1, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isTrackLoaded() && service.isPlaying());
        // The 2000 ms duration registered for lagu2.ogg in setUp.
        assertEquals(2000, service.getDuration());
        idle(500);
        int position = service.getPosition();
        // 400 rather than 500, to allow for the time spent preparing and idling.
        assertTrue(position >= 400);

        send(service.getPauseAction(), null);
        assertEquals("Paused", lastState());
        idle(500);
        // While paused, half a second passes with no change in position.
        assertEquals(position, service.getPosition());

        // The play button sends the list's current index: the paused track resumes.
        send(service.getPlayAction(), playlist.currentIndex());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        idle(300);
        assertTrue(service.getPosition() > position);

        send(service.getStopAction(), null);
        assertEquals("Stopped", lastState());
        // After stop the service must be ready to restart and must report -1 as its position.
        assertTrue(service.shouldRestart());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPrevAndTheEndOfATrackFollowTheRepeatMode() {
        send(service.getPlayAction(), -1);   // no current track: startIndex
        idle(20);
        assertEquals(0, playlist.currentIndex());
        send(service.getNextAction(), null);
        idle(20);
        assertEquals(1, playlist.currentIndex());
        send(service.getPrevAction(), null);
        idle(20);
        assertEquals(0, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1100 ms passes the 1000 ms end of track 1. With ONE_TRACK the service replays index 0
        // and keeps playing.
        idle(1100);
        assertEquals(0, playlist.currentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of track 1 moves on to index 1.
        idle(1100);
        assertEquals(1, playlist.currentIndex());
        assertEquals("Playing", lastState());

        send(service.getPlayAction(), 3);    // OFF: the end of the last track stops
        // REMOTE lasts 3000 ms, so 3100 passes the end of the last track, and with OFF the service
        // stops there.
        idle(3100);
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(0);
        // Previous from index 0 wraps to 3 under ALL_TRACKS, with no idling needed.
        send(service.getPrevAction(), null); // ALL_TRACKS wraps to the last track
        assertEquals(3, playlist.currentIndex());
    }

    @Test
    public void aRemoteFilePlaysByUrlAndABadSourceGivesError() {
        send(service.getPlayAction(), 3);
        idle(20);
        // The remote URL plays and is reported as streaming, without any error broadcast.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertTrue(errors.isEmpty());

        // Opening BAD throws the registered IOException. This must give exactly one error with a
        // message, a Stopped state and no loaded track.
        send(service.getPlayAction(), 2);
        assertEquals(1, errors.size());
        assertNotNull(errors.get(0));
        assertEquals("Stopped", lastState());
        assertFalse(service.isTrackLoaded());
    }
}
