/*
 * Calls removeDialog(3) on the podcast and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28562$18 implements Runnable {
    final Podcast28562 podcast;

    Podcast28562$18(Podcast28562 podcast28562) {
        this.podcast = podcast28562;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
