/*
 * Drives the Audio271255 screen the way a user does, through one ScreenTestSupport helper per
 * test: opening the screen, tapping rows and buttons, choosing menu entries and letting time pass.
 * Several tests first write a playlist with app.savePlaylist so that row 0 is a served file or a
 * live stream, then open the screen to act on it. Outcomes are read back from the views, the bound
 * AudioService and AudioCacheService, the latest toast and dialog, and the intents the screen
 * starts. Toast and dialog checks read only the most recent one, so each assertion must come right
 * after the action that produced it.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio271255Test {
    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh helper;
     * close() below runs after each one.
     */
    private final ScreenTestSupport app = new ScreenTestSupport();

    @After
    public void close() {
        app.close();
    }

    private Audio271255 open() {
        return app.open(Audio271255.class);
    }

    /**
     * Looked up again on every call, because a screen reopened within a test is a new activity
     * instance.
     */
    private static RecyclerView list(Audio271255 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * findViewByPosition returns null for a row that is not laid out, so this only works for rows
     * already on screen.
     */
    private static String rowTitle(Audio271255 screen, int position) {
        RecyclerView list = list(screen);
        return ((TextView) list.getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.trackTitle)).getText().toString();
    }

    @Test
    public void listComesFromTheArraysThenFromTheSavedFile() throws Exception {
        Audio271255 screen = open();
        // On a first run the list comes from the resource arrays, 4 rows, and the expanded list is
        // written to the screen's files directory.
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Lagu 1", rowTitle(screen, 0));
        File saved = new File(screen.getFilesDir(), "Audio271255_playlist.json");
        assertTrue(saved.exists());
        app.leave(screen);

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The renamed title is the marker: seeing Lagu Satu after reopening proves the second open
        // read the saved JSON, since the arrays still say Lagu 1.
        Files.write(saved.toPath(), json.replace("Lagu 1", "Lagu Satu").getBytes(StandardCharsets.UTF_8));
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
        // Tapping row 0 starts playback in AudioService; the control bar then shows that row's
        // title and total time.
        app.tapRow(list(screen), 0);
        AudioService service = app.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Lagu 1", text(screen, R.id.track_title));
        // 1:00 matches the seek bar maximum of 60000 ms asserted below.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        // After 5500 ms the current time reads 0:05, so the display keeps whole seconds only.
        app.waitFor(5500);
        assertEquals("0:05", text(screen, R.id.time_current));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        app.tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // Visibility is sampled before and after half a second; the two samples must differ, which
        // is how the blinking of the paused time is seen.
        boolean before = shown(screen, R.id.time_current);
        app.waitFor(500);
        assertNotEquals("the time blinks while paused", before, shown(screen, R.id.time_current));

        // Skipping next gives Lagu 2 and prev brings back Lagu 1; after skipping, the current time
        // is shown steadily again.
        app.tap(screen, R.id.next);
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        app.tap(screen, R.id.prev);
        assertEquals("Lagu 1", service.getTrackTitle());
        assertTrue(shown(screen, R.id.time_current));
        // Stop is reached through the options menu, not a button, and resets the shown position to
        // 0:00 with the play button back.
        app.chooseOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuPersistAndRuleTheTrackEnd() {
        Audio271255 screen = open();
        // The indicator taps and the menu entries change the same modes: the tap turns shuffle on,
        // and the menu entry turns it off again before anything plays.
        app.tap(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        app.chooseOption(screen, R.id.shuffle_mode_off);
        // From repeat off, one tap on the repeat indicator gives repeat-one, so playing row 0 for
        // a full TRACK_MS leaves Lagu 1 on screen.
        app.tap(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        app.tapRow(list(screen), 0);
        app.waitFor(ScreenTestSupport.TRACK_MS);
        assertEquals("Lagu 1", text(screen, R.id.track_title));

        // Switching to repeat-all mid-track lets the end of Lagu 1 move on to Lagu 2.
        app.chooseOption(screen, R.id.repeat_mode_all);
        app.waitFor(ScreenTestSupport.TRACK_MS);
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        // After reopening, the taps reveal what was saved: shuffle goes on again, so off was
        // stored, and the repeat tap gives off, so repeat-all was stored and the indicator steps
        // from all to off, as it stepped from off to one before.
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
        // The item is fetched before the click so that its action view can be checked while the
        // expand runs.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // During the expand the refresh item carries an action view as its spinner; after settle
        // it is cleared, the status is SAVED and the list still has 4 rows.
        assertNotNull(refresh.getActionView());
        app.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio271255_PlaylistManager.getStatus(screen));
        assertEquals(4, list(screen).getAdapter().getItemCount());

        // Nothing was played in this test, so going to the current track can only toast.
        app.chooseOption(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private String shared(Audio271255 screen) {
        // Consumes the next started activity, so each call checks the share intent from the action
        // just before it.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareByMenuAndByRowMenu() {
        Audio271255 screen = open();
        app.tapRow(list(screen), 0);
        // With a track playing, the menu share names that track.
        app.chooseOption(screen, R.id.share);
        assertEquals("Listening to Lagu 1", shared(screen));
        // Row 3 is a live stream; its share text puts the stream's address after the title.
        app.chooseFromRowMenu(screen, list(screen), 3, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio Lagu http://localhost:8765/stream", shared(screen));
    }

    private static String dialogText(int id) {
        // Reads the most recent dialog, so it must be called after the dialog in question is
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesRotation() {
        // Tags are keyed on row 0's asset, so the retriever returns artist and year for that row
        // while the title still comes from the playlist.
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset("Audio271255/lagu1.ogg"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kumpulan");
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset("Audio271255/lagu1.ogg"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio271255 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lagu 1", dialogText(R.id.title_text));
        assertEquals("Kumpulan", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));

        // After rotation the dialog is showing again with the same artist, so its contents survive
        // the activity being recreated.
        app.rotate(screen);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Kumpulan", dialogText(R.id.artist_text));
    }

    /**
     * The screen's saved playlist file; overwriting it before opening makes the written item row
     * 0.
     */
    private static final String LIVE = "Audio271255_playlist.json";
    private static final String KEY = "Audio271255/playlist_754331_633959_271255";

    @Test
    public void trackInfoShowsALiveStreamsStatusPage() throws Exception {
        // The status page body is read as comma-separated fields, which the assertions below
        // trace: 12 current and 9 unique listeners, 1 for online, 30 peak, 100 max, 128 bitrate,
        // then the song title.
        String server = app.serve("/7.html", ("<html><body>12,1,30,100,9,128,Lagu Rakyat</body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html");
        // Items are written as type, url and title joined by bars, so row 0 becomes a live stream
        // named Radio Lagu at the served address.
        app.savePlaylist(LIVE, KEY, "live|" + server + "/stream|Radio Lagu");
        Audio271255 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        String nl = System.getProperty("line.separator");
        // The title view holds the playlist title, a blank line, then the song from the status
        // page; the expected text uses line.separator to match how the lines are joined.
        assertEquals("Radio Lagu" + nl + nl + "Lagu Rakyat", dialogText(R.id.title_text));
        // One line per field, in this order: online status, current with unique listeners, peak,
        // max, bitrate.
        assertEquals(String.join(nl, screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 12, 9),
                screen.getString(R.string.metadata_peak_listeners, 30),
                screen.getString(R.string.metadata_max_listeners, 100),
                screen.getString(R.string.metadata_bitrate, 128)), dialogText(R.id.shoutcast_text));
        // Counting shown dialogs that have a status view catches a result that gets applied twice.
        assertEquals("shown once", 1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.findViewById(R.id.shoutcast_text) != null).count());
    }

    @Test
    public void aStreamWithoutBitrateShowsNoListenerCountAsItsBitrate() throws Exception {
        // Same page as above but with a bitrate field of 0; the rebuilt status text must still end
        // with the bitrate line filled with 0, so a zero field is shown and not dropped.
        String server = app.serve("/7.html", ("<html><body>12,1,30,100,9,0,Lagu Rakyat</body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html");
        app.savePlaylist(LIVE, KEY, "live|" + server + "/stream|Radio Lagu");
        Audio271255 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        // A rotation rebuilds the dialog from these fields.
        assertTrue(app.rotate(screen).trackInfoShoutcast.endsWith(screen.getString(R.string.metadata_bitrate, 0)));
    }

    @Test
    public void aFailedLookupToastsAndShowsTheItem() throws Exception {
        // A page without the comma-separated fields cannot be parsed: the lookup fails with a
        // toast, yet the dialog still opens with the playlist title.
        String page = "<html><body>Icecast</body></html>";
        String server = app.serve("/7.html", page.getBytes(StandardCharsets.UTF_8), "text/html");
        app.savePlaylist(LIVE, KEY, "live|" + server + "/stream|Radio Lagu");
        Audio271255 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Radio Lagu", dialogText(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks on the latch, so the lookup is still waiting when the progress dialog
        // is cancelled; once released, the -1 length sends headers with no body.
        String server = app.serve("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        app.savePlaylist(LIVE, KEY, "live|" + server + "/stream|Radio Lagu");
        Audio271255 screen = open();
        // The row menu's first entry is selected directly, so nothing settles before the progress
        // dialog is read.
        MenuItem info = app.rowMenu(list(screen), 0).getItem(0);
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        // The cancel is processed on the main looper before the server is released, so the late
        // answer reaches a lookup that is already cancelled.
        shadowOf(getMainLooper()).idle();
        answer.countDown();
        app.settle();
        // No dialog was shown after the progress one and no toast appeared, so the late result was
        // dropped.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneGoesThroughTheSettingsAndStoragePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is denied at first, so choosing the notification sound must go through
        // the explanation dialog and the system settings screen.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio271255 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user grants access on that screen; returning RESULT_OK for the same intent resumes
        // the flow, which then asks for storage.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // The request code is taken from the request the screen made, so the answer reaches the
        // screen's matching branch.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.settle();
        // Once both grants are in, the notification sound is set from row 1.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_NOTIFICATION));

        // Row 3 is a live stream: setting it as the alarm sound is refused with a toast naming the
        // sound type, and no alarm URI is stored.
        app.chooseFromRowMenu(screen, list(screen), 3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aControlTappedBeforeThePlaylistArrivesSaysThereIsNone() {
        // Built directly instead of through open(), and next is tapped right after setup with no
        // settle in between, so the playlist has not arrived yet.
        app.bindServices();
        Audio271255 screen = Robolectric.buildActivity(Audio271255.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyItemIsSharedAsTheApp() throws Exception {
        // A file item with nothing in its url and title fields; sharing it falls back to the app's
        // name.
        app.savePlaylist("Audio271255_playlist.json", KEY, "file||");
        Audio271255 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared(screen));
    }

    @Test
    public void aCachedCopyIsDownloadedReconciledDeletedAndDownloadedToPlay() throws Exception {
        // 20000 zero bytes are served, and the copy's length must match exactly, so the download
        // keeps the whole body.
        String url = app.serve("/lagu3.ogg", new byte[20000], "audio/ogg") + "/lagu3.ogg";
        app.savePlaylist(LIVE, KEY, "file|" + url + "|Lagu 3");
        Audio271255 screen = open();
        AudioCacheService cache = app.service(AudioCacheService.class);
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download);
        File copy = new File(cache.getFilePath(url));
        assertTrue(cache.getItem(url).downloaded);
        assertEquals(20000, copy.length());
        // Leaving and reopening must keep the cache entry marked downloaded.
        app.leave(screen);
        screen = open();
        assertTrue("still downloaded on the way back", cache.getItem(url).downloaded);

        // The copy goes behind the app's back; back on the screen, the refresh task notices.
        assertTrue(copy.delete());
        app.comeBack(screen);
        assertFalse(cache.getItem(url).downloaded);

        // Download-and-play brings the copy back and starts playback; deleting the download then
        // removes the file and clears the flag.
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download_and_play);
        assertTrue(copy.exists());
        assertEquals(AudioService.PlaybackState.Playing, app.service(AudioService.class).getPlaybackState());
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_delete_download);
        assertFalse(copy.exists());
        assertFalse(cache.getItem(url).downloaded);
    }

    @Test
    public void theStoredCacheIndexIsReconciledWhenTheScreenOpens() throws Exception {
        String url = "http://127.0.0.1:9/lagu1.ogg";
        // Seeds the state an earlier run would leave for this url; as the assertion message says
        // its copy is gone, opening the screen must mark it not downloaded.
        app.storeEarlierRun("Audio271255", url);
        open();
        assertFalse("its copy is gone", app.service(AudioCacheService.class).getItem(url).downloaded);
    }

    @Test
    public void cancellingADownloadLeavesNoCopy() throws Exception {
        String url = app.serveStalling("/lagu3.ogg");
        app.savePlaylist(LIVE, KEY, "file|" + url + "|Lagu 3");
        Audio271255 screen = open();
        AudioCacheService cache = app.service(AudioCacheService.class);
        // Cancelling partway must record CANCELLED and leave no file at the cache path.
        app.downloadAndCancel(screen, list(screen), 0, url);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }
}
