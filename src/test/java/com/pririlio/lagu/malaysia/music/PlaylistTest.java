/*
 * Checks the Playlist navigation rules: advance and previous under each repeat mode, indexes out
 * of range, and a shuffle that changes the play order but not the item positions. The last test
 * checks that an AudioItem comes back equal after a Parcel round trip.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The navigation rules the player rests on, and the AudioItem parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Four file names with null titles, descriptions and types, under the key "Audio271258/x".
     */
    private static Playlist playlist()
    {
        return new Playlist.PlaylistExpander("Audio271258/x", null).expand(
                new String[] {"a.ogg", "b.ogg", "c.ogg", "d.ogg"}, null, null, null).getPlaylist();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode()
    {
        Playlist p = playlist();
        // The first MANUAL advance on a new playlist lands on index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        p.setCurrentIndex(3);
        assertFalse(p.advance(Playlist.AdvanceReason.END_OF_TRACK));   // OFF: the list ends
        assertEquals(3, p.currentIndex());
        // ONE_TRACK repeats: the end of track 3 leaves the index at 3.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(3, p.currentIndex());
        // ALL_TRACKS wraps in both directions: advance goes 3 to 0 and previous goes 0 to 3.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        // Index 9 is outside the four items, so setCurrentIndex keeps 0 and itemAt returns null.
        p.setCurrentIndex(9);                                          // ignored
        assertEquals(0, p.currentIndex());
        assertEquals(null, p.itemAt(9));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneWithoutMovingItems()
    {
        Playlist p = playlist();
        Playlist copy = playlist();
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // After shuffle, the playlist no longer shares track objects with an equal copy, yet still
        // matches it by content.
        p.shuffle();
        assertFalse(p.sharesTracksWith(copy));
        assertTrue(p.matches(copy) && p.sharesTracksWith(p));
        Set<Integer> seen = new HashSet<>();
        // The three advances after index 2 visit 0, 1 and 3 once each, in whatever order the
        // shuffle chose.
        for (int i = 0; i < 3; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(p.currentIndex());
        }
        assertEquals(Set.of(0, 1, 3), seen);
        // The fourth advance returns to 2, where the shuffle started. itemAt(2) still holds
        // "c.ogg", so no item moved.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.currentIndex());
        assertEquals("c.ogg", p.itemAt(2).url);
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        AudioItem item = new AudioItem("http://localhost:8765/stream", "Radio", "Live", "Band",
                "Album", "2020", AudioItem.StreamType.LIVE);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.matches(item) && back.streamType.isLive());
        assertEquals("Band|Album|2020", back.artist + "|" + back.album + "|" + back.year);
        // Round-trip equality is checked against a contrast: the empty item must not match.
        assertFalse(back.matches(AudioItem.empty()));
    }
}
