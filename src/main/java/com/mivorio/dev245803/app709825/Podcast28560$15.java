/*
 * Listener that passes stream info to Podcast28560.showTrackInfo for the held item and, for error
 * reasons -3 and -1, keeps the error text in podcast.lastBadHtml; other reasons are ignored.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28560$15 implements StreamInfoTask.ExpandListener {

	final Podcast28560 podcast;
	
	final AudioItem item;

	
	Podcast28560$15(Podcast28560 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Podcast28560.showTrackInfo(podcast, item, info);
	}

	@Override
	public final void onError(String error, int reason) {
		switch (reason) {
			case -3:
			case -1:
				podcast.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
}
