/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28564$18 implements Runnable
{
    final Podcast28564 owner;
    
    Podcast28564$18(Podcast28564 podcast28564)
    {
        owner = podcast28564;
    }

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
