package com.mivorio.dev245803.app709825;

import static com.mivorio.dev245803.app709825.PodcastScreens.PODCASTS;
import static com.mivorio.dev245803.app709825.PodcastScreens.rows;
import static com.mivorio.dev245803.app709825.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The jobs of the podcasts' list screens, driven from the launcher as a user drives them, for every podcast. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListScreenTest {

    private PodcastScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new PodcastScreens();
    }

    @Test
    public void openingAListExpandsTheFeedFromTheHostAndListsItsEpisodes() {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            Activity list = screens.openList(podcast).get();
            List<android.view.View> rows = rows(list);
            assertEquals(podcast + "", "episode 1", text(rows.get(0), R.id.title_text));
            assertEquals(podcast + "", "episode 2", text(rows.get(1), R.id.title_text));
            assertTrue(podcast + "", new File(list.getFilesDir(), podcast + "_playlist.json").isFile());
        }
    }
}
