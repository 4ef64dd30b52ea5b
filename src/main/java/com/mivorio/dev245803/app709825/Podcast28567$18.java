/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28567$18 implements Runnable {
	final Podcast28567 this$0;

	Podcast28567$18(Podcast28567 p) {
		this.this$0 = p;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
