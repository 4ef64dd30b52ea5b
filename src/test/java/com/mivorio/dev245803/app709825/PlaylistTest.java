/*
 * Checks the playlist's navigation rules and an audio item's round trip through a Parcel. It runs
 * under Robolectric, so Android's Bundle and Parcel behave as on a device. Each playlist comes
 * from the helper, which passes the same URL array as three of the expander's inputs and marks
 * every entry as remote.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size entries, where entry i gets the URL ending in i plus ".mp3", so an
     * index and its URL stay paired for the assertions.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost/" + i + ".mp3";
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander("id", "title").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = playlist(3);
        // Without repeat, a manual advance from the last index and previous from index 0 both
        // return false and leave the index where it was.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // With all tracks repeating, the ends wrap: previous from 0 lands on 2, and an automatic
        // advance from 2 lands on 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // Repeating one track keeps an automatic advance on the same index, here 0, while a manual
        // advance still moves on, from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceBeforeTheEnd() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // The loop runs until advance returns false. A failed add means an index came twice before
        // the end, and the final count of 6 proves no track was skipped.
        while (playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/e.mp3", "t", "d", "al", "ar", "Wed, 16 Dec 2026 19:00:00 +0000", 61,
                AudioItem.Type.STREAM);
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        // The parcel is rewound to 0 after writing, because reading would otherwise start past the
        // written data. The class loader lets the bundle rebuild the AudioItem.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem copy = read.getParcelable("GettingTrackInfo");
        // The copy must match the original, keep its STREAM type as a live stream, and keep its
        // artist and duration.
        assertTrue(AudioItem.areSame(item, copy) && copy.type.isLiveStream());
        assertEquals("ar", copy.artist);
        assertEquals(61, copy.duration);
    }
}
