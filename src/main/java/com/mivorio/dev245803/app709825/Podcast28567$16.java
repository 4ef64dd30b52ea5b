/*
 * Metadata callback that closes dialog 3 and the loading dialog. It fills the owner's track info
 * fields from the captured item and the loaded metadata, refreshes their views, resets the track
 * display, and then shows dialog 2.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28567$16 implements MetadataListener {
	final Podcast28567 this$0;
	final AudioItem val$item;
	
	Podcast28567$16(Podcast28567 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.dismissLoadingDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still shows the dialog, with artist, album and year blanked so no earlier
		// track's values remain.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackDisplay();
		this.this$0.showDialog(2); 
	}
}
