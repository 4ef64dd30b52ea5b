/*
 * Listener for a stream info expansion. On success it passes the captured item and the returned
 * info to the owning Podcast28567 to show.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28567$15 implements StreamInfoTask.ExpandListener {
	final Podcast28567 this$0;
	final AudioItem val$item;
	
	Podcast28567$15(Podcast28567 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo trackInfo)
	{
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -1 and -3 store the HTML in lastBadHtml. Other codes are ignored and
		// leave it unchanged.
		switch (errorCode)
		{
		case -1:
		case -3:
			this.this$0.lastBadHtml = html;
			break;
		}
	}
}
