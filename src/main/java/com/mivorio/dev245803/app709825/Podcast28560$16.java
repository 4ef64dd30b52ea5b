/*
 * Metadata callback for one audio item: it removes dialog 3, resets the track info state, fills
 * the podcast's track info fields from the item and the loaded TrackInfo, using empty strings for
 * artist, album and year when info is null, refreshes the display and shows dialog 2.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28560$16 implements MetadataListener {
	
	final Podcast28560 podcast;
	
	final AudioItem item;
	
	Podcast28560$16(Podcast28560 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
		podcast.removeDialog(3);
		Podcast28560.resetTrackInfoState(podcast);
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
        Podcast28560.updateTrackInfoDisplay(podcast);
        podcast.showingTrackInfo = true;
        Podcast28560.ensureTrackInfoLayout(podcast);
        podcast.showDialog(2);
    }
}
