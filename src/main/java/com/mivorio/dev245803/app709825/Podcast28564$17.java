/*
 * Shows dialog 2 for one audio item with only its title and description, other fields empty, after
 * removing dialog 3. Unlike the metadata path, prepareTrackInfoDialog runs here before the fields
 * are set, not after populateTrackInfoFields.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28564$17 implements Runnable
{
    final Podcast28564 owner;
    final AudioItem item;
    
    Podcast28564$17(Podcast28564 podcast28564, AudioItem item17)
    {
        owner = podcast28564;
        item = item17;
    }

    @Override
    public final void run()
    {
        
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.populateTrackInfoFields();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
    }
}
