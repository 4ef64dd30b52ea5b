/*
 * Fallback that shows dialog 2 with only the captured item's title and description. It closes
 * dialog 3 and the loading dialog and blanks every metadata field.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28567$17 implements Runnable {
	final Podcast28567 this$0;
	final AudioItem val$item;
	
	Podcast28567$17(Podcast28567 podcast, AudioItem item) {
		this.this$0 = podcast;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.dismissLoadingDialog();
		// Here the display is reset before the fields are filled, whereas the metadata listener
		// resets it after.
		this.this$0.resetTrackDisplay();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);		
	}
}
