/*
 * Checks the track-info dialog of the list screens. Each check registers metadata tags for one
 * episode's URI with Robolectric's ShadowMediaMetadataRetriever and opens the podcast's list
 * through a fresh PodcastScreens device. It then selects the track-info context entry for a row,
 * waits until the dialog shows, and reads its text fields. One test loops over the podcasts that
 * share a layout; Podcast28559 and Podcast28568 each get a test of their own.
 */
package com.mivorio.dev245803.app709825;

import static com.mivorio.dev245803.app709825.PodcastScreens.PODCASTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;

/** The track-info dialog of the list screens whose track info shows a file's own tags. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTrackInfoTest {

    /**
     * Only these podcast numbers take part in the looping test; other entries of PODCASTS are
     * skipped.
     */
    private static final java.util.List<Integer> SHOWING_FILE_TAGS = Arrays.asList(28560, 28561, 28565, 28567);

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Gives the row's episode file the tags (key, value pairs), asks the list for the row's track info through its
     * context entry of group 6 (the row's index as its id) and returns the dialog once it shows the tags.
     */
    private static Dialog trackInfo(PodcastScreens.Podcast podcast, int row, Object... tags) throws Exception {
        // A new device per dialog starts with an empty downloads folder and freshly bound
        // services, so one podcast's run does not leak into the next.
        PodcastScreens screens = new PodcastScreens();
        // The shadow keys its tags by this data source, so the tags only reach the app when it
        // reads that same URI. Row 1 of Podcast28560 maps to /Podcast28560/episode-2.wav.
        DataSource episode = DataSource.toDataSource(podcast.episodeUri(row), new HashMap<String, String>());
        // Tags come in key, value pairs. An odd count fails at tags[i + 1], and a key that is not
        // an Integer fails the cast.
        for (int i = 0; i < tags.length; i += 2) {
            ShadowMediaMetadataRetriever.addMetadata(episode, (Integer) tags[i], (String) tags[i + 1]);
        }
        Activity list = screens.openList(podcast).get();
        // The menu item's id is the row index, and group 6 marks it as the track-info entry.
        RoboMenuItem trackInfo = new RoboMenuItem(row);
        trackInfo.setGroupId(6);
        list.onContextItemSelected(trackInfo);
        // The dialog can show before its tags are filled in, so the wait also needs the artist
        // field to exist. waitFor keeps settling the device for up to 30 seconds.
        screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, "the track info");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheEpisodesTagsReadFromTheHost() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            if (!SHOWING_FILE_TAGS.contains(podcast.number)) {
                continue;
            }
            Dialog dialog = trackInfo(podcast, 1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Example",
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
            // Row 1 is the second episode, so its title is "episode 2". The podcast's toString,
            // for example "Podcast28560", names the failing podcast in the message.
            assertEquals(podcast + "", "episode 2", text(dialog, R.id.title_text));
            assertEquals("Ann Example", text(dialog, R.id.artist_text));
            assertEquals("Season One", text(dialog, R.id.album_text));
            // No year tag was given, so the year heading must not be visible.
            assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.year_heading).getVisibility());
            assertEquals("episode 2 of " + podcast, text(dialog, R.id.description_text));
            // Dismissing matters because the next round's wait looks at the latest dialog. A
            // still-showing one from this round would end that wait too early.
            dialog.dismiss();
        }
    }

    /** Podcast28559's own part: the episode file's tags fill the dialog, other tags as lines of their own. */
    @Test
    public void trackInfoShowsTheEpisodeFilesTagsWithOtherTagsAsLinesOfTheirOwn() throws Exception {
        // Row 0 reads episode-1.wav. No album tag is given, so the album field is expected to be
        // hidden.
        Dialog info = trackInfo(new PodcastScreens.Podcast(28559, Podcast28559.class, Podcast28559_Episode.class), 0,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts", MediaMetadataRetriever.METADATA_KEY_YEAR, "2016",
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        assertEquals("The Hosts", shown(info, R.id.artist_text));
        assertEquals("2016", shown(info, R.id.year_text));
        // The genre shows as a separate line in shoutcast_text, prefixed "Genre: ".
        assertEquals("Genre: Talk", shown(info, R.id.shoutcast_text));
        // GONE, not merely INVISIBLE, so the empty field takes no space.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    /**
     * Fails unless the field is VISIBLE, so a value that is set but hidden does not pass.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** Podcast28568's own part: the artist, album and year that the episode file's tags hold. */
    @Test
    public void theTrackInfoOfAnEpisodeShowsTheArtistAlbumAndYearOfItsTags() throws Exception {
        // Row 1 gives episode 2, and each of artist, album and year is given a tag.
        Dialog dialog = trackInfo(new PodcastScreens.Podcast(28568, Podcast28568.class, Podcast28568_Episode.class), 1,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        assertEquals("episode 2", text(dialog, R.id.title_text));
        assertEquals("The Hosts", text(dialog, R.id.artist_text));
        assertEquals("Season One", text(dialog, R.id.album_text));
        assertEquals("2016", text(dialog, R.id.year_text));
    }
}
