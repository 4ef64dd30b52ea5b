package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;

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

import java.util.HashMap;

/** Podcast28559's own part of the track-info job: the episode file's tags fill the dialog. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28559TrackInfoTest {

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
}
