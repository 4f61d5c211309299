/*
 * Drives Audio271284 under Robolectric one use at a time, then covers the parts this screen
 * handles its own way: blinking stops on leaving, track info survives rotation, live-stream status
 * lookups, the ringtone flow and the reconciling of cached copies. Each test opens the screen
 * through ScreenTestSupport, which also advances time (waitFor, settle), leaves or rotates the
 * screen, and serves local HTTP content. Some tests write a playlist file under PLAYLIST_FILE with
 * KEY before opening, so the screen loads it instead of the expanded list. Helpers read text from
 * decor views, because dialog contents are not in the activity's own view tree.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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

/** Audio271284 driven as a user drives it: one test per use, then what this screen does its own way. */
@RunWith(RobolectricTestRunner.class)
public class Audio271284Test {
    /**
     * The file the screen saves its playlist to and reads it back from on the next open.
     */
    private static final String PLAYLIST_FILE = "Audio271284_playlist.json";
    /**
     * Passed together with PLAYLIST_FILE whenever a test writes its own playlist.
     */
    private static final String KEY = "Audio271284/playlist_754331_633959_271284";
    /**
     * A fresh helper for each test, because JUnit builds a new instance per method.
     */
    private final ScreenTestSupport s = new ScreenTestSupport();

    @After
    public void tearDown() {
        s.close();
    }

    private static RecyclerView list(Audio271284 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Audio271284 screen, int id) {
        // Searches the whole window, so views outside the content area are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String rowTitle(Audio271284 screen, int position) {
        // Works only for a row the layout manager has already laid out; otherwise
        // findViewByPosition returns null.
        return text(list(screen).getLayoutManager().findViewByPosition(position), R.id.trackTitle);
    }

    private static View dialogView() {
        // Reads the most recently shown dialog, so after a second dialog opens, earlier ones can
        // no longer be reached here.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private AudioService service() {
        return s.service(AudioService.class);
    }

    @Test
    public void opensWithTheExpandedListAndLoadsTheSavedFileNextTime() throws Exception {
        Audio271284 screen = s.open(Audio271284.class);
        // This screen's title is checked through getTitle rather than through the support action
        // bar.
        assertEquals("Lagu Malaysia 5", screen.getTitle().toString());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        // The screen is left before the file is edited, so the next open must show "Lagu Dua" in
        // row 1, which it can only do by loading the edited file instead of expanding the list
        // again.
        s.leave(screen);
        File saved = s.app.getFileStreamPath(PLAYLIST_FILE);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Lagu 2", "Lagu Dua").getBytes(StandardCharsets.UTF_8));
        assertEquals("Lagu Dua", rowTitle(s.open(Audio271284.class), 1));
    }

    @Test
    public void playPauseBlinkNextPrevAndStop() {
        Audio271284 screen = s.open(Audio271284.class);
        s.tapRow(list(screen), 0);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Lagu 1", text(screen, R.id.track_title));
        // The first track's total length is expected as one minute.
        assertEquals("1:00", text(screen, R.id.time_total));
        s.waitFor(2500);
        // After 2500 ms the elapsed time shows whole seconds only, so 2.5 s reads 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));

        s.tap(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        s.waitFor(BlinkTimer.INTERVAL_MS);
        // One interval after pausing, the blinking has hidden the time.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        s.tap(screen, R.id.next);
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        // Moving to the next track while paused shows the time again, so a change of track ends
        // the hidden phase of the blink.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        s.tap(screen, R.id.prev);
        assertEquals("Lagu 1", service().getTrackTitle());
        s.chooseOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // After stopping, the play button is offered again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void leavingWhilePausedStopsTheBlinking() {
        Audio271284 screen = s.open(Audio271284.class);
        s.tapRow(list(screen), 0);
        s.tap(screen, R.id.pause);
        s.leave(screen);
        // The view is taken from the screen that was left, so later changes can only come from a
        // timer still running after leaving.
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        s.waitFor(BlinkTimer.INTERVAL_MS);
        // Whatever the visibility was at leaving must hold for a full interval, which means no
        // blink fired.
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void repeatOneFromTheButtonReplaysTheTrackAndTheModesPersist() {
        Audio271284 screen = s.open(Audio271284.class);
        // Repeat is switched to one track before anything plays.
        s.tap(screen, R.id.indicator_repeat);
        assertEquals(s.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        s.chooseOption(screen, R.id.shuffle_mode_on);
        s.tapRow(list(screen), 1);
        // Waits a whole track length; with repeat-one on, the same track starts again even though
        // shuffle is on, so the title is still "Lagu 2".
        s.waitFor(ScreenTestSupport.TRACK_MS);
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        s.leave(screen);
        screen = s.open(Audio271284.class);
        // On a new screen the first shuffle tap reports shuffle off, which shows the earlier on
        // state was kept.
        s.tap(screen, R.id.indicator_shuffle);
        assertEquals(s.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedAndGotoCurrentTrackToasts() {
        Audio271284 screen = s.open(Audio271284.class);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item shows its action view while the expansion is under way.
        assertNotNull(refresh.getActionView());
        s.settle();
        assertNull(refresh.getActionView());
        // This screen's manager exposes the status through readStatus.
        assertEquals(PlaylistStatus.SAVED, Audio271284_PlaylistManager.readStatus(screen));
        s.chooseOption(screen, R.id.goto_current_track);
        // Nothing has been played yet, so going to the current track only shows a toast.
        assertEquals(s.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheRowMenu() {
        Audio271284 screen = s.open(Audio271284.class);
        s.chooseFromRowMenu(screen, list(screen), 2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Lagu 3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesRotation() {
        // The helper's asset form must match the one the tag reader opens, or the artist stays
        // unset.
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset("Audio271284/lagu1.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kumpulan Satu");
        Audio271284 screen = s.open(Audio271284.class);
        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        assertEquals("Lagu 1", text(dialogView(), R.id.title_text));
        assertEquals("Kumpulan Satu", text(dialogView(), R.id.artist_text));
        // Robolectric's activity keeps no managed dialogs across recreation; showDialog(2) on the
        // new instance stands in for the host's restore, from the state the screen saved.
        Audio271284 turned = s.rotate(screen);
        // The new instance restores the flag that says the track-info dialog was open.
        assertTrue(turned.showingTrackInfo);
        turned.showDialog(2);
        // The artist comes back from state the screen saved, because the metadata is not read
        // again on the new instance.
        assertEquals("Kumpulan Satu", text(dialogView(), R.id.artist_text));
    }

    @Test
    public void liveStreamInfoShowsTheServerStatusAndAFailedStreamIsNotAskedAgain() throws Exception {
        // The status page holds comma-separated fields; the assertions below expect 10 listeners,
        // 8 unique and "Lagu Pagi" as the current song.
        String up = s.serve("/7.html", "<html><body>10,1,20,100,8,128,Lagu Pagi</body></html>"
                .getBytes(StandardCharsets.UTF_8), "text/html");
        // This server answers every page with an empty body, which is no status page.
        String down = s.serve("/", new byte[0], "text/html");
        // Two live entries: "Satu" on the server with a status page and "Dua" on the one without.
        s.savePlaylist(PLAYLIST_FILE, KEY, "live|" + up + "/stream|Satu", "live|" + down + "/stream|Dua");
        Audio271284 screen = s.open(Audio271284.class);

        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        // The dialog title is the entry's title, a blank line, then the song now playing on the
        // stream.
        assertEquals("Satu\n\nLagu Pagi", text(dialogView(), R.id.title_text));
        assertTrue(text(dialogView(), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 10 (8 unique)"));

        // The host re-shows an open dialog without preparing it again, so the fields are read.
        s.chooseFromRowMenu(screen, list(screen), 1, R.string.audio_context_menu_track_info);
        // A failed lookup shows a toast, yet the info fields are still filled from the entry.
        assertEquals(s.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Dua", screen.infoTitle);
        // Clears the field and the toasts, so that anything set by the second choice can be seen.
        screen.infoTitle = null;
        ShadowToast.reset();
        s.chooseFromRowMenu(screen, list(screen), 1, R.string.audio_context_menu_track_info);
        // A stream whose lookup failed is not asked again, so no second failure toast appears.
        assertNull("no second lookup, so no second failure", ShadowToast.getLatestToast());
        // The field is filled again without another request, from what the screen remembers about
        // that entry.
        assertEquals("Dua", screen.infoTitle);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenCopiesTheTrackAndMakesItTheDefault() {
        Audio271284 screen = s.open(Audio271284.class);
        AppOpsManager appOps = (AppOpsManager) s.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is revoked after opening, so the ringtone choice runs into the
        // request dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the positive-button work run before the started activity is read.
        s.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), s.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The result code is 0 (RESULT_CANCELED), so the flow goes on because access is now
        // granted, not because of the code.
        shadowOf(screen).receiveResult(settings, 0, null);
        s.settle();
        // The track becomes the default ringtone only after storage and write-settings access are
        // both in place.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadThenDeleteACachedCopyAndTheSyncDropsAFlagWhoseFileIsGone() throws Exception {
        // Serves the five bytes of "bunyi", so the downloaded copy can be compared byte for byte.
        String server = s.serve("/a.mp3", "bunyi".getBytes(StandardCharsets.UTF_8), "audio/mpeg");
        String url = server + "/a.mp3";
        s.savePlaylist(PLAYLIST_FILE, KEY, "file|" + url + "|Satu");
        Audio271284 screen = s.open(Audio271284.class);
        AudioCacheService cache = s.service(AudioCacheService.class);
        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download);
        File copy = new File(cache.getFilePath(url));
        // The cache path holds exactly what the server sent.
        assertEquals("bunyi", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // On the next open the sync task keeps the flag of a copy that is there and drops the
        // flag of one whose file is gone.
        s.leave(screen);
        screen = s.open(Audio271284.class);
        assertTrue(cache.getItem(url).downloaded);
        s.leave(screen);
        // Removes the copy behind the cache's back, so only the sync run at the next open can
        // notice it.
        assertTrue(copy.delete());
        screen = s.open(Audio271284.class);
        // The next open finds no file at that path and clears the flag.
        assertFalse(cache.getItem(url).downloaded);

        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download);
        assertTrue(copy.exists());
        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_delete_download);
        // Deleting removes the copy, and the flag is cleared along with it.
        assertFalse(copy.exists());
        assertFalse(cache.getItem(url).downloaded);
        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download_and_play);
        assertTrue(copy.exists());
        // Download-and-play rewrites the copy and starts playback of it.
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
    }

    @Test
    public void pauseFromTheRowMenuActsOnlyOnTheCurrentTrack() {
        Audio271284 screen = s.open(Audio271284.class);
        s.tapRow(list(screen), 0);
        // Row 1 is not the playing track, so pausing it changes nothing.
        s.chooseFromRowMenu(screen, list(screen), 1, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        s.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_pause);
        // Pausing from the row that is playing does pause the player.
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
    }
}
