/*
 * Shows dialog 2 with only the item's title and description, and blanks the artist, album, year
 * and shoutcast fields, after removing dialog 3 and clearing the loading state.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28566$17 implements Runnable {
	final Podcast28566 this$0;
	final AudioItem val$item;

	Podcast28566$17(Podcast28566 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearLoadingState();
		// Unlike the metadata path, this one prepares the view before the fields are bound.
		this.this$0.prepareTrackInfoView();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.bindTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
