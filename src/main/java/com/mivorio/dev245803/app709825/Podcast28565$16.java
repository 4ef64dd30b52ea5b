/*
 * Metadata callback that removes dialog 3 and shows dialog 2. Title and description always come
 * from the item, while artist, album and year come from the metadata or are blanked when it is
 * null. The Shoutcast field is always cleared.
 */
package com.mivorio.dev245803.app709825;

// -- shows the track info dialog once the track metadata has been retrieved
final class Podcast28565$16 implements MetadataListener
{
    final Podcast28565 podcast;
    final AudioItem item;

    Podcast28565$16(Podcast28565 podcast, AudioItem item)
    {
    	this.podcast = podcast;
    	this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo metadata)
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        if (metadata != null)
        {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Every field and the text are set before the dialog is prepared and shown.
        podcast.updateTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);	
    }
}
