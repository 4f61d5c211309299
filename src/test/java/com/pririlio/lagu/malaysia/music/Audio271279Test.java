package com.pririlio.lagu.malaysia.music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Audio271279 screen driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio271279Test {
    private final ScreenTestSupport app = new ScreenTestSupport();

    @After
    public void close() {
        app.close();
    }

    private Audio271279 open() {
        app.bindable(AudioService.class, AudioCacheService.class);
        return app.open(Audio271279.class);
    }

    private static RecyclerView list(Audio271279 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Audio271279 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedListThenLoadsTheSavedOne() {
        Audio271279 screen = open();
        assertEquals("Lagu Malaysia 4", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio271279_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio271279_PlaylistManager.getStatus(screen));

        open();
        assertEquals(PlaylistStatus.FRESH, Audio271279_PlaylistManager.getStatus(screen));
    }

    @Test
    public void timeBlinksOnlyWhilePaused() {
        ShadowMediaPlayer.addMediaInfo(ScreenTestSupport.asset("Audio271279/lagu2.ogg"),
                new ShadowMediaPlayer.MediaInfo(65000, 10));
        Audio271279 screen = open();
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        app.settle();
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        View time = screen.findViewById(R.id.time_current);

        screen.findViewById(R.id.pause).performClick();
        app.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        app.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(app.service(AudioService.class).isPlaying());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset("Audio271279/lagu3.ogg"), METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset("Audio271279/lagu3.ogg"), METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset("Audio271279/lagu3.ogg"), METADATA_KEY_YEAR, "1999");
        Audio271279 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 2, R.string.audio_context_menu_track_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lagu 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Nada 880 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void alarmEntrySetsTheAlarmType() {
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio271279 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_alarm_sound);

        // The alarm entry is menu group 3, but the sound type it asks for is the alarm's 4.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
