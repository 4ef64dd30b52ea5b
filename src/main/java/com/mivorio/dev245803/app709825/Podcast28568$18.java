/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string. Run it on a thread with a Looper, such as the main thread, since showing a toast needs
 * one.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28568$18 implements Runnable {
    Podcast28568$18(final Podcast28568 thisActivity) {
        this.thisActivity = thisActivity;
    }

    @Override
    public final void run() {
        thisActivity.removeDialog(3);
        android.widget.Toast.makeText(thisActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast28568 thisActivity;
}
