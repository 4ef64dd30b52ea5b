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

/** The track-info dialog of the list screens whose track info shows a file's own tags (their $16 listener). */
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
}
