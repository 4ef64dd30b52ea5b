/*
 * Metadata callback for one audio item: it closes dialog 3 and the progress indicator, fills the
 * trackInfo fields from the item and the TrackInfo, refreshes the track-info menu, marks track
 * info as showing, calls resetTrackInfo and opens dialog 2.
 */
package com.mivorio.dev245803.app709825;

final class Podcast28559$16 implements MetadataListener {
    final Podcast28559 outer;
    final AudioItem item;

    Podcast28559$16(Podcast28559 podcast, AudioItem itemvar) {
        outer   = podcast;
        item    = itemvar;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Podcast28559.hideTrackInfoProgress(outer);
        outer.trackInfoTitle         = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast    = "";
        outer.trackInfoDescription  = item.description;
        Podcast28559.updateTrackInfoMenu(outer);
        outer.showingTrackInfo        = true;
        Podcast28559.resetTrackInfo(outer);
        outer.showDialog(2);
    }
}
