/*
 * Builds the start screen's list from a fixed table of title resources and opens a podcast screen
 * on a tap. The row position maps straight to a class name, so the order of the table must match
 * the podcast numbers. The toolbar, window color and analytics answers are constant overrides for
 * the base dashboard class.
 */
package com.mivorio.dev245803.app709825;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start screen and the root of its screens: lists the eleven podcasts by their titles and opens the chosen
 * podcast's screen (started by class name).
 */
public class PodcastDashboardActivity extends ActionBarListDashboardActivity {

    /** The podcasts' titles; the podcast at position i is the screen Podcast(FIRST_PODCAST + i). */
    private static final int[] PODCAST_TITLES = {
            R.string.Podcast28558_activity_title, R.string.Podcast28559_activity_title,
            R.string.Podcast28560_activity_title, R.string.Podcast28561_activity_title,
            R.string.Podcast28562_activity_title, R.string.Podcast28563_activity_title,
            R.string.Podcast28564_activity_title, R.string.Podcast28565_activity_title,
            R.string.Podcast28566_activity_title, R.string.Podcast28567_activity_title,
            R.string.Podcast28568_activity_title};
    /**
     * This offset turns a row position into a podcast number. For example, row 0 gives 28558, and
     * the last of the eleven rows gives 28568.
     */
    private static final int FIRST_PODCAST = 28558;

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
        // The titles are resolved once, when the content is set, so they follow the device's
        // current locale.
        String[] titles = new String[PODCAST_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(PODCAST_TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.podcast_list);
        // This is the platform's one-line row layout, which shows each title as plain text.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        // Taps come back to onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The screen is started by class name in this package. For example, position 2 gives 28558
        // + 2 = 28560 and starts "<package>.Podcast28560".
        startActivity(new Intent().setClassName(this, getPackageName() + ".Podcast" + (FIRST_PODCAST + position)));
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The dashboard keeps the toolbar shown.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This fixed string, together with the app name from getActivityTitleForAnalytics, labels
        // this screen for the base class.
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    /**
     * The toolbar color is not used here.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }
}
