/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28558$18 implements Runnable {
    final Podcast28558 outer;

    Podcast28558$18(Podcast28558 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
