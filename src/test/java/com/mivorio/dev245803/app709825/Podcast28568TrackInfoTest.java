package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Podcast28568's own job: its track info shows the artist, album and year that the episode file's tags hold. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28568TrackInfoTest {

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
