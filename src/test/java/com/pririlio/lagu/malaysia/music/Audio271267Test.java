/*
 * Drives the Audio271267 screen and its own playlist manager through the same helper, with more
 * direct steps: rows are clicked after scrolling them into view, and the main looper is idled for
 * set times. Before each test the two asset tracks get a duration in Robolectric's media player so
 * playback can prepare and show 1:00. Later runs are staged by editing the saved playlist JSON
 * written by a first open and opening again, which turns a row into a live stream or a served
 * file. The manager's cancel path is checked by calling the service directly and collecting its
 * ERROR broadcasts.
 */
package com.pririlio.lagu.malaysia.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio271267 as a user drives it: its own playlist manager, the shared services and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio271267Test {
    private final ScreenTestSupport app = new ScreenTestSupport();

    @Before
    public void media() throws Exception {
        // MediaInfo(60000, 10) gives each track 60000 ms, shown as 1:00, and a 10 ms preparation
        // delay, which the 100 ms idles after each start cover.
        for (String track : new String[] {"lagu1.ogg", "lagu2.ogg"}) {
            // Keyed on the asset's file descriptor; try-with-resources closes the descriptor once
            // it is registered.
            try (AssetFileDescriptor fd = app.app.getAssets().openFd("Audio271267/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new MediaInfo(60000, 10));
            }
        }
    }

    @After
    public void close() {
        app.close();
    }

    private Audio271267 open() {
        return app.open(Audio271267.class);
    }

    private static RecyclerView list(Audio271267 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Audio271267 screen, int position) {
        // findViewByPosition only finds laid-out rows, so the list is scrolled and the looper
        // idled first.
        list(screen).scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return list(screen).getLayoutManager().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio271267 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the screen on a saved playlist whose track index has these fields, as a later run. */
    private Audio271267 reopenWith(int index, String... fields) throws Exception {
        // Needs the file from an earlier open; every caller opens the screen first or is itself a
        // second open.
        File saved = new File(app.app.getFilesDir(), "Audio271267_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // fields come in key, value pairs: reopenWith(2, "url", x, "type", "FILE") sets url and
        // type on item 2. An odd count throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            json.getJSONArray("items").getJSONObject(index).put(fields[i], fields[i + 1]);
        }
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return open();
    }

    private void menuOn(Audio271267 screen, int position, int entry) {
        app.chooseFromRowMenu(screen, list(screen), position, entry);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstOpenExpandsAndSavesLaterOpensLoad() throws Exception {
        Audio271267 screen = open();
        assertEquals("Lagu Malaysia 3", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        // The first open expands 3 rows from the arrays and saves them, leaving the status SAVED.
        assertEquals("Lagu 1", text(row(screen, 0), R.id.trackTitle));
        assertEquals(PlaylistStatus.SAVED, Audio271267_PlaylistManager.getStatus(screen));

        // Renaming item 0 in the file and reopening shows that later opens load the file.
        screen = reopenWith(0, "title", "Lagu Satu");
        assertEquals("Lagu Satu", text(row(screen, 0), R.id.trackTitle));
    }

    @Test
    public void tapPlaysPauseBlinksNextMoves() {
        Audio271267 screen = open();
        // The click starts playback; settle and a 100 ms idle let it prepare before the state is
        // read.
        row(screen, 0).performClick();
        app.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        AudioService service = app.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Lagu 1", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("1:00", text(screen.findViewById(R.id.music_controls), R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        screen.findViewById(R.id.pause).performClick();
        app.settle();
        assertTrue(service.isPaused() && shown(screen, R.id.play));
        // One blink interval after pausing, the current time is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertTrue(!shown(screen, R.id.time_current));

        // Next resumes playing on Lagu 2 and shows the time again.
        screen.findViewById(R.id.next).performClick();
        app.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Lagu 2", service.getTrackTitle());
        assertTrue(service.isPlaying() && shown(screen, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleToastAndPersist() {
        Audio271267 screen = open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The English toast text is compared literally, where the other tests read the string
        // resource.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Shuffle comes from the menu and repeat from the indicator; both end up in the service.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        AudioService service = app.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A second open must keep both modes, now read from the service's playlist.
        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshSpinsWhileExpandingGoToCurrentToasts() {
        Audio271267 screen = open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item is read from the screen's refreshMenuItem field by reflection; its
        // action view is the spinner, present during the expand and cleared after settle.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertNotNull(refresh.getActionView());
        app.settle();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio271267_PlaylistManager.getStatus(screen));
        assertEquals(3, list(screen).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsListeningTo() {
        Audio271267 screen = open();
        // Row 1's share names its title.
        menuOn(screen, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Lagu 2", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing playing and no current track: the app's name.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Keyed on the asset's descriptor, start offset and length, so the retriever answers for
        // row 0's asset.
        try (AssetFileDescriptor fd = app.app.getAssets().openFd("Audio271267/lagu1.ogg")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Siti");
        }
        Audio271267 screen = open();
        menuOn(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Lagu 1", dialogText(R.id.title_text));
        assertEquals("Siti", dialogText(R.id.artist_text));
        // The description comes from the playlist arrays, not from the tags.
        assertEquals("Nada 550 Hz", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndToastsAnUnreadableFile() throws Exception {
        open();
        // Served after a first open, so the saved file already exists for reopenWith.
        String base = app.serve("/7.html", "<html><body>12,1,20,100,8,128,Lagu Radio</body></html>"
                .getBytes(StandardCharsets.UTF_8), "text/html");
        // Row 2 becomes a live stream at the served base address.
        Audio271267 screen = reopenWith(2, "url", base + "/stream", "type", "LIVE");
        menuOn(screen, 2, R.string.audio_context_menu_track_info);
        String nl = System.getProperty("line.separator");
        // Playlist title, blank line, then the song from the status page.
        assertEquals("Lagu 3" + nl + nl + "Lagu Radio", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        String file = base + "/lagu3.ogg";
        // The retriever throws for this url, so the metadata task fails: a toast appears, the
        // dialog still opens with the title, and the artist view is GONE.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("unreadable"));
        screen = reopenWith(2, "url", file, "type", "FILE");
        menuOn(screen, 2, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Lagu 3", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    /** The user's choice on the system's write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.app.getPackageName(), mode);
    }

    @Test
    public void ringtoneAsksForSettingsThenStorageThenSetsIt() throws Exception {
        // Write-settings starts denied so the ringtone flow has to ask.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio271267 screen = open();
        menuOn(screen, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Then allowed, as if the user granted it on the settings screen, before the result is
        // returned.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 is passed as a literal instead of being read from the last request as in
        // the Audio271255 test, so it must equal the code the screen uses for storage.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.settle();
        // The default ringtone now holds the row's track.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // The ringtone's content must equal the row's asset byte for byte, so the whole file was
        // copied.
        try (InputStream track = app.app.getAssets().open("Audio271267/lagu2.ogg");
             InputStream copy = app.app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void downloadCachesATrackAndDeleteRemovesIt() throws Exception {
        open();
        byte[] song;
        // The real asset bytes are served so the downloaded copy can be compared with them.
        try (InputStream in = app.app.getAssets().open("Audio271267/lagu3.ogg")) {
            song = in.readAllBytes();
        }
        String url = app.serve("/lagu3.ogg", song, "audio/ogg") + "/lagu3.ogg";
        Audio271267 screen = reopenWith(2, "url", url, "type", "FILE");
        AudioCacheService cache = app.service(AudioCacheService.class);
        menuOn(screen, 2, R.string.audio_context_menu_download);
        // The download finishes off the main thread, so the test polls up to 100 times, 50 ms
        // apart (about 5 s), settling each round, until the cache has the url marked downloaded.
        for (int i = 0; i < 100 && !(cache.contains(url) && cache.getItem(url).downloaded); i++) {
            Thread.sleep(50);
            app.settle();
        }
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));

        // Delete removes both file and flag; download-and-play then fetches the file again and
        // starts playback.
        menuOn(screen, 2, R.string.audio_context_menu_delete_download);
        assertTrue(!file.exists() && !cache.getItem(url).downloaded);
        menuOn(screen, 2, R.string.audio_context_menu_download_and_play);
        assertTrue(file.exists());
        assertEquals(AudioService.PlaybackState.Playing, app.service(AudioService.class).getPlaybackState());
    }

    @Test
    public void managerCancelledBeforeExpandSendsOneErrorCancelledExpanding() {
        List<String> statuses = new ArrayList<>();
        // Collects the STATUS extra of every ERROR broadcast from this screen's manager.
        app.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.pririlio.lagu.malaysia.music.PlaylistManager.extra.STATUS"));
            }
        }, new IntentFilter("com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.broadcast.ERROR"));
        Audio271267_PlaylistManager manager = app.service(Audio271267_PlaylistManager.class);
        // A current playlist is set so that EXPAND has a list to work on.
        Audio271267_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app.app).build());
        String action = "com.pririlio.lagu.malaysia.music.Audio271267.PlaylistManager.action.";
        // CANCEL arrives through onStartCommand before EXPAND is handled; exactly one ERROR
        // carrying CANCELLED_EXPANDING must follow.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(action + "EXPAND"));
        // Idling delivers the broadcast before the list is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("CANCELLED_EXPANDING"), statuses);
    }

    @Test
    public void theStoredCacheIndexIsReconciledWhenTheScreenOpens() throws Exception {
        String url = "http://127.0.0.1:9/lagu1.ogg";
        // State an earlier run would leave; opening must find its copy gone and clear the
        // downloaded flag.
        app.storeEarlierRun("Audio271267", url);
        open();
        assertFalse("its copy is gone", app.service(AudioCacheService.class).getItem(url).downloaded);
    }
}
