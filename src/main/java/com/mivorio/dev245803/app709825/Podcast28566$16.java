/*
 * Fills the track-info fields of the given Podcast28566 from the loaded metadata, then shows
 * dialog 2 after removing dialog 3 and clearing the loading state.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28566$16 implements MetadataListener {
	final Podcast28566 this$0;
	final AudioItem val$item;

	Podcast28566$16(Podcast28566 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearLoadingState();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without metadata, artist, album and year are set to empty strings so no values from an
		// earlier track remain; title and description always come from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.bindTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoView();
		this.this$0.showDialog(2);
	}
}
