/*
 * Calls Audio271258_PlaylistManager's intent handling directly on the test thread and records
 * which broadcasts it sends, to check saving, loading and cancelling. The static playlist is
 * seeded with setPlaylist before each action, so the manager works on that list. Broadcasts are
 * collected by a receiver registered in setUp and read only after the main looper has been idled.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Only the paths where Audio271258_PlaylistManager differs from 271255's (see PlaylistManagerTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio271258ManagerTest
{
    /**
     * Action and broadcast names are this prefix plus action. or broadcast. and a suffix, for
     * example broadcast.PLAYLIST_SAVED.
     */
    private static final String P = "com.pririlio.lagu.malaysia.music.Audio271258.PlaylistManager.";
    /**
     * Extras use the shared PlaylistManager prefix, not the screen's own.
     */
    private static final String X = "com.pririlio.lagu.malaysia.music.PlaylistManager.extra.";
    private static final String FILE = "Audio271258_playlist.json";

    private ServiceController<Audio271258_PlaylistManager> controller;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Only created, never started, so intents reach the service solely through the direct
        // calls below.
        controller = Robolectric.buildService(Audio271258_PlaylistManager.class).create();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        // Registered on the application context; every matching broadcast is appended to received,
        // which handle() clears first.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    private List<String> handle(String action, Intent intent)
    {
        received.clear();
        // The FILENAME extra is always added, so every action works on the Audio271258 playlist
        // file.
        controller.get().onHandleIntent(intent.setAction(P + "action." + action).putExtra(X + "FILENAME", FILE));
        // Broadcasts are delivered on the main looper; idling it is what moves them into received
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Strips the prefix, so P + broadcast.ERROR becomes ERROR.
        for (Intent i : received)
            names.add(i.getAction().substring(P.length() + "broadcast.".length()));
        return names;
    }

    private List<String> expand()
    {
        // Expands from the screen's four resource arrays and asks for a save afterwards, so
        // success sends EXPANDED and then SAVED.
        return handle("EXPAND", new Intent().putExtra(X + "FILES_RES_ID", R.array.Audio271258_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio271258_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio271258_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio271258_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void aListSavedNowIsFreshWhateverItsCopiedModificationTime()
    {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("Audio271258/playlist_754331_633959_271258", null);
        // updated is set 30 hours back (30 × 3,600,000 ms) and author and tags are filled, so the
        // test can check that all three reach the saved file unchanged.
        seed.updated = System.currentTimeMillis() - 30 * 3600000L;
        seed.author = "author";
        seed.tags = "tags";
        Audio271258_PlaylistManager.setPlaylist(seed.build());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand());

        // Clearing the static playlist makes LOAD read the file that was just saved.
        Audio271258_PlaylistManager.setPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle("LOAD", new Intent()));
        Playlist loaded = Audio271258_PlaylistManager.getPlaylist();
        assertEquals(3, loaded.size());
        // The three fields are joined into one string so a single comparison covers them all.
        assertEquals(seed.updated + "author" + "tags", loaded.updated + loaded.author + loaded.tags);
    }

    @Test
    public void cancelBeforeExpandGivesOneCancelledError()
    {
        Audio271258_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Audio271258/x", null).build());
        // CANCEL goes through onStartCommand before the expand is handled; the expand then sends
        // one ERROR and leaves the status CANCELLED_EXPANDING.
        controller.get().onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        assertEquals(List.of("ERROR"), expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio271258_PlaylistManager.getStatus(controller.get()));
    }

    @Test
    public void destroyCancelsAPendingExpander() throws Exception
    {
        Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander("Audio271258/x", null);
        // The private expander field is set by reflection to an expander that has not finished;
        // destroying the service must cancel it.
        Field field = Audio271258_PlaylistManager.class.getDeclaredField("expander");
        field.setAccessible(true);
        field.set(controller.get(), pending);
        controller.destroy();
        assertTrue(pending.isCancelled());
    }
}
