/*
 * Drives the playlist manager services directly, calling onHandleIntent and onStartCommand on the
 * test thread, and records their broadcasts through a receiver registered on the application. Each
 * test starts from a seed playlist placed in the manager's static current playlist, which EXPAND
 * reads. EXPAND then writes the playlist file that later LOAD calls read, so the steps in the
 * first test must run in order. The cancellation tests check that one ERROR carrying
 * CANCELLED_EXPANDING is sent, in four manager classes. The last test lays out TrackListAdapter
 * rows and checks taps and long presses.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio271255_PlaylistManager driven the way Audio271255 drives it, and the track list rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions are built as P + "action.NAME" and broadcasts as P + "broadcast.NAME". X prefixes
     * every extra key.
     */
    private static final String P = "com.pririlio.lagu.malaysia.music.Audio271255.PlaylistManager.";
    private static final String X = "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.";
    /**
     * This file lives under the app's files directory, which the stale test rewrites directly.
     */
    private static final String FILE = "Audio271255_playlist.json";
    /**
     * This key is set on the seed, and EXPANDED reports it back as the PLAYLIST_ID extra.
     */
    private static final String KEY = "Audio271255/playlist_754331_633959_271255";

    private Application app;
    private Audio271255_PlaylistManager manager;
    /**
     * Filled on the main looper by the receiver, and cleared at the start of each handle().
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate, so every intent after this is handed to the service by
        // hand.
        manager = Robolectric.buildService(Audio271255_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action the manager sends is not seen.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        // The seed list Audio271255.expandPlaylist hands the manager before EXPAND.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = KEY;
        seed.source = Playlist.PlaylistSource.AUTOMATIC;
        Audio271255_PlaylistManager.setCurrentPlaylist(seed.build());
    }

    /**
     * Runs the intent synchronously, then idles the main looper so the queued broadcasts reach the
     * receiver. Returns the broadcast names in order, for example P + "broadcast.PLAYLIST_SAVED"
     * becomes "PLAYLIST_SAVED".
     */
    private List<String> handle(Intent intent)
    {
        received.clear();
        manager.onHandleIntent(intent);
        // Without this idle, received would still be empty when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received)
            names.add(i.getAction().substring(P.length() + "broadcast.".length()));
        return names;
    }

    private Intent expand()
    {
        // Passes the four resource arrays and the file name, and asks for a save, so a successful
        // expand is followed by PLAYLIST_SAVED.
        return new Intent(P + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio271255_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio271255_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio271255_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio271255_track_types)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load()
    {
        // The maximum age is 86400000 ms (24 h), so a timestamp moved back 25 h is over it.
        return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE)
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
    }

    @Test
    public void expandSavesThenLoadIsFreshThenStaleThenNotFound() throws Exception
    {
        assertTrue(Playlist.hasResources(app, R.array.Audio271255_track_types, R.array.Audio271255_track_files));
        // The expand is broadcast before the save.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
        assertEquals(KEY, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio271255_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio271255_PlaylistManager.getCurrentPlaylist();

        // Clearing the static playlist makes the LOAD that follows come from the file rather than
        // from memory.
        Audio271255_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load()));
        assertEquals(PlaylistStatus.FRESH, Audio271255_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio271255_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a different object with equal content.
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals("Audio271255", loaded.folder);
        // The kind of each item follows the Audio271255 track_types array: item 0 is a local
        // asset, item 2 can be downloaded, and item 3 is a live stream.
        assertTrue(loaded.itemAt(0).isLocalAsset() && loaded.itemAt(2).isDownloadable()
                && loaded.itemAt(3).streamType.isLive());
        // open throws if the asset at folder/url is missing, which fails the test.
        app.getAssets().open(loaded.folder + "/" + loaded.itemAt(0).url).close();

        // A file saved 25 h ago is stale.
        File file = new File(app.getFilesDir(), FILE);
        // Only the timestamp changes: 25 h back is more than the 24 h maximum age, so the next
        // LOAD reports STALE.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load()));
        assertEquals("STALE", received.get(0).getStringExtra(X + "STATUS"));

        // With the file deleted, LOAD reports NOT_FOUND instead of STALE.
        assertTrue(file.delete());
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(load()));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelBeforeExpandGivesOneErrorAndCancelledStatus()
    {
        // CANCEL goes through onStartCommand, the path startService takes, before EXPAND is
        // handled.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        // Exactly one broadcast is sent: ERROR, with no EXPANDED or SAVED.
        assertEquals(List.of("ERROR"), handle(expand()));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio271255_PlaylistManager.getStatus(manager));
    }

    @Test
    public void cancelBeforeExpandGivesOneErrorInThe79And84And86ManagersToo()
    {
        // An expander built without resources gives the seed, and each manager class takes it
        // through its own static setter.
        Playlist seed = new Playlist.PlaylistExpander(app).build();
        Audio271279_PlaylistManager.setCurrentPlaylist(seed);
        Audio271284_PlaylistManager.setPlaylist(seed);
        Audio271286_PlaylistManager.setLoadedPlaylist(seed);
        for (android.app.IntentService other : new android.app.IntentService[] {
                Robolectric.buildService(Audio271279_PlaylistManager.class).create().get(),
                Robolectric.buildService(Audio271284_PlaylistManager.class).create().get(),
                Robolectric.buildService(Audio271286_PlaylistManager.class).create().get()})
        {
            // Builds the prefix from the class name. For example, Audio271279_PlaylistManager
            // becomes com.pririlio.lagu.malaysia.music.Audio271279.PlaylistManager, which has the
            // same form as P.
            String prefix = "com.pririlio.lagu.malaysia.music." + other.getClass().getSimpleName()
                    .replace('_', '.');
            List<String> statuses = new ArrayList<>();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    statuses.add(intent.getStringExtra(X + "STATUS"));
                }
            };
            // A fresh receiver for each manager, unregistered at the end of the pass, keeps each
            // statuses list to that manager's errors.
            app.registerReceiver(receiver, new IntentFilter(prefix + ".broadcast.ERROR"));
            other.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
            // onHandleIntent is protected in android.app.IntentService, so it cannot be called
            // through that static type from here and is called by reflection.
            ReflectionHelpers.callInstanceMethod(other, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, expand().setAction(prefix + ".action.EXPAND")));
            shadowOf(Looper.getMainLooper()).idle();
            // The prefix is the assertion message, so a failure names the manager that failed.
            assertEquals(prefix, List.of("CANCELLED_EXPANDING"), statuses);
            app.unregisterReceiver(receiver);
        }
    }

    @Test
    public void rowTapAndLongPressReachTheListeners()
    {
        final List<Integer> clicks = new ArrayList<>();
        final List<Object> menus = new ArrayList<>();
        // withResources builds the four-track playlist straight from the arrays, without a
        // manager.
        Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app,
                R.array.Audio271255_track_files, R.array.Audio271255_track_titles,
                R.array.Audio271255_track_descriptions, R.array.Audio271255_track_types).build();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The tap listener receives the row position, and the context-menu listener receives the
        // menu and the position.
        TrackListAdapter adapter = new TrackListAdapter(app, clicks::add,
                (menu, position) -> { menus.add(menu); menus.add(position); }, null,
                R.layout.audio_list_row_audio271255);
        list.setAdapter(adapter);
        // Only the current row, index 1, shown as Playing, should make its trackState view
        // visible.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        adapter.setPlaylist(playlist);
        // At exactly 480x800 all four rows are laid out, so child index equals adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getChildCount());

        list.getChildAt(1).performClick();
        assertEquals(List.of(1), clicks);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.trackState).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.trackState).getVisibility());

        // The menu is built the way a long press builds it, and the listener should receive that
        // same menu with position 3.
        ContextMenu menu = new ContextMenuBuilder(app);
        list.getChildAt(3).createContextMenu(menu);
        assertSame(menu, menus.get(0));
        assertEquals(3, menus.get(1));
    }
}
