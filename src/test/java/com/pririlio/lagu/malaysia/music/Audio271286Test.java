/*
 * Drives the Audio271286 screen the way a user would, through a shared ScreenTestSupport helper
 * that opens, rotates and leaves activities, taps views, rows and menus, waits on simulated time
 * and serves files from a local HTTP server. Each test opens the screen fresh, and the After hook
 * closes the helper so nothing it opened carries into the next test. Tests that need the remote
 * file or the live stream first go through openServedBy, which rewrites the host in the saved
 * playlist so the next opening reads URLs aimed at a chosen base. Results are read back from the
 * screen's views, the bound AudioService and AudioCacheService, Robolectric's records of toasts,
 * dialogs and started intents, and the saved playlist status.
 */
package com.pririlio.lagu.malaysia.music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio271286 driven as a user drives it. Its list holds three assets, a remote file and a live
 * stream; tests that need the last two point the saved playlist at their own localhost server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio271286Test {
    /**
     * JUnit builds a new instance for every test, so each test gets its own helper, and close in
     * the After hook releases what that helper opened.
     */
    private final ScreenTestSupport app = new ScreenTestSupport();

    @After
    public void close() {
        app.close();
    }

    /**
     * The text helpers below cast to TextView, so an id naming another kind of view throws
     * ClassCastException, and an id absent from the layout gives a NullPointerException.
     */
    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether the system lets the app write settings (the WRITE_SETTINGS special access). */
    private void canWriteSettings(boolean allowed) {
        // Sets the app-op mode for the app's own uid and package through Robolectric's
        // AppOpsManager shadow. MODE_ERRORED reads as refused, so the screen sees the access
        // denied until a test calls this again with true.
        shadowOf((AppOpsManager) app.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                23 /* OP_WRITE_SETTINGS */, Process.myUid(), app.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the screen once (it expands and saves its list), then again on the saved list served by base. */
    private Audio271286 openServedBy(String base) throws Exception {
        // The first opening is left at once. Its only use here is that it expands the list and
        // writes Audio271286_playlist.json to the files directory, and that file must exist before
        // it can be read on the next line.
        app.leave(app.open(Audio271286.class));
        File saved = new File(app.app.getFilesDir(), "Audio271286_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("localhost:8765", base.substring("http://".length())).getBytes(StandardCharsets.UTF_8));
        // This second opening must load the rewritten file rather than expand the list again, or
        // the new host would never reach the screen.
        return app.open(Audio271286.class);
    }

    @Test
    public void opensWithItsTitleAndListThenLoadsTheSavedFile() throws Exception {
        Audio271286 screen = app.open(Audio271286.class);
        assertEquals("Lagu Malaysia 6", screen.getTitle().toString());
        // Five rows: the three assets, the remote file and the live stream, in that order.
        assertEquals(5, list(screen).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio271286_PlaylistManager.readStatus(screen));
        // Port 1 is used where nothing has to answer, because only the rewritten URLs are
        // compared.
        screen = openServedBy("http://127.0.0.1:1");
        // Index 4 is the live stream. Its URL carrying the new host shows the loaded playlist came
        // from the rewritten file.
        assertEquals("http://127.0.0.1:1/stream", Audio271286_PlaylistManager.getLoadedPlaylist().urlAt(4));
        // Row 3, the remote file, in the adapter must carry the same rewritten host, so the list
        // shown and the loaded playlist agree.
        assertEquals("http://127.0.0.1:1/Audio271286/lagu4.ogg", ((AudioItem) ((TrackListAdapter) list(screen).getAdapter()).getItem(3)).url);
    }

    @Test
    public void playsPausesAndSkips() {
        Audio271286 screen = app.open(Audio271286.class);
        // Tapping row 1 starts playback, which brings up the service that the next line fetches.
        app.tapRow(list(screen), 1);
        AudioService service = app.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        // After 3.5 s of simulated time the display must read 0:03, so the extra half second is
        // not rounded up to 0:04.
        app.waitFor(3500);
        assertEquals("0:03", text(screen, R.id.time_current));
        app.tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Visibility is sampled before and after half a second of pause. The assertion holds only
        // if the view toggled an odd number of times in that span, which is how the blink is
        // detected.
        boolean before = screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE;
        app.waitFor(500);
        assertTrue("blinks while paused", before != (screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE));
        app.tap(screen, R.id.next);
        assertEquals("Lagu 3", text(screen, R.id.track_title));
        // Stop is reached through the options menu rather than a button on the screen.
        app.chooseOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void repeatAndShuffleStickAndReachTheService() {
        Audio271286 screen = app.open(Audio271286.class);
        app.tapRow(list(screen), 0);
        // A single tap on the repeat indicator must land on repeat-one, which the toast text
        // confirms.
        app.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        app.chooseOption(screen, R.id.shuffle_mode_on);
        // The modes are read from the playlist the service holds, so this checks they reached the
        // service and not only the screen's controls.
        Playlist playing = app.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        // Leaving and reopening the screen must keep ONE_TRACK in the service, which is what
        // "stick" in the test's name refers to.
        app.leave(screen);
        screen = app.open(Audio271286.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.service(AudioService.class).getRepeatMode());
        // After TRACK_MS plus a second the service must still be on Lagu 1. With repeat-one set,
        // shuffle does not move it on to another track.
        app.waitFor(ScreenTestSupport.TRACK_MS + 1000);
        assertEquals("Lagu 1", app.service(AudioService.class).getTrackTitle());
    }

    @Test
    public void refreshExpandsAgainAndGoToCurrentTrackToasts() {
        Audio271286 screen = app.open(Audio271286.class);
        // Refresh must be handled (chooseOption returns true) and must leave the list expanded and
        // saved again, still with five rows.
        assertTrue(app.chooseOption(screen, R.id.refresh));
        assertEquals(PlaylistStatus.SAVED, Audio271286_PlaylistManager.readStatus(screen));
        assertEquals(5, list(screen).getAdapter().getItemCount());
        // Nothing has played in this test, so going to the current track answers with the
        // no_current_track toast.
        app.chooseOption(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackAndTheRemoteFilesUrl() throws Exception {
        Audio271286 screen = openServedBy("http://127.0.0.1:1");
        // Sharing row 3, the remote file, must put its URL after the title.
        app.chooseFromRowMenu(screen, list(screen), 3, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Lagu 4 http://127.0.0.1:1/Audio271286/lagu4.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing row 0, an asset, sends only the title, since an asset has no URL to share.
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Lagu 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesRotation() throws Exception {
        // Robolectric's metadata retriever answers only for a data source it was given. The tags
        // are therefore keyed on the same descriptor, offset and length that open the asset, so
        // the screen's lookup finds them.
        AssetFileDescriptor asset = app.app.getAssets().openFd("Audio271286/lagu1.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tajuk");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        Audio271286 screen = app.open(Audio271286.class);
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tajuk", dialogText(dialog, R.id.title_text));
        assertEquals("Band", dialogText(dialog, R.id.artist_text));
        assertEquals("Nada 880 Hz", dialogText(dialog, R.id.description_text));
        // After rotation the latest dialog must still be showing and still hold the tags, so the
        // dialog is rebuilt with its contents.
        screen = app.rotate(screen);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tajuk", dialogText(dialog, R.id.title_text));
    }

    @Test
    public void aLookupStillRunningWhenTheScreenTurnsShowsTheItemBeforeItsListIsBack() {
        Audio271286 screen = app.open(Audio271286.class);
        // Swapping the AsyncTask executor for one that drops every task means the track-info
        // lookup started next never runs, so it is still pending when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        app.pickFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        screen = app.rotate(screen, 3);
        // With no result arriving, the rebuilt screen toasts the failure yet still shows a dialog
        // titled with the item's own name from the list.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Lagu 1", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aFailedStreamLookupKeepsItsPageAndToasts() throws Exception {
        // The page has no status in it, so parsing the stream's info page must fail.
        String base = app.serve("/7.html", "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
        Audio271286 screen = openServedBy(base);
        app.chooseFromRowMenu(screen, list(screen), 4, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The screen keeps the exact body it could not use, and this line compares it byte for
        // byte.
        assertEquals("<html><body>no status here</body></html>", screen.lastBadHtml);
        // On failure the dialog falls back to the stream's title from the list, Radio Lagu.
        assertEquals("Radio Lagu", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void notificationSoundGoesThroughBothPermissionSteps() {
        // External storage is reported as mounted so that only the two permission steps stand in
        // the way of setting the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts out refused, so choosing the notification sound for row 1
        // must first show the alert whose positive button is pressed next.
        canWriteSettings(false);
        Audio271286 screen = app.open(Audio271286.class);
        app.chooseFromRowMenu(screen, list(screen), 1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // Access is granted before the result comes back, so the screen's check after the settings
        // screen returns passes and it moves on to the storage permission.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The grant is delivered by hand because Robolectric does not answer permission requests
        // itself. A result of 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        app.settle();
        // The latest toast is the failure message, so a failed assertion shows what the screen
        // reported instead of a bare null.
        assertNotNull(ShadowToast.getTextOfLatestToast(), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRemoteFileDownloadsAndItsCopyIsDeleted() throws Exception {
        // 2048 zero bytes are served, and the same length must be found in the cached copy.
        byte[] song = new byte[2048];
        String base = app.serve("/Audio271286/lagu4.ogg", song, "audio/ogg");
        Audio271286 screen = openServedBy(base);
        String url = base + "/Audio271286/lagu4.ogg";
        app.chooseFromRowMenu(screen, list(screen), 3, R.string.audio_context_menu_download);
        AudioCacheService cache = app.service(AudioCacheService.class);
        assertTrue(cache.getItem(url).downloaded);
        File copy = new File(cache.getFilePath(url));
        assertEquals(2048, copy.length());
        app.chooseFromRowMenu(screen, list(screen), 4, R.string.audio_context_menu_download);
        // Choosing download on the live stream must not add it to the cache at all.
        assertFalse("a live stream is not downloaded", cache.contains(base + "/stream"));
        app.chooseFromRowMenu(screen, list(screen), 3, R.string.audio_context_menu_delete_download);
        assertFalse(copy.exists());
        assertFalse(cache.getItem(url).downloaded);
        // Download-and-play after a delete must fetch the copy again and start playback.
        app.chooseFromRowMenu(screen, list(screen), 3, R.string.audio_context_menu_download_and_play);
        assertTrue(copy.exists());
        assertEquals(AudioService.PlaybackState.Playing, app.service(AudioService.class).getPlaybackState());
    }

    @Test
    public void theStoredCacheIndexIsReconciledWhenTheScreenOpens() throws Exception {
        String url = "http://127.0.0.1:9/lagu1.ogg";
        // The stored entry points at a copy that does not exist, and port 9 is only part of its
        // key. Opening the screen must therefore mark the entry as not downloaded.
        app.storeEarlierRun("Audio271286", url);
        app.open(Audio271286.class);
        assertFalse("its copy is gone", app.service(AudioCacheService.class).getItem(url).downloaded);
    }
}
