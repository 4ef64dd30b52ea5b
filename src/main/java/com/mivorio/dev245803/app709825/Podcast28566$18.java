/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev245803.app709825;

import android.widget.Toast;

final class Podcast28566$18 implements Runnable {
	final Podcast28566 this$0;

	Podcast28566$18(Podcast28566 podcast) {
		this.this$0 = podcast;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
