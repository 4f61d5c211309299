package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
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
        screen = open();
        assertEquals("Lagu Satu", rowTitle(screen, 0));
    }
}
