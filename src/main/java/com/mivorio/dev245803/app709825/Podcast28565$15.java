/*
 * Forwards a successful stream-info lookup to the podcast's track-info display, while failures
 * never change the screen.
 */
package com.mivorio.dev245803.app709825;

// -- receives the result of a track info lookup
final class Podcast28565$15 implements StreamInfoTask.ExpandListener
{
	final Podcast28565 podcast;
	final AudioItem item;

	Podcast28565$15(Podcast28565 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo scInfo)
	{
		podcast.showTrackInfo(item, scInfo);
	}

	@Override
	public final void onError(String msg, int err)
	{
		// Only codes -1 and -3 keep the message in lastBadHtml; 0, -2, -4 and any other code are
		// dropped.
		switch (err)
		{
			case 0:
				break;
			case -1:
			case -3:
				// save it for later
				podcast.lastBadHtml = msg;
				break;
			case -2:
				break;
			case -4:
				break;
		}
	}
}
