/*
 * Drives the Audio271279 activity under Robolectric the way a user would, and checks the results
 * in views, toasts, dialogs, started intents and the AudioService and AudioCacheService the helper
 * hands back. Fake media is registered before the screen opens: durations go to ShadowMediaPlayer
 * and tags go to ShadowMediaMetadataRetriever. The screen only finds these entries if they are
 * keyed by the same DataSource form it uses to open the asset. Time moves only when the main
 * looper is idled, through idleFor or the helper's settle and tap, so blinking and playback
 * callbacks run on demand. close runs after every test to release what the helper opened.
 */
package com.pririlio.lagu.malaysia.music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio271279 screen driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio271279Test {
    /**
     * JUnit builds a new test instance for each method, so every test gets its own helper.
     */
    private final ScreenTestSupport app = new ScreenTestSupport();

    @After
    public void close() {
        // Runs even when a test fails, so the screens and services a test opened do not carry over
        // into the next test.
        app.close();
    }

    private Audio271279 open() {
        // Calling this a second time in one test opens a fresh instance, which is how the tests
        // check what a new screen reads back from saved state.
        return app.open(Audio271279.class);
    }

    /** The screen's asset as the player and the tag reader open it (from the resource package). */
    private AssetFileDescriptor asset(String name) {
        try {
            // Assets live under a folder named after the screen, so the name passed in is only the
            // file within it.
            return app.app.getAssets().openFd("Audio271279/" + name);
        } catch (IOException e) {
            // Turns the checked exception into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED stands for
        // the user not having granted system-settings access and MODE_ALLOWED for having granted
        // it.
        shadowOf((AppOpsManager) app.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(), mode);
    }

    private static RecyclerView list(Audio271279 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Audio271279 screen, int id) {
        // Reads through the activity's own view tree, so the id must belong to the screen and not
        // to a dialog.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedListThenLoadsTheSavedOne() throws Exception {
        Audio271279 screen = open();
        assertEquals("Lagu Malaysia 4", screen.getSupportActionBar().getTitle().toString());
        // A first open with no saved file shows the three rows of the expanded list.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        File saved = new File(screen.getFilesDir(), "Audio271279_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renames the first track in the file the screen saved, so the reopened screen can only
        // show "Lagu Satu" if it loads that file; if it expanded the list again, row 0 would still
        // read "Lagu 1".
        Files.write(saved.toPath(), json.replace("Lagu 1", "Lagu Satu").getBytes(StandardCharsets.UTF_8));

        screen = open();
        // findViewByPosition returns a view only for a row that has been laid out; row 0 is always
        // laid out on a fresh screen.
        assertEquals("Lagu Satu", ((TextView) list(screen).getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.trackTitle)).getText().toString());
    }

    @Test
    public void playsAndTheTimeBlinksOnlyWhilePausedThenStepsAndStops() {
        // Registers a 65000 ms duration with a 10 ms preparation delay for this asset, so the
        // total reads 1:05 (65000 ms is 65 s, which is 1 min 5 s).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset("lagu2.ogg")),
                new ShadowMediaPlayer.MediaInfo(65000, 10));
        Audio271279 screen = open();
        // Positions are zero-based, so row 1 is the second track, "Lagu 2".
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Lets the 10 ms preparation and the service callbacks run before the labels are read.
        app.settle();
        assertEquals("Lagu 2", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        View time = screen.findViewById(R.id.time_current);

        screen.findViewById(R.id.pause).performClick();
        app.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, each interval flips the time's visibility: the first interval hides it and
        // the second shows it again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        app.settle();
        // Three intervals starting from visible would end on invisible if the blinking were still
        // running, so staying visible shows that playing stopped it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(app.service(AudioService.class).isPlaying());

        // The helper's tap also lets the looper run, so the track change is already shown on the
        // screen.
        app.tap(screen, R.id.next);
        assertEquals("Lagu 3", text(screen, R.id.track_title));
        app.tap(screen, R.id.prev);
        // Read from the service instead of the view, to check the player itself moved back as well
        // as the label.
        assertEquals("Lagu 2", app.service(AudioService.class).getTrackTitle());
        app.chooseOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, app.service(AudioService.class).getPlaybackState());
        // Stopping resets the elapsed time, not just the play state.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        AssetFileDescriptor file = asset("lagu3.ogg");
        // Keyed by descriptor, start offset and length, which is the form in which the tag reader
        // opens the packed asset; the registration has to come before the screen opens.
        DataSource tags = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tags, METADATA_KEY_YEAR, "1999");
        Audio271279 screen = open();
        // Row 2 is the third track, whose tags were registered above.
        app.chooseFromRowMenu(screen, list(screen), 2, R.string.audio_context_menu_track_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lagu 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The description is expected as "Nada 880 Hz" for this asset.
        assertEquals("Nada 880 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void alarmEntryAsksForWriteSettingsThenSetsTheAlarm() {
        // Storage access and a mounted volume are both in place, so only write-settings access is
        // missing when the entry is chosen.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio271279 screen = open();
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_alarm_sound);

        // The write-settings request comes first; the user allows it on the settings page.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Lets the work posted by the dialog click run before the started activity is read.
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result is delivered, because the screen checks again on the
        // result.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // The alarm entry is menu group 3, but the sound type it asks for is the alarm's 4.
        Intent set = shadowOf(app.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Lagu 1", set.<AudioItem>getParcelableExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM").title);
    }

    @Test
    public void shuffleAndRepeatIndicatorsToastAndPersist() {
        Audio271279 screen = open();
        // Each indicator tap toggles its mode and tells the user the new state in a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.service(AudioService.class).getRepeatMode());

        // A fresh screen should see both modes as they were left, which shows they persist beyond
        // the first instance.
        screen = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void refreshExpandsAgainAndShareSendsTheTrack() {
        Audio271279 screen = open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peekNextStartedService leaves the intent queued, so this only checks that refresh asked
        // for the list to be expanded again.
        assertEquals("com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager.action.EXPAND",
                shadowOf(app.app).peekNextStartedService().getAction());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While the expansion runs, the refresh item carries an action view; it is cleared once
        // the work has settled.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        app.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        // The status is read through the manager's static getter, and after a finished expansion
        // it reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio271279_PlaylistManager.getStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing has been played in this test, so going to the current track can only show a
        // toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        app.chooseFromRowMenu(screen, list(screen), 2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text names the chosen row's title, here row 2's "Lagu 3".
        assertEquals("Listening to Lagu 3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsDownloadedDeletedDownloadedToPlayAndCancelled() throws Exception {
        // One server returns 20000 bytes for lagu3; the other stalls, so that download stays in
        // progress long enough to be cancelled.
        String url = app.serve("/lagu3.ogg", new byte[20000], "audio/ogg") + "/lagu3.ogg";
        String slow = app.serveStalling("/lagu4.ogg");
        // Each entry gives a kind, an address and a title joined by "|", so row 0 is the full
        // download and row 1 the stalled one.
        app.savePlaylist("Audio271279_playlist.json", "Audio271279/playlist_754331_633959_271279",
                "file|" + url + "|Lagu 3", "file|" + slow + "|Lagu 4");
        Audio271279 screen = open();
        AudioCacheService cache = app.service(AudioCacheService.class);
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download);
        File copy = new File(cache.getFilePath(url));
        assertTrue(cache.getItem(url).downloaded);
        // The local copy has exactly as many bytes as the server sent.
        assertEquals(20000, copy.length());
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_delete_download);
        // Deleting must remove both the file and the downloaded flag.
        assertFalse(copy.exists() || cache.getItem(url).downloaded);
        app.chooseFromRowMenu(screen, list(screen), 0, R.string.audio_context_menu_download_and_play);
        assertTrue(copy.exists());
        // Download-and-play first writes the copy again and then starts playback.
        assertEquals(AudioService.PlaybackState.Playing, app.service(AudioService.class).getPlaybackState());

        app.downloadAndCancel(screen, list(screen), 1, slow);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(slow));
        // A cancelled download leaves no partial file at the cache path.
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void theStoredCacheIndexIsReconciledWhenTheScreenOpens() throws Exception {
        String url = "http://127.0.0.1:9/lagu1.ogg";
        // Records an earlier run whose cache index lists url as downloaded although its copy is
        // gone; opening the screen must clear that flag.
        app.storeEarlierRun("Audio271279", url);
        open();
        assertFalse("its copy is gone", app.service(AudioCacheService.class).getItem(url).downloaded);
    }
}
