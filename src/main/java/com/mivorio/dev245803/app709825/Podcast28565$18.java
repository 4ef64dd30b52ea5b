/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28565$18 implements Runnable
{
    final Podcast28565 podcast;

    Podcast28565$18(Podcast28565 podcast)
    {
    	this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
