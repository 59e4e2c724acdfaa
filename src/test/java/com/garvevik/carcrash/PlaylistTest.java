/*
 * Checks how Playlist moves between tracks and when two playlists match, using small lists from
 * one helper. Previous stops at index 0. A manual advance starts at 0 when no track is current and
 * wraps from the last track. A completed sound follows the repeat mode. Two playlists match only
 * when both id and owner are equal. Each test builds its own playlist, so no state carries from
 * one test to the next.
 */
package com.garvevik.carcrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of the given number of tracks named t0.wav, t1.wav and so on, all of type
     * ASSET. The same file array fills the first three setTracks arguments.
     */
    private static Playlist playlist(String id, String owner, int tracks) {
        Playlist.Builder b = new Playlist.Builder(null);
        b.id = id;
        b.ownerClass = owner;
        String[] files = new String[tracks], types = new String[tracks];
        for(int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "ASSET";
        }
        return b.setTracks(files, files, files, types).build();
    }

    @Test
    public void previousStopsAtTheFirstTrack() {
        Playlist p = playlist("a", "o", 3);
        // A fresh playlist sits at index -1, with no current track, so previous has nowhere to go:
        // it returns false and the index stays -1.
        assertFalse(p.previous());
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // At index 0, previous returns false and keeps 0 rather than wrapping to the last track.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void manualAdvanceStartsAtTheFirstAndWrapsFromTheLast() {
        Playlist p = playlist("a", "o", 3);
        // From -1, a manual advance lands on the first track, 0.
        assertTrue(p.advance(Playlist.TriggerType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // From index 2, the last of three tracks, a manual advance wraps to 0.
        assertTrue(p.advance(Playlist.TriggerType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // With no tracks, advance has no index to move to and returns false.
        assertFalse(playlist("a", "o", 0).advance(Playlist.TriggerType.MANUAL));
    }

    @Test
    public void aSoundThatEndsStepsByTheRepeatMode() {
        Playlist p = playlist("a", "o", 3);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(1);
        // With repeat OFF, a completion steps from 1 to 2. At the last track it returns false and
        // stays at 2.
        assertTrue(p.advance(Playlist.TriggerType.COMPLETION));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.TriggerType.COMPLETION));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track: still true, index still 2.
        assertTrue(p.advance(Playlist.TriggerType.COMPLETION));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track, 2, back to 0.
        assertTrue(p.advance(Playlist.TriggerType.COMPLETION));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void matchesTheSameIdFromTheSameOwner() {
        Playlist p = playlist("a", "o", 3);
        // The track count plays no part in matching, and null never matches.
        assertTrue(p.matches(playlist("a", "o", 1)));
        assertFalse(p.matches(playlist("b", "o", 3)));
        assertFalse(p.matches(playlist("a", "x", 3)));
        assertFalse(p.matches(null));
    }
}
