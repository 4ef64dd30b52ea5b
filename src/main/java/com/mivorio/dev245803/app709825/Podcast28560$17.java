/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info built only from the item's
 * title and description, with artist, album, year and shoutcast blanked; unlike the metadata
 * callback, it ensures the layout before filling the fields.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28560$17 implements Runnable {
	
	final Podcast28560 podcast;
	
	final AudioItem item;
	
	Podcast28560$17(Podcast28560 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast28560.resetTrackInfoState(podcast);
		Podcast28560.ensureTrackInfoLayout(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
        Podcast28560.updateTrackInfoDisplay(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
