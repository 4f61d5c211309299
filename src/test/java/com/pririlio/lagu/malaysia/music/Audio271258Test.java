/*
 * Exercises the Audio271258 screen end to end with the same ScreenTestSupport helper as the other
 * screen tests, in a shorter set. Each test opens the screen, acts through taps and menus, and
 * reads results from views, toasts, dialogs, started intents and the bound services. Reopening
 * after app.leave checks what survives in the saved file and in service state.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio271258 screen driven as a user drives it: list, playback, modes, refresh, share, track info, ringtone, cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio271258Test {
    private final ScreenTestSupport app = new ScreenTestSupport();

    @After
    public void close() {
        app.close();
    }

    private Audio271258 open() {
        return app.open(Audio271258.class);
    }

    private static RecyclerView list(Audio271258 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Audio271258 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndExpandedListThenLoadsTheSavedOne() throws Exception {
        Audio271258 screen = open();
        // The action bar title comes from the screen, and the first run expands the arrays to 3
        // rows.
        assertEquals("Lagu Malaysia 2", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        // The file is edited only after leaving, so the next open must read it to show Lagu Satu.
        app.leave(screen);
        File saved = new File(screen.getFilesDir(), "Audio271258_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Lagu 1", "Lagu Satu").getBytes(StandardCharsets.UTF_8));
        screen = open();
        assertEquals("Lagu Satu", ((TextView) list(screen).getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.trackTitle)).getText().toString());
    }

    @Test
    public void playsPausesSkipsAndStops() {
        Audio271258 screen = open();
        app.tapRow(list(screen), 0);
        AudioService service = app.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // 1:00 is the length of the row's track.
        assertEquals("1:00", text(screen, R.id.time_total));
        app.tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Next works while paused and moves the title to Lagu 2.
        app.tap(screen, R.id.next);
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        app.chooseOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void repeatOneKeepsTheTrackAtItsEndAndPersists() {
        Audio271258 screen = open();
        // One tap from off gives repeat-one.
        app.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Row 2 is played to its end; with repeat-one the title stays Lagu 3.
        app.tapRow(list(screen), 2);
        app.waitFor(ScreenTestSupport.TRACK_MS);
        assertEquals("Lagu 3", text(screen, R.id.track_title));
        // The mode outlives leave and reopen and is read back from the service.
        app.leave(screen);
        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackToasts() {
        Audio271258 screen = open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh is checked through the service intent it starts, the manager's EXPAND action.
        assertEquals("com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.action.EXPAND",
                shadowOf(app.app).peekNextStartedService().getAction());
        app.settle();
        // After settle the expand has saved the list.
        assertEquals(PlaylistStatus.SAVED, Audio271258_PlaylistManager.getStatus(screen));
        app.chooseOption(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheRowMenu() {
        Audio271258 screen = open();
        // Row 1's title goes into the share text.
        app.chooseFromRowMenu(screen, list(screen), 1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Lagu 2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        // The artist tag is keyed on row 1's asset, so the dialog for that row shows it.
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset("Audio271258/lagu2.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kumpulan");
        Audio271258 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 1, R.string.audio_context_menu_track_info);
        assertEquals("Kumpulan", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text))
                .getText().toString());
    }

    @Test
    public void ringtoneIsSetOnceAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage permission and write-settings are both granted up front, so choosing ringtone
        // sets it with no dialog in between.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Audio271258 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackIsDownloadedAndItsCopyDeleted() throws Exception {
        String url = app.serve("/lagu4.ogg", new byte[5000], "audio/ogg") + "/lagu4.ogg";
        // The saved playlist is replaced by a single file item at the served url, which becomes
        // row 0.
        app.savePlaylist("Audio271258_playlist.json", "Audio271258/playlist_754331_633959_271258", "file|" + url + "|Lagu 4");
        Audio271258 screen = open();
        AudioCacheService cache = app.service(AudioCacheService.class);
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download);
        // 5000 bytes served must give 5000 bytes on disk.
        assertEquals(5000, new File(cache.getFilePath(url)).length());
        app.leave(screen);
        screen = open();
        assertTrue("still downloaded on the way back", cache.getItem(url).downloaded);
        // Deleting the download removes the file and clears the flag in the index.
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_delete_download);
        assertFalse(cache.getItem(url).downloaded);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void theStoredCacheIndexIsReconciledWhenTheScreenOpens() throws Exception {
        String url = "http://127.0.0.1:9/lagu1.ogg";
        // State an earlier run would leave for this url; opening the screen must find its copy
        // missing.
        app.storeEarlierRun("Audio271258", url);
        open();
        assertFalse("its copy is gone", app.service(AudioCacheService.class).getItem(url).downloaded);
    }
}
