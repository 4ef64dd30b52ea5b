/*
 * Activity that hosts PodcastPreferencesFragment under the app toolbar and offers a static reader
 * for the stored default play mode. It closes on the home button and stops ads when it stops.
 */
package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads "DEFAULT_PLAY_MODE" from the default shared preferences and falls back to STREAM when
     * the key is absent. valueOf throws IllegalArgumentException if the stored string is not a
     * PlayerType name.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playMode = PlayerType.STREAM;

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            playMode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Create new fragment and transaction
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);

            actionBar.a(R.string.options_menu_preferences);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home item closes the activity. The item is still passed to super
        // afterwards.
        if (id == android.R.id.home) {

            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stop ad(s)
        super.onStop();
        // Ads are stopped after super.onStop() each time the activity leaves the screen.
        AdLoader.stopAds(this);
    }
}
