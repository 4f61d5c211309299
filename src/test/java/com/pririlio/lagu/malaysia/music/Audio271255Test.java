package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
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
}
