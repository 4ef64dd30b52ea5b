/*
 * Fills the owner's track-info fields for one audio item once its metadata arrives, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the item; artist, album
 * and year come from the metadata, or are empty when it is null.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28564$16 implements MetadataListener
{
    final Podcast28564 owner;
    final AudioItem item;
    
    Podcast28564$16(Podcast28564 podcast28564, AudioItem item16)
    {
        owner = podcast28564;
        item = item16;
    }


	@Override
	public final void onMetadataLoaded(final TrackInfo info)
    {
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		
		owner.trackInfoTitle = item.title;
		
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// No shoutcast info for this track
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		
    }
}
