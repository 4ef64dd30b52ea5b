/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28559$18 implements Runnable {
    final Podcast28559 outer;

    Podcast28559$18(Podcast28559 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
