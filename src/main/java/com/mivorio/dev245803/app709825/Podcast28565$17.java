/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * blanking artist, album, year and Shoutcast.
 */
package com.mivorio.dev245803.app709825;

// -- shows the track info dialog without any retrieved metadata
final class Podcast28565$17 implements Runnable
{
    final Podcast28565 podcast;
    final AudioItem item;

    Podcast28565$17(Podcast28565 podcast, AudioItem item)
    {
    	this.podcast = podcast;
    	this.item = item;
    }

    @Override
    public final void run()
    {
    	podcast.removeDialog(3);
    	podcast.resetTrackInfoDialog();
    	// Here the dialog is prepared before the fields are filled, whereas the metadata callback
    	// prepares it after updating the text.
    	podcast.prepareTrackInfoDialog();
    	podcast.trackInfoTitle = item.title;
    	podcast.trackInfoArtist = "";
    	podcast.trackInfoAlbum = "";
    	podcast.trackInfoYear = "";
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	podcast.updateTrackInfoText();
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2);	
    }
}
