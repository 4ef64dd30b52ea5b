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

    private static final java.util.List<Integer> SHOWING_FILE_TAGS = Arrays.asList(28560, 28561, 28565, 28567);

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheEpisodesTagsReadFromTheHost() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            if (!SHOWING_FILE_TAGS.contains(podcast.number)) {
                continue;
            }
            PodcastScreens screens = new PodcastScreens();
            DataSource episode = DataSource.toDataSource(podcast.episodeUri(1), new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Example");
            ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
            Activity list = screens.openList(podcast).get();
            // The context entry of group 6 asks for the track info of its row
            RoboMenuItem trackInfo = new RoboMenuItem(1);
            trackInfo.setGroupId(6);
            list.onContextItemSelected(trackInfo);
            screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, "the track info");

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(podcast + "", "episode 2", text(dialog, R.id.title_text));
            assertEquals("Ann Example", text(dialog, R.id.artist_text));
            assertEquals("Season One", text(dialog, R.id.album_text));
            assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.year_heading).getVisibility());
            assertEquals("episode 2 of " + podcast, text(dialog, R.id.description_text));
            dialog.dismiss();
        }
    }

    /** Podcast28559's own part: the episode file's tags fill the dialog, other tags as lines of their own. */
    @Test
    public void trackInfoShowsTheEpisodeFilesTagsWithOtherTagsAsLinesOfTheirOwn() throws Exception {
        PodcastScreens screens = new PodcastScreens();
        PodcastScreens.Podcast podcast = new PodcastScreens.Podcast(28559, Podcast28559.class, Podcast28559_Episode.class);
        DataSource episode = DataSource.toDataSource(podcast.episodeUri(0), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        Activity list = screens.openList(podcast).get();

        // The row's "view info" entry (context group 6) for the first episode.
        RoboMenuItem viewInfo = new RoboMenuItem(list);
        viewInfo.setGroupId(6);
        viewInfo.setItemId(0);
        list.onContextItemSelected(viewInfo);
        screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, "the track info");

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("The Hosts", shown(info, R.id.artist_text));
        assertEquals("2016", shown(info, R.id.year_text));
        assertEquals("Genre: Talk", shown(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** Podcast28568's own part: the artist, album and year that the episode file's tags hold. */
    @Test
    public void theTrackInfoOfAnEpisodeShowsTheArtistAlbumAndYearOfItsTags() throws Exception {
        PodcastScreens screens = new PodcastScreens();
        PodcastScreens.Podcast podcast = new PodcastScreens.Podcast(28568, Podcast28568.class, Podcast28568_Episode.class);
        DataSource file = DataSource.toDataSource(podcast.episodeUri(1), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        Activity list = screens.openList(podcast).get();
        // The row's track-info entry (group 6, the row's index as its id), as onContextItemSelected receives it.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        list.onContextItemSelected(trackInfo);
        screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, "the track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("episode 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Hosts", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Season One", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2016", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }
}
