/*
 * Passes a resolved track to showTrackInfo together with the item captured at construction; on an
 * error, only codes -1 and -3 store the message in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28566$15 implements ShoutcastInfoLoader.TrackListener {
	final Podcast28566 this$0;
	final AudioItem val$item;

	Podcast28566$15(Podcast28566 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onTrackError(String message, int code) {
		switch (code) {
		case -1:
		case -3:
			this.this$0.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onTrackResolved(ShoutcastInfo shoutcastInfo) {
		this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
	}
}
