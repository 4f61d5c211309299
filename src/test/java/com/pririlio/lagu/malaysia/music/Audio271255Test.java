package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio271255Test {
    private final ScreenTestSupport app = new ScreenTestSupport();

    @After
    public void close() {
        app.close();
    }

    private Audio271255 open() {
        return app.open(Audio271255.class);
    }

    private static RecyclerView list(Audio271255 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String rowTitle(Audio271255 screen, int position) {
        RecyclerView list = list(screen);
        return ((TextView) list.getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.trackTitle)).getText().toString();
    }

    @Test
    public void listComesFromTheArraysThenFromTheSavedFile() throws Exception {
        Audio271255 screen = open();
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Lagu 1", rowTitle(screen, 0));
        File saved = new File(screen.getFilesDir(), "Audio271255_playlist.json");
        assertTrue(saved.exists());

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Lagu 1", "Lagu Satu").getBytes(StandardCharsets.UTF_8));
        app.leave(screen);
        screen = open();
        assertEquals("Lagu Satu", rowTitle(screen, 0));
    }

    private static String text(Audio271255 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio271255 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void controlsPlayPausePrevNextAndStop() {
        Audio271255 screen = open();
        app.tapRow(list(screen), 0);
        AudioService service = app.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Lagu 1", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        app.waitFor(5500);
        assertEquals("0:05", text(screen, R.id.time_current));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        app.tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        boolean before = shown(screen, R.id.time_current);
        app.waitFor(500);
        assertNotEquals("the time blinks while paused", before, shown(screen, R.id.time_current));

        app.tap(screen, R.id.next);
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        app.tap(screen, R.id.prev);
        assertEquals("Lagu 1", service.getTrackTitle());
        assertTrue(shown(screen, R.id.time_current));
        app.chooseOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuPersistAndRuleTheTrackEnd() {
        Audio271255 screen = open();
        app.tap(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        app.chooseOption(screen, R.id.shuffle_mode_off);
        app.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        app.tapRow(list(screen), 0);
        app.waitFor(ScreenTestSupport.TRACK_MS);
        assertEquals("Lagu 1", text(screen, R.id.track_title));

        app.chooseOption(screen, R.id.repeat_mode_all);
        app.waitFor(ScreenTestSupport.TRACK_MS);
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        app.leave(screen);
        screen = open();
        app.tap(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        app.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReexpandsWithTheSpinnerAndGotoCurrentTrackToasts() {
        Audio271255 screen = open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        app.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio271255_PlaylistManager.getStatus(screen));
        assertEquals(4, list(screen).getAdapter().getItemCount());

        app.chooseOption(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private String shared(Audio271255 screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareByMenuAndByRowMenu() {
        Audio271255 screen = open();
        app.tapRow(list(screen), 0);
        app.chooseOption(screen, R.id.share);
        assertEquals("Listening to Lagu 1", shared(screen));
        app.chooseFromRowMenu(screen, list(screen), 3, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio Lagu http://localhost:8765/stream", shared(screen));
    }
}
