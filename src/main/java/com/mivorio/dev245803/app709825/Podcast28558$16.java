/*
 * Metadata callback for one audio item: it closes dialog 3 and the progress indicator, fills the
 * track fields from the item and the TrackInfo, refreshes the track-info menu, marks track info as
 * showing, calls resetTrackInfo and opens dialog 2.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28558$16 implements MetadataListener {
    final Podcast28558 outer;
    final AudioItem item;

    Podcast28558$16(Podcast28558 podcast, AudioItem itemvar) {
        outer   = podcast;
        item    = itemvar;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Podcast28558.hideTrackInfoProgress(outer);
        outer.trackTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
            outer.trackArtist		= trackinfo.artist;
            outer.trackAlbum		= trackinfo.album;
            outer.trackYear			= trackinfo.year;
        } else {
            outer.trackArtist		= "";
            outer.trackAlbum		= "";
            outer.trackYear			= "";
        }
        outer.trackShoutcast		= "";
        outer.trackDescription		= item.description;
        Podcast28558.updateTrackInfoMenu(outer);
        outer.showingTrackInfo		= true;
        Podcast28558.resetTrackInfo(outer);
        outer.showDialog(2);
    }
}
